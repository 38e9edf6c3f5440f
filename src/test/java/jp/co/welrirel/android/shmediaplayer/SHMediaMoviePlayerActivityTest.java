/*
 * Runs SHMediaMoviePlayerActivity end to end under Robolectric, with VideoHost shadows for the
 * player and surface and a generated 20-second sample video. Each test builds the activity from a
 * VIEW intent, advances simulated time with VideoHost.run, and then checks MovieView's state and
 * position, views, menus, started intents and dialogs. The helpers build intents, key presses,
 * seek-bar changes, broadcasts and multi-pointer touches. press, seekBarTo and broadcast each
 * advance a fixed span of simulated time afterward so that work the player posts has run. host()
 * resets the static singletons, registers the sample and grants the video permission before every
 * test, so the player starts playing instead of going through the permission gate.
 */
package jp.co.welrirel.android.shmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import jp.co.welrirel.android.shmediaplayer.movie.MovieView;
import jp.co.welrirel.android.shmediaplayer.util.MediaButtonIntentReceiver;

import movie.button.MovieButtonCompat;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class}, qualifiers = "w640dp-h360dp-land")
public class SHMediaMoviePlayerActivityTest {
    // Shared by every test and written once in makeVideo; tests that need other files copy it.
    private static File video;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    // Set by start(); each call replaces all three, so a test that starts twice works on the
    // second activity.
    private ActivityController<SHMediaMoviePlayerActivity> controller;
    private SHMediaMoviePlayerActivity activity;
    private MovieView movie;

    @BeforeClass
    public static void makeVideo() throws Exception {
        // Written once per class; the tests assert a duration of 20000 ms ("0:20") for it.
        video = SampleVideo.write(new File("target/test-video.mp4").getAbsoluteFile(), 20);
    }

    @Before
    public void host() throws Exception {
        // one application object per test, and the button variant chosen again for it
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", app);
        ReflectionHelpers.setStaticField(MovieButtonCompat.class, "instance", null);
        // Other tests register their own copies, such as the digest file and the card file, the
        // same way before starting on them.
        VideoHost.register(video);
        // Without this grant the player forwards itself to PermissionsActivity, as
        // PermissionsActivityTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
    }

