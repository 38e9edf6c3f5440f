package jp.co.welrirel.android.cameraaimanager.aicontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;
import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * <div lang="ja">
 * ObjectInfo関連で使うユーティリティ関数群。
 * staticで構成されている。
 * </div>
 *
 * <div lang="en">
 * Utility functions used in ObjectInfo-related.
 * It consists of static.
 * </div>
 */
public class ObjectInfoConverter {
    private static final String TAG = "ObjectInfoConverter";
    /**
     * <div lang="ja">
     * OD結果のボディと顔の覆い隠し率(この値を超えるとボディと顔を対応付ける)
     * </div>
     *
     * <div lang="en">
     * Body and face overlap rate of OD result (body and face are matched above this value)
     * </div>
     */
    public static final float BODY_FACE_OVERLAP_RATIO = 0.6f;


    /**
     * <div lang="ja">
     * 物体領域と画像矩形との距離で比較する。
     * </div>
     *
     * <div lang="en">
     * Compares by the distance between the object area and the image rectangle.
     * </div>
     */
    public static class ObjectSizeComparator implements Comparator<ObjectInfo> {

        @Override
        public int compare(ObjectInfo o1, ObjectInfo o2) {
            // Orders by ascending distance from each object's area to its own image rect. It
            // returns 0 when both distances are equal.
            int ret = 0;
            final double d1 = RectRelation.getDistance(o1.getArea(), o1.getImageInfo().getRect());
            final double d2 = RectRelation.getDistance(o2.getArea(), o2.getImageInfo().getRect());
            if (d1 > d2) {
                ret = 1;
            } else if (d1 < d2) {
                ret = -1;
            }
            return ret;
        }

    }

    /**
     * <div lang="ja">
     * 顔矩形を持ったインデックスを取得
     * </div>
     *
     * <div lang="en">
     * Gets an index with a face rectangle
     * </div>
     *
     * @param bodyObject <div lang="ja">体オブジェクト情報</div>
     *                   <div lang="en">Body object information</div>
     * @param faces <div lang="ja">顔リスト</div>
     *              <div lang="en">Face list</div>
     * @return <div lang="ja">インデックス値</div>
     *         <div lang="en">Index value</div>
     */
    private static int getFaceIndex(ObjectInfo bodyObject, ArrayList<FaceInfo> faces) {
        float tempIoU = 0;
        int ret = -1;

        // Only cat bodies pair with cat_face and dog bodies with dog_face.
        for (int i = 0; i < faces.size(); i++) {
            final FaceInfo face = faces.get(i);

            // 顔クラス同士の比較
            if ((bodyObject.getName().equals(ObjectInfo.NAME_CAT) && face.getName().equals(ObjectInfo.NAME_CAT_FACE))
                    || (bodyObject.getName().equals(ObjectInfo.NAME_DOG) && face.getName().equals(ObjectInfo.NAME_DOG_FACE))) {

                // 重なり率とIoUを計算
                final float overlapRatio = RectRelation.getOverlapArea(bodyObject.getArea(), face.getArea());
                final float iou = RectRelation.getIoU(bodyObject.getArea(), face.getArea());

                // The overlap must exceed 0.6, and the IoU must beat the best so far. Because the
                // best starts at 0, a face with zero IoU is never chosen. On equal IoU the earlier
                // face in sorted order is kept. Returns -1 when no face qualifies.
                if (overlapRatio > BODY_FACE_OVERLAP_RATIO && iou > tempIoU) {
                    // 被覆率を満たし、IOUが以前のものより大きければ採用
                    ret = i;
                    tempIoU = iou;
                }
            }

        }

        return ret;
    }

    /**
     * <div lang="ja">
     * ObjectInfoEx生成
     * </div>
     *
     * <div lang="en">
     * Generate ObjectInfoEx
     * </div>
     *
     * @param detectedObjecs <div lang="ja">物体リスト</div>
     *                       <div lang="en">Object list</div>
     * @param imageInfo <div lang="ja">画像情報</div>
     *                  <div lang="en">Image information</div>
     * @return <div lang="ja">物体リスト</div>
     *         <div lang="en">Object list</div>
     */
    public static ArrayList<ObjectInfoEx> makeObjectExList(List<EngineResult.DetectedObject> detectedObjecs, ImageInfo imageInfo) {
        // Converts, filters by confidence, splits into bodies and faces, sorts both by distance,
        // then pairs them.
        return toObjectInfoEx(toObjectInfo(detectedObjecs, imageInfo));
    }

