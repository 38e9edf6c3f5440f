/*
 * Records one movie on the "Dozle" board through CameraHost and checks the digest output from end
 * to end: the progress callbacks, the DIGEST_COMPLETED broadcast and its extras, the intent that
 * starts the digest service, and the scenario JSON written beside the movie. The scenario is read
 * back with DigestV2RulesTest.read. Each of its three play patterns is checked against the
 * template that PlayPatternManager loads for the pattern's number.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;

import jp.co.welrirel.android.cameraai.scenario.v2.Content;
import jp.co.welrirel.android.cameraai.scenario.v2.PlayPattern;
import jp.co.welrirel.android.cameraai.scenario.v2.Scenario;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Digest v2: a movie filmed on the board "Dozle" gives a scenario JSON beside it, the
 * DIGEST_COMPLETED broadcast and the start of the digest app's service. The cuts lie within the
 * movie filmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigestV2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dir = app.getFilesDir() + "/";

    @Test
    public void filmedMovieGivesScenarioBroadcastAndDigestStart() throws Exception {
        // The board is set before recordMovie so that the recording runs under that board.
        CameraHost.setBoard("Dozle");
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        // The returned list holds the intents started by the recording, apart from the broadcast.
        // The digest service start is taken from it below.
        List<Intent> others = CameraHost.recordMovie(app, callbacks, dir, "MOV_0001.mp4", -1, CameraAIManager.CAMERA_MULTI);

        // A last progress value of 100 shows that the digest run reported completion to the
        // callbacks.
        assertEquals(100, (int) CameraHost.last(callbacks.progress));
        Intent completed = CameraHost.lastBroadcast(app, CameraAIManager.ACTION_DIGEST_COMPLETED);
        assertEquals(dir, completed.getStringExtra("scenarioPath"));
        assertEquals("DIGEST_MOV_0001.json", completed.getStringExtra("scenarioName"));
        // Uses get() instead of getBooleanExtra, so a missing extra gives null and fails rather
        // than defaulting to false.
        assertEquals(true, completed.getExtras().get("existsJsonFile"));
        Intent digest = CameraHost.last(others);
        assertEquals("jp.co.welrirel.android.digestmovie.CreateDigestService", digest.getComponent().getClassName());
        // Comparing the Bundles' string forms checks that the digest service receives every extra
        // of the broadcast with the same values.
        assertEquals(completed.getExtras().toString(), digest.getExtras().toString());

        Scenario scenario = DigestV2RulesTest.read(dir + "DIGEST_MOV_0001.json");
        // The recorded movie's length in ms is the upper bound that every cut's endPosition must
        // stay within.
        long movieMs = CameraHost.movieMs(new File(dir, "MOV_0001.mp4"));
        assertEquals(2, scenario.version);
        assertEquals(3, scenario.playPatternList.size());
        assertEquals(0, scenario.recommendTheme);
        PlayPatternManager templates = new PlayPatternManager();
        // Patterns are stored in theme order, so the pattern at index i must carry theme i.
        for (int theme = 0; theme < 3; theme++) {
            PlayPattern pattern = scenario.playPatternList.get(theme);
            assertEquals(theme, pattern.theme);
            // A title picture is required only when the template loaded for the pattern's number
            // asks for one. Otherwise the field is not checked.
            if (templates.loadTemplateByNumber(app, pattern.no).titlePicture) {
                assertTrue(pattern.titlePicture.matches("IMG_[0-9]+\\.jpg"));
            }
            for (Content content : pattern.contentList) {
                assertEquals("MOV_0001.mp4", content.fileName);
                assertNotNull(content.displayRect.get(0).rect);
                // The message carries the cut range and the movie length, so a failure shows the
                // numbers that broke the bound.
                assertTrue(content.startPosition + " to " + content.endPosition + " in " + movieMs,
                        content.startPosition >= 0 && content.endPosition <= movieMs);
            }
        }
    }

}
