/*
 * Debug drawing and coordinate helpers. One draws text as a faint white halo. The others rotate a
 * point by 90 degrees, or map a rectangle from a frame stored rotated by 90 degrees into a display
 * of a given width and height.
 */
package jp.co.welrirel.android.cameraaimanager.debug;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class ViewUtil {

    // ログ用タグ
    private static final String TAG = "ViewUtil";


    /**
     * Draws the text four times, shifted right, left, down and up by border pixels, in white at
     * alpha 40 of 255; the text itself at the point is not drawn here.
     */
    public static void border(String text, Canvas canvas, Point point, int textSize, int border) {
        Paint stroke2Paint = new Paint();
        stroke2Paint.setTextSize(textSize);
        stroke2Paint.setColor(Color.WHITE);
        stroke2Paint.setAlpha(40);
        canvas.drawText(text, point.x + border, point.y, stroke2Paint);
        canvas.drawText(text, point.x - border, point.y, stroke2Paint);
        canvas.drawText(text, point.x, point.y + border, stroke2Paint);
        canvas.drawText(text, point.x, point.y - border, stroke2Paint);
    }


    public static Point changePoint(Point point) {
        // Swaps x and y and negates the old x, a quarter turn: (3, 5) becomes (5, -3).
        Point pt = new Point(point.y, point.x * -1);
        return pt;
    }


    /**
     * Rotates rc inside output and scales it, with the display width matched to the output height.
     * Example: output 400x300, display 600x800 gives both scales 2; rc (10,20,50,60) becomes
     * (240,10,280,50), then (480,20,560,100). Int casts truncate.
     */
    public static Rect changeRect(Rect rc, Rect output, int width, int height) {
        float scaleW = (float) width / (float) output.height();
        float scaleH = (float) height / (float) output.width();

        float left = output.height() - rc.bottom;
        float top = rc.left;
        float right = output.height() - rc.top;
        float bottom = rc.right;

        left *= scaleW;
        top *= scaleH;
        right *= scaleW;
        bottom *= scaleH;

        Rect disp = new Rect((int)left, (int)top, (int)right, (int)bottom);
        return disp;
    }
}
