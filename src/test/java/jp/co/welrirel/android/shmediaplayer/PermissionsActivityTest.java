/*
 * Checks the gate that the movie player hands its intent to when reading videos is not granted.
 * The player finishes and forwards its VIEW intent to PermissionsActivity. The gate shows a check
 * dialog, and its positive button requests READ_MEDIA_VIDEO. A grant sends the same Uri back to
 * the player; a denial either brings the dialog back or, once the rationale flag is false, offers
 * the app's details page in Settings. The tests supply the system's answer by calling
 * onRequestPermissionsResult themselves, and pause and resume the controller where the system's
 * request UI would close.
 */
package jp.co.welrirel.android.shmediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import movie.button.MovieButtonCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoHost.ShadowAppDetails.class)
public class PermissionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri movie = Uri.parse("file:///sdcard/Movies/clip.mp4");
    /**
     * Kept by gate() so the denial test can pause and resume the gate the way the system's
     * permission screen and the Settings page do.
     */
    private ActivityController<PermissionsActivity> controller;

    @Before
    public void host() {
        // Points the app's static singleton at this test's application and clears the cached
        // button variant, so no state from an earlier test's application carries over.
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", app);
        ReflectionHelpers.setStaticField(MovieButtonCompat.class, "instance", null);
    }

    /** Starts the player without the permission; it hands its intent to the gate, which asks. */
    private PermissionsActivity gate() {
        // No permission is granted in this class, so the player is expected to finish at once and
        // forward its intent to the gate with the movie Uri unchanged.
        SHMediaMoviePlayerActivity player = Robolectric.buildActivity(SHMediaMoviePlayerActivity.class,
                SHMediaMoviePlayerActivityTest.view(movie, "video/mp4")).setup().get();
        assertTrue(player.isFinishing());
        Intent forwarded = shadowOf(player).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(movie, forwarded.getData());
        controller = Robolectric.buildActivity(PermissionsActivity.class, forwarded).setup();
        return controller.get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posts to the main looper before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(int title) {
        // Fails unless the newest dialog is showing and carries the given title, so each step also
        // proves which dialog the gate chose.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(title), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void grantingThePermissionForwardsTheIntentToThePlayer() {
        PermissionsActivity gate = gate();
        // The recorded request must name READ_MEDIA_VIDEO and nothing else.
        click(dialog(R.string.permissions_check_dialog_title), AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_VIDEO},
                shadowOf(gate).getLastRequestedPermission().requestedPermissions);

        // Granted in the shadow as well as reported as GRANTED, so any check the gate makes
        // against the package manager agrees with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        gate.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_MEDIA_VIDEO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent player = shadowOf(gate).getNextStartedActivity();
        assertEquals(SHMediaMoviePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(movie, player.getData());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aDenialAsksAgainOrSendsTheUserToSettingsAndExitCloses() {
        PermissionsActivity gate = gate();
        click(dialog(R.string.permissions_check_dialog_title), AlertDialog.BUTTON_POSITIVE);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] asked = {Manifest.permission.READ_MEDIA_VIDEO};
        // With the rationale flag true, the denial counts as a plain refusal and the check dialog
        // is expected again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        gate.onRequestPermissionsResult(1, asked, denied);
        click(dialog(R.string.permissions_check_dialog_title), AlertDialog.BUTTON_POSITIVE);

        // denied for good: only the settings can grant it now
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        gate.onRequestPermissionsResult(1, asked, denied);
        // Only after the resume does the settings dialog appear, so the test expects it there.
        controller.pause().resume(); // the system's request closes
        AlertDialog settings = dialog(R.string.permissions_setting_dialog_title_T);
        // The message is formatted from the app name and the media permission's display name.
        assertEquals(app.getString(R.string.permissions_setting_dialog_message_T, app.getString(R.string.app_name),
                app.getString(R.string.permissions_name_read_media)), shadowOf(settings).getMessage());
        // Settings opens the app's details page; back from there still denied, the gate asks again
        // and Exit closes
        click(settings, AlertDialog.BUTTON_POSITIVE);
        // This start is read from the application's shadow, which is where it is recorded.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:jp.co.welrirel.android.shmediaplayer"), details.getData());
        assertFalse(gate.isFinishing());
        // Coming back from Settings with nothing granted brings up the check dialog, whose
        // negative button finishes the gate.
        controller.pause().resume();
        click(dialog(R.string.permissions_check_dialog_title), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(gate.isFinishing());
    }
}
