/*
 * Gives each detected object a tracking id that stays stable across frames and adds per-object
 * history values. onDetected matches unassigned objects against earlier frames, newest first, by
 * label plus normalized center distance, or box overlap in play mode. Objects still unmatched get
 * fresh ids counting up from mLastId. Historical weight, moving distance and direction are then
 * computed against the buffer before the new frame is appended, and the buffer is trimmed to a
 * mode-dependent length. mergeFaceList is a separate static helper that attaches faces to objects.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.object;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;

public class ObjectIdManager implements IEngineListener {
    private static final String TAG = ObjectIdManager.class.getSimpleName();
    /**
     * History lengths in frames per mode; through mTrackingBuffer + 1 they also divide the
     * historical weights.
     */
    private static final int TRACKING_BUFFER_PLAY = 30;
    private static final int TRACKING_BUFFER_MOVIE = 4;
    private static final int TRACKING_BUFFER_STILL = 6;
    /**
     * Minimum IoU a play-mode match must exceed: 0.35 for objects named person, 0 for others, so
     * any positive overlap suffices.
     */
    private static final float TRACKING_IGNORE_IOU_PERSON = 0.35f;
    private static final float TRACKING_IGNORE_IOU_OTHER = 0.0f;
    /**
     * Upper bound on getNormalizeDistance for a match outside play mode.
     */
    private static final float TRACKING_IGNORE_DISTANCE = 20.0f;
    /**
     * Minimum center shift, as a fraction of the averaged earlier box size, before a direction is
     * reported.
     */
    private static final float DIRECTION_THRESHOLD = 0.2f;
    private Context mContext;
    private int mMode;
    /**
     * Earlier frames with the oldest at index 0, at most mTrackingBuffer entries once a frame is
     * processed.
     */
    private ArrayList<ObjectList> mObjectListBuffer = new ArrayList<>();
    /**
     * Highest id known so far, refreshed through getLastObjectId on each frame before fresh ids
     * are handed out.
     */
    private int mLastId = -1;
    private int mTrackingBuffer = 1;

    public ObjectIdManager(Context context, int mode) {
        mContext = context;
        mMode = mode;
        // mode 2: movie, mode 5: play, others: still
        switch (mMode) {
        case 2:
            mTrackingBuffer = TRACKING_BUFFER_MOVIE;
            break;
        case 5:
            mTrackingBuffer = TRACKING_BUFFER_PLAY;
            break;
        default:
            mTrackingBuffer = TRACKING_BUFFER_STILL;
            break;
        }
    }

    private static ArrayList<ObjectInfoEx> addObjectId(ArrayList<ObjectInfoEx> oldList, ArrayList<ObjectInfoEx> newList) {
        AILog.v(TAG, "addObjectId() start oldSize=" + oldList.size() + " newSize=" + newList.size());
        // The shallow copy lets matched entries be removed without altering the buffered frame's
        // own list; the objects themselves are shared.
        ArrayList<ObjectInfoEx> tempOldList = (ArrayList<ObjectInfoEx>) oldList.clone();

        // 追従済み屋を除外
        for (ObjectInfoEx newObject : newList) {
            if (newObject.getId() == -1) {
                continue;
            }

            for (int i = 0; i < tempOldList.size(); i++) {
                if (tempOldList.get(i).getId() == newObject.getId()) {
                    tempOldList.remove(i);
                }
            }
        }

        // take over the id of the nearest overlapping object with the same label
        for (ObjectInfoEx newObject : newList) {
            // Only objects still at -1 take part, so an id given while matching a newer buffered
            // frame is never replaced by an older one.
            if (newObject.getId() != -1) {
                continue;
            }
            int oldIndex = -1;
            double minDistance = -1.0;
            for (int i = 0; i < tempOldList.size(); i++) {
                ObjectInfoEx oldObject = tempOldList.get(i);
                if (newObject.getLabel() != oldObject.getLabel()) {
                    continue;
                }
                if (!RectRelation.isOverlap(newObject.getArea(), oldObject.getArea())) {
                    continue;
                }

                double distance = newObject.getNormalizeDistance(oldObject);
                AILog.v(TAG, "Overlap distance=" + distance);
                // The first candidate under the distance limit is taken, and later ones replace it
                // only when strictly closer; e.g. distances 25, 12 and 8 end with the 8 match, 25
                // being over the limit.
                if ((distance < minDistance || oldIndex == -1) && distance < TRACKING_IGNORE_DISTANCE) {
                    oldIndex = i;
                    minDistance = distance;
                }
            }
            if (oldIndex != -1) {
                newObject.setId(tempOldList.get(oldIndex).getId());
                // Removing the matched entry keeps one old id from going to two new objects.
                tempOldList.remove(oldIndex);
            }
        }
        // newList is changed in place; the caller ignores the returned reference.
        return newList;
    }

    private static ArrayList<ObjectInfoEx> addObjectIdForPlay(ArrayList<ObjectInfoEx> oldList, ArrayList<ObjectInfoEx> newList) {
        AILog.v(TAG, "addObjectId() start oldSize=" + oldList.size() + " newSize=" + newList.size());
        ArrayList<ObjectInfoEx> tempOldList = (ArrayList<ObjectInfoEx>) oldList.clone();

        // 追従済み屋を除外
        for (ObjectInfoEx newObject : newList) {
            if (newObject.getId() == -1) {
                continue;
            }

            for (int i = 0; i < tempOldList.size(); i++) {
                if (tempOldList.get(i).getId() == newObject.getId()) {
                    tempOldList.remove(i);
                }
            }
        }

        for (ObjectInfoEx newObject : newList) {
            if (newObject.getId() != -1) {
                continue;
            }
            int oldIndex = -1;
            float maxIou = TRACKING_IGNORE_IOU_OTHER;
            for (int i = 0; i < tempOldList.size(); i++) {
                ObjectInfoEx oldObject = tempOldList.get(i);
                if (newObject.getLabel() != oldObject.getLabel()) {
                    continue;
                }

                float iou = RectRelation.getIoU(newObject.getArea(), oldObject.getArea());
                AILog.v(TAG, "Take over id. iou=" + iou + " new=" + newObject.getArea() + " old=" + oldObject.getArea());
                float iouThreshold = getIoUThreshold(newObject);
                // For a person with IoUs 0.30 then 0.50 against two candidates, 0.30 fails the
                // 0.35 threshold and 0.50 is chosen; a later candidate must beat the best IoU and
                // still exceed the threshold.
                if ((iou > maxIou) || (oldIndex == -1)) {
                    if (iou > iouThreshold) {
                        oldIndex = i;
                        maxIou = iou;
                    }
                }
            }
            if (oldIndex != -1) {
                newObject.setId(tempOldList.get(oldIndex).getId());
                tempOldList.remove(oldIndex);
            }
        }
        return newList;
    }

    private static float getIoUThreshold(ObjectInfoEx object) {
        if (object.getName().equals("person")) {
            return TRACKING_IGNORE_IOU_PERSON;
        }
        return TRACKING_IGNORE_IOU_OTHER;
    }

    public static void mergeFaceList(ArrayList<ObjectInfoEx> objectList, FaceList faceList) {
        if (faceList == null) {
            return;
        }

        ArrayList<FaceInfo> faces = faceList.clone().getList();

        // 顔物体を連携
        for (ObjectInfoEx object : objectList) {
            // Objects earlier in objectList choose first; each match leaves the working list, so
            // one face is attached to at most one object.
            int index = getFaceIndexFace(object, faces);
            // find match face.
            if (index != -1) {
                FaceInfo bestFace = faces.get(index);
                object.setFace(bestFace);

                // matched face do not need later.
                faces.remove(index);
            }
        }
        AILog.v(TAG, "face only=" + faces.size());

        // 顔のみのデータを追加
        for (FaceInfo face : faces) {
            // Leftover faces become objects of their own, built with null as the first constructor
            // argument and appended after all existing objects.
            objectList.add(new ObjectInfoEx(null, face));
        }

        AILog.v(TAG, "addFace() end list=" + objectList.size());
    }

    private static int getFaceIndexFace(ObjectInfoEx face2, ArrayList<FaceInfo> faceList) {
        // Starting max at 0 means a face also needs an IoU above zero; -1 comes back when no face
        // passes both tests, including for an empty list.
        float max = 0;
        int maxIndex = -1;
        for (int i = 0; i < faceList.size(); i++) {
            FaceInfo face1 = faceList.get(i);

            float overlapArea = RectRelation.getOverlapArea(face2.getArea(), face1.getArea());
            float iou = RectRelation.getIoU(face2.getArea(), face1.getArea());
            // A face whose getOverlapArea value with the object box is at most 0.6 is skipped
            // whatever its IoU.
            if (overlapArea <= 0.6f) {
                continue;
            }

            if (iou > max) {
                max = iou;
                maxIndex = i;
            }
        }

        return maxIndex;
    }

    private void addObjectId(ObjectList objectList) {
        // On the first frame an empty list is seeded so matching has a reference and every object
        // falls through to a fresh id; the seed then takes one buffer slot until it ages out.
        if (mObjectListBuffer.size() == 0) {
            mObjectListBuffer.add(new ObjectList(mContext, new ArrayList<ObjectInfoEx>(), objectList.getImageInfo(), objectList.getTimestamp()));
        }

        // 履歴から追従対象を抜き出す
        for (int i = mObjectListBuffer.size() - 1; i >= 0; i--) {
            ObjectList itemObjectList = mObjectListBuffer.get(i);
            if (mMode == 5) {
                addObjectIdForPlay(itemObjectList.getList(), objectList.getList());
            } else {
                addObjectId(itemObjectList.getList(), objectList.getList());
            }
        }

        mLastId = objectList.getLastObjectId(mLastId);

        // 追従IDを設定
        for (ObjectInfoEx object : objectList.getList()) {
            if (object.getId() == -1) {
                // E.g. with mLastId at 7 after getLastObjectId, two unmatched objects get ids 8
                // and 9 and mLastId ends at 9.
                object.setId(mLastId + 1);
                mLastId++;
            }
        }

        // These three run before the frame is appended, so the history they read holds only
        // earlier frames.
        setHistoricalWeight(objectList);
        setMovingDistance(objectList);
        setDirection(objectList);

        mObjectListBuffer.add(objectList);
        // Trimming after the append keeps at most mTrackingBuffer frames, e.g. 6 in still mode.
        if (mObjectListBuffer.size() > mTrackingBuffer) {
            mObjectListBuffer.remove(0);
        }
    }

    private Rect average(ArrayList<Rect> previousRectList) {
        // Only the first three rects count, which are the oldest matches because setDirection
        // fills the list from index 0. Integer division truncates, so lefts 10, 20 and 31 average
        // to 20. The caller only passes a non-empty list, so count is never 0.
        int count = Math.min(previousRectList.size(), 3);
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        for (int i = 0; i < count; i++) {
            left += previousRectList.get(i).left;
            right += previousRectList.get(i).right;
            top += previousRectList.get(i).top;
            bottom += previousRectList.get(i).bottom;
        }
        return new Rect(left / count, top / count, right / count, bottom / count);
    }

    // Returns 0: left, 1: up, 2: right, 3: down, -1: undetermined
    private int calcDirection(ObjectInfoEx object, Rect previousRect) {
        int oldX = object.getArea().centerX();
        int oldY = object.getArea().centerY();

        int newX = oldX - previousRect.centerX();
        int newY = oldY - previousRect.centerY();
        float notmalizeX = (float) newX / previousRect.width();
        float notmalizeY = (float) newY / previousRect.height();

        // Horizontal is tested first, so a tie reports left or right. E.g. an earlier box 100 wide
        // and 200 tall with a center shift of +30, -10 gives 0.3 and -0.05, so 2; a shift of +10,
        // +20 gives 0.1 and 0.1, under 0.2 both ways, so -1.
        if (Math.abs(notmalizeX) >= Math.max(Math.abs(notmalizeY), DIRECTION_THRESHOLD)) {
            if (notmalizeX > 0) {
                return 2;
            } else {
                return 0;
            }
        }

        if (Math.abs(notmalizeY) >= Math.max(Math.abs(notmalizeX), DIRECTION_THRESHOLD)) {
            if (notmalizeY > 0) {
                return 3;
            } else {
                return 1;
            }
        }

        return -1;
    }

    private void setDirection(ObjectList objectList) {
        for (ObjectInfoEx object : objectList.getList()) {
            int objectId = object.getId();
            ArrayList<Rect> previousAreaList = new ArrayList<>();
            for (int i = 0; i < mObjectListBuffer.size(); i++) {
                ObjectList previousObjectList = mObjectListBuffer.get(i);
                ObjectInfoEx previousObject = previousObjectList.getObjectInfoByObjectId(objectId);
                if (previousObject != null) {
                    previousAreaList.add(previousObject.getArea());
                }
            }

            // Objects with no earlier appearance in the buffer are left with whatever direction
            // they already carry.
            if (previousAreaList.size() > 0) {
                Rect previousRect = average(previousAreaList);
                int direction = calcDirection(object, previousRect);
                object.setDirection(direction);
            }
        }
    }

    private void setHistoricalWeight(ObjectList objectList) {
        for (ObjectInfoEx object : objectList.getList()) {
            // Weight counts appearances: 1 for the current frame plus 1 per buffered frame holding
            // the same id, but 0.5 each when the current object is a person whose box equals its
            // face box.
            float objectWeight = 1.0f;
            float faceWeight = 0.0f;
            int regFaceId = -1;

            // 類似度数計算
            if ("person".equals(object.getName())
                    && (object.getArea().equals(object.getFaceArea()))) {
                objectWeight = 0.5f;
            }
            if (object.getFaceArea() != null) {
                regFaceId = object.getFaceId();
                faceWeight = 1.0f;
            }

            for (ObjectList oldObjectList : mObjectListBuffer) {
                ObjectInfoEx oldObject = oldObjectList.getObjectInfoByObjectId(object.getId());
                if (oldObject == null) {
                    continue;
                }

                // 類似度数計算
                if ("person".equals(object.getName()) && object.getArea().equals(object.getFaceArea())) {
                    objectWeight += 0.5f;
                } else {
                    objectWeight += 1.0f;
                }
                if (oldObject.getFaceArea() != null) {
                    // Face weight grows only for buffered frames whose face id equals the current
                    // one, and starts at 1 only if the current object has a face area.
                    if (oldObject.getFaceId() == regFaceId) {
                        faceWeight += 1.0f;
                    }
                }
            }

            // 類似度数設定
            object.setHistoricalWeight((objectWeight / (mTrackingBuffer + 1)), (faceWeight / (mTrackingBuffer + 1)));
        }
    }

    private void setMovingDistance(ObjectList objectList) {
        if (mObjectListBuffer.size() > 0) {
            // Only the newest buffered frame is compared; objects absent from it are left
            // unchanged, and the distance is truncated to int.
            for (ObjectInfoEx oldObject : mObjectListBuffer.get(mObjectListBuffer.size() - 1).getList()) {
                ObjectInfoEx newObject = objectList.getObjectInfoByObjectId(oldObject.getId());
                if (newObject == null) {
                    continue;
                }
                newObject.setMovingDistance((int) newObject.getNormalizeDistance(oldObject));
            }
        }
    }

    @Override
    public void onDetected(ObjectList objectList) {
        AILog.v(TAG, "onDetected() start:" + objectList);

        addObjectId(objectList);

        AILog.v(TAG, "onDetected() end");
    }

    @Override
    public String toString() {
        return TAG;
    }
}
