/*
 * Constructs MovieDetailInfo from a Context and reports multi-window state from the zoom player
 * activity's static flag.
 */
package app.movie.info;

import android.content.Context;

import jp.co.welrirel.android.shmediaplayer.SHZoomPlayerActivity;

public class ZoomPlayerSettings extends MovieDetailInfo {
    /**
     * インスタンス生成
     *
     * @param context
     */
    public ZoomPlayerSettings(Context context) {
        super(context);
    }

    @Override
    boolean isMultiWindow() {
        return SHZoomPlayerActivity.sMultiWindowMode;
    }
}
