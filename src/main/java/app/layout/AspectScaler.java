/*
 * Scales a video size to a screen rectangle: a mode method writes resultWidth and resultHeight,
 * and getEvenWidth and getEvenHeight then read that result, snapped and rounded up to even.
 * fitAspectRatio and fillAspectRatio also replace the video size with their result, so later calls
 * on the same instance start from it.
 */
package app.layout;

import jp.co.welrirel.android.shmediaplayer.SHApplication;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;

public class AspectScaler {
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private int resultWidth = 0;
    private int resultHeight = 0;
    private boolean keepAspect;

    public AspectScaler(int screenWidth, int screenHeight, int videoWidth, int videoHeight, boolean keep) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.keepAspect = keep;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * Integer division in the mode methods truncates, so a result one pixel short of the screen is
     * snapped to it, e.g. 799 with screenHeight 800 becomes 800.
     */
    private int adjustHeight() {
        return resultHeight + 1 == screenHeight ? screenHeight : resultHeight;
    }

    private int adjustWidth() {
        return resultWidth + 1 == screenWidth ? screenWidth : resultWidth;
    }

    /**
     * Shrink to fit screen
     */
    public void shrinkToScreen() {
        // When isExAreaEnabled is true and isFullScreenMode is false, the video is enlarged
        // through expandToScreen instead of shrunk.
        if (SHApplication.getInstance().isExAreaEnabled() && !isFullScreenMode()) {
            expandToScreen();
            return;
        }

        resultWidth = videoWidth;
        resultHeight = videoHeight;
        // Width is clamped first and height is then clamped on the reduced size, so both limits
        // hold, e.g. 1920x1080 into 1280x800 gives 1280x720 and the height step is skipped.
        if (resultWidth > screenWidth) {
            resultWidth = screenWidth;
            resultHeight = resultHeight * screenWidth / videoWidth;
        }

        if (resultHeight > screenHeight) {
            resultWidth = resultWidth * screenHeight / resultHeight;
            resultHeight = screenHeight;
        }
    }

    /**
     * Expand to fit screen
     */
    public void expandToScreen() {
        resultWidth = videoWidth;
        resultHeight = videoHeight;

        // Later checks override earlier ones: 640x360 into 1280x800 ends at 1422x800 with the
        // width overflowing, while into 800x1280 the last check gives 800x450.
        if (resultWidth < screenWidth) {
            resultWidth = videoWidth * screenHeight / videoHeight;
            resultHeight = screenHeight;
        }

        if (resultHeight < screenHeight) {
            resultWidth = screenWidth;
            resultHeight = videoHeight * screenWidth / videoWidth;
        }

        if (videoWidth > videoHeight && screenWidth > screenHeight) {
            resultWidth = videoWidth * screenHeight / videoHeight;
            resultHeight = screenHeight;
        }

        if (videoWidth >= videoHeight && screenHeight > screenWidth) {
            resultWidth = screenWidth;
            resultHeight = videoHeight * screenWidth / videoWidth;
        }
    }

    /**
     * Reset then shrink
     */
    public void resetAndShrink() {
        // The result starts equal to the video size before shrinkToScreen clamps it.
        videoWidth = this.resultWidth = this.videoWidth;
        videoHeight = this.resultHeight = this.videoHeight;
        shrinkToScreen();
    }

    /**
     * Fit aspect ratio
     */
    public void fitAspectRatio() {
        resultWidth = videoWidth;
        resultHeight = videoHeight;
        // Each value is the fraction of that screen side the video leaves uncovered, and the side
        // with more slack is scaled to the screen, e.g. 640x360 in 1280x800 gives 0.5 and 0.55, so
        // 1280x720.
        double widthDiff = ((double) screenWidth - (double) videoWidth) / (double) screenWidth;
        double heightDiff = ((double) screenHeight - (double) videoHeight) / (double) screenHeight;

        if (widthDiff == heightDiff) {
            resultWidth = screenWidth;
            resultHeight = videoHeight * screenWidth / videoWidth;
        } else if (widthDiff > heightDiff) {
            resultWidth = videoWidth * screenHeight / videoHeight;
            resultHeight = screenHeight;
        } else if (heightDiff > widthDiff) {
            resultWidth = screenWidth;
            resultHeight = videoHeight * screenWidth / videoWidth;
        }
        // The result becomes the new video size, which shrinkToScreen then clamps to the screen.
        videoWidth = resultWidth;
        videoHeight = resultHeight;
        shrinkToScreen();
    }

    /**
     * Fill aspect ratio
     */
    public void fillAspectRatio() {
        resultWidth = videoWidth;
        resultHeight = videoHeight;
        double widthDiff = ((double) screenWidth - (double) videoWidth) / (double) screenWidth;
        double heightDiff = ((double) screenHeight - (double) videoHeight) / (double) screenHeight;

        // This is the opposite choice to fitAspectRatio, so 640x360 in 1280x800 becomes 1422x800;
        // no shrink follows, so the result can exceed the screen.
        if (widthDiff == heightDiff || widthDiff > heightDiff) {
            resultWidth = screenWidth;
            resultHeight = videoHeight * screenWidth / videoWidth;
        } else if (heightDiff > widthDiff) {
            resultWidth = videoWidth * screenHeight / videoHeight;
            resultHeight = screenHeight;
        }
        videoWidth = resultWidth;
        videoHeight = resultHeight;
    }

    /**
     * Get even height
     * @return Even height
     */
    public int getEvenHeight() {
        // The adjusted value is stored back, so repeated calls return the same even number; with
        // screenHeight 801, a result of 800 snaps to 801 and then rounds to 802.
        resultHeight = adjustHeight();
        if (resultHeight % 2 != 0) {
            resultHeight += 1;
        }
        return resultHeight;
    }

    /**
     * Get even width
     * @return Even width
     */
    public int getEvenWidth() {
        resultWidth = adjustWidth();
        if (resultWidth % 2 != 0) {
            resultWidth += 1;
        }
        return resultWidth;
    }

    protected boolean isFullScreenMode() {
        return SHMediaMoviePlayerActivity.inMultiWindowMode;
    }
}
