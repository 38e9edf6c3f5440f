/*
 * Hosts a zoom-capable video player. Its lifecycle, configuration, key and trackball events go to
 * a MovieView, and the MovieView reports playback state back through the MovieCallback methods. On
 * creation and on each new intent, initPlayer checks permissions and rewrites the incoming intent
 * into a playback intent with buildPlayIntent. That intent carries the play mode, the query index
 * and a start time. It then picks a layout and hands the rebuilt intent to a fresh MovieView. The
 * fields currentDialog, dialogType and errorCode are shared by the error, guide and save dialogs,
 * so only one tracked dialog is up at a time. Saving binds once to an external export service and
 * unbinds as soon as it has answered.
 */
package jp.co.welrirel.android.shmediaplayer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import app.gartanor.PictureAreaControl;
import app.gartanor.PlayerPanel;

import app.cutin.graphics.CutinImageLoader;

import app.movie.info.ActivityResultHandler;
import app.movie.info.AppLog;
import app.movie.info.LidSwitchReceiver;
import app.movie.info.MediaQuery;
import app.movie.info.PlayerUtil;

import movie.button.MovieButtonCompat;

import preference.CutinPreference;

import trimmovie.IExportService;

import java.util.ArrayList;
import java.util.Vector;

import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;
import jp.co.welrirel.android.shmediaplayer.zoom.MovieView;

public class SHZoomPlayerActivity extends Activity implements NfcAdapter.CreateBeamUrisCallback, MovieView.MovieCallback {
    /**
     * Static, so the value is shared by every instance of this activity; it starts at -1.
     */
    public static int lastErrorCode = -1;
    /**
     * The one dialog this activity tracks. showErrorDialog and showOperationGuideDialog set it;
     * dismissCurrentDialog, onPaused and onDestroy dismiss it and set it back to null.
     */
    Dialog currentDialog = null; 
    private MovieView movieView = null;
    /**
     * Kind of the tracked dialog: 0 for none, 1 and 2 for the two error dialogs built in
     * showErrorDialog, 3 for the kind closed by the pending-URI listeners, 4 for the operation
     * guide.
     */
    int dialogType = 0;
    /**
     * Code that getErrorStringId turns into the dialog message. onError sets it, initPlayer sets
     * it to ERROR_UNSUPPORTED, and onSaveInstanceState writes it into the bundle.
     */
    int errorCode = 0;
    /**
     * When nonzero, showErrorDialog shows this kind instead of its argument, then resets it to 0.
     */
    int pendingDialogType = 0;
    private String mimeType = ""; 
    /**
     * Used only in the log text written when the incoming intent has no data.
     */
    private final int ERROR_DATA_NULL = -4;
    /**
     * resolvePlaylistType returns this value for types it does not accept. Being negative, it
     * fails the 0 < playType test in buildPlayIntent.
     */
    private final int ERROR_UNSUPPORTED = -5;
    /**
     * The value resolvePlaylistType returns for accepted types, and the value used for a null MIME
     * type.
     */
    private final int PLAY_MODE_PREVIEW = 2;
    /**
     * Exclusive upper bound for playType in buildPlayIntent. A type of 2 passes, because 0 < 2 <
     * 10.
     */
    private final int PLAY_MODE_LIMIT = 10;
    /**
     * buildPlayIntent sets this from the incoming data, and may replace it with the first entry of
     * a playlist.
     */
    Uri mediaUri = null;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Last display rotation seen by the orientation listener. A new rotation is only acted on when
     * it differs from this value.
     */
    private int rotation = 0;
    /**
     * Set in onKeyDown from the repeat count of the latest SPACE, DPAD_CENTER, DPAD_LEFT,
     * DPAD_RIGHT or MENU press. onKeyUp reads it to choose between endTrickPlay and a skip.
     */
    private boolean longPressed = false;
    /**
     * Both this flag and the next are refreshed from the same ViewConfiguration call, so after
     * both updates they hold opposite values.
     */
    private boolean noPermanentMenuKey = true;
    private boolean hasPermanentMenuKey = true;
    private OrientationEventListener orientationListener;
    /**
     * Static copy of the multi-window state, written in initPlayer and in
     * onMultiWindowModeChanged.
     */
    public static boolean sMultiWindowMode = false;
    NfcAdapter nfcAdapter = null;
    RootScrollView rootScrollView = null;
    PlayerPanel overlayView = null;
    PictureAreaControl slideshowView = null;
    /**
     * Released and set to null in onDestroy.
     */
    CutinImageLoader sessionHandler = null;
    /**
     * onActivityResult forwards results for request code 1000 here.
     */
    private ActivityResultHandler resultDispatcher = null;
    /**
     * The binding to the export service while saveMovie waits for it. onServiceConnected clears
     * it, and onDestroy unbinds it if it is still set.
     */
    private ServiceConnection exportConnection = null;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so onStarted and onStopped only add or clear the
     * flag once.
     */
    private Boolean windowKeepOn = false; 

