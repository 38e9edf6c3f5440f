package jp.co.welrirel.android.shmediaplayer.zoom;

import android.app.ActionBar;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.drm.DrmManagerClient;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.media.Rating;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Size;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHApplication;
import jp.co.welrirel.android.shmediaplayer.SHZoomPlayerActivity;
import jp.co.welrirel.android.shmediaplayer.util.MediaButtonIntentReceiver;
import jp.co.welrirel.android.shmediaplayer.zoom.layout.MovieCropView;

import app.movie.info.AppLog;
import app.movie.info.ConnectionManager;
import app.movie.info.HelpMessageView2;
import app.movie.info.MediaQuery;
import app.movie.info.MovieDetailInfo;
import app.movie.info.PlayTimeView;
import app.movie.info.PlayerSettings;
import app.movie.info.PlayerUtil;
import app.movie.info.PlaylistController;
import app.movie.info.ZoomPlayerSettings;

import app.gartanor.CutinController;

import preference.CutinPreference;

import video.MovieState;

import zoomcontrol.SaveController;
import zoomcontrol.ZoomController;
import zoomcontrol.ZoomLayout;

/**
 * Implements the surface callbacks so that the player is bound to, prepared on, and released with
 * the drawing surface, and the gesture listeners so that taps and double taps on the surface
 * container reach the controller and the zoom logic.
 */
