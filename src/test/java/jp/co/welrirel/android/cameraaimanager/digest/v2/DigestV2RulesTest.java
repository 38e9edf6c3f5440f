/*
 * Each test builds its case without filming. features(board) resets Features, loads the list for
 * the board and reads the definitions; this has to happen before ScenarioMaker, DigestTagManager
 * or the service is used. bundle supplies the movie's directory, name, size and a rotation of 90.
 * tags gives 32 tags, one every 300 ms. Scenarios are read back either from DIGEST_MOV.json
 * through read or from the movie's metadata, and they are compared with the templates that
 * PlayPatternManager loads by pattern number.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import jp.co.welrirel.android.cameraai.scenario.v2.Content;
import jp.co.welrirel.android.cameraai.scenario.v2.PlayPattern;
import jp.co.welrirel.android.cameraai.scenario.v2.Scenario;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.definition.DefinitionParser;
import jp.co.welrirel.android.cameraaimanager.definition.FeatureLoader;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.media.MetadataEdit;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The rules a v2 scenario rests on, on the tags of a scene: the patterns a 4K movie may take (and
 * "Jerid"'s scenario inside the movie), the cuts' order, the title pictures, and a movie without
 * tags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DigestV2RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dir = app.getFilesDir() + "/";

    /** A 4K movie on a board without 4K input takes the v1 patterns only; Jerid puts the scenario into the movie. */
    @Test
    public void fourKMovieTakesV1PatternsAndJeridPutsTheScenarioIntoTheMovie() throws Exception {
        features("Jerid");
        File movie = new File(dir, "MOV.mp4");
        // Writing a real three-frame 64×64 movie gives MetadataEdit a file to write the scenario
        // into. The 3840×2160 size the test claims comes only from the bundle.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(movie, 10);
        for (int i = 0; i < 3; i++) {
            encoder.encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB));
        }
        encoder.finish();
        assertTrue(new ScenarioMaker(app).makeScenario(bundle(3840, 2160), tags()));

        Intent completed = CameraHost.lastBroadcast(app, CameraAIManager.ACTION_DIGEST_COMPLETED);
        assertEquals("MOV.mp4", completed.getStringExtra("scenarioName"));
        // When the scenario goes into the movie, the broadcast names the movie itself and reports
        // that no JSON file exists.
        assertEquals(false, completed.getExtras().get("existsJsonFile"));
        String json = new String(Base64.decode(MetadataEdit.read(movie.getPath(), "scenario"), Base64.URL_SAFE));
        Scenario scenario = new Gson().fromJson(json, Scenario.class);
        assertEquals(3, scenario.playPatternList.size());
        for (int theme = 0; theme < 3; theme++) {
            assertEquals(theme, scenario.playPatternList.get(theme).theme);
            // Each theme keeps its position, and the test treats every pattern number below 45 as
            // a v1 pattern.
            assertTrue(scenario.playPatternList.get(theme).no < 45);
        }
    }

    /** Cuts are placed in the template's order without overlap, and listed in play order (index). */
    @Test
    public void cutsArePlacedInTemplateOrderAndListedInPlayOrder() throws Exception {
        features("Dozle");
        assertTrue(new ScenarioMaker(app).makeScenario(bundle(1920, 1080), tags()));

        Scenario scenario = read(dir + "DIGEST_MOV.json");
        // In v2 the templates are loaded through an instance rather than a static call.
        PlayPatternManager templates = new PlayPatternManager();
        for (PlayPattern pattern : scenario.playPatternList) {
            ArrayList<CutInfo> cuts = templates.loadTemplateByNumber(app, pattern.no).cutInfoList;
            assertEquals(cuts.size(), pattern.contentList.size());
            for (int k = 0; k < cuts.size(); k++) {
                // The content list is in play order, so each entry's index equals its position.
                assertEquals(k, pattern.contentList.get(k).index);
            }
            Content previous = null;
            // Cuts are walked in template order, and each one finds its content through cut.index.
            // A cut with zero need time repeats the previous cut's length and starts timeOffset
            // after the previous start. Any other cut starts at or after the previous end (at or
            // after 400 ms for the first) and lasts its need time.
            for (CutInfo cut : cuts) {
                Content content = pattern.contentList.get(cut.index);
                if (cut.getNeedTime() == 0) {
                    assertEquals(previous.startPosition + cut.timeOffset, content.startPosition);
                    assertEquals(previous.endPosition - previous.startPosition, content.endPosition - content.startPosition);
                } else {
                    assertTrue(content.startPosition >= (previous == null ? 400 : previous.endPosition));
                    assertEquals(cut.getNeedTime(), content.endPosition - content.startPosition);
                }
                previous = content;
            }
        }
    }

    /** The last cut starts three quarters of its time before its tag, so it may follow the cut before it closely. */
    @Test
    public void lastCutFollowsThePreviousCutClosely() throws Exception {
        features("Dozle");
        // The property is overridden before ScenarioMaker runs, so it is in place when the
        // scenario is made.
        ShadowSystemProperties.override("cameraai.debug.test_pattern", "true");
        ArrayList<DigestTag> tags = new ArrayList<>(tags().subList(0, 4));
        // Only four tags are used; the third content belongs to the tag at 2400 ms, and the tag
        // before it is at 1450 ms.
        int[] times = {700, 1450, 2400, 3000};
        for (int i = 0; i < times.length; i++) {
            tags.get(i).time = times[i];
        }
        assertTrue(new ScenarioMaker(app).makeScenario(bundle(1920, 1080), tags));

        Content last = read(dir + "DIGEST_MOV.json").playPatternList.get(0).contentList.get(2);
        // For a 600 ms cut at the tag at 2400 ms, the start is 2400 − 600 × 3 / 4 = 2400 − 450 =
        // 1950. That is well after the earlier tag at 1450 ms.
        assertEquals(2400 - 600 * 3 / 4, last.startPosition);
    }

    /** A picture at the last tag has no tag after it, which counts as one without the subject's face. */
    @Test
    public void titleScoreOfAPictureAtTheEnd() {
        ArrayList<DigestTag> tags = tags();
        // The last tag is at 9600 ms (300 + 300 × 31), with no tag after it.
        DigestTag last = CameraHost.last(tags);
        last.titleObjectId = 0;
        // The score has to be exactly 3.0, since the delta is 0.
        assertEquals(3d, DigestTagUtil.getTitleScore(app, last, new Rect(0, 0, 100, 100), tags, bundle(1920, 1080)), 0);
    }

    /** Among any number of pictures the titles come from the three best (lowest) title scores. */
    @Test
    public void titlesComeFromTheBestScoresOfManyPictures() throws Exception {
        features("Dozle");
        ArrayList<DigestTag> tags = tags();
        for (int i = 0; i < tags.size(); i++) {
            DigestTag tag = tags.get(i);
            tag.shutterType = DigestTag.SHUTTER_BY_AI;
            tag.pictureFileName = "IMG_" + i + ".jpg";
            tag.pictureRect = new Rect(0, 0, 32, 32);
            // The scores repeat 0, 1, 2, so tags 0, 3, 6, 9 and so on all tie at the lowest score.
            // The expected titles are the first three of them. Each picture is written as a real
            // 64×48 JPEG in dir so that ScenarioMaker can open it.
            tag.titleScore = i % 3;
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, tag.pictureFileName));
        }
        assertTrue(new ScenarioMaker(app).makeScenario(bundle(1920, 1080), tags));

        Scenario scenario = read(dir + "DIGEST_MOV.json");
        PlayPatternManager templates = new PlayPatternManager();
        for (PlayPattern pattern : scenario.playPatternList) {
            // Only templates that ask for a title picture are checked. String.valueOf turns a null
            // picture into "null", which fails the match and shows up in the message.
            if (templates.loadTemplateByNumber(app, pattern.no).titlePicture) {
                assertTrue(pattern.titlePicture, String.valueOf(pattern.titlePicture).matches("IMG_[036]\\.jpg"));
            }
        }
    }

    /** The data of a movie filmed without a digest tag is dropped once its scenario is asked for. */
    @Test
    public void movieWithoutTagsLeavesNoData() throws Exception {
        features("Dozle");
        // Setting the bundle and then evacuating, with no tag added, stores a movie's data that
        // has no tags.
        DigestTagManager.getInstance().setBundle(bundle(1920, 1080));
        DigestTagManager.getInstance().evacuateCurrentData();
        Intent intent = new Intent(app, IntentDigestService.class)
                .setAction(IntentDigestService.ACTION_MAKE_SCENARIO).putExtra("fileName", "MOV.mp4");
        ServiceController<IntentDigestService> service = Robolectric.buildService(IntentDigestService.class, intent)
                .create().startCommand(0, 1);
        // The test waits up to 10 s for the service to stop itself before it checks that the
        // movie's bundle is gone.
        assertTrue(CameraHost.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10_000));
        assertNull(DigestTagManager.getInstance().getBundle("MOV.mp4"));
    }

    private void features(String board) {
        // The reset comes first so that no earlier test's board list carries over into this one.
        Features.reset();
        Features.setList(FeatureLoader.load(app, board));
        DefinitionParser.readDefinition(app);
    }

    static Scenario read(String path) throws Exception {
        try (Reader reader = new FileReader(path)) {
            return new Gson().fromJson(reader, Scenario.class);
        }
    }

    private Bundle bundle(int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("dirPath", dir);
        bundle.putString("fileName", "MOV.mp4");
        bundle.putInt("movieWidth", width);
        bundle.putInt("movieHeight", height);
        // Every test uses a rotation of 90. Width and height vary by test, and the directory and
        // file name point at MOV.mp4 in dir.
        bundle.putInt("rotation", 90);
        return bundle;
    }

    /** A tag every 300 ms of a scene without objects, for 9.6 s. */
    private static ArrayList<DigestTag> tags() {
        ArrayList<DigestTag> tags = new ArrayList<>();
        // Thirty-two tags run from 300 ms to 9600 ms. Their objectCount stays at its default and
        // their sceneType is set to 1.
        for (int i = 0; i < 32; i++) {
            DigestTag tag = new DigestTag();
            tag.fileName = "MOV.mp4";
            tag.time = 300 + 300 * i;
            tag.sceneType = 1;
            tags.add(tag);
        }
        return tags;
    }
}