    /** ZoomPlayer初期化処理
     * 
     * @param savedInstanceState Bundle
     * @param intent Intent
     */
    private void initPlayer(Bundle savedInstanceState, Intent intent) {
        // Takes the activity's monitor, the same one held by onDestroy, onPause, onResume and the
        // other lifecycle methods.
        synchronized (this) {
            try {
                // Hands this activity to the shared receiver. onResume registers that receiver and
                // onPause unregisters it.
                LidSwitchReceiver.getInstance().setActivity(this);

                // Must run before CutinPreference.getMode is read below, because the mode picks
                // the layout.
                CutinPreference.init(this,intent); 

                // checkPermissions reads getIntent(), which here holds the incoming intent, as
                // setIntent below has not run yet. On failure it has already forwarded that intent to the
                // permissions screen, and returning here skips all view setup.
                if (!checkPermissions()) {
                    finish();
                    return;
                }
                // The rebuilt intent keeps the incoming type, so the later read from getIntent
                // gives the same value.
                mimeType = intent.getType();
                // From here on getIntent() returns the rebuilt intent. A stream that
                // buildPlayIntent rejects gets the unsupported error instead.
                Intent newIntent = buildPlayIntent(this, intent);
                // Only the two asf extension checks in buildPlayIntent return null. Example: an
                // https URL typed video/x-ms-asf and ending in .asx lands here. Code -5 falls to
                // the default message in getErrorStringId, and dismissing that dialog finishes the
                // activity. The return leaves the method, so no layout is set and
                // enableOrientationListener is skipped.
                if (newIntent == null) {
                    errorCode = ERROR_UNSUPPORTED;
                    showErrorDialog(2);
                    return;
                }
                setIntent(newIntent);

                // Both menu-key flags are refreshed before the test. The test is true only when
                // the device has no permanent menu key.
                updateNoPermanentMenuKey();
                updateHasPermanentMenuKey();
                if ((hasPermanentMenuKey == false) && (noPermanentMenuKey == true)) {
                } else {
                    getWindow().setFormat(PixelFormat.TRANSLUCENT);
                    // requestFeature has to precede setContentView, so this runs before the layout
                    // is chosen. The hasFeature check avoids requesting the feature again when
                    // onNewIntent re-enters.
                    if (!getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
                        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
                    }
                }
                setTitle("");
                getActionBar().setTitle("");
                // With DISPLAY_HOME_AS_UP the home item shows, and onOptionsItemSelected treats it
                // as back.
                getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
    
                // Mode 0 uses the plain layout and leaves rootScrollView null. The configuration
                // handlers null-check rootScrollView for this case.
                if (CutinPreference.getMode() == 0) {
                    setContentView(R.layout.main_zoom_activity);
                    rootScrollView = null;
                }
                else {
                    setContentView(R.layout.duga_root_layout);
                    rootScrollView = (RootScrollView)findViewById(R.id.root_scroll_view);
                }
                
                PlayerUtil.setDisplayCutoutModeNever(getWindow());
                // Both layouts must contain these ids, because the lookups do not depend on the
                // mode.
                View view = findViewById(R.id.MovieMainLayoutRoot);
                View playButtonView = findViewById(R.id.MoviePlayButtonBig);
                MovieButtonCompat.viewAdapterFor(this).setPlayIcon(playButtonView);
                View pauseButtonView = findViewById(R.id.MoviePauseButtonBig);
                MovieButtonCompat.viewAdapterFor(this).setStopIcon(pauseButtonView);

                // When onNewIntent re-enters, the previous MovieView is torn down before it is
                // replaced.
                if (movieView != null) movieView.activityOnDestroy();
                movieView = new MovieView(this);
                movieView.setCallback(this);
                // The shared duration is reset to -1 before loadDuration runs, so a value from
                // earlier playback is not left in place.
                PlayerUtil.duration = -1;
                PlayerUtil.loadDuration(this);
                // At this point getIntent returns the rebuilt intent set above.
                Intent startIntent = getIntent();
                mimeType = startIntent.getType();
                if (movieView != null) {
                    // Gets the layout root and the rebuilt intent, whose data may be a playlist
                    // entry rather than the URI that was opened.
                    movieView.activityOnCreate(view, newIntent, savedInstanceState);
                }
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // A null adapter means the device has no NFC. It is only logged, and setup
                // continues.
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                if (nfcAdapter == null) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("SHZoomPlayerActivity", "onCreate()[NFC]## NFC is not available.. ##");
                    }
                }
    
                // Same menu-key test as above. Without a menu key, the layout also extends under
                // the hidden navigation bar.
                if ((hasPermanentMenuKey == false) && (noPermanentMenuKey == true)) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                
                sMultiWindowMode = isInMultiWindowMode();
                // Called directly so that the layout matches the current configuration and
                // multi-window state once at start.
                onConfigurationChanged(getResources().getConfiguration());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Outside the lock. Its null guard keeps repeated initPlayer calls from onNewIntent from
        // adding a second listener.
        enableOrientationListener();
    }

    /** 画面向き変化監視リスナーの有効化 */
    private void enableOrientationListener(){
    	// Only one listener at a time; disableOrientationListener clears the field so a new one
    	// can be made.
    	if(orientationListener != null){
    		return;
    	}
    	orientationListener = new OrientationEventListener(this) {
      		@Override
    		public void onOrientationChanged(int orientaion){
      			try{
	      			// This local shadows the field, which is why the field is reached through
	      			// SHZoomPlayerActivity.this. The sensor fires often, but layout only re-runs
	      			// when the display rotation changes. A turn from ROTATION_90 to ROTATION_270,
	      			// which keeps a landscape orientation, still re-runs it.
	      			int rotation = getWindowManager().getDefaultDisplay().getRotation();
	      			if(rotation != SHZoomPlayerActivity.this.rotation){
	      				SHZoomPlayerActivity.this.rotation = rotation;
	      				Configuration config = getResources().getConfiguration();
	      				onConfigurationChanged(config);
	      			}
      			}catch (Exception e) {
      				e.printStackTrace();
      			}
      		}
    	};
    	// Starts sensor callbacks; they continue until disableOrientationListener, which onDestroy
    	// calls.
    	orientationListener.enable();
    }
    
    /** 画面向き変化監視リスナーの無効化 */
    private void disableOrientationListener(){
    	if(orientationListener != null) {
    		orientationListener.disable();
    		orientationListener = null;
    	}
    }

    /**
     * ファイルタイプ
     *
     * @param type mimeType
     * @param data Intent
     * @return int
     */
    private int resolvePlaylistType(String type, Intent data) {
    
        // The caller passes a non-null type. The three x-cm playlist types, and any type for which
        // MediaQuery.isVideoMime returns 1, give PLAY_MODE_PREVIEW (2). Everything else gives
        // ERROR_UNSUPPORTED (-5).
        if (type.equals("application/x-cm-asx") || type.equals("application/x-cm-wax") || type.equals("application/x-cm-wvx")) {
            return PLAY_MODE_PREVIEW;
        }
        else {
            if(MediaQuery.isVideoMime(type) == 1) {
                return PLAY_MODE_PREVIEW;
            }
        }
        return ERROR_UNSUPPORTED;
    }

