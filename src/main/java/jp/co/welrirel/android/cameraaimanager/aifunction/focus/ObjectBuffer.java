/*
 * Holds the last six detection lists for still-capture focus and uses them in two ways. It puts
 * back objects that dropped out of the current frame. It also shrinks each object's box to the
 * smallest size its id had across the stored frames.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.focus;

import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;

public class ObjectBuffer {
    private static final String TAG = ObjectBuffer.class.getSimpleName();
    private static final int BUFFER_SIZE = 6;

    private final ArrayList<ObjectList> mObjectListBuffer = new ArrayList<>();

    public void add(ObjectList objectList) {
        mObjectListBuffer.add(objectList);
        // The oldest entry sits at index 0 and is dropped once a seventh list arrives.
        if (mObjectListBuffer.size() > BUFFER_SIZE) {
            mObjectListBuffer.remove(0);
        }
    }

    public void restoreObjectId(ObjectList objectList) {
        // Starting at size minus two skips the newest entry and walks back in time; restored
        // clones join objectList at once, so an id found in a newer frame blocks the same id from
        // older ones.
        for (int i = mObjectListBuffer.size() - 2; i >= 0; i--) {
            for (ObjectInfoEx oldObject : mObjectListBuffer.get(i).getList()) {
                if (objectList.getObjectInfoByObjectId(oldObject.getId()) == null && oldObject.isValid()) {
                    AILog.d(TAG, "restoreObjectId object=" + oldObject);
                    objectList.getList().add(oldObject.clone());
                }
            }
        }
    }

    public void setMinRectInBuffer(ObjectList newObjectList) {
        for (ObjectInfoEx newObject : newObjectList.getList()) {
            int baseObjectId = newObject.getId();
            int width = -1;
            int height = -1;

            for (ObjectList oldObjectList : mObjectListBuffer) {
                ObjectInfoEx oldObject = oldObjectList.getObjectInfoByObjectId(baseObjectId);
                if (oldObject == null) {
                    continue;
                }
                // This is a reference comparison, so only entries whose area is the very same Rect
                // instance as their face area are left out of the minimum.
                if (oldObject.getArea() == oldObject.getFaceArea()) {
                    continue;
                }

                if (width == -1 || width > oldObject.getArea().width()) {
                    width = oldObject.getArea().width();
                }
                if (height == -1 || height > oldObject.getArea().height()) {
                    height = oldObject.getArea().height();
                }
            }

            if (width == -1 || height == -1) {
                continue;
            }

            // The box keeps the new center; half sizes use integer division, so an odd minimum
            // width of 181 yields a box 180 wide.
            int left = newObject.getArea().centerX() - (width / 2);
            int top = newObject.getArea().centerY() - (height / 2);
            int right = newObject.getArea().centerX() + (width / 2);
            int bottom = newObject.getArea().centerY() + (height / 2);
            newObject.setArea(new Rect(left, top, right, bottom));
        }
    }
}
