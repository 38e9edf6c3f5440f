/*
 * Drives movie mode the way a camera app does and checks what the library gives back. The board,
 * back camera and face-library binding are set up before open and start, because the library reads
 * them during those calls. Smiling-person frames are fed until the library reports both a framing
 * and the flower scene. After that, the shutter trigger is answered, the mode is stopped and the
 * movie is reported as saved. Finally, the queue of started services is read to check the digest
 * service's requests.
 */
package jp.co.welrirel.android.cameraaimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.digest.v2.IntentDigestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Movie mode as a camera app runs it on the board "Dozle" (live shutter, framing, digest v2): a
 * smiling person in the preview gives the scene, a smile shutter trigger and, for that trigger,
 * the framing in sensor pixels; the digest asks its service for progress while recording and
 * for the scenario once the movie is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieModeTest {

    @Test
    public void recordingGivesSceneTriggerFramingAndDigestRequests() throws Exception {
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.addBackCamera(app);
        CameraHost.bindFaceLibraryService(app);
        CameraAIManager manager = CameraAIManager.getInstance();
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        assertNotNull(CameraHost.open(manager, app, callbacks));
        String dir = app.getFilesDir() + "/";
        Bundle bundle = CameraHost.movieBundle();
        bundle.putString(CameraAIManager.KEY_DIRECTORY_PATH, dir);
        bundle.putString(CameraAIManager.KEY_FILE_NAME, "MOV_0001.mp4");
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_MOVIE, bundle));
        assertEquals("MovieState", manager.getState());

        // One bitmap serves for every frame, so the scene and the trigger come from a steady view.
        Bitmap frame = CameraHost.person(true);
        // The loop ends once a framing has arrived and the last scene is flower. At 150 feeds 33
        // ms apart it gives up after about 5 s, and the assert below then fails.
        for (int i = 0; i < 150 && (callbacks.framings.isEmpty()
                || CameraHost.lastScene(callbacks) != CameraAIManager.SCENE_FLOWER); i++) {
            manager.registerCaptureResult("0", CameraHost.captureResult());
            manager.feedImage(CameraHost.yuv(frame, i * 33_000_000L));
            CameraHost.run(33);
        }

        assertEquals(CameraAIManager.SCENE_FLOWER, CameraHost.lastScene(callbacks));
        Trigger shutter = null;
        // This walks a snapshot of the list and keeps only the first trigger that asks for a
        // shutter.
        for (Trigger t : new ArrayList<>(callbacks.triggers)) {
            if (t.getShutter() && shutter == null) {
                shutter = t;
            }
        }
        assertNotNull(shutter);
        assertEquals(0, shutter.getId());
        assertEquals(7, shutter.getCause());
        FramingInfo framing = callbacks.framings.get(0);
        assertEquals(0, framing.getTriggerId());
        assertNotNull(framing.getFramingRect());
        manager.notifyShutterResult(true, shutter.getId());
        manager.onPictureSaved(dir, "IMG_0001.jpg", shutter.getId());

        assertEquals(CameraAIManager.SUCCESS, manager.stop());
        // onVideoSaved comes after stop, in the same order recordMovie uses.
        manager.onVideoSaved(dir, "MOV_0001.mp4");
        assertEquals(CameraAIManager.SUCCESS, manager.release());

        List<String> actions = new ArrayList<>();
        Intent started;
        // The services are not run here; their intents are only drained. Intents with no component
        // or a different class, such as the face-library bind, are skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(IntentDigestService.class.getName())) {
                assertEquals("MOV_0001.mp4", started.getStringExtra(CameraAIManager.KEY_FILE_NAME));
                actions.add(started.getAction());
            }
        }
        assertTrue(actions.contains(IntentDigestService.ACTION_CALC_PROGRESS));
        // Because the scenario request must be the last one, no progress request may follow it.
        assertEquals(IntentDigestService.ACTION_MAKE_SCENARIO, actions.get(actions.size() - 1));
    }
}
