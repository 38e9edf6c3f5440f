/*
 * Holds one analysis result (object list, scene list, frame score and hash info) plus the
 * timestamp of the analysed frame. Setters store references as given. Setting an object list also
 * overwrites the timestamp with that list's own timestamp, so only a later setTimestamp call can
 * make the two differ.
 */
package jp.co.welrirel.android.cameraaimanager.data;

import android.content.Context;

import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;

/**
 * AIの解析の結果をラップするクラス。
 * 解析に使用したフレームのタイムスタンプも保持する。
 */
public class AIResult {

    private static final String TAG = AIResult.class.getSimpleName();

    private Context mContext = null;
    private long mTimestamp = -1;
    private ObjectList mObjectList = null;
    private SceneList mSceneList = null;
    private FrameScore mFrameScore = null;
    private HashInfo mHashInfo = null;

    public AIResult(Context context) {
        mContext = context;
    }

    @Override
    public AIResult clone(){
        AIResult clone = new AIResult (mContext);
        clone.setTimestamp(this.mTimestamp);
        clone.setSceneList(this.mSceneList);
        if (this.mObjectList != null) {
            clone.setObjectList(this.mObjectList);
        }
        clone.setFrameScore(this.mFrameScore);
        clone.setHashInfo(this.mHashInfo);
        return clone;
    }

    public FrameScore getFrameScore(){
        return mFrameScore;
    }

    public HashInfo getHashInfo(){
        return mHashInfo;
    }

    public ObjectList getObjectList() {
        return mObjectList;
    }

    public int getScene() {
        // With no scene list set, scene 0 is reported.
        if (mSceneList == null) {
            return 0;
        }
        return mSceneList.getScene();
    }

    public SceneList getSceneList() {
        return mSceneList;
    }

    /**
     * 解析に使用した画像のタイムスタンプを返す。
     * @return 解析に用いられた画像のタイムスタンプ
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    public void setFrameScore(FrameScore frameScore) {
        mFrameScore = frameScore;
    }

    public void setHashInfo(HashInfo hashInfo) {
        mHashInfo = hashInfo;
    }

    public void setObjectList(ObjectList objectList) {
        // タイムスタンプはObjectListから取得する
        mTimestamp = objectList.getTimestamp();
        mObjectList = objectList;
    }

    public void setSceneList(SceneList sceneList) {
        mSceneList = sceneList;
    }

    public void setTimestamp(long ts) {
        mTimestamp = ts;
    }
}
