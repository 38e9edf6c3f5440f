/*
 * Runs a segmentation network through SNPE on one image per call and returns the network output as
 * a pixel image at the model's input size. initImpl loads the network from the app's assets
 * through SNPENative, requesting the "ArgMax" output, and reads the input size and batch from it.
 * processImageImpl then runs on that handle, and closeImpl releases it. A handle of -1 marks that
 * no network is loaded.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Size;

import java.util.List;

import jp.co.welrirel.android.nnengine.EngineFactory;

/**
 * SNPEでセグメンテーションを実行する。
 */
public class NNMPix2PixSNPESegmentation extends
        NNMPix2PixBase {
    private static final String TAG = NNMPix2PixSNPESegmentation.class.getSimpleName();
    /**
     * モデルファイル用の設定値。
     */
    public static class Config {
        EngineFactory.AssetElement dlcFile;
        EngineFactory.SnpeRuntime rttype;
        EngineFactory.PerformancePreset performanceProfile;
        public EngineFactory.ResizeMode preProcessResizeMode;
    }
    public static Config CreateConfig(EngineFactory.AssetElement dlcFile,
                                      EngineFactory.SnpeRuntime rttype,
                                      EngineFactory.PerformancePreset performanceProfile) {
        Config cfg = new Config();
        cfg.dlcFile = dlcFile;
        cfg.rttype = rttype;
        cfg.performanceProfile = performanceProfile;
        // Default resize mode; the public field can be changed before the module is constructed.
        cfg.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_PAD_OUTER2;
        return cfg;
    }

    private Bitmap croppedBmp = null;
    private float[] inputFloatArray = null;
    private int[] inputIntArray = null;
    private int handle_snpe = -1;

    private int dlc_batch = 1;

    Config cfg;
    public NNMPix2PixSNPESegmentation(Config cfg) {
        super();
        this.cfg = cfg;
        this.resizeMode = NNMUtils.toResizeMode(cfg.preProcessResizeMode);
    }

    @Override
    public boolean closeImpl() {
        if (handle_snpe != -1) {
            // Resetting to -1 makes a second close skip the release.
            SNPENative.release(handle_snpe);
            handle_snpe = -1;

        }
        Logger.d(TAG, "close()");
        return true;
    }

    @Override
    public String getVersion() {
        return "SNPESegmentation:" + cfg.preProcessResizeMode + ":" + cfg.dlcFile.assetPath();
    }

    @Override
    protected boolean initImpl(Application app, Context context) {
        long time_prev = NNMUtils.getTimestamp();
        AssetManager am = context.getAssets();
        // Load failure is reported as -1, and init then stops before any buffers are allocated.
        handle_snpe = SNPENative.loadNetwork(am, cfg.dlcFile.assetPath(), cfg.dlcFile.obfuscated, cfg.rttype, cfg.performanceProfile, new String[] {"ArgMax",});
        if (handle_snpe==-1) {
            Logger.e(TAG, "Failed to initialize native snpe");
            return false;
        }
        SNPENative.Info info = SNPENative.getInfo(handle_snpe);
        // The input size comes from the loaded network, and the buffers below are sized from it,
        // with three floats per pixel for the float input.
        inputSize = info.inputSize;
        dlc_batch = info.batch;
        croppedBmp = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);
        inputFloatArray = new float[inputSize.getWidth() * inputSize.getHeight() * 3];
        inputIntArray = new int[inputSize.getWidth() * inputSize.getHeight()];

        msInit =  NNMUtils.getTimestamp() - time_prev;
        Logger.d(TAG, "init OK");
        return true;
    }
    @Override
    public Pix2Pix.Result processImageImpl(int[] imgPixels, List<RectF> targetROIs) {
        long time_prev = NNMUtils.getTimestamp();
        // The output holds one int per pixel of the model's input size, so the result has that
        // size rather than the original image size; targetROIs plays no part here.
        int[] tmpPixels = new int[inputSize.getWidth() * inputSize.getHeight()];
        SNPENative.execureSegmentation(handle_snpe, inputSize.getWidth(), inputSize.getHeight(), imgPixels, tmpPixels);
        msInfer = NNMUtils.getTimestamp() - time_prev;
        // Execution time reported by the native side for the run just made.
        msExec = SNPENative.nativeGetExecNs(handle_snpe);
        Pix2Pix.Result result = new Pix2Pix.Result(inputSize.getWidth(), inputSize.getHeight());
        result.setImage(tmpPixels);
        return result;
    }
}
