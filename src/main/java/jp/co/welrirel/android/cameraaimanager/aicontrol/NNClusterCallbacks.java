/*
 * Turns the clustering engine's state and find results into blocking waits, database file handling
 * and listener notifications. The engine reports through OnClusterResult. State results go to
 * onClusterStateChanged. After init, that method either loads the database file directly for the
 * camera caller, or asks another app for the file by broadcast and loads what DBReceiver gets
 * back. A finished push triggers an update, a finished update triggers a save to the database
 * path, and a finished save releases the update latch, copies the file into a shared folder and
 * tells the listeners. Callers block on initWaiter, updateWaiter and findWaiter, which wait on
 * latches counted down by these states.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl.CallerApp;
import jp.co.welrirel.android.cameraaimanager.file.FileUtil;
import jp.co.welrirel.android.nnengine.ClusterManager;
import jp.co.welrirel.android.nnengine.ClusterResult;
import jp.co.welrirel.android.nnengine.ClusterResult.ResultListener;
import jp.co.welrirel.android.nnengine.ClusterResult.ResultStatus;

/**
 * NNClusterインタフェース操作用クラス.
 *
 */
public class NNClusterCallbacks implements ResultListener {

    private static final String TAG = NNClusterCallbacks.class.getSimpleName();

    private Context mContext;

    /**
     * Counted down when loading finishes or when the database file cannot be opened. It is
     * supplied by the constructor so the creator can wait on it through initWaiter.
     */
    private CountDownLatch mInitCountDownLatch;
    /**
     * Replaced by prepareUpdateWaiter before each push and counted down at ST_SAVE_FINISH; null
     * until the first prepare.
     */
    private CountDownLatch mUpdateCountDownLatch;
    /**
     * Created anew by each findWaiter call and counted down at ST_FIND_FINISH.
     */
    private CountDownLatch mFindCountDownLatch;

    /**
     * Last status reported with RT_STATE; null until the first one arrives, which toString then
     * reports as "null".
     */
    private ResultStatus mClusterState;
    /**
     * Set by RT_FIND results and cleared at ST_FIND_START, so it holds only a result that arrived
     * after the latest find started.
     */
    private ClusterResult mClusterResult;
    private CallerApp mCallerApp;
    private List<IClusterListener> mClusterListener;
    public String mClusterDBPath;

    /**
     * Opened when a load begins, from the file or from a content URI, and closed at
     * ST_LOAD_FINISH, at ST_FATAL or on a failed load.
     */
    private InputStream mInputStream;
    /**
     * Opened at ST_UPDATE_FINISH for the save and closed at ST_SAVE_FINISH or ST_FATAL.
     */
    private OutputStream mOutputStream;

    /**
     * Start time in ms of the current init, push or find, used for the elapsed time logged at the
     * matching finish state; the push time runs from push start to save finish.
     */
    private long mProcStartTime = 0;
    /**
     * Set when the first load finishes and never cleared.
     */
    private boolean mIsLoaded = false;

    /** DB限定：テストアプリからDB同期<br> */
    public static final boolean DB_FROM_TEST_APP =
            SystemProperties.getBoolean("cameraai.debug.db_from_TestApp", false) && DeviceInfo.isDebug();

    /** DB同期アクション */
    private static final String ACTION_REQUEST_CLUSTER_DB_PERMISSION =
            "jp.co.welrirel.android.cameraaimanager.REQUEST_CLUSTER_DB_PERMISSION";
    /**
     * Action of the reply broadcast; the receiver listens for it non-exported, and the callback
     * PendingIntent carries it, limited to this app's package.
     */
    private static final String ACTION_RESULT_CLUSTER_DB_PERMISSION =
            "jp.co.welrirel.android.cameraaimanager.RESULT_CLUSTER_DB_PERMISSION";
    /** DBReceiver */
    private DBReceiver mDBReceiver = null;

