/*
 * Decides whether a video opened through an Intent is a digest movie and launches an external
 * activity for it. MovieInfo.create queries the Intent's data URI for a file path and an
 * extension-less name, either lazily through getInfo or on an AsyncTask started by setMenu. The
 * name is matched against two patterns, a sibling .json path is derived from the file path, and
 * the menu item is shown only when that file exists and the target activity is installed.
 * startLorroVia sends that JSON location plus a play pattern parsed from the name. isMasterMovie
 * and isPatternMovie read the info field directly, so getInfo or setInfo must run before them.
 */
package app.lorrovia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.shmediaplayer.R;

import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;

/**
 * Movie Digest Player制御クラス。
 */
public class DigestMovieLauncher {

    /**
     * For example, "DIGEST_123456_654321_789" matches, because each "\d...." needs one digit and
     * then any five characters. The last group needs a digit and any two characters, with nothing
     * anchored after it.
     */
    private static final Pattern PATTERN_MOVIE_PATTERN = Pattern.compile("^DIGEST_\\d....._\\d....._\\d..", Pattern.CASE_INSENSITIVE);
    /**
     * "DIGEST_123456_654321_recommend" matches here but not the pattern above, because "r" is not
     * a digit.
     */
    private static final Pattern MASTER_PATTERN = Pattern.compile("^DIGEST_\\d....._\\d....._recommend", Pattern.CASE_INSENSITIVE);

    /**
     * A weak reference keeps this helper from holding an Activity alive. Callers check
     * getContext() for null because the referent may already be gone.
     */
    private final WeakReference<Context> contextRef;
    private final Intent intent;
    /**
     * Stays null until the first getInfo call or until setMenu's background task fills it. setMenu
     * uses that null to choose between the synchronous and the asynchronous path.
     */
    private MovieInfo info = null;

    /**
     * コンストラクタ。
     *
     * @param context Activity(or Service)コンテキスト
     * @param intent  コンテキストに対するIntent
     */
    public DigestMovieLauncher(@NonNull Context context, @NonNull Intent intent) {
        this.contextRef = new WeakReference<Context>(context);
        this.intent = intent;
    }

    @Nullable
    private Context getContext() {
        return (contextRef != null) ? contextRef.get() : null;
    }

    /**
     * 動画情報を取得する。
     * <p>getInfo() 呼び出しで取得する動画情報。</p>
     * <ul>
     * <li>動画ファイルのフルパス
     * <li>動画ファイル名(拡張子は除く)
     * </ul>
     *
     * @return 動画情報
     */
    @NonNull
    private MovieInfo getInfo() {

        // The query runs on whichever thread first calls this method, which is why setMenu does
        // the first load on a worker thread.
        if (info == null) {
            setInfo(MovieInfo.create(getContext(), intent));
        }
        return info;
    }

    @Nullable
    private String getJsonFullPath() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getJsonFullPath ..");

