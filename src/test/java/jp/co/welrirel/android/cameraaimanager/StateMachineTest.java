/*
 * Drives the singleton CameraAIManager through initialize, start, stop and release. After each
 * call it checks the returned code and the state name from getState. Both tests share the one
 * instance, so releaseAll brings it back toward InitState after each test. The first test walks
 * Init, Idle, Still, Movie, Still, Idle, Analysis and back to Init. The second checks that movie
 * start needs a non-null bundle that holds all four of its keys.
 */
package jp.co.welrirel.android.cameraaimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.media.ImageReader;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules of CameraAIManager's states: which calls each state refuses and with which code,
 * and the start bundles that movie mode refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateMachineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraAIManager manager = CameraAIManager.getInstance();

    @After
    public void releaseAll() {
        // stop comes before release because release in a running mode returns STATE_ERROR, as the
        // first test shows for Still, Movie and Analysis. The hook ignores both codes because a
        // test may end in any state.
        manager.stop();
        manager.release();
    }

    @Test
    public void eachStateRefusesTheCallsItCannotTake() {
        CameraHost.setBoard("Dozle");
        // With a null second argument, initialize returns no reader and the manager stays in
        // InitState. There, start and stop give STATE_ERROR, but release still succeeds.
        assertNull(manager.initialize(app, null));
        assertEquals("InitState", manager.getState());
        assertEquals(CameraAIManager.STATE_ERROR, manager.start(CameraAIManager.AI_MODE_STILL, null));
        assertEquals(CameraAIManager.STATE_ERROR, manager.stop());
        assertEquals(CameraAIManager.SUCCESS, manager.release());

        // With the application as the second argument, initialize returns an ImageReader and moves
        // to IdleState. A second initialize in Idle returns that same reader instead of a new one.
        ImageReader reader = manager.initialize(app, app);
        assertNotNull(reader);
        assertEquals("IdleState", manager.getState());
        assertSame(reader, manager.initialize(app, app));
        // In Idle, PLAY and NONE are refused as parameter errors, not state errors. A stop in Idle
        // succeeds and the manager stays in Idle.
        assertEquals(CameraAIManager.PARAM_ERROR, manager.start(CameraAIManager.AI_MODE_PLAY, null));
        assertEquals(CameraAIManager.PARAM_ERROR, manager.start(CameraAIManager.AI_MODE_NONE, null));
        assertEquals(CameraAIManager.SUCCESS, manager.stop());
        assertEquals("IdleState", manager.getState());

        // Still and Movie switch into each other directly through start. From either one, ANALYSIS
        // gives PARAM_ERROR and release gives STATE_ERROR.
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_STILL, null));
        assertEquals(CameraAIManager.STATE_ERROR, manager.release());
        assertEquals(CameraAIManager.PARAM_ERROR, manager.start(CameraAIManager.AI_MODE_ANALYSIS, null));
        assertEquals("StillState", manager.getState());
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_MOVIE, CameraHost.movieBundle()));
        assertEquals("MovieState", manager.getState());
        assertEquals(CameraAIManager.STATE_ERROR, manager.release());
        assertEquals(CameraAIManager.PARAM_ERROR, manager.start(CameraAIManager.AI_MODE_ANALYSIS, null));
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_STILL, null));
        assertEquals("StillState", manager.getState());
        assertEquals(CameraAIManager.SUCCESS, manager.stop());

        // Analysis is entered here from Idle. Inside it, even a start of STILL is a STATE_ERROR,
        // so only stop leads out, after which release returns to InitState.
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_ANALYSIS, null));
        assertEquals(CameraAIManager.STATE_ERROR, manager.start(CameraAIManager.AI_MODE_STILL, null));
        assertEquals(CameraAIManager.STATE_ERROR, manager.release());
        assertEquals("AnalysisState", manager.getState());
        assertEquals(CameraAIManager.SUCCESS, manager.stop());
        assertEquals(CameraAIManager.SUCCESS, manager.release());
        assertEquals("InitState", manager.getState());
    }

    @Test
    public void movieModeRefusesABundleWithoutItsKeys() {
        CameraHost.setBoard("Dozle");
        assertNotNull(manager.initialize(app, app));
        // A null movie bundle gives FAIL_ERROR, unlike the PARAM_ERROR that an unsupported mode
        // gets.
        assertEquals(CameraAIManager.FAIL_ERROR, manager.start(CameraAIManager.AI_MODE_MOVIE, null));
        for (String key : new String[] {CameraAIManager.KEY_CAMERA_MODE, CameraAIManager.KEY_MOVIE_WIDTH,
                CameraAIManager.KEY_MOVIE_HEIGHT, CameraAIManager.KEY_ROTATION}) {
            // Each pass removes a single key from a fresh full bundle, so a failure points at
            // exactly one missing key. That key is also the assertion message. After every refusal
            // the state is still Idle.
            Bundle bundle = CameraHost.movieBundle();
            bundle.remove(key);
            assertEquals(key, CameraAIManager.FAIL_ERROR, manager.start(CameraAIManager.AI_MODE_MOVIE, bundle));
            assertEquals("IdleState", manager.getState());
        }
        // The full bundle succeeds here, which shows that each earlier refusal came from the one
        // removed key alone.
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_MOVIE, CameraHost.movieBundle()));
        assertEquals("MovieState", manager.getState());
    }
}
