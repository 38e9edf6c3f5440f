/*
 * Wraps one detected body with an optional face and the tracking state kept between frames: id,
 * historical weights for body and face, moving distance, and the direction the object came from.
 * Area queries either go to the body or use the face first when one exists. convert() maps both
 * rectangles into a target preview size and orientation, and turns the direction by the same
 * angle. isValid() requires a minimum size relative to the image short side and a historical
 * weight above a threshold. The Live shutter check chains validity, centering and face
 * availability, and stops at the first failure.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Locale;
import java.util.Objects;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo.CameraType;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.facelib.FaceLibraryDownloader;

public class ObjectInfoEx {
    private static final String TAG = ObjectInfoEx.class.getSimpleName();

    /** 方向なし */
    public final static int DIRECTION_NONE = -1;
    /** 左方向定義 */
    public final static int DIRECTION_LEFT = 0;
    /** 上方向定義 */
    public final static int DIRECTION_UP = 1;
    /** 右方向定義 */
    public final static int DIRECTION_RIGHT = 2;
    /** 下方向定義 */
    public final static int DIRECTION_DOWN = 3;

    /** タッチ領域を判断するマージン(short) */
    private final static float TOUCH_MARGIN = 0.25f;

    /** 有効なオブジェクトか判断するための歴史的ウェイトの閾値 */
    private final static float VALID_OBJECT_HISTORICAL_WEIGHT = 0.45f;

    /** 有効なオブジェクトか判断するための面積 short辺同士の比率 */
    private final static float VALID_OBJECT_WIDTH = 0.25f;

    /**
     * Names matched by isSceneObject; getSceneId maps these same three names to nonzero ids.
     */
    private final static String[] SCENE_OBJECT_NAME = new String[] { "person", "cat", "dog" };

    /**
     * Body detection; the reference is fixed at construction, but its area can still be changed
     * through setArea and convert.
     */
    private final ObjectInfo mObject;
    /**
     * Optional face; when it is null, the face getters return fallbacks instead: null for areas
     * and image info, -1 for id and smile score, 0 for Euler angles, false for smile checks.
     */
    private FaceInfo  mFace;

    /**
     * Stays -1 until setId is called.
     */
    private int   mId = -1;     // オブジェクト検出用ID
    /**
     * Compared with VALID_OBJECT_HISTORICAL_WEIGHT in isValid, and with 0.5 in ObjectList zoom
     * selection; set only through setHistoricalWeight, together with the face weight.
     */
    private float mHistoricalWeight = 0.0f;
    private float mHistoricalWeightFace = 0.0f;
    private int   mMovingDistance = 0;  // 前フレームとの移動距離
    private int   mDirection = DIRECTION_NONE;          //前フレームから来た方向

    // コンストラクタ
    public ObjectInfoEx(ObjectInfo object) {
        mObject = object;
        mFace = null;
    }

    public ObjectInfoEx(ObjectInfo object, FaceInfo face) {
        // When no body is given, the body is built from the face, so face must then be non-null.
        mObject = object != null ? object : face.makeBodyObjectInfo();
        mFace = face;
    }

    // Liveシャッター機能：フォーカスを当てられるオブジェクトかの判断用（顔の有無）
    private boolean hasFaceForLiveShutter(Context context, CameraType cameraType) {
        // Three cases qualify: a face that lies in the given camera's preview; a person without a
        // face when neither QCOM face feature is supported and the face library is not prepared;
        // or a train. Every other case returns false, including a face outside the preview.
        if (mFace != null) {        // 顔あり
            if (mFace.containPreview(cameraType)) {
                return true;
            }
        } else if ("person".equals(mObject.getName())) {   // 顔なしの人物
            if ((!Features.FUNC_USE_QCOM_SMILE_AND_FACE.isSupported())
                && (!Features.FUNC_USE_QCOM_FACE.isSupported())) {      // QCOMの顔検出ライブラリーが使用されない場合

                // 顔ライブラリがダウンロードされていなく未準備か判断
                boolean isPrepared = FaceLibraryDownloader.faceDetectorPrepare(context);
                if (isPrepared == false) {
                    return true;
                }
            }
        } else if ("train".equals(mObject.getName())) {    // 電車
            return true;
        }
        return false;
    }

    private boolean isValidWidth() {
        // The side measured depends on orientation: width in landscape, height otherwise, compared
        // with a quarter of the image short side. Example: a short side of 1080 gives a limit of
        // 270, so a 300-pixel-wide object in a landscape image passes and a 270-pixel one fails.
        Rect rect = mObject.getArea();
        int shortSide = mObject.getImageInfo().getShortSide();
        if (mObject.getImageInfo().isLandscape()) {
            return rect.width() > shortSide * VALID_OBJECT_WIDTH;
        } else {
            return rect.height() > shortSide * VALID_OBJECT_WIDTH;
        }
    }

    // 回転角度(90度単位)に合わせて方向を回転する
    private void rotateDirection(int rotation) {
        // Rotation is in degrees and is turned into quarter turns; the four constants run
        // clockwise from left, so adding quarter turns modulo 4 rotates them. Example: LEFT (0)
        // with 270 gives (0 + 3) % 4 = 3, DOWN. DIRECTION_NONE is left unchanged.
        if (mDirection != DIRECTION_NONE) {
            mDirection = (mDirection + rotation / 90) % 4;
        }
    }

    public static String toStringDirection(int dir) {
        // Any value other than the four direction constants, including DIRECTION_NONE, prints as a
        // dot.
        String str;
        switch (dir) {
        case ObjectInfoEx.DIRECTION_LEFT:
            str = "←";
            break;
        case ObjectInfoEx.DIRECTION_UP:
            str = "↑";
            break;
        case ObjectInfoEx.DIRECTION_RIGHT:
            str = "→";
            break;
        case ObjectInfoEx.DIRECTION_DOWN:
            str = "↓";
            break;
        default:
            str = "・";
            break;
        }
        return str;
    }

    @Override
    public ObjectInfoEx clone() {
        ObjectInfoEx ret;
        // Picks the constructor that matches whether a face exists, clones body and face through
        // their own clone methods, then copies every tracking field so the copy keeps its id,
        // weights, distance and direction.
        if (mFace == null) {
            ret = new ObjectInfoEx(mObject.clone());
        } else {
            ret = new ObjectInfoEx(mObject.clone(), mFace.clone());
        }
        ret.setId(mId);
        ret.setHistoricalWeight(mHistoricalWeight, mHistoricalWeightFace);
        ret.setMovingDistance(mMovingDistance);
        ret.setDirection(mDirection);
        return ret;
    }

    // プレビューのサイズと角度で座標も変換する.
    public void convert(int width, int height, int orientation) {
        // The body rectangle is first mapped from the source image rect into a 0,0,width,height
        // rectangle, then rotated inside it by orientation. The face gets the same two steps when
        // present. The direction is rotated by the same angle so it stays in line with the new
        // coordinates.
        Rect area = getArea();
        Rect moviePreview = new Rect(0, 0, width, height);
        Rect rotateArea = RectConverter.previewToMovie(area, getImageInfo().getRect(), moviePreview);

        setArea(RectConverter.rotate(rotateArea, moviePreview, orientation));

        area = getFaceArea();
        if (area != null) {
            rotateArea = RectConverter.previewToMovie(area, getImageInfo().getRect(), moviePreview);
            setFaceArea(RectConverter.rotate(rotateArea, moviePreview, orientation));
        }

        rotateDirection(orientation);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ((other == null) || (getClass() != other.getClass())) return false;

        ObjectInfoEx o = (ObjectInfoEx) other;

        // Equal only when every tracking field, the body and the face match; two objects without
        // faces match on the face part, while one with a face and one without do not. hashCode
        // hashes the same seven fields.
        return (mId != o.mId) ? false
                : (Float.compare(o.mHistoricalWeight, mHistoricalWeight) != 0) ? false
                : (Float.compare(o.mHistoricalWeightFace, mHistoricalWeightFace) != 0) ? false
                : (mMovingDistance != o.mMovingDistance) ? false
                : (mDirection != o.mDirection) ? false
                : (!mObject.equals(o.mObject)) ? false
                : (mFace != null) ? (!mFace.equals(o.mFace)) ? false : true : (o.mFace != null) ? false : true;
    }

    public Rect getArea() {
        return mObject.getArea();
    }

    // 指定カメラのプレビューサイズに座標変換して返す
    public Rect getArea(CameraType cameraType) {
        return mObject.getArea(cameraType);
    }

    public Rect getArea(CameraType cameraType, float scale) {
        return mObject.getArea(cameraType, scale);
    }

    // 指定したディスプレイ表示サイズに座標測位変換して返す
    public Rect getArea(CameraType cameraType, Rect displayRect) {
        return mObject.getArea(cameraType, displayRect);
    }

    public Rect getAreaFaceFirst() {
        // 顔領域優先で取得する。優先順位は顔優先。
        // 顔がなければボディを返す
        if (mFace != null) {
            return mFace.getArea();
        }
        return mObject.getArea();
    }

    // 指定カメラのプレビューサイズに座標変換して返す
    public Rect getAreaFaceFirst(CameraType cameraType) {
        if (mFace != null) {
            return mFace.getArea(cameraType);
        }
        AILog.d(TAG, "getAreaFaceFirst() face not found");
        return mObject.getArea(cameraType);
    }

    public float getConfidence() {
        return mObject.getConfidence();
    }

    public int getDirection() {
        return mDirection;
    }

    public float getEulerY() {
        return (mFace == null) ? 0.0f : mFace.getEulerY();
    }

    public float getEulerZ() {
        return (mFace == null) ? 0.0f : mFace.getEulerZ();
    }

    /** 顔情報を返す (顔情報を持たないときはnullを返す) */
    public FaceInfo getFace() {
        return mFace;
    }

    /** 顔ラベルの座標を返す (顔情報を持たないときはnullを返す) */
    public Rect getFaceArea() {
        return mFace == null ? null : mFace.getArea();
    }

    /** 顔ラベルの座標を返す (顔情報を持たないときはnullを返す) */
    public Rect getFaceArea(CameraType cameraType) {
        return mFace == null ? null : mFace.getArea(cameraType);
    }

    public Rect getFaceArea(CameraType cameraType, Rect displayRect) {
        return mFace == null ? null : mFace.getArea(cameraType, displayRect);
    }

    /** 顔ラベルのIDを返す (顔情報を持たないときは-1を返す) */
    public int getFaceId() {
        return mFace == null ? -1 : mFace.getId();
    }

    public ImageInfo getFaceImageInfo() {
        return mFace == null ? null : mFace.getImageInfo();
    }

    public Point getFocusPoint() {
        // Uses the face if present, else the body, in STILL_CAMERA coordinates, and scales its
        // center by 4000 divided by the image width on both axes. Example: an image width of 1000
        // gives a scale of 4.0, so a center at (250, 100) becomes (1000, 400).
        Rect focusRect = getAreaFaceFirst(CameraType.STILL_CAMERA);
        // フォーカスエリアの指定は、撮影解像度ではなくカメラ静止画解像度で指定する
        int cameraWidth = 4000;
        float focusScale = (float) cameraWidth / getImageInfo().getWidth();
        int focusX = (int) (focusScale * focusRect.centerX());
        int focusY = (int) (focusScale * focusRect.centerY());
        Point result = new Point(focusX, focusY);
        return result;
    }

    public float getHistoricalWeight() {
        return mHistoricalWeight;
    }

    public float getHistoricalWeightFace() {
        return mHistoricalWeightFace;
    }

    // オブジェクトIDを取得
    public int getId() {
        return mId;
    }

    public ImageInfo getImageInfo() {
        return mObject.getImageInfo();
    }

    public int getLabel() {
        return mObject.getLabel();
    }

    public int getMovingDistance() {
        return mMovingDistance;
    }

    public String getName() {
        return mObject.getName();
    }

    public double getNormalizeDistance(ObjectInfoEx objEx) {
        final double distance = RectRelation.getDistance(mObject.getArea(), objEx.getArea());
        final int imageW = mObject.getImageInfo().getWidth();
        final int imageH = mObject.getImageInfo().getHeight();
        // The denominator is the square root of twice the sum of the squared width and height,
        // which is the image diagonal times the square root of 2. Example: a 300 x 400 image has a
        // diagonal of 500, so the denominator is about 707.1 and a distance of 70.7 returns 10.
        final double maxDistance = Math.sqrt(Math.pow(imageW, 2) + Math.pow(imageH, 2) + Math.pow(imageW, 2) +
                Math.pow(imageH, 2));
        return distance / maxDistance * 100;
    }

    // シーンidを取得
    public int getSceneId() {
        int id;
        // Person, dog and cat map to 6, 7 and 8, and any other name maps to 0; switching on a
        // String needs getName to be non-null.
        switch (getName()) {
        case "person":
            id = 6;
            break;
        case "dog":
            id = 7;
            break;
        case "cat":
            id = 8;
            break;
        default:
            id = 0;
            break;
        }
        return id;
    }

    // 顔のスマイルの度合いの取得
    public float getSmileScore() {
        return (mFace == null) ? -1.0f : mFace.getSmileScore();
    }

    /** マージンを付けたタッチ領域を返す */
    public Rect getTouchArea() {
        // TOUCH_MARGIN is passed as the scale argument of the body area in OTHER camera
        // coordinates.
        return mObject.getArea(CameraType.OTHER, TOUCH_MARGIN);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mObject, mFace, mHistoricalWeight, mHistoricalWeightFace, mMovingDistance, mDirection);
    }

    // Liveシャッター機能：フォーカスを当てられるオブジェクトかの判定
    public boolean isLiveShutterTarget(Context context, CameraType cameraType) {
        boolean isTarget;

        // Checks run in this order and stop at the first failure: validity, centering in the
        // camera's frame, then the face check, which may query the face library's prepared state.
        isTarget = isValid();           // 有効判定
        if (isTarget) {
            isTarget = mObject.isCenter(cameraType);    // 中央判定
            if (isTarget) {
                isTarget = hasFaceForLiveShutter(context, cameraType);  // 検出項目判定
            }
        }
        return isTarget;
    }

    // 顔のみ(ボディと顔のRectが等しい)でない場合はtrueを返す
    public boolean isNotFaceOnly() {
        // An object without a face never counts as face-only; with a face, it is face-only only
        // when the body and face rectangles are exactly equal.
        if (mFace == null) {
            return true;
        }
        return !getArea().equals(mFace.getArea());
    }

    public boolean isSceneObject() {
        boolean isSceneObject = false;
        for (String name : SCENE_OBJECT_NAME) {
            if (name.equals(mObject.getName())) {
                isSceneObject = true;
                break;
            }
        }
        return isSceneObject;
    }

    // 顔のスマイルスコアを指定値で判定する (顔なしはfalse)
    public boolean isScoreUpSmile(float score) {
        return (mFace == null) ? false : mFace.isScoreUpSmile(score);
    }

    public boolean isSmile() {
        return (mFace == null) ? false : mFace.isSmile();
    }

    // 有効かどうかの判定 true = 有効
    public boolean isValid() {
        // Both conditions must hold: size per isValidWidth, and a historical weight strictly above
        // 0.45. A newly built object, with weight 0, is therefore never valid until a weight is
        // set.
        return isValidWidth() && (mHistoricalWeight > VALID_OBJECT_HISTORICAL_WEIGHT);
    }

    public void setArea(Rect area) {
        mObject.setArea(area);
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public void setFace(FaceInfo face) {
        mFace = face;
    }

    public void setFaceArea(Rect area) {
        // Does nothing when there is no face; it never creates one.
        if (mFace == null) {
            return;
        }
        mFace.setArea(area);
    }

    public void setHistoricalWeight(float historicalWeight, float historicalWeightFace) {
        mHistoricalWeight = historicalWeight;
        mHistoricalWeightFace = historicalWeightFace;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setMovingDistance(int movingDistance) {
        mMovingDistance = movingDistance;
    }

    @Override
    public String toString() {
        // Weights are formatted with two decimals in Locale.US, so the decimal separator is a dot
        // whatever the device locale.
        return getName() + " [id=" + mId +
                " body=" + mObject +
                " face=" + mFace +
                " HW=" + String.format(Locale.US, "%.2f", getHistoricalWeight()) +
                " HWF=" + String.format(Locale.US, "%.2f", getHistoricalWeightFace()) +
                " Moving=" + mMovingDistance +
                " Direction=" + toStringDirection(mDirection) + "]";
    }

}