        String ret = null;
        String path = getInfo().getPath();
        String gen;
        if (path != null) {
            if (isMasterMovie()) {
                // For example, "/dir/DIGEST_123456_654321_recommend.mp4" becomes
                // "/dir/DIGEST_123456_654321.json". The match is case-sensitive even though the
                // name pattern is not, so when nothing is replaced gen equals path and the result
                // stays null.
                gen = path.replaceFirst("_recommend.mp4$", ".json");
                if (!path.equals(gen)) {
                    ret = gen;
                }
            } else if (isPatternMovie()) {

                try {
                    // For example, "/dir/DIGEST_123456_654321_789.mp4" also becomes
                    // "/dir/DIGEST_123456_654321.json", so pattern videos and the master share one
                    // JSON file. With no "_", lastIndexOf gives -1 and substring throws, which is
                    // logged and leaves null.
                    gen = path.substring(0, path.lastIndexOf("_")) + ".json";  // protect StringIndexOutOfBoundsException
                    ret = gen;
                } catch (StringIndexOutOfBoundsException e) {
                    AppLog.warnThrowable(PlayerUtil.getSimpleClassName(this), e, "getJsonFullPath: failed substring.");
                }
            }
        }
        AppLog.debug(PlayerUtil.getSimpleClassName(this), "getJsonFullPath: path=%s", ret);
        return ret;
    }

    @Nullable
    private Intent getLaunchIntentForLorroVia() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getLaunchIntentForLorroVia ..");
        Intent intent = null;

        if (!PlayerUtil.checkNotNull(getContext(), PlayerUtil.getSimpleClassName(this), "getLaunchIntentForLorroVia: context is null.")) {
            return null;
        }

        PackageManager packageManager = getContext().getPackageManager();
        // Only checks that this activity exists. The returned launch intent serves as a non-null
        // availability test; startLorroVia builds its own intent.
        ComponentName componentName = new ComponentName("jp.co.welrirel.android.camera", "jp.co.welrirel.android.digestmovie.LorroViaActivity");
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            if (activityInfo != null) {
                // getLaunchIntentForPackage can return null even when the activity exists, and
                // that also makes isEnabledLorroVia false.
                intent = packageManager.getLaunchIntentForPackage("jp.co.welrirel.android.camera");
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            AppLog.warnThrowable(PlayerUtil.getSimpleClassName(this), e, "getLaunchIntentForLorroVia: not found LorroVia activity.");
        }

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "getLaunchIntentForLorroVia: ret=%s", intent);
        return intent;
    }

    private int getNextPlayPattern() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getNextPlayPattern ..");

        int playPattern = 0;

        // Master movies, and names matching neither pattern, get 0.
        if (!isMasterMovie() && isPatternMovie()) {
            try {
                String name = getInfo().getName();
                if (name != null) {
                    // The text after the last "_" is parsed, so "DIGEST_123456_654321_789" gives
                    // 789. A suffix such as "7x9" throws NumberFormatException, which is caught
                    // and keeps 0.
                    playPattern = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1));
                }

            } catch (StringIndexOutOfBoundsException | NumberFormatException | NullPointerException e) {
                AppLog.warnThrowable(PlayerUtil.getSimpleClassName(this), e, "getNextPlayPattern: failed to get next play pattern.");
            }
        }

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "getNextPlayPattern: playPattern=%d", playPattern);
        return playPattern;
    }

    private boolean isEnabledLorroVia() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "isEnabledLorroVia ..");

        boolean result = (getLaunchIntentForLorroVia() != null);

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "isEnabledLorroVia: result=%b", result);
        return result;
    }

    private boolean isMasterMovie() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "isMasterMovie ..");
        boolean result = false;

        // Uses the info field rather than getInfo(), so it throws NullPointerException if info has
        // not been loaded yet.
        String name = info.getName();
        if (name != null) {

            Matcher matcher = MASTER_PATTERN.matcher(name);
            result = matcher.find();
        } else {
            return false;
        }

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "isMasterMovie: result=%b", result);
        return result;
    }

    private boolean isPatternMovie() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "isPatternMovie ..");
        boolean result = false;

        String name = info.getName();
        if (name != null) {

            Matcher matcher = PATTERN_MOVIE_PATTERN.matcher(name);
            result = matcher.find();
        } else {
            return false;
        }

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "isPatternMovie: result=%b", result);
        return result;
    }

    private void setInfo(@NonNull MovieInfo info) {
        this.info = info;
    }

    /**
     * ダイジェスト動画かを判定する。
     *
     * @return 実行結果
     */
    public boolean isDigestMovie() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "isDigestMovie ..");

        boolean existsJsonFile = false;
        // Runs first so that getInfo() has loaded info before isMasterMovie and isPatternMovie
        // read it.
        String jsonPath = getJsonFullPath();
        if (jsonPath != null) {
            File jsonFile = new File(jsonPath);
            existsJsonFile = jsonFile.exists();
        }
        AppLog.debug(PlayerUtil.getSimpleClassName(this), "isDigestMovie: existsJsonFile=%b", existsJsonFile);
        // A matching name alone is not enough; the derived .json file must also exist on disk.
        return (isMasterMovie() || isPatternMovie()) && existsJsonFile;
    }

    @MainThread
    public void setLorroViaMenuVisibility(@Nullable Menu menu) {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setLorroViaMenuVisibility: { menu=%s }", menu);

        if (!PlayerUtil.checkNotNull(menu, PlayerUtil.getSimpleClassName(this), "setLorroViaMenuVisibility: Menu is null.")) {
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.another_digest);
        if (menuItem != null) {
            // isEnabledLorroVia() queries PackageManager on every call.
            menuItem.setVisible(isDigestMovie() && isEnabledLorroVia());
        }
    }

    /**
     * メニューを設定する。
     *
     * @param menu メニュー
     */
    public void setMenu(Activity hostActivity, @Nullable final Menu menu) {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setMenu ..");

        if (!PlayerUtil.checkNotNull(menu, PlayerUtil.getSimpleClassName(this), "setMenu: Menu is null.")) {
            return;
        }

        // With info already loaded, nothing here blocks, so the visibility is applied on the
        // calling thread right away.
        if (info != null) {  // すでに動画情報取得済み
            setLorroViaMenuVisibility(menu);
        } else {

            // 動画情報取得をバックグラウンド処理(非同期)で実行
            AsyncTask<Void, Void, Void> asyncMovieInfoCreator = new AsyncTask<Void, Void, Void>() {

                @WorkerThread
                @Nullable
                @Override
                protected Void doInBackground(Void... voids) {
                    AppLog.verbose(PlayerUtil.getSimpleClassName(DigestMovieLauncher.this), "setMenu$doInBackground ..");

                    // The ContentResolver query runs off the main thread, and its result stays in
                    // info so later calls take the synchronous branch.
                    setInfo(MovieInfo.create(getContext(), intent)); // 動画情報を取得

                    if (hostActivity != null) {
                        // The menu is updated on the UI thread. With a null hostActivity, info is
                        // still loaded but the menu is left unchanged.
                        hostActivity.runOnUiThread(() -> applyMenu(menu));
                    }
                    return null;
                }

                @MainThread
                private void applyMenu(@Nullable Menu menu) {
                    setLorroViaMenuVisibility(menu);
                }
            };

            asyncMovieInfoCreator.execute();
        }
    }

    /**
     * ダイジェスト動画視聴アプリ(Digest Player)を起動する。
     */
    public void startLorroVia() {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "startLorroVia ..");

        if (!PlayerUtil.checkNotNull(getContext(), PlayerUtil.getSimpleClassName(this), "startLorroVia: context is null.")) {
            return;
        }

        String jsonPath = getJsonFullPath();
        // When no JSON path can be derived, nothing is launched and nothing is logged here.
        if (jsonPath != null) {
            File jsonFile = new File(jsonPath);
            // The directory goes in separately with a trailing "/", so
            // "/dir/DIGEST_123456_654321.json" yields "/dir/" and "DIGEST_123456_654321.json".
            String file_path = jsonFile.getParent() + "/";
            String file_name = jsonFile.getName();

            Intent digestIntent = new Intent();
            digestIntent.setClassName("jp.co.welrirel.android.camera", "jp.co.welrirel.android.digestmovie.LorroViaActivity");
            // If the file is missing, the activity is still started but receives only the
            // recommend and playPattern extras.
            if (jsonFile.exists()) {
                digestIntent.putExtra("scenarioPath", file_path);
                digestIntent.putExtra("scenarioName", file_name);
            }

            digestIntent.putExtra("recommend", false); // ダイジェスト再生

            digestIntent.putExtra("playPattern", getNextPlayPattern());
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is a Service
            // rather than an Activity.
            digestIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                getContext().startActivity(digestIntent);
                AppLog.debug(PlayerUtil.getSimpleClassName(this), "startLorroVia: started LorroVia.");

            } catch (ActivityNotFoundException e) {
                AppLog.warnThrowable(PlayerUtil.getSimpleClassName(this), e, "startLorroVia: failed startActivity.");
            }
        }
    }

    /**
     * 動画情報保持クラス。
     */
    @SuppressWarnings("WeakerAccess")
    static class MovieInfo {
        private String path = null; // 動画ファイル名(フルパス)
        private String name = null; // 動画ファイル名(拡張子なし)


        private MovieInfo() {
        }

        @NonNull
        static MovieInfo create(@Nullable final Context context, @Nullable final Intent intent) {

            AppLog.verbose(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), "create ..");
            MovieInfo ret = new MovieInfo();

            // An empty MovieInfo has null path and name, which makes every pattern check false and
            // isDigestMovie false.
            if ((context == null) || (intent == null)) {
                AppLog.debug(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), "create: return empty info, illegal arguments.");
                return ret;
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                AppLog.debug(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), "create: return empty info, because ContentResolver is null.");
            } else {
                final int column = 1;
                // A null projection requests all columns, and try-with-resources closes the cursor
                // on every path. Only the first row is read.
                try (Cursor cursor = resolver.query(intent.getData(), null, null, null, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int column_displayname_id = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
                            int column_data_id = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);

                            if (column_data_id >= 0) {
                                ret.path = cursor.getString(column_data_id); // ファイルパス(フルパス)
                            }

                            String displayname = null;
                            if (column_displayname_id >= 0) {
                                displayname = cursor.getString(column_displayname_id); // ファイル名(拡張子付き)
                            }
                            AppLog.debug(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), "create: displayName=%s", displayname);

                            if (displayname != null) {
                                // Splitting on the first "." gives "DIGEST_123456_654321_789" for
                                // "DIGEST_123456_654321_789.mp4", and a name without any dot is
                                // kept whole.
                                ret.name = displayname.split("\\.")[column - 1]; // ファイル名(拡張子なし)
                            } else if (ret.path != null) {
                                // Falls back to the path: the text after the last "/" is cut at
                                // its first ".", so "/dir/a.b.mp4" gives "a".
                                ret.name = ret.path.substring(ret.path.lastIndexOf("/") + column).split("\\.")[column - 1];
                            }

                            AppLog.debug(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), "create: data=%s", ret.path);
                            AppLog.debug(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), "create: name=%s", ret.name);
                        }
                    }
                } catch (NullPointerException e) {
                    AppLog.debugThrowable(PlayerUtil.getSimpleClassName(MovieInfo.class.getClass()), e, "create: failed, no data.");
                }
            }

            return ret;
        }

        String getPath() {
            return path;
        }

        String getName() {
            return name;
        }
    }
}
