/*
 * The state after initialization in which no function is running. start with mode 5 starts the NN
 * engine and moves to a new PlayState built with the given bundle. Any other mode returns code 3
 * and stays here. release releases the engine and returns to InitState. initialize returns code 2
 * and stop returns code 1, and both keep this state.
 */
package jp.co.welrirel.android.cameraaimanager.player.state;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;

/**
 * 初期化済みで機能が起動していない状態.
 */
public class IdleState extends ManagerStateBase {

    private static final String TAG = IdleState.class.getSimpleName();

    /**
     * Context and Application are carried over from InitState so that PlayState and a later
     * InitState receive them.
     */
    IdleState(Context context, Application application) {
        mContext = context;
        mApplication = application;
    }

    @Override
    public Result initialize(Application application) {
        AILog.d(TAG, "initialize() start");

        final int ret = 2;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "initialize() end ret=" + result);
        return result;
    }

    @Override
    public Result release() {
        AILog.d(TAG, "release() start");

        // The engine is released before returning InitState, which lets a later initialize set the
        // engine up again.
        NNEngineControl.getInstance().release();

        final int ret = 1;
        final Result result = new Result(ret, new InitState(mContext));
        AILog.d(TAG, "release() end ret=" + result);
        return result;
    }

    @Override
    public Result start(int mode, Bundle bundle) {
        AILog.d(TAG, "start() start mode=" + mode);

        int ret;
        Result result;
        switch (mode) {
            case 5:
                // 再生モード
                NNEngineControl.getInstance().start();
                ret = 1;
                // A new PlayState is built on every start, so listeners from an earlier playback
                // are not reused.
                result = new Result(ret, new PlayState(mContext, mApplication, bundle));
                break;
            default:
                // 無効な指定
                ret = 3;
                result = new Result(ret, this);
                break;
        }// switch

        AILog.d(TAG, "start() end ret=" + result);
        return result;
    }

    @Override
    public Result stop() {
        AILog.d(TAG, "stop() start");

        // stop needs nothing here, so it returns code 1 while keeping this state.
        final int ret = 1;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "stop() end ret=" + result);
        return result;
    }

    @Override
    public String toString() {
        return toString(TAG);
    }
}// class
