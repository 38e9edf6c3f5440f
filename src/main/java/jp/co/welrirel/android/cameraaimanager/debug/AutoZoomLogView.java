/*
 * Draws a rolling list of up to 20 text lines as a translucent overlay, coloured by each line's
 * prefix. update and clearLog change the list under the object's lock from any thread and post
 * invalidate to the main looper. onDraw copies the list under the same lock and draws the copy, so
 * drawing never iterates a list while it is being changed.
 */
package jp.co.welrirel.android.cameraaimanager.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.StaticHandler;

/**
 * デバッグ用ログ表示View
 */
public class AutoZoomLogView extends View {
    private static final String TAG = AutoZoomLogView.class.getSimpleName();

    private ArrayList<String> mLogList;

    public AutoZoomLogView(Context context) {
        super(context);
        mLogList = new ArrayList<String>();
    }

    public synchronized void clearLog() {
        mLogList.clear();
        new StaticHandler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // ログ表示
        Paint paint = new Paint();
        paint.setTextSize(TEXT_SIZE);
        paint.setAlpha(40);
        ArrayList<String> logList;
        synchronized (this) {
            logList = new ArrayList<String>(mLogList);
        }
        for (int i = 0; i < logList.size(); i++) {
            String log = logList.get(i);
            // Lines stack downward one text height apart: the fourth line (i = 3) sits at y = 200
            // + 56 × 3 = 368.
            Point point = new Point(LEFT_MARGIN, TOP_MARGIN + (TEXT_SIZE * i));
            ViewUtil.border(log, canvas, point, TEXT_SIZE, TEXT_BORDER);

            int color;
            // Prefix checks run in order, so a line starting with FACE that also contains <- gets
            // the FACE colour; any line matching nothing is drawn red.
            if (log.startsWith("FACE")) {
                color = Color.rgb(128, 255, 255);
            } else if (log.startsWith("UPPER")) {
                color = Color.rgb(0, 128, 255);
            } else if (log.startsWith("BODY")) {
                color = Color.rgb(0, 0, 255);
            } else if (log.startsWith("WAITING")) {
                color = Color.YELLOW;
            } else if (log.startsWith("--")) {
                color = Color.MAGENTA;
            } else if (log.contains("<-")) {
                color = Color.DKGRAY;
            } else {
                color = Color.RED;
            }
            paint.setColor(color);
            // setColor replaces the alpha as well, so the faint alpha is set again after it.
            paint.setAlpha(40);
            canvas.drawText(log, point.x, point.y, paint);
        }

        paint = new Paint();
        paint.setAlpha(90);
    }

    public synchronized void update(String string) {
        // At 20 lines the oldest is removed before appending, keeping the count at LINE_MAX.
        if (LINE_MAX <= mLogList.size()) {
            mLogList.remove(0);
        }
        mLogList.add(string);
        new StaticHandler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }
        );
    }

    private static final int LINE_MAX = 20;
    private static final int LEFT_MARGIN = 200;
    private static final int TOP_MARGIN = 200;
    private static final int TEXT_SIZE = 56;
    private static final int TEXT_BORDER = 2;
}
