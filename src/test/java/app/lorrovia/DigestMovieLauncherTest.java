/*
 * Tests DigestMovieLauncher on movies copied from a sample video, registered as media store rows
 * and opened through ACTION_VIEW intents. It checks which file names count as digests, when the
 * another_digest menu item shows, and which extras the started digest player gets. The second test
 * skips the media store and serves the movie's path from a content provider cursor.
 */
package app.lorrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import host.MediaStoreRows;
import host.OtherApps;
import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SampleVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;

/** Which movies are digests, and which scenario and pattern the digest player is given. */
@RunWith(RobolectricTestRunner.class)
public class DigestMovieLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Copies the sample under the given name, replacing any earlier copy so both tests can share
     * the directory. When json is set, it writes an empty scenario beside the movie. It then
     * builds the launcher from a view intent on the URI returned for the new row with the given
     * id.
     */
    private DigestMovieLauncher launcher(File dir, String name, boolean json, int id) throws Exception {
        File movie = new File(dir, name);
        Files.copy(SampleVideo.write(new File(dir, "sample.mp4"), 1).toPath(), movie.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (json) {
            Files.write(new File(dir, "DIGEST_240101_120000.json").toPath(), "{}".getBytes());
        }
        return new DigestMovieLauncher(app, new Intent(Intent.ACTION_VIEW, MediaStoreRows.add(movie, id)));
    }

    /**
     * Inflates the app's real menu, so visibility is read from the actual another_digest item
     * after the launcher sets it.
     */
    private boolean menuShown(DigestMovieLauncher launcher) {
        Menu menu = new RoboMenu(app);
        new MenuInflater(app).inflate(R.menu.menu, menu);
        launcher.setLorroViaMenuVisibility(menu);
        return menu.findItem(R.id.another_digest).isVisible();
    }

    @Test
    public void aPatternMovieGivesItsScenarioAndPatternNumberAndOnlyADigestWithItsScenarioShowsTheItem() throws Exception {
        File dir = new File("target/digest-rules").getAbsoluteFile();
        dir.mkdirs();
        DigestMovieLauncher pattern = launcher(dir, "DIGEST_240101_120000_002.mp4", true, 11);
        assertTrue(pattern.isDigestMovie());
        // A digest alone does not show the item; it shows only after OtherApps.install runs.
        assertFalse(menuShown(pattern));
        OtherApps.install(app);
        assertTrue(menuShown(pattern));
        pattern.startLorroVia();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OtherApps.DIGEST_PLAYER, started.getComponent());
        // The scenario path is the movie's directory with a trailing slash. The scenario name is
        // the JSON file written beside the movie, and the pattern number 2 matches the movie's
        // _002 suffix.
        assertEquals(dir + "/", started.getStringExtra("scenarioPath"));
        assertEquals("DIGEST_240101_120000.json", started.getStringExtra("scenarioName"));
        assertEquals(2, started.getIntExtra("playPattern", -1));
        // The default passed here is true, so a false result means the extra was put as false.
        assertFalse(started.getBooleanExtra("recommend", true));

        new File(dir, "DIGEST_240101_120000.json").delete();
        // With the scenario removed, a movie named with _recommend is not reported as a digest.
        assertFalse(launcher(dir, "DIGEST_240101_120000_recommend.mp4", false, 12).isDigestMovie());
        DigestMovieLauncher plain = launcher(dir, "MOV_240101_120000.mp4", true, 13);
        assertFalse(plain.isDigestMovie());
        assertFalse(menuShown(plain));
        // getNextStartedActivity already took the activity started above, so the null below shows
        // that a plain movie starts nothing.
        plain.startLorroVia();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aProviderWhoseFirstColumnIsThePathGivesTheDigestToo() throws Exception {
        File dir = new File("target/digest-rules").getAbsoluteFile();
        dir.mkdirs();
        Files.write(new File(dir, "DIGEST_240101_120000.json").toPath(), "{}".getBytes());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_data"));
        // The cursor's only column, _data, holds the movie's path, and the scenario written above
        // lies in the same directory.
        cursor.setResults(new Object[][] {{dir + "/DIGEST_240101_120000_002.mp4"}});
        Uri uri = Uri.parse("content://files/1");
        // The shadow resolver answers queries on this URI with that cursor, so the launcher finds
        // the path through the provider.
        shadowOf(app.getContentResolver()).setCursor(uri, cursor);
        assertTrue(new DigestMovieLauncher(app, new Intent(Intent.ACTION_VIEW, uri)).isDigestMovie());
    }
}
