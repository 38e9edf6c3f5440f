/*
 * Plays a video in an activity: it turns the launching intent into a playback intent, builds the
 * layout, creates a MovieView and passes lifecycle, key, menu and window-mode events on to it.
 * initPlayer runs from onCreate, and again from onNewIntent after the old MovieView is destroyed.
 * It checks permissions, calls buildPlaybackIntent, picks a layout by CutinPreference mode and
 * then forces a layout pass through onConfigurationChanged. MovieView reports back through the
 * PlaybackCallback methods, which toggle the keep-screen-on flag, show error dialogs and finish
 * the activity. The error dialogs and the listeners that close them share one dialog reference and
 * a dialogType code (0 when none), while the fullscreen and extra-area flags live in the
 * application's PlayerSettings, read by both the menu handlers and the orientation logic.
 */
package jp.co.welrirel.android.shmediaplayer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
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
import android.window.OnBackInvokedDispatcher;

import app.gartanor.PlayerPanel;
import app.gartanor.PictureAreaControl;

import app.cutin.graphics.CutinImageLoader;

import app.lorrovia.DigestMovieLauncher;

import app.movie.info.ActivityResultHandler;
import app.movie.info.AppLog;
import app.movie.info.LidSwitchReceiver;
import app.movie.info.MediaQuery;
import app.movie.info.PlayerSettings;
import app.movie.info.PlayerUtil;

import movie.button.MovieButtonCompat;

import preference.CutinPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

public class SHMediaMoviePlayerActivity extends Activity implements NfcAdapter.CreateBeamUrisCallback, MovieView.PlaybackCallback {

	private static final String TAG = "SHMediaMoviePlayerActivity";

