/*
 * Runs the on-screen movie controls around a MovieView. It fades the sliding controller pane and
 * the action bar in and out, switching fullscreen and navigation flags as it does. A Handler
 * message loop keeps a SeekBar, counted in whole seconds, in step with playback. Listeners handle
 * seek-bar drags, big play/pause clicks and thumbnail clicks. The constructor binds the layout
 * views; setupListeners and setMovieView must both run before any listener or progress message
 * uses the seek bar, buttons or player. After a seek, a ThumbnailThread recopies the current frame
 * into a shared bitmap on a worker thread and posts thumbnail refreshes back through the same
 * handler.
 */
package jp.co.welrirel.android.shmediaplayer.zoom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import app.gartanor.CutinController;
import app.gartanor.PlayerPanel;
import preference.CutinPreference;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;

import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;
import app.movie.info.PlayTimeView;

import zoomcontrol.ZoomController;

/**
 * ムービーコントローラ
 * 
 */
public class MovieController {
	/** フェードアウト */
	private static final int FADE_OUT = 1;
	/** 進捗表示 */
	private static final int SHOW_PROGRESS = 2;
	/** 再生終了 */
	private static final int PLAY_END = 3;
	/** 進捗表示開始 */
	private static final int START_PROGRESS = 4;
	/** 進捗表示停止 */
	private static final int STOP_PROGRESS = 5;

	/**	ムービービュー	*/
	private MovieView movieView=null;
	/** ムービーコントローラーレイアウト */
	private LinearLayout controllerLayout=null;
	/** スライディングパネルレイアウト */
	private SlidingPaneLayout slidingPane=null;
	/** シークバー */
	private SeekBar seekBar=null;
	/** 再生大ボタン */
	private ImageButton playButtonBig=null;
	/** ポーズ大ボタン */
	private ImageButton pauseButtonBig=null;
	/** 右タブ */
	private View tintViewRight=null;
	/** 下タブ(ランドスケープ) */
	private View tintViewBottomLand=null;
	/** 下タブ(ポートレート) */
	private View tintViewBottomPort=null;
	/** 左タブ */
	private View tintViewLeft=null;
	/** 下部ボタンレイアウト */
	private View bottomBarWrapper=null;
	/** コントローラメインレイアウト */
	private View mainLayout=null;
	/** 再生時間テキスト */
	private TextView playTimeText=null;
	/**	コントローラ表示制御中フラグ	true.表示制御中	*/
	private boolean controlsPending=false;
	/** 動画の長さ(ミリ秒) */
	public int duration=0;
	/**	コンテキスト	*/
	private Context context=null;
	/**	ルートビュー	*/
	private View rootView=null;
	/** メニューキー無し */
	private boolean noPermanentMenuKey =true;
	
	/** メニューキー有り */
	private boolean permanentMenuKey =true;
	