public class MovieView extends SurfaceView implements SurfaceHolder.Callback, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    /**
     * Static, so it is shared by every instance; activityOnCreate and setNewIntent overwrite it
     * with the data URI of the launching intent.
     */
    public static Uri currentDataUri;
    /**
     * Static, and set only by activityOnCreate from the intent's MIME type; setNewIntent leaves it
     * as it was.
     */
    public static String currentDataType;
    /**
     * Bounds that the surface container last reported to its layout listener; a later report with
     * the same left and top but a new right or bottom counts as a size-only change.
     */
    private RectF videoRect;
    /**
     * Created at the end of activityOnCreate on the UI thread; message 1 runs prepareVideo2 and
     * message 2 shows the loading dialog, and setDataSourceFromUri posts its error handling here
     * from the background thread.
     */
    private Handler uiHandler;
    /**
     * Shown by uiHandler message 2 while the data source is set, and dismissed in the finally
     * block of prepareVideo2 whatever the outcome.
     */
    private ProgressDialog progressDialog;
    private MediaSession mediaSession;
    private String logTag = "MovieView";
    /**
     * Stays -1 until the first video size callback; afterwards it is 1 for landscape video, 0 for
     * portrait and 2 for square, as set in PlayerListener.onVideoSizeChanged.
     */
    public int videoOrientation = -1;
    /**
     * Raw video size from the last onVideoSizeChanged; applyLayoutForOrientation and the container
     * layout listener reuse it to refit the video without a fresh callback.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * seekPrevious returns at once when a prepared player is at or below this many milliseconds,
     * so pressing previous within the first second does nothing.
     */
    private int prevThresholdMs = 1000;
    /**
     * Created in activityOnCreate, so it is null before that call; every status check in this
     * class reads it.
     */
    private MovieState movieState = null;
    /**
     * Declared as MovieDetailInfo but built as ZoomPlayerSettings; it holds the title, format,
     * duration text, license fields and the bookmark for play modes 1, 3 and 4.
     */
    private MovieDetailInfo drmInfo = null;
    /**
     * Playlist for the current intent; its current URI, file path and id feed data-source setup,
     * DRM checks, saving and ZoomController.
     */
    public PlaylistController dataSource = null;
    private ConnectionManager headsetController = null;
    private AudioManager audioManager = null;
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    private MovieController movieController = null;
    private PlayerListener playerListener = null;
    private ZoomLayout layoutHelper = null;
    private SeekHandler seekHandler = null;
    private int playMode = 1;
    /**
     * Chooses how changeDisplaySize fits the video: 1 uses applyFit, 3 uses applyFitMode and any
     * other value keeps the screen size; while it is 2 the controller's hide timer is neither
     * started nor stopped.
     */
    private int displaySize = 1;
    /**
     * Sound effect setting read from the app settings at create time and again when
     * activityOnStart runs from status 4.
     */
    private int volumeState = 0;
    /**
     * Play intent as logged by setPlayFlag: 0 play, 1 pause, 2 stop; onMediaPrepared starts
     * playback only when it is 0, and surfaceCreated skips preparing when it is 2.
     */
    private int playFlag = 0;
    private LinearLayout surfaceContainer = null;
    /**
     * Daemon timer behind startHideTimer; cancelHideTimer cancels it and sets it back to null, so
     * at most one hide is pending.
     */
    Timer hideTimer = null;
    /**
     * Trick-play speed as logged by setPlaySpeed: 0 normal, 1 fast forward, 2 rewind; SeekHandler
     * keeps stepping only while it is not 0.
     */
    private int playSpeed = 0;
    private ScrollView detailScrollView = null;
    private LinearLayout helpLayout = null;
    private HelpMessageView2 helpMessageView = null;
    /**
     * 1 by default and 2 once A2DP reports a connected or playing state; when a disconnect arrives
     * while it is 2, mediaReceiver pauses or marks playback paused and sets it back to 1.
     */
    public int connectionState = 1;
    private PlayTimeView controllerPanel = null;
    /**
     * Bookmark used in play modes other than 1, 3 and 4; setNewIntent clears it and onError
     * compares it with the controller's duration.
     */
    private int pendingPosition = 0;
    /**
     * Set by onInfo when what is 1 and extra is -32 or -33; while it is non-zero onMediaPrepared
     * does nothing, and prepareVideo clears it before each prepare.
     */
    private int drmErrorCode = 0;
    private MovieCallback callback = null;
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Size of the video once fitted by layoutHelper; zoomAt, resetZoom, zoomTo and the clampRect
     * offset all scale from it, and sizeHandler reapplies it.
     */
    private int videoDisplayWidth = 0;
    private int videoDisplayHeight = 0;
    private BroadcastReceiver storageReceiver = null;
    GestureDetector gestureDetector = null;
    /**
     * Code of the last error passed through handleError; code 5 is sticky there, prepareVideo2
     * asks for audio focus only while it is 0, and it is saved in the instance state.
     */
    private int errorCode = 0;
    /**
     * STRAT_TIME extra of the launching intent; setNewIntent treats an intent carrying the same
     * value as a repeat and does not reload the playlist.
     */
    private String startTime = null;
    /**
     * Set when a broadcast rewind or fast-forward command starts trick play, so a second command
     * is ignored until a trickend command clears it.
     */
    private boolean trickPlaying = false;
    /**
     * Total length in milliseconds, 0 until onMediaPrepared or updateDuration fills it; it caps
     * adjustTimestamp and is passed to the save storage check.
     */
    private int duration = 0;
    Context hostContext = null;
    /**
     * Tracks whether the controller counts as shown: startHideTimer clears it when it hides the
     * controller, and toggleUiVisibility hides the controller only when it is true.
     */
    private boolean needsRedraw = false;
    /**
     * Last mode passed to setScreenMode, reapplied after configuration and multi-window changes.
     */
    private int screenMode3D = 0;
    /**
     * Set by playNextItem and playPrevious just before playNext or seekPrevious, which then jump
     * 15 seconds instead of restarting; each clears it when it uses it.
     */
    private boolean seekForwardPending = false;
    /**
     * Set from outside this class; when true, resuming from status 3 or 4 with the keyguard
     * unlocked reattaches the surface and re-prepares.
     */
    public boolean resumePending = false;
    /**
     * True from activityOnPause until activityOnStart or activityOnResume, so window focus gained
     * during that span does not reattach the surface or re-prepare.
     */
    public boolean ignoreFocusChange = false;
    /**
     * Size used to fit the video and to clamp zoomed content; the constructor takes it from the
     * window bounds and refreshMovieViewSize recomputes it from the configuration.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;
    /**
     * Full screen size, used instead of displayWidth and displayHeight when the device has no menu
     * key and navigation is hidden.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * checkDrm caches its last answer in drmAllowed for the path in lastDataPath, so a repeat
     * check on the same path skips the DRM queries.
     */
    private boolean drmAllowed = false;
    private String lastDataPath = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    /**
     * Restored from the saved bundle; a recreated activity whose saved play flag was 0 comes back
     * paused.
     */
    private boolean zombieActivity = false;
    /**
     * True only while the BACK key is held (see onKeyStateChanged); activityOnPause then leaves
     * the surface in its container.
     */
    private boolean keepSurface = false;
    private View rootView = null;
    /**
     * Read once in the constructor; without a menu key the code uses system UI flags that also
     * hide the navigation bar.
     */
    private boolean hasMenuKey = true;
    /**
     * Display rectangle scaled by zoomScale; applyDefaultScale rebuilds it and
     * refreshMovieViewSize resets it to the display size.
     */
    private RectF displayRect = new RectF();
    private float zoomScale = 1.0F;
    /**
     * Set when an audio focus loss pauses a playing video through the pause broadcast;
     * resumePlayback then pauses instead of starting, and startPlayback clears it.
     */
    private boolean pausedByFocus = false;
    /**
     * Player volume that volumeHandler ramps, from 1.0 down to 0.2 when ducking and back up to 1.0
     * when focus returns.
     */
    private float volume = 1.0F;
    /**
     * Height of the navigation bar, read only on devices without a menu key and added to the
     * display size in refreshMovieViewSize; statusBarHeight is added the same way.
     */
    private int navigationBarHeight = 0;
    private int statusBarHeight = 0;
    private DataSourceTask dataSourceTask = null;
    /**
     * True once the delayed onPrepared runnable has run for a player, false again after
     * releaseMediaPlayer; seekPrevious consults it.
     */
    private boolean prepared = false;
    private SaveController saveController = new SaveController();
    /**
     * While the action bar menu is open the controller's hide timer is stopped; when it closes the
     * controller is shown again with a fresh three-second timer.
     */
    private ActionBar.OnMenuVisibilityListener menuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            try {
                if (MovieView.this.movieController != null) {
                    if (isVisible) {
                        MovieView.this.stopHideTimer();
                    } else {
                        MovieView.this.showControllerTemporarily();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // Keeps the zoomed content inside the display area when it is moved
    private RectF clampRect = new RectF() {
        @Override
        public void offset(float dx, float dy) {
            // The content size is the fitted video size times the current zoom; with
            // videoDisplayWidth 1080 and zoomScale 2.0 it is 2160.
            int roundWidth = Math.round(MovieView.this.videoDisplayWidth * MovieView.this.zoomScale);
            int roundHeight = Math.round(MovieView.this.videoDisplayHeight * MovieView.this.zoomScale);
            // Example with displayWidth 1080 and content 2160 wide: left 0 offset by -1500 gives
            // -1500, which is clamped to -1080, so the rectangle ends at x 0.
            Point point = MovieView.this.clampMovingRange(new Point((int) (left + dx), (int) (top + dy)),
                    new RectF(0.0F, 0.0F, roundWidth, roundHeight), MovieView.this.displayWidth,
                    MovieView.this.displayHeight);
            int x = point.x;
            super.set(x, point.y, x + MovieView.this.displayWidth, point.y + MovieView.this.displayHeight);
        }
    };
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            boolean isDebug = AppLog.debugEnabled;
            if (isDebug) {
                AppLog.debug(MovieView.this.logTag, "onAudioFocusChange Start focusChange[" + focusChange + "]");
            }

            switch (focusChange) {
                // Playback continues and the volume fades down to 0.2. Removing message 1 first
                // stops any fade-up still in progress.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    MovieView.this.volumeHandler.removeMessages(1);
                    MovieView.this.volumeHandler.sendEmptyMessage(0);
                    break;
                // Transient and permanent focus loss.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isDebug) {
                        AppLog.debug(MovieView.this.logTag,
                                "onAudioFocusChange focusChange[AUDIOFOCUS_LOSS or TRANSIENT or CAN_DUCK] ");
                    }

                    if (MovieView.this.mediaPlayer == null) {
                        if (isDebug) {
                            AppLog.debug(MovieView.this.logTag, "onAudioFocusChange mMediaPlayer[null]");
                        }

                        return;
                    }

                    // The pause goes out as the app's own music-service command with
                    // pause_extra_shmp false, so mediaReceiver calls pausePlayer(false) and leaves
                    // playFlag alone; pausedByFocus records that focus caused it.
                    if (MovieView.this.mediaPlayer.isPlaying()) {
                        Intent i = new Intent("jp.co.welrirel.android.shmediaplayer.musicservicecommand");
                        i.putExtra("command", "pause_shmp");
                        i.putExtra("pause_extra_shmp", false);
                        i.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME",
                                "jp.co.welrirel.android.shmediaplayer");
                        MovieView.this.hostContext.sendBroadcast(i);
                        MovieView.this.pausedByFocus = true;
                    }
                    break;
                // Any fade-down stops and the volume fades back to full. In multi-window mode
                // playback also restarts, which needs the player to still exist.
                case AudioManager.AUDIOFOCUS_GAIN:
                    MovieView.this.volumeHandler.removeMessages(0);
                    MovieView.this.volumeHandler.sendEmptyMessage(1);
                    if (SHZoomPlayerActivity.sMultiWindowMode && !MovieView.this.mediaPlayer.isPlaying()) {
                        try {
                            MovieView.this.startPlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    if (isDebug) {
                        AppLog.debug(MovieView.this.logTag, "onAudioFocusChange focusChange [default controll] ");
                    }
            }

            if (AppLog.debugEnabled) {
                AppLog.debug(MovieView.this.logTag, "onAudioFocusChange End");
            }
        }
    };
    // Fades the volume down (0) or up (1) in small steps
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message moves the volume one step and requeues itself 10 ms later until the
            // limit: down by 0.05 takes about 16 steps from 1.0 to 0.2, up by 0.01 about 80 steps
            // from 0.2 to 1.0.
            switch (msg.what) {
                case 0:
                    MovieView.this.volume -= 0.05F;
                    if (MovieView.this.volume > 0.2F) {
                        MovieView.this.volumeHandler.sendEmptyMessageDelayed(0, 10L);
                    } else {
                        // The value is set to exactly 0.2 because repeated float subtraction can
                        // land just beside it.
                        MovieView.this.volume = 0.2F;
                    }

                    if (MovieView.this.mediaPlayer != null) {
                        MovieView.this.mediaPlayer.setVolume(MovieView.this.volume, MovieView.this.volume);
                        return;
                    }
                    break;
                case 1:
                    MovieView.this.volume += 0.01F;
                    if (MovieView.this.volume < 1.0F) {
                        MovieView.this.volumeHandler.sendEmptyMessageDelayed(1, 10L);
                    } else {
                        MovieView.this.volume = 1.0F;
                    }

                    if (MovieView.this.mediaPlayer != null) {
                        MovieView.this.mediaPlayer.setVolume(MovieView.this.volume, MovieView.this.volume);
                        return;
                    }
                    break;
                default:
                    return;
            }

            // Reached only when there is no player; pending fade-down messages are then dropped.
            MovieView.this.volumeHandler.removeMessages(0);
        }
    };
    /**
     * One receiver for three filters registered in activityOnCreate: standard music commands,
     * Bluetooth A2DP changes and noisy audio (exported), the app's own commands (not exported),
     * and media buttons at priority 500; it branches on the action.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent == null ? null : intent.getAction();
                if (action == null) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(MovieView.this.logTag, "mIntentReceiver.onReceive() intent or intent.action is Null");
                    }

                    return;
                }

                // A kill request from elsewhere in the app ends this screen through the callback.
                if (action.equals("jp.co.welrirel.android.shmediaplayer.movieaudioactivitykillrequest")) {
                    MovieView.this.callback.onCancelled();
                } else {
                    // Both A2DP actions skip this whole block and go to the state handling at the
                    // end of the method.
                    if (!action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                            && !action.equals("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")) {
                        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            if (event == null) {
                                return;
                            }

                            // Media buttons sent by this app itself, and any media button while
                            // status is 4, are left alone; for others the key is handled here and
                            // abortBroadcast keeps the ordered broadcast from reaching
                            // lower-priority receivers.
                            if (!"jp.co.welrirel.android.shmediaplayer".equals(
                                    intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"))
                                    && MovieView.this.movieState.getStatus() != 4) {
                                MovieView.this.handleAvrcpKey(event);
                                this.abortBroadcast();
                            }
                        } else if (!action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                            String command;
                            // The app's own command action is obeyed only when it names this app
                            // as sender; the standard music action below is obeyed only when it
                            // does not, so this view's own broadcastPause does not pause itself.
                            if (action.equals("jp.co.welrirel.android.shmediaplayer.musicservicecommand")) {
                                command = intent.getStringExtra("command");
                                if (command == null) {
                                    return;
                                }

                                if (!"jp.co.welrirel.android.shmediaplayer".equals(
                                        intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"))) {
                                    return;
                                }

                                if (command.equals("next_shmp")) {
                                    MovieView.this.playNextItem();
                                } else if (command.equals("previous_shmp")) {
                                    MovieView.this.playPrevious();
                                } else if (command.equals("togglepause_shmp")) {
                                    MovieView.this.togglePlayPause();
                                } else if (command.equals("pause_shmp")) {
                                    // Both branches read pause_extra_shmp with a default of true,
                                    // so a pause without that extra also sets playFlag to 1.
                                    if (SHZoomPlayerActivity.sMultiWindowMode) {
                                        MovieView.this.pausePlayer(intent.getBooleanExtra("pause_extra_shmp", true));
                                    } else {
                                        MovieView.this.pausePlayer(intent.getBooleanExtra("pause_extra_shmp", true));
                                    }
                                } else if (command.equals("play_shmp")) {
                                    MovieView.this.playPlayback();
                                } else if (command.equals("stop_shmp")) {
                                    // Stop first seeks to 0 and moves the seek bar to 0, then
                                    // stopPlayback releases the player and clears the bookmark.
                                    MovieView.this.seekPlayer(0);
                                    MovieView.this.movieController.syncSeekBarProgress(0);
                                    MovieView.this.stopPlayback();
                                } else if (command.equals("rewind_shmp")) {
                                    if (MovieView.this.trickPlaying) {
                                        return;
                                    }

                                    MovieView.this.fastRewind();
                                    MovieView.this.trickPlaying = true;
                                } else if (command.equals("fastforward_shmp")) {
                                    if (MovieView.this.trickPlaying) {
                                        return;
                                    }

                                    MovieView.this.fastForward();
                                    MovieView.this.trickPlaying = true;
                                } else if (command.equals("trickend_shmp") && MovieView.this.trickPlaying) {
                                    MovieView.this.endTrickPlay();
                                    MovieView.this.trickPlaying = false;
                                }
                            } else if (action.equals("com.android.music.musicservicecommand")) {
                                command = intent.getStringExtra("command");
                                if (command == null) {
                                    return;
                                }

                                if ("jp.co.welrirel.android.shmediaplayer".equals(
                                        intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"))) {
                                    return;
                                }

                                if (command.equals("next")) {
                                    MovieView.this.playNextItem();
                                } else if (command.equals("previous")) {
                                    MovieView.this.playPrevious();
                                } else if (command.equals("togglepause")) {
                                    MovieView.this.togglePlayPause();
                                } else if (command.equals("pause")) {
                                    MovieView.this.pausePlayer(true);
                                } else if (command.equals("stop")) {
                                    MovieView.this.stopPlayback();
                                }
                            } else if (action.equals("jp.co.welrirel.android.shmediaplayer.bt.serviceconnected")) {
                                try {
                                    if (MovieView.this.headsetController != null) {
                                        MovieView.this.connectionState = MovieView.this.headsetController.getConnectionState();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any other registered action reaches this branch with its command
                                // in the command extra; a missing extra throws here and the outer
                                // catch prints it.
                                command = intent.getStringExtra("command");
                                if (command.equals("next")) {
                                    MovieView.this.playNextItem();
                                } else if (command.equals("previous")) {
                                    MovieView.this.playPrevious();
                                } else if (command.equals("togglepause")) {
                                    MovieView.this.togglePlayPause();
                                } else if (command.equals("pause")) {
                                    MovieView.this.pausePlayer(true);
                                } else if (command.equals("stop")) {
                                    MovieView.this.stopPlayback();
                                }
                            }
                        } else {
                            MovieView.this.pausePlayer(true);
                        }
                    } else {
                        // For A2DP changes, state 0 is a disconnect; state 10 after 11, or a state
                        // read as 2, marks the connection as 2.
                        int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                        int preState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                        int playingState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 2);
                        MovieView.this.headsetController.updateA2dpState();
                        // A disconnect while the connection was 2 pauses playback, or, in status 3
                        // or 4, only sets playFlag to 1 so a later resume stays paused; trick play
                        // then ends on the headset side and the speed returns to normal.
                        if (state == 0) {
                            if (MovieView.this.connectionState == 2) {
                                if (MovieView.this.movieState.getStatus() != 3 && MovieView.this.movieState.getStatus() != 4) {
                                    MovieView.this.pausePlayer(true);
                                } else {
                                    MovieView.this.setPlayFlag(1);
                                }

                                MovieView.this.connectionState = 1;
                                if (MovieView.this.headsetController != null) {
                                    MovieView.this.headsetController.setTrickPlayState(3, false);
                                }

                                if (MovieView.this.playSpeed != 0) {
                                    MovieView.this.playSpeed = 0;
                                }
                            }
                        } else if (state == 10 && preState == 11 || playingState == 2) {
                            MovieView.this.connectionState = 2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Reapplies the stored fitted size; setDisplaySize sends it with a 300 ms delay while the
     * player is still preparing or waiting for a surface.
     */
    private Handler sizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                MovieView.this.applyVideoSize(MovieView.this.videoDisplayWidth, MovieView.this.videoDisplayHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Stores the player's timestamp after each discontinuity; it locks on this listener object,
     * the same lock getMediaPlayerTimestamp takes, so adjustTimestamp never sees a half-updated
     * value.
     */
    private MediaPlayer.OnMediaTimeDiscontinuityListener timeDiscontinuityListener = new MediaPlayer.OnMediaTimeDiscontinuityListener() {
        @Override
        public void onMediaTimeDiscontinuity(MediaPlayer mp, MediaTimestamp timestamp) {
            try {
                if (MovieView.this.mediaPlayer != mp) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(MovieView.this.logTag, "Different instance's notification!!");
                    }
                } else {
                    synchronized (this) {
                        MovieView.this.lastTimestamp = mp.getTimestamp();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Installed on the surface container, so gesture coordinates are relative to the container;
     * each action is only logged and the event goes on to gestureDetector.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                int action = event.getAction();
                // The low byte holds the action (0 down, 1 up, 2 move, 5 and 6 for extra pointers)
                // and the next byte the pointer index, as read by the shift below.
                switch (action & 0xff) {
                    case 0:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(MovieView.this.logTag, "onTouch() ACTION_DOWN");
                        }
                        break;
                    case 1:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(MovieView.this.logTag, "onTouch() ACTION_UP");
                        }
                        break;
                    case 2:
                        if (AppLog.debugEnabled) {
                            int count = event.getPointerCount();
                            int id = (action & 0xff00) >> 8;
                            AppLog.debug(MovieView.this.logTag, "onTouch Touch Move, count=" + count + ", id=" + id
                                    + ", getRawX:" + event.getRawX() + ", getRawY:" + event.getRawY());
                        }
                        break;
                    case 5:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(MovieView.this.logTag, "onTouch() ACTION_POINTER_DOWN");
                        }
                        break;
                    case 6:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(MovieView.this.logTag, "onTouch() ACTION_POINTER_UP");
                        }
                        break;
                    default:
                        break;
                }

                MovieView.this.gestureDetector.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning true for every event keeps the whole gesture stream coming, which
            // GestureDetector needs to recognize taps and double taps.
            return true;
        }
    };
    /**
     * Baseline for adjustTimestamp; replaced whenever the clock rate or anchor media time changes.
     */
    private MediaTimestamp lastTimestamp = MediaTimestamp.TIMESTAMP_UNKNOWN;

    /**
     * The context must be an Activity, since it is cast for the cut-in preference and the action
     * bar; all size fields start from the current window bounds.
     */
    public MovieView(Context context) {
        super(context);
        this.hostContext = context;
        // When the cut-in preference asks to start paused, playFlag 1 makes the first
        // onMediaPrepared take the paused path.
        if (CutinPreference.shouldStartPaused((Activity) context)) {
            this.playFlag = 1;
        }

        Rect windowSize = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getCurrentWindowMetrics().getBounds();
        this.lastWidth = windowSize.width();
        this.lastHeight = windowSize.height();

        try {
            this.displayWidth = windowSize.width();
            this.displayHeight = windowSize.height();
            this.screenWidth = windowSize.width();
            this.screenHeight = windowSize.height();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both rectangles start as the full window, so clamping and zoom work before
        // refreshMovieViewSize first runs.
        this.clampRect.set(0.0F, 0.0F, (float) this.displayWidth, (float) this.displayHeight);
        this.displayRect.set(0.0F, 0.0F, (float) this.displayWidth, (float) this.displayHeight);
        this.hasMenuKey = this.getHasMenuKey();
        ActionBar actionBar = ((Activity) this.hostContext).getActionBar();
        if (actionBar != null) {
            actionBar.addOnMenuVisibilityListener(this.menuVisibilityListener);
        }

        // The media session created here lives until activityOnDestroy releases it.
        this.initMediaSession();
    }

    /**
     * Seeks only in statuses 6, 7, 9, 10 and 11; ZoomController hears about the seek before the
     * player does, and the time label updates even with no player.
     */
    private void seekPlayer(int msec) throws Exception {
        switch (this.movieState.getStatus()) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                if (this.mediaPlayer != null) {
                    ZoomController.getInstance().onSeek(msec);
                    this.mediaPlayer.seekTo(msec);
                }

                this.setPlayTimeText(msec);
                if (this.controllerPanel != null) {
                    this.controllerPanel.setTotalTime(this.duration);
                }
                break;
            default:
                AppLog.warn(this.logTag, "seekTo: nop state.");
        }
    }

    /**
     * Same statuses as seekPlayer, and also moves the controller's seek bar so it matches the new
     * position.
     */
    private void seekToProgress(int msec) throws Exception {
        switch (this.movieState.getStatus()) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                this.seekPlayer(msec);
                this.movieController.syncSeekBarProgress(msec);
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "seekToProgress: nop state.");
                }
        }
    }

    /**
     * getDefaultScale returns 1.0, so the scaled display rectangle equals the display size; the
     * layout helper is reset and clampRect moved to its new offsets.
     */
    private void applyDefaultScale() {
        this.zoomScale = getDefaultScale();
        RectF displayRect = new RectF(0.0F, 0.0F, (float) this.displayWidth, (float) this.displayHeight);
        Matrix m = new Matrix();
        m.setScale(this.zoomScale, this.zoomScale);
        m.mapRect(displayRect);
        this.displayRect = displayRect;
        this.layoutHelper.reset();
        this.updateZoomBounds();
    }

    /**
     * Moves the seek bar and time label to the end using the player's duration, while the
     * total-time label uses the stored duration field.
     */
    private void applyDuration() throws Exception {
        int duration = this.mediaPlayer.getDuration();
        this.movieController.syncSeekBarProgress(duration);
        this.setPlayTimeText(duration);
        this.controllerPanel.setTotalTime(this.duration);
    }

    /**
     * Called from activityOnDestroy; the session is set to null afterwards, and
     * setActiveMediaSession checks for null.
     */
    private void releaseMediaSession() {
        this.mediaSession.release();
        this.mediaSession = null;
    }

    /**
     * Each setter has its own catch so one failure does not stop the others; the views are
     * refreshed once all fields are cleared.
     */
    private void clearDrmMetadata() {
        this.drmInfo.setLicenseType(0);

        try {
            this.drmInfo.setCountLimit(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.drmInfo.setPlayLimit(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.drmInfo.setPeriodStart(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.drmInfo.setPeriodEnd(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.drmInfo.refreshViews();
    }

    /**
     * stopHideTimer then showControllerTemporarily restarts the three-second hide only when
     * playing at normal speed; needsRedraw becomes true either way.
     */
    private void restoreUi() {
        try {
            this.movieController.show();
            this.stopHideTimer();
            this.showControllerTemporarily();
            this.needsRedraw = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A value of -1 or less leaves that dimension unchanged, so setViewSize(v, -1, 24) changes
     * only the height and MATCH_PARENT (-1) cannot be set through it.
     */
    private void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
        if (width > -1) {
            layoutparams.width = width;
        }

        if (height > -1) {
            layoutparams.height = height;
        }

        view.setLayoutParams(layoutparams);
    }

    /**
     * findViewById also matches the container itself, so this normally returns the container's
     * current size, which is 0 by 0 before its first layout; screen size is used only when no such
     * view is found.
     */
    private Size getDrawingAreaSize(int screenWidth, int screenHeight) {
        PlayerUtil.isLegacyDevice();
        LinearLayout surfaceLayout = (LinearLayout) this.surfaceContainer.findViewById(R.id.MovieViewLayout);
        if (surfaceLayout != null) {
            int width = surfaceLayout.getWidth();
            int height = surfaceLayout.getHeight();
            return new Size(width, height);
        }
        return new Size(screenWidth, screenHeight);
    }

    /**
     * One PlayerListener handles all six player callbacks, and each of its methods checks that the
     * callback comes from the current player.
     */
    private void setupPlayerListeners() {
        this.playerListener = new PlayerListener();
        this.mediaPlayer.setOnBufferingUpdateListener(this.playerListener);
        this.mediaPlayer.setOnCompletionListener(this.playerListener);
        this.mediaPlayer.setOnPreparedListener(this.playerListener);
        this.mediaPlayer.setOnVideoSizeChangedListener(this.playerListener);
        this.mediaPlayer.setOnErrorListener(this.playerListener);
        this.mediaPlayer.setOnInfoListener(this.playerListener);
        this.mediaPlayer.setOnMediaTimeDiscontinuityListener(this.timeDiscontinuityListener);
    }

    private void resetBookmark() {
        this.setBookmark(0);
    }

    /**
     * Re-seeks to the player's own position, so the time label, total time and ZoomController
     * agree with the player after trick play; it only acts in the statuses seekPlayer accepts.
     */
    private void syncPlayerPosition() throws Exception {
        if (this.mediaPlayer != null) {
            this.seekPlayer(this.mediaPlayer.getCurrentPosition());
            this.showControllerTemporarily();
        }
    }

    /**
     * clampRect is placed at the layout helper's current offset with the display's size.
     */
    private void updateZoomBounds() {
        if (this.clampRect != null) {
            int left = this.layoutHelper.getLeftOffset();
            int top = this.layoutHelper.getTopOffset();
            this.clampRect.set((float) left, (float) top, (float) (left + this.displayWidth),
                    (float) (top + this.displayHeight));
        }
    }

    /**
     * True only for email attachment content URIs whose last segment is RAW; getDRMMetadata skips
     * the DRM manager queries for those.
     */
    private boolean isEmailAttachment(String filepath) {
        if (filepath == null) {
            if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "filepath = null");
            }

            return false;
        } else {
            File filepathFile = new File(filepath);
            String filename = filepathFile.getName();
            return filepath.startsWith("content://com.android.email.attachmentprovider/") && filename.equals("RAW");
        }
    }

    /**
     * Returns true when the content counts as DRM content, and caches the answer with its path so
     * a repeat call on the same path returns it without new queries.
     */
    private boolean checkDrm(String path) throws Exception {
        boolean check = true;
        if (this.lastDataPath != null && this.lastDataPath.equals(path)) {
            if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "drmContentCheck Skip");
            }

            check = this.drmAllowed;
        } else if (this.playMode == 5) {
            String format = this.drmInfo.getFormat();
            if (format == null || !format.toLowerCase().equals("video/x-ms-wmv")) {
                check = false;
            }
        } else {
            this.getDRMMetadata();
            if (!this.isRightsValid()) {
                check = false;
            }
        }

        this.lastDataPath = path;
        this.drmAllowed = check;
        return check;
    }

    /**
     * Shows each edge view (visibility 0) or hides it (4); all three are sized by the device
     * offset, the top edge in height and the side edges in width.
     */
    private void setEdgeVisibility(boolean top, boolean left, boolean right) {
        View topEdge = this.rootView.findViewById(R.id.ExTop);
        View leftEdge = this.rootView.findViewById(R.id.ExLeft);
        View rightEdge = this.rootView.findViewById(R.id.ExRight);
        topEdge.setVisibility(top ? 0 : 4);
        leftEdge.setVisibility(left ? 0 : 4);
        rightEdge.setVisibility(right ? 0 : 4);
        int offset = PlayerUtil.initDeviceQuirks(this.hostContext);
        this.setViewSize(topEdge, -1, offset);
        this.setViewSize(leftEdge, offset, -1);
        this.setViewSize(rightEdge, offset, -1);
    }

    private boolean isStreamMode() {
        return this.playMode == 5;
    }

    /**
     * With cut-in mode 0 nothing happens; otherwise the cut-in controller is reset before playback
     * starts or resumes.
     */
    private void enableSoundEffects() {
        if (CutinPreference.getMode() == 0) {
            return;
        }
        CutinController.getInstance().reset();
    }

    private PlayerSettings getAppSettings() {
        return SHApplication.getInstance().getContextHelper();
    }

    /**
     * Advances to the next item or, at the end of the list, restarts or skips ahead in the current
     * one, depending on status and seekForwardPending.
     */
    private void playNext() throws Exception {
        this.needsRedraw = true;
        this.showControllerTemporarily();
        int status = this.movieState.getStatus();
        switch (status) {
            // Statuses 5 and 13 break out to the code after the switch, which moves to the next
            // item, releases the player and prepares the new item.
            case 5:
            case 13:
                break;
            case 6:
            case 7:
            case 9: {
                // In modes other than streaming the player is paused first; pausePlayback leaves
                // status 7 unchanged, so the restart below still applies.
                if (this.playMode != 5) {
                    this.pausePlayback();
                }

                // With a next item its details are loaded and it is prepared on the existing
                // player, since prepareVideo reuses a non-null player.
                if (this.dataSource.moveToNext()) {
                    this.drmInfo.reset();
                    this.drmInfo.loadFromUri(this.dataSource.getCurrentId(),
                            Uri.parse(this.dataSource.getCurrentUriString()), this.playMode);
                    this.movieController.stopProgressUpdates();
                    this.resetBookmark();
                    this.prepareVideo();
                    return;
                }

                // At the end of the list, DRM content that has finished is released and prepared
                // again from status 8.
                if (this.movieState.getStatus() == 9 && this.checkDrm(this.dataSource.getFilePath())) {
                    this.movieState.setStatus(8);
                    this.movieController.stopProgressUpdates();
                    this.releaseMediaPlayer();
                    this.prepareVideo();
                    return;
                }

                // Otherwise the current item is sought: 15 s ahead when requested, capped at the
                // length (30000 goes to 45000; 100000 of 110000 goes to 110000), or else to 0.
                int position = 0;
                if (this.seekForwardPending) {
                    this.seekForwardPending = false;
                    position = this.mediaPlayer.getCurrentPosition() + 15000;
                    int totalTime = this.mediaPlayer.getDuration();
                    if (position > totalTime) {
                        position = totalTime;
                    }
                }

                ZoomController.getInstance().restartAIManager();
                this.seekToProgress(position);
                // Only status 7 restarts; a paused or finished item stays where it was sought to.
                if (this.movieState.getStatus() == 7) {
                    this.startPlayback();
                }
                return;
            }
            // From stop, the next item is loaded when there is one and prepared with playFlag 1,
            // so it ends up ready but paused.
            case 8:
                this.resetBookmark();
                if (this.dataSource.moveToNext()) {
                    this.drmInfo.reset();
                    this.drmInfo.loadFromUri(this.dataSource.getCurrentId(),
                            Uri.parse(this.dataSource.getCurrentUriString()), this.playMode);
                }

                this.resetBookmark();
                this.setPlayFlag(1);
                this.prepareVideo();
                return;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "next: nop state.");
                }
                return;
        }

        this.resetBookmark();
        if (!this.dataSource.moveToNext()) {
            return;
        }

        this.mediaPlayer.reset();
        this.drmInfo.reset();
        this.drmInfo.loadFromUri(this.dataSource.getCurrentId(), Uri.parse(this.dataSource.getCurrentUriString()),
                this.playMode);
        this.movieController.stopProgressUpdates();
        this.resetBookmark();
        this.releaseMediaPlayer();
        this.prepareVideo();
    }

    /**
     * Asks other music players to pause through the standard music command, tagged with this app's
     * name so mediaReceiver ignores it.
     */
    private void broadcastPause() {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        i.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME", "jp.co.welrirel.android.shmediaplayer");
        this.hostContext.sendBroadcast(i);
    }

    /**
     * Pauses only a playing player and leaves the status unchanged; callers set the status
     * themselves.
     */
    private void pausePlayback() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            ZoomController.getInstance().pauseZoomPlay();
            this.mediaPlayer.pause();
            this.disableSoundEffects();
        }
    }

    /**
     * Order matters: the effect session broadcast needs the started player's audio session id, and
     * the status must be 7 before the callback and the play button update read it.
     */
    private void startPlayback() {
        this.pausedByFocus = false;
        this.broadcastPause();
        this.enableSoundEffects();
        this.mediaPlayer.start();
        this.openAudioEffectSession();
        ZoomController.getInstance().enableZoomPlay();
        this.movieController.startProgressUpdates();
        this.movieState.setStatus(7);
        this.connectionState = this.headsetController.getConnectionState();
        this.callback.onStarted();
        this.setPlayFlag(0);
        // In multi-window mode audio focus is requested on every start; otherwise prepareVideo2
        // requests it.
        if (SHZoomPlayerActivity.sMultiWindowMode) {
            int result = this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // The status was set to 7 just above, so this is false and the play button is hidden.
            boolean notPlaying = this.movieState.getStatus() != 7;
            this.movieController.setPlayButtonVisible(notPlaying);
            if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "play() requestAudioFocus Called : " + result);
            }
        }
    }

    /**
     * Buffer progress is shown only while preparing, playing, paused, in error or waiting for a
     * surface; in other statuses the value is only logged.
     */
    private void updateBuffering(int percent) {
        synchronized (this) {
            switch (this.movieState.getStatus()) {
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                    this.movieController.setBufferProgress(percent);
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "playerListenerBufferingUpdate: nop state.");
                    }
            }
        }
    }

    /**
     * At normal speed, finishing while playing moves the seek bar to the end, stores the length as
     * the bookmark, sets playFlag to 1 and status 9, and leaves the controller up.
     */
    private void onPlaybackCompleted() throws Exception {
        synchronized (this) {
            if (this.playSpeed == 0) {
                if (this.movieState.getStatus() == 7) {
                    this.applyDuration();
                    this.movieController.resetProgressState();
                    this.callback.onStopped();
                    this.movieController.stopProgressUpdates();
                    this.setBookmarkToDuration();
                    this.setPlayFlag(1);
                    this.movieState.setStatus(9);
                    this.movieController.show();
                    this.stopHideTimer();
                    this.needsRedraw = true;
                    // A stream that finishes is also stopped, which releases its player.
                    if (this.playMode == 5) {
                        this.stopPlayback();
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "playerListenerCompletion: nop state.");
                }
            } else {
                // When a trick play runs into the end, rewind goes back to 0 with a cleared
                // bookmark and fast forward stays at the end; either way the status becomes 9.
                switch (this.movieState.getStatus()) {
                    case 6:
                    case 7:
                        this.syncPlayerPosition();
                        this.movieController.stopProgressUpdates();
                        if (this.playSpeed == 2) {
                            this.seekToProgress(0);
                            this.resetBookmark();
                        } else {
                            this.applyDuration();
                            this.setBookmarkToDuration();
                        }

                        this.movieState.setStatus(9);
                        this.movieController.show();
                        this.stopHideTimer();
                        this.needsRedraw = true;
                        break;
                    default:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(this.logTag, "playerListenerCompletion: nop state.");
                        }
                }
            }

            // The callback hears of completion even when the status made the rest a no-op.
            this.callback.onCompleted();
        }
    }

    /**
     * Refreshes the headset connection state, trying each step even after one fails, then throws a
     * plain Exception if any step failed.
     */
    private void restoreState() throws Exception {
        boolean isErrorOccur = false;

        try {
            if (this.movieState.getStatus() != 2) {
                this.connectionState = this.headsetController.getConnectionState();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isErrorOccur = true;
        }

        try {
            if (this.movieState.getStatus() == 2) {
                this.connectionState = this.headsetController.checkConnectionState();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isErrorOccur = true;
        }

        // This unconditional read replaces whatever the two reads above stored.
        try {
            this.connectionState = this.headsetController.getConnectionState();
        } catch (Exception e) {
            e.printStackTrace();
            isErrorOccur = true;
        }

        try {
            // When not set to play, the controller is treated as shown.
            if (this.playFlag != 0) {
                this.needsRedraw = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isErrorOccur) {
            throw new Exception();
        }
    }

    /**
     * Only the title goes into the session metadata.
     */
    private void updateMediaMetadata() {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, this.drmInfo.getTitle());
        MediaMetadata metadata = builder.build();
        this.mediaSession.setMetadata(metadata);
    }

    /**
     * Acts only in status 5 with no DRM info error; it loads the duration into every view and then
     * starts or stays paused depending on playFlag.
     */
    private void onMediaPrepared() throws Exception {
        synchronized (this) {
            if (this.movieState.getStatus() != 5) {
                AppLog.warn(this.logTag, "playerListenerPrepared: nop state.");
            } else if (this.drmErrorCode == 0) {
                this.getDRMMetadata();
                if (this.mediaPlayer != null) {
                    int totalTime = this.mediaPlayer.getDuration();
                    this.duration = totalTime;
                    if (this.controllerPanel != null) {
                        this.controllerPanel.setTotalTime(totalTime);
                    }

                    this.movieController.setDuration(totalTime);
                    this.drmInfo.setDuration(PlayerUtil.formatTime(totalTime));
                    this.drmInfo.refreshDuration();
                    // Bookmark for the current mode: drmInfo's position for modes 1, 3 and 4,
                    // otherwise pendingPosition.
                    long position = this.getBookmark();
                    if (this.playFlag == 0) {
                        this.movieController.startProgressUpdates();
                        // Status becomes 7 before the seek so seekToProgress accepts it.
                        this.movieState.setStatus(7);
                        if (!this.isStreamMode() || this.isStreamMode() && position > 0L) {
                            // Start from the beginning when the bookmark is within the last two seconds
                            this.seekToProgress((int) (totalTime < 2000
                                    || totalTime > 2000 && (int) position > totalTime - 2000 ? 0L : position));
                        }

                        this.broadcastPause();
                        // The system UI flags used here for full screen are set only on devices
                        // without a menu key and when focus loss has not paused playback.
                        if (!this.hasMenuKey && !this.pausedByFocus) {
                            this.rootView.setSystemUiVisibility(4610);
                        }

                        // resumePlayback starts the player, or pauses it instead when audio focus
                        // was lost in the meantime.
                        this.resumePlayback();
                    } else {
                        this.movieController.resetProgressState();
                        this.callback.onStopped();
                        this.movieController.stopProgressUpdates();
                        // A bookmark equal to the length restores the finished status 9, otherwise
                        // paused status 6.
                        if (this.getBookmark() == this.getDuration()) {
                            this.movieState.setStatus(9);
                        } else {
                            this.movieState.setStatus(6);
                        }

                        // Example with a 60000 ms item: a bookmark of 59000 is past 58000 and
                        // restarts at 0, while 30000 is kept; an item under 2000 ms always starts
                        // at 0.
                        if (!this.isStreamMode() || this.isStreamMode() && position > 0L) {
                            this.seekToProgress((int) (totalTime < 2000
                                    || totalTime > 2000 && (int) position > totalTime - 2000 ? 0L : position));
                        }

                        // A thumbnail is taken while paused, after the seek.
                        this.movieController.captureThumbnail();
                    }
                }
            }
        }
    }

    /**
     * The surface buffer is fixed to the video size before fitting; status 6 also brings the
     * controller up, other listed statuses only resize, and any status notifies the callback.
     */
    private void handleVideoSizeChanged(int width, int height) {
        switch (this.movieState.getStatus()) {
            case 5:
                this.surfaceHolder.setFixedSize(width, height);
                this.applyVideoSize(width, height);
                break;
            case 6:
                this.surfaceHolder.setFixedSize(width, height);
                this.applyVideoSize(width, height);
                if (this.mediaPlayer != null) {
                    this.movieController.show();
                    this.stopHideTimer();
                    this.needsRedraw = true;
                }
                break;
            case 7:
            case 9:
            case 11:
            case 13:
                this.surfaceHolder.setFixedSize(width, height);
                this.applyVideoSize(width, height);
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "playerListenerVideoSizeChanged: nop state.");
                }
        }

        if (this.callback != null) {
            this.callback.onVideoSizeChanged();
        }
    }

    /**
     * Resizes this view to the fitted video size times scale, with margins from
     * ZoomController.getZoomAreaMargin. Sizes truncate, so 1080 x 1.5 gives 1620. The pivot is in
     * fitted-video coordinates and scales with the video, so at 2.0, (540, 300) becomes (1080,
     * 600). A null pivot leaves the layout unchanged.
     */
    private void zoomAt(float scale, PointF pivot) {
        if (pivot == null) {
            AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScaleImpl: return.");
            return;
        }

        Size scaledVideoSize = new Size((int) (this.videoDisplayWidth * scale), (int) (this.videoDisplayHeight * scale));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(scaledVideoSize.getWidth(),
                scaledVideoSize.getHeight());
        PointF centerPoint = new PointF(pivot.x, pivot.y);
        // The guard avoids dividing by zero before the first fit; the ratio equals the scale apart
        // from truncation, so 1080 at 1.5 gives 1620 and a ratio of 1.5.
        if (this.videoDisplayWidth != 0) {
            float ratio = (float) scaledVideoSize.getWidth() / this.videoDisplayWidth;
            centerPoint.x = pivot.x * ratio;
            centerPoint.y = pivot.y * ratio;
        }

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScaleImpl: centerPoint=%s", centerPoint);
        ZoomAreaMargin margin = new ZoomAreaMargin();
        Size drawingAreaSize = this.getDrawingAreaSize(this.displayWidth, this.displayHeight);
        AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScaleImpl: drawingAreaSize=%s", drawingAreaSize);
        // Each margin comes from the drawing area's length along its axis and the scaled pivot
        // along that axis.
        margin.setLeft(ZoomController.getInstance().getZoomAreaMargin(drawingAreaSize.getWidth(), centerPoint.x));
        margin.setTop(ZoomController.getInstance().getZoomAreaMargin(drawingAreaSize.getHeight(), centerPoint.y));
        AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScaleImpl: %s", margin);
        mlp.leftMargin = margin.getLeft();
        mlp.topMargin = margin.getTop();
        mlp.rightMargin = margin.getRight();
        mlp.bottomMargin = margin.getBottom();
        this.setLayoutParams(mlp);
    }

    /**
     * The drmInfo position is a long and is cast to int here.
     */
    private int getBookmark() {
        return (int) (this.playMode != 1 && this.playMode != 4 && this.playMode != 3
                ? (long) this.pendingPosition
                : this.drmInfo.getPosition());
    }

    private void getDRMMetadata() throws Exception {
        this.drmInfo.setCopyrightType(2);
        this.drmInfo.setCountLimit(null);
        this.drmInfo.setPlayLimit(null);
        this.drmInfo.setPeriodStart(null);
        this.drmInfo.setPeriodEnd(null);
        String filepath = this.dataSource.getFilePath();
        if (this.playMode == 5) {
            this.drmInfo.setLicenseType(0);
            return;
        }

        // The client is closed on both paths: in the catch below before rethrowing, and after the
        // try block otherwise.
        DrmManagerClient drmManager = new DrmManagerClient(this.hostContext);
        String metaPlayCount;
        String metaCount;
        ContentValues metadatas;
        try {
            boolean canHandle = false;
            if (!this.isEmailAttachment(filepath)) {
                String mimeType;
                try {
                    mimeType = drmManager.getOriginalMimeType(this.dataSource.getCurrentUri());
                } catch (Exception e) {
                    AppLog.errorThrowable(this.logTag, e, "getDRMMetadata getOriginalMimeType() Call Exception!!");
                    mimeType = null;
                }

                try {
                    canHandle = drmManager.canHandle(this.dataSource.getCurrentUri(), mimeType);
                } catch (Exception e) {
                    AppLog.errorThrowable(this.logTag, e, "getDRMMetadata canHandle() Call Exception!!");
                }
            }

            int copyrightType = canHandle ? 1 : 2;
            this.drmInfo.setCopyrightType(copyrightType);
            if (copyrightType == 2) {
                metadatas = null;
                metaPlayCount = "-";
                metaCount = "-";
            } else {
                // Rights status 0 is stored as true and anything else as false; the play
                // constraints are then read.
                metaPlayCount = drmManager.checkRightsStatus(filepath, 1) == 0 ? "true" : "false";
                metadatas = drmManager.getConstraints(this.dataSource.getCurrentUri(), 1);
                if (metadatas == null) {
                    metaCount = "-";
                } else {
                    int remainingCount;
                    try {
                        // getAsInteger gives null for a missing key, and unboxing that null
                        // throws, so a missing count lands in the catch and counts as 0.
                        remainingCount = metadatas.getAsInteger("remaining_repeat_count");
                    } catch (Exception e) {
                        AppLog.errorThrowable(this.logTag, e, "exception = ");
                        AppLog.error(this.logTag, "metadata_long = " + 0);
                        remainingCount = 0;
                    }

                    if (remainingCount != 0) {
                        this.drmInfo.setCountLimit(String.valueOf(remainingCount));
                        metaCount = "count";
                    } else {
                        if (AppLog.debugEnabled) {
                            AppLog.debug(this.logTag, " counts: not present");
                        }

                        metaCount = "-";
                    }

                    long startTime;
                    try {
                        startTime = metadatas.getAsLong("license_start_time");
                    } catch (Exception e) {
                        AppLog.errorThrowable(this.logTag, e, "exception: ");
                        AppLog.error(this.logTag, "metadata_long = " + 0L);
                        startTime = 0L;
                    }

                    // The constraint kinds build up a summary: a count alone gives count, a start
                    // or expiry time gives time, both give time-count, and an available duration
                    // gives duration or, with a count, duration-count.
                    if (startTime != 0L) {
                        this.drmInfo.setPeriodStart(startTime);
                        if (metaCount.equals("count")) {
                            metaCount = "time-count";
                        } else {
                            metaCount = "time";
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, " start: not present");
                    }

                    long expiryTime;
                    try {
                        expiryTime = metadatas.getAsLong("license_expiry_time");
                    } catch (Exception e) {
                        AppLog.errorThrowable(this.logTag, e, "exception: ");
                        AppLog.error(this.logTag, "metadata_long = " + 0L);
                        expiryTime = 0L;
                    }

                    if (expiryTime != 0L) {
                        this.drmInfo.setPeriodEnd(expiryTime);
                        if (metaCount.equals("count")) {
                            metaCount = "time-count";
                        } else if (!metaCount.equals("time-count")) {
                            metaCount = "time";
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, " expiry: not present");
                    }

                    String availableTime;
                    try {
                        availableTime = metadatas.getAsString("license_available_time");
                    } catch (Exception e) {
                        AppLog.errorThrowable(this.logTag, e, "exception:");
                        AppLog.error(this.logTag, "metadatas = " + null);
                        availableTime = null;
                    }

                    if (availableTime != null) {
                        this.drmInfo.setPlayLimit(availableTime);
                        if (metaCount.equals("count")) {
                            metaCount = "duration-count";
                        } else {
                            metaCount = "duration";
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, " duration: not present");
                    }
                }
            }
        } catch (Throwable t) {
            try {
                drmManager.close();
            } catch (Throwable suppressed) {
                t.addSuppressed(suppressed);
            }

            throw t;
        }

        drmManager.close();
        // No constraint at all counts as unlimited.
        if (metaCount.equals("-")) {
            metaCount = "unlimited";
        }

        int licenseType;
        // Valid rights with no limit give license type 3, valid rights with limits 1, invalid
        // rights 2, and non-DRM content 0.
        if (metaPlayCount.equals("true")) {
            if (metaCount.equals("unlimited")) {
                licenseType = 3;
            } else {
                licenseType = 1;
            }
        } else if (metaPlayCount.equals("false")) {
            licenseType = 2;
        } else {
            licenseType = 0;
        }

        this.drmInfo.setLicenseType(licenseType);
        this.drmInfo.refreshViews();
        // The constraint values are cleared once read.
        if (metadatas != null) {
            metadatas.clear();
        }
    }

    private float getDefaultScale() {
        float defaultScale = 1.0F;
        return defaultScale;
    }

    /**
     * The session uses the app package as its tag; every callback defers to the default behavior
     * except media buttons.
     */
    private void initMediaSession() {
        this.mediaSession = new MediaSession(this.hostContext, "jp.co.welrirel.android.shmediaplayer");
        this.mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onCommand(String command, Bundle args, ResultReceiver cb) {
                super.onCommand(command, args, cb);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // When the button maps to a command intent, it is broadcast so mediaReceiver
                // handles it like any other command; the default handling still runs afterwards.
                Intent intent = MediaButtonIntentReceiver.toCommandIntent(mediaButtonIntent);
                if (intent != null) {
                    MovieView.this.hostContext.sendBroadcast(intent);
                }

                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPause() {
                super.onPause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                super.onPlayFromSearch(query, extras);
            }

            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                super.onPlayFromUri(uri, extras);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras) {
                super.onPrepareFromMediaId(mediaId, extras);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPrepareFromUri(Uri uri, Bundle extras) {
                super.onPrepareFromUri(uri, extras);
            }

            @Override
            public void onRewind() {
                super.onRewind();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(Rating rating) {
                super.onSetRating(rating);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }

            @Override
            public void onSkipToQueueItem(long id) {
                super.onSkipToQueueItem(id);
            }

            @Override
            public void onStop() {
                super.onStop();
            }
        });
    }

    /**
     * Resets the duration, buffer display, position and DRM info error, then, only when a surface
     * exists, binds a player and starts setting the data source in the background.
     */
    private void prepareVideo() throws Exception {
        boolean isDebug = AppLog.debugEnabled;
        if (isDebug) {
            AppLog.debug(this.logTag, "prepareVideo() Called");
        }

        this.duration = 0;
        this.updateBuffering(0);
        this.resetPlayerState();
        this.drmErrorCode = 0;
        // With no surface nothing is prepared; surfaceCreated calls this again once a surface
        // exists in status 7 or 11.
        if (this.surfaceHolder != null) {
            if (this.mediaPlayer == null) {
                this.mediaPlayer = new MediaPlayer();
                this.setupPlayerListeners();
                this.mediaPlayer.setDisplay(this.surfaceHolder);
            } else if (isDebug) {
                AppLog.debug(this.logTag, "prepareVideo: mMediaPlayer is not null");
            }

            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (isDebug) {
                AppLog.debug(this.logTag, "setDataSource create new task");
            }

            this.dataSourceTask = new DataSourceTask();
            // The task runs on the thread pool, so setting the data source does not block the UI
            // thread; its completion triggers prepareVideo2 through uiHandler.
            this.dataSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            // A path that ZoomController rejects is reported as error 17 while the player keeps
            // preparing.
            if (!ZoomController.getInstance().setMoviePath(this.dataSource.getCurrentUriString())) {
                this.handleError(17);
            }
        }

        if (isDebug) {
            AppLog.debug(this.logTag, "prepareVideo() End");
        }
    }

    /**
     * Runs on the UI thread once DataSourceTask has finished; it returns at once if an error has
     * already released the player.
     */
    private void prepareVideo2() throws Exception {
        try {
            if (this.mediaPlayer == null) {
                return;
            }

            String datauri = this.dataSource.getFilePath();
            if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "prepareVideo2 datauri: " + datauri);
            }

            // Both branches call prepareAsync and set status 5; content that passes checkDrm also
            // clears errorCode, while other content first has its DRM fields cleared.
            if (this.checkDrm(datauri)) {
                try {
                    this.mediaPlayer.prepareAsync();
                    this.callback.onStarted();
                    this.movieState.setStatus(5);
                    this.errorCode = 0;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // prepareAsync in the wrong player state is reported as a content access
                    // error.
                    this.handleError(9);
                }
            } else {
                this.clearDrmMetadata();

                try {
                    this.mediaPlayer.prepareAsync();
                    this.callback.onStarted();
                    // When preparing paused, the progress display is reset so no old position
                    // shows.
                    if (this.playFlag != 0) {
                        this.movieController.resetProgressState();
                    }

                    this.movieState.setStatus(5);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    this.handleError(9);
                }
            }

            // Audio focus is requested only when no error is recorded; releaseMediaPlayer gives it
            // up again.
            if (this.errorCode == 0) {
                this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } finally {
            // The loading dialog closes even on the early return above.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }
    }

    // Estimates the playback position from the last timestamp while the media clock runs at normal speed
    private long adjustTimestamp(MediaTimestamp timestamp) {
        if (timestamp == null) {
            timestamp = MediaTimestamp.TIMESTAMP_UNKNOWN;
        }

        MediaTimestamp last = this.lastTimestamp;
        if (last == null) {
            last = MediaTimestamp.TIMESTAMP_UNKNOWN;
        }

        // While both timestamps run at rate 1.0 from the same anchor, the position is the anchor
        // in ms plus the ms elapsed between the two system anchors, capped at the known duration.
        if (last.getMediaClockRate() == 1.0F && timestamp.getMediaClockRate() == 1.0F
                && last.getAnchorMediaTimeUs() == timestamp.getAnchorMediaTimeUs()) {
            // Example: anchor 10,000,000 us and system anchors 500,000,000 ns apart give 10000 +
            // 500 = 10500 ms.
            long waitTime = (timestamp.getAnchorSystemNanoTime() - last.getAnchorSystemNanoTime()) / 1000000L;
            if (waitTime <= 0L) {
                waitTime = 0L;
            }

            long calcPos = timestamp.getAnchorMediaTimeUs() / 1000L + waitTime;
            return this.duration > 0 && calcPos > (long) this.duration ? (long) this.duration : calcPos;
        } else {
            // Any change of rate or anchor makes the new timestamp the baseline, and its anchor in
            // ms is returned.
            this.lastTimestamp = timestamp;
            return timestamp.getAnchorMediaTimeUs() / 1000L;
        }
    }

    /**
     * Does nothing while a prepared player's position is at or below prevThresholdMs (1000 ms);
     * stopped or preparing, it takes its state's own step. In the playing states past 2 s, it
     * jumps back 15 s when requested (40 s goes to 25 s, 10 s goes to 0), or else goes to 0. At
     * 2 s or less, it goes to the previous item, reopens finished DRM content, or restarts at 0.
     */
    private void seekPrevious() throws Exception {
        if (this.prepared && this.getCurrentPosition() <= this.prevThresholdMs) {
            return;
        }

        this.needsRedraw = true;
        this.showControllerTemporarily();
        int position = 0;
        switch (this.movieState.getStatus()) {
            // While preparing or in statuses 12 and 13, previous moves to the earlier item and
            // rebuilds the player; with no earlier item nothing happens.
            case 5:
            case 12:
            case 13:
                this.resetBookmark();
                if (!this.dataSource.moveToPrevious()) {
                    return;
                }

                this.mediaPlayer.reset();
                this.drmInfo.reset();
                this.drmInfo.loadFromUri(this.dataSource.getCurrentId(),
                        Uri.parse(this.dataSource.getCurrentUriString()), this.playMode);
                this.movieController.stopProgressUpdates();
                this.resetBookmark();
                this.releaseMediaPlayer();
                break;
            case 6:
            case 7:
            case 9: {
                if (this.playMode != 5) {
                    this.pausePlayback();
                }

                // Past 2 s into the item, the position is reset within the item rather than moving
                // to another one.
                int currentPosition = this.mediaPlayer.getCurrentPosition();
                if (currentPosition > 2000) {
                    if (this.seekForwardPending) {
                        this.seekForwardPending = false;
                        if (currentPosition > 15000) {
                            position = currentPosition - 15000;
                        }

                        // A finished item that jumps back becomes paused, so a play press
                        // continues from the new position.
                        if (this.movieState.getStatus() == 9) {
                            this.movieState.setStatus(6);
                        }
                    }

                    this.seekToProgress(position);
                    // Only status 7 restarts playback after the seek; paused items stay paused at
                    // the new position.
                    if (this.movieState.getStatus() != 7) {
                        return;
                    }
                } else {
                    if (this.seekForwardPending) {
                        this.seekForwardPending = false;
                    }

                    // Within the first 2 s, the earlier item is loaded when there is one, and it
                    // is prepared by the call after the switch.
                    if (this.dataSource.moveToPrevious()) {
                        this.drmInfo.reset();
                        this.drmInfo.loadFromUri(this.dataSource.getCurrentId(),
                                Uri.parse(this.dataSource.getCurrentUriString()), this.playMode);
                        this.movieController.stopProgressUpdates();
                        this.resetBookmark();
                        break;
                    }

                    // With no earlier item, finished DRM content is released and prepared again
                    // from status 8.
                    if (this.movieState.getStatus() == 9 && this.checkDrm(this.dataSource.getFilePath())) {
                        this.movieState.setStatus(8);
                        this.movieController.stopProgressUpdates();
                        this.releaseMediaPlayer();
                        break;
                    }

                    this.seekToProgress(0);
                    if (this.movieState.getStatus() != 7) {
                        return;
                    }
                }

                this.startPlayback();
                return;
            }
            // From stop, the earlier item is loaded when there is one and prepared paused.
            case 8:
                this.resetBookmark();
                if (this.dataSource.moveToPrevious()) {
                    this.drmInfo.reset();
                    this.drmInfo.loadFromUri(this.dataSource.getCurrentId(),
                            Uri.parse(this.dataSource.getCurrentUriString()), this.playMode);
                    this.resetBookmark();
                }

                this.setPlayFlag(1);
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "prev: nop state.");
                }
                return;
        }

        // Reached from every branch that changed or reloaded the item.
        this.prepareVideo();
    }

    /**
     * Clamps the top-left point origin of the content rectangle inside a window of the given size. x
     * stays within (window width - content width)..0, and y likewise. Example: with a 1080 window
     * and 2160 content, x -1500 becomes -1080 and x 200 becomes 0.
     */
    private Point clampMovingRange(Point origin, RectF content, int windowWidth, int windowHeight) {
        Point moveRect = new Point(origin);
        // Only the left and top of this rectangle are used, as the lowest allowed x and y.
        RectF contentRect = new RectF((float) windowWidth - content.width(),
                (float) windowHeight - content.height(), content.right - (float) windowWidth,
                content.bottom - (float) windowHeight);
        if ((float) origin.x < contentRect.left) {
            moveRect.x = (int) contentRect.left;
        }

        // The cap at 0 wins when the content is smaller than the window: with a 1080 window and
        // 800 content the lower bound is 280, so x -50 becomes 280 and then 0.
        if (moveRect.x > 0) {
            moveRect.x = 0;
        }

        if ((float) origin.y < contentRect.top) {
            moveRect.y = (int) contentRect.top;
        }

        if (moveRect.y > 0) {
            moveRect.y = 0;
        }

        if (AppLog.debugEnabled) {
            if (moveRect.equals(origin.x, origin.y)) {
                AppLog.debug(this.logTag, "calc_RoundingMovingRange() is OK " + moveRect + " contentRect=" + content);
            } else {
                AppLog.debug(this.logTag, "calc_RoundingMovingRange() move change " + origin + " -> " + moveRect
                        + " contentRect=" + content);
            }
        }

        return moveRect;
    }

    /**
     * With cut-in mode 0 nothing happens; otherwise pending cut-in work is cancelled when playback
     * pauses.
     */
    private void disableSoundEffects() {
        if (CutinPreference.getMode() == 0) {
            return;
        }
        CutinController.getInstance().cancelPending();
    }

    /**
     * Registers the eject receiver once and keeps it until activityOnStop unregisters it; failures
     * are only printed.
     */
    private void registerStorageReceiver() {
        try {
            if (this.storageReceiver == null) {
                this.storageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        String uri = intent.getData() == null ? null : intent.getData().toString();
                        if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                            try {
                                if (MovieView.this.dataSource == null) {
                                    return;
                                }

                                String externalPath = null;

                                try {
                                    String path = MovieView.this.dataSource.getFilePath();
                                    if (path != null) {
                                        externalPath = path;
                                    }
                                } catch (Exception ignored) {
                                }

                                String externalUri = "file://" + externalPath;
                                if (externalPath != null && uri != null && externalUri.indexOf(uri) == -1) {
                                    return;
                                }

                                // Error 5 is sticky in handleError, so errors arriving after an
                                // eject are reported as the eject.
                                MovieView.this.handleError(5);
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_EJECT);
                // Mount events pass the filter, but only ejects are acted on.
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addDataScheme("file");
                this.hostContext.registerReceiver(this.storageReceiver, filter, Context.RECEIVER_EXPORTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseSharedApp() {
        SHApplication.getInstance().resetContextHelper();
    }

    /**
     * Fits the video only when a player exists; a size of 0 by 0 means the size is not known yet
     * and is skipped.
     */
    private void applyVideoSize(int width, int height) {
        if (width == 0 && height == 0) {
            return;
        }

        if (this.mediaPlayer != null) {
            int displayWidth;
            int displayHeight;
            // On devices without a menu key, with bit value 2 of the root view's system UI flags
            // set, the full screen size is used instead of the display size.
            if (!this.hasMenuKey && (this.rootView.getSystemUiVisibility() & 2) != 0) {
                displayWidth = this.screenWidth;
                displayHeight = this.screenHeight;
            } else {
                displayWidth = this.displayWidth;
                displayHeight = this.displayHeight;
            }

            this.changeDisplaySize(displayWidth, displayHeight, width, height);
        }
    }

    /**
     * Gives up audio focus and the effect objects, then tears down the player; the effect session
     * must be closed before reset and release because it reads the live player's audio session id.
     */
    private void releaseMediaPlayer() {
        if (this.audioManager != null) {
            this.audioManager.abandonAudioFocus(this.audioFocusListener);
        } else if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "releaseMediaPlayer: AudioManager is Null");
        }

        if (this.bassBoost != null) {
            this.bassBoost.release();
            this.bassBoost = null;
        }

        if (this.virtualizer != null) {
            this.virtualizer.release();
            this.virtualizer = null;
        }

        if (this.mediaPlayer != null) {
            this.closeAudioEffectSession();
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        // Clears the prepared flag and buffer display, and tells ZoomController the movie is gone,
        // even when there was no player.
        this.prepared = false;
        this.updateBuffering(0);
        ZoomController.getInstance().clearMovie();
    }

    /**
     * Fits the video into the drawing area: a 0 video dimension falls back to the screen's, and
     * the fitted size becomes the base for zooming.
     */
    private void changeDisplaySize(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        if (this.mediaPlayer == null) {
            if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "changeDisplaySize: mMediaPlayer is null");
            }
            return;
        }

        if (videoWidth == 0) {
            videoWidth = screenWidth;
        }

        if (videoHeight == 0) {
            videoHeight = screenHeight;
        }

        // Mode 1 fits with applyFit and mode 3 with applyFitMode; both reset the zoom to the
        // default scale and record the fitted size.
        if (this.displaySize == 1) {
            this.callback.onDisplaySizeChanged();
            Size drawingAreaSize = this.getDrawingAreaSize(screenWidth, screenHeight);
            boolean result = this.layoutHelper.applyFit(drawingAreaSize.getWidth(), drawingAreaSize.getHeight(),
                    videoWidth, videoHeight);
            this.applyDefaultScale();
            this.lastWidth = this.layoutHelper.getDisplayWidth();
            this.lastHeight = this.layoutHelper.getDisplayHeight();
            this.videoDisplayWidth = this.lastWidth;
            this.videoDisplayHeight = this.lastHeight;
            if (result) {
                this.setMeasuredDimension(this.layoutHelper.getDisplayWidth(), this.layoutHelper.getDisplayHeight());
            }

            // When not set to play, the controller stays shown and its hide timer stopped.
            if (this.playFlag != 0) {
                this.movieController.show();
                this.stopHideTimer();
                this.needsRedraw = true;
                return;
            }

            // While playing with a known video size the controller is hidden, except in
            // multi-window mode with mode 1, where it is left as it is.
            if (this.mediaPlayer.getVideoWidth() == 0 || this.mediaPlayer.getVideoHeight() == 0
                    || SHZoomPlayerActivity.sMultiWindowMode) {
                return;
            }
        } else if (this.displaySize == 3) {
            this.callback.onDisplaySizeChanged();
            Size drawingAreaSize = this.getDrawingAreaSize(screenWidth, screenHeight);
            boolean result = this.layoutHelper.applyFitMode(drawingAreaSize.getWidth(), drawingAreaSize.getHeight(),
                    videoWidth, videoHeight);
            this.applyDefaultScale();
            this.lastWidth = this.layoutHelper.getDisplayWidth();
            this.lastHeight = this.layoutHelper.getDisplayHeight();
            this.videoDisplayWidth = this.lastWidth;
            this.videoDisplayHeight = this.lastHeight;
            if (result) {
                this.setMeasuredDimension(this.layoutHelper.getDisplayWidth(), this.layoutHelper.getDisplayHeight());
            }

            if (this.playFlag != 0) {
                this.movieController.show();
                this.stopHideTimer();
                this.needsRedraw = true;
                return;
            }

            if (this.mediaPlayer.getVideoWidth() == 0 || this.mediaPlayer.getVideoHeight() == 0) {
                return;
            }
        } else {
            this.lastWidth = screenWidth;
            this.lastHeight = screenHeight;
            return;
        }

        this.movieController.hide();
    }

    /**
     * Applies the new mode at once when a player with a known size exists, defers it by 300 ms
     * while preparing or waiting for a surface, and uses the stored fitted size when there is no
     * player (statuses 8 and 10).
     */
    private void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
        switch (this.movieState.getStatus()) {
            case 1:
            case 6:
            case 7:
            case 9:
                if (this.mediaPlayer != null) {
                    int videoWidth = this.mediaPlayer.getVideoWidth();
                    int videoHeight = this.mediaPlayer.getVideoHeight();
                    if (videoWidth != 0 && videoHeight != 0) {
                        this.applyVideoSize(videoWidth, videoHeight);
                    }
                }
                break;
            case 5:
            case 11:
                this.sizeHandler.sendEmptyMessageDelayed(1, 300L);
                break;
            case 8:
            case 10:
                this.applyDisplayScale(this.videoDisplayWidth, this.videoDisplayHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Logs the change by name; values other than 0 and 1 are logged as STOP.
     */
    private void setPlayFlag(int flag) {
        switch (flag) {
            case 0:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "mPlayFlag change to PLAY");
                }
                break;
            case 1:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "mPlayFlag change to PAUSE");
                }
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "mPlayFlag change to STOP");
                }
        }

        this.playFlag = flag;
    }

    /**
     * Logs the change by name; values other than 0 and 1 are logged as REWIND.
     */
    private void setPlaySpeed(int speed) {
        switch (speed) {
            case 0:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "mPlaySpeed change to NORMAL");
                }
                break;
            case 1:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "mPlaySpeed change to FASTFORWARD");
                }
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "mPlaySpeed change to REWIND");
                }
        }

        this.playSpeed = speed;
    }

    /**
     * Like applyVideoSize but without needing a player, which suits the stopped and error
     * statuses.
     */
    private void applyDisplayScale(int videoWidth, int videoHeight) {
        if (videoWidth == 0 && videoHeight == 0) {
            return;
        }

        int displayWidth;
        int displayHeight;
        if (!this.hasMenuKey && (this.rootView.getSystemUiVisibility() & 2) != 0) {
            displayWidth = this.screenWidth;
            displayHeight = this.screenHeight;
        } else {
            displayWidth = this.displayWidth;
            displayHeight = this.displayHeight;
        }

        this.applyDisplaySize(displayWidth, displayHeight, videoWidth, videoHeight);
    }

    /**
     * Only toggles when the controller is shown.
     */
    private void showControlsIfAllowed() {
        try {
            if (this.movieController.isControllerShown()) {
                this.toggleUiVisibility();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fitting as changeDisplaySize, but it may run with no player and has no multi-window
     * exception; the null player is checked only before the final hide.
     */
    private void applyDisplaySize(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        if (videoWidth == 0) {
            videoWidth = screenWidth;
        }

        if (videoHeight == 0) {
            videoHeight = screenHeight;
        }

        if (this.displaySize == 1) {
            this.callback.onDisplaySizeChanged();
            Size drawingAreaSize = this.getDrawingAreaSize(screenWidth, screenHeight);
            boolean result = this.layoutHelper.applyFit(drawingAreaSize.getWidth(), drawingAreaSize.getHeight(),
                    videoWidth, videoHeight);
            this.applyDefaultScale();
            this.lastWidth = this.layoutHelper.getDisplayWidth();
            this.lastHeight = this.layoutHelper.getDisplayHeight();
            this.videoDisplayWidth = this.lastWidth;
            this.videoDisplayHeight = this.lastHeight;
            if (result) {
                this.setMeasuredDimension(this.layoutHelper.getDisplayWidth(), this.layoutHelper.getDisplayHeight());
            }

            if (this.playFlag != 0) {
                this.movieController.show();
                this.stopHideTimer();
                this.needsRedraw = true;
                return;
            }

            if (this.mediaPlayer == null || this.mediaPlayer.getVideoWidth() == 0
                    || this.mediaPlayer.getVideoHeight() == 0) {
                return;
            }
        } else if (this.displaySize == 3) {
            this.callback.onDisplaySizeChanged();
            Size drawingAreaSize = this.getDrawingAreaSize(screenWidth, screenHeight);
            boolean result = this.layoutHelper.applyFitMode(drawingAreaSize.getWidth(), drawingAreaSize.getHeight(),
                    videoWidth, videoHeight);
            this.applyDefaultScale();
            this.lastWidth = this.layoutHelper.getDisplayWidth();
            this.lastHeight = this.layoutHelper.getDisplayHeight();
            this.videoDisplayWidth = this.lastWidth;
            this.videoDisplayHeight = this.lastHeight;
            if (result) {
                this.setMeasuredDimension(this.layoutHelper.getDisplayWidth(), this.layoutHelper.getDisplayHeight());
            }

            if (this.playFlag != 0) {
                this.movieController.show();
                this.stopHideTimer();
                this.needsRedraw = true;
                return;
            }

            if (this.mediaPlayer == null || this.mediaPlayer.getVideoWidth() == 0
                    || this.mediaPlayer.getVideoHeight() == 0) {
                return;
            }
        } else {
            this.lastWidth = screenWidth;
            this.lastHeight = screenHeight;
            return;
        }

        this.movieController.hide();
    }

    /**
     * Modes 1, 3 and 4 store the bookmark in drmInfo; other modes keep it in memory only.
     */
    private void setBookmark(int msec) {
        if (this.playMode != 1 && this.playMode != 4 && this.playMode != 3) {
            this.pendingPosition = msec;
        } else {
            this.drmInfo.setPosition(msec);
        }
    }

    /**
     * Needs a live player, since the length comes from it.
     */
    private void setBookmarkToDuration() {
        this.setBookmark(this.mediaPlayer.getDuration());
    }

    /**
     * Returns false when the detail view took the key and scrolled a page up; otherwise returns
     * true so the caller handles it, after restarting the hide timer if the controller is shown.
     */
    public boolean scrollDetailUp() {
        if (this.drmInfo.isVisible()) {
            this.detailScrollView.pageScroll(View.FOCUS_UP);
            return false;
        } else {
            if (this.movieController.isControllerShown()) {
                this.showControllerTemporarily();
            }

            return true;
        }
    }

    /**
     * Converts with densityDpi / 160: 360 dp at 480 dpi gives 1080 px.
     */
    public float dpToPx(int dp) {
        return dp * (this.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    /**
     * Seeks to the given time in the paused, playing and finished statuses; finished DRM content
     * is instead released and prepared again.
     */
    public void seekByKey(int msec) throws Exception {
        synchronized (this) {
            this.needsRedraw = true;
            this.showControllerTemporarily();
            switch (this.movieState.getStatus()) {
                case 6:
                case 7:
                case 9:
                    if (this.movieState.getStatus() == 9 && this.checkDrm(this.dataSource.getFilePath())) {
                        this.movieState.setStatus(8);
                        this.movieController.stopProgressUpdates();
                        this.releaseMediaPlayer();
                        this.prepareVideo();
                    } else {
                        this.seekPlayer(msec);
                        // A finished item that is sought becomes paused, so play continues from
                        // there.
                        if (this.movieState.getStatus() == 9) {
                            this.movieState.setStatus(6);
                        }
                    }
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "seektokey: nop state.");
                    }
            }
        }
    }

    /**
     * A key press counts as use of the controller: while it is shown, its hide timer starts again.
     */
    public void notifyKeyOperation() {
        if (this.movieController.isControllerShown()) {
            this.showControllerTemporarily();
        }
    }

    public void restoreView() {
        try {
            this.restoreUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the detail info and hides the controller, then toggles the help view; hiding it while
     * set to play restores full screen flags and toggles the controller, while paused it shows the
     * controller.
     */
    public void toggleHelpInfo() {
        if (this.drmInfo == null) {
            return;
        }

        synchronized (this) {
            if (this.drmInfo.isVisible()) {
                this.hideDetailInfo();
            }

            this.movieController.hide();
            try {
                if (!this.helpMessageView.isVisible()) {
                    this.helpMessageView.setVisible(true);
                    this.helpLayout.setFocusable(false);
                } else {
                    this.helpMessageView.setVisible(false);
                    if (this.playFlag == 0) {
                        // Devices without a menu key get the flag set that also hides navigation;
                        // others get the set used when a menu key exists.
                        if (!this.hasMenuKey) {
                            this.rootView.setSystemUiVisibility(4610);
                        } else {
                            this.rootView.setSystemUiVisibility(4098);
                        }

                        this.showControlsIfAllowed();
                    } else {
                        this.movieController.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on DataSourceTask's background thread while holding this view's lock; returns false
     * when no source is known or setDataSource throws.
     */
    public boolean setDataSourceFromUri() throws Exception {
        boolean isDebug = AppLog.debugEnabled;
        if (isDebug) {
            AppLog.debug(this.logTag, "setDataSource() Called");
        }

        // Reset puts the player back in its idle state, the only state MediaPlayer accepts
        // setDataSource in.
        this.mediaPlayer.reset();
        String source = null;
        Uri uri;
        if (this.playMode != 5 && this.playMode != 7) {
            uri = this.dataSource.getCurrentUri();
            if (uri != null && this.playMode == 2) {
                String uriStr = uri.toString();
                if (uriStr.length() > 7 && uriStr.substring(0, 7).equalsIgnoreCase("file://")) {
                    source = uriStr.substring(7);
                    uri = null;
                }
            }
        } else {
            source = this.dataSource.getFilePath();
            uri = null;
        }

        boolean result = false;
        if (source == null && uri == null) {
            AppLog.warn(this.logTag, "file-path or content's uri is null");
        } else {
            try {
                if (source != null) {
                    // Mode 7 turns the path string back into a URI resolved through the context;
                    // mode 5 passes the path directly.
                    if (this.playMode == 7) {
                        Uri sourceUri = Uri.parse(source);
                        this.mediaPlayer.setDataSource(this.hostContext, sourceUri);
                    } else {
                        this.mediaPlayer.setDataSource(source);
                    }
                } else {
                    if (isDebug) {
                        AppLog.debug(this.logTag, "content uri : " + uri);
                    }

                    this.mediaPlayer.setDataSource(this.hostContext, uri);
                }

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!result) {
            // handleError touches views, so the failure is handled on the UI thread;
            // DataSourceTask still triggers prepareVideo2 afterwards.
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    MovieView.this.handleError(9);
                }
            });
        }

        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "setDataSource() End");
        }

        return result;
    }

    /**
     * Paired with openAudioEffectSession; it needs a live player for the audio session id, and a
     * failed broadcast is reported with a toast.
     */
    public void closeAudioEffectSession() {
        Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, this.mediaPlayer.getAudioSessionId());
        i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.hostContext.getPackageName());

        try {
            this.hostContext.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.hostContext, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Status 5 is forced first because stopPlayback ignores the error status 10; then the error
     * code is cleared.
     */
    public void resetPlaybackAfterError() {
        this.movieState.setStatus(5);
        this.stopPlayback();
        this.errorCode = 0;
    }

    /**
     * Only at normal speed, when set to play and with display size other than 2; the controller is
     * shown and hidden again after three seconds.
     */
    protected void showControllerTemporarily() {
        if (this.displaySize != 2 && this.playFlag == 0 && this.playSpeed != 1 && this.playSpeed != 2) {
            this.movieController.show();
            this.needsRedraw = true;
            this.startHideTimer();
        }
    }

    /**
     * Logs the error, maps it to a status change and a callback type (1 for the errors that end
     * playback with status 1, 2 for the others), and stores it.
     */
    public void handleError(int error) {
        try {
            int preError = this.errorCode;
            // Once an SD card eject is recorded, every later error is treated as that eject.
            if (preError == 5) {
                error = preError;
            }

            switch (error) {
                case 0:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_NONE");
                    break;
                case 5:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_SDCARD_EJECT");
                    break;
                case 6:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_NO_SUPPORT_CONTENT");
                    break;
                case 7:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_CONTENT_DECODE_ERROR");
                    break;
                case 8:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_CONTENT_ANALYSIS_ERROR");
                    break;
                case 9:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_CONTENT_ACCESS_ERROR");
                    break;
                case 12:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_STREAMING_TIMEOUT");
                    break;
                case 16:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_WMDRM_NO_PERMITTION");
                    break;
                case 17:
                    AppLog.error(this.logTag, "errorHandler(), error: SHMP_ERR_TYPE_ZOOMPLAYER_FAILED");
                    break;
                default:
                    AppLog.error(this.logTag, "errorHandler(), error: other");
                    break;
            }

            // An eject ends playback with status 1, reports type 1 and stops.
            if (error == 5) {
                this.movieState.setStatus(1);
                this.callback.onError(1, error);
                this.errorCode = error;
                this.callback.onStopped();
                return;
            }

            // Unsupported content and zoom player failure also end with status 1 and type 1.
            if (error == 6 || error == 17) {
                this.movieState.setStatus(1);
                this.callback.onError(1, error);
            } else if (error == 16) {
                // Error 16 is reported only while preparing or in status 12; in other statuses it
                // returns without storing the code.
                if (this.movieState.getStatus() != 5 && this.movieState.getStatus() != 12) {
                    return;
                }

                this.callback.onError(2, error);
            } else {
                // Other errors are ignored while paused; in the error status the stored code is
                // reported again instead of the new one.
                if (this.movieState.getStatus() == 6) {
                    return;
                }

                if (this.movieState.getStatus() == 10) {
                    error = this.errorCode;
                }

                // Otherwise playback goes to the error status: paused flag, normal speed, player
                // released, bookmark cleared, progress stopped.
                this.movieState.setStatus(10);
                this.setPlayFlag(1);
                this.setPlaySpeed(0);
                this.releaseMediaPlayer();
                this.resetBookmark();
                this.movieController.stopProgressUpdates();
                this.movieController.resetProgressState();
                this.callback.onStopped();
                this.callback.onError(2, error);
            }

            this.errorCode = error;
        } catch (Exception e) {
            e.printStackTrace();

            try {
                int preError = this.errorCode;
                this.movieState.setStatus(1);
                this.callback.onError(1, preError);
                this.errorCode = preError;
            } catch (Exception e2) {
                e2.printStackTrace();

                try {
                    this.callback.onCancelled();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Fast forward only works while playing a non-stream item; the player keeps playing and
     * SeekHandler jumps 2000 ms ahead every 500 ms from the current position toward the end.
     */
    public void fastForward() {
        if (this.playMode != 5 && this.movieState.getStatus() == 7) {
            this.headsetController.setTrickPlayState(3, true);
            this.setPlaySpeed(1);
            this.stopHideTimer();
            if (this.seekHandler != null) {
                this.seekHandler.setSeekStep(2000);
                this.seekHandler.setRange(this.mediaPlayer.getCurrentPosition(), this.mediaPlayer.getDuration());
                this.seekHandler.scheduleSeek(0);
            }
        }
    }

    /**
     * Fills the duration only while it is still 0, for players whose length was unknown when
     * prepared.
     */
    public void updateDuration() {
        if (this.duration == 0) {
            try {
                int totalTime = this.mediaPlayer.getDuration();
                this.duration = totalTime;
                if (this.controllerPanel != null) {
                    this.controllerPanel.setTotalTime(totalTime);
                }

                this.movieController.setDuration(totalTime);
                this.drmInfo.setDuration(PlayerUtil.formatTime(totalTime));
                this.drmInfo.refreshDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopCallback() {
        this.callback.onCancelled();
    }

    public boolean isHelpVisible() {
        return this.getHelpInfoVisibility();
    }

    /**
     * Does nothing while paused; after an audio focus loss it pauses instead of starting, and it
     * clears that mark either way.
     */
    protected void resumePlayback() {
        try {
            if (this.mediaPlayer != null && this.movieState.getStatus() != 6) {
                if (!this.pausedByFocus) {
                    this.enableSoundEffects();
                    this.mediaPlayer.start();
                    this.openAudioEffectSession();
                    ZoomController.getInstance().enableZoomPlay();
                } else {
                    this.cancelHideTimer();
                    this.pausePlayer(true);
                }

                this.pausedByFocus = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideController() {
        if (this.movieController != null) {
            try {
                this.movieController.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only mode 1 in landscape outside multi-window mode uses display size 3; every other case
     * uses 1, and the mode is kept for later reapplication.
     */
    public void setScreenMode(int mode, boolean immediate) {
        synchronized (this) {
            this.setDisplaySize(mode != 0 && mode == 1
                    && (this.hostContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
                            && !SHZoomPlayerActivity.sMultiWindowMode) ? 3 : 1);
            this.screenMode3D = mode;
        }
    }

    public boolean isRightsValid() {
        return this.drmInfo.getCopyrightType() == 1;
    }

    // Hides the controller three seconds after it was shown
    protected void startHideTimer() {
        this.cancelHideTimer();
        this.hideTimer = new Timer(true);
        final Handler handler = new Handler();
        this.hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The controller is hidden only if playback is still running with a
                            // known video size when the three seconds pass.
                            if (MovieView.this.displaySize != 2 && MovieView.this.movieState.getStatus() == 7
                                    && MovieView.this.mediaPlayer != null
                                    && MovieView.this.mediaPlayer.getVideoWidth() != 0
                                    && MovieView.this.mediaPlayer.getVideoHeight() != 0) {
                                MovieView.this.movieController.hide();
                                MovieView.this.needsRedraw = false;
                            }

                            // The timer is dropped after firing, so the next show schedules a new
                            // one.
                            MovieView.this.cancelHideTimer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 3000L);
    }

    /**
     * Saving works only when paused, playing or finished; playing is paused first, and a storage
     * check against the path and duration can stop it with a toast.
     */
    public void saveMovie() {
        try {
            if (this.getMovieState() != 6 && this.getMovieState() != 7 && this.getMovieState() != 9) {
                return;
            }

            if (this.getMovieState() == 7) {
                this.pausePlayer(true);
            }

            String path = this.dataSource.getFilePath();
            if (ZoomController.getInstance().checkStorageFull(this.hostContext, path, this.duration)) {
                Toast.makeText(this.hostContext, R.string.save_error_low_storage, Toast.LENGTH_SHORT).show();
                return;
            }

            this.saveController.save(this.hostContext, this.duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return this.movieState.getStatus() == 7;
    }

    public void stopAiManager() {
        ZoomController.getInstance().stopAIManager(true);
    }

    /**
     * This needs a live player for its audio session id.
     */
    public void openAudioEffectSession() {
        Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, this.mediaPlayer.getAudioSessionId());
        i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.hostContext.getPackageName());

        try {
            this.hostContext.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.hostContext, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From preparing, paused, playing, finished and statuses 12 and 13, moves to status 8 with
     * playFlag 2 and a cleared bookmark, ends trick play and releases the player; other statuses
     * are left alone.
     */
    public void stopPlayback() {
        synchronized (this) {
            switch (this.movieState.getStatus()) {
                case 5:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                    this.movieState.setStatus(8);
                    this.stopHideTimer();
                    this.movieController.show();
                    this.needsRedraw = true;
                    this.movieController.resetProgressState();
                    this.callback.onStopped();
                    this.setPlayFlag(2);
                    this.resetBookmark();
                    this.movieController.stopProgressUpdates();
                    this.setPlaySpeed(0);
                    if (this.headsetController != null) {
                        this.headsetController.setTrickPlayState(3, false);
                    }

                    this.releaseMediaPlayer();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignored during trick play and after the item has finished; in mode 1 with an error recorded
     * nothing happens.
     */
    public void playNextItem() throws Exception {
        if (this.playSpeed != 1 && this.playSpeed != 2) {
            if (9 == this.movieState.getStatus()) {
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "return (Media Completed)");
                }

                return;
            }

            synchronized (this) {
                if (this.playSpeed == 0) {
                    if (this.playMode == 1) {
                        if (this.errorCode != 0) {
                            return;
                        }

                        // Marks the request so playNext jumps ahead when it cannot move to another
                        // item.
                        this.seekForwardPending = true;
                    } else {
                        this.seekForwardPending = true;
                    }
                } else {
                    this.syncPlayerPosition();
                    this.setPlaySpeed(0);
                    if (this.movieState.getStatus() == 6) {
                        this.pausePlayback();
                        this.movieController.resetProgressState();
                        this.callback.onStopped();
                    }
                }

                this.playNext();
                return;
            }
        }

        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "return not Playing");
        }
    }

    public boolean setAiManagerEnabled(boolean enabled) {
        return ZoomController.getInstance().setAIManagerEnabled(enabled);
    }

    /**
     * The flag is true only while BACK is held, so any other key event clears it.
     */
    public void onKeyStateChanged(int keyCode, KeyEvent event, boolean isDown) {
        this.keepSurface = keyCode == KeyEvent.KEYCODE_BACK && true == isDown;
    }

    /**
     * With display size 2 the hide timer is left running.
     */
    protected void stopHideTimer() {
        if (this.displaySize != 2) {
            this.cancelHideTimer();
        }
    }

    public void killSecondActivity() {
    }

    /**
     * While preparing it only sets the paused flag; while paused or playing it ends any trick
     * play, pauses and moves to status 6; statuses 12 and 13 only set the flag.
     */
    public void pausePlayer(boolean pauseButtonActive) throws Exception {
        synchronized (this) {
            switch (this.movieState.getStatus()) {
                case 5:
                    this.setPlayFlag(1);
                    break;
                case 6:
                case 7: {
                    int speed = this.playSpeed;
                    if (speed == 0) {
                        if (this.movieState.getStatus() == 7) {
                            this.pausePlayback();
                        }
                    } else {
                        // Trick play ends with the controller showing the matching fast-forward or
                        // rewind state, and the position is synced before the speed returns to
                        // normal.
                        if (speed == 1) {
                            this.movieController.showFastForwardState();
                        } else {
                            this.movieController.showFastRewindState();
                        }

                        this.pausePlayback();
                        this.syncPlayerPosition();
                        this.setPlaySpeed(0);
                        if (this.headsetController != null) {
                            this.headsetController.setTrickPlayState(3, false);
                        }
                    }

                    this.movieController.resetProgressState();
                    this.movieController.stopProgressUpdates();
                    this.movieState.setStatus(6);
                    // Only a pause that came from the user sets playFlag to 1; a focus-driven
                    // pause passes false so the flag is left as it was.
                    if (pauseButtonActive) {
                        this.setPlayFlag(1);
                    }

                    this.callback.onStopped();
                    this.movieController.show();
                    this.stopHideTimer();
                    this.needsRedraw = true;
                    break;
                }
                case 12:
                case 13:
                    this.setPlayFlag(1);
                    break;
                default:
                    AppLog.warn(this.logTag, "pausekey: nop state.");
            }

            // The play button is made visible whatever the status was.
            this.movieController.setPlayButtonVisible(true);
        }
    }

    protected void cancelHideTimer() {
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
    }

    /**
     * Ends fast forward or rewind according to the status; at normal speed it does nothing.
     */
    public void endTrickPlay() throws Exception {
        if (this.playSpeed != 0) {
            this.headsetController.setTrickPlayState(3, false);
            switch (this.movieState.getStatus()) {
                case 6:
                    this.pausePlayer(true);
                    break;
                case 7:
                    this.syncPlayerPosition();
                    // SeekHandler pauses the player when a rewind reaches 0, so here playback is
                    // started again.
                    if (this.playSpeed == 2 && this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
                        this.pausedByFocus = false;
                        this.enableSoundEffects();
                        this.mediaPlayer.start();
                        this.openAudioEffectSession();
                        ZoomController.getInstance().enableZoomPlay();
                    }

                    this.setPlaySpeed(0);
                    this.showControllerTemporarily();
                    break;
                // A trick play that ran into the end: fast forward leaves the item finished at its
                // end, rewind restarts it from 0; when set to pause, it becomes paused.
                case 9: {
                    int tmpPlaySpeed = this.playSpeed;
                    this.setPlaySpeed(0);
                    this.movieController.resetProgressState();
                    if (this.playFlag == 0) {
                        if (tmpPlaySpeed == 1) {
                            this.applyDuration();
                            this.callback.onStopped();
                            this.movieController.stopProgressUpdates();
                            this.setBookmarkToDuration();
                            this.setPlayFlag(1);
                            this.movieState.setStatus(9);
                        } else if (tmpPlaySpeed == 2) {
                            this.seekToProgress(0);
                            this.startPlayback();
                        }
                    } else {
                        this.movieController.resetProgressState();
                        this.movieState.setStatus(6);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Resets the display size to fit, recomputes the sizes from the new configuration, then
     * reapplies the screen mode and refreshes the help and detail views.
     */
    public void activityOnConfigurationChanged(boolean isMultiWindowMode) {
        synchronized (this) {
            this.displaySize = 1;

            try {
                this.refreshMovieViewSize(isMultiWindowMode);
                if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "activityOnConfigurationChanged() mScreenMode3D : " + this.screenMode3D);
                }

                this.setScreenMode(this.screenMode3D, false);
                if (this.getHelpInfoVisibility()) {
                    this.helpMessageView.showHelpView();
                }

                if (this.drmInfo.isVisible()) {
                    this.drmInfo.updateLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets layout margins and edge views for the current rotation (1 and 3 are the two landscape
     * rotations of Surface), or none in multi-window mode, then refits the last known video size.
     */
    public void applyLayoutForOrientation(boolean isMulti) {
        int offset = PlayerUtil.initDeviceQuirks(this.hostContext);
        if (isMulti) {
            this.layoutHelper.setMargins(0, 0, 0, 0, 0, 0, false);
            this.setEdgeVisibility(false, false, false);
        } else {
            int rotation = ((Activity) this.hostContext).getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == 1) {
                this.layoutHelper.setMargins(0, 0, 0, offset, offset, 0, true);
                this.setEdgeVisibility(false, true, false);
            } else if (rotation == 3) {
                this.layoutHelper.setMargins(0, offset, 0, 0, offset, 0, true);
                this.setEdgeVisibility(false, false, true);
            } else {
                this.layoutHelper.setMargins(offset, 0, 0, 0, 0, 0, true);
                this.setEdgeVisibility(true, false, false);
            }
        }

        try {
            this.handleVideoSizeChanged(this.videoWidth, this.videoHeight);
        } catch (Exception ignored) {
        }

        this.movieController.layoutControllerMargins(isMulti, offset);
        this.movieController.setFullScreen(isMulti);
    }

    /**
     * Builds all collaborators in order, restoring play flag, display size and error from a saved
     * bundle; most steps have their own catch so one failure does not stop the rest.
     */
    public void activityOnCreate(View mainView, Intent intent, Bundle savedInstanceState) {
        synchronized (this) {
            String type = null;
            int mediaId = 0;
            this.keepSurface = false;

            try {
                this.headsetController = new ConnectionManager(this.hostContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int savedError;
            boolean hasError;
            if (savedInstanceState != null) {
                this.playFlag = savedInstanceState.getInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_PLAYFLAG", 0);
                // The zombie flag was saved as true, so a recreated activity that was set to play
                // comes back paused; it is reset in the incoming bundle.
                this.zombieActivity = savedInstanceState.getBoolean("BUNDLE_ZOMBIE_ACTIVITY");
                savedInstanceState.putBoolean("BUNDLE_ZOMBIE_ACTIVITY", false);
                if (this.zombieActivity) {
                    this.zombieActivity = false;
                    if (this.playFlag == 0) {
                        this.setPlayFlag(1);
                    }
                }

                this.displaySize = savedInstanceState.getInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_DISPLAYSIZE", 1);
                savedError = savedInstanceState.getInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_ERROR", 0);
                this.errorCode = savedError;
                hasError = savedError != 0;
            } else {
                this.connectionState = 1;
                savedError = 0;
                hasError = false;
            }

            this.startTime = intent.getStringExtra("STRAT_TIME");

            try {
                this.broadcastPause();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.movieState = new MovieState();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.surfaceHolder = this.getHolder();
                this.surfaceHolder.addCallback(this);
                this.surfaceHolder.setSizeFromLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.setFocusable(true);
                this.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.rootView = mainView;
                this.surfaceContainer = (LinearLayout) mainView.findViewById(R.id.MovieViewLayout);
                // The view is put in place of the container's first child at 1 by 1 until the fit
                // sets its real size.
                this.surfaceContainer.removeViewAt(0);
                this.lastWidth = this.displayWidth;
                this.lastHeight = this.displayHeight;
                this.surfaceContainer.addView(this, 0, new LinearLayout.LayoutParams(1, 1));
                this.surfaceContainer.setOnTouchListener(this.touchListener);
                MovieCropView cropView = (MovieCropView) mainView.findViewById(R.id.MovieCropView);
                this.layoutHelper = new ZoomLayout(this.surfaceContainer, this, cropView);
                PlayerUtil.isLegacyDevice();
                this.surfaceContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom) {
                        RectF nowRect = new RectF((float) left, (float) top, (float) right, (float) bottom);
                        // Only the size changed: recalculate the display size for the new area
                        if (MovieView.this.videoRect != null && MovieView.this.videoRect.left == (float) left
                                && MovieView.this.videoRect.top == (float) top
                                && (MovieView.this.videoRect.right != (float) right
                                        || MovieView.this.videoRect.bottom != (float) bottom)) {
                            try {
                                MovieView.this.changeDisplaySize((int) nowRect.right, (int) nowRect.bottom,
                                        MovieView.this.videoWidth, MovieView.this.videoHeight);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        MovieView.this.videoRect = nowRect;
                    }
                });

                // The navigation bar height is read only without a menu key; both heights are 0
                // when the resource is missing.
                boolean noMenuKey = !ViewConfiguration.get(this.getContext()).hasPermanentMenuKey();
                int resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0 && noMenuKey) {
                    this.navigationBarHeight = this.getResources().getDimensionPixelSize(resourceId);
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "activityOnCreate() navigation_bar_height : " + this.navigationBarHeight);
                    }
                }

                resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    this.statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "activityOnCreate() status_bar_height : " + this.statusBarHeight);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.dataSource = new PlaylistController(this.hostContext, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.playMode = intent.getIntExtra("INT_PLAYMODE", 0);
                // Modes 3 and 4 are folded into 1 right here, so the mode 4 branch below does not
                // run after this point.
                if (this.playMode == 4 || this.playMode == 3) {
                    this.playMode = 1;
                }

                Uri uri = intent.getData();
                type = intent.getType();
                currentDataUri = uri;
                currentDataType = type;
                if (this.playMode == 4) {
                    int index = intent.getIntExtra("INT_LIST_INDEX", 0);
                    this.dataSource.setCurrentIndex(index);
                } else if (this.playMode == 5 || this.playMode == 7) {
                    this.dataSource.setPlayList(uri, -1);
                } else {
                    try {
                        // The media id comes from the URI's last segment and stays 0 when parsing
                        // fails.
                        mediaId = MediaQuery.parseLastSegmentId(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.dataSource.setPlayList(uri, mediaId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.volumeState = this.getAppSettings().getSoundEffect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.drmInfo = new ZoomPlayerSettings(this.hostContext);
                this.detailScrollView = (ScrollView) ((Activity) this.hostContext)
                        .findViewById(R.id.MovieDetailInfoScrollView);
                this.drmInfo.setDetailView(this.detailScrollView);
                this.drmInfo.setFormat(type);
                this.drmInfo.loadFromUri(this.dataSource.getCurrentId(), Uri.parse(this.dataSource.getCurrentUriString()),
                        this.playMode);
                // A bookmark saved with the instance state replaces the one loaded for the item.
                if (savedInstanceState != null && savedInstanceState.containsKey("SH_MEDIA_PLAYER_BUNDLE_BOOKMARK")) {
                    this.drmInfo.setPosition(savedInstanceState.getLong("SH_MEDIA_PLAYER_BUNDLE_BOOKMARK"));
                }

                this.updateMediaMetadata();
                this.helpLayout = (LinearLayout) ((Activity) this.hostContext).findViewById(R.id.helpMessageHolder);
                this.helpMessageView = new HelpMessageView2(this.hostContext, this.helpLayout, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            LinearLayout controlPanel = (LinearLayout) mainView.findViewById(R.id.MovieControllerLayout);
            this.controllerPanel = new PlayTimeView(this.hostContext, controlPanel, 1);

            try {
                SlidingPaneLayout sliding = (SlidingPaneLayout) mainView.findViewById(R.id.ControlSliding);
                this.movieController = new MovieController(this.rootView, this.hostContext, sliding, this.controllerPanel);
                this.movieController.setupListeners();
                this.movieController.setMovieView(this);
                this.movieController.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.callback.onStarted();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                IntentFilter mediaFilter = new IntentFilter();
                mediaFilter.addAction("com.android.music.musicservicecommand");
                mediaFilter.addAction("togglepause");
                mediaFilter.addAction("stop");
                mediaFilter.addAction("previous");
                mediaFilter.addAction("next");
                mediaFilter.addAction("pause");
                mediaFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
                mediaFilter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
                mediaFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
                // One receiver object is registered under three filters; a single
                // unregisterReceiver in activityOnDestroy removes all of them.
                this.hostContext.registerReceiver(this.mediaReceiver, mediaFilter, Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                IntentFilter appFilter = new IntentFilter();
                appFilter.addAction("jp.co.welrirel.android.shmediaplayer.musicservicecommand");
                appFilter.addAction("jp.co.welrirel.android.shmediaplayer.movieaudioactivitykillrequest");
                appFilter.addAction("jp.co.welrirel.android.shmediaplayer.bt.serviceconnected");
                this.hostContext.registerReceiver(this.mediaReceiver, appFilter, Context.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                IntentFilter buttonFilter = new IntentFilter();
                buttonFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
                // Priority 500 lets this receiver see media buttons before lower-priority
                // receivers, which abortBroadcast then cuts off.
                buttonFilter.setPriority(500);
                this.hostContext.registerReceiver(this.mediaReceiver, buttonFilter, Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.gestureDetector = new GestureDetector(this.hostContext, this);
                this.gestureDetector.setOnDoubleTapListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.connectionState = this.headsetController.checkConnectionState();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.audioManager == null) {
                this.audioManager = (AudioManager) this.hostContext.getSystemService(Context.AUDIO_SERVICE);
            }

            // Without a saved error the status becomes 2, which activityOnResume later turns into
            // 11 so surfaceCreated prepares; a saved error is replayed instead.
            if (!hasError) {
                this.movieState.setStatus(2);
            } else {
                this.handleError(savedError);
            }

            this.hideActionBar();
            // In cut-in mode 1, a START_TIMESTAMP strictly between 0 and PlayerUtil.duration
            // becomes the bookmark.
            if (CutinPreference.getMode() == 1) {
                long timestamp = intent.getLongExtra("START_TIMESTAMP", 0L);
                if (0L < timestamp && timestamp < PlayerUtil.duration) {
                    this.setBookmark((int) timestamp);
                }
            }
        }

        // Created outside the synchronized block; the loading dialog and uiHandler exist only
        // after this point.
        this.progressDialog = new ProgressDialog(this.hostContext, R.style.ProgressDialogTheme);
        this.progressDialog.setMessage(this.hostContext.getResources().getString(R.string.loading));
        this.uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(MovieView.this.logTag, "handleMessage SET_DATA_SOURCE_FINISH");
                        }

                        try {
                            MovieView.this.prepareVideo2();
                        } catch (Exception e) {
                            // Any failure in prepareVideo2 is reported as unsupported content,
                            // which ends playback with status 1.
                            if (AppLog.debugEnabled) {
                                AppLog.errorThrowable(MovieView.this.logTag, e, "prepareVideo2 Exception : ");
                            }

                            MovieView.this.errorCode = 6;
                            MovieView.this.handleError(MovieView.this.errorCode);
                        }
                        break;
                    case 2:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(MovieView.this.logTag, "handleMessage SHOW_DATA_SOURCE_DIALOG");
                        }

                        if (MovieView.this.progressDialog != null) {
                            MovieView.this.progressDialog.show();
                            MovieView.this.progressDialog.setCancelable(true);
                            MovieView.this.progressDialog.setCanceledOnTouchOutside(false);
                            MovieView.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        MovieView.this.callback.onCancelled();
                                        if (AppLog.debugEnabled) {
                                            AppLog.debug(MovieView.this.logTag, "onCancel");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        ImageView thumbnailView = (ImageView) mainView.findViewById(R.id.ThumbnailView);
        // A zoom AI manager that fails to start is reported as error 17.
        if (!ZoomController.getInstance().initAIManager(this.hostContext, this, thumbnailView)) {
            this.handleError(17);
        }

        ZoomController.getInstance().restoreState(savedInstanceState);
        ZoomController.getInstance().updateFocusIcon(this.rootView);
    }

    /**
     * Releases everything the view holds, in an order that ends with the media session and the
     * zoom AI manager; status becomes 1.
     */
    public void activityOnDestroy() {
        synchronized (this) {
            try {
                if (this.audioManager != null) {
                    int result = this.audioManager.abandonAudioFocus(this.audioFocusListener);
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "activityOnDestroy: abandonAudioFocus Called result=[" + result + "]");
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(this.logTag, "activityOnDestroy: AudioManager is Null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (this.mediaReceiver != null) {
                    this.hostContext.unregisterReceiver(this.mediaReceiver);
                    this.mediaReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.seekHandler != null) {
                this.seekHandler = null;
            }

            this.bassBoost = null;
            this.virtualizer = null;
            if (this.headsetController != null) {
                this.headsetController.release();
                this.headsetController = null;
            }

            if (this.getAppSettings() != null) {
                this.releaseSharedApp();
            }

            this.releaseMediaPlayer();
            this.callback.onStopped();
            if (this.movieController != null) {
                this.movieController.stopProgressUpdates();
            }

            this.movieState.setStatus(1);

            try {
                if (this.helpMessageView != null) {
                    this.helpMessageView.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.releaseMediaSession();
            ZoomController.getInstance().releaseAIManager();
        }
    }

    /**
     * Maps the player error to one of this class's codes and handles it, then resets position and
     * buffer display; the return value is ignored by its only caller.
     */
    public boolean onPlayerError(int what, int extra) throws Exception {
        int error = 16;
        // A what of 500 is logged and mapped as a content decode error.
        if (what == 500) {
            AppLog.error(this.logTag, "playerListenerError(), SHMP_ERR_TYPE_CONTENT_DECODE_ERROR");
            error = 7;
        } else {
            switch (extra) {
                case -2001:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_NO_LICENSE");
                    break;
                case -11:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_TIMEOUT");
                    break;
                case -82:
                    AppLog.error(this.logTag, "playerListenerError(), CONTENT_INVALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case -81:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_OPERATION_FAILED");
                    break;
                case -52:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DEVICE_NOT_ACTIVATED");
                    break;
                case -51:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DOMAIN_NOT_A_MEMBER");
                    break;
                case -50:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DOMAIN_RENEW_REQUIRED");
                    break;
                case -49:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DOMAIN_REQUIRED");
                    break;
                case -48:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_SERVER_ERROR");
                    break;
                case -47:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_NOTFOUND_PREVIEW_AVAILABLE");
                    break;
                case -46:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_CRYPTO_ERROR");
                    break;
                case -45:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DEVICE_DATA_MISMATCH");
                    break;
                case -44:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DEVICE_ID_UNAVAILABLE");
                    break;
                case -43:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_NETWORK_ERROR");
                    break;
                case -42:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_DEVICEDATA_ACCESE");
                    break;
                case -41:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_STORE_ACCESS");
                    break;
                case -40:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_STORE_INVALID");
                    break;
                case -39:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_STORE_CORRUPT");
                    break;
                case -38:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_CLOCK_ERROR");
                    break;
                case -37:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_CLOCKROLLBACK");
                    break;
                case -36:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_OUTPUT_PROECTION_LEVEL");
                    break;
                case -35:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_INSUFFICIENT_RIGHTS");
                    break;
                case -34:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_NOT_YET_VALID");
                    break;
                case -33:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_EXPIRED");
                    break;
                case -32:
                    AppLog.error(this.logTag, "playerListenerError(), DRM_ERR_LICENSE_NOT_FOUND");
                    break;
                default:
                    AppLog.error(this.logTag, "playerListenerError(), other -> SHMP_ERR_TYPE_CONTENT_DECODE_ERROR");
                    break;
            }

            // Default code 16 stays for extras -2001, -81 and -52 through -33; -11 becomes 12, and
            // everything else, including -32 and -82, becomes 7.
            if (extra != -2001 && extra != -81) {
                if (extra == -11) {
                    error = 12;
                } else {
                    switch (extra) {
                        case -52:
                        case -51:
                        case -50:
                        case -49:
                        case -48:
                        case -47:
                        case -46:
                        case -45:
                        case -44:
                        case -43:
                        case -42:
                        case -41:
                        case -40:
                        case -39:
                        case -38:
                        case -37:
                        case -36:
                        case -35:
                        case -34:
                        case -33:
                            break;
                        default:
                            error = 7;
                            break;
                    }
                }
            }
        }

        this.handleError(error);
        this.seekToProgress(0);
        this.updateBuffering(0);
        return false;
    }

    /**
     * Saves the position and ends trick play, releases the player, moves to status 3 and removes
     * the surface unless BACK is held; the case fall-through chains these steps so each status
     * starts at its own point.
     */
    public void activityOnPause() throws Exception {
        synchronized (this) {
            this.headsetController.setTrickPlayState(3, false);
            this.ignoreFocusChange = true;
            switch (this.movieState.getStatus()) {
                case 6:
                case 7: {
                    int speed = this.playSpeed;
                    if (speed != 0) {
                        if (speed == 1) {
                            this.movieController.showFastForwardState();
                        } else {
                            this.movieController.showFastRewindState();
                        }

                        this.endTrickPlay();
                    }

                    this.movieController.stopProgressUpdates();
                    if (this.mediaPlayer != null) {
                        this.setBookmark(this.getCurrentPosition());
                    }

                    this.setPlaySpeed(0);
                }
                // fall through
                case 5:
                case 9:
                case 12:
                case 13:
                    // Statuses 12 and 13 are stopped first, which releases the player and clears
                    // the bookmark.
                    if (this.movieState.getStatus() == 12 || this.movieState.getStatus() == 13) {
                        this.stopPlayback();
                    }

                    this.callback.onPaused();
                    this.releaseMediaPlayer();
                    // fall through
                case 8:
                case 11:
                    this.movieState.setStatus(3);
                    this.callback.onPaused();
                    // fall through
                case 10:
                    if (!this.keepSurface) {
                        try {
                            this.surfaceContainer.removeViewAt(0);
                        } catch (NullPointerException e) {
                            AppLog.errorThrowable(this.logTag, e, "Surface is not exist!!!");
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "Not Remove Surface!!! (EndWithBackKey)");
                    }

                    this.keepSurface = false;
                    break;
                default:
                    break;
            }

            SHApplication.getInstance().getContextHelper().save();
            if (this.audioManager != null) {
                this.audioManager.abandonAudioFocus(this.audioFocusListener);
            }

            // System UI listening stops and the flags go back to a plain layout: 512 without a
            // menu key, 0 with one.
            this.rootView.setOnSystemUiVisibilityChangeListener(null);
            if (this.movieController != null) {
                this.movieController.hide();
            }

            if (!this.hasMenuKey) {
                this.rootView.setSystemUiVisibility(512);
            } else {
                this.rootView.setSystemUiVisibility(0);
            }

            this.stopHideTimer();
            this.needsRedraw = false;
            this.saveController.reset();
        }
    }

    /**
     * Converts a pivot given in bitmap pixels into fitted-video pixels and zooms there; negative
     * coordinates or a scale below 1 are ignored.
     */
    public void zoomTo(int bitmapWidth, int bitmapHeight, float scale, float resultX, float resultY) {
        AppLog.debug(PlayerUtil.getSimpleClassName(this),
                "zoomScale: args { bitmapWidth=%d, bitmapHeight=%d, scale=%f, resultX=%f, resultY=%f }",
                bitmapWidth, bitmapHeight, scale, resultX, resultY);
        if (!(resultX < 0.0F) && !(resultY < 0.0F) && !(scale < 1.0F)) {
            PointF pivotPoint = new PointF(resultX, resultY);
            Size videoScreenSize = new Size(this.videoDisplayWidth, this.videoDisplayHeight);
            AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScale: videoScreenSize=%s", videoScreenSize);
            if (bitmapWidth != 0) {
                // Both axes use the width ratio: a 640 wide bitmap on a 1080 wide fit gives
                // 1.6875, so (320, 180) becomes (540, 303.75).
                float ratio = (float) videoScreenSize.getWidth() / bitmapWidth;
                pivotPoint.x = resultX * ratio;
                pivotPoint.y = resultY * ratio;
            }

            AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScale: pivotPoint=%s", pivotPoint);
            this.zoomAt(scale, pivotPoint);
            return;
        }

        AppLog.debug(PlayerUtil.getSimpleClassName(this), "zoomScale: return.");
    }

    /**
     * Focus changes count again; when returning from status 4 other players are paused and
     * settings reloaded.
     */
    public void activityOnStart() {
        synchronized (this) {
            this.ignoreFocusChange = false;
            if (this.movieState.getStatus() == 4) {
                this.broadcastPause();
                this.getAppSettings().reload(this.hostContext);
                this.volumeState = this.getAppSettings().getSoundEffect();
            }
        }
    }

    /**
     * Resumes according to status: status 1 replays its error, a fresh create goes to 11 for
     * surfaceCreated, a stopped activity reattaches its surface when resumePending and the
     * keyguard is unlocked, and the error status reattaches its surface.
     */
    public void activityOnResume() throws Exception {
        synchronized (this) {
            ZoomController.getInstance().onActivityResume(this.hostContext, this.rootView, this,
                    this.dataSource.getCurrentUriString());
            this.keepSurface = false;
            if (this.seekHandler == null) {
                this.seekHandler = new SeekHandler();
            }

            int status = this.movieState.getStatus();
            switch (status) {
                case 1:
                    try {
                        this.restoreState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.handleError(this.errorCode);
                    break;
                case 2:
                    this.broadcastPause();
                    if (status != 10) {
                        this.movieState.setStatus(11);
                    }

                    this.restoreState();
                    if (status == 10) {
                        this.handleError(this.errorCode);
                    }
                    break;
                case 3:
                case 4:
                    if (this.resumePending && !((KeyguardManager) this.hostContext
                            .getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                        this.lastWidth = this.displayWidth;
                        this.lastHeight = this.displayHeight;
                        // The surface goes back at the last display size, and status 11 makes
                        // surfaceCreated prepare again.
                        this.surfaceContainer.addView(this, 0,
                                new LinearLayout.LayoutParams(this.lastWidth, this.lastHeight));
                        this.surfaceContainer.setOnTouchListener(this.touchListener);
                        this.movieState.setStatus(11);
                    }

                    this.callback.onStopped();
                    break;
                case 10:
                    this.lastWidth = this.displayWidth;
                    this.lastHeight = this.displayHeight;
                    this.surfaceContainer.addView(this, 0, new LinearLayout.LayoutParams(this.lastWidth, this.lastHeight));
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "activityOnResume: nop state.");
                    }
                    break;
            }

            this.setPlaySpeed(0);
            this.needsRedraw = false;
            if (this.resumePending && this.audioManager == null) {
                this.audioManager = (AudioManager) this.hostContext.getSystemService(Context.AUDIO_SERVICE);
            }

            this.ignoreFocusChange = false;
        }
    }

    public void playPlayback() throws Exception {
        synchronized (this) {
            // While preparing or in statuses 12 and 13 it only sets the play flag, so preparation
            // ends by playing.
            switch (this.movieState.getStatus()) {
                case 5:
                case 12:
                case 13:
                    this.setPlayFlag(0);
                    break;
                case 6:
                    // When paused during trick play, normal speed is restored and status 7 is set
                    // without calling startPlayback.
                    if (this.playSpeed != 0) {
                        this.syncPlayerPosition();
                        this.setPlaySpeed(0);
                        this.setPlayFlag(0);
                        this.movieState.setStatus(7);
                        this.showControllerTemporarily();
                        break;
                    }

                    this.startPlayback();
                    this.showControllerTemporarily();
                    break;
                case 7:
                    if (this.playSpeed != 0) {
                        this.syncPlayerPosition();
                        this.setPlaySpeed(0);
                    }
                    break;
                // From stop the item is prepared again with the play flag set, so onMediaPrepared
                // starts it.
                case 8:
                    this.setPlayFlag(0);
                    this.prepareVideo();
                    break;
                case 9:
                    // Non-DRM content is set to 7 so playNext takes its playing branch; DRM
                    // content stays finished so playNext can reopen it. Either way playNext moves
                    // to a next item when one exists.
                    if (this.checkDrm(this.dataSource.getFilePath())) {
                        if (AppLog.debugEnabled) {
                            AppLog.debug(this.logTag, "MSDRM content");
                        }
                    } else {
                        this.movieState.setStatus(7);
                    }

                    this.setPlayFlag(0);
                    this.playNext();
                    this.showControllerTemporarily();
                    break;
                default:
                    AppLog.warn(this.logTag, "playkey: nop state.");
                    break;
            }

            // The play button is hidden whatever the status was.
            this.movieController.setPlayButtonVisible(false);
        }
    }

    public int getCurrentPosition() {
        return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return this.mediaPlayer != null ? this.mediaPlayer.getDuration() : 0;
    }

    public boolean getHasMenuKey() {
        return ViewConfiguration.get(this.hostContext).hasPermanentMenuKey();
    }

    public boolean getHelpInfoVisibility() {
        return this.helpMessageView.isVisible();
    }

    /**
     * Returns -1 unless paused, playing or finished with a player; it locks on the same object as
     * the discontinuity listener.
     */
    public long getMediaPlayerTimestamp() {
        long timestamp;
        synchronized (this.timeDiscontinuityListener) {
            timestamp = -1L;
            try {
                int status = this.movieState.getStatus();
                if (status == 6 || status == 7 || status == 9) {
                    if (this.mediaPlayer != null) {
                        timestamp = this.adjustTimestamp(this.mediaPlayer.getTimestamp());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return timestamp;
    }

    public MovieController getMovieController() {
        return this.movieController;
    }

    public int getMovieState() {
        return this.movieState.getStatus();
    }

    public int getPlaySpeed() {
        return this.playSpeed;
    }

    /**
     * The zombie flag is saved as true so activityOnCreate can tell a recreated activity; the
     * bookmark is saved only once drmInfo exists.
     */
    public void activityOnSaveInstanceState(Bundle outState) {
        outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_PLAYFLAG", this.playFlag);
        outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_DISPLAYSIZE", this.displaySize);
        outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_ERROR", this.errorCode);
        outState.putBoolean("BUNDLE_ZOMBIE_ACTIVITY", true);
        if (this.drmInfo != null) {
            outState.putLong("SH_MEDIA_PLAYER_BUNDLE_BOOKMARK", this.drmInfo.getPosition());
        }

        ZoomController.getInstance().saveState(outState);
    }

    /**
     * Playing pauses with the user flag; paused, stopped or finished plays; any other status does
     * nothing.
     */
    public void togglePlayPause() throws Exception {
        if (this.getMovieState() == 7) {
            this.pausePlayer(true);
        } else if (this.getMovieState() == 6 || this.getMovieState() == 8 || this.getMovieState() == 9) {
            this.playPlayback();
        }
    }

    public void registerExternalStorageListener() {
        synchronized (this) {
            try {
                this.registerStorageReceiver();
            } catch (Exception e) {
                AppLog.warnThrowable(this.logTag, e, "registerExternalStorageListener() failed : ");
            }
        }
    }

    /**
     * Skipped until drmInfo exists, which activityOnCreate creates before calling this.
     */
    public void hideActionBar() {
        if (this.drmInfo == null) {
            return;
        }

        synchronized (this) {
            ActionBar actionBar = ((Activity) this.hostContext).getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Unregisters the eject receiver; paused activities move from 3 to 4, and statuses 6, 7 and 9
     * also move to 4 and lose their surface.
     */
    public void activityOnStop() {
        synchronized (this) {
            if (this.storageReceiver != null) {
                this.hostContext.unregisterReceiver(this.storageReceiver);
                this.storageReceiver = null;
            }

            this.callback.onStopped();
            int status = this.movieState.getStatus();
            if (status == 3) {
                this.movieState.setStatus(4);
            } else if (status == 6 || status == 7 || status == 9) {
                this.movieState.setStatus(4);
                this.surfaceContainer.removeViewAt(0);
                return;
            } else if (status != 10) {
                return;
            }

            if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "Play Mode = " + this.playMode);
            }
        }
    }

    public void activityOnWindowFocusChanged(boolean hasFocus) throws Exception {
        synchronized (this) {
            boolean isDebug = AppLog.debugEnabled;
            if (isDebug) {
                AppLog.debug(this.logTag,
                        "activityOnWindowFocusChanged   mMovieState.getStatus() ::" + this.movieState.getStatus());
            }

            if (isDebug) {
                AppLog.debug(this.logTag, "activityOnWindowFocusChanged ::" + hasFocus);
            }

            // Gaining focus outside the ignore window reattaches the surface after a stop, pauses
            // other players, sets status 11 and refreshes connection state.
            if (hasFocus) {
                if (this.ignoreFocusChange) {
                    return;
                }

                int state = this.movieState.getStatus();
                if (this.audioManager == null) {
                    this.audioManager = (AudioManager) this.hostContext.getSystemService(Context.AUDIO_SERVICE);
                }

                if (state == 2 || state == 3 || state == 4) {
                    if (state != 2) {
                        if (isDebug) {
                            AppLog.debug(this.logTag, "activityOnWindowFocusChanged STOPPED|PAUSED|CONTINUABLE_ERROR");
                        }

                        // Any child at index 0 is removed first so this view is not added twice.
                        if (this.surfaceContainer.getChildAt(0) != null) {
                            this.surfaceContainer.removeViewAt(0);
                        }

                        this.surfaceContainer.addView(this, 0, new LinearLayout.LayoutParams(this.lastWidth, this.lastHeight));
                        this.surfaceContainer.setOnTouchListener(this.touchListener);
                    }

                    this.broadcastPause();
                    if (state != 10) {
                        this.movieState.setStatus(11);
                    }

                    this.restoreState();
                    if (state == 10) {
                        this.handleError(this.errorCode);
                    }
                } else if (state == 7) {
                    if (isDebug) {
                        AppLog.debug(this.logTag, "activityOnWindowFocusChanged: MV_ST_MEDIA_PLAYING");
                    }
                } else if (isDebug) {
                    AppLog.debug(this.logTag, "activityOnWindowFocusChanged: nop state.");
                }
            }

            // Losing focus during trick play ends it and shows the matching controller state.
            if (!hasFocus) {
                int speed = this.playSpeed;
                if (speed != 0) {
                    if (this.movieController != null) {
                        if (speed == 1) {
                            this.movieController.showFastForwardState();
                        } else {
                            this.movieController.showFastRewindState();
                        }
                    }

                    this.endTrickPlay();
                }
            }
        }
    }

    /**
     * Handles the multi-window switch the same way as a configuration change, with the display
     * size reset to fit.
     */
    public void onMultiWindowModeChanged(boolean isMultiWindowMode) {
        synchronized (this) {
            this.displaySize = 1;
            boolean isDebug = AppLog.debugEnabled;
            if (isDebug) {
                AppLog.debug(this.logTag, "onMultiWindowModeChanged() Called : " + isMultiWindowMode);
            }

            try {
                this.refreshMovieViewSize(isMultiWindowMode);
                if (isDebug) {
                    AppLog.debug(this.logTag, "onMultiWindowModeChanged() mScreenMode3D : " + this.screenMode3D);
                }

                this.setScreenMode(this.screenMode3D, false);
                if (this.getHelpInfoVisibility()) {
                    this.helpMessageView.showHelpView();
                }

                if (this.drmInfo.isVisible()) {
                    this.drmInfo.updateLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * HEADSETHOOK and PLAY_PAUSE toggle. Trick play starts on key down and ends on key up.
     */
    public void handleAvrcpKey(KeyEvent event) throws Exception {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    this.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop seeks to 0 and moves the seek bar before stopPlayback releases the
                    // player.
                    this.seekPlayer(0);
                    this.movieController.syncSeekBarProgress(0);
                    this.stopPlayback();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    this.playNextItem();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    this.playPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    this.fastRewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    this.fastForward();
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "avrcpKeyCmd onReceive() Other");
                    }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    this.endTrickPlay();
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(this.logTag, "avrcpKeyCmd onReceive() KeyEvent.ACTION_UP Other");
                    }
            }
        }
    }

    /**
     * Mirrors playNextItem but continues in seekPrevious and does not skip a finished item.
     */
    public void playPrevious() throws Exception {
        if (this.playSpeed != 1 && this.playSpeed != 2) {
            synchronized (this) {
                if (this.playSpeed == 0) {
                    if (this.playMode == 1) {
                        if (this.errorCode != 0) {
                            return;
                        }

                        this.seekForwardPending = true;
                    } else {
                        this.seekForwardPending = true;
                    }
                } else {
                    this.syncPlayerPosition();
                    this.setPlaySpeed(0);
                    if (this.movieState.getStatus() == 6) {
                        this.pausePlayback();
                        this.movieController.resetProgressState();
                        this.callback.onStopped();
                    }
                }

                this.seekPrevious();
                return;
            }
        }

        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "return not Playing");
        }
    }

    /**
     * Recomputes every size field from the configuration in pixels; full-screen modes add the bar
     * heights that the configuration excludes.
     */
    public void refreshMovieViewSize(boolean isMultiWindowMode) {
        Rect rect = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getCurrentWindowMetrics().getBounds();
        boolean isDebug = AppLog.debugEnabled;
        if (isDebug) {
            AppLog.debug(this.logTag, "refreshMovieViewSize() size x : " + rect.width() + "," + rect.height());
        }

        Configuration newConfig = this.getResources().getConfiguration();
        if (isDebug) {
            AppLog.debug(this.logTag, "refreshMovieViewSize() newConfig w : " + newConfig.screenWidthDp + ","
                    + newConfig.screenHeightDp + ",, " + newConfig.orientation);
        }

        float dpWidth = this.dpToPx(newConfig.screenWidthDp);
        float dpHeight = this.dpToPx(newConfig.screenHeightDp);
        // Example in portrait at 480 dpi: 360 by 740 dp with a 72 px status bar and 144 px
        // navigation bar gives 1080 by 2220 + 72 + 144 = 2436.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isMultiWindowMode) {
                this.lastWidth = (int) dpWidth;
                this.lastHeight = (int) dpHeight + this.statusBarHeight + this.navigationBarHeight;
                this.displayWidth = (int) dpWidth;
                this.displayHeight = (int) dpHeight + this.statusBarHeight + this.navigationBarHeight;
                this.screenWidth = (int) dpWidth;
                this.screenHeight = (int) dpHeight + this.statusBarHeight + this.navigationBarHeight;
            } else {
                this.lastWidth = (int) dpWidth;
                this.lastHeight = (int) dpHeight + this.statusBarHeight;
                this.displayWidth = (int) dpWidth;
                this.displayHeight = (int) dpHeight + this.statusBarHeight;
                this.screenWidth = (int) dpWidth;
                this.screenHeight = (int) dpHeight + this.statusBarHeight;
            }
        } else if (!isMultiWindowMode) {
            this.lastWidth = (int) dpWidth + this.navigationBarHeight;
            this.lastHeight = (int) dpHeight + this.statusBarHeight;
            this.displayWidth = (int) dpWidth + this.navigationBarHeight;
            this.displayHeight = (int) dpHeight + this.statusBarHeight;
            this.screenWidth = (int) dpWidth + this.navigationBarHeight;
            this.screenHeight = (int) dpHeight + this.statusBarHeight;
        } else {
            this.lastWidth = (int) dpWidth;
            this.lastHeight = (int) dpHeight;
            this.displayWidth = (int) dpWidth;
            this.displayHeight = (int) dpHeight;
            this.screenWidth = (int) dpWidth;
            this.screenHeight = (int) dpHeight;
        }

        if (isDebug) {
            AppLog.debug(this.logTag, "refreshMovieViewSize() mLastScreenSizeWidth : " + this.lastWidth + ","
                    + this.lastHeight + " mDisplayWidthSize : " + this.displayWidth + "," + this.displayHeight);
        }

        // Both rectangles are reset to the new display size, dropping any zoom offset.
        this.clampRect.set(0.0F, 0.0F, (float) this.displayWidth, (float) this.displayHeight);
        this.displayRect.set(0.0F, 0.0F, (float) this.displayWidth, (float) this.displayHeight);
    }

    /**
     * Only outside normal mode; the tap is moved from container to view coordinates and ignored
     * outside the view, otherwise ZoomController handles it and the focus icon is updated when it
     * accepts.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        try {
            if (ZoomController.getInstance().isNormalMode()) {
                return true;
            }

            float x = e.getX();
            float y = e.getY();
            int imgW = this.getWidth();
            int imgH = this.getHeight();
            int viewX = this.getLeft();
            int viewY = this.getTop();
            // The detector gets the container's events, so subtracting this view's left and top
            // gives view-relative coordinates.
            float touchX = x - viewX;
            float touchY = y - viewY;
            if (imgW <= 0 || imgH <= 0 || touchX < 0.0F || touchX > (float) imgW || touchY < 0.0F
                    || touchY > (float) imgH) {
                return true;
            }

            if (ZoomController.getInstance().onTouch(imgW, imgH, touchX, touchY)) {
                ZoomController.getInstance().updateFocusIcon(this.rootView);
            }
        } catch (Exception ex) {
            AppLog.warnThrowable(this.logTag, ex, "onDoubleTap: failed.");
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "onDown() ## NOP ##");
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "onFling() ## NOP ##");
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "onLongPress() ## NOP ##");
        }
    }

    /**
     * Scrolls are consumed without any action.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "onShowPress() ## NOP ##");
        }
    }

    /**
     * A confirmed single tap first closes the detail info and help message, then toggles the
     * controller.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        try {
            this.hideDetailInfo();
            this.hideHelpMessage();
            this.toggleControlsOnTap();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "onSingleTapUp() ## NOP ##");
        }

        return false;
    }

    /**
     * A shown controller goes through toggleUiVisibility; a hidden one is brought back with a
     * fresh hide timer.
     */
    public void toggleControlsOnTap() {
        try {
            if (this.movieController.isControllerShown()) {
                this.toggleUiVisibility();
            } else {
                this.restoreUi();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first tap after showing only sets needsRedraw, and the next one hides the controller and
     * stops its timer.
     */
    protected void toggleUiVisibility() {
        try {
            if (this.needsRedraw) {
                this.movieController.hide();
                this.stopHideTimer();
                this.needsRedraw = false;
            } else {
                this.needsRedraw = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActiveMediaSession(boolean active) {
        if (this.mediaSession != null) {
            this.mediaSession.setActive(active);
        }
    }

    public void setCallback(MovieCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignored in status 1; an intent with the same STRAT_TIME only cancels the screen in mode 2,
     * while a new one reloads the playlist and item info with the play flag set and the pending
     * bookmark cleared.
     */
    public void setNewIntent(Intent intent) throws Exception {
        synchronized (this) {
            this.broadcastPause();
            int status = this.movieState.getStatus();
            if (status != 1) {
                this.playMode = intent.getIntExtra("INT_PLAYMODE", 0);
                if (this.playMode == 4 || this.playMode == 3) {
                    this.playMode = 1;
                }

                Uri uri = intent.getData();
                String type = intent.getType();
                currentDataUri = uri;
                if (intent.getStringExtra("STRAT_TIME") != null && intent.getStringExtra("STRAT_TIME").equals(this.startTime)) {
                    if (this.playMode == 2) {
                        this.callback.onCancelled();
                    }
                } else {
                    this.startTime = intent.getStringExtra("STRAT_TIME");
                    if (this.playMode == 4) {
                        int index = intent.getIntExtra("INT_LIST_INDEX", 0);
                        this.dataSource.setCurrentIndex(index);
                    } else if (this.playMode == 5 || this.playMode == 7) {
                        this.dataSource.setPlayList(uri, -1);
                    } else {
                        int mediaId;
                        try {
                            mediaId = MediaQuery.parseLastSegmentId(uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaId = 0;
                        }

                        this.dataSource.setPlayList(uri, mediaId);
                    }

                    if (this.drmInfo != null) {
                        this.drmInfo.setFormat(type);
                        this.drmInfo.loadFromUri(this.dataSource.getCurrentId(),
                                Uri.parse(this.dataSource.getCurrentUriString()), this.playMode);
                        this.updateMediaMetadata();
                    }

                    // An error status is turned into 4 with a paused callback, so the next resume
                    // reattaches the surface.
                    if (status == 10) {
                        this.callback.onPaused();
                        this.movieState.setStatus(4);
                    }

                    this.setPlayFlag(0);
                    this.pendingPosition = 0;
                }

                if (this.audioManager == null) {
                    this.audioManager = (AudioManager) this.hostContext.getSystemService(Context.AUDIO_SERVICE);
                }
            } else if (AppLog.debugEnabled) {
                AppLog.debug(this.logTag, "No Processing");
            }
        }
    }

    public void setPlayTimeText(int msec) throws Exception {
        if (this.controllerPanel != null) {
            this.controllerPanel.setPlayTime(msec);
        }
    }

    /**
     * Moves the music stream (stream 3) one step up or down, kept within 0 and its maximum, and
     * shows the system volume UI (flag 1); at maximum 15, up stays 15.
     */
    public void setVolumeUpDown(boolean isUp) {
        AudioManager audioManager = (AudioManager) this.hostContext.getSystemService(Context.AUDIO_SERVICE);
        int playAudioVolume = audioManager.getStreamVolume(3);
        int playAudioVolumeMax = audioManager.getStreamMaxVolume(3);
        int volume;
        if (isUp) {
            volume = playAudioVolume + 1;
        } else {
            volume = playAudioVolume - 1;
        }

        if (volume > playAudioVolumeMax) {
            volume = playAudioVolumeMax;
        }

        if (volume < 0) {
            volume = 0;
        }

        audioManager.setStreamVolume(3, volume, 1);
    }

    /**
     * Only the new holder is stored; size changes are handled through the layout listener and the
     * player callbacks.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (this) {
            try {
                this.surfaceHolder = holder;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The player is bound and prepared here: status 11 always prepares unless stopped, while
     * status 7 prepares again only in multi-window mode after a recorded error code, which is then
     * cleared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            try {
                this.surfaceHolder = holder;
                switch (this.movieState.getStatus()) {
                    case 7:
                        if (SHZoomPlayerActivity.sMultiWindowMode && SHZoomPlayerActivity.lastErrorCode != -1) {
                            if (this.playFlag != 2) {
                                if (AppLog.debugEnabled) {
                                    AppLog.debug(this.logTag, "### surfaceCreated() prepareVideo #7##");
                                }

                                this.prepareVideo();
                            } else {
                                // With the stop flag set, no preparation happens and the status
                                // becomes 8.
                                this.movieState.setStatus(8);
                            }

                            SHZoomPlayerActivity.lastErrorCode = -1;
                        }
                        break;
                    case 11:
                        if (this.mediaPlayer != null) {
                            this.mediaPlayer.setDisplay(this.surfaceHolder);
                        }

                        if (this.playFlag != 2) {
                            if (AppLog.debugEnabled) {
                                AppLog.debug(this.logTag, "### surfaceCreated() prepareVideo ###");
                            }

                            this.prepareVideo();
                        } else {
                            this.movieState.setStatus(8);
                        }
                        break;
                    default:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(this.logTag, "surfaceCreated: no prepare");
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the position first while paused or playing, then clears the holder and releases the
     * player, so prepareVideo does nothing until a new surface arrives.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            try {
                int status = this.movieState.getStatus();
                if ((status == 6 || status == 7) && this.mediaPlayer != null) {
                    this.setBookmark(this.getCurrentPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                switch (this.movieState.getStatus()) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                        this.surfaceHolder = null;
                        this.releaseMediaPlayer();
                        if (AppLog.debugEnabled) {
                            AppLog.debug(this.logTag, "surfaceDestroyed");
                        }
                        break;
                    default:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(this.logTag, "surfaceDestroyed: nop state.");
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seeks to 0 and clears the buffer display, only taking effect in the statuses those calls
     * accept.
     */
    public void resetPlayerState() throws Exception {
        this.seekToProgress(0);
        this.updateBuffering(0);
    }

    public void setLayout(boolean isMulti) {
        this.applyLayoutForOrientation(isMulti);
    }

    /**
     * Scale 1.0 around the center of the fitted video returns the view to its unzoomed size.
     */
    public void resetZoom() {
        this.zoomAt(1.0F, new PointF((float) this.videoDisplayWidth / 2.0F, (float) this.videoDisplayHeight / 2.0F));
    }

    /**
     * Returns false when it closed the detail info, true when nothing was shown.
     */
    public boolean hideDetailInfo() {
        synchronized (this) {
            if (this.drmInfo.isVisible()) {
                this.drmInfo.setVisible(false);
                return false;
            } else {
                return true;
            }
        }
    }

    public void restartAiManager() {
        ZoomController.getInstance().restartAIManager();
    }

    /**
     * Returns false when it closed the help message, restoring full screen and controller state
     * the same way toggleHelpInfo does.
     */
    public boolean hideHelpMessage() {
        synchronized (this) {
            if (this.helpMessageView != null && this.helpMessageView.isVisible()) {
                this.helpMessageView.setVisible(false);
                if (this.playFlag == 0) {
                    if (!this.hasMenuKey) {
                        this.rootView.setSystemUiVisibility(4610);
                    } else {
                        this.rootView.setSystemUiVisibility(4098);
                    }

                    this.showControlsIfAllowed();
                } else {
                    this.movieController.show();
                }

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Like fastForward but steps 2000 ms back every 500 ms until it reaches 0.
     */
    public void fastRewind() {
        if (this.playMode != 5 && this.movieState.getStatus() == 7) {
            this.headsetController.setTrickPlayState(3, true);
            this.setPlaySpeed(2);
            this.stopHideTimer();
            if (this.seekHandler != null) {
                this.seekHandler.setSeekStep(-2000);
                this.seekHandler.setRange(this.mediaPlayer.getCurrentPosition(), this.mediaPlayer.getDuration());
                this.seekHandler.scheduleSeek(0);
            }
        } else if (AppLog.debugEnabled) {
            AppLog.debug(this.logTag, "Stream Playing or Play paused.");
        }
    }

    /**
     * Only resets speed, headset state and progress display; unlike endTrickPlay it neither syncs
     * the position nor changes the status.
     */
    public void stopFastPlay() {
        try {
            if (this.getPlaySpeed() != 0) {
                this.headsetController.setTrickPlayState(3, false);
                this.setPlaySpeed(0);
                this.movieController.resetProgressState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the detail view took the key and scrolled a page down; otherwise returns
     * true after restarting the hide timer if the controller is shown.
     */
    public boolean scrollDetailDown() {
        if (this.drmInfo.isVisible()) {
            this.detailScrollView.pageScroll(View.FOCUS_DOWN);
            return false;
        } else {
            if (this.movieController.isControllerShown()) {
                this.showControllerTemporarily();
            }

            return true;
        }
    }

    /**
     * Events reported to the hosting activity; onError gets type 1 when handleError ended playback
     * with status 1 and type 2 for the other errors.
     */
    public interface MovieCallback {
        void onVideoSizeChanged();

        void onDisplaySizeChanged();

        void onCancelled();

        void onStarted();

        void onError(int type, int error);

        void onStopped();

        void onPaused();

        void onCompleted();
    }

    // Steps the playback position while fast-forwarding or rewinding
    public class SeekHandler extends Handler {
        /**
         * Step in milliseconds per message, 2000 for fast forward and -2000 for rewind;
         * seekPosition starts at the player's position and seekEnd is its length.
         */
        private int seekStep = 2000;
        private int seekPosition = 0;
        private int seekEnd = 0;

        public void setSeekStep(int step) {
            this.seekStep = step;
        }

        public void setRange(int position, int end) {
            this.seekPosition = position;
            this.seekEnd = end;
        }

        /**
         * Replaces any pending step, so only one chain of seeks runs at a time.
         */
        public void scheduleSeek(int delay) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stepping stops once the speed is normal again, the end has been reached, or the
            // player is gone.
            if (MovieView.this.playSpeed != 0 && this.seekPosition != this.seekEnd && MovieView.this.mediaPlayer != null) {
                switch (MovieView.this.movieState.getStatus()) {
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                        this.seekPosition += this.seekStep;
                        if (MovieView.this.movieController != null) {
                            // The new position is clamped to the range 0 to seekEnd; example: 9000
                            // plus 2000 with an end of 10000 becomes 10000.
                            if (this.seekPosition > this.seekEnd) {
                                this.seekPosition = this.seekEnd;
                            } else if (this.seekPosition < 0) {
                                this.seekPosition = 0;
                            }
                        }

                        // A rewind that reaches 0 while playing seeks to 0, sleeps 100 ms, then
                        // pauses and does not schedule another step.
                        if (this.seekPosition == 0) {
                            MovieView.this.movieController.syncSeekBarToTime(0);
                            if (MovieView.this.mediaPlayer.isPlaying()) {
                                ZoomController.getInstance().pauseZoomPlay();
                                ZoomController.getInstance().onSeek(0);
                                MovieView.this.mediaPlayer.seekTo(0);

                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                MovieView.this.mediaPlayer.pause();
                                MovieView.this.disableSoundEffects();
                                return;
                            }
                        }

                        ZoomController.getInstance().onSeek(this.seekPosition);
                        MovieView.this.mediaPlayer.seekTo(this.seekPosition);
                        // Another step is scheduled only while a full step still fits before the
                        // end: from 7000 with step 2000 and end 10000 it continues, from 9000 it
                        // stops.
                        if (this.seekPosition + this.seekStep < this.seekEnd) {
                            MovieView.this.seekHandler.scheduleSeek(500);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the data source off the UI thread, then asks uiHandler to run prepareVideo2.
     */
    private class DataSourceTask extends AsyncTask<Void, Void, Void> {
        public DataSourceTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (AppLog.debugEnabled) {
                    AppLog.debug(MovieView.this.logTag, "doInBackground");
                }

                // The loading dialog is requested first, then the data source is set while holding
                // this view's lock so lifecycle methods cannot change the player meanwhile.
                MovieView.this.uiHandler.sendMessage(MovieView.this.uiHandler.obtainMessage(2));
                synchronized (MovieView.this) {
                    if (MovieView.this.mediaPlayer != null) {
                        MovieView.this.setDataSourceFromUri();
                    }
                }
            } catch (Exception e) {
                AppLog.errorThrowable(MovieView.this.logTag, e, "setDataSource Exception: ");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (AppLog.debugEnabled) {
                AppLog.debug(MovieView.this.logTag, "onPostExecute");
            }

            // Sent whatever the outcome; a failed data source has already queued its error on the
            // same handler, which runs first.
            MovieView.this.uiHandler.sendMessage(MovieView.this.uiHandler.obtainMessage(1));
        }

        @Override
        protected void onPreExecute() {
            if (AppLog.debugEnabled) {
                AppLog.debug(MovieView.this.logTag, "onPreExecute");
            }
        }
    }

    /**
     * Each callback first checks that it comes from the current player, so callbacks from a
     * released or replaced player are ignored.
     */
    class PlayerListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            try {
                if (MovieView.this.mediaPlayer != mp) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    MovieView.this.updateBuffering(percent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            try {
                if (MovieView.this.mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    ZoomController.getInstance().onSeekStop(player.getDuration());
                    ZoomController.getInstance().restartAIManager();
                    MovieView.this.onPlaybackCompleted();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            try {
                // An error after the item has finished, or with the pending bookmark at or past
                // the controller's duration, counts as a stop at the end: status 8 and full
                // progress, with no error report.
                if (MovieView.this.movieState.getStatus() == 9
                        || MovieView.this.pendingPosition >= MovieView.this.movieController.duration
                                && MovieView.this.movieController.duration > 0) {
                    MovieView.this.movieState.setStatus(8);
                    MovieView.this.pendingPosition = 0;
                    if (MovieView.this.controllerPanel != null) {
                        MovieView.this.controllerPanel.setTotalTime(MovieView.this.movieController.duration);
                        MovieView.this.controllerPanel.setPlayTime(MovieView.this.movieController.duration);
                    }

                    return false;
                }

                if (MovieView.this.mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    MovieView.this.onPlayerError(what, extra);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning false makes MediaPlayer go on to call the completion listener.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer player, int what, int extra) {
            try {
                if (MovieView.this.mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else if (what == 1 && (extra == -32 || extra == -33)) {
                    MovieView.this.drmErrorCode = extra;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            // Handling is posted to the UI thread 160 ms later; prepared becomes true before the
            // player check, even for a replaced player.
            MovieView.this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MovieView.this.prepared = true;
                        if (MovieView.this.mediaPlayer == mp) {
                            MovieView.this.onMediaPrepared();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 160L);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            try {
                if (MovieView.this.mediaPlayer != mp) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    MovieView.this.videoWidth = width;
                    MovieView.this.videoHeight = height;
                    int orientation = width > height ? 1 : 0;
                    MovieView.this.videoOrientation = orientation;
                    // The second assignment replaces the orientation with 2 for square video, so
                    // 640 by 640 gives 2.
                    MovieView.this.videoOrientation = width == height ? 2 : orientation;
                    MovieView.this.handleVideoSizeChanged(width, height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
