package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <pre>
 * ベクトルデータの登録・マッチングを行うクラスです。
 * ライフサイクルは以下の通りです。
 * 1. コンストラクター
 * 2. init()
 * 3. clear()
 * 4. push()
 * 5. update()
 * 6. find()
 * 7. close()
 * </pre>
 *
 */
public abstract class NNCluster {
    private static String TAG = "NNCluster";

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

    /**
     * <pre>
     * マッチングの結果を格納するクラスです。
     * </pre>
     */
    public static class Result {
        /** IDが見つからなかった時に使用される値 */
        public static int ID_NOT_FOUND = -1;

        /** 登録ID */
        public int id;
        /** ベクトル距離 */
        public float distance;
        /** 登録数 */
        public int count;

        /**
         * The default means no match: distance 1.0 and count 0.
         */
        public Result() {
            id = ID_NOT_FOUND;
            distance = 1.0f;
            count = 0;
        }
    }

    /** 内部状態 */
    protected STATE state;
    /** ベクトルバージョン */
    protected String clusterVersion;

    /** 処理が中断されたことを示すフラグ。処理側ではこのフラグをチェックすることで、中断の要請があったことを検知可能 */
    protected volatile boolean flagInterrupted;

    NNCluster() {
        state = STATE.S_NOTREADY;
        clusterVersion = null;
        flagInterrupted = false;
    }

    /**
     * <pre>
     * 登録データ情報をクリアします。
     * </pre>
     * @return 成功：true、失敗：false（FATALエラー状態）
     */
    public boolean clear() {
        // Runs from any state, including S_FATAL and S_NOTREADY, so a successful clear moves
        // straight to S_READY.
        synchronized (this) {
            clusterVersion = null;
            state = STATE.S_COMPUTING;
        }
        boolean result = clearImpl();
        synchronized (this) {
            // A failed clearImpl leaves the cluster in S_FATAL.
            state = result ? STATE.S_READY : STATE.S_FATAL;
        }
        return result;
    }

    /**
     * <pre>
     * 登録データ情報をクリアします。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @return 成功：true、失敗：false（FATALエラー状態）
     */
    protected abstract boolean clearImpl();

    /**
     * <pre>
     * インスタンスの利用を終了します。
     * </pre>
     * @return 成功：true、失敗：false（ステートが不適切）
     */
    public boolean close() {

        // 現在のステート別処理を実行
        STATE oldState = state;
        // A wrong state still resets to S_NOTREADY without calling closeImpl, so a later init() is
        // accepted.
        if(oldState != STATE.S_READY) {
            Logger.e(TAG , "close() : invalid state : " + oldState );
            state = STATE.S_NOTREADY;
            return false;
        }
        else {
            // Set before closeImpl, so the state is S_NOTREADY whatever closeImpl returns.
            state = STATE.S_NOTREADY;
        }

        return closeImpl();
    }

    /**
     * <pre>
     * インスタンスの利用を終了します。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @return 成功：true、失敗：false
     */
    protected abstract boolean closeImpl();

