package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Rect;

import java.util.Objects;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * <div lang="ja">
 * 物体検出結果
 * </div>
 *
 * <div lang="en">
 * Object detection results
 * </div>
 */
public class ObjectInfo {

  /**
   * <div lang="ja">
   * デバッグ用のTag
   * </div>
   *
   * <div lang="en">
   * Tag for debugging
   * </div>
   *
   */
  private static final String TAG = ObjectInfo.class.getSimpleName();

  /**
   * <div lang="ja">
   * 人物ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Person label index
   * </div>
   *
   */
  public static final int LABEL_PERSON = 1;

  /**
   * <div lang="ja">
   * 列車ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Train label index
   * </div>
   *
   */
  public static final int LABEL_TRAIN = 2;

  /**
   * <div lang="ja">
   * 猫ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Cat label index
   * </div>
   *
   */
  public static final int LABEL_CAT = 3;

  /**
   * <div lang="ja">
   * 犬ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Dog label index
   * </div>
   *
   */
  public static final int LABEL_DOG = 4;

  /**
   * <div lang="ja">
   * 猫の顔ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Cat face label index
   * </div>
   *
   */
  public static final int LABEL_CAT_FACE = 5;

  /**
   * <div lang="ja">
   * 犬の顔ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Dog face label index
   * </div>
   *
   */
  public static final int LABEL_DOG_FACE = 6;

  /**
   * <div lang="ja">
   * 人物の顔ラベルIndex
   * </div>
   *
   * <div lang="en">
   * Person face label index
   * </div>
   *
   */
  public static final int LABEL_PERSON_FACE = 7;

  /**
   * <div lang="ja">
   * 人物名
   * </div>
   *
   * <div lang="en">
   * Person name
   * </div>
   *
   */
  public static final String NAME_PERSON = "person";

  /**
   * <div lang="ja">
   * 列車名
   * </div>
   *
   * <div lang="en">
   * Train name
   * </div>
   *
   */
  public static final String NAME_TRAIN = "train";

  /**
   * <div lang="ja">
   * 猫名
   * </div>
   *
   * <div lang="en">
   * Cat name
   * </div>
   *
   */
  public static final String NAME_CAT = "cat";

  /**
   * <div lang="ja">
   * 犬名
   * </div>
   *
   * <div lang="en">
   * Dog name
   * </div>
   *
   */
  public static final String NAME_DOG = "dog";

  /**
   * <div lang="ja">
   * 猫の顔名
   * </div>
   *
   * <div lang="en">
   * Cat face name
   * </div>
   *
   */
  public static final String NAME_CAT_FACE = "cat_face";

  /**
   * <div lang="ja">
   * 犬の顔名
   * </div>
   *
   * <div lang="en">
   * Dog face name
   * </div>
   *
   */
  public static final String NAME_DOG_FACE = "dog_face";

  /**
   * <div lang="ja">
   * 人物の顔名
   * </div>
   *
   * <div lang="en">
   * Person face name
   * </div>
   *
   */
  public static final String NAME_PERSON_FACE = "person_face";

  /**
   * <div lang="ja">
   * プレビュー画面サイズに対して、被写体の中心と判定するエリアの横方向比率
   * </div>
   *
   * <div lang="en">
   * Ratio in the horizontal direction of the area judged to be the center of the subject to the preview screen size
   * </div>
   *
   */
  private static final float CENTER_RATIO_LANDSCAPE = 0.8f;

  /**
   * <div lang="ja">
   * プレビュー画面サイズに対して、被写体の中心と判定するエリアの縦方向比率
   * </div>
   *
   * <div lang="en">
   * Ratio in the vertical direction of the area judged to be the center of the subject to the preview screen size
   * </div>
   *
   */
  private static final float CENTER_RATIO_PORTRAIT = 0.8f;

  /**
   * <div lang="ja">
   * 顔として扱う物体名の一覧
   * </div>
   *
   * <div lang="en">
   * List of object names to treat as faces
   * </div>
   *
   */
  private static final String[] FACE_OBJECT = new String[]{NAME_CAT_FACE, NAME_DOG_FACE};

  /**
   * <div lang="ja">
   * 物体の領域(ObjectInfoが持つImageInfoでのサイズ) 座標値の原点はプレビュー画像範囲の左上。
   * Left,Topが負になることはない。プレビュー画像範囲からはみ出る場合の値は0を超える値。
   * </div>
   *
   * <div lang="en">
   * Region in the object (size in ImageInfo held by ObjectInfo). The origin of the coordinate values is the upper left of the preview image range.
   * Left and Top will never be negative. The value when it goes out of the preview image range is a value exceeding 0.
   * </div>
   *
   */
  private Rect mArea;

