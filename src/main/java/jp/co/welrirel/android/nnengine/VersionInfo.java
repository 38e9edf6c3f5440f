/*
 * Exposes a fixed version string through one static getter.
 */
package jp.co.welrirel.android.nnengine;

public final class VersionInfo {
    public static String getVersion() {
        return "1.4.3.20220302P7";
    }
}
