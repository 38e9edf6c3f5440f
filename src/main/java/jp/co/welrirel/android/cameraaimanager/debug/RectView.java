/*
 * Draws detected objects over the camera view as translucent boxes with white outlines, each
 * labelled with its details. update replaces the object list with the list from a clone of the
 * given ObjectList, and clearRect replaces it with an empty list. Both then post an invalidate to
 * the main looper. onDraw makes two passes over the same list. The first draws face boxes and
 * object boxes, converted by ViewUtil.changeRect from each object's image rect to the view size.
 * The second rotates the canvas 90 degrees and draws the smile scores and the text labels.
 */
package jp.co.welrirel.android.cameraaimanager.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.StaticHandler;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;

/**
 * デバッグ用 Rect、テキスト描画
 */
public class RectView extends View {
    /**
     * log 用TAG
     */
    private static final String TAG = RectView.class.getSimpleName();
    /**
     * テキスト表示サイズ
     */
    private static final int TEXT_SIZE = 50;
    /**
     * 物体情報リスト
     */
    private ArrayList<ObjectInfoEx> mObjectInfoExList = new ArrayList<>();


    /**
     * コンストラクタ
     * @param context context
     */
    public RectView(Context context) {
        super(context);
    }


    /**
     * 矩形をクリア
     */
    public void clearRect() {
        // A new list is assigned rather than the old one cleared, so a draw already iterating the
        // previous list is not changed under it.
        mObjectInfoExList = new ArrayList<>();
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RectView.this.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //--------------------------------------------------------------------------------
        // paint作成
        //--------------------------------------------------------------------------------
        // 物体枠用
        Paint paintObject = new Paint();
        Paint paintPerson = new Paint();
        Paint paintFace = new Paint();
        // 白枠用
        Paint paintLine = new Paint();

        // The object paints keep the default fill style, so drawRect fills the box with
        // translucent color. paintLine is set to stroke and outlines the same box.
        paintObject.setStrokeWidth(20);
        paintObject.setColor(Color.RED);
        paintObject.setAlpha(40);

        paintPerson.setStrokeWidth(20);
        paintPerson.setColor(Color.CYAN);
        paintPerson.setAlpha(40);

        paintFace.setStrokeWidth(20);
        paintFace.setColor(Color.GREEN);
        paintFace.setAlpha(40);

        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(7);
        paintLine.setColor(Color.WHITE);
        paintLine.setAlpha(90);

        //--------------------------------------------------------------------------------
        // rect表示 回転、アスペクト比係を加味して表示処理を行う
        //--------------------------------------------------------------------------------
        for (ObjectInfoEx objectInfoEx : mObjectInfoExList) {
            // 人物顔の表示
            Rect faceRect = objectInfoEx.getFaceArea();
            // A face box is drawn only when a face area is present. It is converted against the
            // face image info's rect, not the object's own image rect.
            if (faceRect != null) {
                Rect faceConvertRect = ViewUtil.changeRect(faceRect, objectInfoEx.getFaceImageInfo().getRect(), getWidth(), getHeight());
                canvas.drawRect(faceConvertRect, paintFace);
                canvas.drawRect(faceConvertRect, paintLine);
            }

            // 物体枠の表示
            Rect convertRect = ViewUtil.changeRect(objectInfoEx.getArea(), objectInfoEx.getImageInfo().getRect(), getWidth(), getHeight());
            // The fill is drawn first and the outline second, so the white border stays visible on
            // top of the colored box.
            canvas.drawRect(convertRect, paintObject);
            canvas.drawRect(convertRect, paintLine);
        }

        //--------------------------------------------------------------------------------
        // テキスト表示準備 回転対応とパラメータの表示
        //--------------------------------------------------------------------------------
        // テキスト用
        Paint paintText = new Paint();
        paintText.setTextSize(TEXT_SIZE);
        paintText.setStrokeWidth(5);
        paintText.setColor(Color.WHITE);

        // From here on, text is drawn in rotated coordinates until the matching rotate(-90) at the
        // end.
        canvas.rotate(90,0,0);

        //--------------------------------------------------------------------------------
        // 回転対応
        //--------------------------------------------------------------------------------
        // スマイルスコア、物体枠表示
        for (ObjectInfoEx objectInfoEx : mObjectInfoExList) {
            // 人物の場合、スマイルスコアの表示
            Rect faceRect = objectInfoEx.getFaceArea();
            final String name = objectInfoEx.getName();
            // Calling equals on the literal means a null name simply fails the test. The smile
            // score is shown only for person entries that also have a face area.
            if ("person".equals(name)) {
                if (faceRect != null) {
                    Rect faceConvertRect = ViewUtil.changeRect(faceRect, objectInfoEx.getFaceImageInfo().getRect(), getWidth(), getHeight());
                    // The smile score is drawn at the face box's top-left corner, after
                    // ViewUtil.changePoint.
                    Point point = ViewUtil.changePoint(new Point(faceConvertRect.left, faceConvertRect.top));
                    String smile = String.format(Locale.US, "%.2f", objectInfoEx.getSmileScore());
                    canvas.drawText(smile, point.x, point.y, paintText);
                }
            }
            Rect rect = ViewUtil.changeRect(objectInfoEx.getArea(), objectInfoEx.getImageInfo().getRect(), getWidth(), getHeight());
            // テキスト座標回転対応
            Point point = ViewUtil.changePoint(new Point(rect.right, rect.top));
            StringBuilder sb = new StringBuilder();
            // An id of -1 omits the id prefix, leaving only the name.
            if(objectInfoEx.getId() != -1) {
                sb.append("id:");
                sb.append(objectInfoEx.getId());
                sb.append(" ");
                sb.append(objectInfoEx.getName());
            } else {
                sb.append(objectInfoEx.getName());
            }
            sb.append(" ");

            // Using Locale.US keeps a dot as the decimal separator. An object with id 3, name
            // person, confidence 0.873, weight 0.5 and moving distance 12 reads "id:3 person 0.87
            // h=0.50 m=12".
            String conf = String.format(Locale.US, "%.2f", objectInfoEx.getConfidence());
            sb.append(conf);

            sb.append(" ");
            sb.append("h=");
            String w = String.format(Locale.US, "%.2f", objectInfoEx.getHistoricalWeight());
            sb.append(w);

            sb.append(" ");
            sb.append("m=");
            sb.append(objectInfoEx.getMovingDistance());
            // The baseline is moved by one text height from the converted top-right corner.
            canvas.drawText(sb.toString(), point.x, point.y + TEXT_SIZE, paintText);
        }

        // 終わったら戻す
        canvas.rotate(-90,0, 0);
    }
    /**
     * rect更新
     */
    public void update(ObjectList objectList) {
        // The list is swapped as a single reference, for the same reason as in clearRect, and a
        // redraw is then posted to the main looper.
        mObjectInfoExList = objectList.clone().getList();
        StaticHandler handler = new StaticHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RectView.this.invalidate();
            }
        });
    }
}
