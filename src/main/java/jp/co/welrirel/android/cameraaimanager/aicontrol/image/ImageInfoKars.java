/*
 * Maps rectangles found on a still-camera preview into the frame of the movie camera and reports
 * the size of either frame. convertArea is the entry point: for a still-to-movie request it chains
 * three steps. First it shifts the rect into a 4:3 frame scaled up from the still preview, then it
 * crops that frame to the movie aspect ratio, then it moves the origin to the corner of the zoom
 * crop. Every step reads the still preview from getRect() and the movie size, zoom scale and EIS
 * flag kept by ImageInfo, so zoom and EIS must be set before converting. Only the origin moves;
 * widths and heights pass through unchanged.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol.image;

import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;

/**
 * カメラ画像の情報(カメラ固有)を扱うクラス.
 *
 */
public class ImageInfoKars extends ImageInfo {
    /** 静止画プレビューのサイズ（EIS ON/OFF用） */
    private static final float STILL_PREVIEW_WIDTH_EIS_ON = 22.76F;
    /**
     * These still sizes are used only as divisors for the left and top diffs below, so only their
     * ratio to those diffs matters, not their unit.
     */
    private static final float STILL_PREVIEW_HEIGHT_EIS_ON = 17.07F;
    private static final float STILL_PREVIEW_WIDTH_EIS_OFF = 18.24F;
    private static final float STILL_PREVIEW_HEIGHT_EIS_OFF = 13.53F;

    /** ムービープレビューのサイズ（EIS ON/OFF用） */
    private static final float MOVIE_PREVIEW_WIDTH_EIS_ON = 27.94F;
    private static final float MOVIE_PREVIEW_HEIGHT_EIS_ON = 20.96F;
    private static final float MOVIE_PREVIEW_WIDTH_EIS_OFF = 27.94F;
    private static final float MOVIE_PREVIEW_HEIGHT_EIS_OFF = 20.96F;

    /** 静止画プレビューから動画フレーム(アスペクト比4:3）の画角を算出するためのデータ */
    private static final float MOVIE_STILL_PREVIEW_RATIO_EIS_ON = 1.2275922F;
    /**
     * The preview ratios equal the movie width over the still width (27.94 / 22.76 and 27.94 /
     * 18.24). The diffs give how far the still area starts inside the scaled 4:3 frame, in the
     * same units as the sizes.
     */
    private static final float MOVIE_STILL_LEFT_DIFF_EIS_ON = 2.7F;
    private static final float MOVIE_STILL_TOP_DIFF_EIS_ON = 1.9F;
    private static final float MOVIE_STILL_PREVIEW_RATIO_EIS_OFF = 1.5317982F;
    private static final float MOVIE_STILL_LEFT_DIFF_EIS_OFF = 4.99F;
    private static final float MOVIE_STILL_TOP_DIFF_EIS_OFF = 3.73F;

    private static final String TAG = ImageInfoKars.class.getSimpleName();

    /**
     * コンストラクタ
     * @param width カメラ画像の幅
     * @param height カメラ画像の高さ
     * @param orientation カメラ画像の向き
     * @param cameraType カメラ種別
     */
    public ImageInfoKars(int width, int height, int orientation, CameraType cameraType) {
        super(width, height, orientation, cameraType);
    }

    /**
     * コンストラクタ
     * @param width カメラ画像の幅
     * @param height カメラ画像の高さ
     * @param orientation カメラ画像の向き
     * @param cameraType カメラ種別
     * @param movieWidth ムービーカメラ画像の幅
     * @param movieHeight ムービーカメラ画像の高さ
     * @param zoomScale ズーム倍率
     * @param isEisOn 手ブレ補正が有効かどうか
     */
    public ImageInfoKars(int width, int height, int orientation, CameraType cameraType,
                         int movieWidth, int movieHeight, float zoomScale, boolean isEisOn) {
        super(width, height, orientation, cameraType, movieWidth, movieHeight, zoomScale, isEisOn);
    }

