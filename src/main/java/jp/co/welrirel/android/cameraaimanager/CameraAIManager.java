/*
 * Exposes one process-wide manager that forwards lifecycle calls and frame and capture events to
 * the current ManagerStateBase object. For initialize, start, stop and release, the state returns
 * a Result holding a status code and the state to switch to. Each of these methods applies its own
 * side effects only when the code is SUCCESS, then stores the returned state through changeState.
 * initialize builds a preview HandlerThread and a YUV ImageReader whose frames are pushed into the
 * state on that thread, and a successful release closes both and clears CameraData. Rotation,
 * still size, focus id, zoom and capture results registered here are stored in the static
 * CameraData for other code to read.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.digest.v2.IntentDigestService;
import jp.co.welrirel.android.cameraaimanager.state.InitState;
import jp.co.welrirel.android.cameraaimanager.state.ManagerStateBase;
import jp.co.welrirel.android.cameraaimanager.state.Result;

/**
 * Only one instance exists, built in the static block at the end of the class, and the constructor
 * is private so callers must use getInstance.
 */
public class CameraAIManager {

    private static final String TAG = CameraAIManager.class.getSimpleName();

    /**
     * Assigned once by the static initializer, so it is non-null as soon as the class is loaded.
     */
    private static CameraAIManager instance;

    private Context mContext = null;

    /**
     * Callbacks handed to a state on each successful start. The default is a null object, so a
     * state sees null only if registerCallbacks is given null.
     */
    private CameraAICallbacks mCameraAICallbacks = new NullCameraAICallbacks();

    /**
     * Created by the first successful initialize and reused by later ones until a successful
     * release quits it and sets it back to null.
     */
    private HandlerThread mPreviewThread = null;
    private Handler mPreviewHandler = null;
    private ImageReader mImageReader = null;
    /**
     * One listener object is shared by every ImageReader that initialize creates.
     */
    private ImageReader.OnImageAvailableListener mImageReaderListener = new ImageReaderListener();
    /**
     * Volatile because lifecycle calls write it on the caller's thread while ImageReaderListener
     * reads it on the preview thread. It starts as an InitState with no context, and initialize
     * supplies the context.
     */
    private volatile ManagerStateBase mState = new InitState(null);

    /** 未対応のscene ID */
    public static final int SCENE_NONE        = 0;
    /** 花 */
    public static final int SCENE_FLOWER      = 1;
    /** 食品 */
    public static final int SCENE_FOOD        = 2;
    /** 朝日・夕日 */
    public static final int SCENE_SUNRISE     = 3;
    /** 板書 */
    public static final int SCENE_WHITEBOARD  = 4;
    /** 花火 */
    public static final int SCENE_FIREWORK    = 5;
    /** 人物 */
    public static final int SCENE_PERSON      = 6;
    /** 犬 */
    public static final int SCENE_DOG         = 7;
    /** 猫 */
    public static final int SCENE_CAT         = 8;
    /** 新幹線 */
    public static final int SCENE_TRAIN       = 9;
    /** シーンを更新しない */
    public static final int SCENE_NO_UPDATE   = -1;

    /** オブジェクトIDが取得できない場合のIDを示す */
    public static final int FOCUS_NONE = -1;

    /** サポートされないAIモード */
    public static final int AI_MODE_NONE = 0;
    /** 静止画向けAIモード */
    public static final int AI_MODE_STILL = 1;
    /** 動画向けAIモード */
    public static final int AI_MODE_MOVIE = 2;
    /** AI被写体検索モード */
    public static final int AI_MODE_ANALYSIS = 4;
    public static final int AI_MODE_PLAY = 5;
    /** クラスタリングモード */
    public static final int AI_MODE_CLUSTERING = 6;

    /** 成功. */
    public static final int SUCCESS = 1;
    /** 状態異常. */
    public static final int STATE_ERROR = 2;
    /** パラメータ異常. */
    public static final int PARAM_ERROR = 3;
    /** 失敗. */
    public static final int FAIL_ERROR = 4;
    public static final int NONE = 0;

