package jp.co.welrirel.android.cameraaimanager;

import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

/**
 * Class to write a trace Log
 */
public class AILog {
    /** TAG of CameraAIManager Log */
    private static final String TAG = "CameraAIManager";

    /** Trace file name mode */
    public static final int TRACE_FILE   = 0;

    /** Trace method name mode */
    public static final int TRACE_METHOD = 1;

    /** Enable AILog.v output (Only for debug) */
    private static final boolean LOGV_ENABLE = SystemProperties.getBoolean("cameraai.debug.logv", false);

    /** Show toast for debug */
    private static final boolean DEBUG_TOAST = SystemProperties.getBoolean("cameraai.debug.toast", false);

    /**
     * Change messages into exported format
     * @param tag TAG of method
     * @param msg message
     * @return exported format messages
     */
    private static String format(String tag, String msg) {
        // Every line goes out under the one fixed tag; the caller's tag becomes a prefix, e.g.
        // "Cam: open".
        return tag + ": " + msg;
    }

    /**
     * Write trace Log ("Debug" level, only for debug)
     * @param tag TAG of method
     * @param msg message
     */
    public static synchronized void d(String tag, String msg) {
        // Debug, memory and trace output appear only when DeviceInfo.isDebug() holds; error, info
        // and warning always log.
        if (DeviceInfo.isDebug()) {
            Log.d(TAG, format(tag, msg));
        }
    }

    /**
     * Write Toast for debug
     * @param context context
     * @param msg message
     */
    public static void debugToast(Context context, String msg) {
        // Needs both DeviceInfo.isDebug() and the toast property, which is read once at class
        // load.
        if (DeviceInfo.isDebug() && DEBUG_TOAST) {
            toast(context, msg);
        }
    }

    /**
     * Write trace Log ("Error" level)
     * @param tag TAG of method
     * @param msg message
     */
    public static void e(String tag, String msg) {
        Log.e(TAG, format(tag, msg));
    }

    /**
     * Write trace Log ("Error" level)
     * @param tag TAG of method
     * @param msg message
     * @param th Throwable
     */
    public static void e(String tag, String msg, Throwable th) {
        Log.e(TAG, format(tag, msg));
        // Each stack frame is logged as its own error line; the throwable's message is not logged,
        // and th must not be null.
        StackTraceElement[] el = th.getStackTrace();
        for (StackTraceElement e : el) {
            Log.e(TAG, format(tag, e.toString()));
        }
    }

    /**
     * Write Toast for error
     * @param context context
     * @param msg message
     */
    public static void errorToast(Context context, String msg) {
        if (DeviceInfo.isDebug()) {
            toast(context, msg);
        }
    }

    /**
     * Write trace Log ("Information" level)
     * @param tag TAG of method
     * @param msg message
     */
    public static void i(String tag, String msg) {
        Log.i(TAG, format(tag, msg));
    }

    /**
     * Write trace Log ("Information" level)
     * @param tag TAG of method
     * @param msg message
     * @param th Throwable
     */
    public static void i(String tag, String msg, Throwable th) {
        // Unlike e, the throwable goes to Log itself, which appends its stack trace.
        Log.i(TAG, format(tag, msg), th);
    }

    /**
     * Write a message with native heap usage ("Verbose" level, only for debug)
     * @param tag TAG of method
     * @param msg message
     */
    public static synchronized void memory(String tag, String msg) {
        if (DeviceInfo.isDebug()) {
            // Native heap size, allocated and free bytes follow as tab separated name and value
            // pairs.
            Log.v(TAG, format(tag, msg
                    + "\t" + "HeapSize" + "\t" + Debug.getNativeHeapSize()
                    + "\t" + "HeapAlloc" + "\t" + Debug.getNativeHeapAllocatedSize()
                    + "\t" + "HeapFree" + "\t" + Debug.getNativeHeapFreeSize()
            ));
        }
    }

    /**
     * Write Toast
     * @param context context
     * @param message message
     */
    private static void toast(final Context context, final String message) {
        // A null context or message shows nothing.
        if (context == null) {
            return;
        }
        if (message == null) {
            return;
        }

        // Posting to the main looper lets any thread request a toast; it appears later, not before
        // this returns.
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Write trace Log ("Verbose" level) with the file name and line number of the callers
     * only for debug
     * @param tag TAG of method
     * @param msg message
     */
    public static synchronized void trace(String tag, String msg) {
        trace(tag, msg, TRACE_FILE);
    }

    /**
     * Write trace Log ("Verbose" level) with the callers, only for debug
     * @param tag TAG of method
     * @param msg message
     * @param mode TRACE_FILE or TRACE_METHOD
     */
    public static synchronized void trace(String tag, String msg, int mode) {
        if (DeviceInfo.isDebug()) {
            StringBuilder sb = new StringBuilder();
            // Frame 0 is this method, so up to three callers from index 1 are listed, nearest
            // first; through the two argument overload, frame 1 is that overload.
            StackTraceElement st[] = new Throwable().getStackTrace();
            if (st != null && st.length >= 1) {
                sb.append("[");
                for (int i = 1; i < st.length && i <= 3; i++) {
                    StackTraceElement e = st[i];
                    if (i > 1) {
                        sb.append(" <- ");
                    }

                    // Unknown modes fall back to the file and line form, e.g. "[A.java(42) <-
                    // B.java(10)]".
                    switch (mode) {
                        case TRACE_METHOD:
                            sb.append(e.getMethodName());
                            break;
                        case TRACE_FILE:
                        default:
                            sb.append(e.getFileName());
                            sb.append("(");
                            sb.append(e.getLineNumber());
                            sb.append(")");
                            break;
                    }

                }
                sb.append("]");
            }
            Log.v(TAG, format(tag, msg + " " + sb.toString()));
        }
    }

    /**
     * Write trace Log ("Verbose" level) (only for debug)
     * @param tag TAG of method
     * @param msg message
     */
    public static synchronized void v(String tag, String msg) {
        // Needs DeviceInfo.isDebug() and the logv property, read once at class load; changing the
        // property later has no effect.
        if (DeviceInfo.isDebug() && LOGV_ENABLE) {
            Log.v(TAG, format(tag, msg));
        }
    }

    /**
     * Write trace Log ("Warning" level)
     * @param tag TAG of method
     * @param msg message
     */
    public static void w(String tag, String msg) {
        Log.w(TAG, format(tag, msg));
    }

    /**
     * Write trace Log ("Warning" level)
     * @param tag TAG of method
     * @param msg message
     * @param th Throwable
     */
    public static void w(String tag, String msg, Throwable th) {
        Log.w(TAG, format(tag, msg), th);
    }
}
