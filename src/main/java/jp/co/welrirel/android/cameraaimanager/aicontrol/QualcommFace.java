/*
 * Converts the face statistics in a camera2 capture result into a FaceList. getFace reads the
 * detected faces and the crop region. It maps each face box from crop-region coordinates to
 * full-sensor scale with transZoomRect, then widens it with makeScaleUpFace. When the smile
 * feature flag is on, it also copies a per-face smile degree and confidence from vendor result
 * keys, indexed by face position. process wraps this and returns an empty list on a null result or
 * any exception. processImage ignores the image bytes and uses the shared latest face capture
 * result and the open camera's sensor size.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

/** Qualcomm SDK Face */
public class QualcommFace implements IFaceEngine {

    /** TAG */
    private static final String TAG = QualcommFace.class.getSimpleName();
    /**
     * Vendor request key for turning on smile attributes, carried as a single Byte value.
     */
    public static CaptureRequest.Key<Byte> KEY_SMILE_ENABLE =
        new CaptureRequest.Key<>("org.codeaurora.qcamera3.facial_attr.smile_enable", Byte.class);
    /**
     * Vendor result key holding one smile degree byte per face; getFace reads entry i for face i,
     * so it relies on this array having the same order as STATISTICS_FACES.
     */
    public static CaptureResult.Key<byte []> KEY_SMILE_DEGREE =
        new CaptureResult.Key<>("org.codeaurora.qcamera3.stats.smile_degree", byte[].class);
    /**
     * Vendor result key holding one smile confidence byte per face, indexed the same way as the
     * degree array.
     */
    public static CaptureResult.Key<byte []> KEY_SMILE_CONFIDENCE =
       new CaptureResult.Key<>("org.codeaurora.qcamera3.stats.smile_confidence", byte[].class);
    /**
     * Context passed to FaceList and used to look up the sensor size in processImage.
     */
    private Context mContext;

    public QualcommFace(Context context) {
        mContext = context;
    }

    /**
     * Builds one ExtendedFace per detected face; a null or empty face array yields a zero-length
     * array rather than null.
     */
    private ExtendedFace[] getFace(CaptureResult cap, Rect sensorSize) {
        ExtendedFace[] faces = new ExtendedFace[0];
        // transZoomRect reads fields of this rect before any check, so a null crop region throws
        // here and process turns that into an empty list.
        Rect cropRegion = cap.get(CaptureResult.SCALER_CROP_REGION);
        Face cameraFaces[] = cap.get(CaptureResult.STATISTICS_FACES);
        if (cameraFaces == null || cameraFaces.length == 0) {
            return faces;
        }
        faces = new ExtendedFace[cameraFaces.length];

        // Face Information
        for (int i = 0; i < faces.length; ++i) {
            faces[i] = new ExtendedFace(cameraFaces[i].getId());
            // The zoom correction runs first, so the 35% margin is taken from the box already
            // scaled to sensor units.
            Rect rect = makeScaleUpFace(transZoomRect(cameraFaces[i].getBounds(), sensorSize, cropRegion), sensorSize);
            faces[i].setBounds(rect);
            try {
                // Both smile arrays are read again for every face; a null or too-short array
                // throws a RuntimeException that is logged, and that face keeps its bounds without
                // smile values.
                if (Features.FUNC_USE_QCOM_SMILE_AND_FACE.isSupported()) {
                    byte degreeArray[] = cap.get(KEY_SMILE_DEGREE);
                    byte confidenceArray[] = cap.get(KEY_SMILE_CONFIDENCE);
                    faces[i].setSmileDegree(degreeArray[i]);
                    faces[i].setSmileConfidence(confidenceArray[i]);
                }
            } catch (RuntimeException e) {
                AILog.e(TAG, "CaptureResult for smile is Out Of Bounds!", e);
            }
        }
        return faces;
    }

    /**
     * Grows the box by 35% of its width on each side horizontally and 35% of its height on each
     * side vertically, truncating the margins; e.g. (200,300)-(300,380) gives margins 35 and 28,
     * so (165,272)-(335,408). The result is not clamped and may go negative.
     */
    private Rect makeScaleUpFace(Rect faceRect, Rect sensorSize) {
        float scale = 0.35f;
        Rect tmpRect = new Rect(0, 0, 0, 0);
        float tmpW = (faceRect.width() * scale);
        float tmpH = (faceRect.height() * scale);
        tmpRect.left = faceRect.left - (int)tmpW;
        tmpRect.right = faceRect.right + (int)tmpW;
        tmpRect.top = faceRect.top - (int)tmpH;
        tmpRect.bottom = faceRect.bottom + (int)tmpH;
        return tmpRect;
    }

    /**
     * Correct the face rect by using the crop region result.
     */
    private Rect transZoomRect(Rect faceRect, Rect sensorSize, Rect cropRegion) {
        // Maps a face box relative to the crop region back to sensor scale by subtracting the crop
        // origin and multiplying by the sensor-to-crop width ratio on both axes.
        Rect rect = new Rect();
        Rect offsetRect = new Rect(0, 0, 0, 0);
        offsetRect.left = cropRegion.left - sensorSize.left;
        offsetRect.top = cropRegion.top - sensorSize.top;
        // A zero-width crop returns the face unchanged, which also keeps the division below from
        // dividing by zero.
        if (cropRegion.width() == 0) {
            return faceRect;
        }
        // Example: sensor 4000 wide and crop 2000 wide at left 1000 give coefficient 2, so a face
        // left edge at 1500 becomes (1500-1000)*2 = 1000.
        float coefficient = (float)sensorSize.width() / cropRegion.width();
        // A crop wider than the sensor is not shrunk; only the offset is removed.
        if (sensorSize.width() < cropRegion.width()) {
            coefficient = 1;
        }
        rect.left = (int)((faceRect.left - offsetRect.left) * coefficient);
        rect.top = (int)((faceRect.top - offsetRect.top) * coefficient);
        rect.right = (int)((faceRect.right - offsetRect.left) * coefficient);
        rect.bottom = (int)((faceRect.bottom - offsetRect.top) * coefficient);
        return rect;
    }

    /**
     * Never returns null: a null result or any exception from getFace or FaceList yields an empty
     * list that still carries imageInfo.
     */
    public FaceList process(CaptureResult cap, Rect sensorSize, ImageInfo imageInfo) {
        AILog.d(TAG, "process() start"
                    + " cap="        + cap
                    + " sensor="     + sensorSize
                    + " imageInfo="  + imageInfo);
        ArrayList<FaceInfo> dummyList = new ArrayList<>();
        if (cap == null) {
            return new FaceList(dummyList, imageInfo);
        }

        try {
            ExtendedFace[] faces = getFace(cap, sensorSize);
            FaceList faceList = new FaceList(mContext, faces, imageInfo);
            return faceList;
        } catch (Exception e) {
            AILog.w(TAG, "process()", e);
        }
        return new FaceList(dummyList, imageInfo);
    }

    @Override
    public FaceList processImage(byte[] imageData, ImageInfo imageInfo) {
        // The frame bytes are not used; the faces come from the capture result stored in
        // CameraData for the currently open camera.
        return process(CameraData.getFaceCaptureResult(),
                DeviceInfo.getCameraSensorSize(mContext,
                        CameraData.getOpenCameraId()), imageInfo);
    }

    @Override
    public String toString() {
        return TAG;
    }
}