    public static final String ACTION_DIGEST_COMPLETED =
            "jp.co.welrirel.android.cameraaimanager.action.DIGEST_COMPLETED";
    public static final String KEY_DIGEST = "digest";
    public static final String KEY_DIRECTORY_PATH = "dirPath";
    /** カメラの向き */
    public static final String KEY_ROTATION = "rotation";
    /**
     * Also used as the Intent extra that carries the saved video's file name in onVideoSaved.
     */
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_SHUTTER = "shutter";

    /**
     * Rotation values in degrees; CameraData starts at 90 and its clear method resets it to 90.
     */
    public static final int PREVIEW_ROTATION_0 = 0;
    public static final int PREVIEW_ROTATION_90 = 90;
    public static final int PREVIEW_ROTATION_180 = 180;
    public static final int PREVIEW_ROTATION_270 = 270;

    public static final String KEY_FEED_INTERVAL   = "feedInterval";

    /** テスト用アプリ判別パラメータ */
    public static final String KEY_TEST_APP = "testApp";
    public static final String KEY_MOVIE_WIDTH     = "movieWidth";
    public static final String KEY_MOVIE_HEIGHT    = "movieHeight";
    public static final String KEY_MOVIE_ROTATION  = "movieRotation";
    public static final String KEY_EIS             = "eis";
    public static final String KEY_CAPTURE_WIDTH   = "captureWidth";
    public static final String KEY_CAPTURE_HEIGHT  = "captureHeight";

    /** Camera1 */
    public static final int CAMERA_ONE   = 1;
    /** Camera2 */
    public static final int CAMERA_MULTI = 0;
    /** Camera2, MoviePreview */
    public static final int CAMERA_MULTI_MOVIE_PREVIEW = 2;

    public static final String KEY_CAMERA_MODE = "camera";

    /**
     * Fixed size of the ImageReader built in initialize, independent of any still size registered
     * later.
     */
    private static final int DEFAULT_PREVIEW_WIDTH  = 640;
    private static final int DEFAULT_PREVIEW_HEIGHT = 480;

    /**
     * Turns a result code into a name for logging; any value other than the five listed codes
     * gives "UNKNOWN_CODE".
     */
    public static String getCodeName(int code) {
        switch(code) {
            case CameraAIManager.NONE:
                return "NONE";
            case CameraAIManager.SUCCESS:
                return "SUCCESS";
            case CameraAIManager.STATE_ERROR:
                return "STATE_ERROR";
            case CameraAIManager.PARAM_ERROR:
                return "PARAM_ERROR";
            case CameraAIManager.FAIL_ERROR:
                return "FAIL_ERROR";
            default:
                return "UNKNOWN_CODE";
        }
    }

    /**
     * SCENE_NONE, SCENE_NO_UPDATE and any id above SCENE_TRAIN all give "unknown scene". The
     * whiteboard name "bw_board" is the same key whose threshold registerCaptureResult changes in
     * Definition.sSceneThreshold.
     */
    public static String getSceneName(int scene) {
        switch(scene){
            case CameraAIManager.SCENE_FLOWER:
                return "flower";
            case CameraAIManager.SCENE_FOOD:
                return "food";
            case CameraAIManager.SCENE_SUNRISE:
                return "sunrise";
            case CameraAIManager.SCENE_WHITEBOARD:
                return "bw_board";
            case CameraAIManager.SCENE_FIREWORK:
                return "firework";
            case CameraAIManager.SCENE_PERSON:
                return "person";
            case CameraAIManager.SCENE_DOG:
                return "dog";
            case CameraAIManager.SCENE_CAT:
                return "cat";
            case CameraAIManager.SCENE_TRAIN:
                return "train";
            default:
                return "unknown scene";
        }
    }

    public static CameraAIManager getInstance() {
        return instance;
    }

    private CameraAIManager() {
    }

