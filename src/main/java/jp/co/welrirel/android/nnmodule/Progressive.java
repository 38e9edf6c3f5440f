package jp.co.welrirel.android.nnmodule;

import jp.co.welrirel.android.nnengine.MovieListener;

/**
 * Exposes the current progress as a MovieListener.Progress value.
 */
public interface Progressive {
    MovieListener.Progress getProgress();
}
