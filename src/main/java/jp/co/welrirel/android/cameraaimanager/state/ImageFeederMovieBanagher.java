/*
 * Schedules which recognition engines each camera frame is handed to, using a fixed
 * person-oriented cycle. A timer ticks about every 33 ms and the current Mode pushes engine names
 * onto a deque, while feedImage and feedBitmap each pop one name per frame and route the frame to
 * NNEngineControl or HashControl. Detection results do not change the mode here: only a trigger
 * (to CoolViewMode, if framing is supported) and a successful composition feed (back to
 * PersonMode) do, each clearing the deque. finish must be called to unregister from the trigger
 * holder and stop the timer.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;

import java.util.concurrent.LinkedBlockingDeque;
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
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

public class ImageFeederMovieBanagher implements IEngineListener, TriggerHolder.ITriggerObserver, IImageFeeder {

    private static final String TAG = ImageFeederMovieBanagher.class.getSimpleName();

    private static final long INPUT_QUEUE_PERIOD = 33; // 30fps

    private Context mContext;
    // トリガー通知用のトリガーホルダ
    private TriggerHolder mTriggerHolder;

    private boolean mDigestFlag;

    /**
     * Read and written only under the instance lock, by the timer tick and the synchronized
     * changeMode, which gives visibility without volatile.
     */
    private Mode mMode;

    private EngineFilter mEngineFilter;

    /**
     * Filled by the timer thread and drained by the feed methods; the LinkedBlockingDeque is
     * thread-safe on its own and created with the default Integer.MAX_VALUE capacity.
     */
    private Deque<String> mQueue;
    /**
     * Tick position 0–29; CoolViewMode leaves it untouched, so PersonMode resumes mid-cycle after
     * a composition feed.
     */
    private int mQueueCounter;

    private Timer mTimer;

    private FaceList mFaceList;

    ImageFeederMovieBanagher(Context context, TriggerHolder triggerHolder, boolean digestFlag) {
        // Starts in PersonMode, the only mode besides CoolViewMode.
        mMode = new PersonMode();
        mEngineFilter = new EngineFilter(2);
        mQueue = new LinkedBlockingDeque<>();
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
     * Runs on the Timer thread; the lock matches the synchronized changeMode, so a tick never adds
     * entries between the clear and the swap.
     */
    public class InputQueueTimer extends TimerTask {
        @Override
        public void run() {
            synchronized (ImageFeederMovieBanagher.this) {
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
            // The trigger value is not inspected; if CoolViewMode is already active the call is a
            // no-op.
            changeMode(new CoolViewMode());
        }

        AILog.d(TAG, "update() end");
    }

    @Override
    public void feedImage(Image image, ImageInfo info) {
        // At most one entry per frame; null on an empty deque skips the frame.
        String type = mQueue.poll();
        if (type != null) {
            switch (type) {
                case "ENGINE_AES":
                    NNEngineControl.getInstance().feedImage(image, info, mEngineFilter.filter(NNEngineType.LIST_AES));
                    break;
                case "ENGINE_CVF":
                    // On success returns to PersonMode, which clears the repeated ENGINE_CVF
                    // entries; on failure the mode stays and the next frame retries.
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
        // Shares the deque with feedImage, so each name is consumed by whichever feed call polls
        // first.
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

        // Stops ticks; queued names are not cleared.
        mTimer.cancel();
    }

    /**
     * Left empty, so object detection never changes the mode in this feeder.
     */
    @Override
    public void onDetected(ObjectList list) {
    }

    @Override
    public void onFaceDetected(FaceList faceList)
    {
        // 検出した顔リストを設定
        mFaceList = faceList;
    }

    private synchronized void changeMode(Mode mode) {
        if (mMode == null) {
            return;
        }
        if (mode == null) {
            return;
        }
        // Compared by class simple name, so a new PersonMode while PersonMode is active leaves the
        // queue and counter as they are.
        if (mMode.toString().equals(mode.toString())) {
            return;
        }
        AILog.d(TAG, "changeMode() mode=" + mode + " <- " + mMode);
        if (mQueue != null) {
            mQueue.clear();
        }
        mMode = mode;
    }

    private interface Mode {
        void inputQueue();
    }

    private class CoolViewMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                // Front insertion on every tick without advancing the counter, so ENGINE_CVF is
                // the next entry polled while this mode lasts.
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

    private class PersonMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                // Cycle of 30 ticks: ENGINE_FV at 0, 10 and 20, each followed one tick later by
                // ENGINE_OBJ_AES_SCN (tick 1) or ENGINE_OBJ_AES (ticks 11, 21), plus ENGINE_DH at
                // 6, 16 and 26 when the digest flag is set.
                switch (mQueueCounter) {
                    case 0://x==0
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 1://x==1
                        mQueue.addLast("ENGINE_OBJ_AES_SCN");
                        break;
                    case 6://x==6
                    case 16://x==16
                    case 26://x==26
                        if (mDigestFlag) {
                            mQueue.addLast("ENGINE_DH");
                        }
                        break;
                    case 10://x==10
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 11://x==11
                        mQueue.addLast("ENGINE_OBJ_AES");
                        break;
                    case 20://x==20
                        mQueue.addLast("ENGINE_FV");
                        break;
                    case 21://x==21
                        mQueue.addLast("ENGINE_OBJ_AES");
                        break;
                    default:
                        break;
                }
                // Wraps 29 to 0, advancing even on ticks that queue nothing.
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
        return ImageFeederMovieBanagher.class.getSimpleName();
    }
}
