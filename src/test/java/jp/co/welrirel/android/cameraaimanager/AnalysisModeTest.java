/*
 * Runs CameraAIManager in analysis mode under Robolectric with native graphics and a shadowed
 * capture result. The CameraHost helpers set up the board and face library service, open the
 * manager with a callback recorder, and drive time. After 30 preview frames and a bitmap, the test
 * waits for the first trigger and checks its results. Thirty more preview frames follow, and the
 * test checks that the trigger's timestamp is unchanged. Finally stop and release must each return
 * SUCCESS.
 */
package jp.co.welrirel.android.cameraaimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Analysis mode as a camera app runs it: preview frames, then a taken picture given as a bitmap,
 * which comes back as a trigger carrying the picture's objects (with the face), scene, frame
 * score and hash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisModeTest {

    @Test
    public void pictureComesBackAsTriggerWithItsResults() throws Exception {
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.bindFaceLibraryService(app);
        CameraAIManager manager = CameraAIManager.getInstance();
        // The recorder collects the manager's callbacks, and the test reads its triggers list.
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        assertNotNull(CameraHost.open(manager, app, callbacks));
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_ANALYSIS, null));
        assertEquals("AnalysisState", manager.getState());
        // Each preview frame comes after a capture result registered for camera "0". Frame
        // timestamps step by 33,000,000, in step with the 33 passed to CameraHost.run after each
        // frame.
        for (int i = 0; i < 30; i++) {
            manager.registerCaptureResult("0", CameraHost.captureResult());
            manager.feedImage(CameraHost.yuv(CameraHost.person(false), i * 33_000_000L));
            CameraHost.run(33);
        }
        // The picture is taken a moment after the last preview frame.
        CameraHost.run(500);
        manager.feedBitmap(CameraHost.person(true));
        // Polls up to 10_000 until the first trigger is recorded, and fails if none arrives.
        assertTrue(CameraHost.runUntil(() -> !callbacks.triggers.isEmpty(), 10_000));

        Trigger trigger = callbacks.triggers.get(0);
        AIResult result = trigger.getAIResult();
        // The first object in the list is expected to be the person, carrying a face that is
        // checked for a smile.
        ObjectInfoEx person = result.getObjectList().getList().get(0);
        assertEquals("person", person.getName());
        assertNotNull(person.getFace());
        assertTrue(person.getFace().isSmile());
        assertEquals(CameraAIManager.SCENE_FLOWER, result.getSceneList().getScene());
        assertTrue(result.getFrameScore().getScore() > 0);
        // The hash is expected to hold 8 entries.
        assertEquals(8, result.getHashInfo().getHash().length);

        // Preview frames after the picture leave its trigger's results alone.
        long timestamp = result.getTimestamp();
        for (int i = 30; i < 60; i++) {
            manager.registerCaptureResult("0", CameraHost.captureResult());
            manager.feedImage(CameraHost.yuv(CameraHost.person(false), i * 33_000_000L));
            CameraHost.run(33);
        }
        assertEquals(timestamp, result.getTimestamp());

        // Stop comes before release, and each step must report SUCCESS.
        assertEquals(CameraAIManager.SUCCESS, manager.stop());
        assertEquals(CameraAIManager.SUCCESS, manager.release());
    }
}