    /**
     * 静止画プレビュー画像フレームからムービー画像フレームの情報を算出します.
     * @return ムービー画像フレームの情報
     */
    private Rect getMoviePreviewFromStillPreview() {
        RectF moviePreviewOriginal = getMoviePreviewNonZoom();

        float zoomScale = getZoomScale(); // ズーム倍率

        // Zoom shrinks the visible area around its centre, but the result keeps origin 0,0; for
        // example zoom 2 on a 785.66 x 441.93 frame gives 392.83 x 220.96, and zoom 1 leaves it
        // unchanged.
        RectF matZoomEffect = new RectF(
                0, 0,
                moviePreviewOriginal.width() / zoomScale,
                moviePreviewOriginal.height() / zoomScale);

        return RectConverter.toRect(matZoomEffect);
    }

    /**
     * ズームを考慮しないムービー画像フレームの情報を算出します.
     * @return ムービー画像フレームの情報
     */
    private RectF getMoviePreviewNonZoom() {
        // 元画像の横縦比
        float ratio = (float) getMovieWidth() / (float) getMovieHeight();

        // 元画像のサイズを取得
        if (!getMovieWidth().equals(getMovieHeight())) {
            // For a wide or tall movie the 4:3 width is kept and the height follows the movie
            // ratio; for example 1920x1080 on a 785.66-wide frame gives 441.93.
            RectF moviePreviewOriginal = getMoviePreviewNonZoom43();

            // 幅と高さが異なる場合は幅を基準にする
            return new RectF(0, 0, moviePreviewOriginal.width(), moviePreviewOriginal.width() / ratio);
        } else {
            // For a square movie the side is the 4:3 frame height, for example 589.24 x 589.24.
            RectF moviePreviewOriginal = getMoviePreviewNonZoom43();

            // 正方形の場合は高さを基準にする
            return new RectF(0, 0, moviePreviewOriginal.height(), moviePreviewOriginal.height());
        }
    }

    /**
     * 静止画プレビュー画像フレームから、ズームを考慮しないムービー画像(4:3)フレームの情報を算出します.
     * @return ムービー画像(4:3)フレームの情報
     */
    private RectF getMoviePreviewNonZoom43() {
        float moviePreviewRatio;

        // For example, with EIS on a 640x480 still preview scales to 785.66 x 589.24.
        if (getEisOn()) {
            moviePreviewRatio = MOVIE_STILL_PREVIEW_RATIO_EIS_ON;
        } else {
            moviePreviewRatio = MOVIE_STILL_PREVIEW_RATIO_EIS_OFF;
        }
        return new RectF(0, 0, getStillPreview().width() * moviePreviewRatio, getStillPreview().height() * moviePreviewRatio);
    }
    /**
     * ズームを考慮しないムービー画像座標系から、ズームを考慮したムービー画像座標系に座標を変換します.
     * @param rectStill ズームを考慮しないムービー画像座標系の座標
     * @return ズームを考慮したムービー画像座標系の座標
     */
    private RectF toMoviePreviewFromMoviePreviewNonZoom(RectF rectStill) {
        // Shifts the origin by half of what the zoom crops from each side. With width 785.66 and
        // zoom 2 the shift is 785.66 x 0.5 / 2 = 196.42, so left 175.92 becomes -20.50; zoom 1
        // gives no shift.
        RectF rectMoviePreviewNonZoom43 = new RectF();
        // ズームで切り取られる周囲の幅の半分だけ位置をずらす
        rectMoviePreviewNonZoom43.left = rectStill.left -
                getMoviePreviewNonZoom().width() * (1.0f - 1.0f / getZoomScale()) / 2;
        rectMoviePreviewNonZoom43.top = rectStill.top -
                getMoviePreviewNonZoom().height() * (1.0f - 1.0f / getZoomScale()) / 2;
        // Width and height are kept, so the result stays in unzoomed pixel scale and can be
        // negative or reach past the zoomed frame when the rect lies outside the crop.
        rectMoviePreviewNonZoom43.right = rectMoviePreviewNonZoom43.left + rectStill.width();
        rectMoviePreviewNonZoom43.bottom = rectMoviePreviewNonZoom43.top + rectStill.height();

        return rectMoviePreviewNonZoom43;
    }

