/*
 * Turns each still-capture frame's objects into focus frames and passes the list to the registered
 * callbacks. Each box is first shrunk to the smallest size its id had in the buffered history. It
 * is then snapped onto a grid of one sixteenth of the image width and kept inside the image.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.focus;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;

public class FocusFrame extends FocusBaseStill {
    private static final String TAG = FocusFrame.class.getSimpleName();

    /**
     * Constructor which sets the listener.
     * @param callbacks onDetected notification destination.
     */
    public FocusFrame(CameraAIManager.CameraAICallbacks callbacks) {
        super(callbacks);
    }

    public static void adjustPersonRectList(ObjectList objectList) {
        for (ObjectInfoEx object : objectList.getList()) {
            // Width and height are rounded up to whole grid steps, e.g. image width 1920 gives a
            // step of 120, so a 250-pixel box becomes ceil(250/120) * 120 = 360, centered on the
            // old center.
            int interval = object.getImageInfo().getWidth() / 16;
            int width = (int) Math.ceil(((double) object.getArea().width() / interval)) * interval;
            int height = (int) Math.ceil(((double) object.getArea().height() / interval)) * interval;

            int left = object.getArea().centerX() - (width / 2);
            // Edges stay half a step inside the image border: left and top are clamped only on the
            // low side, right and bottom only on the high side, so a clamped box becomes smaller
            // rather than shifting.
            left = (left < (interval / 2)) ? (interval / 2) : left;

            int top = object.getArea().centerY() - (height / 2);
            top = (top < (interval / 2)) ? (interval / 2) : top;
            int right = object.getArea().centerX() + (width / 2);
            right = (right > object.getImageInfo().getWidth() - (interval / 2))
                    ? (object.getImageInfo().getWidth() - (interval / 2))
                    : right;
            int bottom = object.getArea().centerY() + (height / 2);
            bottom = (bottom > object.getImageInfo().getHeight() - (interval / 2))
                    ? (object.getImageInfo().getHeight() - (interval / 2))
                    : bottom;
            object.setArea(new Rect(left, top, right, bottom));
        }
    }

    @Override
    public void callback(ObjectList objectList) {
        AILog.d(TAG, "callback() start callback=" + mCameraAICallbacks);

        // Order matters here: the history-based shrink works on the detector box, and the grid
        // rounding is then applied to that shrunken size.
        mObjectBuffer.setMinRectInBuffer(objectList);
        adjustPersonRectList(objectList);

        mCameraAICallbacks.onDetected(objectList.getList());
        AILog.v(TAG, "callback() end");
    }

    @Override
    public String toString() {
        return TAG;
    }
}
