/*
 * Gate activity that makes sure the target player's permissions are granted before starting it.
 * Each onResume, unless it directly follows a permission result, collectMissingPermissions fills
 * pendingPermissions and pendingCount from the list for the running API level. With nothing
 * missing, the incoming intent is rerouted to the target; otherwise an explanation dialog leads to
 * requestMissingPermissions. onRequestPermissionsResult collects again and either launches,
 * explains again, or, when the system will no longer prompt, offers the app settings page.
 * Subclasses change the list and target through getMediaPermissions, getTargetActivityClass and
 * getTargetComponent.
 */
package jp.co.welrirel.android.shmediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.view.KeyEvent;

import movie.button.MovieButtonCompat;

import java.util.ArrayList;

import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;

public class PermissionsActivity extends Activity {

    private String logTag = "PermissionsActivity";
    /**
     * Request code passed to requestPermissions; the result handler does not check it.
     */
    private int requestCode = 1;
    /** 復帰時にチェックを行うかどうかを設定する */
    private boolean checkOnResume = true;
    /** パーミッションチェック後に権限未許可の場合に表示するアラートのフラグ */
    private boolean exitDialogShown = false;
    /**
     * Guards the settings dialog as exitDialogShown guards the explanation dialog; either flag
     * blocks both dialog methods, so the two dialogs never stack.
     */
    private boolean settingDialogShown = false;
    /** 対象のパーミッションを格納する配列 */
    private ArrayList<String> pendingPermissions;
    /** 権限未許可のパーミッション数を格納 */
    private int pendingCount;
    /** attachment provider からのIntent受信かどうかのフラグ */
    private boolean fromAttachmentIntent = false;