	/**
	 * Static, so every instance and every other class sees the last value written by initPlayer or
	 * onMultiWindowModeChanged.
	 */
	public static boolean inMultiWindowMode;
	Dialog dialog = null;
	private MovieView movieView = null;
	/**
	 * Type of the dialog held in dialog. 0 means none, showErrorDialog sets 1 or 2, and the
	 * pending-Uri listeners close with code 3.
	 */
	int dialogType = 0;
	/**
	 * Extra code from the last error. getErrorMessageId turns it into the message text, and
	 * onSaveInstanceState stores it.
	 */
	int dialogErrorCode = 0;
	/**
	 * When nonzero, showErrorDialog uses this type instead of its argument and then resets it to
	 * 0.
	 */
	int pendingDialogType = 0;
	private String mimeType = "";
	private boolean hasMenuKey  = true;
	private boolean hasPermanentMenuKey  = true;
	NfcAdapter nfcAdapter = null;
	RootScrollView rootScrollView = null;
	PlayerPanel playerPanel = null;
	PictureAreaControl pictureAreaControl = null;
	CutinImageLoader cutinImageLoader = null;
	private final int errorNullData = -4;
	private final int errorUnsupported = -5;
	private final int playModePreview = 2;
	private final int maxPlayModeCode = 10;
	Uri dataUri = null;
	/**
	 * Orientation from the last configuration seen. applyOrientation compares it with the video's
	 * orientation value.
	 */
	private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Last display rotation seen by the orientation listener, so that it reacts only when the
	 * rotation value changes.
	 */
	private int lastRotation = 0;
	/**
	 * Set by onKeyDown from the key's repeat count. onKeyUp reads it to tell a tap from a held
	 * D-pad key.
	 */
	private boolean longPressed = false;
	private ActivityResultHandler resultHandler = null;
	private DigestMovieLauncher digestLauncher = null;
	private boolean hasGrantedUri; /* Uri authorization flag */
	/**
	 * Written by the background thread started in checkAudioTrack. onPrepareOptionsMenu removes
	 * the sound effect item while it is false.
	 */
	boolean hasAudioTrack = true ;
	/**
	 * The menu from onCreateOptionsMenu. updateFullscreenIcon and updateOptionMenus do nothing
	 * until it is set.
	 */
	private Menu optionsMenu = null;
	/**
	 * Tracks FLAG_KEEP_SCREEN_ON so that onPlaybackActive adds it and onPlaybackInactive clears it
	 * only once per change.
	 */
	private Boolean keepScreenOn = Boolean.FALSE;
	/**
	 * Static record of the menu item or button id that last started a share.
	 */
	public static int lastShareAction = -1;
	/**
	 * Built once by enableOrientationListener and dropped in onDestroy through
	 * disableOrientationListener.
	 */
	private OrientationEventListener orientationListener;
	public void updateMenuKeyState() {
		// The on-screen menu key is shown only when there is no hardware menu key.
		hasMenuKey  = true;
		boolean hasMenuKeyState = ViewConfiguration.get(this).hasPermanentMenuKey();
		hasMenuKey = !hasMenuKeyState;
	}
	public MovieView getMovieView() {
		return movieView;
	}
	/**
	 * A held key auto-repeats. The first down event has a repeat count of 0, and every later one
	 * has a count above 0, so only those later events count as a long press.
	 */
	public boolean isLongPress(KeyEvent event) {
		boolean longPress = false;
		if(event.getRepeatCount() > 0) {
			longPress = true;
		}
		return longPress;
	}
	/* (non Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
	 * ) */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* Close option menu */
		try {
			// Closed first so that an open menu is not left laid out for the old configuration.
			closeOptionsMenu();
			super.onConfigurationChanged(newConfig);
			
			// The same refresh sequence runs in onMultiWindowModeChanged. Each helper is told
			// whether the window is split so it can lay out for that mode.
			movieView.applyFullScreen(isInMultiWindowMode());
			if(playerPanel != null){
				playerPanel.onLayoutChanged(isInMultiWindowMode());
			}
			if(pictureAreaControl != null){
				pictureAreaControl.refresh(isInMultiWindowMode());
			}
			if (rootScrollView != null) {
				rootScrollView.updateOrientation(isInMultiWindowMode());
			}
			if (movieView != null) {
				// Recorded before the view is notified, so a later applyOrientation compares
				// against the new orientation.
				screenOrientation = newConfig.orientation;
				movieView.onActivityConfigChanged(isInMultiWindowMode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onVideoSizeChanged() {
		// The video's orientation value is only meaningful once its size is known, so fullscreen
		// orientation is worked out again here.
		applyOrientation(SHApplication.getInstance().getContextHelper().isFullscreen());
	}

	/**
	 * Picks the requested orientation from screenOrientation and movieView.videoOrientation, and
	 * resets it to unspecified outside fullscreen. A value of 1 always asks for landscape and 0
	 * for portrait, while 2 keeps the screen's current orientation. For example, a portrait screen
	 * with 2 requests portrait, and a landscape screen with 2 requests landscape. Any other value
	 * leaves the current request untouched.
	 */
	private void applyOrientation(boolean fullscreen) {
		updateFullscreenIcon(fullscreen);
		if (fullscreen) {
			int videoOrientation = movieView.videoOrientation;
			if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (videoOrientation == 1) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (videoOrientation == 0 || videoOrientation == 2) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				if (videoOrientation == 1 || videoOrientation == 2) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (videoOrientation == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onPlaybackActive() {
		// The window flag is added only on the change from inactive, so repeated active callbacks
		// leave the window alone.
		if (!keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			keepScreenOn = Boolean.TRUE;
		}
	}

	@Override
	public void onError(int what, int extra) {
		// A second error with the same code while its dialog is up is ignored. onStopped drops any
		// tracked dialog first, so only one is kept in dialog.
		if (dialogType != what) {
			dialogErrorCode = extra;
			onStopped();
			showErrorDialog(what);
		}
	}

	@Override
	public void onPlaybackInactive() {
		if (keepScreenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			keepScreenOn = Boolean.FALSE;
		}
	}

	@Override
	public void onDisplaySizeChanging() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onFinishRequest() {
		finish();
	}

	@Override
	public void onStopped() {
		// Only a dialog tracked by a nonzero dialogType is dismissed here. With type 0, any Dialog
		// object stored in dialog is kept.
		if(dialogType != 0){
			if(dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
			dialogType = 0;
		}
	}

	@Override
	public void onCompleted() {
		// Also called from onResume, where its only effect is to close an open options menu.
		closeOptionsMenu();
	}

	@Override
	public void onCommand(int keyCode) {
		// Only the share button is handled. Every other command id is ignored.
		switch (keyCode) {
			case R.id.MovieShareButton:
				shareMovie(keyCode);
				break;
			default:
				break;
		}
	}

	private void shareMovie(int itemId) {
		lastShareAction = itemId;
		// The stream Uri and the type come from MovieView's static fields, not from this
		// activity's dataUri or mimeType.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType(MovieView.dataType);
		intent.putExtra(Intent.EXTRA_STREAM, MovieView.dataUri);
		try {
			// Any failure here, including having no app that accepts ACTION_SEND, ends in a short
			// toast and the activity keeps running.
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this,
					R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Determines the mime code from the provided mime type string.
	 *
	 * @param mimeType The mime type of the file.
	 * @param intent The intent containing additional information.
	 * @return 2 for the ASX, WAX, WVX playlist types or a mime type of category 1,
	 *         otherwise the unsupported error code.
	 */
	private int resolveMimeCode(final String mimeType, final Intent intent) {
		// For example, video/x-ms-asf gives the unsupported code unless MediaQuery.isVideoMime
		// reports 1, because only the application/x-cm-* playlist types are matched by name.
		if (mimeType.equals("application/x-cm-asx") || mimeType.equals("application/x-cm-wax")
				|| mimeType.equals("application/x-cm-wvx") || MediaQuery.isVideoMime(mimeType) == 1) {
			return 2;
		} else {
			return errorUnsupported;
		}
	}

	private void initPlayer(Bundle savedInstanceState, Intent starting_intent) {
		synchronized (this) {
			try {
				// Without the extra-area feature, rotation follows the user's settings. With it,
				// the request is left as it is here and applyOrientation sets it when fullscreen.
				if (!SHApplication.getInstance().isExAreaEnabled()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
				}
				LidSwitchReceiver receiver = LidSwitchReceiver.getInstance();
				receiver.setActivity(this);
				// Runs before the getMode checks below, which pick the layout and decide whether
				// the picture-area helpers are built.
				CutinPreference.init(this, starting_intent);

				// checkPermissions reads getIntent(), which here is still the incoming intent
				// because setIntent with the built intent comes later. On failure, the permission
				// screen has already been started.
				if (!checkPermissions()) {
					finish();
					return;
				}

				mimeType = starting_intent.getType();
				Intent intent = buildPlaybackIntent(this, starting_intent);
				if (intent == null) {
					dialogErrorCode = errorUnsupported;
					showErrorDialog(2);
					return;
				}
				// From here on getIntent() returns the built playback intent, so the mimeType read
				// further down comes from it.
				setIntent(intent);
				updateMenuKeyState();
				updatePermanentMenuKey();
				// Both flags come from the same ViewConfiguration query, so this branch runs
				// exactly when the device has a permanent menu key. The navigation-flag branch
				// further down is its opposite.
				if (hasPermanentMenuKey || !hasMenuKey) {
					getWindow().setFormat(PixelFormat.TRANSLUCENT);
					// On a new intent the content is already set and the feature is in place.
					if (!getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
						// requestFeature is only allowed before content is set, hence the
						// hasFeature guard when the window is reused for a new intent.
						getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
					}
				}
				setTitle("");
				getActionBar().setTitle("");

				getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
				// Mode 0 uses the plain layout and clears any scroll view kept from an earlier
				// intent. Any other mode uses the scroll layout, but only mode 1 also builds the
				// panel and picture-area helpers below.
				if(CutinPreference.getMode() == 0){
					setContentView(R.layout.main_movie_activity);
					rootScrollView=null;
				} else {
					setContentView(R.layout.duga_root_layout);
					rootScrollView = (RootScrollView)findViewById(R.id.root_scroll_view);
				}
				PlayerUtil.setDisplayCutoutMode(getWindow());
				View rootLayout = findViewById(R.id.MovieMainLayoutRoot);
				// Button areas and icons are placed into the chosen layout before MovieView is
				// created and handed rootLayout.
				MovieButtonCompat.viewAdapterFor(this).inflateMovieButtonCenterAreaView(findViewById(R.id.movie_button_center_area));
				MovieButtonCompat.viewAdapterFor(this).setPlayIcon(findViewById(R.id.MoviePlayButtonBig));
				MovieButtonCompat.viewAdapterFor(this).setStopIcon(findViewById(R.id.MoviePauseButtonBig));
				MovieButtonCompat.viewAdapterFor(this).inflateMovieButtonBottomAreaView(findViewById(R.id.MovieControllerMainLayout));
				movieView = new MovieView(this);
				movieView.setCallback(this);
				PlayerUtil.duration = -1;
				PlayerUtil.loadDuration(this);
				if(CutinPreference.getMode() == 1){
					// On a new intent the previous loader is released before its replacement is
					// built, and the panel and the picture area share the new one.
					if (cutinImageLoader != null) {
						cutinImageLoader.release();
					}
					cutinImageLoader = new CutinImageLoader(this);
					playerPanel = new PlayerPanel(this, cutinImageLoader);
					pictureAreaControl = new PictureAreaControl(this, cutinImageLoader);
				}
				mimeType = getIntent().getType();
				if (movieView != null) {
					// On a new intent savedInstanceState is null, so the view starts without saved
					// state.
					movieView.onActivityCreate(rootLayout, intent, savedInstanceState);
				}
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				nfcAdapter = NfcAdapter.getDefaultAdapter(this);
				if (nfcAdapter == null) {
					if (AppLog.debuggable) AppLog.debug(TAG, "onCreate()[NFC]## " + "NFC is not available.." + " ##");
				}
				if (!hasPermanentMenuKey && hasMenuKey) {
					rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				} else {
					rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
				inMultiWindowMode = isInMultiWindowMode();
				Configuration config = getResources().getConfiguration();
				// Forces the layout pass now with the current configuration, since the system
				// calls onConfigurationChanged only on a later change.
				onConfigurationChanged(config);
				final boolean fullscreen = SHApplication.getInstance().getContextHelper().isFullscreen();
				if (fullscreen) {
					// Re-apply the fullscreen layout once the window has settled.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// onDestroy and onNewIntent set movieView to null, so a runnable that
							// fires after either of them ends at once.
							if (movieView == null) {
								return;
							}
							applyOrientation(fullscreen);
							if (SHApplication.getInstance().isExAreaEnabled()) {
								movieView.applyDisplayLayout(isInMultiWindowMode());
								if (playerPanel != null) {
									playerPanel.updateLayout(isInMultiWindowMode());
								}
								try {
									movieView.onActivityConfigChanged(isInMultiWindowMode());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, 500);
				}
				digestLauncher = MovieButtonCompat.getInstance(this).resolveActionResult(this, starting_intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs outside the lock. The listener is created only once and is kept across new intents.
		enableOrientationListener();
	}

	private void enableOrientationListener() {
		if (orientationListener != null) {
			return;
		}
		// Sensor callbacks arrive for small angle changes, but only a change in display rotation
		// triggers a refresh. That includes a turn between two rotations of the same orientation,
		// such as 0 and 2.
		orientationListener = new OrientationEventListener(this) {
			public void onOrientationChanged(int orientation) {
				try {
					Display display = getWindowManager().getDefaultDisplay();
					int rotation = display.getRotation();
					if (rotation != lastRotation) {
						lastRotation = rotation;
						Configuration config = getResources().getConfiguration();
						onConfigurationChanged(config);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		orientationListener.enable();
	}

	private void disableOrientationListener() {
		if (orientationListener != null) {
			orientationListener.disable();
			// Set to null so that a later enableOrientationListener would build a fresh listener.
			orientationListener = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that views created afterwards use it.
		MovieButtonCompat.viewAdapterFor(this).setApplicationTheme(this);
		super.onCreate(savedInstanceState);
		AppLog.sendLaunchStart(this, CutinPreference.getMode() == 1 ? "DUGA" : "NORMAL");
		initPlayer(savedInstanceState, getIntent());

		dismissKeyguardIfNeeded();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
				@Override
				public void onBackInvoked() {
					// Unregisters itself first, so it handles a single back gesture and later ones
					// take the default path.
					getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(this);
					onBackPressed();
				}
			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			if(AppLog.debuggable) AppLog.debug(TAG, "onCreateOptionsMenu() Called");
			super.onCreateOptionsMenu(menu);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
			// Kept for the icon and visibility updates made outside the menu callbacks.
			optionsMenu = menu;
			if(digestLauncher != null)
			{
				digestLauncher.setMenu(this, menu);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	
	@Override
	protected void onDestroy() {
		synchronized (this) {
			try {
				super.onDestroy();
				// The dialog is dismissed and the view destroyed before the image loader is
				// released. movieView becomes null, so delayed runnables that check it stop.
				if(dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
				if (movieView != null) {
					movieView.onActivityDestroy();
					movieView = null;
				}
				if(cutinImageLoader != null){
					cutinImageLoader.release();
					cutinImageLoader = null;
				}
				if(playerPanel != null){playerPanel.onStop();}
				disableOrientationListener();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		try {
			// flag starts true, which means the event goes on to super.onKeyDown and its result is
			// returned. Cases that set it false return false without calling super.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Both toggles run on every back press. flag stays true, and super handles the
				// back key, only when both return true.
				boolean mIsDetail = movieView.toggleDetailInfo();
				boolean mIsHelp = movieView.toggleHelpInfo();
				if (!mIsDetail || !mIsHelp) {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_SPACE:
				longPressed = isLongPress(event);
				// Only the first down event toggles play and pause. Auto-repeats of a held space
				// key are ignored but still withheld from super.
				if (!longPressed) {
					movieView.refreshDisplayQuietly();
					movieView.togglePlayPause();
				}
				flag = false;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				longPressed = isLongPress(event);
				if (!longPressed) {
					// A held center key keeps flag true, so its repeats go to super.
					movieView.togglePlayPause();
					flag = false;
				}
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
				// Media keys are claimed on key down and acted on in onKeyUp, which turns them
				// into broadcast commands. Returning here also skips onBackKeyState.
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
				movieView.refreshDisplayQuietly();
				break;
			case KeyEvent.KEYCODE_F3:
				movieView.resetPlayback();
				break;
			case KeyEvent.KEYCODE_F4:
				movieView.handleTapRefresh();
				break;
			case KeyEvent.KEYCODE_0:
				movieView.toggleHelpView();
				movieView.notifyKeyInput();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				movieView.notifyKeyInput();
				if (movieView.getHelpInfoVisibility()) {
					flag = false;
					break;
				}
				// With help hidden, the scroll result decides whether super also gets the key, and
				// the volume step is applied either way.
				flag = movieView.scrollDetailUp();
				movieView.setVolumeUpDown(true);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				movieView.notifyKeyInput();
				if (movieView.getHelpInfoVisibility()) {
					flag = false;
					break;
				}
				flag = movieView.scrollDetailDown();
				movieView.setVolumeUpDown(false);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				movieView.notifyKeyInput();
				if (!movieView.getHelpInfoVisibility()) {
					longPressed = isLongPress(event);
					// A held left key fast-rewinds unless the play speed is 1 or 2. Its release in
					// onKeyUp then calls resumeFromSpeed.
					if (longPressed
							&& movieView.getPlaySpeed() != 1
							&& movieView.getPlaySpeed() != 2) {
						movieView.fastRewind();
					}
				}
				flag = false;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				movieView.notifyKeyInput();
				if (!movieView.getHelpInfoVisibility()) {
					longPressed = isLongPress(event);
					if (longPressed
							&& movieView.getPlaySpeed() != 1
							&& movieView.getPlaySpeed() != 2) {
						movieView.fastForward();
					}
				}
				flag = false;
				break;
			default:
				if (AppLog.debuggable) AppLog.debug(TAG, "keyCode default");
				break;
			}
			
			// The menu key never reaches super. A first press reports false, and only an
			// auto-repeat reports true.
			if (keyCode != KeyEvent.KEYCODE_MENU) {
				if (flag) {
					flag = super.onKeyDown(keyCode, event);
				}
			} else {
				longPressed = isLongPress(event);
				flag = longPressed;
			}
			// Every key that gets this far, back included, is reported to the view together with
			// the final flag.
			movieView.onBackKeyState(keyCode, event, flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = true;
		String cmd = null;
		try {
			// While help is shown no key is translated, and every release goes to onActivityIdle
			// and super.
			if(!movieView.getHelpInfoVisibility()){
				int state = movieView.getMovieState();
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// A tap (no repeat seen in onKeyDown) skips to the previous track, while a
					// held key only ends the fast seek. States 5, 12 and 13 consume the tap
					// without skipping, and play speeds 1 and 2 leave it to the default path.
					if (!longPressed) {
						if (movieView.getPlaySpeed() == 1
								|| movieView.getPlaySpeed() == 2) {
							break;
						}
						if (state == 5
								|| state == 12
								|| state == 13) {
							return true;
						}
						movieView.playPreviousTrackPublic();
					} else {
						movieView.resumeFromSpeed();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!longPressed) {
						if (movieView.getPlaySpeed() == 1
								|| movieView.getPlaySpeed() == 2) {
							break;
						}
						if (state == 5
								|| state == 12
								|| state == 13) {
							return true;
						}
						movieView.playNext();
					} else {
						movieView.resumeFromSpeed();
					}
					break;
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
				default:
					break;
				}

				// Each media key becomes one command broadcast on the musicservicecommand action,
				// tagged with this package's name, and the key is consumed.
				if (cmd != null) {
					Intent intent = new Intent("jp.co.welrirel.android.shmediaplayer.musicservicecommand");
					intent.putExtra("command", cmd);
					intent.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME", "jp.co.welrirel.android.shmediaplayer");
					sendBroadcast(intent);
					return true;
				}
			}
			movieView.onActivityIdle();

			flag = super.onKeyUp(keyCode, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		if (AppLog.debuggable)
			AppLog.debug(TAG, "onMultiWindowModeChanged() isInMultiWindowMode: " + isInMultiWindowMode + ",newConfig.orientation : " + newConfig.orientation);
		// Written before the view is updated, so other code that reads the static field sees the
		// new mode.
		inMultiWindowMode = isInMultiWindowMode;
		try {
			closeOptionsMenu();
			if (isInMultiWindowMode) {
				movieView.onMultiWindowModeChange(isInMultiWindowMode);
			} else {
				movieView.onMultiWindowModeChange(isInMultiWindowMode);
				// Leaving multi-window reapplies the view's orientation mode. Position 0 passes
				// (true, 0), 1 passes (false, 1) and 2 passes (false, 0). Any other value changes
				// nothing.
				int tabPos = 0;
				try {
					tabPos = movieView.getOrientationMode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AppLog.debuggable)
					AppLog.debug(TAG,"onMultiWindowModeChanged() pos: " + tabPos);
				switch (tabPos) {
				case 0:
					try {
						movieView.setOrientationMode(true, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						movieView.setOrientationMode(false, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						movieView.setOrientationMode(false, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			movieView.applyFullScreen(isInMultiWindowMode());
			if (playerPanel != null) {
				playerPanel.onLayoutChanged(isInMultiWindowMode());
			}
			if (pictureAreaControl != null) {
				pictureAreaControl.refresh(isInMultiWindowMode());
			}
			if (rootScrollView != null) {
				rootScrollView.updateOrientation(isInMultiWindowMode());
			}

			screenOrientation = newConfig.orientation;
			updateOptionMenus();
			// Any mode change, entering or leaving, ends fullscreen in the settings and resets the
			// menu icon to match.
			SHApplication.getInstance().getContextHelper().setFullscreen(false);
			updateFullscreenIcon(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set before initPlayer so that checkPermissions sees the new intent.
		setIntent(intent);
			synchronized (this) {
				try {
					if (movieView != null) {
						movieView.onActivityDestroy();
						movieView = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No saved state is passed, so the new item starts from its beginning state.
				initPlayer(null, intent);
				// onWindowFocusChanged does not fire again when focus has not changed, so the new
				// view is told directly.
				if (hasWindowFocus()) {
					try {
						if (movieView != null) {
							movieView.onActivityWindowFocus(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			dialog = new Dialog(this);
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			switch (item.getItemId()) {
				case android.R.id.home:
					onBackPressed();
					break;
				case R.id.HelpMenu:
					movieView.toggleHelpView();
					break;
				case R.id.SoundEffectMode:
					movieView.openAudioEffectPanel();
					break;
				case R.id.RepeatMode:
					// The view gets the new state first. The toast reads the old check mark
					// (checked means repeat is being turned off), and the mark is flipped last.
					movieView.setRepeatMode(!item.isChecked());
					if (item.isChecked()) {
						Toast.makeText(this, R.string.repeat_off_message,
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, R.string.repeat_on_message,
								Toast.LENGTH_SHORT).show();
					}
					if (item.isChecked() ){
						item.setChecked(false);
					}else{
						item.setChecked(true);
					}
					break;
				case R.id.Fullscreen:
					toggleFullscreen();
					break;
				case R.id.ExArea:
					PlayerSettings settings = SHApplication.getInstance().getContextHelper();
					// After the visibility flips, the cutout mode, view layout, panel layout and
					// config handling are applied again in this order. The check mark is set to
					// the inverse of visibility.
					settings.setVisibleExArea(!settings.isVisibleExArea());
					PlayerUtil.setDisplayCutoutMode(getWindow());
					movieView.applyDisplayLayout(isInMultiWindowMode());
					if (playerPanel != null) {
						playerPanel.updateLayout(isInMultiWindowMode());
					}
					movieView.onActivityConfigChanged(isInMultiWindowMode());
					item.setChecked(!settings.isVisibleExArea());
					break;
				case  R.id.another_digest:
					if(digestLauncher != null)
					{
						digestLauncher.startLorroVia();
					}
					break;
				case R.id.Share:
					shareMovie(item.getItemId());
					break;
				case R.id.ContentDetailInfo:
					showDetailInfo();
					break;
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
		AppLog.verbose(TAG, "onPause ..");
		synchronized (this) {
			try {
				super.onPause();
				LidSwitchReceiver.getInstance().unregister();
				if(AppLog.debuggable)AppLog.debug(TAG,"[onPause]this.isInMultiWindowMode() : " + isInMultiWindowMode());
				// In multi-window the activity stays visible, so playback is not paused here,
				// while the media session goes inactive in both cases. onStop pauses in either
				// mode.
				if (!isInMultiWindowMode()) {
					if (movieView != null) {
						movieView.onActivityPause();
					}
				}
				movieView.setActiveMediaSession(false);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateFullscreenIcon(boolean fullscreen) {
		if (optionsMenu == null) return;
		MenuItem item = optionsMenu.findItem(R.id.Fullscreen);
		item.setIcon(fullscreen ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);
	}

	private void toggleFullscreen() {
		PlayerSettings settings = SHApplication.getInstance().getContextHelper();
		// Flips the stored flag and applies it. applyOrientation also updates the menu icon.
		settings.setFullscreen(!settings.isFullscreen());
		applyOrientation(settings.isFullscreen());
	}

	private void updateOptionMenus() {
		AppLog.verbose(TAG, "updateOptionMenus ..");
		if (optionsMenu == null) return;
		MenuItem item = optionsMenu.findItem(R.id.Fullscreen);
		if (isInMultiWindowMode()) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}
		// The extra-area item is left alone unless the feature is enabled or the display has a
		// cutout. It is shown only with a cutout and outside multi-window.
		if (!SHApplication.getInstance().isExAreaEnabled() && !PlayerUtil.hasDisplayCutout(this)) {
			return;
		}
		item = optionsMenu.findItem(R.id.ExArea);
		if (PlayerUtil.hasDisplayCutout(this) && !isInMultiWindowMode()) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			if (AppLog.debuggable) AppLog.debug(TAG, "onPrepareOptionsMenu() Called");
			// The menu is rebuilt from the resource each time, so items removed or hidden last
			// time come back and then get the current state.
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
			super.onPrepareOptionsMenu(menu);
			if(movieView == null)
			{
				// Returning false keeps the menu from showing before a view exists.
				return false;
			}
			String data_path = movieView.mediaSource.getFilePath();
			boolean isDrmAvailable = movieView.isDrmAvailable();
			MovieButtonCompat.viewAdapterFor(this).setShareButtonInOptionMenu(this,menu, isDrmAvailable, data_path);
			if (!isDrmAvailable && data_path != null) {
				int lastIndex = data_path.lastIndexOf("/");
				String toBeCheckedForWebMfile = movieView.mediaSource.getFilePath().substring(lastIndex + 1, data_path.length());
				if (toBeCheckedForWebMfile != null && !toBeCheckedForWebMfile.equals("") && toBeCheckedForWebMfile.length() >= 5) {
					toBeCheckedForWebMfile = toBeCheckedForWebMfile.substring(toBeCheckedForWebMfile.length() - 5).toUpperCase();
					if (!toBeCheckedForWebMfile.equals(".WEBM") && mimeType != null && !mimeType.equals("")) {
						mimeType.toUpperCase().equals("VIDEO/WEBM");
					}
				}
			}
			MenuItem addMovie = menu.findItem(R.id.RepeatMode);
			if (movieView.getRepeatMode()) {
				addMovie.setChecked(true);
			} else {
				addMovie.setChecked(false);
			}

			Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
			// Sound effects are offered only when some activity handles the audio-effect control
			// panel intent and the media is known to have audio.
			if (getPackageManager().resolveActivity(intent, 0) == null || !hasAudioTrack) {
				menu.removeItem(R.id.SoundEffectMode);
			}
			MenuItem exArea = menu.findItem(R.id.ExArea);
			// The extra-area item's check mark is the inverse of the stored visibility, the same
			// as in onOptionsItemSelected.
			if ((PlayerUtil.isLegacyDevice() && SHApplication.getInstance().isExAreaEnabled())
					|| PlayerUtil.hasDisplayCutout(this)) {
				exArea.setVisible(true);
				exArea.setChecked(!SHApplication.getInstance().getContextHelper().isVisibleExArea());
			} else {
				exArea.setVisible(false);
			}

			updateFullscreenIcon(SHApplication.getInstance().getContextHelper().isFullscreen());
			updateOptionMenus();
			if(digestLauncher != null){
				digestLauncher.setMenu(this, menu);
			}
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
				if (movieView != null) {
					movieView.onActivityRestart();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onResume() {
		AppLog.verbose(TAG, "onResume ..");
		synchronized (this) {
			try {
				super.onResume();
				// Checked on every resume, because access may have changed while the activity was
				// in the background.
				if (!checkPermissions()) {
					finish();
					return;
				}
				LidSwitchReceiver.getInstance().register(getApplicationContext());
				if (movieView != null) {
					movieView.surfaceDetached = hasWindowFocus();
				}
				// Used here only to close any open options menu.
				onCompleted();
				if (movieView != null) {
					movieView.onActivityResume();
					
					// If a dialog is still showing, the view is told the window has focus anyway.
					if(dialog != null){
						if(dialog.isShowing()){
							movieView.onActivityWindowFocus(true);
						}
					}
					movieView.updateControllerDisplay();
					movieView.setActiveMediaSession(true);
				}
				if(digestLauncher != null){
					digestLauncher.setLorroViaMenuVisibility(optionsMenu);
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
				if (movieView != null) {
					movieView.saveState(outState);
				}
				// The error code is stored alongside the view's own state under this key.
				outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_DIALOG_ERROR", dialogErrorCode);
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
				if (movieView != null) {
					movieView.registerExternalStorageListener();
				}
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
				if (AppLog.debuggable) AppLog.debug(TAG, "onStop() Called");
				// Undoes the show-when-locked flag that dismissKeyguardIfNeeded may have set, so a
				// stopped activity does not reappear over the lock screen.
				clearKeyguardFlag();
				if (movieView != null) {
					// Pauses even in multi-window, where onPause left playback running, and then
					// detaches.
					movieView.onActivityPause();
				}
				if (movieView != null) {
					movieView.onActivityDetach();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean flag = false;
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (AppLog.debuggable) AppLog.debug(TAG, "    ACTION_DOWN");
				break;
			case MotionEvent.ACTION_UP:
				if (AppLog.debuggable) AppLog.debug(TAG, "    ACTION_UP");
				break;
			case MotionEvent.ACTION_MOVE:
				// Scaled by 100 and truncated. A move with x 0.3 and y 0.1 gives 30 and 10, so it
				// is consumed as mostly horizontal. With x 0.2 and y 0.5 it goes to super.
				int movx = (int) (event.getX() * 100);
				int movy = (int) (event.getY() * 100);

				if (movy == 0 || Math.abs(movy) <= Math.abs(movx)) {
					flag = true;
				}
				break;

			}
			if (!flag) {
				flag = super.onTrackballEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		synchronized (this) {
			try {
				if (movieView != null) {
					movieView.onActivityWindowFocus(hasFocus);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the audio metadata on a new thread. The value returned is the field as it stood when
	 * the call was made, and the thread updates the field later for onPrepareOptionsMenu to read.
	 */
	public boolean checkAudioTrack(final Context context, final Uri uri) {

		Thread thread = new Thread() {
			public void run() {

				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(context, uri);
					String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

					// Only the exact value "yes" counts as audio. A missing key sets the field
					// false, while an exception leaves it unchanged.
					if (hasAudio != null && hasAudio.equals("yes")) {
						AppLog.debug(TAG, "Media file contains audio");
						hasAudioTrack = true;
					} else {
						AppLog.debug(TAG, "The media file does not contain audio");
						hasAudioTrack = false;
					}
				} catch (Exception e) {
					AppLog.error(TAG, "Error occurred while checking for audio: " + e.getMessage());
				} finally {
					try {
						retriever.release();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		};

		thread.start();
		return hasAudioTrack;
	}

	protected void clearKeyguardFlag() {
		AppLog.verbose(TAG, "clearDismissKeyGuardFlg ..");
		setShowWhenLocked(false);
	}

	/**
	 * Only a locked keyguard sets show-when-locked. onStop clears it through clearKeyguardFlag.
	 */
	protected void dismissKeyguardIfNeeded() {
		AppLog.verbose(TAG, "dismissKeyGuardIfNeed ..");
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
			setShowWhenLocked(true);
			AppLog.debug(TAG, "dismissKeyGuardIfNeed: setShowWhenLocked -> true.");
		}
	}

	/**
	 *
	 * @return true if permission check is enabled. If you don't want to perform
	 *         permission check, modify this method.
	 */
	private boolean isPermissionCheckEnabled() {
		return true;
	}

	private boolean checkPermissions() {
		if (!isPermissionCheckEnabled()) return true;
		Intent intent = getIntent();
		Uri contentUri = intent.getData();
		// Either grant flag means access to the Uri itself was granted, so storage permission is
		// not required. Once set, the field is not cleared here.
		if ((intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0) {
			// The caller granted access to the Uri itself.
			hasGrantedUri = true;
		}
		boolean hasReadExternalStorage = true;
		// Android 13 and later check the video media permission, and older versions check external
		// storage write access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			hasReadExternalStorage = (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED);
		} else {
			hasReadExternalStorage = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		}

		boolean hasReadAttachment = true;
		if (PlayerUtil.isAttachmentProvider(contentUri)) {
			hasReadAttachment = (checkSelfPermission("com.android.email.permission.READ_ATTACHMENT") == PackageManager.PERMISSION_GRANTED);
		}

		if ((!hasReadExternalStorage || !hasReadAttachment) && !hasGrantedUri) {
			// The same intent, with its data and extras, is sent to PermissionsActivity by
			// replacing its target class, and this activity finishes.
			intent.setClass(this, PermissionsActivity.class);
			startActivity(intent);
			finish();
			return false;
		}

		return true;
	}

	private Intent buildPlaybackIntent(Context context, Intent src_intent) {
		int playModeCode, mimeCode;
		int cursorId = 0;
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.shmediaplayer.MOVIE_PLAYBACK_VIEWER");
		intent.putExtras(src_intent);
		dataUri = src_intent.getData();
		String mimeType = src_intent.getType();
		intent.setDataAndType(dataUri, mimeType);
		// Starts the background audio check for this Uri. Its result reaches hasAudioTrack later.
		checkAudioTrack(context, dataUri);
		// Placeholder mode. The final play mode is always written again at the end.
		intent.putExtra("INT_PLAYMODE", 4);

		String action = src_intent.getAction();
		ArrayList<String> streamUris = src_intent.getStringArrayListExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM");
		ArrayList<String> allContentsRequest = new ArrayList<String>();
			// The five query parameters are collected in a fixed order, and index 4 is the cursor
			// id parsed below.
			if (streamUris != null) {
				allContentsRequest.add(src_intent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_URI"));
				allContentsRequest.add(src_intent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_COLUMN"));
				allContentsRequest.add(src_intent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_SELECTION"));
				allContentsRequest.add(src_intent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_QUERY_PARAM_SORT"));
				allContentsRequest.add(src_intent.getStringExtra("jp.co.welrirel.android.contentsmanager.EXTRA_CURSOR_ID"));
			}
		if (Intent.ACTION_VIEW.equals(action) && streamUris != null) {
			cursorId = PlayerUtil.parseIntQuietly(allContentsRequest.get(4));
		}
		dataUri = src_intent.getData();
		// With no data the mode is 4 and the intent is still built and returned.
		if (dataUri == null) {
			AppLog.warn(TAG, "ERROR!!! DATA == null");
			AppLog.warn(TAG, "showError " + errorNullData);
			playModeCode = 4;
		} else {
			String data = dataUri.toString();
			data = data.toLowerCase();
			String path = null;
			// The checks use the lowercased Uri string. Streams compare the last four characters
			// left after PlayerUtil.stripQuery, so a type of video/x-ms-asf with anything other
			// than .asf gives null.
			if (data.startsWith("http://") || data.startsWith("https://") || data.startsWith("rtsp://")) {
				/*
				 * Streaming (http://, https://, rtsp://)
				 */
				data = PlayerUtil.stripQuery(data);
				String target = data.substring(data.length() - 4);
				String type = src_intent.getType();
				if (type != null && type.equals("video/x-ms-asf")) {
					if (target.equals(".asx")) {
						return null;
					} else if (!target.equals(".asf")) {
						return null;
					}
				}
				// Streams get mode 5, which skips the play-mode extra handling below.
				playModeCode = 5;
			} else if (data.startsWith("file://")) {
				/*
				 * FILE(file://)
				 */
				String target = data.substring(data.length() - 4);
				String type = src_intent.getType();
				
				if (type == null) {
					AppLog.warn(TAG, "MIMETYPE == null");
				} else if (type.equals("video/x-ms-asf")
						|| type.equals("audio/x-ms-wax")
						|| type.equals("video/x-ms-wvx")) {
					if (target.equals(".asx")
							|| target.equals(".wax")
							|| target.equals(".wvx")) {
						path = dataUri.toString();
					}
				}
				// File Uris get mode 7. An ASF-family type whose name ends in .asx, .wax or .wvx
				// also sets path, so it is read as a playlist below.
				playModeCode = 7;
			} else {
				if (data.startsWith("content://")) {
					/*
					 * CONTENT(content://)
					 */
					String type = src_intent.getType();
					if (type == null) {
						AppLog.warn(TAG, "MIMETYPE == null");
					} else if (type.equals("application/x-cm-asx")
							|| type.equals("application/x-cm-wax")
							|| type.equals("application/x-cm-wvx")) {
						// For the content playlist types, the file path is looked up and kept only
						// if it ends in .asx, .wax or .wvx.
						path = MediaQuery.queryDataPath(context,
								dataUri,
								new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
						if (path != null) {
							String target = path.substring(path.length() - 4);
							if (!target.equals(".asx")
									&& !target.equals(".wax")
									&& !target.equals(".wvx")) {
								path = null;
							}
						}
					}
				}
				playModeCode = 4;
			}
			// A playlist path is parsed by PlayerUtil.playlistEntries. Its first entry replaces
			// dataUri and the item plays in stream mode 5. The MediaPlayer is released in the
			// finally block whether or not parsing throws.
			if (path != null) {
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Vector<String> entries;
				try {
					entries = PlayerUtil.playlistEntries(path);
				} finally {
					mp.release();
				}
				if (!entries.isEmpty()) {
					dataUri = Uri.parse(entries.get(0));
					playModeCode = 5;
				}
			}
		}
		String type = src_intent.getType();

		// A null type counts as mime code 2, the same as a recognised type.
		if (type == null) {
			mimeCode = 2;
		} else {
			mimeCode = resolveMimeCode(type, src_intent);
		}

		// Only file Uris arrive here with mode 7. An extra of 1 selects preview and turns the mode
		// into 2, and any other value, including a missing one, leaves 7.
		if (playModeCode != 4 && playModeCode != 5) {
			int playModeExtra = src_intent.getIntExtra("jp.co.welrirel.android.contentsmanager.EXTRA_KEY_PLAY_MODE", -1);
			String playMode;
			if (playModeExtra == 1) {
				playMode = "PREVIEW_PLAY";
			} else if (playModeExtra == -1) {
				playMode = "1TRACK_PLAY";
			} else {
				playMode = "CONTINUOUS_PLAY";
			}
			if (playMode.equals("1TRACK_PLAY")) {
				if (playModeCode != 7) {
					playModeCode = 1;
				}
			} else if (playMode.equals("PREVIEW_PLAY")) {
				playModeCode = 2;
			} else if (playMode.equals("CONTINUOUS_PLAY") && playModeCode != 7) {
				playModeCode = 3;
			}
		}

		// Only mime code 2 falls in this range, and the extras are copied again with the possibly
		// replaced dataUri. For the unsupported code the block is skipped, yet the lines below
		// still write the extras and the intent is returned.
		if ((mimeCode > 0) && (mimeCode < maxPlayModeCode)) {
			intent.putExtras(src_intent);
			intent.setDataAndType(dataUri, type);
			intent.putExtra("INT_PLAYMODE", playModeCode);
			intent.putExtra("STRAT_TIME", String.valueOf(System.currentTimeMillis()));
			if (Intent.ACTION_VIEW.equals(action)) {
				intent.putExtra("INT_QUERY_INDEX", cursorId);
				if (playModeCode == 4) {
					intent.putExtra("INT_LIST_INDEX", 0);
				}
			}

		}
		intent.putExtra("INT_PLAYMODE", playModeCode);
		intent.putExtra("STRAT_TIME", System.currentTimeMillis() + "");
		intent.putExtra("INT_QUERY_INDEX",cursorId);
		return intent;
	}

	private void showErrorDialog(int what) {
		// A pending type overrides the requested one once and is then cleared.
		if (pendingDialogType != 0) {
			what = pendingDialogType;
			pendingDialogType = 0;
		}
		// dialogType is set before any dialog is built, so it keeps its value even when no dialog
		// is shown.
		dialogType = what;

		try {
			switch (what) {
				case 1:
					// The keep-screen-on flag is released while the error is shown.
					onPlaybackInactive();
					int id = getErrorMessageId(dialogErrorCode);
					if (id != -1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
						builder.create();

						builder.setTitle(R.string.app_name);
						builder.setMessage(id);
						builder.setPositiveButton("OK", okListener);
						dialog = builder.show();
						dialog.setOnCancelListener(cancelListener);
					}
					break;
				case 2:
					onPlaybackInactive();
					id = getErrorMessageId(dialogErrorCode);
					if (id != -1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
						builder.create();

						builder.setTitle(R.string.app_name);
						builder.setMessage(id);
						builder.setPositiveButton("OK", errorOkListener);
						dialog = builder.show();
						dialog.setOnCancelListener(errorCancelListener);
						// Only the generic content-not-playable message finishes the activity when
						// its dialog goes away, whether by OK, cancel or any other dismiss.
						if (id == R.string.Res_ID_SHMP_ERRStr_Content_Not_Play) {
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
						}
					}
					break;
				default:
					if(AppLog.debuggable)AppLog.debug(TAG,"can't create dialog");
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type 1 dialogs stop playback on OK and on cancel, while type 2 dialogs reset the view to
	 * prepared, both through closeDialog with their own type.
	 */
	private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			try {
				movieView.notifyStop();
				closeDialog(1);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(final DialogInterface dialog) {
			try {
				movieView.notifyStop();
				closeDialog(1);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	private DialogInterface.OnClickListener errorOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			try {
				movieView.resetToPrepared();
				closeDialog(2);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	private DialogInterface.OnCancelListener errorCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(final DialogInterface dialog) {
			try {
				movieView.resetToPrepared();
				closeDialog(2);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void closeDialog(int what) {
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		// Any tracked dialog is dismissed, but the type is cleared only when it matches the
		// caller's, so closing with code 3 leaves a type 1 or 2 in place.
		if (what == dialogType) {
			dialogType = 0;
		}
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}

	/**
	 * Maps the extra code from onError; 5, 12, 16 and 40 have their own messages, and every other
	 * code falls back to "content not playable".
	 */
	private int getErrorMessageId(int errorCode) {
		// For example, an extra of 12 gives the timeout message, and -5 from initPlayer falls to
		// the default.
		int id;
		switch (errorCode) {
		case 5:
			id = R.string.Res_ID_SHMP_ERRStr_SD_Pulled_Out;
			break;
		case 12:
			id = R.string.Res_ID_SHMP_ERRStr_Communication_Timeout;
			break;
		case 16:
			id = R.string.Res_ID_SHMP_ERRStr_DRM_Has_No_Permittion;
			break;
		case 40:
			id = R.string.Res_ID_SHMP_WARStr_File_Delete;
			break;
		default:
			id = R.string.Res_ID_SHMP_ERRStr_Content_Not_Play;
		}
		return id;
	}

	private class PendingUriClickListener implements DialogInterface.OnClickListener {

		public void setPendingUri(Uri pendingUri) {
			this.pendingUri = pendingUri;
		}

		private Uri pendingUri;

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			try {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (pendingUri != null) {
					// The positive button removes the image and then falls through to the negative
					// case, which closes the type 3 dialog and clears the Uri.
					pictureAreaControl.removeImage(pendingUri);
				}
				// fall through
			case DialogInterface.BUTTON_NEGATIVE:
				closeDialog(3);
				pendingUri = null;
				break;
			default:
				closeDialog(3);
				pendingUri = null;
				break;
			}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	private PendingUriClickListener pendingUriListener = new PendingUriClickListener();

	private DialogInterface.OnCancelListener pendingUriCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(final DialogInterface dialog) {
			try {
			closeDialog(3);
			pendingUriListener.setPendingUri(null);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void updatePermanentMenuKey(){
		// hasMenuKey in updateMenuKeyState comes from the same query, so the two fields are always
		// opposites after both run.
		hasPermanentMenuKey  = ViewConfiguration.get(this).hasPermanentMenuKey();
	}

	@Override
	public Uri[] createBeamUris(NfcEvent event) {
		// Shares the current file path as a single Uri, or nothing when the view has no path.
		String filePath = movieView.mediaSource.getFilePath();
		if (filePath == null) {
			if (AppLog.debuggable) {
				AppLog.debug(TAG, "createBeamUris()[NFC] ## " + "filePath==null" + " ##");
			}
			return null;
		}

		Uri[] uris = {Uri.parse(filePath)};
		return uris;
	}

	public void showDetailInfo(){
		try {
			movieView.toggleHelpAndDetail();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.verbose(TAG, "onActivityResult ..");
		// Request 1 scrolls the picture area to the returned index, ignoring negative or missing
		// values.
		if(requestCode == 1 && resultCode ==RESULT_OK) {
			int position = data.getIntExtra("EXTRA_SHOW_IMAGE_INDEX", -1);
			if(position >= 0) {
				pictureAreaControl.scrollToPosition(position);
			} 
		}
		// Request 1000 hands the result to resultHandler whatever the result code.
		if(requestCode == 1000) {
			resultHandler.onResult(resultCode, data);
		}
		PictureAreaControl mPictureAreaControl = pictureAreaControl;
		// Request 210 removes the selected pictures only when the result is OK.
		if (requestCode == 210 && resultCode == RESULT_OK) {
			mPictureAreaControl.removeSelected();
		}
	}
}
