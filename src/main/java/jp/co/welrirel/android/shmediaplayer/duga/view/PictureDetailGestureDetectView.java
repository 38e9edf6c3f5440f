/*
 * Turns touches on an overlay into pan, pinch-zoom and double-tap zoom of a target view, which is
 * looked up lazily by the pager id and moved only through setX, setY, setScaleX and setScaleY.
 * onTouchEvent passes each event to the target only while it is unscaled, then feeds the velocity
 * tracker, the gesture detector and the scale detector. On finger-up it calls update, which takes
 * one fling step and one edge-absorb step and reposts itself on a Handler until both settle.
 * clampPosition decides the resting place: scale held to 1..6 and translation held inside the
 * zoomed image's overflow, with an extra offset at scale 1 when the device reports an extended
 * area. The adjusting flag and the scale detector's progress stop that loop while a drag, pinch or
 * double-tap animation is moving the target.
 */
package jp.co.welrirel.android.shmediaplayer.duga.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.welrirel.android.shmediaplayer.DugaPictureDetailActivity;
import jp.co.welrirel.android.shmediaplayer.R;

import app.movie.info.AppLog;

public class PictureDetailGestureDetectView extends View {
    private static final String TAG = "PictureDetailGestureDetectView";

    /**
     * Mutable position, scale and velocity carried from one update step to the next; applyFling
     * and absorb change it in place.
     */
    static class FlingState {
        float x;
        float y;
        float scale;

        float velocityX;
        float velocityY;

        public FlingState(float x, float y, float scale, float velocityX, float velocityY) {
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
        }
    }

    /**
     * While true, update returns at once, so any posted settle step ends; it is set by drags and
     * double-tap animations and cleared on every up or cancel.
     */
    private boolean adjusting;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Image width over height, used to work out how the image fits the view; the default of 1
     * treats it as square.
     */
    private float imageAspectRatio = 1.0f;
    /**
     * Pinch focus as an offset from the target's position per unit of scale, set in onScaleBegin
     * and used by onScale and by the scale-6 cap in clampPosition.
     */
    private float focusX;
    private float focusY;
    private VelocityTracker velocityTracker;
    /**
     * Static, so it is shared by every instance; nothing shown here changes it.
     */
    private static boolean fallbackEnable = true;

    private View targetView;

    private final int viewPagerId = R.id.PictureDetailViewPager;

    public PictureDetailGestureDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    // Fling イベントを走らせる
    private boolean applyFling(FlingState state) {
        float x = state.x;
        float y = state.y;
        float velocityX = state.velocityX;
        float velocityY = state.velocityY;

        // No fling at scale 1 or below, where the pager handles swipes; with no target the step
        // still runs on the state.
        if (getTargetView() != null && getTargetView().getScaleX() <= 1.0f) {
            return false;
        }
        // Velocities are pixels per second from computeCurrentVelocity(1000), so each step moves
        // one hundredth of a second's travel: 2000 px/s gives 20 px.
        float vX = velocityX / 100;
        float vY = velocityY / 100;
        double v = Math.sqrt(Math.pow(vX, 2.0) + Math.pow(vY, 2.0));
        // The step shrinks by 0.8 each call, so a 20 px first step falls under 0.01 px after about
        // 35 steps and the fling ends.
        if (0.01f < v) {
            state.x = x + vX;
            state.y = y + vY;

            // スピード調整
            state.velocityX = velocityX * 0.8f;
            state.velocityY = velocityY * 0.8f;
            return true;
        } else {
            return false;
        }
    }

