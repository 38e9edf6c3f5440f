/*
 * Banagher image info that can derive a still-camera preview region from a movie-camera frame. It
 * uses measured millimetre sizes and offsets, with one set for EIS off and one for EIS on.
 * convertArea accepts only two cases: the same type, which returns a copy, or a MOVIE_CAMERA
 * instance asked for STILL_CAMERA. For the second case, toStillPreviewFromMoviePreview runs three
 * steps in order. It removes the zoom shift relative to the 0.7 base, pads the frame out to 4:3,
 * and subtracts the measured still offset. Those steps unbox zoom scale, EIS state and movie size,
 * so the instance must come from the long constructor.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol.image;

import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;

/**
 * 入力画像のサイズと回転を情報を保有するクラスです (Banagher用)。<br>
 * <BR>
 * ImageInfo(API)のBanagher対応サブクラス
 * @see ImageInfo
 */
public class ImageInfoBanagher extends ImageInfo {
    private static final String TAG = ImageInfoBanagher.class.getSimpleName();

    /**
     * 按針用比率定義(EISオフ時)
     * <ul>
     * <li>動画プレビュー幅 27.94[mm]
     * <li>動画プレビュー高さ 20.96[mm]
     * <li>静止画プレビュー幅 18.31[mm]
     * <li>静止画プレビュー高さ 13.73[mm]
     * </ul>
     */

    /** 按針動画プレビュー幅[mm] */
    private static final float MOVIE_PREVIEW_WIDTH_EIS_OFF = 27.94f;

    /** 按針動画プレビュー高さ[mm] */
    private static final float MOVIE_PREVIEW_HEIGHT_EIS_OFF = 20.96f;

    /** 按針静止画プレビュー幅[mm] */
    private static final float STILL_PREVIEW_WIDTH_EIS_OFF = 18.31f;

    /** 按針静止画プレビュー高さ[mm] */
    private static final float STILL_PREVIEW_HEIGHT_EIS_OFF = 13.73f;

    /**
     * 按針動画-静止画比率(EISオフ時)
     * <p>
     * (幅)<br>
     * = (動画プレビュー幅)/(静止画プレビュー幅)<br>
     * = 27.94mm/18.31mm<br>
     * = 1.525942 <br>
     */
    private static final float MOVIE_STILL_PREVIEW_RATIO_EIS_OFF = 1.5259422f;

    /**
     * 按針の動画左端-静止画左端のずれ幅[mm](EISオフ時)
     * <p>
     * ・幅比率<br>
     * = (左側regionずれ)/(動画プレビュー幅) <br>
     * = (4.88)/(27.94)<br>
     * = 0.17466 <br>
     * ・高さ比率（EISオフ時） <br>
     * = (上側regionずれ)/(動画プレビュー高さ) <br>
     * = (3.68)/(20.96) <br>
     * = 0.17557 <br>
     */
    private static final float MOVIE_STILL_LEFT_DIFF_EIS_OFF = 4.88f;

    /** 按針の動画上端-静止画上端のずれ幅[mm] */
    private static final float MOVIE_STILL_TOP_DIFF_EIS_OFF = 3.68f;

    /**
     * 按針用比率定義(EISオン時)
     * <ul>
     * <li>動画プレビュー幅 27.94[mm]
     * <li>動画プレビュー高さ 20.96[mm]
     * <li>静止画プレビュー幅 22.90[mm]
     * <li>静止画プレビュー高さ 17.24[mm]
     * </ul>
     */

    /** 按針動画プレビュー幅[mm] */
    private static final float MOVIE_PREVIEW_WIDTH_EIS_ON = 27.94f;

    /** 按針動画プレビュー高さ[mm] */
    private static final float MOVIE_PREVIEW_HEIGHT_EIS_ON = 20.96f;

    /** 按針静止画プレビュー幅[mm] */
    private static final float STILL_PREVIEW_WIDTH_EIS_ON = 22.90f;

