/*
 * Holds an input image's size after rotation, its rotation and its camera type, plus four optional
 * movie fields: movie width and height, zoom scale and EIS state. Subclasses supply the per-type
 * preview rectangles, the conversion of an area between camera types, and cloning.
 * getRect(CameraType) sends each request to the matching subclass preview.
 * convertFromNNEngineToRectF takes a detection result from the NNEngine. It rotates that result
 * with a matrix whose angle comes from getRotationForNNEngine, then scales it to width × height.
 * equals and hashCode cover all eight fields, so two instances that differ only in their movie
 * fields are unequal.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol.image;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Objects;

import jp.co.welrirel.android.cameraaimanager.common.RectConverter;

/**
 * 入力画像のサイズと回転を情報を保有するクラスです。
 *
 */
public abstract class ImageInfo {
    private static final String TAG = ImageInfo.class.getSimpleName();

    private final int mWidth; // 入力画像の回転後の幅
    private final int mHeight; // 入力画像の回転後の高さ
    /**
     * Expected to be 0, 90, 180 or 270. isLandscape and getRotationForNNEngine treat any other
     * value as not landscape and as a 90-degree rotation.
     */
    private final int mRotation; // 入力画像の回転角度

    /**
     * カメラタイプ<br>
     * <ul>
     * <li>STILL_CAMERA：静止画カメラ由来の画像を指す。
     * <li>MOVIE_CAMERA: 動画カメラ由来の画像を指す。
     * <li>OTHER: 上記以外の画像を指す。
     * </ul>
     */
    public enum CameraType {
        STILL_CAMERA, MOVIE_CAMERA, OTHER
    }

    private final CameraType mCameraType;
    /**
     * These four stay null unless the long constructor is used. Their getters return the boxed
     * values as they are.
     */
    private final Integer mMovieWidth; // 取得した動画の幅
    private final Integer mMovieHeight; // 取得した動画の高さ
    private final Float mZoomScale; // 取得した動画のzoomScale
    private final Boolean mEisOn; // 取得時のEISの状態

    /**
     * Leaves all four movie fields null. Subclass code that unboxes zoom scale, EIS state or movie
     * size needs an instance built with the long constructor.
     */
    public ImageInfo(int width, int height, int rotation, CameraType cameraType) {
        this.mWidth = width;
        this.mHeight = height;
        this.mRotation = rotation;
        this.mCameraType = cameraType;
        this.mMovieWidth = null;
        this.mMovieHeight = null;
        this.mZoomScale = null;
        this.mEisOn = null;
    }

