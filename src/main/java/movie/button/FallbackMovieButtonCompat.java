/*
 * Supplies the movie-button helpers that MovieButtonCompat.getInstance builds when its package
 * check finds no album app. It pairs a resource-id table with a view adapter that reads from it.
 * FallbackResourceIds maps each fixed layout or drawable to a runtime id through the inherited
 * name lookup, and FallbackViewAdapter inflates and toggles views from those ids. Both objects are
 * created lazily under the shared static lock and kept in the inherited fields, so every call on
 * one instance gets the same adapter built around the same id table. Several adapter hooks only
 * log, and resolveActionResult yields no launcher.
 */
package movie.button;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import app.lorrovia.DigestMovieLauncher;
import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;
import preference.CutinPreference;
import jp.co.welrirel.android.shmediaplayer.R;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class FallbackMovieButtonCompat extends MovieButtonCompat {
    FallbackMovieButtonCompat() { }

    @Override
    public ViewAdapter getViewAdapter() {
        // Locks on MovieButtonCompat's static lock, the same one getInstance uses. getResourceIds
        // takes that lock again inside this block, which Java's reentrant monitors allow without
        // blocking.
        synchronized (MovieButtonCompat.lock) {
            if (viewAdapter == null) {
                // The adapter is built around the id table from getResourceIds, so the two lazily
                // created objects share it.
                viewAdapter = new FallbackViewAdapter(getResourceIds());
            }
        }
        return viewAdapter;
    }

    @Override
    public DigestMovieLauncher resolveActionResult(Context context, Intent intent) {
        // No launcher is resolved here, so callers receive null for any context and intent.
        return null;
    }

    public ResourceIds getResourceIds() {
        synchronized (MovieButtonCompat.lock) {
            if (resourceIds == null) {
                resourceIds = new FallbackResourceIds();
            }
        }
        return resourceIds;
    }

    /**
     * Each getter logs, then passes a compile-time id to resolveResourceId, which rebuilds it from
     * the entry name, the type name and the shared suffix. A failed lookup comes back as
     * Integer.MIN_VALUE, or as the 0 that getIdentifier gives for a missing name.
     */
    public static class FallbackResourceIds extends ResourceIds {

        protected FallbackResourceIds() {
        }

        @Override
        int getMovieButtonBottomArea(Context context) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getMovieButtonBottomArea ..");
            return resolveResourceId(context, R.layout.movie_button_bottom_area);
        }

        @Override
        int getShareIcon(Context context) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getShareIcon ..");
            return resolveResourceId(context, R.drawable.ic_menu_share);
        }

        @Override
        int getPlayIcon(Context context) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getPlayIcon ..");
            return resolveResourceId(context, R.drawable.ic_play);
        }

        @Override
        int getStopIcon(Context context) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getStopIcon ..");
            return resolveResourceId(context, R.drawable.ic_stop);
        }

        @Override
        int getMovieButtonCenterArea(Context context) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getMovieButtonCenterArea ..");
            // Mode 1 from CutinPreference selects duga_movie_button_center_area, and every other
            // mode value selects movie_button_center_area. The mode is read on each call, so later
            // inflations follow a changed preference.
            return resolveResourceId(context,
                    CutinPreference.getMode()
                            == 1 ?
                            R.layout.duga_movie_button_center_area :
                            R.layout.movie_button_center_area
            );
        }

        @Override
        int getHighlightButtonArea(Context context) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getHighlightButtonArea ..");
            return resolveResourceId(context, R.layout.highlight_button);
        }

    }

    /**
     * All view work goes through the id table passed in, so layouts and colors follow the name
     * lookup in resolveResourceId rather than the raw R values.
     */
    public static class FallbackViewAdapter extends ViewAdapter {
        protected FallbackViewAdapter(ResourceIds resourceIds) {
            super(resourceIds);
        }

        @Override
        public View inflateHighlightButtonView(Activity activity) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "inflateHighlightButtonView ..");
            // If the check fails, nothing is inflated and null is returned.
            if (!PlayerUtil.checkNotNull(
                    activity,
                    PlayerUtil.getSimpleClassName(this),
                    "inflateHighlightButtonView: activity is null")) {
                return null;
            }
            int resourceId = resourceIds.getHighlightButtonArea(activity);
            // The parent is the see-photos bottom button found in the activity, and inflateView
            // attaches the highlight layout to it only when that view is a ViewGroup.
            View parentView = getParentViewForHighlightButton(activity);
            return inflateView(resourceId, parentView);
        }

        @Override
        public View inflateMovieButtonBottomAreaView(View parentView)
        {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "inflateMovieButtonBottomAreaView ..");
            if (!PlayerUtil.checkNotNull(
                    parentView,
                    PlayerUtil.getSimpleClassName(this),
                    "inflateMovieButtonBottomAreaView: parentView is null")) {
                return null;
            }
            // The id is resolved against the parent's context, so the layout comes from that
            // context's package and resources.
            return inflateView(resourceIds.getMovieButtonBottomArea(parentView.getContext()), parentView);
        }

        @Override
        public View inflateMovieButtonCenterAreaView(View parentView)
        {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "inflateMovieButtonCenterAreaView ..");
            if (!PlayerUtil.checkNotNull(
                    parentView,
                    PlayerUtil.getSimpleClassName(this),
                    "inflateMovieButtonCenterAreaView: parentView is null")) {
                return null;
            }
            return inflateView(resourceIds.getMovieButtonCenterArea(parentView.getContext()), parentView);
        }

        @Override
        public void updateBottomButtons(
                View parentView
        ) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "updateBottomButtons ..");
            if(!PlayerUtil.checkNotNull(
                    parentView,
                    PlayerUtil.getSimpleClassName(this),
                    "updateBottomButtons: parentView is null")) {
                return;
            }

            // Mode 1 keeps share, see-photos and export visible. Any other mode keeps share
            // visible and hides see-photos and export with GONE, which frees their layout space.
            // Views missing from the parent are skipped by setVisibilityQuietly.
            int cutinPlaying = CutinPreference.getMode();
            int albumVisibility = View.VISIBLE;
            if(cutinPlaying == 1) {
                setVisibilityQuietly(parentView.findViewById(R.id.movie_button_bottom_button_share), View.VISIBLE);
                setVisibilityQuietly(parentView.findViewById(R.id.movie_button_bottom_button_seephotos), View.VISIBLE);
            } else {
                setVisibilityQuietly(parentView.findViewById(R.id.movie_button_bottom_button_share), View.VISIBLE);
                setVisibilityQuietly(parentView.findViewById(R.id.movie_button_bottom_button_seephotos), View.GONE);
                albumVisibility = View.GONE;
            }

            setVisibilityQuietly(parentView.findViewById(R.id.movie_button_bottom_button_export), albumVisibility);
        }

        @Override
        public void setShareButtonInOptionMenu(
                Context context,
                Menu menu,
                boolean addedCutInPlayback,
                String msg
        ) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setShareButtonInOptionMenu ..");
            if(!PlayerUtil.checkNotNull(
                    menu,
                    PlayerUtil.getSimpleClassName(this),
                    "setShareButtonInOptionMenu: menu is null")) {
                return;
            }
            // The Share item is removed whatever the other arguments are, and removeItem does
            // nothing when the menu has no such item.
            menu.removeItem(R.id.Share);
        }

        @Override
        public void setApplicationTheme(Activity activity) {
            // Only logs, and the activity's theme is left unchanged.
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setApplicationTheme ..");
        }

        @Override
        public void setThemeForPermissionActivity(Activity activity) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setThemeForPermissionActivity ..");
        }

        @Override
        public Drawable getDrawableForCaptureActionSelectDialog(
                Activity activity, int iconRes
        ) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getDrawableForCaptureActionSelectDialog ..");
            // Needs a non-null activity for its resources. A null drawable is returned as is,
            // without a tint.
            // A copy of its own, so the tint stays in the dialog and off the same icon elsewhere.
            Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), iconRes, null);
            drawable = drawable == null ? null : drawable.mutate();
            if (drawable != null) {
                // The color id goes through the same name lookup as the layouts, so the suffix
                // picks the matching color entry before ContextCompat turns it into an ARGB value.
                int color = resourceIds.resolveResourceId(activity, R.color.dialogText);
                int tint = ContextCompat.getColor(activity, color);
                drawable.setTint(tint);
                // SRC_IN keeps the icon's alpha shape and fills it with the tint color.
                drawable.setTintMode(PorterDuff.Mode.SRC_IN);
            }
            return drawable;
        }

        @Override
        public void setTextColorForCaptureActionSelectDialog(View view) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setTextColorForCaptureActionSelectDialog ..");

        }

        @Override
        public void hideView(View view) {
            // GONE rather than INVISIBLE, so the view also gives up its layout space. A null view
            // is ignored.
            setVisibilityQuietly(view, View.GONE);
        }

        @Override
        public void setCutInCheckBoxBackground(View imageCheckBox) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setCutInCheckBoxBackground ..");
        }

        /**
         * Like the other icon and layout hooks after it, this only logs and leaves the view
         * unchanged.
         */
        @Override
        public void setPlayIcon(View imageButton) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setPlayIcon ..");

        }

        @Override
        public void setStopIcon(View imageButton) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setStopIcon ..");
        }

        @Override
        public void setShareIcon(View imageButton) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setShareIcon ..");
        }

        @Override
        public void addOnLayoutChangeListenerToActionBarView(Activity activity, View exportButton, View seePhotosButton) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "addOnLayoutChangeListenerToActionBarView ..");
        }

        @Override
        public void adjustExportButtonInMovieArea(Activity activity, View exportButton, View seePhotosButton) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "adjustExportButtonInMovieArea ..");
        }

        @Override
        public void setShareButtonInBottomButtonArea(Activity activity, View.OnClickListener onClickListener) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setShareButtonInBottomButtonArea ..");
            if (!PlayerUtil.checkNotNull(activity, PlayerUtil.getSimpleClassName(this), "setShareButtonInBottomButtonArea: activity is null")) {
                return;
            }
            ImageButton button = activity.findViewById(R.id.MovieShareButton);
            // If the activity's hierarchy has no MovieShareButton, no listener is set and nothing
            // is reported.
            if (button != null) button.setOnClickListener(onClickListener);
        }

        public View getParentViewForHighlightButton(Activity activity) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getParentViewForHighlightButton ..");
            if (!PlayerUtil.checkNotNull(
                    activity,
                    PlayerUtil.getSimpleClassName(this),
                    "getParentViewForHighlightButton: activity is null")) {
                return null;
            }
            // Returns null when the activity has no view with this id.
            return activity.findViewById(R.id.movie_button_bottom_button_seephotos);
        }

        /**
         * Null views are skipped, so callers can pass findViewById results straight in.
         */
        protected void setVisibilityQuietly(View view, int visibility) {
            AppLog.verbose(PlayerUtil.getSimpleClassName(this), "setVisibilityQuietly ..");
            if(view != null)
            {
                view.setVisibility(visibility);
            }
        }
    }

}
