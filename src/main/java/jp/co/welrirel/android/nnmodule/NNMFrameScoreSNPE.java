/*
 * Scores a whole frame with a SNPE network and multiplies its single output by 100. The
 * constructor fixes the model input at 227×227. initImpl loads the network from assets and
 * allocates buffers of that size. processImageImpl passes the pixels to native code unchanged and
 * records timings, and closeImpl releases the handle.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Size;

import jp.co.welrirel.android.nnengine.EngineFactory;

public class NNMFrameScoreSNPE extends NNMFrameScoreBase {

    // ログカテゴリ名
    private static final String TAG = NNMFrameScoreSNPE.class.getSimpleName();
    private Config cfg;

    private final static String INPUT_LAYER = "input:0";
    private final static String OUTPUT_LAYER = "score/Sigmoid:0";
    private Bitmap croppedBmp = null;
    private float[] inputFloatArray = null;
    private int[] inputIntArray = null;
    private int handle_snpe = -1;

    public NNMFrameScoreSNPE(NNMFrameScoreSNPE.Config cfg) {
        this.cfg = cfg;
        // Fixed here rather than read from the model: initImpl sizes its buffers from it, and
        // processImageImpl tells native code the frame is 227×227, so callers supply pixels at
        // this size.
        this.inputSize = new Size(227, 227);
    }

    public static Config CreateConfig(
            EngineFactory.AssetElement dlcFile,
            EngineFactory.SnpeRuntime rttype,
            EngineFactory.PerformancePreset performanceProfile) {
        Config ret = new Config();
        ret.dlcFile = dlcFile;
        ret.rttype = rttype;
        ret.performanceProfile = performanceProfile;
        return ret;
    }

    /**
     * Returns the index of the largest entry not flagged in ignore; ignore must be at least as
     * long as data. Because the search starts from -1, entries at or below -1 never win, and 0 is
     * returned when no entry qualifies. For data {0.2, 0.9, 0.5} with ignore {false, true, false},
     * the result is 2.
     */
    private int top(float[] data, boolean[] ignore) {
        float maxValue = -1.0f;
        int maxIdx = 0;
        for (int i = 0; i < data.length; i++) {
            if (!ignore[i] && data[i] > maxValue) {
                maxIdx = i;
                maxValue = data[i];
            }
        }
        return maxIdx;
    }

    @Override
    public boolean closeImpl() {
        if( handle_snpe != -1) {
            // unload model
            SNPENative.release(handle_snpe);
            // Reset, so repeated close calls skip the native release.
            handle_snpe = -1;
        }

        Logger.d(TAG, "close()");
        return true;
    }

    @Override
    public String getVersion() {
        return "FSSNPE:" + cfg.dlcFile.assetPath();
    }

    @Override
    protected boolean initImpl(Application app, Context context) {

        // start measurement
        long _startTime = NNMUtils.getTimestamp();

        // get asset manager
        AssetManager am = context.getAssets();

        // load model
        handle_snpe = SNPENative.loadNetwork(am, cfg.dlcFile.assetPath(), cfg.dlcFile.obfuscated, cfg.rttype, cfg.performanceProfile, null);

        // error check
        if(handle_snpe == -1) {
            // log
            Logger.e(TAG, "Failed to initialize native snpe");
            // Returns before msInit is set, so init time is recorded only on success.
            return false;
        }

        // set DLC info
        croppedBmp = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);
        inputFloatArray = new float[inputSize.getWidth() * inputSize.getHeight() * 3];
        inputIntArray = new int[inputSize.getWidth() * inputSize.getHeight()];

        // stop measurement
        msInit = NNMUtils.getTimestamp() - _startTime;

        Logger.d(TAG, "init OK");
        return true;
    }

    @Override
    public FrameScore.Result processImageImpl(int[] pixels) {
        // start measurement
        long startTime = NNMUtils.getTimestamp();

        // get score
        float[] outputData = new float[1];
        // outputData has room for exactly one value, the frame's score from the network.
        SNPENative.execureAE(handle_snpe, inputSize.getWidth(), inputSize.getHeight(), pixels, outputData);
        msInfer = NNMUtils.getTimestamp() - startTime;
        // msInfer covers the whole call, while msExec holds only the native execution time
        // reported for it.
        msExec = SNPENative.nativeGetExecNs(handle_snpe);

        // Scaled by 100, so an output of 0.73 becomes a score of 73.
        return new FrameScore.Result(outputData[0] * 100.0f);
    }

    public static class Config {
        EngineFactory.AssetElement dlcFile;
        EngineFactory.SnpeRuntime rttype;
        EngineFactory.PerformancePreset performanceProfile;
    }
}
