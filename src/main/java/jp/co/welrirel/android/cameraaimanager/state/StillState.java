/*
 * Runs the camera AI pipeline for still capture. The constructor builds the feature-dependent AI
 * functions and listeners, registers every listener on the neural network engine, and registers
 * every AI function as an observer. Frames passed to feedBitmap or feedImage are wrapped with
 * their size, the preview rotation and the still camera type, then sent to the chosen image
 * feeder. start keeps this state for still mode. For movie mode it stops this state, reinitialises
 * the neural network engine with a face engine, starts HashControl and returns a new MovieState,
 * while stop detaches everything and points to a new IdleState.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;
import android.os.SystemProperties;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.EngineFilter;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceVision;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IFaceEngine;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.QualcommFace;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfoCameraOne;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusteringPictureList;
import jp.co.welrirel.android.cameraaimanager.aifunction.focus.FocusFrame;
import jp.co.welrirel.android.cameraaimanager.aifunction.focus.ImportantAreaStill;
import jp.co.welrirel.android.cameraaimanager.aifunction.object.ObjectIdManager;
import jp.co.welrirel.android.cameraaimanager.aifunction.scene.AutoSceneStill;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.debug.DebugListener;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.log.AiAutoTestLogger;
import jp.co.welrirel.android.cameraaimanager.log.ManagerLogger;

/**
 * Still state
 */
public class StillState extends ManagerStateBase {

    /** Log tag */
    private static final String TAG = StillState.class.getSimpleName();

    /** Logger instance */
    private IEngineListener mManagerLogger = null;

    /** AI test debugger */
    private IEngineListener mAITestLogger = null;

    /** Clustering Picture List instance */
    private ClusteringPictureList mClusteringPictureList;

    /** Image Feeder instance */
    private IEngineListener mImageFeeder;

    /**
     * Constructor
     *
     * @param context Application context
     * @param application Application callback
     */
    StillState(Context context, Application application){

        mContext = context;
        mApplication = application;

        // Prepare ClusteringPictureList
        if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
            // The clustering list exists only under this feature check, which onPictureSaved and
            // stop repeat before using it.
            mClusteringPictureList = new ClusteringPictureList(mContext);
        }

        // Create listener list to listen
        ObjectIdManager objectIdManager = new ObjectIdManager(mContext, 1);
        mEngineListenerList.add(objectIdManager);
        // AutoSceneStill is always created and sits in both lists, receiving engine results as a
        // listener and callbacks as an observed AI function.
        AutoSceneStill autoschene = new AutoSceneStill(mCameraAICallbacks);
        mAIFunctionList.add(autoschene);
        mEngineListenerList.add(autoschene);
        // FocusFrame is built only when the auto scene feature is supported.
        if (Features.FUNC_AUTO_SCENE.isSupported()) {
            FocusFrame focusFrame = new FocusFrame(mCameraAICallbacks);
            mAIFunctionList.add(focusFrame);
            mEngineListenerList.add(focusFrame);
        }
        if (Features.FUNC_MOTION_BLUR_SUPPRESSION_STILL.isSupported()) {
            ImportantAreaStill importantareastill = new ImportantAreaStill(mCameraAICallbacks);
            mAIFunctionList.add(importantareastill);
            mEngineListenerList.add(importantareastill);
        }
        // The non-detection feeder is also an AI function, so it is cast and added to the function
        // list as well; the plain feeder is only a listener.
        if (Features.FUNC_AUTO_SCENE_NON_DETECTION.isSupported()) {
            mImageFeeder = new ImageFeederStillNonDetection(mCameraAICallbacks);
            mAIFunctionList.add((AIFunction)mImageFeeder);
        } else {
            mImageFeeder = new ImageFeederStill();
        }
        mEngineListenerList.add(mImageFeeder);
        DebugListener debugListener = new DebugListener();
        mEngineListenerList.add(debugListener);
        // With no shutter in still mode, the logger gets a fresh TriggerHolder of its own. The
        // auto test logger also needs the cameraai.debug.aiautotest system property, which
        // defaults to false.
        if (DeviceInfo.isDebug()) {
            mManagerLogger = new ManagerLogger(mContext, new TriggerHolder());
            mEngineListenerList.add(mManagerLogger);
            if (SystemProperties.getBoolean("cameraai.debug.aiautotest", false)) {
                mAITestLogger = new AiAutoTestLogger(mContext);
                mEngineListenerList.add(mAITestLogger);
            }
        }

        // Create Engine list
        mEngineList.add(NNEngineControl.getInstance());

        // Register all listener to all engine
        for (AIControlBase engine:mEngineList) {
            // Only the neural network engine is in this state's list, so each listener is
            // registered once, on that engine.
            for (IEngineListener listener:mEngineListenerList) {
                engine.registerListener(listener);
            }
        }

