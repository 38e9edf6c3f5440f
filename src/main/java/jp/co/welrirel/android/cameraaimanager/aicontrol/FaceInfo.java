/*
 * Holds one detected face as an ObjectInfo plus face attributes: tracking id, smile score, two
 * Euler angles and the engine that produced it. It also holds clustering data (face vector,
 * cluster count, id and distance), which stays unset until setFaceVector and setClusterInfo are
 * called. A face comes either from a FaceResult, whose box is built by getFaceRect and then mapped
 * by rotateRect into image coordinates, or from an ObjectInfo whose name ends in "_face". Smile
 * checks compare against thresholds read from Definition, and makeBodyObjectInfo strips the suffix
 * to derive a body object.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Rect;

import java.util.Objects;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.nnengine.EngineResult;

import facedetect.FaceResult;

public class FaceInfo extends ObjectInfo {
    private static final String TAG = "FaceInfo";

    /**
     * Suffix that marks a face object name; the ObjectInfo constructor requires it and
     * makeBodyObjectInfo removes it, so "person_face" becomes "person".
     */
    private static final String NAME_FOOTER = "_face";
    /**
     * Fraction of the image's short side that a face must exceed, along the axis chosen in
     * isClusteringTarget, to be clustered.
     */
    private static final float CLUSTERING_TARGET_WIDTH = 0.15F;

    /**
     * Records which detection path created the face: NNENGINE comes from the ObjectInfo
     * constructor, FACE_VISION from the FaceResult constructor, and FaceList tags ExtendedFace
     * results with the third value.
     */
    enum Engine {
        NNENGINE, FACE_VISION, QUALCOMM
    }

    public static final int NOT_SUPPORT = -1;

    /**
     * A value of -1 marks a field that was not supplied; the ObjectInfo constructor leaves every
     * field except mEngine at these defaults.
     */
    private int mId = -1;
    private float mSmileScore = -1;
    private float mEulerY = 0;
    private float mEulerZ = 0;
    private int mClusterCount = -1;
    private int mClusterId = -1;
    private float mDistance = -1;
    private EngineResult.FaceVector mVector = null;
    private Engine mEngine;

    public FaceInfo(Rect area, String name, int label, float confidence, ImageInfo imageInfo,
                    int id, float smileScore, float eulerY, float eulerZ, Engine engine) {
        super(area, name, label, confidence, imageInfo);
        mId = id;
        mSmileScore = smileScore;
        mEulerY = eulerY;
        mEulerZ = eulerZ;
        mEngine = engine;
    }

    /**
     * Copy used by clone: scalar fields are copied, but mVector refers to the same FaceVector
     * object as the source.
     */
    FaceInfo(FaceInfo other) {
        super(other);
        mId = other.getId();
        mSmileScore = other.getSmileScore();
        mEulerY = other.getEulerY();
        mEulerZ = other.getEulerZ();
        mEngine = other.getEngine();
        mClusterCount = other.getClusterCount();
        mVector = other.getVector();
        mClusterId = other.getClusterId();
        mDistance = other.getDistance();
    }

    /**
     * Promotes a generic detection to a face; throws IllegalArgumentException unless the name ends
     * with "_face".
     */
    FaceInfo(ObjectInfo other) {
        super(other);
        if (!other.getName().endsWith(NAME_FOOTER)) {
            throw new IllegalArgumentException("Object is not face : name=" + other.getName());
        }
        mEngine = FaceInfo.Engine.NNENGINE;
    }

    /**
     * Builds from a FaceResult with the fixed name "person_face" and confidence fixed at -1.0; the
     * box is converted to image coordinates before ObjectInfo receives it.
     */
    public FaceInfo(FaceResult android, ImageInfo imageInfo) {
        this(rotateRect(getFaceRect(android), imageInfo.getRect(), imageInfo.getRotation()),
             "person_face", 7,
             -1.0F, imageInfo,
             android.getId(), android.getSmileScore(), android.getEulerY(), android.getEulerZ(), Engine.FACE_VISION);
    }

    /**
     * Casts position and size to int by truncation, so a face at x=10.7 with width 20.6 spans from
     * left 10 to right 31 (truncated from 31.3).
     */
    public static Rect getFaceRect(FaceResult faceResult) {
        final Rect re = new Rect((int) faceResult.getPosition().x, (int) faceResult.getPosition().y,
                (int) (faceResult.getPosition().x + faceResult.getWidth()),
                (int) (faceResult.getPosition().y + faceResult.getHeight()));
        return re;
    }

    // Maps a face rectangle from the detector's orientation into the image's coordinates
    private static Rect rotateRect(Rect objectRect, Rect imageRect, int rotation) {
        int left = 0, top = 0, right = 0, bottom = 0;
        final int imAge_w = imageRect.width();
        final int imAge_h = imageRect.height();
        // Rotations 0, 180 and 270 swap or mirror the edges. Example for rotation 0 with image
        // height 100: box (10,20,30,40) becomes left 20, top 70, right 40, bottom 90.
        switch (rotation) {
            case 0:
                left   = objectRect.top;
                top    = imAge_h - objectRect.right;
                right  = objectRect.bottom;
                bottom = imAge_h - objectRect.left;
                break;
            // Default is listed second but matches only values no case names, including 90, which
            // leaves the box unchanged; each case ends with break, so the order of cases does not
            // affect the result.
            default:
                left = objectRect.left;
                top = objectRect.top;
                right = objectRect.right;
                bottom = objectRect.bottom;
                break;
            // Example with image width 200: (10,20,30,40) becomes left 160, top 10, right 180,
            // bottom 30.
            case 180:
                left   = imAge_w - objectRect.bottom;
                top    = objectRect.left;
                right  = imAge_w - objectRect.top;
                bottom = objectRect.right;
                break;
            // Mirrors the box on both axes; with a 200x100 image, (10,20,30,40) becomes
            // (170,60,190,80).
            case 270:
                left   = imAge_w - objectRect.right;
                top    = imAge_h - objectRect.bottom;
                right  = imAge_w - objectRect.left;
                bottom = imAge_h - objectRect.top;
                break;
        }
        final Rect objectRotRect = new Rect(left, top, right, bottom);
        return objectRotRect;
    }

    @Override
    public FaceInfo clone() {
        return new FaceInfo(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a FaceInfo never equals a plain ObjectInfo or a subclass
        // instance, even with matching fields; Float.compare treats NaN as equal to NaN.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        FaceInfo faceInfo = (FaceInfo) o;
        return mId == faceInfo.mId && Float.compare(faceInfo.mSmileScore, mSmileScore) == 0
                && Float.compare(faceInfo.mEulerY, mEulerY) == 0
                && Float.compare(faceInfo.mEulerZ, mEulerZ) == 0
                && mClusterCount == faceInfo.mClusterCount && mClusterId == faceInfo.mClusterId
                && Float.compare(faceInfo.mDistance, mDistance) == 0
                && Objects.equals(mVector, faceInfo.mVector) && mEngine == faceInfo.mEngine;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(super.hashCode(), mId, mSmileScore, mEulerY, mEulerZ, mClusterCount,
                mClusterId, mDistance, mVector, mEngine);
    }

    public int getId() {
        return mId;
    }

    public float getSmileScore() {
        return mSmileScore;
    }

    public float getEulerY() {
        return mEulerY;
    }

    public float getEulerZ() {
        return mEulerZ;
    }

    public int getClusterCount() {
        return mClusterCount;
    }

    public int getClusterId() {
        return mClusterId;
    }

    public float getDistance() {
        return mDistance;
    }

    public EngineResult.FaceVector getVector() {
        return mVector;
    }

    public Engine getEngine() {
        return mEngine;
    }

    public void setFaceVector(EngineResult.FaceVector vector) {
        mVector = vector;
    }

    /**
     * Clustering results are set after construction; until then getClusterCount, getClusterId and
     * getDistance return -1.
     */
    public void setClusterInfo(int clusterCount, int clusterId, float distance) {
        mClusterCount = clusterCount;
        mClusterId = clusterId;
        mDistance = distance;
    }

    /**
     * Drops the suffix and looks up the label for the remaining name; the area, confidence and
     * image info are passed on from this face.
     */
    public ObjectInfo makeBodyObjectInfo() {
        String name = getName().replace(NAME_FOOTER, "");
        int label = getLabelByName(name);
        return new ObjectInfo(getArea(), name, label, getConfidence(), getImageInfo());
    }

    /**
     * Uses the face width in landscape images and the height otherwise. With a short side of 1080
     * the limit is 162 px, so a 170 px face qualifies and a 162 px face does not.
     */
    public boolean isClusteringTarget() {
        Rect area = getArea();
        int shortSide = getImageInfo().getShortSide();
        return getImageInfo().isLandscape() ?
                (area.width() > shortSide * CLUSTERING_TARGET_WIDTH) :
                (area.height() > shortSide * CLUSTERING_TARGET_WIDTH);
    }

    /**
     * True only when the face already counts as a smile and its score rose over previousSmileScore
     * by more than the "scoreUp" threshold.
     */
    public boolean isScoreUpSmile(float previousSmileScore) {
        return isSmile() && (mSmileScore - previousSmileScore) > Definition.sFaceThreshold.get("scoreUp");
    }

    /**
     * The comparison is strict, so a score equal to the threshold is not a smile; an unset score
     * of -1 fails against any threshold of -1 or above.
     */
    public boolean isSmile() {
        return mSmileScore > Definition.sFaceThreshold.get("smile");
    }

    @Override
    public String toString() {
        return "[area=" + getArea() + " name=" + getName() + " label=" + getLabel()
                + " confidence=" + getConfidence()
                + " smile=" + mSmileScore + " eulerY=" + mEulerY + " eulerZ=" + mEulerZ
                + " engine=" + mEngine
                + " [distance=" + mDistance + " clusterId=" + mClusterId
                + " clusterCount=" + mClusterCount
                + "] ]";
    }
}
