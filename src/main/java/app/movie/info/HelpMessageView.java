/*
 * Shows a pinch help panel inside a LinearLayout container, picking one of four prebuilt layouts
 * by screen orientation and the activity's static multi-window flag. The constructor inflates all
 * four layouts without attaching them. setVisible(true) shows the container and calls refresh.
 * refresh swaps in the chosen layout, shrinks its text once when the system font scale is large,
 * and wires the OK button to toggle help on the MovieView. release detaches everything and has to
 * be the last call.
 */
package app.movie.info;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

/**
 * Shows the pinch help message for the current orientation and window mode.
 */
public class HelpMessageView {

    private Context context = null;
    private boolean visible = false;
    private MovieView movieView = null;
    private Button okButton = null;
    private View.OnClickListener clickListener = null;
    private LinearLayout container = null;
    /**
     * The four layouts are inflated with the container supplying layout params but left
     * unattached, so refresh can add any one of them at a time.
     */
    View portraitView = null;
    View landscapeView = null;
    View multiWindowPortraitView = null;
    View multiWindowLandscapeView = null;
    /**
     * Font scale read by the latest scaleText run; it is only used inside that run.
     */
    private float fontScale;
    /**
     * Scratch array shared by every scaleText run and refilled with the five pinch text views of
     * whichever layout is being scaled.
     */
    private TextView[] textViews = new TextView[5];
	/**
	 * One flag per layout slot, set by getCurrentView, so each layout's text is scaled at most
	 * once; scaling the same views again would shrink them further each time. By branch, slot 0 is
	 * portrait multi-window, 1 portrait, 2 landscape multi-window and 3 landscape.
	 */
	private boolean[] isShowed = {false,false,false,false};

    /**
     * The container is cast to LinearLayout here, so any other view type fails with a
     * ClassCastException at construction.
     */
    public HelpMessageView(Context context, View container, MovieView movieView) {
        this.context = context;
        this.container = (LinearLayout)container;
        this.movieView = movieView;


        LayoutInflater inflater = LayoutInflater.from(context);
        portraitView =
            inflater.inflate(R.layout.help_message_layout_port,
                             this.container, false);
        landscapeView =
            inflater.inflate(R.layout.help_message_layout_land,
                             this.container, false);
        multiWindowPortraitView =
                LayoutInflater.from(this.context).inflate(
                        R.layout.help_message_multiwindow_layout_port, this.container, false);
        multiWindowLandscapeView =
                LayoutInflater.from(this.context).inflate(
                        R.layout.help_message_multiwindow_layout_land, this.container, false);
        // Tapping OK asks the MovieView to toggle help. Any exception from that call is printed
        // and does not propagate out of the click handler.
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                 if (movieView != null) {
                     try {
                         movieView.toggleHelpInfo();
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                }
            }
        };
    }

    /**
     * Posts the work to the main looper, so the lookups and size changes run on the UI thread
     * after refresh has attached the view. Pixel text sizes already include the font scale, so
     * multiplying by 1.3 / fontScale caps the result at 1.3 times the base size. With fontScale
     * 1.5, a 20px base shown at 30px becomes 30 × 0.867 = 26px, which is 1.3 × 20. At a scale of
     * 1.3 or less the sizes stay as they are, but the container is still relaid out.
     */
    private void scaleText(final View view) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (view == null) {
                    return;
                }

                textViews[0] = (TextView) view.findViewById(R.id.pinch_title);
                textViews[1] = (TextView) view.findViewById(R.id.pinch_in);
                textViews[2] = (TextView) view.findViewById(R.id.pinch_out);
                textViews[3] = (TextView) view.findViewById(R.id.pinch_explain);
                textViews[4] = (TextView) view.findViewById(R.id.pinch);

                fontScale = view.getResources().getConfiguration().fontScale;
                float scale = 1.3f / fontScale;

                if (fontScale > 1.3f) {
                    for (int i = 0; i < textViews.length; i++) {
                        textViews[i].
                            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        textViews[i].getTextSize() * scale);
                    }
                }

                // A layout pass and a redraw are requested so that changed text sizes are measured
                // and shown.
                container.requestLayout();
                container.invalidate();
            }
        });

    }

	/**
	 * Repeats refresh's branch choice and marks the matching isShowed slot. Because of this side
	 * effect, refresh calls it only while that slot is still clear, right before scaling.
	 */
	private View getCurrentView(){
		if(context.getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_PORTRAIT){
			if (SHMediaMoviePlayerActivity.inMultiWindowMode){
				isShowed[0] = true;
				return this.multiWindowLandscapeView;
			} else {
				isShowed[1] = true;
				return this.portraitView;
			}
		} else {
			if (SHMediaMoviePlayerActivity.inMultiWindowMode) {
				isShowed[2] = true;
				return this.multiWindowPortraitView;
			} else {
				isShowed[3] = true;
				return this.landscapeView;
			}
		}
	}

    public boolean isVisible() {
        return visible;
    }

    /**
     * Hides and drops the button, the container and the two single-window layouts, and clears the
     * listener. setVisible and refresh dereference the container, so neither may be called after
     * this.
     */
    public void release() {
        if (okButton != null) {
            okButton.setVisibility(View.GONE);
            okButton = null;
        }
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            container = null;
        }
        if (portraitView != null) {
            portraitView.setVisibility(View.GONE);
            portraitView = null;
        }
        if (landscapeView != null) {
            landscapeView.setVisibility(View.GONE);
            landscapeView = null;
        }
        clickListener = null;
    }

    /**
     * Sets the visible.
     *
     * @param state The state to set
     */
    public void setVisible(boolean state) {
        // Showing always rebuilds the content, so the attached layout matches the current
        // orientation and window mode. Hiding only hides the container and leaves the attached
        // layout in place.
        if (state) {
            container.setVisibility(View.VISIBLE);
            this.visible = true;
            // update the layout
            refresh();
        } else {
            container.setVisibility(View.GONE);
            this.visible = false;
        }
    }

    /**
     * Refreshes the view.
     */
    public void refresh() {
        // Clearing first keeps a single layout attached. Adding a view that still has a parent
        // would throw an IllegalStateException.
        container.removeAllViews();

        if (context.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT) {
            if (SHMediaMoviePlayerActivity.inMultiWindowMode) {
                container.addView(multiWindowLandscapeView);
                if (!isShowed[0]) scaleText(getCurrentView());
            } else {
                container.addView(portraitView);
                if (!isShowed[1]) scaleText(getCurrentView());
            }
        } else {
            if (SHMediaMoviePlayerActivity.inMultiWindowMode) {
                container.addView(multiWindowPortraitView);
                if (!isShowed[2]) scaleText(getCurrentView());
            } else {
                container.addView(landscapeView);
                if (!isShowed[3]) scaleText(getCurrentView());
            }
        }

        // The button is looked up again on every refresh because the attached layout may have
        // changed since the last call. If the layout has no such button, no listener is set.
        okButton = (Button)container.findViewById(R.id.HelpOkButton);
        if (okButton != null) {
            okButton.setOnClickListener(clickListener);
        }
    }
}