    /** db転送用ファイルフォルダ名.<br> */
    public static final String FILEPROVIDER_DIR = "dbcopy";

    /**
     * コンストラクタ.<br>
     *
     * @param context アプリのコンテキスト
     * @param initCountDownLatch initWaiter用のCountDownLatch
     * @param listener clustering状態変化時通知用のリスナ
     * @param clusterDBPath cluster.state.binのフルパス
     * @param caller CAMERAまたはOTHER
     */
    NNClusterCallbacks(Context context, CountDownLatch initCountDownLatch,
            List<IClusterListener> listener, String clusterDBPath, CallerApp caller) {
        // The listener list is kept by reference, so later changes to it are seen each time
        // listeners are notified.
        mContext = context;
        mInitCountDownLatch = initCountDownLatch;
        mClusterListener = listener;
        mClusterDBPath = clusterDBPath;
        mCallerApp = caller;
    }

    /**
     * 各種ストリームを閉じる.<br>
     *
     * @param closeable ストリーム
     */
    private void closeStream(Closeable closeable) {
        // Null is skipped and close failures are only logged, so this can be called on streams
        // that were never opened or are already closed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                AILog.e(TAG, "closeStream()", e);
            }
        }
    }

    /**
     * db転送用にdbファイルをコピーする.<br>
     */
    private void copyDB() {
        // Copies the database to files/dbcopy/cluster.state.bin; a folder that cannot be created
        // ends the copy silently, and copy errors are logged, not thrown.
        AILog.d(TAG, "copyDB() start");
        try {
            // db転送用フォルダを作成
            File dir = new File(mContext.getFilesDir(), FILEPROVIDER_DIR);
            if (!dir.exists() && !dir.mkdir()) {
                return;
            }
            // コピー先のclusterDBファイル
            File to = new File(dir, "cluster.state.bin");

            // The source path comes from the controller singleton, built from this context's files
            // folder plus the same file name that mClusterDBPath uses.
            File from = new File(NNClusterControl.getInstance().getClusterDBPath(mContext));
            // clusterDBファイルをdb転送用フォルダにコピー
            try {
                FileUtil.copyFile(from, to);
            } catch (Exception e) {
                AILog.w(TAG, "copyFile() to:" + to.getAbsolutePath(), e);
            }
        } catch (Exception e) {
            AILog.w(TAG, "copyDB()", e);
        }
        AILog.d(TAG, "copyDB() end");
    }

    /**
     * クラスタリング状態がSAVEDに変化したときに呼び出されます.<br>
     */
    private void onClusterSaved() {
        // The copy is made before onUpdated is sent, so listeners can use the fresh copy.
        copyDB();
        // Each listener's exception is caught and logged so one failing listener does not stop the
        // rest.
        for (IClusterListener listener : mClusterListener) {
            try {
                listener.onUpdated();
            } catch (Exception e) {
                AILog.w(TAG, "onClusterSaved() listener=" + listener + " :", e);
            }
        }
    }

    /**
     * クラスタリング状態が変化したときに呼び出されます.<br>
     *
     * @param result クラスタリング処理結果
     */
    private void onClusterStateChanged(ClusterResult result) {
        AILog.i(TAG, "onClusterStateChanged() state:" + result.status);
        // The previous state is kept so that ST_FATAL can tell whether the failure came during a
        // load.
        ResultStatus previousClusterState = mClusterState;
        mClusterState = result.status;
        switch (mClusterState) {

            case ST_INIT_START:
                AILog.d(TAG, "init start");
                mProcStartTime = System.currentTimeMillis();
                break;
            case ST_INIT_FINISH:
                AILog.d(TAG, "init finish");
                try {
                    // CAMERAの場合はclusterDBファイルから直接load処理を行う
                    if (mCallerApp == CallerApp.CAMERA) {
                        // The stream is closed later, at ST_LOAD_FINISH or ST_FATAL, because the
                        // end of the load is reported through those states.
                        mInputStream = new FileInputStream(mClusterDBPath);
                        if (!ClusterManager.getInstance().load(mInputStream)) {
                            AILog.e(TAG, "NNEngineCluster.load() failed.");
                            closeStream(mInputStream);
                            return;
                        }
                    } else {
                        // それ以外はDBを要求し、onReceive(context, Intent)でload処理を行う
                        requestPermission();
                    }
                } catch (Exception e) {
                    // A missing file or any other error ends init here. The latch is released, so
                    // initWaiter returns true without a load, and mIsLoaded stays false.
                    AILog.w(TAG, "state file not found.");
                    mInitCountDownLatch.countDown();
                    closeStream(mInputStream);
                    return;
                }
                break;

            case ST_LOAD_START:
                AILog.d(TAG, "load start");
                break;
            case ST_LOAD_FINISH:
                AILog.d(TAG, "load finish : init, load time=" + (System.currentTimeMillis() - mProcStartTime));
                mIsLoaded = true;
                // For the other caller the reply receiver is no longer needed once loading has
                // finished, so it is unregistered here.
                if (mCallerApp == CallerApp.OTHER && mDBReceiver != null) {
                    mDBReceiver.finish();
                }
                // Closes the stream opened either by the camera path or by DBReceiver.
                closeStream(mInputStream);
                // Releasing the init latch makes initWaiter return true.
                mInitCountDownLatch.countDown();
                break;
            case ST_PUSH_START:
                AILog.d(TAG, "push start");
                mProcStartTime = System.currentTimeMillis();
                break;
            case ST_PUSH_FINISH:
                AILog.d(TAG, "push finish");
                // Each finished push starts an update, whose finish starts a save, so one push
                // runs the whole push, update and save chain.
                ClusterManager.getInstance().update();
                break;
            case ST_UPDATE_START:
                AILog.d(TAG, "update start");
                break;
            case ST_UPDATE_FINISH:
                AILog.d(TAG, "update finish");
                try {
                    // The parent folder is created first. The save overwrites the file at
                    // mClusterDBPath, and the stream stays open until ST_SAVE_FINISH.
                    File tempFile = new File(mClusterDBPath);
                    tempFile.getParentFile().mkdirs();
                    mOutputStream = new FileOutputStream(tempFile);
                    ClusterManager.getInstance().save(mOutputStream);
                } catch (Exception e) {
                    AILog.e(TAG, "File Handling Error ", e);
                }
                break;
            case ST_SAVE_START:
                AILog.d(TAG, "save start");
                break;
            case ST_SAVE_FINISH:
                AILog.d(TAG, "save finish : push, update, save time=" +
                        (System.currentTimeMillis() - mProcStartTime));
                closeStream(mOutputStream);
                if (mUpdateCountDownLatch != null) {
                    // Null until the first update has prepared it.
                    mUpdateCountDownLatch.countDown();
                }
                onClusterSaved();
                break;
            case ST_FIND_START:
                Log.d(TAG, "find start");
                mProcStartTime = System.currentTimeMillis();
                // Clears the previous result so that a find with no RT_FIND result yields null.
                mClusterResult = null;
                break;
            case ST_FIND_FINISH:
                Log.d(TAG, "find finish : find time=" + (System.currentTimeMillis() - mProcStartTime));
                // Null when no findWaiter call has made a latch yet.
                if (mFindCountDownLatch != null) {
                    mFindCountDownLatch.countDown();
                }
                break;
            case ST_FATAL:
                AILog.e(TAG, "state fatal. previousState=" + previousClusterState);
                closeStream(mInputStream);
                closeStream(mOutputStream);
                if (mDBReceiver != null) {
                    mDBReceiver.finish();
                }
                // ロード失敗する不正なデータがある場合は削除
                if (previousClusterState == ResultStatus.ST_LOAD_START) {
                    try {
                        new File(mClusterDBPath).delete();
                        AILog.e(TAG, "remove cluster data.");
                    } catch (Exception e) {
                        AILog.e(TAG, "remove cluster data failed.", e);
                    }
                }
                // Listeners are told only after the streams are closed and the receiver is
                // unregistered.
                onFatalError();
                break;
            default:
                AILog.e(TAG, "invalid state type");
                break;
        }
    }

    /**
     * クラスタリング状態がFATALに変化したときに呼び出されます.<br>
     */
    private void onFatalError() {
        AILog.d(TAG, "onFatalError()");
        for (IClusterListener listener : mClusterListener) {
            try {
                listener.onFatalError();
            } catch (Exception e) {
                AILog.w(TAG, "onFatalError() listener=" + listener + " :", e);
            }
        }
    }

    /**
     * 権限取得（同期済のclusterDBファイルを受け取る）.
     */
    private void requestPermission() {
        AILog.w(TAG,"requestPermission() start");
        // Only one request is outstanding at a time: while a receiver is registered, further calls
        // do nothing until finish clears it.
        if (mDBReceiver != null) {
            // Receiverオブジェクトが生きている状態でのDB要求は行わない
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESULT_CLUSTER_DB_PERMISSION);
        mDBReceiver = new DBReceiver();
        // The receiver is not exported, so the reply can arrive only through the PendingIntent
        // made below by this app.
        mContext.registerReceiver(mDBReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // 権限所持アプリにDBを要求する
        Intent intentRequest = new Intent(ACTION_REQUEST_CLUSTER_DB_PERMISSION);
        Intent intentCallback = new Intent(ACTION_RESULT_CLUSTER_DB_PERMISSION);
        intentCallback.setPackage(mContext.getPackageName());
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier callback. FLAG_MUTABLE lets
        // the answering app add the "output" URI extra that DBReceiver reads.
        PendingIntent pendingIntentCallback = PendingIntent.getBroadcast(
                mContext.getApplicationContext(), 0, intentCallback,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        intentRequest.putExtra(NNClusterControl.KEY_CLUSTER_DB, pendingIntentCallback);
        // The request is sent explicitly to the receiver class in the package chosen by
        // getDBProviderPackage, which isFromDBProvider also checks the reply against.
        intentRequest.setClassName(
                getDBProviderPackage(),
                "jp.co.welrirel.android.cameraaimanager.clustering.DBRequestReceiver");
        mContext.sendBroadcast(intentRequest);
    }

    /**
     * DB要求先のパッケージ名を返す.<br>
     *
     * @return DB要求先のパッケージ名
     */
    private static String getDBProviderPackage() {
        // The test app is chosen only when the system property is set and the build is a debug
        // build.
        return DB_FROM_TEST_APP ? "jp.co.welrirel.android.cameraai" : "jp.co.welrirel.android.camera";
    }

    @Override
    public void OnClusterResult(ClusterResult result) {
        // State results drive the state machine; find results are only stored for
        // getClusterResult.
        switch (result.resultType) {
            case RT_STATE:
                onClusterStateChanged(result);
                break;
            case RT_FIND:
                AILog.d(TAG, "RT_FIND");
                mClusterResult = result;
                break;
            default:
                AILog.e(TAG, "invalid result type" + result.resultType);
                break;
        }
    }

    /**
     * find()呼び出し後、find処理が完了するまで待機する.<br>
     *
     * @return true:完了した false:タイムアウトした もしくはエラー
     */
    public boolean findWaiter() {
        boolean ret = false;
        try {
            // A new latch is made on each call and waited on for at most 100 ms; a timeout gives
            // false, and an interrupt is logged and also gives false.
            mFindCountDownLatch = new CountDownLatch(1);
            ret = mFindCountDownLatch.await(100, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AILog.w(TAG, "CountDownLatch.await()", e);
        }
        return ret;
    }

    /**
     * Clustering結果を保持するオブジェクトを返します.<br>
     *
     * @return Clustering結果を保持するオブジェクト
     */
    public ClusterResult getClusterResult() {
        // Null when no RT_FIND result has arrived since the latest ST_FIND_START.
        return mClusterResult;
    }

    /**
     * クラスタリング状態を取得.<br>
     * @return クラスタリング状態
     */
    public ResultStatus getState() {
        return mClusterState;
    }

    /**
     * Clustering初期化完了を待機する.<br>
     *
     * @return true:初期化完了 false:初期化失敗, エラーまたはタイムアウト
     */
    public boolean initWaiter() {
        boolean isOK = false;
        try {
            // Waits at most 3000 ms. It is true once the latch is counted down, which happens both
            // after a load finishes and when the database file cannot be opened.
            isOK = mInitCountDownLatch.await(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AILog.w(TAG, "CountDownLatch.await()", e);
        }
        return isOK;
    }

    /**
     * DB読み込みが完了しているかを返す.<br>
     *
     * @return false:DB読み込み未完了 true:DB読み込み完了
     */
    public boolean isLoaded() {
        AILog.d(TAG, "isLoaded=" + mIsLoaded);
        return mIsLoaded;
    }

    @Override
    public String toString() {
        String msg = "";
        if (null == mClusterState) {
            msg = "null";
        } else {
            msg = mClusterState.toString();
        }
        return msg;
    }

    /**
     * Makes the latch that updateWaiter waits on. It is called before push(), as the save that
     * push() starts may finish before push() returns.
     */
    public void prepareUpdateWaiter() {
        // Replaces any earlier latch, so each push gets a fresh count of one.
        mUpdateCountDownLatch = new CountDownLatch(1);
    }

    /**
     * push()後、DBの保存が完了するまで待機する.<br>
     *
     * @return true:完了した false:タイムアウトした もしくはエラー
     */
    public boolean updateWaiter() {
        boolean ret = false;
        try {
            // Waits at most 1000 ms for ST_SAVE_FINISH. Without an earlier prepareUpdateWaiter the
            // latch is null, and the exception that follows is caught and gives false.
            ret = mUpdateCountDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AILog.w(TAG, "CountDownLatch.await()", e);
        }
        return ret;
    }

    /**
     * DB同期要求処理.
     */
    private class DBReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AILog.d(TAG, "onReceive() intent=" + intent);
            // The reply must carry a content URI in the "output" extra, served by a provider in
            // the expected package; anything else counts as a failed sync.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Uri dstFileUri = extras.getParcelable("output");
                if (dstFileUri != null && isFromDBProvider(context, dstFileUri)) {
                    try {
                        mInputStream = context.getContentResolver().openInputStream(dstFileUri);
                        // When the load starts, the stream stays open; ST_LOAD_FINISH later closes
                        // it and unregisters this receiver.
                        if (ClusterManager.getInstance().load(mInputStream)) {
                            return;
                        }
                        AILog.e(TAG, "NNEngineCluster.load() is fail.");
                    } catch (Exception e) {
                        AILog.w(TAG, "onReceive()" + e);
                    }
                }
            }
            // ここに来る場合はDB同期に失敗している
            closeStream(mInputStream);
            // On failure the stream is closed and the receiver unregistered, so a later init can
            // send a new request.
            finish();
        }
        private boolean isFromDBProvider(Context context, Uri uri) {
            // Only content URIs with an authority pass. The authority is resolved to its provider,
            // which must belong to the package the request was sent to.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null) {
                return false;
            }
            ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return info != null && getDBProviderPackage().equals(info.packageName);
        }
        private void finish() {
            // The null check makes repeated calls harmless, for example ST_LOAD_FINISH or ST_FATAL
            // after this receiver has already finished.
            if (mDBReceiver != null) {
                mContext.unregisterReceiver(mDBReceiver);
                mDBReceiver = null;
            }
        }
    }
}
