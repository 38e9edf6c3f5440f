/*
 * Draws a debug graph over the camera view, in one of two modes picked by mMode. Callers push data
 * with updateAE or updateSR from any thread. Each update stores the data and posts an invalidate
 * to the main looper, and onDraw then sends the frame to drawAE or drawSR. Both plots share one
 * layout: the score runs across the width, and the sample index steps down the height between two
 * margins. Text labels are drawn on a canvas rotated 90 degrees, which is rotated back afterwards.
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
import java.util.IllegalFormatConversionException;
import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.StaticHandler;
import jp.co.welrirel.android.cameraaimanager.data.FiniteList;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;

public class GraphView extends View {
    private static final String TAG = GraphView.class.getSimpleName();
    /**
     * Width is split into 100 score units. xUnit = getWidth() / 100 uses integer division, so a
     * 1080 px view gives 10 px per point and a score of 100 lands at 1000 px.
     */
    private static final int SCORE_MAX = 100;
    /**
     * Leaves 300 px empty at the top and bottom. The rows of the plot fill the height in between,
     * split into 15 steps.
     */
    private static final int SIDE_MARGIN = 300;
    private static final int TEXT_BORDER = 2;

    /**
     * Selects what onDraw renders: 2 for the AE graph, 1 for scene recognition, and any other
     * value draws nothing.
     */
    private int mMode;
    private StatisticalData mStatisticalData;
    /**
     * Indexed by scene id. Index 0 is never plotted.
     */
    private FiniteList<Float>[] mSceneData;
    /**
     * Written by both updateAE and updateSR, but shown only in the AE text line.
     */
    private double mEV = 0;

    /**
     * コンストラクタ
     * グラフの種類を指定
     * @param context Context
     * @param mode モード
     */
    public GraphView(Context context, int mode) {
        super(context);
        mMode = mode;
    }

    /**
     * グラフモードを切り替える
     * @param mode グラフモード
     */
    public void changeMode(int mode) {
        mMode = mode;
    }

    /**
     * グラフデータをクリア
     */
    public void clearGraph() {
        // Replaces the statistics with a fresh object. The scene lists are instead cleared in
        // place, and because updateSR keeps the caller's array reference, this also empties the
        // lists the caller holds.
        mStatisticalData = new StatisticalData();
        if (mSceneData != null) {
            for (FiniteList<Float> data : mSceneData) {
                data.clear();
            }
        }
        // Posting through a handler on the main looper runs invalidate on the UI thread, so the
        // clear and update methods may be called from worker threads.
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                GraphView.this.invalidate();
            }
        });
    }

    /**
     * Stores the AE statistics and EV for the next redraw. They are shown only while mMode is 2.
     */
    public void updateAE(StatisticalData statisticalData, double ev) {
        mStatisticalData = statisticalData;
        mEV = ev;

        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                GraphView.this.invalidate();
            }
        });
    }

    /**
     * Keeps a reference to the caller's per-scene lists (no copy is made) and stores the EV. They
     * are drawn only while mMode is 1.
     */
    public void updateSR(FiniteList<Float>[] sceneData, double ev) {
        mSceneData = sceneData;
        mEV = ev;

        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                GraphView.this.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (mMode) {
            // AE
            case 2:
                drawAE(canvas);
                break;
            // シーン認識
            case 1:
                drawSR(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the average curve in red, the ±1σ and ±2σ bands in cyan, and finally the latest values
     * as rotated text. Nothing is drawn until updateAE or clearGraph has set the statistics.
     */
    private void drawAE(Canvas canvas) {
        if (mStatisticalData == null) {
            return;
        }
        Paint paint = new Paint();
        Paint paintPoint = new Paint();
        paint.setStrokeWidth(20);
        paint.setColor(Color.RED);
        paint.setAlpha(45);
        paintPoint.setStrokeWidth(5);
        paintPoint.setColor(Color.RED);
        paintPoint.setAlpha(90);

        // 点と点を線で繋ぐ
        int xUnit = getWidth() / SCORE_MAX;
        // One row per sample. With a height of 1920 px, yUnit = (1920 - 600) / 15 = 88, so sample
        // i sits at y = 300 + 88·i.
        int yUnit = (getHeight() - (SIDE_MARGIN * 2)) / 15;

        ArrayList<Float> avgList = mStatisticalData.getDataList();
        ArrayList<Float> stdevAvgList = mStatisticalData.getAvgList();
        ArrayList<Float> stdevList = mStatisticalData.getStdevList();
        // Each pass draws the segment from sample i to sample i+1 and a dot at sample i only, so
        // the last sample gets no dot. An empty or one-element list draws nothing, because the
        // bound is size - 1.
        for (int i = 0; i < (avgList.size() - 1); i++) {
            float x1 = avgList.get(i) * xUnit;
            float x2 = avgList.get(i + 1) * xUnit;
            float y1 = i * yUnit + SIDE_MARGIN;
            float y2 = (i + 1) * yUnit + SIDE_MARGIN;
            canvas.drawLine(x1, y1, x2, y2, paint);
            canvas.drawCircle(avgList.get(i) * xUnit, y1, 20, paintPoint);
        }

        //--------------------------------------------------------------------------------
        // stdevの表示
        //--------------------------------------------------------------------------------
        paint.setStrokeWidth(10);
        paint.setColor(Color.CYAN);
        paint.setAlpha(60);
        paintPoint.setStrokeWidth(2.5f);
        paintPoint.setColor(Color.CYAN);
        paintPoint.setAlpha(90);

        float x1, x2, y1, y2;
        // stdev 幅
        for (int i = 0; i < (stdevAvgList.size() - 1); ++i) {
            try {
                float width = 7.5f;
                paint.setStrokeWidth(width);
                // Worked example: average 50, σ 5 and xUnit 10 put the 1σ lines at 550 and 450 px.
                // The 2σ lines below then fall at 600 and 400 px.
                x1 = (stdevAvgList.get(i) + stdevList.get(i)) * xUnit;
                x2 = (stdevAvgList.get(i + 1) + stdevList.get(i + 1)) * xUnit;
                y1 = i * yUnit + SIDE_MARGIN;
                y2 = (i + 1) * yUnit + SIDE_MARGIN;
                canvas.drawLine(x1,y1,x2,y2,paint);
                canvas.drawCircle((stdevAvgList.get(i) + stdevList.get(i)) * xUnit, y1, 10,
                        paintPoint);

                x1 = (stdevAvgList.get(i) - stdevList.get(i)) * xUnit;
                x2 = (stdevAvgList.get(i + 1) - stdevList.get(i + 1)) * xUnit;
                canvas.drawLine(x1,y1,x2,y2,paint);
                canvas.drawCircle((stdevAvgList.get(i) - stdevList.get(i)) * xUnit, y1, 10,
                        paintPoint);

                // The 2σ lines are drawn at twice the stroke width of the 1σ lines.
                width = 15;
                paint.setStrokeWidth(width);

                x1 = (stdevAvgList.get(i) + stdevList.get(i) * 2) * xUnit;
                x2 = (stdevAvgList.get(i + 1) + stdevList.get(i + 1) * 2) * xUnit;
                canvas.drawLine(x1,y1,x2,y2,paint);
                canvas.drawCircle((stdevAvgList.get(i) + stdevList.get(i) * 2) * xUnit, y1, 10,
                        paintPoint);
                x1 = (stdevAvgList.get(i) - stdevList.get(i) * 2) * xUnit;
                x2 = (stdevAvgList.get(i + 1) - stdevList.get(i + 1) * 2) * xUnit;
                canvas.drawLine(x1,y1,x2,y2,paint);
                canvas.drawCircle((stdevAvgList.get(i) - stdevList.get(i) * 2) * xUnit, y1, 10,
                        paintPoint);
            } catch (NullPointerException e) {
                // 念のため
            } catch (Exception e) {
                AILog.w(TAG, "onDraw()", e);
            }
        }

        // ---- 最新値の表示 ーーー
        final int textBorder = TEXT_BORDER;
        // The label text is a tenth of the view width, e.g. 108 px on a 1080 px view.
        final int textSize = getWidth() / 10;
        float x = -50;
        if(avgList.size() > 0) {
            // A positive 90 degree rotation is clockwise, so canvas point (x, y) lands at screen
            // (-y, x). The anchor (height/2, -50) therefore sits about 50 px from the left edge at
            // half height, and the text runs downward.
            canvas.rotate(90, 0, 0);
            Paint paintBlack = new Paint();
            // スコアの表示
            paintBlack.setTextSize(textSize);

            paintBlack.setColor(Color.RED);
            paintBlack.setAlpha(150);
            Point point = new Point(getHeight()/2, (int) x);
            StringBuilder sb = new StringBuilder();
            // The label joins the latest average, the latest σ and the EV, each to two decimals.
            // Locale.US keeps a dot as the decimal separator, giving text like "52.31 σ:4.07
            // EV:10.50".
            String last = String.format(Locale.US, "%.2f", avgList.get(avgList.size() - 1));
            sb.append(last);

            String stdev = String.format(Locale.US, "%.2f", stdevList.get(stdevList.size() - 1));
            sb.append(" ");
            sb.append("σ:");
            sb.append(stdev);

            try {
                String ev = String.format(Locale.US, "%.2f", mEV);
                sb.append(" ");
                sb.append("EV:");
                sb.append(ev);
            } catch (IllegalFormatConversionException e){
                e.printStackTrace();
            }

            // The border is called before drawText, so whatever it draws lies beneath the red
            // text.
            ViewUtil.border(sb.toString(), canvas, point, textSize, textBorder);
            canvas.drawText(sb.toString(), point.x, point.y, paintBlack);
            // Undoes the rotation, so the canvas is back in unrotated coordinates.
            canvas.rotate(-90, 0, 0);
        }
    }

    /**
     * Plots one curve per scene id from 1 upward. It then draws a threshold line for the scene
     * whose latest value is highest, and lists every scene's name with its latest value.
     */
    private void drawSR(Canvas canvas) {
        if (mSceneData == null) {
            return;
        }

        // Any exception in the body is logged by the final catch, and the rest of the frame is
        // skipped.
        try {
            Paint paint = new Paint();
            Paint paintPoint = new Paint();
            paint.setStrokeWidth(20);
            paintPoint.setStrokeWidth(5);

            // 点と点を線で繋ぐ
            int xUnit = getWidth() / SCORE_MAX;
            int yUnit = (getHeight() - (SIDE_MARGIN * 2)) / 15;

            // 計算しやすい用途にグラフ表示用の0と1の表示を100倍して表示
            for (int sceneId = 1; sceneId < mSceneData.length; sceneId++) {
                ArrayList<Float> list = mSceneData[sceneId].getList();
                int color = getSceneColor(sceneId);

                paint.setColor(color);
                paint.setAlpha(45);
                paintPoint.setColor(color);
                paintPoint.setAlpha(90);

                for (int i = 0; i < (list.size() - 1); i++) {
                    // Scene values in the 0–1 range are multiplied by 100 to share the score axis.
                    // With xUnit 10, a value of 0.42 maps to 0.42 × 10 × 100 = 420 px.
                    float x1 = list.get(i) * xUnit * 100;
                    float x2 = list.get(i + 1) * xUnit * 100;
                    float y1 = i * yUnit + SIDE_MARGIN;
                    float y2 = (i + 1) * yUnit + SIDE_MARGIN;
                    canvas.drawLine(x1, y1, x2, y2, paint);
                    canvas.drawCircle(list.get(i) * xUnit * 100, y1, 20, paintPoint);
                }
            }

            // シーンスコアの表示
            int selectSceneId = 0;
            // The comparison is strict and starts from 0. Ties therefore keep the lower id, and if
            // every latest value is 0, selectSceneId stays 0 and no threshold line is drawn.
            float selectScore = 0;
            for (int sceneId = 1; sceneId < mSceneData.length; sceneId++) {
                Float last = mSceneData[sceneId].getLast();
                // A null latest value in any scene returns from the whole method, so no names or
                // values are drawn for that frame either.
                if (last == null) {
                    return;
                }
                if (selectScore < last) {
                    selectScore = last;
                    selectSceneId = sceneId;
                }
            }

            // selectSceneId == 0は処理しない
            if (selectSceneId != 0) {
                paint.setStrokeWidth(5);
                paint.setColor(getSceneColor(selectSceneId));
                paint.setAlpha(180);

                try {
                    // The threshold is looked up by scene name and scaled exactly like the curves.
                    // It is drawn as a vertical line spanning the plot rows; if the lookup throws,
                    // the line is skipped and the exception is logged.
                    float x = Definition.sSceneThreshold.get(CameraAIManager.getSceneName(selectSceneId)) * xUnit * 100;
                    canvas.drawLine(x, SIDE_MARGIN, x, getHeight() - SIDE_MARGIN, paint);
                } catch (Exception e) {
                    AILog.w(TAG, "SceneThreshold.get() sceneId=" + selectSceneId , e);
                }

            }

            final int textBorder = TEXT_BORDER;
            // The names use half the AE label size, one twentieth of the width.
            final int textSize = getWidth() / 20;
            canvas.rotate(90, 0, 0);
            Paint paintSceneName = new Paint();
            paintSceneName.setTextSize(textSize);
            for (int sceneId = 1; sceneId < mSceneData.length; sceneId++) {
                ArrayList<Float> list = mSceneData[sceneId].getList();
                paintSceneName.setColor(getSceneColor(sceneId));
                paintSceneName.setAlpha(150);
                // For a 1080 px width, textSize is 54, so y = -1080 + 64.8·sceneId. After the
                // rotation, scene 1 sits about 1015 px from the left edge, and each later scene is
                // 64.8 px further left.
                float y = -1 * getWidth() + 1.2f * textSize * sceneId;
                Point point = new Point(SIDE_MARGIN, (int) y);
                StringBuilder sb = new StringBuilder();
                sb.append(CameraAIManager.getSceneName(sceneId));
                sb.append(":");
                String last = String.format(Locale.US, "%.2f", list.get(list.size() - 1));
                sb.append(last);
                ViewUtil.border(sb.toString(), canvas, point, textSize, textBorder);
                canvas.drawText(sb.toString(), point.x, point.y, paintSceneName);
            }
            canvas.rotate(-90, 0, 0);
        } catch (Exception e) {
            // 想定外の例外対応
            AILog.w(TAG, "drawSR()", e);
        }
    }

    /**
     * Ids 1 to 5 each get their own color. Every other id, including 0, falls back to red. The
     * same color is used for a scene's curve, its threshold line and its name label.
     */
    private int getSceneColor(int sceneId) {
        int color = Color.RED;
        switch (sceneId) {
            case 1:
                color = Color.MAGENTA;
                break;
            case 2:
                color = Color.YELLOW;
                break;
            case 3:
                color = Color.GREEN;
                break;
            case 4:
                color = Color.BLUE;
                break;
            case 5:
                color = Color.CYAN;
                break;
            default:
                break;
        }
        return color;
    }
}
