/*
 * A single process-wide instance collects DigestTag records for the current recording, which is
 * the one whose bundle has a given "fileName". It also parks earlier recordings in three maps
 * keyed by that file name. After setBundle, add and setProgress take effect only when their
 * request bundle names the same file. evacuateCurrentData moves the current list, progress and
 * bundle into the maps and then resets the current state. The current list can be saved to
 * SharedPreferences as JSON, loaded back, or written as a column-wise debug JSON file. Other
 * methods broadcast completion or start a digest service by explicit class name.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.cameraaimanager.AILog;

import com.google.gson.Gson;

import com.google.gson.stream.JsonWriter;

/**
 * ダイジェストタグデータ管理クラス
 */
public class DigestTagManager {

	private final static String TAG = DigestTagManager.class.getSimpleName();

	/**
	 * A single preference key holds only the current list, so each save overwrites the previous
	 * one and remove clears it whatever key is passed.
	 */
	private final static String PREF_NAME = "CameraAI";
	private final static String SAVE_KEY = "DigestTag";

	/**
	 * saveForDebug turns a name such as clip.mp4 into TAG_clip.json.
	 */
	private final static String MOVIE_FOOTER = ".mp4";

	/**
	 * The current list is replaced, not cleared, on reset, so a list already handed to
	 * mDigestTagListMap stays intact.
	 */
	private ArrayList<DigestTag> mList = new ArrayList<>();
	// 録画情報
	private Bundle mBundle = null;
	/**
	 * -1 means no progress has been reported yet; once it reaches 100, setProgress stops changing
	 * it.
	 */
	private int mProgress = -1;
	/**
	 * The three maps share the same file-name keys and are filled together by evacuateCurrentData
	 * and emptied together by remove.
	 */
	private Map<String, Bundle> mBundleMap = new HashMap<String, Bundle>();
	private Map<String, Integer> mProgressMap = new HashMap<String, Integer>();
	private Map<String, ArrayList<DigestTag>> mDigestTagListMap = new HashMap<String, ArrayList<DigestTag>>();

	private static DigestTagManager instance = new DigestTagManager();

	private DigestTagManager() {}

	/**
	 * インスタンスを取得する
	 * @return instance
	 */
	public static DigestTagManager getInstance() {
		return instance;
	}

	/**
	 * This assigns a new list instead of calling clear. evacuateCurrentData has just stored the
	 * old list object in the map, and clearing it would empty that stored entry too.
	 */
	private void initCurrentData(){
		AILog.d(TAG, "initCurrentData() start");
		mList = new ArrayList<DigestTag>();
		mBundle = null;
		mProgress = -1;
	}

	/**
	 * Returns true only when both bundles exist, the current one has a fileName, and the two
	 * fileName strings are equal. Any missing piece logs a warning and returns false, so calls
	 * made before setBundle are ignored.
	 */
	private boolean isSameRecording(Bundle requestBundle) {
		// 表示中の録画データとチェック対象が同じか
		if (mBundle != null) {
			String currentFileName = mBundle.getString("fileName");
			if (currentFileName != null) {
				if (requestBundle != null) {
					if (currentFileName.equals(requestBundle.getString("fileName"))) {
						return true;
					}
				} else {
					// チェック対象が無い
					AILog.w(TAG, "requestBundle is null.");
				}
			} else {
				// 表示中の録画データが無い
				AILog.w(TAG, "currentFileName is null.");
			}
		} else {
			// 表示中の録画データが無い
			AILog.w(TAG, "currentBundle is null.");
		}
		AILog.d(TAG, "isSameRecording()=false");
		return false;
	}



	/**
	 * Copies eleven fields of each tag in mList order; an empty mList gives lists that are all
	 * empty.
	 */
	private DigestTagForDebug makeDebugData(){
		DigestTagForDebug debugTag = new DigestTagForDebug();

		for(DigestTag element : mList ){
			debugTag.timeList.add(element.time);
			debugTag.objectCountList.add(element.objectCount);
			debugTag.faceBodyRatioList.add(element.faceBodyRatio);
			debugTag.smileFaceRatioList.add(element.smileFaceRatio);
			debugTag.frameScoreList.add(element.frameScore);
			debugTag.movingScoreList.add(element.movingScore);
			debugTag.movingScoreAvgList.add(element.movingScoreAVG);
			debugTag.sceneList.add(element.sceneType);
			debugTag.shutterList.add(element.shutterType);
			debugTag.shutterCauseList.add(element.shutterCause);
			debugTag.titleScoreList.add(element.titleScore);
		}
		return debugTag;
	}


