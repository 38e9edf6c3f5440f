/*
 * Runs an image-analysis engine on its own HandlerThread and drives it through a state machine
 * held in mState. Callers on other threads use initialize, start, feedImage or feedBitmap, stop
 * and release; these check the state, set a *_REQUESTING state and post a message to
 * EngineHandler. The handler then calls the subclass hooks initEngine, processImage, processBitmap
 * or releaseEngine, moving through the matching *ING state and on to IDLE or INIT. Frames are
 * accepted only in IDLE with feeding turned on by start, so at most one frame waits or runs at a
 * time. When a debug property is set, converted NV21 frames are also appended to a private .yuv
 * file.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;

@SuppressWarnings("unused")
public abstract class ThunderViewBase extends AIControlBase {

    /**
     * These are the Message.what codes. removeAllEngineHandlerMessages clears all five codes by
     * value, so any new code must also be added there.
     */
    public final static int MSG_PROCESS_IMAGE = 1;
    public final static int MSG_PROCESS_BITMAP = 2;
    public final static int MSG_RE_INITIALIZE = 4;
    private final static int MSG_INITIALIZE = 0;
    private final static int MSG_RELEASE = 3;
    /**
     * Read from the system property once per instance. The YUV dump also needs
     * DeviceInfo.isDebug() to be true.
     */
    private final boolean YUV_OUTPUT_FLAG = SystemProperties.getBoolean("debug.cameraai.yuv.output", false);

    private final static String TAG = ThunderViewBase.class.getSimpleName();
    private final String mThreadName;
    public EngineHandler mEngineHandler;
    public Context mContext;
    public ImageInfo mImageInfo;

    private HandlerThread mEngineThread;
    private FileOutputStream mFileOutputStream;
    private String mSubClassTag;
    /**
     * Written by changeState from both caller threads and the engine thread. The public entry
     * points return early or branch on this value.
     */
    private State mState = State.INIT;
    /**
     * Set true by start and false by stop or initialize. feedImage and feedBitmap drop frames
     * while it is false.
     */
    private boolean mFeedOn = false;
    /**
     * Has a single permit, so starting and stopping the engine thread never overlap, even though
     * stopEngineThread runs on the engine thread itself.
     */
    private final Semaphore mEngineThreadSemaphore = new Semaphore(1);

    public enum State {
        INIT, INITIALIZE_REQUESTING, INITIALIZING, IDLE, PROCESS_REQUESTING, PROCESSING, RELEASE_REQUESTING, RELEASING,
        RE_INITIALIZE_REQUESTING, RE_INITIALIZING
    }

    /*
        state change
        INIT
            -> INITIALIZE_REQUESTING
                -> INITIALIZING
                    -> IDLE
            -> IDLE
                -> PROCESS_REQUESTING
                    -> PROCESSING
                    -> IDLE
                -> RE_INITIALIZE_REQUESTING
                    -> RE_INITIALIZING
                    -> IDLE
                -> RELEASE_REQUESTING
                    -> RELEASING
                    -> IDLE
            -> INIT
     */

    static {
        // Runs when the class loads and provides rotateNV21. If the library is missing, loading
        // the class fails with UnsatisfiedLinkError.
        System.loadLibrary("YUVRotatejni");
    }

    public ThunderViewBase(final String threadName) {
        // Every log line from this instance carries the thread name, so two subclasses can be told
        // apart.
        mSubClassTag = TAG + ": " + threadName;
        mThreadName = threadName;
    }

    /**
     * Bound to mEngineThread's looper, so every engine hook runs one message at a time on that
     * thread and never on the caller's.
     */
    @SuppressLint("HandlerLeak")
    public class EngineHandler extends Handler {

        EngineHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            try {
                // For each case the state is set to its *ING value before the work and to IDLE or
                // INIT after it. Callers read that state to decide what to post next.
                switch (msg.what) {
                    case MSG_INITIALIZE:
                        /** 初期化する **/
                        changeState(State.INITIALIZING);
                        // A failed init goes back to INIT but keeps the thread and handler.
                        // release() in INIT stops them later.
                        if (initEngine()) {
                            changeState(State.IDLE);
                        } else {
                            changeState(State.INIT);
                        }
                        break;
                    case MSG_PROCESS_IMAGE:
                        /** メッセージデータを実処理する場合 **/
                        changeState(State.PROCESSING);
                        // This array comes from YUV_420_888toNV21 in feedImage, and the state
                        // returns to IDLE only after processImage returns.
                        byte[] nv21 = (byte[]) msg.obj;
                        processImage(nv21);
                        changeState(State.IDLE);
                        break;
                    case MSG_PROCESS_BITMAP:
                        /** メッセージデータを実処理する場合 **/
                        changeState(State.PROCESSING);
                        Bitmap bitmap = (Bitmap) msg.obj;
                        processBitmap(bitmap);
                        changeState(State.IDLE);
                        break;
                    case MSG_RELEASE:
                        /** engineをリリースする **/
                        changeState(State.RELEASING);
                        // The thread is stopped and mImageInfo is cleared only when releaseEngine
                        // succeeds. On failure the engine stays usable in IDLE.
                        if (releaseEngine()) {
                            stopEngineThread();
                            mImageInfo = null;
                            changeState(State.INIT);
                        } else {
                            changeState(State.IDLE);
                        }
                        break;
                    case MSG_RE_INITIALIZE:
                        /** engineをリリースおよび初期化する **/
                        changeState(State.RE_INITIALIZING);
                        // The engine is re-initialized only after it has been released. If the
                        // release fails, the old engine is kept and the state goes back to IDLE.
                        if (releaseEngine()) {
                            if (initEngine()) {
                                changeState(State.IDLE);
                            } else {
                                changeState(State.INIT);
                            }
                        } else {
                            changeState(State.IDLE);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Only an exception during PROCESSING is turned back into IDLE. After any other
                // exception the state stays at whatever *ING value it last had.
                AILog.w(mSubClassTag, "handleMessage() msg=" + msg, e);
                if (State.PROCESSING == getState()) {
                    changeState(State.IDLE);
                }
            }
        }
    }

    private String getNowDate() {
        // The pattern yyyyMMdd_HHmmss gives a 15-character local-time stamp for the dump file
        // name.
        final DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * Checked by feedImage and feedBitmap on every frame. When it returns true, that frame is
     * dropped and a re-initialization is queued in its place.
     */
    public abstract boolean needInitialize(ImageInfo imageInfo);

    public abstract boolean initEngine();

    /**
     * Called on the engine thread with the NV21 array built by YUV_420_888toNV21.
     */
    public abstract void processImage(byte[] bitmap);

    public abstract void processBitmap(Bitmap bitmap) throws IllegalAccessException;

    public abstract boolean releaseEngine();

    /**
     * Safe to call when no dump is open. The field is set back to null so the next start opens a
     * new file.
     */
    private void closeYuvOutput() {
        if (mFileOutputStream == null) {
            return;
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            AILog.w(mSubClassTag, "YUV output close()", e);
        }
        mFileOutputStream = null;
    }

    private void setFeedOn(final boolean feedOn) {
        AILog.v(mSubClassTag, "setFeedOn()=" + feedOn + " <- " + mFeedOn);
        mFeedOn = feedOn;
    }

    private void startEngineThreadAndInitMessage() {
        // The semaphore is taken before any check, so a stopEngineThread running at the same time
        // either finishes first or waits here.
        AILog.d(mSubClassTag, "startEngineThreadAndInitMessage() start availablePermits=" + mEngineThreadSemaphore.availablePermits());
        try {
            // If the wait is interrupted, nothing is started and no permit is held, so the method
            // returns without releasing.
            mEngineThreadSemaphore.acquire();
        } catch (Exception e) {
            AILog.w(mSubClassTag, "startEngineThreadAndInitMessage()" , e);
            return;
        }
        try {
            Message msg;

            // The thread and handler are created only when absent. A thread kept because an init
            // was pending is reused.
            if (mEngineThread == null) {
                mEngineThread = new HandlerThread(mThreadName);
                mEngineThread.start();
            }
            if (mEngineHandler == null) {
                mEngineHandler = new EngineHandler(mEngineThread.getLooper());
            }

            // The init message is sent even when the thread already existed. This is how
            // initialize during RELEASE_REQUESTING or RELEASING queues a fresh init behind the
            // release.
            msg = mEngineHandler.obtainMessage(MSG_INITIALIZE);
            mEngineHandler.sendMessage(msg);
        } catch (Exception e) {
            AILog.w(mSubClassTag, "startEngineThreadAndInitMessage()", e);
        }
        // The permit is given back even if creating the thread or sending the message threw.
        mEngineThreadSemaphore.release();
        AILog.d(mSubClassTag, "startEngineThreadAndInitMessage() end availablePermits=" + mEngineThreadSemaphore.availablePermits());
    }

    /**
     * Called on the engine thread itself from MSG_RELEASE, or from release() in INIT when no engine
     * work is running. quitSafely() lets messages already due finish, then the looper stops.
     */
    private void stopEngineThread() {
        AILog.d(mSubClassTag, "stopEngineThread() start availablePermits=" + mEngineThreadSemaphore.availablePermits());
        try {
            mEngineThreadSemaphore.acquire();
        } catch (Exception e) {
            AILog.w(mSubClassTag, "stopEngineThread()", e);
            return;
        }
        try {
            // If an init was queued while a release was in progress, the thread and handler are
            // kept so that init still runs. The state still becomes INIT, and the queued
            // MSG_INITIALIZE then takes it to INITIALIZING.
            if (!mEngineHandler.hasMessages(MSG_INITIALIZE)) {
                if (mEngineThread != null) {
                    // The field is cleared right after quitting, so the next
                    // startEngineThreadAndInitMessage builds a new thread.
                    mEngineThread.quitSafely();
                    mEngineThread = null;
                }
                if (mEngineHandler != null) {
                    removeAllEngineHandlerMessages();
                    mEngineHandler = null;
                }
            } else {
                AILog.d(mSubClassTag, "hasMessages(MSG_INITIALIZE) is true");
            }
        } catch (Exception e) {
            AILog.w(mSubClassTag, "stopEngineThread()", e);
            return;
        }
        mEngineThreadSemaphore.release();
        AILog.d(mSubClassTag, "stopEngineThread() end availablePermits=" + mEngineThreadSemaphore.availablePermits());
    }

    @Override
    public boolean start() {
        AILog.d(mSubClassTag, "start() state=" + mState);
        // Feeding can only be turned on after initialize has moved the state out of INIT, and not
        // while a release is pending or running.
        if (State.INIT == mState) {
            return false;
        }
        if (State.RELEASE_REQUESTING == mState) {
            return false;
        }
        if (State.RELEASING == mState) {
            return false;
        }
        setFeedOn(true);

        // YUVデータ取得設定の場合のみ保存する
        if (DeviceInfo.isDebug() && YUV_OUTPUT_FLAG) {
            closeYuvOutput();
            try {
                mFileOutputStream = mContext.openFileOutput("imagedata_" + getNowDate() + ".yuv", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                AILog.w(mSubClassTag, "YUV output start()" , e);
            }
        }
        return true;
    }

    /**
     * Native rotation of an NV21 frame from src_data into dst_data. direction is given in degrees.
     */
    public native void rotateNV21(final byte[] src_data, final byte[] dst_data, final int in_width, final int in_height, final int direction);

    public void YUVRotate(final byte[] orgData,
                          final byte[] rotData,
                          final int widthSrc,
                          final int heightSrc,
                          final int mOrientation) {
        AILog.d(mSubClassTag, "YUVRotate() start");

        int direction = 0;

        // Maps the camera orientation to a rotation in degrees. For example, 0 becomes 90 and 180
        // becomes 270. Any value not listed leaves direction at 0, so no rotation is applied.
        switch (mOrientation) {
            case 0:
                direction = 90;
                break;
            case 90:
                direction = 0;
                break;
            case 180:
                direction = 270;
                break;
            case 270:
                direction = 180;
                break;
        }

        rotateNV21(orgData, rotData, widthSrc, heightSrc, direction);
    }

    @Override
    public boolean stop() {
        AILog.d(mSubClassTag, "stop() state=" + mState);
        // Uses the same state guard as start, so stop has no effect before initialize or during a
        // release.
        if (State.INIT == mState) {
            return false;
        }
        if (State.RELEASE_REQUESTING == mState) {
            return false;
        }
        if (State.RELEASING == mState) {
            return false;
        }
        setFeedOn(false);

        // YUVデータ取得設定の場合のみ保存する
        if (DeviceInfo.isDebug() && YUV_OUTPUT_FLAG && mFileOutputStream != null) {
            try {
                mFileOutputStream.flush();
                mFileOutputStream.close();
            } catch (IOException e) {
                AILog.w(mSubClassTag, "YUV output stop()", e);
            }
        }

        return true;
    }

    public synchronized boolean initialize(final Context context) {

        AILog.d(mSubClassTag, "initialize() state=" + mState);
        boolean result = true;
        mContext = context;
        setFeedOn(false);

        // Runs under the instance lock, like release and the feed methods, so requests from
        // callers are serialized.
        switch (mState) {
            case INIT:
                changeState(State.INITIALIZE_REQUESTING);
                startEngineThreadAndInitMessage();
                break;
            // The state is not changed here. The init message is queued behind the release, and
            // stopEngineThread keeps the thread alive for it.
            case RELEASE_REQUESTING:
            case RELEASING:
                startEngineThreadAndInitMessage();
                break;
            case INITIALIZE_REQUESTING:
            case INITIALIZING:
            case IDLE:
            case PROCESS_REQUESTING:
            case PROCESSING:
            case RE_INITIALIZE_REQUESTING:
            case RE_INITIALIZING:
                // Pending work is dropped so that the re-initialization is the next message the
                // engine handles.
                removeAllEngineHandlerMessages();
                changeState(State.RE_INITIALIZE_REQUESTING);
                Message msg = mEngineHandler.obtainMessage(MSG_RE_INITIALIZE);
                mEngineHandler.sendMessage(msg);
                break;
            default:
                AILog.w(mSubClassTag, "Unknown state : " + mState);
                result = false;
        }

        return result;
    }

    @Override
    public synchronized boolean release() {
        AILog.d(mSubClassTag, "release() state=" + mState);
        closeYuvOutput();
        boolean result = true;
        // The dump is closed before the state is checked, so a release in any state ends the YUV
        // output.
        switch (mState) {
            case INIT:
                // A thread kept after a failed init is stopped here.
                if (mEngineHandler != null) {
                    stopEngineThread();
                }
                break;
            case INITIALIZE_REQUESTING:
            case INITIALIZING:
            // Queued work is cleared and a release is posted, but the state is left unchanged. The
            // handler sets RELEASING when the message runs.
            case PROCESS_REQUESTING:
            case PROCESSING:
            case RE_INITIALIZE_REQUESTING:
            case RE_INITIALIZING:
                if (mEngineHandler != null) {
                    removeAllEngineHandlerMessages();
                    final Message msg = mEngineHandler.obtainMessage(MSG_RELEASE);
                    mEngineHandler.sendMessage(msg);
                } else {
                    AILog.w(mSubClassTag, "EngineHandler is null");
                    result = false;
                }
                break;
            // Only in IDLE does release move to RELEASE_REQUESTING, which makes start, stop and
            // the feed methods refuse until the release finishes.
            case IDLE:
                if (mEngineHandler != null) {
                    changeState(State.RELEASE_REQUESTING);
                    final Message msg = mEngineHandler.obtainMessage(MSG_RELEASE);
                    mEngineHandler.sendMessage(msg);
                } else {
                    AILog.w(mSubClassTag, "EngineHandler is null");
                    result = false;
                }
                break;
            // A release is already queued or running and is kept. Any initialize requested since
            // then is cancelled.
            case RELEASE_REQUESTING:
            case RELEASING:
                // Cancelling the pending init lets the queued release end with the thread stopped,
                // rather than kept for an init that is no longer wanted.
                final EngineHandler handler = mEngineHandler;
                if (handler != null) {
                    handler.removeMessages(MSG_INITIALIZE);
                }
                break;
            default:
                AILog.w(mSubClassTag, "Unknown state : " + mState);
                result = false;
        }
        return result;
    }

    public synchronized boolean feedImage(final Image image, final ImageInfo imageInfo) {
        AILog.d(mSubClassTag, "feedImage() state=" + mState + " feedOn=" + mFeedOn);
        boolean feedResult = false;
        // Frames that arrive while a frame is queued or being processed are dropped, because only
        // IDLE accepts new work.
        if (State.IDLE != mState) {
            return false;
        }
        if (!mFeedOn) {
            return false;
        }

        // The first frame after a settings change is not processed and returns false. Frames
        // resume once the re-initialization returns the state to IDLE.
        if (needInitialize(imageInfo)) {
            // 設定変更あり
            removeAllEngineHandlerMessages();
            mImageInfo = imageInfo;
            changeState(State.RE_INITIALIZE_REQUESTING);
            Message msg = mEngineHandler.obtainMessage(MSG_RE_INITIALIZE);
            mEngineHandler.sendMessage(msg);
        } else {
            // 設定変更なし
            mImageInfo = imageInfo;
            changeState(State.PROCESS_REQUESTING);
            // The NV21 copy is made here on the caller's thread, so the Image can be closed after
            // this returns while the engine uses the copy.
            final byte[] nv21 = YUV_420_888toNV21(image);
            Message msg;
            msg = mEngineHandler.obtainMessage(MSG_PROCESS_IMAGE, nv21);
            mEngineHandler.sendMessage(msg);
            feedResult = true;
        }
        return feedResult;
    }

    public synchronized boolean feedBitmap(final Bitmap bitmap, final ImageInfo imageInfo) {
        AILog.d(mSubClassTag, "feedBitmap() state=" + mState + " feedOn=" + mFeedOn);
        boolean feedResult = false;
        if (State.IDLE != mState) {
            return false;
        }
        if (!mFeedOn) {
            return false;
        }

        // Follows the same rules as feedImage, but the Bitmap itself is queued without a copy, so
        // the caller must not recycle it until processBitmap has run.
        if (needInitialize(imageInfo)) {
            // 設定変更あり
            removeAllEngineHandlerMessages();
            mImageInfo = imageInfo;
            changeState(State.RE_INITIALIZE_REQUESTING);
            Message msg = mEngineHandler.obtainMessage(MSG_RE_INITIALIZE);
            mEngineHandler.sendMessage(msg);
        } else {
            // 設定変更なし
            mImageInfo = imageInfo;
            changeState(State.PROCESS_REQUESTING);

            Message msg;
            msg = mEngineHandler.obtainMessage(MSG_PROCESS_BITMAP, bitmap);
            mEngineHandler.sendMessage(msg);
            feedResult = true;
        }
        return feedResult;
    }

    public Rect rotateRect(Rect src, int width, int height, int rotate) {
        Rect dst;
        int x;
        int y;
        int w;
        int h;

        // Returns left, top, right and bottom coordinates, not widths. For example, rotate 0 with
        // src (10,20,30,40) and height 100 gives (20,70,40,90). Rotate 270 with width 200 and
        // height 100 gives (170,60,190,80). Rotate 90 or any other value returns src unchanged.
        switch (rotate) {
            case 0:
                x = src.top;
                y = height - src.right;
                w = src.bottom;
                h = height - src.left;
                break;
            case 180:
                x = width - src.bottom;
                y = src.left;
                w = width - src.top;
                h = src.right;
                break;
            case 270:
                x = width - src.right;
                y = height - src.bottom;
                w = width - src.left;
                h = height - src.top;
                break;
            default:
                x = src.left;
                y = src.top;
                w = src.right;
                h = src.bottom;
                break;
        }

        dst = new Rect(x, y, w, h);

        return dst;
    }

    /**
     * Does nothing before the handler exists. An exception while removing messages is logged and
     * not thrown.
     */
    public void removeAllEngineHandlerMessages() {
        if (mEngineHandler == null) {
            return;
        }
        try {
            mEngineHandler.removeMessages(MSG_INITIALIZE);
            mEngineHandler.removeMessages(MSG_PROCESS_IMAGE);
            mEngineHandler.removeMessages(MSG_PROCESS_BITMAP);
            mEngineHandler.removeMessages(MSG_RELEASE);
            mEngineHandler.removeMessages(MSG_RE_INITIALIZE);
        } catch (Exception e) {
            AILog.w(mSubClassTag, "removeAllEngineHandlerMessages()", e);
        }
    }

    public byte[] YUV_420_888toNV21(final Image image) {
        // Only planes 0 and 2 are read. The result is correct NV21 only when plane 2 holds
        // interleaved chroma that starts with V.
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uvBuffer = image.getPlanes()[2].getBuffer();

        ((Buffer) yBuffer).rewind();
        ((Buffer) uvBuffer).rewind();

        // The sizes come from buffer capacity rather than the image width and stride, so any row
        // padding in the planes is copied into the result unchanged.
        int ySize = yBuffer.capacity();
        int uvSize = uvBuffer.capacity();

        byte[] nv21 = new byte[ySize + uvSize];
        yBuffer.get(nv21, 0, ySize);
        uvBuffer.get(nv21, ySize, uvSize);

        ((Buffer) yBuffer).rewind();
        ((Buffer) uvBuffer).rewind();

        // YUVデータ取得設定の場合のみ保存する
        if (DeviceInfo.isDebug() && YUV_OUTPUT_FLAG && mFileOutputStream != null) {
            try {
                mFileOutputStream.write(nv21);
            } catch (IOException e) {
                AILog.w(mSubClassTag, "YUV output write()" , e);
            }
        }

        return nv21;
    }

    public State getState() {
        return mState;
    }

    public boolean getFeedOn() {
        return mFeedOn;
    }

    /**
     * Synchronized, so changes made from the engine thread wait for any initialize, release or
     * feed call in progress to finish.
     */
    public synchronized void changeState(final State state) {
        AILog.v(mSubClassTag, "changeState() state=" + state + " <- " + mState);
        mState = state;
    }

    /**
     * If the sleep is interrupted, it ends early and the interruption is only logged. No exception
     * reaches the caller.
     */
    public void waitDelay(final long waitMills) {
        try {
            Thread.sleep(waitMills);
        }
        catch (InterruptedException e) {
            AILog.w(mSubClassTag, "waitDelay()", e);
        }
    }

    public byte[] bitmapToArray(final Bitmap src) {
        // The size is the bitmap's byte count. For example, an ARGB_8888 bitmap of 100x50 gives
        // 20000 bytes, laid out in the bitmap's own pixel format.
        ByteBuffer byteBuffer = ByteBuffer.allocate(src.getByteCount());
        src.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }
}
