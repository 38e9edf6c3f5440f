package jp.co.welrirel.android.shmediaplayer;

import android.content.ComponentName;

/**
 * Same permission flow as PermissionsActivity, but it launches the zoom player. Both overrides
 * must name the same activity.
 */
public class ZoomPlayerPermissionsActivity extends PermissionsActivity {

    @Override
    Class getTargetActivityClass() {
        return SHZoomPlayerActivity.class;
    }
    @Override
    ComponentName getTargetComponent() {
        return new ComponentName("jp.co.welrirel.android.shmediaplayer",
                "jp.co.welrirel.android.shmediaplayer.SHZoomPlayerActivity");
    }
}
