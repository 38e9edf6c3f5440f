/*
 * Smooths a stream of scene IDs so the reported current scene changes only after a new ID has
 * filled a required number of preceding history slots. Two pieces of state are kept across calls:
 * a history of the last 10 IDs, which starts as all 0, and the current scene. getCheckBufferSize
 * decides how many recent entries must match, and check compares them, updates the current scene
 * and appends the new ID.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.scene;

import java.util.ArrayList;

/**
 *
 * シーン情報判定用バッファ
 *
 */
public class SceneBuffer {
    private static final String TAG = SceneBuffer.class.getSimpleName();

    /**
     * IDs in this list are adopted on their first arrival, with no repetition required.
     */
    private static final int SCENE_OBJECT_ID[] = {
            6,
            8,
            7
    };
    /* シーン判定用バッファ要素:SCENE_BUFFER_MAX_SIZE 人物シーンの連続判定回数要素位置 */
    private static final int SCENE_BUFFER_OBJECT_IN = 0;
    /* シーン判定用バッファ要素:SCENE_BUFFER_MAX_SIZE 人物以外遷移時の人物シーンループ終了要素位置 */
    private static final int SCENE_BUFFER_NORMAL_OUT = 3;
    /* シーン判定用バッファ要素:SCENE_BUFFER_MAX_SIZE 人物シーンの遷移時要素位置 */
    private static final int SCENE_BUFFER_NORMAL_IN = 2;
    /* シーン判定用バッファ要素:SCENE_BUFFER_MAX_SIZE 花火シーンの遷移時要素位置 */
    private static final int SCENE_BUFFER_FIREWORK_OUT = 10;
    /* シーン判定バッファ要素数 */
    private static final int SCENE_BUFFER_MAX_SIZE = 10;
    /** シーン判定バッファ */
    private ArrayList<Integer> mSceneBuffer = new ArrayList<Integer>();
    /** カレントのシーン情報 */
    private int mCurrentScene = 0;

    /**
     *  コンストラクタ
     */
    SceneBuffer() {
        for (int i = 0; i < SCENE_BUFFER_MAX_SIZE; i++) {
            mSceneBuffer.add(0);
        }
    }

    /**
     * チェック用バッファサイズを取得する
     *
     * @param newScene シーン情報
     * @return チェック用バッファサイズ
     */
    private int getCheckBufferSize(int newScene) {
        // Sets the required run length: 0 for IDs in SCENE_OBJECT_ID, 2 when the current scene is
        // 0 or one of those IDs, 10 when it is 5, and 3 otherwise.
        int checkBufferSize = SCENE_BUFFER_NORMAL_OUT;

        if (isSceneObject(newScene)) {
            checkBufferSize = SCENE_BUFFER_OBJECT_IN;
        } else {
            switch (mCurrentScene) {
            case 0:
                checkBufferSize = SCENE_BUFFER_NORMAL_IN;
                break;
            case 6:
            case 8:
            case 7:
                checkBufferSize = SCENE_BUFFER_NORMAL_IN;
                break;
            case 5:
                checkBufferSize = SCENE_BUFFER_FIREWORK_OUT;
                break;
            default:
                break;
            }
        }
        return checkBufferSize;
    }

    /**
     * 人物シーンかどうかを取得する
     *
     * @param newScene 判定対象のシーン情報
     * @return true=人物シーン、false=人物シーン以外
     */
    private boolean isSceneObject(int newScene) {
        boolean variable = false;
        for (int scene : SCENE_OBJECT_ID) {
            if (scene == newScene) {
                variable = true;
                break;
            }
        }
        return variable;
    }

    /**
     *  シーンチェック処理
     *
     * @param newScene 新しいシーン情報
     * @return 判定後のカレントのシーン情報
     */
    public int check(int newScene) {
        int checkBufferSize = getCheckBufferSize(newScene);

        try {
            if (checkBufferSize != 0) {
                // Walks back from the newest entry, and reaching the oldest required entry without
                // a mismatch adopts newScene. Example: with current scene 0 and newScene 2
                // arriving three times, the last two entries are [0,0], then [0,2], then [2,2], so
                // 2 becomes current on the third call.
                for (int i = SCENE_BUFFER_MAX_SIZE - 1; i >= (SCENE_BUFFER_MAX_SIZE - checkBufferSize); i--) {
                    if (newScene != mSceneBuffer.get(i)) {
                        break;
                    }

                    if (i == SCENE_BUFFER_MAX_SIZE - checkBufferSize) {
                        mCurrentScene = newScene;
                    }
                }
            } else {
                mCurrentScene = newScene;
            }
        } catch (Exception e) {
            /* バッファ参照に失敗した場合は新しいシーンを採用する */
            mCurrentScene = newScene;
        }

        // Appending after the check means an arrival never counts toward its own run. Removing the
        // head keeps the history at exactly 10 entries.
        mSceneBuffer.add(newScene);
        if (mSceneBuffer.size() > SCENE_BUFFER_MAX_SIZE) {
            mSceneBuffer.remove(0);
        }

        return mCurrentScene;
    }
}
