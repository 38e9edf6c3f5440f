/*
 * Removes blur from an image by running a Pix2Pix model over fixed-size overlapping windows, one
 * batch per call, and blending each output into a full-size result buffer. initImpl picks a
 * delegate from the first runtime type and takes the window size and batch from it.
 * processImageImpl is then called repeatedly: it returns null while windows remain, and returns
 * the finished Pix2Pix.Result once every window of every ROI is done. SlidingWindow and PatchSplit
 * lay windows across each ROI so that neighbours overlap by at least 32 pixels. Window copies
 * patches in and out of the row-major buffer, and a BlendFunction supplies the weights handed to
 * the delegate for the overlaps. The completion and cancel flags are guarded by this object's
 * monitor, and getProgress exposes the patches of the most recent batch.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.nnengine.EngineFactory;
import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * Pix2Pixをスライディングウィンドウで適用してぼけを除去する。
 */
public class NNMPix2PixDeblurring extends NNMPix2PixBase implements Progressive, Cancelable {

    private static final String TAG = NNMPix2PixDeblurring.class.getSimpleName();

    /**
     * モデルファイル用の設定値。
     */
    public static class Config {
        /**
         * Model files; their count selects the TFLite variant in initImpl: two files give the
         * denoise variant, one gives the plain one, and any other count fails init.
         */
        List<EngineFactory.AssetElement> dlcFiles;
        int range_type;
        int batch_size;
        /**
         * Only the first element is inspected: its runtime class picks the TFLite, SNPE or dummy
         * delegate.
         */
        List<EngineFactory.RuntimeTarget> rttypes;
        List<Object> rtoptions;
        List<Object> profiles;
        public EngineFactory.ResizeMode preProcessResizeMode;
        public boolean enableProgress = false;
    }

    /**
     * Fills every field from the arguments and defaults the pre-processing resize mode to
     * PPRM_THROUGH; the public fields can be overwritten afterwards.
     */
    public static Config CreateConfig(List<EngineFactory.AssetElement> dlcFiles,
                                      int range_type,
                                      int batch_size,
                                      List<EngineFactory.RuntimeTarget> rttypes,
                                      List<Object> rtoptions,
                                      List<Object> profiles) {
        Config cfg = new Config();
        cfg.dlcFiles = dlcFiles;
        cfg.range_type = range_type;
        cfg.batch_size = batch_size;
        cfg.rttypes = rttypes;
        cfg.rtoptions = rtoptions;
        cfg.profiles = profiles;
        cfg.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_THROUGH;
        return cfg;
    }

    Config cfg;

    public NNMPix2PixDeblurring(Config cfg) {
        super();
        // 600000 ms, ten minutes, since one image runs as many window batches.
        this.msTimeout = 600000;
        this.cfg = cfg;
        this.resizeMode = NNMUtils.toResizeMode(cfg.preProcessResizeMode);
    }

    /**
     * Row-major output buffer of imgW by imgH pixels, filled batch by batch; set to null once the
     * result is handed out, and reallocated at the start of each new image.
     */
    private int[] resultImage;
    /**
     * Buffer width and height: the original input size widened to at least the model window size,
     * so the first window always fits inside the buffer.
     */
    private int imgW;
    private int imgH;

    /**
     * Set by cancel(); the next processImageImpl call clears it, marks the run complete and
     * returns null without doing any work.
     */
    boolean flag_cancel;
    /**
     * True between runs and false while windows of the current image remain; processImageImpl
     * reads the old value through setComplete to detect the first call for a new image.
     */
    boolean flag_complete;

    /**
     * Minimum overlap in pixels between neighbouring windows, handed to PatchSplit; it also
     * appears in getVersion.
     */
    private static final int minOverlapW = 32;
    private static final int minOverlapH = 32;