    /** ZoomPlayer再生用のIntentを生成
     *
     * @param context Context
     * @param initialIntent Intent
     * @return newIntent
     */
    private Intent buildPlayIntent(Context context, Intent initialIntent) {
    
        // Default mode. It is kept for content URIs, for unrecognised schemes and when the intent
        // has no data.
        int playMode = 4;
        String mediaType = null;
        int listIndex = 0;
        int queryIndex = 0;
        String startTime = null;
        Intent newIntent = new Intent();
    
        newIntent.setAction("jp.co.welrirel.android.shmediaplayer.MOVIE_PLAYBACK_VIEWER");
        // All incoming extras are copied, so the player sees the caller's extras next to the keys
        // added here.
        newIntent.putExtras(initialIntent);
    
        mediaUri = initialIntent.getData();
        mediaType = initialIntent.getType();
        newIntent.setDataAndType(mediaUri, mediaType);
        // Data, type and mode are set now so they exist even if the playType block below is
        // skipped. The final mode is written again at the end.
        newIntent.putExtra("INT_PLAYMODE", 4);
    
        String action = initialIntent.getAction();
    
        ArrayList<String> queryParam = new ArrayList<>();
        String uri = null;
        String selection = null;
        String sortOrder = null;
        String cursorId = null;
        String column = null;
    
        // When present, the five query strings are stored in a fixed order: uri, column,
        // selection, sort and cursor id. The cursor id sits at index 4.
        ArrayList<String> params = initialIntent.getStringArrayListExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM");
        if(params != null) {
            uri = initialIntent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_URI");
            column = initialIntent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_COLUMN");
            selection = initialIntent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_SELECTION");
            sortOrder = initialIntent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_SORT");
            cursorId = initialIntent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_CURSOR_ID");
            queryParam.add(uri);
            queryParam.add(column);
            queryParam.add(selection);
            queryParam.add(sortOrder);
            queryParam.add(cursorId);
        }
    
        if (Intent.ACTION_VIEW.equals(action)) {
            // Only a VIEW intent that carries query params gets a query index. Otherwise it stays
            // 0.
            if (params != null) {
                queryIndex = PlayerUtil.parseIntQuietly(queryParam.get(4));
            }
        }
    
        mediaUri = initialIntent.getData();

        if (mediaUri == null) {
            AppLog.warn("SHZoomPlayerActivity", "ERROR!!! DATA == null");
            String errStr = "showError " + ERROR_DATA_NULL;
            AppLog.warn("SHZoomPlayerActivity", errStr);
        } else {
            // Lowercased so scheme and extension tests ignore case. Example: a name ending
            // "CLIP.ASX" yields ".asx".
            String strUri = mediaUri.toString().toLowerCase();
            String pathUri = null;
            if (strUri.startsWith("http://")
                    || strUri.startsWith("https://")
                    || strUri.startsWith("rtsp://")) {
                String url = PlayerUtil.stripQuery(strUri);
                // Its last four characters are taken as the extension.
                String playlistExt = url.substring(url.length() - 4);
    
                // For video/x-ms-asf, only an ".asf" URL is accepted. ".asx" and any other ending
                // return null, which initPlayer reports as unsupported. Other types pass whatever
                // the ending.
                if ((initialIntent.getType() != null) && initialIntent.getType().equals("video/x-ms-asf")) {
                    if (playlistExt.equals(".asx")) {
                        return null;
                    }
                    else if (playlistExt.equals(".asf")) {
                    }
                    else {
                        return null;
                    }
                }
                // Network streams use mode 5.
                playMode = 5;
            } else  if (strUri.startsWith("file://")) {
                // Uses the last four characters of the lowercased URI as the extension.
                String asuri = strUri.substring(strUri.length() - 4);
                if (initialIntent.getType() == null) {
                    AppLog.warn("SHZoomPlayerActivity", "MIMETYPE == null");
                } else if (initialIntent.getType().equals("video/x-ms-asf")
                        || initialIntent.getType().equals("audio/x-ms-wax")
                        || initialIntent.getType().equals("video/x-ms-wvx")) {

                    // Only one of the three ms types combined with a playlist extension keeps a
                    // path to read entries from. It uses the URI as given, not the lowercased
                    // copy.
                    if (asuri.equals(".asx") || asuri.equals(".wax") || asuri.equals(".wvx")) {
                        pathUri = mediaUri.toString(); 
                    } else if (asuri.equals(".asf")) {
                        pathUri = null;
                    } else {
                        pathUri = null;
                    }
    
                } else {
                    pathUri = null;
                }
                // File URIs use mode 7 unless a playlist entry below changes it to 5.
                playMode = 7;
            } else if (strUri.startsWith("content://")) {
    
                if (initialIntent.getType() == null) {
                    AppLog.warn("SHZoomPlayerActivity", "MIMETYPE == null");
                } else if (initialIntent.getType().equals("application/x-cm-asx")
                        || initialIntent.getType().equals("application/x-cm-wax")
                        || initialIntent.getType().equals("application/x-cm-wvx")) {

                    // Resolves the file path from the MediaStore DATA column, and keeps it only if
                    // it ends in a playlist extension.
                    pathUri = MediaQuery.queryDataPath(context, mediaUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);

                    if (pathUri != null){
                        String asuri = pathUri.substring(pathUri.length() - 4);
                        if (asuri.equals(".asx") || asuri.equals(".wax") || asuri.equals(".wvx")) {

                        } else if (asuri.equals(".asf")) {
                            pathUri = null;
                        } else {
                            pathUri = null;
                        }
                    } else {
                        pathUri = null;
                    }
    
                } else {
                    pathUri = null;
                }
    
                // Content URIs keep the default mode 4 unless a playlist entry changes it.
                playMode = 4;
            }
            // プレイリストのパスが得られた場合はストリーミング再生として扱う
            if (pathUri != null) {
                // setDataSource failures are only printed, so playlistEntries still runs. The
                // player is released right after the entries are read.
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(pathUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Vector<String>list = PlayerUtil.playlistEntries(pathUri);
                mediaPlayer.release();

                // The first entry becomes the data URI and the mode becomes 5, the same as a
                // network stream. An empty list keeps the URI and the earlier mode.
                if (!list.isEmpty()) {
                    mediaUri = Uri.parse(list.get(0));
                    playMode = 5;
                }
            }
        }
    
        String strPlayMode = null;
        String itemType = initialIntent.getType();
        int playType = 0;
        // A null type counts as preview (2); any other type goes through resolvePlaylistType.
        if (itemType == null) {
            playType = PLAY_MODE_PREVIEW;
        } else {
            playType = resolvePlaylistType(itemType, initialIntent);
        }
    
        // Tracing the branches above, only mode 7 (a file URI that is not a playlist) gets here.
        // An EXTRA_KEY_PLAY_MODE of 1 turns it into mode 2. Any other value, including a missing
        // extra (-1), leaves 7, because both other branches skip mode 7.
        if (playMode != 4 && playMode != 5) {
            int tmpPlayMode = initialIntent.getIntExtra("jp.co.welrirel.android.contentsmanager.EXTRA_KEY_PLAY_MODE", -1);
            if(tmpPlayMode == 1) {
                strPlayMode = "PREVIEW_PLAY";
            } else if (tmpPlayMode == -1) {
                strPlayMode = "1TRACK_PLAY";
            } else {
                strPlayMode = "CONTINUOUS_PLAY";
            }
            if (strPlayMode.equals("1TRACK_PLAY")) {
                if (playMode != 7) {
                    playMode = 1;
                }
            } else if (strPlayMode.equals("PREVIEW_PLAY")) {
                playMode = 2;
            } else if (strPlayMode.equals("CONTINUOUS_PLAY")) {
                if (playMode != 7) {
                    playMode = 3;
                }
            }
        }
    
        // Accepted types (2) get the possibly replaced URI and the per-type extras. An unsupported
        // type (-5) keeps the original URI set earlier. Extras are applied again here, so incoming
        // keys overwrite keys with the same name.
        if ((0 < playType) && (playType < PLAY_MODE_LIMIT)) {
            newIntent.putExtras(initialIntent);
            newIntent.setDataAndType(mediaUri, itemType);
            newIntent.putExtra("INT_PLAYMODE", playMode);
            startTime = String.valueOf(System.currentTimeMillis());
            newIntent.putExtra("STRAT_TIME", startTime);
    
            if (Intent.ACTION_VIEW.equals(action)) {
                newIntent.putExtra("INT_QUERY_INDEX", queryIndex);
                // INT_LIST_INDEX is added only for VIEW intents in mode 4, and its value is always
                // 0.
                if (playMode == 4) {
                    newIntent.putExtra("INT_LIST_INDEX", listIndex);
                }
            }
        }
    
        // Written whatever playType is, so every returned intent has the final mode, a fresh start
        // time in milliseconds and the query index (0 unless parsed).
        newIntent.putExtra("INT_PLAYMODE", playMode);
        startTime = String.valueOf(System.currentTimeMillis());
        newIntent.putExtra("STRAT_TIME", startTime);
        newIntent.putExtra("INT_QUERY_INDEX", queryIndex);
    
        return newIntent;
    }


    /** アクセス権限の検査(権限を持っていない場合は要求) */
    private boolean checkPermissions() {
        // needsPermissionCheck always returns true, so the checks below always run.
        if(!needsPermissionCheck()) return true;

        boolean hasMediaPermission;
        boolean hasAttachmentPermission;
        // Reads the activity's current intent: the incoming one during initPlayer, and the rebuilt
        // one during onResume.
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // On API 33 and later, both media read permissions pass, or canAccessUri must succeed for
        // the URI. Earlier versions need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasMediaPermission =
                (checkSelfPermission("android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED
                 && checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED)
                || canAccessUri(this, uri);
        } else {
            hasMediaPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // The attachment permission is only required when PlayerUtil.isAttachmentProvider reports
        // the URI as an attachment.
        hasAttachmentPermission = checkSelfPermission("com.android.email.permission.READ_ATTACHMENT") == PackageManager.PERMISSION_GRANTED
            || !PlayerUtil.isAttachmentProvider(uri);
        if (!hasMediaPermission || !hasAttachmentPermission) {
            // setClass changes the activity's own intent object, which then goes, with its data
            // and extras, to the permissions screen.
            intent.setClass(this, ZoomPlayerPermissionsActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    /** エラーメッセージの表示
     * 
     * @param message int
     */
    private void showErrorDialog(int message) {
    
        // A pending kind, when set, overrides the argument. It is used once and then reset.
        if (pendingDialogType != 0) {
            message = pendingDialogType;
            pendingDialogType = 0;
        }
        // Set before the switch, even for kinds with no dialog. onError ignores further errors of
        // the same kind while this value holds.
        dialogType = message;
        try {
            switch (message) {
                case 2:
                    // Clears keep-screen-on before the dialog appears.
                    onStopped();
                    int err= getErrorStringId(errorCode);
                    if (err != -1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
                        builder.create();
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(err);
                        // OK and cancel both run resetPlaybackAfterError and then
                        // dismissCurrentDialog(2).
                        builder.setPositiveButton("OK", guideClickListener);
                        currentDialog = builder.show();
                        currentDialog.setOnCancelListener(guideCancelListener);
                        // This message is the default for any code not listed in getErrorStringId.
                        // Any dismiss of this dialog, including one from onPaused or onDestroy,
                        // finishes the activity.
                        if (err == R.string.Res_ID_SHMP_ERRStr_Content_Not_Play) {
                            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                    }
                    break;
                // Kind 1 uses the stopCallback listeners, and dismissing it does not finish the
                // activity.
                case 1:
                    onStopped();
                    int err2= getErrorStringId(errorCode);
                    if (err2 != -1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
                        builder.create();
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(err2);
                        builder.setPositiveButton("OK", restartClickListener);
                        currentDialog = builder.show();
                        currentDialog.setOnCancelListener(restartCancelListener);
                    }
                    break;
                // No dialog is built, but dialogType keeps the unknown kind.
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug("SHZoomPlayerActivity", "can't create dialog");
                    }
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for kind 1 dialogs. dismissCurrentDialog(1) resets dialogType only if it is still
     * 1.
     */
    private DialogInterface.OnClickListener restartClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try{
            	movieView.stopCallback();
                dismissCurrentDialog(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private DialogInterface.OnCancelListener restartCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            try {
                movieView.stopCallback();
                dismissCurrentDialog(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Listener for kind 2 dialogs; cancel below does the same work.
     */
    private DialogInterface.OnClickListener guideClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try{
            	movieView.resetPlaybackAfterError();
                dismissCurrentDialog(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private DialogInterface.OnCancelListener guideCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            try{
                movieView.resetPlaybackAfterError();
                dismissCurrentDialog(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Close button of the operation guide. onPaused dismisses the tracked dialog and resets
     * dialogType, but only while the guide (4) is the current kind.
     */
    private void onGuideCloseClicked(DialogInterface dialog, int whichButton){
        try{
            if(dialogType == 4) onPaused();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Holds the URI the save dialog acts on. A which of -1 is DialogInterface.BUTTON_POSITIVE, so
     * only the positive button removes the image from slideshowView. Every button then closes kind
     * 3 and clears the URI.
     */
    private class PendingUriClickListener implements DialogInterface.OnClickListener {
        private Uri pendingUri;
        public void setPendingUri(Uri uri){
            pendingUri = uri;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try{
                if (which == -1 && pendingUri != null){
                    slideshowView.removeImage(pendingUri);
                }
                dismissCurrentDialog(3);
                pendingUri = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private PendingUriClickListener pendingUriListener = new PendingUriClickListener();

    /**
     * A back-cancel closes kind 3 and drops the held URI without removing anything.
     */
    private DialogInterface.OnCancelListener saveCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            try{
                dismissCurrentDialog(3);
                pendingUriListener.setPendingUri(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 操作ガイドダイアログを表示
     *
     */
    private void showOperationGuideDialog(){
    
        AppLog.debug("SHZoomPlayerActivity","createOperationGuideDialog");
        // Returns while any tracked dialog is showing, so the guide never stacks on an error
        // dialog.
        if( null != currentDialog && true == currentDialog.isShowing() ){ return; }
    
        // onGuideCloseClicked checks for this value.
        dialogType = 4;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this ,R.style.ZoomOperationGuideDialogTheme);
        dialog.create();
       
        LayoutInflater inflater = LayoutInflater.from(this);
        View scrollView = inflater.inflate(R.layout.zoomplayer_operation_guide_dialog, null);
    
        String str = getString(R.string.zoomplayer_operation_guide_close);
        dialog.setPositiveButton(str, this::onGuideCloseClicked);
        dialog.setView(scrollView);
        currentDialog = dialog.show();
    }

    /**
     * 現在表示しているダイアログを非表示にする
     *
     * @param message int
     */
    private void dismissCurrentDialog(int message) {
    
        // Dismisses whatever dialog is current. dialogType is reset only when it matches the
        // caller's kind. Example: dialogType 4 with dismissCurrentDialog(2) closes the dialog but
        // leaves 4.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    
        if (message == dialogType) {
            dialogType = 0;
        }
    }

    /** エラーコードからエラーメッセージを生成
     *
     * @param code int
     * @return int 
     */
    private int getErrorStringId(int code) {
        // Codes 16, 5, 40, 12 and 17 have their own messages. Every other code, such as the -5
        // from initPlayer, gets Content_Not_Play, the message whose dialog finishes the activity
        // when dismissed.
        int message = R.string.Res_ID_SHMP_ERRStr_Content_Not_Play;
        switch (code) {
            case 16:
                message = R.string.Res_ID_SHMP_ERRStr_DRM_Has_No_Permittion;
                break;
            case 5:
                message = R.string.Res_ID_SHMP_ERRStr_SD_Pulled_Out;
                break;
            case 40:
                message = R.string.Res_ID_SHMP_WARStr_File_Delete;
                break;
            case 12:
                message = R.string.Res_ID_SHMP_ERRStr_Communication_Timeout;
                break;
            case 17:
                message = R.string.Res_ID_SHMP_ERRStr_Zoom_Play_Failed;
                break;
            default:
                message = R.string.Res_ID_SHMP_ERRStr_Content_Not_Play;
                break;
        }
        return message;
    
    }

    /**
     * 実行環境でアクセス権限チェックを行うかどうか
     *
     * @return boolean
     */
    private boolean needsPermissionCheck() {
        // A constant true, so checkPermissions never skips its checks.
        return true;
    }

    /** キーリピートかどうかを判定するメソッド */
    public boolean isRepeatKey(KeyEvent event) {
        // The first down event of a press has a repeat count of 0. Held keys produce counts of 1
        // and up.
        if (event.getRepeatCount() > 0) {
            return true;
        }
        return false;
    }

    // ================================================================
    // MovieCallback impl

    @Override
    public void onVideoSizeChanged(){
    }

    @Override
    public void onDisplaySizeChanged(){
    }

    @Override
    public void onCancelled() {
        // MovieView reports a cancel, and the activity closes.
        finish();
    }

    // ================================================================
    // Override by super-classes

    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
    }

    // ================================================================
    // NFC

    @Override
    public Uri[] createBeamUris(NfcEvent event) {
        // Sends the file path of the current data source as the one Beam URI. With no path it
        // returns null and nothing is offered.
        String uriStr = movieView.dataSource.getFilePath();
        if (uriStr == null) {
            if (AppLog.debugEnabled) {
                AppLog.debug("SHZoomPlayerActivity", "createBeamUris()[NFC] ## filePath==null ##");
            }
            return null;
        }
        return new Uri[] {Uri.parse(uriStr)};
    }

    // ================================================================
    // MovieCallback impl

    @Override
    public void onStarted() {
        // Adds the keep-screen-on flag once when playback starts; onStopped removes it.
        if(windowKeepOn == false) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            windowKeepOn = true;
        }
    }

    @Override
    public void onError(int kind, int error) {

        // An error of the kind already shown is ignored. Otherwise the code is stored and onPaused
        // closes any other tracked dialog first. Example: with the guide up (4), onError(1, 16)
        // closes the guide and shows the DRM message.
        if (dialogType != kind) {
            errorCode = error;
            onPaused();
            showErrorDialog(kind);
        }
    }

    @Override
    public void onStopped() {
        if(windowKeepOn == true) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            windowKeepOn = false;
        }
    }

    @Override
    public void onPaused() {
        // Only acts when a kind is recorded, so a dialog with dialogType 0 is left open.
        if (dialogType != 0) {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
            dialogType = 0;
        }
    }

    @Override
    public void onCompleted() {
        // Closes the options menu. The configuration handlers and onResume also call it.
        closeOptionsMenu();
    }

    // ================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.verbose("SHZoomPlayerActivity","onActivityResult ..");
        // Request 1 with an OK result scrolls slideshowView to the returned index; an index below
        // 0 is ignored.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            int imageIndex = data.getIntExtra("EXTRA_SHOW_IMAGE_INDEX",-1);
            if(imageIndex >= 0) slideshowView.scrollToPosition(imageIndex);
        }
        
        if (requestCode == 1000) {
            resultDispatcher.onResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Also reached from the home item and from the API 33 back callback.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Closes the options menu before any relayout.
            onCompleted();

            super.onConfigurationChanged(newConfig);
            boolean flag = false;

            if(movieView != null) {
                // The zoom flag is captured before any layout changes. The AI zoom is turned back
                // on only after the movie view has been reconfigured, and only if this call
                // returned true.
                flag = movieView.setAiManagerEnabled(false);
            }

            // Each component is null-checked, because initPlayer can call this before all of them
            // exist. Each one gets the current multi-window state.
            if (movieView != null) {
            	movieView.setLayout(isInMultiWindowMode());
            }
            if(overlayView != null) overlayView.onLayoutChanged(isInMultiWindowMode());
            if(slideshowView != null) slideshowView.refresh(isInMultiWindowMode());
            if (rootScrollView != null) {
                rootScrollView.updateOrientation(isInMultiWindowMode());
            }
            if (movieView != null) {
                // The orientation is recorded, then MovieView handles its own configuration work,
                // and only then is the zoom restored.
                orientation = newConfig.orientation;
                movieView.activityOnConfigurationChanged(isInMultiWindowMode());
                if (flag == true) {
                    movieView.setAiManagerEnabled(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any layout is inflated.
        MovieButtonCompat.viewAdapterFor(this).setApplicationTheme(this);
        super.onCreate(savedInstanceState);
        AppLog.sendLaunchStart(this, "FOCUS_PLAYBACK");
        // Runs even when the activity is launched again. initPlayer may finish the activity, but
        // the keyguard step below still runs.
        initPlayer(savedInstanceState, getIntent());
        dismissKeyguardIfNeeded();
        // On API 33 and later the callback is registered at priority 0. It unregisters itself
        // before calling onBackPressed, so it handles one back gesture, and later ones take the
        // default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        SHZoomPlayerActivity.this.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(this);
                        SHZoomPlayerActivity.this.onBackPressed();
                    }
                };
            this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, callback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always returns true, so the menu is shown even if inflation threw.
        try {
            if (AppLog.debugEnabled) {
                AppLog.debug("SHZoomPlayerActivity", "onCreateOptionsMenu() Called");
            }
            super.onCreateOptionsMenu(menu);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.zoomplayer_menu, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            try {
                // Cleanup follows super. Dismissing a Content_Not_Play dialog here calls finish
                // again through its dismiss listener.
                super.onDestroy();
    
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                if (movieView != null) {
                    movieView.activityOnDestroy();
                    movieView = null;
                }
                if(sessionHandler != null){
                    sessionHandler.release();
                    sessionHandler = null;
                }
                // Unbinds a save binding that never answered. Errors from unbinding are ignored.
                if (exportConnection != null) {
                    try {
                        unbindService(exportConnection);
                    } catch (Exception e) {
                    }
                    exportConnection = null;
                }
                if(overlayView != null) overlayView.onStop();
    
                // Stops the sensor callbacks that enableOrientationListener started.
                disableOrientationListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handled starts true. For keys other than MENU that leave it true, super.onKeyDown has
        // the final say; keys that set it false return false and skip super.
        boolean handled = true;
        try {

            switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Both are always called. The event reaches super only when both return true;
                // otherwise false is returned.
                boolean backKey = movieView.hideDetailInfo();
                boolean backConsumed = movieView.hideHelpMessage();
                if (!(backKey && backConsumed)) {
                    handled = false;
                }
                break;
            }
            case KeyEvent.KEYCODE_SPACE:
                // Only the first down of a press restores the view and toggles play; repeats do
                // nothing. Either way super is skipped.
                longPressed = isRepeatKey(event);
                if (!longPressed) {
                    movieView.restoreView();
                    movieView.togglePlayPause();
                }
                handled = false;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // A repeat leaves handled true and passes the event to super. A first press
                // toggles play and returns false.
                longPressed = isRepeatKey(event);
                if (longPressed) {
                    break;
                }
                movieView.togglePlayPause();
                handled = false;
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // Returned before onKeyStateChanged. The action for these keys happens in onKeyUp
                // as a broadcast command.
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_POUND:
                // MENU takes the separate branch after the switch; the other keys here keep
                // handled true and reach super.
                movieView.restoreView();
                break;
            case KeyEvent.KEYCODE_F3:
                movieView.resetPlayerState();
                break;
            case KeyEvent.KEYCODE_F4:
                movieView.toggleControlsOnTap();
                break;
            case KeyEvent.KEYCODE_0:
                movieView.toggleHelpInfo();
                movieView.notifyKeyOperation();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                movieView.notifyKeyOperation();
                // While help is visible the key only counts as an operation. Otherwise
                // scrollDetailUp decides handled, and setVolumeUpDown(true) runs whatever it
                // returned.
                if (movieView.getHelpInfoVisibility() == true) {
                    handled = false;
                    break;
                }
                handled = movieView.scrollDetailUp();
                movieView.setVolumeUpDown(true);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                movieView.notifyKeyOperation();
                if (movieView.getHelpInfoVisibility() == true) {
                    handled = false;
                    break;
                }
                handled = movieView.scrollDetailDown();
                movieView.setVolumeUpDown(false);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                movieView.notifyKeyOperation();
                if (movieView.getHelpInfoVisibility() == true) {
                    handled = false;
                    break;
                }
                // Only a held key, with a play speed other than 1 or 2, starts fast rewind. A
                // short press does nothing here and skips on key up.
                longPressed = isRepeatKey(event);
                if (longPressed) {
                    if (! ((movieView.getPlaySpeed() == 1 )|| (movieView.getPlaySpeed() == 2)) ){
                        movieView.fastRewind();
                    }
                }
                handled = false;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                movieView.notifyKeyOperation();

                if (movieView.getHelpInfoVisibility() == true) {
                    handled = false;
                    break;
                }
                // Mirrors DPAD_LEFT: a held key fast-forwards when the speed is not 1 or 2.
                longPressed = isRepeatKey(event);
                if(longPressed) {
                    if (! ((movieView.getPlaySpeed() == 1 )|| (movieView.getPlaySpeed() == 2)) ){
                        movieView.fastForward();
                    }
                }
                handled = false;
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug("SHZoomPlayerActivity", "keyCode default");
                }
                break;
            }

            // MENU never reaches super. It returns true only for a repeat, so a first press
            // returns false, and longPressed follows the same value.
            if (keyCode != KeyEvent.KEYCODE_MENU) {
                if(handled) handled = super.onKeyDown(keyCode, event);
            } else {
                handled = isRepeatKey(event);
                longPressed = handled;
            }

            // Receives the final handled value for every key except the media keys, which returned
            // earlier.
            movieView.onKeyStateChanged(keyCode, event, handled);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Stays true when an exception is caught before super runs.
        boolean handled = true;
        try {
            // While help info is visible, no key-up command is sent and no skip happens. Only
            // killSecondActivity and super run.
            if (!movieView.getHelpInfoVisibility()) {
                // The movie state is read once and used for both DPAD skips.
                int state = movieView.getMovieState();
                String cmd = null;
                switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    cmd = "togglepause_shmp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    cmd = "stop_shmp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    cmd = "next_shmp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    cmd = "previous_shmp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    cmd = "pause_shmp";
                    break;
                
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    cmd = "play_shmp";
                    break;
                
                case KeyEvent.KEYCODE_MEDIA_REWIND: 
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    cmd = "trickend_shmp";
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // longPressed holds the value from the latest key down. Holding RIGHT gives
                    // repeat counts of 0, 1, 2..., so the release ends trick play instead of
                    // skipping.
                    if (longPressed == true){
                        movieView.endTrickPlay();
                    } else {
                        if (!(( movieView.getPlaySpeed() == 1 ) || (movieView.getPlaySpeed() == 2))) {
                            // In movie states 5, 12 and 13 a short press is consumed without
                            // skipping, and killSecondActivity is not called. A skip also needs a
                            // play speed other than 1 and 2.
                            if ((state == 5)
                                    ||(state == 12)
                                    ||(state == 13)) {
                                return true;
                            }
                            // Skips forward only after a short press, with a play speed other than
                            // 1 or 2, outside states 5, 12 and 13.
                            movieView.playNextItem();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (longPressed == true){
                        movieView.endTrickPlay();
                    } else {
                        if (!(( movieView.getPlaySpeed() == 1 ) || (movieView.getPlaySpeed() == 2))) {
                            if ((state == 5)
                                    ||(state == 12)
                                    ||(state == 13)) {
                                return true;
                            }
                            // Same rules as DPAD_RIGHT, but skips back with playPrevious.
                            movieView.playPrevious();
                        }
                    }
                    break;
                default:
                    break;
                }

                // Media commands go out as a broadcast tagged with this package name and are
                // consumed. killSecondActivity is not called for them.
                if (cmd != null) {
                    Intent intent = new Intent("jp.co.welrirel.android.shmediaplayer.musicservicecommand");
                    intent.putExtra("command", cmd);
                    intent.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME", "jp.co.welrirel.android.shmediaplayer");
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Runs for every key-up that reaches this point, including all keys while help is
            // visible.
            movieView.killSecondActivity();
            handled = super.onKeyUp(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Unlike onConfigurationChanged, this handler does not call
        // activityOnConfigurationChanged.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if(AppLog.debugEnabled) {
            AppLog.debug("SHZoomPlayerActivity",
                    "onMultiWindowModeChanged() isInMultiWindowMode: "
                    + isInMultiWindowMode
                    + ",newConfig.orientation : "
                    + newConfig.orientation);
        }

        // Updated before the relayout, so anything that reads the static flag during it sees the
        // new state.
        sMultiWindowMode = isInMultiWindowMode;

        try {
            onCompleted();
            boolean flag = false;

            // Same sequence as onConfigurationChanged, plus onMultiWindowModeChanged before the
            // layout is applied.
            flag = movieView.setAiManagerEnabled(false);
            movieView.onMultiWindowModeChanged(isInMultiWindowMode);
            movieView.setLayout(isInMultiWindowMode());
            if(overlayView != null) overlayView.onLayoutChanged(isInMultiWindowMode());
            if(slideshowView != null) slideshowView.refresh(isInMultiWindowMode());
            if (rootScrollView != null) {
                rootScrollView.updateOrientation(isInMultiWindowMode());
            }

            // Orientation is taken from the configuration passed in with the mode change.
            orientation = newConfig.orientation;
            if (flag == true) {
                movieView.setAiManagerEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so that checkPermissions inside initPlayer reads the new intent.
        // There is no saved state to pass on a new intent.
        super.onNewIntent(intent);
        setIntent(intent);
        initPlayer(null, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles home as back, HelpMenu as the guide and the save item as saveMovie. It returns
        // true for any item, including ones it does not handle.
        try{
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                onBackPressed();
            } else if (itemId == R.id.HelpMenu) {
                showOperationGuideDialog();
            } else if (itemId == R.id.ZoomplayerMenuSave) {
                saveMovie();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
    }

    @Override
    protected void onPause() {
        AppLog.verbose("SHZoomPlayerActivity","onPause ..");
        synchronized (this) {
            try {
                super.onPause();
                // Mirrors the registration in onResume.
                LidSwitchReceiver.getInstance().unregister();
                if(AppLog.debugEnabled){
                    AppLog.debug("SHZoomPlayerActivity", "[onPause]this.isInMultiWindowMode() : "+isInMultiWindowMode());
                }

                // In multi-window mode a paused activity can still be visible, so playback is not
                // paused here; onStop pauses it later. The media session is made inactive either
                // way.
                if(!isInMultiWindowMode()) {
                    if (movieView != null) {
                        movieView.activityOnPause();
                    }
                }
                movieView.setActiveMediaSession(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            if (AppLog.debugEnabled) {
                AppLog.debug("SHZoomPlayerActivity", "onPrepareOptionsMenu() Called");
            }
            super.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onRestart() {
        synchronized (this) {
            try {
                super.onRestart();
                if (movieView != null) movieView.activityOnStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        AppLog.verbose("SHZoomPlayerActivity","onResume ..");
        synchronized (this) {
            try {
                super.onResume();
                // Permissions are checked again on every resume. On failure the current, rebuilt
                // intent goes to the permissions screen and the activity finishes.
                if (!checkPermissions()) {
                    finish();
                    return;
                }
                LidSwitchReceiver.getInstance().register(getApplicationContext());

                if(movieView != null) {
                    // Tells MovieView whether the window already has focus at resume time.
                    movieView.resumePending = hasWindowFocus();
                }
                onCompleted();
                MovieView baseActivity = movieView;
                if (baseActivity != null) {
                    baseActivity = movieView;
                    baseActivity.activityOnResume();
                    // When a dialog holds the focus, MovieView is told it has window focus anyway.
                    if (currentDialog != null && currentDialog.isShowing()) {
                        baseActivity = movieView;
                        baseActivity.activityOnWindowFocusChanged(true);
                    }

                    baseActivity = movieView;
                    baseActivity.hideController();
                    baseActivity = movieView;
                    // Mirrors setActiveMediaSession(false) in onPause.
                    baseActivity.setActiveMediaSession(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        synchronized (this) {
            try {
                super.onSaveInstanceState(outState);
                if (movieView != null) movieView.activityOnSaveInstanceState(outState);
                // Stores the error code under its own key, next to the state that MovieView saves.
                outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_DIALOG_ERROR", errorCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        synchronized (this) {
            try {
                super.onStart();
                // Registers MovieView's external storage listener each time the activity starts.
                if (movieView != null) movieView.registerExternalStorageListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        synchronized (this) {
            try {
                super.onStop();
                if(AppLog.debugEnabled) {
                    AppLog.debug("SHZoomPlayerActivity", "onStop() Called");
                }
                // dismissKeyguardIfNeeded only runs in onCreate, so once cleared here the flag
                // stays off for the rest of the activity's life.
                clearDismissKeyguardFlag();
                // Pause runs before stop. This also covers the multi-window case that onPause
                // skipped.
                if (movieView != null) movieView.activityOnPause();
                if (movieView != null) movieView.activityOnStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean handled = false;
        try {
            // On ACTION_MOVE the offsets are scaled by 100. Horizontal or zero-vertical motion is
            // consumed with no action; mostly vertical motion goes to super. Example: x 0.5, y 0.1
            // gives 50 and 10 and is consumed; x 0.1, y 0.5 gives 10 and 50 and goes to super.
            // DOWN and UP always go to super.
            int x = -2;
            int y = -2;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (AppLog.debugEnabled) {
                    AppLog.debug("SHZoomPlayerActivity", "    ACTION_DOWN");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x = (int) (event.getX() * 100.0F);
                y = (int) (event.getY() * 100.0F);
                if (y != 0) {
                    int absY = Math.abs(y);
                    int absX = Math.abs(x);
                    if (absY > absX) {
                        break;
                    }
                }
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                if (AppLog.debugEnabled) {
                    AppLog.debug("SHZoomPlayerActivity", "    ACTION_UP");
                }
                break;
            }
            if (handled == false) {
                handled = super.onTrackballEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        synchronized (this) {
            try {
                // Focus changes are forwarded while holding the same lock as the other lifecycle
                // methods.
                if (movieView != null) movieView.activityOnWindowFocusChanged(hasFocus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveMovie() {
        // Saving needs a positive duration of at most 1800000 ms (30 minutes). A duration of 0 or
        // less, or a failing read, returns silently; a longer one shows a toast.
        if(movieView == null) return;
        int duration = 0;
        try{
            duration = movieView.getDuration();
            if(duration <= 0) {
                return;
            } else if (duration > 1800000) {
                Toast.makeText(getApplicationContext(), R.string.save_error_sizelimit_over, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            return;
        }

        Intent intent = new Intent();
        // Explicit component in a separate package, so the bind fails when that package is not
        // installed.
        intent.setClassName("jp.co.welrirel.android.shframecapture", "jp.co.welrirel.android.shframecapture.trimmovie.ExportService");
        
        // A one-shot binding. If the service reports it is exporting, a toast is shown; otherwise
        // MovieView saves, and a null binder also leads to saving. The finally block clears the
        // field if it still points here and unbinds, whatever the outcome.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if(AppLog.debugEnabled) {
                    AppLog.debug("SHZoomPlayerActivity", "onServiceConnected() Called");
                }
                IExportService service;
                try {
                    if(binder != null) {
                        service = IExportService.Stub.asInterface(binder);
                    } else {
                        service = null;
                    }
                    if((service != null) && (service.isExporting() == true)){
                        Toast.makeText(getApplicationContext(), R.string.save_error_while_creating, Toast.LENGTH_SHORT).show();  
                    }else{
                        if(movieView != null) movieView.saveMovie();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    if (exportConnection == this) exportConnection = null;
                    try {
                        unbindService(this);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if(AppLog.debugEnabled) {
                    AppLog.debug("SHZoomPlayerActivity", "onServiceDisconnected() Called");
                }
            }
        };

        // When the bind fails, unbinding is attempted with errors ignored, then a toast is shown.
        // On success the connection is kept so onDestroy can unbind it.
        boolean isSuccess = bindService(intent, conn, Context.BIND_AUTO_CREATE);
        if(!isSuccess) {
            try {
                unbindService(conn);
            } catch (Exception e) {
            }
            Toast.makeText(getApplicationContext(), R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
        } else {
            exportConnection = conn;
        }
    }

    /**
     * 外部アプリケーションへのアクセス権の検査
     *
     * @param ctx Context
     * @param uri Uri
     * @return boolean
     */
    public boolean canAccessUri(Context ctx, Uri uri) {
       
        try {
            // Accepts only content URIs that query to at least one row with a DATA column. A
            // missing column makes getColumnIndexOrThrow throw, which returns false, and the
            // cursor is closed on every path. file URIs, other schemes, a null URI and any
            // exception all give false.
            String uriString = Uri.decode(uri.toString());

            if (uriString.startsWith("content://")) {

                String[] column = { MediaStore.MediaColumns.DATA };
                Cursor mediaCursor = ctx.getContentResolver().query(uri, column, null, null, null);

                if (mediaCursor == null || !mediaCursor.moveToFirst()) {
                    if (mediaCursor != null) {
                        mediaCursor.close();
                    }
                    AppLog.debug("SHZoomPlayerActivity", "URI access NG: Failed to query data column");
                    return false;
                }

                try {
                    mediaCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                } finally {
                    mediaCursor.close();
                }

            } else if (uriString.startsWith("file://")) {

                return false;

            } else {

                AppLog.debug("SHZoomPlayerActivity", "URI access NG: Malformed URI");
                return false;
            }

        } catch (Exception e) {
            AppLog.debug("SHZoomPlayerActivity", "URI access NG: Exception occurred when access");
            return false;
        }
        AppLog.debug("SHZoomPlayerActivity", "URI access OK");
        return true;
    }

    /**
     * スクリーンロック時表示許可フラグをfalseにセットする
     *
     */
    protected void clearDismissKeyguardFlag() {
        AppLog.verbose("SHZoomPlayerActivity","clearDismissKeyGuardFlg ..");
        // Undoes the flag set by dismissKeyguardIfNeeded.
        setShowWhenLocked(false);
    }

    /**
     * スクリーンロック時表示許可フラグをセットする
     */
    protected void dismissKeyguardIfNeeded() {
        AppLog.verbose("SHZoomPlayerActivity","dismissKeyGuardIfNeed ..");
        // Sets show-when-locked only while the keyguard is locked. It makes no request to dismiss
        // the keyguard.
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if(keyguardManager != null){
            if(keyguardManager.isKeyguardLocked() == true){
                setShowWhenLocked(true);
                AppLog.debug("SHZoomPlayerActivity", "dismissKeyGuardIfNeed: setShowWhenLocked -> true.");
            }
        }
    }

    /**
     * ハードキーの状態を更新する
     */
    public void updateHasPermanentMenuKey() {
        // Stores the raw value, which the menu-key tests in initPlayer read.
        hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    /**
     * メニューキーの有無をチェックする
     */
    public void updateNoPermanentMenuKey() {
        // The first assignment is overwritten at once. The result is always the negation of
        // hasPermanentMenuKey, so the test in initPlayer reduces to "no permanent menu key".
        noPermanentMenuKey = true;
        noPermanentMenuKey = !ViewConfiguration.get(this).hasPermanentMenuKey();
    }
}