  /**
   * <div lang="ja">
   * 物体種別名(OD出力のnet2Label)
   * </div>
   *
   * <div lang="en">
   * Object type name (OD output net2Label)
   * </div>
   *
   */
  private String mName;

  /**
   * <div lang="ja">
   * 物体種別index(OD出力のlabelIndex)
   * </div>
   *
   * <div lang="en">
   * Object type index (OD output labelIndex)
   * </div>
   *
   */
  private int mLabel;

  /**
   * <div lang="ja">
   * 物体信頼度
   * </div>
   *
   * <div lang="en">
   * Object reliability
   * </div>
   *
   */
  private float mConfidence;

  /**
   * <div lang="ja">
   * 画像のサイズと向き情報
   * </div>
   *
   * <div lang="en">
   * Image size and orientation information
   * </div>
   *
   */
  private ImageInfo mImageInfo;

  /**
   * <div lang="ja">
   * コンストラクタ
   * </div>
   *
   * <div lang="en">
   * constructor
   * </div>
   *
   * @param area <div lang="ja">物体の領域</div>
   *             <div lang="en">Area of object</div>
   * @param name <div lang="ja">物体種別名(OD出力のnet2Label)</div>
   *             <div lang="en">Object type name (OD output net2Label)</div>
   * @param label <div lang="ja">物体種別Index（OD出力のlabelIndex）</div>
   *              <div lang="en">Object type index (OD output labelIndex)</div>
   * @param confidence <div lang="ja">物体信頼度</div>
   *                   <div lang="en">Object reliability</div>
   * @param imageInfo <div lang="ja">イメージのサイズと向き情報</div>
   *                  <div lang="en">Image size and orientation information</div>
   */
  public ObjectInfo(Rect area, String name, int label, float confidence, ImageInfo imageInfo) {
    // The Rect is stored by reference, so later changes to the caller's Rect show through here.
    mArea = area;
    mName = name;
    mLabel = label;
    mConfidence = confidence;
    mImageInfo = imageInfo;
  }

  /**
   * <div lang="ja">
   * コンストラクタ
   * </div>
   *
   * <div lang="en">
   * constructor
   * </div>
   *
   * @param objectInfo <div lang="ja">物体検出結果</div>
   *                   <div lang="en">Object detection results</div>
   */
  ObjectInfo(ObjectInfo objectInfo) {
    // getArea() returns a new Rect, so the copy's area is independent. The ImageInfo is shared
    // with the source.
    mArea = objectInfo.getArea();
    mName = objectInfo.getName();
    mLabel = objectInfo.getLabel();
    mConfidence = objectInfo.getConfidence();
    mImageInfo = objectInfo.getImageInfo();
  }

  /**
   * <div lang="ja">
   * コンストラクタ
   * </div>
   *
   * <div lang="en">
   * constructor
   * </div>
   *
   * @param detectedObject <div lang="ja">物体認識結果</div>
   *                       <div lang="en">Object recognition result</div>
   * @param imageInfo <div lang="ja">画像のサイズと向き情報</div>
   *                  <div lang="en">Image size and orientation information</div>
   */
  ObjectInfo(EngineResult.DetectedObject detectedObject, ImageInfo imageInfo) {
    // The engine's rect is converted into this ImageInfo's coordinates. The name comes from the
    // engine label and the label from labelIndex.
    mArea = imageInfo.convertFromNNEngineToRect(detectedObject.rect);
    mName = detectedObject.label;
    mLabel = detectedObject.labelIndex;
    mConfidence = detectedObject.confidence;
    mImageInfo = imageInfo;
  }

