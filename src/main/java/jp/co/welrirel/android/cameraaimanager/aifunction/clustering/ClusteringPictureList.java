/*
 * Keeps a list of picture paths in SharedPreferences as a JSON array and walks through it for
 * clustering, loading one rotated bitmap at a time. The constructor loads the stored list,
 * setPicture appends to it, and exportPreferences writes it back. hasNext and next sample the list
 * with a step so that at most MAX_ANALYSIS pictures are read, unless CLUSTERING_ALL is set.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.clustering;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemProperties;

import java.io.File;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.media.JpegUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * クラスタリングの対象画像をリストに持ち、JSONで保存する.
 *
 * */
public class ClusteringPictureList {
	private static final String TAG = ClusteringPictureList.class.getSimpleName();

	/**
	 * True only when the debug system property is set and the device is a debug build; then every
	 * stored picture is read.
	 */
	public static final boolean CLUSTERING_ALL =
	        SystemProperties.getBoolean("cameraai.debug.clusteringAll", false) && DeviceInfo.isDebug();
	private static final int MAX_ANALYSIS = 20;

	private SharedPreferences mPreferences;
	private static final String PICTURE_LIST = "picture_list";
	private static final String KEY_PICTURE_LIST = "key_picture_list";
	private Context mContext;

	private JSONArray mArray;
	/**
	 * Starts at -1 so that the first next() with step 1 lands on index 0; it is a float so that
	 * fractional steps accumulate.
	 */
	private float mIndex = -1;
	private Bitmap mBitmap = null;

	public ClusteringPictureList(Context context) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences(PICTURE_LIST, Context.MODE_PRIVATE);
		mArray = importPreferences();
	}

	/**
	 * The step is recomputed on each call from the current list length, so calling setPicture
	 * during a walk changes the later steps.
	 */
	private float getStep() {
		boolean isAll = CLUSTERING_ALL;
		if (isAll) {
			return 1;
		}
		// Example: with 50 stored paths the step is 2.5. mIndex keeps the fraction, so next()
		// visits 1, 4, 6, 9, … and reads MAX_ANALYSIS pictures.
		return (mArray.length() > MAX_ANALYSIS) ? mArray.length() / (float)MAX_ANALYSIS : 1;
	}

	private JSONArray importPreferences() {
		AILog.d(TAG, "importPreferences() start");

		String json = mPreferences.getString(KEY_PICTURE_LIST, "");
		// A missing key reads as the empty default and yields an empty list.
		if (json.equals("")) {
			AILog.d(TAG, "Preferences is empty.");
			return new JSONArray();
		}

		try {
			JSONArray src = new JSONArray(json);
			JSONArray dst = new JSONArray();
			for (int i = 0; i < src.length(); i++) {
				String path = src.getString(i);
				// Paths whose file no longer exists are dropped, so at load time the in-memory
				// list holds only existing files.
				if (!(new File(path).exists())) {
					continue;
				}
				dst.put(path);
			}
			AILog.d(TAG, "importPreferences() end pic: " + src.length() + " -> "+ dst.length());
			return dst;
		} catch (JSONException e) {
			AILog.w(TAG, "importPreferences()", e);
			// Unparseable stored JSON is removed so that later loads and isNeedClustering start
			// from nothing.
			clearPreferences();
		}
		return new JSONArray();
	}

	/**
	 * クラスタリングが必要か判定する.
	 */
	public static boolean isNeedClustering(Context context) {
		SharedPreferences preferences =
				context.getSharedPreferences(PICTURE_LIST, Context.MODE_PRIVATE);
		String json = preferences.getString(KEY_PICTURE_LIST, "");
		// Any non-empty stored string counts; it is not parsed, and its files are not checked.
		boolean result = (json.length() > 0);

		AILog.d(TAG, "isNeedClustering() "+ result);
		return result;
	}

	/**
	 * Preferencesを削除する.
	 */
	public void clearPreferences() {
		AILog.d(TAG, "clearPreferences() start");
		SharedPreferences pref = mContext.getSharedPreferences(PICTURE_LIST, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(KEY_PICTURE_LIST);
		editor.apply();
	}

	/**
	 * 現在のリストをPreferencesに保存する.
	 */
	public void exportPreferences() {
		AILog.d(TAG, "exportPreferences() start pic: "+ mArray.length());

		//クラスタリング対象の画像無し
		if (mArray.length() <= 0) {
			// An empty list returns without writing, so a previously stored list stays as it was.
			return;
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_PICTURE_LIST, mArray.toString());
		editor.apply();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean hasNext() {
		// Tests the index that the next call to next() would use; with an empty list (int)(-1 + 1)
		// = 0 is not below 0, so the result is false.
		int index = (int) (mIndex + getStep());
		return (index < mArray.length());
	}

	public void next() {
		mIndex = mIndex + getStep();
		// Cleared first so that a failed read leaves getBitmap() returning null rather than the
		// previous picture.
		mBitmap = null;

		try {
			// The float index is truncated to pick the entry; any failure while reading or
			// decoding is logged, not thrown.
			String file = mArray.getString((int) mIndex);
			mBitmap = JpegUtil.getRotatedBitmap(file);
			AILog.d(TAG, "next() index: "+ mIndex +" File:"+ file);
		} catch (Exception e) {
			AILog.w(TAG, "next()", e);
		}
	}

	public void setPicture(String picturePath) {
		AILog.d(TAG, "setPicture() start");
		// Only the in-memory list changes; exportPreferences must be called to store it.
		mArray.put(picturePath);
	}

}
