/*
 * Holds player settings in static fields shared across the process, each NO_DATA (-1) until its
 * setter runs; the class has no instance state. MovingState.getTotalStep divides by the feed
 * interval, so it must hold a positive value before a move is built.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import jp.co.welrirel.android.cameraaimanager.AILog;

public class PlayerSettingInfo {
    public static final int NO_DATA = -1;
    private static final String TAG = PlayerSettingInfo.class.getSimpleName();

    private static int sFeedInterval = NO_DATA;
    private static int sMovieHeight = NO_DATA;
    private static int sMovieRotation = NO_DATA;
    private static int sMovieWidth = NO_DATA;

    static public int getFeedInterval() {
        return sFeedInterval;
    }

    static public int getMovieHeight() {
        return sMovieHeight;
    }

    static public int getMovieRotation() {
        return sMovieRotation;
    }

    static public int getMovieWidth() {
        return sMovieWidth;
    }

    static public void setFeedInterval(int feedInterval) {
        sFeedInterval = feedInterval;
    }

    static public void setMovieInfo(int width, int height, int rotation) {
        // Width, height and rotation are always replaced together.
        AILog.d(TAG, "setMovieInfo() start width=" + width + " height=" + height + " rotation=" + rotation);
        sMovieWidth = width;
        sMovieHeight = height;
        sMovieRotation = rotation;
    }
}
