/*
 * Wraps the faces found in one image together with its ImageInfo, converting detector output into
 * FaceInfo objects and sorting them with ObjectSizeComparator on construction. One constructor
 * maps ExtendedFace bounds through RectConverter from sensor to preview coordinates. Another
 * builds FaceInfo from FaceResult entries and drops invalid ones, and the third adopts an existing
 * list. clone deep-copies the faces for callers that need an independent list.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;

import facedetect.FaceResult;

public class FaceList {
    private static final String TAG = "FaceList";
    private ArrayList<FaceInfo> mFaceList;
    private ImageInfo mImageInfo;

    public FaceList(Context context, ExtendedFace[] detectFaces, ImageInfo imageInfo) {
        mImageInfo = imageInfo;
        mFaceList = toFaceList(context, detectFaces, imageInfo);
        Collections.sort(mFaceList, new ObjectInfoConverter.ObjectSizeComparator());
    }

    public FaceList(SparseArray<FaceResult> faceResultList, ImageInfo imageInfo) {
        mImageInfo = imageInfo;
        mFaceList = toFaceList(faceResultList, imageInfo);
        Collections.sort(mFaceList, new ObjectInfoConverter.ObjectSizeComparator());
    }

    /**
     * Adopts the given list without copying and sorts it in place, so the caller's list is
     * reordered and shared.
     */
    public FaceList(ArrayList<FaceInfo> faceInfoList, ImageInfo imageInfo) {
        mImageInfo = imageInfo;
        mFaceList = faceInfoList;
        Collections.sort(mFaceList, new ObjectInfoConverter.ObjectSizeComparator());
    }

    private ArrayList<FaceInfo> toFaceList(Context context, ExtendedFace[] detectFaces, ImageInfo imageInfo) {
        final ArrayList<FaceInfo> re = new ArrayList<>();
        for (int i = 0; i < detectFaces.length; i++) {
            Rect area = detectFaces[i].getBounds();
            // A value of -1 means no smile value and is kept as is; otherwise the degree is scaled
            // to a fraction, so 85 becomes 0.85.
            float smileScore = (detectFaces[i].getSmileDegree() == -1) ?
                    -1 : detectFaces[i].getSmileDegree() / 100.0f;

            // Euler angles are not read from ExtendedFace and stay 0.
            FaceInfo person = new FaceInfo(RectConverter.sensorToPreview(context, area, imageInfo.getRect()),
                                "person_face", 7, -1.0F,
                                imageInfo, detectFaces[i].getId(), smileScore,
                                0, 0, FaceInfo.Engine.QUALCOMM);
            re.add(person);
        }
        return re;
    }

    private ArrayList<FaceInfo> toFaceList(SparseArray<FaceResult> faceReslutList, ImageInfo imageInfo) {
        final ArrayList<FaceInfo> re = new ArrayList<>();
        for (int i = 0; i < faceReslutList.size(); i++) {
            final FaceResult faceResult = faceReslutList.valueAt(i);
            // A face is treated as invalid and skipped only when its smile score is -1 and its
            // EulerZ is exactly 0; either value on its own keeps the face.
            if (faceResult.getSmileScore() == -1.0f && faceResult.getEulerZ() == 0.0f) {
                AILog.d(TAG, "invalid face!");
                continue;
            }
            final FaceInfo person = new FaceInfo(faceResult, imageInfo);
            re.add(person);
        }
        return re;
    }

    @Override
    public FaceList clone() {
        // Each FaceInfo is cloned, but the ImageInfo object is shared with the original; the
        // adopting constructor sorts the new list again.
        ArrayList<FaceInfo> faceInfoList = new ArrayList<>();
        for (FaceInfo faceInfo : mFaceList) {
            faceInfoList.add(faceInfo.clone());
        }
        return new FaceList(faceInfoList, mImageInfo);
    }

    /**
     * Returns the internal list, so any change the caller makes alters this FaceList.
     */
    public ArrayList<FaceInfo> getList() {
        return mFaceList;
    }

    public ArrayList<RectF> getFaceRectF() {
        ArrayList<RectF> faceRects = new ArrayList<>();
        // Converts each face area in the current sorted order.
        for (int i = 0; i < mFaceList.size(); i++) {
            final Rect area = mFaceList.get(i).getArea();
            RectF faceRect = RectConverter.toRectF(area);
            faceRects.add(faceRect);
        }
        return faceRects;
    }

    @Override
    public String toString() {
        return "[list=" + mFaceList.size() + " image=" + mImageInfo+ "]";
    }
}
