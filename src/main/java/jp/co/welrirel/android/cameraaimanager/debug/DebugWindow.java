/*
 * Singleton managing debug overlay views drawn over other apps: a graph, a rectangle view, a log
 * view and an auto-zoom log view. When enabled, startDebugWindow creates the views and attaches
 * them through WindowManager on the main looper. The update methods forward data to whichever view
 * exists and otherwise do nothing. stopDebugWindow detaches the views and drops the WindowManager
 * so the next start rebuilds; the Context saved at start supplies the exposure value shown with
 * graph data.
 */
package jp.co.welrirel.android.cameraaimanager.debug;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.StaticHandler;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.data.FiniteList;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;

public class DebugWindow {

    private static final String TAG = DebugWindow.class.getSimpleName();
    private static DebugWindow instance = new DebugWindow();
    private WindowManager.LayoutParams mLayoutParams;
    private Context mContext = null;
    private WindowManager mWindowManager = null;
    private GraphView mGraphView = null;
    private RectView mRectView = null;
    private LogView mLogView = null;
    private AutoZoomLogView mAutoZoomLogView = null;

    private DebugWindow() {}

    public static DebugWindow getInstance() {
        return instance;
    }

    private boolean isEnable(Context context) {
        // Enabled only when the device reports a debug build, the system property
        // cameraai.debug.debugwindow is true and the app may draw overlays; if any one is missing,
        // startDebugWindow returns without doing anything.
        boolean prop = SystemProperties.getBoolean("cameraai.debug.debugwindow", false);
        return (DeviceInfo.isDebug() && prop && Settings.canDrawOverlays(context));
    }

    public void clearDebugWindow() {
        if(mGraphView != null){
            mGraphView.clearGraph();
        }
        if (mRectView != null) {
            mRectView.clearRect();
        }
        if (mLogView != null) {
            mLogView.clearLog();
        }
        if (mAutoZoomLogView != null) {
            mAutoZoomLogView.clearLog();
        }
    }

    public void startDebugWindow(Context context, int type) {
        if (!isEnable(context)) {
            return;
        }

        mContext = context;

        // After the first start, a repeat call only switches the graph's mode and does not change
        // which views are attached.
        if (null != mWindowManager && null != mGraphView) {
            mGraphView.changeMode(type);
            return;
        }

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Full-screen translucent application overlay that takes neither focus nor touches, so
        // input passes to the screen beneath.
        mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // All four views are created regardless of type, so every update method has a target even
        // for views that are never attached.
        mGraphView = new GraphView(context, type);
        mRectView = new RectView(context);
        mLogView = new LogView(context);
        mAutoZoomLogView = new AutoZoomLogView(context);


        // addView runs in a posted task on the main looper, and failures there, such as a missing
        // overlay permission, are logged rather than thrown to the caller.
        new StaticHandler(Looper.getMainLooper()).post(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // モード5ではAutoZoomLogViewのみ表示する
                        if (type == 5) {
                            mWindowManager.addView(mAutoZoomLogView, mLayoutParams);
                        } else {
                            mWindowManager.addView(mGraphView, mLayoutParams);
                            mWindowManager.addView(mRectView, mLayoutParams);
                            mWindowManager.addView(mLogView, mLayoutParams);
                        }
                    } catch (WindowManager.BadTokenException e) {
                        AILog.w(TAG, "startDebugWindow() : permission denied for window type");
                    } catch (NullPointerException e) {
                        AILog.w(TAG, "startDebugWindow() : WindowManager is Null");
                    } catch (Exception e) {
                        AILog.w(TAG, "startDebugWindow()", e);
                    }
                }
            }
        );
    }

    public void stopDebugWindow() {
        if (mWindowManager != null) {
            // Each view is removed and nulled only if it currently has a parent, so a view never
            // attached, such as the graph in mode 5, keeps its reference.
            if (mGraphView != null && mGraphView.getParent() != null) {
                mWindowManager.removeView(mGraphView);
                mGraphView = null;
            }
            if (mRectView != null && mRectView.getParent() != null) {
                mWindowManager.removeView(mRectView);
                mRectView = null;
            }
            if (mLogView != null && mLogView.getParent() != null) {
                mWindowManager.removeView(mLogView);
                mLogView = null;
            }
            if (mAutoZoomLogView != null && mAutoZoomLogView.getParent() != null) {
                mWindowManager.removeView(mAutoZoomLogView);
                mAutoZoomLogView = null;
            }
            // Clearing the manager makes the next startDebugWindow take the full creation path
            // instead of only changing mode.
            mWindowManager = null;
        }
    }

    public void updateAutoZoomLogView(String string) {
        if (mAutoZoomLogView != null) {
            mAutoZoomLogView.update(string);
        }
    }
    public void updateGraphView(StatisticalData statisticalData) {
        if (mGraphView != null){
            // Reads exposure from the Context saved by startDebugWindow; mGraphView is non-null
            // only after such a start.
            mGraphView.updateAE(statisticalData, CameraData.getExposureValue(mContext));
        }
    }

    /**
     * The lists are passed on as an array in call order; DebugListener sends the scene list first,
     * then the five scene scores.
     */
    public void updateGraphView(FiniteList<Float>... lists) {
        if (mGraphView != null){
            mGraphView.updateSR(lists, CameraData.getExposureValue(mContext));
        }
    }

    public void updateLogView(String string) {
        if (mLogView != null) {
            mLogView.update(string);
        }
    }

    public void updateLogViewNormalGuard(boolean status) {
        if (mLogView != null) {
            mLogView.updateNormalGuard(status);
        }
    }

    public void updateLogViewSmileGuard(boolean status) {
        if (mLogView != null) {
            mLogView.updateSmileGuard(status);
        }
    }

    public void updateRectView(ObjectList objectList) {
        if (null != mRectView) {
            mRectView.update(objectList);
        }
    }
}
