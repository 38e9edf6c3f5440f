/*
 * Runs the face library's start-up path once and prints what happens at each step instead of
 * asserting, so it reports how the current build behaves. The steps are: a worker-thread query of
 * the download state through the bound service, a boot broadcast, and a download request whose
 * service is then created and started by hand. Every step reads the application's shared queue of
 * started services, which is cleared after the query. Later reads then see only what the boot
 * broadcast and the request started.
 */
package jp.co.welrirel.android.cameraaimanager.facelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceVision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Start of the face library's services: the library asks its state through the bound
 * FaceLibDownloadBindService, the device boots (FaceLibDownloadReceiver), and the library asks
 * for the download, which the system answers by starting FaceLibDownloadService.
 * mvn -B test -Dtest=FaceLibraryStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FaceLibDownloadServiceTest.ForegroundShadow.class)
public class FaceLibraryStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The state query goes through the bound service, so the binding must exist before the
        // asking thread starts.
        CameraHost.bindFaceLibraryService(app);
        AtomicBoolean downloaded = new AtomicBoolean();
        Thread asker = new Thread(() -> downloaded.set(FaceVision.isDownloaded(app)));
        asker.start();
        // Waits up to 5000 ms for the asking thread to end. The result is not checked, so after a
        // timeout the test still goes on and prints whatever value was read so far.
        CameraHost.runUntil(() -> !asker.isAlive(), 5_000);
        System.out.println("face library downloaded (asked through FaceLibDownloadBindService): " + downloaded.get());
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the receiver 100 ms of host time to handle the broadcast before the
        // started-service queue is read.
        CameraHost.run(100);
        Intent started = shadowOf(app).getNextStartedService();
        // A null here means the receiver started no service, which the message reports as the
        // library being present.
        System.out.println("boot completed: download service started: " + (started == null ? "no (the library is present)" : started));

        FaceVision.requestDownload(app);
        Intent request = shadowOf(app).getNextStartedService();
        System.out.println("download request: " + request + " LAUNCH_TYPE=" + request.getIntExtra(FaceLibDownloadService.KEY_LAUNCH_TYPE, 0));
        // Robolectric only records the started intent, so the service is built and created with
        // that same intent and then driven by hand.
        FaceLibDownloadService service = Robolectric.buildService(FaceLibDownloadService.class, request).create().get();
        // startId 1 is passed as the first start; the return value tells whether the system would
        // restart the service.
        int sticky = service.onStartCommand(request, 0, 1);
        // The "count" preference holds the retry budget the service keeps. The printed label reads
        // -1 as the downloaded state.
        System.out.println("FaceLibDownloadService: onStartCommand " + (sticky == android.app.Service.START_STICKY ? "START_STICKY" : "START_NOT_STICKY")
                + ", retries left " + app.getSharedPreferences("preference", Context.MODE_PRIVATE).getInt("count", 0)
                + " (-1: downloaded), stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
