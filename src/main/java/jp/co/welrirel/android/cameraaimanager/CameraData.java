/*
 * Keeps the latest camera capture result and app-registered capture settings in static fields
 * shared by the whole process, and derives photographic values from them. CameraAIManager fills it
 * through its register methods and calls clear on a successful release. Getters that read the
 * capture result fall back to a default (null, -1, true, NOT_SUPPORT or the last exposure value)
 * when no result has been stored or a needed key is missing.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import java.util.List;
import java.util.Locale;

import static java.lang.Math.log;
import static java.lang.Math.sqrt;

public class CameraData {

    private static final String TAG = CameraData.class.getSimpleName();

    /** 顔検出結果なし */
    public static final int NOT_SUPPORT = -1;
    /** 顔が見つからない */
    public static final int NOT_FOUND = 0;
    /** 顔が見つかった */
    public static final int FOUND = 1;

    /**
     * Vendor metadata key names, found by comparing each capture result key's name as a string.
     */
    private static final String KEY_BLUR_SUPPRESSED =
            "com.qti.chi.override.exposureCalculator.blurSuppressed";
    private static final String KEY_WB_P3 = "com.sharp.stats.awb.AWBCCT";
    private static final String KEY_WB_P4 = "org.quic.camera2.statsconfigs.AWBFrameControlCCT";

    /**
     * Initial values match those restored by clear; the two must be kept in step.
     */
    private static int sPreviewRotation = 90;
    private static Size sStillSize;
    private static int sFocusObjectId = -1;
    private static String sCameraId;
    private static CaptureResult sCaptureResult;
    private static CaptureResult sFaceCaptureResult;
    /**
     * Sentinel returned by getExposureValue until a computation succeeds.
     */
    private static double sEv = 99;
    private static int sZoom = -1;
    private static float sZoomScale = -1.0f;

    public static void setPreviewRotation(final int value) {
        sPreviewRotation = value;
    }

    public static int getPreviewRotation() {
        return sPreviewRotation;
    }

    public static void setStillSize(final Size size) {
        sStillSize = size;
    }

    public static Size getStillSize() {
        return sStillSize;
    }

    public static void setFocusObjectId(final int value) {
        sFocusObjectId = value;
    }

    public static int getFocusObjectId() {
        return sFocusObjectId;
    }

    public static void setZoom(final int value) {
        sZoom = value;
    }

    public static int getZoom() {
        return sZoom;
    }

    public static void setZoomScale(final float value){
        sZoomScale = value;
    }

    public static float getZoomScale(){
        return sZoomScale;
    }


    /**
     * A null id or result is ignored, so the previous values stay. A result is also kept as the
     * face result only when its face detect mode is present and not OFF, so the face result can be
     * older than the latest result.
     */
    public static void setCaptureResult(final String cameraId, final CaptureResult result) {
        if (cameraId == null) {
            return;
        }
        if (result == null) {
            return;
        }
        sCaptureResult = result;
        sCameraId = cameraId;
        final Integer faceMode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
        if (faceMode != null) {
            if(faceMode != CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF) {
                sFaceCaptureResult = result;
            }
        }
    }

    public static CaptureResult getCaptureResult() {
        return sCaptureResult;
    }

    public static CaptureResult getFaceCaptureResult() {
        return sFaceCaptureResult;
    }

    /**
     * Computes EV = tv + av - isov and caches it. For example, 10 ms exposure gives tv 6.64, f/2.0
     * gives av 2, and ISO 100 with boost 100 gives isov 0, so EV is 8.64.
     */
    public static double getExposureValue(final Context context) {
        try {
            final double tv = getTimeValue();
            final double av = getApertureValue(context);
            final double isov = getIsoValue();
            sEv = tv + av - isov;
            AILog.d(TAG, "EV=" + String.format(Locale.US, "%.2f", sEv) +
                    " [tv=" + String.format(Locale.US, "%.2f", tv)
                    + " av=" + String.format(Locale.US, "%.2f", av)
                    + " isov=" + String.format(Locale.US, "%.2f", isov) + "]");
        } catch (final Exception e) {
            // Do nothing.
        }
        // After any failure above, for example no stored result or a missing key, the previous sEv
        // is returned, which is 99 if none has been computed.
        AILog.d(TAG, "EV=" + String.format(Locale.US, "%.2f", sEv));
        return sEv;
    }

    /**
     * Sensitivity times boost, divided by 100 with integer division, then turned into a double
     * string: 400 with boost 100 gives "400.0". Returns null if there is no result or a key is
     * missing.
     */
    public static String getIso() {
        String result = null;
        if (sCaptureResult != null) {
            try {
                result = String.valueOf((double) (sCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY)
                        * sCaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST) / 100));
            } catch (final Exception e) {
                // Do nothing.
            }
        }
        return result;
    }

    public static String getShutterSpeed() {
        String result = null;
        if (sCaptureResult != null) {
            try {
                // Exposure time in nanoseconds divided by one million gives milliseconds, e.g.
                // 10000000 becomes "10.0".
                result = String.valueOf(sCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000d / 1000d);
            } catch (final Exception e) {
                // Do nothing.
            }
        }
        return result;
    }

    /**
     * Returns the first element of whichever vendor white-balance array is found first among the
     * result's keys, or -1 if neither has a value.
     */
    public static int getWhiteBalance() {
        int result = -1;
        try {
            // With no stored result this throws; the exception is caught and logged, and -1 is
            // returned.
            final List<CaptureResult.Key<?>> led_keys = sCaptureResult.getKeys();
            for (int i = 0; i < led_keys.size(); i++) {
                int[] whiteBalance_temp;
                switch (led_keys.get(i).getName()) {
                case KEY_WB_P3:
                    whiteBalance_temp = (int[]) sCaptureResult.get(led_keys.get(i));
                    if (whiteBalance_temp != null) {
                        AILog.d(TAG, "key=" + KEY_WB_P3
                                + " value=" + whiteBalance_temp[0]);
                        return whiteBalance_temp[0];
                    }
                    break;
                case KEY_WB_P4:
                    whiteBalance_temp = (int[]) sCaptureResult.get(led_keys.get(i));
                    if (whiteBalance_temp != null) {
                        AILog.d(TAG, "key=" + KEY_WB_P4
                                + " value=" + whiteBalance_temp[0]);
                        return whiteBalance_temp[0];
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (final Exception e) {
            AILog.w(TAG, "getWhiteBalance()", e);
        }
        return result;
    }

    public static String getOpenCameraId() {
        return sCameraId;
    }

    /**
     * Defaults to true; it is false only when the vendor blur key is present and its first byte is
     * 0. The scan stops at the first key with that name.
     */
    public static boolean isBlurSuppressed() {
        boolean result = true;
        if (sCaptureResult != null) {
            final List<CaptureResult.Key<?>> key = sCaptureResult.getKeys();
            try {
                for (int i = 0; i < key.size(); i++) {
                    if (KEY_BLUR_SUPPRESSED.equals(key.get(i).getName())) {
                        final byte[] flag = (byte[]) sCaptureResult.get(key.get(i));
                        if ((flag != null) && (flag[0] == 0)) {
                            result = false;
                        }
                        break;
                    }
                }
            } catch (final Exception e) {
                AILog.w(TAG, "isBlurSuppressed()", e);
            }
        }
        AILog.d(TAG, "isBlurSuppressed()=" + result);
        return result;
    }

    /**
     * NOT_SUPPORT means no result with face detection on has been stored since start or since
     * clear.
     */
    public static int getFaceDetectionResult() {
        if (sFaceCaptureResult == null) {
            return NOT_SUPPORT;
        }
        if (sFaceCaptureResult.get(CaptureResult.STATISTICS_FACES).length > 0) {
            return FOUND;
        }
        return NOT_FOUND;
    }

    /**
     * Restores the same defaults as the field initializers.
     */
    public static void clear() {
        sPreviewRotation = 90;
        sStillSize = null;
        sFocusObjectId = -1;
        sCameraId = null;
        sCaptureResult = null;
        sFaceCaptureResult = null;
        sEv = 99;
        sZoom = -1;
        sZoomScale = -1.0f;
    }

    @Override
    public String toString() {
        return "[Still=" + sStillSize +
                " Rotation=" + sPreviewRotation +
                " ShutterSpeed=" + getShutterSpeed() +
                " Iso=" + getIso() + "]";
    }

    private static double getTimeValue() {
        // Nanoseconds divided by 1e9 gives seconds; tv = log2(1 / t), so 0.01 s gives 6.64.
        final double time = sCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000d / 1000d / 1000d;
        final double result = log(1 / time) / log(2);
        return result;
    }

    private static double getApertureValue(final Context context) {
        // If the camera characteristics or the apertures cannot be read, f/20 is used.
        float aperture = 20;
        try {
            final float[] value = DeviceInfo.getCameraCharacteristics(context, sCameraId).get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            aperture = value[0];
        } catch (final Exception e) {
            aperture = 20;
        }
        // Log base sqrt(2) is twice log base 2, so f/2.0 gives 2 and the default f/20 gives about
        // 8.64.
        final double result = log(aperture) / log((sqrt(2)));
        return result;
    }

    private static double getIsoValue() {
        // Sensitivity times boost, divided by 100 with integer division and then by 100, and log2
        // of the result: ISO 400 with boost 100 gives log2(4) = 2.
        final double result = (log((sCaptureResult.get(
                CaptureResult.SENSOR_SENSITIVITY)
                * sCaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST)) / 100 / 100d)) / log(2);
        return result;
    }
}
