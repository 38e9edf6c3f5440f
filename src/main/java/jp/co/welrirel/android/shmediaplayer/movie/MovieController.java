/*
 * Binds a video player's on-screen controls (seek bar, large play and pause buttons, share button,
 * play-time text, tint and bar views) to a MovieView and keeps them in step with playback. The
 * constructor captures layout references, initViews wires the listeners, and setMovieView supplies
 * the player those listeners call into. A Handler loop, started by startProgressUpdates and ended
 * by stopProgressUpdate or PLAY_END, reads the position about once a second and pushes it into the
 * seek bar and time text. show and hide fade the control pane and action bar and toggle window
 * fullscreen, while updateLayoutForOrientation sets tints, margins and padding for fullscreen,
 * landscape or portrait.
 */
package jp.co.welrirel.android.shmediaplayer.movie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import preference.CutinPreference;

import app.gartanor.CutinController;
import app.gartanor.PlayerPanel;

import app.movie.info.AppLog;
import app.movie.info.PlayTimeView;
import app.movie.info.PlayerUtil;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;

import movie.button.MovieButtonCompat;

/**
 * プレイヤーUIとユーザ操作を担うクラス.
 */
public class MovieController {

    /**
     * Player that the listeners and progress loop call into; it is null until setMovieView. Most
     * callers reach it inside try blocks, so events that arrive earlier are caught and printed or
     * logged.
     */
    private MovieView movieView = null;
    /**
     * コントローラレイアウト.
     */
    private LinearLayout controllerLayout = null;
    /**
     * Its isShown result decides whether show and hide act, and isControllerShown reports it.
     */
    private SlidingPaneLayout slidingPane = null;

    /**
     * シークバー.
     */
    private SeekBar seekBar = null;

    /**
     * 再生ボタン.
     */
    private ImageButton playButtonBig = null;

    /**
     * 一時停止ボタン.
     */
    private ImageButton pauseButtonBig = null;

    /** 右側に表示する着色View. */
    private View tintViewRight = null;
    /** 下(横時)に表示する着色View. */
    private View tintViewBottomLand = null;
    /** 下(縦時)に表示する着色View. */
    private View tintViewBottomPort = null;
    /** 左側に表示する着色View. */
    private View tintViewLeft = null;
    /** 下部のバーをラップするView. */
    private View bottomBarWrapper = null;
    /** メインレイアウト(MovieControllerMainLayout). */
    private View mainLayout = null;

    /**
     * プレイ時間表示テキスト.
     */
    private TextView playTimeText = null;

    /**
     * メッセージ応答待ち.
     */
    private boolean pendingAction = false;

    /**
     * 動画の再生時間(ミリ秒).
     */
    public int duration = 0;

    /**
     * Expected to be an Activity: most methods cast it without checking, and only
     * setPlayPauseButtonVisibility tests it first.
     */
    private Context context = null;

    private View rootView = null;

    /**
     * Read once in the constructor and always the inverse of permanentMenuKey; show and hide test
     * both before changing system UI visibility.
     */
    private boolean noPermanentMenuKey = true;

    private boolean permanentMenuKey = true;

    /** シークバーに対するタッチイベント発生時はtrue. */
    private boolean mTouchingSeekBar = false;

    /**
     * Sets movie view.
     * @param movieView
     */
    public void setMovieView(final MovieView movieView) {
        // Must be called before user input reaches the listeners, since the seek, click and
        // progress paths all call through this reference.
        this.movieView = movieView;
    }

