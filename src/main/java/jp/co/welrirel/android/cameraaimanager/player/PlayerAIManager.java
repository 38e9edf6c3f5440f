/*
 * A singleton facade that passes every lifecycle call to its current state object and then
 * replaces that object with the next state carried in the returned Result. It starts in InitState.
 * The expected order is initialize, start with mode 5 (which reaches PlayState), feedBitmap and
 * changeId for each frame, stop, then release. Outside PlayState, feedBitmap returns null and
 * changeId returns false. When a state call throws, the method returns code 4 and mState stays as
 * it was. initialize also loads the device feature list and definitions before the state is asked
 * to initialize.
 */
package jp.co.welrirel.android.cameraaimanager.player;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemProperties;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.definition.DefinitionParser;
import jp.co.welrirel.android.cameraaimanager.definition.FeatureLoader;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.player.state.InitState;
import jp.co.welrirel.android.cameraaimanager.player.state.ManagerStateBase;
import jp.co.welrirel.android.cameraaimanager.player.state.Result;

/**
 * PlayerAIManager
 */
public class PlayerAIManager {

    private static final String TAG = PlayerAIManager.class.getSimpleName();

    /** 再生対象にズームしない */
    public static final int ZOOM_ENTIRE = -1;
    /** 次の再生対象にズーム */
    public static final int ZOOM_NEXT_OBJECT = -2;
    /** 風景にズーム */
    public static final int ZOOM_SCENERY = -3;

    public static final String KEY_FEED_INTERVAL = "feedInterval";
    public static final String KEY_MOVIE_WIDTH = "movieWidth";
    public static final String KEY_MOVIE_HEIGHT = "movieHeight";
    public static final String KEY_ROTATION = "rotation";

    private Context mContext;

    /**
     * The single instance is created eagerly when the class loads, and getInstance only returns
     * it.
     */
    private static PlayerAIManager instance = new PlayerAIManager();
    /**
     * The initial state has no Context. initialize supplies one through setContext before calling
     * the state's initialize.
     */
    private ManagerStateBase mState = new InitState(null);

    private PlayerAIManager() {
    }

    /**
     * 状態遷移する.
     *
     * @param state 次の状態
     */
    private ManagerStateBase changeState(ManagerStateBase state) {
        // changeState only logs the transition and returns the given state. The caller is the one
        // that assigns it to mState.
        AILog.d(TAG, "changeState() start:" + state);

        // This compares by reference, so a state that returns itself in its Result is logged as
        // unchanged.
        if (mState == state) {
            AILog.d(TAG, "State is not changed.");
        }

        AILog.i(TAG, "changeState() end:" + mState + " -> " + state);
        return state;
    }

    /**
     * インスタンスを返す.
     *
     * @return PlayerAIManager インスタンス
     */
    public static PlayerAIManager getInstance() {
        return instance;
    }

    /**
     * Any exception is swallowed without logging, so the caller sees false both on failure and in
     * states that do not support ID changes.
     */
    public boolean changeId(int id) {
        boolean ret = false;

        try {
            ret = mState.changeId(id);
        } catch (Exception e) {
            // ignore
        }

        return ret;
    }

    /**
     * Returns null whenever the current state is not playing, and also when the state throws. The
     * exception is logged as a warning.
     */
    public PlayInfo feedBitmap(Bitmap bitmap, long presentationTimeStampMicroSec) {
        PlayInfo playInfo = null;

        try {
            playInfo = mState.feedBitmap(bitmap, presentationTimeStampMicroSec);
        } catch (Exception e) {
            AILog.w(TAG, "feedBitmap()", e);
        }

        return playInfo;
    }

    /**
     * 現在の状態を返す.
     * <br>Activity更新等により無駄な初期化を行わないための状態情報を取得する.
     *
     * @return 現在の状態
     */
    public String getState() {
        // Gives the simple class name of the current state, for example "IdleState" after a
        // successful initialize.
        return mState.getClass().getSimpleName();
    }

