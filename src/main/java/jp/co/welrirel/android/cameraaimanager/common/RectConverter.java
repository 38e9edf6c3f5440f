/*
 * Static helpers that move, clamp, scale and rotate android.graphics rectangles and convert them
 * between preview, camera sensor and movie coordinates. Methods returning a rectangle build a new
 * one (includeRect may return null) and leave their inputs unchanged, while round and roundF clamp
 * the given rectangle in place; makeRect expands first and then applies round. The sensor
 * conversions read the sensor size through DeviceInfo: previewToSensor uses the id found for the
 * front-facing camera, and sensorToPreview uses the currently open camera id.
 */
package jp.co.welrirel.android.cameraaimanager.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;

public class RectConverter {
    private static final String TAG = RectConverter.class.getSimpleName();

    /**
     * 指定する座標を中央にするメソッド
     * @param src Rect
     * @param x 指定するX座標
     * @param y 指定するY座標
     * @return Rect
     */
    public static Rect toPointCenter(Rect src, int x, int y) {
        // src (0,0,100,50) has its centre at (50,25), so x=200, y=100 gives (150,75,250,125).
        int toX = x - src.centerX();
        int toY = y - src.centerY();
        Rect ret = new Rect(src);
        ret.offset(toX, toY);
        return ret;
    }

    /**
     * 指定枠内中央にするメソッド
     * @param src Rect
     * @param toRect Rect
     * @return Rect
     */
    public static Rect toCenter(Rect src, Rect toRect) {
        // The shift uses only the two sizes, so src ends up centred in toRect only when it starts
        // at toRect's top-left. For example, src (0,0,40,20) in toRect (0,0,100,60) becomes
        // (30,20,70,40).
        int toX = (toRect.width() - src.width()) / 2;
        int toY = (toRect.height() - src.height()) / 2;
        Rect ret = new Rect(src);
        ret.offset(toX, toY);

        return ret;
    }

    /**
     * 枠外に出ている場合に枠内へ移動したRectを返すメソッド
     * @param src Rect
     * @param toRect Rect
     * @return Rect（枠に入らない場合はnull）
     */
    public static Rect includeRect(Rect src, Rect toRect) {
        Rect ret = null;
        if ((null == src) || (null == toRect)) {
            return ret;
        }
        // A contained src is copied unchanged; a src wider or taller than toRect gives null.
        if (toRect.contains(src)) {
            ret = new Rect(src);
        } else if (src.width() > toRect.width() || src.height() > toRect.height()) {
            return ret;     // 入らない
        } else {
            int toX = 0;
            int toY = 0;
            // Because src fits in toRect by size, at most one check of each pair can be true, so
            // the right and bottom checks never overwrite a left or top shift. For example,
            // (-10,5,40,25) in (0,0,100,100) moves by 10 to (0,5,50,25).
            if (src.left < toRect.left) {
                toX = toRect.left - src.left;
            }
            if (src.top < toRect.top) {
                toY = toRect.top - src.top;
            }
            if (src.right > toRect.right) {
                toX = toRect.right - src.right;
            }
            if (src.bottom > toRect.bottom) {
                toY = toRect.bottom - src.bottom;
            }
            ret = new Rect(src);
            ret.offset(toX, toY);
        }
        return ret;
    }

    /**
     * RectFに変換する
     */
    public static RectF toRectF(Rect src) {
        return new RectF(src);
    }

    /**
     * Rectに変換する（小数部は切り捨て）
     */
    public static Rect toRect(RectF src) {
        // The int cast truncates toward zero, so 1.9 becomes 1 and -1.9 becomes -1.
        return new Rect((int) src.left, (int) src.top, (int) src.right, (int) src.bottom);
    }

    /**
     * Rectを指定範囲内に収めるメソッド
     *
     * @param src 対象Rect
     * @param rounding 範囲
     */
    public static void round(Rect src, Rect rounding) {
        // A null rounding leaves src as it is. Otherwise each edge is clamped on its own to
        // 0..width or 0..height of rounding, ignoring rounding's left and top. With a 640x480
        // rounding, (-5,10,700,500) becomes (0,10,640,480).
        if (null == rounding) {
            return;
        }
        if (src.left < 0) {
            src.left = 0;
        } else if (src.left > rounding.width()) {
            src.left = rounding.width();
        }
        if (src.top < 0) {
            src.top = 0;
        } else if (src.top > rounding.height()) {
            src.top = rounding.height();
        }
        if (src.right < 0) {
            src.right = 0;
        } else if (src.right > rounding.width()) {
            src.right = rounding.width();
        }
        if (src.bottom < 0) {
            src.bottom = 0;
        } else if (src.bottom > rounding.height()) {
            src.bottom = rounding.height();
        }
    }

