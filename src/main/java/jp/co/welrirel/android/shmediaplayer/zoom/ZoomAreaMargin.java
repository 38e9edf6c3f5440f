/*
 * Holds four integer margins for a zoom area. Left and top can change after construction; right
 * and bottom keep their constructor values. toString formats all four with the default locale.
 */
package jp.co.welrirel.android.shmediaplayer.zoom;

import java.util.Locale;

class ZoomAreaMargin {
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Every margin starts at zero.
     */
    ZoomAreaMargin() {
        this(0, 0, 0, 0);
    }

    ZoomAreaMargin(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    int getBottom() {
        return bottom;
    }

    int getLeft() {
        return left;
    }

    int getRight() {
        return right;
    }

    int getTop() {
        return top;
    }

    void setLeft(int left) {
        this.left = left;
    }

    void setTop(int top) {
        this.top = top;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "ZoomAreaMargin { left=%d, top=%d, right=%d, bottom=%d }",
                left, top, right, bottom);
    }
}
