/*
 * Receives NN engine results and routes them by result type. Scene, frame score and CoolView
 * results go straight to every registered listener. Object detection and face vector results are
 * stored and count down the current frame's latch, so that callbackDetection can merge them with
 * the face list and deliver one detection result, then clear them for the next frame. setFeedData
 * must be called before each feed so that results carry that frame's image info and timestamp. The
 * init latch is counted down on ST_INIT_FINISH, and initWaiter waits on it.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.object.ObjectIdManager;
import jp.co.welrirel.android.nnengine.ClusterResult;
import jp.co.welrirel.android.nnengine.InferrerConfig;
import jp.co.welrirel.android.nnengine.ClassifierSnpeConfig;
import jp.co.welrirel.android.nnengine.SsdDetectorConfig;
import jp.co.welrirel.android.nnengine.EngineResult;
import jp.co.welrirel.android.nnengine.EngineResult.AspectRatio;
import jp.co.welrirel.android.nnengine.EngineResult.EngineState;
import jp.co.welrirel.android.nnengine.EngineResult.FaceVector;
import jp.co.welrirel.android.nnengine.EngineResult.ResultListener;

/**
 * NN エンジンコールバック
 */

public class NNEngineCallbacks implements ResultListener {
    private static final String TAG = NNEngineCallbacks.class.getSimpleName();

    private Context mContext;
    /**
     * Read by index together with mEngineList in outputEngineInfo, so config i must belong to
     * engine name i.
     */
    private List<InferrerConfig> mConfigList;
    private ArrayList<String> mEngineList;
    /**
     * Counted down once, when the engine reports ST_INIT_FINISH; initWaiter blocks on it.
     */
    private CountDownLatch mInitCountDownLatch;
    /**
     * Each result goes to every listener in order, and an exception from one listener is logged
     * without stopping the rest.
     */
    private List<IEngineListener> mEngineListener;

    /**
     * Latch of the frame being processed, replaced by each setFeedData. Each detection result and
     * each face-analysis result counts it down once. It is null until the first feed.
     */
    private CountDownLatch mDetectionCountDownLatch;
    private ImageInfo mImageInfo;
    private long mProcStartTime = 0;
    private long mTimestamp = 0;
    /**
     * Detection result held until callbackDetection hands it on, which then resets it to null.
     */
    private ObjectList mObjectList;
    private List<FaceVector> mFaceVectorList;
    /**
     * Last state the engine reported, including ST_FATAL; returned by getState.
     */
    private EngineState mEngineState;

    NNEngineCallbacks(Context context, List<InferrerConfig> configList, ArrayList<String> engineList,
                      CountDownLatch initCountDownLatch, List<IEngineListener> engineListener) {
        mContext = context;
        mConfigList = configList;
        mEngineList = engineList;
        mInitCountDownLatch = initCountDownLatch;
        mEngineListener = engineListener;
    }

    /**
     * FaceVector をマージ
     * @param faceList  FaceInfo のリスト
     * @param faceVectorList  FaceVector のリスト
     */
    private void mergeFaceVector(FaceList faceList, List<FaceVector> faceVectorList) {
        // With no vectors, or fewer vectors than faces, the faces are passed on with no vector or
        // cluster info.
        if (faceVectorList == null || faceVectorList.size() < faceList.getList().size()) {
            return;
        }
        AILog.d(TAG, "mergeFaceVector() face=" + faceList.getList().size() +
                " faceVector=" + faceVectorList.size());
        // Faces and vectors are paired by index, so the i-th vector is taken to belong to the i-th
        // face. Extra vectors are ignored: with 2 faces and 3 vectors, only vectors 0 and 1 are
        // used.
        for (int i = 0; i < faceList.getList().size(); i++) {
            FaceInfo faceInfo = faceList.getList().get(i);
            FaceVector faceVector = faceVectorList.get(i);
            ClusterResult clusterResult = NNClusterControl.getInstance().find(faceVector);
            // A face whose vector matches no cluster gets neither the vector nor cluster info.
            if (clusterResult != null) {
                faceInfo.setFaceVector(faceVector);
                faceInfo.setClusterInfo(clusterResult.count,
                                        clusterResult.id, clusterResult.distance);
            } else {
                AILog.d(TAG, "clusterResult is null. faceInfo=" + faceInfo);
            }
        }
    }

