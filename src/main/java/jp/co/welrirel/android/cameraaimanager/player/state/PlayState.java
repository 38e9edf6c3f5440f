/*
 * The playback state. Its constructor builds an ObjectIdManager, an ImageFeederPlay and an
 * AutoZoom, and registers all three as listeners with the shared NN engine. For each frame,
 * feedBitmap asks AutoZoom for the current PlayInfo, then hands the frame and that PlayInfo to the
 * feeder, and returns the same PlayInfo. changeId is forwarded to AutoZoom. stop unregisters the
 * listeners, stops the engine, finishes every listener and moves to IdleState. initialize, release
 * and start are refused and leave the state unchanged.
 */
package jp.co.welrirel.android.cameraaimanager.player.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.NullCameraAICallbacks;
import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfoCameraOne;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.aifunction.object.ObjectIdManager;
import jp.co.welrirel.android.cameraaimanager.aifunction.zoom.AutoZoom;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * 再生処理の状態.
 */
public class PlayState extends ManagerStateBase {

    private static final String TAG = PlayState.class.getSimpleName();

    private AIFunction mAutoZoom;
    private IEngineListener mImageFeeder;

    PlayState(Context context, Application application, Bundle bundle) {
        mContext = context;
        mApplication = application;
        mBundle = bundle;

        // Listeners are added in this order: ObjectIdManager, feeder, AutoZoom. Registration below
        // follows the same order.
        ObjectIdManager objectIdManager = new ObjectIdManager(mContext, 5);
        mEngineListenerList.add(objectIdManager);

        // 画像入力先
        mImageFeeder = new ImageFeederPlay();
        mEngineListenerList.add(mImageFeeder);

        // 自動ズーム
        mAutoZoom = new AutoZoom(new NullCameraAICallbacks(), mContext, mBundle, (ImageFeederPlay) mImageFeeder);
        // AutoZoom is both a function and a listener, so it goes into both lists, and stop will
        // finish it along with the others.
        mAIFunctionList.add(mAutoZoom);
        mEngineListenerList.add(mAutoZoom);

        // AIエンジン追加
        mEngineList.add(NNEngineControl.getInstance());

        // 各エンジンに対して、各リスナーを登録
        for (AIControlBase engine : mEngineList) {
            // Each listener is registered with each engine. There is only one engine here, so the
            // NN engine gets three registrations.
            for (IEngineListener listener : mEngineListenerList) {
                engine.registerListener(listener);
            }
        }
    }
        
    @Override
    public boolean changeId(int id) {
        // The cast is valid because the constructor always assigns an AutoZoom to mAutoZoom.
        boolean ret = ((AutoZoom) mAutoZoom).changeId(id);

        AILog.d(TAG, "changeId() ret=" + ret);
        return ret;
    }

    @Override
    public PlayInfo feedBitmap(Bitmap bitmap, long timeStampMicro) {

        // The bitmap must be non-null, since its size is read. The image is described with
        // rotation 90 and camera type OTHER, whatever the real source is.
        ImageInfoCameraOne info = new ImageInfoCameraOne(bitmap.getWidth(), bitmap.getHeight(),
                90, ImageInfo.CameraType.OTHER);

        // The PlayInfo is taken before this frame is fed, and the same object is passed to the
        // feeder to choose the engine list.
        PlayInfo playInfo = ((AutoZoom) mAutoZoom).getPlayInfo(info);

        ((ImageFeederPlay) mImageFeeder).feedBitmap(bitmap, info, timeStampMicro, playInfo);

        return playInfo;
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

        // release is refused with code 2 while playing, so stop has to move back to IdleState
        // before release can free the engine.
        final int ret = 2;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "release() end ret=" + result);
        return result;
    }

    @Override
    public Result start(int mode, Bundle bundle) {
        AILog.d(TAG, "start() start mode=" + mode);

        // Starting again while already playing returns code 3 and keeps the current playback.
        final int ret = 3;
        final Result result = new Result(ret, this);
        AILog.d(TAG, "start() end ret=" + result);
        return result;
    }

    @Override
    public Result stop() {
        final int ret = 1;
        AILog.d(TAG, "stop() start");

        // 各エンジンを停止
        for (AIControlBase engine : mEngineList) {

            // リスナー登録解除を行う
            engine.unregisterAllListener();
            // Listeners are unregistered before the engine is stopped.
            engine.stop();
        }// for

        // リスナーを終了
        for (IEngineListener listener : mEngineListenerList) {
            // Each listener is finished only after every engine has been stopped.
            listener.finish();
        }// for

        // The next IdleState carries over the Context and Application, so a later start can build
        // a new PlayState.
        final Result result = new Result(ret, new IdleState(mContext, mApplication));
        AILog.d(TAG, "stop() end ret=" + result);
        return result;
    }

    @Override
    public String toString() {
        return toString(TAG);
    }
}// class
