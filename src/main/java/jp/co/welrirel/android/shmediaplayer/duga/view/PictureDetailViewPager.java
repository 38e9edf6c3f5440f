package jp.co.welrirel.android.shmediaplayer.duga.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PictureDetailViewPager extends ViewPager {

    public PictureDetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When a second finger lands mid-swipe, the pager jumps back to the whole-page offset of
        // the current item and the event is consumed. The width check avoids a modulo by zero.
        if (getWidth() > 0 && getScrollX() % getWidth() != 0) {
            if (event.getPointerCount() > 1) {
                int scrollX = getWidth() * getCurrentItem();
                scrollTo(scrollX, 0);
                return true;
            }
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
