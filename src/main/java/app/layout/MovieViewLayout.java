package app.layout;

import android.graphics.Point;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

/**
 * Sizes and positions the movie view inside its container; the frame is the given size minus the
 * origin set by setInsets.
 */
public class MovieViewLayout {
    private LinearLayout container;
    private MovieView movieView = null;
    private int width = 0;
    private int height = 0;
    private int marginTop = 0;
    private int marginLeft = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int originX = 0;
    private int originY = 0;
    private boolean keepAspect = false;

    private boolean firstLayout = false;

    public MovieViewLayout(LinearLayout linearLayout, SurfaceView surfaceView) {
        this.container = linearLayout;
        // The surface view must be a MovieView, or this cast throws.
        this.movieView = (MovieView) surfaceView;
    }

    private void applyLayout(int width, int height, int left, int top, Point scalePoint) {
        try {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.topMargin = top;
            lp.leftMargin = left;
            lp.rightMargin = left;
            lp.bottomMargin = top;

            // Update layout params of parent and self
            if (scalePoint != null) {
                container.setPivotX(scalePoint.x);
                container.setPivotY(scalePoint.y);
            }
            container.updateViewLayout(movieView, lp);
            container.setGravity(Gravity.TOP | Gravity.LEFT);
            // Top padding takes originY, matching the frame height reduction in the fit, fill and
            // scale methods.
            container.setPadding(paddingLeft, originY, paddingRight, 0);
            container.refreshDrawableState();

            if (scalePoint != null) {
                movieView.setPivotX(scalePoint.x);
                movieView.setPivotY(scalePoint.y);
            }
            movieView.refreshDrawableState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean updateBounds(int scaledWidth, int scaledHeight, int left, int top, Point scalePoint) {
        if (firstLayout) {
            // On the first layout, zero margins get a 1 pixel top margin
            if (marginTop == 0 && top == 0 && marginLeft == 0 && left == 0) {
                top += 1;
            }
            firstLayout = false;
        }

        // Update layout size
        width = scaledWidth;
        height = scaledHeight;
        marginLeft = left;
        // Fields hold the applied values, including that one pixel shift.
        marginTop = top;

        // Apply the new bounds to the view
        applyLayout(width, height, left, top, scalePoint);
        return true;
    }

    public boolean fitToScreen(int previousWidth, int previousHeight, int videoWidth, int videoHeight) {
        int frameWidth = (previousWidth - originX);
        int frameHeight = (previousHeight - originY);

        AspectScaler aspectScaler = new AspectScaler(frameWidth, frameHeight, videoWidth, videoHeight, keepAspect);
        aspectScaler.fitAspectRatio();

        CenteringCalculator centeringCalculator = new CenteringCalculator(frameWidth, frameHeight,
                aspectScaler.getEvenWidth(), aspectScaler.getEvenHeight());
        centeringCalculator.centerView();

        // A null scale point leaves both pivots as they were.
        return updateBounds(aspectScaler.getEvenWidth(), aspectScaler.getEvenHeight(), centeringCalculator.getLeftOffset(), centeringCalculator.getTopOffset(), null);
    }

    public boolean stretchToScreen(int previousWidth, int previousHeight, int videoWidth, int videoHeight) {
        int frameWidth = (previousWidth - originX);
        int frameHeight = (previousHeight - originY);

        AspectScaler aspectScaler = new AspectScaler(frameWidth, frameHeight, videoWidth, videoHeight, keepAspect);
        aspectScaler.fillAspectRatio();

        CenteringCalculator centeringCalculator = new CenteringCalculator(frameWidth, frameHeight,
                aspectScaler.getEvenWidth(), aspectScaler.getEvenHeight());
        centeringCalculator.centerView();

        return updateBounds(aspectScaler.getEvenWidth(), aspectScaler.getEvenHeight(), centeringCalculator.getLeftOffset(), centeringCalculator.getTopOffset(), null);
    }

    /**
     * Keeps the video size unchanged; an axis at least as large as the frame takes its margin from
     * scaleTopLeft, a smaller one is centered.
     */
    public boolean zoomTo(int previousWidth, int previousHeight, int videoWidth, int videoHeight, Point scaleTopLeft, Point scaleCenter) {
        int frameWidth = previousWidth - originX;
        int frameHeight = previousHeight - originY;

        AspectScaler aspectScaler = new AspectScaler(frameWidth, frameHeight, videoWidth, videoHeight, keepAspect);
        aspectScaler.resetAndShrink();

        CenteringCalculator centeringCalculator = new CenteringCalculator(frameWidth, frameHeight, videoWidth, videoHeight);
        centeringCalculator.centerView();

        int scaledTop;
        int scaledLeft;
        // Are width and height at least as large as the frame?
        if (videoWidth >= frameWidth) {
            scaledLeft = scaleTopLeft.x;
        } else {
            scaledLeft = centeringCalculator.getLeftOffset();
        }

        if (videoHeight >= frameHeight) {
            scaledTop = scaleTopLeft.y;
        } else {
            scaledTop = centeringCalculator.getTopOffset();
        }

        // scaleCenter becomes the pivot of both views; scaleTopLeft may be null only when both
        // axes are smaller than the frame.
        return updateBounds(videoWidth, videoHeight, scaledLeft, scaledTop, scaleCenter);
    }

    /**
     * Mark the next layout as the first one
     */
    public void resetZoom() {
        firstLayout = true;
    }

    /**
     * Get height of movie view
     * @return Movie view height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get left margin of movie view
     * @return Movie view left margin
     */
    public int getOffsetX() {
        return marginLeft;
    }

    /**
     * Get top margin of movie view
     * @return Movie view top margin
     */
    public int getOffsetY() {
        return marginTop;
    }

    /**
     * Get width of movie view
     * @return Movie view width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Configure layout
     * @param originY Y origin
     * @param paddingRight right padding of the container
     * @param width unused
     * @param paddingLeft left padding of the container
     * @param originX X origin
     * @param height unused
     * @param keepAspect true if keep aspect
     */
    public void setInsets(int originY, int paddingRight, int width, int paddingLeft, int originX, int height, boolean keepAspect) {
        // Width and height are ignored; new values take effect on the next fit, fill or scale
        // call.
        this.originY = originY;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.originX = originX;
        this.keepAspect = keepAspect;
    }
}