        // Register AIFunciton to Observer
        for (AIFunction function:mAIFunctionList) {
            super.registerObserver(function);
        }
    }

    @Override
    public void feedBitmap(Bitmap bitmap) {
        // Unlike MovieState, the metadata here comes from the frame's own size and the current
        // preview rotation, with no bundle, and is always tagged as still camera; feedImage below
        // does the same.
        ImageInfoCameraOne info = new ImageInfoCameraOne(bitmap.getWidth(),
                bitmap.getHeight(),
                CameraData.getPreviewRotation(),ImageInfo.CameraType.STILL_CAMERA);

        ((IImageFeeder)mImageFeeder).feedBitmap(bitmap, info);
    }

    @Override
    public void feedImage(Image image) {

        ImageInfoCameraOne info = new ImageInfoCameraOne(image.getWidth(),
                image.getHeight(),
                CameraData.getPreviewRotation(), ImageInfo.CameraType.STILL_CAMERA);

        ((IImageFeeder)mImageFeeder).feedImage(image, info);
    }

    @Override
    public Result initialize(Application application) {
        AILog.d(TAG, "initialize() start");
        // Initialising keeps this state and returns code 2, and release below does likewise.
        Result result = new Result(2, this);
        AILog.d(TAG, "initialize() end ret="+result);
        return result;
    }

    @Override
    public void onPictureSaved(String path, String fileName, int trigger) {
        // Only the clustering list uses the saved picture. path and fileName are concatenated
        // directly, so the directory string must already end with its separator.
        if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
            String mPicPath = path + fileName;
            mClusteringPictureList.setPicture(mPicPath);
        }
    }

    @Override
    public Result release() {
        AILog.d(TAG, "release() start");
        Result result = new Result(2, this);
        AILog.d(TAG, "release() end ret="+result);
        return result;
    }

    @Override
    public Result start(int useState, Bundle extraData) {
        AILog.d(TAG, "start() start mode="+useState);

        // Check engine availability
        EngineFilter filter = new EngineFilter(useState);
        AILog.d(TAG, "availableEngine=" + filter);

        Result result = null;
        switch (useState) {

        case 1: // still
            // Already in still mode: the neural network engine is started and this state is kept.
            for (AIControlBase engine : mEngineList) {
                engine.start();
            }
            result = new Result(1, this);
            break;

        case 2: // movie

            // Stopping first detaches and finishes this state's listeners. The IdleState result it
            // returns is dropped because movie mode follows directly.
            stop();

            // Check facial engine
            IFaceEngine faceEngine;
            // A Qualcomm face engine is used when either Qualcomm face feature is supported,
            // otherwise FaceVision, and the chosen engine is handed to the neural network engine.
            if (Features.FUNC_USE_QCOM_SMILE_AND_FACE.isSupported() || Features.FUNC_USE_QCOM_FACE.isSupported()) {
                faceEngine = new QualcommFace(mContext);
            } else {
                faceEngine = new FaceVision(mContext);
            }

            // Start Neural Network Control engine
            NNEngineControl.getInstance().initialize(mApplication,
                    mContext,
                    filter.filter(NNEngineType.LIST_AES_OBJ_SCN_CVF_FAN),
                    faceEngine,
                    NNClusterControl.CallerApp.CAMERA);
            // The neural network engine is reinitialised with the wider movie engine list narrowed
            // by the filter, then started.
            NNEngineControl.getInstance().start();

            // Start Hash control engine
            HashControl.getInstance().initialize(mContext);
            // HashControl is started here for the movie state. That state adds it to its own
            // engine list only when its digest switch is on, and it releases HashControl in its
            // stop.
            HashControl.getInstance().start();

            // extraData becomes the movie bundle and must hold camera, movieWidth, movieHeight and
            // rotation. Otherwise the MovieState constructor throws IllegalArgumentException after
            // the engines above have already been started.
            result = new Result(1, new MovieState(mContext, mApplication, extraData));
            break;

        default:
            // Any other mode keeps this state and returns code 3.
            result = new Result(3, this);
        }

        AILog.d(TAG, "start() end ret="+result);
        return result;
    }

    @Override
    public Result stop() {
        AILog.d(TAG, "stop() start");
        // Each engine drops its listeners and then stops; observers are removed and listeners
        // finished afterwards. Unlike MovieState, HashControl is not released here.
        for (AIControlBase engine:mEngineList) {
            // Unregister all observers
            engine.unregisterAllListener();
            // Stop engine
            engine.stop();
        }
        // Unregister all observer
        super.unregisterAllObserver();
        // Stop listeners
        for (IEngineListener listener:mEngineListenerList) {
            listener.finish();
        }
        if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
            // Saves the clustering list, which exists under the same feature check used when it
            // was created.
            mClusteringPictureList.exportPreferences();
        }

        // result ok, transit to Idle state.
        Result result = new Result(1, new IdleState(mContext, mApplication));

        AILog.d(TAG, "stop() end ret="+result);
        return result;
    }

    @Override
    public String toString() {
        return toString(TAG);
    }

}
