/*
 * Drives the ClusterManager singleton through its asynchronous calls with synthetic 512-wide face
 * vectors and checks each call's listener answers. Each call returns at once, and its START and
 * FINISH statuses arrive on a queue the tests read in order. find also delivers an RT_FIND result
 * between those two. Every test first builds a capture config and inits, and the singleton is
 * closed after each test, so each test starts from an empty engine.
 */
package jp.co.welrirel.android.nnengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.nnengine.ClusterResult.ResultStatus;
import jp.co.welrirel.android.nnmodule.FaceAnalysis;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Face vectors clustered through ClusterManager as NNClusterControl and NNClusterCallbacks drive
 * it: createCaptureConfig, init, push, update, save, load and find, each answered through the
 * listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClusterManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener is results::add, so results are read in the order the engine reports them, and
     * each read waits up to 10 s.
     */
    private final BlockingQueue<ClusterResult> results = new LinkedBlockingQueue<>();
    private final ClusterManager manager = ClusterManager.getInstance();

    /** A unit vector in the plane of axes i and j, at the given cosine distance from axis i. */
    private static EngineResult.FaceVector face(int i, int j, double distance) {
        // The vector has unit length with only axes i and j set, so its cosine distance from axis
        // i is `distance`. Two vectors that share only axis i are 1-(1-a)(1-b) apart. Example:
        // face(0,1,0.1) has v[0]=0.9 and v[1]=sqrt(0.19)≈0.436, which is 0.1 from face(0,1,0).
        float[] v = new float[512];
        v[i] = (float) (1 - distance);
        v[j] = (float) Math.sqrt(1 - (1 - distance) * (1 - distance));
        FaceAnalysis.Vector vector = new FaceAnalysis.Vector();
        vector.setVector(v);
        // The vector is wrapped with the model string given here as it stands.
        return new EngineResult.FaceVector(vector, "1.0.0nne/face/face.dlc");
    }

    /**
     * Each expected status must arrive within 10 s, in the given order. A missing one fails with
     * "no cluster result" instead of blocking.
     */
    private void expect(ResultStatus... statuses) throws InterruptedException {
        for (ResultStatus status : statuses) {
            ClusterResult r = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no cluster result", r);
            assertEquals(status, r.status);
        }
    }

    private void start(float distance, int minSize, int capacity) throws InterruptedException {
        // The capture config (distance threshold, minimum cluster size, capacity) must be created
        // before init.
        assertNotNull(EngineFactory.createCaptureConfig(distance, minSize, capacity));
        assertTrue(manager.init(app, app, results::add));
        expect(ResultStatus.ST_INIT_START, ResultStatus.ST_INIT_FINISH);
    }

    private void pushAndUpdate(EngineResult.FaceVector... faces) throws InterruptedException {
        assertTrue(manager.push(Arrays.asList(faces)));
        expect(ResultStatus.ST_PUSH_START, ResultStatus.ST_PUSH_FINISH);
        assertTrue(manager.update());
        expect(ResultStatus.ST_UPDATE_START, ResultStatus.ST_UPDATE_FINISH);
    }

    /**
     * find yields START, then one RT_FIND result carrying id, count and distance, then FINISH. The
     * middle result is returned.
     */
    private ClusterResult find(EngineResult.FaceVector face) throws InterruptedException {
        assertTrue(manager.find(face));
        expect(ResultStatus.ST_FIND_START);
        ClusterResult r = results.poll(10, TimeUnit.SECONDS);
        assertEquals(ClusterResult.ResultType.RT_FIND, r.resultType);
        expect(ResultStatus.ST_FIND_FINISH);
        return r;
    }

    @After
    public void close() {
        assertTrue(manager.close());
    }

    @Test
    public void closeFacesJoinOneClusterAndFarFacesSplit() throws Exception {
        start(0.33f, 1, 300);
        // 0 and 1 are 0.1 apart; 2 is 0.25 from 0 and 0.325 from 1, on average within 0.33 of
        // their cluster; 3 is far from all.
        pushAndUpdate(face(0, 1, 0), face(0, 1, 0.1), face(0, 2, 0.25), face(3, 4, 0));
        // All four pushed faces are kept, since the capacity of 300 is not reached.
        assertEquals(4, manager.getTotalCount());

        // The probe is 0.05 from face 0, 1-0.95*0.9=0.145 from face 1 and 1-0.95*0.75=0.2875 from
        // face 2, so it matches their cluster of 3.
        ClusterResult same = find(face(0, 5, 0.05));
        assertEquals(3, same.count);
        assertTrue(same.distance < 0.33f);
        ClusterResult other = find(face(3, 5, 0.2));
        assertEquals(1, other.count);
        assertNotEquals(same.id, other.id);
        // A probe on unused axes matches nothing, reported as id -1 with count 0.
        ClusterResult stranger = find(face(6, 7, 0));
        assertEquals(-1, stranger.id);
        assertEquals(0, stranger.count);
        // 0.4 from axis 0 stays outside the 0.33 threshold.
        assertEquals(0, find(face(0, 8, 0.4)).count);
    }

    @Test
    public void capacityKeepsTheNewestFacesAndSmallClustersAreNotMatched() throws Exception {
        // Capacity 3 keeps three of the four faces, and clusters under 2 faces are not matched.
        // With face(0,1,0) dropped, face(0,1,0.1) is alone and gives count 0, while the
        // face(3,4,...) pair still gives 2.
        start(0.33f, 2, 3);
        pushAndUpdate(face(0, 1, 0), face(0, 1, 0.1), face(3, 4, 0), face(3, 4, 0.1));
        assertEquals(3, manager.getTotalCount());
        assertEquals(0, find(face(0, 1, 0)).count);
        assertEquals(2, find(face(3, 4, 0)).count);
    }

    @Test
    public void anInterruptedCallIsRefusedAndTheNextOneRuns() throws Exception {
        start(0.33f, 1, 300);
        // The interrupt flag is set on the calling thread, so the next push is refused. The count
        // of 1 after the following pushAndUpdate shows the refused face was never added.
        Thread.currentThread().interrupt();
        assertFalse(manager.push(Arrays.asList(face(0, 1, 0))));
        pushAndUpdate(face(0, 1, 0));
        assertEquals(1, manager.getTotalCount());
    }

    @Test
    public void savedClustersLoadIntoANewEngineAndABadFileIsFatal() throws Exception {
        start(0.33f, 1, 300);
        pushAndUpdate(face(0, 1, 0), face(0, 1, 0.1), face(3, 4, 0));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saves to memory so the bytes can be loaded into the engine created by the next start.
        assertTrue(manager.save(saved));
        expect(ResultStatus.ST_SAVE_START, ResultStatus.ST_SAVE_FINISH);
        ClusterResult before = find(face(0, 1, 0.05));
        // Closed before start runs again, because init runs on the same singleton. @After closes
        // it once more at the end.
        assertTrue(manager.close());

        start(0.33f, 1, 300);
        assertTrue(manager.load(new ByteArrayInputStream(saved.toByteArray())));
        expect(ResultStatus.ST_LOAD_START, ResultStatus.ST_LOAD_FINISH);
        assertEquals(3, manager.getTotalCount());
        ClusterResult after = find(face(0, 1, 0.05));
        assertEquals(before.id, after.id);
        // The loaded clusters give the same id and distance as before the save. The count of 2 is
        // face(0,1,0) together with face(0,1,0.1).
        assertEquals(2, after.count);
        assertEquals(before.distance, after.distance, 1e-6f);

        // load accepts the call for three unreadable bytes, and the failure arrives only through
        // the listener as ST_FATAL after ST_LOAD_START.
        assertTrue(manager.load(new ByteArrayInputStream(new byte[] {1, 2, 3})));
        expect(ResultStatus.ST_LOAD_START, ResultStatus.ST_FATAL);
    }
}
