/*
 * Shows a help overlay inside a LinearLayout supplied by the caller. The constructor inflates four
 * layout variants once, without attaching them, and builds one click listener. setVisible(true)
 * makes the container visible and calls showHelpView, which swaps in one variant chosen by screen
 * orientation and the zoom player's static multi-window flag, then wires that variant's OK button
 * to the listener. Pressing OK asks the MovieView to hide the help. After release the container is
 * null, so setVisible and showHelpView must not be called again.
 */
package app.movie.info;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHZoomPlayerActivity;
import jp.co.welrirel.android.shmediaplayer.zoom.MovieView;

public class HelpMessageView2 {
    /**
     * Tracks only what setVisible last set; calling showHelpView directly does not change it.
     */
    private boolean visible = false;
    private MovieView movieView = null;
    private Button okButton = null;
    private View.OnClickListener clickListener = null;
    private LinearLayout container = null;
    private Context context;
    View portraitView = null;
    View multiWindowPortraitView = null;
    View landscapeView = null;
    View multiWindowLandscapeView = null;

    /**
     * v must be a LinearLayout, or the cast throws ClassCastException. Inflating with attachToRoot
     * false lets showHelpView add each view to the container later; here the container only
     * supplies layout parameters.
     */
    public HelpMessageView2(Context context, View v, MovieView movieView){
        this.context = context;
        this.container = (LinearLayout)v;
        this.movieView = movieView;
        portraitView =  LayoutInflater.from(context).inflate(R.layout.help_message_layout_port, container, false);
        landscapeView =  LayoutInflater.from(this.context).inflate(R.layout.help_message_layout_land, container, false);
        multiWindowPortraitView =  LayoutInflater.from(this.context).inflate(R.layout.help_message_multiwindow_layout_port, container, false);;
        multiWindowLandscapeView =  LayoutInflater.from(this.context).inflate(R.layout.help_message_multiwindow_layout_land, container, false);;

        // OKボタンクリック時のイベントリスナ
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When movieView is null, pressing OK does nothing. Exceptions from hiding are
                // printed and not passed on.
                if (HelpMessageView2.this.movieView != null) {
                    try {
                        HelpMessageView2.this.movieView.hideHelpMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public boolean isVisible(){
        return visible;
    }

    /**
     * Each reference is nulled after it is hidden, so the views and the listener are not held past
     * release. Repeated calls do no harm, because every step checks for null first.
     */
    public void release(){
        if (null != okButton) {
            okButton.setVisibility(View.GONE);
            okButton = null;
        }
        if(null != container) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            container = null;
        }

        if(null != portraitView) {
            portraitView.setVisibility(View.GONE);
            portraitView = null;
        }
        if(null != landscapeView) {
            landscapeView.setVisibility(View.GONE);
            landscapeView = null;
        }

        clickListener = null;
    }

    public void setVisible(boolean visible){
        if(visible) {
            container.setVisibility(View.VISIBLE);
            this.visible = true;
            showHelpView();
        } else {
            container.setVisibility(View.GONE);
            this.visible = false;
        }
    }

    public void showHelpView() {
        // Removing the previous child first keeps only one variant at a time in the container, and
        // lets the same pre-inflated view be added again on a later call.
        container.removeAllViews();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //縦
            if (SHZoomPlayerActivity.sMultiWindowMode) {
                container.addView(multiWindowLandscapeView);
            } else {
                container.addView(portraitView);
            }
        } else {
            //横
            if (SHZoomPlayerActivity.sMultiWindowMode) {
                container.addView(multiWindowPortraitView);
            } else {
                container.addView(landscapeView);
            }
        }

        // The button is looked up after each swap because every layout variant has its own OK
        // button. A layout without HelpOkButton simply gets no listener.
        okButton = (Button) container.findViewById(R.id.HelpOkButton);
        if (null != okButton) {
            okButton.setOnClickListener(this.clickListener);
        }
    }

}
