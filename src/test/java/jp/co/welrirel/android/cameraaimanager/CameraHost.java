package jp.co.welrirel.android.cameraaimanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.facelib.FaceLibDownloadBindService;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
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

    /**
     * What the camera app does before it starts a mode: initialize, then its callbacks and its
     * camera registered. Returns what initialize returns.
     */
    public static ImageReader open(CameraAIManager manager, Application app, Recorder callbacks) {
        ImageReader reader = manager.initialize(app, app);
        manager.registerCallbacks(callbacks);
        registerCamera(manager);
        return reader;
    }

    /** The start bundle of movie mode: 1920 x 1080 filmed by the multi camera, turned by 90. */
    public static Bundle movieBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(CameraAIManager.KEY_CAMERA_MODE, CameraAIManager.CAMERA_MULTI);
        bundle.putInt(CameraAIManager.KEY_MOVIE_WIDTH, 1920);
        bundle.putInt(CameraAIManager.KEY_MOVIE_HEIGHT, 1080);
        bundle.putInt(CameraAIManager.KEY_ROTATION, 90);
        return bundle;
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

    /** The picture the camera takes of a preview frame: a JPEG at the still size registerCamera gives. */
    public static void savePicture(Bitmap frame, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createScaledBitmap(frame, 4000, 3000, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Films dir + movie (1920 x 1080, rotation 90) in movie mode with the digest on, as the camera
     * app does on the board set before: frames of a smiling person until the digest progress is
     * 100 (at most a minute of filming), a picture IMG_n.jpg on each shutter trigger and, at
     * frame userShutter, one the user takes (trigger -1); then stop, the movie filmed written and
     * onVideoSaved. The bundle names the given camera. The started services run as the system runs
     * them. Returns the intents that went to no service of the app.
     */
    public static List<Intent> recordMovie(Application app, Recorder callbacks, String dir, String movie,
                                           int userShutter, int camera) throws Exception {
        addBackCamera(app);
        bindFaceLibraryService(app);
        CameraAIManager manager = CameraAIManager.getInstance();
        open(manager, app, callbacks);
        Bundle bundle = movieBundle();
        bundle.putInt(CameraAIManager.KEY_CAMERA_MODE, camera);
        bundle.putString(CameraAIManager.KEY_DIRECTORY_PATH, dir);
        bundle.putString(CameraAIManager.KEY_FILE_NAME, movie);
        long began = System.currentTimeMillis();
        manager.start(CameraAIManager.AI_MODE_MOVIE, bundle);
        List<Intent> others = new ArrayList<>();
        Bitmap frame = person(true);
        int taken = 0;
        for (int i = 0; System.currentTimeMillis() - began < 60_000 && !callbacks.progress.contains(100); i++) {
            manager.registerCaptureResult("0", captureResult());
            manager.feedImage(yuv(frame, i * 33_000_000L));
            run(33);
            for (; taken < callbacks.triggers.size(); taken++) {
                Trigger trigger = callbacks.triggers.get(taken);
                if (trigger.getShutter()) {
                    savePicture(frame, new File(dir, "IMG_" + trigger.getId() + ".jpg"));
                    manager.notifyShutterResult(true, trigger.getId());
                    manager.onPictureSaved(dir, "IMG_" + trigger.getId() + ".jpg", trigger.getId());
                }
            }
            if (i == userShutter) {
                savePicture(frame, new File(dir, "IMG_USER.jpg"));
                manager.onPictureSaved(dir, "IMG_USER.jpg", -1);
            }
            others.addAll(runStartedServices(app));
        }
        manager.stop();
        writeMovie(new File(dir, movie), List.of(frame), 1000, System.currentTimeMillis() - began);
        manager.onVideoSaved(dir, movie);
        others.addAll(runStartedServices(app));
        manager.release();
        return others;
    }

    /**
     * Runs the services the app started since the last call, as the system does: an intent that
     * resolves to a service of the app's manifest goes to a new instance of it (created, given the
     * start command, destroyed once it has stopped itself). The intents for other apps are returned.
     * Robolectric lists binds there too; the face-library bind, which bindFaceLibraryService
     * answers, gets no start command, as on a device.
     */
    public static List<Intent> runStartedServices(Application app) throws Exception {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (IFaceDownloadBindService.class.getName().equals(intent.getAction())) {
                continue;
            }
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
                others.add(intent);
                continue;
            }
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 60_000);
            service.destroy();
        }
        return others;
    }

    /**
     * Writes the movie that a camera filmed in filmedMs of a scene that the clip (its frames over
     * clipMs) shows over again: the clip's frames at its frame rate, until the time filmed is covered.
     */
    public static void writeMovie(File movie, List<Bitmap> clip, long clipMs, long filmedMs) throws Exception {
        List<Picture> pictures = clip.stream().map(CameraHostStart::picture).toList();
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(movie),
                new Rational(clip.size() * 1000, (int) clipMs));
        for (int k = 0; k * clipMs < filmedMs * clip.size(); k++) {
            encoder.encodeNativeFrame(pictures.get(k % clip.size()));
        }
        encoder.finish();
    }

    /** The length of a movie file in ms, as jcodec reads it. */
    public static long movieMs(File movie) throws Exception {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(movie)) {
            return Math.round(1000 * MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta().getTotalDuration());
        }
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

    /** The last broadcast of the given action that the app sent. */
    public static Intent lastBroadcast(Application app, String action) {
        return last(shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList());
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