  /**
   * <div lang="ja">
   * 名称→Label変換
   * </div>
   *
   * <div lang="en">
   * Name → Label conversion
   * </div>
   *
   * @param name <div lang="ja">名称</div>
   *             <div lang="en">Name</div>
   * @return <div lang="ja">ラベル</div>
   *         <div lang="en">Label</div>
   */
  static public int getLabelByName(String name) {
    int label = -1;
    // Switching on a null String throws NullPointerException. Any name outside the seven constants
    // throws IllegalArgumentException, so -1 is never returned.
    switch (name) {
      case NAME_PERSON:
        label = LABEL_PERSON;
        break;
      case NAME_TRAIN:
        label = LABEL_TRAIN;
        break;
      case NAME_CAT:
        label = LABEL_CAT;
        break;
      case NAME_DOG:
        label = LABEL_DOG;
        break;
      case NAME_CAT_FACE:
        label = LABEL_CAT_FACE;
        break;
      case NAME_DOG_FACE:
        label = LABEL_DOG_FACE;
        break;
      case NAME_PERSON_FACE:
        label = LABEL_PERSON_FACE;
        break;
      default:
        throw new IllegalArgumentException("Unknown name : name=" + name);
    }
    return label;
  }

  /**
   * <div lang="ja">
   * 物体信頼度が物体種別ごとの閾値を超えているか判定する。
   * </div>
   *
   * <div lang="en">
   * Checks whether the confidence exceeds the threshold for the object type.
   * </div>
   *
   * @return <div lang="ja">閾値を超えている:true、それ以外:false</div>
   *         <div lang="en">true if above the threshold, otherwise false</div>
   */
  public boolean checkConfidence() {
    boolean ret = false;
    try {
      // The comparison is strict, so a confidence equal to the threshold fails. Any exception from
      // the lookup or comparison is logged and treated as not exceeding the threshold.
      if (mConfidence > Definition.sObjectThreshold.get(mName)) {
        ret = true;
      }
    } catch (Exception e) {
      AILog.w(TAG, "checkConfidence obj=" + this, e);
    }
    return ret;
  }

  /**
   * <div lang="ja">
   * インスタンスのコピーを返します。
   * </div>
   *
   * <div lang="en">
   * Returns a copy of the instance.
   * </div>
   *
   * @return <div lang="ja">インスタンスのコピー</div>
   *         <div lang="en">Instance copy</div>
   */
  @Override
  public ObjectInfo clone() {
    // Builds the copy through the copy constructor rather than Object.clone, so the area is copied
    // and the ImageInfo is shared.
    return new ObjectInfo(this);
  }

  /**
   * <div lang="ja">
   * 検出対象の物体の領域がプレビュー範囲内に収まっている場合にtrue
   * </div>
   *
   * <div lang="en">
   * true if the detected object area is within the preview range
   * </div>
   *
   * @param currentCameraType <div lang="ja">カメラ種別</div>
   *                         <div lang="en">Camera type</div>
   * @return <div lang="ja">座標が範囲内に収まっている:true,範囲外にはみ出ている:false</div>
   *         <div lang="en">Coordinates are within range: true, out of range: false</div>
   */
  public boolean containPreview(ImageInfo.CameraType currentCameraType) {
    // Rect.contains(Rect) is true when the area lies inside or exactly on the edges of the camera
    // rect. It is false for an empty camera rect.
    return mImageInfo.getRect(currentCameraType).contains(getArea(currentCameraType));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ObjectInfo that = (ObjectInfo) o;

    // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, which matches
    // hashCode's boxed Float. A null area, name or ImageInfo throws NullPointerException here.
    return mLabel == that.mLabel
        && Float.compare(that.mConfidence, mConfidence) == 0
        && mArea.equals(that.mArea)
        && mName.equals(that.mName)
        && mImageInfo.equals(that.mImageInfo);
  }

  /**
   * <div lang="ja">
   * 推論画像サイズの物体領域(Left,Topが負になることはない。プレビュー画像範囲からはみ出る場合の値は0を超える値)
   * </div>
   *
   * <div lang="en">
   * Object area of inference image size (Left and Top will never be negative. Value exceeding 0 when it goes out of the preview image range)
   * </div>
   * @return <div lang="ja">推論画像サイズの物体領域</div>
   *         <div lang="en">Object area of inference image size</div>
   */
  public Rect getArea() {
    // Returns a copy so callers cannot change this object's stored area through it.
    return new Rect(mArea);
  }

  /**
   * <div lang="ja">
   * 指定カメラ画像サイズの物体領域を取得する。
   * </div>
   *
   * <div lang="en">
   * Get the object area of the specified camera image size.
   * </div>
   *
   * @param cameraType <div lang="ja">取得対象カメラ</div>
   *                   <div lang="en">Acquisition target camera</div>
   * @return <div lang="ja">指定カメラ画像サイズの物体領域</div>
   *         <div lang="en">Object region of specified camera image size</div>
   */
  public Rect getArea(ImageInfo.CameraType cameraType) {
    AILog.v(TAG, "getArea() CameraType=" + cameraType + " imageInfo=" + mImageInfo);
    // 指定カメラ画像サイズの物体領域を算出して返す
    return mImageInfo.convertArea(mArea, cameraType);
  }