	/**	移動検索フラグ	*/
	private boolean holdStart=false;
	/** サムネイル */
	private View thumbnailAndIcon;
	/** サムネイル */
	private ImageView thumbnailView;
	/** サムネイルスレッド*/
	private ThumbnailThread thumbnailThread;
	/** 映像キャプチャー処理 */
	private ZoomController.SyncPixelCopy captureHelper = new ZoomController.SyncPixelCopy();
	/**
	 * タッチリスナー
	 */
	private View.OnTouchListener mOnTouchListener=new View.OnTouchListener() {
		// Attached to the seek bar in setupListeners. Pressing while the movie plays pauses it and
		// hides the centre button. Release restores both, but only when this same touch did the
		// pausing. Returning false lets the SeekBar still handle the touch, so scrubbing keeps
		// working.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret=false;
			final CutinController cutinController = CutinController.getInstance();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(movieView !=null && movieView.isPlaying()){
						// 再生状態を停止状態に変更
						playOrPause(false);
						// holdStart marks that playback was paused by this touch, so ACTION_UP or
						// ACTION_CANCEL resumes only then.
						holdStart=true;
						setPlayPauseButtonVisibility(View.INVISIBLE);
					}
					// UIタイマーを停止
					if (movieView != null) {
						// Stopping the hide timer keeps the controller on screen for the whole
						// touch.
						movieView.cancelHideTimer();
					}
					// In cutin mode 1, pending cutin work is cancelled on press and reset after
					// release if playback is running.
					if (CutinPreference.getMode() == 1) {
						cutinController.cancelPending();
					}
					break;
				case MotionEvent.ACTION_UP:
					if(holdStart){
						holdStart=false;
						// 再生状態に変更
						playOrPause(true);
						setPlayPauseButtonVisibility(View.VISIBLE);
					}
					// ハンドラを使用して後から実行
					if (CutinPreference.getMode() == 1 && movieView != null && movieView.isPlaying()) {
						// Posting defers the reset to a later looper pass, after this touch event
						// has been handled.
						new Handler().post(() -> {
							cutinController.reset();
						});
					}
					break;
				// Cancel clears the hold, resumes what the touch paused and restores the centre
				// button.
				case MotionEvent.ACTION_CANCEL:
					if(holdStart){
						holdStart=false;
						playOrPause(true);
						setPlayPauseButtonVisibility(View.VISIBLE);
					}
					break;
				default:
			}
			return ret;
		}
	};

	/**
	 * シークバー
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromuser) {
			// Programmatic setProgress calls from syncSeekBarProgress also land here. Skipping
			// non-user changes stops the refresh loop from seeking the player to where it already
			// is.
			if (!fromuser) {
				return;
			}
			try {
				// UI操作によるシーク
				MovieController.this.movieView.seekByKey(progress * 1000/* mSec */);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// While dragging, the thumbnail refresh thread is stopped, the thumbnail is hidden and
			// the hide timer is halted.
			try{
				// サムネイルスレッドを停止
				if(thumbnailThread!=null&&thumbnailThread.isAlive()){
					thumbnailThread.interrupt();
				}
				if(thumbnailAndIcon!=null){
					thumbnailAndIcon.setVisibility(View.INVISIBLE);
				}
				// 再生タイマー停止
				MovieController.this.movieView.stopHideTimer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release, the hide timer restarts and a fresh thumbnail is captured for the new
			// position.
			try{
				// 再生タイマー設定
				MovieController.this.movieView.showControllerTemporarily();
				if(thumbnailAndIcon!=null){
					thumbnailAndIcon.setVisibility(View.VISIBLE);
				}
				captureThumbnail();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 *　クリックリスナー
	 */
	private View.OnClickListener mOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Both big buttons share this handler. In state 7 the player pauses; in states 6, 8 or
			// 9 fast play is stopped and normal playback starts. A play click then shows the pause
			// button and a pause click shows the play button, and the click is forwarded to
			// PlayerPanel if one exists.
			try {
				int id = v.getId();
				if (id == R.id.MoviePlayButtonBig || id == R.id.MoviePauseButtonBig) {
					// 再生状態又は停止状態に変える
					if (movieView.getMovieState() == 7) {
						movieView.pausePlayer(true);
					}else if (movieView.getMovieState() == 6
							|| movieView.getMovieState() == 8
							|| movieView.getMovieState() == 9) {
						movieView.stopFastPlay();
						movieView.playPlayback();
					}

					controlsPending = false;
					if (id == R.id.MoviePlayButtonBig) {
						setPlayButtonVisible(false);
					}else {
						setPlayButtonVisible(true);
					}
					PlayerPanel panel = PlayerPanel.getInstance();
					if (panel != null) {
						panel.onClick(v);
					}
				} else if (id == R.id.ThumbnailView) {
					ZoomController.getInstance().toggleZoomPlay();
					ZoomController.getInstance().updateFocusIcon(rootView);
					if (movieView.getMovieState() == 6
							|| movieView.getMovieState() == 8
							|| movieView.getMovieState() == 9) {
						movieView.stopFastPlay();
						movieView.playPlayback();
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * タッチリスナー
	 */
	private View.OnTouchListener mOnTouchListener2=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Any touch on the controller layout restarts the temporary-show timer. Returning
				// false lets child views still receive the event.
				movieView.showControllerTemporarily();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	};
	/**
	 * コントローラ表示切替、再生用のハンドラ
	 */
	private Handler mHandler = new Handler() {
		// Created with the no-argument Handler constructor, so messages run on the looper of the
		// thread that built this controller.
		@Override
		public void handleMessage(Message msg) {
			try {
				int pos;
				switch(msg.what){
					// FADE_OUT only logs.
					case FADE_OUT:
						AppLog.debug("MovieController", "mHandler#handleMessage(FADE_OUT) ..");
						break;
					case SHOW_PROGRESS:
						AppLog.debug("MovieController", "mHandler#handleMessage(SHOW_PROGRESS) ..");
						// The loop continues only in state 7 or 6. In any other state no next
						// message is queued, so the chain ends.
						if (movieView.getMovieState() == 7 ||
								movieView.getMovieState() == 6) {

							// 動画時間の更新
							movieView.updateDuration();
							
							// シークバーの進捗度を表示
							pos = refreshProgress();
							// 再生時間表示更新.
							if (playTimeText != null) {
								movieView.setPlayTimeText(pos);
							}


							msg = obtainMessage(SHOW_PROGRESS);
							// 再生速度が標準(0)の場合　又は　経過時間の端数が300ms未満の場合は次の秒の境目まで遅らせて再送
							// それ以外は1000ms後に再送
							long send_delay;
							// At normal speed, or when the fraction is under 300 ms, the next tick
							// is aligned to the next whole second. For example, pos 12340 gives
							// 1000 - 340 = 660 ms, landing near 13000. At other speeds with pos
							// 12500 the delay is a flat 1000 ms.
							if (movieView.getPlaySpeed() == 0 || 300 > pos % 1000) {
								send_delay = 1000 - (pos % 1000);
							} else {
								send_delay = 1000;
							}
							sendMessageDelayed(msg, send_delay);
						}
						break;
					case PLAY_END:
						AppLog.debug("MovieController", "mHandler#handleMessage(PLAY_END) ..");
						// Clears every pending message and callback on this handler, including
						// queued thumbnail updates.
						mHandler.removeCallbacksAndMessages(null);
						break;

					case START_PROGRESS://シークバーの進行表示管理
						AppLog.debug("MovieController", "mHandler#handleMessage(START_PROGRESS) ..");
						// SHOW_PROGRESSメッセージが存在すれば、このメッセージはそのままリターンします。
						if (mHandler.hasMessages(SHOW_PROGRESS)){
							AppLog.debug("MovieController", "mHandler#handleMessage(START_PROGRESS): return, has SHOW_PROGRESS.");
							return;
						}

						if (movieView.getMovieState() == 7 ||
								movieView.getMovieState() == 6) {
							// 動画の再生位置を取得.
							pos = refreshProgress();
							// 再生時間表示更新.
							if (playTimeText != null) {
								movieView.setPlayTimeText(pos);
							}

							msg = obtainMessage(SHOW_PROGRESS);
							// The first tick is aligned to the next second. For example, pos 4200
							// waits 800 ms.
							mHandler.sendMessageDelayed(msg, 1000 - (pos % 1000));
						}

						break;				
					case STOP_PROGRESS://シークバーの進行停止管理
						AppLog.debug("MovieController", "mHandler#handleMessage(STOP_PROGRESS) ..");
						// The controller is shown unless the state is 5, 1 or 3. The SHOW_PROGRESS
						// chain is stopped in every case.
						if (movieView.getMovieState() != 5 &&
								movieView.getMovieState() != 1 &&
								movieView.getMovieState() != 3) {
								   show();
						}
						mHandler.removeMessages(SHOW_PROGRESS);//シークバーを進める停止メッセージ

						break;				
				}
			} catch (Exception e) {
				AppLog.debugThrowable("MovieController", e, "mHandler#handleMessage: failed.");
			}
		}
	};
	/**
	 *
	 * @param parent
	 * @param context
	 * @param layoutRoot
	 * @param playTimeText
	 */
	public MovieController(View parent, Context context, View layoutRoot, PlayTimeView playTimeText){
		// parent receives the system UI flags in show and hide. Several methods cast context to
		// Activity, so it must be one.
		rootView=parent;
		controllerLayout = (LinearLayout)layoutRoot.findViewById(R.id.MovieControllerLayout);
		this.context=context;
		noPermanentMenuKey=lacksPermanentMenuKey();
		// Both fields come from the same query. The immersive flags below apply only when there is
		// no permanent menu key (noPermanentMenuKey true, permanentMenuKey false).
		permanentMenuKey=hasPermanentMenuKey();
		slidingPane=(SlidingPaneLayout)layoutRoot.findViewById(R.id.ControlSliding);
		// seekBar and the big play/pause buttons stay null until setupListeners runs.
		// setDuration, setBufferProgress, syncSeekBarProgress and setPlayButtonVisible need it to
		// have run first.
		bindViews(layoutRoot);

	}
	/**
	 * 画面レイアウト用ビューを設定
	 * @param layoutRoot
	 */
	private void bindViews(View layoutRoot) {
		tintViewRight = layoutRoot.findViewById(R.id.tint_view_right);
		tintViewBottomLand = layoutRoot.findViewById(R.id.tint_view_bottom_land);
		tintViewBottomPort = layoutRoot.findViewById(R.id.tint_view_bottom_port);
		tintViewLeft = layoutRoot.findViewById(R.id.tint_view_left);
		bottomBarWrapper = layoutRoot.findViewById(R.id.bottom_bar_wrapper);
		mainLayout = layoutRoot.findViewById(R.id.MovieControllerMainLayout);
	}
	/**
	 * dpをpxに変換
	 *
	 * @param dpValue dp値
	 * @return px値
	 */
	private int dpToPx(int dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel. For example, 10 dp at density
		// 1.75 gives 17.5 + 0.5 = 18 px.
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 *	再生位置を取得してシークバーに反映
	 *
	 * @return	経過時間
	 */
	private int refreshProgress() {
			// The raw millisecond position is returned, not the clamped seconds value, so callers
			// can use it for the time text and the tick delay.
			int pos = movieView.getCurrentPosition();
			syncSeekBarProgress(pos);
			return pos;
	}

	/**
	 * コントローラのフルスクリーン表示設定
	 */
	public void setFullScreen(boolean isFullScreen) {
		// show() passes true and hide() passes false, so the status bar comes back only while the
		// controller is visible.
		Window window = ((Activity)context).getWindow();
		// trueでフルスクリーンフラグを解除、falseで設定
		if (isFullScreen) {
		    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			return;
		}
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * コントローラ領域を透明度付き表示に設定
	 * 
	 * @param targetView 対象view
	 * @param isFadeIn bool フェードイン有無
	 */
	private void fadeView(final View targetView, final boolean isFadeIn) {
		// Fade-in first makes the view visible at alpha 0, so it animates up from transparent.
		// Fade-out leaves it in the layout until the 50 ms animation ends, then sets GONE.
		final long duration = 50;
		if(isFadeIn) {
			targetView.setVisibility(View.VISIBLE);
			targetView.setAlpha(0.f);
		}

		// 透過アニメーション
		targetView.animate()
				// fadein->表示、fadeout->非表示
				.alpha(isFadeIn ? 1.f : 0.f)
				// アニメーション時間
				.setDuration(duration)
				// アニメーションリスナー
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// fadeout後に非表示設定
						if (!isFadeIn) {
							targetView.setVisibility(View.GONE);
						}
					}
				});
	}
	/**
	 * コントローラが表示中かをチェックを行う.
	 * 
	 * @return true:コントローラが表示中なら、false:表示中で無ければ
	 */
	public boolean isControllerShown() {
		// Uses the same lock as show and hide. isShown is true only when the pane and all its
		// ancestors are visible.
		synchronized (this) {
			return slidingPane.isShown();
		}
	}

	/**
	 * 動画再生、又は停止の切替えを行う.
	 * 
	 * @param playNow play flag
	 * @return 成功すればtrue
	 */
	public boolean playOrPause(boolean playNow){
		AppLog.verbose(PlayerUtil.getSimpleClassName(this) , "requestPlayOrPauseQuietly ..");

		// With no MovieView set, nothing is done and false is returned. A player exception is
		// logged and also reported as false.
		if(!PlayerUtil.checkNotNull(movieView, PlayerUtil.getSimpleClassName(this), "requestPlayOrPauseQuietly: mMovieView is null")) {
			return false;
		}

		boolean result=false;
		try {
			if (playNow) {
				movieView.playPlayback();
			} else {
				movieView.pausePlayer(true);
			}
			result=true;
		} catch (Exception e) {
			AppLog.errorThrowable(PlayerUtil.getSimpleClassName(this), e,"requestPlayOrPauseQuietly: failed");
		}
		AppLog.verbose(PlayerUtil.getSimpleClassName(this), "requestPlayOrPauseQuietly: result=%b", result);

		return result;
	}
	/**
	 * 動画の長さを設定.
	 * 
	 * @param d 長さ(ミリ秒)
	 */
	public void setDuration(int d) {
		duration = d;
		// duration is kept in milliseconds while the bar counts whole seconds. For example, 90500
		// ms gives a max of 90.
		seekBar.setMax(duration /1000);
	}
	/**
	 * コントローラを非表示にする.
	 */
	public void hide() {
		synchronized (this) {
			// The action bar is hidden at once and the pane fades only if it is showing. The 50 ms
			// delay matches the fade length before immersive navigation and fullscreen are
			// applied, and that delayed step runs even if the pane was already hidden.
			View v = getActionBarContainer();
			if (v != null) {
				v.setVisibility(View.GONE);
			}

			if(slidingPane.isShown()){
				fadeView(slidingPane, false);
			}

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!permanentMenuKey && noPermanentMenuKey) {
							rootView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							);
						}
						setFullScreen(false);

				    }
				}, 50);
		}

	}
	/**
	 * ムービービュー設定
	 * 
	 * @param view
	 */
	public void setMovieView(MovieView view){
		movieView=view;
	}

	/**
	 *	中央ボタンの表示非表示
	 * @param visibility
	 */
	public void setPlayPauseButtonVisibility(int visibility){
		// Needs an Activity context. The centre area is looked up on every call, and a missing
		// view is ignored.
		if (!(context instanceof Activity)) {
			AppLog.verbose(PlayerUtil.getSimpleClassName(this) , "setPlayPauseButtonVisibility: mContext not Activity");
			return;
		}
		View centreButton = ((Activity)context).findViewById(R.id.movie_button_center_area);
		if (centreButton != null) {
			centreButton.setVisibility(visibility) ;
			AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setPlayPauseButtonVisibility: set visibility=%d",visibility);
		}
	}
	/**
	 * ProgressBarにバッファの進捗度を設定.
	 * 
	 * @param percent 進捗度(％)
	 */
	public void setBufferProgress(int percent) {
		int bufferPos = 0;
		if (percent > 0) {
			// Maps the percentage onto the seconds range with integer division. For example, max
			// 90 at 33% gives 29, and zero or negative percent gives 0.
			bufferPos = (seekBar.getMax() * percent) / 100;
		}
		seekBar.setSecondaryProgress(bufferPos);
	}
	/**
	 * コントローラ表示.
	 * 
	 */
	public void show() {
		synchronized (this) {
			// Does nothing while the pane is already shown. Navigation only gets the layout-hide
			// flag, so it stays visible while content lays out beneath it.
			if(!slidingPane.isShown()){
				setFullScreen(true);
				if (!permanentMenuKey && noPermanentMenuKey) {
					rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
				}

				// The pane and action bar fade in after 50 ms, and only when the activity has an
				// action bar. The action bar itself fades in only in cutin mode 0 or with the
				// scroll view at its top.
				if(((Activity)context).getActionBar()!=null){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							View actionBarLayout =getActionBarContainer();
							fadeView(slidingPane, true);

							if(CutinPreference.getMode()==0 || RootScrollView.isAtTop()){
								fadeView(actionBarLayout, true);
							}
						}
					}, 50);
				}
			}
		}
	}

	/**
	 * プログレスイベントの開始イベント
	 */
	public void startProgressUpdates() {
		// Removing a queued START_PROGRESS first collapses repeated calls into one. A 0 ms delay
		// still queues the message, so it runs after the current handler work.
		if (mHandler.hasMessages(START_PROGRESS)) {
			mHandler.removeMessages(START_PROGRESS);
		}
		Message msg = mHandler.obtainMessage(START_PROGRESS);
		mHandler.sendMessageDelayed(msg, 0);
	}
	/**
	 * プログレスイベントの停止
	 */
	public void stopProgressUpdates() {
		// Queued rather than run inline, so it executes after messages already waiting on the
		// handler.
		Message msg = mHandler.obtainMessage(STOP_PROGRESS);
		mHandler.sendMessageDelayed(msg, 0);
	}
	/**
	 * 再生ボタン表示
	 * 
	 * @param isPlaying true:再生ボタンを表示, false:ポーズボタンを表示
	 */
	public void setPlayButtonVisible(boolean isPlaying) {
		// Exactly one of the two big buttons is visible after each call.
		if (isPlaying) {
			pauseButtonBig.setVisibility(View.GONE);
			playButtonBig.setVisibility(View.VISIBLE);
		}
		else {
			playButtonBig.setVisibility(View.GONE);
			pauseButtonBig.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * シークバーを動画時間に同期.
	 * 
	 * @param progress 進捗度(ms)
	 */
	public void syncSeekBarProgress(int progress) {
			// The bar is clamped to the duration and truncated to seconds. For example, with
			// duration 90500, progress 91000 gives 90 and 45999 gives 45. With duration still 0,
			// every positive progress gives 0.
			if (progress > duration ) {
				seekBar.setProgress(duration  / 1000);
			}else{
				seekBar.setProgress(progress  / 1000);
			}
	}

	/**
	 * 動画位置を指定
	 *
	 * @param progress 進捗度(ms)
	 */
	public void syncSeekBarToTime( int progress){
		// Same clamping as syncSeekBarProgress. For example, with duration 90500, progress 91000
		// gives 90.
		if (progress > duration ) {
			seekBar.setProgress(duration  / 1000);
		}else{
			seekBar.setProgress(progress / 1000);
		}
	}
	/**
	 * サムネイルを更新
	 */
	public void captureThumbnail(){
		try{
			// 拡大中のサムネイルは元の画像のまま
			if (!ZoomController.getInstance().isZoomPlaying() && thumbnailView != null) {
				Size frameSize = ZoomController.getInstance().getFrameSize();
				if (frameSize == null) {
					return;
				}

				Bitmap bitmap = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);
				captureHelper.copyToBitmap(movieView, bitmap);
				ZoomController.getInstance().setThumbnail(context, thumbnailView, bitmap);

				// 前回のスレッドを停止して再取得スレッドを開始
				if(thumbnailThread!=null&&thumbnailThread.isAlive()){
					thumbnailThread.interrupt();
				}
				thumbnailThread=new ThumbnailThread();
				thumbnailThread.setBitmap(bitmap);
				thumbnailThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * サムネイルのレイアウト余白調整
	 *
	 * @param isFullScreen
	 */
	public void updateThumbnailPadding(boolean isFullScreen) {
		if(thumbnailAndIcon==null){
			return;
		}
		WindowManager wm = ((Activity)context).getWindowManager();
		final Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();
		final boolean isLandscape = (rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270);

		// Worked values: landscape at rotation 270, not fullscreen, gives top 56 + 24 = 80 dp and
		// left 20 + 48 = 68 dp. Portrait, not fullscreen, gives top 84 dp. Portrait fullscreen
		// stays at 56 and 20.
		int paddingTop = dpToPx(56);
		int paddingLeft = dpToPx(20);
		if (isLandscape) {
			paddingTop += dpToPx(24);
			if (!isFullScreen && rotation == Surface.ROTATION_270) {
				paddingLeft += dpToPx(48);
			}
		} else if (!isFullScreen) {
			paddingTop += dpToPx(28);
		}
		thumbnailAndIcon.setPadding(paddingLeft, paddingTop, 0, 0);
	}
	/**
	 * コントローラエリア余白設定処理
	 *
	 */
	public void layoutControllerMargins(boolean isFullScreen,int paddingAdjust) {
		// In cutin mode 0 the margins go on the bottom bar wrapper, otherwise on the main layout.
		// Fullscreen shows only the landscape bottom tint and zeroes the margins.
		WindowManager wm = ((Activity)context).getWindowManager();
		final Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();

		if (isFullScreen) {

			tintViewBottomLand.setVisibility(View.VISIBLE);
			tintViewBottomPort.setVisibility(View.GONE);
			tintViewLeft.setVisibility(View.GONE);
			tintViewRight.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams mainLayoutParams =null;
			if(CutinPreference.getMode()==0 ){
				mainLayoutParams=(ViewGroup.MarginLayoutParams) bottomBarWrapper.getLayoutParams();
			}else{
				mainLayoutParams=(ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
			}

			if(mainLayoutParams!=null){
				mainLayoutParams.setMargins(0,0,0,0);
			}
		} else {
			// Landscape without fullscreen puts a 48 dp inset and tint on the side set by
			// rotation, with paddingAdjust on the opposite side. It returns early, so the shared
			// padding line at the end is not applied.
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				tintViewBottomLand.setVisibility(View.VISIBLE);
				tintViewBottomPort.setVisibility(View.GONE);
				int leftMargin = 0;
				int rightMargin = 0;

				if (rotation == Surface.ROTATION_270) {

					tintViewLeft.setVisibility(View.VISIBLE);
					tintViewRight.setVisibility(View.GONE);
					leftMargin = dpToPx(48);
					rightMargin = paddingAdjust;
				} else if (rotation == Surface.ROTATION_90) {

					tintViewLeft.setVisibility(View.GONE);
					tintViewRight.setVisibility(View.VISIBLE);
					leftMargin = paddingAdjust;
					rightMargin = dpToPx(48);
				}
				ViewGroup.MarginLayoutParams mainLayoutParams =null;
				if(CutinPreference.getMode()==0 ){
					mainLayoutParams=(ViewGroup.MarginLayoutParams) bottomBarWrapper.getLayoutParams();
				}else{
					mainLayoutParams=(ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
				}
				mainLayoutParams.setMargins(0,0,0,0);
				bottomBarWrapper.setPadding(leftMargin,dpToPx(10),rightMargin,0);

				return;
			} else {

				// Portrait without fullscreen shows the portrait bottom tint and reserves a 48 dp
				// bottom margin.
				tintViewBottomLand.setVisibility(View.GONE);
				tintViewBottomPort.setVisibility(View.VISIBLE);
				tintViewLeft.setVisibility(View.GONE);
				tintViewRight.setVisibility(View.GONE);
				ViewGroup.MarginLayoutParams mainLayoutParams =null;
				if(CutinPreference.getMode()==0 ){
					mainLayoutParams=(ViewGroup.MarginLayoutParams) bottomBarWrapper.getLayoutParams();
				}else{
					mainLayoutParams=(ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
				}
				if(mainLayoutParams!=null) {
					mainLayoutParams.setMargins(0, 0, 0, dpToPx(48));
				}
			}
		}

		// Reached only by the fullscreen and portrait paths. It clears side padding and keeps 10
		// dp at the top.
		bottomBarWrapper.setPadding(0,dpToPx(10),0,0);

	}
	/**
	 * リスナーの設定
	 */
	public void setupListeners(){
		// The seek bar starts with a max of 1000 until setDuration replaces it with the real
		// length in seconds. The big buttons and thumbnail views are looked up from the Activity
		// rather than controllerLayout.
		controllerLayout.setOnTouchListener(mOnTouchListener2);

		seekBar = (SeekBar)controllerLayout.findViewById(R.id.MovieSeekBar);
		seekBar.setMax(1000);
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		seekBar.setFocusable(false);
		seekBar.clearFocus();
		seekBar.setOnTouchListener(mOnTouchListener);

		playButtonBig= (ImageButton) ((Activity)context).findViewById(R.id.MoviePlayButtonBig);
		playButtonBig.setOnClickListener(mOnClickListener);
		pauseButtonBig = (ImageButton) ((Activity)context).findViewById(R.id.MoviePauseButtonBig);
		pauseButtonBig.setOnClickListener(mOnClickListener);

		playTimeText = (TextView) controllerLayout.findViewById(R.id.MoviePlayTimeTextView);
		thumbnailAndIcon =((Activity)context).findViewById(R.id.ThumbnailAndIcon);
		thumbnailView = (ImageView) ((Activity)context).findViewById(R.id.ThumbnailView);
		thumbnailView.setOnClickListener(mOnClickListener);
	}
	/**
	 * 再生ボタンを表示
	 */
	public void resetProgressState(){
		// Shows the big play button.
		this.setPlayButtonVisible(true);
	}
	/**
	 *　コントローラー処理停止
	 */
	public void showFastForwardState(){
		// Like showFastRewindState, this only clears controlsPending.
		if(controlsPending){
			controlsPending =false;
		}
	}
	/**
	 * 累積型処理停止
	 */
	public void showFastRewindState(){
		if (controlsPending) {
			controlsPending =false;
		}
	}
	/**
	 * アクションバーを取得
	 *
	 * @return
	 */
	public View getActionBarContainer() {
		// The platform action-bar container id is resolved by name from the android package on
		// every call.
		int actionBarLayoutID = context.getResources().getIdentifier("action_bar_container", "id", "android");

		return ((Activity)context).getWindow().getDecorView().findViewById(actionBarLayoutID);
	}
	/**
	 * メニューキーの有無
	 * @return 判定結果:true.キー有り
	 */
	public boolean hasPermanentMenuKey() {
		// Read from ViewConfiguration; the constructor stores this result in permanentMenuKey.
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/**
	 * メニューキーの有無
	 * @return 判定結果:true.キー無し
	 */
	public boolean lacksPermanentMenuKey() {
		// Exact negation of hasPermanentMenuKey.
		return !ViewConfiguration.get(context).hasPermanentMenuKey();
	}
	/**
	 *　サムネイル調整用スレッド
	 */
	private class ThumbnailThread extends Thread{
		/**
		 * The same bitmap captureThumbnail displayed; this thread writes fresh frames into it.
		 */
		private Bitmap bitmap ;

		/**
		 * Runs on mHandler's looper. It rechecks zoom play because the state can change between
		 * capture and display.
		 */
		private Runnable setThumbnail = new Runnable() {
			@Override
			public void run() {
				try {
					if (!ZoomController.getInstance().isZoomPlaying() && thumbnailView != null) {

						if (bitmap != null) {
							ZoomController.getInstance().setThumbnail(context, thumbnailView, bitmap);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		/**
		 * Stops on interrupt, which a newer capture or a drag start sends, or once zoom play is
		 * active.
		 */
		private boolean shouldStop(){
			// 割り込み停止したか
			if(isInterrupted()){
				// スレッド終了
				return true;
			} else if (ZoomController.getInstance().isZoomPlaying()) {
				return true;
			} else {
				return false;
			}
		}
		public void setBitmap(Bitmap bitmap){
			this.bitmap=bitmap;
		}
		@Override
		public void run() {
			try {
				int tryCount = 0;
				while (true) {
					if(tryCount>=10){
						break;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// 割り込み状態を戻して停止判定に使う
						interrupt();
					}
					if (shouldStop()) {
						break;
					}
					// Each round copies into the shared bitmap on this worker thread, then
					// shouldStop is checked again.
					captureHelper.copyToBitmap(movieView, bitmap);
					// 割り込み停止したか
					if (!shouldStop()) {
						// At most one display update stays queued at a time; a round that finds
						// one pending skips posting.
						if (!mHandler.hasCallbacks(setThumbnail)) {
							mHandler.post(setThumbnail);
						}
					} else {
						break;
					}
					tryCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
