/*
 * Full-screen pager over a list of image paths. onCreate takes the paths and the start index from
 * the saved state, or else from the launching intent, and finishes at once when there are no
 * paths. It sizes the gesture view from the first image's aspect ratio and starts with the system
 * bars hidden; toggleSystemUi then switches between the two flag sets. On back, the page now shown
 * goes back to the caller as "EXTRA_SHOW_IMAGE_INDEX". onSaveInstanceState stores the same two
 * keys that onCreate reads, so a recreated activity reopens on the same page.
 */
package jp.co.welrirel.android.shmediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.cutin.graphics.CutinImageLoader;

import app.picture.PictureDetailPagerAdapter;

import jp.co.welrirel.android.shmediaplayer.duga.view.PictureDetailGestureDetectView;
import jp.co.welrirel.android.shmediaplayer.duga.view.PictureDetailViewPager;

import app.movie.info.PlayerUtil;

/*
 * 静止画詳細画面
 */
public class DugaPictureDetailActivity extends Activity {

	/**
	 * Both flag sets keep the layout flags so content stays laid out behind the bars and does not
	 * jump when they toggle; only the fullscreen set adds the flags that actually hide the bars.
	 */
	private final int visibleUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	private final int fullscreenUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	/** PictureDetailViewPager */
	PictureDetailViewPager viewPager;

	private String[] imagePaths = null;

	/**
	 * PictureDetailViewPager取得
	 */
	public PictureDetailViewPager getViewPager() {
		return viewPager;
	}

	protected boolean applySystemUiVisibility(boolean visible) {
		Window window = getWindow();
		View decorView = window.getDecorView();
		if (decorView == null) {
			return false;
		}
		// Returns false when there is no decor view or its flags already equal the wanted set, so
		// callers can tell whether anything changed.
		final int oldVis = decorView.getSystemUiVisibility();

		final int newVis = visible ? visibleUiFlags : fullscreenUiFlags;
		if (oldVis == newVis) {
			return false;
		}

		decorView.setSystemUiVisibility(newVis);

		return true;
	}

	public void toggleSystemUi() {
		Window window = getWindow();
		View decorView = window.getDecorView();
		int vis = decorView.getSystemUiVisibility();
		// Only an exact match with visibleUiFlags counts as shown: then this passes false and
		// hides the bars. Any other value, including flags the system has altered, passes true and
		// shows them.
		applySystemUiVisibility(vis != this.visibleUiFlags);

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The caller gets the page the user ended on, which may differ from the index it passed
		// in.
		intent.putExtra("EXTRA_SHOW_IMAGE_INDEX", viewPager.getCurrentItem());
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * 画面生成処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duga_picture_detail_activity);
		// システムバーの隠蔽状態を更新
		applySystemUiVisibility(false);
		// ノッチエリア表示
		PlayerUtil.setDisplayCutoutMode(getWindow());
		int index = 0;
		if (savedInstanceState != null) {
			// Saved state is read before the intent so a recreated activity keeps the page the
			// user had moved to, not the original start page.
			index = savedInstanceState.getInt("EXTRA_SHOW_IMAGE_INDEX", 0);

			imagePaths = savedInstanceState.getStringArray("EXTRA_ALL_IMAGE_PATH");
		} else {
			Intent intent = getIntent();
			index = intent.getIntExtra("EXTRA_SHOW_IMAGE_INDEX", 0);

			imagePaths = intent.getStringArrayExtra("EXTRA_ALL_IMAGE_PATH");
		}
		// With no paths there is nothing to page, so the activity closes before any view is set
		// up.
		if (imagePaths == null || imagePaths.length <= 0) {
			finish();
			return;
		}
		Bitmap bitmap = CutinImageLoader.getBitmap(imagePaths[0], null);
		if (bitmap != null) {
			// Only the first path sets the ratio; for example, a 1600x1200 image gives 1.333. If
			// the bitmap can't be loaded, the gesture view keeps whatever ratio it had.
			float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

			PictureDetailGestureDetectView gesture = (PictureDetailGestureDetectView) findViewById(R.id.PictureDetailGestureDetectView);
			gesture.setImageAspectRatio(ratio);
		}

		// PictureDetailPagerAdapterアイニシャライズ
		PictureDetailPagerAdapter pictureDetailPagerAdapter = new PictureDetailPagerAdapter(this,
				imagePaths);

		// PictureDetailViewPagerインスタンスの取得とアダプターの設定
		viewPager = (PictureDetailViewPager) findViewById(R.id.PictureDetailViewPager);
		viewPager.setAdapter(pictureDetailPagerAdapter);

		// Passing false jumps straight to the page without a scroll animation.
		viewPager.setCurrentItem(index, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    // Unregistered first so the callback runs once; onBackPressed then sets the
                    // result and lets the activity finish.
                    getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(this);
                    onBackPressed();
                }
            };
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        }
	}

	/**
	 * 状態保持処理
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// ファイルパス、表示位置を設定
		outState.putStringArray("EXTRA_ALL_IMAGE_PATH", imagePaths);

		// Paired with the keys read in onCreate so restoration finds both values.
		outState.putInt("EXTRA_SHOW_IMAGE_INDEX", viewPager.getCurrentItem());

	}

}
