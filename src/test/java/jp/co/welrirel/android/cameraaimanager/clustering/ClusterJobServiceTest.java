package jp.co.welrirel.android.cameraaimanager.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Face clustering as the camera app and the system run it on the board "Dozle": pictures taken
 * in still mode are listed for clustering, releasing the library schedules the clustering job,
 * the job's run groups their faces into cluster.state.bin, and a later analysis of a picture reads
 * the groups back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClusterJobServiceTest {

    /**
     * A picture of a person on grass: a red shirt under a face of the given skin colour; a smiling
     * face has its mouth open.
     */
    static Bitmap person(int skin, boolean smiling) {
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(40, 200, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(190, 0, 0));
        canvas.drawRect(290, 170, 420, 380, paint);
        paint.setColor(skin);
        canvas.drawRect(315, 90, 395, 170, paint);
        if (smiling) {
            paint.setColor(Color.rgb(90, 20, 20));
            canvas.drawRect(335, 150, 375, 165, paint);
        }
        return bmp;
    }

    static final int SKIN_A = Color.rgb(240, 176, 144);
    static final int SKIN_B = Color.rgb(176, 112, 80);

    @Test
    public void savedPicturesAreGroupedByFaceAndReadBack() throws Exception {
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.bindFaceLibraryService(app);
        CameraAIManager manager = CameraAIManager.getInstance();
        manager.initialize(app, app);
        CameraHost.registerCamera(manager);
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_STILL, null));
        File dir = app.getExternalFilesDir("DCIM");
        // The last picture has another size, so the engine is initialised again for it.
        Bitmap[] pictures = {person(SKIN_A, false), person(SKIN_A, true),
                Bitmap.createBitmap(person(SKIN_B, false), 160, 0, 480, 480)};
        for (int i = 0; i < pictures.length; i++) {
            try (OutputStream out = new FileOutputStream(new File(dir, "IMG_" + i + ".jpg"))) {
                pictures[i].compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            manager.onPictureSaved(dir + "/", "IMG_" + i + ".jpg", i);
        }
        manager.stop();
        manager.release();

        // The system runs the scheduled job (the device is charging); the job cancels itself when done.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(1);
        assertTrue(job.isPersisted() && job.isRequireCharging());
        assertTrue(ClusteringStart.runJob(app, job));
        // The engine's refusal during that initialisation is waited out off the main thread.
        assertTrue(ClusteringStart.longestMainLooperStepMs + " ms", ClusteringStart.longestMainLooperStepMs < 3000);
        assertTrue(new File(app.getFilesDir(), "cluster.state.bin").length() > 0);
        assertTrue(new File(app.getFilesDir(), "dbcopy/cluster.state.bin").exists());

        // Read back: analysis of a new picture of each person finds that person's group.
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        CameraHost.open(manager, app, callbacks);
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_ANALYSIS, null));
        FaceInfo first = ClusteringStart.analyse(manager, callbacks, person(SKIN_A, false)).get(0).getFace();
        FaceInfo other = ClusteringStart.analyse(manager, callbacks, person(SKIN_B, true)).get(0).getFace();
        assertEquals(2, first.getClusterCount());
        assertEquals(1, other.getClusterCount());
        assertNotEquals(first.getClusterId(), other.getClusterId());
        manager.stop();
        manager.release();
    }
}