    /**
     * <pre>
     * ベクトルデータの最近傍検索およびマッチングを行います。
     * </pre>
     * @param vector 検索するベクトルデータ
     * @return 最近傍IDおよびベクトル距離を含む結果。ステートが不適切な場合はnull
     */
    public Result find( FaceAnalysis.Vector vector ) {
        // Returns null in the wrong state, so callers must check for null.
        if(state != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "clear() : invalid state : " + state );
            return null;
        }
        synchronized (this) {
            // S_COMPUTING makes other calls during findImpl fail their S_READY check.
            state = STATE.S_COMPUTING;
        }
        Result result = findImpl( vector );
        synchronized (this) {
            // Returns to S_READY whatever findImpl returned.
            state = STATE.S_READY;
        }
        return result;
    }

    /**
     * <pre>
     * ベクトルデータの最近傍検索およびマッチングを行います。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @param vector 検索するベクトルデータ
     * @return 最近傍IDおよびベクトル距離を含む結果
     */
    protected abstract Result findImpl( FaceAnalysis.Vector vector );

    /**
     * <pre>
     * 強制的にclose処理を実行します。
     * 何らかの理由で中途半端な状態でライフサイクルが中断された場合に
     * 呼ぶ事を想定しています。
     * </pre>
     * @return 成功：true、失敗：false
     */
    public boolean forceClose() {
        // Ignores the state check and always runs closeImpl, so it is the exit from S_FATAL or
        // S_COMPUTING.
        Logger.e(TAG, "forceClose() : current state : " + state );
        state = STATE.S_NOTREADY;
        return closeImpl();
    }

    /**
     * <pre>
     * 登録済みのデータ数を返します。
     * </pre>
     * @return 保持するベクトルの登録数。ステートが不適切な場合は0
     */
    public int getTotalCount() {
        if(state != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "getTotalCount() : invalid state : " + state );
            // Returns 0 in the wrong state, the same as an empty cluster.
            return 0;
        }
        synchronized (this) {
            state = STATE.S_COMPUTING;
        }
        int count = getTotalCountImpl();
        synchronized (this) {
            state = STATE.S_READY;
        }
        return count;
    }

    /**
     * <pre>
     * ベクトルクラスタ内のベクトルデータ数を返します。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @return ベクトルデータ数
     */
    protected abstract int getTotalCountImpl();

    /**
     * <pre>
     * ベクトルクラスタのバージョンを取得します。
     * </pre>
     * @return clusterVersion ベクトルクラスタのバージョン。
     */
    public String getVersion() {
        synchronized (this) {
            return clusterVersion;
        }
    }

    /**
     * <pre>
     * ベクトルクラスタを初期化します。
     * </pre>
     * @param application アプリケーションのコンテキスト。
     * @param baseContext アプリケーションのベースコンテキスト。
     *                        アセットファイルやバージョンファイルを別アプリから参照する際にベースとなる
     *                        コンテキストです。
     * @return 成功：true、失敗：false
     */
    public boolean init(Application application, Context baseContext) {

        // 現在のステート別処理を実行
        STATE oldState = state;
        // Only S_NOTREADY may init. A rejected call still resets to S_NOTREADY, so the next init()
        // goes ahead.
        if(oldState != STATE.S_NOTREADY) {
            // ステートが不適切
            Logger.e(TAG , "init() : invalid state : " + state );
            state = STATE.S_NOTREADY;
            return false;
        }
        synchronized (this) {
            state = STATE.S_INITIALIZING;
        }
        boolean result = initImpl( application, baseContext );
        synchronized (this) {
            // A failed initImpl leaves S_FATAL, from which only clear(), close() or forceClose()
            // lead out.
            state = result ? STATE.S_READY : STATE.S_FATAL;
        }
        return result;
    }

    /**
     * <pre>
     * ベクトルクラスタを初期化します。
     *
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @param application アプリケーションのコンテキスト。
     * @param baseContext アプリケーションのベースコンテキスト。
     *                        アセットファイルやバージョンファイルを別アプリから参照する際にベースとなる
     *                        コンテキストです。
     * @return 成功：true、失敗：false
     */
    protected abstract boolean initImpl(Application application, Context baseContext);

    /**
     * <pre>
     * 実行中のベクトルデータの処理を中断状態にします。
     * 実装で当処理をどの程度サポートするかは実装側の判断に任せています。
     * </pre>
     */
    public void interrupt() {
        // interrupted状態のON
        flagInterrupted = true;
    }

    /**
     * <pre>
     * ファイルからベクトルデータを読み込みます。
     * </pre>
     * @param inputStream 読込元のファイルストリーム
     * @return 成功：true、失敗：false（ステートが不適切）
     */
    public boolean load(InputStream inputStream) {
        // 登録データをクリアし、ステートをS_READYにする。
        if(!clear()) {
            // clear() runs first, so the registered data and version are dropped even if loadImpl
            // then fails.
            return false;
        }
        // 現在のステート別処理を実行
        STATE oldState = state;
        if(oldState != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "load() : invalid state : " + state );
            return false;
        }
        else {
            synchronized (this) {
                state = STATE.S_COMPUTING;
            }
        }
        boolean result = loadImpl( inputStream );
        synchronized (this) {
            // Returns to S_READY even when loadImpl fails, unlike push and update.
            state = STATE.S_READY;
        }
        return result;

    }

    /**
     * <pre>
     * ファイルからベクトルデータを読み込みます。
     * 継承クラスはこの関数を実装してください。
     * </pre>
     * @param inputStream 読込元のファイルストリーム
     * @return 成功：true、失敗：false
     */
    protected abstract boolean loadImpl(InputStream inputStream);

    /**
     * <pre>
     * ベクトルデータを登録します。
     * マッチング対象としたいベクトルを登録する際に使用します。
     * </pre>
     * @param vecList 登録したいベクトルのリスト。
     * @param vectorVersion ベクトル（および辞書）のバージョン。
     * @return 成功：true、失敗：false
     */
    public boolean push(List<FaceAnalysis.Vector> vecList, String vectorVersion) {
        STATE oldState = state;
        if(oldState != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "push() : invalid state : " + state );
            return false;
        }
        else {
            synchronized (this) {
                // The first push fixes the version. A different version is only logged, the stored
                // one is kept, and the vectors are still pushed.
                if ((this.clusterVersion != null) && !this.clusterVersion.equals(vectorVersion)) {
                    // versionが異なる。
                    Logger.w(TAG, "push(): different vector version");
                } else {
                    this.clusterVersion = vectorVersion;
                }
                state = STATE.S_COMPUTING;
            }
        }
        boolean result = pushImpl( vecList );
        synchronized (this) {
            // A failed pushImpl leaves S_FATAL.
            state = result ? STATE.S_READY : STATE.S_FATAL;
        }
        return result;
    }

    /**
     * <pre>
     * ベクトルデータを登録します。
     * マッチング対象としたいベクトルを登録する際に使用します。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @param vecList 登録したいベクトルのリスト。
     * @return 成功：true、失敗：false
     */
    protected abstract boolean pushImpl(List<FaceAnalysis.Vector> vecList);

    /**
     * <pre>
     * アクティブなベクトルデータをファイルに保存します。
     * </pre>
     * @param outputStream データの保存先ファイルストリーム
     * @return 成功：true、失敗：false（ステートが不適切）
     */
    public boolean save(OutputStream outputStream) {
        STATE oldState = state;
        if(oldState != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "save() : invalid state : " + state );
            return false;
        }
        else {
            synchronized (this) {
                state = STATE.S_COMPUTING;
            }
        }
        boolean result = saveImpl( outputStream );
        synchronized (this) {
            // Returns to S_READY whether or not saveImpl succeeded.
            state = STATE.S_READY;
        }
        return result;
    }

    /**
     * <pre>
     * アクティブなベクトルデータをファイルに保存します。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @param outputStream データの保存先ファイルストリーム
     * @return 成功：true、失敗：false
     */
    protected abstract boolean saveImpl(OutputStream outputStream);

    /**
     * <pre>
     * push()→find()を行う場合に、この関数を使う前にすべてのpushを
     * 行う 必要があります。
     * この関数を呼び出すことで実際に何が起きるかは実装に依存します。
     * </pre>
     * @return 成功：true、失敗：false
     */
    public boolean update() {
        STATE oldState = state;
        if(oldState != STATE.S_READY) {
            // ステートが不適切
            Logger.e(TAG , "update() : invalid state : " + state );
            return false;
        }
        else {
            synchronized (this) {
                state = STATE.S_COMPUTING;
            }
        }
        boolean result = updateImpl();
        synchronized (this) {
            // A failed updateImpl leaves S_FATAL.
            state = result ? STATE.S_READY : STATE.S_FATAL;
        }
        return result;
    }

    /**
     * <pre>
     * push()→find()を行う場合に、この関数を使う前にすべてのpushを
     * 行う 必要があります。
     * この関数を呼び出すことで実際に何が起きるかは実装に依存します。
     * 継承クラスはこのメソッドを実装してください。
     * </pre>
     * @return 成功：true、失敗：false
     */
    protected abstract boolean updateImpl();
}
