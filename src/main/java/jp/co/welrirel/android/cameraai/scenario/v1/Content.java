package jp.co.welrirel.android.cameraai.scenario.v1;

/**
 * One cut: a stretch of the movie (type 0, positions in ms) or a picture shown for a duration
 * (type 1), and the transition into it.
 */
public class Content {
    public int type;
    public String fileName;
    public long startPosition;
    public long endPosition;
    public long duration;
    public float playSpeed;
    public int transitionType;
    public long transitionTime;
}
