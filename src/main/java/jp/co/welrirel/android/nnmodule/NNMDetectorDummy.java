/*
 * Detector that runs no model, for use where a detector object is needed without inference.
 * initImpl builds a label map with the single entry "hand" mapped to 1 and leaves labelIdList
 * null. processImageImpl ignores the pixels and returns one fixed detection whose score and box
 * depend only on the configured input width.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.util.Size;

import java.util.HashMap;

public class NNMDetectorDummy extends NNMDetectorBase {

    public static class Config {
        public Size inputSize;
    }

    /**
     * Default size, 128x128, used by CreateConfig.
     */
    private static final Size defaultSize = new Size(128, 128);

    static public Config CreateConfig() {
        Config cfg = new Config();
        cfg.inputSize = defaultSize;
        return cfg;
    }

    public NNMDetectorDummy(Config _cfg) {
        inputSize = _cfg.inputSize;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /** インターフェース実装 */
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean initImpl(Application app, Context context){
        labelIdMap = new HashMap<>();
        labelIdMap.put("hand", 1);
        return true;
    }
    @Override
    public boolean closeImpl() {
        return true;
    }
    @Override
    public String getVersion(){
        return "dummyDetector:"+inputSize.toString();
    }

    @Override
    public ObjectDetection.Result processImageImpl(int[] pixels){
        ObjectDetection.Result result = new ObjectDetection.Result();
        // Width over 200 gives the top-left quarter with score 0.5; the default width of 128 gives
        // the bottom-right quarter with score 0.7.
        if (inputSize.getWidth() > 200) {
            result.add(new ObjectDetection.Detection(1, "hand", 0.5f, new RectF(0.0f, 0.0f, 0.5f, 0.5f)));
        } else {
            result.add(new ObjectDetection.Detection(1, "hand", 0.7f, new RectF(0.5f, 0.5f, 1.0f, 1.0f)));
        }
        return result;
    }

}