  /**
   * <div lang="ja">
   * 指定カメラの指定ズーム画像サイズの物体領域を取得する。
   * </div>
   *
   * <div lang="en">
   * Get the object area of the specified zoom image size of the specified camera.
   * </div>
   *
   * @param cameraType <div lang="ja">取得対象カメラ</div>
   *                   <div lang="en">Acquisition target camera</div>
   * @param zoomRatio <div lang="ja">ズーム率</div>
   *                  <div lang="en">Zoom ratio</div>
   * @return <div lang="ja">指定カメラの指定ズーム画像サイズの物体領域</div>
   *         <div lang="en">Object area of specified zoom image size of specified camera</div>
   */
  public Rect getArea(ImageInfo.CameraType cameraType, float zoomRatio) {
    // 指定カメラ画像サイズの物体領域を取得
    Rect areaTmp = getArea(cameraType);
    // ズーム基準点算出
    int zW = (int) ((float) areaTmp.width() * zoomRatio);
    // zoomRatio is a margin added to each side, not a scale factor. Width 100 with ratio 0.2 gives
    // zW = 20, so the result is 140 wide, and ratio 1.0 triples the size. The (int) cast truncates
    // toward zero.
    int zH = (int) ((float) areaTmp.height() * zoomRatio);
    // ズーム後物体領域算出
    Rect area = new Rect(areaTmp.left - zW, areaTmp.top - zH, areaTmp.right + zW,
        areaTmp.bottom + zH);
    // The grown rect is passed to RectConverter.round together with the camera image rect, and is
    // modified in place.
    RectConverter.round(area, mImageInfo.getRect(cameraType));

    return area;
  }

  /**
   * <div lang="ja">
   * プレビュー座標情報から指定カメラ、指定サイズの物体領域を算出する。
   * 指定カメラ画像サイズの物体領域を、プレビューサイズとの縦横比率で拡縮する。
   * </div>
   *
   * <div lang="en">
   * Calculate the object area of the specified camera and specified size from the preview coordinate information.
   * The object area of the specified camera image size is scaled by the width and height ratios to the preview size.
   * </div>
   *
   * @param cameraType <div lang="ja">取得対象カメラ</div>
   *                   <div lang="en">Acquisition target camera</div>
   * @param previewSize <div lang="ja">プレビューサイズ</div>
   *                    <div lang="en">Preview size</div>
   * @return <div lang="ja">プレビューサイズ上の被写体位置サイズ</div>
   *         <div lang="en">Subject position size on preview size</div>
   */
  public Rect getArea(ImageInfo.CameraType cameraType, Rect previewSize) {

    // 指定カメラ画像サイズの物体領域を算出
    Rect area = mImageInfo.convertArea(mArea, cameraType);

    // カメラサイズと指定サイズ時の縦、横比率を取得
    Rect cameraRect = mImageInfo.getRect(cameraType);
    // Example: camera width 4000 and preview width 1000 give widthRatio 0.25, so a left edge of
    // 400 maps to 100. Each edge is truncated by the (int) cast.
    float widthRatio = (float) previewSize.width() / cameraRect.width();
    float heightRatio = (float) previewSize.height() / cameraRect.height();

    return new Rect((int) ((float) area.left * widthRatio), (int) ((float) area.top * heightRatio),
        (int) ((float) area.right * widthRatio), (int) ((float) area.bottom * heightRatio));
  }

  /**
   * <div lang="ja">
   * 物体信頼度
   * </div>
   *
   * <div lang="en">
   * Object reliability
   * </div>
   *
   * @return <div lang="ja">物体信頼度</div>
   *         <div lang="en">Object reliability</div>
   */
  public float getConfidence() {
    return mConfidence;
  }

  /**
   * <div lang="ja">
   * カメラとイメージ画像の情報
   * </div>
   *
   * <div lang="en">
   * Camera and image information
   * </div>
   *
   * @return <div lang="ja">カメラとイメージ画像の情報</div>
   *         <div lang="en">Camera and image information</div>
   */
  public ImageInfo getImageInfo() {
    return mImageInfo;
  }

