package zoomcontrol;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.welrirel.android.shmediaplayer.R;

/**
 * 保存処理
 *
 * <p>Shows the zoomed stretches of the movie as a bar over its whole length and, when the user
 * saves, hands the movie and the recorded zoom areas to the frame-capture app.</p>
 */
public class SaveController {
    private AlertDialog dialog;

    /**
     * @param context Activity
     * @param durationMs 動画の長さ(ミリ秒)。バーの範囲はその百分率になる
     */
    public void save(final Context context, int durationMs) {
        reset();
        final ImageView bar = new ImageView(context);
        bar.setScaleType(ImageView.ScaleType.FIT_XY);
        dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.zoomplayer_save_dialog_title)
                .setMessage(R.string.zoomplayer_save_dialog_message)
                .setView(bar)
                .setPositiveButton(R.string.zoomplayer_save_dialog_save, (d, which) -> startCapture(context))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        ZoomController.getInstance().fetchBarRects(context, durationMs, bitmap -> {
            if (bitmap != null) {
                bar.setImageBitmap(bitmap);
            }
        });
    }

    private void startCapture(Context context) {
        Intent intent = ZoomController.getInstance().getRecorderIntent(context);
        try {
            if (intent == null) {
                throw new ActivityNotFoundException();
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
        }
    }

    /** 保存ダイアログを閉じる */
    public void reset() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
