package jp.co.welrirel.android.cameraaimanager.log;

import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.cameraaimanager.AILog;

/** インテントを発行クラス. */
public class DataAnalysis {
	/** LiveStoryシナリオのキー. */
	public static final String KEY_LIVE_STORY_SCENARIO = "live_story_scenario";
	/** 部分動画の撮影数のキー. */
	public static final String KEY_LIVE_SHUTTER_COUNT = "live_shutter_count";
	/** TAG Name. */
	private static final String TAG = "DataAnalysis";
	/** プロファイル (パッケージ名). */
	private static final String PACKAGE_NAME = "jp.co.welrirel.android.cameraaimanager";
	/** プロファイル（バージョン). */
	private static final String APP_VERSION = "1.0.0";

	/**
	 * デバックーログ. 利用状況送信する
	 *
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            キー
	 * @param usageValueNumber
	 *            value値
	 */
	public static void sendUsageStatus(final Context context, final String key,
			final int usageValueNumber) {
		// The int is boxed to Integer, so it is sent as an int extra with no string value.
		sendUsageStatus(context, key, null, usageValueNumber, null);
	}

	/**
	 * デバックーログ. 利用状況送信する
	 *
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            キー
	 * @param usageValue
	 *            value値
	 * @param usageValueNumber
	 *            value値（数値）
	 * @param usageValueNumber2
	 *            value値（数値２）
	 */
	public static void sendUsageStatus(final Context context, final String key,
			final String usageValue, final Object usageValueNumber,
			final Object usageValueNumber2) {
		AILog.d(TAG, "sendUsageStatus() start key=" + key + " valueString="
				+ usageValue + " valueNumber=" + usageValueNumber
				+ " valueNumber2=" + usageValueNumber2);

		Intent intent = new Intent();
		// An explicit component, so the broadcast reaches only this receiver class. The extras
		// carry the send time in epoch milliseconds as EXTRA_TIMESTAMP.
		intent.setClassName("sharp.jp.android.makersiteappli",
				"sharp.jp.android.makersiteappli.logmanager.AddLogReciever");
		intent.setAction("sharp.jp.android.makersiteappli.addlog.usage_status");

		// -------------------------------------------------
		// あぷりのプロファイル送信
		// -------------------------------------------------
		// プロファイル（パッケージ名）
		intent.putExtra("EXTRA_PACKAGE_NAME", PACKAGE_NAME);
		// プロファイル（バージョン）
		intent.putExtra("EXTRA_APP_VERSION", APP_VERSION);
		// プロファイル（タイムスタンプ）
		intent.putExtra("EXTRA_TIMESTAMP",
				System.currentTimeMillis());

		// -------------------------------------------------
		// usage-statusログ
		// -------------------------------------------------
		// 利用状況(キー)
		intent.putExtra("EXTRA_USAGE_KEY", key);
		// 利用状況(値)
		if (usageValue != null) {
			// Left out when null, so the receiver finds no value extra at all rather than a null
			// one.
			intent.putExtra("EXTRA_USAGE_VALUE", usageValue);
		}
		// 利用状況(数値)
		setNumber(intent, "EXTRA_USAGE_VALUE_NUM", usageValueNumber);
		// 利用状況(数値2)
		setNumber(intent, "EXTRA_USAGE_VALUE_NUM2",
				usageValueNumber2);

		// ログサービスへブロードキャスト送信
		context.sendBroadcast(intent);
	}

	/**
	 * デバックーログ. 利用状況送信する
	 *
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            キー
	 * @param usageValue
	 *            value値
	 */
	public static void sendUsageStatus(final Context context, final String key,
			final boolean usageValue) {
		// The flag is sent as the string "true" or "false" with no numeric extras.
		sendUsageStatus(context, key, String.valueOf(usageValue), null, null);
	}

	/**
	 * インテント設定. 設定するデータ タイプによって場合わける
	 *
	 * @param intent
	 *            インテント
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	private static void setNumber(Intent intent, String key, Object value) {
		if (value == null) {
			return;
		} else if (value.getClass() == Integer.class) {
			// Each branch unboxes so the matching putExtra overload runs, and the receiver must
			// read it with the matching typed getter.
			intent.putExtra(key, ((Integer) value).intValue());
		} else if (value.getClass() == Long.class) {
			intent.putExtra(key, ((Long) value).longValue());
		} else if (value.getClass() == Double.class) {
			intent.putExtra(key, ((Double) value).doubleValue());
		} else if (value.getClass() == Float.class) {
			intent.putExtra(key, ((Float) value).floatValue());
		} else {
			AILog.w(TAG, "valueNumber is not Number!");
		}
	}

}
