/*
 * Saves 51 picture paths through one ClusteringPictureList, exports them to preferences and
 * deletes the first file. A second instance built on the same context is then iterated through
 * hasNext and next to count what one run reads. The test expects 20 of the 50 files that remain,
 * and after clearPreferences, isNeedClustering is false.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pictures a clustering run reads: those saved since the last run whose files still exist,
 * at most twenty of them, spread over the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClusteringPictureListTest {

    @Test
    public void aRunReadsAtMostTwentyOfTheSavedPicturesThatStillExist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClusteringPictureList saved = new ClusteringPictureList(app);
        for (int i = 0; i < 51; i++) {
            File picture = new File(app.getFilesDir(), "IMG_" + i + ".jpg");
            // The files are created empty; the list reads only their paths, and the deleted one
            // shows that existence counts.
            picture.createNewFile();
            saved.setPicture(picture.getPath());
        }
        saved.exportPreferences();
        // isNeedClustering reports true only after the paths have been exported.
        assertTrue(ClusteringPictureList.isNeedClustering(app));
        new File(app.getFilesDir(), "IMG_0.jpg").delete();

        // The second instance reads the exported list, so the export and the deletion must both
        // come before it.
        ClusteringPictureList run = new ClusteringPictureList(app);
        int read = 0;
        while (run.hasNext()) {
            run.next();
            read++;
        }
        assertEquals(20, read);
        run.clearPreferences();
        assertFalse(ClusteringPictureList.isNeedClustering(app));
    }
}
