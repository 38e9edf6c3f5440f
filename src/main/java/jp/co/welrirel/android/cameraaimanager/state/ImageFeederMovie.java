/*
 * Schedules which recognition engines each camera frame is handed to while recording. A background
 * timer ticks about every 33 ms and asks the current Mode to push engine names onto a shared
 * deque, while feedImage and feedBitmap each pop at most one name per frame and route the frame to
 * NNEngineControl or HashControl. The Mode is swapped by trigger notifications, by object
 * detection results and by a successful composition feed, and each swap empties the deque. The
 * constructor registers with the trigger holder and starts the timer, so finish must be called to
 * unregister and stop it.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.EngineFilter;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

public class ImageFeederMovie implements IEngineListener, TriggerHolder.ITriggerObserver, IImageFeeder {

    private static final String TAG = ImageFeederMovie.class.getSimpleName();

    /**
     * Delay in milliseconds between ticks; with the counter wrapping at 30, one full schedule
     * cycle takes about 30 × 33 = 990 ms.
     */
    private static final long INPUT_QUEUE_PERIOD = 33; // 30fps

    private Context mContext;
    // トリガー通知用のトリガーホルダ
    private TriggerHolder mTriggerHolder;

    /**
     * When false, the modes skip the ENGINE_DH entries at ticks 6, 16 and 26, so no frames go to
     * HashControl.
     */
    private boolean mDigestFlag;

    /**
     * Current schedule, swapped by changeMode under the instance lock and read by the timer task
     * under the same lock; volatile, so the reads in changeMode made before taking the lock also
     * see the latest value.
     */
    private volatile Mode mMode;

    private EngineFilter mEngineFilter;

    /**
     * Pending engine names, filled by the timer thread and drained one per frame by the feed
     * methods; ConcurrentLinkedDeque lets both sides use it without the instance lock.
     */
    private Deque<String> mQueue;
    /**
     * Tick position 0–29, shared by all counting modes and not reset by changeMode, so a new mode
     * picks up the cycle where the old one stopped.
     */
    private int mQueueCounter;

    private Timer mTimer;

    private FaceList mFaceList;

    /**
     * Starts in SceneryMode; the timer is scheduled last with zero delay, so the first tick may
     * run at once on the timer thread, after every field it reads has been set.
     */
    ImageFeederMovie(Context context, TriggerHolder triggerHolder, boolean digestFlag) {
        mMode = new SceneryMode();
        mEngineFilter = new EngineFilter(2);
        mQueue = new ConcurrentLinkedDeque<>();
        mQueueCounter = 0;
        mTimer = new Timer();
        mFaceList = null;

        mContext = context;

        //トリガー通知の設定
        mTriggerHolder = triggerHolder;
        mTriggerHolder.registerObserver(this);

        mDigestFlag = digestFlag;

        // 入力キュー発行タイマーを設定
        mTimer.schedule(new InputQueueTimer(), 0, INPUT_QUEUE_PERIOD);
    }

    /**
     * Runs on the Timer's own thread; locking the outer instance keeps a tick from interleaving
     * with the queue clear and mode swap in changeMode, so an old mode cannot add entries after
     * the clear.
     */
    public class InputQueueTimer extends TimerTask {
        @Override
        public void run() {
            synchronized (ImageFeederMovie.this) {
                mMode.inputQueue();
            }
        }
    }

    @Override
    public void update(Trigger trigger) {
        AILog.d(TAG, "update() start trigger=" + trigger);

        // 構図支援
        if( Features.FUNC_FRAMING.isSupported() )
        {
            // Any trigger, whatever its value, switches to CoolViewMode when framing is supported;
            // changeMode ignores the call if that mode is already active.
            changeMode(new CoolViewMode());
        }

        AILog.d(TAG, "update() end");
    }

    @Override
    public void feedImage(Image image, ImageInfo info) {
        // Each frame consumes at most one queued name; an empty deque returns null and the frame
        // is not forwarded anywhere.
        String type = mQueue.poll();
        if (type != null) {
            switch (type) {
                case "ENGINE_AES":
                    NNEngineControl.getInstance().feedImage(image, info, mEngineFilter.filter(NNEngineType.LIST_AES));
                    break;
                case "ENGINE_CVF":
                    // A true result leaves CoolViewMode for PersonMode, which clears the deque and
                    // stops the ENGINE_CVF entries; on false the mode stays, so the timer keeps
                    // pushing ENGINE_CVF and the next frame retries.
                    if (NNEngineControl.getInstance().feedImage(image, info, mEngineFilter.filter(NNEngineType.LIST_CVF))) {
                        AILog.d(TAG, "feedCoolView");
                        changeMode(new PersonMode());
                        // CVF後は何もしない
                    } else {
                        AILog.d(TAG, "feedCoolView failed");
                    }
                    break;
                case "ENGINE_OBJ_AES_SCN":
                    NNEngineControl.getInstance().feedImage(image, info, mEngineFilter.filter(NNEngineType.LIST_OBJ_AES_SCN));
                    break;
                case "ENGINE_OBJ_AES":
                    NNEngineControl.getInstance().feedImage(image, info, mEngineFilter.filter(NNEngineType.LIST_OBJ_AES));
                    break;
                case "ENGINE_DH":
                    HashControl.getInstance().feedImage(image, info);
                    break;
                default:
                    // 実装なし
                    break;
            }
        }
    }

    @Override
    public void feedBitmap(Bitmap bitmap, ImageInfo info) {
        // Same routing as feedImage for Bitmap input and the same deque, so a name popped here is
        // not seen by feedImage.
        String type = mQueue.poll();
        if (type != null) {
            switch (type) {
                case "ENGINE_AES":
                    NNEngineControl.getInstance().feedBitmap(bitmap, info, mEngineFilter.filter(NNEngineType.LIST_AES));
                    break;
                case "ENGINE_CVF":
                    if (NNEngineControl.getInstance().feedBitmap(bitmap, info, mEngineFilter.filter(NNEngineType.LIST_CVF))) {
                        AILog.d(TAG, "feedCoolView");
                        changeMode(new PersonMode());
                        // CVF後は何もしない
                    } else {
                        AILog.d(TAG, "feedCoolView failed");
                    }
                    break;
                case "ENGINE_OBJ_AES_SCN":
                    NNEngineControl.getInstance().feedBitmap(bitmap, info, mEngineFilter.filter(NNEngineType.LIST_OBJ_AES_SCN));
                    break;
                case "ENGINE_OBJ_AES":
                    NNEngineControl.getInstance().feedBitmap(bitmap, info, mEngineFilter.filter(NNEngineType.LIST_OBJ_AES));
                    break;
                case "ENGINE_DH":
                    HashControl.getInstance().feedBitmap(bitmap, info);
                    break;
                default:
                    // 実装なし
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // トリガー通知リスナーを解除
        mTriggerHolder.unregisterObserver(this);

        // Stops future ticks; entries already in the deque remain and can still be consumed by
        // later feed calls.
        mTimer.cancel();
    }

    @Override
    public void onDetected(ObjectList list) {
        AILog.d(TAG, "onDetected() start:" + list);
        // CVF処理中はモードを変更しない
        if (!mMode.toString().equals(CoolViewMode.class.getSimpleName())) {
            changeMode(list.getList());
        }
        AILog.d(TAG, "onDetected() end");
    }

    @Override
    public void onFaceDetected(FaceList faceList)
    {
        // 検出した顔リストを設定
        mFaceList = faceList;
    }

    /**
     * Picks a mode from detected objects: the first entry named "person" wins, e.g. [cup, person]
     * gives PersonMode, [cup] gives ObjectMode and an empty list gives SceneryMode.
     */
    private void changeMode(ArrayList<ObjectInfoEx> list) {
        Mode newMode = null;
        boolean flag = true;
        boolean hasObject = false;

        // オブジェクトリストをループ
        // カテゴリが"person"であればPersonModeに変更
        for (ObjectInfoEx obj : list) {
            if (obj.getName().equals("person")) {
                newMode = new PersonMode();
                flag = false;
                break;
            }
            // Only reached for non-person entries; stays false for an empty list.
            hasObject = true;
        }

        // "person"なし
        // 他のオブジェクトがあればObjectMode、なければSceneryModeに変更
        if (flag) {
            newMode = hasObject ? new ObjectMode() : new SceneryMode();
        }

        // 変更処理
        changeMode(newMode);
    }

    /**
     * Returns without change when the new mode has the same class name as the current one, so
     * repeated detections with the same result leave the queue and counter untouched.
     */
    private void changeMode(Mode mode) {
        if (mMode == null) {
            return;
        }
        if (mode == null) {
            return;
        }
        if (mMode.toString().equals(mode.toString())) {
            return;
        }
        AILog.d(TAG, "changeMode() mode=" + mode + " <- " + mMode);
        // Clearing and swapping under the lock the tick uses means entries queued for the old mode
        // are dropped and the next tick fills the deque for the new one.
        synchronized (this) {
            if (mQueue != null) {
                mQueue.clear();
            }
            mMode = mode;
        }
    }

    private interface Mode {
        void inputQueue();
    }

    /**
     * Schedule over a 30-tick cycle: tick 0 ENGINE_OBJ_AES_SCN, 1 ENGINE_FV, 10 and 20 ENGINE_AES,
     * and 6, 16, 26 ENGINE_DH when the digest flag is set; other ticks add nothing.
     */
    private class SceneryMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                switch (mQueueCounter) {
                    case 0://x==0
                        mQueue.addLast("ENGINE_OBJ_AES_SCN");
                        break;
                    case 1://x==1
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 6://x==6
                        if (mDigestFlag) {
                            mQueue.addLast("ENGINE_DH");
                        }
                        break;
                    case 10://x==10
                        mQueue.addLast("ENGINE_AES");
                        break;
                    case 16://x==16
                        if (mDigestFlag) {
                            mQueue.addLast("ENGINE_DH");
                        }
                        break;
                    case 20://x==20
                        mQueue.addLast("ENGINE_AES");
                        break;
                    case 26://x==26
                        if (mDigestFlag) {
                            mQueue.addLast("ENGINE_DH");
                        }
                        break;
                    default:
                        break;
                }
                // Advances on every tick, including ticks that add nothing; 29 wraps to 0.
                mQueueCounter = (mQueueCounter + 1) % 30;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return SceneryMode.class.getSimpleName();
        }
    }

    /**
     * Same cycle as SceneryMode except that ticks 10 and 20 queue ENGINE_OBJ_AES instead of
     * ENGINE_AES.
     */
    private class ObjectMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                switch (mQueueCounter) {
                    case 0://x==0
                        mQueue.addLast("ENGINE_OBJ_AES_SCN");
                        break;
                    case 1://x==1
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 6://x==6
                    case 16://x==16
                    case 26://x==26
                        if (mDigestFlag) {
                            mQueue.addLast("ENGINE_DH");
                        }
                        break;
                    case 10://x==10
                    case 20://x==20
                        mQueue.addLast("ENGINE_OBJ_AES");
                        break;
                    default:
                        break;
                }
                mQueueCounter = (mQueueCounter + 1) % 30;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return ObjectMode.class.getSimpleName();
        }
    }

    /**
     * Neither reads nor advances the counter; every tick pushes ENGINE_CVF to the front so it is
     * popped before anything else, and copies pile up whenever frames arrive slower than ticks,
     * until a successful feed clears the deque.
     */
    private class CoolViewMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                mQueue.addFirst("ENGINE_CVF");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return CoolViewMode.class.getSimpleName();
        }
    }

    /**
     * Like ObjectMode, plus ENGINE_FV at ticks 11 and 21, directly after each ENGINE_OBJ_AES.
     */
    private class PersonMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                switch (mQueueCounter) {
                    case 0://x==0
                        mQueue.addLast("ENGINE_OBJ_AES_SCN");
                        break;
                    case 1://x==1
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 6://x==6
                    case 16://x==16
                    case 26://x==26
                        if (mDigestFlag) {
                            mQueue.addLast("ENGINE_DH");
                        }
                        break;
                    case 10://x==10
                        mQueue.addLast("ENGINE_OBJ_AES");
                        break;
                    case 11://x==11
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 20://x==20
                        mQueue.addLast("ENGINE_OBJ_AES");
                        break;
                    case 21://x==21
                        mQueue.addLast("ENGINE_FV");
                        break;
                    default:
                        break;
                }
                mQueueCounter = (mQueueCounter + 1) % 30;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return PersonMode.class.getSimpleName();
        }
    }

    @Override
    public String toString() {
        return ImageFeederMovie.class.getSimpleName();
    }
}
