/*
 * Holds one frame's aesthetic score and timestamp and decides whether it triggers the shutter,
 * using thresholds from Definition chosen by the scene in an AIResult.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.Context;

import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;

public class FrameScore {
    private Context mContext;
    private float mScore;
    private long mTimestamp;

    public FrameScore(Context context, float score, long timestamp) {
        mContext = context;
        mScore = score;
        mTimestamp = timestamp;
    }

    // Scene 5 uses the fireworks threshold
    private float getThresholdByScene(AIResult result) {
        return ((result.getScene() == 5) ?
                Definition.sAestheticThreshold.get("firework") :
                Definition.sAestheticThreshold.get("normal"));
    }

    public float getScore() {
        return mScore;
    }

    /**
     * The comparison is strict, so a score equal to the scene threshold does not trigger.
     */
    public boolean isShutter(AIResult result) {
        return (mScore > getThresholdByScene(result));
    }

    public boolean isScoreUpShutter(AIResult result, float beatScore) {
        // Needs both a score that passes isShutter and a gain over beatScore above "scoreUp"; if
        // scoreUp were 0.05, a score of 0.80 over 0.74 would pass and 0.80 over 0.76 would not.
        return isShutter(result) && (mScore - beatScore) > Definition.sAestheticThreshold.get("scoreUp");
    }

    @Override
    public String toString() {
        return "[score=" + String.format(Locale.US, "%.2f", mScore) + " timestamp=" + mTimestamp + "]";
    }
}
