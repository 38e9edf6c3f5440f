package jp.co.welrirel.android.cameraai.scenario.v2;

import android.graphics.Rect;

/**
 * The part of the movie frame shown, from time (ms into the cut; -1 for the cut's best moment).
 */
public class DisplayRect {
    public Rect rect;
    public long time;

    public DisplayRect(Rect rect, long time) {
        this.rect = rect;
        this.time = time;
    }
}
