/*
 * Turns one classifier result into scene data. The constructor drops "none" and "---" entries and
 * wraps the rest as SceneInfo. It then packs them into a six-float array: slot 0 holds the ID of
 * the last valid scene, and slots 1 to 5 hold each scene's confidence at the index equal to its
 * ID. mCurrentScene is set from outside and reported in the callback array. A debug system
 * property names one scene ID whose detection saves an image buffer on debug devices.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.debug.ImageBuffer;
import jp.co.welrirel.android.cameraaimanager.log.LogUtil;
import jp.co.welrirel.android.nnengine.EngineResult;

/** Scene Information */
public class SceneList {

    /** TAG */
    private static final String TAG = SceneList.class.getSimpleName();

    /** separation */
    private static final String SEPARATION = ", ";

    /** scene list */
    private final ArrayList<SceneInfo> mScene;

    /** scene array */
    private final float[] mSceneArray;

    /** timestamp */
    private long mTimestamp;

    /** current scene */
    private int mCurrentScene = 0;
    //*****************************************************************************
    // DEBUG
    //*****************************************************************************
    private static final int DEBUG_RECOGNITION_IMAGE = SystemProperties.getInt(
            "cameraai.debug.aiauto.recog", -1);

    /** コンストラクタ
     * @param context context
     * @param list scene entries
     * @param timestamp timestamp
     */
    public SceneList(Context context, List<EngineResult.ClassificationEntry> list, long timestamp) {
        mTimestamp = timestamp;
        // Must run before changeFormat, which reads mScene; an unknown label throws from SceneInfo
        // and aborts construction.
        mScene = changeSceneList(list);
        mSceneArray = changeFormat(context, mScene);
    }

    /** change scene format.
     * @param context context
     * @param dugaScene scene list
     * @return [0] scene id, [1] - [5] confidence of each scene
     */
    private float[] changeFormat(Context context, ArrayList<SceneInfo> dugaScene) {
        AILog.v(TAG, "changeFormat() start");
        // Example: flower 0.9 above its threshold and food 0.2 give [1, 0.9, 0.2, 0, 0, 0].
        float list[] = {
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
        };
        // When several scenes are valid, the last one in list order decides slot 0; a repeated
        // label overwrites its earlier confidence.
        for (SceneInfo scene : dugaScene) {
            //*****************************************************************************
            // DEBUG
            //*****************************************************************************
            if (scene.isValid()) {
                list[0] = scene.getSceneId();
                // The property defaults to -1, which matches no scene ID, so nothing is saved
                // unless it is set.
                if (DEBUG_RECOGNITION_IMAGE == scene.getSceneId() && DeviceInfo.isDebug()) {
                    ImageBuffer.save(context, null, null, ImageBuffer.FileType.YUV);
                }
            }
            //*****************************************************************************
            switch (scene.getName()) {
            case SceneInfo.NAME_FLOWER:
                list[1] = scene.getConfidence();
                break;
            case SceneInfo.NAME_FOOD:
                list[2] = scene.getConfidence();
                break;
            case SceneInfo.NAME_SUNRISE:
                list[3] = scene.getConfidence();
                break;
            case SceneInfo.NAME_FIREWORK:
                // Firework goes to slot 5 and whiteboard to slot 4, matching their IDs in
                // getSceneId.
                list[5] = scene.getConfidence();
                break;
            case SceneInfo.NAME_WHITEBOARD:
                list[4] = scene.getConfidence();
                break;
            default:
                AILog.w(TAG, "Unknown scene : " + scene.getName());
                break;
            }
        }
        return list;
    }

    /** change scene list. "none" and "---" entries are skipped.
     * @param ceList scene entries
     * @return scene list
     */
    private ArrayList<SceneInfo> changeSceneList(List<EngineResult.ClassificationEntry> ceList) {
        ArrayList<SceneInfo> list = new ArrayList<>();
        for (EngineResult.ClassificationEntry ce : ceList) {
            // These labels would make SceneInfo throw, so they are skipped here.
            if ("none".equals(ce.label) || "---".equals(ce.label)) {
                continue;
            }
            SceneInfo scene = new SceneInfo(ce);
            list.add(scene);
        }
        return list;
    }

    /**
     * @return scene array
     */
    public float[] getArray() {
        // Returns the internal array itself, so changes made by callers show up in later getters.
        return mSceneArray;
    }

    /**
     * scene (4) array using callback.
     * @return array.
     * [0]         : current scene.
     * [1] - [3]   : confidence
     */
    public float[] getCallbackArray() {
        // Holds only the flower, food and sunrise confidences, with the externally set current
        // scene in place of the detected ID; it is 0 until setCurrentScene is called.
        float[] confidenceArray = new float[] {
                mCurrentScene,
                mSceneArray[1],
                mSceneArray[2],
                mSceneArray[3],
                };
        return confidenceArray;
    }

    /** NONE以外のシーン確率を返す。
     * returns the scene probability other than NONE.
     *
     * @return scene otherwise none.
     */
    public float getConfidence() {
        // Uses the scene ID as the index; e.g. [3, 0.1, 0, 0.85, 0, 0] gives 0.85, and when no
        // scene is valid, index 0 holds 0, so the result is 0.
        return mSceneArray[(int) mSceneArray[0]];
    }

    public int getCurrentScene() {
        return mCurrentScene;
    }

    /** scene ID.
     * @return scene. included none. */
    public int getScene() {
        return (int) mSceneArray[0];
    }

    public void setCurrentScene(int currentScene) {
        // The value is stored without checking and is only read back by getCurrentScene and
        // getCallbackArray.
        mCurrentScene = currentScene;
    }

    @Override
    public String toString() {
        return "[" +
                LogUtil.sceneListToString(this, SEPARATION) +
                "]";
    }
}
