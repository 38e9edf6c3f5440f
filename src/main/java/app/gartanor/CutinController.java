/*
 * Schedules cut-in pictures against the movie's playback position and animates each one over the
 * movie in a fixed sequence. scheduleNextShot picks the next picture index from the image loader
 * whose time is still ahead. A CutinTimer, which is a Handler task, waits until the position
 * reaches that time minus 330 ms, then calls show and schedules the following picture. show
 * inflates a CutinLayout into the root frame and drives the integer state through dispatchState: 1
 * fade in, 2 zoom out while the filter darkens, 3 wait 500 ms, 4 fade out, 0 remove. Each
 * animation's end listener sets the next state, so the steps run only in that order; stop and the
 * cancel listeners send the sequence back to state 0.
 */
package app.gartanor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.cutin.graphics.CutinImageLoader;
import app.movie.info.PlayerUtil;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHApplication;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import jp.co.welrirel.android.shmediaplayer.duga.view.CutinLayout;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

/**
 * Controls the behaviour of the cut-in image layover and also keeps track of the timings needed to
 * show pop pictures during playback.
 */
public class CutinController {

    /**
     * The most recently created cut-in controller instance
     */
    private static CutinController instance;

    /**
     * This view presents the animated cut-in image frame
     */
    private CutinLayout cutinLayout;


    /**
     * Current pending cut-in image information
     */
    private CutinTimer nextShot;
    /**
     * Must be a SHMediaMoviePlayerActivity, because the constructor casts it to reach the movie
     * view; every animation step checks isFinishing on it and does nothing once it is true.
     */
    private final Activity activity;
    /**
     * Frame behind the cut-in; its background is black while a picture shows and transparent once
     * hidden, and its alpha is animated between 0 and 0.7.
     */
    private final FrameLayout filterLayout;
    /**
     * Frame that each inflated cut-in layout is added to and removed from.
     */
    private final FrameLayout rootLayout;
    /**
     * Runs the fade-in; it is created empty in the constructor so stop can call isStarted before
     * any picture has shown.
     */
    private ObjectAnimator alphaAnimator;
    /**
     * Holds the zoom-out or fade-out set, whichever was started last.
     */
    private AnimatorSet animatorSet;

    private MovieView movieView;
    /**
     * The 500 ms wait of state 3; it is non-null only while that wait is pending.
     */
    private DelayedTask pendingTask;
    /**
     * Index of the last picture chosen by scheduleNextShot; -1 makes the next search start at
     * index 0.
     */
    private int lastIndex;
    /**
     * Step of the show sequence: 0 hidden, 1 fade in, 2 zoom out, 3 wait, 4 fade out; any non-zero
     * value counts as showing.
     */
    private int state;
    CutinImageLoader host;

    public CutinController(Activity activity, CutinImageLoader host) {
        alphaAnimator = new ObjectAnimator();
        animatorSet = new AnimatorSet();
        cutinLayout = null;
        nextShot = null;
        pendingTask = null;
        state = 0;

        this.host = null;
        lastIndex = -1;
        this.activity = activity;

        movieView = ((SHMediaMoviePlayerActivity) activity).getMovieView();
        this.host = host;
        // The delete listener lets the loader cancel and replace a pending timer whose picture was
        // removed.
        host.setListener(new ShotCallback());
        rootLayout = (FrameLayout) activity.findViewById(R.id.MovieViewRoot);
        filterLayout = (FrameLayout) activity.findViewById(R.id.MovieViewFilter);

        instance = this;
    }

    private void delayFadeOut() {

        if (activity.isFinishing()) {
            //execution already cancelled (from activity)
            return;
        }

        // When the 500 ms wait ends, the task clears itself before state 4, so a later stop no
        // longer tries to cancel it.
        pendingTask = new DelayedTask(new Runnable() {
            @Override
            public void run() {
                pendingTask = null;
                state = 4;
                dispatchState();
            }
        });
        pendingTask.start(500);
    }

    /**
     * @return this cut-in controller instance
     */
    public static CutinController getInstance() {
        return instance;
    }