    /**
     * 比率(%)をピクセル単位にするメソッド
     * @param srcRatio 比率(%)
     * @param roundingPixel ピクセル値
     * @return 座標
     */
    public static Rect ratioToPixel(Rect srcRatio, Rect roundingPixel) {
        // Values are whole percentages, and integer arithmetic multiplies before it divides, so
        // 25% of a 1920-wide frame is 480 and any fraction is dropped; only roundingPixel's size
        // is used.
        return new Rect(
                srcRatio.left * roundingPixel.width() / 100,
                srcRatio.top * roundingPixel.height() / 100,
                srcRatio.right * roundingPixel.width() / 100,
                srcRatio.bottom * roundingPixel.height() / 100);
    }

    /**
     * 角度を反映させるメソッド
     * @param src Rect
     * @param roundingWH 基準サイズ
     * @param degrees 角度
     * @return Rect
     */
    public static Rect rotate(Rect src, Rect roundingWH, int degrees) {
        int left = src.left;
        int top = src.top;
        int right = src.right;
        int bottom = src.bottom;

        // roundingWH is the frame size before rotation. At 90, a point (x, y) maps to (H - y, x),
        // turning clockwise; 180 mirrors both axes; 270 maps (x, y) to (y, W - x); any other value
        // gives an unchanged copy. In a 640x480 frame, (0,0,100,50) becomes (430,0,480,100) at 90
        // and (0,540,50,640) at 270.
        switch (degrees) {
            case 90:
                left = roundingWH.height() - src.bottom;
                top = src.left;
                right = roundingWH.height() - src.top;
                bottom = src.right;
                break;
            case 180:
                left = roundingWH.width() - src.right;
                top = roundingWH.height() - src.bottom;
                right = roundingWH.width() - src.left;
                bottom = roundingWH.height() - src.top;
                break;
            case 270:
                left = src.top;
                top = roundingWH.width() - src.right;
                right = src.bottom;
                bottom = roundingWH.width() - src.left;
                break;
        }
        Rect ret = new Rect(left, top, right, bottom);

        AILog.d(TAG, "target=" + src + " rotateRect=" + ret);
        return ret;
    }

    /**
     * 指定比率で上下左右に広げたRectを作成し、範囲内に収めるメソッド
     * @param src 元のRect
     * @param rate 広げる比率
     * @param rounding 範囲
     * @return Rect
     */
    public static Rect makeRect(Rect src, float rate, Rect rounding) {
        // Each side moves out by rate times the size, so the width grows by 2 * rate. For example,
        // (100,100,200,150) with rate 0.5 becomes (50,75,250,175) before round clamps it.
        int hw = (int) (src.width() * rate);
        int hh = (int) (src.height() * rate);
        Rect ret = new Rect(
                src.left - hw,
                src.top - hh,
                src.right + hw,
                src.bottom + hh
        );
        round(ret, rounding);
        return ret;
    }

    /**
     * RectFを指定範囲内に収めるメソッド
     *
     * @param src     対象RectF
     * @param rounding 範囲
     */
    public static void roundF(RectF src, RectF rounding) {
        if (null == rounding) {
            return;
        }
        // This is the same edge-by-edge clamping as round, applied to float edges.
        if (src.left < 0) {
            src.left = 0;
        } else if (src.left > rounding.width()) {
            src.left = rounding.width();
        }
        if (src.top < 0) {
            src.top = 0;
        } else if (src.top > rounding.height()) {
            src.top = rounding.height();
        }
        if (src.right < 0) {
            src.right = 0;
        } else if (src.right > rounding.width()) {
            src.right = rounding.width();
        }
        if (src.bottom < 0) {
            src.bottom = 0;
        } else if (src.bottom > rounding.height()) {
            src.bottom = rounding.height();
        }
    }

    /**
     * 水平方向に中央化するメソッド
     * @param src     指定画面
     * @param rounding 基準枠
     * @return Rect
     */
    public static Rect toHorizontalCenter(Rect src, Rect rounding) {
        // Only the x offset changes, and, as with toCenter, the result is centred only when src
        // starts at rounding's left edge.
        int toX = (rounding.width() - src.width()) / 2;
        Rect ret = new Rect(src);
        ret.offset(toX, 0);

        return ret;
    }

