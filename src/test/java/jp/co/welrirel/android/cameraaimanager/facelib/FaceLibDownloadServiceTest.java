package jp.co.welrirel.android.cameraaimanager.facelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceVision;

import facedetect.FaceLibChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

/**
 * The face library: its state asked through the bound FaceLibDownloadBindService, and the
 * download request, which starts FaceLibDownloadService; when the library is still missing, the
 * service keeps a retry budget across its sticky restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FaceLibDownloadServiceTest.ForegroundShadow.class)
public class FaceLibDownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int retries() {
        return app.getSharedPreferences("preference", Context.MODE_PRIVATE).getInt("count", 0);
    }

    @Test
    public void stateThroughTheBoundServiceAndTheDownloadRequest() throws Exception {
        CameraHost.bindFaceLibraryService(app);
        // Asked from a worker thread, as the engine and the clustering job ask it.
        AtomicBoolean downloaded = new AtomicBoolean();
        Thread asker = new Thread(() -> downloaded.set(FaceVision.isDownloaded(app)));
        asker.start();
        assertTrue(CameraHost.runUntil(() -> !asker.isAlive(), 5_000));
        assertTrue(downloaded.get());
        shadowOf(app).clearStartedServices();

        FaceVision.requestDownload(app);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FaceLibDownloadService.INTENT_LIB_DL, request.getAction());
        assertEquals(FaceLibDownloadService.OTHER, request.getIntExtra(FaceLibDownloadService.KEY_LAUNCH_TYPE, 0));
        FaceLibDownloadService service = Robolectric.buildService(FaceLibDownloadService.class, request).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(request, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(FaceLibDownloadService.DOWNLOADED, retries());

        // At boot the receiver leaves a present library alone.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CameraHost.run(100);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The platform takes startForeground with id 0 as no foreground request (the service stays in
     * the background); Robolectric's own shadow reads the notification first.
     */
    @Implements(Service.class)
    public static class ForegroundShadow extends ShadowService {
        @Implementation
        @Override
        protected void startForeground(int id, Notification notification) throws Exception {
            if (id != 0) {
                super.startForeground(id, notification);
            }
        }
    }

    /** The face library not yet on the device. */
    @Implements(FaceLibChecker.class)
    public static class MissingLibrary {
        @Implementation
        public boolean isOperational() {
            return false;
        }
    }

    @Test
    @Config(shadows = {ForegroundShadow.class, MissingLibrary.class}, instrumentedPackages = "facedetect")
    public void aMissingLibraryIsRetriedAfterBootUntilTheBudgetIsSpent() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CameraHost.run(100);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FaceLibDownloadService.BOOT_COMPLETED, request.getIntExtra(FaceLibDownloadService.KEY_LAUNCH_TYPE, 0));
        FaceLibDownloadService service = Robolectric.buildService(FaceLibDownloadService.class, request).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(request, 0, 1));
        assertEquals(FaceLibDownloadService.BOOT_COMPLETED_RETRY, retries());
        // Five seconds later the library is still missing: the process is killed, and the system
        // restarts the sticky service with no intent, which uses one retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        service = Robolectric.buildService(FaceLibDownloadService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(FaceLibDownloadService.BOOT_COMPLETED_RETRY - 1, retries());
        // An other launch does not lower a larger budget; with the budget spent, a restart stops.
        app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putInt("count", 0).commit();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
