/*
 * Two paths lead to the same scenario JSON, and both tests read it back through read, which parses
 * the file with Gson. The first test films a movie through CameraHost.recordMovie and then checks
 * the progress callbacks, the DIGEST_COMPLETED broadcast, the service intent that was started, the
 * scenario file and the tag store. The second test skips filming: it reads the definitions itself,
 * hands ScenarioMaker thirty synthetic tags, and compares each pattern's cuts with the template
 * that PlayPatternManager loads for that pattern's number. Both tests share app and dir.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.cameraai.scenario.v1.Content;
import jp.co.welrirel.android.cameraai.scenario.v1.PlayPattern;
import jp.co.welrirel.android.cameraai.scenario.v1.Scenario;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.definition.DefinitionParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Digest v1 (board "Banagher"): a movie filmed with the digest on gives a scenario JSON beside it,
 * the DIGEST_COMPLETED broadcast and the start of the digest app's service; the cuts follow the
 * movie and the title carries the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigestV1Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The trailing slash matters because file paths are built by plain concatenation, and the
     * broadcast's scenarioPath extra is compared with this exact string.
     */
    private final String dir = app.getFilesDir() + "/";

    @Test
    public void filmedMovieGivesScenarioBroadcastAndDigestStart() throws Exception {
        // The board is set before recordMovie first drives the library.
        CameraHost.setBoard("Banagher");
        CameraHost.Recorder callbacks = new CameraHost.Recorder(false);
        // The returned list holds the intents started besides broadcasts, and its last entry is
        // the digest service start checked below.
        List<Intent> others = CameraHost.recordMovie(app, callbacks, dir, "MOV_0001.mp4", 40, CameraAIManager.CAMERA_MULTI);

        // Progress has to rise strictly and end at 100. For example, 20, 60, 100 passes, while 50,
        // 50, 100 or a list that stops at 90 fails.
        List<Integer> progress = new ArrayList<>(callbacks.progress);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // The scenario is named DIGEST_ plus the movie's base name with .json, and it sits in the
        // movie's directory.
        Intent completed = CameraHost.lastBroadcast(app, CameraAIManager.ACTION_DIGEST_COMPLETED);
        assertEquals(dir, completed.getStringExtra("scenarioPath"));
        assertEquals("DIGEST_MOV_0001.json", completed.getStringExtra("scenarioName"));
        // The service intent has to carry the same extras as the broadcast. The two Bundles are
        // compared through their string form, so keys and values must match as printed.
        Intent digest = CameraHost.last(others);
        assertEquals("jp.co.welrirel.android.digestmovie.CreateDigestService", digest.getComponent().getClassName());
        assertEquals("jp.co.welrirel.android.camera", digest.getComponent().getPackageName());
        assertEquals(completed.getExtras().toString(), digest.getExtras().toString());

        Scenario scenario = read(dir + "DIGEST_MOV_0001.json");
        long movieMs = CameraHost.movieMs(new File(dir, "MOV_0001.mp4"));
        assertEquals(1, scenario.version);
        assertEquals(0, scenario.recommendId);
        assertEquals(3, scenario.playPatternList.size());
        // There are three patterns, one per theme, whose ids follow their position. Each title
        // picture rect is square and stays within 4000 by 3000.
        for (int theme = 0; theme < 3; theme++) {
            PlayPattern pattern = scenario.playPatternList.get(theme);
            assertEquals(theme, pattern.id);
            assertEquals("IMG_USER.jpg", pattern.titlePicture);
            assertEquals(pattern.titlePictureRect.width(), pattern.titlePictureRect.height());
            assertTrue(pattern.titlePictureRect.right <= 4000 && pattern.titlePictureRect.bottom <= 3000);
            for (Content content : pattern.contentList) {
                assertEquals("MOV_0001.mp4", content.fileName);
                // The failure message shows the cut's span and the movie length, and every cut
                // must lie inside the movie.
                assertTrue(content.startPosition + " to " + content.endPosition + " in " + movieMs,
                        content.startPosition >= 0 && content.endPosition <= movieMs);
            }
        }
        // Once the scenario is made, no tag list for the movie is left.
        assertNull(DigestTagManager.getInstance().getList("MOV_0001.mp4"));
    }

    /** Cuts of every theme in the movie's order, none before 400 ms, each as long as its template asks. */
    @Test
    public void cutsFollowTheMovieAndTheTitleCarriesTheDay() throws Exception {
        // Nothing has read the definitions yet in this test, so they are read before ScenarioMaker
        // runs.
        DefinitionParser.readDefinition(app);
        ArrayList<DigestTag> tags = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            DigestTag tag = new DigestTag();
            tag.fileName = "MOV.mp4";
            // The tags fall every 300 ms, from 300 up to 9000 (300 + 300 × 29).
            tag.time = 300 + 300 * i;
            tag.objectCount = 1;
            tags.add(tag);
        }
        Bundle bundle = new Bundle();
        bundle.putString("dirPath", dir);
        bundle.putString("fileName", "MOV.mp4");
        // The day is taken right beside makeScenario, because the title is expected to carry the
        // current date.
        LocalDate today = LocalDate.now();
        assertTrue(new ScenarioMaker(app).makeScenario(bundle, tags));

        for (PlayPattern pattern : read(dir + "DIGEST_MOV.json").playPatternList) {
            ArrayList<CutInfo> cuts = PlayPatternManager.loadTemplateByNumber(app, pattern.no).cutInfoList;
            assertEquals(cuts.size(), pattern.contentList.size());
            // The first cut may start no earlier than 400 ms. Each later cut starts at or after
            // the end of the one before it, and lasts exactly its template's need time.
            long end = 400;
            for (int k = 0; k < cuts.size(); k++) {
                Content content = pattern.contentList.get(k);
                assertTrue(content.startPosition >= end);
                assertEquals(cuts.get(k).getNeedTime(), content.endPosition - content.startPosition);
                end = content.endPosition;
            }
            assertEquals(today.getMonthValue(), pattern.titleDate.month);
            // DayOfWeek numbers Monday as 1 through Sunday as 7, so % 7 maps Sunday to 0 and
            // leaves Monday at 1.
            assertEquals(today.getDayOfWeek().getValue() % 7, pattern.titleDate.dayOfWeek);
            // The expected title is the year, then the month and the day each padded to two
            // digits, joined by dots. Locale.US keeps the digits ASCII.
            assertEquals(String.format(Locale.US, "%d.%02d.%02d", today.getYear(), today.getMonthValue(),
                    today.getDayOfMonth()), pattern.titleText);
        }
    }

    private static Scenario read(String path) throws Exception {
        try (Reader reader = new FileReader(path)) {
            return new Gson().fromJson(reader, Scenario.class);
        }
    }
}
