/*
 * Centers content in a frame: centerView stores half the leftover space on each axis, and the
 * getters round odd offsets up to even, storing what they return. Until centerView runs, both
 * offsets are 0.
 */
package app.layout;

public class CenteringCalculator {
    private int outerWidth;
    private int outerHeight;
    private int innerWidth;
    private int innerHeight;
    private int topOffset = 0;
    private int leftOffset = 0;

    public CenteringCalculator(int frameWidth, int frameHeight, int contentWidth, int contentHeight) {
        this.outerWidth = frameWidth;
        this.outerHeight = frameHeight;
        this.innerWidth = contentWidth;
        this.innerHeight = contentHeight;
    }

    private int computeTopOffset() {
        return (outerHeight - innerHeight) / 2;
    }

    private int computeLeftOffset() {
        return (outerWidth - innerWidth) / 2;
    }

    public void centerView() {
        leftOffset = computeLeftOffset();
        topOffset = computeTopOffset();
    }

    public int getTopOffset() {
        // Offsets are negative when the content is larger; Java's % gives -1 for odd negatives, so
        // -71 becomes -70.
        if (topOffset % 2 != 0) {
            topOffset += 1;
        }
        return topOffset;
    }

    public int getLeftOffset() {
        if (leftOffset % 2 != 0) {
            leftOffset += 1;
        }
        return leftOffset;
    }
}
