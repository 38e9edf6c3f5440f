/*
 * A ScrollView that stacks a movie area above a picture list one screen height apart, and decides
 * for each gesture whether touches go to the movie view, its seek bar, the picture list or its own
 * two-position scroll. dispatchTouchEvent first feeds every event to a GestureDetector, whose
 * fling listener smooth-scrolls to the top (0) or the bottom (screen height). Otherwise it picks a
 * touch target on ACTION_DOWN, forwards movie touches in shifted coordinates, drags the scroll by
 * hand and snaps it on release. ScrollState records which end was last requested, and
 * resizeLayouts re-applies that end after each size change.
 */
package jp.co.welrirel.android.shmediaplayer.duga.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import preference.CutinPreference;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;
import jp.co.welrirel.android.shmediaplayer.movie.MovieController;

import app.movie.info.PlayerUtil;

/**
 * 動画SeekBar・静止画RecyclerView対応スクロールビュー
 */
public class RootScrollView extends ScrollView {
    private Activity activity;
    /**
     * Holds 0 after a top request and 1 after a bottom request; resizeLayouts reads it to choose
     * the scroll position it restores.
     */
    private ScrollState scrollState;
    private GestureDetector gestureDetector;
    private SeekBar movieSeekBar;
    private MovieView movieView;
    private RecyclerView pictureRecyclerView;
    /**
     * Set by the hit test on ACTION_DOWN and cleared on up, cancel or a consumed fling.
     */
    private View touchTarget;
    private View.OnTouchListener touchListener;
    /**
     * Starts at -1, which matches no Surface rotation, so the first updateOrientation call always
     * resizes.
     */
    private int lastRotation;
    private boolean fullScreen;
    /**
     * The previous event's position; ACTION_MOVE uses its y to get the drag distance.
     */
    private PointF lastTouch;

