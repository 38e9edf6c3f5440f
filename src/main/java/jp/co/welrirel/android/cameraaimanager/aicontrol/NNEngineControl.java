/*
 * Singleton that feeds camera frames, as a YUV Image or a Bitmap, to the NN engine and runs a face
 * engine alongside it. A feed is accepted only in IDLE with feeding on. If a requested engine is
 * not yet initialized, or the image size changed, it adds the engines, posts a re-initialize
 * message and skips the frame. A feed containing "OD" posts its frame data to mEngineHandler.
 * processImage and processBitmap run the face engine on a frame, optionally pass face rects on for
 * face analysis, wait up to 250 ms on the detection latch, and hand the faces to NNEngineCallbacks
 * for merging and delivery. initialize must come before initEngine, which uses the app, caller and
 * engine list it stores.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.Image;
import android.os.Message;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.debug.ImageBuffer;
import jp.co.welrirel.android.nnengine.InferrerConfig;
import jp.co.welrirel.android.nnengine.NNEngine;
import jp.co.welrirel.android.nnengine.EngineResult.EngineState;

/**
 * NNエンジン制御クラス
 */
public class NNEngineControl extends ThunderViewBase {
    private static final String TAG = NNEngineControl.class.getSimpleName();
    /**
     * When this debug property is left at its default of -1, the debug image dump in feedImage is
     * skipped.
     */
    private static final int DEBUG_RECOGNITION_IMAGE =
            SystemProperties.getInt("cameraai.debug.aiauto.recog", -1);

    private static NNEngineControl instance = new NNEngineControl();
    private NNEngineCallbacks mNNEngineCallbacks;
    /**
     * Engine names initialized so far; join adds names, and changeEngineNumber maps names to the
     * engine numbers NNEngine takes.
     */
    private NNEngineType mInitializeEngine = new NNEngineType();
    /**
     * Latch of the current frame. Its count is the number of detection results expected: 1 for
     * "OD", plus 1 for "FA".
     */
    private CountDownLatch mDetectionCountDownLatch;
    /**
     * Engine list of the last accepted "OD" feed; processImage and processBitmap check it for
     * "FA".
     */
    private ArrayList<String> mProcessEngineList = new ArrayList<>();
    /**
     * mFaceEngineStore holds the face engine given to initialize, and mFaceEngine is the active
     * one. initEngine copies the store into mFaceEngine, and release and releaseEngine reset them
     * to NullFaceEngine.
     */
    private IFaceEngine mFaceEngineStore = new NullFaceEngine();
    private IFaceEngine mFaceEngine = new NullFaceEngine();
    private Application mApp;
    private NNClusterControl.CallerApp mCallerApp;

    private NNEngineControl() {
        super(TAG);
    }

    /**
     * 顔エリアのターゲット位置を NN エンジンに設定する。
     *
     * @param faceRectF Detect した顔の座標
     * @return true; NN エンジンに渡された場合。
     */
    private synchronized boolean feedTargetRects(final List<RectF> faceRectF) {
        AILog.d(TAG, "feedTargetRects() state=" + getState() + " feedOn=" + getFeedOn());
        // Rects are only passed on while a frame is PROCESSING. A false return makes the caller
        // count down the face-analysis share of the latch itself.
        if (getState() != State.PROCESSING) {
            return false;
        }
        int[] emptyTargetRectList = mInitializeEngine.changeEngineNumber(NNEngineType.LIST_FAN);
        return NNEngine.getInstance().updateTargetRects(faceRectF, emptyTargetRectList);
    }

    /**
     * インスタンス取得
     * @return NNEngineControl のインスタンス
     */
    public static NNEngineControl getInstance() {
        return instance;
    }

    /**
     * 初期化が必要かを取得
     * @param imageInfo  確認する画像情報
     * @param engineList  確認するエンジン名リスト
     * @return 初期化の要否
     */
    private boolean needInitialize(ImageInfo imageInfo, ArrayList<String> engineList) {
        AILog.d(TAG, "needInitialize() start engine=" +
                NNEngineType.toString(engineList) + " initializedEngine=" + mInitializeEngine);
        // Re-initialization is needed when any requested engine is missing. Otherwise it is needed
        // only if the size differs from the last image; with no last image, as after
        // releaseEngine, it is not.
        if (!mInitializeEngine.contains(engineList)) {
            return true;
        }
        if (mImageInfo == null) {
            return false;
        }
        return imageInfo.isSizeChanged(mImageInfo);
    }

