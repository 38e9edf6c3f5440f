package app.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectScalerTest {

    private static int[] place(boolean fit, int frameWidth, int frameHeight, int videoWidth, int videoHeight) {
        AspectScaler scaler = new AspectScaler(frameWidth, frameHeight, videoWidth, videoHeight, false);
        if (fit) {
            scaler.fitAspectRatio();
        } else {
            scaler.fillAspectRatio();
        }
        CenteringCalculator center = new CenteringCalculator(frameWidth, frameHeight, scaler.getEvenWidth(), scaler.getEvenHeight());
        center.centerView();
        return new int[] {scaler.getEvenWidth(), scaler.getEvenHeight(), center.getLeftOffset(), center.getTopOffset()};
    }

    @Test
    public void fitKeepsTheWholePictureCentredAndFillCoversTheFrame() {
        // a portrait video on a landscape screen: full height, centred across on an even offset
        assertEquals("[406, 720, 438, 0]", java.util.Arrays.toString(place(true, 1280, 720, 720, 1280)));
        // a wide video on a portrait screen: full width, centred down
        assertEquals("[720, 406, 0, 438]", java.util.Arrays.toString(place(true, 720, 1280, 1280, 720)));
        // a small video grows to the frame
        assertEquals("[1280, 720, 0, 0]", java.util.Arrays.toString(place(true, 1280, 720, 320, 180)));
        // fill takes the full width and lets the height run over
        assertEquals("[1280, 2276, 0, -778]", java.util.Arrays.toString(place(false, 1280, 720, 720, 1280)));
    }
}
