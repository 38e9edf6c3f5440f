/*
 * Resolves a content URI to a DocumentFile through a persisted tree permission on the URI's
 * storage volume, so the file can be deleted. getStorageVolume and isInExternalStorage work from
 * the _data path that UriUtil returns. getDocumentFile picks the persisted permission whose URI
 * contains the volume's UUID, then walks the remaining path segments down from that tree's root
 * with findFile. deleteExternalStorageFile builds on getDocumentFile and reports false when no
 * document is found.
 */
package app.movie.info;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import document.DocumentFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * ストレージユーティリティ.<br>
 */
public class StorageUtil {
    private static final String LOG_TAG = "StorageUtil";

    /**
     * 外部ストレージのファイルを削除.<br>
     * uri は、外部ストレージのファイルであること。<br>
     * 外部ストレージのファイル以外の場合、false が返る。<br>
     * 
     * @param uri
     * 
     * @return 成功 true, 失敗 false
     */
    public static boolean deleteExternalStorageFile(final Context context, final Uri uri) {
    AppLog.debug(LOG_TAG, "deleteExternalStorageFile: uri=%s", uri);
      boolean result = false;
      try {
          DocumentFile document = getDocumentFile(context, uri);
          if (document != null) {
              result = document.delete();
          }
      } catch (final Exception e) {
          // Any exception, including one thrown by delete, is logged and gives false.
          AppLog.errorThrowable(LOG_TAG, e, "deleteExternalStorageFile: catch Exception.");
      }
      AppLog.debug(LOG_TAG, "deleteExternalStorageFile: result=%b", result);
      return result;
    }

    /**
     * 指定された uri のドキュメントを取得する.<br>
     * 外部ストレージにファイルが存在する場合のみに呼び出すこと。<br>
     * 引数が不正の場合は、null が返る。<br>
     * 永続化済み PersistedUriPermission が存在しない場合は null を返す。<br>
     * @param context Context
     * @param uri
     * 
     * @return 指定された ファイル・パスの先端のドキュメント<br>
     *         取得失敗の場合は、null
     */
    public static DocumentFile getDocumentFile(final Context context, final Uri uri) {
      DocumentFile document = null;
      final ContentResolver contentResolver = (context == null ? null : context.getContentResolver());
      if ((contentResolver != null) && (uri != null)) {
          StorageVolume volume = getStorageVolume(context, uri);
          final String volumeUuid = (volume == null ? null : volume.getUuid());
          Uri treeUri = null;
          List<UriPermission> permissionList = contentResolver.getPersistedUriPermissions();
          Iterator<UriPermission> iterator = permissionList.iterator();
          while (iterator.hasNext()) {
              UriPermission permission = iterator.next();
              if (permission == null) {
                  continue;
              }
              Uri baseUri = permission.getUri();
              AppLog.debug(LOG_TAG, "getDocumentFile: baseUri=%s", baseUri);
              final String permissionUri = (baseUri == null ? null : baseUri.toString());
              if (permissionUri != null) {
                  // The first persisted permission whose URI string contains the volume UUID wins.
                  // A null UUID never matches, so in that case null is returned below.
                  if ((volumeUuid != null) && permissionUri.contains(volumeUuid)) {
                      treeUri = baseUri;
                      AppLog.debug(LOG_TAG, "getDocumentFile: treeUri=%s", treeUri);
                      break;
                  }
              }
          }
          
          if (treeUri == null) {
            // 永続化済み PersistedUriPermission が存在しなかった
              AppLog.debug(LOG_TAG, "getDocumentFile: not found PersistedUriPermission.");
              return null;
          }
          document = DocumentFile.fromTreeUri(context, treeUri);

          final String rawPath = UriUtil.getDataPath(context, uri);
          // Example: "/storage/ABCD-1234/Movies/a.mp4" becomes "ABCD-1234/Movies/a.mp4", then
          // "Movies/a.mp4" after the UUID prefix is removed. It then splits into "Movies" and
          // "a.mp4", which are looked up one level at a time.
          String path = (rawPath == null ? null : rawPath.replaceFirst("/storage/", ""));

          // If the path has no further segment or the UUID is null, the tree's root document is
          // returned as it is.
          if ((path != null) && path.contains("/") && (volumeUuid != null)) {
              final String firstPath = volumeUuid + "/";
              path = path.replaceFirst(firstPath, "");
              final String[] pathList = path.split("\\/");
              int i = 0;
              try {
                  while (i < pathList.length) {
                      // Once a segment is not found, document stays null and the remaining
                      // segments are skipped.
                      if (document != null) {
                          document = document.findFile(pathList[i]);
                      }
                      ++i;
                  }
              } catch (final Exception ignored) {
                  document = null;
              }
          }

          AppLog.debug(LOG_TAG, "getDocumentFile: document=%s", document);
      }

      return document;
    }

    public static StorageVolume getStorageVolume(Context context, final Uri uri) {
      if ((context == null) || (uri == null)) {
          return null;
      }
      StorageVolume volume = null;
      StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
      final String path = UriUtil.getDataPath(context, uri);
      // Null when the URI has no _data path; otherwise the volume is looked up by that file path.
      volume = (path == null ? null : manager.getStorageVolume(new File(path)));
      return volume;
    }

    public static boolean isInExternalStorage(final Context context, final Uri uri) {
      if (context == null) {
          return false;
      }
      final String path = UriUtil.getDataPath(context, uri);
      // True only for paths under /storage/ outside /storage/emulated/; for example,
      // "/storage/ABCD-1234/x" counts but "/storage/emulated/0/x" does not.
      boolean result = (path != null) && !path.startsWith("/storage/emulated/") && path.startsWith("/storage/");
      AppLog.debug(LOG_TAG, "isInExternalStorage: result=%b", result);
      return result;
    }
}