    // Package-private so PermissionsActivityTest opens the player with the same intent. The
    // explicit class means no manifest resolution takes place.
    static Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                .setClass(RuntimeEnvironment.getApplication(), SHMediaMoviePlayerActivity.class);
    }

    // setup() brings the activity to resumed before any time runs, so the first VideoHost.run
    // covers opening and playing.
    private void start(Intent intent, long ms) throws Exception {
        controller = Robolectric.buildActivity(SHMediaMoviePlayerActivity.class, intent).setup();
        activity = controller.get();
        movie = activity.getMovieView();
        VideoHost.run(Duration.ofMillis(ms));
    }

    private void play(long ms) throws Exception {
        start(view(Uri.fromFile(video), "video/mp4"), ms);
    }

    // Down and up go as separate calls with a repeat count of 0, which makes this a short press;
    // holding a key is sent by hand with a repeat count of 1 instead.
    private void press(int keyCode) throws Exception {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        VideoHost.run(Duration.ofMillis(300));
    }

    // Calls the listener with fromUser true instead of dragging the bar. Progress counts whole
    // seconds: at 2500 ms the bar reads 2, so seekBarTo(10) lands near 10000 ms.
    private void seekBarTo(int seconds) throws Exception {
        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, seconds, true);
        VideoHost.run(Duration.ofMillis(100));
    }

    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        VideoHost.run(Duration.ofMillis(300));
    }

    private static Intent command(String command) {
        return new Intent("jp.co.welrirel.android.shmediaplayer.musicservicecommand").putExtra("command", command)
                .putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME", "jp.co.welrirel.android.shmediaplayer");
    }

    // The values in xy come in x,y pairs, so six floats make three pointers with ids 0 to 2. The
    // shared down time keeps every event in one gesture, while the event time is the current
    // clock. The event goes straight to MovieView, not through the window.
    private void touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        movie.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        // Down and up share one clock reading with no time run between them. The double-tap tests
        // place 100 ms between two taps.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int width() {
        // Reads the layout params because zoom works by changing them, and they are read before
        // any layout pass would update the measured width.
        return movie.getLayoutParams().width;
    }

    @Test
    public void viewIntentOpensAndPlaysTheFileWithProgressAndKeepsItsPlaceOverAPause() throws Exception {
        // After 2.5 s of running, the position must lie in [2000, 3000), the bar reads 2 and the
        // time text "0:02".
        play(2500);
        assertEquals(7, movie.getMovieState());
        assertEquals(20000, movie.getDuration());
        int position = movie.getCurrentPosition();
        assertTrue(position >= 2000 && position < 3000);
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.MovieSeekBar)).getProgress());
        assertEquals("0:02", text(R.id.MoviePlayTimeTextView));
        assertEquals("0:20", text(R.id.MovieTotalTimeTextView));
        assertTrue(keepsScreenOn());
        // a landscape video fills the landscape screen
        assertEquals(activity.findViewById(R.id.MovieViewLayout).getWidth(), width());

        // Stopping clears keep-screen-on. Restarting, resuming and regaining focus bring the state
        // back to 7, at no earlier position than before.
        controller.pause().stop();
        VideoHost.run(Duration.ofMillis(500));
        assertFalse(keepsScreenOn());
        controller.restart().start().resume().windowFocusChanged(true);
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() >= position);
    }

    @Test
    public void aPreviewOrAPlaylistFileOpensToo() throws Exception {
        // a preview opens once, and does not close itself
        start(view(Uri.fromFile(video), "video/mp4")
                .putExtra("jp.co.welrirel.android.contentsmanager.EXTRA_KEY_PLAY_MODE", 1), 1000);
        assertEquals(2, activity.getIntent().getIntExtra("INT_PLAYMODE", 0));
        assertFalse(activity.isFinishing());
        assertEquals(7, movie.getMovieState());

        File asx = new File("target/test-playlist.asx").getAbsoluteFile();
        // An ASX playlist with a single ref entry. The activity is expected to replace its intent
        // data with that entry's Uri and set INT_PLAYMODE 5.
        Files.write(asx.toPath(), ("<asx version=\"3.0\"><entry><ref href=\"" + Uri.fromFile(video)
                + "\"/></entry></asx>").getBytes());
        start(view(Uri.fromFile(asx), "video/x-ms-asf"), 1000);
        assertEquals(5, activity.getIntent().getIntExtra("INT_PLAYMODE", 0));
        assertEquals(Uri.fromFile(video), activity.getIntent().getData());
        assertEquals(7, movie.getMovieState());
    }

    @Test
    public void leavingAFullscreenStartAtOnceDoesNotCrash() throws Exception {
        // Fullscreen is set on the shared helper before the start. The activity is then torn down
        // at once, and the 600 ms run lets delayed work fire; the test passes if nothing throws.
        SHApplication.getInstance().getContextHelper().setFullscreen(true);
        controller = Robolectric.buildActivity(SHMediaMoviePlayerActivity.class, view(Uri.fromFile(video), "video/mp4")).setup();
        controller.pause().stop().destroy();
        VideoHost.run(Duration.ofMillis(600));
    }

    @Test
    public void spaceAndTheBigButtonsPauseAndPlay() throws Exception {
        play(1000);
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals(6, movie.getMovieState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MoviePlayButtonBig).getVisibility());
        assertFalse(keepsScreenOn());
        // An unchanged position after another second shows that playback really stopped on state
        // 6.
        int paused = movie.getCurrentPosition();
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(paused, movie.getCurrentPosition());

        activity.findViewById(R.id.MoviePlayButtonBig).performClick();
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() > paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MoviePauseButtonBig).getVisibility());
        activity.findViewById(R.id.MoviePauseButtonBig).performClick();
        VideoHost.run(Duration.ofMillis(300));
        assertEquals(6, movie.getMovieState());
    }

    @Test
    public void aSeekBarTouchTakenAwayByTheScreenPlaysOnAsTheLiftedTouchDoes() throws Exception {
        play(1000);
        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Touching the seek bar moves the state to 6; a cancel instead of an up still has to
        // resume to 7.
        bar.dispatchTouchEvent(event);
        assertEquals(6, movie.getMovieState());
        event.setAction(MotionEvent.ACTION_CANCEL);
        bar.dispatchTouchEvent(event);
        VideoHost.run(Duration.ofMillis(300));
        assertEquals(7, movie.getMovieState());
    }

    @Test
    public void shortArrowKeysSkipFifteenSecondsAndTheSeekBarSeeks() throws Exception {
        play(3000);
        int at = movie.getCurrentPosition();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        int skipped = movie.getCurrentPosition();
        // The 15 s skip has a 1000 ms margin for the 300 ms that press() runs afterward; left then
        // lands back within a second of the start point.
        assertTrue("next: " + skipped, skipped >= at + 15000 && skipped <= at + 16000);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        int back = movie.getCurrentPosition();
        assertTrue("previous: " + back, back >= at && back <= at + 1000);
        seekBarTo(10);
        int seeked = movie.getCurrentPosition();
        assertTrue("seek bar: " + seeked, seeked >= 10000 && seeked <= 10500);
        // within the first seconds, previous goes back to the start
        seekBarTo(1);
        VideoHost.run(Duration.ofMillis(500));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(movie.getCurrentPosition() < 1000);
    }

    @Test
    public void holdingAnArrowKeyFastForwardsOrRewindsUntilItIsReleased() throws Exception {
        play(5000);
        int before = movie.getCurrentPosition();
        // The second down event, with a repeat count of 1, is what marks the key as held. One
        // second of simulated time must then gain at least 4000 ms.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(MovieView.PLAY_SPEED_FARST_FORWARD, movie.getPlaySpeed());
        int forward = movie.getCurrentPosition();
        assertTrue("fast forward: " + before + " -> " + forward, forward >= before + 4000);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(MovieView.PLAY_SPEED_NORMAL, movie.getPlaySpeed());
        assertEquals(7, movie.getMovieState());

        // For left, a single held-repeat event is enough to start rewinding, which must lose at
        // least 3000 ms in one second.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(MovieView.PLAY_SPEED_FAST_REWIND, movie.getPlaySpeed());
        int rewound = movie.getCurrentPosition();
        assertTrue("rewind: " + forward + " -> " + rewound, rewound <= forward - 3000);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(MovieView.PLAY_SPEED_NORMAL, movie.getPlaySpeed());
        assertEquals(7, movie.getMovieState());
    }

    @Test
    public void theMovieCompletesAtItsEndUnlessRepeatIsOn() throws Exception {
        play(1000);
        // Seeking to 18 s and running 2.5 s passes the 20 s end, giving state 9 with the
        // controller and the big play button shown.
        seekBarTo(18);
        VideoHost.run(Duration.ofMillis(2500));
        assertEquals(9, movie.getMovieState());
        assertTrue(movie.getMovieController().isControllerShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MoviePlayButtonBig).getVisibility());

        press(KeyEvent.KEYCODE_SPACE);
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(7, movie.getMovieState());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.RepeatMode));
        assertEquals(app.getString(R.string.repeat_on_message), ShadowToast.getTextOfLatestToast());
        assertTrue(movie.getRepeatMode());
        // With repeat on, 2 s from 19 s wraps past the end, so playback goes on (state 7) below
        // 2000 ms.
        seekBarTo(19);
        VideoHost.run(Duration.ofMillis(2000));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() < 2000);
        // the setting outlives the player
        controller.pause();
        // A fresh PlayerSettings read after the pause still sees repeat on, so the setting is
        // stored, not held only in the view.
        assertTrue(new app.movie.info.PlayerSettings(app).isLoopPlay());
    }

    @Test
    public void tapShowsTheControllerDoubleTapAndPinchZoomAndADragPansTheZoomedVideo() throws Exception {
        play(3500);
        assertFalse(movie.getMovieController().isControllerShown());
        // A single tap shows the controller only after the 400 ms run; fit records the unzoomed
        // width.
        tap(640, 360);
        VideoHost.run(Duration.ofMillis(400));
        assertTrue(movie.getMovieController().isControllerShown());
        int fit = width();

        // Two taps 100 ms apart double the width; a second double tap later restores fit.
        tap(640, 360);
        VideoHost.run(Duration.ofMillis(100));
        tap(640, 360);
        VideoHost.run(Duration.ofMillis(400));
        assertEquals(2 * fit, width());
        int left = ((android.widget.LinearLayout.LayoutParams) movie.getLayoutParams()).leftMargin;
        long down = SystemClock.uptimeMillis();
        // Dragging right from 600 to 800 in 20 px steps, with 10 ms between moves, must raise the
        // left margin of the zoomed video.
        touch(down, MotionEvent.ACTION_DOWN, 600, 300);
        for (int x = 600; x <= 800; x += 20) {
            touch(down, MotionEvent.ACTION_MOVE, x, 300);
            VideoHost.run(Duration.ofMillis(10));
        }
        touch(down, MotionEvent.ACTION_UP, 800, 300);
        int panned = ((android.widget.LinearLayout.LayoutParams) movie.getLayoutParams()).leftMargin;
        assertTrue("pan: " + left + " -> " + panned, panned > left);

        tap(640, 360);
        VideoHost.run(Duration.ofMillis(100));
        tap(640, 360);
        VideoHost.run(Duration.ofMillis(400));
        assertEquals(fit, width());

        down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 600, 360);
        // The second pointer's index 1 is packed into the action bits. The pair starts 80 px apart
        // and spreads to 640±d, ending at 140 and 1140 (1000 px apart), which the up events
        // repeat.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600, 360, 680, 360);
        for (int d = 100; d <= 500; d += 50) {
            VideoHost.run(Duration.ofMillis(20));
            touch(down, MotionEvent.ACTION_MOVE, 640 - d, 360, 640 + d, 360);
        }
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 360, 1140, 360);
        touch(down, MotionEvent.ACTION_UP, 140, 360);
        assertTrue("pinch: " + fit + " -> " + width(), width() > fit);
    }

    @Test
    public void helpAndDetailPanelsOpenFromTheMenuAndBackClosesThem() throws Exception {
        play(1000);
        View help = activity.findViewById(R.id.helpMessageHolder);
        View detail = activity.findViewById(R.id.MovieDetailInfoScrollView);
        // The help panel's OK button hides it again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.HelpMenu));
        assertEquals(View.VISIBLE, help.getVisibility());
        assertNotNull(help.findViewById(R.id.pinch_title));
        help.findViewById(R.id.HelpOkButton).performClick();
        assertEquals(View.GONE, help.getVisibility());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.ContentDetailInfo));
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(video.getName(), text(R.id.MovieDetailInfoFilenameText));
        assertEquals("0:20", text(R.id.MovieDetailInfoDurationText));
        // Key 0 is expected to close the detail panel and open help, and back then closes help
        // without finishing the activity.
        press(KeyEvent.KEYCODE_0);
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, help.getVisibility());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuSwitchesFullscreenAndTheExtraAreaAndOpensTheSoundEffectPanel() throws Exception {
        play(1000);
        // Fullscreen on asks for landscape, and off returns to unspecified.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.Fullscreen));
        assertTrue(SHApplication.getInstance().getContextHelper().isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.Fullscreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        boolean exArea = SHApplication.getInstance().getContextHelper().isVisibleExArea();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ExArea));
        assertEquals(!exArea, SHApplication.getInstance().getContextHelper().isVisibleExArea());
        // The ExTop visibility is checked against the flag's value before the toggle: INVISIBLE if
        // the area had been shown, VISIBLE if not.
        assertEquals(exArea ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.ExTop).getVisibility());

        // the panel item is offered only when an app shows the panel and the movie has sound, which
        // the sample has not
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo equalizer = new ResolveInfo();
        equalizer.activityInfo = new ActivityInfo();
        equalizer.activityInfo.packageName = "equalizer";
        equalizer.activityInfo.name = "equalizer.Panel";
        // Makes an app resolve for the panel intent, so only the sample's missing sound keeps the
        // item out of the prepared menu.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(panel, equalizer);
        assertNotNull(app.getPackageManager().resolveActivity(panel, 0));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.SoundEffectMode));
        // clickMenuItem reaches the activity's item handler even though the menu hides the item,
        // so the test can check the started intent and its package-name extra.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.SoundEffectMode));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void shareSendsTheMovieFromTheButtonAndWithTheAlbumAppFromTheMenu() throws Exception {
        play(1000);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Without the album app, the menu's Share item is absent and sharing goes through the
        // button as ACTION_SEND with the file Uri as the stream.
        assertNull(menu.findItem(R.id.Share));
        activity.findViewById(R.id.MovieShareButton).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        PackageInfo album = new PackageInfo();
        album.packageName = "jp.co.welrirel.android.picturemanager";
        shadowOf(app.getPackageManager()).installPackage(album);
        // The button variant is cached, so it is cleared before the second start lets the
        // installed album app be seen.
        ReflectionHelpers.setStaticField(MovieButtonCompat.class, "instance", null);
        play(1000);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.Share));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.Share));
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anotherDigestStartsTheDigestPlayerForADigestMovie() throws Exception {
        File dir = new File("target/digest").getAbsoluteFile();
        dir.mkdirs();
        // The digest copy is named to match the JSON scenario file beside it. It gets MediaStore
        // row 7, and OtherApps provides the digest player.
        File digest = new File(dir, "DIGEST_240101_120000_recommend.mp4");
        Files.copy(video.toPath(), digest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(dir, "DIGEST_240101_120000.json").toPath(), "{}".getBytes());
        Uri uri = host.MediaStoreRows.add(digest, 7);
        VideoHost.register(digest, uri.toString());
        host.OtherApps.install(app);

        start(view(uri, "video/mp4"), 1000);
        assertEquals(7, movie.getMovieState());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The item's visibility is checked only after 300 ms, once the activity has had time to
        // look up the scenario.
        VideoHost.run(Duration.ofMillis(300));
        assertTrue(menu.findItem(R.id.another_digest).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.another_digest));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(host.OtherApps.DIGEST_PLAYER, started.getComponent());
        // The scenario path is the directory with a trailing slash, and the name is the JSON
        // file's.
        assertEquals(dir + "/", started.getStringExtra("scenarioPath"));
        assertEquals("DIGEST_240101_120000.json", started.getStringExtra("scenarioName"));
    }

    @Test
    public void aFileThatCannotPlayShowsTheErrorDialogAndOkClosesThePlayer() throws Exception {
        File broken = new File("target/broken.mp4").getAbsoluteFile();
        // Three bytes that cannot be played must end in state 10 with the error dialog and no
        // loading dialog still showing.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        start(view(Uri.fromFile(broken), "video/mp4"), 1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.Res_ID_SHMP_ERRStr_Content_Not_Play), shadowOf(dialog).getMessage());
        assertEquals(10, movie.getMovieState());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("loading dialog left over the error", shown instanceof ProgressDialog && shown.isShowing());
        }
        // OK on the error dialog finishes the player within 100 ms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoHost.run(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ejectingTheCardThatHoldsTheMovieStopsItWithTheCardError() throws Exception {
        File card = new File("target/Card").getAbsoluteFile();
        card.mkdirs();
        File onCard = new File(card, "test-video.mp4");
        Files.copy(video.toPath(), onCard.toPath(), StandardCopyOption.REPLACE_EXISTING);
        VideoHost.register(onCard);
        start(view(Uri.fromFile(onCard), "video/mp4"), 1000);
        // The eject broadcast names the directory that holds the playing copy. The player must end
        // in state 1 with the card-removed message.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
        assertEquals(1, movie.getMovieState());
        assertEquals(app.getString(R.string.Res_ID_SHMP_ERRStr_SD_Pulled_Out),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void mediaButtonsAndCommandBroadcastsDriveThePlayer() throws Exception {
        play(3000);
        // the system's ordered media-button broadcast is taken by the player itself
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // An ordered media-button broadcast pauses the player (state 6), so the player receives it
        // itself.
        app.sendOrderedBroadcast(button, null);
        VideoHost.run(Duration.ofMillis(300));
        assertEquals(6, movie.getMovieState());
        // a button event handed to the app's receiver becomes its own command
        new MediaButtonIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        VideoHost.run(Duration.ofMillis(300));
        assertEquals(7, movie.getMovieState());
        // a media key on the activity is sent on as a command
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(6, movie.getMovieState());
        // togglepause, the music-service pause and the app's own command all reach the same
        // receiver. next_shmp skips at least 15 s, and becoming noisy pauses.
        broadcast(new Intent("togglepause"));
        assertEquals(7, movie.getMovieState());
        broadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));
        assertEquals(6, movie.getMovieState());
        broadcast(command("play_shmp"));
        assertEquals(7, movie.getMovieState());
        int position = movie.getCurrentPosition();
        broadcast(command("next_shmp"));
        assertTrue(movie.getCurrentPosition() >= position + 15000);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(6, movie.getMovieState());

        // a Bluetooth headset comes and goes: the sound follows it, and its loss pauses the movie
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The output device is set before the state-2 broadcast. The test then expects
        // CONNECTION_BLUETOOTH after playing, and a pause with CONNECTION_SPEAKER once the device
        // list is empty and state 0 arrives.
        shadowOf(audio).setOutputDevices(java.util.Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        broadcast(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", 2));
        broadcast(command("play_shmp"));
        assertEquals(MovieView.CONNECTION_BLUETOOTH, movie.connectionState);
        shadowOf(audio).setOutputDevices(java.util.Collections.emptyList());
        broadcast(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", 0));
        assertEquals(6, movie.getMovieState());
        assertEquals(MovieView.CONNECTION_SPEAKER, movie.connectionState);

        // previous after stop opens the movie again, paused
        broadcast(command("stop_shmp"));
        assertEquals(8, movie.getMovieState());
        broadcast(command("previous_shmp"));
        VideoHost.run(Duration.ofMillis(2000));
        assertEquals(6, movie.getMovieState());

        // The kill request is limited to this package and must finish the activity.
        broadcast(new Intent("jp.co.welrirel.android.shmediaplayer.movieaudioactivitykillrequest").setPackage(app.getPackageName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheLidStopsShowingThePlayerOverTheLockScreen() throws Exception {
        // The keyguard is locked before the start so the player sets show-when-locked; the lid
        // broadcast must clear it.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        play(500);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        broadcast(new Intent("jp.co.welrirel.android.intent.action.LID_SWITCH_CHANGED"));
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }
}
