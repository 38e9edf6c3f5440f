/*
 * Shows a themed list dialog with two capture actions for the video the player activity is
 * showing, and passes the chosen one to an external capture component by explicit intent.
 * loadResources must run before createDialog or showDialog: it stores the activity and reads the
 * title, the row labels and two icons. createDialog pairs labels and icons into ActionItem rows
 * for ActionAdapter. The click listener reads the playback position in microseconds. It then sends
 * either that instant or a window around it, along with the activity's own data URI and MIME type.
 */
package app.picture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;
import movie.button.MovieButtonCompat;

public class FrameCaptureDialog {
    /**
     * Set only by loadResources. It must also be a SHMediaMoviePlayerActivity, because the click
     * listener casts it to reach the movie view.
     */
    private Activity activity;
    private AlertDialog.Builder builder;
    /**
     * The last dialog opened by showDialog, kept so that a dialog still on screen is dismissed
     * before a new one is shown.
     */
    private Dialog dialog;
    private String title;
    /**
     * itemTitles and itemIcons are parallel arrays. createDialog pairs them by index and adds no
     * rows unless both are non-null and of equal length.
     */
    private String[] itemTitles;
    private Drawable [] itemIcons;
    /**
     * One listener instance serves every dialog built from the shared builder.
     */
    private DialogInterface.OnClickListener listener = new ActionClickListener();

    private class ActionItem {
        public String label;
        public Drawable icon;
    }

    private class ActionAdapter extends ArrayAdapter<ActionItem>
    {
        private LayoutInflater inflater;
        private ActionItem[] items;

        /**
         * resourceId only reaches the ArrayAdapter base. getView inflates its own row layout, so
         * the 0 passed by createDialog is never used to build rows.
         */
        public ActionAdapter(Context context, int resourceId, ActionItem[] objects) {
            super(context, resourceId, objects);

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = objects;
        }

        /**
         * A reused convertView still holds the previous row's text and icon, so the color, label
         * and icon are set on every call, not only after inflation.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with no parent, so the row root's layout_ attributes are not applied.
                convertView = inflater.inflate(R.layout.capture_action_select_row, null);
            }
            TextView textView = convertView.findViewById(R.id.capture_action_select_row_text);
            MovieButtonCompat.viewAdapterFor(activity).setTextColorForCaptureActionSelectDialog(textView);
            ImageView imageView = convertView.findViewById(R.id.capture_action_select_row_image);
            ActionItem item = items[position];
            textView.setText(item.label);
            imageView.setImageDrawable(item.icon);
            return convertView;
        }
    }

    private class ActionClickListener implements DialogInterface.OnClickListener {
        /**
         * i is the tapped row: 0 sends a still-frame request at the playback position, 1 sends a
         * clip request spanning 5 s on each side, and any other value does nothing.
         */
        @Override public void onClick(DialogInterface dialogInterface, int i) {
            long position;
            MovieView movieView = ((SHMediaMoviePlayerActivity)activity).getMovieView();
            try {
                // Scaled by 1000 into the microsecond unit the extras carry. If reading the
                // position throws, capture falls back to the start of the content.
                position = movieView.getCurrentPosition() * 1000; // 再生位置(usec)
            } catch (Exception e) {
                e.printStackTrace();
                position = 0;
            }

            long time_wid = 5000000; // 5sec (usec)
            // Example: position 12,000,000 gives 7,000,000 to 17,000,000. Position 3,000,000 gives
            // a start of -2,000,000, which is clamped to 0. The end, 8,000,000 here, is not
            // limited by the content length.
            long movieStart = position - time_wid;
            long movieEnd = position + time_wid;

            if (movieStart < 0) {
                movieStart = 0;
            }
            // The launching intent of the activity supplies the URI and MIME type, so the external
            // component gets the same content the player opened.
            Intent intent = activity.getIntent();
            final Uri data = intent.getData();
            final String type = intent.getType();

            if (i == 0) {
                // スチル画像の撮影
                launchFrameCapture(activity, data, type, position);
            } else if (i == 1) {
                // Copied into a final local because movieStart is reassigned by the clamp and so
                // cannot be captured by the Runnable.
                final long start = movieStart;
                // The clip request is posted 100 ms later through a Handler on the calling
                // thread's looper, while the still request is launched at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ムービーの撮影
                        launchTrimVideo(activity, data, type, start, movieEnd);
                    }
                }, 100);
            }
        }
    }

    /**
     * Builds an explicit intent with a fixed action and package, carrying one start time in
     * microseconds. If nothing handles it, startActivity throws ActivityNotFoundException, which
     * is not caught here.
     */
    private static void launchFrameCapture(Context context, Uri data, String type, long contentTimeUs) {
        Intent intent = new Intent("jp.co.welrirel.android.shframecapture.VIEW");
        intent.setDataAndType(data, type);
        intent.setPackage("jp.co.welrirel.android.shframecapture");
        intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_START_USEC", contentTimeUs);
        context.startActivity(intent);
    }

    /**
     * Uses the same package as launchFrameCapture but a different action, and carries both start
     * and end microseconds.
     */
    private static void launchTrimVideo(Context context, Uri data, String type, long start, long end) {
        Intent intent = new Intent("jp.co.welrirel.android.shframecapture.TRIMVIDEO");
        intent.setDataAndType(data, type);
        intent.setPackage("jp.co.welrirel.android.shframecapture");
        intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_START_USEC", start);
        intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_END_USEC", end);
        context.startActivity(intent);
    }

    public Dialog createDialog() {
        // The builder is created once and then reused. Title, rows or icons loaded by a later
        // loadResources call never reach it, though each call still creates a fresh Dialog.
        if (builder == null) {
            builder = new AlertDialog.Builder(activity, R.style.AlertDialogThemeLight);
            if (title != null) {
                builder.setTitle(title);
            }
            if (itemTitles != null && itemIcons != null && itemTitles.length == itemIcons.length) {
                ActionItem[] items = new ActionItem[itemTitles.length];
                for (int i = 0; i < itemTitles.length; i++) {
                    ActionItem item = new ActionItem();
                    item.label = itemTitles[i];
                    item.icon = itemIcons[i];
                    items[i] = item;
                }
                ActionAdapter adapter = new ActionAdapter(activity, 0, items);
                builder.setAdapter(adapter, listener);
            }
        }

        Dialog dialog = builder.create();
        return dialog;
    }

    public void loadResources(Activity activity) {
        this.activity = activity;
        Resources res = activity.getResources();

        title = res.getString(R.string.export_dialog_title);
        itemTitles = res.getStringArray(R.array.dialog_items_framecapture);
        // Two icons are built, image then video, so rows appear only when the string array also
        // has exactly two entries.
        itemIcons = new Drawable[]{MovieButtonCompat.viewAdapterFor(this.activity).getDrawableForCaptureActionSelectDialog(this.activity, R.drawable.ic_trim_image),
                                   MovieButtonCompat.viewAdapterFor(this.activity).getDrawableForCaptureActionSelectDialog(this.activity, R.drawable.ic_trim_video)};
    }

    public void showDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = createDialog();
        dialog.show();
    }

}
