/*
 * Process-wide singleton that tracks one recording at a time: its bundle, its list of DigestTags
 * and its digest progress. A recording is identified by the bundle's "fileName". setBundle must
 * come before add or setProgress, because both compare the request's fileName with the current one
 * and drop data on a mismatch. evacuateCurrentData moves the current state into per-file maps and
 * starts fresh. save and load keep only the current list in SharedPreferences under one key. The
 * class also asks an external service to build the digest and broadcasts when it is done.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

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

public class DigestTagManager {
    private static final String TAG = "DigestTagManager";

    // 設定 保存先のプリファレンス名とキー
    private static final String PREF_NAME = "CameraAI";
    private static final String SAVE_KEY = "DigestTag";
    private static final String MOVIE_FOOTER = ".mp4";

    // DigestTagManager 唯一のクラスインスタンス
    private static DigestTagManager instance = new DigestTagManager();

    /**
     * Replaced rather than cleared on reset, because a list given to evacuateCurrentData or
     * getCurrentList must keep its contents.
     */
    private ArrayList<DigestTag> mList = new ArrayList<>(); // 録画中のDigestTagのリスト
    private Bundle mBundle = null;                          // 録画中のbundle
    /**
     * -1 means no progress has been reported for the current recording.
     */
    private int mProgress = -1;                             // ダイジェスト進捗
    /**
     * These three maps are keyed by the bundle's "fileName" and filled together by
     * evacuateCurrentData.
     */
    private Map<String, Bundle> mBundleMap = new HashMap<String, Bundle>();
    private Map<String, Integer> mProgressMap = new HashMap<String, Integer>();
    private Map<String, ArrayList<DigestTag>> mDigestTagListMap = new HashMap<String, ArrayList<DigestTag>>();

    /**
     * DigestTagManagerのコンストラクタです。
     * <br>
     */
    private DigestTagManager() {
    }

    /**
     * DigestTagManagerのクラスインスタンスを取得します。
     *
     * @return クラスのインスタンス
     */
    public static DigestTagManager getInstance() {
        return instance;
    }

    // 録画中のデータを初期化します。
    private void initCurrentData() {
        AILog.d(TAG, "initCurrentData() start");
        // A new list is needed because the old list object may now live in mDigestTagListMap;
        // clearing it would erase the stored tags.
        mList = new ArrayList<>();
        mBundle = null;
        mProgress = -1;
    }

    // 録画中のデータと引数のデータが同じ撮影かどうかを判定します。
    private boolean isSameRecording(Bundle requestBundle) {
        String currentFileName;
        if (mBundle != null) {
            currentFileName = mBundle.getString("fileName");
            if (currentFileName != null) {
                if (requestBundle != null) {
                    if (currentFileName.equals(requestBundle.getString("fileName"))) {
                        return true;
                    }
                } else {
                    AILog.w(TAG, "requestBundle is null.");
                }
            } else {
                AILog.w(TAG, "currentFileName is null.");
            }
        } else {
            AILog.w(TAG, "currentBundle is null.");
        }
        AILog.d(TAG, "isSameRecording()=false");
        return false;
    }

    // DigestTagのリストをデバッグ用クラスに変換
    private DigestTagForDebug makeDebugData() {
        // Copies each field of every tag, in list order, into the matching column list.
        DigestTagForDebug dug = new DigestTagForDebug();
        for (Object obj : mList) {
            DigestTag tag = (DigestTag) obj;
            dug.timeList.add(tag.time);
            dug.objectCountList.add(tag.objectCount);
            dug.faceBodyRatioList.add(tag.faceBodyRatio);
            dug.smileFaceRatioList.add(tag.smileFaceRatio);
            dug.frameScoreList.add(tag.frameScore);
            dug.movingScoreList.add(tag.movingScore);
            dug.sceneList.add(tag.sceneType);
            dug.shutterList.add(tag.shutterType);
        }
        return dug;
    }

    // 生成したJSONを表示するためにメディアスキャンをかける
    private void scan(Context context, String path) {
        // Runs the media scanner on the written file so other apps can see it; the MIME types are
        // null and both callbacks do nothing.
        MediaScannerConnection.scanFile(
                context,
                new String[]{
                        path
                },
                null,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                }
        );
    }

    /**
     * ダイジェストに必要な録画中データを追加します。
     * <br>
     *
     * @param tag   ダイジェストタグ
     * @param bundle 録画開始時のbundle
     */
    public void add(DigestTag tag, Bundle bundle) {
        AILog.d(TAG, "add() start tag=" + tag);
        // Tags from a recording other than the current bundle's are dropped without a warning.
        if (isSameRecording(bundle)) {
            mList.add(tag);
        }
    }

    /**
     * 進行中のダイジェスト作成のデータを退避します。
     * <br>
     */
    public void evacuateCurrentData() {
        // Files the current data under the bundle's fileName, replacing any entry with the same
        // name. If the bundle or fileName is null, nothing is stored, but the state is still
        // reset, so that data is discarded.
        AILog.d(TAG, "evacuateCurrentData() start");
        String key;
        if (mBundle != null) {
            key = mBundle.getString("fileName");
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
     * Returns null for a file that was never evacuated or was removed.
     */
    public Bundle getBundle(String fileName) {
        return mBundleMap.get(fileName);
    }

    /**
     * 録画中のBundleを取得します。
     * <br>
     *
     * @return 録画中のBundle
     */
    public Bundle getCurrentBundle() {
        return mBundle;
    }

    /**
     * 録画中のDigestTagのリストを取得します。
     * <br>
     *
     * @return 録画中のDigestTagのリスト
     */
    public ArrayList<DigestTag> getCurrentList() {
        // Returns the live list, not a copy, so later add calls appear in it.
        return mList;
    }

    /**
     * 録画中のダイジェスト進捗を取得します。
     * <br>
     *
     * @return 録画中のダイジェスト進捗
     */
    public int getCurrentProgress() {
        return mProgress;
    }

    /**
     * DigestTagのリストを取得します。
     * <br>
     * 　
     * @param key ファイル名
     * @return DigestTag のリスト
     */
    public ArrayList<DigestTag> getList(String key) {
        return mDigestTagListMap.get(key);
    }

    public int getProgress(String key) {
        // The key must be one stored by evacuateCurrentData: for an unknown key the map returns
        // null, and unboxing it throws NullPointerException.
        return mProgressMap.get(key);
    }

    /**
     * 録画データを読み込みます。
     * <br>
     * @param context コンテキスト
     */
    public void load(Context context) {
        AILog.d(TAG, "load() start");
        // With nothing saved, getString gives null, Gson's fromJson returns null, and the fallback
        // sets an empty list. Only mList is replaced; the bundle and progress are not restored.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final Gson jsonMapper = new Gson();
        Type type = new TypeToken<ArrayList<DigestTag>>() {
        }.getType();
        ArrayList<DigestTag> loaded = jsonMapper.fromJson(prefs.getString(SAVE_KEY, null), type);
        mList = (loaded != null) ? loaded : new ArrayList<DigestTag>();
    }

    /**
     * ダイジェストの作成が完了したのを通地します。
     * <br>
     *
     * @param context コンテキスト
     * @param dirPath ダイジェスト作成先のパス
     * @param fileName ダイジェスト名
     */
    public void notifyDigestCompleted(Context context, String dirPath, String fileName) {
        AILog.d(TAG, "notifyDigestCompleted() start dirPath=" + dirPath + " fileName=" + fileName);

        // Uses the same extra names as startCreateDigest: scenarioPath and scenarioName.
        Intent intent = new Intent("jp.co.welrirel.android.cameraaimanager.action.DIGEST_COMPLETED");
        intent.putExtra("scenarioPath", dirPath);
        intent.putExtra("scenarioName", fileName);
        context.sendBroadcast(intent);
    }

    /**
     * 録画データを削除します。
     * <br>
     * @param context コンテキスト
     * @param key ファイル名
     */
    public void remove(Context context, String key) {
        AILog.d(TAG, "remove() start");
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the single saved list whatever the key. The key only selects which
        // map entries are dropped.
        editor.putString(SAVE_KEY, null).apply();
        mProgressMap.remove(key);
        mDigestTagListMap.remove(key);
        mBundleMap.remove(key);
    }

    /**
     * 録画データを保存します。
     * <br>
     * @param context コンテキスト
     * @param bundle 録画開始時の条件記録用bundle
     */
    public void save(Context context, Bundle bundle) {
        AILog.d(TAG, "save() start bundle=" + bundle);
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            final Gson jsonMapper = new Gson();
            AILog.d(TAG, "save() tagNum=" + mList.size() + " " + jsonMapper.toJson(mList));
            // apply writes in the background; any exception while serializing is logged and not
            // thrown.
            prefs.edit().putString(SAVE_KEY, jsonMapper.toJson(mList)).apply();
        } catch (Exception e) {
            AILog.w(TAG, "save()", e);
        }
    }

    /**
     * 撮影データを保存します。
     * <br>
     * @param context コンテキスト
     */
    public void saveForDebug(Context context) {
        // Needs the current bundle; with none, nothing is written.
        if (mBundle == null) {
            return;
        }
        String digestScenarioPath = mBundle.getString("dirPath");
        // Example: "clip.mp4" becomes "TAG_clip.json".
        String fileName = "TAG_" + mBundle.getString("fileName").replace(MOVIE_FOOTER, ".json");
        final Gson jsonMapper = new Gson();
        AILog.d(TAG, "saveForDebug() start dirPath=" + digestScenarioPath + " fileName=" + fileName);
        try {
            FileOutputStream fileOutputStream = null;

            // ＜シナリオ保存用ファイル設定＞
            DigestTagForDebug debug = makeDebugData();
            // The file goes into the app's private files directory, not the bundle's dirPath, and
            // path is built from that same directory so the scan targets it.
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            String path = context.getFilesDir().getPath() + "/";
            // 文字コードに注意
            OutputStreamWriter w = new OutputStreamWriter(fileOutputStream);
            JsonWriter js = new JsonWriter(w);
            //改行＋スペースで出力します。
            js.setIndent("  ");
            // Writes the column data as JSON indented by two spaces per level.
            jsonMapper.toJson(debug, (Type) debug.getClass(), js);
            js.flush();
            // Closing the JsonWriter also closes the writer and the file stream.
            js.close();

            scan(context, path + fileName);

        } catch (Exception e) {
            AILog.w(TAG, "saveForDebug()", e);
        }
    }

    /**
     * 録画中のBundleを設定します。
     * <br>
     *
     * @param bundle bundle
     */
    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * ダイジェスト生成の進捗を更新します。
     * <br>
     * @param progress ダイジェスト生成の進捗
     * @param requestBundle 撮影条件
     */
    public void setProgress(int progress, Bundle requestBundle) {
        if (isSameRecording(requestBundle)) {
            // Once progress reaches 100 it is frozen until initCurrentData sets it back to -1;
            // values for another recording are ignored.
            if (mProgress == 100) {
                return;
            }
            mProgress = progress;
        }
    }

    /**
     * ダイジェスト作成のスタートをサービスに依頼します。
     * <br>
     *
     * @param context コンテキスト
     * @param dirPath シナリオのパス
     * @param fileName シナリオ名
     */
    public void startCreateDigest(Context context, String dirPath, String fileName) {
        AILog.i(TAG, "startCreateDigest() start dirPath=" + dirPath + " fileName=" + fileName);
        final Intent intent = new Intent();
        // Starts a service by explicit class name in another app package, passing the scenario
        // location as extras.
        intent.setClassName("jp.co.welrirel.android.camera", "jp.co.welrirel.android.digestmovie.CreateDigestService");
        intent.putExtra("scenarioPath", dirPath);
        intent.putExtra("scenarioName", fileName);
        try {
            context.startService(intent);
        } catch (Exception e) {
            AILog.w(TAG, "startCreateDigest()", e);
        }

    }
}
