/*
 * Wraps one engine outcome passed to ResultListener, with the final type field telling which group
 * of fields holds data. Each package-private constructor sets type and wraps one module result
 * (CVF, face analysis, frame score, classification, detection, Pix2Pix), a Progress, or an engine
 * state. Fields belonging to other types keep their defaults: null lists and references, zero
 * numbers. No constructor sets the timing fields or image and images.
 */
package jp.co.welrirel.android.nnengine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.nnmodule.CVF;
import jp.co.welrirel.android.nnmodule.FaceAnalysis;
import jp.co.welrirel.android.nnmodule.FrameScore;
import jp.co.welrirel.android.nnmodule.ImageClassification;
import jp.co.welrirel.android.nnmodule.ObjectDetection;
import jp.co.welrirel.android.nnmodule.Pix2Pix;

public class EngineResult {
    public long lastTime;

    public interface ResultListener {
        void OnEngineResult(EngineResult r);
    }

    /**
     * complete() is fixed at 1 of 1. progress() forces total to at least 1 and clamps current into
     * 0..total, so progress(7, 5) gives 5 of 5 (ratio 1.0 yet not complete) and progress(3, 0)
     * gives 1 of 1.
     */
    public static class Progress {
        public boolean complete;
        public long current;
        public long total;

        protected Progress(boolean complete, long current, long total) {
            this.complete = complete;
            this.current = current;
            this.total = total;
        }

        public static Progress complete() {
            return new Progress(true, 1, 1);
        }

        public static Progress progress(long current, long total) {
            total = Math.max(total, 1);
            current = Math.min(Math.max(current, 0), total);

            return new Progress(false, current, total);
        }

        /**
         * The total == 0 branch matters only when the public fields were changed after
         * construction, since progress() keeps total at least 1.
         */
        public float getRatio() {
            if (complete)
                return 1.0f;
            else {
                if (total == 0)
                    return 0.0f;
                else
                    return ((float) current) / ((float) total);
            }
        }
    }

    /**
     * Holds pixel patches to paint into a bitmap. Each index below count needs entries in pixels,
     * rects, offsets and strides.
     */
    public static class PixelPatchProgress extends Progress {
        public int[][] pixels = null;
        public int count = 0;
        public List<Rect> rects = null;
        public int[] offsets = null;
        public int[] strides = null;

        protected PixelPatchProgress(boolean complete, long current, long total) {
            super(complete, current, total);
        }

        /**
         * Writes patch i into rects.get(i) through Bitmap.setPixels, so each rect must lie inside
         * image; null pixels or rects, or count 0, leave the image unchanged.
         */
        public void applyToImage(Bitmap image) {
            if (pixels == null)
                return;

            if (rects == null)
                return;

            for (int i = 0 ; i < count ; i++) {
                Rect rect = rects.get(i);
                image.setPixels(pixels[i], offsets[i], strides[i], rect.left, rect.top, rect.width(), rect.height());
            }
        }
    }

    /**
     * Both matrices scale normalized coordinates about the centre (0.5, 0.5) by 640/480 along one
     * axis: portrait stretches y, so y = 0.2 becomes (0.2 - 0.5) * 1.333 + 0.5 = 0.1. The matrices
     * are static and shared by every instance.
     */
    public static class DetectionBox {
        public float score;
        public RectF rect;

        private static Matrix portraitMatrix = new Matrix();
        private static Matrix landscapeMatrix;

        static {
            portraitMatrix.postTranslate(-0.5f, -0.5f);
            portraitMatrix.postScale(1.0f, 640f / 480f);
            portraitMatrix.postTranslate(0.5f, 0.5f);

            landscapeMatrix = new Matrix();
            landscapeMatrix.postTranslate(-0.5f, -0.5f);
            landscapeMatrix.postScale(640f / 480f, 1.0f);
            landscapeMatrix.postTranslate(0.5f, 0.5f);
        }

        DetectionBox(CVF.CoolView v, float angle) {
            score = v.score;

            rect = new RectF();
            // Rounds, then divides by 90 in integer arithmetic: 0, 45 and 180 give even turns
            // (portrait), while 90, 135, 270 and -90 give odd turns (landscape).
            int quarterTurns = Math.round(angle) / 90;
            if (quarterTurns % 2 == 0) {
                // Portrait Mode
                portraitMatrix.mapRect(rect, v.rect);
            } else {
                // Landscape Mode
                landscapeMatrix.mapRect(rect, v.rect);
            }
        }
    }

    public static class FaceVector {
        public float[] vector;
        public String version;

        /**
         * Every vector from one result gets the same version string, from r.getVersion().
         */
        FaceVector(FaceAnalysis.Vector v, String version) {
            vector = v.getVector();
            this.version = version;
        }
    }

    /**
     * This is an inner class, so each instance keeps a reference to its EngineResult. rect is the
     * detection's own RectF object, not a copy.
     */
    public class DetectedObject {
        public String label;
        public int labelIndex;
        public float confidence;
        public RectF rect;
        public int rectNo;

