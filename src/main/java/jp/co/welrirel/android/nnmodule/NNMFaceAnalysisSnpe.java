/*
 * Computes a 512-float feature vector for each face rectangle, using a network run through the
 * SNPE native bridge. initImpl loads the network, reads its input size and takes the only permit
 * of a one-permit semaphore. Each setTargetRects call copies the rectangles and releases a permit.
 * Each processImageImpl call waits for a permit, then crops every rectangle out of the full frame,
 * scales it to the model input and runs the network. Rectangles must therefore be set before each
 * frame or processing blocks, and the frame size comes from orgInputSize.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import jp.co.welrirel.android.nnengine.EngineFactory;

public class NNMFaceAnalysisSnpe extends NNMFaceAnalysisBase {

    // ログカテゴリ名
    private static final String TAG = NNMFaceAnalysisSnpe.class.getSimpleName();
    Config cfg;
    /**
     * One-permit gate that pairs each setTargetRectsImpl with one processImageImpl; two releases
     * before processing let two frames through with the same rectangles.
     */
    private Semaphore semWaitTarget = null;
    /**
     * Native network handle; -1 means no model is loaded, which lets closeImpl release at most
     * once.
     */
    private int handle_snpe = -1;
    private int dlc_batch = 1;  // バッチ数
    /**
     * Full frame rebuilt from the pixel array on every processImageImpl call; cropImage draws from
     * it.
     */
    private Bitmap inputBmp = null;
    /**
     * Reusable target sized to the model input; each crop is drawn into it, and it is allocated
     * once in initImpl.
     */
    private Bitmap croppedBmp = null;
    /**
     * Copy of the last rectangles given to setTargetRectsImpl, in frame coordinates.
     */
    protected List<RectF> targetRects;
    /**
     * Counter that gives dump files their names; initImpl resets it to 0.
     */
    private long dumpId = 0;

    public NNMFaceAnalysisSnpe(NNMFaceAnalysisSnpe.Config cfg) {
        this.cfg = cfg;
        this.resizeMode = NNMUtils.toResizeMode(cfg.preProcessResizeMode);
    }

    public static NNMFaceAnalysisSnpe.Config CreateConfig(
            EngineFactory.AssetElement dlcFile,
            String version_prefix,
            EngineFactory.SnpeRuntime rttype,
            EngineFactory.PerformancePreset performanceProfile) {
        NNMFaceAnalysisSnpe.Config ret = new NNMFaceAnalysisSnpe.Config();
        ret.dlcFile = dlcFile;
        ret.version_prefix = version_prefix;
        ret.rttype = rttype;
        ret.performanceProfile = performanceProfile;
        ret.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_THROUGH;
        return ret;
    }

    /**
     * Maps bbox onto the whole model input by moving its top-left corner to the origin and then
     * scaling each axis so the box fills croppedBmp. For a 112×112 input and bbox
     * (100,50)-(300,250), the scale is 112/200 = 0.56, so (100,50) lands at (0,0) and (300,250) at
     * (112,112). Aspect ratio is not kept when bbox is not square. Returns ARGB pixels in
     * row-major order, with the stride equal to the input width.
     */
    private int[] cropImage(RectF bbox) {
        int[] pixels = new int[inputSize.getWidth() * inputSize.getHeight()];
        // crop image
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bbox.left, -bbox.top);
        matrix.postScale(croppedBmp.getWidth() / bbox.width(), croppedBmp.getHeight() / bbox.height());
        // Clears the previous crop, so any part of bbox outside the frame comes out fully
        // transparent instead of holding old pixels.
        croppedBmp.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(croppedBmp);
        canvas.drawBitmap(inputBmp, matrix, null);
        // convert to colors
        croppedBmp.getPixels(pixels, 0, inputSize.getWidth(), 0, 0, inputSize.getWidth(), inputSize.getHeight());
        return pixels;
    }

    /**
     * Writes bmp as a lossless PNG under faceEval/dump in external storage, named from the
     * post-incremented counter (00000.png, 00001.png, ...); write errors are printed and otherwise
     * ignored.
     */
    private void saveBmpAsPng(Bitmap bmp) {
        // make folder
        File sdRoot = Environment.getExternalStorageDirectory();
        File saveDir = new File(sdRoot, "faceEval/dump");
        saveDir.mkdirs();

        // make filename
        String fileName = String.format(Locale.ROOT, "%05d.png", dumpId++);
        String filePath = saveDir.getAbsolutePath() + "/" + fileName;
        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean closeImpl() {
        if( handle_snpe != -1) {
            // unload model
            SNPENative.release(handle_snpe);
            // Reset, so a second close, or a close after a failed load, skips the native release.
            handle_snpe = -1;
        }

        Logger.d(TAG, "close()");
        return true;
    }

    @Override
    public String getVersion() {
        return "SNPEFaceAnalysis:" + cfg.preProcessResizeMode + ":" + cfg.dlcFile.assetPath();
    }

    @Override
    protected boolean initImpl(Application app, Context context) {

        // A new semaphore on each init drops any permits left over from an earlier session.
        semWaitTarget = new Semaphore(1);
        try {
            // held until target rects are set
            semWaitTarget.acquire();

            // start measurement
            long _startTime = NNMUtils.getTimestamp();

            // get asset manager
            AssetManager am = context.getAssets();

            // load model
            handle_snpe = SNPENative.loadNetwork(am, cfg.dlcFile.assetPath(), cfg.dlcFile.obfuscated, cfg.rttype, cfg.performanceProfile, null);
            // error check
            if (handle_snpe == -1) {
                // log
                Logger.e(TAG, "Failed to initialize native snpe");
                // On load failure the permit stays taken and no crop bitmap is allocated, so this
                // instance cannot process frames.
                return false;
            }

            // handle_snpe is alive here...
            SNPENative.Info info = SNPENative.getInfo(handle_snpe);

            // set DLC info
            inputSize = info.inputSize;
            dlc_batch = info.batch;
            // Sized to the model's own input, so every crop is resampled to exactly what the
            // network expects.
            croppedBmp = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);
            // set measurement info
            dumpId = 0;
            // stop measurement
            msInit = NNMUtils.getTimestamp() - _startTime;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        Logger.d(TAG, "init OK");
        return true;
    }

    @Override
    public FaceAnalysis.Result processImageImpl(int[] pixels) {

        FaceAnalysis.Result result = null;

        try {
            // Blocks until setTargetRectsImpl releases a permit, while the base class already
            // shows the state as computing; an interrupt skips processing and returns null.
            semWaitTarget.acquire();

            // start measurement
            long _startTime = NNMUtils.getTimestamp();

            // Timing starts after the wait, so msInfer leaves out any time spent blocked on the
            // semaphore.
            result = new FaceAnalysis.Result();
            result.setVersion(cfg.version_prefix + cfg.dlcFile.assetPath());

            List<FaceAnalysis.Vector> vectors = new ArrayList<>();

            // set bitmap data
            inputBmp = Bitmap.createBitmap(orgInputSize.getWidth(), orgInputSize.getHeight(), Bitmap.Config.ARGB_8888);
            inputBmp.setPixels(pixels,0, orgInputSize.getWidth(), 0, 0, orgInputSize.getWidth(), orgInputSize.getHeight());

            // for each bbox
            msExec = 0;
            // Rectangles are handled in list order; one whose native run reports failure is
            // dropped, so the vector list can be shorter than targetRects and its indices need not
            // match.
            for(RectF bbox : targetRects) {
                final int FEATURE_SIZE = 512;
                float[] faceResult = new float[FEATURE_SIZE];
                // crop image
                int[] faceImg = cropImage(bbox);

                // execute
                boolean b = SNPENative.execureFaceAnalysis(handle_snpe, inputSize.getWidth(), inputSize.getHeight(), faceImg, faceResult);
                if (b) {
                    FaceAnalysis.Vector vector = new FaceAnalysis.Vector();
                    vector.setVector(faceResult);
                    vectors.add(vector);
                    // Only successful runs add to msExec.
                    msExec += SNPENative.nativeGetExecNs(handle_snpe);   // 推論処理本体の実行時間
                }
            }

            result.setVectors(vectors);

            // stop measurement
            msInfer = NNMUtils.getTimestamp() - _startTime;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean setTargetRectsImpl(List<RectF> rects) {
        // Copies the list, so later changes by the caller do not affect the frame about to be
        // processed, then releases one permit.
        targetRects = new ArrayList<>(rects);
        semWaitTarget.release();
        return true;
    }

    /**
     * Fields are package-visible; CreateConfig fills every one of them.
     */
    public static class Config {
        EngineFactory.AssetElement dlcFile;
        EngineFactory.SnpeRuntime rttype;
        String version_prefix = "";
        EngineFactory.PerformancePreset performanceProfile;

        public EngineFactory.ResizeMode
        preProcessResizeMode;
    }

}
