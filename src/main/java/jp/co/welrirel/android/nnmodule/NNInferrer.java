package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;

/**
 * <pre>
 * 推論処理を行うクラスです。NNModuleフレームワークの子クラスは
 * 当基底クラスを継承します。
 * ライフサイクルは以下の通りです。
 * 1. コンストラクター
 * 2. init()
 * 3. 各推論処理関数
 * 4. close()
 * </pre>
 *
 */

public abstract class NNInferrer {
    private static String TAG = "NNInferrer";

    /** クラスの内部状態 */
    public enum STATE {
        /** 未準備 */
        S_NOTREADY,
        /** 実行中（初期化処理） */
        S_INITIALIZING,
        /** 準備完了（実行待ち） */
        S_READY,
        /** 実行中 */
        S_COMPUTING,
        /** 実行不可能（回復不可能） */
        S_FATAL,
    }

    /* NNModuleのタイプ */
    public enum INFERRER_TYPE {
        /** 物体検出モジュール */
        T_OBJECTDETECTOR,
        /** フレームスコアモジュール */
        T_FRAMESCORE,
        /** 画像分類モジュール */
        T_IMAGECLASSIFIER,
        T_CVF,
        T_PIX2PIX,
        /** 顔解析モジュール */
        T_FACEANALYSIS
    }

    /** 内部状態 */
    protected STATE state;
    /**
     * null until setStateNotifier is called, and null means no notifications.
     */
    private StateNotifier stateNotifier;

    /** 前処理にかかった時間。エンジン側で測定して設定する*/
    protected long msPreprocess;

    /** 実処理にかかった時間  */
    protected long msExec;

    /** initにかかった時間  */
    protected long msInit;

    /** 推論にかかった時間 */
    protected long msInfer;

    /** トータル処理時間 */
    protected long msTotalProcess;

    /** 処理要求してから強制タイムアウトするまでの時間 */
    protected long msTimeout;

    NNInferrer() {
        state = STATE.S_NOTREADY;
        stateNotifier = null;
        // The base class only stores the timeout and never enforces it.
        msTimeout = 5000;       // default 5秒
        // The notifier is still null here, so construction notifies nobody.
        changeState( STATE.S_NOTREADY );
    }

    /**
     * S_READY on success, S_FATAL on failure, under the instance monitor.
     */
    private void startFinished(boolean result) {
        synchronized (this) {
            changeState( result ? NNInferrer.STATE.S_READY : STATE.S_FATAL );
        }
    }

    /**
     * The listener runs synchronously on the caller's thread, in some paths while holding this
     * object's monitor.
     */
    protected void changeState( STATE newState ) {
        state = newState;

        if(stateNotifier != null) {
            stateNotifier.onStateChanged(state);
        }
    }

    /**
     * <pre>
     * 推論処理を終了し、内部バッファ等を開放します。
     * アプリケーションから一度だけ呼び出してください。
     * </pre>
     * @return 成功：true、失敗：false（ステートが不適切）
     */
    public boolean close() {

        // 現在のステート別処理を実行
        STATE oldState = state;
        // A wrong state still moves to S_NOTREADY and notifies, but skips closeImpl.
        if(oldState != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "close() : invalid state : " + state );
            changeState(STATE.S_NOTREADY);
            return false;
        }
        else {
            // Set before closeImpl, so the state is S_NOTREADY whatever closeImpl returns.
            changeState(STATE.S_NOTREADY);
        }