    /** 按針静止画プレビュー高さ[mm] */
    private static final float STILL_PREVIEW_HEIGHT_EIS_ON = 17.24f;

    /**
     * 按針動画-静止画比率(EISオン時)
     * <p>
     * (幅)<br>
     * = (動画プレビュー幅)/(静止画プレビュー幅)<br>
     * = 27.94mm/22.9mm<br>
     * = 1.22009 <br>
     */
    private static final float MOVIE_STILL_PREVIEW_RATIO_EIS_ON = 1.2200874f;

    /**
     * 按針動画-静止画左右のずれ(EISオン時)
     * <p>
     * ・幅比率<br>
     * = (左側regionずれ)/(動画プレビュー幅) <br>
     * = (2.53)/(27.94)<br>
     * = 0.09055 <br>
     * ・高さ比率（EISオン時） <br>
     * = (上側regionずれ)/(動画プレビュー高さ) <br>
     * = (1.95)/(20.96) <br>
     * = 0.09303 <br>
     */
    private static final float MOVIE_STILL_LEFT_DIFF_EIS_ON = 2.53f;

    /** 按針の動画上端-静止画上端のずれ幅[mm] */
    private static final float MOVIE_STILL_TOP_DIFF_EIS_ON = 1.95f;

    /**
     * 按針のRectオブジェクトを新規生成します
     * @param width 画像全体の幅
     * @param height 画像全体の高さ
     * @param rotation 回転角度
     * @param cameraType 静止画にするか動画用にするか
     */
    public ImageInfoBanagher(int width, int height, int rotation, CameraType cameraType) {
        // Movie fields stay null. On a MOVIE_CAMERA instance, getStillPreview then unboxes a null
        // EIS state and convertArea to STILL_CAMERA throws IllegalArgumentException.
        super(width, height, rotation, cameraType);
    }

    /**
     * 按針のRectオブジェクトを新規生成します(動画のときのみ使用)
     *
     * @param width 画像全体の幅
     * @param height 画像全体の高さ
     * @param rotation 回転角度
     * @param cameraType 静止画にするか動画用にするか
     * @param movieWidth 取得した動画の幅
     * @param movieHeight 取得した動画の高さ
     * @param zoomScale 取得した動画のzoomScale
     * @param eisOn 取得時のEISの状態(これはこのカメラが動画を取得するときのみ必要)
     */
    public ImageInfoBanagher(int width, int height, int rotation, CameraType cameraType
        , int movieWidth, int movieHeight, float zoomScale, boolean eisOn) {
        // Sets every movie field, which the movie-to-still conversions read.
        super(width, height, rotation, cameraType, movieWidth, movieHeight, zoomScale, eisOn);
    }

    /**
     * <p>
     * 生成したインスタンスを返す。
     */
    @Override
    public ImageInfoBanagher clone() {
        // The short constructor leaves the movie fields null. This copy unboxes them into
        // primitive parameters, so an instance without movie fields is copied with the short one.
        if (!hasMovieFields()) {
            return new ImageInfoBanagher(getWidth(), getHeight(), getRotation(), getCameraType());
        }
        return new ImageInfoBanagher(getWidth(), getHeight(), getRotation(), getCameraType()
            , getMovieWidth(), getMovieHeight(), getZoomScale(), getEisOn());
    }

    @Override
    public String toString() {
        // Prefixes the class tag so logs show which subclass produced the values.
        return TAG + " " + super.toString();
    }

    /**
     * 按針の動画プレビュー取得。<br>
     *
     * @return 動画プレビューのRect
     *
     * @throws IllegalStateException 不明なカメラタイプを検知
     */
    @Override
    public Rect getMoviePreview() {
        // Only a MOVIE_CAMERA instance has a movie preview: its own full rect. STILL_CAMERA and
        // OTHER throw, because no movie region is derived from a still frame here.
        switch (getCameraType()) {
        case STILL_CAMERA:
        case OTHER:
            //こちらに他タイプ問い合わせは不正
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        case MOVIE_CAMERA:
            return getRect();
        default:
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        }

    }