    /**
     * Does not assign mState itself, so every caller stores the returned state. Callbacks are
     * detached from the outgoing state only when the new state is a different object; if a call
     * returns the current state, its callbacks stay registered.
     */
    private ManagerStateBase changeState(ManagerStateBase state) {
        AILog.d(TAG, "changeState() start:" + state);
        if (mState != state) {
            mState.unregisterCallbacks();
        } else {
            AILog.d(TAG, "State is not changed.");
        }
        AILog.i(TAG, "changeState() end:" + mState + " -> " + state);
        return state;
    }

    /**
     * 各イベント発生時に呼び出されるコールバックメソッド群
     *
     */
    public interface CameraAICallbacks {

        /**
         * 新しいシーン検出を以下の引数で知らせます。
         *
         * @param scores シーン解析パラメータ
         */
        default void onSceneChanged(final float[] scores) {
        }

        /**
         * シャッタトリガを以下の引数で知らせます。
         *
         * @param flag シャッタトリガ
         */
        default void notifyShutterTrigger(final Trigger flag) {
        }

        /**
         * 撮影ガイドを以下の引数で知らせます。
         *
         * @param info 撮影ガイド
         */
        default void notifyFramingInfo(final FramingInfo info) {
        }

        /**
         * ダイジェストの実行状況を知らせます。
         *
         * @param step ダイジェストの実行状況
         */
        default void onDigestProgress(final int step) {
        }

        /**
         * 検出した被写体を知らせます。
         *
         * @param objects 被写体のリスト
         */
        default void onDetected(final ArrayList<ObjectInfoEx> objects) {
        }

        /**
         * 重要領域通知を知らせます。
         *
         * @param area 重要領域情報
         * @param id オブジェクトID
         */
        default void notifyImportantArea(final Rect area, final long id) {
        }
    }

    /**
     * If the state throws, this returns null and the state is left unchanged. On a non-success
     * code it still returns the current mImageReader, which is null before the first successful
     * initialize.
     */
    public ImageReader initialize(final Application application, final Context context) {
        AILog.d(TAG, "initialize() start");

        mContext = context;
        // The context reaches the state before its initialize runs, so the state can use it during
        // initialization.
        mState.setContext(context);

        Result ret = null;
        try {
            ret = mState.initialize(application);
        } catch (final Exception e) {
            AILog.w(TAG, "initialize()", e);
            return null;
        }

        if (ret.getCode() == SUCCESS) {
            if (mPreviewThread == null) {
                mPreviewThread = new HandlerThread("PreviewThread");
                mPreviewThread.start();
            }
            // A new Handler is made on each successful call, but it is bound to the same looper
            // while the thread lives.
            mPreviewHandler = new StaticHandler(mPreviewThread.getLooper());

            // At most four images can be held at once; the listener closes each image after use so
            // that buffers keep returning to the reader.
            mImageReader = ImageReader.newInstance(
                    DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT,
                    ImageFormat.YUV_420_888, 4);
            mImageReader.setOnImageAvailableListener(mImageReaderListener, mPreviewHandler);
        }
        // Runs on failure too, because a failing Result still names the state to move to.
        mState = changeState(ret.getState());

        AILog.d(TAG, "initialize() end imageReader=" + mImageReader);
        return mImageReader;
    }

    public void firstInitialize(final Context context) {
    }

    /**
     * If the state throws, this returns FAIL_ERROR and keeps the current state. On SUCCESS the
     * callbacks are registered on the returned state before changeState, so that state is already
     * wired when it becomes current.
     */
    public int start(final int mode, final Bundle extras) {
        AILog.d(TAG, "start() start mode=" + mode + " bundle=" + extras);

        Result ret = null;
        try {
            ret = mState.start(mode, extras);
        } catch (final Exception e) {
            AILog.w(TAG, "start()", e);
            return FAIL_ERROR;
        }

        if (ret.getCode() == SUCCESS) {
            ret.getState().registerCallbacks(mCameraAICallbacks);
            // Any exception from the debug window is swallowed so that it cannot change the
            // returned code.
            try {
                DebugWindow.getInstance().startDebugWindow(mContext, mode);
            } catch (final Exception e) {
                // Do nothing.
            }
        }
        mState = changeState(ret.getState());

        AILog.d(TAG, "start() end ret=" + ret.getCode());
        return ret.getCode();
    }

