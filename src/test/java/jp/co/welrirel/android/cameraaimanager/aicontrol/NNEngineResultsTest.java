/*
 * Each test builds an NNEngineType from engine names and checks that makeConfig gives one non-null
 * config per name. It then inits the NNEngine singleton with a listener that adds every
 * EngineResult to a blocking queue. Frames go in with the engine indices from changeEngineNumber,
 * and the queue returns, in order, an image-processing start, one result per selected engine, and
 * a finish. Because the engine is shared, the @After hook closes it and resets Features, so a
 * feature list set by one test does not reach the next.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.nnengine.EngineResult;
import jp.co.welrirel.android.nnengine.EngineResult.EngineState;
import jp.co.welrirel.android.nnengine.EngineResult.ResultType;
import jp.co.welrirel.android.nnengine.InferrerConfig;
import jp.co.welrirel.android.nnengine.NNEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NNEngine driven as NNEngineControl drives it: configs from NNEngineType.makeConfig (engines from
 * the assets' nne/defaults.xml), init with a result listener, frames fed with the indices of
 * changeEngineNumber, face rects through updateTargetRects, and close at the end. The native
 * library is the stand-in of stubs/nnm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NNEngineResultsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The engine's listener fills this queue, and the test thread blocks on it in next, so results
     * are read in the order they were added.
     */
    private final BlockingQueue<EngineResult> results = new LinkedBlockingQueue<>();
    /**
     * Set by start. Every later changeEngineNumber call depends on it, so start must run first in
     * each test.
     */
    private NNEngineType engines;

    /** A light grey 320x240 frame with a red box at (80, 60)-(160, 180). */
    private static Bitmap frame() {
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(220, 220, 220));
        int[] red = new int[80 * 120];
        Arrays.fill(red, Color.RED);
        // With stride 80, setPixels writes an 80x120 block at x 80, y 60, covering x 80..160 and y
        // 60..180. Normalised to 320x240 that is 0.25..0.5 by 0.25..0.75, the rect the detector
        // test expects. The block is 9600 of 76800 pixels, which is one eighth of the frame.
        bmp.setPixels(red, 0, 80, 80, 60, 80, 120);
        return bmp;
    }

    private EngineResult next() throws InterruptedException {
        // Waits up to 20 seconds per result. On timeout, poll gives null and the test fails with
        // "no engine result" instead of hanging.
        EngineResult r = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no engine result", r);
        return r;
    }

    private void start(String... names) throws InterruptedException {
        engines = new NNEngineType(new ArrayList<>(Arrays.asList(names)));
        List<InferrerConfig> configs = engines.makeConfig(app);
        // One config per name and none null, so an unknown name fails here rather than later at
        // init.
        assertEquals(names.length, configs.size());
        assertFalse(configs.contains(null));
        assertTrue(NNEngine.getInstance().init(app, app, results::add));
        // The init start and finish states arrive through the queue and must be taken off before
        // any frame is fed, or single would read them as frame results.
        assertEquals(EngineState.ST_INIT_START, next().state);
        assertEquals(EngineState.ST_INIT_FINISH, next().state);
    }

    private EngineResult feed(Bitmap bmp, String... names) throws InterruptedException {
        int[] idx = engines.changeEngineNumber(new ArrayList<>(Arrays.asList(names)));
        assertTrue(NNEngine.getInstance().processBitmap(bmp, idx, 0));
        return single();
    }

    private EngineResult single() throws InterruptedException {
        // single expects exactly one result between start and finish, so it fits only a feed that
        // selects one engine. Tests with two engines read the queue by hand. The finish check uses
        // the state detail as its failure message.
        assertEquals(EngineState.ST_IMAGE_PROC_START, next().state);
        EngineResult r = next();
        EngineResult finish = next();
        assertEquals(finish.stateDetail, EngineState.ST_IMAGE_PROC_FINISH, finish.state);
        return r;
    }

    @After
    public void close() {
        // close must report success. Features.reset undoes the setList of the DSP test.
        assertTrue(NNEngine.getInstance().close());
        Features.reset();
    }

    private static void assertRect(RectF expected, RectF actual) {
        // A tolerance of 0.02 on normalised coordinates is about 6 pixels across the 320-pixel
        // width.
        assertEquals(expected.left, actual.left, 0.02f);
        assertEquals(expected.top, actual.top, 0.02f);
        assertEquals(expected.right, actual.right, 0.02f);
        assertEquals(expected.bottom, actual.bottom, 0.02f);
    }

    @Test
    public void detectorReportsTheRedBoxAsAPerson() throws Exception {
        start("OD");
        EngineResult r = feed(frame(), "OD");
        assertEquals(ResultType.RT_DETECTION, r.type);
        assertEquals(1, r.objects.size());
        EngineResult.DetectedObject o = r.objects.get(0);
        assertEquals("person", o.label);
        assertEquals(1, o.labelIndex);
        assertTrue(o.confidence >= 0.5f);
        assertRect(new RectF(0.25f, 0.25f, 0.5f, 0.75f), o.rect);
    }

    @Test
    public void anEngineTheSetDoesNotHoldRunsNothing() throws Exception {
        start("OD");
        // The set was built from OD alone, so SR is not in it. The feed still gives start and
        // finish, but no result between them.
        int[] idx = engines.changeEngineNumber(new ArrayList<>(Arrays.asList("SR")));
        assertTrue(NNEngine.getInstance().processBitmap(frame(), idx, 0));
        assertEquals(EngineState.ST_IMAGE_PROC_START, next().state);
        assertEquals(EngineState.ST_IMAGE_PROC_FINISH, next().state);
    }

    @Test
    public void classifierRanksEveryLabelOfTheSceneList() throws Exception {
        start("SR");
        EngineResult r = feed(frame(), "SR");
        assertEquals(ResultType.RT_CLASSIFICATION, r.type);
        // The expected top confidences, 0.875 and 0.125, equal the grey and red shares of the
        // frame, 7/8 and 1/8. The loop below checks that all eight are in non-increasing order.
        assertEquals(8, r.classes.size());
        assertEquals("bw_board", r.classes.get(0).label);
        assertEquals(0.875f, r.classes.get(0).confidence, 0.02f);
        assertEquals("sunrise", r.classes.get(1).label);
        assertEquals(0.125f, r.classes.get(1).confidence, 0.02f);
        for (int i = 1; i < r.classes.size(); i++) {
            assertTrue(r.classes.get(i - 1).confidence >= r.classes.get(i).confidence);
        }
    }

    @Test
    public void frameScoreIsTheBrightnessOfTheFrame() throws Exception {
        start("AE");
        EngineResult r = feed(frame(), "AE");
        assertEquals(ResultType.RT_FRAMESCORE, r.type);
        // 7/8 of the frame at luma 220, 1/8 at the luma of red (76): 202 of 255.
        assertEquals(79.2f, r.score, 1.0f);
    }

    @Test
    public void composerReportsFrameScoresAndCoolViewsAboveItsThreshold() throws Exception {
        start("CV");
        EngineResult r = feed(frame(), "CV");
        assertEquals(ResultType.RT_CVF, r.type);
        // frameScores has five entries indexed by AspectRatio value, and the 4:3 entry must be
        // positive. Detections number at most 50, each scores at least 20.0, and they are sorted
        // by descending score.
        assertEquals(5, r.frameScores.length);
        assertTrue(r.frameScores[EngineResult.AspectRatio.AR_4_3.getValue()] > 0);
        assertFalse(r.detections.isEmpty());
        assertTrue(r.detections.size() <= 50);
        for (int i = 0; i < r.detections.size(); i++) {
            assertTrue(r.detections.get(i).score >= 20.0f);
            assertTrue(i == 0 || r.detections.get(i - 1).score >= r.detections.get(i).score);
        }
    }

    @Test
    public void faceVectorsComeForEachTargetRectWithTheDetection() throws Exception {
        start("OD", "FA");
        // OD and FA run on the same frame. The target rects are sent after processBitmap with FA's
        // indices alone, and the face vectors still arrive inside that frame's start and finish.
        // The order of the two results is not fixed, so each is picked by its type.
        int[] idx = engines.changeEngineNumber(NNEngineType.LIST_OBJ_FAN);
        assertTrue(NNEngine.getInstance().processBitmap(frame(), idx, 0));
        // Rects 0 and 2 lie inside the red box at (80, 60)-(160, 180); rect 1 lies on the grey
        // background.
        List<RectF> faces = Arrays.asList(new RectF(90, 70, 150, 130), new RectF(200, 20, 260, 80), new RectF(100, 100, 140, 170));
        assertTrue(NNEngine.getInstance().updateTargetRects(faces, engines.changeEngineNumber(NNEngineType.LIST_FAN)));
        assertEquals(EngineState.ST_IMAGE_PROC_START, next().state);
        EngineResult a = next();
        EngineResult b = next();
        assertEquals(EngineState.ST_IMAGE_PROC_FINISH, next().state);
        EngineResult fa = a.type == ResultType.RT_FACEANALYSIS ? a : b;
        assertEquals(ResultType.RT_FACEANALYSIS, fa.type);
        assertEquals(3, fa.faceVectors.size());
        assertEquals("1.0.0nne/face/face.dlc", fa.faceVectors.get(0).version);
        float[] v0 = fa.faceVectors.get(0).vector;
        assertEquals(512, v0.length);
        // A dot product of 1 with itself shows v0 has unit length, so the dot products below read
        // as cosine similarities.
        assertEquals(1.0, dot(v0, v0), 1e-4);
        // Two crops of the red box match; the grey crop does not.
        assertEquals(1.0, dot(v0, fa.faceVectors.get(2).vector), 1e-4);
        assertEquals(0.0, dot(v0, fa.faceVectors.get(1).vector), 1e-4);
    }

    private static double dot(float[] a, float[] b) {
        double s = 0;
        // Each float product is widened and added to a double sum; b must be at least as long as
        // a.
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    @Test
    public void yuvImageIsConvertedAndFedToTheEngines() throws Exception {
        start("OD", "AE");
        // Grey (Y 200) but for a blue box (Y 40, U 255) at (160, 120)-(240, 200).
        byte[] y = new byte[320 * 240];
        // The U and V planes are 160x120 because 4:2:0 subsampling halves both width and height.
        byte[] u = new byte[160 * 120];
        byte[] v = new byte[160 * 120];
        Arrays.fill(y, (byte) 200);
        // 128 is neutral chroma, so everything outside the box is plain grey.
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        for (int row = 120; row < 200; row++) {
            Arrays.fill(y, row * 320 + 160, row * 320 + 240, (byte) 40);
            // Chroma rows use row / 2, and luma columns 160..240 map to chroma 80..120. Rows
            // 120..199 therefore fill chroma rows 60..99, each one twice.
            Arrays.fill(u, row / 2 * 160 + 80, row / 2 * 160 + 120, (byte) 255);
        }
        Image image = new YuvImage(320, 240, y, u, v);
        int[] idx = engines.changeEngineNumber(NNEngineType.LIST_OBJ_AES);
        assertTrue(NNEngine.getInstance().processImage(image, idx, 0));
        assertEquals(EngineState.ST_IMAGE_PROC_START, next().state);
        EngineResult a = next();
        EngineResult b = next();
        assertEquals(EngineState.ST_IMAGE_PROC_FINISH, next().state);
        EngineResult od = a.type == ResultType.RT_DETECTION ? a : b;
        EngineResult ae = a.type == ResultType.RT_FRAMESCORE ? a : b;
        assertEquals(1, od.objects.size());
        assertEquals("cat", od.objects.get(0).label);
        // The box (160, 120)-(240, 200) normalises to 160/320 = 0.5, 120/240 = 0.5, 240/320 =
        // 0.75, and 200/240.
        assertRect(new RectF(0.5f, 0.5f, 0.75f, 200 / 240f), od.objects.get(0).rect);
        // 11/12 at luma 200, 1/12 at the luma of RGB (40, 0, 255), 41: 187 of 255.
        assertEquals(73.2f, ae.score, 1.0f);
    }

    @Test
    public void dspDevicesScoreThroughTheComposerAndDetectWithTiles() throws Exception {
        // The features are set before start, so makeConfig already sees them. The request names
        // checked below show that AE then runs through a CVFv2SNPE request and OD through a
        // SNPESSD request on the odx models.
        Features.setList(Arrays.asList("ENGINE_DSP_ENABLE", "ENGINE_ODX_ENABLE"));
        start("AE", "OD");
        int[] idx = engines.changeEngineNumber(NNEngineType.LIST_OBJ_AES);
        assertTrue(NNEngine.getInstance().processBitmap(frame(), idx, 0));
        assertEquals(EngineState.ST_IMAGE_PROC_START, next().state);
        EngineResult a = next();
        EngineResult b = next();
        assertEquals(EngineState.ST_IMAGE_PROC_FINISH, next().state);
        EngineResult ae = a.type == ResultType.RT_FRAMESCORE ? a : b;
        EngineResult od = a.type == ResultType.RT_DETECTION ? a : b;
        assertTrue(ae.requestName.startsWith("CVFv2SNPE:PPRM_STRETCH:nne/cvf/cvf.dlc"));
        assertTrue(ae.score > 0);
        assertTrue(od.requestName.startsWith("SNPESSD:PPRM_STRETCH_B5OV:nne/odx/"));
        assertFalse(od.objects.isEmpty());
        assertEquals("person", od.objects.get(0).label);
    }

    @Test
    public void aPreprocessingFailureIsFatalAndTheEngineTakesTheNextFrame() throws Exception {
        start("AE");
        // An RGB_565 bitmap of the right size makes processBitmap return false. A ST_FATAL result
        // with the preprocessing detail follows, without an image-processing start before it.
        Bitmap wrong = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
        int[] idx = engines.changeEngineNumber(NNEngineType.LIST_AES);
        assertTrue(NNEngine.getInstance().processBitmap(frame(), idx, 0));
        // single takes the first frame's three queue entries off, so the fatal result is the next
        // item read.
        single();
        assertFalse(NNEngine.getInstance().processBitmap(wrong, idx, 0));
        EngineResult fatal = next();
        assertEquals(EngineState.ST_FATAL, fatal.state);
        assertEquals("Fatal error during preprocessing a Bitmap", fatal.stateDetail);
        // A good frame after the fatal still gives a frame score, showing the engine keeps taking
        // frames.
        assertEquals(ResultType.RT_FRAMESCORE, feed(frame(), "AE").type);
    }

    /** A YUV_420_888 image with planar U and V planes (pixel stride 1). */
    private static class YuvImage extends Image {
        private final int w;
        private final int h;
        private final Plane[] planes;

        YuvImage(int w, int h, byte[] y, byte[] u, byte[] v) {
            this.w = w;
            this.h = h;
            // The Y plane's row stride is the width and each chroma plane's is half of it. Every
            // plane has pixel stride 1, so the rows are tightly packed planar data.
            planes = new Plane[] {plane(y, w), plane(u, w / 2), plane(v, w / 2)};
        }

        private static Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                // ByteBuffer.wrap makes a new buffer at position zero on every call, so one
                // reader's position never affects the next.
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