    /**
     * 垂直方向に中央化するメソッド
     * @param src     指定画面
     * @param rounding 基準枠
     * @return Rect
     */
    public static Rect toVerticalCenter(Rect src, Rect rounding) {
        // This is the vertical counterpart of toHorizontalCenter and expects src to start at
        // rounding's top edge.
        int toY = (rounding.height() - src.height()) / 2;
        Rect ret = new Rect(src);
        ret.offset(0, toY);

        return ret;
    }

    /**
     * PreviewをSensorに変換するメソッド
     * @param context Context
     * @param previewRect プレビュー表示
     * @param previewSize プレビュー画像サイズ
     * @return Rect
     */
    public static Rect previewToSensor(Context context, Rect previewRect, Rect previewSize) {
        Rect sensorRect = DeviceInfo.getCameraSensorSize(context,
                DeviceInfo.getCameraId(context, Camera.CameraInfo.CAMERA_FACING_FRONT));
        // One rate taken from the widths scales both axes. A 4000-wide sensor and a 1000-wide
        // preview give rate 4, mapping (10,10,20,20) to (40,40,80,80).
        float rate = ((float) sensorRect.width()) / previewSize.width();
        return new Rect((int) (previewRect.left * rate),
                (int) (previewRect.top * rate),
                (int) (previewRect.right * rate),
                (int) (previewRect.bottom * rate)
        );
    }

    /**
     * PreviewをMovieに変換するメソッド
     * @param src プレビュー表示
     * @param previewSize プレビュー画像サイズ
     * @param movieSize Movie画像サイズ
     * @return Rect
     */
    public static Rect previewToMovie(Rect src, Rect previewSize, Rect movieSize) {
        // This uses the same single-rate scaling: a 1280-wide preview and a 1920-wide movie give
        // 1.5, so (100,100,200,200) becomes (150,150,300,300).
        float rate = ((float) movieSize.width()) / previewSize.width();
        return new Rect((int) (src.left * rate),
                (int) (src.top * rate),
                (int) (src.right * rate),
                (int) (src.bottom * rate)
        );
    }

    /**
     * Sensor座標をプレビュー表示座標系に変換する
     * @param context Context
     * @param sensorRect Sensor座標系
     * @param previewSize プレビューサイズ
     * @return Rect
     */
    public static Rect sensorToPreview(Context context, Rect sensorRect, Rect previewSize) {
        float rate;
        Rect sensor = DeviceInfo.getCameraSensorSize(context,
                CameraData.getOpenCameraId());
        float sensorAspestRatio = (float) sensor.width() / sensor.height();
        float previewAspestRatio = (float) previewSize.width() / previewSize.height();
        Rect foldRect;
        // The sensor is scaled to fill the preview along one axis, and the overflow on the other
        // axis is cropped equally from both sides. A 4000x3000 sensor and a 1920x1080 preview give
        // rate 0.48 and a scaled height of 1440, so rectangles move up by 180 and sensor point
        // (2000,1500) lands at (960,540), the preview centre.
        if (previewAspestRatio >= sensorAspestRatio) {
            // プレビューの方が横長
            rate = ((float) previewSize.width()) / sensor.width();
            int height = (int) (sensor.height() * rate);
            foldRect = new Rect((int) (sensorRect.left * rate),
                    (int) (sensorRect.top * rate),
                    (int) (sensorRect.right * rate),
                    (int) (sensorRect.bottom * rate)
            );
            foldRect.offset(0, -((height - previewSize.height()) / 2));
        } else {
            // プレビューの方が縦長
            rate = ((float) previewSize.height()) / sensor.height();
            int width = (int) (sensor.width() * rate);
            foldRect = new Rect((int) (sensorRect.left * rate),
                    (int) (sensorRect.top * rate),
                    (int) (sensorRect.right * rate),
                    (int) (sensorRect.bottom * rate)
            );
            // Here scaling by height leaves extra width, and half of that excess is removed on the
            // left.
            foldRect.offset(-((width - previewSize.width()) / 2), 0);
        }
        AILog.d(TAG, "rect=" + foldRect + " <- " + sensorRect + " sensor=" + sensor
                + " preview w=" + previewSize.width() + " h=" + previewSize.height());
        return foldRect;
    }

}
