/*
 * Runs face clustering over stored pictures rather than over camera frames. The constructor builds
 * a ClusteringPictureList and an ImageFeederClustering that share it, and registers the feeder
 * both as an engine listener on NNEngineControl and as a cluster listener on NNClusterControl.
 * Camera input is ignored; startClustering hands control to the feeder, which feeds pictures and
 * gathers face vectors through those callbacks. stop detaches every engine and cluster listener,
 * stops the engine, finishes the listeners and returns a new IdleState. IdleState.start builds
 * this state for mode 6, after starting NNEngineControl with LIST_OBJ_FAN.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IClusterListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusteringPictureList;

/***********************************************************************/
/**
 * クラスタリング状態。
 *
 */
public class ClusteringState extends ManagerStateBase {

    /**
     * ログタグ。
     */
    private static final String TAG = ClusteringState.class.getSimpleName();

    /**
     * AI処理へ写真を渡すクラス。
     */
    private ImageFeederClustering mImageFeeder;

    /**
     * クラスタリング用写真リスト。
     */
    private ClusteringPictureList mClusteringPictureList;


    /**
     * コンストラクタ。
     *
     * @param context  コンテキスト
     * @param application アプリケーション
     */
    ClusteringState(Context context, Application application) {
        mContext = context;
        mApplication = application;
        mClusteringPictureList = new ClusteringPictureList(context);
        // The feeder gets this same list instance, so the pictures it walks through and the
        // preferences it clears belong to this state's list.
        mImageFeeder = new ImageFeederClustering(mContext, mClusteringPictureList);
        mEngineListenerList.add(mImageFeeder);
        mEngineList.add(NNEngineControl.getInstance());
        // Each engine gets each listener; here that is one registration, the feeder on
        // NNEngineControl.
        for (AIControlBase engine : mEngineList) {
            for (IEngineListener listener : mEngineListenerList) {
                engine.registerListener(listener);
            }
        }
        // The feeder also listens to NNClusterControl, the controller it later sends its collected
        // face vectors to.
        mClusterListenerList.add(mImageFeeder);
        mClusterList.add(NNClusterControl.getInstance());
        for (NNClusterBase cluster : mClusterList) {
            for (IClusterListener listener : mClusterListenerList) {
                cluster.registerClusterListener(listener);
            }
        }
    }

    /**
     * ビットマップを渡す。この状態では何もしない。
     *
     * @param bitmap ビットマップ
     */
    @Override
    public void feedBitmap(Bitmap bitmap) {
    }

    /**
     * Preview images are ignored in this state, as bitmaps are; only the feeder supplies pictures.
     */
    @Override
    public void feedImage(Image image) {
    }


    /**
     * 初期化。
     *
     * @param application アプリケーション
     *
     * @return 結果
     */
    @Override
    public Result initialize(Application application) {
        String methodName = "initialize";
        AILog.d(TAG, methodName + "() start");
        // Nothing to set up or tear down here; initialize, release and start all return this state
        // with code 2.
        Result ret = new Result(2, this);
        AILog.d(TAG, methodName + "() end ret=" + ret);
        return ret;
    }

    /**
     * 開放。
     *
     * @return 結果
     */
    @Override
    public Result release() {
        String methodName = "release";
        AILog.d(TAG, methodName + "() start");
        Result ret = new Result(2, this);
        AILog.d(TAG, methodName + "() end ret=" + ret);
        return ret;
    }

    /**
     * AI処理の開始。
     *
     * @param mode        モード
     * @param extraData   追加情報
     * @return 結果
     */
    @Override
    public Result start(int mode, Bundle extraData) {
        String methodName = "start";
        AILog.d(TAG, methodName + "() start mode=" + mode);
        Result ret = new Result(2, this);
        AILog.d(TAG, methodName + "() end ret=" + ret);
        return ret;
    }

    /**
     * クラスタリングの開始。
     */
    @Override
    public void startClustering() {
        AILog.d(TAG, "startClustering() start");
        // The feeder's first feed, including any retry waits, runs on the calling thread before
        // this method returns.
        mImageFeeder.start();
    }

    /**
     * AI処理の停止。
     *
     * @return 結果
     */
    @Override
    public Result stop() {
        // No HashControl release happens here, unlike AnalysisState.stop, because mode 6 in
        // IdleState.start never starts HashControl.
        for (AIControlBase engine : mEngineList) {
            engine.unregisterAllListener();
            engine.stop();
        }
        // Cluster listeners are removed after the engines are stopped and before observers are
        // unregistered and listeners finished.
        for (NNClusterBase cluster : mClusterList) {
            cluster.unregisterAllClusterListener();
        }
        super.unregisterAllObserver();
        for (IEngineListener listener : mEngineListenerList) {
            listener.finish();
        }
        Result ret = new Result(1, new IdleState(mContext, mApplication));
        AILog.d(TAG, "stop() end ret=" + ret);
        return ret;
    }

    /**
     * 文字列変換。
     *
     * @return 変換した文字列
     */
    @Override
    public String toString() {
        return toString(TAG);
    }

}
