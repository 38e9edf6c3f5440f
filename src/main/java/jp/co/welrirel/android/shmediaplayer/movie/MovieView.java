package jp.co.welrirel.android.shmediaplayer.movie;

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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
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
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import preference.CutinPreference;
import app.movie.info.AppLog;
import app.movie.info.ConnectionManager;
import app.movie.info.HelpMessageView;
import app.movie.info.MediaQuery;
import app.movie.info.MovieDetailInfo;
import app.movie.info.PlayTimeView;
import app.movie.info.PlayerSettings;
import app.movie.info.PlayerUtil;
import app.movie.info.PlaylistController;
import app.layout.MovieViewLayout;
import app.gartanor.CutinController;
import video.MovieState;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHApplication;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;
import jp.co.welrirel.android.shmediaplayer.util.MediaButtonIntentReceiver;

public class MovieView extends SurfaceView implements SurfaceHolder.Callback, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * playFlag values record what the user last asked for, separately from the player's status.
     * onPlayerPrepared starts playback only when the flag is PLAY_FLAG_PLAY, and the sizing
     * methods keep the controller on screen whenever it is anything else.
     */
    public static final int PLAY_FLAG_PLAY = 0;
    public static final int PLAY_FLAG_PAUSE = 1;
    public static final int PLAY_FLAG_STOP = 2;

    /**
     * playSpeed values. Any value other than PLAY_SPEED_NORMAL means SeekHandler is stepping the
     * position. While that lasts, the public next and previous calls return at once and
     * scheduleHideControls does nothing.
     */
    public static final int PLAY_SPEED_NORMAL = 0;
    public static final int PLAY_SPEED_FARST_FORWARD = 1;
    public static final int PLAY_SPEED_FAST_REWIND = 2;

    /**
     * displayMode values used by changeDisplaySize and applyDisplaySize. NORMAL fits the video,
     * ZOOM_IN stretches it, and ZOOM keeps the pinch or double-tap scale. A value of 2, which no
     * constant names, is also tested: it keeps the controller's hide timer from being set or
     * cancelled.
     */
    public static final int DISPLAY_SIZE_NORMAL = 1;
    public static final int DISPLAY_SIZE_ZOOM_IN = 3;
    public static final int DISPLAY_SIZE_ZOOM = 5;

    /**
     * connectionState values. A Bluetooth profile state of 0 in intentReceiver pauses playback
     * only while this is CONNECTION_BLUETOOTH.
     */
    public static final int CONNECTION_SPEAKER = 1;
    public static final int CONNECTION_BLUETOOTH = 2;

    /**
     * touchMode values: ZOOM while a pinch is active, PAN while onScroll is moving the zoomed
     * picture, and NONE otherwise. Single and double taps are handled only in NONE.
     */
    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_ZOOM = 1;
    private static final int TOUCH_MODE_PAN = 2;

    /**
     * message.what values for messageHandler, both sent by DataSourceTask: the first shows the
     * loading dialog, the second runs prepareVideoSource once the source is set.
     */
    private static final int SHOW_DATA_SOURCE_DIALOG = 2;
    private static final int SET_DATA_SOURCE_FINISH = 1;

    /**
     * Broadcast action that carries this player's own commands. intentReceiver obeys it only when
     * the sender extra names this package.
     */
    private static final String SHMPSERVICECOMMAND
        = "jp.co.welrirel.android.shmediaplayer.musicservicecommand";
    /**
     * Generic music-service command action. intentReceiver acts on it only when the broadcast did
     * not come from this package, so the pause that sendPauseBroadcast aims at other players is
     * not also applied here.
     */
    private static final String MUSICSERVICECOMMAND
        = "com.android.music.musicservicecommand";
    private static final String STOP = "stop";
    private static final String PAUSE = "pause";
    private static final String PREV = "previous";
    private static final String NEXT = "next";
    private static final String TOGGLE_PAUSE = "togglepause";
    /**
     * Action that makes intentReceiver ask the activity to finish, through
     * callback.onFinishRequest.
     */
    private static final String ACTIVITY_KILL_REQUEST
        = "jp.co.welrirel.android.shmediaplayer.movieaudioactivitykillrequest";
    private static final String SHMPSERVICECONNECTED
        = "jp.co.welrirel.android.shmediaplayer.bt.serviceconnected";

    /**
     * Static, so the data and type of the last intent stay readable from other classes after
     * onActivityCreate or setNewIntent stores them.
     */
    public static Uri dataUri;
    public static String dataType;
    /**
     * Main-thread handler created at the very end of onActivityCreate. DataSourceTask,
     * setDataSource and onPrepared all post to it, and it drops every message once destroyed is
     * set.
     */
    private Handler messageHandler;
    private ProgressDialog progressDialog;
    private MediaSession mediaSession;
    /**
     * Bounds from the previous layout pass of movieLayout. The layout-change listener compares
     * against them to spot a resize that kept the same origin.
     */
    private RectF lastLayoutRect;
    private String tag = "MovieView";
    /**
     * 0 when the video is taller than it is wide, 1 when wider, 2 when square, and -1 until the
     * first size report arrives.
     */
    public int videoOrientation = -1;
    /**
     * Video size exactly as the player last reported it. It is reused when the layout resizes or
     * the side insets change.
     */
    private int rawVideoWidth = 0;
    private int rawVideoHeight = 0;
    /**
     * Within this many milliseconds of playback, a previous request on a prepared player does
     * nothing.
     */
    private int seekThresholdMs = 1000;
    private MovieState movieState = null;
    private MovieDetailInfo detailInfo = null;
    public PlaylistController mediaSource = null;
    private ConnectionManager connectionManager = null;
    private AudioManager audioManager = null;
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    private MovieController movieController = null;
    private PlayerListener playerListener = null;
    private MovieViewLayout videoDisplay = null;
    private SeekHandler seekHandler = null;
    /**
     * Source mode from the intent extra INT_PLAYMODE. Modes 3 and 4 are folded into 1 on arrival.
     * Modes 5 and 7 give setDataSource a file path instead of a content URI.
     */
    private int playMode = 1;
    private int displayMode = DISPLAY_SIZE_NORMAL;
    /**
     * Filled from PlayerSettings.getSoundEffect() during onActivityCreate, and again by
     * onActivityRestart when the status is 4.
     */
    private int savedOrientation = 0;
    private int playFlag = PLAY_FLAG_PLAY;
    private LinearLayout movieLayout = null;
    /**
     * Daemon timer that hides the controller after three seconds. scheduleDisplayRefresh replaces
     * it and cancelDisplayTimer clears it.
     */
    Timer timer = null;
    private int playSpeed = PLAY_SPEED_NORMAL;
    private ScrollView detailScrollView = null;
    private LinearLayout helpMessageLayout = null;
    private HelpMessageView helpInfo = null;
    /**
     * Public so other classes can read the current audio route. It is refreshed from
     * connectionManager on start and on service-connected broadcasts.
     */
    public int connectionState = CONNECTION_SPEAKER;
    private PlayTimeView timeDisplay = null;
    /**
     * When set, onActivityPause takes the branch that never releases the player, and clears the
     * flag.
     */
    private boolean stopPending = false;
    /**
     * Bookmark kept in memory for play modes other than 1, 3 and 4; those three modes store it in
     * detailInfo instead.
     */
    private int pendingBookmark = 0;
    /**
     * Info extra -32 or -33 recorded by PlayerListener.onInfo. Any non-zero value makes
     * onPlayerPrepared skip the start. prepareVideo sets it back to 0.
     */
    private int prepareError = 0;
    private PlaybackCallback callback = null;
    /**
     * Current size of the video layout. While zoomed it holds the scaled content size, so
     * comparing it with displayWidth and displayHeight tells whether there is room to pan.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Video size at scale 1, as fitted by the layout. Zoomed sizes are these values multiplied by
     * scale.
     */
    private int scaledVideoWidth = 0;
    private int scaledVideoHeight = 0;
    private BroadcastReceiver mediaEjectReceiver = null;
    GestureDetector gestureDetector = null;
    /**
     * Last error passed to handleError. Error 5 sticks over later errors, the value is written to
     * the saved state, and a non-zero value blocks next and previous in play mode 1.
     */
    private int errorCode = 0;
    /**
     * STRAT_TIME extra of the last accepted intent. setNewIntent treats an intent carrying the
     * same value as a repeat.
     */
    private String startTime = null;
    /**
     * Set while a fastforward_shmp or rewind_shmp command is running, so a repeat of either is
     * ignored until trickend_shmp arrives.
     */
    private boolean trickPlaying = false;
    /**
     * Duration recorded when the player was prepared. 0 means unknown and lets
     * updateDurationIfUnknown ask the player again.
     */
    private int mediaDuration = 0;
    Context context = null;
    /**
     * Toggle read by updateDisplayAfterLayout. True means the next tap hides the controller; false
     * means the tap only sets it, so the tap after that hides.
     */
    private boolean needsRedraw = false;
    /**
     * Screen mode last passed to setScreenMode. Configuration changes and multi-window changes
     * apply it again.
     */
    private int screenMode3D = 0;
    /**
     * IS_LOOP_PLAY extra. When true, the completion callback restarts playback instead of ending
     * it.
     */
    private boolean loopPlay = false;
    /**
     * Set by the public next and previous entry points. The track-change code consumes it to jump
     * 15 seconds within the current track in the cases handled that way.
     */
    private boolean rewindPending = false;
    /**
     * Public flag read by onActivityResume. When true, the view is added back to movieLayout and
     * an AudioManager is fetched if there is none.
     */
    public boolean surfaceDetached = false;
    /**
     * True from onActivityPause until resume or restart. A window focus gain that arrives while it
     * is set is ignored.
     */
    public boolean paused = false;
    /**
     * Usable display size and the size used while the navigation bar is hidden. Both the
     * constructor and refreshViewSize set the two pairs to the same values.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int fullWidth = 0;
    private int fullHeight = 0;
    /**
     * Cached result of checkDrmContent for the path held in lastDataUri.
     */
    private boolean drmAllowed = false;
    private String lastDataUri = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    /**
     * Read from the saved state. saveState always writes true here, so a recreated activity comes
     * back paused instead of playing.
     */
    private boolean zombieActivity = false;
    /**
     * Set by a long press of back. onActivityPause then leaves the view inside movieLayout.
     */
    private boolean endWithBackKey = false;
    private View rootView = null;
    /**
     * Whether the device has a hardware menu key. Without one, the navigation bar may be hidden
     * and the full size is used for the video.
     */
    private boolean hasMenuKey = true;
    private ScaleGestureDetector scaleDetector = null;
    private int touchMode = TOUCH_MODE_NONE;
    /**
     * Raw screen point of the previous scroll event. null makes the next scroll start a new pan.
     */
    private Point scrollOrigin = null;
    /**
     * Content rectangle of the zoomed video, with its origin at 0,0 and sized by the current
     * scale.
     */
    private RectF contentRect = new RectF();
    /**
     * Current zoom factor. The gesture paths keep it between 1 (getDefaultScale) and 4
     * (getMaxScale).
     */
    private float scale = 1.0F;
    /**
     * Focus point of the last pinch or double tap. applyScale zooms around it when it is set.
     */
    private Point scalePivot = null;
    /**
     * Set by the gesture handlers so touchListener applies the new scale and offset once, after
     * both detectors have seen the event.
     */
    private boolean needsOffsetUpdate = false;
    /**
     * Set when a loss of audio focus pauses playback. While it is set, onPlayerPrepared leaves the
     * system UI alone and resumePlayback pauses instead of starting.
     */
    private boolean resumeOnFocus = false;
    /**
     * Player volume used for ducking. volumeHandler moves it between 0.2 and 1.0.
     */
    private float volume = 1.0F;
    /**
     * Navigation and status bar heights taken from platform dimension resources. refreshViewSize
     * adds them back to the configuration size.
     */
    private int navigationBarHeight = 0;
    private int statusBarHeight = 0;
    private DataSourceTask dataSourceTask = null;
    /**
     * True only after onPrepared has run for the current player. releaseMediaPlayer clears it.
     */
    private boolean prepared = false;
    /**
     * Set first in onActivityDestroy. messageHandler, the onPrepared runnable, surfaceCreated and
     * onError all skip their work once it is true.
     */
    private boolean destroyed = false;
    /**
     * True after openAudioEffectPanel has started the panel. The next onActivityPause then keeps
     * the player alive once instead of releasing it.
     */
    private boolean effectPanelOpen = false;

    /**
     * While an action bar menu is open, the hide timer is stopped so the controller stays on
     * screen. Closing the menu starts the timer again.
     */
    private ActionBar.OnMenuVisibilityListener mMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            try {
                if (movieController != null) {
                    if (isVisible) {
                        stopTimerIfNeeded();
                    } else {
                        scheduleHideControls();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Visible area of the zoomed video; offsets are clamped to the movable range.
    private RectF displayRect = new RectF() {
        @Override
        public void offset(float dx, float dy) {
            // Scaled content size at the current scale; for example, a fitted width of 1080 at
            // scale 2 gives 2160.
            int width = Math.round(scaledVideoWidth * scale);
            int height = Math.round(scaledVideoHeight * scale);
            // Normally the new absolute origin is clamped into the movable range. With a display
            // 1080 wide and content 2160 wide, x ends up between -1080 and 0.
            Point point = calculateMovingRange(new Point((int) (left + dx), (int) (top + dy)),
                    new RectF(0.0F, 0.0F, width, height), displayWidth, displayHeight);
            // During a pinch on content at least as wide as the screen, the delta itself is
            // clamped instead, and the result is then added to the current origin.
            if (touchMode == TOUCH_MODE_ZOOM && width >= screenWidth) {
                point = calculateMovingRange(new Point((int) dx, (int) dy), new RectF(0.0F, 0.0F, width, height),
                        displayWidth, displayHeight);
                point.x = (int) (left + point.x);
                point.y = (int) (top + point.y);
            }
            // The visible rectangle always keeps the display size; only its origin moves.
            super.set(point.x, point.y, point.x + displayWidth, point.y + displayHeight);
        }
    };

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "onAudioFocusChange Start focusChange[" + focusChange + "]");
            }
            switch (focusChange) {
                // Duck: any pending volume raise is cancelled and the volume starts going down
                // step by step.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    volumeHandler.removeMessages(1);
                    volumeHandler.sendEmptyMessage(0);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "onAudioFocusChange focusChange[AUDIOFOCUS_LOSS or TRANSIENT or CAN_DUCK] ");
                    }
                    if (mediaPlayer == null) {
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "onAudioFocusChange mMediaPlayer[null]");
                        }
                        return;
                    }
                    // The pause goes through this player's own command broadcast with
                    // pause_extra_shmp set to false, so pausePlayback keeps playFlag at play.
                    // resumeOnFocus records that the pause came from a loss of focus.
                    if (mediaPlayer.isPlaying()) {
                        Intent intent = new Intent(SHMPSERVICECOMMAND);
                        intent.putExtra("command", "pause_shmp");
                        intent.putExtra("pause_extra_shmp", false);
                        intent.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME",
                                "jp.co.welrirel.android.shmediaplayer");
                        context.sendBroadcast(intent);
                        resumeOnFocus = true;
                    }
                    break;
                // Gain: any pending lowering is cancelled and the volume rises back. In
                // multi-window mode, a player that is not playing is also started.
                case AudioManager.AUDIOFOCUS_GAIN:
                    volumeHandler.removeMessages(0);
                    volumeHandler.sendEmptyMessage(1);
                    if (SHMediaMoviePlayerActivity.inMultiWindowMode && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        try {
                            startPlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "onAudioFocusChange focusChange [default controll] ");
                    }
                    break;
            }
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "onAudioFocusChange End");
            }
        }
    };

    // what 0 lowers the volume step by step, what 1 raises it back.
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                // Each step for what 0 lowers the volume by 0.05 every 10 ms. Starting from 1.0,
                // it reaches the 0.2 floor after about 16 steps, roughly 160 ms.
                volume -= 0.05F;
                if (volume > 0.2F) {
                    volumeHandler.sendEmptyMessageDelayed(0, 10L);
                } else {
                    volume = 0.2F;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(volume, volume);
                    return;
                }
            } else if (what == 1) {
                // Each step for what 1 raises the volume by 0.01 every 10 ms, so going from 0.2
                // back to 1.0 takes about 80 steps, roughly 800 ms.
                volume += 0.01F;
                if (volume < 1.0F) {
                    volumeHandler.sendEmptyMessageDelayed(1, 10L);
                } else {
                    volume = 1.0F;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(volume, volume);
                    return;
                }
            } else {
                return;
            }
            // Reached only when there is no player. The lowering chain is cut here, while a
            // raising chain that is already queued carries on.
            volumeHandler.removeMessages(0);
        }
    };

    /**
     * One receiver serves every registered action and dispatches on the action string. Exceptions
     * thrown by the handlers are caught and printed.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            try {
                String action = intent == null ? null : intent.getAction();
                if (action == null) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "mIntentReceiver.onReceive() intent or intent.action is Null");
                    }
                    return;
                }
                if (action.equals(ACTIVITY_KILL_REQUEST)) {
                    callback.onFinishRequest();
                } else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                        || action.equals("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")) {
                    // newState and prevState are the profile state extras. playingState reads the
                    // same STATE extra as newState, only with 2 as its default instead of 0.
                    int newState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    int prevState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                    int playingState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 2);
                    connectionManager.updateA2dpState();
                    // State 0 while routed to Bluetooth: playback pauses unless the status is 3 or
                    // 4, in which case only the wish to pause is recorded. The route then falls
                    // back to the speaker and any trick play ends.
                    if (newState == 0) {
                        if (connectionState == CONNECTION_BLUETOOTH) {
                            if (movieState.getStatus() != 3 && movieState.getStatus() != 4) {
                                pausePlayback(true);
                            } else {
                                setPlayFlag(PLAY_FLAG_PAUSE);
                            }
                            connectionState = CONNECTION_SPEAKER;
                            if (connectionManager != null) {
                                connectionManager.setTrickPlayState(3, false);
                            }
                            if (playSpeed != PLAY_SPEED_NORMAL) {
                                playSpeed = PLAY_SPEED_NORMAL;
                            }
                        }
                    } else if (newState == 10 && prevState == 11 || playingState == 2) {
                        connectionState = CONNECTION_BLUETOOTH;
                    }
                } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                    // Media buttons from other apps are handled unless the status is 4.
                    // abortBroadcast then keeps lower-priority receivers of an ordered broadcast
                    // from getting it; this filter is registered at priority 500.
                    KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent == null) {
                        return;
                    }
                    if (!"jp.co.welrirel.android.shmediaplayer".equals(
                            intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"))
                            && movieState.getStatus() != 4) {
                        handleKeyEvent(keyEvent);
                        abortBroadcast();
                    }
                } else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                    pausePlayback(true);
                } else if (action.equals(SHMPSERVICECOMMAND)) {
                    // Own commands are accepted only with this package in the sender extra. A
                    // rewind or fast-forward command starts trick play once, and trickend_shmp
                    // ends it.
                    String command = intent.getStringExtra("command");
                    if (command == null || !"jp.co.welrirel.android.shmediaplayer".equals(
                            intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"))) {
                        return;
                    }
                    if (command.equals("next_shmp")) {
                        playNext();
                    } else if (command.equals("previous_shmp")) {
                        playPreviousTrackPublic();
                    } else if (command.equals("togglepause_shmp")) {
                        togglePlayPause();
                    } else if (command.equals("pause_shmp")) {
                        // The extra defaults to true. The audio focus loss path sends false so
                        // that playFlag stays at play.
                        pausePlayback(intent.getBooleanExtra("pause_extra_shmp", true));
                    } else if (command.equals("play_shmp")) {
                        playFromCurrentState();
                    } else if (command.equals("stop_shmp")) {
                        // Stop first moves the player and the progress bar back to 0, then
                        // releases the player through stopPlayback.
                        seekTo(0);
                        movieController.setProgress(0);
                        stopPlayback();
                    } else if (command.equals("rewind_shmp")) {
                        if (trickPlaying) {
                            return;
                        }
                        fastRewind();
                        trickPlaying = true;
                    } else if (command.equals("fastforward_shmp")) {
                        if (trickPlaying) {
                            return;
                        }
                        fastForward();
                        trickPlaying = true;
                    } else if (command.equals("trickend_shmp") && trickPlaying) {
                        resumeFromSpeed();
                        trickPlaying = false;
                    }
                } else if (action.equals(MUSICSERVICECOMMAND)) {
                    // Commands sent by this package are dropped here; these are the pauses that
                    // sendPauseBroadcast sends to other players.
                    String command = intent.getStringExtra("command");
                    if (command == null || "jp.co.welrirel.android.shmediaplayer".equals(
                            intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"))) {
                        return;
                    }
                    if (command.equals(NEXT)) {
                        playNext();
                    } else if (command.equals(PREV)) {
                        playPreviousTrackPublic();
                    } else if (command.equals(TOGGLE_PAUSE)) {
                        togglePlayPause();
                    } else if (command.equals(PAUSE)) {
                        pausePlayback(true);
                    } else if (command.equals(STOP)) {
                        stopPlayback();
                    }
                } else if (action.equals(SHMPSERVICECONNECTED)) {
                    try {
                        if (connectionManager != null) {
                            connectionState = connectionManager.getConnectionState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Bare actions registered on the exported filter (next, previous, togglepause,
                    // pause and stop) map to the same operations as the commands above.
                    String command = action;
                    if (command.equals(NEXT)) {
                        playNext();
                    } else if (command.equals(PREV)) {
                        playPreviousTrackPublic();
                    } else if (command.equals(TOGGLE_PAUSE)) {
                        togglePlayPause();
                    } else if (command.equals(PAUSE)) {
                        pausePlayback(true);
                    } else if (command.equals(STOP)) {
                        stopPlayback();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Deferred display refresh posted by setDisplaySize while preparing or in status 11. It uses
     * the last fitted size.
     */
    private Handler displaySizeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                updateDisplaySize(scaledVideoWidth, scaledVideoHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Touch listener set on both this view and movieLayout. It logs, feeds both gesture detectors,
     * then applies any scale or offset they requested, and always consumes the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "onTouch() ACTION_DOWN");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "onTouch() ACTION_UP");
                        }
                        // Lifting the finger ends a pan and forgets its origin, so the next drag
                        // starts fresh.
                        if (touchMode == TOUCH_MODE_PAN) {
                            touchMode = TOUCH_MODE_NONE;
                            scrollOrigin = null;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (AppLog.debugEnabled) {
                            int pointerCount = event.getPointerCount();
                            AppLog.debug(tag, "onTouch Touch Move, count=" + pointerCount + ", id="
                                    + ((action & 0xff00) >> 8) + ", getRawX:" + event.getRawX() + ", getRawY:"
                                    + event.getRawY());
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "onTouch() ACTION_POINTER_DOWN");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "onTouch() ACTION_POINTER_UP");
                        }
                        break;
                    default:
                        break;
                }
                // The gesture detector runs first and the scale detector second. Whatever scale or
                // offset change either one flags is applied once below.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                if (needsOffsetUpdate) {
                    applyScale(contentRect, displayRect, scale, scalePivot);
                    needsOffsetUpdate = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Sizes start from the current window bounds; refreshViewSize and changeDisplaySize replace
     * them later with layout-derived values.
     */
    public MovieView(Context contextArg) {
        super(contextArg);
        context = contextArg;
        // A preference can ask for playback to start paused, which makes onPlayerPrepared leave
        // the player stopped.
        if (CutinPreference.shouldStartPaused((Activity) context)) {
            playFlag = PLAY_FLAG_PAUSE;
        }
        scaleDetector = new ScaleGestureDetector(context, this);
        // Quick scale is turned off so that a double tap reaches onDoubleTap as the zoom toggle
        // instead of starting a drag-to-zoom.
        scaleDetector.setQuickScaleEnabled(false);
        Rect bounds = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getCurrentWindowMetrics().getBounds();
        screenWidth = bounds.width();
        screenHeight = bounds.height();
        try {
            displayWidth = bounds.width();
            displayHeight = bounds.height();
            fullWidth = bounds.width();
            fullHeight = bounds.height();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The visible and content rectangles start equal to the whole window, which is scale 1
        // with no offset.
        displayRect.set(0.0F, 0.0F, displayWidth, displayHeight);
        contentRect.set(0.0F, 0.0F, displayWidth, displayHeight);
        hasMenuKey = getHasMenuKey();
        ActionBar bar = ((Activity) context).getActionBar();
        if (bar != null) {
            bar.addOnMenuVisibilityListener(mMenuVisibilityListener);
        }
        initMediaSession();
    }

    /**
     * Calls CutinController.cancelPending() after a pause, unless CutinPreference mode is 0.
     */
    private void releaseSoundEffect() {
        if (CutinPreference.getMode() == 0) {
            return;
        }
        CutinController.getInstance().cancelPending();
    }

    /**
     * Only onMediaButtonEvent does any work. It converts the button intent into a command intent
     * and broadcasts it when the conversion returns one. Every other callback keeps the default
     * behaviour.
     */
    private void initMediaSession() {
        mediaSession = new MediaSession(context, "jp.co.welrirel.android.shmediaplayer");
        mediaSession.setCallback(new MediaSession.Callback() {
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
            public boolean onMediaButtonEvent(Intent intent) {
                Intent commandIntent = MediaButtonIntentReceiver.toCommandIntent(intent);
                if (commandIntent != null) {
                    context.sendBroadcast(commandIntent);
                }
                // super still receives the event after the broadcast, so the session's default
                // dispatch also runs.
                return super.onMediaButtonEvent(intent);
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
     * Refits the video to the layout. The full size is chosen only when there is no menu key and
     * the navigation bar is hidden. If both sizes are 0, there is no video size yet and the call
     * is ignored.
     */
    private void updateDisplaySize(int videoWidth, int videoHeight) {
        if (videoWidth == 0 && videoHeight == 0) {
            return;
        }
        if (mediaPlayer != null) {
            int width;
            int height;
            if (!hasMenuKey && (rootView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                width = fullWidth;
                height = fullHeight;
            } else {
                width = displayWidth;
                height = displayHeight;
            }
            changeDisplaySize(width, height, videoWidth, videoHeight);
        }
    }

    /**
     * Starts loading the current source. Without a surface nothing happens. An existing player is
     * reused rather than recreated. The data source is set on a pool thread by DataSourceTask,
     * which then hands control back through messageHandler.
     */
    private void prepareVideo() throws Exception {
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "prepareVideo() Called");
        }
        // Duration, buffer bar and progress are cleared before the new source loads, so stale
        // values from the previous item do not show.
        mediaDuration = 0;
        updateBufferingPercent(0);
        resetPlayback();
        prepareError = 0;
        if (surfaceHolder != null) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                setPlayerListeners();
                // Listeners and the display are attached only to a newly created player; a reused
                // player keeps the ones it already has.
                mediaPlayer.setDisplay(surfaceHolder);
            } else if (AppLog.debugEnabled) {
                AppLog.debug(tag, "prepareVideo: mMediaPlayer is not null");
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "setDataSource create new task");
            }
            dataSourceTask = new DataSourceTask();
            dataSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "prepareVideo() End");
        }
    }

    /**
     * Applies displayMode to the given area and video size, using the area's dimension wherever a
     * video dimension is 0. NORMAL fits and ZOOM_IN stretches; both reset the zoom and record the
     * fitted size. ZOOM applies the current scale again. Any other mode only records the area. The
     * controller is hidden only when playback is meant to run and the video size is known.
     */
    private void changeDisplaySize(int width, int height, int videoWidth, int videoHeight) {
        if (mediaPlayer != null) {
            if (videoWidth == 0) {
                videoWidth = width;
            }
            if (videoHeight == 0) {
                videoHeight = height;
            }
            if (displayMode == DISPLAY_SIZE_NORMAL) {
                // The callback hears about the change before the layout moves.
                callback.onDisplaySizeChanging();
                Size layoutSize = getLayoutSize(width, height);
                boolean isResized = videoDisplay.fitToScreen(layoutSize.getWidth(), layoutSize.getHeight(),
                        videoWidth, videoHeight);
                resetDisplayScale();
                screenWidth = videoDisplay.getWidth();
                screenHeight = videoDisplay.getHeight();
                scaledVideoWidth = screenWidth;
                scaledVideoHeight = screenHeight;
                if (isResized) {
                    setMeasuredDimension(videoDisplay.getWidth(), videoDisplay.getHeight());
                }
                // When playback is not meant to run, the controller stays up with no hide timer.
                if (playFlag != PLAY_FLAG_PLAY) {
                    movieController.show();
                    stopTimerIfNeeded();
                    needsRedraw = true;
                    return;
                }
                // In multi-window mode the NORMAL branch returns without hiding the controller.
                if (mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0
                        || SHMediaMoviePlayerActivity.inMultiWindowMode) {
                    return;
                }
            } else if (displayMode == DISPLAY_SIZE_ZOOM_IN) {
                callback.onDisplaySizeChanging();
                Size layoutSize = getLayoutSize(width, height);
                boolean isResized = videoDisplay.stretchToScreen(layoutSize.getWidth(), layoutSize.getHeight(),
                        videoWidth, videoHeight);
                resetDisplayScale();
                screenWidth = videoDisplay.getWidth();
                screenHeight = videoDisplay.getHeight();
                scaledVideoWidth = screenWidth;
                scaledVideoHeight = screenHeight;
                if (isResized) {
                    setMeasuredDimension(videoDisplay.getWidth(), videoDisplay.getHeight());
                }
                if (playFlag != PLAY_FLAG_PLAY) {
                    movieController.show();
                    stopTimerIfNeeded();
                    needsRedraw = true;
                    return;
                }
                if (mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0) {
                    return;
                }
            } else if (displayMode == DISPLAY_SIZE_ZOOM) {
                callback.onDisplaySizeChanging();
                applyScale(contentRect, displayRect, scale, scalePivot);
                return;
            } else {
                screenWidth = width;
                screenHeight = height;
                return;
            }
            movieController.hide();
        } else if (AppLog.debugEnabled) {
            AppLog.debug(tag, "changeDisplaySize: mMediaPlayer is null");
        }
    }

    /**
     * Second half of loading, run on the main thread after DataSourceTask. It starts prepareAsync,
     * sets status 5 and requests audio focus. The finally block dismisses the loading dialog in
     * every case.
     */
    private void prepareVideoSource() throws Exception {
        try {
            String path = mediaSource.getFilePath();
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "prepareVideo2 datauri: " + path);
            }
            // Only the DRM branch resets errorCode to 0. In both branches, an
            // IllegalStateException from prepareAsync becomes error 9.
            if (checkDrmContent(path)) {
                try {
                    mediaPlayer.prepareAsync();
                    callback.onPlaybackActive();
                    movieState.setStatus(5);
                    errorCode = 0;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    handleError(9);
                }
            } else {
                resetDrmMetadata();
                try {
                    mediaPlayer.prepareAsync();
                    callback.onPlaybackActive();
                    if (playFlag != PLAY_FLAG_PLAY) {
                        movieController.setPausedIcon();
                    }
                    movieState.setStatus(5);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    handleError(9);
                }
            }
            // Audio focus is requested only when no error is recorded; for example, not after the
            // error 9 above.
            if (errorCode == 0) {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } finally {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Chooses the same area as updateDisplaySize but without requiring a player, so the display
     * mode can change while stopped or in an error state.
     */
    private void applyFullScreenSize(int videoWidth, int videoHeight) {
        if (videoWidth == 0 && videoHeight == 0) {
            return;
        }
        int width;
        int height;
        if (!hasMenuKey && (rootView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            width = fullWidth;
            height = fullHeight;
        } else {
            width = displayWidth;
            height = displayHeight;
        }
        applyDisplaySize(width, height, videoWidth, videoHeight);
    }

    private void playPreviousTrack() throws Exception {
        // Previous does nothing within the first 1000 ms of playback. A player that is stopped or
        // still preparing has no position yet, so its state's own step below is taken.
        if (prepared && getCurrentPosition() <= seekThresholdMs) {
            return;
        }
        // The controller is marked for hiding and its timer restarted before anything else
        // happens.
        needsRedraw = true;
        scheduleHideControls();
        int progress = 0;
        // Status 5, 12 and 13: switch to the previous track, release the player and prepare the
        // new one from scratch. If there is no previous track, nothing changes.
        switch (movieState.getStatus()) {
            case 5:
            case 12:
            case 13:
                resetBookmark();
                if (!mediaSource.moveToPrevious()) {
                    return;
                }
                // The player is reset before detailInfo reloads, then fully released, so
                // prepareVideo below builds a new player.
                mediaPlayer.reset();
                detailInfo.reset();
                detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                movieController.stopProgressUpdate();
                resetBookmark();
                releaseMediaPlayer();
                break;
            case 6:
            case 7:
            // Status 6, 7 and 9: in every mode except 5, playback pauses first.
            case 9: {
                if (playMode != 5) {
                    pauseIfPlaying();
                }
                int position = mediaPlayer.getCurrentPosition();
                // More than 2 seconds in, the position stays in this track. Example with
                // rewindPending set: at 20000 ms the target is 5000; at 10000 ms it stays 0, the
                // start.
                if (position > 2000) {
                    // A rewind request goes back 15 seconds instead of to the start.
                    if (rewindPending) {
                        rewindPending = false;
                        if (position > 15000) {
                            progress = position - 15000;
                        }
                        if (movieState.getStatus() == 9) {
                            movieState.setStatus(6);
                        }
                    }
                    seekToProgress(progress);
                    // After the seek, playback restarts only if the status is still 7.
                    if (movieState.getStatus() != 7) {
                        return;
                    }
                } else {
                    // Within the first 2 seconds: go to the previous track if there is one;
                    // otherwise restart a completed DRM track; otherwise seek to 0.
                    if (rewindPending) {
                        rewindPending = false;
                    }
                    if (mediaSource.moveToPrevious()) {
                        detailInfo.reset();
                        detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                        movieController.stopProgressUpdate();
                        resetBookmark();
                        break;
                    }
                    // A completed DRM track is reloaded from scratch in status 8 instead of being
                    // seeked.
                    if (movieState.getStatus() == 9 && checkDrmContent(mediaSource.getFilePath())) {
                        movieState.setStatus(8);
                        movieController.stopProgressUpdate();
                        releaseMediaPlayer();
                        break;
                    }
                    seekToProgress(0);
                    if (movieState.getStatus() != 7) {
                        return;
                    }
                }
                startPlayback();
                return;
            }
            // Status 8: move back a track when possible, then prepare the new track paused.
            case 8:
                resetBookmark();
                if (mediaSource.moveToPrevious()) {
                    detailInfo.reset();
                    detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                    resetBookmark();
                }
                setPlayFlag(PLAY_FLAG_PAUSE);
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "prev: nop state.");
                }
                return;
        }
        prepareVideo();
    }

    /**
     * Same as changeDisplaySize except that it accepts a null player: the sizing always runs, and
     * only the steps that read the player check for null.
     */
    private void applyDisplaySize(int width, int height, int videoWidth, int videoHeight) {
        if (videoWidth == 0) {
            videoWidth = width;
        }
        if (videoHeight == 0) {
            videoHeight = height;
        }
        if (displayMode == DISPLAY_SIZE_NORMAL) {
            callback.onDisplaySizeChanging();
            Size layoutSize = getLayoutSize(width, height);
            boolean isResized = videoDisplay.fitToScreen(layoutSize.getWidth(), layoutSize.getHeight(),
                    videoWidth, videoHeight);
            resetDisplayScale();
            screenWidth = videoDisplay.getWidth();
            screenHeight = videoDisplay.getHeight();
            scaledVideoWidth = screenWidth;
            scaledVideoHeight = screenHeight;
            if (isResized) {
                setMeasuredDimension(videoDisplay.getWidth(), videoDisplay.getHeight());
            }
            if (playFlag != PLAY_FLAG_PLAY) {
                movieController.show();
                stopTimerIfNeeded();
                needsRedraw = true;
                return;
            }
            if (mediaPlayer == null || mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0) {
                return;
            }
        } else if (displayMode == DISPLAY_SIZE_ZOOM_IN) {
            callback.onDisplaySizeChanging();
            Size layoutSize = getLayoutSize(width, height);
            boolean isResized = videoDisplay.stretchToScreen(layoutSize.getWidth(), layoutSize.getHeight(),
                    videoWidth, videoHeight);
            resetDisplayScale();
            screenWidth = videoDisplay.getWidth();
            screenHeight = videoDisplay.getHeight();
            scaledVideoWidth = screenWidth;
            scaledVideoHeight = screenHeight;
            if (isResized) {
                setMeasuredDimension(videoDisplay.getWidth(), videoDisplay.getHeight());
            }
            if (playFlag != PLAY_FLAG_PLAY) {
                movieController.show();
                stopTimerIfNeeded();
                needsRedraw = true;
                return;
            }
            if (mediaPlayer == null || mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0) {
                return;
            }
        } else if (displayMode == DISPLAY_SIZE_ZOOM) {
            callback.onDisplaySizeChanging();
            applyScale(contentRect, displayRect, scale, scalePivot);
            return;
        } else {
            screenWidth = width;
            screenHeight = height;
            return;
        }
        movieController.hide();
    }

    /**
     * Registers the eject receiver only once; a second call leaves the existing registration in
     * place. Only ACTION_MEDIA_EJECT is acted on, even though MOUNTED is also in the filter.
     */
    private void registerMediaEjectReceiver() {
        try {
            if (mediaEjectReceiver == null) {
                mediaEjectReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        String action = intent.getAction();
                        Uri data = intent.getData();
                        String dataString = data == null ? null : data.toString();
                        if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                            try {
                                PlaylistController source = mediaSource;
                                if (source == null) {
                                    return;
                                }
                                // If getFilePath throws, path stays null, which counts as a match
                                // and reports the eject.
                                String path = null;
                                try {
                                    String dataPath = source.getFilePath();
                                    if (dataPath != null) {
                                        path = dataPath;
                                    }
                                } catch (Exception e) {
                                }
                                String fileUri = "file://" + path;
                                // Only an eject of the storage holding the current content is an error.
                                if (path != null && dataString != null && fileUri.indexOf(dataString) == -1) {
                                    return;
                                }
                                handleError(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                intentFilter.addDataScheme("file");
                context.registerReceiver(mediaEjectReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the application-wide settings helper; onActivityDestroy calls this.
     */
    private void releaseApplicationState() {
        SHApplication.getInstance().resetContextHelper();
    }

    /**
     * Frees the player and everything tied to it: audio focus, the bass and virtualizer effects,
     * and the effect session. The session must be closed before reset and release because closing
     * it reads the player's audio session id. A call with no player only clears prepared and the
     * buffer bar.
     */
    private void releaseMediaPlayer() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        } else if (AppLog.debugEnabled) {
            AppLog.debug(tag, "releaseMediaPlayer: AudioManager is Null");
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (mediaPlayer != null) {
            closeAudioEffectSession();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        updateBufferingPercent(0);
    }

    /**
     * Runs the tap toggle only while the controller is shown.
     */
    private void refreshDisplayIfNeeded() {
        try {
            if (movieController.isControllerShown()) {
                updateDisplayAfterLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to scale 1: the content rectangle becomes the display size, and the layout drops its
     * zoom before the offsets are recomputed.
     */
    private void resetDisplayScale() {
        scale = getDefaultScale();
        RectF rect = new RectF(0.0F, 0.0F, displayWidth, displayHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.mapRect(rect);
        contentRect = rect;
        videoDisplay.resetZoom();
        updateDisplayOffset();
    }

    private void releaseMediaSession() {
        mediaSession.release();
        mediaSession = null;
    }

    /**
     * Play modes 1, 3 and 4 keep the position in detailInfo; other modes keep it in
     * pendingBookmark. getBookmark reads from the same place.
     */
    private void setBookmark(int position) {
        if (playMode != 1 && playMode != 4 && playMode != 3) {
            pendingBookmark = position;
        } else {
            detailInfo.setPosition(position);
        }
    }

    private void setBookmarkToDuration() {
        setBookmark(mediaPlayer.getDuration());
    }

    /**
     * Seeks only in status 6, 7, 9, 10 or 11. The time label updates even without a player; any
     * other status only logs a warning.
     */
    private void seekTo(int position) throws Exception {
        switch (movieState.getStatus()) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(position);
                }
                setPlayTimeText(position);
                if (timeDisplay != null) {
                    timeDisplay.setTotalTime(mediaDuration);
                }
                break;
            default:
                AppLog.warn(tag, "seekTo: nop state.");
                break;
        }
    }

    /**
     * seekTo plus moving the progress bar, allowed in the same statuses.
     */
    private void seekToProgress(int position) throws Exception {
        switch (movieState.getStatus()) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                seekTo(position);
                movieController.setProgress(position);
                break;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "seekToProgress: nop state.");
                }
                break;
        }
    }

    /**
     * Shows playback as finished, with progress and time at the player's full duration. Both the
     * player and timeDisplay must exist.
     */
    private void updateProgressToDuration() throws Exception {
        int duration = mediaPlayer.getDuration();
        movieController.setProgress(duration);
        setPlayTimeText(duration);
        timeDisplay.setTotalTime(mediaDuration);
    }

    /**
     * Clears the licence fields in detailInfo for non-DRM sources. Each setter is tried
     * separately, so one failure does not stop the others from clearing.
     */
    private void resetDrmMetadata() {
        detailInfo.setLicenseType(0);
        try {
            detailInfo.setCountLimit(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailInfo.setPlayLimit(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailInfo.setPeriodStart(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailInfo.setPeriodEnd(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        detailInfo.refreshViews();
    }

    /**
     * Shows the controller and restarts its three-second hide timer.
     */
    private void refreshDisplaySize() {
        try {
            movieController.show();
            stopTimerIfNeeded();
            scheduleHideControls();
            needsRedraw = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the size of the MovieViewLayout child from the last layout pass, or the given size
     * when that child cannot be found.
     */
    private Size getLayoutSize(int width, int height) {
        PlayerUtil.isLegacyDevice();
        LinearLayout layout = (LinearLayout) movieLayout.findViewById(R.id.MovieViewLayout);
        if (layout != null) {
            int layoutWidth = layout.getWidth();
            int layoutHeight = layout.getHeight();
            return new Size(layoutWidth, layoutHeight);
        }
        return new Size(width, height);
    }

    /**
     * A value of -1 or lower leaves that dimension as it is.
     */
    private void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (width > -1) {
            lp.width = width;
        }
        if (height > -1) {
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    private void resetBookmark() {
        setBookmark(0);
    }

    /**
     * Pauses only a player that is playing, then calls releaseSoundEffect.
     */
    private void pauseIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            releaseSoundEffect();
        }
    }

    /**
     * Moves the zoom pivot back to the display centre and lines displayRect up with the layout's
     * current offset.
     */
    private void updateDisplayOffset() {
        if (scalePivot != null) {
            scalePivot.set(displayWidth / 2, displayHeight / 2);
        }
        if (displayRect != null) {
            int offsetX = videoDisplay.getOffsetX();
            int offsetY = videoDisplay.getOffsetY();
            displayRect.set(offsetX, offsetY, offsetX + displayWidth, offsetY + displayHeight);
        }
    }

    /**
     * One PlayerListener serves all six player callbacks. Each callback compares the reporting
     * player with mediaPlayer so that stale events are ignored.
     */
    private void setPlayerListeners() {
        playerListener = new PlayerListener();
        mediaPlayer.setOnBufferingUpdateListener(playerListener);
        mediaPlayer.setOnCompletionListener(playerListener);
        mediaPlayer.setOnPreparedListener(playerListener);
        mediaPlayer.setOnVideoSizeChangedListener(playerListener);
        mediaPlayer.setOnErrorListener(playerListener);
        mediaPlayer.setOnInfoListener(playerListener);
    }

    /**
     * Settles a trick-play seek: it seeks to where the player actually is, then restarts the hide
     * timer.
     */
    private void seekToCurrentPosition() throws Exception {
        if (mediaPlayer != null) {
            seekTo(mediaPlayer.getCurrentPosition());
            scheduleHideControls();
        }
    }

    /**
     * True only for a URI under the email attachment provider prefix whose last path segment is
     * RAW. A null path gives false.
     */
    private boolean isEmailAttachment(String filepath) {
        if (filepath == null) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "filepath = null");
            }
            return false;
        }
        String filename = new File(filepath).getName();
        return filepath.startsWith("content://com.android.email.attachmentprovider/") && filename.equals("RAW");
    }

    // The result is cached per data uri.
    private boolean checkDrmContent(String path) throws Exception {
        // Example: a second call with the same path returns drmAllowed without reading the
        // metadata again. A new path in mode 5 counts as DRM only when the format is
        // video/x-ms-wmv.
        boolean result = true;
        if (lastDataUri != null && lastDataUri.equals(path)) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "drmContentCheck Skip");
            }
            result = drmAllowed;
        } else if (playMode == 5) {
            String mimeType = detailInfo.getFormat();
            if (mimeType == null || !mimeType.toLowerCase().equals("video/x-ms-wmv")) {
                result = false;
            }
        } else {
            getDRMMetadata();
            // Outside mode 5 the content counts as DRM only when getDRMMetadata sets copyright type
            // 1, which happens only when DrmManagerClient can handle the URI.
            if (!isDrmAvailable()) {
                result = false;
            }
        }
        lastDataUri = path;
        drmAllowed = result;
        return result;
    }

    /**
     * Reads the bookmark from wherever setBookmark stored it; the position from detailInfo is cast
     * to int.
     */
    private int getBookmark() {
        return (int) (playMode != 1 && playMode != 4 && playMode != 3 ? pendingBookmark : detailInfo.getPosition());
    }

    private void getDRMMetadata() throws Exception {
        detailInfo.setCopyrightType(2);
        detailInfo.setCountLimit(null);
        detailInfo.setPlayLimit(null);
        detailInfo.setPeriodStart(null);
        detailInfo.setPeriodEnd(null);
        String filepath = mediaSource.getFilePath();
        if (playMode == 5) {
            detailInfo.setLicenseType(0);
            return;
        }
        DrmManagerClient drmClient = new DrmManagerClient(context);
        String rightsStatus;
        String constraintType;
        ContentValues constraints;
        try {
            boolean canHandle = false;
            // Email attachments are never probed, so they always end up with copyright type 2 and
            // license type 0.
            if (!isEmailAttachment(filepath)) {
                String originalMimeType;
                try {
                    originalMimeType = drmClient.getOriginalMimeType(mediaSource.getCurrentUri());
                } catch (Exception e) {
                    AppLog.errorThrowable(tag, e, "getDRMMetadata getOriginalMimeType() Call Exception!!");
                    originalMimeType = null;
                }
                try {
                    canHandle = drmClient.canHandle(mediaSource.getCurrentUri(), originalMimeType);
                } catch (Exception e) {
                    AppLog.errorThrowable(tag, e, "getDRMMetadata canHandle() Call Exception!!");
                }
            }
            int licenseType = canHandle ? 1 : 2;
            detailInfo.setCopyrightType(licenseType);
            if (licenseType == 2) {
                constraints = null;
                rightsStatus = "-";
                constraintType = "-";
            } else {
                // The rights status is true only when the play action returns RIGHTS_VALID.
                if (drmClient.checkRightsStatus(filepath, DrmStore.Action.PLAY) == DrmStore.RightsStatus.RIGHTS_VALID) {
                    rightsStatus = "true";
                } else {
                    rightsStatus = "false";
                }
                constraints = drmClient.getConstraints(mediaSource.getCurrentUri(), DrmStore.Action.PLAY);
                if (constraints == null) {
                    constraintType = "-";
                } else {
                    int count;
                    try {
                        // A missing key unboxes null and throws; the catch turns that into 0,
                        // which counts as no limit.
                        count = constraints.getAsInteger("remaining_repeat_count");
                    } catch (Exception e) {
                        AppLog.errorThrowable(tag, e, "exception = ");
                        AppLog.error(tag, "metadata_long = 0");
                        count = 0;
                    }
                    // A count limit sets the type to count. Later keys combine with it: a start or
                    // expiry time gives time-count, and an available time gives duration-count.
                    if (count != 0) {
                        detailInfo.setCountLimit(String.valueOf(count));
                        constraintType = "count";
                    } else {
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, " counts: not present");
                        }
                        constraintType = "-";
                    }

                    long startTimeValue;
                    try {
                        startTimeValue = constraints.getAsLong("license_start_time");
                    } catch (Exception e) {
                        AppLog.errorThrowable(tag, e, "exception: ");
                        AppLog.error(tag, "metadata_long = 0");
                        startTimeValue = 0L;
                    }
                    // Example: a count of 3 plus an expiry time gives count, then time-count. A
                    // start and an expiry with no count give time.
                    if (startTimeValue != 0L) {
                        detailInfo.setPeriodStart(startTimeValue);
                        if (constraintType.equals("count")) {
                            constraintType = "time-count";
                        } else {
                            constraintType = "time";
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(tag, " start: not present");
                    }

                    long expiryTime;
                    try {
                        expiryTime = constraints.getAsLong("license_expiry_time");
                    } catch (Exception e) {
                        AppLog.errorThrowable(tag, e, "exception: ");
                        AppLog.error(tag, "metadata_long = 0");
                        expiryTime = 0L;
                    }
                    if (expiryTime != 0L) {
                        detailInfo.setPeriodEnd(expiryTime);
                        if (constraintType.equals("count")) {
                            constraintType = "time-count";
                        } else if (!constraintType.equals("time-count")) {
                            constraintType = "time";
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(tag, " expiry: not present");
                    }

                    String availableTime;
                    try {
                        availableTime = constraints.getAsString("license_available_time");
                    } catch (Exception e) {
                        AppLog.errorThrowable(tag, e, "exception:");
                        AppLog.error(tag, "metadatas = null");
                        availableTime = null;
                    }
                    if (availableTime != null) {
                        detailInfo.setPlayLimit(availableTime);
                        if (constraintType.equals("count")) {
                            constraintType = "duration-count";
                        } else {
                            constraintType = "duration";
                        }
                    } else if (AppLog.debugEnabled) {
                        AppLog.debug(tag, " duration: not present");
                    }
                }
            }
        } catch (Throwable t) {
            try {
                drmClient.close();
            } catch (Throwable closeError) {
                t.addSuppressed(closeError);
            }
            throw t;
        }
        drmClient.close();

        // Rights status maps to the detail info's license type as follows: valid and unlimited
        // gives 3, valid with any constraint gives 1, not valid gives 2, and not handled by DRM
        // gives 0.
        if (constraintType.equals("-")) {
            constraintType = "unlimited";
        }
        if (rightsStatus.equals("true")) {
            if (constraintType.equals("unlimited")) {
                detailInfo.setLicenseType(3);
            } else {
                detailInfo.setLicenseType(1);
            }
        } else if (rightsStatus.equals("false")) {
            detailInfo.setLicenseType(2);
        } else {
            detailInfo.setLicenseType(0);
        }
        detailInfo.refreshViews();
        // The constraint values are cleared once they have been read.
        if (constraints != null) {
            constraints.clear();
        }
    }

    /**
     * Zoom limits: 1 is the unzoomed scale, 2 the double-tap scale and 4 the maximum.
     */
    private float getDefaultScale() {
        return 1.0F;
    }

    private float getDoubleTapDefaultScale() {
        return 2.0F;
    }

    private float getMaxScale() {
        return 4.0F;
    }

    /**
     * For positive fitted sizes this tests whether newScale is 4 or less; above that, scale is
     * pinned to 4 and false is returned. With both fitted sizes 0, every scale passes. Example: a
     * step to 4.2 sets scale to 4, and onScale skips that step.
     */
    private boolean isScaleWithinLimit(float newScale) {
        if (!(scaledVideoWidth * newScale > scaledVideoWidth * getMaxScale())
                && !(scaledVideoHeight * newScale > scaledVideoHeight * getMaxScale())) {
            return true;
        }
        scale = getMaxScale();
        return false;
    }

    /**
     * Shows the strip on each chosen side and sizes all three strips to the value from
     * PlayerUtil.initDeviceQuirks; -1 leaves the other dimension unchanged.
     */
    private void setSideViewsVisible(boolean top, boolean left, boolean right) {
        View topView = rootView.findViewById(R.id.ExTop);
        View leftView = rootView.findViewById(R.id.ExLeft);
        View rightView = rootView.findViewById(R.id.ExRight);
        topView.setVisibility(top ? View.VISIBLE : View.INVISIBLE);
        leftView.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightView.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
        int size = PlayerUtil.initDeviceQuirks(context);
        setViewSize(topView, -1, size);
        setViewSize(leftView, size, -1);
        setViewSize(rightView, size, -1);
    }

    /**
     * Calls CutinController.reset() before the player starts, unless CutinPreference mode is 0.
     */
    private void acquireSoundEffect() {
        if (CutinPreference.getMode() == 0) {
            return;
        }
        CutinController.getInstance().reset();
    }

    /**
     * Mode 5 reads a file path and gets its own DRM and bookmark rules.
     */
    private boolean isSdcardMode() {
        return playMode == 5;
    }

    /**
     * The application-wide settings holder. Several callers test it for null before use.
     */
    private PlayerSettings getAppSettings() {
        return SHApplication.getInstance().getContextHelper();
    }

    /**
     * Next-track logic by status. It mirrors playPreviousTrack but has no early return for the
     * first second of playback.
     */
    private void moveToNextTrackAndPrepare() throws Exception {
        needsRedraw = true;
        scheduleHideControls();
        int status = movieState.getStatus();
        switch (status) {
            // Status 5 and 13: switch track and rebuild the player. With no next track, nothing
            // changes.
            case 5:
            case 13:
                resetBookmark();
                if (!mediaSource.moveToNext()) {
                    return;
                }
                mediaPlayer.reset();
                detailInfo.reset();
                detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                movieController.stopProgressUpdate();
                resetBookmark();
                releaseMediaPlayer();
                prepareVideo();
                return;
            case 6:
            case 7:
            case 9: {
                int progress = 0;
                if (playMode != 5) {
                    pauseIfPlaying();
                }
                // Paused, playing or completed: if there is a next track it is prepared directly,
                // and prepareVideo reuses the current player.
                if (mediaSource.moveToNext()) {
                    detailInfo.reset();
                    detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                    movieController.stopProgressUpdate();
                    resetBookmark();
                    prepareVideo();
                    return;
                }
                // At the last track, a completed DRM source is reloaded in status 8.
                if (movieState.getStatus() == 9 && checkDrmContent(mediaSource.getFilePath())) {
                    movieState.setStatus(8);
                    movieController.stopProgressUpdate();
                    releaseMediaPlayer();
                    prepareVideo();
                    return;
                }
                // A forward request skips 15 seconds, at most to the end.
                if (rewindPending) {
                    rewindPending = false;
                    // Example: at 50000 ms of a 60000 ms track, the target of 65000 is clamped to
                    // 60000.
                    progress = mediaPlayer.getCurrentPosition() + 15000;
                    int duration = mediaPlayer.getDuration();
                    if (progress > duration) {
                        progress = duration;
                    }
                }
                seekToProgress(progress);
                if (movieState.getStatus() == 7) {
                    startPlayback();
                }
                return;
            }
            // Stopped: move on when possible, stay paused and prepare.
            case 8:
                resetBookmark();
                if (mediaSource.moveToNext()) {
                    detailInfo.reset();
                    detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                }
                resetBookmark();
                setPlayFlag(PLAY_FLAG_PAUSE);
                prepareVideo();
                return;
            default:
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "next: nop state.");
                }
                return;
        }
    }

    /**
     * Asks other music players to pause. Because the broadcast is tagged with this package, this
     * view's own receiver skips it.
     */
    private void sendPauseBroadcast() {
        Intent intent = new Intent(MUSICSERVICECOMMAND);
        intent.putExtra("command", PAUSE);
        intent.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME",
                "jp.co.welrirel.android.shmediaplayer");
        context.sendBroadcast(intent);
    }

    /**
     * Reads the route in each way that applies, keeps going after a failure, and throws a plain
     * Exception at the end if any step failed. The final unconditional read is the value that
     * remains.
     */
    private void updateConnectionState() throws Exception {
        boolean failed = false;
        try {
            if (movieState.getStatus() != 2) {
                connectionState = connectionManager.getConnectionState();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        try {
            if (movieState.getStatus() == 2) {
                connectionState = connectionManager.checkConnectionState();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        try {
            connectionState = connectionManager.getConnectionState();
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        try {
            if (playFlag != PLAY_FLAG_PLAY) {
                needsRedraw = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        if (failed) {
            throw new Exception();
        }
    }

    /**
     * Starts playing. The order is: clear the focus-loss flag, pause other players, reset
     * CutinController, start the player, open the effect session on the running player's session
     * id, then set status 7 and playFlag to play. The player must exist.
     */
    private void startPlayback() {
        resumeOnFocus = false;
        sendPauseBroadcast();
        acquireSoundEffect();
        mediaPlayer.start();
        openAudioEffectSession();
        movieController.startProgressUpdates();
        movieState.setStatus(7);
        connectionState = connectionManager.getConnectionState();
        callback.onPlaybackActive();
        setPlayFlag(PLAY_FLAG_PLAY);
        // In multi-window mode, focus is requested again here and the play/pause button is
        // refreshed.
        if (SHMediaMoviePlayerActivity.inMultiWindowMode) {
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            movieController.showPlayOrPauseButton(movieState.getStatus() != 7);
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "play() requestAudioFocus Called : " + result);
            }
        }
    }

    /**
     * The session metadata carries only the title.
     */
    private void updateMediaMetadata() {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, detailInfo.getTitle());
        MediaMetadata metadata = builder.build();
        mediaSession.setMetadata(metadata);
    }

    /**
     * Stores the mode and applies it when the status allows. Preparing or status 11 defers by 300
     * ms through displaySizeHandler. Stopped or error (8 and 10) use the last fitted size.
     * Statuses 1, 6, 7 and 9 use the player's video size when both dimensions are non-zero. Any
     * other status only keeps the mode.
     */
    private void setDisplaySize(int mode) {
        displayMode = mode;
        switch (movieState.getStatus()) {
            case 5:
            case 11:
                displaySizeHandler.sendEmptyMessageDelayed(1, 300L);
                return;
            case 1:
            case 6:
            case 7:
            case 9:
                break;
            case 8:
            case 10:
                applyFullScreenSize(scaledVideoWidth, scaledVideoHeight);
                return;
            default:
                return;
        }
        if (mediaPlayer != null) {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                updateDisplaySize(videoWidth, videoHeight);
            }
        }
    }

    /**
     * Assigns playFlag and writes a debug log line naming the new value.
     */
    private void setPlayFlag(int flag) {
        if (flag == PLAY_FLAG_PLAY) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "mPlayFlag change to PLAY");
            }
        } else if (flag == PLAY_FLAG_PAUSE) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "mPlayFlag change to PAUSE");
            }
        } else if (AppLog.debugEnabled) {
            AppLog.debug(tag, "mPlayFlag change to STOP");
        }
        playFlag = flag;
    }

    private void setPlaySpeed(int speed) {
        if (speed == PLAY_SPEED_NORMAL) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "mPlaySpeed change to NORMAL");
            }
        } else if (speed == PLAY_SPEED_FARST_FORWARD) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "mPlaySpeed change to FASTFORWARD");
            }
        } else if (AppLog.debugEnabled) {
            AppLog.debug(tag, "mPlaySpeed change to REWIND");
        }
        playSpeed = speed;
    }

    /**
     * Updates the buffer bar only while the status is 5, 6, 7, 10 or 11. It is synchronized like
     * the other player callbacks.
     */
    private void updateBufferingPercent(int percent) {
        synchronized (this) {
            int status = movieState.getStatus();
            if (status != 5 && status != 6 && status != 7 && status != 10 && status != 11) {
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "playerListenerBufferingUpdate: nop state.");
                }
            } else {
                movieController.setBufferedPercent(percent);
            }
        }
    }

    /**
     * End of media. At normal speed from status 7, it shows the finished state paused at the end,
     * sets status 9 and, in mode 5, stops. During trick play from 6 or 7, a rewind lands at 0 with
     * the bookmark cleared and a fast forward lands at the end. callback.onCompleted runs in every
     * case.
     */
    private void onPlayerCompletion() throws Exception {
        synchronized (this) {
            if (playSpeed == PLAY_SPEED_NORMAL) {
                if (movieState.getStatus() == 7) {
                    updateProgressToDuration();
                    movieController.setPausedIcon();
                    callback.onPlaybackInactive();
                    movieController.stopProgressUpdate();
                    setBookmarkToDuration();
                    setPlayFlag(PLAY_FLAG_PAUSE);
                    movieState.setStatus(9);
                    movieController.show();
                    stopTimerIfNeeded();
                    needsRedraw = true;
                    if (playMode == 5) {
                        stopPlayback();
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "playerListenerCompletion: nop state.");
                }
            } else {
                int status = movieState.getStatus();
                if (status != 6 && status != 7) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "playerListenerCompletion: nop state.");
                    }
                } else {
                    seekToCurrentPosition();
                    movieController.stopProgressUpdate();
                    if (playSpeed == PLAY_SPEED_FAST_REWIND) {
                        seekToProgress(0);
                        resetBookmark();
                    } else {
                        updateProgressToDuration();
                        setBookmarkToDuration();
                    }
                    movieState.setStatus(9);
                    movieController.show();
                    stopTimerIfNeeded();
                    needsRedraw = true;
                }
            }
            callback.onCompleted();
        }
    }

    /**
     * Second stage after onPrepared; it does nothing unless the status is 5 and no info error was
     * recorded. It reads the DRM data, publishes the duration, then either starts from the
     * bookmark or stays paused on it.
     */
    private void onPlayerPrepared() throws Exception {
        synchronized (this) {
            if (movieState.getStatus() != 5) {
                AppLog.warn(tag, "playerListenerPrepared: nop state.");
            } else if (prepareError == 0) {
                getDRMMetadata();
                if (mediaPlayer != null) {
                    int duration = mediaPlayer.getDuration();
                    mediaDuration = duration;
                    if (timeDisplay != null) {
                        timeDisplay.setTotalTime(duration);
                    }
                    movieController.setDuration(duration);
                    detailInfo.setDuration(PlayerUtil.formatTime(duration));
                    detailInfo.refreshDuration();
                    long bookmark = getBookmark();
                    // playFlag decides whether preparing ends playing in status 7 or paused in
                    // status 6, or in 9 when the bookmark equals the duration.
                    if (playFlag == PLAY_FLAG_PLAY) {
                        movieController.startProgressUpdates();
                        movieState.setStatus(7);
                        // Bookmarks near the end start from the beginning.
                        if (!isSdcardMode() || isSdcardMode() && bookmark > 0L) {
                            // Example for a 60000 ms track: a bookmark of 59000 is past 58000 and
                            // gives 0, while 30000 is kept. Under 2000 ms the target is always 0;
                            // exactly 2000 keeps the bookmark. Mode 5 skips the seek when the
                            // bookmark is 0.
                            seekToProgress((int) (duration < 2000
                                    || duration > 2000 && (int) bookmark > duration - 2000 ? 0L : bookmark));
                        }
                        sendPauseBroadcast();
                        // The system UI changes only on devices without a menu key, and not after
                        // a loss of audio focus.
                        if (!hasMenuKey && !resumeOnFocus) {
                            rootView.setSystemUiVisibility(4610);
                        }
                        // resumePlayback starts the player, or pauses it if audio focus was lost
                        // in the meantime.
                        resumePlayback();
                    } else {
                        movieController.setPausedIcon();
                        callback.onPlaybackInactive();
                        movieController.stopProgressUpdate();
                        // A bookmark equal to the duration marks the track as completed.
                        if (getBookmark() == getDuration()) {
                            movieState.setStatus(9);
                        } else {
                            movieState.setStatus(6);
                        }
                        if (!isSdcardMode() || isSdcardMode() && bookmark > 0L) {
                            seekToProgress((int) (duration < 2000
                                    || duration > 2000 && (int) bookmark > duration - 2000 ? 0L : bookmark));
                        }
                    }
                }
            }
        }
    }

    /**
     * Video size report. In the listed statuses, the surface buffer takes the video size and the
     * layout refits; while paused, the controller is shown too. The callback is told in every
     * status.
     */
    private void onPlayerVideoSizeChanged(int width, int height) {
        int status = movieState.getStatus();
        if (status == 5) {
            surfaceHolder.setFixedSize(width, height);
            updateDisplaySize(width, height);
        } else if (status == 6) {
            surfaceHolder.setFixedSize(width, height);
            updateDisplaySize(width, height);
            if (mediaPlayer != null) {
                movieController.show();
                stopTimerIfNeeded();
                needsRedraw = true;
            }
        } else if (status == 7 || status == 9 || status == 11 || status == 13) {
            surfaceHolder.setFixedSize(width, height);
            updateDisplaySize(width, height);
        } else if (AppLog.debugEnabled) {
            AppLog.debug(tag, "playerListenerVideoSizeChanged: nop state.");
        }
        if (callback != null) {
            callback.onVideoSizeChanged();
        }
    }

    /**
     * Clamps a proposed origin so the content never leaves a gap: x and y end between (area size
     * minus content size) and 0. Example: with width 1080 and content 2160, x = -1500 becomes
     * -1080 and x = 40 becomes 0. Content smaller than the area gives a positive lower bound, and
     * then 0 wins.
     */
    private Point calculateMovingRange(Point displayPoint, RectF content, int width, int height) {
        Point point = new Point(displayPoint);
        RectF range = new RectF(width - content.width(), height - content.height(),
                content.right - width, content.bottom - height);
        if (displayPoint.x < range.left) {
            point.x = (int) range.left;
        }
        if (point.x > 0) {
            point.x = 0;
        }
        if (displayPoint.y < range.top) {
            point.y = (int) range.top;
        }
        if (point.y > 0) {
            point.y = 0;
        }
        if (AppLog.debugEnabled) {
            if (point.equals(displayPoint.x, displayPoint.y)) {
                AppLog.debug(tag, "calc_RoundingMovingRange() is OK " + point + " contentRect=" + content);
            } else {
                AppLog.debug(tag, "calc_RoundingMovingRange() move change " + displayPoint + " -> " + point
                        + " contentRect=" + content);
            }
        }
        return point;
    }

    /**
     * Hides the action bar once detailInfo exists, that is, once onActivityCreate has got that
     * far.
     */
    public void hideActionBar() {
        if (detailInfo == null) {
            return;
        }
        synchronized (this) {
            ActionBar bar = ((Activity) context).getActionBar();
            if (bar != null) {
                bar.hide();
            }
        }
    }

    /**
     * Tap handling: with the controller up, it toggles through updateDisplayAfterLayout; otherwise
     * it shows the controller with a fresh timer.
     */
    public void handleTapRefresh() {
        try {
            if (movieController.isControllerShown()) {
                updateDisplayAfterLayout();
            } else {
                refreshDisplaySize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public previous. It is refused during trick play and, in mode 1, after an error. It sets
     * rewindPending, so the private step seeks back 15 seconds when playback is more than 2
     * seconds in.
     */
    public void playPreviousTrackPublic() throws Exception {
        if (playSpeed == PLAY_SPEED_FARST_FORWARD || playSpeed == PLAY_SPEED_FAST_REWIND) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "return not Playing");
            }
            return;
        }
        synchronized (this) {
            if (playSpeed == PLAY_SPEED_NORMAL) {
                if (playMode == 1 && errorCode != 0) {
                    return;
                }
                rewindPending = true;
            } else {
                seekToCurrentPosition();
                setPlaySpeed(PLAY_SPEED_NORMAL);
                if (movieState.getStatus() == 6) {
                    pauseIfPlaying();
                    movieController.setPausedIcon();
                    callback.onPlaybackInactive();
                }
            }
            playPreviousTrack();
        }
    }

    public void applyFullScreen(boolean commonUIVisibility) {
        applyDisplayLayout(commonUIVisibility);
    }

    /**
     * Recomputes every size from the configuration's dp size plus the system bar heights. Example
     * at 420 dpi: 411 dp gives 1078 px. In portrait, the status bar height is added to the height,
     * plus the navigation bar outside multi-window. In landscape outside multi-window, the
     * navigation bar is added to the width and the status bar to the height. The zoom rectangles
     * reset to the new size.
     */
    public void refreshViewSize(boolean isInMultiWindowMode) {
        Rect bounds = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getCurrentWindowMetrics().getBounds();
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "refreshMovieViewSize() size x : " + bounds.width() + "," + bounds.height());
        }
        Configuration configuration = getResources().getConfiguration();
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "refreshMovieViewSize() newConfig w : " + configuration.screenWidthDp + ","
                    + configuration.screenHeightDp + ",, " + configuration.orientation);
        }
        float widthPx = dpToPx(configuration.screenWidthDp);
        float heightPx = dpToPx(configuration.screenHeightDp);
        int width = (int) widthPx;
        int height = (int) heightPx;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isInMultiWindowMode) {
                height = height + statusBarHeight + navigationBarHeight;
            } else {
                height = height + statusBarHeight;
            }
        } else if (!isInMultiWindowMode) {
            width = width + navigationBarHeight;
            height = height + statusBarHeight;
        }
        screenWidth = width;
        screenHeight = height;
        displayWidth = width;
        displayHeight = height;
        fullWidth = width;
        fullHeight = height;
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "refreshMovieViewSize() mLastScreenSizeWidth : " + screenWidth + "," + screenHeight
                    + " mDisplayWidthSize : " + displayWidth + "," + displayHeight);
        }
        displayRect.set(0.0F, 0.0F, displayWidth, displayHeight);
        contentRect.set(0.0F, 0.0F, displayWidth, displayHeight);
    }

    /**
     * Hides the detail panel if it is shown and returns false. true means nothing was hidden.
     */
    public boolean toggleDetailInfo() {
        synchronized (this) {
            if (detailInfo.isVisible()) {
                detailInfo.setVisible(false);
                return false;
            }
            return true;
        }
    }

    /**
     * Hides help if it is shown and returns false. When playing, the full-screen UI is restored
     * and the controller toggled; otherwise the controller is shown.
     */
    public boolean toggleHelpInfo() {
        synchronized (this) {
            if (helpInfo != null && helpInfo.isVisible()) {
                helpInfo.setVisible(false);
                if (playFlag == PLAY_FLAG_PLAY) {
                    if (!hasMenuKey) {
                        rootView.setSystemUiVisibility(4610);
                    } else {
                        rootView.setSystemUiVisibility(4098);
                    }
                    refreshDisplayIfNeeded();
                } else {
                    movieController.show();
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Drops back to normal speed without seeking, leaving the position wherever SeekHandler left
     * it.
     */
    public void cancelTrickPlay() {
        try {
            if (getPlaySpeed() != PLAY_SPEED_NORMAL) {
                connectionManager.setTrickPlayState(3, false);
                setPlaySpeed(PLAY_SPEED_NORMAL);
                movieController.setPausedIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While the details are visible, this scrolls them a page down and returns false. Otherwise it
     * only restarts the hide timer and returns true.
     */
    public boolean scrollDetailDown() {
        if (detailInfo.isVisible()) {
            detailScrollView.pageScroll(View.FOCUS_DOWN);
            return false;
        }
        if (movieController.isControllerShown()) {
            scheduleHideControls();
        }
        return true;
    }

    /**
     * needsRedraw toggle: when set, the controller hides and the flag clears; when clear, the flag
     * is only set, so the next call hides.
     */
    protected void updateDisplayAfterLayout() {
        try {
            if (needsRedraw) {
                movieController.hide();
                stopTimerIfNeeded();
                needsRedraw = false;
            } else {
                needsRedraw = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean scrollDetailUp() {
        if (detailInfo.isVisible()) {
            detailScrollView.pageScroll(View.FOCUS_UP);
            return false;
        }
        if (movieController.isControllerShown()) {
            scheduleHideControls();
        }
        return true;
    }

    /**
     * Converts using densityDpi / 160; at 480 dpi, 10 dp gives 30 px.
     */
    public float dpToPx(int dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    /**
     * Moves progress to 0 and empties the buffer bar, each only in the statuses that allow it.
     */
    public void resetPlayback() throws Exception {
        seekToProgress(0);
        updateBufferingPercent(0);
    }

    /**
     * Starts rewinding, only from status 7 and not in mode 5. SeekHandler then steps -2000 ms
     * every 500 ms from the current position.
     */
    public void fastRewind() {
        if (playMode != 5 && movieState.getStatus() == 7) {
            connectionManager.setTrickPlayState(3, true);
            setPlaySpeed(PLAY_SPEED_FAST_REWIND);
            stopTimerIfNeeded();
            if (seekHandler != null) {
                seekHandler.setSeekStep(-2000);
                seekHandler.setSeekPosition(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                seekHandler.scheduleSeek(0);
            }
        } else if (AppLog.debugEnabled) {
            AppLog.debug(tag, "Stream Playing or Play paused.");
        }
    }

    public void refreshDisplayQuietly() {
        try {
            refreshDisplaySize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a zoom. The content size is the fitted size times zoom but never less than the
     * fitted size (0.5 on 1080 still gives 1080). The origin is clamped, and the pivot defaults to
     * the centre of the display. The layout zooms and displayRect follows its offsets. Without a
     * player, nothing moves.
     */
    protected void applyScale(RectF content, RectF display, float zoom, Point pivot) {
        int width = Math.round(scaledVideoWidth * zoom);
        int height = Math.round(scaledVideoHeight * zoom);
        if (width == 0) {
            width = scaledVideoWidth;
        }
        if (height == 0) {
            height = scaledVideoHeight;
        }
        if (width < scaledVideoWidth || height < scaledVideoHeight) {
            width = scaledVideoWidth;
            height = scaledVideoHeight;
        }
        Point origin = calculateMovingRange(new Point((int) display.left, (int) display.top),
                new RectF(0.0F, 0.0F, width, height), displayWidth, displayHeight);
        Point center = pivot == null
                ? new Point(origin.x + displayWidth / 2, origin.y + displayHeight / 2)
                : pivot;
        if (mediaPlayer != null) {
            screenWidth = width;
            screenHeight = height;
            try {
                callback.onDisplaySizeChanging();
                Size layoutSize = getLayoutSize(displayWidth, displayHeight);
                videoDisplay.zoomTo(layoutSize.getWidth(), layoutSize.getHeight(), width, height, origin, center);
                int offsetX = videoDisplay.getOffsetX();
                int offsetY = videoDisplay.getOffsetY();
                displayRect.set(offsetX, offsetY, offsetX + displayWidth, offsetY + displayHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes help and flips the detail panel; when the panel is shown, focus is taken away from
     * its scroll view.
     */
    public void toggleHelpAndDetail() {
        synchronized (this) {
            if (helpInfo.isVisible()) {
                toggleHelpInfo();
            }
            if (!detailInfo.isVisible()) {
                detailInfo.setVisible(true);
                detailScrollView.setFocusable(false);
            } else {
                detailInfo.setVisible(false);
            }
        }
    }

    /**
     * Closes the details and the controller, then flips help. Hiding help restores the UI the same
     * way toggleHelpInfo does.
     */
    public void toggleHelpView() {
        if (detailInfo == null) {
            return;
        }
        synchronized (this) {
            if (detailInfo.isVisible()) {
                toggleDetailInfo();
            }
            movieController.hide();
            try {
                if (!helpInfo.isVisible()) {
                    helpInfo.setVisible(true);
                    helpMessageLayout.setFocusable(false);
                } else {
                    helpInfo.setVisible(false);
                    if (playFlag == PLAY_FLAG_PLAY) {
                        if (!hasMenuKey) {
                            rootView.setSystemUiVisibility(4610);
                        } else {
                            rootView.setSystemUiVisibility(4098);
                        }
                        refreshDisplayIfNeeded();
                    } else {
                        movieController.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the effect session for the current player's audio session; the player must not be null.
     */
    public void closeAudioEffectSession() {
        Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Seek from a key, only when paused, playing or completed. A completed DRM track is reloaded
     * instead. Otherwise the seek happens and completed becomes paused.
     */
    public void seekByKey(int positionMs) throws Exception {
        synchronized (this) {
            needsRedraw = true;
            scheduleHideControls();
            int status = movieState.getStatus();
            if (status != 6 && status != 7 && status != 9) {
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "seektokey: nop state.");
                }
            } else if (movieState.getStatus() == 9 && checkDrmContent(mediaSource.getFilePath())) {
                movieState.setStatus(8);
                movieController.stopProgressUpdate();
                releaseMediaPlayer();
                prepareVideo();
            } else {
                seekTo(positionMs);
                if (movieState.getStatus() == 9) {
                    movieState.setStatus(6);
                }
            }
        }
    }

    /**
     * Sets status 5 first so that stopPlayback accepts the stop, then clears the error.
     */
    public void resetToPrepared() {
        movieState.setStatus(5);
        stopPlayback();
        errorCode = 0;
    }

    /**
     * Logs and applies an error code. Errors 5 and 6 set status 1 and report type 1. Error 16
     * reports type 2 only while preparing or in status 12. All others release the player, set
     * status 10 and report type 2, but are ignored while paused. If handling throws, it falls back
     * to status 1 with the previous code, and after that to a finish request.
     */
    public void handleError(int error) {
        try {
            // An SD card eject error takes priority over later errors.
            if (errorCode == 5) {
                error = errorCode;
            }
            switch (error) {
                case 0:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_NONE");
                    break;
                case 5:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_SDCARD_EJECT");
                    break;
                case 6:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_NO_SUPPORT_CONTENT");
                    break;
                case 7:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_CONTENT_DECODE_ERROR");
                    break;
                case 8:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_CONTENT_ANALYSIS_ERROR");
                    break;
                case 9:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_CONTENT_ACCESS_ERROR");
                    break;
                case 12:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_STREAMING_TIMEOUT");
                    break;
                case 16:
                    AppLog.error(tag, "errorHandler(), error: SHMP_ERR_TYPE_WMDRM_NO_PERMITTION");
                    break;
                default:
                    AppLog.error(tag, "errorHandler(), error: other");
                    break;
            }
            if (error == 5) {
                movieState.setStatus(1);
                callback.onError(1, error);
                errorCode = error;
                callback.onPlaybackInactive();
            } else if (error == 6) {
                movieState.setStatus(1);
                callback.onError(1, error);
                errorCode = error;
            } else if (error == 16) {
                if (movieState.getStatus() != 5 && movieState.getStatus() != 12) {
                    return;
                }
                callback.onError(2, error);
                errorCode = error;
            } else {
                // An error that arrives while paused is ignored.
                if (movieState.getStatus() == 6) {
                    return;
                }
                // A repeated error in status 10 keeps reporting the first error code.
                if (movieState.getStatus() == 10) {
                    error = errorCode;
                }
                movieState.setStatus(10);
                setPlayFlag(PLAY_FLAG_PAUSE);
                setPlaySpeed(PLAY_SPEED_NORMAL);
                releaseMediaPlayer();
                resetBookmark();
                movieController.stopProgressUpdate();
                movieController.setPausedIcon();
                callback.onPlaybackInactive();
                callback.onError(2, error);
                errorCode = error;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                int previousError = errorCode;
                movieState.setStatus(1);
                callback.onError(1, previousError);
                errorCode = previousError;
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    callback.onFinishRequest();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public boolean setDataSource() throws Exception {
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "setDataSource() Called");
        }
        mediaPlayer.reset();
        String dataPath = null;
        Uri uri;
        if (playMode != 5 && playMode != 7) {
            uri = mediaSource.getCurrentUri();
            if (uri != null && playMode == 2) {
                String uriString = uri.toString();
                if (uriString.length() > 7 && uriString.substring(0, 7).equalsIgnoreCase("file://")) {
                    dataPath = uriString.substring(7);
                    uri = null;
                }
            }
        } else {
            dataPath = mediaSource.getFilePath();
            uri = null;
        }
        boolean success = false;
        try {
            if (dataPath != null) {
                if (playMode == 7) {
                    mediaPlayer.setDataSource(context, Uri.parse(dataPath));
                } else {
                    mediaPlayer.setDataSource(dataPath);
                }
                success = true;
            } else if (uri != null) {
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "content uri : " + uri);
                }
                mediaPlayer.setDataSource(context, uri);
                success = true;
            } else {
                AppLog.warn(tag, "file-path or content's uri is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed or missing source is reported as error 9, the content-access error, on the main
        // thread, where the dialog and the views may be touched. The caller still receives false.
        if (!success) {
            messageHandler.post(() -> handleError(9));
        }
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "setDataSource() End");
        }
        return success;
    }

    /**
     * Forward counterpart of fastRewind, using a +2000 ms step.
     */
    public void fastForward() {
        if (playMode != 5 && movieState.getStatus() == 7) {
            connectionManager.setTrickPlayState(3, true);
            setPlaySpeed(PLAY_SPEED_FARST_FORWARD);
            stopTimerIfNeeded();
            if (seekHandler != null) {
                seekHandler.setSeekStep(2000);
                seekHandler.setSeekPosition(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                seekHandler.scheduleSeek(0);
            }
        }
    }

    public void notifyStop() {
        callback.onFinishRequest();
    }

    /**
     * Shows the controller and starts the three-second hide timer, but only when playing at normal
     * speed and not in display mode 2.
     */
    protected void scheduleHideControls() {
        if (displayMode != 2 && playFlag == PLAY_FLAG_PLAY
                && playSpeed != PLAY_SPEED_FARST_FORWARD && playSpeed != PLAY_SPEED_FAST_REWIND) {
            movieController.show();
            needsRedraw = true;
            scheduleDisplayRefresh();
        }
    }

    /**
     * Fills in the duration when preparing did not. If the call fails, the error is printed and
     * the value stays 0.
     */
    public void updateDurationIfUnknown() {
        if (mediaDuration == 0) {
            try {
                int duration = mediaPlayer.getDuration();
                mediaDuration = duration;
                if (timeDisplay != null) {
                    timeDisplay.setTotalTime(duration);
                }
                movieController.setDuration(duration);
                detailInfo.setDuration(PlayerUtil.formatTime(duration));
                detailInfo.refreshDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isHelpVisible() {
        return getHelpInfoVisibility();
    }

    public void updateControllerDisplay() {
        if (movieController != null) {
            try {
                movieController.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when zoomed, larger than the display, and the layout's bottom edge (top margin
     * plus height) goes past the display height.
     */
    public boolean isOverflowing() {
        if (displayMode != DISPLAY_SIZE_ZOOM) {
            return false;
        }
        if (screenWidth <= displayWidth && screenHeight <= displayHeight) {
            return false;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        return lp.topMargin + lp.height > displayHeight;
    }

    public boolean isDrmAvailable() {
        return detailInfo.getCopyrightType() == 1;
    }

    /**
     * Starts the player unless the status is paused. If audio focus was lost during preparing, it
     * pauses instead. The flag is cleared in both cases.
     */
    protected void resumePlayback() {
        try {
            if (mediaPlayer != null && movieState.getStatus() != 6) {
                if (!resumeOnFocus) {
                    acquireSoundEffect();
                    mediaPlayer.start();
                    openAudioEffectSession();
                } else {
                    cancelDisplayTimer();
                    pausePlayback(true);
                }
                resumeOnFocus = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With rotation on, the orientation follows the user. Otherwise modes 0 and 2 lock to portrait
     * and modes 1 and 3 to landscape. Both settings are stored.
     */
    public void setOrientationMode(boolean rotateEnabled, int orientationMode) {
        synchronized (this) {
            if (rotateEnabled) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else if (orientationMode == 0 || orientationMode == 2) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            } else if (orientationMode == 1 || orientationMode == 3) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
            if (getAppSettings() != null) {
                getAppSettings().setRotateEnabled(rotateEnabled);
                getAppSettings().setRotateMode(orientationMode);
            }
        }
    }

    public boolean isHelpPanelShown() {
        return helpInfo != null && helpInfo.isVisible();
    }

    public void setScreenMode(int mode, boolean immediate) {
        synchronized (this) {
            // Mode 1 stretches the video in landscape unless shown as popout.
            setDisplaySize(mode == 1
                    && (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
                    && !SHMediaMoviePlayerActivity.inMultiWindowMode) ? DISPLAY_SIZE_ZOOM_IN : DISPLAY_SIZE_NORMAL);
            screenMode3D = mode;
        }
    }

    /**
     * Replaces any running timer with a daemon timer. After 3000 ms it hides the controller, if
     * still playing with a known video size, through a Handler created here, so the hide runs on
     * the thread that scheduled it.
     */
    protected void scheduleDisplayRefresh() {
        cancelDisplayTimer();
        timer = new Timer(true);
        final Handler handler = new Handler();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (displayMode != 2 && movieState.getStatus() == 7 && mediaPlayer != null
                                    && mediaPlayer.getVideoWidth() != 0 && mediaPlayer.getVideoHeight() != 0) {
                                movieController.hide();
                                needsRedraw = false;
                            }
                            cancelDisplayTimer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 3000L);
    }

    /**
     * Both getters return 0 when there is no player.
     */
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public boolean getHasMenuKey() {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public boolean getHelpInfoVisibility() {
        return helpInfo.isVisible();
    }

    public MovieController getMovieController() {
        return movieController;
    }

    public int getMovieState() {
        return movieState.getStatus();
    }

    /**
     * Maps the settings to a return value: 0 when rotation follows the user, 2 for modes 0 and 2,
     * 1 for modes 1 and 3, and 0 otherwise.
     */
    public int getOrientationMode() {
        if (getAppSettings().isRotateEnabled()) {
            return 0;
        }
        switch (getAppSettings().getRotateMode()) {
            case 0:
            case 2:
                return 2;
            case 1:
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    public int getPlaySpeed() {
        return playSpeed;
    }

    public boolean getRepeatMode() {
        return getAppSettings() != null ? getAppSettings().isLoopPlay() : false;
    }

    public boolean isPlaying() {
        return movieState.getStatus() == 7;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Opens the platform effect panel for this player. effectPanelOpen is set before the activity
     * starts so the pause it causes keeps the player, and it is cleared again if the panel cannot
     * start.
     */
    public void openAudioEffectPanel() {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        try {
            effectPanelOpen = true;
            ((Activity) context).startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
            effectPanelOpen = false;
        }
    }

    /**
     * Announces the player's audio session to effect apps; a player must exist.
     */
    public void openAudioEffectSession() {
        Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops from status 5, 6, 7, 9, 12 or 13: sets status 8, shows the controller with the paused
     * icon, sets playFlag to stop, clears the bookmark, returns to normal speed and releases the
     * player. Other statuses are left alone.
     */
    public void stopPlayback() {
        synchronized (this) {
            int status = movieState.getStatus();
            if (status == 5 || status == 6 || status == 7 || status == 9 || status == 12 || status == 13) {
                movieState.setStatus(8);
                stopTimerIfNeeded();
                movieController.show();
                needsRedraw = true;
                movieController.setPausedIcon();
                callback.onPlaybackInactive();
                setPlayFlag(PLAY_FLAG_STOP);
                resetBookmark();
                movieController.stopProgressUpdate();
                setPlaySpeed(PLAY_SPEED_NORMAL);
                if (connectionManager != null) {
                    connectionManager.setTrickPlayState(3, false);
                }
                releaseMediaPlayer();
            }
        }
    }

    /**
     * Display mode 2 keeps its timer running.
     */
    protected void stopTimerIfNeeded() {
        if (displayMode != 2) {
            cancelDisplayTimer();
        }
    }

    /**
     * Configuration change: falls back to NORMAL, recomputes the sizes, reapplies the screen mode
     * and refreshes whichever panels are visible.
     */
    public void onActivityConfigChanged(boolean isInMultiWindowMode) {
        synchronized (this) {
            displayMode = DISPLAY_SIZE_NORMAL;
            try {
                refreshViewSize(isInMultiWindowMode);
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "activityOnConfigurationChanged() mScreenMode3D : " + screenMode3D);
                }
                setScreenMode(screenMode3D, false);
                if (getHelpInfoVisibility()) {
                    helpInfo.refresh();
                }
                if (detailInfo.isVisible()) {
                    detailInfo.updateLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public next. It is refused during trick play, after completion (status 9), and after an
     * error in mode 1. rewindPending allows a 15-second skip when there is no next track.
     */
    public void playNext() throws Exception {
        if (playSpeed == PLAY_SPEED_FARST_FORWARD || playSpeed == PLAY_SPEED_FAST_REWIND) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "return not Playing");
            }
            return;
        }
        if (9 == movieState.getStatus()) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "return (Media Completed)");
            }
            return;
        }
        synchronized (this) {
            if (playSpeed == PLAY_SPEED_NORMAL) {
                if (playMode == 1 && errorCode != 0) {
                    return;
                }
                rewindPending = true;
            } else {
                seekToCurrentPosition();
                setPlaySpeed(PLAY_SPEED_NORMAL);
                if (movieState.getStatus() == 6) {
                    pauseIfPlaying();
                    movieController.setPausedIcon();
                    callback.onPlaybackInactive();
                }
            }
            moveToNextTrackAndPrepare();
        }
    }

    /**
     * Builds everything from the intent and the saved state. callback is used in here, so
     * setCallback must come first. The creation order is: connection manager, restored flags,
     * movie state, surface, layout and listeners, playlist, settings, detail and help panels,
     * controller, receivers, gesture detector, then status 2 or the saved error. The dialog and
     * messageHandler are created last, outside the lock.
     */
    public void onActivityCreate(View root, Intent intent, Bundle savedInstanceState) {
        synchronized (this) {
            String type = null;
            int bookmark = 0;
            endWithBackKey = false;
            try {
                connectionManager = new ConnectionManager(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int savedError;
            boolean hasSavedError;
            if (savedInstanceState != null) {
                // Saved flags are restored. saveState marks the bundle as recreated, so a restored
                // play becomes a pause.
                playFlag = savedInstanceState.getInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_PLAYFLAG", PLAY_FLAG_PLAY);
                zombieActivity = savedInstanceState.getBoolean("BUNDLE_ZOMBIE_ACTIVITY");
                // The recreated flag is cleared in the incoming bundle.
                savedInstanceState.putBoolean("BUNDLE_ZOMBIE_ACTIVITY", false);
                if (zombieActivity) {
                    zombieActivity = false;
                    if (playFlag == PLAY_FLAG_PLAY) {
                        setPlayFlag(PLAY_FLAG_PAUSE);
                    }
                }
                displayMode = savedInstanceState.getInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_DISPLAYSIZE", DISPLAY_SIZE_NORMAL);
                savedError = savedInstanceState.getInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_ERROR", 0);
                errorCode = savedError;
                hasSavedError = savedError != 0;
            } else {
                connectionState = CONNECTION_SPEAKER;
                savedError = 0;
                hasSavedError = false;
            }
            // Kept so setNewIntent can recognise a repeated intent.
            startTime = intent.getStringExtra("STRAT_TIME");
            try {
                sendPauseBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                movieState = new MovieState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                surfaceHolder = getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setSizeFromLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                setFocusable(true);
                requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                rootView = root;
                movieLayout = (LinearLayout) root.findViewById(R.id.MovieViewLayout);
                // This view replaces child 0 of movieLayout at 1×1 size until the video size is
                // known.
                movieLayout.removeViewAt(0);
                screenWidth = displayWidth;
                screenHeight = displayHeight;
                movieLayout.addView(this, 0, new LinearLayout.LayoutParams(1, 1));
                setOnTouchListener(touchListener);
                movieLayout.setOnTouchListener(touchListener);
                videoDisplay = new MovieViewLayout(movieLayout, this);
                PlayerUtil.isLegacyDevice();
                // Example: bounds 0,0,1080,1920 followed by 0,0,1920,1080 refit the video to
                // 1920×1080 using the last raw video size.
                movieLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom) {
                        RectF rect = new RectF(left, top, right, bottom);
                        // Only a size change at the same origin resizes the video.
                        if (lastLayoutRect != null && lastLayoutRect.left == rect.left
                                && lastLayoutRect.top == rect.top
                                && (lastLayoutRect.right != rect.right || lastLayoutRect.bottom != rect.bottom)) {
                            try {
                                changeDisplaySize((int) rect.right, (int) rect.bottom, rawVideoWidth, rawVideoHeight);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        lastLayoutRect = rect;
                    }
                });
                // The navigation bar height counts only when there is no menu key. Both heights
                // are looked up by name in the platform dimension resources.
                boolean hasNavigationBar = !ViewConfiguration.get(getContext()).hasPermanentMenuKey();
                int navigationId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (navigationId > 0 && hasNavigationBar) {
                    navigationBarHeight = getResources().getDimensionPixelSize(navigationId);
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "activityOnCreate() navigation_bar_height : " + navigationBarHeight);
                    }
                }
                int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (statusId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(statusId);
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "activityOnCreate() status_bar_height : " + statusBarHeight);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaSource = new PlaylistController(context, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                playMode = intent.getIntExtra("INT_PLAYMODE", 0);
                if (playMode == 4 || playMode == 3) {
                    playMode = 1;
                }
                Uri data = intent.getData();
                type = intent.getType();
                dataUri = data;
                dataType = type;
                loopPlay = intent.getBooleanExtra("IS_LOOP_PLAY", false);
                // For modes 1 and 2, the last URI segment is the start id. Modes 5 and 7 pass the
                // URI alone with -1.
                if (playMode == 1 || playMode == 2) {
                    try {
                        bookmark = MediaQuery.parseLastSegmentId(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mediaSource.setPlayList(data, bookmark);
                } else if (playMode == 4) {
                    int listIndex = intent.getIntExtra("INT_LIST_INDEX", 0);
                    mediaSource.setCurrentIndex(listIndex);
                } else if (playMode == 5 || playMode == 7) {
                    mediaSource.setPlayList(data, -1);
                } else {
                    try {
                        bookmark = MediaQuery.parseLastSegmentId(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mediaSource.setPlayList(data, bookmark);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                savedOrientation = getAppSettings().getSoundEffect();
                setOrientationMode(getAppSettings().isRotateEnabled(), getAppSettings().getRotateMode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                detailInfo = new MovieDetailInfo(context);
                detailScrollView = (ScrollView) ((Activity) context).findViewById(R.id.MovieDetailInfoScrollView);
                detailInfo.setDetailView(detailScrollView);
                detailInfo.setFormat(type);
                detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                // A saved bookmark overrides the one loaded for the item.
                if (savedInstanceState != null && savedInstanceState.containsKey("SH_MEDIA_PLAYER_BUNDLE_BOOKMARK")) {
                    detailInfo.setPosition(savedInstanceState.getLong("SH_MEDIA_PLAYER_BUNDLE_BOOKMARK"));
                }
                updateMediaMetadata();
                helpMessageLayout = (LinearLayout) ((Activity) context).findViewById(R.id.helpMessageHolder);
                helpInfo = new HelpMessageView(context, helpMessageLayout, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LinearLayout controllerLayout = (LinearLayout) root.findViewById(R.id.MovieControllerLayout);
            timeDisplay = new PlayTimeView(context, controllerLayout, 1);
            try {
                SlidingPaneLayout sliding = (SlidingPaneLayout) root.findViewById(R.id.ControlSliding);
                movieController = new MovieController(rootView, context, sliding, timeDisplay);
                movieController.initViews();
                movieController.setMovieView(this);
                movieController.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                callback.onPlaybackActive();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Exported filter: generic commands, the bare actions, and the system Bluetooth
                // and noisy-audio events.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MUSICSERVICECOMMAND);
                intentFilter.addAction(TOGGLE_PAUSE);
                intentFilter.addAction(STOP);
                intentFilter.addAction(PREV);
                intentFilter.addAction(NEXT);
                intentFilter.addAction(PAUSE);
                intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
                intentFilter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
                intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
                context.registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The own commands are registered as not exported, so broadcasts from other apps
                // do not reach this filter.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SHMPSERVICECOMMAND);
                intentFilter.addAction(ACTIVITY_KILL_REQUEST);
                intentFilter.addAction(SHMPSERVICECONNECTED);
                context.registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Media buttons at priority 500, so this receiver runs before lower-priority
                // receivers of the ordered broadcast.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
                intentFilter.setPriority(500);
                context.registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                gestureDetector = new GestureDetector(context, this);
                gestureDetector.setOnDoubleTapListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                connectionState = connectionManager.checkConnectionState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            // A saved error is replayed so that the error state and its message come back.
            if (!hasSavedError) {
                movieState.setStatus(2);
            } else {
                handleError(savedError);
            }
            hideActionBar();
            // In CutinPreference mode 1, a START_TIMESTAMP strictly between 0 and
            // PlayerUtil.duration becomes the bookmark.
            if (CutinPreference.getMode() == 1) {
                long startTimestamp = intent.getLongExtra("START_TIMESTAMP", 0L);
                if (0L < startTimestamp && startTimestamp < PlayerUtil.duration) {
                    setBookmark((int) startTimestamp);
                }
            }
        }
        // Created after the locked block. DataSourceTask and onPrepared both post to
        // messageHandler, so loading depends on it existing.
        progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // After destroy, every message is ignored.
                if (destroyed) {
                    return;
                }
                switch (message.what) {
                    case SET_DATA_SOURCE_FINISH:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "handleMessage SET_DATA_SOURCE_FINISH");
                        }
                        try {
                            // Any failure in prepareVideoSource becomes error 6.
                            prepareVideoSource();
                        } catch (Exception e) {
                            if (AppLog.debugEnabled) {
                                AppLog.errorThrowable(tag, e, "prepareVideo2 Exception : ");
                            }
                            errorCode = 6;
                            handleError(errorCode);
                        }
                        break;
                    case SHOW_DATA_SOURCE_DIALOG:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "handleMessage SHOW_DATA_SOURCE_DIALOG");
                        }
                        if (progressDialog != null) {
                            progressDialog.show();
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            // Cancelling the loading dialog asks for the activity to finish.
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        callback.onFinishRequest();
                                        if (AppLog.debugEnabled) {
                                            AppLog.debug(tag, "onCancel");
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
    }

    public void sendCommand(int command) {
        callback.onCommand(command);
    }

    /**
     * With no timer running, this does nothing.
     */
    protected void cancelDisplayTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Double tap toggles between scale 1 and scale 2. Zooming in sets the pivot at the tap point
     * and switches to ZOOM mode; zooming out reapplies the screen mode and resets the scale. It
     * does nothing during a pinch or pan.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        try {
            if (touchMode == TOUCH_MODE_NONE) {
                float doubleTapScale = getDoubleTapDefaultScale();
                // The double-tap scale must lie between 0.5 and 8; outside that range the tap is
                // consumed and nothing else happens.
                if (doubleTapScale > 8.0F || doubleTapScale < 0.5F) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "onDoubleTap() can't doubletap");
                    }
                    return true;
                }
                if (scale == getDefaultScale()) {
                    scale = doubleTapScale;
                    if (scalePivot == null) {
                        scalePivot = new Point();
                    }
                    scalePivot.set(Math.round(e.getRawX()), Math.round(e.getRawY()));
                    displayRect.offset(displayRect.left - scalePivot.x, displayRect.top - scalePivot.y);
                    applyScale(contentRect, displayRect, scale, scalePivot);
                    displayMode = DISPLAY_SIZE_ZOOM;
                    needsOffsetUpdate = true;
                } else {
                    scale = getDefaultScale();
                    setScreenMode(screenMode3D, false);
                    resetDisplayScale();
                }
                refreshDisplayIfNeeded();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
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
            AppLog.debug(tag, "onDown() ## NOP ##");
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "onFling() ## NOP ##");
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "onLongPress() ## NOP ##");
        }
    }

    /**
     * Pinch step: multiplies scale by the detector's factor, keeps it between 1 and 4, moves
     * displayRect so the focus point stays put, and leaves the drawing to touchListener. Example:
     * fitted width 1000 at scale 1.2 gives 1200; with the focus at x 500 of 1000, the offset is
     * -100.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scaling is disabled while the root view is scrolled away from the top.
        if (CutinPreference.getMode() == 1 && !RootScrollView.isAtTop()) {
            return true;
        }
        if (touchMode == TOUCH_MODE_ZOOM) {
            float newScale = scale * detector.getScaleFactor();
            if (!isScaleWithinLimit(newScale)) {
                return true;
            }
            scale = newScale;
            if (newScale <= getDefaultScale()) {
                scale = getDefaultScale();
            }
            RectF rect = new RectF(0.0F, 0.0F, scaledVideoWidth, scaledVideoHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.mapRect(rect);
            contentRect = rect;
            if (scalePivot == null) {
                scalePivot = new Point();
            }
            scalePivot.set(Math.round(detector.getFocusX()), Math.round(detector.getFocusY()));
            int afterW = Math.round(scaledVideoWidth * scale);
            int afterH = Math.round(scaledVideoHeight * scale);
            // If the width did not change, no offset is needed.
            if (afterW == screenWidth) {
                return true;
            }
            float ratioX = (float) scalePivot.x / screenWidth;
            float ratioY = (float) scalePivot.y / screenHeight;
            displayRect.offset((afterW - screenWidth) * ratioX * -1.0F, (afterH - screenHeight) * ratioY * -1.0F);
            // Back at the top-left with the content filling the width, the layout's zoom state is
            // reset.
            if (displayRect.left == 0.0F && displayRect.top == 0.0F && afterW >= displayWidth) {
                videoDisplay.resetZoom();
            }
            needsOffsetUpdate = true;
        }
        return true;
    }

    /**
     * A pinch takes over from a pan and switches to ZOOM display.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (CutinPreference.getMode() == 1 && !RootScrollView.isAtTop()) {
            return true;
        }
        if (touchMode == TOUCH_MODE_NONE || touchMode == TOUCH_MODE_PAN) {
            touchMode = TOUCH_MODE_ZOOM;
            displayMode = DISPLAY_SIZE_ZOOM;
            scrollOrigin = null;
            if (scalePivot == null) {
                scalePivot = new Point();
            }
            scalePivot.set(Math.round(detector.getFocusX()), Math.round(detector.getFocusY()));
            refreshDisplayIfNeeded();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (touchMode == TOUCH_MODE_ZOOM) {
            touchMode = TOUCH_MODE_NONE;
        }
    }

    /**
     * Pan. It works only when zoomed and larger than the display. The offset follows the raw
     * finger movement since the last event; for example, moving 30 px left shifts the visible
     * window 30 px right, within the clamped range.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            if (displayMode != DISPLAY_SIZE_ZOOM) {
                return true;
            }
            if (screenWidth <= displayWidth && screenHeight <= displayHeight) {
                return true;
            }
            if (touchMode == TOUCH_MODE_NONE) {
                touchMode = TOUCH_MODE_PAN;
            }
            if (touchMode == TOUCH_MODE_PAN) {
                if (scrollOrigin == null) {
                    scrollOrigin = new Point((int) e2.getRawX(), (int) e2.getRawY());
                }
                int dx = Math.round(scrollOrigin.x - e2.getRawX());
                int dy = Math.round(scrollOrigin.y - e2.getRawY());
                // In CutinPreference mode 1, when the root scroll view is not at its top, the
                // vertical step is the stored origin y instead of dy.
                int offsetY = CutinPreference.getMode() == 1 && !RootScrollView.isAtTop() ? scrollOrigin.y : dy;
                scrollOrigin.set((int) e2.getRawX(), (int) e2.getRawY());
                displayRect.offset(dx * -1, offsetY * -1);
                needsOffsetUpdate = true;
                refreshDisplayIfNeeded();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "onShowPress() ## NOP ##");
        }
    }

    /**
     * A single tap with no gesture in progress closes the panels and toggles the controller.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (touchMode == TOUCH_MODE_NONE) {
            try {
                toggleDetailInfo();
                toggleHelpInfo();
                handleTapRefresh();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (AppLog.debugEnabled) {
            AppLog.debug(tag, "onSingleTapUp() ## NOP ##");
        }
        return false;
    }

    /**
     * Teardown. destroyed is set first so queued messages and prepare callbacks stop. Then the
     * dialog, audio focus, receiver, connection, settings, player and session are released, and
     * the status becomes 1. The eject receiver is unregistered in onActivityDetach.
     */
    public void onActivityDestroy() {
        synchronized (this) {
            try {
                destroyed = true;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (audioManager != null) {
                    int result = audioManager.abandonAudioFocus(audioFocusListener);
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "activityOnDestroy: abandonAudioFocus Called result=[" + result + "]");
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "activityOnDestroy: AudioManager is Null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (intentReceiver != null) {
                    context.unregisterReceiver(intentReceiver);
                    intentReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (seekHandler != null) {
                seekHandler = null;
            }
            bassBoost = null;
            virtualizer = null;
            if (connectionManager != null) {
                connectionManager.release();
                connectionManager = null;
            }
            if (getAppSettings() != null) {
                releaseApplicationState();
            }
            releaseMediaPlayer();
            callback.onPlaybackInactive();
            if (movieController != null) {
                movieController.stopProgressUpdate();
            }
            movieState.setStatus(1);
            try {
                if (helpInfo != null) {
                    helpInfo.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            releaseMediaSession();
        }
    }

    /**
     * Only a long-pressed back counts; any other key clears the flag.
     */
    public void onBackKeyState(int keyCode, KeyEvent event, boolean longPressed) {
        endWithBackKey = KeyEvent.KEYCODE_BACK == keyCode && longPressed;
    }

    /**
     * Ends trick play. Paused: pauses cleanly. Playing: settles at the current position and
     * restarts a rewind that SeekHandler paused at 0. Completed: shows the end after a fast
     * forward, or restarts from 0 after a rewind, when playFlag is play; otherwise it becomes
     * paused.
     */
    public void resumeFromSpeed() throws Exception {
        if (playSpeed != PLAY_SPEED_NORMAL) {
            connectionManager.setTrickPlayState(3, false);
            int status = movieState.getStatus();
            if (status == 6) {
                pausePlayback(true);
            } else if (status == 7) {
                seekToCurrentPosition();
                if (playSpeed == PLAY_SPEED_FAST_REWIND && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    resumeOnFocus = false;
                    acquireSoundEffect();
                    mediaPlayer.start();
                    openAudioEffectSession();
                }
                setPlaySpeed(PLAY_SPEED_NORMAL);
                scheduleHideControls();
            } else if (status == 9) {
                int previousSpeed = playSpeed;
                setPlaySpeed(PLAY_SPEED_NORMAL);
                movieController.setPausedIcon();
                if (playFlag == PLAY_FLAG_PLAY) {
                    if (previousSpeed == PLAY_SPEED_FARST_FORWARD) {
                        updateProgressToDuration();
                        callback.onPlaybackInactive();
                        movieController.stopProgressUpdate();
                        setBookmarkToDuration();
                        setPlayFlag(PLAY_FLAG_PAUSE);
                        movieState.setStatus(9);
                    } else if (previousSpeed == PLAY_SPEED_FAST_REWIND) {
                        seekToProgress(0);
                        startPlayback();
                    }
                } else {
                    movieController.setPausedIcon();
                    movieState.setStatus(6);
                }
            }
        }
    }

    /**
     * Activity pause: ends trick play, saves the bookmark, releases or pauses the player, sets
     * status 3, then restores the system UI. Statuses outside the listed cases keep the view in
     * place.
     */
    public void onActivityPause() throws Exception {
        synchronized (this) {
            connectionManager.setTrickPlayState(3, false);
            paused = true;
            boolean removeSurface = true;
            switch (movieState.getStatus()) {
                case 6:
                case 7:
                    if (playSpeed != PLAY_SPEED_NORMAL) {
                        if (playSpeed == PLAY_SPEED_FARST_FORWARD) {
                            movieController.endFastForward();
                        } else {
                            movieController.endRewind();
                        }
                        resumeFromSpeed();
                    }
                    movieController.stopProgressUpdate();
                    if (mediaPlayer != null) {
                        // The position is saved before the fall-through may release the player.
                        setBookmark(getCurrentPosition());
                    }
                    setPlaySpeed(PLAY_SPEED_NORMAL);
                    // fall through
                case 5:
                case 9:
                case 12:
                case 13:
                    if (movieState.getStatus() == 12 || movieState.getStatus() == 13) {
                        stopPlayback();
                    }
                    callback.onStopped();
                    if (stopPending) {
                        stopPending = false;
                        if (movieState.getStatus() != 7) {
                            movieState.setStatus(3);
                            callback.onStopped();
                            break;
                        }
                    } else {
                        // The audio effect panel still needs the player.
                        if (!effectPanelOpen) {
                            releaseMediaPlayer();
                            movieState.setStatus(3);
                            callback.onStopped();
                            break;
                        }
                        effectPanelOpen = false;
                        if (movieState.getStatus() != 7) {
                            movieState.setStatus(3);
                            callback.onStopped();
                            break;
                        }
                    }
                    pauseIfPlaying();
                    movieState.setStatus(3);
                    callback.onStopped();
                    break;
                case 8:
                case 11:
                    movieState.setStatus(3);
                    callback.onStopped();
                    break;
                case 10:
                    break;
                default:
                    removeSurface = false;
                    break;
            }
            if (removeSurface) {
                // The view is removed from movieLayout unless back was long-pressed;
                // onActivityResume or a window focus gain puts it back.
                if (!endWithBackKey) {
                    try {
                        movieLayout.removeViewAt(0);
                    } catch (NullPointerException ex) {
                        AppLog.errorThrowable(tag, ex, "Surface is not exist!!!");
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "Not Remove Surface!!! (EndWithBackKey)");
                }
                endWithBackKey = false;
            }
            // Settings are saved on every pause.
            SHApplication.getInstance().getContextHelper().save();
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
            rootView.setOnSystemUiVisibilityChangeListener(null);
            if (movieController != null) {
                movieController.hide();
            }
            if (!hasMenuKey) {
                rootView.setSystemUiVisibility(512);
            } else {
                rootView.setSystemUiVisibility(0);
            }
            stopTimerIfNeeded();
            needsRedraw = false;
        }
    }

    public void onActivityIdle() {
    }

    /**
     * A key press counts as use of the controller: while it is shown, its hide timer starts again.
     */
    public void notifyKeyInput() {
        if (movieController.isControllerShown()) {
            scheduleHideControls();
        }
    }

    /**
     * Lays out the side strips. With the extra area enabled and the common UI hidden, the strip
     * goes on one side chosen by the display rotation (1 and 3 are the landscape rotations), and
     * on top otherwise. The video then refits with its last size and the controller moves below
     * the strip.
     */
    public void applyDisplayLayout(boolean commonUIVisibility) {
        int insetSize = PlayerUtil.initDeviceQuirks(context);
        if (getAppSettings().isVisibleExArea()) {
            if (!commonUIVisibility) {
                int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == 1) {
                    videoDisplay.setInsets(0, 0, 0, insetSize, insetSize, 0, true);
                    setSideViewsVisible(false, true, false);
                } else if (rotation == 3) {
                    videoDisplay.setInsets(0, insetSize, 0, 0, insetSize, 0, true);
                    setSideViewsVisible(false, false, true);
                } else {
                    videoDisplay.setInsets(insetSize, 0, 0, 0, 0, 0, true);
                    setSideViewsVisible(true, false, false);
                }
            } else {
                videoDisplay.setInsets(0, 0, 0, 0, 0, 0, false);
                setSideViewsVisible(false, false, false);
            }
        } else {
            videoDisplay.setInsets(0, 0, 0, 0, 0, 0, false);
            setSideViewsVisible(false, false, false);
        }
        try {
            onPlayerVideoSizeChanged(rawVideoWidth, rawVideoHeight);
        } catch (Exception exception) {
        }
        int controllerTopY = !getAppSettings().isVisibleExArea() ? 0 : insetSize;
        movieController.updateLayoutForOrientation(commonUIVisibility, controllerTopY);
    }

    /**
     * Back from status 4: other players are paused and the settings reloaded.
     */
    public void onActivityRestart() {
        synchronized (this) {
            paused = false;
            if (movieState.getStatus() == 4) {
                sendPauseBroadcast();
                getAppSettings().reload(context);
                savedOrientation = getAppSettings().getSoundEffect();
            }
        }
    }

    /**
     * Pause, by status. Preparing only records the wish. Paused or playing ends any trick play at
     * the current position, pauses and sets status 6. Statuses 12 and 13 only record the wish.
     * flagUpdate false leaves playFlag at play, which the audio focus loss path uses.
     */
    public void pausePlayback(boolean flagUpdate) throws Exception {
        synchronized (this) {
            int status = movieState.getStatus();
            if (status == 5) {
                setPlayFlag(PLAY_FLAG_PAUSE);
            } else if (status == 6 || status == 7) {
                if (playSpeed == PLAY_SPEED_NORMAL) {
                    if (movieState.getStatus() == 7) {
                        pauseIfPlaying();
                    }
                } else {
                    if (playSpeed == PLAY_SPEED_FARST_FORWARD) {
                        movieController.endFastForward();
                    } else {
                        movieController.endRewind();
                    }
                    pauseIfPlaying();
                    seekToCurrentPosition();
                    setPlaySpeed(PLAY_SPEED_NORMAL);
                    if (connectionManager != null) {
                        connectionManager.setTrickPlayState(3, false);
                    }
                }
                movieController.setPausedIcon();
                movieController.stopProgressUpdate();
                movieState.setStatus(6);
                if (flagUpdate) {
                    setPlayFlag(PLAY_FLAG_PAUSE);
                }
                callback.onPlaybackInactive();
                movieController.show();
                stopTimerIfNeeded();
                needsRedraw = true;
            } else if (status == 12 || status == 13) {
                setPlayFlag(PLAY_FLAG_PAUSE);
            } else {
                AppLog.warn(tag, "pausekey: nop state.");
            }
            movieController.showPlayOrPauseButton(true);
        }
    }

    /**
     * Activity resume. Status 1 replays the error. Status 2 becomes 11 and reads the route.
     * Statuses 3 and 4 re-add the view when it was detached and the keyguard is unlocked, then set
     * 11 so surfaceCreated prepares again. Status 10 re-adds the view. Speed always returns to
     * normal.
     */
    public void onActivityResume() throws Exception {
        synchronized (this) {
            endWithBackKey = false;
            if (seekHandler == null) {
                seekHandler = new SeekHandler();
            }
            int status = movieState.getStatus();
            if (status == 1) {
                try {
                    updateConnectionState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handleError(errorCode);
            } else if (status == 2) {
                sendPauseBroadcast();
                if (status != 10) {
                    movieState.setStatus(11);
                }
                updateConnectionState();
                if (status == 10) {
                    handleError(errorCode);
                }
            } else if (status == 3 || status == 4) {
                if (surfaceDetached
                        && !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                    screenWidth = displayWidth;
                    screenHeight = displayHeight;
                    movieLayout.addView(this, 0, new LinearLayout.LayoutParams(screenWidth, screenHeight));
                    setOnTouchListener(touchListener);
                    movieLayout.setOnTouchListener(touchListener);
                    movieState.setStatus(11);
                }
                callback.onPlaybackInactive();
            } else if (status == 10) {
                screenWidth = displayWidth;
                screenHeight = displayHeight;
                movieLayout.addView(this, 0, new LinearLayout.LayoutParams(screenWidth, screenHeight));
                setOnTouchListener(touchListener);
            } else if (AppLog.debugEnabled) {
                AppLog.debug(tag, "activityOnResume: nop state.");
            }
            setPlaySpeed(PLAY_SPEED_NORMAL);
            needsRedraw = false;
            if (surfaceDetached && audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            paused = false;
        }
    }

    public void setActiveMediaSession(boolean on) {
        if (mediaSession != null) {
            mediaSession.setActive(on);
        }
    }

    public void setCallback(PlaybackCallback callbackArg) {
        callback = callbackArg;
    }

    /**
     * New intent while the view is alive. It reloads the playlist unless STRAT_TIME repeats, in
     * which case mode 2 finishes instead. Status 10 moves to 4 with onStopped. playFlag returns to
     * play and the pending bookmark is cleared. In status 1 the intent is ignored.
     */
    public void setNewIntent(Intent intent) throws Exception {
        synchronized (this) {
            sendPauseBroadcast();
            int state = movieState.getStatus();
            if (state != 1) {
                playMode = intent.getIntExtra("INT_PLAYMODE", 0);
                if (playMode == 4 || playMode == 3) {
                    playMode = 1;
                }
                Uri data = intent.getData();
                String type = intent.getType();
                dataUri = data;
                loopPlay = intent.getBooleanExtra("IS_LOOP_PLAY", false);
                if (intent.getStringExtra("STRAT_TIME") != null && intent.getStringExtra("STRAT_TIME").equals(startTime)) {
                    if (playMode == 2) {
                        callback.onFinishRequest();
                    }
                } else {
                    startTime = intent.getStringExtra("STRAT_TIME");
                    int bookmark;
                    if (playMode == 1 || playMode == 2) {
                        try {
                            bookmark = MediaQuery.parseLastSegmentId(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            bookmark = 0;
                        }
                        mediaSource.setPlayList(data, bookmark);
                    } else if (playMode == 4) {
                        int listIndex = intent.getIntExtra("INT_LIST_INDEX", 0);
                        mediaSource.setCurrentIndex(listIndex);
                    } else if (playMode == 5 || playMode == 7) {
                        mediaSource.setPlayList(data, -1);
                    } else {
                        try {
                            bookmark = MediaQuery.parseLastSegmentId(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            bookmark = 0;
                        }
                        mediaSource.setPlayList(data, bookmark);
                    }
                    if (detailInfo != null) {
                        detailInfo.setFormat(type);
                        detailInfo.loadFromUri(mediaSource.getCurrentId(), Uri.parse(mediaSource.getCurrentUriString()), playMode);
                        updateMediaMetadata();
                    }
                    if (state == 10) {
                        callback.onStopped();
                        movieState.setStatus(4);
                    }
                    setPlayFlag(PLAY_FLAG_PLAY);
                    pendingBookmark = 0;
                }
                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
            } else if (AppLog.debugEnabled) {
                AppLog.debug(tag, "No Processing");
            }
        }
    }

    /**
     * In CutinPreference mode 1, the root scroll view also receives the listener.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        if (CutinPreference.getMode() == 1) {
            RootScrollView root = (RootScrollView) ((Activity) context).findViewById(R.id.root_scroll_view);
            root.bindMovieView(this, l);
        }
        super.setOnTouchListener(l);
    }

    public void setPlayTimeText(int time) throws Exception {
        if (timeDisplay != null) {
            timeDisplay.setPlayTime(time);
        }
    }

    /**
     * Stores the choice and applies looping to the player, which must exist.
     */
    public void setRepeatMode(boolean flag) {
        synchronized (this) {
            if (getAppSettings() != null) {
                getAppSettings().setLoopPlay(flag);
            }
            mediaPlayer.setLooping(flag);
            acquireSoundEffect();
        }
    }

    /**
     * Steps the music stream by one, kept between 0 and its maximum (up at 15 of 15 stays 15), and
     * shows the system volume UI.
     */
    public void setVolumeUpDown(boolean hasUp) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volumeLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (hasUp) {
            volumeLevel = volumeLevel + 1;
        } else {
            volumeLevel = volumeLevel - 1;
        }
        if (volumeLevel > maxVolume) {
            volumeLevel = maxVolume;
        }
        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Only records the holder.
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
     * New surface. In status 11, the player is reattached and the source prepared again, unless
     * stopped, which gives status 8. In status 7 the same happens only in multi-window mode after
     * a share action, which this consumes.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            try {
                this.surfaceHolder = holder;
                int state = movieState.getStatus();
                if (state == 7) {
                    if (SHMediaMoviePlayerActivity.inMultiWindowMode && SHMediaMoviePlayerActivity.lastShareAction != -1) {
                        if (playFlag != PLAY_FLAG_STOP) {
                            if (AppLog.debugEnabled) {
                                AppLog.debug(tag, "### surfaceCreated() prepareVideo #7##");
                            }
                            prepareVideo();
                        } else {
                            movieState.setStatus(8);
                        }
                        SHMediaMoviePlayerActivity.lastShareAction = -1;
                    }
                } else if (state == 11) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(surfaceHolder);
                    }
                    if (playFlag != PLAY_FLAG_STOP) {
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "### surfaceCreated() prepareVideo ###");
                        }
                        prepareVideo();
                    } else {
                        movieState.setStatus(8);
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "surfaceCreated: no prepare");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the position when paused or playing. Then, in the loaded statuses, it drops the holder
     * and releases the player, so a new surface means a fresh prepare.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            try {
                int state = movieState.getStatus();
                if ((state == 6 || state == 7) && mediaPlayer != null) {
                    setBookmark(getCurrentPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                switch (movieState.getStatus()) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                        this.surfaceHolder = null;
                        releaseMediaPlayer();
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "surfaceDestroyed");
                        }
                        break;
                    default:
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "surfaceDestroyed: nop state.");
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The saved state includes a marker that makes the restored activity start paused.
     */
    public void saveState(Bundle outState) {
        outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_PLAYFLAG", playFlag);
        outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_DISPLAYSIZE", displayMode);
        outState.putInt("SH_MEDIA_PLAYER_BUNDLE_MOVIE_ERROR", errorCode);
        outState.putBoolean("BUNDLE_ZOMBIE_ACTIVITY", true);
        if (detailInfo != null) {
            outState.putLong("SH_MEDIA_PLAYER_BUNDLE_BOOKMARK", detailInfo.getPosition());
        }
    }

    public void registerExternalStorageListener() {
        synchronized (this) {
            try {
                registerMediaEjectReceiver();
            } catch (Exception e) {
                AppLog.warnThrowable(tag, e, "registerExternalStorageListener() failed : ");
            }
        }
    }

    /**
     * Activity detach: stops eject monitoring. Stopped becomes 4; paused, playing or completed
     * also become 4, with the view removed.
     */
    public void onActivityDetach() {
        synchronized (this) {
            if (mediaEjectReceiver != null) {
                context.unregisterReceiver(mediaEjectReceiver);
                mediaEjectReceiver = null;
            }
            callback.onPlaybackInactive();
            int state = movieState.getStatus();
            if (state == 3) {
                movieState.setStatus(4);
            } else if (state == 6 || state == 7 || state == 9) {
                movieState.setStatus(4);
                movieLayout.removeViewAt(0);
                return;
            } else if (state != 10) {
                return;
            }
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "Play Mode = " + playMode);
            }
        }
    }

    /**
     * Maps a player error to an app code. what 500 gives 7. Extras -2001 and -81 give 16, -11
     * gives 12, -52 to -33 give 16, and any other extra gives 7; for example -40 gives 16 and -32
     * gives 7. After handling, progress and buffer reset. Returning false lets MediaPlayer go on
     * to its completion callback.
     */
    public boolean onPlayerError(int what, int extra) throws Exception {
        int error = 16;
        if (what == 500) {
            AppLog.error(tag, "playerListenerError(), SHMP_ERR_TYPE_CONTENT_DECODE_ERROR");
            error = 7;
        } else {
            Object[] noArgs = new Object[0];
            switch (extra) {
                case -2001:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_NO_LICENSE");
                    break;
                case -11:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_TIMEOUT");
                    break;
                case -82:
                    AppLog.error(tag, "playerListenerError(), CONTENT_INVALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case -81:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_OPERATION_FAILED", noArgs);
                    break;
                case -52:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DEVICE_NOT_ACTIVATED", noArgs);
                    break;
                case -51:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DOMAIN_NOT_A_MEMBER", noArgs);
                    break;
                case -50:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DOMAIN_RENEW_REQUIRED", noArgs);
                    break;
                case -49:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DOMAIN_REQUIRED", noArgs);
                    break;
                case -48:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_SERVER_ERROR", noArgs);
                    break;
                case -47:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_NOTFOUND_PREVIEW_AVAILABLE", noArgs);
                    break;
                case -46:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_CRYPTO_ERROR", noArgs);
                    break;
                case -45:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DEVICE_DATA_MISMATCH", noArgs);
                    break;
                case -44:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DEVICE_ID_UNAVAILABLE", noArgs);
                    break;
                case -43:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_NETWORK_ERROR", noArgs);
                    break;
                case -42:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_DEVICEDATA_ACCESE", noArgs);
                    break;
                case -41:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_STORE_ACCESS", noArgs);
                    break;
                case -40:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_STORE_INVALID", noArgs);
                    break;
                case -39:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_STORE_CORRUPT", noArgs);
                    break;
                case -38:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_CLOCK_ERROR", noArgs);
                    break;
                case -37:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_CLOCKROLLBACK", noArgs);
                    break;
                case -36:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_OUTPUT_PROECTION_LEVEL", noArgs);
                    break;
                case -35:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_INSUFFICIENT_RIGHTS", noArgs);
                    break;
                case -34:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_NOT_YET_VALID", noArgs);
                    break;
                case -33:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_EXPIRED", noArgs);
                    break;
                case -32:
                    AppLog.error(tag, "playerListenerError(), DRM_ERR_LICENSE_NOT_FOUND", noArgs);
                    break;
                default:
                    AppLog.error(tag, "playerListenerError(), other -> SHMP_ERR_TYPE_CONTENT_DECODE_ERROR", noArgs);
                    break;
            }
            // License errors map to the no-permission error, a timeout to the streaming timeout.
            if (extra != -2001 && extra != -81) {
                if (extra == -11) {
                    error = 12;
                } else if (extra < -52 || extra > -33) {
                    error = 7;
                }
            }
        }
        handleError(error);
        seekToProgress(0);
        updateBufferingPercent(0);
        return false;
    }

    /**
     * Focus gain while not paused: in status 3 or 4 the view is re-added, and statuses 2, 3 and 4
     * become 11 and refresh the route. Losing focus during trick play ends it.
     */
    public void onActivityWindowFocus(boolean hasFocus) throws Exception {
        synchronized (this) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "activityOnWindowFocusChanged   mMovieState.getStatus() ::" + movieState.getStatus());
            }
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "activityOnWindowFocusChanged ::" + hasFocus);
            }
            if (hasFocus) {
                if (paused) {
                    return;
                }
                int state = movieState.getStatus();
                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                if (state == 3 || state == 4) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "activityOnWindowFocusChanged STOPPED|PAUSED|CONTINUABLE_ERROR");
                    }
                    if (movieLayout.getChildAt(0) != null) {
                        movieLayout.removeViewAt(0);
                    }
                    movieLayout.addView(this, 0, new LinearLayout.LayoutParams(screenWidth, screenHeight));
                    setOnTouchListener(touchListener);
                    movieLayout.setOnTouchListener(touchListener);
                }
                if (state == 2 || state == 3 || state == 4) {
                    sendPauseBroadcast();
                    if (state != 10) {
                        movieState.setStatus(11);
                    }
                    updateConnectionState();
                    if (state == 10) {
                        handleError(errorCode);
                    }
                } else if (state == 7) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "activityOnWindowFocusChanged: MV_ST_MEDIA_PLAYING");
                    }
                } else if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "activityOnWindowFocusChanged: nop state.");
                }
            } else if (playSpeed != PLAY_SPEED_NORMAL) {
                if (movieController != null) {
                    if (playSpeed == PLAY_SPEED_FARST_FORWARD) {
                        movieController.endFastForward();
                    } else {
                        movieController.endRewind();
                    }
                }
                resumeFromSpeed();
            }
        }
    }

    /**
     * Same steps as onActivityConfigChanged, run when entering or leaving multi-window mode.
     */
    public void onMultiWindowModeChange(boolean isInMultiWindowMode) {
        synchronized (this) {
            displayMode = DISPLAY_SIZE_NORMAL;
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "onMultiWindowModeChanged() Called : " + isInMultiWindowMode);
            }
            try {
                refreshViewSize(isInMultiWindowMode);
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "onMultiWindowModeChanged() mScreenMode3D : " + screenMode3D);
                }
                setScreenMode(screenMode3D, false);
                if (getHelpInfoVisibility()) {
                    helpInfo.refresh();
                }
                if (detailInfo.isVisible()) {
                    detailInfo.updateLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Media keys: a key down starts the action, and the key up of rewind or fast forward ends
     * trick play. Other key ups do nothing.
     */
    public void handleKeyEvent(KeyEvent event) throws Exception {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    seekTo(0);
                    movieController.setProgress(0);
                    stopPlayback();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    playNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    playPreviousTrackPublic();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    fastRewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    fastForward();
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "avrcpKeyCmd onReceive() Other");
                    }
                    break;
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
                    resumeFromSpeed();
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug(tag, "avrcpKeyCmd onReceive() KeyEvent.ACTION_UP Other");
                    }
                    break;
            }
        }
    }

    /**
     * Play, by status. Preparing records the wish. Paused either starts playback or ends trick
     * play. Playing ends trick play. Stopped prepares again. Completed starts the next track,
     * setting status 7 first unless the source is DRM.
     */
    public void playFromCurrentState() throws Exception {
        synchronized (this) {
            switch (movieState.getStatus()) {
                case 5:
                case 12:
                case 13:
                    setPlayFlag(PLAY_FLAG_PLAY);
                    break;
                case 6:
                    if (playSpeed != PLAY_SPEED_NORMAL) {
                        seekToCurrentPosition();
                        setPlaySpeed(PLAY_SPEED_NORMAL);
                        setPlayFlag(PLAY_FLAG_PLAY);
                        movieState.setStatus(7);
                        scheduleHideControls();
                        break;
                    }
                    startPlayback();
                    scheduleHideControls();
                    break;
                case 7:
                    if (playSpeed != PLAY_SPEED_NORMAL) {
                        seekToCurrentPosition();
                        setPlaySpeed(PLAY_SPEED_NORMAL);
                    }
                    break;
                case 8:
                    setPlayFlag(PLAY_FLAG_PLAY);
                    prepareVideo();
                    break;
                case 9:
                    if (checkDrmContent(mediaSource.getFilePath())) {
                        if (AppLog.debugEnabled) {
                            AppLog.debug(tag, "MSDRM content");
                        }
                    } else {
                        movieState.setStatus(7);
                    }
                    setPlayFlag(PLAY_FLAG_PLAY);
                    moveToNextTrackAndPrepare();
                    scheduleHideControls();
                    break;
                default:
                    AppLog.warn(tag, "playkey: nop state.");
                    break;
            }
            movieController.showPlayOrPauseButton(false);
        }
    }

    /**
     * Playing pauses; paused, stopped or completed plays; other statuses are ignored.
     */
    public void togglePlayPause() throws Exception {
        if (getMovieState() == 7) {
            pausePlayback(true);
        } else if (getMovieState() == 6 || getMovieState() == 8 || getMovieState() == 9) {
            playFromCurrentState();
        }
    }

    /**
     * Hooks on the activity side. onError receives type 1 or 2, as handleError chooses, together
     * with the error code.
     */
    public interface PlaybackCallback {
        void onVideoSizeChanged();

        void onDisplaySizeChanging();

        void onFinishRequest();

        void onPlaybackActive();

        void onError(int type, int code);

        void onPlaybackInactive();

        void onStopped();

        void onCompleted();

        void onCommand(int command);
    }

    // Repeats seeks by a fixed step while fast forwarding or rewinding.
    public class SeekHandler extends Handler {
        /**
         * Step in milliseconds; negative for rewind.
         */
        private int seekStep = 2000;
        private int seekPosition = 0;
        private int seekDuration = 0;

        public void setSeekStep(int step) {
            seekStep = step;
        }

        public void setSeekPosition(int current, int duration) {
            seekPosition = current;
            seekDuration = duration;
        }

        /**
         * Only one pending step is allowed at a time.
         */
        public void scheduleSeek(int delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        /**
         * One trick-play step: move by the step, clamp to between 0 and the duration, seek, and
         * repeat every 500 ms while the next step stays before the end. Example: forward from
         * 10000 of 60000 seeks 12000, 14000 and so on, stopping after 58000. A rewind that reaches
         * 0 seeks there, waits 100 ms and pauses the player.
         */
        @Override
        public void handleMessage(Message message) {
            if (playSpeed != PLAY_SPEED_NORMAL && seekPosition != seekDuration && mediaPlayer != null) {
                int state = movieState.getStatus();
                if (state == 6 || state == 7 || state == 9 || state == 10 || state == 11) {
                    seekPosition += seekStep;
                    if (movieController != null) {
                        if (seekPosition > seekDuration) {
                            seekPosition = seekDuration;
                        } else if (seekPosition < 0) {
                            seekPosition = 0;
                        }
                    }
                    // If the player is not playing when 0 is reached, the loop keeps seeking to 0
                    // every 500 ms until the speed returns to normal.
                    if (seekPosition == 0) {
                        movieController.setSeekPosition(0);
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(0);
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mediaPlayer.pause();
                            releaseSoundEffect();
                            return;
                        }
                    }
                    mediaPlayer.seekTo(seekPosition);
                    if (seekPosition + seekStep < seekDuration) {
                        seekHandler.scheduleSeek(500);
                    }
                }
            }
        }
    }

    /**
     * Sets the source off the main thread, then passes control back through messageHandler.
     */
    private class DataSourceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "doInBackground");
                }
                // The dialog is requested before the possibly slow setDataSource. The lock keeps
                // other synchronized view methods out until it finishes.
                messageHandler.sendMessage(messageHandler.obtainMessage(SHOW_DATA_SOURCE_DIALOG));
                synchronized (MovieView.this) {
                    if (mediaPlayer != null) {
                        setDataSource();
                    }
                }
            } catch (Exception e) {
                AppLog.errorThrowable(tag, e, "setDataSource Exception: ");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "onPostExecute");
            }
            // A failed source has already released the player through the error it posted before
            // this, so only a player with its source set goes on to prepareVideoSource.
            if (mediaPlayer != null) {
                messageHandler.sendMessage(messageHandler.obtainMessage(SET_DATA_SOURCE_FINISH));
            } else if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            if (AppLog.debugEnabled) {
                AppLog.debug(tag, "onPreExecute");
            }
        }
    }

    /**
     * Each callback ignores any player other than the current one, so events from a released
     * player do not change this view's state.
     */
    class PlayerListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {
        @Override
        public void onBufferingUpdate(MediaPlayer player, int percent) {
            try {
                if (mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    updateBufferingPercent(percent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            try {
                if (mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else if (!loopPlay) {
                    if (!mediaPlayer.isLooping()) {
                        onPlayerCompletion();
                    }
                } else {
                    startPlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            if (destroyed) {
                return false;
            }
            try {
                if (movieState.getStatus() == 9
                        || pendingBookmark >= movieController.duration && movieController.duration > 0) {
                    movieState.setStatus(8);
                    pendingBookmark = 0;
                    if (timeDisplay != null) {
                        timeDisplay.setTotalTime(movieController.duration);
                        timeDisplay.setPlayTime(movieController.duration);
                    }
                    return false;
                }
                if (mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    onPlayerError(what, extra);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer player, int what, int extra) {
            try {
                if (mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else if (what == 1 && (extra == -32 || extra == -33)) {
                    prepareError = extra;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            // onPrepared work is posted to messageHandler with a 160 ms delay, so it runs on that
            // handler's thread. The destroyed check drops it if the view was torn down in the
            // meantime. prepared becomes true only for the current player.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    try {
                        if (mediaPlayer == player) {
                            prepared = true;
                            onPlayerPrepared();
                            mediaPlayer.setLooping(getAppSettings().isLoopPlay());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 160L);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            try {
                if (mediaPlayer != player) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("MediaPlayerListener", "Different instance's notification!!");
                    }
                } else {
                    rawVideoWidth = width;
                    rawVideoHeight = height;
                    int orientation = width > height ? 1 : 0;
                    videoOrientation = orientation;
                    videoOrientation = width == height ? 2 : orientation;
                    onPlayerVideoSizeChanged(width, height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
