package jp.co.welrirel.android.shmediaplayer;

import android.content.ComponentName;

/**
 * Same permission flow as PermissionsActivity, but it launches the zoom player, which needs
 * pictures as well as videos. Both target overrides must name the same activity.
 */
public class ZoomPlayerPermissionsActivity extends PermissionsActivity {

    @Override
    String[] getMediaPermissions() {
        return new String[] {
                "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_IMAGES",
                "com.android.email.permission.READ_ATTACHMENT"
        };
    }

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
