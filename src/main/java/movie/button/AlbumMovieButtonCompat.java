package movie.button;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import app.lorrovia.DigestMovieLauncher;
import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;

/**
 * Variant used when the album app is installed. It keeps the Share menu item and the photos' delete
 * buttons and hands the player a launcher for the digest player; its other views are set up as in
 * the fallback variant.
 */
public class AlbumMovieButtonCompat extends FallbackMovieButtonCompat {
    AlbumMovieButtonCompat() { }

    @Override
    public ViewAdapter getViewAdapter() {
        synchronized (MovieButtonCompat.lock) {
            if (viewAdapter == null) {
                viewAdapter = new AlbumViewAdapter(getResourceIds());
            }
        }
        return viewAdapter;
    }

    @Override
    public DigestMovieLauncher resolveActionResult(Context context, Intent intent) {
        return new DigestMovieLauncher(context, intent);
    }

    public static class AlbumViewAdapter extends FallbackViewAdapter {
        protected AlbumViewAdapter(ResourceIds resourceIds) {
            super(resourceIds);
        }

        @Override
        public void setShareButtonInOptionMenu(Context context, Menu menu, boolean addedCutInPlayback, String msg) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setShareButtonInOptionMenu ..");
        }

        /** The album app is told of deleted photos, so the photos' delete buttons stay. */
        @Override
        public void hideView(View view) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "hideView ..");
        }
    }
}
