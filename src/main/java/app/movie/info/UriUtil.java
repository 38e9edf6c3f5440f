/*
 * Reads the _data column of a content URI through the ContentResolver. getDataPath delegates to
 * queryStringData with that column, which returns the value from the first row, or null.
 */
package app.movie.info;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Uri ユーティリティ.<br>
 */
public class UriUtil {

    /**
     * Uri から、_data カラムの値を取得する.<br>
     * 
     * @param context Context
     * @param uri
     * 
     * @return _data値
     */
    public static String getDataPath(final Context context, final Uri uri) {
        String path = queryStringData(context, uri, MediaStore.Video.VideoColumns.DATA);
        return path;
    }

    /**
     * Uri から、指定カラムの文字列型の値を取得する.<br>
     * 
     * @param context Context
     * @param uri
     * @param stringName
     * 
     * @return 文字列型の値
     */
    private static String queryStringData(final Context context, final Uri uri, final String stringName) {
        String stringData = null;
        Cursor cursor = null;

        if ((context == null) || (uri == null)) {
            return null;
        }
        final ContentResolver contentResolver = context.getContentResolver();

        try {
            final String[] column = new String[] { stringName };
            // Only the requested column is projected, with no selection and no sort order.
            cursor = contentResolver.query(uri, column, null, null, null);
            if (cursor != null) {
                // An empty cursor makes moveToFirst return false and getString throw, and a
                // missing column gives index -1. Both cases end in the catch and return null.
                cursor.moveToFirst();
                stringData = cursor.getString(cursor.getColumnIndex(column[0]));
            }
        } catch (final Exception e) {
            AppLog.errorThrowable("UriUtil", e, "getStringDataFromUri: catch Exception.");
        } finally {
            // Closed in finally, so the cursor is released on success and failure alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.debug("UriUtil", "getStringDataFromUri: stringData=%s", stringData);
        return stringData;
    }
}
