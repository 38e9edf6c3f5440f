package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the other apps a device with this player has, registered with Robolectric's
 * package manager as their manifests would register them: the album app (picture manager), the
 * frame-capture app with its frame-capture and trim screens for videos, and the camera app with
 * the digest player's screen, which it also gives as its launcher entry. They run no code of
 * their own: what the player starts in them shows in the started intents.
 */
public final class OtherApps {
    public static final String PICTURE_MANAGER = "jp.co.welrirel.android.picturemanager";
    public static final String FRAME_CAPTURE = "jp.co.welrirel.android.shframecapture";
    public static final ComponentName DIGEST_PLAYER = new ComponentName("jp.co.welrirel.android.camera",
            "jp.co.welrirel.android.digestmovie.LorroViaActivity");

    private OtherApps() {
    }

    public static void install(Application app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo album = new PackageInfo();
        album.packageName = PICTURE_MANAGER;
        packages.installPackage(album);

        ComponentName capture = new ComponentName(FRAME_CAPTURE, FRAME_CAPTURE + ".FrameCaptureActivity");
        packages.addActivityIfNotPresent(capture);
        IntentFilter videos = new IntentFilter();
        videos.addAction(FRAME_CAPTURE + ".VIEW");
        videos.addAction(FRAME_CAPTURE + ".TRIMVIDEO");
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataScheme("content");
        videos.addDataScheme("file");
        try {
            videos.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        packages.addIntentFilterForActivity(capture, videos);

        packages.addActivityIfNotPresent(DIGEST_PLAYER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(DIGEST_PLAYER, launcher);
    }
}