    /**
     * 按針の静止画プレビュー取得。<br>
     *
     * @return 静止画プレビューのRect
     *
     * @throws IllegalStateException 不明なカメラタイプ
     */
    @Override
    public Rect getStillPreview() {
        // A still instance returns its own rect. A movie instance derives the still region from
        // the movie frame, which needs every movie field.
        switch (getCameraType()) {
        case STILL_CAMERA:
            return getRect();
        case MOVIE_CAMERA:
            return getStillPreviewFromMoviePreview();
        case OTHER:
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        default:
            throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        }
    }

    /**
     * 按針の動画プレビューから、静止画プレビューの大きさを算出して返します。<br>
     *
     * @return Rect 静止画プレビューRect
     */
    private Rect getStillPreviewFromMoviePreview() {
        // Divides the 4:3 non-zoom movie frame by the measured movie/still ratio. For example, a
        // 1920×1080 preview at zoom 0.7 gives a 1920×1440 frame. With EIS off and a ratio of
        // 1.5259422, that becomes about 1258.2×943.7 before toRect.
        float eisMovieToStillRegionRatio = MOVIE_STILL_PREVIEW_RATIO_EIS_OFF;
        // EISオン時は比率を変える
        if (getEisOn()) {
            eisMovieToStillRegionRatio = MOVIE_STILL_PREVIEW_RATIO_EIS_ON;
        }

        return RectConverter.toRect(new RectF(0f, 0f
            , getMoviePreviewNonZoom43().width() / eisMovieToStillRegionRatio
            , getMoviePreviewNonZoom43().height() / eisMovieToStillRegionRatio));
    }

    /**
     * ズーム倍率が0.7倍のときのことを基準とした動画プレビューの大きさを計算する
     * @return 動画プレビューの大きさ
     */
    private RectF getMoviePreviewNonZoom() {
        // Enlarges this movie rect by the zoom coefficient. At zoom 0.8, 1920×1080 becomes about
        // 2374.9×1335.9.
        return new RectF(0f, 0f, getMoviePreview().width() * getZoomScaleCoefficient(),
                getMoviePreview().height() * getZoomScaleCoefficient());
    }

    /**
     * 4:3比率に合わせた、ズーム倍率が0.7倍のときのサイズを算出します。
     * @return 4:3比率に合わせた、動画プレビューの大きさ
     */
    private RectF getMoviePreviewNonZoom43() {
        // The movie width and height only choose the branch, and the sizes come from this movie
        // rect. A non-square movie keeps the width and sets the height to width·3/4, so 1920×1080
        // becomes 1920×1440. A square movie keeps the height and sets the width to height·4/3, so
        // 1080 becomes 1440×1080. A null movie width throws on unboxing.
        if (!getMovieWidth().equals(getMovieHeight())) {
            return new RectF(0f, 0f, getMoviePreview().width() * getZoomScaleCoefficient(),
                    getMoviePreview().width() * getZoomScaleCoefficient() * 3 / 4);
        } else {
            return new RectF(0f, 0f, getMoviePreview().height() * getZoomScaleCoefficient() * 4 / 3,
                    getMoviePreview().height() * getZoomScaleCoefficient());
        }
    }

