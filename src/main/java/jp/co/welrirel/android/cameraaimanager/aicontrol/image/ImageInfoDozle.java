/*
 * Dozle image info that converts in the opposite direction: from a still-camera instance into
 * movie-preview coordinates. The movie frame is derived from the still rect. It is first scaled by
 * a measured movie/still ratio for EIS off or on to give a 4:3 frame, then trimmed to the movie
 * aspect, then divided by the zoom scale. convertArea runs the steps in reverse order, as three
 * chained helpers: add the measured still-to-movie offset, remove the 4:3 padding, and apply the
 * zoom centring. Unlike the Banagher class, the zoom scale is used directly rather than through a
 * lookup.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol.image;

import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;

/**
 * 入力画像のサイズと回転を情報を保有するクラスです (Dozle用)。<br>
 *
 */
public class ImageInfoDozle extends ImageInfo {
    private static final String TAG = ImageInfoDozle.class.getSimpleName();

    private static final float STILL_PREVIEW_WIDTH_EIS_OFF = 17.79f;	// dozle EISなし静止画プレビュー幅mm
    private static final float STILL_PREVIEW_HEIGHT_EIS_OFF = 13.34f;	// dozle EISなし静止画プレビュー高さmm
    private static final float MOVIE_STILL_PREVIEW_RATIO_EIS_OFF = 1.5705452f;	// dozle 計測値 MOVIE_WIDTH_EIS_OFF / STILL_PREVIEW_WIDTH_EIS_OFF
    private static final float MOVIE_STILL_LEFT_DIFF_EIS_OFF = 5.24f;	// EISなし 静止画-動画 左端のずれ幅mm
    private static final float MOVIE_STILL_TOP_DIFF_EIS_OFF = 3.72f;	// EISなし 静止画-動画 上端のずれ幅mm
    private static final float STILL_PREVIEW_WIDTH_EIS_ON = 22.19f;	// dozle静止画プレビュー幅mm(EISあり)
    private static final float STILL_PREVIEW_HEIGHT_EIS_ON = 16.64f;	// dozle静止画プレビュー高さmm(EISあり)
    private static final float MOVIE_STILL_PREVIEW_RATIO_EIS_ON = 1.2591257f;	//dozle計測値(EISあり)MOVIE_WIDTH_EIS_ON / STILL_PREVIEW_WIDTH_EIS_ON
    private static final float MOVIE_STILL_LEFT_DIFF_EIS_ON = 2.91f;	// EISあり 静止画-動画 左端のずれ幅mm
    private static final float MOVIE_STILL_TOP_DIFF_EIS_ON = 2.05f;	// EISあり 静止画-動画 上端のずれ幅mm
    // 動画プレビューサイズ幅mm(EISあり)
    private static final float MOVIE_PREVIEW_WIDTH_EIS_ON = 27.94f;
    // 動画プレビューサイズ高さmm(EISあり)
    private static final float MOVIE_PREVIEW_HEIGHT_EIS_ON = 20.96f;

    // 動画プレビューサイズ幅mm(EISなし)
    private static final float MOVIE_PREVIEW_WIDTH_EIS_OFF = 27.94f;
    // 動画プレビューサイズ高さmm(EISなし)
    private static final float MOVIE_PREVIEW_HEIGHT_EIS_OFF = 20.96f;
    /**
     * のRectオブジェクトを新規生成します
     * @param width 画像全体の幅
     * @param height 画像全体の高さ
     * @param rotation 回転角度
     * @param cameraType 静止画にするか動画用にするか
     */
    public ImageInfoDozle(int width, int height, int rotation, CameraType cameraType) {
        // Movie fields stay null. On a STILL_CAMERA instance, getMoviePreview then unboxes a null
        // EIS state and convertArea to MOVIE_CAMERA throws IllegalArgumentException.
        super(width, height, rotation, cameraType);
    }

   /**
    * 動画の情報を含めてRectオブジェクトを新規生成します
    * @param width 画像全体の幅
    * @param height 画像全体の高さ
    * @param rotation 回転角度
    * @param cameraType 静止画にするか動画用にするか
    * @param movieWidth 取得した動画の幅
    * @param movieHeight 取得した動画の高さ
    * @param zoomScale 取得した動画のzoomScale
    * @param eisOn 取得時のEISの状態
    */
   public ImageInfoDozle(int width, int height, int rotation, CameraType cameraType
       , int movieWidth, int movieHeight, float zoomScale, boolean eisOn) {
       super(width, height, rotation, cameraType, movieWidth, movieHeight, zoomScale, eisOn);
   }

   /**
    * <p>
    * 生成したインスタンスを返す。
    */
   @Override
   public ImageInfoDozle clone() {
       // Chooses the short constructor when the movie fields are null, because the long one would
       // unbox them.
       if (!hasMovieFields()) {
           return new ImageInfoDozle(getWidth(), getHeight(), getRotation(), getCameraType());
       }
       return new ImageInfoDozle(getWidth(), getHeight(), getRotation(), getCameraType()
           , getMovieWidth(), getMovieHeight(), getZoomScale(), getEisOn());
   }

