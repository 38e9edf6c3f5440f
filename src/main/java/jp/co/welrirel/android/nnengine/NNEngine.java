/*
 * Runs a set of registered neural-network inferrers on Bitmap or Image frames through one
 * application-wide engine object. Callers register InferrerConfig entries with addEngine while the
 * engine is uninitialized, then call init, which builds and initializes every inferrer on a
 * background handler thread and retries up to three times after a failure. Each process call feeds
 * the shared PreprocessManager, then runInference takes the single-permit frameLock and posts the
 * frame to the inferrer thread, which runs each selected engine on a four-thread pool and waits
 * for all of them. Results, progress and state changes reach the ResultListener; close waits for
 * the lock, closes inferrers and clears the registrations.
 */
package jp.co.welrirel.android.nnengine;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.Image;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.nnmodule.CVF;
import jp.co.welrirel.android.nnmodule.Cancelable;
import jp.co.welrirel.android.nnmodule.FaceAnalysis;
import jp.co.welrirel.android.nnmodule.FrameScore;
import jp.co.welrirel.android.nnmodule.ImageClassification;
import jp.co.welrirel.android.nnmodule.Logger;
import jp.co.welrirel.android.nnmodule.NNInferrer;
import jp.co.welrirel.android.nnmodule.NNMCVFBase;
import jp.co.welrirel.android.nnmodule.NNMClassifierBase;
import jp.co.welrirel.android.nnmodule.NNMDetectorBase;
import jp.co.welrirel.android.nnmodule.NNMFaceAnalysisBase;
import jp.co.welrirel.android.nnmodule.NNMFrameScoreBase;
import jp.co.welrirel.android.nnmodule.NNMImage;
import jp.co.welrirel.android.nnmodule.NNMPix2PixBase;
import jp.co.welrirel.android.nnmodule.NNMUtils;
import jp.co.welrirel.android.nnmodule.ObjectDetection;
import jp.co.welrirel.android.nnmodule.Pix2Pix;
import jp.co.welrirel.android.nnmodule.PreprocessManager;
import jp.co.welrirel.android.nnmodule.Progressive;
import jp.co.welrirel.android.nnmodule.SNPENative;

/**
 * {@link NNEngine}
 *
 * <p>
 * 推論を実行するためのエンジン
 * <p>
 * NNengineはSingletonオブジェクトのため、アプリケーション上で一つだけ存在します
 * <p>
 * {@link jp.co.welrirel.android.nnmodule.NNInferrer}オブジェクトを複数登録できるため、
 * 同じオブジェクトを複数登録することが可能です
 */
public class NNEngine {
    private static final String TAG = "k";

    /**
     * エンジン状態を表す定数
     */
    public enum EngineState {
        /**
         * Initial state and the state after close; addEngine and init are accepted only here.
         */
        S_NOTINIT,
        /**
         * Set synchronously by init and kept until the posted init work finishes, so frames are
         * refused meanwhile.
         */
        S_INIT,
        /**
         * The only state in which processBitmap and processImage start a frame.
         */
        S_READY,
        /**
         * Set by runInference when a frame is accepted; further frames are refused until the
         * inferrer thread sets READY or FATAL again.
         */
        S_COMPUTING,
        /**
         * Reached when init fails after its retries or when a frame reports a fatal error; only
         * close leaves it, by returning to S_NOTINIT.
         */
        S_FATAL
    }

    /**
     * デバッグオプションを表すクラス
     */
    public static class DebugOptions {
        public DebugOptions() {
            // Copies the logger's current setting and writes it back, so creating options does not
            // change whether logging is on.
            loggingEnabled = Logger.isEnabled();
            Logger.setEnabled(loggingEnabled);
            keepInputBitmap = false;
            keepResizedBitmaps = false;
            saveDebugImages = false;
            notifyResults = true;
        }

        /**
         * 内部利用のロガーを有効にする
         */
        public boolean loggingEnabled;

        /**
         * 入力Bitmapを保持する (default: なし)
         *
         * @see NNEngine#attachTimings
         */
        public boolean keepInputBitmap;

        /**
         * 前処理済み画像を保持する (default: なし)
         *
         * @see NNEngine#attachTimings
         */
        public boolean keepResizedBitmaps;

        /**
         * 前処理済み画像をストレージに保存する (default: false)
         *
         * @see NNEngine#attachTimings
         */
        public boolean saveDebugImages;

        public boolean notifyResults;
    }

    /**
     * Read and written both on the caller thread and on the inferrer handler thread; every frame
     * call checks it for S_READY before it touches the preprocessor.
     */
    private EngineState state;
    /**
     * Registration order defines the engine indices that callers pass in engineIndices; close
     * clears the list, so engines must be added again before the next init.
     */
    private List<InferrerConfig> engines;
    /**
     * Created eagerly when the class loads, which also starts the handler threads and thread pools
     * built in the constructor.
     */
    private static NNEngine instance = new NNEngine();
    /**
     * Built lazily from the first input Bitmap or Image and reused for later frames until close
     * releases it.
     */
    private PreprocessManager preprocessor;
    private Handler inferrerHandler = null;
    private Handler rectsHandler = null;
    private Handler cancellerHandler = null;
    /**
     * Single permit shared by init, each frame and close: it is acquired on the calling thread and
     * released on the inferrer thread once that work ends, so only one of them is in progress at a
     * time.
     */
    private Semaphore frameLock = null;
    private EngineResult.ResultListener listener = null;
    /**
     * Angle of the previous frame; a change from it makes runInference recompute every engine's
     * resizer mode.
     */
    private float lastAngle = 0.0f;
    /**
     * Used only in debug image file names; it advances once per result whose images are saved.
     */
    private long frameCount = 0;
    private DebugOptions debugOptions = new DebugOptions();
    private RenderScript renderScript = null;
    /**
     * Both pools have four fixed threads and unbounded queues, so at most four engine tasks run at
     * once and the rest wait in order.
     */
    private final ThreadPoolExecutor inferExecutor, rectExecutor;
    private final BlockingQueue<Runnable> inferQueue, rectQueue;
    /**
     * Shared by all engine tasks of one frame: reset before dispatch, set by any task that fails,
     * then read after all tasks have been waited for.
     */
    private boolean fatalError;

