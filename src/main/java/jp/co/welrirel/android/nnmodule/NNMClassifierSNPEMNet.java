/*
 * Classifies an image with an SNPE network into the labels listed in a text asset and returns
 * every label ranked by score. initImpl loads the network first, then the labels, and releases the
 * network again if the labels cannot be read. processImageImpl runs the native call on a pixel
 * buffer and maps output indices to names through labelIdList, so it relies on a successful init.
 * closeImpl releases the native handle and resets it to -1, so a second close does nothing.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.Size;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.co.welrirel.android.nnengine.EngineFactory;

public class NNMClassifierSNPEMNet extends NNMClassifierBase {
    private static final String TAG = NNMClassifierSNPEMNet.class.getSimpleName();
    private static final String INPUT_LAYER = "input:0";
    private static final String OUTPUT_LAYER = "MobilenetV1/Predictions/Reshape_1:0";

    private Bitmap croppedBmp = null;
    private float[] inputFloatArray = null;
    private int[] inputIntArray = null;

    private int handle_snpe = -1;
    private int[] output_size = {1001, 1024};
    private boolean output_size_updated = false;

    public static class Config{
        EngineFactory.AssetElement dlcFile;
        EngineFactory.AssetElement labelFile;
        EngineFactory.SnpeRuntime rttype;
        EngineFactory.PerformancePreset performanceProfile;

        public boolean bSunriseWACapable;
        public int sunriseWAIndex;

        public EngineFactory.ResizeMode preProcessResizeMode;
    }

    /**
     * Defaults to stretching the input and turns the sunriseWA options off; callers can change the
     * public fields before constructing the module.
     */
    public static  Config CreateConfig(EngineFactory.AssetElement dlcFile, EngineFactory.AssetElement labelFile, EngineFactory.SnpeRuntime rttype, EngineFactory.PerformancePreset performanceProfile) {
        Config cfg = new Config();
        cfg.dlcFile = dlcFile;
        cfg.labelFile = labelFile;
        cfg.rttype = rttype;
        cfg.performanceProfile = performanceProfile;
        cfg.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_STRETCH;
        cfg.bSunriseWACapable = false;
        cfg.sunriseWAIndex = 0;
        return cfg;
    }

    private Config cfg;

    public NNMClassifierSNPEMNet(final Config cfg) {
        this.cfg = cfg;
        // The width and height passed to the native call and used for the buffers come from this
        // fixed value, not from the loaded network.
        this.inputSize = new Size(224, 224);
        this.resizeMode = NNMUtils.toResizeMode(this.cfg.preProcessResizeMode);
    }

    /**
     * Each line becomes one label whose id is its line number, counted from 0. A duplicated line
     * appears twice in the array, but the map keeps the later id. labelIdMap is replaced on every
     * call, and the reader is closed even when reading fails.
     */
    private String[] loadLabels(InputStream inputStream) throws IOException {
        labelIdMap = new HashMap<>();
        List<String> lines = new LinkedList<String>();
        String line;

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            int idx = 0;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                labelIdMap.put(line, idx++);
            }
        } finally {
            reader.close();
        }
        return lines.toArray(new String[lines.size()]);
    }

    @Override
    protected boolean initImpl(Application application, Context context) {
        final long ts = NNMUtils.getTimestamp();
        final AssetManager am = context.getAssets();
        // A handle of -1 means the network failed to load; the labels are read only after it
        // loads.
        int handle = SNPENative.loadNetwork(am, this.cfg.dlcFile.assetPath(), this.cfg.dlcFile.obfuscated, this.cfg.rttype, this.cfg.performanceProfile, null);
        this.handle_snpe = handle;
        if (handle == -1) {
            Logger.e(TAG, "Failed to initialize native snpe");
            return false;
        }

        /* Create croppedBmp based on network's input size */
        croppedBmp = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);

        AssetManager assetManager = context.getAssets();
        try {
            // A label read failure is printed, the network is released and init returns false.
            labelIdList = loadLabels(assetManager.open(cfg.labelFile.assetPath()));
        } catch (IOException e) {
            e.printStackTrace();
            SNPENative.release(this.handle_snpe);
            this.handle_snpe = -1;
            return false;
        }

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
     * Unlike the crop-window version, the strict > sends ties to the earliest index; scores at or
     * below -1 are never picked, which leaves 0 as the fallback.
     */
    private static int top(final float[] scores, final boolean[] processed) {
        int argmax = 0;
        float max = -1.0f;
        for (int i = 0; i < scores.length; i++) {
            if (processed[i]) continue;
            if (scores[i] > max) {
                max = scores[i];
                argmax = i;
            }
        }
        return argmax;
    }

    private static Pair<Integer, Float>[] topK(final int k, final float[] _scores, final int num_class) {
        // Works on a copy of the first num_class scores; if num_class exceeds the array length,
        // copyOfRange pads the copy with zeros, so the extra labels score 0.
        float [] scores = Arrays.copyOfRange(_scores, 0, num_class);

        boolean[] processed = new boolean[num_class];
        Pair<Integer, Float>[] result = (Pair<Integer, Float>[])new Pair[k];
        for (int n = 0; n < k; n++) {
            int argmax = top(scores, processed);
            processed[argmax] = true;
            result[n] = new Pair<>(argmax, scores[argmax]);
        }
        return result;
    }

    @Override
    public ImageClassification.Result processImageImpl(final int[] buf) {
        final long ts = NNMUtils.getTimestamp();
        // The output array has 2025 slots regardless of how many labels were loaded.
        final int num_class = 2025;
        final float [] p = new float[num_class];
        boolean bResult = SNPENative.execureSR(this.handle_snpe, inputSize.getWidth(), inputSize.getHeight(), buf, p);
        msInfer = NNMUtils.getTimestamp() - ts;
        msExec = SNPENative.nativeGetExecNs(handle_snpe);
        SNPENative.getInfo(this.handle_snpe);

        ImageClassification.Result result = new ImageClassification.Result();

        // A failed native run yields an empty result rather than a ranking of the zero-filled
        // array.
        if( bResult == false )
            return result;

        // k equals the label count, so every label is returned, highest score first; with N labels
        // this costs N passes over N scores, about 4 million steps for 2025.
        for (Pair<Integer, Float> entry : topK(labelIdList.length, p, labelIdList.length)) {
            result.add(new ImageClassification.ImageClass(entry.first, labelIdList[entry.first], entry.second));
        }
        return result;
    }

    @Override
    public String getVersion() {
        return "SNPEIC:" + cfg.preProcessResizeMode + ":" + cfg.dlcFile.assetPath();
    }
}