   @Override
   public String toString() {
       // Prefixes the class tag so logs show which subclass produced the values.
       return TAG + " " + super.toString();
   }

   /**
    * 静止画プレビュー座標系の矩形を動画プレビュー座標系に変換する
    *
    * @return 生成したRect
    * @throws IllegalArgumentException
    *             同一タイプ、静止画から動画への変換以外を指定した場合
    */
	@Override
	public Rect convertArea(Rect rect, CameraType cameraType) {
	    Rect preview = null;
        // A copy is returned when the types match. The only conversion allowed is this
        // STILL_CAMERA instance to MOVIE_CAMERA, and it needs a non-null zoom and EIS state. Every
        // other pair throws IllegalArgumentException.
        if (cameraType == getCameraType()) {
            return new Rect(rect);
        } else if ((cameraType == CameraType.MOVIE_CAMERA)
                && (getCameraType() == CameraType.STILL_CAMERA)) {
            if ((getZoomScale() == null) || (getEisOn() == null)) {
                throw new IllegalArgumentException(
                        "ImageInfo is not enough : " + this.toString());
            }
            // The conversion and the movie preview are computed here only for the log message, and
            // the conversion runs again on the next line.
            AILog.v(TAG, "convertArea() rect=" + rect
                    + "@" + getStillPreview() + " -> "
                    + toMoviePreviewFromStillPreview(rect)
                    + "@" + getMoviePreviewFromStillPreview());
            preview = toMoviePreviewFromStillPreview(rect);
        } else {
            throw new IllegalArgumentException(
                    "Unknown combination : cameraType=" + cameraType
                    + " preview.cameraType=" + getCameraType());
        }
        return preview;
	}

    /**
     * <p>
     * Dozleの、静止画プレビューに合わせて座標調整された動画プレビューのRectを返します。
     * @return 動画プレビューRect
     */
    private Rect getMoviePreviewFromStillPreview() {
        // Example: a 4000×3000 still with EIS off gives a 6282.2×4711.6 frame. A 1920×1080 movie
        // trims that to 6282.2×3533.7. A zoom of 2.0 then halves it to about 3141.1×1766.9.
        return RectConverter.toRect(new RectF(0, 0, getMoviePreviewNonZoom().width()/getZoomScale(),
                getMoviePreviewNonZoom().height()/getZoomScale()));
    }

    /**
     * Dozleの動画プレビュー取得
     *
     * @return 動画プレビューRect
     *
     * @throws IllegalStateException 不明なカメラタイプを検知
     */
    @Override
    public Rect getMoviePreview() {
        // A still instance derives its movie preview, a movie instance returns its own rect, and
        // OTHER throws.
        switch (getCameraType()) {
        case STILL_CAMERA:
            return getMoviePreviewFromStillPreview();
        case MOVIE_CAMERA:
            return getRect();
        case OTHER:
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        default:
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        }
    }

    /**
     * Dozleの静止画プレビュー取得
     *
     * @return 静止画プレビューRect
     *
     * @throws IllegalStateException 不明なカメラタイプを検知
     */
    @Override
    public Rect getStillPreview() {
        // Only a STILL_CAMERA instance answers here. Every helper that reads the still size
        // therefore works only on still instances.
        switch (getCameraType()) {
        case STILL_CAMERA:
            // (静止画プレビューはそのまま返す(量子化とかはないのでRectの幅、高さで
            // カメラ静止画の大きさそのものとする)
            return getRect();
        case MOVIE_CAMERA:
        case OTHER:
            // 他タイプ問い合わせは不正
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        default:
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        }
    }

    /**
     * 動画プロファイルの幅高さより、動画プレビューサイズの幅高さ取得
     *
     * @return Rect 動画プレビュー座標
     */
    private RectF getMoviePreviewNonZoom() {
        // The float cast avoids integer division; 1920/1080 in int would be 1. A non-square movie
        // keeps the 4:3 width and sets the height to width / aspect. A square movie uses the 4:3
        // height for both sides.
        float movieWidthRate = (float) getMovieWidth() / getMovieHeight();
        if (!getMovieWidth().equals(getMovieHeight())) {
            return new RectF(0f, 0f, getMoviePreviewNonZoom43().width(),
                    getMoviePreviewNonZoom43().width() / movieWidthRate);
        } else {
            return new RectF(0f, 0f, getMoviePreviewNonZoom43().height(),
                    getMoviePreviewNonZoom43().height());
        }
    }