    /**
     * 顔エンジンを復元
     * @return 復元した顔エンジン
     */
    private IFaceEngine restoreFaceEngine() {
        return mFaceEngineStore;
    }

    /**
     * ビットマップ供給
     * @param bitmap  解析するビットマップ
     * @param imageInfo  ビットマップの形状情報
     * @param engineList  実行するエンジンリスト
     * @return 実行結果
     */
    public synchronized boolean feedBitmap(Bitmap bitmap, ImageInfo imageInfo, ArrayList<String> engineList) {
        AILog.d(TAG, "feedBitmap() state=" + getState() + " feedOn=" + getFeedOn());
        // Face analysis only runs in the handler step posted for "OD" feeds, so a list holding
        // just "FA" is rejected with an exception. A list such as "FA" plus "SR" passes this
        // check.
        if (engineList.size() == 1 && engineList.contains("FA")) {
            throw new IllegalArgumentException("Unsupported FaceAnalysis Only.");
        }
        if (getState() != State.IDLE) {
            return false;
        }
        if (!getFeedOn()) {
            return false;
        }
        // The frame is not processed. The image info and engines are recorded, pending handler
        // messages are dropped, and message 4 is posted before returning false.
        if (needInitialize(imageInfo, engineList)) {
            mImageInfo = imageInfo;
            mInitializeEngine.join(engineList);
            removeAllEngineHandlerMessages();
            changeState(State.RE_INITIALIZE_REQUESTING);
            Message msg = mEngineHandler.obtainMessage(4);
            mEngineHandler.sendMessage(msg);
            return false;
        }
        mImageInfo = imageInfo;
        EngineState engineState = mNNEngineCallbacks.getState();
        // Frames are only processed once init or the previous image has finished; in any other
        // engine state the state stays IDLE and false is returned.
        if (engineState == EngineState.ST_INIT_FINISH ||
            engineState == EngineState.ST_IMAGE_PROC_FINISH) {
            changeState(State.PROCESS_REQUESTING);
            // Worked values: "OD" and "FA" give 2, "OD" alone gives 1, and "SR" alone gives 0, a
            // latch that is already open.
            int detectionLimit = engineList.contains("OD") ? (engineList.contains("FA") ? 2 : 1) : 0;
            mDetectionCountDownLatch = new CountDownLatch(detectionLimit);
            /* Bitmapデータ処理要求 */
            int[] engineNumberList = mInitializeEngine.changeEngineNumber(engineList);
            // Set before the engine is fed, as its threads may answer before processBitmap
            // returns. Bitmaps carry the wall-clock time as their timestamp.
            mNNEngineCallbacks.setFeedData(
                imageInfo, System.currentTimeMillis(), mDetectionCountDownLatch);
            if (NNEngine.getInstance().processBitmap(bitmap,
                    engineNumberList, imageInfo.getRotationForNNEngine())) {
                // With "OD", the state stays PROCESS_REQUESTING and the bitmap goes to the
                // handler. Without it, the frame is done and the state returns to IDLE. If
                // processBitmap fails, the state also returns to IDLE and false is returned.
                if (engineList.contains("OD")) {
                    mProcessEngineList = engineList;
                    /* 顔情報を別スレッドで取得 (処理待ちは NNEngine のコールバック) */
                    Message msg = mEngineHandler.obtainMessage(2, bitmap);
                    mEngineHandler.sendMessage(msg);
                } else {
                    changeState(State.IDLE);
                }
                return true;
            } else {
                changeState(State.IDLE);
            }
        }
        return false;
    }