    /**
     * Autoboxes every movie argument, so an instance built here has all four movie fields
     * non-null.
     */
    public ImageInfo(int width, int height, int rotation, CameraType cameraType, int movieWidth, int movieHeight, float zoomScale, boolean eisOn) {
        this.mWidth = width;
        this.mHeight = height;
        this.mRotation = rotation;
        this.mCameraType = cameraType;
        this.mMovieWidth = movieWidth;
        this.mMovieHeight = movieHeight;
        this.mZoomScale = zoomScale;
        this.mEisOn = eisOn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageInfo)) {
            return false;
        }
        ImageInfo other = (ImageInfo) obj;
        if (mWidth != other.mWidth ||
                mHeight != other.mHeight ||
                mRotation != other.mRotation ||
                mCameraType != other.mCameraType ||
                !Objects.equals(mMovieWidth, other.mMovieWidth) ||
                !Objects.equals(mMovieHeight, other.mMovieHeight) ||
                !Objects.equals(mZoomScale, other.mZoomScale) ||
                !Objects.equals(mEisOn, other.mEisOn)) {
            return false;
        }
        return true;
    }

    public CameraType getCameraType() {
        return mCameraType;
    }

    public Boolean getEisOn() {
        return mEisOn;
    }

    public int getHeight() {
        return mHeight;
    }

    public Integer getMovieHeight() {
        return mMovieHeight;
    }

    public Integer getMovieWidth() {
        return mMovieWidth;
    }

    /**
     * False for an instance built with the short constructor, which leaves all four movie fields
     * null; the long one sets all four.
     */
    protected boolean hasMovieFields() {
        return mMovieWidth != null;
    }

    /**
     * Always anchored at (0,0) and spanning the full image after rotation.
     */
    public Rect getRect() {
        return new Rect(0, 0, mWidth, mHeight);
    }

    /**
     * 動画プレビューのRectを取得する
     * @return 動画プレビューのRect
     */
    public abstract Rect getMoviePreview();

    /**
     * 静止画プレビューのRectを取得する
     * @return 静止画プレビューのRect
     */
    public abstract Rect getStillPreview();

    public int getRotation() {
        return mRotation;
    }

    public Rect getRect(CameraType cameraType) {
        // STILL_CAMERA and MOVIE_CAMERA go to the subclass preview getters, which may throw
        // IllegalStateException themselves. OTHER is accepted only when this instance is also
        // OTHER.
        switch (cameraType) {
        case STILL_CAMERA:
            return getStillPreview();
        case MOVIE_CAMERA:
            return getMoviePreview();
        case OTHER:
            if (cameraType == mCameraType) {
                // 同じならそのまま返す
                return getRect();
            }
            // それ以外は不明なので例外
            throw new IllegalArgumentException(
                "Unknown combination : cameraType=" + cameraType
                + " preview.cameraType=" + mCameraType);
        default:
            throw new IllegalArgumentException(
                "Unknown combination : cameraType=" + cameraType
                + " preview.cameraType=" + mCameraType);
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public Float getZoomScale() {
        return mZoomScale;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(mWidth, mHeight, mRotation, mCameraType, mMovieWidth, mMovieHeight, mZoomScale, mEisOn);
    }

    public abstract Rect convertArea(Rect rect, CameraType cameraType);

    public boolean isLandscape() {
        int rotation = getRotation();
        // Only 90 and 270 count as landscape. Values such as -90 or 450 return false.
        if (rotation == 90 || rotation == 270) {
            return true;
        }
        return false;
    }

    /**
     * A null previous value counts as a change. The comparison is exact, so 0 against 180 is a
     * change.
     */
    public boolean isRotationChanged(ImageInfo other) {
        if (other == null) {
            return true;
        }
        if (getRotation() == other.getRotation()) {
            return false;
        }
        return true;
    }

  /**
   * 回転に変化が生じたかを判定します(180度正転・逆転を同一とみなす)
   *
   * @param other 比較するImageInfo
   * @return 回転に変化があればtrue
   */
  public boolean isRotationChangedIgnoreInverse(ImageInfo other) {
    if (other == null) {
      return true;
    }
    // Compares rotations modulo 180. For example, 90 against 270 gives 90 == 90, so there is no
    // change, while 0 against 90 is a change. Java's % keeps the sign, so -90 % 180 is -90 and
    // does not match 90.
    if (getRotation() % 180 == other.getRotation() % 180) {
      return false;
    }
    return true;
  }

    /**
     * Compares only the width and height through getRect and ignores rotation. A null previous
     * value counts as a change.
     */
    public boolean isSizeChanged(ImageInfo other) {
        if (other == null) {
            return true;
        }
        if (Objects.equals(getRect(), other.getRect())) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The movie width and height are not printed.
        StringBuilder builder = new StringBuilder();
        builder.append("[width=");
        builder.append(mWidth);
        builder.append(" height=");
        builder.append(mHeight);
        builder.append(" rotation=");
        builder.append(mRotation);
        builder.append(" type=");
        builder.append(mCameraType);
        builder.append(" zoom=");
        builder.append(mZoomScale);
        builder.append(" eisOn=");
        builder.append(mEisOn);
        builder.append("]");
        return builder.toString();
    }

    /**
     * 入力画像の生成
     * @return 生成したImageInfo
     */
    @Override
    public abstract ImageInfo clone();

    /**
     * 短い方の辺を取得
     * @return 短い方の辺
     */
    public int getShortSide() {
        return Math.min(this.mWidth, this.mHeight);
    }

    /**
     * NNEngineの検出結果を、本プロセス内で使用する座標系に変換する<br>
     * @param prediction NNEngineの検出結果(調整なしのまま)
     * @return 調整後の検出位置
     */
    public Rect convertFromNNEngineToRect(RectF prediction) {
        // Converts the float result to an integer Rect through RectConverter.
        return (RectConverter.toRect(convertFromNNEngineToRectF(prediction)));
    }

    /**
     * NNEngineの検出結果を、本プロセス内で使用する座標系に変換する<br>
     * @param prediction NNEngineの検出結果(調整なしのまま)
     * @return 調整後の検出位置
     */
    public RectF convertFromNNEngineToRectF(RectF prediction) {
        // Worked example for mRotation 0 on a 1080×1920 image. The angle is 90, so a normalized
        // point (x,y) maps to (y·W, (1−x)·H). The rect (0.1,0.2,0.3,0.4) therefore becomes left
        // 216, right 432, top 1344 and bottom 1728. For mRotation 90 the angle is 0, and the
        // mapping is a plain scale by width and height.
        float rotationForNNEngine = getRotationForNNEngine();
        Matrix matrix = ImageInfo.getMatrix(this.mWidth, this.mHeight, rotationForNNEngine);
        RectF requestedRect = new RectF();
        // mapRect writes into requestedRect the bounding box of the mapped corners.
        matrix.mapRect(requestedRect, prediction);
        // The return value of roundF is not used. requestedRect is returned as roundF leaves it.
        RectConverter.roundF(requestedRect, RectConverter.toRectF(getRect()));
        return requestedRect;
    }

    /**
     * NNEngineに渡す画像を回転させるために、現在の回転を解除する角度を取得する
     * @return 現在の回転角から +0度 / +90度 / +180度 / +270度 回転させる
     * @see getMatrix
     */
    public float getRotationForNNEngine() {
        float rotationForNNEngine;
        // The mapping equals (90 − rotation) mod 360. 0→90, 90→0, 180→270 (from −90) and 270→180
        // (from −180). Any other rotation falls back to 0.
        switch (mRotation) {
        case 0:
            rotationForNNEngine = 90;
            break;
        case 90:
            rotationForNNEngine = 0;
            break;
        case 180:
            rotationForNNEngine = 270;
            break;
        case 270:
            rotationForNNEngine = 180;
            break;
        default:
            rotationForNNEngine = 0;
            break;
        }
        return rotationForNNEngine;
    }

    /**
     * 指定角度だけ移動行列を取得する
     * @param width 入力画像の横幅
     * @param height 入力画像の縦幅
     * @param rotation 回転角度(+0度 / +90度 / +180度 / +270度 回転)
     * @return 正規化座標系での、指定角度だけ回転させる移動行列
     */
    private static Matrix getMatrix(int width, int height, float rotation) {
        // The post operations apply in order. They centre the unit square on the origin, rotate by
        // −rotation about that centre, and move the square back. The scale comes last, so it
        // stretches the already-rotated unit square to width × height of the output.
        Matrix matrix = new Matrix();
        // [0.0 1.0]を正規化し、[-0.5 0.5]にする
        // 0度だけ回転すると、[1.0 0.0]を開始点とする座標系になる
        // 元画像の左上が原点、右下が(width,height)になる座標系を[1.0 0.0]の座標系から表現することで、
        // 回転後の画像は回転後の座標系を使いつづけることができる
        // [-0.5 0.5]を正規化し、[0.0 1.0]に戻す
        matrix.postTranslate(-0.5f, -0.5f);
        matrix.postRotate(-rotation);
        matrix.postTranslate(0.5f, 0.5f);
        // タテヨコの倍率を掛ける
        // 後から掛けているので回転後の座標系で判定される
        // 元画像のタテヨコが逆でもOK
        matrix.postScale(width, height);
        return matrix;
    }
}