    private RectF getMoviePreviewNonZoom43() {
        // The still size is multiplied by the measured movie/still ratio. The EIS state is unboxed
        // to pick the ratio.
        float eisMovieToStillRegionRatio = MOVIE_STILL_PREVIEW_RATIO_EIS_OFF;

        // EISオン時は比率を変える
        if (getEisOn()) {
            eisMovieToStillRegionRatio = MOVIE_STILL_PREVIEW_RATIO_EIS_ON;
        }

        return new RectF(0f, 0f, getStillPreview().width()*eisMovieToStillRegionRatio,
                getStillPreview().height()*eisMovieToStillRegionRatio);
    }

    private RectF toMoviePreviewFromMoviePreviewNonZoom(RectF moviePreviewNonZoom) {
        RectF moviePreview = new RectF();
        // Shifts by the non-zoom size × (1 − 1/zoom)/2, which is half the gap between the full
        // frame and the zoomed view. In the example above, a width of 6282.2 at zoom 2.0 moves
        // left by about 1570.5. At zoom 1 there is no shift.
        moviePreview.left = moviePreviewNonZoom.left -
                getMoviePreviewNonZoom().width() * (1 - 1 / getZoomScale())/2;
        moviePreview.top = moviePreviewNonZoom.top -
                getMoviePreviewNonZoom().height() * (1 - 1 / getZoomScale())/2;
        // Keeps the input width and height, so only the origin moves.
        moviePreview.right = moviePreview.left + moviePreviewNonZoom.width();
        moviePreview.bottom = moviePreview.top + moviePreviewNonZoom.height();

        return moviePreview;
    }

    private RectF toMoviePreviewNonZoomFromMoviePreviewNonZoom43(RectF moviePreviewNonZoom43) {
        RectF moviePreviewNonZoom = new RectF();
        // For a non-square movie, top moves up by half the height trimmed off the 4:3 frame, for
        // example (4711.6 − 3533.7)/2 ≈ 588.9. For a square movie, left moves by half of (width −
        // height) of the 4:3 frame.
        float movieWidthRate = (float) getMovieWidth() / getMovieHeight();
        if (!getMovieWidth().equals(getMovieHeight())) {
            moviePreviewNonZoom.left = moviePreviewNonZoom43.left;
            moviePreviewNonZoom.top = moviePreviewNonZoom43.top -
                    (getMoviePreviewNonZoom43().height() -
                            getMoviePreviewNonZoom43().width() / movieWidthRate)/2;
        } else {
            moviePreviewNonZoom.left = moviePreviewNonZoom43.left -
                    (getMoviePreviewNonZoom43().width() - getMoviePreviewNonZoom43().height())/2;
            moviePreviewNonZoom.top = moviePreviewNonZoom43.top;
        }
        // Keeps the input width and height, so only the origin moves.
        moviePreviewNonZoom.right = moviePreviewNonZoom.left + moviePreviewNonZoom43.width();
        moviePreviewNonZoom.bottom = moviePreviewNonZoom.top + moviePreviewNonZoom43.height();

        return moviePreviewNonZoom;
    }

    private RectF toMoviePreviewNonZoom43FromStillPreview(Rect stillPreviewRect) {
        RectF moviePreviewRain = new RectF();
        // EISの係数
        float stillPreviewToMovieLeftRatio = MOVIE_STILL_LEFT_DIFF_EIS_OFF /
                STILL_PREVIEW_WIDTH_EIS_OFF;
        float stillPreviewToMovieTopRatio = MOVIE_STILL_TOP_DIFF_EIS_OFF /
                STILL_PREVIEW_HEIGHT_EIS_OFF;
        if (getEisOn()) {
            stillPreviewToMovieLeftRatio = MOVIE_STILL_LEFT_DIFF_EIS_ON /
                    STILL_PREVIEW_WIDTH_EIS_ON;
            stillPreviewToMovieTopRatio = MOVIE_STILL_TOP_DIFF_EIS_ON /
                    STILL_PREVIEW_HEIGHT_EIS_ON;
        }

        moviePreviewRain.left = stillPreviewRect.left +
                stillPreviewToMovieLeftRatio * getStillPreview().width();
        moviePreviewRain.top = stillPreviewRect.top +
                stillPreviewToMovieTopRatio * getStillPreview().height();
        // Keeps the input width and height, so only the origin moves.
        moviePreviewRain.right = moviePreviewRain.left + stillPreviewRect.width();
        moviePreviewRain.bottom = moviePreviewRain.top + stillPreviewRect.height();

        return moviePreviewRain;
    }

    private Rect toMoviePreviewFromStillPreview(Rect stillPreviewRect) {

        // The steps run from the inside out: still offset first, then 4:3-to-movie-aspect trim,
        // then zoom centring. The last step converts the float rect to an integer Rect.
        return RectConverter.toRect(toMoviePreviewFromMoviePreviewNonZoom(
                toMoviePreviewNonZoomFromMoviePreviewNonZoom43(
                        toMoviePreviewNonZoom43FromStillPreview(stillPreviewRect))));
    }

}