    /**
     * YUV 画像供給
     * @param image  解析する画像
     * @param imageInfo  画像の形状情報
     * @param engineList  実行するエンジンリスト
     * @return 実行結果
     */
    public synchronized boolean feedImage(Image image, ImageInfo imageInfo, ArrayList<String> engineList) {
        AILog.d(TAG, "feedImage() state=" + getState() + " feedOn=" + getFeedOn());
        if (engineList.size() == 1 && engineList.contains("FA")) {
            throw new IllegalArgumentException("Unsupported FaceAnalysis Only.");
        }
        if (getState() != State.IDLE) {
            return false;
        }
        if (!getFeedOn()) {
            return false;
        }
        if (needInitialize(imageInfo, engineList)) {
            mImageInfo = imageInfo;
            mInitializeEngine.join(engineList);
            removeAllEngineHandlerMessages();
            changeState(State.RE_INITIALIZE_REQUESTING);
            Message msg = mEngineHandler.obtainMessage(4);
            mEngineHandler.sendMessage(msg);
            return false;
        }

        mImageInfo = imageInfo;
        EngineState engineState = mNNEngineCallbacks.getState();
        if (engineState == EngineState.ST_INIT_FINISH ||
            engineState == EngineState.ST_IMAGE_PROC_FINISH) {
            changeState(State.PROCESS_REQUESTING);

            // Debug-only image dump, taken only when the property is set and the device is a debug
            // build.
            if (DEBUG_RECOGNITION_IMAGE != -1 && DeviceInfo.isDebug()) {
                ImageBuffer.YUV_420_888toNV21(image);
            }

            int detectionLimit = engineList.contains("OD") ? (engineList.contains("FA") ? 2 : 1) : 0;
            mDetectionCountDownLatch = new CountDownLatch(detectionLimit);

            /* Imageデータ処理要求 */
            byte[] yuvData = YUV_420_888toNV21(image);
            int[] engineNumberList = mInitializeEngine.changeEngineNumber(engineList);
            // Unlike feedBitmap, this uses the Image's own timestamp. The NN engine gets the Image
            // itself, while the handler gets the yuvData bytes.
            mNNEngineCallbacks.setFeedData(
                    imageInfo, image.getTimestamp(), mDetectionCountDownLatch);
            if (NNEngine.getInstance().processImage(image,
                    engineNumberList, imageInfo.getRotationForNNEngine())) {
                if (engineList.contains("OD")) {
                    mProcessEngineList = engineList;
                    /* 顔情報を別スレッドで取得 (処理待ちは NNEngine のコールバック) */
                    Message msg = mEngineHandler.obtainMessage(1, yuvData);
                    mEngineHandler.sendMessage(msg);
                } else {
                    changeState(State.IDLE);
                }
                return true;
            } else {
                changeState(State.IDLE);
            }
        }
        return false;
    }

    /**
     * エンジン初期化
     * @return 初期化結果
     */
    @Override
    public boolean initEngine() {
        // An empty config list means no engine config could be built, and init stops before
        // NNEngine is touched.
        List<InferrerConfig> configList = mInitializeEngine.makeConfig(mApp);
        if (configList.size() == 0) {
            AILog.e(TAG, "load failed");
            return false;
        }
        CountDownLatch initCountDownLatch = new CountDownLatch(1);
        // New callbacks are made on each init. They get the index-aligned configs and engine names
        // and share the listener list with this control.
        mNNEngineCallbacks =
                new NNEngineCallbacks(mContext, configList, mInitializeEngine.getList(),
                                      initCountDownLatch, mEngineListener);
        if (NNEngine.getInstance().init(mApp, mContext, mNNEngineCallbacks)) {
            // The active face engine comes from the one stored by initialize. If it is not
            // available, both the store and the active engine become NullFaceEngine.
            mFaceEngine = restoreFaceEngine();
            if (!mFaceEngine.isAvailable()) {
                mFaceEngineStore = new NullFaceEngine();
                mFaceEngine = restoreFaceEngine();
            }
            mFaceEngine.init();
            if (mInitializeEngine.getList().contains("FA")) {
                // Clustering is set up only when "FA" is among the engines; releaseEngine releases
                // it under the same condition.
                NNClusterControl.getInstance().initializeSync(mApp, mContext, mCallerApp);
            }

            // Success depends on ST_INIT_FINISH arriving within initWaiter's 10-second wait, not
            // only on init returning true.
            boolean ret = mNNEngineCallbacks.initWaiter();
            AILog.d(TAG, "initWaiter=" + ret);
            return ret;
        }
        AILog.w(TAG, "initialize failed");
        return false;
    }

