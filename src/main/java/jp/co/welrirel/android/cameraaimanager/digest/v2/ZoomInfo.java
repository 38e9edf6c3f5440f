/*
 * Holds one zoom instruction of a cut (a time offset, a zoom type code and an integer value) and
 * maps type codes to display names and to the kind of subject a zoom follows. ZoomRect reads these
 * entries in list order and builds one display rectangle per entry. The list form of getZoomTarget
 * picks the subject for a whole cut from the highest ordinary type code present.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import java.util.ArrayList;

/**
 * Util2.0用の数値情報保持処理です。
 */
public class ZoomInfo {
    /**
     * A time equal to this value makes ZoomRect.makeDisplayRect use the anchor tag it was given,
     * instead of looking up a tag at content start plus time.
     */
    public static final int TIME_BEST_TAG = -1;

    /**
     * Codes 0 to 8 are compared numerically by the list form of getZoomTarget, which keeps the
     * largest. Reordering these values changes which entry of a cut decides the subject: for
     * example, 2 (face) beats 1 (object), but 3 (object) beats 2.
     */
    public static final int TYPE_FIXED_CENTER = 0;
    public static final int TYPE_FIXED_OBJECT = 1;
    public static final int TYPE_FIXED_FACE = 2;
    public static final int TYPE_ADAPTIVE_OBJECT_L = 3;
    public static final int TYPE_ADAPTIVE_OBJECT_M = 4;
    public static final int TYPE_ADAPTIVE_OBJECT_S = 5;
    public static final int TYPE_ADAPTIVE_FACE_L = 6;
    public static final int TYPE_ADAPTIVE_FACE_M = 7;
    public static final int TYPE_ADAPTIVE_FACE_S = 8;
    /**
     * These four codes must stay at or above TYPE_M102H, because the list form of getZoomTarget
     * drops every type from that value upward.
     */
    public static final int TYPE_M102H = 10; //水平ワイプ
    public static final int TYPE_M102V = 11; //垂直ワイプ
    public static final int TYPE_M105H = 12; //水平CatchUp
    public static final int TYPE_M105V = 13; //垂直CatchUp

    /**
     * Subject kinds returned by getZoomTarget. ZoomRect.getTargetObject uses them to choose
     * between the body, face or default object of a tag.
     */
    public static final int ZOOM_TARGET_NONE = 0;
    public static final int ZOOM_TARGET_BODY = 1;
    public static final int ZOOM_TARGET_FACE = 2;

    /**
     * 位置情報の起点（※予約）
     */
    public long time;

    /**
     * 動作種別（ZoomInfo#TYPE_*）
     */
    public int type;

    /**
     * 要素A
     */
    public int value;

    /**
     * typeに対する種別名を返却する
     */
    public static String getTypeName(int type) {
        // Any code outside the listed set maps to "UNKNOWN", so toString still prints entries that
        // hold an unexpected type.
        switch (type) {
            case TYPE_FIXED_CENTER:        return "FIXED_CENTER";
            case TYPE_FIXED_OBJECT:        return "FIXED_OBJECT";
            case TYPE_FIXED_FACE:         return "FIXED_FACE";
            case TYPE_ADAPTIVE_OBJECT_L:   return "ADAPTIVE_OBJECT_L";
            case TYPE_ADAPTIVE_OBJECT_M:   return "ADAPTIVE_OBJECT_M";
            case TYPE_ADAPTIVE_OBJECT_S:   return "ADAPTIVE_OBJECT_S";
            case TYPE_ADAPTIVE_FACE_L:      return "ADAPTIVE_FACE_L";
            case TYPE_ADAPTIVE_FACE_M:      return "ADAPTIVE_FACE_M";
            case TYPE_ADAPTIVE_FACE_S:      return "ADAPTIVE_FACE_S";
            case TYPE_M102H:                  return "M102H";
            case TYPE_M102V:                  return "M102V";
            case TYPE_M105H:                  return "M105H";
            case TYPE_M105V:                  return "M105V";
            default:                          return "UNKNOWN";
        }
    }

    /**
     * typeに対するズーム対象を返却する
     * @return ZOOM_TARGET_*
     */
    public static int getZoomTarget(int type) {
        // Fixed-center, every M102/M105 type and any unknown code are not matched below and keep
        // ZOOM_TARGET_NONE.
        int target = ZOOM_TARGET_NONE;

        switch (type) {
            case TYPE_FIXED_OBJECT:
            case TYPE_ADAPTIVE_OBJECT_L:
            case TYPE_ADAPTIVE_OBJECT_M:
            case TYPE_ADAPTIVE_OBJECT_S:
                target = ZOOM_TARGET_BODY;
                break;
            case TYPE_FIXED_FACE:
            case TYPE_ADAPTIVE_FACE_L:
            case TYPE_ADAPTIVE_FACE_M:
            case TYPE_ADAPTIVE_FACE_S:
                target = ZOOM_TARGET_FACE;
                break;
        }

        return target;
    }

    /**
     * ZoomInfoからズーム対象を返却する
     * @return ZOOM_TARGET_*
     */
    public static int getZoomTarget(ArrayList<ZoomInfo> zoomInfoList) {
        int target = ZOOM_TARGET_NONE;

        // Starts below every type code, so an empty list, or one holding only M102/M105 entries,
        // ends at -1 and yields ZOOM_TARGET_NONE. Example: types {1, 6, 11} skip 11, keep the
        // maximum 6 and give ZOOM_TARGET_FACE.
        int maxZoomInfoType = -1;
        for (ZoomInfo z : zoomInfoList) {
            //M102/M105系の種別は除外する
            if (z.type < ZoomInfo.TYPE_M102H) {
                maxZoomInfoType = Math.max(maxZoomInfoType, z.type);
            }
        }
        target = getZoomTarget(maxZoomInfoType);

        return target;
    }

    @Override
    public String toString() {
        // Produces "[time=… type=NAME value=…]"; ZoomRect prints this in its debug logs.
        String str = "";
        str += "[";
        str += "time=" + this.time + " ";
        str += "type=" + ZoomInfo.getTypeName(this.type) + " ";
        str += "value=" + this.value;
        str += "]";
        return str;
    }
}