    /**
     * <div lang="ja">
     * ボディと顔をマージする。
     * </div>
     *
     * <div lang="en">
     * Merge body and face.
     * </div>
     *
     * @param bodyObjects <div lang="ja">BodyObjectリスト</div>
     *                    <div lang="en">BodyObject list</div>
     * @param faces <div lang="ja">Faceリスト</div>
     *              <div lang="en">Face list</div>
     * @return <div lang="ja">マージされたオブジェクトリスト</div>
     *         <div lang="en">Merged object list</div>
     */
    private static ArrayList<ObjectInfoEx> mergeBodyAndFace(ArrayList<ObjectInfo> bodyObjects, ArrayList<FaceInfo> faces) {
        final ArrayList<ObjectInfoEx> merged = new ArrayList<>();

        // 同じボディに対するIOUが最大の顔を保持するのでそれを使う。
        // リストはtoObjectInfoExでソート済み

        for (ObjectInfo body : bodyObjects) {

            // Bodies are matched in sorted order, so an earlier body claims a shared face first.
            switch (body.getName()) {
                case ObjectInfo.NAME_CAT:
                case ObjectInfo.NAME_DOG: {
                    // 同じ物体で顔矩形が取り得るもの
                    int index = getFaceIndex(body, faces);
                    if (index != -1) {
                        // ボディとFaceを合成する
                        ObjectInfoEx merge = new ObjectInfoEx(body, faces.get(index));
                        merged.add(merge);

                        // 同じ顔が2回使われないように、マッチした顔は取り除いておく。
                        faces.remove(index);
                        // continue advances the outer for loop; it does not fall through the
                        // switch.
                        continue;
                    }

                    //hitがない場合は、body単独データを生成
                    merged.add(new ObjectInfoEx(body));
                    break;
                }
                case ObjectInfo.NAME_PERSON:
                case ObjectInfo.NAME_TRAIN:
                    merged.add(new ObjectInfoEx(body));
                    break;
                // Any other name, person_face included, is dropped.
                default:
                    break;
            }

        }

        // 残っている顔はBodyObjectなしでFaceのみを合成したObjectInfoExを作る
        for (FaceInfo face : faces) {
            // Unmatched faces are appended after all bodies, each with a null body.
            merged.add(new ObjectInfoEx(null, face));
        }
        return merged;
    }

    /**
     * <div lang="ja">
     * DetectedObjectをObjectInfoへ変換
     * </div>
     *
     * <div lang="en">
     * Convert DetectedObject to ObjectInfo
     * </div>
     *
     * @param detectedObjects <div lang="ja">オブジェクト検出情報</div>
     *                        <div lang="en">Object detection information</div>
     * @param imageInfo <div lang="ja">画像情報</div>
     *                  <div lang="en">Image information</div>
     * @return <div lang="ja">変換後のオブジェクト情報</div>
     *         <div lang="en">Converted object information</div>
     */
    private static ArrayList<ObjectInfo> toObjectInfo(List<EngineResult.DetectedObject> detectedObjects, ImageInfo imageInfo) {
        /* <div lang="ja">DetectedObject ⇒ ObjectInfoへの変換</div>
        <div lang="en">Convert DetectedObject ⇒ ObjectInfo</div>*/
        final ArrayList<ObjectInfo> ret = new ArrayList<>();
        for (EngineResult.DetectedObject d : detectedObjects) {
            ret.add(new ObjectInfo(d, imageInfo));
        }
        return ret;
    }

    /**
     * <div lang="ja">
     * ObjectInfoからObjectInfoEx生成
     * </div>
     *
     * <div lang="en">
     * Generate ObjectInfoEx from ObjectInfo
     * </div>
     *
     * @param objects <div lang="ja">ObjectInfoのリスト</div>
     *                <div lang="en">ObjectInfoList</div>
     * @return <div lang="ja">生成されたObjectInfoExリスト</div>
     *         <div lang="en">Generated ObjectInfoExList</div>
     */
    private static ArrayList<ObjectInfoEx> toObjectInfoEx(ArrayList<ObjectInfo> objects) {
        // BODYObjectと顔のデータを別々に準備する。
        ArrayList<ObjectInfo> bodyObjects = new ArrayList<>();
        ArrayList<FaceInfo> faces = new ArrayList<>();

        //  信頼度が閾値を超えたもののうち、顔オブジェクト（猫、犬）と判定されている物をFaceInfoとして保持。
        //  その他をObjectInfoとして保持。
        for (ObjectInfo obj : objects) {
            // Objects at or below their type's threshold are discarded before the split, so they
            // never appear as a body or a face.
            if (obj.checkConfidence()) {
                if (obj.isFaceObject()) {
                    // 顔候補
                    faces.add(new FaceInfo(obj));
                } else {
                    bodyObjects.add(obj);
                }
            }
        }
        Collections.sort(bodyObjects, new ObjectSizeComparator());
        Collections.sort(faces, new ObjectSizeComparator());

        return mergeBodyAndFace(bodyObjects, faces);
    }
}
