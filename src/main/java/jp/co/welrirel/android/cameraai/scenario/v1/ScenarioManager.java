package jp.co.welrirel.android.cameraai.scenario.v1;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a scenario as JSON for the digest app.
 */
public class ScenarioManager {

    /** dirPath ends with a separator. Returns false when the file cannot be written. */
    public boolean save(Context context, String dirPath, String fileName, Scenario scenario) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(dirPath + fileName), StandardCharsets.UTF_8)) {
            new Gson().toJson(scenario, writer);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
