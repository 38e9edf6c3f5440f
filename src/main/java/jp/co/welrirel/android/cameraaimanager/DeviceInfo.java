/*
 * Gathers device facts into static state shared by all callers. A static initializer reads the
 * build type and board property once. getCameraCharacteristics caches each camera's
 * characteristics; getCameraId caches the id list and scans it through that cache, and
 * getCameraSensorSize reads the active array from the same cache. getDisplaySize queries the
 * window manager on every call, and nothing shown clears the caches.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

  // TAGは15字以内
  private static final String TAG = DeviceInfo.class.getSimpleName();

  private static boolean sDebug;
  private static String sProduct;
  private static Map<String, CameraCharacteristics> sCameraCharacteristicsMap;
  private static String[] sCameraIdList;

  // Qualcomm
  public static final String OI6 = "SDM450";
  public static final String VG2 = "sm7125";
  public static final String OJ6 = "sm7250";

  public static final String DOZLE = "Dozle";
  public static final String JERID = "Jerid";

  public static final String BANAGHER = "Banagher";
  public static final String SARAH = "Sarah";

  static {
    // True only for eng or userdebug builds; setDebug can override it later.
    sDebug = (Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug"));
    sProduct = SystemProperties.get("ro.product.board");
    sCameraCharacteristicsMap = new HashMap<String, CameraCharacteristics>();
    sCameraIdList = null;
  }

  public static boolean isDebug() {
    return sDebug;
  }

  public static synchronized void setDebug(boolean flg) {
    sDebug = flg;
  }

  public static String getProduct() {
    return sProduct;
  }

  public static CameraCharacteristics getCameraCharacteristics(Context context, String cameraId) {
    CameraCharacteristics c = null;
    if (sCameraCharacteristicsMap.containsKey(cameraId)) {
      c = sCameraCharacteristicsMap.get(cameraId);
    } else {
      CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      // A failed query logs, caches nothing and returns null, so the next call for that id tries
      // again.
      try {
        c = cm.getCameraCharacteristics("" + cameraId);
        sCameraCharacteristicsMap.put(cameraId, c);
      } catch (Exception e) {
        AILog.e(TAG, "getCameraCharacteristics()", e);
      }
    }
    return c;
  }

  public static String getCameraId(Context context, int facing) {
    String cameraId = null;

    try {
      // The list is fetched once; if getCameraIdList throws, the field stays null and the next
      // call retries.
      if (sCameraIdList == null) {
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        sCameraIdList = cm.getCameraIdList();
      }

      // Returns the first id, in the order the camera service listed them, whose LENS_FACING
      // equals facing. It returns null if none matches or if any lookup throws, since the catch
      // below absorbs it.
      for (String id : sCameraIdList) {
        CameraCharacteristics c = getCameraCharacteristics(context, id);
        if (c.get(CameraCharacteristics.LENS_FACING) == facing) {
          cameraId = id;
          break;
        }
      }
    } catch (Exception e) {
      AILog.w(TAG, "getCameraId()", e);
    }

    return cameraId;
  }

  public static Rect getCameraSensorSize(Context context, String cameraId) {
    Rect size = null;

    try {
      CameraCharacteristics c = getCameraCharacteristics(context, cameraId);
      size = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      // Shifts the active array to start at the origin and keeps its size: an array of (8, 8,
      // 4040, 3040) becomes (0, 0, 4032, 3032).
      int ox = -size.left;
      int oy = -size.top;
      size.offset(ox, oy);
    } catch (Exception e) {
      AILog.w(TAG, "getCameraSensorSize()", e);
    }

    return size;
  }

  public static Size getDisplaySize(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point point = new Point(0, 0);

    // getRealSize reports the full display size in pixels, including areas taken by system
    // decorations, for the current rotation.
    display.getRealSize(point);

    return new Size(point.x, point.y);
  }
}
