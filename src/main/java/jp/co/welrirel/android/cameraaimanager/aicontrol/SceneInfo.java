/*
 * Wraps one classifier entry as a scene with a fixed name and confidence. The constructor maps the
 * label to one of five name constants and throws for any other label, so every instance holds a
 * known name. getSceneId turns the name into the numeric ID that SceneList also uses as an array
 * index. isValid checks the confidence against a per-name threshold.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.nnengine.EngineResult;

/** scene information */
public class SceneInfo {

    /** flower {@value} */
    public static final String NAME_FLOWER = "flower";
    /** food {@value} */
    public static final String NAME_FOOD = "food";
    /** sunrise {@value} */
    public static final String NAME_SUNRISE = "sunrise";
    /** firework {@value} */
    public static final String NAME_FIREWORK = "firework";
    /** white board {@value} */
    public static final String NAME_WHITEBOARD = "bw_board";

    /** TAG */
    private static final String TAG = SceneInfo.class.getSimpleName();

    /** scene name */
    private final String mName;

    /** confidence */
    private final float mConfidence;

    /**
     * コンストラクタ
     * @param ce ClassificationEntry @see EngineResult.ClassificationEntry
     */
    public SceneInfo(EngineResult.ClassificationEntry ce) {
        // Throws IllegalArgumentException for any label outside the five scenes, which is why
        // SceneList drops "none" and "---" before building instances.
        mName = changeName(ce);
        mConfidence = ce.confidence;
    }

    /** change scene name.
     * @param ce ClassificationEntry @see EngineResult.ClassificationEntry
     * @return scene name
     */
    private String changeName(EngineResult.ClassificationEntry ce) {
        // A null label makes the string switch throw NullPointerException.
        switch (ce.label) {
        case "sunrise":
            return NAME_SUNRISE;
        case "flower":
            return NAME_FLOWER;
        case "food":
            return NAME_FOOD;
        case "firework":
            return NAME_FIREWORK;
        case "bw_board":
            return NAME_WHITEBOARD;
        // Unmatched labels fall out of the switch to the throw below.
        default:
        }
        throw new IllegalArgumentException("Unknown scene name :" + ce.label);
    }

    /** @return confidence */
    public float getConfidence() {
        return mConfidence;
    }

    /** @return scene name */
    public String getName() {
        return mName;
    }

    /**
     * scene ID
     * @return scene ID
     */
    public int getSceneId() {
        // IDs are flower 1, food 2, sunrise 3, whiteboard 4 and firework 5; SceneList stores each
        // confidence at the index equal to this ID, and 0 stands for no scene.
        switch (mName) {
        case NAME_FLOWER:
            return 1;
        case NAME_FOOD:
            return 2;
        case NAME_SUNRISE:
            return 3;
        case NAME_FIREWORK:
            return 5;
        case NAME_WHITEBOARD:
            return 4;
        default:
            return 0;
        }
    }

    public boolean isValid() {
        try {
            // Valid only when the confidence is strictly above the threshold for this name; any
            // exception during lookup or comparison is logged and counts as not valid.
            if (mConfidence > Definition.sSceneThreshold.get(mName)) {
                return true;
            }
        } catch (Exception e) {
            AILog.w(TAG, "isValid()", e);
        }
        return false;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point as '.' whatever the device locale is.
        return "["
                + "name="        + mName
                + " confidence=" + String.format(Locale.US, "%.2f", mConfidence)
                + "]";
    }
}
