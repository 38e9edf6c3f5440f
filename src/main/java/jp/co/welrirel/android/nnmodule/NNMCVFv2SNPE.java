/*
 * Scores a fixed table of crop windows (CVFRectTableV2) with an SNPE network and turns the 768
 * outputs into per-aspect-ratio frame scores and ranked crop suggestions. initImpl must run first:
 * it loads the network, keeps its native handle and sizes the buffers from the network's input
 * size. processImageImpl then runs inference on a pixel buffer, and closeImpl releases the handle.
 * Window ranking uses static validity flags, computed once per class, that drop windows reaching
 * into the frame's outer margin on the axis matching the display orientation.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Pair;

import jp.co.welrirel.android.nnengine.EngineFactory;
import jp.co.welrirel.android.nnengine.EngineResult;

public class NNMCVFv2SNPE extends NNMCVFBase {
    private static final String TAG = NNMCVFv2SNPE.class.getSimpleName();
    private static final String INPUT_LAYER = "Placeholder:0";
    private static final String OUTPUT_LAYER = "Prediction/Sigmoid:0";

    private Bitmap croppedBmp = null;
    private float[] inputFloatArray = null;
    private int[] inputIntArray = null;

    private int handle_snpe = -1;

    /**
     * Indexed like CVFRectTableV2.table, shared by all instances and only written in the static
     * block. For landscape only the vertical extent counts, for portrait only the horizontal: a
     * window with top 0.1, left 0.3 and right 0.7 is invalid in landscape but valid in portrait.
     */
    private static boolean[] validFlagsLandscape = new boolean[CVFRectTableV2.table.length];
    private static boolean[] validFlagsPortrait = new boolean[CVFRectTableV2.table.length];
    static {
        for (int i = 0; i < CVFRectTableV2.table.length; i ++) {
            // Exclude windows reaching into the outer eighth of the frame
            final RectF r = CVFRectTableV2.getRect(i);
            // Landscape
            if (r.top < 0.125f || r.bottom > 0.875f) {
                validFlagsLandscape[i] = false;
            } else {
                validFlagsLandscape[i] = true;
            }
            // Portrait
            if (r.left < 0.125f || r.right > 0.875f) {
                validFlagsPortrait[i] = false;
            } else {
                validFlagsPortrait[i] = true;
            }
        }
    }

    /**
     * Settings read by init, inference and getVersion; numRet caps how many windows are returned,
     * and th is compared against each score multiplied by 100.
     */
    public static class Config {
        EngineFactory.AssetElement dlcFile;
        int numRet;
        float th;
        boolean evalMode;
        EngineFactory.SnpeRuntime rttype;
        EngineFactory.PerformancePreset performanceProfile;

        public EngineFactory.ResizeMode preProcessResizeMode;
        public boolean aeMode;
    }

    /**
     * Fills the required fields and defaults to outer padding with aeMode off; the two public
     * fields may be changed afterwards, but preProcessResizeMode must be set before the
     * constructor runs because it is converted only there.
     */
    public static Config CreateConfig(EngineFactory.AssetElement dlcfile, int numret, float th, boolean ev, EngineFactory.SnpeRuntime rttype, EngineFactory.PerformancePreset performanceProfile) {
        Config cfg = new Config();
        cfg.dlcFile = dlcfile;
        cfg.numRet= numret;
        cfg.th = th;
        cfg.evalMode = ev;
        cfg.rttype = rttype;
        cfg.performanceProfile = performanceProfile;

        cfg.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_PAD_OUTER;
        cfg.aeMode = false;

        return cfg;
    }

    private Config cfg;

    public NNMCVFv2SNPE(final Config cfg) {
        this.cfg = cfg;
        // Converted once here; later edits to cfg.preProcessResizeMode change only what getVersion
        // reports.
        this.resizeMode = NNMUtils.toResizeMode(cfg.preProcessResizeMode);
    }

    @Override
    protected boolean initImpl(Application application, Context context) {
        final long ts = NNMUtils.getTimestamp();
        final AssetManager am = context.getAssets();
        // loadNetwork yields a handle, or -1 on failure; it is stored even when -1 so closeImpl
        // can tell there is nothing to release.
        int num = SNPENative.loadNetwork(am, cfg.dlcFile.assetPath(), cfg.dlcFile.obfuscated, cfg.rttype, cfg.performanceProfile, null);
        this.handle_snpe = num;
        if (num == -1) {
            Logger.e(TAG, "Failed to initialize native snpe");
            return false;
        }

        /* Create croppedBmp based on network's input size */
        inputSize = SNPENative.getInfo(num).inputSize;
        croppedBmp = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);

        inputFloatArray = new float[inputSize.getWidth() * inputSize.getHeight() * 3];
        inputIntArray = new int[inputSize.getWidth() * inputSize.getHeight()];

        msInit = NNMUtils.getTimestamp() - ts;
        Logger.d(TAG, "init OK");
        return true;
    }

    @Override
    public boolean closeImpl() {
        if (this.handle_snpe != -1) {
            SNPENative.release(this.handle_snpe);
            this.handle_snpe = -1;
        }
        Logger.d(TAG, "close()");
        return true;
    }

    /**
     * Returns the highest-scoring index that is neither already picked nor invalid for the
     * orientation. Because of >=, ties go to the later index, and any score of at least -1 beats
     * the starting max; if no index qualifies, 0 is returned.
     */
    private static int top(final float[] scores, final boolean[] processed, final boolean isLandscape) {
        final boolean[] validFlags = isLandscape ? validFlagsLandscape : validFlagsPortrait;

        int argmax = 0;
        float max = -1.0f;
        for (int i = 0; i < scores.length; i++) {
            if (processed[i]) continue;
            if (!validFlags[i]) continue;
            if (scores[i] >= max) {
                max = scores[i];
                argmax = i;
            }
        }
        return argmax;
    }

    /**
     * Picks k indices in non-increasing score order by calling top k times and marking each pick,
     * so the cost is k passes over all scores; processed must be at least as long as scores, here
     * both 768.
     */
    private static Pair<Integer, Float>[] topK(final int k, final float[] scores, final int num_class, final boolean isLandscape) {
        boolean[] processed = new boolean[num_class];
        Pair<Integer, Float>[] result = (Pair<Integer, Float>[])new Pair[k];
        for (int n = 0; n < k; n++) {
            int argmax = top(scores, processed, isLandscape);
            processed[argmax] = true;
            result[n] = new Pair<>(argmax, scores[argmax]);
        }
        return result;
    }

    @Override
    public CVF.Result processImageImpl(final int[] buf, final float angle) {
        final long ts = NNMUtils.getTimestamp();
        final int num_class = 768;
        final float [] p = new float[num_class];
        SNPENative.execureCVF(this.handle_snpe, inputSize.getWidth(), inputSize.getHeight(), buf, p);
        msInfer = NNMUtils.getTimestamp() - ts;
        msExec = SNPENative.nativeGetExecNs(handle_snpe);
        try {
            CVF.Result cvfResult = new CVF.Result();
            if (cfg.aeMode) {
                cvfResult.setAe_mode(true);
                cvfResult.add(new CVF.CoolView(p[0] * 100.0f, CVFRectTableV2.getRect(0)));
            } else {
                // Just add AspectRatio
                cvfResult.setFrameScore(EngineResult.AspectRatio.AR_1_1.getValue(), p[ 9] * 100.0f);
                // Each non-square ratio averages two adjacent outputs and scales to percent:
                // p[141]=0.6 and p[142]=0.8 give 1.4 × 50 = 70.
                cvfResult.setFrameScore(EngineResult.AspectRatio.AR_4_3.getValue(), (p[141] + p[142]) * 50.0f);
                cvfResult.setFrameScore(EngineResult.AspectRatio.AR_3_4.getValue(), (p[295] + p[296]) * 50.0f);
                cvfResult.setFrameScore(EngineResult.AspectRatio.AR_16_9.getValue(), (p[451] + p[452]) * 50.0f);
                cvfResult.setFrameScore(EngineResult.AspectRatio.AR_9_16.getValue(), (p[611] + p[612]) * 50.0f);

                if (!cfg.evalMode) {
                    // If current display is landscape, select windows constructed for landscape
                    final int rIdx = (Math.round(angle) / 90);
                    final boolean isLandscape = !(0 != (rIdx) % 2);
                    for (Pair<Integer, Float> p1 : topK(cfg.numRet, p, num_class, isLandscape)) {
                        // Picks arrive in non-increasing score order, so the first one below th
                        // ends the loop because every later one would fail too.
                        if (p1.second * 100.0f < cfg.th) break;
                        cvfResult.add(new CVF.CoolView(p1.second * 100.0f, CVFRectTableV2.getRect(p1.first)));
                    }
                } else {
                    // Evaluation mode reports every window in table order with no threshold,
                    // orientation filter or cap.
                    for (int i = 0; i < num_class; i++) {
                        cvfResult.add(new CVF.CoolView(p[i] * 100.0f, CVFRectTableV2.getRect(i)));
                    }
                }
            }
            return cvfResult;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception in processImageImpl()");
        }
        return new CVF.Result();
    }

    @Override
    public String getVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append("CVFv2SNPE:");
        builder.append(cfg.preProcessResizeMode);
        builder.append(":");
        builder.append(cfg.dlcFile.assetPath());
        builder.append(":");
        builder.append(cfg.numRet);
        builder.append(":");
        builder.append(cfg.th);
        return builder.toString();
    }
}