    /**
     * 静止画画像用に最適化された画像から動画画像フレームの領域に変換します.
     * @param rect 静止画画像
     * @return 動画の画角の領域
     */
    private Rect toMoviePreviewFromStillPreview(Rect rect) {
        // Applied innermost first: still preview, then 4:3 frame, then the movie aspect ratio,
        // then the zoom crop.
        return RectConverter.toRect(
                toMoviePreviewFromMoviePreviewNonZoom(
                        toMoviePreviewNonZoomFromMoviePreviewNonZoom43(
                                toMoviePreviewNonZoom43FromStillPreview(rect))));
    }

    /**
     * 静止画画像フレーム座標系からプレビュー画像(4:3)座標系に座標を変換します.
     * @param rectForStill 静止画画像フレーム座標系
     * @return プレビュー画像(4:3)座標系の座標
     */
    private RectF toMoviePreviewNonZoom43FromStillPreview(Rect rectForStill) {
        // The EIS-on fractions are the default and are replaced just below when EIS is off.
        RectF rectMoviePreviewNonZoom43 = new RectF();
        // EIS ON用
        float leftDiffRatio = MOVIE_STILL_LEFT_DIFF_EIS_ON / STILL_PREVIEW_WIDTH_EIS_ON;
        float topDiffRatio = MOVIE_STILL_TOP_DIFF_EIS_ON / STILL_PREVIEW_HEIGHT_EIS_ON;

        if (!getEisOn()) {
            // EIS OFF用
            leftDiffRatio = MOVIE_STILL_LEFT_DIFF_EIS_OFF / STILL_PREVIEW_WIDTH_EIS_OFF;
            topDiffRatio = MOVIE_STILL_TOP_DIFF_EIS_OFF / STILL_PREVIEW_HEIGHT_EIS_OFF;
        }
        // 静止画プレビュー画像フレームのサイズからプレビュー画像(4:3)フレームのどの位置に来るかを算出
        rectMoviePreviewNonZoom43.left =
                rectForStill.left + leftDiffRatio * getStillPreview().width();
        // For example, with EIS on and a 640x480 still preview, 2.7 / 22.76 x 640 = 75.92 moves
        // left 100 to 175.92, and 1.9 / 17.07 x 480 = 53.43 moves top 50 to 103.43.
        rectMoviePreviewNonZoom43.top =
                rectForStill.top + topDiffRatio * getStillPreview().height();
        // The size is copied from the integer input rect.
        rectMoviePreviewNonZoom43.right = rectMoviePreviewNonZoom43.left + rectForStill.width();
        rectMoviePreviewNonZoom43.bottom = rectMoviePreviewNonZoom43.top + rectForStill.height();

        return rectMoviePreviewNonZoom43;
    }

    /**
     * プレビュー画像(4:3)座標系から、ズームを考慮しないムービー画像座標系に座標を変換します.
     * @param rectMoviePreviewNonZoom43 プレビュー画像(4:3)座標系
     * @return ズームを考慮しないムービー画像座標系の座標
     */
    private RectF toMoviePreviewNonZoomFromMoviePreviewNonZoom43(RectF rectMoviePreviewNonZoom43) {
        RectF rectMoviePreviewNonZoom = new RectF();
        // 元画像の横縦比
        float ratio = (float) getMovieWidth() / (float) getMovieHeight();

        // 座標系変換
        if (!getMovieWidth().equals(getMovieHeight())) {
            // 幅と高さが異なる場合は上下方向にずらす
            rectMoviePreviewNonZoom.left = rectMoviePreviewNonZoom43.left;
            // Moves up by half of the height that the movie aspect cuts from the 4:3 frame; for
            // 1920x1080 this is (589.24 - 441.93) / 2 = 73.66, so top 103.43 becomes 29.77 and
            // left is unchanged.
            rectMoviePreviewNonZoom.top =
                    rectMoviePreviewNonZoom43.top -
                            (getMoviePreviewNonZoom43().height() -
                                    getMoviePreviewNonZoom43().width() / ratio) / 2;
        } else {
            // 正方形の場合は左右方向にずらす
            rectMoviePreviewNonZoom.left = rectMoviePreviewNonZoom43.left -
                    (getMoviePreviewNonZoom43().width() - getMoviePreviewNonZoom43().height()) / 2;
            // The left moves by half of the width cut off, for example (785.66 - 589.24) / 2 =
            // 98.21, which matches the square frame from getMoviePreviewNonZoom.
            rectMoviePreviewNonZoom.top = rectMoviePreviewNonZoom43.top;
        }
        rectMoviePreviewNonZoom.right = rectMoviePreviewNonZoom.left + rectMoviePreviewNonZoom43.width();
        rectMoviePreviewNonZoom.bottom = rectMoviePreviewNonZoom.top + rectMoviePreviewNonZoom43.height();

        return rectMoviePreviewNonZoom;
    }