    /**
     * Only forwards to the state; no Result is read and the state is not changed.
     */
    public void startClustering() {
        AILog.d(TAG, "startClustering() start");

        try {
            mState.startClustering();
        } catch (final Exception e) {
            AILog.w(TAG, "startClustering()", e);
        }
    }

    public int stop() {
        AILog.d(TAG, "stop() start");

        // Callbacks are detached before stop runs, so they stay detached even when stop throws and
        // FAIL_ERROR is returned.
        mState.unregisterCallbacks();

        Result ret = null;
        try {
            ret = mState.stop();
        } catch (final Exception e) {
            AILog.w(TAG, "stop()", e);
            return FAIL_ERROR;
        }

        if (ret.getCode() == SUCCESS) {
            DebugWindow.getInstance().stopDebugWindow();
        }
        mState = changeState(ret.getState());

        AILog.d(TAG, "stop() end");
        return ret.getCode();
    }

    /**
     * On SUCCESS the reader and thread are released and CameraData is reset, so the next
     * successful initialize builds a new thread and reader. On failure they are kept.
     */
    public int release() {
        AILog.d(TAG, "release() start");

        Result ret = null;
        try {
            ret = mState.release();
        } catch (final Exception e) {
            AILog.w(TAG, "release()", e);
            return FAIL_ERROR;
        }

        if (ret.getCode() == SUCCESS) {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }

            if (mPreviewThread != null) {
                mPreviewThread.quit();
                mPreviewThread = null;
            }

            CameraData.clear();
        }
        mState = changeState(ret.getState());

