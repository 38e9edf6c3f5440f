/*
 * Target object into which the asset definition file is read. DefinitionParser copies its maps
 * into Definition; only one of the three object maps is ever used.
 */
package jp.co.welrirel.android.cameraaimanager.definition;

import java.util.HashMap;
import java.util.Map;

public class DefinitionForJson {

    // ログ用タグ
    private static final String TAG = "DefinitionForJson";


    // 構造体
    public Map<String, Float> sceneThreshold = new HashMap<>();

    public Map<String, Float> objectThreshold = new HashMap<>();

    public Map<String, Float> objectLiteThreshold = new HashMap<>();

    /**
     * Used only when both the DSP and ODX features are enabled.
     */
    public Map<String, Float> objectxThreshold = new HashMap<>();


    public Map<String, Float> aestheticThreshold = new HashMap<>();

    public Map<String, Float> faceThreshold = new HashMap<>();
}
