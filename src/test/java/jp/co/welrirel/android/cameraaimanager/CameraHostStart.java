package jp.co.welrirel.android.cameraaimanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.SurfaceFrames;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindowTest;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;
import jp.co.welrirel.android.cameraaimanager.player.PlayerAIManager;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start of the camera-AI library: a camera host that does the camera app's part and no more. It
 * runs CameraAIManager's still, movie or analysis mode, or PlayerAIManager's play mode, on the
 * frames of a video file decoded with jcodec, and prints every callback. In the camera modes it
 * feeds a preview frame, lets 33 ms pass and so on, each the clip's frame at the time since start,
 * as a camera gives its latest frame; it focuses on the first detected object and takes a picture on
 * each shutter trigger; in play mode it prints each change of the zoom. In movie mode it films on
 * until the digest progress is 100 (the clip over again, for three times its length at most),
 * writes the movie filmed (the clip over again for the time from start to stop) as MOV_0001.mp4
 * and runs the services the library starts, as the system does; it prints
 * the DIGEST_COMPLETED broadcast, where the scenario was written, and the start of the digest
 * app's service. Without -Dvideo it first writes a sample clip to target/camera-sample.mp4: a
 * person on grass who starts smiling.
 * mvn -B test -Dtest=CameraHostStart [-Dmode=movie|still|analysis|play] [-Dvideo=FILE] [-Dboard=Dozle]
 *   [-Dcamera=0|1|2] (the bundle's camera; only Dozle and Banagher know camera 0 and 2)
 *   [-Ddebugwindow=true] (a debug build showing the library's debug window; screenshot before stop)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraHostStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File("target/camera-host").getAbsoluteFile();

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("mode", "movie");
        String video = System.getProperty("video");
        File file = video != null ? new File(video) : writeSample(new File("target/camera-sample.mp4"));
        if (Boolean.getBoolean("debugwindow")) {
            DebugWindowTest.debugDevice();
        }
        CameraHost.setBoard(System.getProperty("board", "Dozle"));
        CameraHost.addBackCamera(app);
        CameraHost.bindFaceLibraryService(app);
        dir.mkdirs();
        List<Bitmap> frames = decode(file);
        System.out.println(mode + " mode on " + file + ": " + frames.size() + " frames");
        if (mode.equals("play")) {
            play(frames);
        } else {
            camera(mode, frames, file);
        }
    }

    private void camera(String mode, List<Bitmap> frames, File file) throws Exception {
        CameraAIManager manager = CameraAIManager.getInstance();
        CameraHost.Recorder callbacks = new CameraHost.Recorder(true);
        System.out.println("initialize: " + CameraHost.open(manager, app, callbacks));
        int aiMode = mode.equals("still") ? CameraAIManager.AI_MODE_STILL
                : mode.equals("analysis") ? CameraAIManager.AI_MODE_ANALYSIS : CameraAIManager.AI_MODE_MOVIE;
        Bundle bundle = new Bundle();
        bundle.putInt(CameraAIManager.KEY_CAMERA_MODE, Integer.getInteger("camera", CameraAIManager.CAMERA_MULTI));
        bundle.putInt(CameraAIManager.KEY_MOVIE_WIDTH, frames.get(0).getWidth());
        bundle.putInt(CameraAIManager.KEY_MOVIE_HEIGHT, frames.get(0).getHeight());
        bundle.putInt(CameraAIManager.KEY_ROTATION, CameraAIManager.PREVIEW_ROTATION_90);
        bundle.putString(CameraAIManager.KEY_DIRECTORY_PATH, dir + "/");
        bundle.putString(CameraAIManager.KEY_FILE_NAME, "MOV_0001.mp4");
        long clipMs = CameraHost.movieMs(file);
        long began = System.currentTimeMillis();
        System.out.println("start " + mode + ": " + CameraAIManager.getCodeName(manager.start(aiMode, bundle)));

        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String path = intent.getStringExtra("scenarioPath") + intent.getStringExtra("scenarioName");
                System.out.println("DIGEST_COMPLETED " + intent.getExtras() + "\nscenario written to " + path
                        + (Boolean.FALSE.equals(intent.getExtras().get("existsJsonFile")) ? " (metadata key \"scenario\")" : ""));
            }
        }, new IntentFilter(CameraAIManager.ACTION_DIGEST_COMPLETED), Context.RECEIVER_NOT_EXPORTED);
        int taken = 0;
        for (long t = System.currentTimeMillis() - began; t < clipMs || aiMode == CameraAIManager.AI_MODE_MOVIE
                && t < clipMs * 3 && !callbacks.progress.contains(100); t = System.currentTimeMillis() - began) {
            Bitmap frame = frames.get((int) (t % clipMs * frames.size() / clipMs));
            manager.registerCaptureResult("0", CameraHost.captureResult());
            manager.feedImage(CameraHost.yuv(frame, t * 1_000_000L));
            CameraHost.run(33);
            ArrayList<ObjectInfoEx> objects = CameraHost.last(callbacks.detections);
            if (objects != null && !objects.isEmpty() && CameraData.getFocusObjectId() != objects.get(0).getId()) {
                manager.registerFocusObjectId(objects.get(0).getId());
            }
            for (; taken < callbacks.triggers.size(); taken++) {
                Trigger trigger = callbacks.triggers.get(taken);
                if (trigger.getShutter()) {
                    String picture = "IMG_" + trigger.getId() + ".jpg";
                    CameraHost.savePicture(frame, new File(dir, picture));
                    manager.notifyShutterResult(true, trigger.getId());
                    manager.onPictureSaved(dir + "/", picture, trigger.getId());
                }
            }
            printStarts();
        }
        if (aiMode == CameraAIManager.AI_MODE_ANALYSIS) {
            System.out.println("feedBitmap: the last frame as the taken picture");
            manager.feedBitmap(frames.get(frames.size() - 1));
            int before = callbacks.triggers.size();
            CameraHost.runUntil(() -> callbacks.triggers.size() > before, 10_000);
        }
        if (Boolean.getBoolean("debugwindow")) {
            DebugWindowTest.screenshot(app, new File(dir, "debug-window.png"));
        }
        System.out.println("stop: " + CameraAIManager.getCodeName(manager.stop()));
        if (aiMode == CameraAIManager.AI_MODE_MOVIE) {
            long filmed = System.currentTimeMillis() - began;
            CameraHost.writeMovie(new File(dir, "MOV_0001.mp4"), frames, clipMs, filmed);
            manager.onVideoSaved(dir + "/", "MOV_0001.mp4");
            System.out.println("onVideoSaved: MOV_0001.mp4, " + filmed + " ms filmed");
            printStarts();
            CameraHost.run(100);
        }
        System.out.println("release: " + CameraAIManager.getCodeName(manager.release()));
    }

    /** The zoom player's part: the clip played twice at 10 frames a second, 30 feeds a second. */
    private void play(List<Bitmap> frames) throws Exception {
        PlayerAIManager manager = PlayerAIManager.getInstance();
        System.out.println("initialize: " + manager.initialize(app, app));
        Bundle bundle = new Bundle();
        bundle.putInt(PlayerAIManager.KEY_FEED_INTERVAL, 33);
        bundle.putInt(PlayerAIManager.KEY_ROTATION, 90);
        bundle.putInt(PlayerAIManager.KEY_MOVIE_WIDTH, frames.get(0).getWidth());
        bundle.putInt(PlayerAIManager.KEY_MOVIE_HEIGHT, frames.get(0).getHeight());
        System.out.println("start 5: " + manager.start(5, bundle));
        String last = "";
        for (int i = 0; i < frames.size() * 6; i++) {
            if (i == frames.size() * 4) {
                System.out.println("changeId(ZOOM_ENTIRE): " + manager.changeId(PlayerAIManager.ZOOM_ENTIRE));
            }
            PlayInfo info = manager.feedBitmap(frames.get(i / 3 % frames.size()), i * 33_333L);
            String change = info.id + " " + String.format("%.1f", info.scale) + " "
                    + (info.targetObject == null ? null : info.targetObject.getName());
            if (!change.equals(last)) {
                System.out.printf("frame %d: PlayInfo id=%d scale=%.1f center=(%.0f, %.0f) target=%s%n", i, info.id,
                        info.scale, info.centerX, info.centerY, info.targetObject == null ? null : info.targetObject.getName());
                last = change;
            }
            CameraHost.run(33);
        }
        if (Boolean.getBoolean("debugwindow")) {
            DebugWindowTest.screenshot(app, new File(dir, "debug-window.png"));
        }
        System.out.println("stop: " + manager.stop());
        System.out.println("release: " + manager.release());
    }

    /** Runs the app's started services; prints the starts of other apps' services. */
    private void printStarts() throws Exception {
        for (Intent intent : CameraHost.runStartedServices(app)) {
            if (intent.getComponent() != null) {
                System.out.println("startService " + intent.getComponent().flattenToShortString() + " " + intent.getExtras());
            }
        }
    }

    private static List<Bitmap> decode(File file) throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        Picture picture;
        while ((picture = grab.getNativeFrame()) != null) {
            frames.add(SurfaceFrames.bitmap(picture));
        }
        return frames;
    }

    public static File writeSample(File file) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int frame = 0; frame < 40; frame++) {
            encoder.encodeNativeFrame(picture(CameraHost.person(frame >= 20)));
        }
        encoder.finish();
        return file;
    }

    /** The bitmap as the RGB picture that jcodec encodes. */
    public static Picture picture(Bitmap bmp) {
        Picture picture = Picture.create(bmp.getWidth(), bmp.getHeight(), ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        for (int i = 0; i < bmp.getWidth() * bmp.getHeight(); i++) {
            int c = bmp.getPixel(i % bmp.getWidth(), i / bmp.getWidth());
            data[3 * i] = (byte) (((c >> 16) & 0xff) - 128);
            data[3 * i + 1] = (byte) (((c >> 8) & 0xff) - 128);
            data[3 * i + 2] = (byte) ((c & 0xff) - 128);
        }
        return picture;
    }
}