        DetectedObject(ObjectDetection.Detection o) {
            label = o.labelStr;
            labelIndex = o.labelInt;
            confidence = o.confidence;
            rect = o.rect;
            rectNo = o.rect_no;
        }
    }

    /**
     * Inner class like DetectedObject, so each entry keeps a reference to its EngineResult.
     */
    public class ClassificationEntry {
        public int labelIndex;
        public String label;
        public float confidence;

        ClassificationEntry(ImageClassification.ImageClass c) {
            labelIndex = c.labelInt;
            label = c.labelStr;
            confidence = c.confidence;
        }
    }

    public enum EngineState {
        ST_INIT_START,
        ST_INIT_FINISH,
        ST_IMAGE_PROC_START,
        ST_IMAGE_PROC_FINISH,
        ST_FATAL,
    }

    public enum ResultType {
        RT_STATE,
        RT_DETECTION,
        RT_CLASSIFICATION,
        RT_FRAMESCORE,
        RT_CVF,
        RT_PIX2PIX,
        RT_FACEANALYSIS,
        RT_PROGRESS,
    }

    /**
     * Each value equals the constant's declaration position.
     */
    public enum AspectRatio {
        AR_1_1(0),
        AR_4_3(1),
        AR_3_4(2),
        AR_16_9(3),
        AR_9_16(4),;

        private int value;

        AspectRatio(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public int requestId;
    public String requestName = null;

    /**
     * Set by every constructor and never changed; readers should check it before using the
     * type-specific fields.
     */
    final public ResultType type;
    public EngineState state = null;
    public String stateDetail;
    public Progress progress;
    public Bitmap image;
    public List<Bitmap> images;
    public Bitmap outputImage = null;
    public long startTime;
    public long elapsedTime;
    public long endTime;

    public long frameTime;

    // CVF
    public float[] frameScores = null;
    public List<DetectionBox> detections = null;

    // FrameScore
    public float score;

    // Object Detection
    public List<DetectedObject> objects = null;
    public Bitmap preview = null;

    // Classification
    public List<ClassificationEntry> classes = null;
    public float[] features = null;
    public int waStatus;

    // Face Analysis
    public List<FaceVector> faceVectors = null;

    EngineResult(int requestId, String requestName, Progress progress) {
        type = ResultType.RT_PROGRESS;
        this.requestId = requestId;
        this.requestName = requestName;
        this.progress = progress;
    }

    /**
     * Each CoolView becomes a DetectionBox, with rotationAngle choosing the portrait or landscape
     * mapping.
     */
    EngineResult(int requestId, String requestName, CVF.Result r, float rotationAngle) {
        type = ResultType.RT_CVF;
        this.requestId = requestId;
        this.requestName = requestName;
        frameScores = r.getFrameScores();
        detections = new ArrayList<DetectionBox>();
        for (CVF.CoolView a : r.getDets()) {
            detections.add(new DetectionBox(a, rotationAngle));
        }
    }

    EngineResult(int requestId, String requestName, FaceAnalysis.Result r) {
        type = ResultType.RT_FACEANALYSIS;
        this.requestId = requestId;
        this.requestName = requestName;
        faceVectors = new ArrayList<>();
        for (FaceAnalysis.Vector v : r.getVectors()) {
            faceVectors.add(new FaceVector(v, r.getVersion()));
        }
    }

    EngineResult(int requestId, String requestName, FrameScore.Result r) {
        type = ResultType.RT_FRAMESCORE;
        this.requestId = requestId;
        this.requestName = requestName;
        score = r.score;
    }

    EngineResult(int requestId, String requestName, ImageClassification.Result r) {
        type = ResultType.RT_CLASSIFICATION;
        this.requestId = requestId;
        this.requestName = requestName;
        classes = new ArrayList<ClassificationEntry>();
        for (ImageClassification.ImageClass c : r.getImageClassList()) {
            classes.add(new ClassificationEntry(c));
        }
        features = r.getFE();
        waStatus = r.getWa_status();
    }

    EngineResult(int requestId, String requestName, ObjectDetection.Result r) {
        type = ResultType.RT_DETECTION;
        this.requestId = requestId;
        this.requestName = requestName;
        objects = new ArrayList<DetectedObject>();
        for (ObjectDetection.Detection o : r.getDets()) {
            objects.add(new DetectedObject(o));
        }
        preview = null;
    }

    EngineResult(int requestId, String requestName, Pix2Pix.Result r) {
        type = ResultType.RT_PIX2PIX;
        this.requestId = requestId;
        this.requestName = requestName;
        this.outputImage = r.getImage();
    }

    /**
     * State results leave requestId at 0 and requestName null.
     */
    EngineResult(EngineState state) {
        this.type = ResultType.RT_STATE;
        this.state = state;
    }

    EngineResult(EngineState state, String detail) {
        this.type = ResultType.RT_STATE;
        this.state = state;
        this.stateDetail = detail;
    }


}
