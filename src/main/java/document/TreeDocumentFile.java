/*
 * Backs DocumentFile with Android's DocumentsContract. Each node holds a document URI inside a
 * granted tree, and listFiles queries that document's children through the ContentResolver,
 * wrapping each one as a child node under the same tree.
 */
package document;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;

class TreeDocumentFile extends DocumentFile {

	private Context context;
	private Uri uri;

	TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
		super(parent);
		this.context = context;
		this.uri = uri;
	}

	/**
	 * Checked exceptions from close are dropped, while runtime exceptions still propagate.
	 */
	private static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException rethrown) {
				throw rethrown;
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public boolean delete() {
		try {
			// Any exception from the provider is reported as false, the same as an unsuccessful
			// delete.
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getName() {
		return DocumentNames.getDisplayName(context, uri);
	}

	@Override
	public DocumentFile[] listFiles() {
		final ContentResolver resolver = context.getContentResolver();
		final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
				DocumentsContract.getDocumentId(uri));
		final ArrayList<Uri> results = new ArrayList<>();

		Cursor cursor = null;
		try {
			// Only the document ID column is requested, since each child URI is rebuilt from its
			// ID against this tree.
			cursor = resolver.query(childrenUri, new String[]{
							DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					},
					null,
					null,
					null
			);
			while (cursor.moveToNext()) {
				final String documentId = cursor.getString(0);
				Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
						documentId);
				results.add(documentUri);
			}
		} catch (Exception e) {
			// A failed query, including a null cursor, is only logged. The children collected
			// before the failure are still returned, so the array may be empty.
			Log.w("DocumentFile", "Failed query: " + e);
		} finally {
			closeQuietly(cursor);
		}

		final DocumentFile[] resultFiles = new DocumentFile[results.size()];
		for (int i = 0; i < results.size(); i++) {
			resultFiles[i] = new TreeDocumentFile(this, context, results.get(i));
		}
		return resultFiles;
	}
}
