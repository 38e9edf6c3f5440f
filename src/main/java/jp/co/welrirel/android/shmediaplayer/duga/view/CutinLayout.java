/*
 * Frame that shows a cut-in preview image over the movie player. By CutinPreference's center mode,
 * its constructor either centers it or gives it the movie view's size, gravity and margins.
 * onFinishInflate finds the preview ImageView and, in center mode, lets it wrap the image.
 * setPreview shows a bitmap, setIndex records which cut-in it is, and recyclePreview uses that
 * index to skip bitmaps the loader still caches.
 */
package jp.co.welrirel.android.shmediaplayer.duga.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import preference.CutinPreference;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;

import app.cutin.graphics.CutinImageLoader;

public class CutinLayout extends FrameLayout {

    /** カットインのプレビュー画像表示ビュー */
    private ImageView previewView;
    /** カットインのプレビュー画像 */
    private Bitmap previewBitmap = null;
    /** 表示しているカットインのインデックス */
    private int index = -1;

    public CutinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!CutinPreference.isCenterMode(getContext())) {
            alignWithMovieView();
        } else {
            centerLayout();
        }
    }

    /** ビューをムービービューと揃える */
    private void alignWithMovieView() {
        // This cast requires the layout to be inflated inside SHMediaMoviePlayerActivity, and the
        // movie view must already carry LinearLayout params.
        SHMediaMoviePlayerActivity mpa = (SHMediaMoviePlayerActivity) getContext();
        View mv = mpa.getMovieView();
        View mvl = mpa.findViewById(R.id.MovieViewLayout);
        LinearLayout.LayoutParams mvp = (LinearLayout.LayoutParams)mv.getLayoutParams();
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mvp.width, mvp.height);
        flp.gravity = mvp.gravity;
        // Each margin adds the movie view's own margin to its parent's padding; for example, a
        // left margin of 12 and a parent left padding of 8 give 20, so the frame lines up over the
        // video.
        flp.setMargins(mvp.leftMargin + mvl.getPaddingLeft(),
                mvp.topMargin + mvl.getPaddingTop(),
                mvp.rightMargin + mvl.getPaddingRight(),
                mvp.bottomMargin + mvl.getPaddingBottom());
        setLayoutParams(flp);
    }

    /** ビューを中央に表示 */
    private void centerLayout() {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = android.view.Gravity.CENTER;
        setLayoutParams(flp);
    }

    /** プレビュー画像をリサイクル */
    public void recyclePreview() {
        if (previewBitmap != null) {
            // The path comes from the index set with setIndex, so that index must belong to the
            // preview being shown.
            String path = CutinImageLoader.getFilePath(index);
            if (CutinImageLoader.isCached(path)) {
                // A cached bitmap is still held by the loader, so it is neither recycled nor
                // cleared from previewBitmap.
                return;
            }
            // Recycles the bitmap the view currently holds, taken from its drawable, not the
            // previewBitmap field.
            BitmapDrawable previewDrawable = (BitmapDrawable) previewView.getDrawable();
            if (previewDrawable != null) {
                Bitmap bm = previewDrawable.getBitmap();
                bm.recycle();
            }
            previewBitmap = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        previewView = (ImageView) findViewById(R.id.cutin_preview);
        if (CutinPreference.isCenterMode(getContext())) {
            // In center mode the image keeps its aspect ratio and the view wraps it, matching the
            // wrap-content frame set in centerLayout.
            previewView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) previewView.getLayoutParams();
            plp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            plp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            previewView.setLayoutParams(plp);
        }
    }

    /**
     * プレビュー画像のインデックスを設定
     * 
     * @param index
     *            設定するインデックス
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * カットインのプレビュー画面を設定
     * 
     * @param bitmap
     *            表示する画像
     */
    public void setPreview(Bitmap bitmap) {
        previewBitmap = bitmap;
        previewView.setImageBitmap(bitmap);
    }
}
