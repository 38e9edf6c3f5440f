/*
 * Reads CameraAI.json from the app assets through FileUtil and publishes its maps as Definition's
 * static thresholds. The feature flags must already be set before readDefinition runs, because
 * they choose which object threshold map is used.
 */
package jp.co.welrirel.android.cameraaimanager.definition;

import android.content.Context;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.file.FileUtil;

public class DefinitionParser {

    // ログ用タグ
    private static final String TAG = "DefinitionParser";

    /* シーン分類定義ファイル名 */
    private static final String FILE_NAME = "CameraAI.json";


    // 定義読み取り
    public static void readDefinition(Context context) {
        AILog.d(TAG, "readDefinition() start");
        DefinitionForJson json = new DefinitionForJson();
        final FileUtil<DefinitionForJson> fileUtil = new FileUtil<>();
        // The template object is passed in and the returned object replaces it, so setParam works
        // on whatever readAssetsJson returns.
        json = fileUtil.readAssetsJson(context, FILE_NAME, json);
        setParam(json);
    }


    // パラメータ設定
    private static void setParam(DefinitionForJson json) {
        // 構図のスコアリング
        Definition.sAestheticThreshold = json.aestheticThreshold;
        // 笑顔の閾値
        Definition.sFaceThreshold = json.faceThreshold;
        // 検出定義
        {
            // DSP and ODX gives objectxThreshold, DSP alone gives objectThreshold, and no DSP
            // gives objectLiteThreshold, whatever the ODX flag. The maps are assigned by
            // reference, so Definition shares them with the parsed object.
            if (Features.ENGINE_DSP_ENABLE.isSupported()) {
                if (Features.ENGINE_ODX_ENABLE.isSupported()) {
                    Definition.sObjectThreshold = json.objectxThreshold;
                } else {
                    Definition.sObjectThreshold = json.objectThreshold;
                }
            } else {
                Definition.sObjectThreshold = json.objectLiteThreshold;
            }
        }
        // シーン分類定義
        Definition.sSceneThreshold = json.sceneThreshold;
    }
}