    /**
     * 自身のインスタンスと同じ条件のインスタンスを生成します.
     * @return インスタンス
     */
    @Override
    public ImageInfoKars clone() {
        // All eight values are passed on, so a clone can still convert from still to movie. An
        // instance without movie fields is copied with the short constructor.
        if (!hasMovieFields()) {
            return new ImageInfoKars(getWidth(), getHeight(), getRotation(), getCameraType());
        }
        return new ImageInfoKars(getWidth(), getHeight(), getRotation(), getCameraType(),
                        getMovieWidth(), getMovieHeight(),
                        getZoomScale(), getEisOn());
    }

    /**
     * 静止画プレビューからムービー画像フレームの領域に変換します.
     * @param rect 静止画プレビューの領域
     * @param cameraType カメラ種別
     * @return ムービー画像フレームの領域
     */
    @Override
    public Rect convertArea(Rect rect, CameraType cameraType) {
        // The input is copied, so the caller can change the result without touching the input.
        if (cameraType == getCameraType()) {
            // プレビューと同じカメラ種別なら変換なし
            return new Rect(rect);
        }

        // Only the still-to-movie direction is supported; movie to still reaches the throw at the
        // end.
        if (cameraType == CameraType.MOVIE_CAMERA &&
                getCameraType() == CameraType.STILL_CAMERA) {
            // 静止画プレビューからムービー画像へ変換する場合
            if ((getZoomScale() == null) || (getEisOn() == null)) {
                // Without zoom or EIS the offsets and crop cannot be computed, so the message
                // includes toString() to show which values are unset.
                throw new IllegalArgumentException("ImageInfo is not enough : " + toString());
            }
            // The log line runs the conversion and the frame computation once more only to print
            // them.
            AILog.v(TAG, "convertArea() rect=" + rect + "@" + getStillPreview() +
                    " -> " + toMoviePreviewFromStillPreview(rect) + "@" + getMoviePreviewFromStillPreview());

            return toMoviePreviewFromStillPreview(rect);
        }

        throw new IllegalArgumentException("Unknown combination : cameraType=" + cameraType + " preview.cameraType=" + getCameraType());
    }

    /**
     * ムービー画像フレームの情報を取得します.
     * @return ムービー画像フレームの情報
     */
    @Override
    public Rect getMoviePreview() {
        // A movie-camera instance returns its own rect; a still-camera instance returns the
        // derived zoomed movie size at origin 0,0.
        switch (getCameraType()) {
            case MOVIE_CAMERA:
                return getRect();
            case STILL_CAMERA:
                return getMoviePreviewFromStillPreview();
            default:
                throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        }
    }

    /**
     * 静止画プレビューの情報を取得します.
     * @return 静止画プレビューの情報
     */
    @Override
    public Rect getStillPreview() {
        switch (getCameraType()) {
            case MOVIE_CAMERA:
                // A movie-camera instance has no still frame, so the still-based helpers only work
                // on STILL_CAMERA instances, which is the only case where convertArea reaches
                // them.
                throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
            case STILL_CAMERA:
                return getRect();
            default:
                throw new IllegalStateException("Unknown cameraType : type=" + getCameraType());
        }
    }

    /**
     * 自インスタンスの情報を文字列表現します.
     * @return 文字列表現
     */
    @Override
    public String toString() {
        // The class name prefix shows the subclass in the messages thrown by convertArea.
        return TAG + " " + super.toString();
    }
}