  /**
   * <div lang="ja">
   * 物体種別index(OD出力のlabelIndex)
   * </div>
   *
   * <div lang="en">
   * Object type index (OD output labelIndex)
   * </div>
   *
   * @return <div lang="ja">物体種別index(OD出力のlabelIndex)</div>
   *         <div lang="en">Object type index (OD output labelIndex)</div>
   */
  public int getLabel() {
    return mLabel;
  }

  /**
   * <div lang="ja">
   * 物体種別名(OD出力のnet2Label)
   * </div>
   *
   * <div lang="en">
   * Object type name (OD output net2 Label)
   * </div>
   *
   * @return <div lang="ja">物体種別名(OD出力のnet2Label)</div>
   *         <div lang="en">Object type name (OD output net2 Label)</div>
   */
  public String getName() {
    return mName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {

    // Uses the same five fields as equals, so equal objects hash alike.
    return Objects.hash(mArea, mName, mLabel, mConfidence, mImageInfo);
  }

  /**
   * <div lang="ja">
   * 指定カメラで被写体が画面中央付近にあるか確認する
   * これは横画面は中心点X座標が画面の中央付近、縦画面は中心点Y座標が画面の中心付近にあるかを判定する。
   * 中心から幅、縦の80％の範囲内を画面中央と定義する。
   * </div>
   *
   * <div lang="en">
   * Check if the subject is near the center of the screen with the specified camera.
   * This determines whether the center X coordinate is near the center of the screen in the horizontal screen, and whether the center Y coordinate is near the center of the screen in the vertical screen.
   * The range of 80% of the width and length from the center is defined as the center of the screen.
   * </div>
   *
   * @param cameraType <div lang="ja">カメラ種別</div>
   *                   <div lang="en">Camera type</div>
   * @return <div lang="ja">画面中央付近にない:false,画面中央付近にある:true</div>
   *         <div lang="en">Not near the center of the screen: false, Near the center of the screen: true</div>
   */
  public boolean isCenter(ImageInfo.CameraType cameraType) {
    boolean center = false;
    float offset;
    // The offset is (1 - 0.8) / 2 = 10% of the size on each side. With width 1000, centerX must
    // lie strictly between left + 100 and right - 100. The comparisons are strict, so a center
    // exactly on a bound is not counted.
    if (mImageInfo.isLandscape()) {
      // W基準時
      offset = (1 - CENTER_RATIO_LANDSCAPE) / 2 * mImageInfo.getRect(cameraType).width();
      if (getArea(cameraType).centerX() > (mImageInfo.getRect(cameraType).left + offset)
          && getArea(cameraType).centerX() < (mImageInfo.getRect(cameraType).right - offset)) {
        // 中心点の範囲内時
        center = true;
      }
    } else {
      // H基準時
      offset = (1 - CENTER_RATIO_PORTRAIT) / 2 * mImageInfo.getRect(cameraType).height();
      if (getArea(cameraType).centerY() > (mImageInfo.getRect(cameraType).top + offset)
          && getArea(cameraType).centerY() < (mImageInfo.getRect(cameraType).bottom - offset)) {
        // 中心点の範囲内時
        center = true;
      }
    }
    return center;
  }

  /**
   * <div lang="ja">
   * 顔として処理を行う物体か否かを示すフラグ。
   * </div>
   *
   * <div lang="en">
   * Flag indicating whether the object is to be processed as a face.
   * </div>
   *
   * @return <div lang="ja">顔として処理を行う物体なら：true,顔として処理を行わない物体なら：false</div>
   *         <div lang="en">true if the object is to be processed as a face, false if the object is not to be processed as a face</div>
   */
  public boolean isFaceObject() {
    // Only cat_face and dog_face count as faces; person_face does not. A null name returns false
    // because equals is called on the constant.
    for (String element : FACE_OBJECT) {
      if (element.equals(this.mName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * <div lang="ja">
   * 物体の領域(ObjectInfoが持つImageInfoでのサイズ)を設定。
   * </div>
   *
   * <div lang="en">
   * Set the area of the object (size in ImageInfo of ObjectInfo).
   * </div>
   *
   * @param area <div lang="ja">物体の領域</div>
   *             <div lang="en">Area of object</div>
   */
  public void setArea(Rect area) {
    // Stored by reference without a copy, as in the constructor.
    mArea = area;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // The ImageInfo is left out of the text.
    return "[area=" + mArea + " name=" + mName + " label=" + mLabel + " confidence=" + mConfidence
        + "]";
  }
}
