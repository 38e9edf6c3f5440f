package jp.co.welrirel.android.cameraaimanager.player.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * PlayerAIManagerの状態の基底クラス.
 */
public abstract class ManagerStateBase {

    /**
     * Each operation returns a Result carrying the next state. A state never replaces itself;
     * PlayerAIManager does the swap.
     */
    private static final String TAG = ManagerStateBase.class.getSimpleName();

    /** AIエンジン一覧 */
    ArrayList<AIControlBase> mEngineList = new ArrayList<>();
    /** リスナー一覧 */
    ArrayList<IEngineListener> mEngineListenerList = new ArrayList<>();
    /** 機能一覧 */
    ArrayList<AIFunction> mAIFunctionList = new ArrayList<>();

    /**
     * These fields are package-private, so each state passes them on through the next state's
     * constructor.
     */
    Application mApplication = null;
    Context mContext = null;
    Bundle mBundle = null;

    /**
     * 初期化処理.
     *
     * @param application Application
     * @return 結果コード
     */
    public abstract Result initialize(Application application);

    /**
     * 終了処理.
     *
     * @return 結果コード
     */
    public abstract Result release();

    /**
     * 機能起動.
     * <br>指定した機能を起動する.
     *
     * @param kind 起動機能
     * @return 結果コード
     */
    public abstract Result start(int kind, Bundle bundle);

    /**
     * 機能停止.
     *
     * @return 結果コード
     */
    public abstract Result stop();

    /**
     * Android AIManager Application Context のセット.
     *
     * @param context Context
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Bitmapデータをエンジンへ送る.
     *
     * @param bitmap         Bitmapデータ
     * @param timeStampMicro 動画の時間制御用
     * @return PlayInfo データ
     */
    public PlayInfo feedBitmap(Bitmap bitmap, long timeStampMicro) {
        // PlayState overrides this. Frames fed in any other state get null.
        return null;
    }

    /**
     * 再生対象を変更
     *
     * @param id 新たにズーム再生対象にする ID
     * @return true= 成功
     */
    public boolean changeId(int id) {
        // By default the id is never changed, and false is returned.
        return false;
    }

    @Override
    public String toString() {
        return toString(TAG);
    }

    /**
     * Subclasses pass their own TAG so toString() shows the concrete state name.
     */
    String toString(String state) {
        return state;
    }
}// class
