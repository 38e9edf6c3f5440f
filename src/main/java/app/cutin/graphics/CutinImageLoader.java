/*
 * Loads, scales and caches cut-in images chosen by media-store IDs passed in the launching Intent.
 * The constructor turns those IDs into entries, keeps only files whose names yield a cut-in time,
 * sorts them by that time, records the screen's long and short sides once, and starts a background
 * preload of the first image into a static cache keyed by file path. Callers then use
 * getCachedBitmap, which either returns a cached bitmap or queues a LoadRequest; QueueLoadTask
 * handles one queued request per run and chains the next run from onPostExecute. The cache, screen
 * sides and the most recently constructed loader are static and so shared by every instance, and
 * release() cancels the tasks and empties the cache.
 */
package app.cutin.graphics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.WindowManager;
import android.view.WindowMetrics;

import app.movie.info.AppLog;
import app.movie.info.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * カットイン用のビットマップを読み込んで管理する
 */
public class CutinImageLoader{

    /**
     * Static lookups such as getFilePath and getCachedBitmap go through this, so they act on
     * whichever loader was constructed last with a non-null activity and Intent.
     */
    private static CutinImageLoader instance;
    /** ファイルパスをキーとしたキャッシュ Key:String ファイルパス、value:Bitmap */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>(1);
    /** 画面短辺サイズ(横画面における縦幅 縦画面における横幅) */
    private static int shortSide = -1;
    /** 画面長辺サイズ(横画面における横幅 縦画面における縦幅) */
    private static int longSide = -1;
    /** 保持しているカットインエントリ */
    ArrayList<CutinEntry> entries;

    /** LoadRequestの保持リスト */
    LinkedList<LoadRequest> pendingRequests;
    /**
     * Non-null while a QueueLoadTask is running; enqueueRequest starts a task only when this is
     * null, so at most one load task is active at a time.
     */
    QueueLoadTask loadTask;
    /**
     * Started only by the constructor, and only when the Intent carries image IDs; release()
     * cancels it.
     */
    private PreloadTask preloadTask;
    /** ファイル削除リスナ */
    DeleteListener listener;

    /**
     * The caller fills path, listener and optionally size; QueueLoadTask sets bitmap before
     * calling onLoaded. A null size makes the decode fit the screen instead of a target rectangle.
     */
    public static class LoadRequest{
        /** 読み込むファイルのパス */
        public String path;
        /** 読み込んだビットマップ */
        public Bitmap bitmap;
        /** リクエスト完了時に呼ばれるリスナー*/
        public LoadRequestListener listener;
        /** イメージサイズ */
        public Size size;
    }