    /**
     * Fades out the cut-in image and the filter, then hides the cut-in image
     */
    private void fadeOut() {

        if (activity.isFinishing()) {
            //execution already cancelled (from activity)
            return;
        }

        final CutinLayout layout = cutinLayout;
        FrameLayout filter = filterLayout;
        // The layout fades from 1 to 0 and the filter from 0.7 to 0 together over 400 ms, undoing
        // the darkening that zoomOut applied.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout, PropertyValuesHolder.ofFloat("alpha", new float[]{1F, 0F}));

        ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(filter, PropertyValuesHolder.ofFloat("alpha",
                new float[]{0.7F, 0F}));

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{animator, animator2});
        animatorSet.setDuration(400L);
        animatorSet.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Whether the set ends normally or after stop cancels it, the layout ends hidden
                // and state 0 removes it from the root.
                layout.setVisibility(View.GONE);
                layout.recyclePreview();
                state = 0;
                dispatchState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        animatorSet.start();
    }


    private void hideCutin() {
        if (cutinLayout != null) {
            cutinLayout.recyclePreview();
            // Removing the view ends the cut-in on screen; the reference stays until show inflates
            // a new layout.
            rootLayout.removeView(cutinLayout);
        }

        filterLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Runs the step for the current state; the animation listeners set state and call this again,
     * which chains 1 to 2 to 3 to 4 to 0. Values outside 0 to 4 do nothing.
     */
    private void dispatchState() {
        switch (state) {
            case 0:
                hideCutin();
                break;
            case 1:
                fadeIn();
                break;
            case 2:
                zoomOut();
                break;
            case 3:
                delayFadeOut();
                break;
            case 4:
                fadeOut();
                break;
        }
    }


    /**
     * Currently does nothing.
     */
    public void onDetach() {

    }


    /**
     * immediately stops all cut-in visuals and corresponding trigger events.
     */
    public void stop() {

        // If an animation runs, it is only cancelled. The cancel listener hides the layout, and
        // the framework then calls onAnimationEnd, which sees GONE and dispatches state 0; the
        // fade-out's end sets 0 directly. Otherwise the state-3 wait is cancelled, if any, and the
        // layout is removed at once.
        if (alphaAnimator.isStarted() || animatorSet.isStarted()) {
            if (alphaAnimator.isStarted())
                alphaAnimator.cancel();
            if (animatorSet.isStarted())
                animatorSet.cancel();
        } else {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            state = 0;
            dispatchState();

        }
    }

    /**
     * cancels any pending cut-in event
     */
    public void cancelPending() {
        if (nextShot != null) {
            nextShot.cancel();
            nextShot = null;
        }

        // With lastIndex at -1 the next scheduleNextShot search restarts from the first picture.
        lastIndex = -1;
    }


    /**
     * shows and unhides the pop-pic with default fade animation within its host container
     */
    public void fadeIn() {

        if (activity.isFinishing()) {
            //execution already cancelled (from activity)
            return;
        }

        final CutinLayout layout = cutinLayout;


        // A 30 ms fade from 0 to 1 that makes the layout visible as it starts.
        alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(layout, PropertyValuesHolder.ofFloat("alpha", new float[]{0F, 1F}));
        alphaAnimator.setDuration(30L);
        alphaAnimator.addListener(new android.animation.Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int currentState;
                // A cancel during this fade sets GONE before the end callback runs, so the
                // sequence drops to state 0 instead of going on to zoom out.
                if (layout.getVisibility() == View.GONE) {
                    currentState = 0;
                } else {
                    currentState = 2;
                }


                state = currentState;
                dispatchState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                layout.setVisibility(View.GONE);
                layout.recyclePreview();

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });

        alphaAnimator.start();
    }

    public int getCurrentPosition() {

        int currentPosition = 0;
        // Any exception from the movie view yields 0, so scheduling then works as if playback were
        // at the start.
        try {
            currentPosition = movieView.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentPosition;


    }

    public int getDuration() {
        int totalDuration = 0;
        try {
            // Same fallback: a failure gives a duration of 0.
            totalDuration = movieView.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalDuration;
    }

    /**
     * @return true if the cut-in image is being shown or is in the progress of being shown (animating). The cut-in
     * image is covering part of the application/playback screen
     */
    public boolean isShowing() {
        return state != 0;
    }

    /**
     * Shows the cut-in image within its host container
     */
    public void show(int index, Bitmap preview) {

        if (activity.isFinishing()) {
            //execution already cancelled (from activity)
            return;
        }
        if (preview == null) {
            //clear image data does not exist
            return;
        }

        // No picture is shown while the panel's photos check box is off; the timer still goes on
        // to schedule the next picture.
        PlayerPanel playerPanel = PlayerPanel.getInstance();
        if (!playerPanel.isWithPhotos()) {
            return;
        }

        // A picture still on screen is stopped first, which removes the old layout while
        // cutinLayout still refers to it.
        if (isShowing()) {
            stop();
        }

        // Inflated with no parent and then added, so the new layout is the root's last child and
        // draws above the others.
        cutinLayout = (CutinLayout) this.activity.getLayoutInflater().inflate(R.layout.cutin_layout, null);
        cutinLayout.setIndex(index);
        cutinLayout.setPreview(preview);
        rootLayout.addView(cutinLayout);


        // The filter background turns black here; zoomOut then animates its alpha from 0 to 0.7.
        filterLayout.setBackgroundColor(Color.BLACK);
        state = 1;
        dispatchState();

    }

    public void zoomOut() {

        if (activity.isFinishing()) {
            //execution already cancelled (from activity)
            return;
        }

        final CutinLayout layout = cutinLayout;
        FrameLayout filter = filterLayout;


        // Over 300 ms the layout shrinks from full size to 80% while the filter alpha rises from 0
        // to 0.7; both slow toward the end with a deceleration factor of 2.5.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout, PropertyValuesHolder.ofFloat("scaleX",
                new float[]{1F, 0.8F}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1F, 0.8F}));
        ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(filter, PropertyValuesHolder.ofFloat("alpha",
                new float[]{0F, 0.7F}));
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{animator, animator2});
        animatorSet.setInterpolator(new DecelerateInterpolator(2.5f));
        animatorSet.setDuration(300L);
        animatorSet.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int currentState;
                // As in fadeIn, GONE from a cancel sends the sequence to state 0; otherwise it
                // moves on to the 500 ms wait.
                if (layout.getVisibility() == View.GONE) {
                    currentState = 0;
                } else {
                    currentState = 3;
                }

                state = currentState;
                dispatchState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                layout.setVisibility(View.GONE);
                layout.recyclePreview();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }


    /**
     * reschedules the pop-pictures based on the current position of the playback cursor
     */
    public void reset() {

        //cancel and clear all pending cutin events first
        cancelPending();

        //then reschedule events based on current position of playback cursor
        scheduleNextShot();
    }

    /**
     * Finds the next cut-in after the last scheduled one and schedules its timer
     */
    public void scheduleNextShot() {

        // The position is read before the search and again just before the timer starts, because
        // loading the bitmap takes time in between.
        int currentPosition = getCurrentPosition();
        int count = host.getCount();
        if (count == 0) {
            return;
        }
        //its allowable that shots can repeat themselves, so any index
        int validShotIndex = -1;
        int validShotDelay = 0;
        boolean repeating = false;
        // The search resumes after the last chosen picture. It skips pictures whose time is
        // already behind the position and stops at the first one still ahead, at one timed past
        // PlayerUtil.duration, or at the end of the list. Example: times 2000 and 8000, position
        // 5000, lastIndex -1: index 0 is skipped and index 1 is chosen with delay 7670.
        int key = lastIndex + 1;
        do {

            if (key < count) {
                int cutInTime = host.getCutInTime(key);
                if (PlayerUtil.duration >= cutInTime) {
                    if (currentPosition <= cutInTime) {
                        lastIndex = key;
                        validShotIndex = lastIndex;
                        // The timer targets 330 ms before the picture's time; a time under 330 is
                        // clamped to a delay of 0.
                        int delay = cutInTime - 330;
                        if (delay < 0) {
                            validShotDelay = 0;
                        } else {
                            validShotDelay = delay;
                        }
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
            key++;
        } while (true);

        if (validShotIndex == -1) {
            // Without loop playback nothing is scheduled once no picture lies ahead; with it, the
            // first picture is scheduled for the next pass through the movie.
            if (!SHApplication.getInstance().getContextHelper().isLoopPlay()) {
                return;
            }
            //all items have been skipped, use first item behind
            key = 0;
            lastIndex = key;
            validShotIndex = key;
            int cutInTime = host.getCutInTime(key);
            int delay = cutInTime - 330;
            if (delay < 0) {
                validShotDelay = 0;
            } else {
                validShotDelay = delay;
            }
            repeating = true;
        }

        Bitmap bmp = CutinImageLoader.getBitmap(CutinImageLoader.getFilePath(validShotIndex), null);
        // The previous timer is cancelled so the timer it is replaced by is the only one that can
        // still fire.
        if (nextShot != null) {
            nextShot.cancel();
        }
        int nowCurrentPosition = getCurrentPosition();
        nextShot = new CutinTimer(validShotIndex, bmp, validShotDelay, repeating);
        // A non-repeating timer waits for the target minus the current position: delay 7670 at
        // position 5000 posts in 2670 ms. A repeating one waits out the rest of the movie plus the
        // target: duration 60000, position 58000 and delay 1670 give 3670 ms.
        if (!repeating) {
            if (validShotDelay == 0) {
                nextShot.start(0L);
            } else {
                nextShot.start(validShotDelay - nowCurrentPosition);
            }
        } else {
            int remaingTime = getDuration() - nowCurrentPosition;
            nextShot.start(remaingTime + validShotDelay);
        }
    }

    private class ShotCallback implements CutinImageLoader.DeleteListener {

        @Override
        public void onImageDeleted(int targetIndex, String targetPath) {
            // Only the deletion of the picture held by the pending timer matters; lastIndex
            // already points at it, so the new search starts after it.
            if (nextShot != null && nextShot.index == targetIndex) {
                nextShot.cancel();
                nextShot = null;

                //current pending shot needs to be removed, find next available shot to schedule on the timeline
                scheduleNextShot();
            }
        }
    }

    /**
     * A Handler that posts and removes one Runnable; the no-argument constructor leaves action
     * null for a subclass to set before start.
     */
    private class DelayedTask extends Handler {
        protected Runnable action;

        public DelayedTask() {
        }

        public DelayedTask(Runnable task) {
            action = task;
        }

        public void start(long time) {
            super.postDelayed(action, time);
        }

        public void cancel() {
            super.removeCallbacks(action);
        }
    }

    /**
     * scheduling timer for cut-in events
     */
    private class CutinTimer extends DelayedTask {
        /**
         * Picture index, compared by the delete listener.
         */
        final int index;
        public final Bitmap preview;
        /**
         * Playback time in ms at which the picture is due, already reduced by 330.
         */
        final int offset;
        /**
         * Set for a picture scheduled on the next loop; its target then counts only after the
         * position has wrapped back below startTime.
         */
        final boolean reverse;
        /**
         * Playback position when the timer was created.
         */
        final long startTime;

        /**
         * (re)starts the internal timing sequence based on new parameters
         */
        public CutinTimer(int index, Bitmap preview, int offset, boolean reverse) {
            super();
            this.index = index;
            this.preview = preview;
            this.offset = offset;
            this.reverse = reverse;
            startTime = getCurrentPosition();

            action = new Runnable() {

                @Override
                public void run() {

                    // If playback is paused, nothing is posted again, so the chain waits until
                    // scheduleNextShot runs again.
                    if (!movieView.isPlaying()) {
                        return;
                    }

                    int localPosition = getCurrentPosition();
                    if (reachedTarget(localPosition)) {
                        // A picture is only shown within 1230 ms after its due time; a check at
                        // offset + 2000 skips it but still schedules the next picture.
                        if (localPosition < offset + 900 + 330)
                            show(index, preview);
                        nextShot = null;
                        scheduleNextShot();
                    } else {
                        // Not yet due, for example after a seek backwards, so the runnable posts
                        // itself again for the remaining time.
                        computeDelay(localPosition);
                    }
                }
            };
        }

        private void computeDelay(int currentPosition) {
            long newDelay;
            if (reverse) {
                int duration = getDuration();
                // For a repeating timer, a position still between startTime and the end means the
                // movie has not looped yet, so it waits out the rest of the movie plus the offset.
                if (startTime < currentPosition && currentPosition < duration) {
                    newDelay = offset + (duration - currentPosition);
                } else {
                    newDelay = offset - currentPosition;
                }
            } else {
                newDelay = offset - currentPosition;
            }
            start(newDelay);
        }

        private boolean reachedTarget(int currentPosition) {
            boolean flag = false;
            if (!reverse) {
                if (currentPosition >= offset) {
                    flag = true;
                }
            } else {
                // Requiring the position to be below startTime keeps a repeating timer from firing
                // on the current pass before the movie has looped.
                if (currentPosition < startTime) {
                    if (currentPosition >= offset) {
                        flag = true;
                    }
                }
            }

            return flag;
        }
    }
}
