/*
 * Shared constants and global threshold maps. The maps start empty and are replaced as a whole by
 * DefinitionParser after the definition file is read, so readers see whichever map object was last
 * assigned.
 */
package jp.co.welrirel.android.cameraaimanager.definition;

import java.util.HashMap;
import java.util.Map;

public class Definition {
    // スコア計算結果（キー）
    public static final String KEY_FRAMESCORE_SCORE_UP       = "scoreUp";
    public static final String KEY_FRAMESCORE_NORMAL         = "normal";
    public static final String KEY_FRAMESCORE_DIGEST         = "digest";
    public static final String KEY_FRAMESCORE_FIREWORK       = "firework";

    // スコア計算結果（キー）
    public static final String KEY_FACE_SCORE_UP = "scoreUp";
    /**
     * KEY_FACE_SCORE_UP and KEY_FRAMESCORE_SCORE_UP both hold "scoreUp".
     */
    public static final String KEY_FACE_SMILE = "smile";


    // シーン情報
    public static Map<String, Float> sSceneThreshold = new HashMap<>();
    /**
     * Holds one of three object maps from the definition file, chosen by the DSP and ODX feature
     * flags.
     */
    public static Map<String, Float> sObjectThreshold = new HashMap<>();
    public static Map<String, Float> sAestheticThreshold = new HashMap<>();    // 構図のスコアリング
    public static Map<String, Float> sFaceThreshold = new HashMap<>();         // 笑顔の閾値
}