    /**
     * NNEngineのインスタンスを取得する
     *
     * @return NNEngineのインスタンス
     */
    public static NNEngine getInstance() {
        return instance;
    }

    /**
     * NNEngineのコンストラクタ
     * <p>
     * EngineがSingletonのため、イベント発生スレッドのHanlderもSingleton
     * <p>
     * Engineメソッドで上がってくる結果はこのハンドラで起動する
     */
    private NNEngine() {

        /* For Engine event */
        HandlerThread inferrerThread = new HandlerThread("NNE Inferrer");
        inferrerThread.setPriority(Thread.MIN_PRIORITY);
        inferrerThread.start();
        Looper inferrerLooper = inferrerThread.getLooper();
        // Init work and the per-frame coordination run on this thread; start and finish events are
        // sent from here, while each engine's result is sent from a pool thread.
        inferrerHandler = new Handler(inferrerLooper);

        /* For setTargetRects handling */
        HandlerThread rectThread = new HandlerThread("NNE Rects");
        rectThread.setPriority(Thread.MIN_PRIORITY);
        rectThread.start();
        Looper rectLooper = rectThread.getLooper();
        // updateTargetRects posts its work here, so rectangle updates run in order on their own
        // thread without waiting for a frame to end.
        rectsHandler = new Handler(rectLooper);

        HandlerThread cancellerThread = new HandlerThread("NNE Canceller");
        cancellerThread.setPriority(Thread.MIN_PRIORITY);
        cancellerThread.start();
        // Because the rects looper is used, anything posted to cancellerHandler runs on the NNE
        // Rects thread, queued together with rectangle updates.
        Looper cancellerLooper = rectThread.getLooper(); // shares the looper of the rects thread
        cancellerHandler = new Handler(cancellerLooper);

        inferQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are both 4, so the pool stays at four threads; the one-second
        // keep-alive does not shrink it because core threads do not time out by default.
        inferExecutor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, inferQueue);

