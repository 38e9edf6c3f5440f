/*
 * Runs the camera AI pipeline while recording movies. The constructor reads the shutter and digest
 * switches from the bundle, builds the feature-dependent AI functions and listeners, and registers
 * every listener on every engine in its engine list. Frames arrive through feedBitmap and
 * feedImage and go to the chosen image feeder. Shutter and saved-picture events are forwarded to
 * the live shutter, live story, logger and clustering list when those exist. start and stop return
 * a Result naming the next state: still mode stops this state, reinitialises the shared neural
 * network engine and hands over to a new StillState, and stop detaches everything and points to a
 * new IdleState.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.ThermalWatcher;
import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.EngineFilter;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NullFaceEngine;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfoFactory;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.aifunction.clustering.ClusteringPictureList;
import jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase;
import jp.co.welrirel.android.cameraaimanager.aifunction.digest.v2.LiveStory;
import jp.co.welrirel.android.cameraaimanager.aifunction.focus.ImportantAreaMovie;
import jp.co.welrirel.android.cameraaimanager.aifunction.object.ObjectIdManager;
import jp.co.welrirel.android.cameraaimanager.aifunction.scene.AutoSceneMovie;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.Framing;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.LiveShutter;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.debug.DebugListener;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.log.ManagerLogger;

/*
 * Movie state
 */
public class MovieState extends ManagerStateBase {

    /** Log tag */
    private static final String TAG = MovieState.class.getSimpleName();

    /** Live Shutter instance */
    private AIFunction mLiveShutter = null;

    /** Live Story instance */
    private AIFunction mLiveStory = null;
    
    /** Logger instance */
    private IEngineListener mManagerLogger = null;
    
    /** Thermal Watcher instance */
    private ThermalWatcher mThermalWatcher = null;

    /** Clustering Picture List instance */
    private ClusteringPictureList mClusteringPictureList;

    /** Image Feeder instance */
    private IEngineListener mImageFeeder;

    /** Shutter function enable flag */
    private boolean mShutterEnable;

