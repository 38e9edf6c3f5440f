package jp.co.welrirel.android.cameraaimanager.clustering;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ThunderViewBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start of face clustering: the camera app takes pictures in still mode and releases the
 * library, which schedules the clustering job; the system runs the job (the device is
 * charging), which groups the faces into cluster.state.bin; the camera app's analysis of each
 * picture reads its face group back; and another app asks for the DB, which DBRequestReceiver
 * hands over through the FileProvider. Without -Dpictures it writes four sample pictures of two
 * people to target/clustering.
 * mvn -B test -Dtest=ClusteringStart [-Dpictures=DIR (JPEG files)] [-Dboard=Dozle]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClusteringStart {
    private static final String REQUEST = "jp.co.welrirel.android.cameraaimanager.REQUEST_CLUSTER_DB_PERMISSION";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system runs the scheduled clustering job and waits until the library is released again. */
    static boolean runJob(Application app, JobInfo job) throws InterruptedException {
        ClusterJobService service = Robolectric.buildService(ClusterJobService.class).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        long[] last = {System.currentTimeMillis()};
        longestMainLooperStepMs = 0;
        return CameraHost.runUntil(() -> {
            long now = System.currentTimeMillis();
            longestMainLooperStepMs = Math.max(longestMainLooperStepMs, now - last[0]);
            last[0] = now;
            return app.getSystemService(JobScheduler.class).getPendingJob(job.getId()) == null
                    && CameraAIManager.getInstance().getState().equals("InitState");
        }, 60_000);
    }

    /** The longest time that one step of the main looper took during the last runJob. */
    static long longestMainLooperStepMs;

    /**
     * The camera app hands a taken picture to analysis mode from its own thread (feedBitmap waits
     * for the engine) and gets the picture's objects back in the trigger.
     */
    static List<ObjectInfoEx> analyse(CameraAIManager manager, CameraHost.Recorder callbacks, Bitmap picture)
            throws InterruptedException {
        int before = callbacks.triggers.size();
        // the picture is taken once analysis mode has started: the library drops one that comes
        // while its hash engine is still starting
        CameraHost.runUntil(() -> HashControl.getInstance().getState() == ThunderViewBase.State.IDLE, 5_000);
        new Thread(() -> manager.feedBitmap(picture)).start();
        CameraHost.runUntil(() -> callbacks.triggers.size() > before, 60_000);
        return callbacks.triggers.get(before).getAIResult().getObjectList().getList();
    }

    @Test
    public void start() throws Exception {
        CameraHost.setBoard(System.getProperty("board", "Dozle"));
        CameraHost.bindFaceLibraryService(app);
        List<File> pictures = pictures();

        CameraAIManager manager = CameraAIManager.getInstance();
        manager.initialize(app, app);
        CameraHost.registerCamera(manager);
        System.out.println("start still: " + CameraAIManager.getCodeName(manager.start(CameraAIManager.AI_MODE_STILL, null)));
        for (int i = 0; i < pictures.size(); i++) {
            File picture = pictures.get(i);
            manager.onPictureSaved(picture.getParent() + "/", picture.getName(), i);
            System.out.println("onPictureSaved " + picture);
        }
        System.out.println("stop: " + CameraAIManager.getCodeName(manager.stop()));
        System.out.println("release: " + CameraAIManager.getCodeName(manager.release()));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        System.out.println("scheduled job: " + job + (job == null ? "" : " persisted=" + job.isPersisted()
                + " charging=" + job.isRequireCharging() + " batteryNotLow=" + job.isRequireBatteryNotLow()));
        if (job == null) {
            return;
        }
        System.out.println("the system runs the job: " + (runJob(app, job) ? "done" : "timed out"));
        File db = new File(app.getFilesDir(), NNClusterControl.CLUSTER_DB_NAME);
        System.out.println(db + ": " + db.length() + " bytes");

        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        CameraHost.open(manager, app, callbacks);
        System.out.println("start analysis: " + CameraAIManager.getCodeName(manager.start(CameraAIManager.AI_MODE_ANALYSIS, null)));
        for (File picture : pictures) {
            StringBuilder faces = new StringBuilder();
            for (ObjectInfoEx object : analyse(manager, callbacks, BitmapFactory.decodeFile(picture.getPath()))) {
                if (object.getFace() != null) {
                    faces.append(String.format(" face group %d (%d faces in the DB, distance %.3f)", object.getFace().getClusterId(),
                            object.getFace().getClusterCount(), object.getFace().getDistance()));
                }
            }
            System.out.println(picture.getName() + ":" + (faces.length() == 0 ? " no face" : faces));
        }
        manager.stop();
        manager.release();

        // Another app asks for the DB with a PendingIntent for its answer.
        AtomicReference<Intent> answer = new AtomicReference<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                answer.set(intent);
            }
        }, new IntentFilter("CLUSTER_DB_ANSWER"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("CLUSTER_DB_ANSWER").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        app.sendBroadcast(new Intent(REQUEST).setClassName(app, DBRequestReceiver.class.getName())
                .putExtra(NNClusterControl.KEY_CLUSTER_DB, reply));
        CameraHost.runUntil(() -> answer.get() != null, 5_000);
        Uri uri = answer.get().getParcelableExtra("output", Uri.class);
        int size = 0;
        if (uri != null) {
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                size = in.readAllBytes().length;
            }
        }
        System.out.println("DB handed to another app: " + uri + " (" + size + " bytes)");
    }

    private static List<File> pictures() throws Exception {
        String dir = System.getProperty("pictures");
        if (dir != null) {
            List<File> files = new ArrayList<>(Arrays.asList(new File(dir).listFiles((d, name) -> name.toLowerCase().endsWith(".jpg"))));
            files.sort(null);
            return files;
        }
        File out = new File("target/clustering").getAbsoluteFile();
        out.mkdirs();
        Bitmap[] samples = {ClusterJobServiceTest.person(ClusterJobServiceTest.SKIN_A, false),
                ClusterJobServiceTest.person(ClusterJobServiceTest.SKIN_B, false),
                ClusterJobServiceTest.person(ClusterJobServiceTest.SKIN_A, true),
                ClusterJobServiceTest.person(ClusterJobServiceTest.SKIN_B, true)};
        List<File> files = new ArrayList<>();
        for (int i = 0; i < samples.length; i++) {
            File file = new File(out, "IMG_" + i + ".jpg");
            try (OutputStream stream = new FileOutputStream(file)) {
                samples[i].compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            files.add(file);
        }
        return files;
    }
}
