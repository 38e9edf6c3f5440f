/*
 * Runs the analysis mode. The constructor registers an ObjectIdManager and an Analysis function as
 * listeners on both the NNEngineControl and HashControl singletons, and registers Analysis as an
 * observer, so results from either engine reach both listeners. feedBitmap hands one still to
 * HashControl and then to NNEngineControl, retrying the neural-engine feed until it is accepted;
 * feedImage passes on only every seventh preview frame. initialize, release and start leave the
 * state unchanged. stop detaches and stops both engines, finishes the listeners, releases
 * HashControl and returns a new IdleState. IdleState.start initializes and starts both engines for
 * mode 4 before building this state.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfoCameraOne;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.aifunction.analysis.Analysis;
import jp.co.welrirel.android.cameraaimanager.aifunction.object.ObjectIdManager;

/***********************************************************************/
/**
 * 解析状態。
 *
 */
public class AnalysisState extends ManagerStateBase {

    /**
     * ログタグ。
     */
    private static final String TAG = AnalysisState.class.getSimpleName();

    /**
     * プレビューのカウンタ。
     */
    private int mPreviewCounter = 0;

    /**
     * AI機能インターフェース。
     */
    private AIFunction mAnalysis;

    /**
     * コンストラクタ。
     *
     * @param context  コンテキスト
     * @param application アプリケーション
     */
    AnalysisState(Context context, Application application) {
        mContext = context;
        mApplication = application;
        // The ObjectIdManager goes only into the listener list, so it receives engine results but
        // is not registered as an AIFunction observer.
        ObjectIdManager objectIdManager = new ObjectIdManager(context, 1);
        mEngineListenerList.add(objectIdManager);
        // Analysis reports through the mCameraAICallbacks inherited from the base state, and is
        // added both as an AIFunction and as an engine listener.
        mAnalysis = new Analysis(mCameraAICallbacks, context);
        mAIFunctionList.add(mAnalysis);
        mEngineListenerList.add(mAnalysis);
        mEngineList.add(NNEngineControl.getInstance());
        mEngineList.add(HashControl.getInstance());
        // Every engine gets every listener: two engines and two listeners make four registrations.
        for(AIControlBase engine : mEngineList) {
            for(IEngineListener listener : mEngineListenerList) {
                engine.registerListener(listener);
            }
        }
        for(AIFunction func : mAIFunctionList) {
            super.registerObserver(func);
        }
    }

    /**
     * ビットマップをエンジンへ渡す。
     *
     * @param bitmap    ビットマップ
     */
    @Override
    public void feedBitmap(Bitmap bitmap) {
        AILog.d(TAG, "feedBitmap() start");
        ImageInfoCameraOne imageInfo = new ImageInfoCameraOne(bitmap.getWidth(), bitmap.getHeight(),
                CameraData.getPreviewRotation(), ImageInfo.CameraType.STILL_CAMERA);
        // A new latch of 4 is handed to Analysis on each call, replacing the one set for the
        // previous bitmap.
        final int count = 4;
        CountDownLatch latch = new CountDownLatch(count);
        ((Analysis)mAnalysis).setCountDownLatch(latch);
        // HashControl receives the bitmap once, with no retry, before the neural engine is fed.
        HashControl.getInstance().feedBitmap(bitmap, imageInfo);
        // feedBitmap returns false when the engine does not take the bitmap, and the loop calls
        // waitDelay(100) and tries again, so this method does not return until the engine accepts
        // it.
        while (!NNEngineControl.getInstance().feedBitmap(bitmap, imageInfo, NNEngineType.LIST_OBJ_AES_SCN_FAN)) {
            NNEngineControl.getInstance().waitDelay(100);
        }
        AILog.d(TAG, "feedBitmap() end");
    }

    /**
     * The counter steps 0, 1, …, 6, 0, so counting frames from 1, frames 1, 8, 15 and so on are
     * fed: one in seven.
     */
    @Override
    public void feedImage(Image image) {
        ImageInfoCameraOne imageInfo = new ImageInfoCameraOne(image.getWidth(), image.getHeight(),
                CameraData.getPreviewRotation(), ImageInfo.CameraType.STILL_CAMERA);
        if(mPreviewCounter == 0) {
            NNEngineControl.getInstance().feedImage(image, imageInfo, NNEngineType.LIST_OBJ_AES_SCN_FAN);
        }
        mPreviewCounter = (mPreviewCounter + 1) % 7;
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
        // No setup is needed in this state; initialize, release and start all return this same
        // state with code 2.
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
     * AI処理の停止。
     *
     * @return 結果
     */
    @Override
    public Result stop() {
        AILog.d(TAG, "stop() start");
        // Each engine has its listeners removed before it is stopped; observers are unregistered
        // next, and only then is finish() called on each listener.
        for(AIControlBase engine : mEngineList) {
            engine.unregisterAllListener();
            engine.stop();
        }
        super.unregisterAllObserver();
        for(IEngineListener listener : mEngineListenerList) {
            listener.finish();
        }
        // HashControl is released here because this mode initialized and started it; the neural
        // engine is only stopped here, and IdleState.release is where it is released.
        HashControl.getInstance().release();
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
