package jp.co.welrirel.android.cameraaimanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;
import android.os.Looper;
import android.util.Size;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.facelib.FaceLibDownloadBindService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraMetadata;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What the device and the camera app do around the camera-AI library under Robolectric: the
 * board property, the system's binding of the library's face-library service, the main looper,
 * camera frames as YUV_420_888 images and callbacks that are recorded and printed.
 */
public class CameraHost {

    /** Sets ro.product.board, as the device does; to be called before the library reads it. */
    public static void setBoard(String board) {
        ShadowSystemProperties.override("ro.product.board", board);
    }

    /** What the camera app tells the library about its camera before starting a mode. */
    public static void registerCamera(CameraAIManager manager) {
        manager.registerPreviewRotation(CameraAIManager.PREVIEW_ROTATION_90);
        manager.registerStillSize(new Size(4000, 3000));
        manager.registerZoom(0);
        manager.registerZoomScale(1.0f);
    }

    /** The capture result of a preview frame, as the camera app hands it on (ISO 100, 1/100 s). */
    public static CaptureResult captureResult() {
        CameraMetadataNative values = new CameraMetadataNative();
        values.set(CaptureResult.SENSOR_SENSITIVITY, 100);
        values.set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L);
        return new CaptureResult(values, 0);
    }

    /**
     * Robolectric's own shadow of CaptureResult fails in getKeys(), which the library walks; this
     * one answers it (a test that registers capture results names it in its @Config shadows).
     */
    @Implements(CaptureResult.class)
    public static class CaptureResultShadow extends ShadowCameraMetadata<CaptureResult.Key<?>> {
    }

    /** The device's back camera "0", with a 4000 x 3000 sensor. */
    public static void addBackCamera(Context context) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    /**
     * A 640 x 480 view of a person on grass: a red shirt at (290, 170)-(420, 380) under a skin
     * coloured face at (315, 100)-(395, 170); a smiling face has its mouth open.
     */
    public static Bitmap person(boolean smiling) {
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(40, 200, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 30, 30));
        canvas.drawRect(290, 170, 420, 380, paint);
        paint.setColor(Color.rgb(230, 170, 140));
        canvas.drawRect(315, 100, 395, 170, paint);
        if (smiling) {
            paint.setColor(Color.rgb(90, 20, 20));
            canvas.drawRect(325, 150, 385, 170, paint);
        }
        return bmp;
    }

    /** Binding the app's face-library service gives that service's binder, as the system does. */
    public static void bindFaceLibraryService(Application app) {
        Intent intent = new Intent(IFaceDownloadBindService.class.getName()).setPackage(app.getPackageName());
        FaceLibDownloadBindService service = Robolectric.buildService(FaceLibDownloadBindService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FaceLibDownloadBindService.class), service.onBind(intent));
    }

    /** Lets the main looper run (the library's service connections arrive there) until done or timeout. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    public static void run(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }

    /**
     * A camera preview frame of the bitmap's pixels: YUV_420_888 with the chroma interleaved as
     * V, U (pixel stride 2), as camera hardware gives it.
     */
    public static Image yuv(Bitmap bmp, long timestampNs) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        byte[] vu = new byte[w * h / 2];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = px[row * w + col];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * w + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int i = (row / 2) * w + col;
                    vu[i] = (byte) Math.max(0, Math.min(255, Math.round(128 + 0.5f * r - 0.419f * g - 0.081f * b)));
                    vu[i + 1] = (byte) Math.max(0, Math.min(255, Math.round(128 - 0.169f * r - 0.331f * g + 0.5f * b)));
                }
            }
        }
        return new Image() {
            private final Plane[] planes = {plane(ByteBuffer.wrap(y), w, 1),
                    plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), w, 2), plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), w, 2)};
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return timestampNs; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    public static synchronized <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The current scene of the last onSceneChanged, or -1 before the first. */
    public static int lastScene(Recorder callbacks) {
        float[] scene = last(callbacks.scenes);
        return scene == null ? -1 : (int) scene[0];
    }

    /** Callbacks that print each call and keep it. */
    public static class Recorder implements CameraAIManager.CameraAICallbacks {
        public final List<float[]> scenes = new ArrayList<>();
        public final List<ArrayList<ObjectInfoEx>> detections = new ArrayList<>();
        public final List<Rect> importantAreas = new ArrayList<>();
        public final List<Trigger> triggers = new ArrayList<>();
        public final List<FramingInfo> framings = new ArrayList<>();
        public final List<Integer> progress = new ArrayList<>();
        private final boolean mPrint;

        public Recorder(boolean print) {
            mPrint = print;
        }

        private synchronized <T> void add(List<T> list, T item, String line) {
            list.add(item);
            if (mPrint) {
                System.out.println(line);
            }
        }

        @Override public void onSceneChanged(float[] scores) {
            add(scenes, scores, "onSceneChanged " + CameraAIManager.getSceneName((int) scores[0])
                    + " flower=" + scores[1] + " food=" + scores[2] + " sunrise=" + scores[3]);
        }
        @Override public void onDetected(ArrayList<ObjectInfoEx> objects) {
            add(detections, objects, "onDetected " + objects);
        }
        @Override public void notifyImportantArea(Rect area, long id) {
            add(importantAreas, area, "notifyImportantArea " + area + " " + id);
        }
        @Override public void notifyShutterTrigger(Trigger trigger) {
            AIResult result = trigger.getAIResult();
            add(triggers, trigger, "notifyShutterTrigger " + trigger + (result == null ? ""
                    : " objects=" + result.getObjectList().getList() + " scene=" + result.getScene()));
        }
        @Override public void notifyFramingInfo(FramingInfo info) {
            add(framings, info, "notifyFramingInfo " + info);
        }
        @Override public void onDigestProgress(int step) {
            add(progress, step, "onDigestProgress " + step);
        }
    }
}
