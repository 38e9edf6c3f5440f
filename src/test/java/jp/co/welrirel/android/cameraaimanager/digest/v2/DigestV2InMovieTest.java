/*
 * A movie is filmed on "Jerid" with camera 1. The test then reads the movie's "scenario" metadata
 * entry through MetadataEdit, decodes it as URL-safe Base64 into JSON, and parses it with Gson. It
 * checks for three patterns whose cuts all start at or after 0 and end within the movie's length
 * in milliseconds.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;

import jp.co.welrirel.android.cameraai.scenario.v2.Content;
import jp.co.welrirel.android.cameraai.scenario.v2.PlayPattern;
import jp.co.welrirel.android.cameraai.scenario.v2.Scenario;
import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.media.MetadataEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Digest v2 on the board "Jerid" (its own class: the library reads the board once a process), with
 * camera 1: the scenario goes into the movie filmed, and its cuts lie within that movie.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraHost.CaptureResultShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigestV2InMovieTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dir = app.getFilesDir() + "/";

    @Test
    public void filmedMovieCarriesItsScenario() throws Exception {
        CameraHost.setBoard("Jerid");
        CameraHost.recordMovie(app, new CameraHost.Recorder(false), dir, "MOV_0001.mp4", -1, 1);

        String movie = dir + "MOV_0001.mp4";
        // The scenario is not a file beside the movie; it is read back out of the movie itself by
        // the same key, and decoded with the same Base64 flags.
        Scenario scenario = new Gson().fromJson(
                new String(Base64.decode(MetadataEdit.read(movie, "scenario"), Base64.URL_SAFE)), Scenario.class);
        // The movie length in ms is the upper bound for every cut's end.
        long movieMs = CameraHost.movieMs(new File(movie));
        assertEquals(3, scenario.playPatternList.size());
        for (PlayPattern pattern : scenario.playPatternList) {
            for (Content content : pattern.contentList) {
                assertTrue(content.startPosition + " to " + content.endPosition + " in " + movieMs,
                        content.startPosition >= 0 && content.endPosition <= movieMs);
            }
        }
    }
}
