/*
 * Holds one camera frame (a YUV_420_888 Image) or one ARGB_8888 Bitmap and hands it to
 * neural-network code as resized pixel arrays or bitmaps, through a cache of resizers. Callers get
 * an index from getResizerIndex, push each new frame with feedInput, then read getResizedIntArray,
 * getBmpList or getInputARGBBmp with that index. Image frames are only copied on feed. The native
 * YUV-to-ARGB conversion into the shared inputARGB array runs on the first read, and bARGBReady
 * records whether it has run. Each feed resets every resizer, and release frees them all.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class PreprocessManager {
    private static final String TAG = "PreprocessManager";

    static {
        // Loads the native library that provides convertYUV420ToARGB8888; it runs once, when the
        // class is initialised.
        System.loadLibrary("nnm");
    }

    // Both
    private Size inputSize;
    /**
     * Lookup keys from getResizerString, kept index-aligned with resizerImplList so that a key's
     * position is the resizer index handed to callers.
     */
    private List<String> resizerStrList = new ArrayList<>();
    /**
     * Resizers in creation order; feedInput(Bitmap) may swap entries in place, but positions do
     * not shift until release clears both lists.
     */
    private List<ImageResizerBase> resizerImplList = new ArrayList<>();

    // YUV420 mode
    private YUV420Buffer yuv420Buffer;

    // both
    private int[] inputARGB;
    /**
     * True when inputARGB holds the current frame; false means the next read must convert from
     * yuv420Buffer first.
     */
    private boolean bARGBReady;

    /**
     * Image mode: a wrong format is only logged here, and this frame's size fixes inputSize, so
     * later Image frames of another size are rejected by feedInput.
     */
    public PreprocessManager(Image im) {
        if (im.getFormat() != ImageFormat.YUV_420_888) {
            Logger.e(TAG, "Unexpected ImageFormat");
        }

        inputSize = new Size(im.getWidth(), im.getHeight());

        // Allocates YUV plane copies sized from this frame; the pixels themselves are not copied
        // until feedInput.
        yuv420Buffer = new YUV420Buffer(im);
        initCommon();
    }

    /**
     * Bitmap mode: no YUV buffer is made, so reads return null until feedInput(Bitmap) has filled
     * inputARGB, because prepareRGB fails.
     */
    public PreprocessManager(Bitmap bmp) {
        inputSize = new Size(bmp.getWidth(), bmp.getHeight());
        initCommon();
    }

    private void initCommon() {
        // One int per pixel, e.g. 640x480 gives 307200 entries.
        inputARGB = new int[inputSize.getWidth() * inputSize.getHeight()];
        bARGBReady = false;
    }

    /**
     * Copies a new camera frame. It fails without changing state on a wrong format, on a size
     * different from inputSize, or on a manager built from a Bitmap.
     */
    public boolean feedInput(Image im) {
        if (im.getFormat() != ImageFormat.YUV_420_888) {
            Logger.e(TAG, "Unexpected ImageFormat");
            return false;
        }

        if (im.getWidth() != inputSize.getWidth()
                || im.getHeight() != inputSize.getHeight()) {
            Logger.e(TAG, "Unexpected size");
            return false;
        }

        if (yuv420Buffer == null) {
            Logger.e(TAG, "Not in YUV420 mode");
            return false;
        }

        yuv420Buffer.update(im);

        // mark as not ready as converting YUV420 to ARGB8888 is in lazy evaluation
        bARGBReady = false;

        // Cached resizer output belongs to the previous frame, so every resizer is reset.
        feedInputCommon();

        return true;
    }

    private void feedInputCommon() {
        // clear cache
        for (ImageResizerBase resizerImpl: resizerImplList) {
            resizerImpl.reset();
        }
    }

    /**
     * Fills inputARGB from the copied YUV planes and marks it ready; in Bitmap mode there is no
     * YUV buffer, so it returns false and the readers return null.
     */
    private boolean prepareRGB() {
        if (yuv420Buffer == null) {
            Logger.e(TAG, "YUV buffer not available");
            return false;
        }

        // The strides come from the Image planes, so padded rows and interleaved chroma are read
        // correctly; the last argument is passed as false.
        convertYUV420ToARGB8888(
                yuv420Buffer.Y,
                yuv420Buffer.U,
                yuv420Buffer.V,
                inputARGB,
                yuv420Buffer.width,
                yuv420Buffer.height,
                yuv420Buffer.rowStrideY,
                yuv420Buffer.rowStrideUV,
                yuv420Buffer.pxStrideUV,
                false);

        bARGBReady = true;

        return true;
    }

    private static native void convertYUV420ToARGB8888(
            byte[] yData,
            byte[] uData,
            byte[] vData,
            int[] output,
            int width,
            int height,
            int yRowStride,
            int uvRowStride,
            int uvPixelStride,
            boolean hwc);

    /**
     * Only ARGB_8888 is accepted. When the size differs from inputSize, inputARGB is reallocated
     * and every cached resizer is rebuilt for the new size with its old rotation and mode, keeping
     * its key and index.
     */
    public boolean feedInput(Bitmap bmp) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            Logger.e(TAG, "Unexpected bitmap config");
            return false;
        }

        if (bmp.getWidth() != inputSize.getWidth() || bmp.getHeight() != inputSize.getHeight()) {
            // input size changed: recreate the resizers for the new input size
            inputSize = new Size(bmp.getWidth(), bmp.getHeight());
            initCommon();

            for (int i = 0; i < resizerImplList.size(); i++) {
                ImageResizerBase resizerImab = resizerImplList.get(i);
                ImageResizerBase resizerImpl = null;
                if (resizerImab instanceof ImageResizerB4) {
                    // The new B4 resizer gets half of the old one's bmpOutput width and height as
                    // its target size.
                    Size sz = new Size(((ImageResizerB4) resizerImab).bmpOutput.getWidth() / 2, ((ImageResizerB4) resizerImab).bmpOutput.getHeight() / 2);
                    resizerImpl = new ImageResizerB4(inputSize, sz, resizerImab.rotation, resizerImab.resizeMode);
                } else if (resizerImab instanceof ImageResizerCanvas) {
                    Size nnSize = ((ImageResizerCanvas) resizerImab).getNnSize();
                    if (resizerImab.resizeMode == NNMImage.ResizeMode.RM_THROUGH) {
                        // Through mode sizes the canvas from the input itself, so it is recomputed
                        // from the new inputSize; e.g. rotation 270 rounds to 3, which is odd, so
                        // width and height swap.
                        if (Math.round(resizerImab.rotation / 90f) % 2 == 1) {
                            // rotated by an odd multiple of 90 degrees: width and height swapped
                            resizerImpl = new ImageResizerCanvas(inputSize, new Size(inputSize.getHeight(), inputSize.getWidth()), nnSize, resizerImab.rotation, resizerImab.resizeMode);
                        } else {
                            // width and height unchanged
                            resizerImpl = new ImageResizerCanvas(inputSize, inputSize, nnSize, resizerImab.rotation, resizerImab.resizeMode);
                        }
                    } else {
                        // make same size as before
                        Size sz = new Size(((ImageResizerCanvas) resizerImab).bmpOutput.getWidth(), ((ImageResizerCanvas) resizerImab).bmpOutput.getHeight());
                        // The other canvas modes keep the old bmpOutput size as their target.
                        resizerImpl = new ImageResizerCanvas(inputSize, sz, resizerImab.rotation, resizerImab.resizeMode);
                    }
                } else if (resizerImab instanceof ImageResizerStretchHQ) {
                    Size sz = new Size(((ImageResizerStretchHQ) resizerImab).getDstW(), ((ImageResizerStretchHQ) resizerImab).getDstH());
                    resizerImpl = new ImageResizerStretchHQ(inputSize, sz, resizerImab.rotation, resizerImab.resizeMode);
                } else if (resizerImab instanceof ImageResizerB5) {
                    // As with B4, B5 is given half of the old bmpOutput dimensions.
                    Size sz = new Size(((ImageResizerB5) resizerImab).bmpOutput.getWidth() / 2, ((ImageResizerB5) resizerImab).bmpOutput.getHeight() / 2);
                    resizerImpl = new ImageResizerB5(inputSize, sz, resizerImab.rotation, resizerImab.resizeMode);
                } else if (resizerImab instanceof ImageResizerB5Overlap) {
                    // B5Overlap keeps its previous mDefaultSize as the target.
                    Size sz = new Size(((ImageResizerB5Overlap) resizerImab).mDefaultSize.getWidth(), ((ImageResizerB5Overlap) resizerImab).mDefaultSize.getHeight());
                    resizerImpl = new ImageResizerB5Overlap(inputSize, sz, resizerImab.rotation, resizerImab.resizeMode);
                } else {
                    // An unrecognised resizer type makes the call return false before any pixels
                    // are copied.
                    Logger.e(TAG, "Unknown instance class");
                    return false;

                }
                // The new resizer takes the old slot, so indices held by callers stay valid; only
                // then is the old one released.
                resizerImplList.set(i, resizerImpl);
                resizerImab.release();
            }
        }

        // Copies the pixels with a stride equal to the width, so inputARGB is ready without any
        // conversion.
        bmp.getPixels(inputARGB, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        bARGBReady = true;

        feedInputCommon();

        return true;
    }

    /**
     * Builds a key such as "224x224:90.0:" followed by the mode's string form; two requests share
     * a resizer only if size, rotation and mode all match.
     */
    private String getResizerString(Size nnSize, float afterNinetyDegreeRotation, NNMImage.ResizeMode resizeMode) {
        return nnSize.toString() + ":" + afterNinetyDegreeRotation + ":" + resizeMode;
    }

    /**
     * Returns the index of an existing resizer with the same key, found by linear scan; otherwise
     * it builds one for the current inputSize, appends it and returns the new last index.
     */
    public int getResizerIndex(Size nnSize, float afterNinetyDegreeRotation, NNMImage.ResizeMode resizeMode) {
        String key = getResizerString(nnSize, afterNinetyDegreeRotation, resizeMode);

        // pick existing resizer
        for (int i = 0; i < resizerStrList.size(); i++) {
            if (resizerStrList.get(i).equals(key)) {
                return i;
            }
        }

        // new resizer
        ImageResizerBase resizerImpl;
        // The resize mode picks the resizer class; any mode not listed here uses a canvas resizer
        // that targets nnSize.
        if (resizeMode == NNMImage.ResizeMode.RM_STRETCH_HQ) {
            resizerImpl = new ImageResizerStretchHQ(inputSize, nnSize, afterNinetyDegreeRotation, resizeMode);
        } else if (resizeMode == NNMImage.ResizeMode.RM_STRETCH_B4) {
            resizerImpl = new ImageResizerB4(inputSize, nnSize, afterNinetyDegreeRotation, resizeMode);
        } else if (resizeMode == NNMImage.ResizeMode.RM_STRETCH_B5) {
            resizerImpl = new ImageResizerB5(inputSize, nnSize, afterNinetyDegreeRotation, resizeMode);
        } else if (resizeMode == NNMImage.ResizeMode.RM_STRETCH_B5OV) {
            resizerImpl = new ImageResizerB5Overlap(inputSize, nnSize, afterNinetyDegreeRotation, resizeMode);
        } else if (resizeMode == NNMImage.ResizeMode.RM_THROUGH) {
            // In through mode the canvas is the input size, swapped for odd multiples of 90
            // degrees: 90 rounds to 1 and swaps, while 180 rounds to 2 and keeps the size. nnSize
            // is passed separately.
            if (Math.round(afterNinetyDegreeRotation / 90f) % 2 == 1) {
                // rotated by an odd multiple of 90 degrees: width and height swapped
                resizerImpl = new ImageResizerCanvas(inputSize, new Size(inputSize.getHeight(), inputSize.getWidth()), nnSize, afterNinetyDegreeRotation, resizeMode);
            } else {
                // width and height unchanged
                resizerImpl = new ImageResizerCanvas(inputSize, inputSize, nnSize, afterNinetyDegreeRotation, resizeMode);
            }
        } else {
            resizerImpl = new ImageResizerCanvas(inputSize, nnSize, afterNinetyDegreeRotation, resizeMode);
        }

        resizerStrList.add(key);
        resizerImplList.add(resizerImpl);
        Logger.i(TAG, "getResizerIndex: make new resizer: " + key);
        return resizerImplList.size() - 1;
    }

    public Size getInputSize() {
        return inputSize;
    }

    /**
     * Converts lazily if needed, then asks the resizer for its bitmaps; an index not obtained from
     * getResizerIndex throws from List.get.
     */
    public List<Bitmap> getBmpList(int resizerIndex) {
        if (!bARGBReady) {
            if (!prepareRGB()) {
                return null;
            }
        }

        return resizerImplList.get(resizerIndex).getBmpList();
    }

    public int[] getResizedIntArray(int resizerIndex) {
        // Only the ready check and the conversion are synchronised, so two threads calling this
        // for the same frame convert it once.
        synchronized (this) {
            // lazy evaluation
            if (!bARGBReady) {
                if (!prepareRGB()) {
                    return null;
                }
            }
        }
        // The resizer reads from the shared inputARGB array.
        return resizerImplList.get(resizerIndex).getOutput(inputARGB);
    }

    public Bitmap getInputARGBBmp() {
        if (!bARGBReady) {
            if (!prepareRGB()) {
                return null;
            }
        }

        // Builds a fresh full-size bitmap copy of the input on each call.
        Bitmap bmp = Bitmap.createBitmap(inputSize.getWidth(), inputSize.getHeight(), Bitmap.Config.ARGB_8888);
        bmp.setPixels(inputARGB, 0, inputSize.getWidth(), 0, 0, inputSize.getWidth(), inputSize.getHeight());
        return bmp;
    }

    /**
     * Releases every resizer even after a failure and returns false if any failed. Both lists are
     * cleared, so old indices become invalid, and dropping the YUV buffer makes later Image feeds
     * fail.
     */
    public boolean release() {
        boolean bSuccess = true;
        for (ImageResizerBase resizerImpl: resizerImplList) {
            if (!resizerImpl.release()) {
                Logger.e(TAG, "release: failed");
                bSuccess = false;
            }
        }
        resizerImplList.clear();
        resizerStrList.clear();

        yuv420Buffer = null;
        return bSuccess;
    }
}
