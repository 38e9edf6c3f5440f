package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.Robolectric;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks: it
 * holds the rows of the files a run uses, videos and images, with the columns a device gives them.
 * It answers queries of one row, or of a table with a selection "column = ?" or
 * "column IN (?,...)", deletes rows, and makes the system's delete request: a PendingIntent whose
 * confirmation the user gives with {@link #answerDeleteRequest}, after which the files and their
 * rows are gone, as the system's confirm screen does.
 */
public class MediaStoreRows extends ContentProvider {
    private static final Map<Uri, Map<String, Object>> ROWS = new LinkedHashMap<>();
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*(?:=\\s*\\?|IN\\s*\\(([?,\\s]*)\\))\\s*", Pattern.CASE_INSENSITIVE);
    private static List<Uri> deleteRequest = new ArrayList<>();

    /** Adds the MP4 file as a video row, with its duration and size as jcodec reads them, and returns its content Uri. */
    public static Uri add(File file, int id) throws IOException {
        Uri uri = add(file, id, "video", "video/mp4");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        Map<String, Object> row = ROWS.get(uri);
        row.put("duration", Math.round(meta.getTotalDuration() * 1000));
        row.put("resolution", meta.getVideoCodecMeta().getSize().getWidth() + "x" + meta.getVideoCodecMeta().getSize().getHeight());
        row.put("artist", null);
        row.put("album", null);
        row.put("description", null);
        demuxer.close();
        return uri;
    }

    /** Adds the file as a JPEG image row and returns its content Uri. */
    public static Uri addImage(File file, int id) {
        return add(file, id, "images", "image/jpeg");
    }

    private static Uri add(File file, int id, String table, String mimeType) {
        Uri uri = Uri.parse("content://media/external/" + table + "/media/" + id);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_id", id);
        row.put("_data", file.getPath());
        row.put("_display_name", file.getName());
        row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        row.put("mime_type", mimeType);
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        ROWS.put(uri, row);
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        return uri;
    }

    /**
     * The user answers the system's delete confirmation that the activity asked for: allowed, the
     * files and their rows are deleted and the activity gets RESULT_OK, else RESULT_CANCELED.
     */
    public static void answerDeleteRequest(Activity activity, boolean allow) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        if (allow) {
            for (Uri uri : deleteRequest) {
                new File((String) ROWS.remove(uri).get("_data")).delete();
            }
        }
        deleteRequest = new ArrayList<>();
        shadowOf(activity).callOnActivityResult(requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<Uri, Map<String, Object>> entry : ROWS.entrySet()) {
            String row = entry.getKey().toString();
            if ((row.equals(uri.toString()) || row.startsWith(uri + "/")) && matches(entry.getValue(), selection, args)) {
                rows.add(entry.getValue());
            }
        }
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        Matcher matcher = SELECTION.matcher(selection);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("selection not served: " + selection);
        }
        return Arrays.asList(args).contains(String.valueOf(row.get(matcher.group(1))));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        ClipData clip = extras.getParcelable("clip_data");
        deleteRequest = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            deleteRequest.add(clip.getItemAt(i).getUri());
        }
        Intent confirm = new Intent("android.provider.action.DELETE_REQUEST").setPackage("com.android.providers.media");
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return ROWS.containsKey(uri) ? (String) ROWS.get(uri).get("mime_type") : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return ROWS.remove(uri) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