    /**
     * 初期化
     * @param app  呼び出し元のアプリケーション
     * @param context  呼び出し元のコンテキスト
     * @param engineList  初期化するエンジンリスト
     * @param faceEngine  使う顔エンジン
     * @param callerApp  呼び出し元のアプリ
     * @return 初期化結果
     */
    public boolean initialize(Application app, Context context,
                                 ArrayList<String> engineList,
                                 IFaceEngine faceEngine,
                                 NNClusterControl.CallerApp callerApp) {
        AILog.d(TAG, "initialized() state=" + getState() +
                " engine=" + NNEngineType.toString(engineList) + " face=" + faceEngine);
        mApp = app;
        // Replaces the whole engine set. Engines added later by feeds are joined into this object.
        mInitializeEngine = new NNEngineType(engineList);
        mFaceEngineStore = faceEngine;
        mCallerApp = callerApp;
        return super.initialize(context);
    }

    /**
     * 初期化条件判断。NNEngine ではこの関数を使わないため常に false を戻す。
     * @param imageInfo  チェックする画像情報
     * @return 初期化の要否
     */
    @Override
    public boolean needInitialize(ImageInfo imageInfo) {
        return false;
    }

    /**
     * 画像処理
     * @param bitmap  処理する画像
     */
    @Override
    public void processBitmap(Bitmap bitmap) {
        AILog.d(TAG, "processBitmap() start");
        // With no image info, as after releaseEngine, the frame is dropped and callbackDetection
        // is not called.
        if (mFaceEngine == null) {
            return;
        }
        if (mImageInfo == null) {
            return;
        }
        FaceList faceList = mFaceEngine.processBitmap(bitmap, mImageInfo);
        // If the rects could not be passed on, no face-analysis result will come, so its share of
        // the latch is counted down here and the wait below is not held for it.
        if (mProcessEngineList.contains("FA")) {
            final boolean ret = feedTargetRects(faceList.getFaceRectF());
            AILog.d(TAG, "feedTargetRects() ret=" + ret);
            if (!ret) {
                mDetectionCountDownLatch.countDown();
            }
        }
        /* 顔分析結果が来るまで最大 250msec wait */
        try {
            // Waits for the detection and face-analysis results for at most 250 ms. On timeout it
            // continues with whatever has arrived, and callbackDetection substitutes an empty
            // object list if needed.
            mDetectionCountDownLatch.await(250, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AILog.w(TAG, "processBitmap()", e);
        }
        mNNEngineCallbacks.callbackDetection(faceList);
    }

    /**
     * 画像処理
     * @param yuvData  バイナリ形式の画像
     */
    @Override
    public void processImage(byte[] yuvData) {
        AILog.d(TAG, "processImage() start");

        if (mFaceEngine == null) {
            return;
        }
        if (mImageInfo == null) {
            return;
        }
        FaceList faceList = mFaceEngine.processImage(yuvData, mImageInfo);
        // Same face-analysis handling as processBitmap, working on the yuvData bytes posted by
        // feedImage.
        if (mProcessEngineList.contains("FA")) {
            final boolean ret = feedTargetRects(faceList.getFaceRectF());
            AILog.d(TAG, "feedTargetRects() ret=" + ret);
            if (!ret) {
                mDetectionCountDownLatch.countDown();
            }
        }
        /* 顔分析結果が来るまで最大 250msec wait */
        try {
            mDetectionCountDownLatch.await(250, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AILog.w(TAG, "processImage()", e);
        }
        // Delivery happens after the wait even when results are missing, so each processed frame
        // yields one detection callback.
        mNNEngineCallbacks.callbackDetection(faceList);
    }

    /**
     * リソース解放
     * @return 解放結果
     */
    @Override
    public boolean release() {
        // Clears the stored face engine, so a later initEngine uses NullFaceEngine unless
        // initialize supplies a new one.
        mFaceEngineStore = new NullFaceEngine();
        return super.release();
    }

    /**
     * エンジン解放
     * @return 解放結果
     */
    @Override
    public boolean releaseEngine() {
        mFaceEngine.release();
        mFaceEngine = new NullFaceEngine();
        // Mirrors initEngine: clustering was set up only when "FA" was among the engines.
        if (mInitializeEngine.getList().contains("FA")) {
            NNClusterControl.getInstance().releaseSync();
        }
        NNEngine.getInstance().close();
        // Clearing the image info makes processImage and processBitmap return early.
        // mInitializeEngine is kept, so needInitialize then decides on the engine set alone.
        mImageInfo = null;
        return true;
    }
}
