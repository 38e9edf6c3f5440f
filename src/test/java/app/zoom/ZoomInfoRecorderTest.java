/*
 * Writes zoom records to "zoominfo.db" through a recorder prepared in WRITE mode, then closes it.
 * A fresh recorder prepared in READ mode then reads back the magnified stretches as rects with
 * collectRects. Writing again after invalidateRange replaces what was recorded in that span.
 */
package app.zoom;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomInfoRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every record has the same centre, so only the time and the magnification differ between
     * records.
     */
    private static void write(ZoomInfoRecorder db, int time, float magnification) {
        ZoomInfoRecorder.ZoomInfoRecord record = new ZoomInfoRecorder.ZoomInfoRecord();
        record.presentationTime = time;
        record.magnification = magnification;
        record.center.set(960, 540);
        db.writeRecord(record);
    }

    private ArrayList<Rect> read(int denominator, int range) {
        ZoomInfoRecorder db = new ZoomInfoRecorder();
        db.prepare(context, ZoomInfoRecorder.RecorderState.READ, "zoominfo.db");
        ArrayList<Rect> rects = new ArrayList<>();
        db.collectRects(rects, denominator, range);
        db.close();
        return rects;
    }

    @Test
    public void recordedStretchesMergeIntoRangesAndLaterRecordsInvalidateEarlierOnes() {
        ZoomInfoRecorder db = new ZoomInfoRecorder();
        db.prepare(context, ZoomInfoRecorder.RecorderState.WRITE, "zoominfo.db");
        write(db, 0, 1f);
        write(db, 500, 2f);
        write(db, 900, 2f);
        write(db, 3000, 2f);
        write(db, 3200, 1f);
        db.close();
        // With range 1000, the four records around magnification 2 come back as two stretches,
        // 500..900 and 3000..3200, split between 900 and 3000.
        ArrayList<Rect> rects = read(0, 1000);
        assertEquals(2, rects.size());
        assertEquals(500, rects.get(0).left);
        assertEquals(900, rects.get(0).right);
        assertEquals(3000, rects.get(1).left);
        assertEquals(3200, rects.get(1).right);

        // Playing 400..3000 again unmagnified replaces what was recorded there.
        db.prepare(context, ZoomInfoRecorder.RecorderState.WRITE, "zoominfo.db");
        // After the span is invalidated and an unmagnified record is written at its end, no
        // stretch is left.
        db.invalidateRange(400, 3000);
        write(db, 3000, 1f);
        db.close();
        assertEquals(0, read(0, 1000).size());
    }

    @Test
    public void runStillMagnifiedAtTheEndClosesThereAndTimesScaleToPercent() {
        ZoomInfoRecorder db = new ZoomInfoRecorder();
        db.prepare(context, ZoomInfoRecorder.RecorderState.WRITE, "zoominfo.db");
        write(db, 1000, 3f);
        write(db, 1500, 3f);
        write(db, 2000, 3f);
        ArrayList<Rect> refused = new ArrayList<>();
        refused.add(new Rect());
        // The recorder is still writing here, so collectRects empties the list it is given,
        // including the Rect already in it.
        db.collectRects(refused, 0, 1000);
        assertEquals(0, refused.size());
        db.close();
        // The run is still magnified at its last record, so it closes at 2000. With denominator
        // 10000, the times become percentages: 1000 * 100 / 10000 gives 10 and 2000 gives 20, with
        // top 0 and bottom 1.
        ArrayList<Rect> rects = read(10000, -1);
        assertEquals(1, rects.size());
        assertEquals(new Rect(10, 0, 20, 1), rects.get(0));
        // With range 0, the three records come back as three rects.
        assertEquals(3, read(0, 0).size());
    }
}
