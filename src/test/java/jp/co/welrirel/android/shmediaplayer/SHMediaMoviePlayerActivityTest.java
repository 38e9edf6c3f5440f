package jp.co.welrirel.android.shmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class}, qualifiers = "w640dp-h360dp-land")
public class SHMediaMoviePlayerActivityTest {
    private static File video;
    private ActivityController<SHMediaMoviePlayerActivity> controller;
    private SHMediaMoviePlayerActivity activity;
    private MovieView movie;

    @BeforeClass
    public static void makeVideo() throws Exception {
        video = SampleVideo.write(new File("target/test-video.mp4").getAbsoluteFile(), 20);
    }

    @Before
    public void host() throws Exception {
        // one application object per test, and the button variant chosen again for it
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(MovieButtonCompat.class, "instance", null);
        VideoHost.register(video);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
    }

    private static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4")
                .setClass(RuntimeEnvironment.getApplication(), SHMediaMoviePlayerActivity.class);
    }

    private void start(Intent intent, long ms) throws Exception {
        controller = Robolectric.buildActivity(SHMediaMoviePlayerActivity.class, intent).setup();
        activity = controller.get();
        movie = activity.getMovieView();
        VideoHost.run(Duration.ofMillis(ms));
    }

    private void press(int keyCode) throws Exception {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        VideoHost.run(Duration.ofMillis(300));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void viewIntentOpensAndPlaysTheFileWithProgressAndKeepsItsPlaceOverAPause() throws Exception {
        start(view(video), 2500);
        assertEquals(7, movie.getMovieState());
        assertEquals(20000, movie.getDuration());
        int position = movie.getCurrentPosition();
        assertTrue(position >= 2000 && position < 3000);
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.MovieSeekBar)).getProgress());
        assertEquals("0:02", text(R.id.MoviePlayTimeTextView));
        assertEquals("0:20", text(R.id.MovieTotalTimeTextView));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        controller.pause().stop();
        VideoHost.run(Duration.ofMillis(500));
        controller.restart().start().resume().windowFocusChanged(true);
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() >= position);
    }

    @Test
    public void spaceAndTheBigButtonsPauseAndPlay() throws Exception {
        start(view(video), 1000);
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals(6, movie.getMovieState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MoviePlayButtonBig).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        int paused = movie.getCurrentPosition();
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(paused, movie.getCurrentPosition());

        activity.findViewById(R.id.MoviePlayButtonBig).performClick();
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() > paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MoviePauseButtonBig).getVisibility());
    }

    @Test
    public void shortArrowKeysSkipFifteenSecondsAndTheSeekBarSeeks() throws Exception {
        start(view(video), 3000);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        int skipped = movie.getCurrentPosition();
        assertTrue("next: " + skipped, skipped >= 18000 && skipped <= 19000);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        int back = movie.getCurrentPosition();
        assertTrue("previous: " + back, back >= 3000 && back <= 4000);

        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
        VideoHost.run(Duration.ofMillis(100));
        int seeked = movie.getCurrentPosition();
        assertTrue("seek bar: " + seeked, seeked >= 10000 && seeked <= 10500);
    }

    @Test
    public void holdingAnArrowKeyFastForwardsOrRewindsUntilItIsReleased() throws Exception {
        start(view(video), 5000);
        int before = movie.getCurrentPosition();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(MovieView.PLAY_SPEED_FARST_FORWARD, movie.getPlaySpeed());
        int forward = movie.getCurrentPosition();
        assertTrue("fast forward: " + before + " -> " + forward, forward >= before + 4000);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(MovieView.PLAY_SPEED_NORMAL, movie.getPlaySpeed());
        assertEquals(7, movie.getMovieState());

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
        start(view(video), 1000);
        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 18, true);
        VideoHost.run(Duration.ofMillis(2500));
        assertEquals(9, movie.getMovieState());
        assertTrue(movie.getMovieController().isControllerShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MoviePlayButtonBig).getVisibility());

        press(KeyEvent.KEYCODE_SPACE);
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(7, movie.getMovieState());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.RepeatMode));
        assertTrue(SHApplication.getInstance().getContextHelper().isLoopPlay());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 19, true);
        VideoHost.run(Duration.ofMillis(2000));
        assertEquals(7, movie.getMovieState());
        assertTrue(movie.getCurrentPosition() < 2000);
    }
}