        AILog.d(TAG, "release() end ret=" + ret);
        return ret.getCode();
    }

    /**
     * Exceptions from the state are logged and swallowed, so a bad frame never reaches the caller.
     */
    public void feedBitmap(final Bitmap bitmap) {
        try {
            mState.feedBitmap(bitmap);
        } catch (final Exception e) {
            AILog.w(TAG, "feedBitmap()", e);
        }
    }

    public void feedImage(final Image image) {
        try {
            mState.feedImage(image);
        } catch (final Exception e) {
            AILog.w(TAG, "feedImage()", e);
        }
    }

    public void notifyShutterResult(final boolean result, final int triggerId) {
        AILog.d(TAG, "notifyShutterResult() start shutter=" + result + " triggerId="
                + triggerId);

        try {
            mState.notifyShutterResult(result, triggerId);
        } catch (final Exception e) {
            AILog.w(TAG, "notifyShutterResult()", e);
        }
    }

    public void onPictureSaved(final String dirPath, final String fileName, final int triggerId) {
        AILog.d(TAG, "onPictureSaved() start dirPath=" + dirPath + " fileName=" + fileName +
                " triggerId=" + triggerId);

        try {
            mState.onPictureSaved(dirPath, fileName, triggerId);
        } catch (final Exception e) {
            AILog.w(TAG, " onPictureSaved()", e);
        }
    }

    /**
     * dirPath is only logged; the service receives just the file name.
     */
    public void onVideoSaved(final String dirPath, final String fileName) {
        AILog.d(TAG, "onVideoSaved() start dirPath=" + dirPath + " fileName=" + fileName);

        try {
            Intent intent = null;
            // v1 features are checked first, so if a v1 and a v2 feature are both supported, the
            // v1 service is used.
            if (Features.FUNC_LIVE_STORY.isSupported()
                    || Features.FUNC_LIVE_STORY_LITE.isSupported()
                    || Features.FUNC_LIVE_STORY_ONLY_FACE.isSupported()) {
                intent = new Intent(mContext,
                        jp.co.welrirel.android.cameraaimanager.digest.v1.IntentDigestService.class);
            } else if (Features.FUNC_LIVE_STORY_PRO.isSupported()
                        || Features.FUNC_LIVE_STORY_PRO_LITE.isSupported()) {
                intent = new Intent(mContext,
                        IntentDigestService.class);
            } else {
                // If no live story feature is supported, no service is started.
                return;
            }
            intent.setAction("jp.co.welrirel.android.cameraaimanager.action.DIGEST_MAKE_SCENARIO");
            intent.putExtra(KEY_FILE_NAME, fileName);
            mContext.startService(intent);
        } catch (final Exception e) {
            AILog.w(TAG, " onVideoSaved()", e);
        }
    }

    /**
     * AIカメラコアの処理結果をコールバックで返却するために、コールバック用リスナを設定します。
     * AIカメラコアの機能制限、コールバック種別の制限はしません。
     *
     * @param callback AIカメラコアのコールバック
     */
    public void registerCallbacks(final CameraAICallbacks callback) {
        AILog.d(TAG, "registerListener() start callbacks=" + callback);
        // Only the field changes. A state that is already running keeps its earlier callbacks
        // until the next successful start passes this object in.
        mCameraAICallbacks = callback;
    }

    /**
     * リスナを解除します。
     *
     */
    public void unregisterCallbacks() {
        AILog.d(TAG, "unregisterListener() start");
        // As with registerCallbacks, the running state is not touched; the null object takes
        // effect at the next successful start.
        mCameraAICallbacks = new NullCameraAICallbacks();
    }


    public void registerCaptureResult(final String cameraId, final CaptureResult result) {
        AILog.v(TAG, "registerCaptureResult() start cameraId=" + cameraId
                + " captureResult=" + result);
        // CameraData ignores a null id or result, leaving the previous values in place.
        CameraData.setCaptureResult(cameraId, result);

        try {
            // The whiteboard threshold is changed only for one product name: camera "3" gets 0.1
            // and every other id gets 0.45. A null product or a null cameraId in the switch throws
            // NullPointerException, which is caught below.
            if (DeviceInfo.getProduct().equals("Jerid")) {
                switch (cameraId) {
                case "0":
                case "1":
                    Definition.sSceneThreshold.put("bw_board", 0.45f);
                    break;
                case "3":
                    Definition.sSceneThreshold.put("bw_board", 0.1f);
                    break;
                case "2":
                default:
                    Definition.sSceneThreshold.put("bw_board", 0.45f);
                    break;
                }
            }
        } catch (final NullPointerException e) {
            AILog.w(TAG, "NullPointerException : CameraId is Null");
        }
    }

    public void registerStillSize(final Size size) {
        AILog.d(TAG, "registerStillSize() start size=" + size);
        CameraData.setStillSize(size);
    }

    public void registerPreviewRotation(final int rotation) {
        AILog.d(TAG, "registerPreviewRotation() start screenOrientation=" + rotation);
        CameraData.setPreviewRotation(rotation);
    }

    public void registerFocusObjectId(final int id) {
        AILog.d(TAG, "registerFocusObjectId() start id=" + id);
        CameraData.setFocusObjectId(id);
    }

    public void registerZoom(final int value) {
        AILog.v(TAG, "registerZoom() start zoom=" + value);
        CameraData.setZoom(value);
    }

    public void registerZoomScale(final float value) {
        AILog.v(TAG, "registerZoomScale() start zoomScale=" + value);
        // Truncates to one decimal place toward zero, e.g. 2.37 becomes 23.7, then 23, then 2.3;
        // -1.25 becomes -1.2.
        CameraData.setZoomScale((int) (value * (float) (10)) / (float) (10));
    }

    public String getState() {
        // Gives the simple class name of the current state, e.g. "InitState" before initialize.
        return mState.getClass().getSimpleName();
    }

    private class ImageReaderListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(final ImageReader imageReader) {
            // Runs on the preview thread. acquireNextImage can return null when no image is ready,
            // and in that case nothing is fed.
            final Image image = imageReader.acquireNextImage();
            if (image != null) {
                try {
                    mState.feedImage(image);
                } catch (final Exception e) {
                    AILog.w(TAG, "onImageAvailable()", e);
                } finally {
                    // Closed even when feedImage throws; without this the reader would stop
                    // delivering once four images were held.
                    image.close();
                }
            }
        }
    }

    static {
        instance = new CameraAIManager();
    }
}
