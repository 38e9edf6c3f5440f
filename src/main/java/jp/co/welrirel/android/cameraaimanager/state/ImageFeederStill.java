/*
 * Decides, on a fixed clock, which neural-network engine list each incoming camera frame goes to.
 * A Timer started in the constructor calls the current Mode every 33 ms. The mode reads a shared
 * tick counter that wraps at 30 and, on chosen ticks, appends an engine tag to a queue. Each
 * feedBitmap or feedImage call polls one tag and forwards the frame to NNEngineControl with the
 * matching filtered list, so frames that arrive while the queue is empty are ignored.
 * onSceneChanged swaps the mode and clears the queue, and finish stops the timer thread.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.graphics.Bitmap;
import android.media.Image;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.EngineFilter;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

public class ImageFeederStill implements IEngineListener, IImageFeeder {
    private static final String TAG = ImageFeederStill.class.getSimpleName();
    /**
     * Used as a fixed-delay period, so a late tick pushes later ticks back rather than being
     * caught up.
     */
    private static final long INPUT_QUEUE_PERIOD = 33;  // normal 33(ms)
    private Mode mMode = new SceneryMode();
    /**
     * Applied to the chosen engine list before each forward, and shared by both feed paths.
     */
    private EngineFilter mEngineFilter = new EngineFilter(1);
    /**
     * A concurrent deque because the timer thread appends while callers of the feed methods poll.
     * It has no size limit, so tags wait in order until a feed polls them or a mode change clears
     * them.
     */
    private Deque<String> mQueue = new ConcurrentLinkedDeque<>();
    /**
     * Shared by all modes and not reset on a mode change, so a new mode picks up the schedule
     * where the old one left it. For example, a switch at tick 12 makes SceneryMode's next tag
     * come at tick 16.
     */
    private int mQueueCounter = 0;
    private Timer mTimer = new Timer();

    ImageFeederStill() {
        // Fires at once and keeps the Timer's background thread running until finish cancels it.
        mTimer.schedule(new InputQueueTimer(), 0, INPUT_QUEUE_PERIOD);
    }

    private interface Mode {
        void inputQueue();
    }

    /**
     * Maps a scene number to a mode: 5 gives FireworkMode, 6 to 8 give ObjectMode, and anything
     * else gives SceneryMode. Synchronized on this, the same lock the timer task takes, so
     * clearing the queue and swapping the mode can't interleave with an enqueue tick.
     */
    private synchronized void changeMode(int oldScene) {
        Mode mode;

         switch (oldScene) {
            case 5:
                mode = new FireworkMode();
                break;
            case 6:
            case 7:
            case 8:
                mode = new ObjectMode();
                break;
            default:
                mode = new SceneryMode();
        }

        // Only a change of mode class, compared by toString name, clears the queue. A report that
        // maps to the current mode keeps the old instance and its pending tags.
        if (mMode != null && !mMode.toString().equals(mode.toString())) {
            AILog.d(TAG, "changeMode() mode=" + mode + " <- " + mMode);
            if (mQueue != null) mQueue.clear();
            mMode = mode;
        }
    }

    public class InputQueueTimer extends TimerTask {
        @Override
        public void run() {

            synchronized (ImageFeederStill.this) {
                mMode.inputQueue();
            }
        }
    }

    private class SceneryMode implements Mode {

        @Override
        public void inputQueue() {
            try {
                // In each 30-tick cycle this adds ENGINE_OBJ_SCN at ticks 0, 10 and 20 and
                // ENGINE_OBJ at 6, 16 and 26. That is six tags about every second, alternately 6
                // and 4 ticks apart.
                switch (mQueueCounter) {
                    case 0:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    case 6:
                        mQueue.addLast("ENGINE_OBJ");
                        break;
                    case 10:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    case 16:
                        mQueue.addLast("ENGINE_OBJ");
                        break;
                    case 20:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    case 26:
                        mQueue.addLast("ENGINE_OBJ");
                        break;
                    default:
                }

                // 1sec. of counter
                // 1000msec / 33msec = 30.3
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

    private class ObjectMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                // Same six-tag schedule as SceneryMode; the differing name still makes a switch
                // between the two a mode change that clears the queue.
                switch (mQueueCounter) {
                    case 0:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    case 6:
                        mQueue.addLast("ENGINE_OBJ");
                        break;
                    case 10:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    case 16:
                        mQueue.addLast("ENGINE_OBJ");
                        break;
                    case 20:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    case 26:
                        mQueue.addLast("ENGINE_OBJ");
                        break;
                    default:
                }

                // 1sec. of counter
                // 1000msec / 33msec = 30.3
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


    private class FireworkMode implements Mode {
        @Override
        public void inputQueue() {
            try {
                // One ENGINE_OBJ_SCN per cycle at tick 0, so at most about one frame a second is
                // forwarded in this mode.
                switch (mQueueCounter) {
                    case 0:
                        mQueue.addLast("ENGINE_OBJ_SCN");
                        break;
                    default:
                }

                // 1sec. of counter
                // 1000msec / 33msec = 30.3
                mQueueCounter = (mQueueCounter + 1) % 30;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return FireworkMode.class.getSimpleName();
        }
    }

    @Override
    public void feedBitmap(Bitmap bmp, ImageInfo imageInfo) {
        String engine;
        // Consumes at most one tag per frame; with no tag waiting, the frame is not forwarded.
        engine = mQueue.poll();
        if (engine != null) {
            switch (engine) {
                case "ENGINE_OBJ":
                    // An ENGINE_OBJ tag is used up even when FUNC_AUTO_SCENE is unsupported, so
                    // that frame goes nowhere. ENGINE_OBJ_SCN is forwarded without this check.
                    if (Features.FUNC_AUTO_SCENE.isSupported()) {
                        NNEngineControl.getInstance().feedBitmap(bmp, imageInfo, mEngineFilter.filter(NNEngineType.LIST_OBJ));
                    }
                    break;
                case "ENGINE_OBJ_SCN":
                    NNEngineControl.getInstance().feedBitmap(bmp, imageInfo, mEngineFilter.filter(NNEngineType.LIST_OBJ_SCN));
                    break;
                default:
            }
        }
    }

    @Override
    public void feedImage(Image image, ImageInfo imageInfo) {
        String engine;
        // Draws from the same queue as feedBitmap, so bitmap and image feeds compete for the same
        // tags.
        engine = mQueue.poll();
        if (engine != null) {
            switch (engine) {
                case "ENGINE_OBJ":
                    if (Features.FUNC_AUTO_SCENE.isSupported()) {
                        NNEngineControl.getInstance().feedImage(image, imageInfo, mEngineFilter.filter(NNEngineType.LIST_OBJ));
                    }
                    break;
                case "ENGINE_OBJ_SCN":
                    NNEngineControl.getInstance().feedImage(image, imageInfo, mEngineFilter.filter(NNEngineType.LIST_OBJ_SCN));
                    break;
                default:
            }
        }
    }

    @Override
    public void onSceneChanged(SceneList scene) {
        AILog.v(TAG, "onSceneChanged() start:" + scene );
        changeMode(scene.getCurrentScene());
        AILog.d(TAG,"onSceneChanged() end");
    }

    @Override
    public void finish() {
        // A cancelled Timer can't schedule again, so tag production for this feeder ends for good.
        mTimer.cancel();
    }

    @Override
    public String toString() {
        return ImageFeederStill.class.getSimpleName();
    }
}