    public RootScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollState = new ScrollState();
        touchTarget = null;
        lastRotation = -1;
        fullScreen = false;
        lastTouch = new PointF(0.0F, 0.0F);
        activity = (Activity) context;
        gestureDetector = new GestureDetector(activity, new FlingListener());
        // Each new view replaces the static instance read by isAtTop.
        instance = this;
    }

    private static RootScrollView instance = null;

    /**
     * A missing instance counts as being at the top. Only the most recently constructed or
     * attached view is tracked, until it is detached.
     */
    public static boolean isAtTop() {
        ScrollView sv = instance;
        return sv == null || sv.getScrollY() == 0;
    }

    /** コントローラが表示中か判定 */
    private boolean isMovieReady() {
        // Any exception here, including one from an unbound movie view, is printed and counted as
        // controller hidden.
        try {
            return movieView.getMovieController().isControllerShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void applyScrollY(int y) {
        setScrollY(y);
    }

    /**
     * Arguments are height first. The root layout, the picture area and this view all get w×h, and
     * the scroll is then re-set to 0 or h, so the bottom position follows the new height.
     */
    private void resizeLayouts(int h, int w) {
        View root = activity.findViewById(R.id.MovieMainLayoutRoot);
        if (root != null) {
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            lp.width = w;
            lp.height = h;
            root.setLayoutParams(lp);
        }
        View pic = activity.findViewById(R.id.picture_area_layout);
        if (pic != null) {
            ViewGroup.LayoutParams lp = pic.getLayoutParams();
            lp.width = w;
            lp.height = h;
            pic.setLayoutParams(lp);
        }
        {
            ViewGroup.LayoutParams vg = getLayoutParams();
            vg.width = w;
            vg.height = h;
            setLayoutParams(vg);
            int y = 0;
            if (scrollState.getState() != 0)
                y = h;
            final int fy = y;
            Handler handler = getHandler();
            // Posting with a 50 ms delay leaves the new layout params time to take effect before
            // the scroll is set.
            handler.postDelayed(() -> applyScrollY(fy), 50L);
        }
    }

    /**
     * Returning true consumes the fling and makes dispatchTouchEvent stop the event. An open help
     * panel swallows flings, and an unprepared movie rejects them.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (movieView != null) {
                if (movieView.isHelpPanelShown()) {
                    return true;
                }
                if (!movieView.isPrepared()) {
                    return false;
                }
            }
            try {
                // Multi-finger gestures, drifts over 650 px sideways and moves under 100 px
                // vertically are not treated as page flings. For example, y going from 900 to 500
                // at velocityY -1500 passes all checks and scrolls to the bottom.
                if (e2.getPointerCount() > 1) {
                    return false;
                }
                if (Math.abs(e1.getX() - e2.getX()) > 650.0F) {
                    return false;
                }
                if (Math.abs(e1.getY() - e2.getY()) < 100.0F) {
                    return false;
                }
                if (velocityY < 0.0F && Math.abs(velocityY) > 200.0F) {
                    int screenY = CutinPreference.getScreenSize(activity).y;
                    if (getScrollY() == screenY) {
                        return false;
                    }
                    scrollToBottom();
                    return true;
                } else if (velocityY > 0.0F && Math.abs(velocityY) > 200.0F) {
                    // A downward fling returns to the top only while the picture list sits at its
                    // start, so scrolling within the list is not taken over.
                    if (getScrollY() != 0 && pictureRecyclerView.computeVerticalScrollOffset() == 0) {
                        scrollToTop();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sizes the layouts to the decor view's current width and height.
     */
    private void resizeToWindow() {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int w = decorView.getWidth();
        int h = decorView.getHeight();
        resizeLayouts(h, w);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // If the movie view owned this gesture, it still receives the final event; then all touch
        // state is reset and nothing else sees the event.
        if (gestureDetector.onTouchEvent(e)) {
            if (touchTarget == movieView) {
                touchListener.onTouch(movieView, e);
            }
            touchTarget = null;
            lastTouch.y = 0.0F;
            return true;
        }
        // While the movie is not prepared, every touch is swallowed.
        if (movieView != null && !movieView.isPrepared())
            return true;
        if (touchTarget == movieView && movieView != null
            && !movieView.isHelpPanelShown()) {
            // Shifts the event by the scroll offset minus the movie view's position. For example,
            // scrollY 200 with the view's top at 0 adds 200 to y. The shift is undone below so the
            // rest of the method sees the original coordinates.
            PointF offset = new PointF(getScrollX() - movieView.getLeft(), getScrollY() - movieView.getTop());
            e.offsetLocation(offset.x, offset.y);
            if (touchListener != null) {
                touchListener.onTouch(movieView, e);
            }
            e.offsetLocation(-offset.x, -offset.y);
        }
        // When set, the event is consumed here and ScrollView's own handling is skipped.
        boolean restoreLock = false;
        switch (e.getAction() & 255) {
            case MotionEvent.ACTION_DOWN:
                // Hit-test order: the seek bar only while the controller is shown, then the movie
                // view, then the picture list.
                if (isMovieReady() && CutinPreference.isTouchInside(movieSeekBar, e.getX(), e
                    .getY())) {
                    touchTarget = movieSeekBar;
                } else if (CutinPreference.isTouchInside(movieView, e.getX(), e.getY())) {
                    touchTarget = movieView;
                } else if (CutinPreference.isTouchInside(pictureRecyclerView, e.getX(), e
                    .getY())) {
                    touchTarget = pictureRecyclerView;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchTarget = null;
                lastTouch.y = 0.0F;
                snapScroll();
                break;
            // A second finger going down or up blocks ScrollView handling unless the view is at
            // the bottom.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                int screenY = CutinPreference.getScreenSize(activity).y;
                if (getScrollY() != screenY)
                    restoreLock = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if(movieView != null && movieView.isHelpPanelShown()){
                    return true;
                }
                int screenY2 = CutinPreference.getScreenSize(activity).y;
                int scrollY = getScrollY();
                if (e.getPointerCount() == 1) {
                    // At the top, single-finger drags off the seek bar are checked against the
                    // movie's layout size. When it exceeds the screen in either dimension, only an
                    // upward drag of a non-overflowing movie moves the page: lastTouch.y 600 to
                    // 560 scrolls 40 px down.
                    if (scrollY == 0) {
                        if (touchTarget != movieSeekBar) {
                            if (CutinPreference.getScreenSize(activity).x < movieView
                                .getLayoutParams().width || CutinPreference
                                .getScreenSize(activity).y < movieView.getLayoutParams().height) {
                                if (!movieView.isOverflowing() && lastTouch.y > e.getY()) {
                                    scrollTo(0, getScrollY() + (int) (lastTouch.y - e.getY()));
                                }
                                restoreLock = true;
                            }
                        }
                    } else if (scrollY < screenY2) {
                        scrollTo(0, getScrollY() + (int) (lastTouch.y - e.getY()));
                        restoreLock = true;
                    }
                } else if (getScrollY() != CutinPreference.getScreenSize(activity).y)
                    restoreLock = true;
                break;
            case MotionEvent.ACTION_UP:
                touchTarget = null;
                lastTouch.y = 0.0F;
                // A release part-way settles at the nearer end.
                snapScroll();
        }
        // Recorded after the switch so the next ACTION_MOVE measures from this event.
        lastTouch.set(e.getX(), e.getY());
        if (restoreLock) {
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    public void snapScroll() {
        int y = CutinPreference.getScreenSize(activity).y;
        int scrollY = getScrollY();
        if (scrollY == 0 || scrollY == y) {
            return;
        }
        // With a screen height of 1920, scrollY 900 goes to the top and 1000 to the bottom. At
        // either end nothing moves.
        if (y / 2 > scrollY) {
            scrollToTop();
        } else {
            scrollToBottom();
        }
    }

    public void updateOrientation(boolean isFullScreen) {
        // Skipped while the activity is not resumed, or when neither the rotation nor the
        // full-screen flag changed.
        if (!PlayerUtil.isActivityResumed(activity)) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if (lastRotation == rotation && fullScreen == isFullScreen)
            return;
        lastRotation = rotation;
        fullScreen = isFullScreen;
        int h, w;
        if (isFullScreen) {
            Point point = CutinPreference.getRealScreenSize(activity);
            w = point.x;
            h = point.y;
        } else {
            Point point = CutinPreference.getScreenSize(activity);
            // Orders the reported dimensions so width is the longer side at 90/270 degrees and the
            // shorter otherwise: 1080×1920 at ROTATION_90 gives w 1920, h 1080.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                w = (point.y > point.x) ? point.y : point.x;
                h = (point.y > point.x) ? point.x : point.y;
            } else {
                w = (point.y > point.x) ? point.x : point.y;
                h = (point.y > point.x) ? point.y : point.x;
            }
        }
        resizeLayouts(h, w);
    }

    public void smoothScrollToY(int y) {
        (new Handler()).post(new Runnable() {
            public void run() {
                smoothScrollTo(0, y);
            }
        });
    }

    /**
     * Supplies the movie view that the touch logic checks, and the listener that receives
     * forwarded movie touches.
     */
    public void bindMovieView(MovieView mv, View.OnTouchListener listener) {
        movieView = mv;
        touchListener = listener;
    }

    public void scrollToTop() {
        smoothScrollToY(0);
        // The state changes at once, while the smooth scroll only starts from the posted message.
        scrollState.setState(0);
    }

    private static class ScrollState {
        private int state = 0;

        void setState(int state) {
            this.state = state;
        }

        int getState() {
            return state;
        }
    }

    /**
     * Looks up the seek bar and the picture list, then re-sizes whenever the content frame's right
     * or bottom edge moves, passing those edges as width and height.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instance = this;
        pictureRecyclerView = activity.findViewById(R.id.pictureRecyclerView);
        movieSeekBar = activity.findViewById(R.id.MovieSeekBar);
        FrameLayout frame = activity.findViewById(android.R.id.content);
        frame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right != oldRight || bottom != oldBottom)
                resizeLayouts(bottom, right);
        });
        if (CutinPreference.isScrollRestoreNeeded(activity)) {
            // When a scroll restore is needed, the bottom state is recorded first so the resize
            // below restores the bottom too.
            scrollState.setState(1);
            (new Handler()).post(new Runnable() {
                public void run() {
                    scrollTo(0, CutinPreference.getScreenSize(activity).y);
                }
            });
        }
        resizeToWindow();
    }

    protected void onDetachedFromWindow() {
        // Clears the static reference only if it still points here, so a newer view stays tracked.
        if (instance == this) {
            instance = null;
        }
        super.onDetachedFromWindow();
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Acts only when the scroll reaches or leaves 0; with the controller shown, its action bar
        // container is visible only at the top.
        if (t == 0 || oldt == 0) {
            try {
                MovieController mc = movieView.getMovieController();
                if (!mc.isControllerShown()) {
                    return;
                }
                View v = mc.getActionBarContainer();
                if (t == 0) {
                    v.setVisibility(VISIBLE);
                } else {
                    v.setVisibility(GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    public void scrollToBottom() {
        // Also pauses playback when the movie state is 7. If the activity is not a
        // SHMediaMoviePlayerActivity, the cast fails and the exception is printed.
        smoothScrollToY(CutinPreference.getScreenSize(activity).y);
        scrollState.setState(1);
        try {
            MovieView mv = ((SHMediaMoviePlayerActivity)activity).getMovieView();
            if (mv.getMovieState() == 7) {
                mv.pausePlayback(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }
}