    /**
     * ズーム補正なしの動画プレビュー座標を、4:3比率に合わせた動画プレビューの座標に変換します。
     *
     * @param movePreviewNonAdjust ズーム補正なしの動画プレビュー座標系での矩形
     * @return 4:3比率に合わせた動画プレビュー座標系での矩形
     */
    private RectF toMoviePreviewNonZoom43FromMoviePreviewNonZoom(RectF movePreviewNonAdjust) {
        // Moves the rect by half the padding that turns the non-zoom frame into 4:3. For a
        // non-square 1920×1080 frame, (1440 − 1080)/2 = 180 is added to top. For a square frame
        // the same amount is added to left instead.
        RectF moviePreviewNonZoom43 = new RectF();
        if (!getMovieWidth().equals(getMovieHeight())) {
            moviePreviewNonZoom43.left = movePreviewNonAdjust.left;
            moviePreviewNonZoom43.top = movePreviewNonAdjust.top +
                    (getMoviePreviewNonZoom().width() * 3 / 4 - getMoviePreviewNonZoom().height()) / 2;
        } else {
            moviePreviewNonZoom43.left = movePreviewNonAdjust.left +
                    (getMoviePreviewNonZoom().height() * 4 / 3 - getMoviePreviewNonZoom().width()) / 2;
            moviePreviewNonZoom43.top = movePreviewNonAdjust.top;
        }
        // Right and bottom are rebuilt from the new origin, so the rect keeps its size and only
        // moves.
        moviePreviewNonZoom43.right = moviePreviewNonZoom43.left + movePreviewNonAdjust.width();
        moviePreviewNonZoom43.bottom = moviePreviewNonZoom43.top + movePreviewNonAdjust.height();
        return moviePreviewNonZoom43;
    }

    /**
     * 動画プレビュー座標を、ズーム倍率0.7倍を基準とした動画プレビュー座標に変換する。
     * @param moviePreview43 動画プレビュー座標系での矩形
     * @return ズーム倍率0.7倍を基準とした動画プレビュー座標系での矩形
     */
    private RectF toMoviePreviewNonZoomFromMoviePreview(Rect moviePreview43) {
        RectF moviePreviewNonZoom = new RectF();
        // Shifts by preview size × (coefficient − 1)/2, which places the zoomed view at the centre
        // of the larger base frame. At zoom 0.8 on 1920×1080, the shift is about 227.4 right and
        // 127.9 down. At 0.7 the coefficient is 1 and there is no shift.
        moviePreviewNonZoom.left = moviePreview43.left + getMoviePreview().width() * (getZoomScaleCoefficient() - 1)/2;
        moviePreviewNonZoom.top = moviePreview43.top + getMoviePreview().height() * (getZoomScaleCoefficient() - 1)/2;
        // Keeps the input width and height, so only the origin changes.
        moviePreviewNonZoom.right = moviePreviewNonZoom.left + moviePreview43.width();
        moviePreviewNonZoom.bottom = moviePreviewNonZoom.top + moviePreview43.height();
        return moviePreviewNonZoom;
    }

    /**
     * 現在のズーム倍率から、動画プレビューの倍率が0.7倍(最少)だった場合基準とした係数を算出。
     * @return 係数
     */
    private float getZoomScaleCoefficient() {
        // These are exact float matches against 0.7f, 0.8f and 0.9f after unboxing the Float, so a
        // null zoom scale throws NullPointerException.
        if (getZoomScale() == 0.7f) {
            return 1.0f;
        }
        if (getZoomScale() == 0.8f) {
            return 1.23691f;
        }
        if (getZoomScale() == 0.9f) {
            return 1.42652f;
        }
        // Any other zoom value logs a warning and is treated like 0.7, with a coefficient of 1.
        AILog.w(TAG, "getZoomScaleCoefficient() is error. getZoomScale()=" + getZoomScale());

        return 1f;

    }

