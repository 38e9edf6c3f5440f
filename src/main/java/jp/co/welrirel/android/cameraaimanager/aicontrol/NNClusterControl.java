/*
 * Holds one process-wide controller that configures the clustering engine, starts it with an
 * NNClusterCallbacks object and runs find and update against it. initialize or initializeSync
 * records the application, context, caller and database path before anything else. initEngine then
 * creates the callbacks and blocks until loading ends. find and update are synchronized and run
 * only in IDLE, switching to FINDING or UPDATING and then back. releaseSync closes the engine and
 * returns the controller to INIT.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.nnengine.ClusterManager;
import jp.co.welrirel.android.nnengine.ClusterResult;
import jp.co.welrirel.android.nnengine.ClusterResult.ResultStatus;
import jp.co.welrirel.android.nnengine.EngineFactory;
import jp.co.welrirel.android.nnengine.EngineResult.FaceVector;

/**
 * クラスタリングエンジン制御クラス.<br>
 *
 */
public class NNClusterControl extends NNClusterBase {
    private static final String TAG = NNClusterControl.class.getSimpleName();

    /**
     * These three values are passed to EngineFactory.createCaptureConfig in initEngine as distance
     * threshold, minimum cluster size and vector capacity.
     */
    private static final int MIN_CLUSTER_SIZE = 1;

    private static final int VECTOR_CAPACITY = 300;

    private static final float DISTANCE_THRESH = 0.33f;

    /** クラスタリングデータベース. */
    public static final String CLUSTER_DB_NAME  = "cluster.state.bin";

    /** DB要求インテントのextraキー */
    public static final String KEY_CLUSTER_DB = "clusterDB";

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static NNClusterControl instance = new NNClusterControl();

    private NNClusterCallbacks mNNClusterCallbacks;
    private Application mApp;
    public String mClusterDBPath;
    private CallerApp mCallerApp;

    /** コンストラクタ. */
    private NNClusterControl() {
        super(TAG);
    }

    /**
     *　インスタンス取得.<br>
     *
     * @return NNClusterControlクラスのインスタンス
     */
    public static NNClusterControl getInstance() {
        return instance;
    }

    /**
     * 全顔データのクラスタリング処理を行い結果を返します.<br>
     *
     * @param faceFv 検索対象の顔の特徴ベクター
     * @return クラスタリング処理結果
     */
    public synchronized ClusterResult find(FaceVector faceFv) {
        AILog.d(TAG, "find() state=" + getState() + " engine=" + mNNClusterCallbacks);
        ClusterResult result = null;
        // A call outside IDLE returns null at once without touching the engine.
        if (getState() == State.IDLE) {
            changeState(State.FINDING);
            // If find returns false, the result is null.
            if (ClusterManager.getInstance().find(faceFv)) {
                // The wait result is only logged; the stored result is returned even if the 100 ms
                // wait timed out, and it may then be null.
                AILog.d(TAG, "findWaiter=" + mNNClusterCallbacks.findWaiter());
                result = mNNClusterCallbacks.getClusterResult();
            }
            // Always returns to IDLE, whatever find returned.
            changeState(State.IDLE);
        }
        return result;
    }

    /**
     * clusterDBのパスを返す.<br>
     *
     * @param context アプリのコンテキスト
     * @return clusterDBのパス
     */
    public String getClusterDBPath(Context context) {
        // Example: a files folder of /data/x/files gives /data/x/files/cluster.state.bin;
        // initialize builds mClusterDBPath the same way.
        return context.getFilesDir().getPath()
                + "/" + CLUSTER_DB_NAME;
    }

    /**
     * 全登録枚数を取得.<br>
     *
     * @return 全登録枚数
     */
    public int getTotalCount() {
        return ClusterManager.getInstance().getTotalCount();
    }

    /**
     * エンジンの初期化.<br>
     *
     * @return 初期化成否
     */
    @Override
    public boolean initEngine() {
        // File path未初期化の異常の場合
        if (null == mClusterDBPath) {
            // mClusterDBPath is set only by initialize or initializeSync, so calling initEngine
            // before either of them returns false here.
            return false;
        }
        CountDownLatch initCountDownLatch = new CountDownLatch(1);
        EngineFactory.createCaptureConfig(DISTANCE_THRESH,
                MIN_CLUSTER_SIZE, VECTOR_CAPACITY);
        // Each initEngine call makes a new callbacks object with a fresh init latch, replacing any
        // earlier one.
        mNNClusterCallbacks = new NNClusterCallbacks(mContext,
                initCountDownLatch, mClusterListener, mClusterDBPath, mCallerApp);
        // エンジン初期化呼び出し
        if (ClusterManager.getInstance().init(mApp, mContext, mNNClusterCallbacks)) {
            // Blocks for up to 3000 ms until the latch is released, either when loading finishes
            // or when the database file is missing.
            boolean ret = mNNClusterCallbacks.initWaiter();
            AILog.d(TAG, "initWaiter=" + ret);
            return ret;
        }
        AILog.w(TAG, "initEngine() failed.");
        return false;
    }

