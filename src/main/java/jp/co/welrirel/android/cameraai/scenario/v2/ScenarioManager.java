package jp.co.welrirel.android.cameraai.scenario.v2;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import jp.co.welrirel.android.cameraaimanager.media.MetadataEdit;

/**
 * Writes a scenario as JSON for the digest app: into the file dirPath + fileName when
 * startDigest, else into the movie dirPath + fileName, under its metadata key "scenario".
 * startLiveStory (the debug build's second save) is written the same way.
 */
public class ScenarioManager {

    /** The movie's metadata key of the scenario. */
    public static final String KEY_SCENARIO = "scenario";

    /**
     * Returns false when the file or the movie cannot be written. In the movie the JSON stands as
     * URL-safe Base64 without padding, since MetadataEdit's spec splits on ':' and '='.
     */
    public boolean save(Context context, String dirPath, String fileName, Scenario scenario,
                        Boolean startDigest, Boolean startLiveStory) {
        String json = new Gson().toJson(scenario);
        if (!startDigest) {
            return MetadataEdit.add(dirPath + fileName, KEY_SCENARIO + "=" + Base64.encodeToString(
                    json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(dirPath + fileName), StandardCharsets.UTF_8)) {
            writer.write(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
