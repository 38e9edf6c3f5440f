package jp.co.welrirel.android.cameraaimanager.aicontrol;

/**
 * Both callbacks default to no-op, so implementers override only the events they handle.
 */
public interface IClusterListener {
    default void onUpdated() {
        // No Process
    }
    default void onFatalError() {
        // No Process
    }
}
