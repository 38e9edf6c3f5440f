/*
 * Base for image inferrers. It holds the chosen resize mode and two sizes: orgInputSize, the size
 * of the frames the caller supplies, and inputSize, the model input size that subclasses set.
 */
package jp.co.welrirel.android.nnmodule;

import android.util.Size;

public abstract class NNMImage extends NNInferrer {
    public enum ResizeMode {
        RM_STRETCH,
        RM_CROP_INNER,
        RM_PAD_OUTER,
        RM_PAD_OUTER2,
        RM_STRETCH_HQ,
        RM_STRETCH_B4,
        RM_STRETCH_B5,
        RM_STRETCH_B5OV,
        RM_THROUGH
    }
    protected ResizeMode resizeMode = ResizeMode.RM_STRETCH;
    protected Size orgInputSize;
    protected Size inputSize;

    public Size getInputSize() {
        return inputSize;
    }

    public ResizeMode getResizeMode() {
        return resizeMode;
    }

    public void setOrgInputSize(Size orgInputSize) {
        this.orgInputSize = orgInputSize;
    }
}
