package jp.co.welrirel.android.cameraai.scenario.v2;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * One cut: the stretch of the movie (ms) played at index of the pattern, the transition into it,
 * and the zoomed view of each part.
 */
public class Content {
    public int index;
    public String fileName;
    public long startPosition;
    public long endPosition;
    public float playSpeed;
    public int transitionType;
    public long transitionTime;
    public ArrayList<DisplayRect> displayRect;

    /** Play order: by index. */
    public static class ContentComparator implements Comparator<Content> {
        @Override
        public int compare(Content a, Content b) {
            return Integer.compare(a.index, b.index);
        }
    }
}
