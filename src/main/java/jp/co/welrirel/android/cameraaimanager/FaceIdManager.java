/*
 * Gives detected faces ids that stay stable across successive frames. addId sorts a frame's faces
 * by area, largest first, then either numbers them all afresh when the previous frame was empty or
 * calls takeOverId. takeOverId gives each face the id of the nearest overlapping face from the
 * previous frame. The sorted array is then kept as the previous frame for the next call.
 * convertWrapperFace copies camera2 faces into the Camera.Face objects these methods work on.
 */
package jp.co.welrirel.android.cameraaimanager;

import java.util.Arrays;
import java.util.Comparator;

import android.hardware.Camera.Face;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;

public class FaceIdManager {

  // TAGは15字以内
  private static final String TAG = FaceIdManager.class.getSimpleName();

  private static final double DISTANCE_NONE = -1;

  private Face[] mOldFaces = new Face[0];
  /**
   * Next fresh id; it only grows, so no id is handed out twice by one instance.
   */
  private int mFaceId = 0;

  private void removeId(Face[] faces, int removeId) {
    for (int i = 0; i < faces.length; ++i) {
      if (faces[i].id == removeId) {
        // -1 marks an old face as already claimed in this frame, so takeOverId skips it for later
        // faces.
        faces[i].id = -1;
      }
    }
  }

  public static class FaceSizeComparator implements Comparator<Face> {

    @Override
    public int compare(Face object1, Face object2) {
      // 面積の大きい順にする
      int size1 = object1.rect.width() * object1.rect.height();
      int size2 = object2.rect.width() * object2.rect.height();
      return Integer.compare(size2, size1);
    }
  }

  /**
   * 初回起動時のIDのふり直し、IDの引き継ぎ処理
   *
   * @param faces Face配列
   */
  public void addId(Face[] faces) {
    if (faces == null) {
      return;
    }
    // 面積の大きい順にソート
    Arrays.sort(faces, new FaceSizeComparator());

    // Also true after an empty frame, because the empty array is stored at the end.
    if (0 == mOldFaces.length) {
      for (int i = 0; i < faces.length; ++i) {
        faces[i].id = mFaceId;
        ++mFaceId;
      }
    } else {
      takeOverId(faces);
    }

    mOldFaces = faces;
  }

  /**
   * 前回分の顔矩形からIDを引き継ぎ、紐づかなかった場合は新規IDを付与する
   *
   * @param faces 検出された顔矩形
   */
  public void takeOverId(Face[] faces) {
    // Faces arrive sorted largest first, so larger faces claim old ids before smaller ones.
    // Example: old faces with ids 3 and 5 both overlap a new face at distances 12 and 4; the new
    // face gets id 5, and old id 5 is then marked claimed.
    for (int i = 0; i < faces.length; ++i) {
      int id = -1;
      double distance = DISTANCE_NONE;
      for (int j = 0; j < mOldFaces.length; ++j) {
        if (mOldFaces[j].id == -1) {
          continue;
        }
        if (RectRelation.isOverlap(faces[i].rect, mOldFaces[j].rect)) {
          double dist = RectRelation.getDistance(faces[i].rect, mOldFaces[j].rect);
          if ((distance == DISTANCE_NONE) || (distance > dist)) {
            id = mOldFaces[j].id;
            distance = dist;
          }
        }
      }
      if (id == -1) {
        faces[i].id = mFaceId;
        ++mFaceId;
      } else {
        faces[i].id = id;
        removeId(mOldFaces, id);
      }
    }
  }

  public void outputLog(Face[] faces) {
    for (int i = 0; i < faces.length; ++i) {
      AILog.d(TAG, "id=" + faces[i].id + " rect=" + faces[i].rect);
    }
  }

  public Face[] convertWrapperFace(android.hardware.camera2.params.Face[] sailibFaces) {
    if (sailibFaces == null) {
      return null;
    }
    Face[] faces = new Face[sailibFaces.length];
    for (int i = 0; i < sailibFaces.length; ++i) {
      faces[i] = new Face();
      faces[i].id = sailibFaces[i].getId();
      faces[i].leftEye = sailibFaces[i].getLeftEyePosition();
      faces[i].mouth = sailibFaces[i].getMouthPosition();
      faces[i].rect = sailibFaces[i].getBounds();
      faces[i].rightEye = sailibFaces[i].getRightEyePosition();
      faces[i].score = sailibFaces[i].getScore();
    }
    return faces;
  }
}
