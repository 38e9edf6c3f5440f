/*
 * Reads the brand, device and board identifiers from android.os.Build, logs each raw value, and
 * returns it lowercased with every hyphen removed; for example "Ab-Cd" becomes "abcd".
 */
package app.movie.info;

import android.os.Build;

public class DeviceInfo2 {
	private static final String TAG = DeviceInfo2.class.getSimpleName();

	public static String getBrandName(){
		String ret = Build.BRAND;
		AppLog.debug(TAG, "getBrandName: ret=%s", ret);
		return stripDashes(ret.toLowerCase());
	}

	public static String getDeviceName(){
		String ret = Build.DEVICE;
		AppLog.debug(TAG, "getDeviceName: ret=%s", ret);
		return stripDashes(ret.toLowerCase());
	}

	public static String getModelType(){
		String ret = Build.BOARD;
		AppLog.debug(TAG, "getModelType: ret=%s", ret);
		return stripDashes(ret.toLowerCase());
	}

	private static String stripDashes(String targetStr) {
		return targetStr.replace("-", "");
	}
}