        rectQueue = new LinkedBlockingQueue<Runnable>();
        rectExecutor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, rectQueue);

        // Starts with one permit, so the first init, frame or close can take it immediately.
        frameLock = new Semaphore(1);
        state = EngineState.S_NOTINIT;
        engines = new ArrayList<InferrerConfig>();
    }

    /**
     * エンジンを初期化する
     * <p>
     * 以下の処理を行う
     * <p>
     * {@link InferrerConfig#setInferrer(NNInferrer)}
     * <p>
     * {@link jp.co.welrirel.android.nnmodule.NNInferrer#init(Application, Context)}
     * <p>
     * {@link #forceCloseEngines()}
     * <p>
     * {@link #retryInit(Application, Context)}
     *
     * @param application        アプリケーションのコンテキスト、アクティビティでgetApplication()で取得できる
     * @param appContext         アクティビティのコンテキスト
     * @param resultListener     非同期処理などで発生した処理結果、ログを上げるリスナー
     * @return 初期化を開始できればtrue
     */
    public synchronized boolean init(final Application application, final Context appContext, final EngineResult.ResultListener resultListener) {
        // Init is accepted once per open/close cycle; a second call, even after a failed init, is
        // refused until close resets the state.
        if (state != EngineState.S_NOTINIT) {
            Logger.e(TAG,"init: Invalid state " + state);
            return false;
        }
        // An empty list is only logged: init continues and ends in S_READY with no engines to run.
        if (engines.size() == 0) {
            Logger.e(TAG,"init: No engine registered");
        }

        // Setting S_INIT here, under the method's monitor, keeps frames out until the posted work
        // sets READY or FATAL.
        state = EngineState.S_INIT;
        Logger.i(TAG,"init: start");

        Log.i(TAG, "NNEngineVersion : " + VersionInfo.getVersion());

        /* Wait for processing to stop */
        try {
            // Blocks until any frame or earlier work holding the lock ends; the permit is released
            // by the posted runnable, not by this method, so it stays held for the whole
            // background init.
            frameLock.acquire();

            // Native library and cache paths are set before any inferrer is created on the
            // background thread; the cache path is the snpe folder under the code cache directory.
            SNPENative.setDirs(application.getApplicationInfo().nativeLibraryDir,
                    appContext.getCodeCacheDir().getAbsolutePath() + "/snpe");

            this.renderScript = RenderScript.create(appContext);
            this.listener = resultListener;

            // Inferrer creation and init run on the inferrer thread, so this method returns as
            // soon as the work is queued; the outcome arrives as ST_INIT_FINISH or ST_FATAL
            // through the listener.
            inferrerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        EngineResult evt = new EngineResult(EngineResult.EngineState.ST_INIT_START);
                        listener.OnEngineResult(evt);
                    }

                    boolean ok = true;
                    // Each config creates a new inferrer and must accept it before it is
                    // initialized; the first refusal or failed init stops the loop, leaving later
                    // configs untouched.
                    for (InferrerConfig conf : engines) {
                        NNInferrer nni = conf.createInferrer();
                        if (!conf.setInferrer(nni)) {
                            Logger.e(TAG, "init: setNNI() failed for " + nni.getVersion());
                            ok = false;
                            break;
                        }
                        if (nni.init(application, appContext)) {
                            Logger.i(TAG, "init: OK for " + nni.getVersion());
                        } else {
                            Logger.e(TAG, "init: Failed init for " + nni.getVersion());
                            ok = false;
                            break;
                        }
                    }
                    // On failure, recovery makes at most three rounds, each force-closing every
                    // inferrer and then re-initializing all configs. For example, if the first
                    // retry succeeds the state becomes S_READY after one round; if a force-close
                    // fails, recovery stops at once and the state stays S_FATAL.
                    state = ok ? EngineState.S_READY : EngineState.S_FATAL;
                    if (state == EngineState.S_FATAL) {
                        Logger.e(TAG,"Start recover");
                        for (int i = 3; i > 0; i--) {
                            if (!forceCloseEngines()) {
                                Logger.e(TAG,"Recover NG / Give up!");
                                break;
                            }
                            Logger.e(TAG,"Recover OK / Try init again : " + i);
                            if (retryInit(application, appContext)) {
                                ok = true;
                                state = EngineState.S_READY;
                                Logger.i(TAG,"Retry init OK");
                                break;
                            }
                        }
                    }
                    Logger.i(TAG,"init: complete " + ok);
                    // Released before the outcome is reported, so the permit is already free when
                    // the listener hears ST_INIT_FINISH and may start a frame.
                    frameLock.release();

                    if (listener != null) {
                        EngineResult ret;
                        if (state == EngineState.S_FATAL) {
                            ret = new EngineResult(EngineResult.EngineState.ST_FATAL, "Fatal error during init");
                        } else {
                            ret = new EngineResult(EngineResult.EngineState.ST_INIT_FINISH);
                        }
                        listener.OnEngineResult(ret);
                    }
                }
            });
        } catch(InterruptedException e){e.printStackTrace();}

        // True means the init work was queued, not that it succeeded.
        return true;
    }

    /**
     * init関数のリトライ処理
     * <p>
     * {@link InferrerConfig#setInferrer(NNInferrer)}
     * <p>
     * {@link jp.co.welrirel.android.nnmodule.NNInferrer#init(Application, Context)}
     *
     * @param application    アプリケーションのコンテキスト、アクティビティでgetApplication()で取得できる
     * @param appContext     アクティビティのコンテキスト
     * @return すべてのエンジンの初期化に成功すればtrue
     *
     */
    private boolean retryInit(Application application, Context appContext) {
        // Builds a fresh inferrer for every config in registration order; returns false at the
        // first config that refuses it or fails init, leaving the remaining configs as
        // forceCloseEngines left them.
        for (InferrerConfig conf : engines) {
            NNInferrer nni = conf.createInferrer();
            if (!conf.setInferrer(nni)) {
                Logger.e(TAG,"_initRetry: setNNI() failed for " + nni.getVersion());
                return false;
            }
            if (nni.init(application, appContext)) {
                Logger.i(TAG,"_initRetry: OK for " + nni.getVersion());
            } else {
                Logger.e(TAG,"_initRetry: Failed init for " + nni.getVersion());
                return false;
            }
        }
        return true;
    }

    /**
     * forceClose処理
     * <p>
     * 登録済みのNNInferrerを強制的に閉じる {@link NNInferrer#forceClose()}
     * <p>
     *
     * @return forceCloseに失敗したエンジンがあればfalseを返す
     *
     */
    private boolean forceCloseEngines() {
        // Every config is visited even after a failure; only those whose inferrer closed have
        // their slot emptied, and configs without an inferrer are skipped.
        boolean ok = true;
        for (InferrerConfig conf : engines) {
            /* Close but keep slots and configs */
            NNInferrer nni = conf.getInferrer();
            if (nni != null) {
                if (nni.forceClose()) {
                    conf.setInferrer(null);
                } else {
                    ok = false;
                }
            }
        }
        // True only if no inferrer refused to force-close; init's recovery stops retrying on
        // false.
        return ok;
    }

    /**
     * NNengineの終了処理
     * <p>
     * 処理中のフレームの終了を待つ{@link NNEngine#runInference(int[], float, List)}
     * <p>
     * 前処理用のインスタンスの解放:{@link PreprocessManager#release()}
     * <p>
     * エンジンの解放{@link InferrerConfig#getInferrer()}
     * <p>
     * {@link jp.co.welrirel.android.nnmodule.NNInferrer#close()}
     *
     * @return 終了に成功すればtrueを返す
     *
     */
    public synchronized boolean close() {
        // Closing an engine that was never initialized or is already closed succeeds without doing
        // anything.
        if (state == EngineState.S_NOTINIT) {
            Logger.d(TAG,"close() : already closed? Do nothing");
            return true;
        }

        /* Wait for processing to stop*/
        try {
            Logger.d(TAG,"Wait for frame processing finishes");
            // Waits up to 5000 ms for a running init or frame to release the lock; on timeout
            // nothing is closed, the state is kept and the listener gets ST_FATAL.
            if (!frameLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                Logger.e(TAG,"Wait timeout");
                if (listener != null) {
                    EngineResult ret = new EngineResult(EngineResult.EngineState.ST_FATAL, "Timeout during release");
                    listener.OnEngineResult(ret);
                }
                return false;
            }
        } catch(InterruptedException e){
            e.printStackTrace();
        }

        // A failed close of one inferrer is only logged; closing continues with the next config
        // and the method still returns true.
        for (InferrerConfig conf : engines) {
            NNInferrer nni = conf.getInferrer();
            if (nni.close()) {
                Logger.i(TAG,"release: closed " + nni.getVersion());
            } else {
                Logger.e(TAG,"release: failed to close " + nni.getVersion());
            }
        }
        // Registrations are dropped here, so addEngine must be called again before the next init.
        engines.clear();
        if (preprocessor != null) {
            preprocessor.release();
            preprocessor = null;
        }
        renderScript = null;
        state = EngineState.S_NOTINIT;
        // The permit goes back so that a later init can take it.
        frameLock.release();
        return true;
    }

    /**
     * NNengineで利用するエンジンを追加する
     *
     * @param engine  NNEngineに追加するエンジン
     *
     * @return 追加に成功すればtrueを返す
     */
    public synchronized boolean addEngine(InferrerConfig engine) {
        // Registration is only open before init; an engine's index is its position in the list,
        // starting at 0.
        if (state != EngineState.S_NOTINIT) {
            Logger.e(TAG,"addEngine: Invalid state " + state);
            return false;
        }

        // Duplicates are allowed; adding the same config twice gives it two indices.
        engines.add(engine);
        return true;
    }

    /**
     * engineIndicesに示されたエンジン番号で推論を行う
     *
     * @param bmpSrc             推論に使用する画像
     * @param engineIndices      推論で使用するエンジン番号の配列
     * @param currentAngle       回転角度
     * @return 処理の開始に成功したか否か
     */
    public synchronized boolean processBitmap(Bitmap bmpSrc, int[] engineIndices, float currentAngle) {
        // Delegates with no target rectangles.
        return processBitmapWithRects(bmpSrc, engineIndices, currentAngle, null);
    }

    /**
     * engineIndicesに示されたエンジン番号で推論を行う(処理がNNMPix2Pixの際に使用する)
     *
     * @param bmpSrc             推論に使用する画像
     * @param engineIndices      推論で使用するエンジン番号の配列
     * @param currentAngle       回転角度
     * @param targetRects        処理時の変換前の対象範囲
     * @return 処理の開始に成功したか否か
     */
    public synchronized boolean processBitmapWithRects(Bitmap bmpSrc, int[] engineIndices, float currentAngle, List<RectF> targetRects) {
        // Refuses input unless the engine is S_READY, so a call while a frame is computing, during
        // init or after a fatal error returns false without touching the preprocessor.
        if (state != EngineState.S_READY) {
            return false;
        }

        /* Create preprocessor for the first time */
        if (preprocessor == null) {
            // The first Bitmap builds the preprocessor when none exists; it is kept for later
            // frames until close.
            preprocessor = new PreprocessManager(bmpSrc);
        }

        /* Preprocess input bitmap */
        if (!preprocessor.feedInput(bmpSrc)) {
            if (listener != null) {
                EngineResult ret = new EngineResult(EngineResult.EngineState.ST_FATAL, "Fatal error during preprocessing a Bitmap");
                listener.OnEngineResult(ret);
            }
            return false;
        }

        // Returns once the frame is queued; per-engine results arrive later through the listener.
        return runInference(engineIndices, currentAngle, targetRects);
    }

    /**
     * engineIndicesに示されたエンジン番号で推論を行う(Imageを推論の入力とする)
     *
     * @param image              推論に使用する画像
     * @param engineIndices      推論で使用するエンジン番号の配列
     * @param currentAngle       回転角度
     * @return 処理の開始に成功したか否か
     */
    public synchronized boolean processImage(Image image, int[] engineIndices, float currentAngle) {
        return processImageWithRects(image, engineIndices, currentAngle, null);
    }

    /**
     * engineIndicesに示されたエンジン番号で推論を行う(Imageを推論の入力とする。処理がNNMPix2Pixの際に使用する)
     * <p>
     * 推論処理{@link NNEngine#runInference(int[], float, List)}
     *
     * @param image              推論に使用する画像
     * @param engineIndices      推論で使用するエンジン番号の配列
     * @param currentAngle       回転角度
     * @param targetRects        処理時の変換前の対象範囲
     * @return 処理の開始に成功すればtrue
     */
    public synchronized boolean processImageWithRects(Image image, int[] engineIndices, float currentAngle, List<RectF> targetRects) {
        // Same gate as the Bitmap path: only S_READY accepts an Image.
        if (state != EngineState.S_READY) {
            return false;
        }

        /* Create preprocessor for the first time */
        if (preprocessor == null) {
            // The first Image builds the preprocessor only when none exists yet; one built from an
            // earlier Bitmap is reused as is.
            preprocessor = new PreprocessManager(image);
        }

        /* Preprocess input Image */
        if (!preprocessor.feedInput(image)) {
            if (listener != null) {
                EngineResult ret = new EngineResult(EngineResult.EngineState.ST_FATAL, "Fatal error during preprocessing an Image");
                listener.OnEngineResult(ret);
            }
            return false;
        }

        return runInference(engineIndices, currentAngle, targetRects);
    }

    /**
     * NNMFaceAnalysis推論時に利用する画像位置を更新する
     *
     * @param targetRects        更新する{@link RectF}オブジェクトのリスト
     * @param engineIndices      推論で使用するエンジン番号の配列
     * @return 常にtrue
     */
    public synchronized boolean updateTargetRects(final List<RectF> targetRects, final int[] engineIndices) {
        // The work runs on the rects thread and this method returns at once; its true result says
        // nothing about whether the rectangles were applied.
        rectsHandler.post(new Runnable() {
            @Override
            public void run() {
                // The waiter expects one finish per listed index, valid or not, and waits for the
                // longest timeout among the valid engines.
                CountWaiter waiter = new CountWaiter(engineIndices.length, engineIndices);
                for (final int engineIndex : engineIndices) {
                    // An out-of-range index is counted as submitted and finished at once, so the
                    // waiter's totals still reach the length of engineIndices.
                    if (engineIndex < 0 || engineIndex >= engines.size()) {
                        Logger.e(TAG,"Invalid engine index ignored : " + engineIndex);
                        waiter.addSubmitted();
                        waiter.countFinished();
                        continue;
                    }
                    waiter.addSubmitted();
                    // Updates run on the inference pool, so they queue behind engine tasks of a
                    // frame that is running.
                    inferExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            InferrerConfig conf = engines.get(engineIndex);
                            // Only face-analysis inferrers receive the rectangles; any other type
                            // is left unchanged but is still counted as finished.
                            NNInferrer.INFERRER_TYPE type = conf.getInferrer().getInferrerType();
                            switch (type) {
                                case T_FACEANALYSIS:
                                    ((NNMFaceAnalysisBase)conf.getInferrer()).setTargetRects(targetRects);
                                default:
                                    break;
                            }
                            waiter.countFinished();
                        }
                    });
                }
                // A timeout is only logged; the rects thread then moves on to the next posted
                // update.
                if (!waiter.await()) {
                    Logger.e(TAG,"Sync failed!");
                }
            }
        });
        return true;
    }

    /**
     * engineIndicesに示されたエンジン番号のエンジンで推論を行う。
     * <p>
     * 入力は{@link PreprocessManager}で前処理済みのものを使う
     *
     * @param engineIndices 推論で利用するエンジン番号の配列。
     * @param currentAngle 回転角度
     * @param targetRects NNMPix2Pixで推論の対象とする範囲。NNMPix2Pix以外は利用しない
     * @return 常にtrue
     */
    private boolean runInference(final int[] engineIndices, final float currentAngle, final List<RectF> targetRects)  {
        /* Wait for other line to finish */
        try {
            // Called with the caller's monitor held; it blocks until the previous frame's
            // coordinator releases the permit, then keeps it until this frame's posted work
            // finishes.
            frameLock.acquire();

            // Set before posting, so any further process call is refused until the coordinator
            // resets the state.
            state = EngineState.S_COMPUTING;
            // Start time for the whole frame, including the wait for the inferrer thread; it
            // becomes lastTime on ST_IMAGE_PROC_FINISH.
            final long inferStartTs = NNMUtils.getTimestamp();

            inferrerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Start and finish events come from the inferrer thread while engine results
                    // come from pool threads, so a listener gets callbacks on several threads.
                    if (listener != null) {
                        EngineResult evt = new EngineResult(EngineResult.EngineState.ST_IMAGE_PROC_START);
                        listener.OnEngineResult(evt);
                    }

                    /* Resizer may change when angle changes */
                    for (int i = 0; i < engines.size(); i++) {
                        InferrerConfig engConf = engines.get(i);
                        // The resizer mode is recomputed for every registered engine, not only the
                        // selected ones, when the angle differs from the last frame, and for any
                        // engine whose mode is still -1. For example, going from 0 to 90 degrees
                        // recomputes all modes; a repeat of 90 keeps them.
                        if (currentAngle != lastAngle || engConf.getMode() == -1) {
                            final int newMode = preprocessor.getResizerIndex(((NNMImage)engConf.getInferrer()).getInputSize(), currentAngle,
                                    ((NNMImage)engConf.getInferrer()).getResizeMode());
                            engConf.setMode(newMode);
                        }
                    }
                    // Cleared per frame before any task starts, so a failure from one frame is not
                    // counted again in the next.
                    fatalError = false;
                    /* Now do inference of the selected engines */

                    CountWaiter waiter = new CountWaiter(engineIndices.length, engineIndices);
                    for (final int engineIndex : engineIndices) {
                        // Out-of-range indices are logged and counted as done at once, so the
                        // other engines still run and the wait still ends.
                        if (engineIndex < 0 || engineIndex >= engines.size()) {
                            Logger.e(TAG,"Invalid engine index ignored : " + engineIndex);
                            waiter.addSubmitted();
                            waiter.countFinished();
                            continue;
                        }

                        // Counted before execute so finished never runs ahead of submitted; the
                        // waiter releases only after the last index has been submitted.
                        waiter.addSubmitted();
                        inferExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // This stamp covers fetching the resized pixels as well as
                                // inference, so msPreprocess and msTotalProcess are both measured
                                // from here.
                                long start = NNMUtils.getTimestamp();
                                InferrerConfig engConf = engines.get(engineIndex);
                                Size origSize = preprocessor.getInputSize();
                                // An odd multiple of 90 degrees swaps the original input's width
                                // and height. For example, 90 gives round(1.0) = 1, odd, so a
                                // 1920x1080 input is reported as 1080x1920; 180 gives 2 and keeps
                                // it.
                                if (Math.round(currentAngle / 90) % 2 == 1) {
                                    origSize = new Size(origSize.getHeight(), origSize.getWidth());
                                }
                                ((NNMImage) engConf.getInferrer()).setOrgInputSize(origSize);

                                // The array is looked up by the mode set above, which was derived
                                // from this engine's input size, resize mode and the angle.
                                int[] pixels = preprocessor.getResizedIntArray(engConf.getMode());
                                /* Time for preprocessing */
                                engConf.getInferrer().setMsPreprocess(NNMUtils.getTimestamp() - start);

                                // Each case returns from inside the try, and the finally block
                                // still counts the task as finished, so every submitted task
                                // reaches the waiter whether it returns, is cancelled or throws.
                                try {
                                    /* Do inference */
                                    EngineResult ret;
                                    NNInferrer.INFERRER_TYPE type = engConf.getInferrer().getInferrerType();
                                    // Each case casts the inferrer to its base class, runs it on
                                    // the pixels, wraps the result with the engine index and
                                    // version, records total time, attaches timings and debug
                                    // data, and sends it to the listener from this pool thread.
                                    switch (type) {
                                        case T_FACEANALYSIS:
                                            NNMFaceAnalysisBase model = (NNMFaceAnalysisBase) engConf.getInferrer();
                                            FaceAnalysis.Result faceResult = model.processImage(pixels);
                                            ret = new EngineResult(engineIndex, model.getVersion(), faceResult);

                                            /* Time for post processing */
                                            engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                            attachTimings(ret, engConf);

                                            if(listener != null)
                                                listener.OnEngineResult(ret);
                                            return;
                                        case T_OBJECTDETECTOR:
                                            NNMDetectorBase detModel = (NNMDetectorBase) engConf.getInferrer();
                                            ObjectDetection.Result detResult = detModel.processImage(pixels);
                                            ret = new EngineResult(engineIndex, detModel.getVersion(), detResult);

                                            /* Time for post processing */
                                            engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                            attachTimings(ret, engConf);

                                            if(listener != null)
                                                listener.OnEngineResult(ret);
                                            return;
                                        case T_FRAMESCORE:
                                            NNMFrameScoreBase frmModel = (NNMFrameScoreBase) engConf.getInferrer();
                                            FrameScore.Result frmResult = frmModel.processImage(pixels);
                                            ret = new EngineResult(engineIndex, frmModel.getVersion(), frmResult);

                                            /* Time for post processing */
                                            engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                            attachTimings(ret, engConf);
                                            if(listener != null)
                                                listener.OnEngineResult(ret);
                                            return;
                                        case T_IMAGECLASSIFIER:
                                            NNMClassifierBase clsModel = (NNMClassifierBase) engConf.getInferrer();
                                            ImageClassification.Result clsResult = clsModel.processImage(pixels);
                                            ret = new EngineResult(engineIndex, clsModel.getVersion(), clsResult);

                                            /* Time for post processing */
                                            engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                            attachTimings(ret, engConf);
                                            if(listener != null)
                                                listener.OnEngineResult(ret);
                                            return;
                                        case T_CVF:
                                            NNMCVFBase cvfModel = (NNMCVFBase) engConf.getInferrer();
                                            CVF.Result cvfResult = cvfModel.processImage(pixels, currentAngle);
                                            // In AE mode the CVF result is converted to a
                                            // FrameScore result before it is sent; otherwise the
                                            // angle is passed along with the CVF result.
                                            if (cvfResult.isAe_mode()) {
                                                FrameScore.Result aeResult = CVF.Result.toAEResult(cvfResult);
                                                ret = new EngineResult(engineIndex, cvfModel.getVersion(), aeResult);
                                            } else {
                                                ret = new EngineResult(engineIndex, cvfModel.getVersion(), cvfResult, currentAngle);
                                            }

                                            /* Time for post processing */
                                            engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                            attachTimings(ret, engConf);
                                            if(listener != null)
                                                listener.OnEngineResult(ret);
                                            return;
                                        case T_PIX2PIX:
                                            EngineResult.Progress progress;
                                            NNMPix2PixBase p2pModel = (NNMPix2PixBase)engConf.getInferrer();
                                            // Progressive models are called repeatedly until their
                                            // progress reports complete; each incomplete pass
                                            // yields a progress event, and only the completing
                                            // pass yields the final result.
                                            if (p2pModel instanceof Progressive) {
                                                do {
                                                    Pix2Pix.Result result = p2pModel.processImage(pixels, targetRects);
                                                    progress = ((Progressive) p2pModel).getProgress();
                                                    if (progress.complete) {
                                                        if (result != null) {
                                                            EngineResult r = new EngineResult(engineIndex, p2pModel.getVersion(), result);

                                                            /* Time for post processing */
                                                            engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                                            attachTimings(r, engConf);
                                                            if(listener != null)
                                                                listener.OnEngineResult(r);
                                                        } else {
                                                            // A null final result from a cancelable model is
                                                            // taken as a cancellation: total time is recorded
                                                            // but no result or error is produced.
                                                            if (p2pModel instanceof Cancelable) {
                                                                engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                                                Logger.d(TAG,"Engine[" + engineIndex + "]: processImage canceled");
                                                                return;
                                                            } else {
                                                                // For other models a null result marks the frame
                                                                // fatal; progress is already complete, so the loop
                                                                // ends.
                                                                Logger.e(TAG,"Engine[" + engineIndex + "]: processImage returned null");
                                                                fatalError = true;
                                                            }
                                                        }
                                                    } else {
                                                        EngineResult evt = new EngineResult(engineIndex, p2pModel.getVersion(), progress);
                                                        Logger.v(TAG,String.format(Locale.ROOT, "Progress[" + engineIndex + "]: %d/%d = %.2f",
                                                                evt.progress.current,
                                                                evt.progress.total,
                                                                evt.progress.getRatio()));
                                                        // Progress events are sent only when the config
                                                        // implements InferrerConfig.Condition and reports
                                                        // itself available; otherwise they are only logged.
                                                        if(listener != null && (engConf instanceof InferrerConfig.Condition) && ((InferrerConfig.Condition)engConf).isAvailable())
                                                            listener.OnEngineResult(evt);
                                                    }
                                                } while (!progress.complete);
                                            } else {
                                                // Non-progressive models make a single call with the
                                                // same null handling as the progressive path.
                                                Pix2Pix.Result result = p2pModel.processImage(pixels, targetRects);
                                                if (result != null) {
                                                    ret = new EngineResult(engineIndex, p2pModel.getVersion(), result);

                                                    /* Time for post processing */
                                                    engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                                    attachTimings(ret, engConf);
                                                    if(listener != null)
                                                        listener.OnEngineResult(ret);
                                                } else {
                                                    if (p2pModel instanceof Cancelable) {
                                                        engConf.getInferrer().setMsTotalProcess(NNMUtils.getTimestamp() - start);
                                                        Logger.d(TAG,"Engine[" + engineIndex + "]: processImage canceled");
                                                    } else {
                                                        Logger.e(TAG,"Engine[" + engineIndex + "]: processImage returned null");
                                                        fatalError = true;
                                                    }
                                                    return;
                                                }
                                            }
                                            return;
                                        // Unknown types produce no result; the task is still
                                        // counted as finished.
                                        default:
                                            break;
                                    }
                                } catch (IllegalStateException e) {
                                    Logger.e(TAG,"IllegalStateException");
                                    fatalError = true;
                                } catch (OutOfMemoryError e) {
                                    Logger.e(TAG,"OutOfMemoryError:" + e.getMessage());
                                    fatalError = true;
                                } finally {
                                    waiter.countFinished();
                                }
                            }
                        });
                    }
                    // Waits at most the longest engine timeout, never less than 5000 ms; a timeout
                    // is only logged, and the frame is then finished even if some tasks have not
                    // reported.
                    if (!waiter.await()) {
                        Logger.e(TAG,"Sync failed!");
                    }
                    synchronized (state) {
                        // Any task failure turns the engine fatal; otherwise it returns to S_READY
                        // so the next frame is accepted.
                        state = fatalError || state == EngineState.S_FATAL ? EngineState.S_FATAL : EngineState.S_READY;
                    }

                    // Stored only after the frame, so the next frame compares its angle against
                    // this one.
                    lastAngle = currentAngle;
                    // The permit is released before the finish event, so the listener can submit
                    // the next frame from its callback.
                    frameLock.release();
                    if (listener != null) {
                        EngineResult ret;
                        if (state != EngineState.S_FATAL) {
                            ret = new EngineResult(EngineResult.EngineState.ST_IMAGE_PROC_FINISH);
                            // Elapsed time from the runInference call to now; for example, a start
                            // stamp of 1000 and a finish at 1250 give lastTime 250, in the units
                            // of NNMUtils.getTimestamp.
                            ret.lastTime = NNMUtils.getTimestamp() - inferStartTs;
                        } else {
                            ret = new EngineResult(EngineResult.EngineState.ST_FATAL, "Fatal error during processImage");
                        }
                        listener.OnEngineResult(ret);
                    }
                }
            });

        } catch(InterruptedException e){e.printStackTrace();}

        // The return value does not reflect inference success; results and errors come only
        // through the listener.
        return true;
    }

    /**
     * デバッグ用情報と処理時間を推論結果にセットする処理
     * <p>
     * 入力画像を返すようにオプション(keepInputBitmap)をかけている場合のみ入力Bitmapをセットする
     * <p>
     * 前処理済みBitmapのリスト{@link PreprocessManager#getBmpList(int)}、ない場合は{@link PreprocessManager#getResizedIntArray(int)}からBitmapを作成する
     * <p>
     * デバッグ用画像をストレージに保存するオプションのみ{@link DebugOptions#saveDebugImages}
     * <p>
     * 初期化の時間:{@link NNInferrer#getMsInit()}
     * <p>
     * 前処理の時間{@link NNInferrer#getMsPreprocess()}
     * <p>
     * 推論のみの時間{@link NNInferrer#getMsInfer()}
     * <p>
     * 実行時間{@link NNInferrer#getMsExec()}
     * <p>
     * 推論全体の時間{@link NNInferrer#getMsTotalProcess()}
     *
     * @param engRet 推論結果
     * @param engConf 推論に使ったエンジン
     */
    private void attachTimings(EngineResult engRet, final InferrerConfig engConf) {
        // Attaches the preprocessor's current input bitmap at the moment this result is built.
        if (debugOptions.keepInputBitmap) {
            engRet.image = preprocessor.getInputARGBBmp();
        }
        if (debugOptions.keepResizedBitmaps) {
            // The input size sets the preview's dimensions; the resized int array for this mode
            // must hold at least width times height pixels, for example 50176 for 224x224, or
            // setPixels throws.
            Size inSize = ((NNMImage)engConf.getInferrer()).getInputSize();
            // A list of preprocessed bitmaps is preferred; when the preprocessor has none for this
            // mode, a single ARGB_8888 preview is built from the resized pixels.
            List<Bitmap> bmpList = preprocessor.getBmpList(engConf.getMode());
            if (bmpList != null) {
                engRet.images = bmpList;
            } else {
                engRet.preview = Bitmap.createBitmap(inSize.getWidth(), inSize.getHeight(), Bitmap.Config.ARGB_8888);
                engRet.preview.setPixels(preprocessor.getResizedIntArray(engConf.getMode()), 0, inSize.getWidth(), 0, 0, inSize.getWidth(), inSize.getHeight());
            }

            // Saving only takes effect when resized bitmaps are kept, since it writes those
            // images; each saved image uses the result type as prefix and its list position as
            // index.
            if (debugOptions.saveDebugImages) {
                String name = engRet.type.toString();
                if (engRet.images != null) {
                    int i = 0;
                    for (Bitmap bmp : engRet.images) {
                        saveDebugBitmap(bmp, name, Integer.toString(i));
                        i++;
                    }
                } else if (engRet.preview != null) {
                    saveDebugBitmap(engRet.preview, name, "0");
                }
                // Advanced once per saved result, so all images of one result share a frame
                // number.
                frameCount++;
            }
        }

        // The timing fields map to inferrer measurements by position, not by name: startTime holds
        // init time, endTime preprocessing, elapsedTime inference, frameTime execution and
        // lastTime the total process time.
        engRet.startTime = engConf.getInferrer().getMsInit();
        engRet.endTime = engConf.getInferrer().getMsPreprocess();
        engRet.elapsedTime = engConf.getInferrer().getMsInfer();
        engRet.frameTime = engConf.getInferrer().getMsExec();
        engRet.lastTime = engConf.getInferrer().getMsTotalProcess();
    }

    private void saveDebugBitmap(Bitmap bmp, String prefix, String index){
        // Writes to an NNE folder under external storage; if the folder cannot be created, the
        // failure surfaces as the FileNotFoundException below, which is printed and ignored.
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, "NNE");
        dir.mkdirs();

        // Names follow prefix_frame_index.png with the frame count zero-padded to six digits; for
        // example, prefix type, frame 42 and index 1 give type_000042_1.png.
        String fileName = prefix + "_" + String.format("%06d", frameCount) + "_" + index + ".png";
        String dstPath = dir.getAbsolutePath() + "/" + fileName;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(new File(dstPath));
            // PNG is lossless, so the quality value 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            // Write errors are printed and otherwise ignored; the path is logged even when the
            // file was not written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"img_file: " + dstPath);
    }

    /**
     * Lets a coordinator thread wait until every index of one request has been counted as
     * finished, or until a timeout. For each index the caller calls addSubmitted and then
     * countFinished, either directly for an invalid index or from the pool task, and finally calls
     * await.
     */
    class CountWaiter {
        private int expected;
        private int submitted;
        private int finished;
        private Semaphore doneSignal;
        /**
         * Default and minimum wait; the constructor raises it to the largest timeout of the
         * selected engines.
         */
        private long timeoutMs = 5000;

        public CountWaiter(int count, int[] indices) {
            expected = count;
            finished = 0;
            submitted = 0;
            for (int idx: indices) {
                /* Invalid indices are reported and skipped by the caller */
                if (idx < 0 || idx >= engines.size()) {
                    continue;
                }
                // The wait uses the longest timeout of the selected engines, and never less than
                // 5000 ms. For example, engines reporting 3000 and 8000 ms give 8000 ms.
                timeoutMs = Math.max(timeoutMs, engines.get(idx).getInferrer().getMsTimeout());
            }
            // A one-permit semaphore taken at once starts empty, so await blocks until
            // countFinished releases it.
            doneSignal = new Semaphore(1);
            try {
                doneSignal.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public synchronized void countFinished() {
            finished++;
            // Release needs every index submitted and finished. For example, with indices {0, 5,
            // 1} and two engines: 0 is submitted and may finish (1 of 1, expected 3, no release),
            // 5 is counted 2 of 2, and index 1 brings 3 of 3 and releases. An empty index array
            // never reaches here, so await waits the full timeout and returns false.
            if (submitted == expected && submitted == finished) {
                doneSignal.release();
            }
        }

        public synchronized void addSubmitted() {
            submitted++;
        }

        /**
         * Returns false on timeout or interruption; both callers only log it.
         */
        public boolean await() {
            try {
                boolean result = doneSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
                if (!result) { Logger.e(TAG, "CountWaiter timeout"); }
                return result;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * RenderScriptのコンテキストを返す
     *
     * @return RenderScriptのコンテキスト
     */
    public RenderScript getRenderScript() {
        // Null before init and after close.
        return renderScript;
    }
}
