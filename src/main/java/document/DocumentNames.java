package document;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

class DocumentNames {

	/**
	 * The document's display name from its provider, or null when the query fails or gives no
	 * row.
	 */
	static String getDisplayName(Context context, Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri,
				new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
