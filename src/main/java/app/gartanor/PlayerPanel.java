/*
 * Sets up the lower part of the playback screen: the photos check box, the highlight and export
 * buttons, and the padding around the play button. The constructor creates the CutinController, so
 * this panel forwards layout changes and pause clicks to it, while CutinController reads
 * isWithPhotos through the static instance to decide whether to show a picture. The check box
 * starts from the launching intent's WITH_PHOTOS extra, default true, and each change of its state
 * is saved through CutinPreference.
 */
package app.gartanor;

import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.cutin.graphics.CutinImageLoader;
import movie.button.MovieButtonCompat;
import app.movie.info.PlayerUtil;
import app.picture.FrameCaptureDialog;
import preference.CutinPreference;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHApplication;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

/**
 * Control the player panel. The player panel is the bottom portion of the playback activity
 */
public class PlayerPanel implements View.OnClickListener {

    /**
     * The most recently created instance
     */
    private static PlayerPanel instance;

    /**
     * Root scroll view of the playback screen
     */
    private final RootScrollView scrollView;

    /**
     * Hosting playback activity
     */
    private final SHMediaMoviePlayerActivity activity;

    /**
     * Controls the cut-in images shown over the movie
     */
    private final CutinController cutin;
    /**
     * Its checked state is what isWithPhotos returns.
     */
    private final CheckBox cutinCheck;
    private final FrameLayout playButtonLayout;
    private final LinearLayout exportButtonBase;
    private final FrameLayout highlightMargin;
    private final View actionBarContainer;
    private FrameCaptureDialog captureDialog;
    /**
     * Padding in pixels for the extra area; it is first read from a dimension resource and then
     * replaced by the value from PlayerUtil.initDeviceQuirks at the end of the constructor.
     */
    private int exareaSize;

    public PlayerPanel(SHMediaMoviePlayerActivity activity, CutinImageLoader loader) {
        this.captureDialog = new FrameCaptureDialog();
        this.exareaSize = SHApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.exarea_size);
        instance = this;
        this.activity = activity;
        cutin = new CutinController(activity, loader);
        scrollView = (RootScrollView) activity.findViewById(R.id.root_scroll_view);

        MovieButtonCompat.viewAdapterFor(activity).setCutInCheckBoxBackground(activity.findViewById(R.id.cutin_btn_check_wrapper));
        cutinCheck = ((CheckBox) activity.findViewById(R.id.cutin_btn_check));
        cutinCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CutinPreference.saveWithPhotos(PlayerPanel.this.activity, isChecked);
            }
        });

        // The listener is attached first, so setting the initial value also saves it when it
        // differs from the box's current state.
        cutinCheck.setChecked(activity.getIntent().getBooleanExtra("WITH_PHOTOS", true));
        MovieButtonCompat.viewAdapterFor(activity).inflateHighlightButtonView(activity);

        activity.findViewById(R.id.highlight_button).setOnClickListener(this);
        View exportButton = activity.findViewById(R.id.export_button);
        exportButton.setOnClickListener(this);

        // On the board whose name equals this string, the export button keeps its place in the
        // layout but is not shown.
        if (Build.BOARD.equals("Nee")) {
            exportButton.setVisibility(View.INVISIBLE);
        }
        playButtonLayout = (FrameLayout) activity.findViewById(R.id.play_button_layout);
        exportButtonBase = (LinearLayout) activity.findViewById(R.id.export_button_base);
        highlightMargin = (FrameLayout) activity.findViewById(R.id.highlight_button_margin);


        captureDialog.loadResources(activity);

        // The platform's action bar container is looked up by its resource name in the android
        // package.
        actionBarContainer = activity.findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        MovieButtonCompat.viewAdapterFor(activity).addOnLayoutChangeListenerToActionBarView(activity, actionBarContainer, exportButtonBase);

        this.exareaSize = PlayerUtil.initDeviceQuirks(activity);
    }

    /**
     * Converts dp to px. Returns the integer value of the pixel
     *
     * @return The converted pixel value
     */
    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.75 is 17.5,
        // plus 0.5 gives 18.
        return (int) (dp * density + 0.5f);
    }

    /**
     * @return This is the instance of this class
     */
    public static PlayerPanel getInstance() {
        return instance;
    }

    /**
     * Forwards to the cut-in controller
     *
     * @see CutinController#onDetach()
     */
    public void onStop() {
        cutin.onDetach();
    }

    /**
     * Stops the cut-in and updates the layout for the new state
     */
    public void onLayoutChanged(boolean isFullscreen) {
        // Any cut-in on screen is stopped and removed before the paddings change.
        cutin.stop();
        updateLayout(isFullscreen);

        MovieButtonCompat.viewAdapterFor(activity).adjustExportButtonInMovieArea(activity, actionBarContainer, exportButtonBase);
    }

    /**
     * @return whether or not the user wants an experience that has the photos enabled
     */
    public boolean isWithPhotos() {
        return cutinCheck.isChecked();
    }

    /**
     * Sets the paddings and margins depending upon the current rotation and fullscreen state
     */
    public void updateLayout(boolean fullscreen) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Padding is added only when the extra area is visible and the screen is not fullscreen;
        // it goes on the left at 90°, on the right at 270° and on top otherwise.
        if (!(SHApplication.getInstance().getContextHelper().isVisibleExArea() && !fullscreen)) {
            playButtonLayout.setPadding(0, 0, 0, 0);

        } else {
            int size = exareaSize;
            if (rotation == Surface.ROTATION_90) {
                playButtonLayout.setPadding(size, 0, 0, 0);
            } else if (rotation == Surface.ROTATION_270) {
                playButtonLayout.setPadding(0, 0, size, 0);
            } else {
                playButtonLayout.setPadding(0, size, 0, 0);
            }
        }

        ViewGroup.LayoutParams layoutParams = highlightMargin.getLayoutParams();
        // The highlight margin collapses to 0 in fullscreen or at 90° or 270°, and is 48 dp
        // otherwise.
        if (fullscreen || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            layoutParams.height = 0;

        } else {
            layoutParams.height = dpToPx(48);
        }

        highlightMargin.setLayoutParams(layoutParams);
    }

    /**
     * Single click event listener
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();


        // The big pause button cancels the pending cut-in timer and resets the search to the first
        // picture.
        if (viewId == R.id.MoviePauseButtonBig) {
            cutin.cancelPending();
        } else if (viewId == R.id.export_button) {
            try {
                MovieView movieView = this.activity.getMovieView();

                // Playback is paused only when the movie state is 7; any failure getting or
                // pausing the movie view is logged and the dialog still opens.
                if (movieView.getMovieState() == 7) {
                    movieView.pausePlayback(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            captureDialog.showDialog();

        } else if (viewId == R.id.highlight_button) {
            scrollView.scrollToBottom();
        }
    }
}
