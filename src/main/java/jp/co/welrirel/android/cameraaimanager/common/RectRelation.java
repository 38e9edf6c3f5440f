/*
 * Static measures comparing two axis-aligned rectangles: centre distances, with or without size
 * differences or normalisation, plus overlap measures. The three overlap methods find the overlap
 * on each axis as half the summed sizes minus the centre distance. They count a pair as
 * overlapping only when both axes give a positive value. Centres come from Rect.centerX and
 * centerY, which return integers.
 */
package jp.co.welrirel.android.cameraaimanager.common;

import android.graphics.Rect;

/**
 * 四角の情報から関係性を求めるMethodを集めたクラス.
 */
public class RectRelation {
    /** TAG Name */
    private static final String TAG = "RectRelation";

    /**
     * 中心座標と幅・高さの差から四角同士の距離を求めるMethod
     *
     * @param a 四角
     * @param b 四角
     * @return distance
     */
    public static double getDistance(Rect a, Rect b) {
        // This is the Euclidean distance over centre x, centre y, width and height together; equal
        // centres with widths differing by 3 and heights by 4 give 5.
        return Math.sqrt(Math.pow(a.centerX() - b.centerX(), 2)
                + Math.pow(a.centerY() - b.centerY(), 2)
                + Math.pow(a.width() - b.width(), 2)
                + Math.pow(a.height() - b.height(), 2));
    }

    /**
     * IoUを取得するメソッド
     *
     * @param a 四角
     * @param b 比較する矩形
     * @return IoU
     */
    public static float getIoU(Rect a, Rect b) {
        // A null rectangle gives 0 rather than throwing.
        if (null == a || null == b) {
            return 0.0f;
        }

        float iou = 0;
        // 2矩形の中心点の距離を計算
        float distanceX = Math.abs(a.centerX() - b.centerX());
        float distanceY = Math.abs(a.centerY() - b.centerY());

        // 2矩形が重なる面積を計算
        float overlapX, overlapY;
        // Touching edges make the centre distance equal the half sum, which fails this strict test
        // and counts as no overlap.
        if (((a.width() + b.width()) / 2.0f) > distanceX) {
            overlapX = ((a.width() + b.width()) / 2.0f) - distanceX;
            if (((a.height() + b.height()) / 2.0f) > distanceY) {
                overlapY = ((a.height() + b.height()) / 2.0f) - distanceY;
            } else {
                overlapY = 0;
            }
        } else {
            overlapX = 0;
            overlapY = 0;
        }
        float overlap = overlapX * overlapY;

        // 2矩形が重なる面積が0より大きい場合のみIoUを計算（0以下の場合は割り算ができない）
        if (overlap > 0) {
            // For example, a (0,0,10,10) and b (5,0,15,10) have centres 5 apart in x, so the
            // overlap is 5 x 10 = 50 and IoU = 50 / (100 + 100 - 50) ≈ 0.33.
            iou = overlap / ((a.width() * a.height() + b.width() * b.height()) - overlap);
        }
        return iou;
    }

    /**
     * baseの対角線の半分で正規化した四角同士の中心距離を求めるMethod
     *
     * @param target baseからの距離を求める四角
     * @param base   大きさの基準
     * @return distance
     */
    public static double getNormalizeObjectDistance2D(Rect target, Rect base) {
        double distance;
        double norm;
        // A 60x80 base has norm 50, so a target centre 30 away gives 0.6. A zero-size base makes
        // norm 0, which gives Infinity, or NaN when the centres coincide.
        norm = Math.sqrt(base.width() * base.width() + base.height() * base.height()) / 2;

        distance = Math.sqrt(Math.pow(target.centerX() - base.centerX(), 2) +
                Math.pow(target.centerY() - base.centerY(), 2)) / norm;

        return distance;
    }

    /**
     * 四角同士の距離を求めるMethod
     *
     * @param target baseからの距離
     * @param base   基準
     * @return distance
     */
    public static double getObjectDistance2D(Rect target, Rect base) {
        double distance = 0;
        // Size is ignored here; centres 3 and 4 apart on the two axes give 5.
        distance = Math.sqrt(Math.pow(target.centerX() - base.centerX(), 2) +
                Math.pow(target.centerY() - base.centerY(), 2));
        return distance;
    }

    /**
     * 重なり部分の割合を取得するメソッド
     *
     * @param a 四角
     * @param b 四角
     * @return 重なり部分の割合（bに対するaの割合）
     */
    public static float getOverlapArea(Rect a, Rect b) {
        float area = 0.0f;

        // 2矩形の中心点の距離を計算
        float distanceX = Math.abs(a.centerX() - b.centerX());
        float distanceY = Math.abs(a.centerY() - b.centerY());

        // 2矩形が重なる面積を計算
        float overlapX;
        float overlapY;
        if (((a.width() + b.width()) / 2.0f) > distanceX) {
            overlapX = ((a.width() + b.width()) / 2.0f) - distanceX;
            if (((a.height() + b.height()) / 2.0f) > distanceY) {
                overlapY = ((a.height() + b.height()) / 2.0f) - distanceY;
            } else {
                overlapY = 0.0f;
            }
        } else {
            overlapX = 0.0f;
            overlapY = 0.0f;
        }

        // 2矩形が重なる面積が0より大きい場合のみ割合を計算
        if (overlapX * overlapY > 0) {
            // Only b's area is the divisor, so swapping the arguments changes the result when the
            // areas differ; the pair from the getIoU example gives 50 / 100 = 0.5.
            area = (overlapX * overlapY) / (b.width() * b.height());
        }

        return area;
    }

    /**
     * 重なり面積の有無を取得するメソッド
     *
     * @param a 四角
     * @param b 四角
     * @return 重なり面積の有無（平行な辺を持つ矩形のみ有効）
     */
    public static boolean isOverlap(Rect a, Rect b) {
        // 2矩形の中心点の距離を計算
        float distanceX = Math.abs(a.centerX() - b.centerX());
        float distanceY = Math.abs(a.centerY() - b.centerY());

        // 2矩形が重なる面積を計算
        float overlapX;
        float overlapY;
        if (((a.width() + b.width()) / 2.0f) > distanceX) {
            overlapX = ((a.width() + b.width()) / 2.0f) - distanceX;
            if (((a.height() + b.height()) / 2.0f) > distanceY) {
                overlapY = ((a.height() + b.height()) / 2.0f) - distanceY;
            } else {
                overlapY = 0.0f;
            }
        } else {
            overlapX = 0.0f;
            overlapY = 0.0f;
        }

        // Edge-touching rectangles such as (0,0,10,10) and (10,0,20,10) give zero x overlap and
        // return false.
        if (overlapX * overlapY > 0) {
            return true;
        }
        return false;
    }

}