    private void applyTransform(View view, float x, float y, float scale) {
        view.setX(x);
        view.setY(y);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private float[] clampPosition(float x, float y, float scale) {
        float[] ret = {x, y, scale};

        // scale
        if (ret[2] <= 1.0f) {
            // Any scale at or below 1, including the 0.5 a pinch can reach, rests at the origin at
            // exactly 1.
            ret[0] = 0;
            ret[1] = 0;
            ret[2] = 1.0f;
        }
        // Capping at 6 shifts the position by focus times the change in scale, as onScale does, so
        // the zoom backs out around the pinch focus: focusX 100 at scale 8 adds 200 to x.
        if (6.0f < ret[2]) {
            ret[0] -= focusX * (6.0f - ret[2]);
            ret[1] -= focusY * (6.0f - ret[2]);
            ret[2] = 6.0f;
        }

        float ratio = imageAspectRatio;
        float vWidth = getViewWidth();
        float vHeight = getViewHeight();

        float mx ;
        float my ;
        // When the image is wider than the view it fills the width, otherwise it fills the height;
        // mx and my are half the overflow at this scale. View 1000x2000, ratio 1.5, scale 2 gives
        // mx 500 and my about -333.
        if ((vWidth / vHeight) < ratio) {
            mx = (ret[2] * vWidth - vWidth) / 2;
            my = (ret[2] * vWidth / ratio - vHeight) / 2;
        } else {
            mx = (ret[2] * vHeight * ratio - vWidth) / 2;
            my = (ret[2] * vHeight - vHeight) / 2;
        }

        // range limitation
        float maxX = Math.max(0, mx);
        float maxY = Math.max(0, my);
        // A negative overflow becomes a limit of 0, so an axis where the image is smaller than the
        // view stays centred; in the example above y is held at 0.
        ret[0] = Math.min(maxX, ret[0]);
        ret[0] = Math.max(-maxX, ret[0]);
        ret[1] = Math.min(maxY, ret[1]);
        ret[1] = Math.max(-maxY, ret[1]);

        // 拡張エリアが有効の場合は中央固定とする extended area fallback機能
        if ((ret[2] == 1.0f)
                && isExAreaEnabled()
                && getFallbackMode() && isInExtraArea()) {
            // Rotations 0 to 3 push the image by half the extra size: positive y, positive x,
            // negative y and negative x in that order.
            int rotation = getDisplayRotation();
            int exAreaSize = getExtraSize();
            switch (rotation) {
                case 0:
                    ret[1] = exAreaSize / 2f;
                    break;
                case 1:
                    ret[0] = exAreaSize / 2f;
                    break;
                case 2:
                    ret[1] = -exAreaSize / 2f;
                    break;
                case 3:
                    ret[0] = -exAreaSize / 2f;
                    break;
            }
        }
        if (AppLog.debugEnabled) {
            AppLog.debug(TAG, "[DEBUG] checkMovePos() (%.1f,%.1f,%.1f) to (%.1f,%.1f,%.1f)" +
                            " width:%.1f, height:%.1f, imgRatio:%.1f.",
                    x, y, scale, ret[0], ret[1], ret[2], vWidth, vHeight, ratio);
        }
        return ret;
    }

    // Edge を表示範囲内に吸着させる
    private boolean absorb(FlingState state) {
        // The clamped position is the goal; the distance folds x, y and scale gaps into one
        // number.
        float[] fix = clampPosition(state.x, state.y, state.scale);

        float diffX = fix[0] - state.x;
        float diffY = fix[1] - state.y;
        float diff = fix[2] - state.scale;
        double distance = Math.sqrt(Math.pow(diffX, 2.0) + Math.pow(diffY, 2.0) + Math.pow(diff, 2.0));

        // Outside the limits the state closes 20% of the remaining gap per step, so 100 px out
        // goes 80, 64 and so on; once under 0.01 it snaps exactly and returns false to end the
        // loop.
        if (0.01f < distance) {
            // すこし跳ね返る
            float b = 0.2f;
            state.x += b * (fix[0] - state.x);
            state.y += b * (fix[1] - state.y);
            state.scale += b * (fix[2] - state.scale);
            return true;
        } else {
            // ぴったりに調整
            state.x = fix[0];
            state.y = fix[1];
            state.scale = fix[2];
            return false;
        }
    }

    private boolean getFallbackMode() {
        // Assumes the context is an Activity; the centring is off in multi-window mode.
        return fallbackEnable && !((Activity) getContext()).isInMultiWindowMode();
    }

    private int getExtraSize() {
        int size = 0;
        Context context = getContext();
        if (context != null) {
            WindowManager.LayoutParams attributes = ((Activity) context).getWindow().getAttributes();
            try {
                // The method is looked up by reflection on the window's layout params with mode 1;
                // where it does not exist the exception is ignored and the size stays 0.
                Method method = attributes.getClass().getMethod("getExAreaHeightFromMode", Context.class, int.class);
                size = (int) method.invoke(attributes, context, 1);
            } catch (NoSuchMethodException e) {
            } catch (SecurityException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return size;
    }

    private boolean isExAreaEnabled() {
        Context context = getContext();
        // The boolean resource is looked up by name in the android package; an id of 0 means it is
        // absent and the feature is off.
        int resId = context.getResources().getIdentifier("config_exAreaEnable", "bool", "android");
        if (resId == 0) {
            return false;
        }
        return context.getResources().getBoolean(resId);
    }

    private int getDisplayRotation() {
        int rotation = Surface.ROTATION_0;
        // Falls back to ROTATION_0 when no display is returned.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        return rotation;
    }

    private boolean isInExtraArea() {
        float ratio = imageAspectRatio;
        int width = getWidth();
        int height = getHeight();
        int extraSize = getExtraSize();
        // In portrait, space is the empty band above the width-fitted image: width 1000, height
        // 2000, ratio 0.6 gives 1000 - 833.3 = 166.7, inside [95, 200) when extraSize is 200.
        // Landscape measures the side band of a height-fitted image the same way.
        if (width < height) {
            float space = (height / 2f) - (width / ratio / 2f);
            // extraSize / 2 - 5 <= space < extraSize
            if ((extraSize / 2) - 5 <= space
                    && space < extraSize) {
                return true;
            } else {
                return false;
            }
        } else {
            float space = (width / 2f) - (height * ratio / 2f);
            // extraSize / 2 - 5 <= space < extraSize
            if ((extraSize / 2) - 5 <= space
                    && space < extraSize) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void initView() {
        if (AppLog.debugEnabled) {
            AppLog.debug(TAG, "[DEBUG] initView() ");
        }
        // One tracker serves every gesture on this view.
        velocityTracker = VelocityTracker.obtain();

        final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                View target = getTargetView();
                if (target != null) {
                    // Acts only on the lift of the second tap.
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        float x = target.getX();
                        float y = target.getY();
                        float scale = target.getScaleX();
                        // イメージの比率に合わせて自動調整
                        float ratio = imageAspectRatio;
                        float vRatio = getWidth() / ratio; // 現在サイズ
                        float pRatio = getHeight() / 1f; // ぴったりサイズ
                        // nextScale is the zoom at which the fitted image fills the view on both
                        // axes: view 1000x2000, ratio 1.5 gives 2000 / 666.7 = 3.
                        float nextScale = vRatio > pRatio ? vRatio / pRatio : pRatio / vRatio;

                        float diff = 0.01f;
                        // Values within 1% of 1 count as 1, so an image that already fits exactly
                        // toggles between 1 and 3.
                        if (1 - diff <= nextScale && nextScale <= 1 + diff) {
                            nextScale = 1.0f;
                        }
                        if (6.0f < nextScale) {
                            nextScale = 6.0f;
                        }
                        // Below the fill scale it zooms to fill; from there it zooms to 3 if
                        // smaller, otherwise back to 1. With the example above, 1 goes to 3, then
                        // 3 goes to 1.
                        if (scale < nextScale) {
                        } else if (scale < 3.0f) {
                            nextScale = 3.0f;
                        } else {
                            nextScale = 1.0f;
                        }

                        // まず座標目標位置算出
                        int cX = getWidth() / 2;
                        int cY = getHeight() / 2;
                        float x2 = e.getX() - cX;
                        float y2 = e.getY() - cY;
                        float dif = nextScale / scale;
                        float x3 = x2 + dif * (x - x2);
                        float y3 = y2 + dif * (y - y2);
                        float[] ret = clampPosition(x3, y3, nextScale);

                        // 拡張エリア機能の中央寄せ処理（Zoom + Rotation）
                        if (nextScale == 1.0f
                                && isExAreaEnabled()
                                && getFallbackMode() && isInExtraArea()) {
                            int rotation = getDisplayRotation();
                            int exAreaSize = getExtraSize();
                            switch (rotation) {
                                case 0:
                                    ret[1] = exAreaSize / 2f;
                                    break;
                                case 1:
                                    ret[0] = exAreaSize / 2f;
                                    break;
                                case 2:
                                    ret[1] = -exAreaSize / 2f;
                                    break;
                                case 3:
                                    ret[0] = -exAreaSize / 2f;
                                    break;
                            }
                        }

                        // Cancelling first keeps an earlier double-tap animation from fighting the
                        // new one.
                        target.animate().cancel();
                        target.animate()
                                .scaleX(nextScale)
                                .scaleY(nextScale)
                                .x(ret[0])
                                .y(ret[1]).start();
                        // Makes the update loop that started on this same ACTION_UP stop, so it
                        // does not fight the animation.
                        adjusting = true;
                        return true;
                    }
                }
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap arrives only after the double-tap timeout, so a double
                // tap never toggles the system UI.
                if (getContext() instanceof DugaPictureDetailActivity) {
                    ((DugaPictureDetailActivity) getContext()).toggleSystemUi();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                View target = getTargetView();
                if (target == null) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                // During a pinch, scrolls are dropped so only the scale listener moves the target.
                if (scaleDetector.isInProgress()) {
                    return true;
                }
                // At scale 1 or below the drag is consumed without moving the target; onTouchEvent
                // has already passed the event to the pager.
                if (target.getScaleX() <= 1.0f) {
                    return true;
                } else {
                    float x = target.getX();
                    float y = target.getY();
                    float scale = target.getScaleX();
                    // distanceX and distanceY are the previous point minus the current one, so
                    // they are negated to follow the finger.
                    applyTransform(target, x + -1 * distanceX, y + -1 * distanceY, scale);
                    adjusting = true;
                }
                return true;
            }
        };
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float startScale;
            float lastScaleFactor;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                View target = getTargetView();
                if (target == null) {
                    return super.onScaleBegin(detector);
                }
                // onScale grows the scale by the change in factor since the last event times this
                // starting scale.
                startScale = target.getScaleX();
                lastScaleFactor = detector.getScaleFactor();

                float cntX = getWidth() / 2f * (startScale - 1);
                float cntY = getHeight() / 2f * (startScale - 1);
                float fX = detector.getFocusX();
                float fY = detector.getFocusY();
                // cntX cancels against startScale times half the width, leaving x3 as the focus
                // offset from the view centre. Width 1000, focus 700, x 0 and scale 2 give x3 200
                // and focusX 100.
                float x3 = cntX + fX - startScale * getWidth() / 2f;
                float y3 = cntY + fY - startScale * getHeight() / 2f;
                float vX = x3 - target.getX();
                float vY = y3 - target.getY();
                focusX = vX / startScale;
                focusY = vY / startScale;

                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                View target = getTargetView();
                if (target == null) {
                    return super.onScale(detector);
                }

                float scale = target.getScaleX();
                float x = target.getX();
                float y = target.getY();
                float scaleFactor = detector.getScaleFactor();

                // With startScale 2, a factor moving from 1.0 to 1.1 raises the scale by 0.2.
                float newScale = scale + startScale * (scaleFactor - lastScaleFactor);

                // 表示サイズの範囲を制限
                newScale = Math.max(0.5f, newScale);
                newScale = Math.min(12.0f, newScale);

                float diff = newScale - scale;
                // Moving by focus times the scale change keeps the pinch focus under the fingers:
                // focusX 100 and diff 0.2 move x by -20.
                float newX = x - focusX * diff;
                float newY = y - focusY * diff;

                if (AppLog.debugEnabled) {
                    AppLog.debug(TAG, "[DEBUG] onScale() --");
                    AppLog.debug(TAG, "[DEBUG] onScale() oldX:%.1f oldY:%.1f oldScale:%.1f.", x, y, scale);
                    AppLog.debug(TAG, "[DEBUG] onScale() scaleFactor:%.1f mFocusX:%.1f mFocusY:%.1f.", scaleFactor, focusX, focusY);
                    AppLog.debug(TAG, "[DEBUG] onScale() newX:%.1f newY:%.1f newScale:%.1f.", newX, newY, newScale);
                }

                applyTransform(target, newX, newY, newScale);

                lastScaleFactor = scaleFactor;
                return super.onScale(detector);
            }
        };
        scaleDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
    }

    public View getTargetView() {
        return targetView;
    }

    public float getViewHeight() {
        return getHeight();
    }

    public float getViewWidth() {
        return getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pager is found through the Activity on the first touch; without it every event is
        // consumed and ignored.
        if (getTargetView() == null) {
            setTargetView(((Activity) getContext()).findViewById(viewPagerId));
        }
        View target = getTargetView();
        if (target == null) {
            return true;
        }

        // Only at exactly scale 1 does the target see the event, so the pager swipes only when
        // nothing is zoomed.
        if (target.getScaleX() == 1.0f) {
            target.onTouchEvent(event);
        }
        // update runs before this event is added to the tracker, so the fling uses the velocity of
        // the moves before the lift.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            adjusting = false;
            update(target.getX(), target.getY(), target.getScaleX(), velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
        }

        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);
        // The detectors run after update, so a double-tap lift sets adjusting after the settle
        // loop starts and stops its first posted step.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public boolean update(final float xx, final float yy, final float ss, final float velocity_x, final float velocity_y) {
        // Returning false here is what ends a running settle loop.
        if (adjusting || scaleDetector.isInProgress()) {
            return false;
        }
        // Each call takes one fling step then one absorb step and writes the result to the target.
        final FlingState state = new FlingState(xx, yy, ss, velocity_x, velocity_y);
        boolean fling = applyFling(state);
        boolean absorbed = absorb(state);
        if (getTargetView() != null) {
            applyTransform(getTargetView(), state.x, state.y, state.scale);
        }
        if (AppLog.debugEnabled) {
            AppLog.debug(TAG, "[DEBUG] update() fling: " + fling + ", absorb: "+ absorbed);
            AppLog.debug(TAG, "[DEBUG] update() x:%.1f y:%.1f scale:%.1f.", state.x, state.y, state.scale);
        }

        if (fling || absorbed) {
            // The Handler is bound to the current thread's looper; each posted call builds a new
            // state from this one's values.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    update(state.x, state.y, state.scale, state.velocityX, state.velocityY);
                }
            });
        }
        return fling || absorbed;
    }

    /**
     * Width over height; read by clampPosition, isInExtraArea and the double-tap zoom.
     */
    public void setImageAspectRatio(float aspectRatio) {
        imageAspectRatio = aspectRatio;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }
}
