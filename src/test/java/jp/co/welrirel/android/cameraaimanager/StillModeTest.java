/*
 * Opens the manager with a Recorder that collects its callbacks, then starts still mode. It feeds
 * synthetic preview frames, each preceded by a capture result and followed by a 33 ms run of the
 * host. After each frame, the first detected object's id is registered as the focus object, which
 * is what leads to an important area. The loop stops early once the last scene is flower and an
 * important area has arrived, or else after 150 frames. The test then checks the scene, the
 * person's box and the area.
 */
package jp.co.welrirel.android.cameraaimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Still mode as a camera app runs it on the board "Dozle": preview frames of a person on grass
 * give the flower scene, the detected person, and, once the app focuses on that person, an
 * important area around it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StillModeTest {

    @Test
    public void previewFramesGiveSceneObjectsAndImportantArea() throws Exception {
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraAIManager manager = CameraAIManager.getInstance();
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        assertNotNull(CameraHost.open(manager, app, callbacks));
        // The board's DSP and ODX features choose the objectx thresholds from the first session.
        assertEquals(0.4f, Definition.sObjectThreshold.get("person"), 0);
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_STILL, null));
        assertEquals("StillState", manager.getState());

        Bitmap frame = CameraHost.person(false);
        // At 150 frames of 33 ms each, the loop covers about five seconds of preview. It stops
        // early only when both conditions hold at once.
        for (int i = 0; i < 150 && !(CameraHost.lastScene(callbacks) == CameraAIManager.SCENE_FLOWER
                && CameraHost.last(callbacks.importantAreas) != null); i++) {
            manager.registerCaptureResult("0", CameraHost.captureResult());
            // Timestamps are in nanoseconds and 33 ms apart, matching the run(33) step; for
            // example, frame 3 carries 99,000,000.
            manager.feedImage(CameraHost.yuv(frame, i * 33_000_000L));
            CameraHost.run(33);
            ArrayList<ObjectInfoEx> objects = CameraHost.last(callbacks.detections);
            if (objects != null && !objects.isEmpty()) {
                // Re-registering on every pass keeps the focus on the newest first detection.
                manager.registerFocusObjectId(objects.get(0).getId());
            }
        }

        float[] scene = CameraHost.last(callbacks.scenes);
        assertEquals(CameraAIManager.SCENE_FLOWER, (int) scene[0]);
        // scene holds the scene code as a float in slot 0 and its confidence in slot 1.
        assertTrue(scene[1] > 0.5f);
        ObjectInfoEx person = CameraHost.last(callbacks.detections).get(0);
        assertEquals("person", person.getName());
        // The detected box only needs to enclose (300, 110)-(410, 370). The important area must in
        // turn contain the whole box.
        assertTrue(person.getArea().contains(new Rect(300, 110, 410, 370)));
        assertTrue(CameraHost.last(callbacks.importantAreas).contains(person.getArea()));

        assertEquals(CameraAIManager.SUCCESS, manager.stop());
        assertEquals(CameraAIManager.SUCCESS, manager.release());
        assertEquals("InitState", manager.getState());
    }
}
