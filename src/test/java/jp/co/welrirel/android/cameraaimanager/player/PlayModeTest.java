/*
 * Drives the PlayerAIManager singleton the way a zoom player does: bind the face library service,
 * initialize, start with the movie's size, rotation and feed interval, then feed the same person
 * bitmap until the output zooms on the person. changeId(ZOOM_ENTIRE) is then expected to bring the
 * frame back to the whole 640x480 picture. The state strings move from IdleState to PlayState
 * after start and back to InitState after release, so the calls must come in that order.
 */
package jp.co.welrirel.android.cameraaimanager.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Play mode as the zoom player drives it: video frames fed as bitmaps give PlayInfo that zooms
 * in on the person, and changeId(ZOOM_ENTIRE) goes back to the whole picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayModeTest {

    /**
     * Feeds the same frame up to `frames` times, giving the host 33 ms after each one to match
     * KEY_FEED_INTERVAL. It stops early once `until` holds and returns the last PlayInfo. That
     * result may not satisfy `until` if the frames run out, and it is null when frames is 0.
     */
    private PlayInfo play(PlayerAIManager manager, Bitmap frame, int frames, java.util.function.Predicate<PlayInfo> until)
            throws InterruptedException {
        PlayInfo info = null;
        // The null check comes first, so the predicate is never tested before the first PlayInfo
        // arrives.
        for (int i = 0; i < frames && (info == null || !until.test(info)); i++) {
            // The timestamp is in microseconds, from nanoTime divided by 1000.
            info = manager.feedBitmap(frame, System.nanoTime() / 1000);
            CameraHost.run(33);
        }
        return info;
    }

    @Test
    public void framesZoomOnThePersonAndChangeIdShowsTheWholePicture() throws Exception {
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.bindFaceLibraryService(app);
        PlayerAIManager manager = PlayerAIManager.getInstance();
        Bitmap frame = CameraHost.person(false);
        // Before initialize, a fed frame yields no PlayInfo.
        assertNull(manager.feedBitmap(frame, 0));
        assertEquals(1, manager.initialize(app, app));
        // The board's DSP and ODX features choose the objectx thresholds from the first session.
        assertEquals(0.4f, Definition.sObjectThreshold.get("person"), 0);
        assertEquals("IdleState", manager.getState());
        Bundle bundle = new Bundle();
        bundle.putInt(PlayerAIManager.KEY_FEED_INTERVAL, 33);
        bundle.putInt(PlayerAIManager.KEY_ROTATION, 90);
        bundle.putInt(PlayerAIManager.KEY_MOVIE_WIDTH, 640);
        bundle.putInt(PlayerAIManager.KEY_MOVIE_HEIGHT, 480);
        // The bundle sets a 640x480 movie, so the whole-picture centre checked later is (320,
        // 240).
        assertEquals(1, manager.start(5, bundle));
        assertEquals("PlayState", manager.getState());

        // Allows up to 200 frames, about 6.6 s of host time, for a target to be chosen (id 0 or
        // more) and zoomed past 1.2.
        PlayInfo zoomed = play(manager, frame, 200, p -> p.id >= 0 && p.scale > 1.2f);
        assertTrue(zoomed.id >= 0);
        assertEquals("person", zoomed.targetObject.getName());
        // The zoom centre must fall inside the chosen person's box.
        assertTrue(zoomed.targetObject.getArea().contains((int) zoomed.centerX, (int) zoomed.centerY));

        assertTrue(manager.changeId(PlayerAIManager.ZOOM_ENTIRE));
        // The loop ends only when scale is exactly 1.0, meaning the zoom has fully returned to the
        // whole picture.
        PlayInfo entire = play(manager, frame, 100, p -> p.scale == 1.0f);
        assertEquals(PlayerAIManager.ZOOM_ENTIRE, entire.id);
        // 320 and 240 are half of the 640x480 movie size given to start, with a tolerance of one
        // pixel.
        assertEquals(320, entire.centerX, 1);
        assertEquals(240, entire.centerY, 1);

        assertEquals(1, manager.stop());
        assertEquals(1, manager.release());
        // release goes back to InitState rather than the IdleState reached after initialize.
        assertEquals("InitState", manager.getState());
    }
}
