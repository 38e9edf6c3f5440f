/*
 * Runs a subclass's engine setup and teardown on a dedicated HandlerThread, driven by a State
 * machine. initialize() and release() run on the caller's thread under the object lock, choose an
 * action from the current State and post MSG_INITIALIZE or MSG_RELEASE. EngineHandler then calls
 * initEngine() or releaseEngine() on the engine thread and moves the state on. The thread and
 * handler are created lazily and torn down after a successful release, guarded by a one-permit
 * semaphore. Cluster listeners sit in a CopyOnWriteArrayList, which tolerates changes from other
 * threads during iteration.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import jp.co.welrirel.android.cameraaimanager.AILog;

public abstract class NNClusterBase {
    private static final String TAG = NNClusterBase.class.getSimpleName();
    /**
     * Includes the thread name so log lines from different subclasses can be told apart.
     */
    private String mSubClassTag;
    /**
     * Overwritten on every initialize() call, even when nothing is posted, so it holds the latest
     * caller's Context.
     */
    public Context mContext = null;
    private HandlerThread mEngineThread;
    /**
     * Set to null when the thread stops, so any use must check for null first.
     */
    public EngineHandler mEngineHandler;
    private final String mThreadName;
    public final List<IClusterListener> mClusterListener = new CopyOnWriteArrayList<>();

    public enum State {
        INIT,
        INITIALIZE_REQUESTING,
        INITIALIZING,
        IDLE,
        FINDING,
        UPDATING,
        RELEASE_REQUESTING,
        RELEASING
    }

    private static final int MSG_INITIALIZE = 0;
    private static final int MSG_RELEASE = 1;

    /**
     * volatile so getState() sees transitions made on the engine thread without taking the lock
     * that changeState() holds.
     */
    private volatile State mState = State.INIT;
    /**
     * A single permit keeps thread creation and thread teardown from overlapping.
     */
    private final Semaphore mEngineThreadSemaphore = new Semaphore(1);

    public NNClusterBase(final String threadName) {
        mSubClassTag = TAG + ": " + threadName;

        mThreadName = threadName;
    }

    private void startEngineThreadAndInitMessage() {
        AILog.d(mSubClassTag, "startEngineThreadAndInitMessage() start availablePermits=" + mEngineThreadSemaphore.availablePermits());
        try {
            // Blocks while stopEngineThread holds the permit. If the wait is interrupted, the
            // method logs and returns without posting.
            mEngineThreadSemaphore.acquire();
        } catch (Exception e) {
            AILog.w(mSubClassTag, "startEngineThreadAndInitMessage()", e);
            return;
        }
        try {
            // An existing thread and handler are reused. Calling this during a pending release
            // therefore queues MSG_INITIALIZE behind the MSG_RELEASE already on the same looper.
            if (null == mEngineThread) {
                mEngineThread = new HandlerThread(mThreadName);
                mEngineThread.start();
            }
            if (null == mEngineHandler) {
                mEngineHandler = new EngineHandler(mEngineThread.getLooper());
            }
            Message msg = mEngineHandler.obtainMessage(MSG_INITIALIZE);
            mEngineHandler.sendMessage(msg);
        } catch (Exception e) {
            AILog.w(mSubClassTag, "startEngineThreadAndInitMessage()", e);
        }
        mEngineThreadSemaphore.release();
        AILog.d(mSubClassTag, "startEngineThreadAndInitMessage() end availablePermits=" + mEngineThreadSemaphore.availablePermits());
    }

    /**
     * Called from handleMessage() on the engine thread itself, so the current message finishes
     * before the looper stops, or from release() in INIT when no engine work is running.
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
            // Handlerにすでに初期化のメッセージが存在している場合は実行せず終了
            if (!mEngineHandler.hasMessages(MSG_INITIALIZE)) {
                // Keeping the thread when MSG_INITIALIZE is queued lets an initialize() that
                // arrived mid-release run on the same looper right after. quitSafely still
                // delivers messages that are already due.
                if (null != mEngineThread) {
                    mEngineThread.quitSafely();
                    mEngineThread = null;
                }
                if (null != mEngineHandler) {
                    // Clears any queued release before the handler reference is dropped.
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

    /**
     * synchronized, so transitions from the engine thread wait while initialize() or release() is
     * deciding based on the current state.
     */
    synchronized public void changeState(State state) {
        AILog.v(mSubClassTag, "changeState() state=" + state + " <- " + mState);

        mState = state;
    }

    public State getState() {
        return mState;
    }

    abstract public boolean initEngine();

    /**
     * Returns true only when MSG_INITIALIZE was posted, either from INIT or during a release.
     * Already initialized or pending states return false and only update mContext.
     */
    synchronized public boolean initialize(Context context) {
        AILog.d(mSubClassTag, "initialize() state=" + mState);

        mContext = context;
        boolean runs = false;

        switch (mState) {
            case INIT:
                // No break here, so INIT falls through and also starts the thread and posts
                // MSG_INITIALIZE.
                changeState(State.INITIALIZE_REQUESTING);
            // The state is left unchanged here. The handler sets INIT after releasing, keeps the
            // thread because MSG_INITIALIZE is queued, and then reaches IDLE when that message
            // runs.
            case RELEASING:
            case RELEASE_REQUESTING:
                runs = true;
                startEngineThreadAndInitMessage();
                break;
            case INITIALIZE_REQUESTING:
            case INITIALIZING:
            case IDLE:
            case FINDING:
            case UPDATING:
                break;
            default:
                AILog.w(mSubClassTag, "Unknown state : " + mState);
                break;
        }

        return runs;
    }

    public void registerClusterListener(IClusterListener listener) {
        AILog.d(TAG, "registerClusterListener() start listener=" + listener);
        // A listener that is already registered, by equals(), is not added again.
        if (!mClusterListener.contains(listener)) {
            mClusterListener.add(listener);
        }
    }

    /**
     * Returns false only when a handler is needed but is null, or when the state is unknown.
     */
    synchronized public boolean release() {
        AILog.d(mSubClassTag, "release() state=" + mState);
        switch (mState) {
            case RELEASING:
            case RELEASE_REQUESTING:
                // Drops an initialize queued by initialize() during the release. The queued
                // release is kept.
                EngineHandler handler = mEngineHandler;
                if (null != handler) handler.removeMessages(MSG_INITIALIZE);
                return true;
            case INIT:
                // A thread kept after a failed init is stopped here.
                if (null != mEngineHandler) {
                    stopEngineThread();
                }
                return true;
            // The release is queued behind any messages already present. The state stays
            // RELEASE_REQUESTING until the handler picks it up.
            case IDLE:
                if (null != mEngineHandler) {
                    changeState(State.RELEASE_REQUESTING);
                    Message msg = mEngineHandler.obtainMessage(MSG_RELEASE);
                    mEngineHandler.sendMessage(msg);

                    return true;
                }
                AILog.w(mSubClassTag, "EngineHandler is null");
                return false;
            // Queued messages are dropped first, but a message already running still finishes. For
            // example, an init in INITIALIZING reaches IDLE and is then released, while in
            // INITIALIZE_REQUESTING releaseEngine runs without initEngine having run.
            case INITIALIZE_REQUESTING:
            case INITIALIZING:
            case FINDING:
            case UPDATING:
                if (null != mEngineHandler) {
                    removeAllEngineHandlerMessages();

                    Message msg = mEngineHandler.obtainMessage(MSG_RELEASE);
                    mEngineHandler.sendMessage(msg);

                    return true;
                }
                AILog.w(mSubClassTag, "EngineHandler is null");
                return false;
            default:
                AILog.w(mSubClassTag, "Unknown state : " + mState);
                return false;
        }
    }

    abstract public boolean releaseEngine();

    @SuppressLint("HandlerLeak")
    public class EngineHandler extends Handler {
        EngineHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_INITIALIZE:
                        changeState(State.INITIALIZING);
                        // A failed init returns to INIT with the thread and handler still alive,
                        // so a later initialize() reuses them.
                        if (initEngine()) {
                            changeState(State.IDLE);
                        } else {
                            changeState(State.INIT);
                        }
                        break;
                    case MSG_RELEASE:
                        changeState(State.RELEASING);
                        // stopEngineThread runs before INIT is set. A failed release returns to
                        // IDLE, from which release() can queue it again.
                        if (releaseEngine()) {
                            stopEngineThread();
                            changeState(State.INIT);
                        } else {
                            changeState(State.IDLE);
                        }
                        break;
                }
            } catch (Exception e) {
                AILog.w(mSubClassTag, "handleMessage() msg=" + msg, e);
            }
        }
    }

    public void removeAllEngineHandlerMessages() {
        // A null handler means the thread is already stopped, so there is nothing to clear.
        if (null == mEngineHandler) {
            return;
        }
        try {
            // ハンドラーから初期化とリリース処理のメッセージを削除
            mEngineHandler.removeMessages(MSG_INITIALIZE);
            mEngineHandler.removeMessages(MSG_RELEASE);
        } catch (Exception e) {
            AILog.w(mSubClassTag, "removeAllEngineHandlerMessages()", e);
        }
    }

    /**
     * すべてのListenerを解除
     */
    public void unregisterAllClusterListener() {
        AILog.d(TAG, "unregisterAllClusterListener() start");
        mClusterListener.clear();
    }

    public void unregisterClusterListener(IClusterListener listener) {
        AILog.d(TAG, "unregisterListener() start listener=" + listener);
        // Removing a listener that is not registered does nothing.
        mClusterListener.remove(listener);
    }
}