    /**
     * 4:3比率の動画プレビュー座標系から静止画プレビュー座標系に変換する
     * @param moviePreviewNonZoom43 4:3比率に合わせた動画プレビュー座標系での矩形
     * @return 静止画プレビュー座標系での矩形
     */
    private RectF toStillPreviewFromMoviePreviewNonZoom43(RectF moviePreviewNonZoom43) {
        // Each offset is the measured mm offset divided by the movie preview mm size, times the
        // pixel size of the 4:3 frame. With EIS off and a 1920×1440 frame, that is about 335.3 px
        // left and 252.8 px up.
        RectF stillPreviewRect = new RectF();
        // 按針静止画と動画プレビュー(base座標)のずれ量 = 動画プレビュー幅 x 比率
        float moviePreviewToStillLeftRatio = MOVIE_STILL_LEFT_DIFF_EIS_OFF
            / MOVIE_PREVIEW_WIDTH_EIS_OFF;
        float moviePreviewToStillTopRatio = MOVIE_STILL_TOP_DIFF_EIS_OFF
            / MOVIE_PREVIEW_HEIGHT_EIS_OFF;
        if (getEisOn()) {
            moviePreviewToStillLeftRatio = MOVIE_STILL_LEFT_DIFF_EIS_ON
                / MOVIE_PREVIEW_WIDTH_EIS_ON;
            moviePreviewToStillTopRatio = MOVIE_STILL_TOP_DIFF_EIS_ON
                / MOVIE_PREVIEW_HEIGHT_EIS_ON;
        }
        // (静止画プレビュー座標) = (動画プレビュー座標系-ずれ量)
        // (ずれ量)より、(静止画プレビュー座標) = (動画プレビュー座標系-動画プレビュー幅 x 比率)
        stillPreviewRect.left = moviePreviewNonZoom43.left
                - moviePreviewToStillLeftRatio * getMoviePreviewNonZoom43().width();
        stillPreviewRect.top = moviePreviewNonZoom43.top
                - moviePreviewToStillTopRatio * getMoviePreviewNonZoom43().height();
        // Keeps the rect's movie-pixel width and height, so only the origin moves.
        stillPreviewRect.right = stillPreviewRect.left + moviePreviewNonZoom43.width();
        stillPreviewRect.bottom = stillPreviewRect.top + moviePreviewNonZoom43.height();

        return stillPreviewRect;
    }

    /**
     * 動画プレビュー座標系から静止画プレビュー座標系に変換する
     * @param movePreviewNonAdjust 動画プレビュー座標系での矩形
     * @return 静止画プレビュー座標系に合わせて調整された座標系での矩形
     */
    private Rect toStillPreviewFromMoviePreview(Rect movePreviewNonAdjust) {
        // The steps run from the inside out: zoom shift first, then 4:3 padding, then the still
        // offset. Each step's offsets assume the frame that the previous step produced.
        return RectConverter.toRect(toStillPreviewFromMoviePreviewNonZoom43(
                toMoviePreviewNonZoom43FromMoviePreviewNonZoom(
                        toMoviePreviewNonZoomFromMoviePreview(movePreviewNonAdjust))));
    }

    @Override
    public Rect convertArea(Rect moviePreview43, CameraType cameraType) {
        // A copy is returned when the types match. The only conversion allowed is this
        // MOVIE_CAMERA instance to STILL_CAMERA, and it needs a non-null zoom and EIS state. Every
        // other pair throws IllegalArgumentException.
        Rect preview = null;
        if (cameraType == getCameraType()) {
            return new Rect(moviePreview43);
        } else if ((cameraType == CameraType.STILL_CAMERA)
                && (getCameraType() == CameraType.MOVIE_CAMERA)) {
            if ((getZoomScale() == null) || (getEisOn() == null)) {
                    throw new IllegalArgumentException(
                            "ImageInfo is not enough : " + this.toString());
                }
            // The conversion and the still preview are computed here only for the log message, and
            // the conversion runs again on the next line.
            AILog.v(TAG, "convertArea() rect=" + moviePreview43
                    + "@" + getMoviePreview() + " -> "
                    + toStillPreviewFromMoviePreview(moviePreview43)
                    + "@" + getStillPreviewFromMoviePreview());
            preview = toStillPreviewFromMoviePreview(moviePreview43);
        } else {
            throw new IllegalArgumentException(
                    "Unknown combination : cameraType=" + cameraType
                    + " preview.cameraType=" + getCameraType());
        }

        return preview;
    }
}