    /**
     * Window cursor for the ROI in progress; null before the first ROI of an explicit list is
     * opened.
     */
    private SlidingWindow.Iterator itr_window;
    /**
     * Index into limits of the ROI in progress; it starts at -1 for an explicit list because the
     * first ROI is opened by the same step that advances to later ones.
     */
    private int roi_index;
    private long progressCurrent;
    private long progressTotal;
    /**
     * Cumulative window counts: limits[i] is the number of windows through ROI i, so ROIs of 6 and
     * 4 windows give {6, 10}.
     */
    private long[] limits;
    private java.util.Iterator<RectF> targetROIs;
    /**
     * Clone of itr_window taken before the last successful batch, so it points at the windows that
     * batch filled; read by getProgress.
     */
    private SlidingWindow.Iterator itr_progress;

    /**
     * Returns the previous value, so a caller can set the flag and test its old state in one
     * locked step.
     */
    synchronized boolean setComplete(boolean is_complete) {
        boolean old = flag_complete;
        flag_complete = is_complete;
        return old;
    }

    synchronized boolean isComplete() {
        return flag_complete;
    }

    @Override
    public synchronized boolean cancel() {
        flag_cancel = true;
        return true;
    }

    /**
     * Supplies per-position weights of a given length for blending overlaps; the instance is
     * passed to the delegate's processPatch.
     */
    interface BlendFunction {
        float[] getRatio(int length);
    }

    /**
     * getVersion includes this function's name, so swapping the function changes the reported
     * version.
     */
    private final BlendFunction blend_function = new BlendLinear();

    /**
     * Runs the model on a batch of windows; it is chosen in initImpl and is null until then.
     */
    private NNMDeblurringDelegate delegate;

    @Override
    public boolean closeImpl() {
        if (delegate != null) {
            return delegate.closeImpl();
        }
        return true;
    }

