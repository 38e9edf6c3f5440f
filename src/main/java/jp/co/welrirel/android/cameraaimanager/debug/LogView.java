/*
 * Shows a debug overlay of recent log lines, plus two guard indicators, over the camera view.
 * update appends text and trims the list to its most recent lines. clearLog empties it and resets
 * both guards, and updateNormalGuard and updateSmileGuard set the guard flags. Every change posts
 * an invalidate to the main looper. onDraw draws the lines rotated 90 degrees, colors each by the
 * first keyword it contains, and draws a colored bar with a rotated white label for each active
 * guard.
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

public class LogView extends View {
    private static final String TAG = GraphView.class.getSimpleName();
    private static final int BOTTOM_MARGIN = 75;
    /**
     * Maximum number of log lines kept. Once full, the oldest line is dropped for each new one.
     */
    private static final int LINE_MAX = 12;
    private static final int TEXT_BORDER = 2;
    private static final int TEXT_SIZE = 56;
    private static final int GUARD_TEXT_SIZE = 75;

    /**
     * The label is padded with a full-width space on each side.
     */
    private static final String NORMAL_GUARD = "　通常ガード中　";
    private static final String SMILE_GUARD = "　笑顔ガード中　";
    private static final int TOP_MARGIN = 250;
    private static final int LEFT_MARGIN = 100;

    /**
     * Guarded by this object's monitor. update and clearLog are synchronized, and onDraw reads the
     * list inside synchronized(this), so a line cannot be added or removed while it is being
     * drawn.
     */
    private ArrayList<String> mLogList = new ArrayList<>();
    private boolean mNormalGuard = false;
    private boolean mSmileGuard = false;

    /**
     * コンストラクタ
     * @param context Context
     */
    public LogView(Context context) {
        super(context);
    }

    /**
     * ログをクリア
     */
    public synchronized void clearLog() {
        // Empties the log and turns both guard indicators off before requesting a redraw.
        mLogList.clear();
        mNormalGuard = false;
        mSmileGuard = false;
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogView.this.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paintGray = new Paint();
        Paint paintBlue = new Paint();
        Paint paintRed = new Paint();
        Paint paintGreen = new Paint();
        Paint paintYellow = new Paint();
        String text;
        Point point;
        // テキストのサイズを指定
        paintGray.setTextSize(TEXT_SIZE);
        paintBlue.setTextSize(TEXT_SIZE);
        paintRed.setTextSize(TEXT_SIZE);
        paintGreen.setTextSize(TEXT_SIZE);
        paintYellow.setTextSize(TEXT_SIZE);

        // テキストの色を指定
        paintGray.setColor(Color.DKGRAY);
        paintBlue.setColor(Color.BLUE);
        paintRed.setColor(Color.RED);
        paintGreen.setColor(Color.GREEN);
        paintYellow.setColor(Color.YELLOW);
        // The alpha is set after setColor because setColor replaces the whole ARGB value, which
        // would otherwise reset the alpha to opaque.
        paintGray.setAlpha(40);
        paintBlue.setAlpha(40);
        paintRed.setAlpha(40);
        paintGreen.setAlpha(40);
        paintYellow.setAlpha(40);
        // テキストの表示
        canvas.rotate(90, 0, 0);
        synchronized (this) {
        for (int i = 0; i < mLogList.size(); i++) {
            text = mLogList.get(i);
            point = ViewUtil.changePoint(new Point(getWidth() - (TOP_MARGIN + (TEXT_SIZE * i)), LEFT_MARGIN));
            ViewUtil.border(text, canvas, point, TEXT_SIZE, TEXT_BORDER);
            // The keywords are tested in a fixed order and the first match picks the color. A line
            // containing two keywords takes the earlier one's color, and a line with none is drawn
            // in dark gray.
            if(text.contains("構図")){
                canvas.drawText(text, point.x, point.y, paintRed);
            } else if(text.contains("物体")){
                canvas.drawText(text, point.x, point.y, paintBlue);
            } else if(text.contains("笑顔")){
                canvas.drawText(text, point.x, point.y, paintGreen);
            } else if(text.contains("センサー")){
                canvas.drawText(text, point.x, point.y, paintYellow);
            } else {
                canvas.drawText(text, point.x, point.y, paintGray);
            }
        }
        }
        canvas.rotate(-90, 0, 0);

        Paint paint = new Paint();
        paint.setAlpha(90);
        // ガード中
        final int size = 600;
        if (mNormalGuard) {
            paint.setColor(Color.RED);
            canvas.drawRect(50, 100, 150, 100 + size, paint);
        }
        if (mSmileGuard) {
            paint.setColor(Color.GREEN);
            canvas.drawRect(50, 100 + size + 75, 150, 100 + size + 75 + size, paint);
        }
        // The guard labels are drawn in rotated space. Their anchors match the bar tops:
        // LEFT_MARGIN 100 for the normal bar, and 775 for the smile bar.
        canvas.rotate(90, 0, 0);
        // ガード中
        if (mNormalGuard) {
            Paint paintGuard = new Paint();
            point = ViewUtil.changePoint(new Point(BOTTOM_MARGIN, LEFT_MARGIN));
            paintGuard.setTextSize(GUARD_TEXT_SIZE);
            paintGuard.setColor(Color.WHITE);
            canvas.drawText(NORMAL_GUARD, point.x, point.y, paintGuard);

        }
        // ガード中
        if (mSmileGuard) {
            Paint paintGuard = new Paint();
            point = ViewUtil.changePoint(new Point(GUARD_TEXT_SIZE, LEFT_MARGIN + size + 75));
            paintGuard.setTextSize(GUARD_TEXT_SIZE);
            paintGuard.setColor(Color.WHITE);
            canvas.drawText(SMILE_GUARD, point.x, point.y, paintGuard);

        }
        canvas.rotate(-90, 0, 0);

    }

    /**
     * Appends a line, trimming first when the list is full. With 12 lines stored, adding a 13th
     * removes index 0, so the count stays at 12.
     */
    public synchronized void update(String text) {
        int len = mLogList.size();
        if(len >= LINE_MAX) {
            mLogList.remove(0);
        }
        mLogList.add(text);
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogView.this.invalidate();
            }
        });
    }

    /**
     * Only sets the flag and requests a redraw. The bar stays shown until a call with false or
     * clearLog.
     */
    public void updateNormalGuard(boolean guard) {
        mNormalGuard = guard;
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogView.this.invalidate();
            }
        });
    }

    public void updateSmileGuard(boolean guard) {
        mSmileGuard = guard;
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogView.this.invalidate();
            }
        });
    }

}
