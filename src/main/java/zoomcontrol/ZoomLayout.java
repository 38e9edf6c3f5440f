package zoomcontrol;

import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import app.layout.AspectScaler;
import app.layout.CenteringCalculator;

import jp.co.welrirel.android.shmediaplayer.zoom.layout.MovieCropView;

/**
 * Sizes and centres the zoom player's movie view in its container at zoom 1, and shows the picture
 * through the crop view at that place. The frame is the given size minus the origin set by
 * setMargins. A zoom (MovieView.zoomTo) resizes the view beyond this place; reset puts it back.
 */
public class ZoomLayout {
    private LinearLayout container;
    private SurfaceView movieView;
    private MovieCropView cropView;
    private int width = 0;
    private int height = 0;
    private int leftOffset = 0;
    private int topOffset = 0;
    private int originX = 0;
    private int originY = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private boolean keepAspect = false;

    public ZoomLayout(LinearLayout container, SurfaceView movieView, MovieCropView cropView) {
        this.container = container;
        this.movieView = movieView;
        this.cropView = cropView;
    }

    private boolean place(AspectScaler aspectScaler, int frameWidth, int frameHeight) {
        width = aspectScaler.getEvenWidth();
        height = aspectScaler.getEvenHeight();
        CenteringCalculator centeringCalculator = new CenteringCalculator(frameWidth, frameHeight, width, height);
        centeringCalculator.centerView();
        leftOffset = centeringCalculator.getLeftOffset();
        topOffset = centeringCalculator.getTopOffset();
        reset();
        return true;
    }

    /** The whole picture inside the frame. */
    public boolean applyFit(int areaWidth, int areaHeight, int videoWidth, int videoHeight) {
        AspectScaler aspectScaler = new AspectScaler(areaWidth - originX, areaHeight - originY, videoWidth, videoHeight, keepAspect);
        aspectScaler.fitAspectRatio();
        return place(aspectScaler, areaWidth - originX, areaHeight - originY);
    }

    /** The frame filled by the picture. */
    public boolean applyFitMode(int areaWidth, int areaHeight, int videoWidth, int videoHeight) {
        AspectScaler aspectScaler = new AspectScaler(areaWidth - originX, areaHeight - originY, videoWidth, videoHeight, keepAspect);
        aspectScaler.fillAspectRatio();
        return place(aspectScaler, areaWidth - originX, areaHeight - originY);
    }

    /** Puts the view back at zoom 1: the fitted size, centred in the frame. */
    public void reset() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.leftMargin = leftOffset;
        lp.topMargin = topOffset;
        container.setGravity(Gravity.TOP | Gravity.LEFT);
        container.setPadding(paddingLeft, originY, paddingRight, 0);
        movieView.setLayoutParams(lp);
        if (cropView != null) {
            cropView.setWindow(paddingLeft + leftOffset, originY + topOffset, width, height);
        }
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public int getLeftOffset() {
        return leftOffset;
    }

    public int getTopOffset() {
        return topOffset;
    }

    /**
     * Same arguments as MovieViewLayout.setInsets: width and height are not used, and the values
     * take effect on the next fit.
     */
    public void setMargins(int originY, int paddingRight, int width, int paddingLeft, int originX, int height, boolean keepAspect) {
        this.originY = originY;
        this.paddingRight = paddingRight;
        this.paddingLeft = paddingLeft;
        this.originX = originX;
        this.keepAspect = keepAspect;
    }
}
