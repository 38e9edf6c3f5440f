/*
 * Base for every zoom state. It holds the start PlayInfo that fixes the state's id and scale, the
 * start and last-seen timestamps, and the listener through which a state announces its successor
 * or a new target. Subclasses implement onDetected and getPlayInfo. Preview size is static and so
 * shared by all states. The listener starts as a no-op, so a state can report transitions before
 * anyone registers.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.os.SystemProperties;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public abstract class ZoomStateBase {

    public final static long MOVE_ONLY_TIME_FACE = 3000;
    public final static long MOVE_ONLY_TIME_UPPER_BODY = 3000;
    public final static long MOVE_ONLY_TIME_BODY = 3000;
    public final static long MOVE_ONLY_TIME_PANNING_ZOOM_OUT = 3000;
    public static final long SCENERY_GUARD_TIME = 3000;
    public static final long OBJECT_LOST_TIME_OUT = 2000;
    public static final long OBJECT_LOST_TIME_OUT_FOR_FACE = 1000;
    public static final long OBJECT_LOST_TIME_OUT_FOR_ZOOMING = 500;
    public static final long FACE_LOST_TIME_OUT = 1000;
    public static final long WAITING_GUARD_TIME = 2000;
    public static final long SCENERY_TIME_OUT = 5000;

    public static final float TARGET_LOST_MARGIN = 0.75f;
    public static final float SCALE_SCENERY = 2.0f;
    public static final float SCALE_MINIMUM = 1.0f;
    public static final float SCALE_MAXIMUM_FHD = 2.0f;   // 拡大率FHD
    public static final float SCALE_MAXIMUM_4K = 4.0f;    // 拡大率4K
    public static final float SCALE_MAXIMUM_8K = 6.0f;    // 拡大率8K

    public static final int MOVIE_SIZE_FHD = 1920 * 1080; // FHDの動画サイズ
    public static final int MOVIE_SIZE_4K = 3840 * 2160;  // 4Kの動画サイズ
    public static final int MOVIE_SIZE_8K = 7680 * 4320;  // 8Kの動画サイズ

    /**
     * Evaluated once when the class loads; the debug window needs both the system property and a
     * debug device.
     */
    public static final boolean DEBUG_WINDOW =
            SystemProperties.getBoolean("cameraai.debug.debugwindow", false) && DeviceInfo.isDebug();

    private static final String TAG = ZoomStateBase.class.getSimpleName();

    /**
     * Static, so one preview size applies to every state instance; getPlayInfoEntire and the
     * subclasses' scale and rect calculations read it.
     */
    public static int mPreviewHeight;
    public static int mPreviewWidth;

    public long mObjectLastTime;
    /**
     * A no-op listener by default, so calls made before registerListener or after
     * unregisterListener are dropped.
     */
    public ZoomStateListener mZoomStateListener = new NullZoomStateListener();
    public PlayInfo mStartPlayInfo;
    public long mStartTime;

    public void finish() {}

    /**
     * 自分自身のIDを返す<br>
     *
     * @return ID
     */
    public int getId() {
        // Returns -1 when no start PlayInfo is set.
        int id = -1;
        if (mStartPlayInfo != null) {
            id = mStartPlayInfo.id;
        }
        return id;
    }

    /**
     * 基準のPlayInfoを取得する<br>
     * 枠固定の状態によって処理が異なるため、上記実態は自前ズームStateに任せる<br>
     *
     * @param rImageInfo 画像情報：基準計算に必要
     * @return 基準のPlayInfo
     */
    abstract PlayInfo getPlayInfo(ImageInfo rImageInfo);

    // 全体が見えるPlayInfoを取得する
    public PlayInfo getPlayInfoEntire(int id) {
        // Centers the view on integer halves of the preview size at the minimum scale, which shows
        // the whole frame.
        return new PlayInfo(id, SCALE_MINIMUM, mPreviewWidth / 2, mPreviewHeight / 2, null, null);
    }

    public boolean isEntire() {
        // Exact float comparison, true only when the scale equals 1.0.
        return mStartPlayInfo.scale == SCALE_MINIMUM;
    }

    /**
     * 自前ズームの状態判定を行う<br>
     * 枠固定の状態によって処理が異なるため、上記実態は自前ズームStateに任せる<br>
     *
     * @param rObjectList 判定対象オブジェクトリスト
     */
    abstract void onDetected(ObjectList rObjectList);

    public void registerListener(final ZoomStateListener rZoomStateListener) {
        AILog.v(TAG, "registerListener() start Listener=" + rZoomStateListener);
        mZoomStateListener = rZoomStateListener;
    }

    /**
     * Resets both the start and last-seen times to now; the scenery timeout and object-lost checks
     * in the subclasses count from these.
     */
    public void setTime() {
        mStartTime = System.currentTimeMillis();
        mObjectLastTime = System.currentTimeMillis();
    }

    public void unregisterListener() {
        AILog.v(TAG, "unregisterListener() start");
        mZoomStateListener = new NullZoomStateListener();
    }

    /**
     * Two overloads let a caller report either a fixed or an immediate successor; the argument's
     * static type picks the overload.
     */
    public interface ZoomStateListener {
        void onStateChanged(FixStateBase rEndZoomState);
        void onStateChanged(ImmediateStateBase rEndZoomState);
        void onTargetChanged(ObjectInfoEx rObjectInfo);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing state.
     */
    public class NullZoomStateListener implements ZoomStateListener {
        @Override
        public void onStateChanged(FixStateBase rEndZoomState) {
        }

        @Override
        public void onStateChanged(ImmediateStateBase rEndZoomState) {
        }

        @Override
        public void onTargetChanged(ObjectInfoEx rObjectInfo) {
        }
    }

}