    /** Digest function enable flag */
    private boolean mDigestEnable;

    
    
    
    /*************************************************************************
     * Basic method of state
     *************************************************************************/
    /**
     * Constructor
     * @param context     Application context
     * @param application Application callback
     * @param bundle      Camera information and other
     */
    MovieState(Context context, Application application, Bundle bundle) {
        mContext = context;
        mApplication = application;
        mBundle = bundle;

        // The bundle must hold camera, movieWidth, movieHeight and rotation, or construction fails
        // with IllegalArgumentException before anything is built. The shutter and digest switches
        // are optional and count as true when absent.
        checkBundleKey(mBundle);
        mShutterEnable = mBundle.getBoolean("shutter", true);
        mDigestEnable  = mBundle.getBoolean("digest", true);

        // Create Engine list to listen
        ObjectIdManager objectIdManager = new ObjectIdManager(mContext, 2);
        mEngineListenerList.add(objectIdManager);
        // AutoSceneMovie is always created, and it goes into both lists because it acts as an
        // observed AI function and as an engine listener.
        AutoSceneMovie autoschene = new AutoSceneMovie(mCameraAICallbacks);
        mAIFunctionList.add(autoschene);
        mEngineListenerList.add(autoschene);
        if (Features.FUNC_MOTION_BLUR_SUPPRESSION_MOVIE.isSupported()) {
            ImportantAreaMovie importantareamovie = new ImportantAreaMovie(mCameraAICallbacks, mContext, mBundle);
            mAIFunctionList.add(importantareamovie);
            mEngineListenerList.add(importantareamovie);
        }
        // Trigger holder of Live Shutter, Framing, ManagerLogger
        TriggerHolder triggerHolder = new TriggerHolder();
        // Live Shutter needs either shutter feature plus the shutter switch. Framing is created
        // only inside this branch, so it never exists without Live Shutter and always gets the
        // shutter's holder.
        if ((Features.FUNC_LIVE_SHUTTER.isSupported() || Features.FUNC_LIVE_SNAPSHOT.isSupported()) && mShutterEnable) {
            mLiveShutter = new LiveShutter(mCameraAICallbacks, mContext);
            mAIFunctionList.add(mLiveShutter);
            mEngineListenerList.add(mLiveShutter);
            triggerHolder = ((LiveShutter)mLiveShutter).getTriggerHolder();
            if (Features.FUNC_FRAMING.isSupported()) {
                Framing framing = new Framing(mCameraAICallbacks, mContext, triggerHolder);
                mAIFunctionList.add(framing);
                mEngineListenerList.add(framing);
            }
        }
        // The v1 Live Story is chosen when any of the three basic story features is supported. The
        // v2 class is used only when none of them is and a Pro variant is. Either way the digest
        // switch must be on, otherwise mLiveStory stays null.
        if (Features.FUNC_LIVE_STORY.isSupported() || Features.FUNC_LIVE_STORY_LITE.isSupported() || Features.FUNC_LIVE_STORY_ONLY_FACE.isSupported()) {
            if (mDigestEnable) {
                mLiveStory = new jp.co.welrirel.android.cameraaimanager.aifunction.digest.v1.LiveStory(mCameraAICallbacks,
                        mContext, mBundle, triggerHolder);
                mAIFunctionList.add(mLiveStory);
                mEngineListenerList.add(mLiveStory);
            }
        } else if (Features.FUNC_LIVE_STORY_PRO.isSupported() || Features.FUNC_LIVE_STORY_PRO_LITE.isSupported()) {
            if (mDigestEnable) {
                mLiveStory = new LiveStory(mCameraAICallbacks, mContext, mBundle, triggerHolder);
                mAIFunctionList.add(mLiveStory);
                mEngineListenerList.add(mLiveStory);
            }
        }
        // Image feeder
        if (DeviceInfo.getProduct().equals("Banagher")) {
            mImageFeeder = new ImageFeederMovieBanagher(mContext, triggerHolder, mDigestEnable);
        } else {
            mImageFeeder = new ImageFeederMovie(mContext, triggerHolder, mDigestEnable);
        }
        mEngineListenerList.add(mImageFeeder);
        // Debug listener
        DebugListener debugListener = new DebugListener();
        mEngineListenerList.add(debugListener);
        // ManagerLogger
        if (DeviceInfo.isDebug()) {
            mManagerLogger = new ManagerLogger(mContext, triggerHolder);
            mEngineListenerList.add(mManagerLogger);
        }

        // Create Engine list
        mEngineList.add(NNEngineControl.getInstance());
        // HashControl joins the engine list only when digest is enabled, so start(2) starts it
        // only in that case, while stop releases it regardless.
        if (mDigestEnable) {
            mEngineList.add(HashControl.getInstance());
        }

        // Register all listener to all engine
        for (AIControlBase engine:mEngineList) {
            for (IEngineListener listener:mEngineListenerList) {
                engine.registerListener(listener);
            }
        }
        // The clustering list is created under the same feature check that onPictureSaved and stop
        // repeat before touching it.
        if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
            mClusteringPictureList = new ClusteringPictureList(mContext);
        }
        // Register AIFunciton to Observer
        for (AIFunction function:mAIFunctionList) {
            super.registerObserver(function);
        }
    }

    @Override
    public void feedBitmap(Bitmap bitmap) {

        // Frame metadata comes from the bundle validated in the constructor. The cast means both
        // feeder classes have to implement IImageFeeder; feedImage below does the same.
        ImageInfo info = ImageInfoFactory.getInstance(bitmap, mBundle);

        ((IImageFeeder)mImageFeeder).feedBitmap(bitmap, info);
    }

    @Override
    public void feedImage(Image image) {

        ImageInfo info = ImageInfoFactory.getInstance(image, mBundle);

        ((IImageFeeder)mImageFeeder).feedImage(image, info);
    }

    @Override
    public Result initialize(Application application) {
        AILog.d(TAG, "initialize() start");
        // Initialising keeps this same state and returns code 2, and release below does likewise.
        Result result = new Result(2, this);
        AILog.d(TAG, "initialize() end ret="+result);
        return result;
    }

    
    @Override
    public void notifyShutterResult(boolean shutter, int trigger) {
        AILog.d(TAG, "notifyShutterResult() start shutter="+shutter+" id="+trigger);
        // Each forward happens only when its target was built: Live Shutter needs its features and
        // the shutter switch, and the logger needs a debug build.
        if (mLiveShutter != null) {
            ((LiveShutter)mLiveShutter).notifyShutterResult(shutter, trigger);
        }
        if (mManagerLogger != null) {
            ((ManagerLogger)mManagerLogger).setUserShutterTrigger();
        }
    }

    @Override
    public void onPictureSaved(String path, String fileName, int trigger) {
        AILog.d(TAG, "onPictureSaved() start dirPath="+path+" fileName="+fileName+" triggerId="+trigger);
        if (mLiveStory != null) {
            ((LiveStoryBase)mLiveStory).onPictureSaved(path, fileName, trigger);
        }
        // path and fileName are joined as they are, with no separator added, so a directory of
        // /dcim/ and a name of a.jpg give /dcim/a.jpg.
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

            // Stopping first detaches this state's listeners and observers from the shared engines
            // and finishes them. The IdleState result it returns is dropped because still mode
            // follows directly.
            stop();

            // Start Neural Network Control engine
            NNEngineControl.getInstance().initialize(mApplication,
                                                     mContext,
                                                     filter.filter(NNEngineType.LIST_OBJ_SCN),
                                                     new NullFaceEngine(),
                                                     NNClusterControl.CallerApp.CAMERA);
            // The singleton neural network engine is reinitialised for still use with the object
            // and scene list and no face engine, then started. The new StillState then registers
            // its own listeners on it.
            NNEngineControl.getInstance().start();
            
            result = new Result(1, new StillState(mContext, mApplication));
            break;

        case 2: // movie
            // Already in movie mode: every engine built in the constructor, including HashControl
            // when digest is on, is started and this state is kept.
            for (AIControlBase engine : mEngineList) {
                engine.start();
            }
            result = new Result(1, this);
            break;

        default:
            // Any other mode leaves this state unchanged and returns code 3.
            result = new Result(3, this);
        }

        AILog.d(TAG, "start() end ret="+result);
        return result;
    }

    @Override
    public Result stop() {
        AILog.d(TAG, "stop() start");
        // Each engine drops its listeners before it is stopped, and only after all engines are
        // done are the observers removed and the listeners finished.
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
        // Release hash control
        HashControl.getInstance().release();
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

    private void checkBundleKey(Bundle bundle) {
        // All four keys must be present; a single missing one fails the check, and the exception
        // message includes the whole bundle.
        if (!(bundle.containsKey("camera")
                && bundle.containsKey("movieWidth")
                && bundle.containsKey("movieHeight")
                && bundle.containsKey("rotation"))) {
            throw new IllegalArgumentException("bundle is not valid : " + bundle);
        }
    }

}
