/*
 * Robolectric tests that drive SHZoomPlayerActivity end to end on MP4 clips built with jcodec.
 * Each test makes a clip with clip(), opens the player through start() or open(), lets playback
 * run with VideoHost.run, and then checks the movie view's layout, its state, and the dialogs,
 * toasts and intents the activity produces. scale() and centre() read the zoom back out of the
 * movie view's layout params, and zoomedRanges() reads the stretches stored in zoominfo.db. A test
 * sets playModeExtra, data and type before start() to vary the launch intent. close() tears down
 * the activity and the export service after each test.
 */
package jp.co.welrirel.android.shmediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import app.zoom.ZoomInfoRecorder;

import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.CameraHostStart;
import jp.co.welrirel.android.shframecapture.trimmovie.ExportService;
import jp.co.welrirel.android.shmediaplayer.zoom.MovieView;

import movie.button.MovieButtonCompat;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zoomcontrol.ZoomController;

/**
 * The zoom player's jobs from its start, on a clip of a person standing on grass (at (290, 100) -
 * (420, 380) of the 640 x 480 picture), shown on a 1280 x 720 screen where the whole picture is
 * 960 x 720 at x 160.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class, host.SurfaceFrames.class,
        VideoHost.ShadowAppDetails.class},
        qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SHZoomPlayerActivityTest {
    // The Robolectric application; start() and the tests that build the activity by hand install
    // it as SHApplication's static instance.
    private final Application app = RuntimeEnvironment.getApplication();
    // Set by open() or directly by a test; close() uses it to take the activity through pause,
    // stop and destroy.
    private ActivityController<SHZoomPlayerActivity> controller;
    private SHZoomPlayerActivity activity;
    // First child of MovieViewLayout; its layout params carry the zoom that scale() and centre()
    // read.
    private MovieView movie;
    // Export service returned by ZoomPlayerStart.host; close() destroys it only when controller
    // was set.
    private ExportService exporter;
    // Play-mode extra put on the launch intent, -1 unless a test changes it before start(). JUnit
    // builds a new instance for each test, so this field and the two below start fresh every time.
    private int playModeExtra = -1;
    // When not null, start() opens this URI instead of the clip's file URI, while the clip still
    // backs the host.
    private Uri data;
    private String type = "video/mp4";

    /** A clip of the given seconds, 10 frames a second, of the person (or of 16 x 16 grass). */
    private static File clip(String name, int seconds, int fps, boolean person) throws Exception {
        // Clips are cached under target/ by name, and an existing file is reused as is. Changing
        // the frames or length of a named clip therefore needs the old file deleted first.
        File file = new File("target/" + name).getAbsoluteFile();
        if (!file.exists()) {
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, fps);
            // Every frame is the same picture: the person picture from CameraHost.person(false),
            // or an empty 16 x 16 ARGB bitmap.
            Picture picture = CameraHostStart.picture(person ? CameraHost.person(false)
                    : Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
            // The loop writes seconds * fps frames. For example, 10 s at 10 fps gives 100 frames,
            // and 1801 s at 1 fps gives 1801 frames, a clip 1,801,000 ms long.
            for (int frame = 0; frame < seconds * fps; frame++) {
                encoder.encodeNativeFrame(picture);
            }
            // finish() completes the MP4 file; a file left half written would still pass the
            // exists() check and be reused.
            encoder.finish();
        }
        return file;
    }

    // Launches the player on the clip with the current playModeExtra, data and type, then lets ms
    // milliseconds of playback pass. It returns the clip so tests can compare URIs with it.
    private File start(File video, long ms) throws Exception {
        // Static singletons are reset first, so a test never sees the instances a previous test
        // left behind.
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", app);
        ReflectionHelpers.setStaticField(MovieButtonCompat.class, "instance", null);
        exporter = ZoomPlayerStart.host(video, "Dozle");
        open(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(data != null ? data : Uri.fromFile(video), type).setClass(app, SHZoomPlayerActivity.class)
                .putExtra("jp.co.welrirel.android.contentsmanager.EXTRA_KEY_PLAY_MODE", playModeExtra), ms);
        return video;
    }

    private void open(Intent intent, long ms) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist once it
        // returns.
        controller = Robolectric.buildActivity(SHZoomPlayerActivity.class, intent).setup();
        activity = controller.get();
        // The movie view is found by position, so it must stay the first child of MovieViewLayout.
        movie = (MovieView) ((ViewGroup) activity.findViewById(R.id.MovieViewLayout)).getChildAt(0);
        // The view is only checked after this run, so frames, zoom and state changes have had time
        // to happen.
        VideoHost.run(Duration.ofMillis(ms));
    }

    private File play(long ms) throws Exception {
        // The standard clip: 10 seconds of the person at 10 fps, 10,000 ms long.
        return start(clip("zoom-test-person.mp4", 10, 10, true), ms);
    }

    @After
    public void close() throws Exception {
        // A test that failed before any activity was built leaves controller null and skips the
        // teardown.
        if (controller != null) {
            controller.pause().stop().destroy();
            exporter.onDestroy();
        }
    }

    /** The movie view's width against the whole picture's 960. */
    private float scale() {
        // Unzoomed, the view is 960 wide, so this gives 1; at a width of 1440 it gives 1.5.
        return movie.getLayoutParams().width / 960f;
    }

    /** The point of the 640 x 480 picture at the centre of the screen. */
    private float[] centre() {
        // Derived from the view's position. Unzoomed, leftMargin 160, topMargin 0 and a size of
        // 960 x 720 give ((640 - 160) * 640 / 960, 360 * 480 / 720) = (320, 240), the picture's
        // centre. 640 and 360 are the centre of the 1280 x 720 screen that the xhdpi qualifiers
        // produce.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) movie.getLayoutParams();
        return new float[] {(640 - lp.leftMargin) * 640f / lp.width, (360 - lp.topMargin) * 480f / lp.height};
    }

    /** Plays until the view is zoomed past the given scale, within six seconds. */
    private void playUntilZoomed(float over) throws Exception {
        // At most 60 steps of 100 ms, six seconds of playback; the loop stops at the first step
        // where the scale passes over.
        for (int i = 0; i < 60 && scale() <= over; i++) {
            VideoHost.run(Duration.ofMillis(100));
        }
        // The message carries the last scale, so a failure shows how far the zoom got.
        assertTrue("scale " + scale(), scale() > over);
    }

    private int focusIcon() {
        // Returns the FocusIcon's visibility constant, which tests compare with View.VISIBLE or
        // View.INVISIBLE.
        return activity.findViewById(R.id.FocusIcon).getVisibility();
    }

    private void doubleTap(float x, float y) {
        View area = activity.findViewById(R.id.MovieViewLayout);
        long t = SystemClock.uptimeMillis();
        // Two taps: a down and up at t and t + 50, then a down and up at t + 100 and t + 150.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // (i / 2) * 100 gives 0, 0, 100, 100, so each up shares the down time of its own tap.
            long down = t + (i / 2) * 100;
            MotionEvent event = MotionEvent.obtain(down, t + i * 50, actions[i], x, y, 0);
            area.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void save() throws Exception {
        // Fires the save menu item, then allows 500 ms for the activity's checks and its dialog.
        shadowOf(activity).clickMenuItem(R.id.ZoomplayerMenuSave);
        VideoHost.run(Duration.ofMillis(500));
    }

    private static ArrayList<Rect> zoomedRanges(String database) {
        ZoomInfoRecorder recorder = new ZoomInfoRecorder();
        // Opens the named database for reading and collects the stored stretches as Rects. Their
        // left and right are movie positions in ms, which is how the tests compare them with
        // getCurrentPosition().
        recorder.prepare(RuntimeEnvironment.getApplication(), ZoomInfoRecorder.RecorderState.READ, database);
        ArrayList<Rect> rects = new ArrayList<>();
        recorder.collectRects(rects, 0, 1000);
        recorder.close();
        return rects;
    }

    @Test
    public void playbackZoomsInOnThePersonAsTheAiFindsThem() throws Exception {
        // Half a second in, the view is still at its full-picture size.
        play(500);
        // State 7 is the value the tests check right after a normal start.
        assertEquals(7, movie.getMovieState());
        assertEquals(1f, scale(), 0.01f);
        playUntilZoomed(1.2f);
        float[] centre = centre();
        // The screen centre, mapped into the picture, must fall inside the person's box, so the
        // zoom is aimed at the person and not just enlarged.
        assertTrue(centre[0] + "," + centre[1], new Rect(290, 100, 420, 380).contains((int) centre[0], (int) centre[1]));
        // the thumbnail shows the whole picture meanwhile
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.ThumbnailView)).getDrawable());
        // a turn of the screen lays the picture out again, and the zoom comes back
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        VideoHost.run(Duration.ofMillis(300));
        assertTrue("scale " + scale(), scale() > 1.2f);
    }

    @Test
    public void theZoomedStretchIsRecordedInZoominfoDbForThisMovie() throws Exception {
        File video = play(1000);
        playUntilZoomed(1.2f);
        // The position while zoomed, in ms, serves as the reference for the recorded stretch.
        int zoomed = movie.getCurrentPosition();
        // Space pauses here, as the keys test also shows with state 6.
        activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        VideoHost.run(Duration.ofMillis(300));
        // one stretch, in milliseconds of the movie, from when the zoom began to the pause
        ArrayList<Rect> ranges = zoomedRanges("zoominfo.db");
        assertEquals(1, ranges.size());
        // The stretch must start after 0 and before the sampled position, since the zoom began
        // before playUntilZoomed returned.
        assertTrue(ranges.get(0) + " zoomed at " + zoomed, ranges.get(0).left > 0 && ranges.get(0).left < zoomed);
        // The end may sit up to 200 ms before the sampled position.
        assertTrue(ranges.get(0) + " zoomed at " + zoomed, ranges.get(0).right >= zoomed - 200);
        ZoomInfoRecorder recorder = new ZoomInfoRecorder();
        recorder.prepare(app, ZoomInfoRecorder.RecorderState.READ, "zoominfo.db");
        // The database also keeps the URI of the movie it was recorded for.
        assertEquals(Uri.fromFile(video).toString(), recorder.getInvalidatedUri());
        recorder.close();

        // played on from 8 s, the zoom is recorded to the end, where it goes back to the whole picture
        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        // Progress 8 reaches the listener as if from the user; the keys test shows progress counts
        // seconds, so this seeks to 8000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 8, true);
        activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        // A 2.5 s run covers the 2 s left to the clip's 10 s end.
        VideoHost.run(Duration.ofMillis(2500));
        assertEquals(9, movie.getMovieState());
        assertEquals(1f, scale(), 0.01f);
        ranges = zoomedRanges("zoominfo.db");
        // The last stretch ends at 10000 ms, the full length of the clip.
        assertEquals(ranges.toString(), 10000, ranges.get(ranges.size() - 1).right);
    }

    @Test
    public void theThumbnailShowsTheWholePictureWhereADoubleTapPicksWhatToZoomOn() throws Exception {
        play(1000);
        playUntilZoomed(1.2f);
        // While the AI zoom is on, the focus icon stays hidden.
        assertEquals(View.INVISIBLE, focusIcon());
        // A click on the thumbnail returns the view to the whole picture and shows the focus icon,
        // while playback stays in state 7.
        activity.findViewById(R.id.ThumbnailView).performClick();
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, focusIcon());
        assertEquals(1f, scale(), 0.01f);
        assertEquals(7, movie.getMovieState());
        // the thumbnail keeps the last frame shown before
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ThumbnailView)).getDrawable()).getBitmap();
        // A centre pixel that is not transparent shows the bitmap holds a frame rather than being
        // empty.
        assertTrue(Color.alpha(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)) > 0);

        // grass holds nothing to pick
        doubleTap(160 + 60 * 1.5f, 400 * 1.5f);
        // The tap above maps picture point (60, 400) to the screen as 160 + 60 * 1.5 = 250 across
        // and 600 down, with 1.5 = 960 / 640. That point lies below and left of the person's box.
        VideoHost.run(Duration.ofMillis(500));
        // Nothing was picked, so the icon stays and the scale stays at 1.
        assertEquals(View.VISIBLE, focusIcon());
        assertEquals(1f, scale(), 0.01f);

        // Picture point (355, 240) lands at (692.5, 360) on screen and lies inside the person's
        // box (290, 100) - (420, 380).
        doubleTap(160 + 355 * 1.5f, 240 * 1.5f);
        VideoHost.run(Duration.ofMillis(100));
        // A pick hides the icon at once. The zoom then grows over playback, so the threshold is
        // the lower 1.1.
        assertEquals(View.INVISIBLE, focusIcon());
        playUntilZoomed(1.1f);
    }

    @Test
    public void saveHandsTheMovieAndTheRecordedZoomToTheFrameCaptureApp() throws Exception {
        File video = play(1000);
        playUntilZoomed(1.2f);
        save();
        // Saving pauses the movie (state 6, as after Space in the keys test) while the dialog
        // shows.
        assertEquals(6, movie.getMovieState());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // the 1000-pixel bar over the 10 seconds is blue in the zoomed stretch, not at the start
        Bitmap bar = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) shadowOf(dialog).getView())
                .getDrawable()).getBitmap();
        Rect range = zoomedRanges("zoominfo.db").get(0);
        // The bar maps 10,000 ms to 1000 pixels, 10 ms a pixel, so the stretch's centre in ms
        // divided by 10 gives its pixel. 0xFF00B0F0 is opaque blue.
        assertEquals(0xFF00B0F0, bar.getPixel(range.centerX() / 10, 0));
        // Pixel 50 is 500 ms into the clip, before the zoom, and stays 0, fully transparent.
        assertEquals(0, bar.getPixel(50, 0));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoHost.run(Duration.ofMillis(100));
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.co.welrirel.android.shframecapture.ZOOMINCAPTURE", capture.getAction());
        assertEquals("jp.co.welrirel.android.shframecapture", capture.getPackage());
        assertEquals(Uri.fromFile(video), capture.getData());
        // The end is the clip's length in microseconds: 10 s is 10,000,000.
        assertEquals(10_000_000L, capture.getLongExtra("jp.co.welrirel.android.shframecapture.EXTRA_END_USEC", 0));
        assertEquals(720, capture.getIntExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_ANALYSIS_WIDTH", 0));
        // ZoomPlayerStart.ranges reads the stretches back out of the intent so they can be
        // compared with the database's.
        ArrayList<Rect> handed = ZoomPlayerStart.ranges(app, capture);
        assertEquals(zoomedRanges("zoominfo.db"), handed);
        assertEquals(1, handed.size());
    }

    @Test
    public void saveIsRefusedWhileTheFrameCaptureAppExportsOrWhenItIsMissing() throws Exception {
        File video = play(1000);
        // Starting the export service on the movie makes an export run, and save() must then
        // refuse with the "while creating" toast.
        exporter.onStartCommand(new Intent().setData(Uri.fromFile(video)), 0, 1);
        save();
        assertEquals(activity.getString(R.string.save_error_while_creating), ShadowToast.getTextOfLatestToast());
        // A refused save leaves playback in state 7.
        assertEquals(7, movie.getMovieState());
        // Destroying the service ends that export before the second case.
        exporter.onDestroy();

        // Declaring the frame capture app's ExportService unbindable makes the app look absent.
        shadowOf(app).declareComponentUnbindable(new ComponentName(ZoomPlayerStart.FRAME_CAPTURE,
                ZoomPlayerStart.FRAME_CAPTURE + ".trimmovie.ExportService"));
        save();
        assertEquals(activity.getString(R.string.text_not_application_err), ShadowToast.getTextOfLatestToast());
        assertEquals(7, movie.getMovieState());
    }

    @Test
    public void moviesOverThirtyMinutesAreNotSaved() throws Exception {
        // At 1801 s and 1 fps the clip is one second over thirty minutes; empty frames keep the
        // file small.
        start(clip("zoom-test-31min.mp4", 1801, 1, false), 500);
        assertEquals(1801000, movie.getDuration());
        save();
        assertEquals(activity.getString(R.string.save_error_sizelimit_over), ShadowToast.getTextOfLatestToast());
        assertEquals(7, movie.getMovieState());
    }

    @Test
    public void savingNeedsRoomForTwiceTheDatabaseAndTwoMegabytesASecondBesideTheMovie() throws Exception {
        File movie = clip("zoom-test-person.mp4", 10, 10, true);
        // Free bytes on the volume holding the clip.
        long free = movie.getUsableSpace();
        ZoomController zoom = ZoomController.getInstance();
        // 10,000 ms at 2,000,000 bytes a second needs 20 MB, which the test expects to fit.
        assertFalse(zoom.checkStorageFull(app, movie.getPath(), 10_000));
        // (free / 2,000,000 + 1) s is one second more than the free bytes cover at 2 MB a second.
        // For example, 9,000,000 bytes free gives 5 s, or 5000 ms, which needs 10,000,000 bytes.
        assertTrue(zoom.checkStorageFull(app, movie.getPath(), (free / 2_000_000 + 1) * 1000));
    }

    @Test
    public void helpShowsTheOperationGuideUntilItIsClosed() throws Exception {
        play(500);
        shadowOf(activity).clickMenuItem(R.id.HelpMenu);
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        assertEquals(activity.getString(R.string.zoomplayer_operation_guide_pick),
                ((TextView) ((ViewGroup) ((ViewGroup) shadowOf(guide).getView()).getChildAt(0)).getChildAt(3)).getText().toString());
        assertEquals(activity.getString(R.string.zoomplayer_operation_guide_close),
                guide.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoHost.run(Duration.ofMillis(100));
        assertFalse(guide.isShowing());
    }

    @Test
    public void aPreviewPlaysOnInsteadOfClosingItself() throws Exception {
        // Extra 1 marks a preview launch, which must keep playing.
        playModeExtra = 1;
        play(1000);
        // The activity rewrites its own intent, turning extra 1 into INT_PLAYMODE 2.
        assertEquals(2, activity.getIntent().getIntExtra("INT_PLAYMODE", 0));
        assertFalse(activity.isFinishing());
        assertEquals(7, movie.getMovieState());
    }

    @Test
    public void aPlaylistFilePlaysItsFirstEntry() throws Exception {
        File video = clip("zoom-test-person.mp4", 10, 10, true);
        // An ASX playlist whose first entry is the clip and whose second entry names a file that
        // does not exist.
        File asx = new File("target/zoom-test-playlist.asx").getAbsoluteFile();
        Files.write(asx.toPath(), ("<asx><entry><ref href=\"" + Uri.fromFile(video)
                + "\"/></entry><entry><ref href=\"file:///sdcard/none.mp4\"/></entry></asx>").getBytes());
        // data and type make start() open the playlist, while the clip still backs the host.
        data = Uri.fromFile(asx);
        type = "video/x-ms-asf";
        start(video, 1000);
        // The activity replaces its intent's data with the first entry and sets INT_PLAYMODE 5.
        assertEquals(5, activity.getIntent().getIntExtra("INT_PLAYMODE", 0));
        assertEquals(Uri.fromFile(video), activity.getIntent().getData());
        assertEquals(7, movie.getMovieState());
        int position = movie.getCurrentPosition();
        VideoHost.run(Duration.ofMillis(500));
        // Playback moves on over a further 500 ms.
        assertTrue(movie.getCurrentPosition() > position);
    }

    @Test
    public void anAsfStreamNamingAPlaylistShowsTheErrorDialogAndOkClosesThePlayer() throws Exception {
        // The activity is built by hand here, with an http ASX URI and no play-mode extra.
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", app);
        exporter = ZoomPlayerStart.host(clip("zoom-test-person.mp4", 10, 10, true), "Dozle");
        controller = Robolectric.buildActivity(SHZoomPlayerActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("http://example.com/live.asx"), "video/x-ms-asf").setClass(app, SHZoomPlayerActivity.class)).setup();
        activity = controller.get();
        // The dialog already exists right after setup(), before any playback run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Res_ID_SHMP_ERRStr_Content_Not_Play), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoHost.run(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatCannotBeOpenedShowsTheErrorDialogAndOkClosesThePlayer() throws Exception {
        File broken = new File("target/zoom-test-broken.mp4").getAbsoluteFile();
        // Three bytes are not a playable MP4, so opening the file fails.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        data = Uri.fromFile(broken);
        play(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // State 10 is the state the player is left in after that failure.
        assertEquals(10, movie.getMovieState());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoHost.run(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysTheBigButtonsAndTheSeekBarControlPlayback() throws Exception {
        // Two seconds in, so the pause lands at 1000 ms or later.
        play(2000);
        activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        VideoHost.run(Duration.ofMillis(300));
        assertEquals(6, movie.getMovieState());
        int paused = movie.getCurrentPosition();
        assertTrue(paused >= 1000);

        // play goes on from where it paused
        activity.findViewById(R.id.MoviePlayButtonBig).performClick();
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() > paused);

        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        // Progress 6 from the user must land at 6000 ms or later, so progress counts seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6, true);
        VideoHost.run(Duration.ofMillis(100));
        assertTrue("seek bar: " + movie.getCurrentPosition(), movie.getCurrentPosition() >= 6000);

        // Media keys are sent to onKeyUp here, while Space goes to onKeyDown.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        VideoHost.run(Duration.ofMillis(300));
        assertEquals(6, movie.getMovieState());

        // previous after stop opens the movie again, paused at its start
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        VideoHost.run(Duration.ofMillis(300));
        // Stop leaves state 8.
        assertEquals(8, movie.getMovieState());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(6, movie.getMovieState());
        assertEquals(0, movie.getCurrentPosition());
    }

    @Test
    public void withoutPermissionToReadPicturesTheGateAsksForThemAndThenThePlayerPlays() throws Exception {
        File video = clip("zoom-test-person.mp4", 10, 10, true);
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", app);
        exporter = ZoomPlayerStart.host(video, "Dozle");
        // With READ_MEDIA_IMAGES denied, create() alone must finish the player and forward its
        // intent to the permissions activity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SHZoomPlayerActivity gated = Robolectric.buildActivity(SHZoomPlayerActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(video), "video/mp4").setClass(app, SHZoomPlayerActivity.class)).create().get();
        assertTrue(gated.isFinishing());
        Intent forwarded = shadowOf(gated).getNextStartedActivity();
        assertEquals(ZoomPlayerPermissionsActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), forwarded.getData());

        ActivityController<ZoomPlayerPermissionsActivity> gate =
                Robolectric.buildActivity(ZoomPlayerPermissionsActivity.class, forwarded).setup();
        // The gate starts nothing while the permission is missing and asks first.
        assertNull(shadowOf(gate.get()).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_check_dialog_title), shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(gate.get()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, asked);
        // denied for good: the settings dialog; allowed there, the user comes back and the player plays
        gate.get().onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        gate.pause().resume();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_setting_dialog_title_T), shadowOf(settings).getTitle());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings dialog opens the app's details page, addressed by a package URI.
        assertEquals(Uri.parse("package:jp.co.welrirel.android.shmediaplayer"), shadowOf(app).getNextStartedActivity().getData());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Back from settings with the permission granted, resuming the gate starts the player with
        // the forwarded intent.
        gate.pause().resume();
        Intent player = shadowOf(gate.get()).getNextStartedActivity();
        assertEquals(SHZoomPlayerActivity.class.getName(), player.getComponent().getClassName());
        // open() builds the player from that intent, as the other tests do.
        open(player, 1000);
        assertFalse(activity.isFinishing());
        assertEquals(7, movie.getMovieState());
    }
}
