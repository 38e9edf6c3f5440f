/*
 * Adds, reads and logs string entries in a media file's keyed metadata through jcodec's
 * MetadataEditor. add parses a "key=value:key=value" spec with parseMetaSpec and merges the result
 * into the file's metadata before saving. read returns one key's string, and outputLog logs every
 * entry. Each call opens the file anew, so no state is kept between calls.
 */
package jp.co.welrirel.android.cameraaimanager.media;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.cameraaimanager.AILog;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;

/**
 * メタデータを編集するクラス
 */
public class MetadataEdit {

    private final static String TAG = MetadataEdit.class.getSimpleName();

    public static boolean add(String filePath, String metaSpec) {
        // Empty arguments return false before the file is opened.
        if (filePath.isEmpty()) {
            return false;
        }

        if (metaSpec.isEmpty()) {
            return false;
        }

        try {
            MetadataEditor metaEditor = MetadataEditor.createFrom(new File(filePath));
            Map<String, MetaValue> metadata = parseMetaSpec(metaSpec);
            if (metadata.size() > 0) {
                Map<String, MetaValue> shortMeta = metaEditor.getKeyedMeta();
                // putAll overwrites any existing entries with the same keys.
                shortMeta.putAll(metadata);
                metaEditor.save(false);
            }
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void outputLog(String filePath) {
        AILog.d(TAG, "outputLog() start filePath=" + filePath);
        try {
            MetadataEditor metaEditor = MetadataEditor.createFrom(new File(filePath));
            Map<String, MetaValue> metadata = metaEditor.getKeyedMeta();
            if (metadata != null) {
                for (Map.Entry<String, MetaValue> elem : metadata.entrySet()) {
                    AILog.d(TAG, "key=" + elem.getKey() + " : value=" + elem.getValue());
                }
            }
        } catch (Exception e) {
            AILog.w(TAG, "outputLog()", e);
        }
    }

    private static Map<String, MetaValue> parseMetaSpec(String metaSpec) {
        Map<String, MetaValue> m = new HashMap<String, MetaValue>();
        // For example, "title=Cat:rating=5" gives {title: "Cat", rating: "5"}. A pair without '='
        // has no kv[1] and throws. In "a=b=c" only "b" is kept, and a repeated key keeps its last
        // value.
        String[] keyValPairs = metaSpec.split(":");
        for (String keyVal : keyValPairs) {
            String[] kv = keyVal.split("=");
            m.put(kv[0], MetaValue.createString(kv[1]));
        }
        return m;
    }

    public static String read(String filePath, String key) {
        AILog.d(TAG, "read() start filePath=" + filePath + " key=" + key);
        try {
            MetadataEditor metaEditor = MetadataEditor.createFrom(new File(filePath));
            Map<String, MetaValue> metadata = metaEditor.getKeyedMeta();
            if (metadata != null) {
                // An absent key makes m null. The exception that follows is caught below, so the
                // method returns an empty string.
                MetaValue m = metadata.get(key);
                return m.getString();
            }
        } catch (Exception e) {
            AILog.w(TAG, "read()", e);
        }
        return "";
    }
}