    /**
     * シークバーのタッチリスナー.
     */
    private View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {

        // Pauses playback while a finger is on the seek bar and resumes it on release or cancel;
        // only a touch that actually paused playback resumes it.
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            CutinController instance = CutinController.getInstance();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Touching the bar while paused leaves mTouchingSeekBar false, so the matching
                    // ACTION_UP does not start playback.
                    boolean moviePlaying = movieView != null && movieView.isPlaying();
                    if (moviePlaying) {
                        // 動画再生中の場合だけ一時停止する.
                        requestPlayOrPauseQuietly(false);
                        // ACTION_DOWNに対応するACTION_UP or ACTION_CANCELを検出する為、タッチ中にする.
                        mTouchingSeekBar = true;
                        // INVISIBLE keeps the center area's layout space, unlike GONE.
                        setPlayPauseButtonVisibility(View.INVISIBLE);
                    }

                    // When CutinPreference mode is 1, the CutinController's pending work is
                    // cancelled on every touch-down, whether or not playback was paused.
                    if (CutinPreference.getMode() == 1) {
                        instance.cancelPending();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mTouchingSeekBar) {
                        // タッチ終了時に再生を再開する.
                        mTouchingSeekBar = false;
                        requestPlayOrPauseQuietly(true);
                        setPlayPauseButtonVisibility(View.VISIBLE);
                    }
                    // Tested after the resume above, so the reset runs only if playback is running
                    // after release; posting it defers the reset to a later pass of this thread's
                    // message loop.
                    if (CutinPreference.getMode() == 1 && movieView != null && movieView.isPlaying()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                instance.reset();
                            }
                        });
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled touch restores the button and resumes what the touch paused.
                    if (mTouchingSeekBar) {
                        mTouchingSeekBar = false;
                        requestPlayOrPauseQuietly(true);
                        setPlayPauseButtonVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    // We are not interested in other actions
                    break;
            }
            // ここでTrueを返すとSeekBarのドラッグ操作が出来なくなる.
            return false;
        }
    };

    /**
     * 進捗状態変更時に呼び出されるリスナー.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

        /** 
         * 進捗状態変更時.
         * 進捗値変更されるとシーク実行.
         */
        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromuser) {
            // Only user drags seek; setProgress calls from the progress loop arrive with fromuser
            // false, so they never seek back to the displayed position.
            if (fromuser == false) {
                return;
            }

            // Progress counts whole seconds, so a drag to 42 seeks to 42,000 ms; positions inside
            // a second cannot be chosen.
            try {
                // 指定したシーク位置(ミリ)にシーク
                movieView.seekByKey(progress * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** 
         * タッチ開始時.
         * シークバードラッグ開始時のタイマー停止.
         */
        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            // Paired with onStopTrackingTouch: the timer is stopped for the drag and the hide
            // schedule is restarted when the drag ends.
            try {
                movieView.stopTimerIfNeeded();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** 
         * タッチ終了時.
         * シークバードラッグ終了時のタイマー開始
         */
        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            try {
                // コントローラが消えるタイマを開始.
                movieView.scheduleHideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * クリック時のイベントリスナー.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // The large play and pause buttons share one path and the share button another; any other
        // id falls through and does nothing.
        @Override
        public void onClick(final View view) {
            try {
                // ID取得
                final int id = view.getId();

                boolean playTrue = true;
                boolean showPlayButton = true;

                if (id == R.id.MoviePlayButtonBig || id == R.id.MoviePauseButtonBig) {
                    // 再生
                    if (movieView.getMovieState() == 7) {
                        // State 7 pauses; states 6, 8 or 9 cancel trick play and resume; in any
                        // other state only the buttons below change.
                        movieView.pausePlayback(playTrue);
                    } else if (movieView.getMovieState() == 6
                            || movieView.getMovieState() == 8
                            || movieView.getMovieState() == 9) {
                        movieView.cancelTrickPlay();
                        movieView.playFromCurrentState();
                    }

                    // Clears the same flag that endFastForward and endRewind clear.
                    pendingAction = false;
                    // showPlayButtonがfalseの場合、pauseボタンを表示する
                    if (id == R.id.MoviePlayButtonBig) {
                        // Clicking play shows the pause button and clicking pause shows the play
                        // button, whichever playback branch ran above.
                        showPlayButton = false;
                    }
                    showPlayOrPauseButton(showPlayButton);

                    // Forwards the same click to the PlayerPanel singleton when it exists, after
                    // the local state has been updated.
                    PlayerPanel instance = PlayerPanel.getInstance();
                    if (instance != null) {
                        instance.onClick(view);
                    }
                    return;
                } else if (id == R.id.MovieShareButton) {
                    // The share button is passed to MovieView as a command keyed by its view id.
                    movieView.sendCommand(id);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 触った時のリスナー
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        /**
         * 触った時のイベントハンドラ
         */
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            // Any touch on the controller layout restarts the auto-hide timer; returning false
            // leaves the event for the child views.
            try {
                // コントローラが消えるタイマーを開始.
                movieView.scheduleHideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * プログレスのイベントハンドラ.
     */
    private Handler progressHandler = new Handler() {

        // Codes: 1 is only logged, 2 drives the once-per-second refresh, 3 clears the queue, 4
        // starts the refresh and 5 stops it. Handler() with no looper binds to the thread that
        // built this controller, so every case runs there.
        @Override
        public void handleMessage(final Message message) {
            try {
                int pos = 0;
                switch (message.what) {
                    case 1: // FADE_OUT
                        AppLog.debug("MovieController", "mHandler#handleMessage(FADE_OUT) ..");
                        break;
                    case 2: // SHOW_PROGRESS
                        AppLog.debug("MovieController", "mHandler#handleMessage(SHOW_PROGRESS) ..");
                        // Refreshes only in states 7 or 6; in any other state no new SHOW_PROGRESS
                        // is queued, which ends the loop until START_PROGRESS arrives again.
                        if (movieView.getMovieState() == 7
                                || movieView.getMovieState() == 6) {
                            movieView.updateDurationIfUnknown();

                            // The next tick aims at the next whole second: with pos 12,250 the
                            // remainder 250 is under 300, so the delay is 750 ms; with pos 12,700
                            // and a nonzero play speed the delay stays 1000 ms rather than 300;
                            // with play speed 0 the remainder is always subtracted.
                            pos = syncProgress();
                            // The time text is updated only once initViews has found the text
                            // view.
                            if (playTimeText != null) {
                                movieView.setPlayTimeText(pos);
                            }
                            // 現在の再生時間を1秒毎にシークバーへ反映
                            sendMessageDelayed(obtainMessage(2),
                                    1000 - ((movieView.getPlaySpeed() == 0 || 300 > (pos % 1000)) ? (pos % 1000) : 0));
                        }
                        break;
                    case 3: // PLAY_END
                        AppLog.debug("MovieController", "mHandler#handleMessage(PLAY_END) ..");
                        // Removes every pending message, including a queued START_PROGRESS or
                        // STOP_PROGRESS, not just SHOW_PROGRESS.
                        progressHandler.removeCallbacksAndMessages(null);
                        break;
                    case 4: // START_PROGRESS
                        AppLog.debug("MovieController", "mHandler#handleMessage(START_PROGRESS) ..");
                        // A queued SHOW_PROGRESS means the loop is already running; starting a
                        // second chain would double the update rate.
                        if (progressHandler.hasMessages(2)) {
                            AppLog.debug("MovieController", "mHandler#handleMessage(START_PROGRESS): return, has SHOW_PROGRESS.");
                            return;
                        }
                        if (movieView.getMovieState() == 7
                                || movieView.getMovieState() == 6) {
                            pos = syncProgress();
                            if (playTimeText != null) {
                                movieView.setPlayTimeText(pos);
                            }
                            // The first tick aligns to the next second without the speed rule used
                            // in SHOW_PROGRESS: pos 3,400 waits 600 ms.
                            sendMessageDelayed(obtainMessage(2), 1000 - (pos % 1000));
                        }
                        break;
                    case 5: // STOP_PROGRESS
                        AppLog.debug("MovieController", "mHandler#handleMessage(STOP_PROGRESS) ..");
                        // The controller is shown on stop unless the state is 5, 1 or 3; the
                        // refresh loop is stopped in every state.
                        if (movieView.getMovieState() != 5
                                && movieView.getMovieState() != 1
                                && movieView.getMovieState() != 3) {
                            // コントローラーの表示を併せて行う
                            show();
                        }

                        progressHandler.removeMessages(2);
                        break;
                }
            } catch (Exception e) {
                AppLog.debugThrowable("MovieController", e, "mHandler#handleMessage: failed.");
            }
        }
    };

    /**
     * 現在の再生時間と、シークバーのprogressを合わせる.
     */
    private int syncProgress() {
        // One reading feeds both the seek bar and the time text, so they agree.
        int pos = movieView.getCurrentPosition();
        setProgress(pos);
        return pos;
    }

    /**
     * フルスクリーンを解除するか.
     * @param show trueの場合はフルスクリーンを解除し、falseの場合はフルスクリーン化する
     */
    private void setFullscreen(final boolean show) {
        // show passes true to leave fullscreen and hide passes false to enter it.
        Window window = ((Activity) context).getWindow();
        if (show) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * フェード処理
     * @param view
     * @param show trueは表示
     */
    private void fadeView(final View view, final boolean show) {
        // Setting alpha to 0 right after making the view visible makes every fade-in start fully
        // transparent.
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0.0f);
        }

        final float targetAlpha = show ? 1.0f : 0.0f;
    
        view.animate()
                .alpha(targetAlpha)
                .setDuration(50)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        // Only a fade-out changes visibility at the end: the view turns GONE, so
                        // isShown on slidingPane stays true until this 50 ms animation finishes.
                        if (!show) {
                            view.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /** 着色View(余白用・単色)・下部バー(位置調整)の参照を取得. */
    private void bindViews(final View view) {
        // Looked up from the view passed to the constructor; updateLayoutForOrientation
        // dereferences them without null checks, so they must exist in that layout.
        tintViewRight = view.findViewById(R.id.tint_view_right);
        tintViewBottomLand = view.findViewById(R.id.tint_view_bottom_land);
        tintViewBottomPort = view.findViewById(R.id.tint_view_bottom_port);
        tintViewLeft = view.findViewById(R.id.tint_view_left);
        bottomBarWrapper = view.findViewById(R.id.bottom_bar_wrapper);
        mainLayout = view.findViewById(R.id.MovieControllerMainLayout);
    }

    private int dpToPx(final int i) {
        // Rounds to the nearest pixel: 48 dp at density 2.75 gives 132.0 + 0.5, truncated to 132;
        // 10 dp at density 1.5 gives 15.5, truncated to 15.
        return (int)(i * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * MovieControllerを閉じる
     */
    public void hide() {
        // Locks on this like show and isControllerShown, so their visibility checks and fade
        // starts do not interleave between threads.
        synchronized (this) {
            // The lookup result is null when the window decor has no framework action bar
            // container.
            View actionBarContainer = getActionBarContainer();
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.GONE);
            }

            // Fades the pane only if it is shown; the delayed fullscreen step below runs either
            // way.
            if (slidingPane.isShown()) {
                fadeView(slidingPane, false);
            }

            // Runs after 50 ms, the same length as the fade, whether or not the pane was faded.
            new Handler().postDelayed(new Runnable() {
    
                @Override
                public void run() {
                    // メニューキーが無い場合、50ms遅延後にシステムUIを隠す
                    if (!permanentMenuKey) {
                        if (noPermanentMenuKey) {
                            rootView.setSystemUiVisibility(0x1202);
                        }
                    }
                    // フルスクリーン化.
                    setFullscreen(false);
                }
            }, 50);
        }
    }

    /**
     * MovieControllerを表示する
     */
    public void show() {
        synchronized (this) {
            // Does nothing while the pane still counts as shown, including during a fade-out that
            // has not yet reached GONE.
            if (!slidingPane.isShown()) {
                // フルスクリーン化を解除.
                setFullscreen(true);
    
                // メニューキーが無い場合、即時実行
                if (!permanentMenuKey) {
                    if (noPermanentMenuKey) {
                        rootView.setSystemUiVisibility(0x200);
                    }
                }
    
                // The pane and action bar fade in 50 ms later, and only when the Activity has an
                // action bar; without one the pane stays hidden.
                if (((Activity) context).getActionBar() != null) {
                    new Handler().postDelayed(new Runnable() {
    
                        @Override
                        public void run() {
                            View view = getActionBarContainer();
    
                            fadeView(slidingPane, true);
                            // In CutinPreference mode 0 the action bar always fades in; otherwise
                            // only while RootScrollView reports it is at the top.
                            if (CutinPreference.getMode() == 0 || RootScrollView.isAtTop()) {
                                fadeView(view, true);
                            }
                        }
    
                    }, 50);
                }
            }
        }
    }

    /**
     * 動画の再生状態を監視する処理を開始する.
     */
    public void startProgressUpdates() {
        // Removing a queued START_PROGRESS first collapses repeated calls into one pending start.
        if (progressHandler.hasMessages(4)) {
            progressHandler.removeMessages(4);
        }

        Message message = progressHandler.obtainMessage(4);
        // A delay of 0 still goes through the queue, so the start runs on the handler's thread
        // after messages already due.
        progressHandler.sendMessageDelayed(message, 0);
    }

    /**
     * 動画の再生状態を監視する処理を停止する.
     */
    public void stopProgressUpdate() {
        // Queued like the start, so a stop sent after a start runs after it; it does not remove a
        // pending START_PROGRESS.
        Message message = progressHandler.obtainMessage(5);
        progressHandler.sendMessageDelayed(message, 0);
    }

    /**
     * 再生または一時停止ボタンを表示する.
     * @param showPlayButton trueの場合は再生ボタンを表示
     */
    public void showPlayOrPauseButton(final boolean showPlayButton) {
        // Exactly one of the two large buttons is visible after either branch.
        if (showPlayButton) {
            // 再生ボタンを表示
            pauseButtonBig.setVisibility(View.GONE);
            playButtonBig.setVisibility(View.VISIBLE);
        } else {
            // 一時停止ボタンを表示
            playButtonBig.setVisibility(View.GONE);
            pauseButtonBig.setVisibility(View.VISIBLE);
        }
    }

    /**
     * シーク位置を更新する.
     * @param pos シーク位置(ミリ)
     */
    public void setProgress(final int pos) {
        // Values are milliseconds and progress is truncated whole seconds: with duration 90,500 a
        // pos of 95,000 sets 90 and a pos of 45,999 sets 45. While duration is still 0, any
        // positive pos sets 0.
        final int maxDuration = duration;
        // 最大時間を超えていたら最大秒(pos = maxDuration)を設定
        if (pos > maxDuration) {
            seekBar.setProgress(maxDuration / 1000);
        } else {
            seekBar.setProgress(pos / 1000);
        }
    }
    
    /**
     * シークバーの位置を設定する.
     * @param pos シーク位置(ミリ)
     */
    public void setSeekPosition(final int pos) {
        // The rule is the same as setProgress: progress is pos in whole seconds, capped at
        // duration / 1000.
        final int maxDuration = duration;
        // 最大時間を超えていたら最大秒(pos = maxDuration)を設定
        if (pos > maxDuration) {
            seekBar.setProgress(maxDuration / 1000);
        } else {
            seekBar.setProgress(pos / 1000);
        }
    }

    /**
     * Picks one of three layouts: fullscreen, landscape by display rotation, or portrait for any
     * other rotation. padding is in pixels and goes on the side opposite the 48 dp tint in
     * landscape. The bottom margin goes on bottomBarWrapper in CutinPreference mode 0, otherwise
     * on mainLayout.
     */
    public void updateLayoutForOrientation(final boolean isFullScreen, final int padding) {
        int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
        int bottomBarMargin = 0;
        int bottomPadding = dpToPx(10);
        int leftPadding = 0;
        int rightPadding = 0;
        // Fullscreen wins over rotation: only the landscape bottom tint shows, the bottom margin
        // is 0, and the padding is 10 dp on top only.
        if (isFullScreen) {
            // フルスクリーン時は下部の着色Viewのみ表示
            tintViewBottomLand.setVisibility(View.VISIBLE);
            tintViewBottomPort.setVisibility(View.GONE);
            tintViewLeft.setVisibility(View.GONE);
            tintViewRight.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams prms = (ViewGroup.MarginLayoutParams) (CutinPreference.getMode() == 0 ?
                    bottomBarWrapper : mainLayout).getLayoutParams();
            if (prms != null) {
                prms.setMargins(0, 0, 0, bottomBarMargin);
            }
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) { // 横画面
            // 下部余白を追加
            tintViewBottomLand.setVisibility(View.VISIBLE);
            tintViewBottomPort.setVisibility(View.GONE);

            // ROTATION_270 puts the 48 dp tint on the left; at density 2 with padding 24, the
            // wrapper gets 96 px on the left and 24 px on the right.
            if (rotation == Surface.ROTATION_270) {
                // 左余白を追加し、右には引数のpaddingを設定
                tintViewLeft.setVisibility(View.VISIBLE);
                tintViewRight.setVisibility(View.GONE);
                leftPadding = dpToPx(48);
                rightPadding = padding;
            } else if (rotation == Surface.ROTATION_90) {
                // 右余白を追加し、左には引数のpaddingを設定
                tintViewLeft.setVisibility(View.GONE);
                tintViewRight.setVisibility(View.VISIBLE);
                leftPadding = padding;
                rightPadding = dpToPx(48);
            }
            ViewGroup.MarginLayoutParams prms = (ViewGroup.MarginLayoutParams) (CutinPreference.getMode() == 0 ?
                    bottomBarWrapper : mainLayout).getLayoutParams();
            prms.setMargins(0, 0, 0, bottomBarMargin);
            bottomBarWrapper.setPadding(leftPadding, bottomPadding, rightPadding, 0);
            // Returns early so the side padding set above is not overwritten by the top-only
            // padding at the end.
            return;
        } else {
            // 下部余白を追加
            tintViewBottomLand.setVisibility(View.GONE);
            // Portrait shows only the portrait bottom tint and lifts the target view with a 48 dp
            // bottom margin.
            tintViewBottomPort.setVisibility(View.VISIBLE);
            tintViewLeft.setVisibility(View.GONE);
            tintViewRight.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams prms = (ViewGroup.MarginLayoutParams) (CutinPreference.getMode() == 0 ?
                    bottomBarWrapper : mainLayout).getLayoutParams();
            if (prms != null) {
                prms.setMargins(0, 0, 0, dpToPx(48));
            }
        }
        bottomBarWrapper.setPadding(0, bottomPadding, 0, 0);
    }

    public void initViews() {
        // Must run after the constructor and before setDuration, setProgress, setBufferedPercent
        // or showPlayOrPauseButton, which use the views found here.
        controllerLayout.setOnTouchListener(touchListener);
        // ボタンのクリックリスナー設定
        MovieButtonCompat.viewAdapterFor(context).setShareButtonInBottomButtonArea((Activity)context, clickListener);

        seekBar = (SeekBar) controllerLayout.findViewById(R.id.MovieSeekBar);
        // This max holds until setDuration replaces it with the duration in seconds.
        seekBar.setMax(1000);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setOnSeekBarChangeListener(seekChangeListener);
        // Not focusable, so key navigation cannot move focus onto the bar.
        seekBar.setFocusable(false);
        seekBar.clearFocus();
        seekBar.setOnTouchListener(seekBarTouchListener);
        MovieButtonCompat.viewAdapterFor(context).updateBottomButtons(controllerLayout);

        // The large buttons are found in the whole Activity layout, not in controllerLayout, and
        // both share clickListener.
        playButtonBig = (ImageButton) ((Activity)context).findViewById(R.id.MoviePlayButtonBig);
        playButtonBig.setOnClickListener(clickListener);

        pauseButtonBig = (ImageButton) ((Activity)context).findViewById(R.id.MoviePauseButtonBig);
        pauseButtonBig.setOnClickListener(clickListener);

        playTimeText = (TextView) controllerLayout.findViewById(R.id.MoviePlayTimeTextView);
    }

    /**
     * 再生ボタンを表示する.
     */
    public void setPausedIcon() {
        showPlayOrPauseButton(true);
    }

    /**
     * メッセージ応答待ち状態を解除する.
     */
    public void endFastForward() {
        // Both end methods only clear pendingAction; no other state changes.
        if (pendingAction) {
            pendingAction = false;
        }
    }

    /**
     * メッセージ応答待ち状態を解除する.
     */
    public void endRewind() {
        if (pendingAction) {
            pendingAction = false;
        }
    }

    public View getActionBarContainer() {
        // Finds the platform action bar container in the window decor by resolving the id name in
        // the android package at runtime.
        return ((Activity) context).getWindow().getDecorView().findViewById(
                context.getResources().getIdentifier("action_bar_container", "id", "android"));
    }

    public boolean hasPermanentMenuKey() {
        ViewConfiguration vc = ViewConfiguration.get(context);
        return vc.hasPermanentMenuKey();
    }

    /**
     * Complement of hasPermanentMenuKey; the constructor stores both results.
     */
    public boolean lacksPermanentMenuKey() {
        ViewConfiguration vc = ViewConfiguration.get(context);
        return !vc.hasPermanentMenuKey();
    }

    /**
     * Captures views and reads the menu-key configuration; no listeners are attached until
     * initViews, and no player is known until setMovieView.
     */
    public MovieController(final View rootView, final Context context, final View view, final PlayTimeView timeView) {
        this.rootView = rootView;
        controllerLayout = (LinearLayout)view.findViewById(R.id.MovieControllerLayout);
        this.context = context;
        this.noPermanentMenuKey = lacksPermanentMenuKey();
        this.permanentMenuKey = hasPermanentMenuKey();
        slidingPane = (SlidingPaneLayout) view.findViewById(R.id.ControlSliding);

        bindViews(view);
    }

    public boolean isControllerShown() {
        synchronized (this) {
            // True only while the pane and all its ancestors are visible, which includes the 50 ms
            // of a fade-out.
            return slidingPane.isShown();
        }
    }

    /**
     * 必要に応じて再生または一時停止(画面にコントローラが表示されない様に).
     * @param play trueの場合は再生
     * @return true:成功
     */
    public boolean requestPlayOrPauseQuietly(boolean play) {
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "requestPlayOrPauseQuietly ..");
        // Calls MovieView directly without show(), so the controller does not appear; returns
        // false without touching playback when movieView is null.
        if (!PlayerUtil.checkNotNull(movieView, PlayerUtil.getSimpleClassName(this), "requestPlayOrPauseQuietly: mMovieView is null")) {
            return false;
        }
        boolean result = false;
        // A thrown exception is logged and returns false; pausePlayback gets true here, as in the
        // pause click path.
        try {
            if (play) {
                movieView.playFromCurrentState();
            } else {
                movieView.pausePlayback(true);
            }
            result = true;
        } catch (Exception e) {
            AppLog.errorThrowable(PlayerUtil.getSimpleClassName(this), e, "requestPlayOrPauseQuietly: failed");
        }
        AppLog.verbose(PlayerUtil.getSimpleClassName(this), "requestPlayOrPauseQuietly: result=%b", result);
        return result;
    }

    public void setDuration(final int duration2) {
        this.duration = duration2;
        // The seek bar counts whole seconds: a duration of 125,400 ms gives max 125, and anything
        // under 1,000 ms gives max 0.
        seekBar.setMax(duration2 / 1000);
    }

    /**
     * 再生または一時停止ボタンの表示状態を設定する.
     * @param visibility View#VISIBLE | View#INVISIBLE | View#GONE
     */
    public void setPlayPauseButtonVisibility(int visibility) {
        // Without an Activity there is no window to search, so the call is logged and ignored.
        if (!(context instanceof Activity)) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setPlayPauseButtonVisibility: mContext not Activity");
            return;
        }
        // Changes the whole center area found in the Activity; nothing happens if the layout lacks
        // it.
        View layout = ((Activity) context).findViewById(R.id.movie_button_center_area);
        if (layout != null) {
            layout.setVisibility(visibility);
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setPlayPauseButtonVisibility: set visibility=%d", visibility);
        }
    }

    /**
     * 動画プレイヤーのバッファリング中の進捗を設定する.
     * @param percent 現在の再生時間と、バッファリング済みの位置のパーセンテージ
     */
    public void setBufferedPercent(final int percent) {
        int bufProgress;
        if (percent > 0) {
            // Scaled to the current max in seconds: max 120 and 25 percent give 30. Multiplying
            // first means integer division drops only the final fraction; zero or negative percent
            // clears the buffer mark.
            bufProgress = seekBar.getMax() * percent / 100;
        } else {
            bufProgress = 0;
        }
        seekBar.setSecondaryProgress(bufProgress);
    }

}
