package jp.co.welrirel.android.cameraaimanager.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.player.PlayerAIManager;
import jp.co.welrirel.android.nnengine.EngineResult;
import jp.co.welrirel.android.nnmodule.FaceAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The clustering DB handed to another app: the player's engine asks the camera app for it, the
 * camera app's DBRequestReceiver answers with a content Uri of its FileProvider, and the player
 * loads the groups from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBRequestReceiverTest {
    static final String CAMERA = "jp.co.welrirel.android.camera";
    static final String AUTHORITY = "jp.co.welrirel.android.camera.fileprovider";
    private static final String RESULT = "jp.co.welrirel.android.cameraaimanager.RESULT_CLUSTER_DB_PERMISSION";

    /**
     * The device has the camera app installed, which hosts the library's DB receiver and the
     * FileProvider of its authority (with the library's resources); this app does not.
     */
    public static void installCameraApp(Context context) {
        PackageManager pm = context.getPackageManager();
        ShadowPackageManager packages = shadowOf(pm);
        ProviderInfo provider = pm.resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
        packages.removeProvider(new ComponentName(context, provider.name));
        PackageInfo camera = new PackageInfo();
        camera.packageName = CAMERA;
        packages.installPackage(camera);
        ShadowPackageManager.resources.put(CAMERA, context.getResources());
        provider.packageName = CAMERA;
        packages.addOrUpdateProvider(provider);
    }

    /** A face vector as the face-analysis engine gives it: a unit vector along the given axis. */
    private static EngineResult.FaceVector face(int axis) throws Exception {
        FaceAnalysis.Vector vector = new FaceAnalysis.Vector();
        float[] v = new float[512];
        v[axis] = 1;
        vector.setVector(v);
        Constructor<EngineResult.FaceVector> c =
                EngineResult.FaceVector.class.getDeclaredConstructor(FaceAnalysis.Vector.class, String.class);
        c.setAccessible(true);
        return c.newInstance(vector, "1.0.0nne/face/face.dlc");
    }

    @Test
    public void playerLoadsTheCameraAppsGroups() throws Exception {
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.bindFaceLibraryService(app);
        // The camera app's clustering: three faces in two groups, saved and copied for other apps.
        NNClusterControl clusters = NNClusterControl.getInstance();
        assertTrue(clusters.initializeSync(app, app, NNClusterControl.CallerApp.CAMERA));
        assertTrue(clusters.update(Arrays.asList(face(0), face(0), face(1))));
        File copy = new File(app.getFilesDir(), "dbcopy/cluster.state.bin");
        assertTrue(CameraHost.runUntil(copy::exists, 5_000));
        clusters.releaseSync();
        installCameraApp(app);

        PlayerAIManager.getInstance().initialize(app, app);
        assertTrue(CameraHost.runUntil(() -> clusters.getTotalCount() == 3, 10_000));
        Intent reply = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> RESULT.equals(i.getAction())).findFirst().get();
        assertEquals("content://" + AUTHORITY + "/dbcopy/cluster.state.bin",
                reply.getParcelableExtra("output", Uri.class).toString());
        PlayerAIManager.getInstance().release();
    }

    @Test
    public void withoutADatabaseTheAnswerHasNoUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent answer = PendingIntent.getBroadcast(app, 0, new Intent(RESULT).setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        new DBRequestReceiver().onReceive(app, new Intent().putExtra(NNClusterControl.KEY_CLUSTER_DB, answer));
        CameraHost.run(100);
        Intent reply = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(RESULT, reply.getAction());
        assertTrue(reply.hasExtra("output"));
        assertNull(reply.getParcelableExtra("output", Uri.class));
    }
}