    /**
     * CoolView を検出
     * @param result  推論結果
     */
    private void onCoolViewFound(EngineResult result) {
        // The frame score at the 4:3 aspect-ratio index is used as the score of the whole CoolView
        // list.
        float coolScore = result.frameScores[AspectRatio.AR_4_3.getValue()];
        CoolViewList coolViewList = new CoolViewList(
                result.detections, coolScore, mImageInfo, mTimestamp, true);
        for (IEngineListener listener : mEngineListener) {
            try {
                listener.onCoolViewFound(coolViewList);
            } catch (Exception e) {
                AILog.w(TAG, "onCoolViewFound() listener=" + listener + " :", e);
            }
        }
    }

    /**
     * 顔分析コールバック
     * @param result  推論結果
     */
    private void onFaceAnalyzed(EngineResult result) {
        AILog.d(TAG, "onFaceAnalyzed() start");
        // Not delivered here; callbackDetection merges these vectors into the faces of the same
        // frame.
        mFaceVectorList = result.faceVectors;
        // Before the first setFeedData there is no latch, and the vectors are only stored.
        if (mDetectionCountDownLatch != null) {
            mDetectionCountDownLatch.countDown();
        }
    }

    /**
     * フレームスコア推論結果コールバック
     * @param result  推論結果
     */
    private void onFrameScoreCalculated(EngineResult result) {
        FrameScore frameScore = new FrameScore(mContext, result.score, mTimestamp);
        for (IEngineListener listener : mEngineListener) {
            try {
                listener.onFrameScoreCalculated(frameScore);
            } catch (Exception e) {
                AILog.w(TAG, "onFrameScoreCalculated() listener=" + listener + " :", e);
            }
        }
    }

    /**
     * 被写体位置推論結果コールバック
     * @param result  推論結果
     */
    private void onObjectDetected(EngineResult result) {
        // Tagged with the image info and timestamp of the current feed, taken from setFeedData.
        mObjectList = new ObjectList(
                mContext, result.objects, mImageInfo, mTimestamp);
        if (mDetectionCountDownLatch != null) {
            mDetectionCountDownLatch.countDown();
        }
    }

    /**
     * シーン認識推論結果コールバック
     * @param result  推論結果
     */
    private void onSceneRecognized(EngineResult result) {
        SceneList list = new SceneList(mContext, result.classes, mTimestamp);
        for (IEngineListener listener : mEngineListener) {
            try {
                listener.onSceneChanged(list);
            } catch (Exception e) {
                AILog.w(TAG, "onSceneRecognized() listener=" + listener + " :", e);
            }
        }
    }

    /**
     * 状態変化コールバック
     * @param result  変化する状態
     */
    private void onStateChanged(EngineResult result) {
        AILog.i(TAG, "onStateChanged() state:" + result.state);
        // Stored before the switch so that getState reflects every reported state, not only the
        // ones handled below.
        mEngineState = result.state;
        switch (result.state) {
            case ST_INIT_FINISH:
                // Releases initWaiter before the labels are logged, so initialization may report
                // success while outputEngineInfo is still running.
                mInitCountDownLatch.countDown();
                outputEngineInfo();
                break;
            case ST_FATAL:
                AILog.e(TAG, "Fatal error in NNEngine: " + result.stateDetail);
                break;
            default:
                break;
        }
    }

    /**
     * エンジン情報を出力
     */
    private void outputEngineInfo() {
        try {
            // Engine name i selects the cast for config i: "OD" expects SsdDetectorConfig and "SR"
            // expects ClassifierSnpeConfig. Other names are skipped. A failed cast is caught below
            // and ends logging for the remaining engines.
            for (int i = 0; i < mEngineList.size(); i++) {
                switch (mEngineList.get(i)) {
                    case "OD":
                        for (String line: ((SsdDetectorConfig) mConfigList.get(i)).getLabelList()) {
                            AILog.d(TAG, "od_label: " + line);
                        }
                        Map<String,Integer> labelIds3 = ((SsdDetectorConfig) mConfigList.get(i)).getLabelIdMap();
                        for (String label3 : labelIds3.keySet()) {
                            AILog.d(TAG, "od_label: " + label3 + " : " + labelIds3.get(label3));
                        }
                        break;
                    case "SR":
                        for (String line: ((ClassifierSnpeConfig) mConfigList.get(i)).getLabelList()) {
                            AILog.d(TAG, "sr_label: " + line);
                        }
                        Map<String,Integer> labelIds2 = ((ClassifierSnpeConfig) mConfigList.get(i)).getLabelIdMap();
                        for (String label2 : labelIds2.keySet()) {
                            AILog.d(TAG, "sr_label: " + label2 + " : " + labelIds2.get(label2));
                        }
                        break;
                }
            }
        } catch (Exception e) {
            AILog.w(TAG, "outputEngineInfo()", e);
        }
    }