        return closeImpl();
    }

    /**
     * <pre>
     * 推論処理を終了します。
     * （子クラスに独自拡張する場合）子クラスはこのメソッドを通して
     * 必要なデータをすべて開放するようにしてください。
     * </pre>
     * @return 成功：true、失敗：false
     */
    public abstract boolean closeImpl();

    /**
     * <pre>
     * 強制的にclose処理を実行します。
     * 何らかの理由で中途半端な状態でライフサイクルが中断された場合に
     * 呼ぶ事を想定しています。
     * </pre>
     * @return 成功：true、失敗：false
     */
    public boolean forceClose() {
        // Skips the state check and always runs closeImpl, so it can leave S_FATAL or S_COMPUTING.
        Logger.e(TAG, "forceClose() : current state : " + state );
        changeState(STATE.S_NOTREADY);
        return closeImpl();
    }

    /**
     * <pre>
     * 推論モジュールのタイプを取得します。
     * </pre>
     * @return 推論モジュールのタイプ
     */
    public abstract INFERRER_TYPE getInferrerType();

    /**
     * <pre>
     * 前回の推論実行時の処理時間を得ます。
     * </pre>
     * @return 前回の推論実行時の処理時間ミリ秒
     */
    public long getMsExec() {
        return msExec;
    }

    /**
     * <pre>
     * 前回の推論実行時の推論にかかった時間を得ます。
     * </pre>
     * @return 前回の推論実行時の推論にかかった時間ミリ秒
     */
    public long getMsInfer() {
        return msInfer;
    }

    /**
     * <pre>
     * initにかかった時間を得ます。
     * </pre>
     * @return initにかかった時間ミリ秒
     */
    public long getMsInit() {
        return msInit;
    }

    /**
     * <pre>
     * 前回の推論実行時の前処理にかかった時間を得ます。
     * </pre>
     * @return 前回の推論実行時の前処理にかかった時間ミリ秒
     */
    public long getMsPreprocess() {
        return msPreprocess;
    }

    /**
     * <pre>
     * 前回の推論実行時のトータル処理時間を得ます。
     * </pre>
     * @return 前回の推論実行時のトータル処理時間ミリ秒
     */
    public long getMsTotalProcess() {
        return msTotalProcess;
    }

    /**
     * <pre>
     * タイムアウト時間を得ます。
     * </pre>
     * @return 処理要求してから強制タイムアウトするまでの時間ミリ秒
     */
    public long getMsTimeout() {
        return msTimeout;
    }

    /**
     * <pre>
     * バージョン情報を取得します。
     * （子クラスに独自拡張する場合）子クラスはこのメソッドを実装して
     * 適切なバージョン情報を返すようにしてください。
     * </pre>
     * @return バージョン情報
     */
    public abstract String getVersion();


    /**
     * <pre>
     * 推論処理を開始します。
     * アプリケーションから一度だけ呼び出してください。
     * </pre>
     * @param application アプリケーションのコンテキスト。
     * @param baseContext アプリケーションのベースコンテキスト。
     *                        推論モデル等、モジュールを実行するために必要な各種の依存ファイルを
     *                        別アプリから参照する際にベースになるコンテキストです。
     * @return 成功：true、失敗：false（ステートが不適切）
     */
    public boolean init(Application application, Context baseContext) {
        // 現在のステートにより処理を変更する
        STATE oldState = state;
        // Only S_NOTREADY may init. A rejected call still resets to S_NOTREADY, so a second init()
        // is accepted.
        if(oldState != STATE.S_NOTREADY) {
            // ステートが不適切
            Logger.e(TAG, "init() : invalid state : " + state);
            changeState(STATE.S_NOTREADY);
            return false;
        }
        synchronized (this) {
            // Listeners see S_INITIALIZING before initImpl starts.
            changeState(STATE.S_INITIALIZING);
        }
        boolean result = initImpl(application, baseContext );
        startFinished(result);
        return result;
    }

    /**
     * <pre>
     * 推論処理を開始します。
     * （子クラスに独自拡張する場合）子クラスはこのメソッドを通して
     * 画像処理に必要なオブジェクト、配列等を生成するようにしてください。
     * </pre>
     * @param application アプリケーションのコンテキスト。
     * @param baseContext アプリケーションのベースコンテキスト。
     * @return 成功：true、失敗：false
     */
    protected abstract boolean initImpl(Application application, Context baseContext );

    /**
     * 前処理の時間をセットします。
     * @see NNInferrer#getMsPreprocess()
     * @param msPreprocess 前処理時間をミリ秒で指定します。
     */
    public void setMsPreprocess( long msPreprocess ) {
        this.msPreprocess = msPreprocess;
    }

    /**
     * タイムアウト時間をセットします。
     * @see NNInferrer#getMsTimeout()
     * @param msTimeout タイムアウト時間をミリ秒で指定します。
     */
    public void setMsTimeout( long msTimeout ) {
        // No range check. Zero or negative values are stored as given.
        this.msTimeout = msTimeout;
    }

    /**
     * トータル処理時間をセットします。
     * @see NNInferrer#getMsTotalProcess()
     * @param msTotalProcess トータル処理時間ミリ秒
     */
    public void setMsTotalProcess( long msTotalProcess ) {
        this.msTotalProcess = msTotalProcess;
    }

    /**
     * ステートの変化を通知するリスナーを設定します。
     * @see NNInferrer.STATE
     * @param stateNotifier ステートを通知するメソッドが定義されたインターフェース。
     */
    public void setStateNotifier(StateNotifier stateNotifier) {
        // Passing null turns notifications off.
        this.stateNotifier = stateNotifier;
    }

    // ステートの変化を通知するインターフェイス
    interface StateNotifier {
        void onStateChanged(STATE state);
    }
}