    /**
     * 初期化処理.
     *
     * @param application Application
     * @param context Context
     * @return 結果コード
     */
    public int initialize(Application application, Context context) {
        AILog.d(TAG, "initialize() start");

        Result result = null;
        mContext = context; // 状態に関わらず到着時点で上書き(release()でnull)

        // 状態にContextをセットする.
        mState.setContext(mContext);
        // ProductNameからFeatureリストを読み込む
        try {
            // Failures while loading features are logged, but initialization continues with
            // whatever list was set.
            Features.setList(FeatureLoader.load(mContext, DeviceInfo.getProduct()));

            if (DeviceInfo.isDebug()) {
                // debugモードかつ疑似機能が有効ならFeatureリストを上書きする
                String productName = SystemProperties.get("cameraai.debug.product", "");
                // An empty property value means no override, so the device's own product list is
                // kept.
                if (!productName.isEmpty()) {
                    AILog.d(TAG, "Feature type is " + productName);
                    // The list loaded for the device is cleared before the override list is set.
                    Features.reset();
                    Features.setList(FeatureLoader.load(mContext, productName));
                }
            }

            // Only supported features are logged.
            for (Features features : Features.values()) {
                if (features.isSupported()) {
                    AILog.d(TAG, "Feature : " + features.name());
                }
            }
        } catch (Exception e) {
            AILog.w(TAG, "initialize()", e);
        }
        //スキームファイル読み込み (after the features, which choose the object thresholds)
        DefinitionParser.readDefinition(mContext);

        // 初期化要求(state確認、state遷移、リソース確保)
        try {
            // If this throws, code 4 is returned and the context already set at the top stays in
            // place, while the state does not change.
            result = mState.initialize(application);
        } catch (Exception e) {
            AILog.w(TAG, "initialize()", e);
            return 4;
        }

        // state更新
        mState = changeState(result.getState());
        // プレビュー回転角を設定
        CameraData.setPreviewRotation(90);
        // The returned code is whatever the state produced, and it may come from a refusal rather
        // than a transition.
        AILog.d(TAG, "initialize() end ret=" + result.getCode());
        return result.getCode();
    }

    public int release() {
        AILog.d(TAG, "release() start");

        int ret;
        Result result = null;

        // 終了要求(state確認、機能の終了、state遷移、リソース開放)
        try {
            // On an exception, code 4 is returned before mContext and CameraData are cleared, so
            // those are only reset after the state has handled release.
            result = mState.release();
        } catch (Exception e) {
            AILog.w(TAG, "release()", e);
            return 4;
        }

        // state更新
        mState = changeState(result.getState());
        // mContext is cleared here. A later start needs initialize to be called again before the
        // debug window gets a Context.
        mContext = null;
        CameraData.clear();

        ret = result.getCode();
        AILog.d(TAG, "release() end ret=" + result);
        return ret;
    }

    /**
     * 機能開始する.
     *
     * @param mode 対象機能
     * @return 結果コード
     */
    public int start(int mode, Bundle bundle) {
        // The bundle is passed on unchanged to the state, and IdleState hands it to PlayState.
        AILog.d(TAG, "start() start mode=" + mode + " bundle=" + bundle);

        int ret;
        Result result = null;

        // 起動要求(state確認、機能の起動、state遷移)
        try {
            result = mState.start(mode, bundle);
        } catch (Exception e) {
            AILog.w(TAG, "start()", e);
            return 4;
        }

        // デバッグ表示起動
        if (result.getCode() == 1) {
            try {
                // The debug window is opened only for result code 1, before the state is swapped.
                // Its exceptions are ignored so that a start which worked still takes effect.
                DebugWindow.getInstance().startDebugWindow(mContext, mode);
            } catch (Exception e) {
                // ignore
            }
        }

        // state更新
        mState = changeState(result.getState());

        ret = result.getCode();
        AILog.d(TAG, "start() end ret=" + ret);
        return ret;
    }

    /**
     * 機能停止する.
     *
     * @return 結果コード
     */
    public int stop() {
        AILog.d(TAG, "stop() start");

        int ret;
        Result result = null;

        // 停止要求(state確認、機能の停止、state遷移)
        try {
            result = mState.stop();
        } catch (Exception e) {
            AILog.w(TAG, "stop()", e);
            return 4;
        }

        // デバッグ表示停止
        if (result.getCode() == 1) {
            // The debug window is closed only for result code 1. Unlike in start, this call has no
            // try block around it.
            DebugWindow.getInstance().stopDebugWindow();
        }

        // state更新
        mState = changeState(result.getState());

        ret = result.getCode();
        AILog.d(TAG, "stop() end");
        return ret;
    }
}// class