    @Override
    public String getVersion() {
        if (delegate == null) {
            return "Deblurring has not implemented";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(delegate.getVersion());
        // Appends each model file name, then the blend name and the minimum overlap, giving for
        // example the delegate version followed by "-a.tflite-BlendLinear32x32".
        for (EngineFactory.AssetElement dlcFile : cfg.dlcFiles) {
            File file = new File(dlcFile.assetPath());
            builder.append("-");
            builder.append(file.getName());
        }
        return builder.append("-").append(blend_function).append(minOverlapW).append("x").append(minOverlapH).toString();
    }

    @Override
    protected boolean initImpl(Application app, Context context) {
        long time_prev = NNMUtils.getTimestamp();
        // Clearing the size makes the next run recompute it, and setComplete(true) makes the first
        // processImageImpl call start a new image.
        imgW = imgH = 0;
        resultImage = null;
        flag_cancel = false;
        setComplete(true);

        boolean result = false;
        if (cfg.rttypes.size()>0 && cfg.rttypes.get(0) instanceof EngineFactory.TfRuntime) {
            NNMDeblurringTflite tflite;
            if (cfg.dlcFiles.size() == 2) {
                tflite = new NNMDeblurringTfliteDenoise(cfg);
            } else if (cfg.dlcFiles.size() == 1) {
                tflite = new NNMDeblurringTflite(cfg);
            } else {
                return false;
            }
            delegate = tflite;
            result = delegate.initImpl(app, context);
            // Window size and batch are taken from the loaded model only when init succeeds.
            if (result) {
                inputSize = tflite.getInputSize();
                batch = tflite.getBatchSize();
            }
        } else if (cfg.rttypes.size()>0 && cfg.rttypes.get(0) instanceof EngineFactory.SnpeRuntime) {
            // The SNPE and dummy delegates use a fixed 256x256 window and one window per batch.
            inputSize = new Size(256, 256);
            batch = 1;
            delegate = new jp.co.welrirel.android.nnmodule.NNMDeblurringSNPE();
            result = delegate.initImpl(app, context);
        } else {
            inputSize = new Size(256, 256);
            batch = 1;
            delegate = new jp.co.welrirel.android.nnmodule.NNMDeblurringDummy();
            result = delegate.initImpl(app, context);
        }

        msInit = NNMUtils.getTimestamp() - time_prev;
        if (result) {
            Logger.d(TAG, "init OK");
        } else {
            Logger.e(TAG, "init NG");
        }
        return result;
    }

    /**
     * Windows per delegate call; it is also the step added to progressCurrent and the number of
     * patches shown by getProgress.
     */
    private int batch;

    @Override
    public Pix2Pix.Result processImageImpl(int[] imgPixels, List<RectF> targetROIs) {
        // A pending cancel ends the run before any work: the flag is consumed and the state is
        // reset so that the next call starts a new image.
        synchronized (this) {
            if (flag_cancel) {
                flag_cancel = false;
                setComplete(true);
                return null;
            }
        }
        long time_prev = NNMUtils.getTimestamp();

        boolean flag_process = false;

        // setComplete returns the old flag. True means the previous run finished, or init has just
        // run, so this call begins a new image and sets up the buffers and the ROI iteration.
        if (setComplete(false)) {
            msInfer = 0;
            msExec = 0;
            // Example: an original size of 200x300 with a 256x256 window gives a 256x300 buffer.
            if (imgW != this.orgInputSize.getWidth() || imgH != this.orgInputSize.getHeight()) {
                imgW = Math.max(this.orgInputSize.getWidth(), inputSize.getWidth());
                imgH = Math.max(this.orgInputSize.getHeight(), inputSize.getHeight());;
            }
            resultImage = new int[imgW * imgH];
            // Create progress-sliding-window
            progressCurrent = 0;
            progressTotal = 0;
            itr_progress = null;
            // With explicit ROIs the window counts are summed first, so progress has a fixed
            // denominator. The input is copied in so that pixels outside every ROI come out
            // unchanged.
            if (targetROIs != null) {
                roi_index = -1;
                limits = new long[targetROIs.size()];
                int idx = 0;
                for (RectF roi:targetROIs) {
                    SlidingWindow sw = new SlidingWindow(roi, imgW, imgH, inputSize.getWidth(), inputSize.getHeight());
                    long count = sw.count();
                    progressTotal += count;
                    Logger.v(TAG, "count [" + idx + "] = " + count);
                    limits[idx] = progressTotal;
                    idx++;
                }
                this.targetROIs = targetROIs.iterator();
                System.arraycopy(imgPixels, 0, resultImage, 0, imgPixels.length);
                // No window cursor yet: the first ROI is opened below, where roi_index moves from
                // -1 to 0.
                itr_window = null;
            } else {
                // Without ROIs the whole original image is treated as one ROI and opened right
                // away; the buffer is not pre-filled from the input in this case.
                roi_index = 0;
                limits = new long[1];
                List<RectF> roi_list = new ArrayList<>(1);
                roi_list.add(new RectF(0,0,this.orgInputSize.getWidth(),this.orgInputSize.getHeight()));
                this.targetROIs = roi_list.iterator();
                RectF target = this.targetROIs.next();
                SlidingWindow sw = new SlidingWindow(target, imgW, imgH, inputSize.getWidth(), inputSize.getHeight());
                progressTotal = limits[0] = sw.count();
                Logger.v(TAG, "count [" + 0 + "] = " + limits[0]);
                itr_window = sw.window_iterator();
                Logger.v(TAG, "ROI[" + roi_index + "] = [" + target.left + "," + target.top + "," + target.right + "," + target.bottom + "]");
            }
        }
        // Each call processes at most one batch: it continues the current ROI, else opens the next
        // ROI, else finishes.
        if (itr_window!=null && itr_window.hasNext()) {
            flag_process = true;
        }
        else if (this.targetROIs.hasNext()) {
            RectF target = this.targetROIs.next();
            roi_index++;
            Logger.v(TAG, "ROI[" + roi_index + "] = [" + target.left + "," + target.top + "," + target.right + "," + target.bottom + "]");
            SlidingWindow sw = new SlidingWindow(target, imgW, imgH, inputSize.getWidth(), inputSize.getHeight());
            itr_window = sw.window_iterator();
            if (itr_window.hasNext()) {
                flag_process = true;
            }
        }
        if (flag_process) {
            // The field is cleared first so getProgress does not show the previous batch's windows
            // while this batch runs; the local clone keeps the position where this batch starts.
            itr_progress = null;
            SlidingWindow.Iterator itr_progress = this.itr_window.clone();
            if (delegate.processPatch(imgPixels, resultImage, this.itr_window, blend_function)) {
                msInfer += NNMUtils.getTimestamp() - time_prev;
                msExec += delegate.msExec;
                // Capped at the ROI's cumulative limit because its last batch may be partial:
                // limits {6, 10} with a batch of 4 give 4, then 6, then 10.
                progressCurrent = Math.min(progressCurrent + batch, limits[roi_index]);
                this.itr_progress = itr_progress;
            }
            // Null tells the caller to call again; only the final call returns a result.
            return null;
        } else {
            // The result has the original size but reads rows with stride imgW, since the buffer
            // can be wider than the image.
            Pix2Pix.Result result = new Pix2Pix.Result(this.orgInputSize.getWidth(), this.orgInputSize.getHeight());
            result.setImage(resultImage, imgW);
            resultImage = null;
            msInfer += NNMUtils.getTimestamp() - time_prev;
            setComplete(true);
            return result;
        }
    }

    @Override
    public EngineResult.Progress getProgress() {
        // While a run is in progress, the snapshot copies the latest batch's patches out of the
        // result buffer.
        return isComplete() ?
                EngineResult.Progress.complete() :
                DeblurImageFragment.progress(progressCurrent, progressTotal, resultImage, batch, itr_progress);
    }

    /**
     * Progress snapshot that holds copies of up to batch patches of the result buffer, starting
     * where itr_progress points, with their rectangles in buffer coordinates.
     */
    static class DeblurImageFragment extends EngineResult.PixelPatchProgress {
        protected DeblurImageFragment(boolean complete, long count, long total, int[] imgPixels, int batch, SlidingWindow.Iterator iterator) {
            super(complete, count, total);
            if (imgPixels != null && iterator != null) {
                pixels = new int[batch][];
                rects = new ArrayList<>(batch);
                offsets = new int[batch];
                strides = new int[batch];
                int b = 0;
                // Cloned again so that building the snapshot does not move itr_progress.
                SlidingWindow.Iterator itr = iterator.clone();
                while (b < batch && itr.hasNext()) {
                    Window window = itr.next();
                    // Window.get returns the window's reused scratch buffer, so each patch is
                    // copied into its own array.
                    pixels[b] = Arrays.copyOf(window.get(imgPixels), window.wSizeX * window.wSizeY);
                    offsets[b] = 0;
                    strides[b] = window.wSizeX;
                    // Each rectangle is clipped to the ROI's right and bottom limits. The offsets
                    // and strides describe each tightly packed patch array.
                    rects.add(new Rect(window.offsetX,
                            window.offsetY,
                            Math.min(window.offsetX + window.wSizeX, window.limX),
                            Math.min(window.offsetY + window.wSizeY, window.limY)
                    ));
                    b++;
                }
                // Number of patches actually gathered; it is below batch when the ROI runs out of
                // windows.
                this.count = b;
            }
        }
        public static EngineResult.PixelPatchProgress complete() {
            // Finished state: no patches, with a count of 0 over a total of 1.
            return new DeblurImageFragment(true, 0, 1, null, 1, null);
        }
        public static EngineResult.PixelPatchProgress progress(long count, long total, int[] imgPixels, int batch, SlidingWindow.Iterator iterator) {
            return new DeblurImageFragment(false, count, total, imgPixels, batch, iterator);
        }
    }

    /**
     * One window position over a row-major image whose rows are strideX apart; the iterator
     * changes the offsets and edge flags in place and returns the same object at each step.
     */
    static class Window {
        final int[] window;
        int offsetX;  //!<- offset X position of rectangular window
        int offsetY;  //!<- offset Y position of rectangular window
        final int strideX;  //!<- stride of the whole image (pixel)
        final int strideY;  //!<- height of the whole image (pixel)
        final int wSizeX;  //!<- window width (pixel)
        final int wSizeY;  //!<- window height (pixel)
        final int limX;  //!<- right limit of the target region (pixel)
        final int limY;  //!<- bottom limit of the target region (pixel)
        final int overlapX;  //!<- Overlap width between rectangles (pixels)
        final int overlapY;  //!<- Overlap height between rectangles (pixels)
        /**
         * Which sides of the ROI the window sits on, set by SlidingWindow.Iterator.next: left and
         * top for the first column and first row, and right and bottom once the window reaches
         * those limits.
         */
        boolean isTop;
        boolean isRight;
        boolean isBottom;
        boolean isLeft;

        Window(
                int offsetX, int offsetY,
                int strideX, int strideY,
                int wSizeX, int wSizeY,
                int limX, int limY,
                int overlapX, int overlapY)
        {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.strideX = strideX;
            this.strideY = strideY;
            this.wSizeX = wSizeX;
            this.wSizeY = wSizeY;
            this.limX = limX;
            this.limY = limY;
            this.overlapX = overlapX;
            this.overlapY = overlapY;
            // Scratch buffer reused by get; its contents change on every call.
            this.window = new int[wSizeX * wSizeY];
        }

        /**
         * Copies wSizeY rows of wSizeX pixels from src into the scratch buffer. It needs the
         * window inside src, which next() keeps by clamping the offsets to strideX - wSizeX and
         * strideY - wSizeY.
         */
        int[] get(int[] src) {
            int spos = offsetX + offsetY * strideX;
            int wpos = 0;
            for (int i = 0; i < wSizeY; i++) {
                System.arraycopy(src, spos, window, wpos, wSizeX);
                spos += strideX;
                wpos += wSizeX;
            }
            return window;
        }

        /**
         * Inverse of get: writes a packed wSizeX by wSizeY patch from src into dst at the window's
         * offset, overwriting without any blending.
         */
        void put(int[] src, int[] dst) {
            int dpos = offsetX + offsetY * strideX;
            int spos = 0;
            for (int i = 0; i < wSizeY; i++) {
                System.arraycopy(src, spos, dst, dpos, wSizeX);
                spos += wSizeX;
                dpos += strideX;
            }
        }
    }

    /**
     * Lays windows over the ROI from left to right and top to bottom of an image strideX wide,
     * using one PatchSplit per axis for count, overlap and step. The cursor state (curX, curY,
     * window and mark) lives here rather than in Iterator, so every iterator of one SlidingWindow
     * shares it; clone() is the way to get an independent cursor.
     */
    static class SlidingWindow implements Iterable<Window>, Cloneable {

        final int left;
        final int top;
        final int right;
        final int bottom;
        final int strideX;  //!<- stride of the whole image (pixel)
        final int strideY;  //!<- height of the whole image (pixel)
        final int wSizeX;  //!<- window width (pixel)
        final int wSizeY;  //!<- window height (pixel)
        final int countX;
        final int countY;
        final int overlapX;  //!<- Overlap width between rectangles (pixels)
        final int overlapY;  //!<- Overlap height between rectangles (pixels)
        final int stepX;  //!<- Step size (pixel) from the window of interest to the next window of interest
        final int stepY;  //!<- Step size (pixel) from the window of interest to the next window of interest

        /**
         * Current window object; null before the first next(), then reused across steps.
         */
        Window window = null;
        int curX;
        int curY;
        /**
         * Saved cursor for Iterator.mark and reset.
         */
        int markX;
        int markY;
        boolean is_mark_window_null;

        /**
         * Example: an ROI 600 wide with 256-pixel windows gives countX 3, overlapX 84 and stepX
         * 172, so the windows start at 0, 172 and 344.
         */
        SlidingWindow(int left, int top, int right, int bottom, int strideX, int strideY, int wSizeX, int wSizeY) {
            PatchSplit wx = new PatchSplit(right - left, wSizeX, minOverlapW);
            PatchSplit wy = new PatchSplit(bottom - top, wSizeY, minOverlapH);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.strideX = strideX;
            this.strideY = strideY;
            this.wSizeX = wSizeX;
            this.wSizeY = wSizeY;
            this.overlapX = wx.overlap;
            this.overlapY = wy.overlap;
            this.stepX = wx.step;
            this.stepY = wy.step;
            this.countX = wx.count;
            this.countY = wy.count;
            this.is_mark_window_null = true;
        }

        private SlidingWindow(int left, int top, int right, int bottom, int strideX, int strideY, int wSizeX, int wSizeY, int countX, int countY, int overlapX, int overlapY, int stepX, int stepY, int curX, int curY, Window window, int markX, int markY, boolean is_mark_window_null) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.strideX = strideX;
            this.strideY = strideY;
            this.wSizeX = wSizeX;
            this.wSizeY = wSizeY;
            this.countX = countX;
            this.countY = countY;
            this.overlapX = overlapX;
            this.overlapY = overlapY;
            this.stepX = stepX;
            this.stepY = stepY;
            this.curX = curX;
            this.curY = curY;
            this.window = window;
            this.markX = markX;
            this.markY = markY;
            this.is_mark_window_null = is_mark_window_null;
        }

        SlidingWindow(RectF target, int strideX, int strideY, int wSizeX, int wSizeY) {
            this((int) target.left, (int) target.top, (int) target.right, (int) target.bottom, strideX, strideY, wSizeX, wSizeY);
        }

        @Override
        public SlidingWindow clone() {
            // The copy is built by hand, and a new Window is made so that advancing the copy
            // leaves the original's window untouched.
            try {
                super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            Window copy = null;
            if (window != null) {
                copy = new Window(window.offsetX, window.offsetY, strideX, strideY, wSizeX, wSizeY,
                        window.limX, window.limY, window.overlapX, window.overlapY);
                copy.isTop = window.isTop;
                copy.isRight = window.isRight;
                copy.isBottom = window.isBottom;
                copy.isLeft = window.isLeft;
            }
            return new SlidingWindow(left, top, right, bottom, strideX, strideY, wSizeX, wSizeY, countX, countY,
                    overlapX, overlapY, stepX, stepY, curX, curY, copy, markX, markY, is_mark_window_null);
        }

        /**
         * Total windows across both axes; it is the per-ROI term summed for progressTotal.
         */
        long count() {
            return countX * countY;
        }

        @Override
        public java.util.Iterator<Window> iterator() {
            return window_iterator();
        }

        /**
         * Unlike window_iterator, this keeps the current cursor, so the new iterator continues
         * from where this SlidingWindow stands.
         */
        Iterator clone_iterator() {
            return new Iterator();
        }

        class Iterator implements java.util.Iterator<Window> {

            /**
             * Saves the cursor so reset can rewind to it. reset also drops the window if none
             * existed at mark time, so the next next() builds the first window again.
             */
            public void mark() {
                markX = curX;
                markY = curY;
                is_mark_window_null = window != null ? false : true;
            }

            public void reset() {
                curX = markX;
                curY = markY;
                if (is_mark_window_null) {
                    window = null;
                }
            }

            @Override
            public Iterator clone() {
                try {
                    super.clone();
                } catch (CloneNotSupportedException e) {
                    // Not Cloneable; the state is copied through the enclosing window instead.
                }
                // Returns an iterator over a cloned SlidingWindow at the same position, which can
                // be advanced without disturbing this one.
                return SlidingWindow.this.clone().clone_iterator();
            }

            @Override
            public boolean hasNext() {
                // A first window exists whenever it fits the image. After that, more windows
                // remain while the cursor plus one window falls short of either the right edge or
                // the bottom edge.
                return (window == null && wSizeX <= strideX && wSizeY <= strideY)
                        || (curX + wSizeX < right)
                        || (curY + wSizeY < bottom);
            }

            @Override
            public Window next() {
                if (window == null) {
                    // Clamping keeps the window inside the image: an ROI with left 100 in a
                    // 300-wide image with 256-pixel windows starts the window at 44.
                    int cx = Math.min(curX, strideX - wSizeX);
                    int cy = Math.min(curY, strideY - wSizeY);
                    window = new Window(
                            cx, cy,
                            strideX, strideY,
                            wSizeX, wSizeY,
                            right, bottom,
                            overlapX, overlapY);
                    window.isLeft = true;
                    window.isRight = (cx + wSizeX >= right);
                    window.isTop = true;
                    window.isBottom = (cy + wSizeY >= bottom);
                } else {
                    // Steps right until a window reaches the right edge, then returns to the left
                    // and steps down one row; the offsets are clamped the same way as for the
                    // first window.
                    if (curX + wSizeX < right) {
                        // Slide in X-axis.
                        curX += stepX;
                        window.isLeft = false;
                        window.isRight = (curX + wSizeX >= right);
                    } else {
                        // Slide in Y-axis.
                        curY += stepY;
                        curX = left;
                        window.isLeft = true;
                        window.isRight = (curX + wSizeX >= right);
                        window.isTop = false;
                        window.isBottom = (curY + wSizeY >= bottom);
                    }
                    window.offsetX = Math.min(curX, strideX - wSizeX);
                    window.offsetY = Math.min(curY, strideY - wSizeY);
                }
                return window;
            }
        }

        /**
         * Rewinds the shared cursor to the ROI's top-left and clears the mark, which also rewinds
         * any other iterator of this SlidingWindow.
         */
        Iterator window_iterator() {
            curX = markX = left;
            curY = markY = top;
            window = null;
            is_mark_window_null = true;
            return new Iterator();
        }
    }

    /**
     * 長さを窓サイズで分割したときの個数・重なり・ステップを求める。
     */
    private static class PatchSplit {
        final int count;
        final int overlap;
        final int step;
        final int fraction;

        PatchSplit(int length, int size) {
            this(length, size, 0);
        }

        /**
         * Starts from the fewest windows that cover the length, then adds one if the even overlap
         * would fall below minOverlap. Length 500 with size 256: two windows would overlap by only
         * 12, so three windows are used, with overlap 134 and step 122. fraction is the length
         * minus the span covered and can be negative: length 601 gives overlap 83, step 173 and
         * fraction -1. A length of at most size, including 0, gives one window with no overlap.
         */
        PatchSplit(int length, int size, int minOverlap) {
            int num = (length + size - 1) / size;
            int rest;
            if (num > 1) {
                // Add one more window when the overlap would be smaller than the minimum.
                if ((num * size - length) / (num - 1) < minOverlap) {
                    num++;
                }
                this.count = num;
                this.overlap = (num * size - length) / (num - 1);
                this.step = size - this.overlap;
                rest = length - size - this.step * (num - 1);
            } else {
                this.count = 1;
                rest = 0;
                this.overlap = 0;
                this.step = size;
            }
            this.fraction = rest;
        }
    }

    /**
     * Hard switch: the first half of the positions weigh 1 and the rest weigh 0, so length 5 gives
     * 1, 1, 0, 0, 0.
     */
    static class CutOff implements BlendFunction {
        float[] ratio = new float[0];

        @Override
        public float[] getRatio(int length) {
            // The array is rebuilt only when the length changes, and the cached array itself is
            // returned, so all callers share it.
            if (ratio.length != length) {
                ratio = new float[length];
                int half = ratio.length / 2;
                for (int i = 0; i < half; i++) {
                    ratio[i] = 1.0f;
                }
                for (int i = half; i < ratio.length; i++) {
                    ratio[i] = 0.0f;
                }
            }
            return ratio;
        }

        @Override
        public String toString() {
            return "CutOff";
        }
    }

    static class BlendTanh implements BlendFunction {
        float[] ratio = new float[0];

        @Override
        public float[] getRatio(int length) {
            if (ratio.length != length) {
                ratio = new float[length];
                // Weights fall from 1 at index 0 to 0 at the last index along a tanh curve,
                // normalised by the values at both ends.
                double scale = 6.4 / length;
                int last = length - 1;
                double tanhMin = Math.tanh(-last / 2.0 * scale);
                for (int i = 0; i < ratio.length; i++) {
                    double center = last / 2.0;
                    ratio[i] = (float) (1.0 - (Math.tanh((i - center) * scale) - tanhMin) / (Math.tanh(center * scale) - tanhMin));
                }
            }
            return ratio;
        }

        @Override
        public String toString() {
            return "BlendTanh";
        }
    }

    static class BlendLinear implements BlendFunction {
        float[] ratio = new float[0];

        @Override
        public float[] getRatio(int length) {
            if (ratio.length != length) {
                ratio = new float[length];
                for (int i = 0; i < ratio.length; i++) {
                    // Linear ramp from 1 to 0: length 5 gives 1, 0.75, 0.5, 0.25, 0.
                    ratio[i] = 1.0f - (float) i / (ratio.length - 1);
                }
            }
            return ratio;
        }

        @Override
        public String toString() {
            return "BlendLinear";
        }
    }

}
