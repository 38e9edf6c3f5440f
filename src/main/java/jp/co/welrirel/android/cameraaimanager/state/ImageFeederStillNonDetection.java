/*
 * Watches the camera's face-detection result on a fixed clock and reports a scene change whenever
 * it reads 1. A Timer started in the constructor calls the current Mode every 33 ms. The mode
 * checks on certain ticks of a counter that wraps at 30; on a hit it clears the queue and passes a
 * fixed four-value array to the inherited callbacks' onSceneChanged. The feed methods poll one tag
 * per frame and forward only ENGINE_SCN tags, with the unfiltered LIST_SCN list. onSceneChanged
 * picks the mode, and finish stops the timer.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.graphics.Bitmap;
import android.media.Image;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;

public class ImageFeederStillNonDetection extends AIFunction implements IImageFeeder {
    private static final String TAG = ImageFeederStillNonDetection.class.getSimpleName();
    private static final long INPUT_QUEUE_PERIOD = 33;  // normal 33(ms)
    private Mode mMode = new SceneryMode();
    /**
     * Cleared both by a mode change and by each face hit; the feed methods take one tag from it
     * per frame.
     */
    private Deque<String> mQueue = new ArrayDeque<>();
    /**
     * Shared by all modes and left as is on a mode change. The next check therefore lands on the
     * next multiple of 10 after the switch, or on tick 0 in FireworkMode.
     */
    private int mQueueCounter = 0;
    private Timer mTimer = new Timer();

    ImageFeederStillNonDetection(CameraAIManager.CameraAICallbacks cameraAICallbacks) {
        super(cameraAICallbacks);
        // Fires at once, then runs with a 33 ms fixed delay on the Timer's own thread.
        mTimer.schedule(new InputQueueTimer(), 0, INPUT_QUEUE_PERIOD);
    }

    private interface Mode {
        void inputQueue();
    }

    /**
     * Uses the same scene-to-mode table as ImageFeederStill: 5 gives FireworkMode, 6 to 8 give
     * ObjectMode, and anything else gives SceneryMode. Unlike there, neither this method nor the
     * timer task takes a lock.
     */
    private void changeMode(int oldScene) {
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

        // A report that maps to the active mode keeps that mode and its queue.
        if (mMode != null && !mMode.toString().equals(mode.toString())) {
            AILog.d(TAG, "changeMode() mode=" + mode + " <- " + mMode);
            if (mQueue != null) mQueue.clear();
            mMode = mode;
        }
    }

    public class InputQueueTimer extends TimerTask {
        @Override
        public void run() {

            mMode.inputQueue();
        }
    }

    private class SceneryMode implements Mode {

        @Override
        public void inputQueue() {
            try {
                // Checks on ticks 0, 10 and 20, about every 330 ms. A result of 1 at each check
                // sends another report, so a result that stays at 1 is reported three times per
                // cycle.
                switch (mQueueCounter) {
                    case 0:
                    case 10:
                    case 20:
                        if (CameraData.getFaceDetectionResult() == 1) {
                            // Pending tags are discarded before the report goes out.
                            mQueue.clear();
                            float[] data = {6, 0, 0, 0};
                            mCameraAICallbacks.onSceneChanged(data);
                        }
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
                // Same check schedule as SceneryMode; only the mode name differs.
                switch (mQueueCounter) {
                    case 0:
                    case 10:
                    case 20:
                        if (CameraData.getFaceDetectionResult() == 1) {
                            mQueue.clear();
                            float[] data = {6, 0, 0, 0};
                            mCameraAICallbacks.onSceneChanged(data);
                        }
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
                switch (mQueueCounter) {
                    case 0:
                        // Checks once per 30-tick cycle, so reports come at most about once a
                        // second in this mode.
                        if (CameraData.getFaceDetectionResult() == 1) {
                            mQueue.clear();
                            float[] data = {6, 0, 0, 0};
                            mCameraAICallbacks.onSceneChanged(data);
                        }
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
        // Only an ENGINE_SCN tag forwards the frame; any other tag is used up and the frame is
        // ignored.
        engine = mQueue.poll();
        if (engine != null) {
            switch (engine) {
                case "ENGINE_SCN":
                    NNEngineControl.getInstance().feedBitmap(bmp, imageInfo, NNEngineType.LIST_SCN);
                    break;
                default:
            }
        }
    }

    @Override
    public void feedImage(Image image, ImageInfo imageInfo) {
        String engine;
        // Same handling as feedBitmap for Image frames, drawing from the same queue.
        engine = mQueue.poll();
        if (engine != null) {
            switch (engine) {
                case "ENGINE_SCN":
                    NNEngineControl.getInstance().feedImage(image, imageInfo, NNEngineType.LIST_SCN);
                    break;
                default:
            }
        }
    }

    @Override
    public void onSceneChanged(SceneList scene) {
        AILog.v(TAG, "onSceneChanged() start:" + scene);
        changeMode(scene.getCurrentScene());
        AILog.d(TAG,"onSceneChanged() end");
    }

    @Override
    public void finish() {
        // A cancelled Timer takes no new tasks, so the checks end for good.
        mTimer.cancel();
    }

    @Override
    public String toString() {
        return ImageFeederStillNonDetection.class.getSimpleName();
    }
}
