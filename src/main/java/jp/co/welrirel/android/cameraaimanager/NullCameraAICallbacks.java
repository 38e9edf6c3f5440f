/*
 * Implements CameraAIManager.CameraAICallbacks with empty bodies, so every progress, detection,
 * scene, framing, important-area and shutter-trigger event passed to it is dropped. Its toString
 * returns the class's simple name.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;

public class NullCameraAICallbacks implements CameraAIManager.CameraAICallbacks {

  private static final String TAG = NullCameraAICallbacks.class.getSimpleName();

  @Override
  public void onDigestProgress(int progress) {
  }

  @Override
  public void onDetected(ArrayList<ObjectInfoEx> objects) {
  }

  @Override
  public void onSceneChanged(float[] scene) {
  }

  @Override
  public void notifyFramingInfo(FramingInfo framingInfo) {
  }

  @Override
  public void notifyImportantArea(Rect rect, long time) {
  }

  @Override
  public void notifyShutterTrigger(Trigger trigger) {
  }

  @Override
  public String toString() {
    return TAG;
  }

}