    /**
     * 解析コールバック
     * @param result  エンジン結果
     */
    @Override
    public void OnEngineResult(EngineResult result) {
        AILog.v(TAG, "OnEngineResult() type=" + result.type);
        // Called from the engine for every result; types not listed are only logged.
        switch (result.type) {
            case RT_CLASSIFICATION:    /* シーン認識結果 */
                onSceneRecognized(result);
                break;
            case RT_FRAMESCORE:        /* フレームスコア結果 */
                onFrameScoreCalculated(result);
                break;
            case RT_DETECTION:         /* オブジェクト検出結果 */
                onObjectDetected(result);
                break;
            case RT_CVF:               /* CoolView 検出 */
                onCoolViewFound(result);
                break;
            case RT_FACEANALYSIS:      /* 顔分析結果 */
                onFaceAnalyzed(result);
                break;
            case RT_STATE:             /* 状態遷移 */
                onStateChanged(result);
                break;
            default:
                AILog.w(TAG, "OnEngineResult() unknown type=" + result.type);
                break;
        }
    }

    /**
     * 被写体位置推論結果コールバック
     * @param faceList  顔リスト
     */
    public void callbackDetection(FaceList faceList) {
        AILog.d(TAG, "callbackDetection() start object=" + mObjectList +
                " face=" + faceList + " faceVector=" + mFaceVectorList);
        // Vectors are merged first so that the faces already carry cluster info when mergeFaceList
        // attaches them to persons.
        mergeFaceVector(faceList, mFaceVectorList);
        // If no detection result arrived within the wait, an empty list with the current frame's
        // info is used, so listeners still get one result per frame.
        if (mObjectList == null) {
            mObjectList = new ObjectList(mContext, new ArrayList<ObjectInfoEx>(), mImageInfo, mTimestamp);
        }
        ObjectIdManager.mergeFaceList(mObjectList.getPersonList().getList(), faceList);
        for (IEngineListener listener : mEngineListener) {
            try {
                listener.onDetected(mObjectList);
            } catch (Exception e) {
                AILog.w(TAG, "onObjectDetected() listener=" + listener + " :", e);
            }
        }
        // Both are cleared so that the next frame starts without this frame's objects or vectors.
        mObjectList = null;
        mFaceVectorList = null;
    }

    /**
     * 状態を取得
     * @return NN エンジンの状態
     */
    public EngineState getState() {
        return mEngineState;
    }

    /**
     * 初期化待ち
     * @return 初期化成功/失敗
     */
    public boolean initWaiter() {
        boolean ret;
        try {
            // Waits up to 10 seconds for ST_INIT_FINISH. It returns false on timeout or
            // interruption.
            ret = mInitCountDownLatch.await(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AILog.w(TAG, "CountDownLatch.await()", e);
            return false;
        }
        return ret;
    }

    /**
     * フィードデータをセット
     * @param imageInfo  画像情報
     * @param timestamp  タイムスタンプ
     * @param detectionCountDownLatch  被写体位置推論待ち
     */
    public void setFeedData(ImageInfo imageInfo, long timestamp, CountDownLatch detectionCountDownLatch) {
        AILog.d(TAG, "setFeedData() imageInfo=" + imageInfo +
                " timestamp=" + timestamp + " detectionCountDownLatch=" + detectionCountDownLatch);
        // Stored before the engine is fed, because detection and other results are built from
        // these fields as they arrive.
        mImageInfo = imageInfo;
        mTimestamp = timestamp;
        mDetectionCountDownLatch = detectionCountDownLatch;
        mProcStartTime = System.currentTimeMillis();
    }
}