	/**
	 * 指定したパスおよびファイルをMediaScannerに通知します
	 *
	 * @param context 呼び出し元のコンテキスト
	 * @param filePath 通知するファイルのパス
	 */
	private void scan(Context context, String filePath) {

		// No MIME types are given, so the type is inferred from the path; both callbacks are
		// empty, so the scan result is not used.
		MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
				new MediaScannerConnection.MediaScannerConnectionClient() {

					@Override
					public void onMediaScannerConnected() {
					}

					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	/**
	 * リストに追加
	 * @param item 追加アイテム
	 * @param requestBundle 録画情報
	 */
	public void add(DigestTag item, Bundle requestBundle) {
		// The tag is logged even when it is then dropped because the bundle names another
		// recording.
		AILog.d(TAG, "add() start" +" tag="+ item);
		if (isSameRecording(requestBundle)) {
			mList.add(item);
		}
	}


	/**
	 * 現在の録画情報・リスト・進捗をファイル名で退避し、現在のデータを初期化する
	 */
	public void evacuateCurrentData() {
		// When the bundle or its fileName is missing, nothing is stored, yet initCurrentData still
		// runs, so the current tags are discarded.
		AILog.d(TAG, "evacuateCurrentData() start");
		if (mBundle != null) {
			String key = mBundle.getString("fileName");
			if (key != null) {
				mProgressMap.put(key, mProgress);
				mDigestTagListMap.put(key, mList);
				mBundleMap.put(key, mBundle);
			} else {
				AILog.w(TAG, "key is null.");
			}
		} else {
			AILog.w(TAG, "bundle is null.");
		}
		initCurrentData();
	}

	/**
	 * 録画情報を取得する
	 *
	 * @param key 取り出したい録画データのファイル名
	 * @return 録画情報
	 */
	public Bundle getBundle(String key) {
		return mBundleMap.get(key);
	}

	/**
	 * 録画情報を取得する
	 * @return 録画情報
	 */
	public Bundle getCurrentBundle() {
		return mBundle;
	}

	/**
	 * リストを取得する
	 * @return リスト
	 */
	public ArrayList<DigestTag> getCurrentList() {
		return mList;
	}

	/**
	 * 進捗を取得する
	 * @return 進捗
	 */
	public int getCurrentProgress() {
		return mProgress;
	}

	/**
	 * リストを取得する
	 * @param key 取り出したい録画データのファイル名
	 * @return リスト
	 */
	public ArrayList<DigestTag> getList(String key) {
		return mDigestTagListMap.get(key);
	}

	/**
	 * 進捗を取得する
	 * @param key 取り出したい録画データのファイル名
	 * @return 進捗
	 */
	public int getProgress(String key) {
		// This unboxes the map value, so a key that was never evacuated throws
		// NullPointerException.
		return mProgressMap.get(key);
	}

	/**
	 * リストをロードする
	 * @param context コンテキスト
	 */
	public void load(Context context) {
		AILog.d(TAG, "load() start");
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// ロード
		Gson mapper = new Gson();
		// The anonymous TypeToken subclass captures the generic element type, so Gson builds
		// DigestTag objects rather than maps.
		Type addjpgType = new TypeToken<ArrayList<DigestTag>>() {}.getType();
		mList = (ArrayList<DigestTag>) mapper.fromJson(pref.getString(SAVE_KEY, null), addjpgType);
		// A missing preference passes null to Gson, which returns null; that case becomes an empty
		// list so later add calls work.
		if (mList == null) {
			mList = new ArrayList<DigestTag>();
		}
	}

	/**
	 * 画像診断完了を通知
	 * @param context コンテキスト
	 * @param path フォルダのフルパス
	 * @param fileName ファイル名
	 */
	public void notifyDigestCompleted(Context context, String path ,String fileName){
		AILog.d(TAG, "notifyDigestCompleted() start" + " dirPath=" + path +" fileName=" + fileName);
		Intent intent = new Intent("jp.co.welrirel.android.cameraaimanager.action.DIGEST_COMPLETED");
		intent.putExtra("scenarioPath", path);
		intent.putExtra("scenarioName", fileName);
		context.sendBroadcast(intent);
	}


	public void notifyDigestCompleted(Context context, String path ,String fileName , Boolean existsJsonFile){
		AILog.d(TAG, "notifyDigestCompleted() start" + " dirPath=" + path +" fileName=" + fileName + " existsJsonFile" + existsJsonFile);
		// Unlike the first overload, this adds the existsJsonFile extra; the action and the other
		// extras are the same.
		Intent intent = new Intent("jp.co.welrirel.android.cameraaimanager.action.DIGEST_COMPLETED");
		intent.putExtra("existsJsonFile", existsJsonFile);
		intent.putExtra("scenarioPath", path);
		intent.putExtra("scenarioName", fileName);
		context.sendBroadcast(intent);
	}
	/**
	 * リストを消す
	 * @param context コンテキスト
	 */
	public void remove(Context context, String key) {
		AILog.d(TAG, "remove() start");
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Storing null under a key removes it from SharedPreferences.
		edit.putString(SAVE_KEY, null).apply();
		mProgressMap.remove(key);
		mDigestTagListMap.remove(key);
		mBundleMap.remove(key);
	}

	/**
	 * リストをセーブする
	 * @param context コンテキスト
	 * @param bundle 関連データ
	 */
	public void save(Context context, Bundle bundle) {
		AILog.d(TAG, "save() start" + " bundle=" + bundle);
		// セーブ
		try {
			SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			Gson mapper = new Gson();
			AILog.d(TAG,"save() tagNum="+mList.size()+" "+ mapper.toJson(mList));
			// apply writes asynchronously. The list is serialized here a second time, after the
			// log line above.
			pref.edit().putString(SAVE_KEY, mapper.toJson(mList)).apply();
		} catch (Exception e){
			AILog.w(TAG, "save()",e);
		}
	}

	/**
	 * デバッグ用の画像診断結果を保管する
	 * @param context コンテキスト
	 */
	public void saveForDebug(Context context){
		// Without a current recording there is no file name to derive, so nothing is written.
		if (mBundle == null) {
			return;
		}
		// This directory appears only in the log; the file itself goes to the app's private files
		// directory.
		String path = mBundle.getString("dirPath");
		String footer =  mBundle.getString("fileName").replace(MOVIE_FOOTER, ".json");
		String fileName = "TAG_" + footer;

		Gson mapper = new Gson();
		AILog.d(TAG, "saveForDebug() start"+ " dirPath=" + path +" fileName=" + fileName);
		try {
			DigestTagForDebug item = makeDebugData();
			// MODE_PRIVATE overwrites any earlier file with the same name in getFilesDir, which is
			// the same directory that debugPath builds.
			FileOutputStream fos  = context.openFileOutput(fileName, Context.MODE_PRIVATE );
			String debugPath = context.getFilesDir().getPath()+"/";
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			JsonWriter writer = new JsonWriter(osw);
			// The two-space indent makes Gson write multi-line JSON instead of a single line.
			writer.setIndent("  ");
			mapper.toJson(item, item.getClass(), writer);
			writer.flush();
			// Closing the JsonWriter also closes the OutputStreamWriter and FileOutputStream under
			// it.
			writer.close();
			//ファイルをスキャンして画像・動画を認識
			scan(context, debugPath +fileName);
		} catch (Exception e) {
			AILog.w(TAG, "saveForDebug()", e);
		}
	}

	/**
	 * 録画情報を設定する
	 * @param bundle 録画情報
	 */
	public void setBundle(Bundle bundle) {
		// Replaces only the bundle; mList and mProgress keep their values, so call
		// evacuateCurrentData first to keep the earlier recording's tags.
		mBundle = bundle;
	}

	/**
	 * 進捗を設定する
	 * @param value 進捗
	 * @param requestBundle 録画情報
	 */
	public void setProgress(int value, Bundle requestBundle) {
		if (isSameRecording(requestBundle)) {
			// When progress is already 100, later values are ignored until initCurrentData sets it
			// back to -1.
			if (mProgress != 100) {
				mProgress = value;
			}
		}
	}

	/**
	 * ダイジェストムービー作製
	 * @param context
	 * @param path
	 * @param fileName
	 */
	public void startCreateDigest(Context context, String path ,String fileName) {
		AILog.i(TAG, "startCreateDigest() start" + " dirPath=" + path +" fileName=" + fileName);

		Intent intent = new Intent();
		// The service is addressed by explicit package and class name, and the intent carries the
		// scenario folder and file name as extras.
		intent.setClassName("jp.co.welrirel.android.camera",
				"jp.co.welrirel.android.digestmovie.CreateDigestService");
		intent.putExtra("scenarioPath", path);
		intent.putExtra("scenarioName", fileName);
		try {
			// A failure to start, such as an exception from startService, is logged and not passed
			// to the caller.
			context.startService(intent);
		} catch (Exception e) {
			AILog.w(TAG, "startCreateDigest()", e);
		}
	}

	/**
	 * ダイジェストムービー作製
	 * @param context
	 * @param path
	 * @param fileName
	 * @param existsJsonFile
	 */
	public void startCreateDigest(Context context, String path ,String fileName,Boolean existsJsonFile) {
		AILog.i(TAG, "startCreateDigest() start" + " dirPath=" + path +" fileName=" + fileName);

		Intent intent = new Intent();
		intent.setClassName("jp.co.welrirel.android.camera",
				"jp.co.welrirel.android.digestmovie.CreateDigestService");
		intent.putExtra("existsJsonFile", existsJsonFile);
		intent.putExtra("scenarioPath", path);
		intent.putExtra("scenarioName", fileName);
		try {
			context.startService(intent);
		} catch (Exception e) {
			AILog.w(TAG, "startCreateDigest()", e);
		}
	}

}
