/*
 * Holds the detected objects of one frame together with the frame's image info, a context and a
 * timestamp. A list is either taken as given or built from engine detection results. Each
 * filtering method returns a new ObjectList that shares the same items, image info, context and
 * timestamp; only clone() copies the items. The selection methods scan the list in order and pick
 * one object by id, weight, IoU, smile score, Live shutter eligibility or zoom rules.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.nnengine.EngineResult;

public class ObjectList {
    private static final String TAG = ObjectList.class.getSimpleName();

    public static class ObjectIdComparator implements Comparator<ObjectInfoEx> {
        @Override
        public int compare(ObjectInfoEx owner, ObjectInfoEx target) {
            // Sorts by ascending object id.
            return owner.getId() > target.getId() ? 1 : -1;
        }
    }

    // 画像領域との距離で比較する
    public static class ObjectExSizeComparator implements Comparator<ObjectInfoEx> {
        @Override
        public int compare(ObjectInfoEx owner, ObjectInfoEx target) {
            // Sorts ascending by RectRelation.getDistance between each object's area and the rect
            // of that object's own image info.
            return Double.compare(RectRelation.getDistance(owner.getArea(), owner.getImageInfo().getRect()),
                    RectRelation.getDistance(target.getArea(), target.getImageInfo().getRect()));
        }
    }

    /**
     * The list-taking constructor stores the caller's list as is, and getList returns this same
     * instance, so outside changes show up here.
     */
    private ArrayList<ObjectInfoEx> mObjectList;
    private ImageInfo               mImageInfo;
    private Context                 mContext;
    private long                    mTimestamp;

    /**
     * Works only when face analysis is supported. It picks the person with a face whose cluster
     * count is highest and strictly above 0, and the first such person wins ties. Returns null
     * when the feature is off or no person face has a positive count.
     */
    private ObjectInfoEx getKnownPerson() {
        ObjectInfoEx ret = null;
        if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
            int clusterCount = 0;
            for (ObjectInfoEx info : mObjectList) {
                if ("person".equals(info.getName()) && info.getFace() != null) {
                    if (info.getFace().getClusterCount() > clusterCount) {
                        clusterCount = info.getFace().getClusterCount();
                        ret = info;
                    }
                }
            }
        }
        return ret;
    }

    public ObjectList(Context context, ArrayList<ObjectInfoEx> list, ImageInfo imageInfo, long timestamp) {
        mContext = context;
        mTimestamp = timestamp;
        mImageInfo = imageInfo;
        mObjectList = list;
    }

    public ObjectList(Context context, List<EngineResult.DetectedObject> list, ImageInfo imageInfo, long timestamp) {
        mContext = context;
        mTimestamp = timestamp;
        mImageInfo = imageInfo;
        // Detection results are converted into ObjectInfoEx items against the same image info.
        mObjectList = ObjectInfoConverter.makeObjectExList(list, imageInfo);
    }

    @Override
    public ObjectList clone() {
        // Items are cloned one by one, so changing the clone's objects leaves this list alone;
        // context and image info stay shared.
        ArrayList<ObjectInfoEx> list = new ArrayList<>();
        for (ObjectInfoEx item : mObjectList) {
            list.add(item.clone());
        }
        return new ObjectList(mContext, list, mImageInfo, mTimestamp);
    }

    // 顔クラスタリング対象の人物のリストを返す
    public ObjectList getClusteringTargetList() {
        // Keeps persons that have a face marked as a clustering target; the items themselves are
        // shared, not copied.
        ArrayList<ObjectInfoEx> newList = new ArrayList<>();
        for (ObjectInfoEx info : mObjectList) {
            if ("person".equals(info.getName())) {
                FaceInfo faceInfo = info.getFace();
                if (faceInfo != null) {
                    if (faceInfo.isClusteringTarget()) {
                        newList.add(info);
                    }
                }
            }
        }
        return new ObjectList(mContext, newList, mImageInfo, mTimestamp);
    }

    // フォーカス中のオブジェクトを返す。なければリスト先頭か、nullを返す
    public ObjectInfoEx getFocusObject() {
        // The first Live shutter target wins. When none qualifies, the first list item is
        // returned, so null comes back only for an empty list.
        ObjectInfoEx ret = getTargetList().getObject();
        return ret != null ? ret : getObject();
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    // リストに含まれるオブジェクトIDの最大値とmaxを比較し、大きい値を返す
    public int getLastObjectId(int max) {
        // max acts as a floor. Example: ids 3 and 7 with max 5 give 7, and an empty list returns
        // max unchanged.
        for (ObjectInfoEx obj : mObjectList) {
            if (obj.getId() > max) {
                max = obj.getId();
            }
        }
        return max;
    }

    public ArrayList<ObjectInfoEx> getList() {
        return mObjectList;
    }

    public ObjectInfoEx getMaxHistoricalWeightFaceObject() {
        ObjectInfoEx max = null;
        for (ObjectInfoEx objectEx : mObjectList) {
            // The strict comparison keeps the first among equal weights; an empty list gives null.
            if ((max == null) || max.getHistoricalWeightFace() < objectEx.getHistoricalWeightFace()) {
                max = objectEx;
            }
        }
        return max;
    }

    public ObjectInfoEx getMaxHistoricalWeightObject() {
        ObjectInfoEx max = null;
        for (ObjectInfoEx objectEx : mObjectList) {
            if ((max == null) || max.getHistoricalWeight() < objectEx.getHistoricalWeight()) {
                max = objectEx;
            }
        }
        return max;
    }

    // 指定したrectに一番IoUが大きいObjectInfoExを取得する
    public ObjectInfoEx getMaxIoU(Rect rect, String objName) {
        ObjectInfoEx result = null;
        // The score starts at 0, so only an object whose IoU with rect is above 0 can be chosen;
        // null when nothing overlaps. With a null objName every name qualifies.
        float score = 0;
        for (ObjectInfoEx info : mObjectList) {
            float iou = RectRelation.getIoU(info.getArea(), rect);
            if (objName == null) {
                if (iou > score) {
                    result = info;
                    score = iou;
                }
            } else {
                if ((objName.equals(info.getName())) && (iou > score)) {
                    result = info;
                    score = iou;
                }
            }
        }
        return result;
    }

    // 一番スマイルスコアが高いObjectInfoEx を取得する
    public ObjectInfoEx getMaxSmileObject() {
        ObjectInfoEx maxObj = null;
        // Starting below -1.0, the score reported for an object without a face, means such an
        // object can still be chosen; the first object with the highest score is kept.
        float maxScore = -1.1f;
        for (ObjectInfoEx obj : mObjectList) {
            if (maxScore < obj.getSmileScore()) {
                maxScore = obj.getSmileScore();
                maxObj = obj;
            }
        }
        return maxObj;
    }

    public ObjectInfoEx getObject() {
        if (mObjectList.isEmpty()) {
            return null;
        }
        return mObjectList.get(0);
    }

    public ObjectInfoEx getObjectInfoByObjectId(int objectId) {
        // Returns the first item with a matching id, or null.
        for (ObjectInfoEx info : mObjectList) {
            if (info.getId() == objectId) {
                return info;
            }
        }
        return null;
    }

    // 人物だけを抽出した ObjectListを返す
    public ObjectList getPersonList() {
        ArrayList<ObjectInfoEx> newList = new ArrayList<>();
        for (ObjectInfoEx obj : mObjectList) {
            if ("person".equals(obj.getName())) {
                newList.add(obj);
            }
        }
        return new ObjectList(mContext, newList, mImageInfo, mTimestamp);
    }

    // シーン目標の物体のリストを取得
    public ObjectList getSceneObjectList() {
        ArrayList<ObjectInfoEx> list = new ArrayList<>();
        for (ObjectInfoEx obj : mObjectList) {
            // Kept only when it is a person, cat or dog and also passes isValid.
            if (obj.isSceneObject() && obj.isValid()) {
                list.add(obj);
            }
        }
        return new ObjectList(mContext, list, mImageInfo, mTimestamp);
    }

    // Liveシャッター機能：フォーカス枠つきのリストを返す
    public ObjectList getTargetList() {
        ArrayList<ObjectInfoEx> newList = new ArrayList<>();

        // Always evaluated in STILL_CAMERA coordinates, whatever the caller uses.
        ImageInfo.CameraType cameraType = ImageInfo.CameraType.STILL_CAMERA;  // STILL_CAMERA固定

        for (ObjectInfoEx info : mObjectList) {
            if (info.isLiveShutterTarget(mContext, cameraType)) {       // フォーカスを当てられるか判定
                newList.add(info);
            }
        }
        return new ObjectList(mContext, newList, mImageInfo, mTimestamp);
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public ObjectInfoEx getZoomObject(String targetName) {
        ObjectInfoEx maxObj = null;
        // The scan follows list order and takes the first object with a historical weight above
        // 0.5 and, when targetName is given, that name. When a known person exists, objects with
        // label 1 are skipped unless their id equals that person's id, while other labels pass.
        // Returns null when nothing qualifies.
        ObjectInfoEx zoomPriorityPersonObjectInfoEx = getKnownPerson();
        if (zoomPriorityPersonObjectInfoEx != null) {
            int zoomPriorityPersonId = zoomPriorityPersonObjectInfoEx.getId();
            for (ObjectInfoEx obj : mObjectList) {
                if (targetName == null) {
                    if (obj.getHistoricalWeight() > 0.5f) {
                        if (obj.getLabel() != 1) {
                            maxObj = obj;
                            break;
                        } else if (obj.getId() == zoomPriorityPersonId) {
                            maxObj = obj;
                            break;
                        }
                    }
                } else if (obj.getName().equals(targetName) && obj.getHistoricalWeight() > 0.5f) {
                    if (obj.getLabel() != 1) {
                        maxObj = obj;
                        break;
                    } else if (obj.getId() == zoomPriorityPersonId) {
                        maxObj = obj;
                        break;
                    }
                }
            }
        } else {
            for (ObjectInfoEx obj : mObjectList) {
                if (targetName == null) {
                    if (obj.getHistoricalWeight() > 0.5f) {
                        maxObj = obj;
                        break;
                    }
                } else if (obj.getName().equals(targetName) && obj.getHistoricalWeight() > 0.5f) {
                    maxObj = obj;
                    break;
                }
            }
        }
        return maxObj;
    }

    public ObjectList getZoomObjectList() {
        ArrayList<ObjectInfoEx> list = new ArrayList<>();
        for (ObjectInfoEx obj : mObjectList) {
            // Drops face-only objects and trains; object names must be non-null here.
            if (obj.isNotFaceOnly() && !obj.getName().equals("train")) {
                list.add(obj);
            }
        }
        return new ObjectList(mContext, list, mImageInfo, mTimestamp);
    }

    public ObjectList removeFaceOnly() {
        ArrayList<ObjectInfoEx> list = new ArrayList<>();
        for (ObjectInfoEx obj : mObjectList) {
            // Same as getZoomObjectList without excluding trains.
            if (obj.isNotFaceOnly()) {
                list.add(obj);
            }
        }
        return new ObjectList(mContext, list, mImageInfo, mTimestamp);
    }

    @Override
    public String toString() {
        // Prints only the item count, not the items.
        return "[list=" + mObjectList.size() +
                " image=" + mImageInfo +
                " timestamp=" + mTimestamp + "]";
    }
}
