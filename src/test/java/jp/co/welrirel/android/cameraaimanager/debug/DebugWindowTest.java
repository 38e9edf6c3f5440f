package jp.co.welrirel.android.cameraaimanager.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The debug window of a debug build whose debug-window property is set and whose user allowed
 * drawing over other apps: while still mode runs, its overlay shows the detected person's box
 * and the scene scores, and the manager's log file gets a row of results every third of a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugWindowTest {

    /**
     * The device's part: a debug build with a phone's screen, the debug-window property set, and
     * drawing over other apps allowed by the user; to be done before the library is first used.
     */
    public static void debugDevice() {
        ShadowBuild.setType("userdebug");
        ShadowSystemProperties.override("cameraai.debug.debugwindow", "true");
        ShadowSettings.setCanDrawOverlays(true);
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
    }

    /** The overlay windows in the order they were added. */
    public static List<View> overlay(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
    }

    /** A screenshot of the overlay over a black screen (where the camera preview would be). */
    public static void screenshot(Context context, File file) throws IOException {
        List<View> views = overlay(context);
        if (views.isEmpty()) {
            System.out.println("debug window: not shown");
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(views.get(0).getWidth(), views.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);
        for (View view : views) {
            view.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("debug window: " + views.size() + " views, screenshot " + file);
    }

    private static Bitmap draw(View view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    @Test
    public void overlayShowsTheEngineResultsWhileStillModeRuns() throws Exception {
        debugDevice();
        CameraHost.setBoard("Dozle");
        Application app = RuntimeEnvironment.getApplication();
        CameraAIManager manager = CameraAIManager.getInstance();
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        CameraHost.open(manager, app, callbacks);
        assertEquals(CameraAIManager.SUCCESS, manager.start(CameraAIManager.AI_MODE_STILL, null));
        for (int i = 0; i < 60; i++) {
            manager.registerCaptureResult("0", CameraHost.captureResult());
            manager.feedImage(CameraHost.yuv(CameraHost.person(false), i * 33_000_000L));
            CameraHost.run(33);
        }

        List<View> views = overlay(app);
        assertEquals(3, views.size());
        // The person's box, turned with the preview into the portrait overlay, is filled in red.
        View rects = views.get(1);
        ObjectInfoEx person = CameraHost.last(callbacks.detections).get(0);
        Rect box = ViewUtil.changeRect(person.getArea(), person.getImageInfo().getRect(), rects.getWidth(), rects.getHeight());
        Bitmap shown = draw(rects);
        int inside = shown.getPixel(box.centerX(), box.centerY());
        assertTrue(Color.alpha(inside) > 0 && Color.red(inside) > Color.green(inside));
        assertEquals(0, Color.alpha(shown.getPixel(box.centerX(), box.bottom + 50)));
        // The flower score of the last frames is plotted in magenta, 0..1 over 100 width units.
        float flower = CameraHost.last(callbacks.scenes)[1];
        int point = draw(views.get(0)).getPixel(Math.round(flower * (rects.getWidth() / 100) * 100), 300);
        assertTrue(Color.alpha(point) > 0 && Color.blue(point) > Color.green(point));

        File[] logs = app.getFilesDir().listFiles((dir, name) -> name.startsWith("aimanager_"));
        List<String> rows = Files.readAllLines(logs[0].toPath());
        assertTrue(rows.size() > 3);
        assertTrue(rows.get(rows.size() - 1).contains("person"));
        manager.stop();
        manager.release();
    }
}
