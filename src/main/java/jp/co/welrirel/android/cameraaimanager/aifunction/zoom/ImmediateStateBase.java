/*
 * Base for transitional states that play a precomputed sequence of play infos, running from a
 * start view to the start view of a following fixed state. The constructor builds the list through
 * the subclass's makePlayList. Each getPlayInfo call then consumes one entry, and once the list is
 * empty the stored next state is handed to the listener. The zoom-out helpers start any new
 * transition from mNowPlayInfo, the frame last shown, so an interruption does not jump back to the
 * start.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * 即時ステートのベースクラス.
 */
public abstract class ImmediateStateBase extends ZoomStateBase {

    /** TAG. */
    private static final String TAG = ImmediateStateBase.class.getSimpleName();

    /** プレイリスト. */
    public CopyOnWriteArrayList<PlayInfo> mPlayList;
    /** 現在PlayInfo. */
    public PlayInfo mNowPlayInfo;
    /** 終了PlayInfo. */
    public PlayInfo mEndPlayInfo;
    /** 次ステート. */
    public FixStateBase mNextState;

    /**
     * Constructor. <br>
     *
     * @param startPlayInfo 初期PlayInfo
     * @param nextState 次ステート
     * @param endTime プレイリスト作成に渡す時間
     */
    ImmediateStateBase(PlayInfo startPlayInfo, FixStateBase nextState, long endTime) {
        // nextState must be non-null, because its start play info becomes the end of the sequence.
        // makePlayList runs here, before any subclass constructor body, so it can use only its
        // arguments and the state set above.
        mStartPlayInfo = startPlayInfo;
        mNowPlayInfo = startPlayInfo;
        mEndPlayInfo = nextState.mStartPlayInfo;
        mNextState = nextState;

        mPlayList = makePlayList(startPlayInfo, mEndPlayInfo, endTime);
    }

    /**
     * プレイリストを作成.
     */
    abstract CopyOnWriteArrayList<PlayInfo> makePlayList(PlayInfo startPlayInfo, PlayInfo endPlayInfo, long endTime);

    /**
     * 物体が検出された.
     */
    @Override
    abstract void onDetected(ObjectList objList);

    /**
     * 再生パラメータを取得する.
     *
     * @param imgInfo 画像情報
     * @return 再生パラメータ
     *
     */
    @Override
    public PlayInfo getPlayInfo(ImageInfo imgInfo) {
        ZoomStateBase.mPreviewWidth = imgInfo.getWidth();
        ZoomStateBase.mPreviewHeight = imgInfo.getHeight();
        // Pops the head each frame. When that pop empties the list, the next state is announced on
        // the same call that returns the last frame. A list that is empty from construction
        // switches at once and returns the start play info.
        if (mPlayList.size() > 0) {
            mNowPlayInfo = mPlayList.get(0);
            mPlayList.remove(0);
        }

        if (mPlayList.size() == 0) {
            mZoomStateListener.onStateChanged(mNextState);
        }
        return mNowPlayInfo;
    }

    /**
     * 引数のTargetのBody状態に移行する.
     *
     * @param targetObject 対象ターゲット
     */
    public void zoomOutBody(ObjectInfoEx targetObject) {
        BodyState nextState = new BodyState(targetObject, 3000L);
        // Starts from the frame currently shown rather than from mStartPlayInfo.
        mZoomStateListener.onStateChanged(new ZoomingState(mNowPlayInfo, nextState, -1));
    }

    /**
     * 引数のTargetをBodyEntire状態に移行する.
     *
     * @param targetObject 対象ターゲット
     */
    public void zoomOutBodyEntire(ObjectInfoEx targetObject) {
        PlayInfo bodyEntirePalyInfo = getPlayInfoEntire(getId());
        bodyEntirePalyInfo.targetObject = targetObject;

        BodyState nextState = new BodyState(bodyEntirePalyInfo, 3000L);
        mZoomStateListener.onStateChanged(new ZoomingState(mNowPlayInfo, nextState, -1));
    }

    /**
     * 引渡しのTargetを向く様にズームアウトし、次ステートへ移行する.
     *
     * @param targetObject 次のフォーカス対象
     */
    public void zoomOutPanning(ObjectInfoEx targetObject) {
        // スケールを現在値と等倍の中間にする
        float currentScale = mNowPlayInfo.scale;
        // At 1.5 or above, mNextState is renewed onto the new target, and its scale is set halfway
        // between the current value and 1.0; e.g. 3.0 becomes 2.0 and 1.5 becomes 1.25. Any
        // exception falls back to a plain body zoom-out. Below 1.5 the view widens to the entire
        // body instead.
        if (currentScale >= 1.5f) {
            try {
                mNextState.renew(targetObject, 3000L);
                mNextState.mStartPlayInfo.scale = ((currentScale - 1.0f) / 2) + 1.0f;
                mZoomStateListener.onStateChanged(new ZoomingState(mNowPlayInfo, mNextState, -1));
            } catch (Exception e) {
                AILog.w(TAG, "zoomOutPanning() targetObject=" + targetObject, e);
                zoomOutBody(targetObject);
            }
        } else {
            zoomOutBodyEntire(targetObject);
        }
    }
}
