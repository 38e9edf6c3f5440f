/*
 * The uninitialized state. initialize stores the Application, builds a FaceVision from the current
 * Context, initializes the shared NN engine with LIST_OBJ_FAN, and moves to IdleState with code 1.
 * release has nothing to free, so it returns code 1 and stays. start and stop return code 2 and
 * leave the state unchanged.
 */
package jp.co.welrirel.android.cameraaimanager.player.state;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceVision;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;

/**
 * 未初期化の状態.
 */
public class InitState extends ManagerStateBase {

    private static final String TAG = InitState.class.getSimpleName();

    /**
     * The context may be null, as with the manager's first state. PlayerAIManager sets it through
     * setContext before calling initialize.
     */
    public InitState(Context context) {
        mContext = context;
    }

    @Override
    public Result initialize(Application application) {
        AILog.d(TAG, "initialize() start");

        // The Application is kept so it can be passed to IdleState and then to PlayState.
        mApplication = application;

        // エンジン初期化
        FaceVision faceVision = new FaceVision(mContext);
        // FaceVision is built from mContext, so mContext has to be set before this call.
        NNEngineControl.getInstance().initialize(mApplication, mContext, NNEngineType.LIST_OBJ_FAN, faceVision,
                NNClusterControl.CallerApp.OTHER);

        final int ret = 1;
        final Result result = new Result(ret, new IdleState(mContext, mApplication));
        AILog.d(TAG, "initialize() end ret=" + result);
        return result;
    }

    @Override
    public Result release() {
        AILog.d(TAG, "release() start");

        final int ret = 1;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "release() end ret=" + result);
        return result;
    }

    @Override
    public Result start(int mode, Bundle bundle) {
        AILog.d(TAG, "start() start mode=" + mode);

        // Without initialization there is nothing to start, so this reports code 2 and stays
        // uninitialized. stop behaves the same way.
        final int ret = 2;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "start() end ret=" + result);
        return result;
    }

    @Override
    public Result stop() {
        AILog.d(TAG, "stop() start");

        final int ret = 2;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "stop() end ret=" + result);

        return result;
    }

    @Override
    public String toString() {
        return toString(TAG);
    }

}// class
