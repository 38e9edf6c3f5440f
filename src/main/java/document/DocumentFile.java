/*
 * Abstract node of a document tree. fromTreeUri turns a tree URI into its root node with no
 * parent. findFile searches one level of listFiles for the first child whose name equals the given
 * one, or returns null.
 */
package document;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

abstract public class DocumentFile {

	private final DocumentFile parent;

	DocumentFile(DocumentFile parent) {
		this.parent = parent;
	}

	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		String documentId = DocumentsContract.getTreeDocumentId(treeUri);
		Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
				documentId);
		return new TreeDocumentFile(null, context, documentUri);
	}

	abstract public boolean delete();

	public DocumentFile findFile(String displayName) {
		for (DocumentFile doc : listFiles()) {
			if (displayName.equals(doc.getName())) {
				return doc;
			}
		}
		return null;
	}

	abstract public String getName();

	abstract public DocumentFile[] listFiles();
}
