package jp.co.welrirel.android.cameraai.scenario.v2;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;

/**
 * Writes a scenario as JSON for the digest app: into the file dirPath + fileName when
 * startDigest (the digest app is started on that file), else into the movie dirPath + fileName,
 * under its metadata key "scenario".
 */
public class ScenarioManager {

    /** Returns false when the file or the movie cannot be written. */
    public boolean save(Context context, String dirPath, String fileName, Scenario scenario,
                        Boolean startDigest, Boolean startLiveStory) {
        String json = new Gson().toJson(scenario);
        try {
            if (startDigest) {
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(dirPath + fileName), StandardCharsets.UTF_8)) {
                    writer.write(json);
                }
            } else {
                MetadataEditor editor = MetadataEditor.createFrom(new File(dirPath + fileName));
                editor.getKeyedMeta().put("scenario", MetaValue.createString(json));
                editor.save(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