    /**
     * カットイン画像のソート、ロードなどを行う。
     * 終了時にrelease()をコールすること。
     * @param activity
     */
    public CutinImageLoader(Activity activity){
        // Both lists are created before any early return, so a loader built without an Intent or
        // image extra still works with zero entries.
        entries = new ArrayList<>();
        pendingRequests = new LinkedList<>();
        //以降Intentからのファイルパス取得を行う
        if (activity == null || activity.getIntent() == null) return;
        // Set only after the activity and Intent checks pass, so a loader built without them
        // leaves the previous instance in place.
        CutinImageLoader.instance = this;
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null) return;
        String extraKeyImages = extras.getString("EXTRA_KEY_IMAGES", null);
        if (extraKeyImages == null || extraKeyImages.isEmpty()) return;
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            // The extra is a comma-separated list of numeric IDs; for example "12, 7" becomes the
            // arguments "12" and "7" with the selection "_id IN (?,?)".
            String[] ids = extraKeyImages.split(",");
            String[] selectionArgs = new String[ids.length];
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++){
                // A non-numeric ID throws NumberFormatException here, which the catch below turns
                // into an empty entry list.
                selectionArgs[i] = String.valueOf(Long.parseLong(ids[i].trim()));
                if (i > 0) placeholders.append(",");
                placeholders.append("?");
            }
            String selection  = MediaStore.Images.Media._ID + " IN (" + placeholders + ")";
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor != null){
                // Rows arrive in no requested order because the sort order is null; ordering
                // happens after the query.
                for (int i=0; i<cursor.getCount(); i++){
                    cursor.moveToPosition(i);
                    CutinEntry e = new CutinEntry();
                    e.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File file = new File(e.filePath);
                    String fileName = file.getName();
                    e.cutInTime = parseCutInTime(fileName);
                    // Names that don't split into exactly four parts, or whose parts give no
                    // number, produce -1 and the row is skipped.
                    if (e.cutInTime < 0) continue;//カットイン画像として不正
                    e.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    e.uri = ContentUris.withAppendedId(contentUri, e.id);
                    entries.add(e);
                }
            }
        }
        catch(Exception e){
            // Any failure, a bad ID included, discards every entry gathered so far, and the loader
            // carries on with an empty list.
            e.printStackTrace();
            entries.clear();
        }
        finally{
            if (cursor != null) cursor.close();
        }
        // From here on every index taken by getFilePath, getUri, isDeleted and deleteImage refers
        // to this time order.
        sortByCutInTime(entries);
        //用意されたカットインイメージを全て取得する
        String[] paths = getAllFilePaths();
        //スクリーンサイズを入手
        if (longSide <= 0){
            // The sides are static and measured only while longSide is still unset, so the first
            // loader's window decides them; for example bounds of 1080x2400 give longSide 2400 and
            // shortSide 1080.
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowMetrics wnd = wm.getCurrentWindowMetrics();
            Rect rect = wnd.getBounds();
            if (rect.width() > rect.height()){
                longSide = rect.width();
                shortSide = rect.height();
            }
            else{
                longSide = rect.height();
                shortSide = rect.width();
            }
        }
        //カットインイメージを事前ロード
        preloadTask = new PreloadTask();
        // All sorted paths are passed, but PreloadTask decodes only the first one.
        preloadTask.execute(paths);

        //DEBUG: カットイン時間で昇順並びしたエントリを出力
        if (AppLog.debugEnabled){
            for (int i=0; i<entries.size(); i++){
                AppLog.debug("CutinGraphics", "[DEBUG] ---------------------------------");
                AppLog.debug("CutinGraphics", "[DEBUG] id=" + entries.get(i).id);
                AppLog.debug("CutinGraphics", "[DEBUG] filePath=" + entries.get(i).filePath);
                AppLog.debug("CutinGraphics", "[DEBUG] cutInTime=" + entries.get(i).cutInTime);
                AppLog.debug("CutinGraphics", "[DEBUG] uri=" + entries.get(i).uri);
            }
        }
        //DEBUG: 終了
    }

    /**
     * Chooses the deletion route from where the entry's URI lives and returns whether the file was
     * removed.
     */
    private boolean deleteImageFile(Context context, CutinEntry e){
        boolean res;
        if (StorageUtil.isInExternalStorage(context, e.uri)){
            res = StorageUtil.deleteExternalStorageFile(context, e.uri);
        }
        else{
            res = new File(e.filePath).delete();
        }
        AppLog.debug("CutinGraphics", "deleteFile: result=%b", res);
        return res;

    }

    /**
     * キャッシュにあればそれを返し、なければその場で読み込んで返す。
     * @param filePath
     * @return
     */
    public static Bitmap getBitmap(String filePath, Size size) {
        // The lookup is locked, but a miss is decoded outside the lock and the result is not
        // stored, so each miss decodes again.
        synchronized (bitmapCache){
            if (bitmapCache.containsKey(filePath)){
                if (AppLog.debugEnabled){
                    AppLog.debug("CutinGraphics", "[DEBUG] getBitmap() get from Cache.");
                }
                return bitmapCache.get(filePath);
            }
        }
        try{
            if (AppLog.debugEnabled){
                AppLog.debug("CutinGraphics", "[DEBUG] getBitmap() create new Bitmap: " + filePath);
            }
            Bitmap bitmap = decodeBitmap(filePath, size);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
            return null;
        }

    }

    /**
     * Uses the static instance, so the index is in that loader's sorted order; deleted entries
     * still return their path.
     */
    public static String getFilePath(int index){
        return instance.entries.get(index).filePath;
    }
    /**
     * The name must split on '_' and '.' into exactly four parts; "a_10_25.jpg" gives 25 because
     * the third part wins, "a_10_x.jpg" gives 10, and "a_b_x.jpg" gives -1 since res keeps the
     * failed secondary value.
     */
    private int parseCutInTime(String fileName){
        if (fileName == null) return -1;
        String[] splits = fileName.split("[_.]");
        if (splits.length != 4) return -1; // 4要素分割されていなければカットイン画像として不正
        //secondId優先
        int res = parseSecondaryId(fileName);
        if (res != -1) return res;
        //secondId指定されていない場合は、2番目の要素を使う
        try{
            res = Integer.parseInt(splits[1]);
        }
        catch(NumberFormatException e){}
        return res;
    }
    /**
     * Reads the third part of the same four-part split, returning -1 when it is missing or not an
     * integer.
     */
    private int parseSecondaryId(String fileName){
        if (fileName == null) return -1;
        String[] splits = fileName.split("[_.]");
        if (splits.length != 4) return -1; // 4要素分割されていなければカットイン画像として不正
        int secondId = -1;
        try{
            secondId = Integer.parseInt(splits[2]);
        }
        catch(NumberFormatException e){}
        return secondId;
    }
    public static boolean isCached(String path){
        synchronized (bitmapCache){
            return bitmapCache.containsKey(path);
        }
    }
    /**
     * BitmapFactoryの併用でBitmapの作成をする。デコードの過程で例外が出る場合は処理を停止する。
     * @param path
     * @return
     */
    private static Bitmap decodeBitmap(String path, Size size){
        // The whole file is decoded at full size first; scaling and cropping are done afterwards
        // through the matrix.
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null){            // ファイルが読み込めなかった場合
            if (AppLog.debugEnabled) AppLog.debug("CutinGraphics", "loadBitmap() can not load filepath. path: " + path);
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        //指定サイズ(または画面サイズ)を覆う縮小率を決める。
        int screenWidth;
        int screenHeight;
        Matrix matrix = new Matrix();
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED)
                orientation = ExifInterface.ORIENTATION_NORMAL;
        } catch (IOException e) {
            e.printStackTrace();
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        float scale;
        // The scale is the larger of the two ratios so the image covers the target; for 90 or 270
        // degree images width and height are swapped because the output is rotated. For example
        // 4000x2000 to 1000x1000 gives max(0.25, 0.5) = 0.5.
        if (size != null){
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation == ExifInterface.ORIENTATION_ROTATE_270){//90度回転させられるべき画像
                scale = Math.max((float)size.getWidth() / h, (float)size.getHeight() / w);
            }
            else{
                scale = Math.max((float)size.getWidth() / w, (float)size.getHeight() / h);
            }
        }
        else{
            // The screen is matched to the image's own shape before any EXIF rotation, so a
            // 3000x2000 image on a 2400x1080 screen gets max(0.8, 0.54) = 0.8, giving 2400x1600.
            if (w >= h){// h, wの値により、どちらが長辺かを差し替える
                screenWidth = longSide;
                screenHeight = shortSide;
            }
            else{
                screenWidth = shortSide;
                screenHeight = longSide;
            }
            float scaleW = (float)screenWidth / w;
            float scaleH = (float)screenHeight / h;
            scale = Math.max(scaleW, scaleH);
        }
        // Only downscaling goes into the matrix; when scale is 1 or more the image keeps its
        // resolution, and with a target size the result then stays smaller than requested.
        if (scale < 1.0f){
            matrix.postScale(scale, scale);
        }
        applyOrientation(orientation, matrix);
        // With nothing to scale, rotate or crop the source is returned as is and not recycled.
        if (scale >= 1.0f && orientation == ExifInterface. ORIENTATION_NORMAL && size == null){
            return source;
        }
        int left = 0;
        int top = 0;
        // CENTER_CROP対応
        if (size != null){
            // The crop is measured in source pixels; in the 4000x2000 to 1000x1000 example it is
            // 2000x2000, clamped to the image, at left (4000-2000)/2 = 1000 and top 0, which the
            // 0.5 scale turns into 1000x1000.
            int imageWidth = (int) (size.getWidth() / scale);
            int imageHeight = (int) (size.getHeight() / scale);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation == ExifInterface.ORIENTATION_ROTATE_270){//90度回転させられるべき画像
                // For rotated images the target's height lies along the source width, so
                // imageHeight is compared with w and imageWidth with h.
                if (imageHeight >= w){
                    imageHeight = w;
                }
                if (imageWidth >= h){
                    imageWidth = h;
                }
                left = (w - imageHeight) / 2;
                top = (h - imageWidth) / 2;
                w = imageHeight;
                h = imageWidth;
            }
            else{
                if (imageWidth >= w){
                    imageWidth = w;
                }
                if (imageHeight >= h){
                    imageHeight = h;
                }
                left = (w - imageWidth) / 2;
                top = (h - imageHeight) / 2;
                w = imageWidth;
                h = imageHeight;
            }
        }
        // Crops the rectangle from the source and then applies the scale and orientation in the
        // matrix, with filtering on.
        Bitmap resizedBitmap = Bitmap.createBitmap(source, left, top, w, h, matrix, true);
        // createBitmap can hand back the source itself, so it is recycled only when a new bitmap
        // was made.
        if (source != resizedBitmap) source.recycle(); // 読み込み元Bitmapを開放
        return resizedBitmap;
    }

    /**
     * ファイルパスをキーにキャッシュからビットマップを取得するメソッド。
     * キャッシュにない場合はリクエストをロードキューに登録する。
     * @param request - リクエスト情報
     * @return ビットマップ キャッシュになくリクエストした場合、nullが返ってくる
     */
    public static Bitmap getCachedBitmap(LoadRequest request) {
        // A hit returns at once; a miss queues the request and returns null, and the bitmap later
        // arrives through the request's onLoaded. Without an instance the request is dropped.
        synchronized (bitmapCache){
            if (bitmapCache.containsKey(request.path)){
                return bitmapCache.get(request.path);
            }
        }
        if (instance != null){
            instance.enqueueRequest(request);
        }
        return null;
    }

    /**
     * Each EXIF code maps to post operations so they act after the downscale already in the
     * matrix; NORMAL and unknown codes leave it unchanged.
     */
    private static void applyOrientation(int orientation, Matrix matrix) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Falls through on purpose: transpose is a -90 degree rotation followed by the
                // vertical flip. Each post operation is applied after the scale already in the
                // matrix.
                matrix.postRotate(-90);
                /** fall through */
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(90);
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
            default:
                break;
        }
    }

    /**
     * エントリーをcutInTimeフィールドの値を元に昇順並びにする。
     * @param entries
     */
    private void sortByCutInTime(ArrayList<CutinEntry> entries){
        // Subtraction can't overflow because only non-negative times survive the constructor;
        // Collections.sort is stable, so equal times keep query order.
        Collections.sort(entries,
                new Comparator<CutinEntry>(){
                    @Override
                    public int compare(CutinEntry path1, CutinEntry path2){
                        return path1.cutInTime - path2.cutInTime;
                    }
                });
    }

    /**
     * リクエストをロードキューに登録する
     * @param request
     */
    private void enqueueRequest(LoadRequest request) {
        // Locked because takeNextRequest drains this queue from the background thread.
        synchronized (pendingRequests){
            pendingRequests.add(request);
        }
        // Later requests just wait in the queue; the running task picks them up by chaining in
        // onPostExecute.
        if (loadTask == null) {
            loadTask = new QueueLoadTask();
            loadTask.execute();
        }
    }

    /**
     * cancel(false) lets a running decode finish; PreloadTask checks isCancelled under this same
     * lock before storing, so it cannot refill the cache after release. Pending requests and the
     * static instance are left as they are.
     */
    public void release() {
        synchronized (bitmapCache){
            if (preloadTask != null) preloadTask.cancel(false);
            if (loadTask != null) loadTask.cancel(false);
            bitmapCache.clear();
        }
    }

    /**
     * Indexes follow the sorted order; an entry already marked deleted is ignored.
     */
    public void deleteImage(Context context, int index){
        if (index >= entries.size()) return;
        if (entries.get(index).deleted) return; // すでに削除されている場合
        try{
            if (deleteImageFile(context, entries.get(index))){
                //後片付け
                Uri uri = entries.get(index).uri;
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(uri, null, null);
                //ギャラリーへ通知
                Intent intent = new Intent("jp.co.welrirel.android.picturemanager.action.FILE_DELETED", uri);
                context.sendBroadcast(intent);
            }//FIXME: ファイル削除失敗時の対応は？
            // The entry is marked deleted whatever the deletion result was, so later calls for it
            // return early.
            entries.get(index).deleted = true;
            // 次のプリロード対象を決める
            CutinEntry nextEntry = null;
            synchronized (bitmapCache){
                String path = entries.get(index).filePath;
                // A replacement preload is searched for only when the deleted image was cached:
                // the first non-deleted entry that is not cached is chosen, or the first
                // non-deleted one if the cache became empty. For entries A, B, C with only A
                // cached, deleting A picks B.
                if (bitmapCache.containsKey(path)){
                    if (AppLog.debugEnabled) AppLog.debug("CutinGraphics", "[DEBUG] delete() remove from cache: " + path);
                    bitmapCache.remove(path);
                    for (CutinEntry e : entries){
                        if (!e.deleted) {
                            if (bitmapCache.size() == 0) {
                                nextEntry = e;
                                break;
                            }
                            if (!bitmapCache.containsKey(e.filePath)) {
                                nextEntry = e;
                                break;
                            }
                        }
                    }
                }
            }
            // 先読みがある場合は先読み
            if (nextEntry != null){
                // This decode runs on the calling thread, outside the lock.
                Bitmap bitmap = decodeBitmap(nextEntry.filePath, null);
                synchronized (bitmapCache){
                    if (bitmap != null) bitmapCache.put(nextEntry.filePath, bitmap);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Runs even after a caught exception, and the path is still available because entries are
        // never removed.
        if (listener != null) listener.onImageDeleted(index, getFilePath(index));
    }

    /**
     * 内包しているカットインエントリの数を得る。
     * @return エントリ数。deleteImageしてもエントリは残る。
     */
    public int getCount(){
        return entries.size();
    }
    /** カットインタイムを取得する。 */
    public int getCutInTime(int index){ return entries.get(index).cutInTime; }
    /**
     * カットイン画像のパスをすべて取得する。
     * @return
     */
    public String[] getAllFilePaths() {
        // Paths come in sorted order and include entries already deleted.
        final String[] paths = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            paths[i] = entries.get(i).filePath;
        }
        return paths;
    }
    /**
     * Each run serves at most one request; onPostExecute starts the next run.
     */
    public class QueueLoadTask extends AsyncTask<Void, Void, LoadRequest>{
        @Override
        protected LoadRequest doInBackground(Void... params) {
            LoadRequest request = takeNextRequest();
            if (request == null) return null;
            synchronized (bitmapCache){
                if (bitmapCache.containsKey(request.path)) {
                    request.bitmap = bitmapCache.get(request.path);
                    return request;
                }
            }
            // The decoded bitmap goes only to the request and is not cached; it is null when the
            // file can't be read.
            request.bitmap = decodeBitmap(request.path, request.size);
            return request;
        }


        @Override
        protected void onPostExecute(LoadRequest request) {
            // onPostExecute runs on the main thread, so listeners may touch views there.
            if (request != null) request.listener.onLoaded(request);
            // Cleared before the queue check so a new task can be chained here or started later by
            // enqueueRequest.
            loadTask = null;
            synchronized (pendingRequests) {
                if (pendingRequests.size() != 0) {
                    loadTask = new QueueLoadTask();
                    loadTask.execute();
                }
            }
        }

    }
    /**
     * ロードリクエストのキューから、次のリクエストを返す。
     *
     * @return
     */
    public LoadRequest takeNextRequest() {
        // Requests refused by shouldLoad are removed for good; null is returned once the queue is
        // empty.
        synchronized (pendingRequests) {
            while(pendingRequests.size() != 0) {
                LoadRequest request = pendingRequests.remove();
                if (request.listener.shouldLoad(request)) {
                    return request;
                }
            }
        }
        return null;
    }



    /**
     * Static, so it holds no reference to a loader; it empties the shared cache first, so a new
     * loader discards bitmaps cached by an earlier one.
     */
    private static class PreloadTask extends AsyncTask<String, Integer, Boolean>{
        @Override
        protected Boolean doInBackground(String... paths) {
            try {
                synchronized (bitmapCache){
                    bitmapCache.clear();
                }
                // 一枚のみプリロードする
                int count = (paths.length > 1) ? 1: paths.length;
                for (int i = 0; i < count; i++) {
                    if (AppLog.debugEnabled){
                        AppLog.debug("CutinGraphics", "[DEBUG] doInBackground() path: " + paths[i]);
                    }
                    Bitmap bitmap = decodeBitmap(paths[i], null);
                    if (bitmap == null) continue;// ロードが失敗した場合
                    synchronized (bitmapCache){
                        // Checked under the cache lock so a release() between decode and put can't
                        // leave a bitmap in the cleared cache.
                        if (isCancelled()){
                            bitmapCache.clear();
                            return true;
                        }
                        if (AppLog.debugEnabled) AppLog.debug("CutinGraphics", "[DEBUG] doInBackground() BitmapCache put.");
                        bitmapCache.put(paths[i], bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result){
            if (AppLog.debugEnabled) AppLog.debug("CutinGraphics", "[DEBUG] onPostExecute() result: " + result);
        }
    }
    /**
     * shouldLoad runs on the background thread while the queue lock is held; onLoaded runs on the
     * main thread.
     */
    public interface LoadRequestListener{
        boolean shouldLoad(LoadRequest request);
        void onLoaded(LoadRequest request);
    }
    /**
     * One per accepted media row; deleted entries stay in the list so indexes keep their meaning.
     */
    private class CutinEntry{
        long id;
        String filePath;
        int cutInTime;
        Uri uri;
        boolean deleted = false;//既に削除されたエントリかどうか
    }
    // 削除リスナ
    public interface DeleteListener{
        /**
         * Called at the end of deleteImage with the sorted index and that entry's file path.
         */
        void onImageDeleted(int index, String path);
    }
    /**
     * Returns the content URI even for entries already deleted.
     */
    public Uri getUri(int index){
        return entries.get(index).uri;
    }
    public boolean isDeleted(int index){
        return entries.get(index).deleted;
    }


    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }
}
