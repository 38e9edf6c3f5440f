/*
 * Object detection with an SSD network run through SNPE native calls. The constructor builds five
 * matrices that map each sub-image's normalized boxes into full-frame coordinates, depending on
 * the resize mode. initImpl chooses batch 1 or 5 from the resize mode, loads the network, reads
 * its input size and batch, and loads the labels. processImageImpl runs the network either once on
 * the whole batch or once per image, stores class, score and box blocks in one array, and
 * post-processes that array according to the resize mode. closeImpl releases the native handle.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.co.welrirel.android.nnengine.EngineFactory;

/**
 * SNPE SSDを使用した物体検出
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class NNMDetectorSnpeSSD extends NNMDetectorBase {

    /**
     * SSD用条件設定クラス
     */
    public static class Config {
        /** 機械学習モデルDLCアセットクラス */
        EngineFactory.AssetElement dlcFile;
        /** ラベルファイルアセットクラス */
        EngineFactory.AssetElement labelFile;
        /** ランタイム種別 */
        EngineFactory.SnpeRuntime rttype;
        /** 検出閾値 */
        float thresh;
        /** リサイズモード */
        public EngineFactory.ResizeMode preProcessResizeMode;
        /** パフォーマンス優先設定 */
        EngineFactory.PerformancePreset performanceProfile;
    }

    private static final String OUTPUT_BOXES = "Postprocessor/BatchMultiClassNonMaxSuppression_boxes";
    private static final String OUTPUT_SCORE =  "Postprocessor/BatchMultiClassNonMaxSuppression_scores";
    private static final String OUTPUT_CLASS = "detection_classes:0";
    private static final String INPUT_LAYER = "Preprocessor/sub:0";

    private static final String TAG = "NNMDetectorSnpeSSD";
    private Bitmap croppedBmp = null;
    private float[] inputFloatArray = null;
    private int[]   inputIntArray = null;
    /**
     * -1 means no network is loaded; initImpl's failure paths and closeImpl set it back to -1.
     */
    private int handle_snpe = -1;
    /**
     * 1 by default; initImpl sets it to 5 for the two B5 resize modes.
     */
    int batch = 1;
    /**
     * Batch the loaded network reports; when it differs from batch, processImageImpl runs the
     * network once per image.
     */
    private int dlc_batch = 1;
    Matrix[] mat_batch;

    Config cfg;

    public NNMDetectorSnpeSSD(Config _cfg) {
        cfg = _cfg;
        resizeMode = NNMUtils.toResizeMode(cfg.preProcessResizeMode);
        // Each matrix maps p to p/2 + t. In the non-overlap branch, indices 0 to 3 cover the four
        // quadrants, so (1, 1) in image 1 maps to (1.0, 0.5), and index 4 is the identity. In the
        // B5OV branch, index 0 maps the unit square to (0.05..0.55, 0.05..0.55) and index 1 to
        // (0.45..0.95, 0.05..0.55), so neighbours overlap by 0.1.
        mat_batch = new Matrix[5];
        // resizeMode must be set by the line above before this test.
        if (resizeMode == NNMImage.ResizeMode.RM_STRETCH_B5OV) {
            mat_batch[0] = new Matrix();
            mat_batch[0].postScale(1.0f/2, 1.0f/2);
            mat_batch[0].postTranslate(0.05f, 0.05f);

            mat_batch[1] = new Matrix();
            mat_batch[1].postScale(1.0f/2, 1.0f/2);
            mat_batch[1].postTranslate(0.45f, 0.05f);

            mat_batch[2] = new Matrix();
            mat_batch[2].postScale(1.0f/2, 1.0f/2);
            mat_batch[2].postTranslate(0.05f, 0.45f);

            mat_batch[3] = new Matrix();
            mat_batch[3].postScale(1.0f/2, 1.0f/2);
            mat_batch[3].postTranslate(0.45f, 0.45f);

            mat_batch[4] = new Matrix();
        } else {
            mat_batch[0] = new Matrix();
            mat_batch[0].postScale(1.0f/2, 1.0f/2);

            mat_batch[1] = new Matrix();
            mat_batch[1].postScale(1.0f/2, 1.0f/2);
            mat_batch[1].postTranslate(0.5f, 0.0f);

            mat_batch[2] = new Matrix();
            mat_batch[2].postScale(1.0f/2, 1.0f/2);
            mat_batch[2].postTranslate(0.0f, 0.5f);

            mat_batch[3] = new Matrix();
            mat_batch[3].postScale(1.0f/2, 1.0f/2);
            mat_batch[3].postTranslate(0.5f, 0.5f);

            mat_batch[4] = new Matrix();
        }
    }

    /**
     * The resize mode defaults to PPRM_STRETCH, which gives batch 1; callers can set the public
     * preProcessResizeMode before init to get batch 5.
     */
    public static Config CreateConfig(EngineFactory.AssetElement dlcFile, EngineFactory.AssetElement labelFile,
                                      float thresh, EngineFactory.SnpeRuntime rttype,
                                      EngineFactory.PerformancePreset _performance) {
        Config cfg = new Config();
        cfg.dlcFile = dlcFile;
        cfg.labelFile = labelFile;
        cfg.thresh = thresh;
        cfg.rttype = rttype;
        cfg.performanceProfile = _performance;
        cfg.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_STRETCH;

        return cfg;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /** インターフェース実装 */
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean initImpl(Application app, Context context){

        long timestamp = NNMUtils.getTimestamp();

        if (cfg.preProcessResizeMode == EngineFactory.ResizeMode.PPRM_STRETCH_B5 ||
                cfg.preProcessResizeMode == EngineFactory.ResizeMode.PPRM_STRETCH_B5OV) {
            batch = 5;
        }
        // The batch is changed at load time only for batch 5 on runtimes other than the two AIP
        // ones; AIP runtimes load the network as is.
        if ( (batch > 1) && (cfg.rttype != EngineFactory.SnpeRuntime.SRT_AIP) &&
                 (cfg.rttype != EngineFactory.SnpeRuntime.SRT_AIP_DCVS)){
            handle_snpe = SNPENative.loadNetworkWithChangingBatch(
                    context.getAssets(),
                    cfg.dlcFile.assetPath(),
                    cfg.dlcFile.obfuscated,
                    cfg.rttype,
                    cfg.performanceProfile,
                    new String[]{"Postprocessor/BatchMultiClassNonMaxSuppression"},
                    "OD",
                    batch);
        } else {
            handle_snpe = SNPENative.loadNetwork(
                    context.getAssets(),
                    cfg.dlcFile.assetPath(),
                    cfg.dlcFile.obfuscated,
                    cfg.rttype,
                    cfg.performanceProfile,
                    new String[]{"Postprocessor/BatchMultiClassNonMaxSuppression"});
        }

        if (handle_snpe == -1) {
            Logger.e(TAG, "Failed to initialize native snpe");
            return false;
        }

        // check dlc spec
        SNPENative.Info info = SNPENative.getInfo(handle_snpe);
        // Input size and batch come from the loaded network, not from Config.
        inputSize = info.inputSize;
        dlc_batch = info.batch;

        croppedBmp = Bitmap.createBitmap(
                inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);

        AssetManager am = context.getAssets();
        try {
            // A missing label file fails init and releases the loaded network.
            labelIdList = this.loadLabels(am.open(cfg.labelFile.assetPath()));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "Failed to load labels");
            SNPENative.release(handle_snpe);
            handle_snpe = -1;
            return false;
        }

        // The float buffer holds 3 values per pixel, and the int buffer one packed pixel each.
        inputFloatArray = new float[ inputSize.getWidth() * inputSize.getHeight()*3];
        inputIntArray = new int[inputSize.getWidth() * inputSize.getHeight()];
        // msInit covers loading the network and reading the labels.
        msInit = NNMUtils.getTimestamp() - timestamp;
        Logger.d(TAG, "init OK");
        return true;
    }

    /**
     * Returns true when the overlap covers more than almost_contains_th of target's own area, or
     * when the IoU exceeds almost_contains_thiou. Example: target (0,0,1,1) and area (0.5,0,1.5,1)
     * give an overlap of 0.5, which passes a threshold of 0.4, while their IoU is 0.5/1.5, about
     * 0.33.
     */
    boolean RectAlmostContains(RectF area, RectF target)
    {
        float cfg_th = ODXConfig.getInstance().almost_contains_th;
        float cfg_thiou = ODXConfig.getInstance().almost_contains_thiou;
        RectF org = new RectF(target);
        float org_size = (target.right - target.left)*(target.bottom - target.top);
        float area_size = (area.right - area.left)*(area.bottom - area.top);
        // intersect clips target in place. On a true result target is left clipped to the overlap;
        // org is kept so that a false result after an overlap restores it.
        boolean ret = target.intersect(area);
        if (!ret) {
            return false;
        }

        float int_size = (target.right - target.left)*(target.bottom - target.top);
        if (int_size > cfg_th*org_size) {
            return true;
        } else if (int_size/(area_size + org_size - int_size) > cfg_thiou) {
            return true;
        }
        target.set(org);
        return false;
    }

    @Override
    public boolean closeImpl() {
        if (handle_snpe != -1) {
            SNPENative.release(handle_snpe);
            handle_snpe = -1;
        }

        Logger.d(TAG, "close()");
        return true;
    }

    @Override
    public String getVersion(){
        return "SNPESSD:"+cfg.preProcessResizeMode + ":" + cfg.dlcFile.assetPath()+":"+cfg.thresh;
    }

    /**
     * idx runs from 0 to 4, matching the matrices built in the constructor.
     */
    void mapRect(int idx, RectF dst, RectF org)
    {
        mat_batch[idx].mapRect(dst, org);
    }

    private RectF box2RectF(float[] buff, int y1y2x1x2batchIdx)
    {
        return new RectF(
                buff[y1y2x1x2batchIdx*4 + 1],
                buff[y1y2x1x2batchIdx*4 + 0],
                buff[y1y2x1x2batchIdx*4 + 3],
                buff[y1y2x1x2batchIdx*4 + 2]);
    }

    /**
     * Each box takes 4 floats. With offset 200 and box 3, the box starts at 212: top is 212, left
     * 213, bottom 214 and right 215.
     */
    RectF box2RectF(float[] buff, int offset, int y1y2x1x2)
    {
        // boxes are stored as (y1, x1, y2, x2) starting at offset
        int index = offset + y1y2x1x2*4;
        return new RectF(
                buff[index + 1],
                buff[index + 0],
                buff[index + 3],
                buff[index + 2]);
    }

    /**
     * ラベル読み出し
     * @param is ラベルファイルのストリーム
     * @return  ラベルリスト
     */
    private String[] loadLabels(InputStream is) throws IOException {
        labelIdMap = new HashMap<>();
        List<String> list = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            int nn = 0;
            for (String line; (line = br.readLine()) != null; nn++) {
                list.add(line);
                labelIdMap.put(line, nn);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Handles one image of 100 rows, keeping rows with score at or above thresh. An out-of-range
     * label index throws, and the whole result is replaced by an empty one.
     */
    private ObjectDetection.Result PostprocessB1(float[] listResult)
    {
        try {
            // layout: classes[0..100), scores[100..200), boxes[200..600)
            ObjectDetection.Result result = new ObjectDetection.Result();
            for (int index = 0; index < 100; ++index) {
                if (listResult[index+100] >= cfg.thresh) {
                    // Adds 1 to the network's class value before using it as a label index, so
                    // class 0.0 reads labelIdList[1].
                    int classIntIdx = Math.round(listResult[index] + 1);
                    result.add(new ObjectDetection.Detection(
                            classIntIdx, labelIdList[classIntIdx],
                            listResult[index + 100],
                            box2RectF(listResult, 200, index)));
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception in processImageImpl()");
        }
        return new ObjectDetection.Result();
    }

    @Override
    public ObjectDetection.Result processImageImpl(int[] imgelements){
        float conf_th = cfg.thresh;

        if (batch == 5) {
            conf_th = ODXConfig.getInstance().threshBatchFiltConfidence;
        }

        // Each image has 100 rows; classes take [0, MAXROWS), scores the next MAXROWS, and boxes 4
        // floats per row after that. With batch 5: classes 0..499, scores 500..999, boxes
        // 1000..2999, 3000 floats in all.
        int MAXROWS = 100*batch;

        int OUTPUT_SCORE_OFFSET = MAXROWS;
        int OUTPUT_BOX_OFFSET = MAXROWS*2;
        long timestamp = NNMUtils.getTimestamp();
        float [] listResult = new float[100*6*batch];

        // imgelements must hold batch images of inputSize, one after another. For idx 2, classes
        // go to 200..299, scores to 700..799 and boxes to 1800..2199.
        if (dlc_batch != batch) { // do batch on java
            float[] result = new float[100*6];
            int _imgCnt = inputSize.getWidth() * inputSize.getHeight();
            int[] _image = new int[_imgCnt];
            for (int idx = 0; idx < batch; ++idx) {
                System.arraycopy(imgelements, idx*_imgCnt, _image, 0, _imgCnt);
                SNPENative.execureOD(handle_snpe,
                    inputSize.getWidth(), inputSize.getHeight(),
                    _image, result);
                System.arraycopy(result, 0, listResult, idx * 100,
                    100);
                System.arraycopy(result, 100,
                    listResult, idx * 100 + OUTPUT_SCORE_OFFSET,
                    100);
                System.arraycopy(result, 100 * 2,
                    listResult, idx * 100 * 4 + OUTPUT_BOX_OFFSET,
                    100 * 4);
            }
        } else {
            // The network's batch matches, so one call fills the whole layout.
            SNPENative.execureOD(handle_snpe,
                    inputSize.getWidth(), inputSize.getHeight(),
                    imgelements, listResult);
        }
        // msInfer includes the per-image copies when batching is done here.
        msInfer = NNMUtils.getTimestamp() - timestamp;

        msExec = SNPENative.nativeGetExecNs(handle_snpe);
        try {
            // The two stretch modes use the single-image postprocessing and the B5 modes use
            // ODXUtils. Any other mode, or an exception, ends in an empty result.
            switch (cfg.preProcessResizeMode){
                case PPRM_STRETCH:
                case PPRM_STRETCH_HQ:
                    return PostprocessB1(listResult);
                case PPRM_STRETCH_B5:
                    return ODXUtils.PostprocessB5(this, listResult);
                case PPRM_STRETCH_B5OV:
                    return ODXUtils.PostprocessB5OV(this, listResult);

                default:
                    Logger.e(TAG, "Unsupported resize mode");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception in processImageImpl()");
        }

        return new ObjectDetection.Result();
    }
}
