/*
 * Provides file helpers for the app. It closes streams quietly, copies files, and requests media
 * scans. It finds the removable storage root and walks a granted document tree down to a file's
 * parent directory. It also reads JSON into a given type from assets, or from a debug copy in the
 * public Documents folder. Only the tree walk uses instance state: a single cached parent lookup
 * that depends on the SD path worked out by getSdPath.
 */
package jp.co.welrirel.android.cameraaimanager.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import document.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

/**
 * FileUtilクラス
 * @param <T> T
 */
public class FileUtil<T> {
    private static final String TAG = "FileUtil";
    /**
     * Ends with a slash, so a relative asset name can be appended directly to build the debug
     * override path.
     */
    private static final String DOCUMENTS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";

    /**
     * Holds the parent path string and its DocumentFile from the last successful tree walk. Failed
     * walks leave it unchanged.
     */
    private Pair<String, DocumentFile> mLastAccessFileCache;

    /**
     * ファイルクローズ処理
     * @param _ob Closable
     */
    public static void close(Closeable _ob){
        // A null argument is ignored, and close errors are logged rather than thrown.
        if (_ob != null) {
            try {
                _ob.close();
            } catch (Exception e) {
                AILog.e(TAG, "close()", e);
            }
        }
    }
    /**
     * コピー
     * @param _from File
     * @param _to File
     */
    public static void copyFile(File _from, File _to){
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(_from);
            out = new FileOutputStream(_to);

            // read returns the number of bytes filled, or -1 at end of stream. Only that many
            // bytes are written on each pass.
            byte buf[] = new byte[1024];
            int writeSize = 0;
            while((writeSize = in.read(buf)) != -1){
                out.write(buf, 0, writeSize);
            }
            out.flush();
        } catch (Exception e){
            // 検査例外を宣言せずにそのまま呼び出し元へ投げる
            throw sneakyThrow(e);
        } finally {
            // Both streams are closed whether the copy succeeded or threw. Errors during close are
            // only logged.
            close(in);
            close(out);
        }
    }

    /**
     * Because of erasure the cast to E is unchecked, so any Throwable, checked or not, is rethrown
     * unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(e)", but
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private DocumentFile moveToParentDirectory(Context context, File file, Uri rootUri) {

        // A repeated lookup for a file in the same directory reuses the cached DocumentFile
        // without walking the tree again.
        if ((mLastAccessFileCache != null) && mLastAccessFileCache.first.equals(file.getParent())) {
            return mLastAccessFileCache.second;
        }

        // Directory names from the file's parent up to the SD root, deepest first. Example: with
        // SD root /storage/sd and file /storage/sd/DCIM/Cam/a.jpg, the deque holds [Cam, DCIM].
        Deque<String> dirNames = new ArrayDeque<>();

        String sdPath = getSdPath(context);
        File parentFile = file.getParentFile();
        // Compares absolute paths, so the walk stops when it reaches the exact string returned by
        // getSdPath.
        while (!sdPath.equals(parentFile.getAbsolutePath())) {
            dirNames.addLast(parentFile.getName());
            parentFile = parentFile.getParentFile();
        }

        // Starts at the root of the granted tree, which stands for the SD root that the names are
        // relative to.
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, rootUri);
        String dirName;
        // pollLast yields the shallowest name first, so the walk descends from rootUri. It returns
        // null, with nothing cached, as soon as findFile() gives null for a level.
        while ((dirName = dirNames.pollLast()) != null) {
            documentFile = documentFile.findFile(dirName);
            if (documentFile == null) {
                return null;
            }
        }
        mLastAccessFileCache = new Pair<>(file.getParent(), documentFile);

        return documentFile;
    }

    /**
     * Scan media file
     * @param _context         : Contenxt
     * @param _file            : File
     */
    public static void scan(Context _context, String _file) {
        // No MIME types are given, and both callbacks are empty, so the request is sent and its
        // result is never observed.
        MediaScannerConnection.scanFile(_context, new String[] { _file }, null,
                new MediaScannerConnection.MediaScannerConnectionClient() {

                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri){
                    }
                });
    }

    /**
     * SDパスの取得
     */
    public String getSdPath(Context context){
        // Stays empty when no external media directories are returned, when there is no second
        // entry, or when that volume is not mounted.
        String sdPath = new String();
        String separator = "/";

        File[] file = context.getExternalMediaDirs();
        if(file == null) {
            return sdPath;
        }

        // Only the second media directory is used as the removable card; the first entry is
        // ignored.
        if(file.length > 1 && file[1] != null) {
            // Example: /storage/sd/Android/media/pkg splits into "", storage, sd, Android, and so
            // on. Joining the parts before Android gives /storage/sd/, which is trimmed to
            // /storage/sd.
            String[] root_path = file[1].toString().split(separator);
            for (String path:root_path) {
                if (path.equals("Android")) {
                    break;
                }
                sdPath = sdPath + path + separator;
            }
            if (sdPath.endsWith(separator)) {
                sdPath = sdPath.substring(0, sdPath.length() - separator.length());
            }
            AILog.d(TAG, "sd path = "+sdPath);

            // SDカードがマウントされていない時は空文字を設定
            String state = Environment.getExternalStorageState(file[1]);
            // The mount state is checked after the path is built, so an unmounted card logs its
            // path but returns an empty string.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                AILog.d(TAG, "sd is not mounted " + sdPath);
                sdPath = "";
            }
        }
        else{
            AILog.w(TAG, "sd not exist");
        }
        return sdPath;
    }

    /**
     * Assetsから取得したjsonファイルを設定されたクラスにセットして返す
     * @param _context Context
     * @param _fileName Assetsから取得したいファイルのパスを含むファイル名
     * @param _class Assetsから取得したファイルの情報を保持するためのクラス
     * @return _class (パラメータで指定されたクラスに値を設定して返す)
     */
    @SuppressWarnings("unchecked")
    public T readAssetsJson(Context _context, String _fileName, T _class){
        AILog.d(TAG, "readAssetsJson() start " + "fileName=" + _fileName);
        Gson jsonMapper = new Gson();
        InputStream is = null;
        InputStreamReader isr = null;
        JsonReader jr = null;

        // Mirrors the asset's relative path under the public Documents folder.
        final String debugFile = DOCUMENTS_PATH + _fileName;

        try {
            File file = new File(debugFile);
            // The Documents copy replaces the asset only on debug devices and only when that path
            // is an existing regular file.
            if ( DeviceInfo.isDebug() && file.isFile()) {
                AILog.d(TAG, "debugFile is Exist");
                is = new FileInputStream(file);
            } else {
                is = _context.getAssets().open(_fileName);
            }

            isr = new InputStreamReader(is);
            jr = new JsonReader(isr);
            // The argument is used only for its runtime class: Gson builds a new instance. If
            // reading or parsing throws, the original object is returned unchanged.
            _class = (T) jsonMapper.fromJson(jr, _class.getClass());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The streams are closed after the try block, whether or not parsing failed. Closing with
        // nulls is harmless because close() skips them.
        close(is);
        close(isr);
        close(jr);

        // Serializes the result again only so it can be logged at verbose level.
        AILog.v(TAG, "readAssetsJson() " + _fileName + "=" + jsonMapper.toJson(_class));
        return _class;
    }
}