    // AndroidManifest.xmlで宣言された対象のパーミッション（OS version 12以下）
    private final String[] legacyPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "com.android.email.permission.READ_ATTACHMENT"
    };

    // AndroidManifest.xmlで宣言された対象のパーミッション（OS version 13以上）
    private final String[] mediaPermissions = {
            "android.permission.READ_MEDIA_VIDEO",
            "com.android.email.permission.READ_ATTACHMENT"
    };

    /**
     * Parallel by position to legacyPermissions and getMediaPermissions(). The flag is true while
     * that permission is missing. The index is its slot in pendingPermissions, or -1.
     */
    private boolean[] legacyRequestFlags = {false, false};
    /**
     * Sized through the overridable getMediaPermissions while the object is constructed, so a
     * subclass with three permissions gets three slots here and in requestIndexes.
     */
    private boolean[] requestFlags = new boolean[getMediaPermissions().length];
    private int[] legacyRequestIndexes = {-1, -1};
    private int[] requestIndexes = new int[getMediaPermissions().length];

    // 必要なパーミッションを設定して権限リクエストを行う
    // pendingPermissionsから配列に対象のパーミッションをコピー
    // requestPermissionsを呼び出して権限リクエストを行う
    private void requestMissingPermissions() {
        if (AppLog.debugEnabled) {
            AppLog.verbose(logTag, "buildPermissionsRequest Start");
        }
        // The list is copied into an array because requestPermissions takes a String array.
        int permissionsCount = pendingPermissions.size();
        String[] permissionsToRequest = new String[permissionsCount];
        for (int i = 0; i < pendingPermissions.size(); i++) {
            permissionsToRequest[i] = pendingPermissions.get(i);
        }
        if (AppLog.debugEnabled) {
            AppLog.verbose(logTag, "requestPermissions count: " + permissionsCount);
        }
        // The outcome arrives in onRequestPermissionsResult, which ignores the returned arrays and
        // queries the grant state again.
        requestPermissions(permissionsToRequest, requestCode);
    }

    // 対象のパーミッション権限の付与状態を取得し、未付与のパーミッションをpendingPermissionsに格納する
    private void collectMissingPermissions() {
        // Reset on every call, so the list and count reflect only the latest check.
        pendingPermissions = new ArrayList<>();
        pendingCount = 0;
        boolean canRequest;
        /* OSバージョン12以下, 13以上で必要なパーミッションは異なるため、分けてチェック */
        int requestableIndex = 0;
        String[] requestPermissions;
        boolean[] pendingFlags;
        int[] pendingIndexes;
        // API 33 and above checks the media permissions, earlier versions the storage write
        // permission; the flag and index arrays are chosen to match so positions line up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions = getMediaPermissions();
            pendingFlags = requestFlags;
            pendingIndexes = requestIndexes;
        } else {
            requestPermissions = legacyPermissions;
            pendingFlags = legacyRequestFlags;
            pendingIndexes = legacyRequestIndexes;
        }

        for (int i = 0; i < requestPermissions.length; i++) {
            canRequest = true;
            if (requestPermissions[i] == "com.android.email.permission.READ_ATTACHMENT") {
                // The attachment permission is requested only when the launching intent's data
                // came from the attachment provider; otherwise it is skipped like a granted one.
                canRequest = fromAttachmentIntent;
            }
            // For example, on API 33 with video missing, attachment missing and an attachment
            // intent: flags {true,true}, indexes {0,1}, list [video, attachment], count 2. With a
            // non-attachment intent: {true,false}, {0,-1}, count 1.
            if (checkSelfPermission(requestPermissions[i]) == PackageManager.PERMISSION_GRANTED
                    || !canRequest) {
                pendingFlags[i] = false;
                pendingIndexes[i] = -1;
            } else {
                pendingCount++;
                pendingFlags[i] = true;
                // The counter advances only for missing permissions, so each index is that
                // permission's position in pendingPermissions.
                pendingIndexes[i] = requestableIndex++;
                pendingPermissions.add(requestPermissions[i]);
            }
        }
    }

    // パーミッション権限の付与状態を取得する
    // 未付与のパーミッションがあればパーミッション付与ダイアログを表示する
    private void checkPermissions() {
        collectMissingPermissions();
        // Nothing missing skips the dialog and goes straight to the target.
        if (pendingCount != 0) {
            // パーミッション権限付与ダイアログ作成、表示
            showPermissionDialog();
        } else {
            launchTargetActivity();
        }
    }

    // 未付与の全パーミッションについて再度リクエスト可能かどうかを返す
    private boolean canAskAgain() {
        // Starts true, so with no pending permissions the answer is true.
        boolean ret = true;
        if (pendingCount > 0) {
            for (String permission : pendingPermissions) {
                // After a denial, a false rationale means the system will not show its prompt
                // again; one such permission is enough to send the user to settings.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    // ターゲットのアクティビティを開始する
    private void launchTargetActivity() {
        // Reuses the launching intent so its data and extras reach the target.
        Intent intent = getIntent();
        Class targetsActivity = getTargetActivityClass();
        intent.setClass(this, targetsActivity);
        // setFlags replaces any flags the incoming intent carried with SINGLE_TOP alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finished so that back from the target does not return here.
        finish();
    }

    // パーミッション権限付与ダイアログ用のアラートを作成し表示する
    private void showPermissionDialog() {
        // 既にダイアログ表示中の場合は、ダイアログを作成しない
        if (!exitDialogShown && !settingDialogShown) {
            // アラートを作成
            new AlertDialog.Builder(this, R.style.AlertDialogThemeLight)
                    // アラートタイトル
                    .setTitle(R.string.permissions_check_dialog_title)
                    // アラートメッセージ
                    .setMessage(R.string.permissions_check_dialog_message)
                    // ダイアログ表示中のキャンセルを無効
                    .setCancelable(false)
                    // キーリスナ
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        // Back Keyのリスナー
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back Keyが押された場合アクティビティ終了
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                finish();
                            }
                            // Returning true consumes every key, not only back, so the
                            // non-cancelable dialog ignores other keys.
                            return true;
                        }
                    })
                    // アラートボタン（終了）
                    .setNegativeButton(R.string.permissions_dialog_button_exit,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    // アラートボタン（次へ）
                    .setPositiveButton(R.string.permissions_dialog_button_next,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system prompt is shown only after the user has read the
                            // explanation and pressed next.
                            requestMissingPermissions();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Cleared on dismissal, which also happens after either button, so a
                            // later check can show a dialog again.
                            exitDialogShown = false;
                        }
                    })
                    // アラートを表示
                    .show();
            // Set right after show so that a second call before dismissal does nothing.
            exitDialogShown = true;
        }
    }

    private void showSettingsDialog() {
        if (!exitDialogShown && !settingDialogShown) {
            Resources res = getResources();
            String appName = res.getString(R.string.app_name);
            String permissionName = res.getString(R.string.permissions_name_read_media);
            String msg;
            int titleStringId = R.string.permissions_setting_dialog_title;
            // On API 33 and above the message is formatted with the app name and the media
            // permission name; API 30 to 32 uses its own message; lower versions use the default
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                titleStringId = R.string.permissions_setting_dialog_title_T;
                msg = res.getString(R.string.permissions_setting_dialog_message_T, appName, permissionName);
            } else {
                int messageStringId = R.string.permissions_setting_dialog_message;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    messageStringId = R.string.permissions_setting_dialog_message_R;
                } else {
                    messageStringId = R.string.permissions_setting_dialog_message;
                }
                msg = res.getString(messageStringId);
            }
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(titleStringId)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                finish();
                            }
                            return true;
                        }
                    })
                    .setNegativeButton(R.string.permissions_dialog_button_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.permissions_dialog_button_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LauncherApps launcherApps = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
                            UserHandle user = Process.myUserHandle();
                            // Opens the system app details page of the target component for the
                            // current user. When the user comes back, onResume runs with
                            // checkOnResume true and checks again.
                            launcherApps.startAppDetailsActivity(getTargetComponent(), user, null, null);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            settingDialogShown = false;
                        }
                    })
                    .show();
            // Set right after show; the dismiss listener clears it.
            settingDialogShown = true;
        }
    }

    /** The permissions that the target needs on API 33 and above; a subclass's target may need others. */
    String[] getMediaPermissions() {
        // Also read during construction to size requestFlags and requestIndexes.
        return mediaPermissions;
    }

    Class getTargetActivityClass() {
        // Must name the same activity as getTargetComponent, which is used only for the settings
        // page.
        return SHMediaMoviePlayerActivity.class;
    }

    ComponentName getTargetComponent() {
        return new ComponentName("jp.co.welrirel.android.shmediaplayer",
                "jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean debug = AppLog.debugEnabled;
        if (debug) {
            AppLog.verbose(logTag, "onCreate: start");
        }
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        MovieButtonCompat.viewAdapterFor(this).setThemeForPermissionActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions);
        if (debug) {
            AppLog.verbose(logTag, "onCreate: end");
        }
    }

    // 権限リクエストのコールバック処理
    // 許可されたパーミッションが全て付与されている場合、ターゲットのActivityを開始する
    // 未付与のパーミッションがある場合、ダイアログを作成して表示する
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 復帰時のパーミッションチェックを無効にする
        checkOnResume = false;
        // Grants are read fresh rather than from grantResults. Clearing checkOnResume above makes
        // the onResume that follows the system prompt skip its own check, so only this handler
        // decides.
        collectMissingPermissions();
        if (pendingCount == 0) {
            launchTargetActivity();
        } else {
            // Settings are offered only when some permission can no longer be asked for; otherwise
            // the explanation dialog is shown again.
            if (!canAskAgain()) {
                showSettingsDialog();
            } else {
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        boolean debug = AppLog.debugEnabled;
        if (debug) {
            AppLog.verbose(logTag, "onResume: start");
        }
        super.onResume();
        // Computed before the check because collectMissingPermissions reads it to decide on the
        // attachment permission.
        fromAttachmentIntent = PlayerUtil.isAttachmentProvider(getIntent().getData());
        // 復帰時リクエストフラグがtrueの場合、
        if (checkOnResume) {
            // パーミッション権限付与状態を取得
            checkPermissions();
            // ターゲットのActivityを開始または、未付与のパーミッション権限リストを元にダイアログを表示する
        } else {
            // 復帰時のパーミッションチェックを有効にする
            checkOnResume = true;
        }
        if (debug) {
            AppLog.verbose(logTag, "onResume: End");
        }
    }
}