    /**
     * 初期化.<br>
     *
     * @param app アプリケーション.
     * @param context アプリのコンテキスト.
     * @param caller CAMERA or OTHER
     * @return 初期化成功
     */
    public boolean initialize(Application app, Context context, CallerApp caller) {
        AILog.d(TAG, "initialized() state=" + getState() + " engine=" +
                mNNClusterCallbacks + " caller=" + caller);
        mApp = app;
        mClusterDBPath = context.getFilesDir().getPath() + "/" + CLUSTER_DB_NAME;
        mCallerApp = caller;
        return super.initialize(context);
    }

    /**
     * 初期化.<br>
     *
     * @param app アプリケーション.
     * @param context アプリのコンテキスト.
     * @param caller CAMERA or OTHER
     * @return 初期化成功
     */
    public boolean initializeSync(Application app, Context context, CallerApp caller) {
        AILog.d(TAG, "initializedSync() state=" + getState() + " engine=" +
                mNNClusterCallbacks + " caller=" + caller);
        mApp = app;
        mContext = context;
        mClusterDBPath = context.getFilesDir().getPath() + "/" + CLUSTER_DB_NAME;
        mCallerApp = caller;
        // Starts the engine on the calling thread, going from INITIALIZING to IDLE on success or
        // back to INIT on failure.
        changeState(State.INITIALIZING);
        boolean ret = initEngine();
        changeState(ret ? State.IDLE : State.INIT);
        return ret;
    }

    /**
     * 未使用時にリソース等をリリースさせるためエンジンの開放機能を呼ぶ.<br>
     *
     * @return リリース成否
     */
    @Override
    public boolean releaseEngine() {
        return ClusterManager.getInstance().close();
    }

    /**
     * リソース等を開放する.<br>
     *
     * @return リリース成否
     */
    public boolean releaseSync() {
        changeState(State.RELEASING);
        boolean ret = releaseEngine();
        if (!ret) {
            AILog.w(TAG, "releaseSync() failed.");
        }
        // Ends in INIT even if close failed.
        changeState(State.INIT);
        return ret;
    }

    /**
     * 保存されている顔データを更新.<br>
     *
     * @param detectedFaces 顔認識されたデータ
     * @return 更新成否
     */
    public synchronized boolean update(List<FaceVector> detectedFaces) {
        AILog.d(TAG, "update() state=" + getState() + " engine=" + mNNClusterCallbacks);
        // Empty input, a controller that is not IDLE, or an engine state outside the four listed
        // below returns false without pushing.
        if (detectedFaces.size() == 0) {
            return false;
        }
        if (getState() != State.IDLE) {
            return false;
        }
        // クラスタリングエンジンが更新を受け付けられる状態でない場合失敗
        ResultStatus cState = mNNClusterCallbacks.getState();
        // Example: after an update the engine's last state is ST_SAVE_FINISH, which is not in this
        // list, so a following update returns false until another accepted state is reported.
        if (cState != ResultStatus.ST_INIT_FINISH && cState != ResultStatus.ST_LOAD_FINISH
                && cState != ResultStatus.ST_PUSH_FINISH && cState != ResultStatus.ST_FIND_FINISH) {
            return false;
        }

        changeState(State.UPDATING);
        // push starts the push, update, save chain; updateWaiter waits up to 1000 ms for the save
        // to finish. The save may finish before push returns, so the latch is made first.
        mNNClusterCallbacks.prepareUpdateWaiter();
        if (ClusterManager.getInstance().push(detectedFaces)) {
            // Returns true only if ST_SAVE_FINISH arrived within 1000 ms; either way the
            // controller goes back to IDLE.
            boolean ret = mNNClusterCallbacks.updateWaiter();
            AILog.d(TAG, "updateWaiter=" + ret);
            changeState(State.IDLE);
            return ret;
        }

        // A rejected push also returns the controller to IDLE and reports failure.
        changeState(State.IDLE);
        return false;
    }

    /** Callerアプリ選択 */
    public enum CallerApp {
        /** Camera */
        CAMERA,
        /** その他アプリ */
        OTHER
    }
}
