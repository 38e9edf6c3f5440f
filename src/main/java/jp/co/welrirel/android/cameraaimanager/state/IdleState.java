/*
 * Acts as the resting state between modes: feeds are ignored, and start is where engines are set
 * up. start reads the mode, initializes and starts NNEngineControl with an engine list and face
 * engine for that mode, plus HashControl for modes 2 and 4, and returns a Result holding the new
 * mode's state. Unknown or unsupported modes return this state with code 3 or 4. release shuts
 * NNEngineControl down, returns a new InitState and, when face analysis is supported, schedules or
 * cancels the clustering job depending on whether clustering is still needed. stop leaves the
 * state as it is.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.EngineFilter;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceVision;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IFaceEngine;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NullFaceEngine;
import jp.co.welrirel.android.cameraaimanager.aicontrol.QualcommFace;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusterJobInfoBuilder;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusteringPictureList;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

/**
 * AnalysisState.stop and ClusteringState.stop each return a fresh IdleState built from the same
 * context and application, the only data this class holds.
 */
public class IdleState extends ManagerStateBase {

    /**
     * ログタグ。
     */
    private static final String TAG = IdleState.class.getSimpleName();

    /**
     * コンストラクタ。
     *
     * @param context  コンテキスト
     * @param application アプリケーション
     */
    IdleState(Context context, Application application) {
        mContext = context;
        mApplication = application;
    }

    /**
     * ビットマップを渡す。この状態では何もしない。
     *
     * @param bitmap    ビットマップ
     */
    @Override
    public void feedBitmap(Bitmap bitmap) {
    }

    /**
     * Preview images are dropped while idle, as bitmaps are.
     */
    @Override
    public void feedImage(Image image) {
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
        // Already initialized, so it returns itself with code 2.
        Result ret = new Result(2, this);
        AILog.d(TAG, methodName + "() end ret=" + ret);
        return ret;
    }

    /**
     * 開放。NNEngineを終了し、InitStateへ遷移する。
     *
     * @return 結果
     */
    @Override
    public Result release() {
        String methodName = "release";
        AILog.d(TAG, methodName + "() start");

        // NNEngineを終了
        NNEngineControl.getInstance().release();

        // The InitState result is built right after the neural engine is released and before the
        // clustering job is handled, and it is returned whichever way the job is handled.
        Result ret = new Result(1, new InitState(mContext));

        if (Features.FUNC_FACE_ANALYSIS.isSupported()) {

            // The job decision rests on ClusteringPictureList's stored state read through the
            // context, not on any field of this state.
            final Context context = mContext;
            // 顔コンテンツのクラスタリングを実行するJobの設定or解除を行う
            boolean needClustering = ClusteringPictureList.isNeedClustering(context);
            if (needClustering) {
                // Job設定し、顔クラスタリングを行う
                ClusterJobInfoBuilder.setClusterJobScheduler(context);
            } else {
                // クラスタリングを実行していないときは不要なJobが動いたりしないようにJobを解除
                ClusterJobInfoBuilder.cancelJobScheduler(context);
            }

        }
        AILog.d(TAG, methodName + "() end ret=" + ret);
        return ret;
    }

    /**
     * AI処理の開始。
     * モードに応じたエンジンを初期化・開始し、対応する状態へ遷移する。
     *
     * @param mode        モード
     * @param extraData   追加情報
     * @return 結果
     */
    @Override
    public Result start(int mode, Bundle extraData) {
        String methodName = "start";
        AILog.d(TAG, methodName + "() start mode=" + mode);

        Result ret;
        // The filter is built from the mode but applied only to the still and movie engine lists;
        // analysis and clustering pass their lists unfiltered.
        EngineFilter availableEngineFilter = new EngineFilter(mode);
        AILog.d(TAG, "availableEngine=" + availableEngineFilter);
        switch (mode) {
            case 1: { // 静止画
                // Still mode passes a NullFaceEngine and does not start HashControl; as in every
                // mode, initialize is called before start.
                NNEngineControl.getInstance().initialize(mApplication, mContext, availableEngineFilter.filter(NNEngineType.LIST_OBJ_SCN),
                                                         new NullFaceEngine(), NNClusterControl.CallerApp.CAMERA);
                NNEngineControl.getInstance().start();
                ret = new Result(1, new StillState(mContext, mApplication));
                break;
            }
            case 2: { // 動画
                IFaceEngine faceVision;
                // extraData is read here, so movie mode needs a non-null Bundle. A true testApp
                // flag forces FaceVision even where a Qualcomm face feature is supported; with
                // testApp absent and FUNC_USE_QCOM_FACE supported, QualcommFace is chosen.
                if (extraData.getBoolean("testApp", false)) {
                    faceVision = new FaceVision(mContext);
                } else if (Features.FUNC_USE_QCOM_SMILE_AND_FACE.isSupported()
                        || Features.FUNC_USE_QCOM_FACE.isSupported()) {
                    faceVision = new QualcommFace(mContext);
                } else {
                    faceVision = new FaceVision(mContext);
                }
                NNEngineControl.getInstance().initialize(mApplication, mContext, availableEngineFilter.filter(NNEngineType.LIST_AES_OBJ_SCN_CVF_FAN),
                                                         faceVision, NNClusterControl.CallerApp.CAMERA);
                NNEngineControl.getInstance().start();
                // Movie and analysis modes also initialize and start HashControl, after the neural
                // engine.
                HashControl.getInstance().initialize(mContext);
                HashControl.getInstance().start();
                // The new MovieState also receives extraData.
                ret = new Result(1, new MovieState(mContext, mApplication, extraData));
                break;
            }
            case 4: { // 解析
                // Analysis always uses FaceVision, whatever the Qualcomm features or the testApp
                // flag say.
                NNEngineControl.getInstance().initialize(mApplication, mContext, NNEngineType.LIST_AES_OBJ_SCN_CVF_FAN,
                        new FaceVision(mContext), NNClusterControl.CallerApp.CAMERA);
                NNEngineControl.getInstance().start();
                HashControl.getInstance().initialize(mContext);
                HashControl.getInstance().start();
                ret = new Result(1, new AnalysisState(mContext, mApplication));
                break;
            }
            case 6: { // クラスタリング
                // Clustering needs face analysis support; without it the engine is left untouched
                // and this state is returned with code 4.
                if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
                    NNEngineControl.getInstance().initialize(mApplication, mContext, NNEngineType.LIST_OBJ_FAN,
                            new FaceVision(mContext), NNClusterControl.CallerApp.CAMERA);
                    NNEngineControl.getInstance().start();
                    ret = new Result(1, new ClusteringState(mContext, mApplication));
                } else {
                    AILog.i(TAG, "FACE_ANALYSIS is not supported");
                    ret = new Result(4, this);
                }
                break;
            }
            default: {
                // Any other mode, such as 3 or 5, starts nothing and returns this state with code
                // 3.
                ret = new Result(3, this);
                break;
            }
        }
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
        String methodName = "stop";
        AILog.d(TAG, methodName + "() start");
        // There is nothing to stop while idle; it returns code 1 with this same state.
        Result ret = new Result(1, this);
        AILog.d(TAG, methodName + "() end ret=" + ret);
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
