package jp.co.welrirel.android.shmediaplayer.zoom.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over the movie's container and crops the movie to the place of the whole picture: a zoomed
 * movie view grows past that place, and this view covers what lies outside it in black.
 */
public class MovieCropView extends View {
    private final Rect window = new Rect();

    public MovieCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The place of the whole picture, in this view's coordinates. */
    public void setWindow(int left, int top, int width, int height) {
        window.set(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (window.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.clipOutRect(window);
        canvas.drawColor(Color.BLACK);
        canvas.restore();
    }
}
