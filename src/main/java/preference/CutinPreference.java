package preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

/**
 * Settings of the photos-with-the-movie ("DUGA") playback. The mode comes from the launch intent:
 * 1 when it names cut-in photos (EXTRA_KEY_IMAGES), 0 for a plain movie; WITH_PHOTOS, whether the
 * photos show over the movie, is the caller's or else the user's last choice. init must run before
 * any getter. The other values are the user's settings in the private preferences
 * "CutinPreference".
 */
public class CutinPreference {

    private static int mode = 0;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("CutinPreference", Context.MODE_PRIVATE);
    }

    public static void init(Activity activity, Intent intent) {
        String images = intent == null ? null : intent.getStringExtra("EXTRA_KEY_IMAGES");
        mode = (images == null || images.isEmpty()) ? 0 : 1;
        // A caller that does not say whether the photos show gets the user's last choice.
        if (mode == 1 && !intent.hasExtra("WITH_PHOTOS")) {
            intent.putExtra("WITH_PHOTOS", prefs(activity).getBoolean("with_photos", true));
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * The picture page was showing when the player was left, so it is shown again and the movie
     * waits paused behind it.
     */
    public static boolean isScrollRestoreNeeded(Activity activity) {
        return mode == 1 && prefs(activity).getBoolean("picture_page_shown", false);
    }

    public static boolean shouldStartPaused(Activity activity) {
        return isScrollRestoreNeeded(activity);
    }

    /** Cut-in photos are shown centred at their own size instead of over the movie area. */
    public static boolean isCenterMode(Context context) {
        return prefs(context).getBoolean("center_mode", false);
    }

    public static void saveWithPhotos(Activity activity, boolean withPhotos) {
        prefs(activity).edit().putBoolean("with_photos", withPhotos).apply();
    }

    /** Size of the activity's window, the height of one page of the scrolling layout. */
    public static Point getScreenSize(Activity activity) {
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        return new Point(bounds.width(), bounds.height());
    }

    /** Size of the whole display. */
    public static Point getRealScreenSize(Activity activity) {
        Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        return new Point(bounds.width(), bounds.height());
    }

    /**
     * Whether (x, y), in the coordinates of the enclosing ScrollView, falls on the shown view. A
     * null view, or one outside a ScrollView, is never touched.
     */
    public static boolean isTouchInside(View view, float x, float y) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int left = 0;
        int top = 0;
        View v = view;
        while (!(v instanceof ScrollView)) {
            left += v.getLeft();
            top += v.getTop();
            if (!(v.getParent() instanceof View)) {
                return false;
            }
            v = (View) v.getParent();
        }
        left -= v.getScrollX();
        top -= v.getScrollY();
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }
}
