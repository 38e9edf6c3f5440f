/*
 * Defines a face engine's hooks for setup, per-frame processing of a Bitmap or raw byte buffer,
 * and teardown. Every default reports success or returns an empty FaceList tied to the given
 * ImageInfo, so an implementation overrides only what it supports.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Bitmap;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;

public interface IFaceEngine {
    default boolean init() {
        return true;
    }

    default FaceList processBitmap(Bitmap bitmap, ImageInfo imageInfo) {
        ArrayList<FaceInfo> faceInfoList = new ArrayList<>();
        return new FaceList(faceInfoList, imageInfo);
    }

    default FaceList processImage(byte[] image, ImageInfo imageInfo) {
        ArrayList<FaceInfo> faceInfoList = new ArrayList<>();
        return new FaceList(faceInfoList, imageInfo);
    }

    default boolean release() {
        return true;
    }

    default boolean isAvailable() {
        return true;
    }
}
