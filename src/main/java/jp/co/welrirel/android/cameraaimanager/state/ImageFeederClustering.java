/*
 * Drives face clustering over the pictures in a ClusteringPictureList, one picture at a time.
 * start checks that FaceVision is downloaded and calls next, which feeds the first picture the
 * neural engine accepts. The engine's onDetected callback collects face vectors from the
 * clustering targets and starts a new thread that calls next again. When the list runs out,
 * endClustering sends all collected vectors to NNClusterControl and waits for onUpdated; if there
 * are no vectors or the update is refused, it finishes at once. Either way of finishing clears the
 * list's preferences and stops CameraAIManager, while onFatalError stops it without clearing them.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceVision;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IClusterListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfoCameraOne;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusterJobInfoBuilder;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusteringPictureList;
import jp.co.welrirel.android.nnengine.EngineResult;

/***********************************************************************/
/**
 * AI処理へ写真を渡すクラス。
 *
 */
public class ImageFeederClustering implements IEngineListener, IClusterListener {

    /**
     * ログタグ。
     */
    private static final String TAG = ImageFeederClustering.class.getSimpleName();

    /**
     * 画像情報。
     */
    private ImageInfo mImageInfo = null;

    /**
     * ビットマップ。
     */
    private Bitmap mBitmap = null;

    /**
     * クラスタリング用写真リスト。
     */
    private ClusteringPictureList mClusteringPictureList;

    /**
     * 検出顔ベクトル。
     */
    private List<EngineResult.FaceVector> mFaceVectorList = new ArrayList<>();

    /**
     * コンテキスト。
     */
    private Context mContext;

    /**
     * コンストラクタ。
     *
     * @param context  コンテキスト
     * @param  clusteringPictureList クラスタリング用写真リスト
     */
    public ImageFeederClustering(Context context, ClusteringPictureList clusteringPictureList) {
        mContext = context;
        mClusteringPictureList = clusteringPictureList;
    }

    /**
     * クラスタリング終了。
     */
    private void endClustering(){
        // Vectors accumulate across every picture of the run and are not cleared here, so the
        // update receives all of them in one call.
        AILog.v(TAG, "endClustering() start list=" + mFaceVectorList.size());

        // クラスタリングデータの更新指示
        if (mFaceVectorList.size() > 0
                && NNClusterControl.getInstance().update(mFaceVectorList)) {
            return;
        }

        // This is reached when there were no vectors or update returned false, so the stored
        // picture state is cleared now rather than in onUpdated.
        mClusteringPictureList.clearPreferences();
        releaseAIManagerAndJobScheduler();
    }

    /**
     * ビットマップをNNEngineへ渡す。失敗時は最大3回まで再試行する。
     *
     * @param bitmap    ビットマップ
     * @param imageInfo 画像情報
     *
     * @return true=指示成功, false=指示失敗
     */
    private boolean feedBitmap(Bitmap bitmap, ImageInfo imageInfo) {
        AILog.d(TAG, "feedBitmap() start: to NNEngine");
        // The bitmap and its info are kept in fields, and every retry reuses them.
        mBitmap = bitmap;
        mImageInfo = imageInfo;
        // The first try has no delay, and each failed try is followed by waitDelay(3 * 1000); if
        // every try fails, that makes four tries and three waits before false is returned.
        boolean success = NNEngineControl.getInstance().feedBitmap(mBitmap, mImageInfo, NNEngineType.LIST_OBJ_FAN);
        int retry = 0;
        while (!success && retry < 3) {
            retry++;
            NNEngineControl.getInstance().waitDelay(3 * 1000);
            AILog.d(TAG, "NNEngine feedBitmap retry : " + retry);
            success = NNEngineControl.getInstance().feedBitmap(mBitmap, mImageInfo, NNEngineType.LIST_OBJ_FAN);
        }
        return success;
    }

    /**
     * 次データへ。
     */
    private void next() {
        // Feeds at most one picture per call. A null bitmap or a failed feed moves on to the
        // following picture in the same loop, and a failed feed may cost about 9 seconds.
        AILog.d(TAG, "next() start");
        while (mClusteringPictureList.hasNext()) {
            mClusteringPictureList.next();
            mBitmap = mClusteringPictureList.getBitmap();
            ImageInfoCameraOne imageInfoCameraOne;
            if (mBitmap != null) {
                // Every picture is described with rotation 90 and CameraType.OTHER, whatever its
                // size.
                imageInfoCameraOne = new ImageInfoCameraOne(
                        mBitmap.getWidth(), mBitmap.getHeight(),
                        90, ImageInfo.CameraType.OTHER);
                if (feedBitmap(mBitmap, imageInfoCameraOne)) {
                    return;
                }
            }
            // データなし、もしくは送り失敗の場合は次
        }
        endClustering();
    }

    /**
     * Only when CameraAIManager.stop returns 1 are the manager released and the job cancelled; any
     * other result leaves the job scheduled. The finish toast is shown either way.
     */
    private void releaseAIManagerAndJobScheduler() {

        int result = CameraAIManager.getInstance().stop();
        if(result == 1) {
            CameraAIManager.getInstance().release();
            ClusterJobInfoBuilder.cancelJobScheduler(mContext);
        }

        // クラスタリング終了の通知
        AILog.debugToast(mContext, "Clustering finish");
    }

    /**
     * AI処理検出のコールバック。
     *
     * @param list  検出データ
     */
    @Override
    public void onDetected(ObjectList list) {
        AILog.d(TAG, "onDetected() start:" + list);

        // Only objects in the clustering target list count, and of those only faces that carry a
        // vector; all others are skipped.
        List<ObjectInfoEx> clusteringTargetList = list.getClusteringTargetList().getList();
        for (ObjectInfoEx object : clusteringTargetList) {
            FaceInfo face = object.getFace();
            if (face != null && face.getVector() != null) {
                mFaceVectorList.add(face.getVector());
            }
        }

        // next() runs on a thread of its own instead of in this callback, as the job's start does.
        // The next feed, retry waits included, therefore holds neither the engine's thread nor
        // the main thread.
        final Runnable task = new Runnable() {
            @Override
            public void run(){
                next();
            }
        };
        new Thread(task).start();
    }

    /**
     * 致命的なエラーが発生した。
     */
    @Override
    public void onFatalError() {
        AILog.w(TAG, "onFatalError()");
        releaseAIManagerAndJobScheduler();
    }

    /**
     * クラスタリングデータの更新が完了した。
     *
     */
    @Override
    public void onUpdated() {
        AILog.d(TAG, "onUpdated() start");
        // After a successful update the preferences are cleared before release, the same finish as
        // the path in endClustering with no update.
        mClusteringPictureList.clearPreferences();
        releaseAIManagerAndJobScheduler();
    }

    /**
     * クラスタリングの開始。
     */
    public void start() {
        // The total count is read only for the log line.
        int dataSize = NNClusterControl.getInstance().getTotalCount();
        AILog.d(TAG, "start() totalCount=" + dataSize);

        // クラスタリング開始の通知
        AILog.debugToast(mContext, "Clustering start");

        // Without the FaceVision model downloaded, nothing is fed and the run ends through
        // releaseAIManagerAndJobScheduler, leaving the picture list's preferences in place.
        if (!FaceVision.isDownloaded(mContext)) {
            releaseAIManagerAndJobScheduler();
            return;
        }

        // This first call to next runs on the caller's thread; later calls run on the threads
        // started by onDetected.
        next();
    }

    /**
     * 文字列変換。
     *
     * @return 変換した文字列
     */
    @Override
    public String toString() {
        return TAG;
    }

}
