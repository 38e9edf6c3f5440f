/*
 * Runs AI zoom playback for a video shown in a MovieView. A background feed thread copies the
 * displayed frame into a bitmap with PixelCopy and hands it to PlayerAIManager. It posts each
 * returned scale and centre to the main thread, which zooms the view, and passes the result to a
 * ZoomSaveInfo recorder whose stored ranges are later drawn as a zoom bar bitmap. The feedRunnable
 * object doubles as the lock for the shared state, so the feed loop's decisions and the public
 * controls (seek, pause, mode toggle, start, stop) are serialised. initAIManager must run before
 * setMoviePath starts analysis, and releaseAIManager tears everything down, including the feed
 * thread.
 */
package zoomcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.movie.info.AppLog;
import app.zoom.ZoomSaveInfo;
import jp.co.welrirel.android.cameraaimanager.StaticHandler;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;
import jp.co.welrirel.android.cameraaimanager.player.PlayerAIManager;
import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.zoom.MovieView;

/**
 * AIズームコントローラ
 *
 * <p>ZoomPlayerからAIズーム動画の制御を行う</p>
 * <p>※コンストラクタはprivate。getInstance()から取得する</p>
 */
public class ZoomController {
    /**
     * ズームバーを描画したBitmapを受け取るインタフェースです。
     */
    public interface BitmapCallback {
        /**
         * ズームバーを描画したBitmapを受け取ります。メインスレッドで呼ばれます。
         * @param bitmap 幅1000pxのズームバーのBitmapが渡されます。バーは範囲の
         * 有り(青)無し(灰色)を塗りわけて示します。生成に失敗した場合はnullが渡されます。
         */
        void onBitmapReady(Bitmap bitmap);
    }
    /**
     * Eagerly created single instance; the constructor is private, so every caller shares this
     * object and its state across Activity instances.
     */
    private static ZoomController instance = new ZoomController();
    /**
     * ズーム再生モード
     */
    private int playMode = 1;
    /**
     * AIManager
     */
    private PlayerAIManager aiManager;
    /**
     * AIManagerへ渡すフレーム
     */
    private Bitmap feedBitmap;
    /**
     * フレーム供給スレッド
     */
    private HandlerThread feedThread;
    /**
     * Runs feedRunnable on feedThread's looper; it is created together with the thread in
     * initAIManager.
     */
    private Handler feedHandler;
    /**
     * Main-thread handler used to post thumbnail and zoom updates produced on the feed thread.
     */
    private Handler mainHandler;
    /**
     * アプリ格納領域不足フラグ
     */
    private boolean storageFull = false;
    /**
     * 現在のAI解析結果
     */
    private PlayInfo currentInfo;
    /**
     * AIズーム再生中フラグ
     */
    private boolean zoomPlaying = false;
    /**
     * AIズーム解析動画のパス
     */
    private String moviePath;
    /**
     * Weak references, so a destroyed Activity or its views are not kept alive by the singleton;
     * each reader must handle get() returning null.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<MovieView> movieViewRef;
    private WeakReference<ImageView> thumbnailViewRef;
    /**
     * Blocks the feed thread until a PixelCopy into feedBitmap completes or times out.
     */
    private SyncPixelCopy pixelCopier = new SyncPixelCopy();
    /**
     * Non-null only between startAIManager and stopAIManager; every access is made while holding
     * the feedRunnable lock.
     */
    private ZoomSaveInfo recorder;

    /**
     * Counts successfully fed frames; its parity decides which frames refresh the thumbnail.
     */
    private int frameCount = 0;
    /**
     * Start timestamp of the next segment handed to the recorder; -1 means no segment is open, and
     * 0 is set after a seek to the very start.
     */
    private int lastFrameIndex = -1;
    /**
     * Size of the frames fed to the manager; set in startAIManager and used as the coordinate
     * space for zoomTo and touch mapping.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * System.nanoTime of the last seek; frames within 500 ms after it are copied but not analysed.
     */
    private long lastFeedNanos = 0L;
    /**
     * Wall-clock time of the last successful copy, used by throttleFrame to space frames about 16
     * ms apart.
     */
    private long lastFrameTimeMillis = 0L;
    /**
     * Frame currently shown as the thumbnail in mode 1; on the feed path it is the same object as
     * feedBitmap, not a copy.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Reset by startAIManager so the thumbnail's layout parameters are applied once per analysed
     * movie.
     */
    private boolean thumbnailShown = false;
    /**
     * Separate bitmap sized like feedBitmap; mode 1 keeps copying frames into it, and other modes
     * display it as a frozen frame.
     */
    private Bitmap lastThumbnail = null;
    private ZoomController() {
    }
    /**
     * Returns the shared instance; there is no lazy creation or locking here.
     */
    public static ZoomController getInstance() {
        return instance;
    }
    /**
     * FrameLayoutに対してImageViewのパラメータを調節します。
     */
    private static void adjustParams(Resources res, Bitmap bitmap, ImageView view) {
        FrameLayout.LayoutParams params;
        // A landscape bitmap gets a fixed height and free width, while a portrait or square one
        // gets a fixed width and free height, so the thumbnail keeps its aspect ratio.
        if(bitmap.getWidth() > bitmap.getHeight()) {
            int viewHeight = res.getDimensionPixelSize(R.dimen.zoomplayer_thumbnail_landscape_height);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, viewHeight);
        } else {
            int viewWidth = res.getDimensionPixelSize(R.dimen.zoomplayer_thumbnail_portlait_width);
            params = new FrameLayout.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        view.setLayoutParams(params);
        view.setBackgroundResource(R.drawable.border);
    }
    /**
     * Fits the movie into a 960x540 box, shrinking one side when the aspect is not 16:9. For
     * example, 1440x1080 gives aspect 1.333, below 1.777, so w = round(540 × 1.333) = 720 and the
     * result is 720x540.
     */
    private Size calcPreviewSize(int rotate, int width, int height) {
        // 縦長の場合は幅と高さを入れ替えて計算する
        boolean swap = false;
        if (width < height) {
            swap = true;
            int tmp = width;
            width = height;
            height = tmp;
        }
        // A 90 or 270 rotation flips the swap decision: a 1920x1080 stream rotated by 90 is
        // computed as 960x540 and returned as 540x960.
        if (90 == rotate || 270 == rotate) {
            swap = !swap;
        }

        int w = 1920 / 2;
        int h = 1080 / 2;
        float aspect = (float)width / (float)height;
        // An exact 16:9 size keeps 960x540. A wider one such as 2560x1080 (aspect 2.370) keeps w =
        // 960 and gets h = round(960 / 2.370) = 405.
        if (width * 9 != height * 16) {
            if (aspect > (1920f / 1080f)) {
                h = Math.round(w / aspect);
            } else {
                w = Math.round(h * aspect);
            }
        }
        // The result is swapped back when the displayed frame is portrait, so the returned size
        // matches the orientation of what the view shows.
        if (swap) {
            return new Size(h, w);
        }
        return new Size(w, h);
    }
    /**
     * Returns null when no movie is being analysed; otherwise the recorder builds the intent under
     * the shared lock.
     */
    public Intent getRecorderIntent(Context context) {
        synchronized(feedRunnable) {
            if(null == recorder) {
                return null;
            }
            return recorder.createCaptureIntent(context);
        }
    }
    /**
     * 現在のズーム範囲のRectリストを取得し{@link BitmapCallback}にバーを描画した
     * ビットマップを渡します。
     * @param context Context
     * @param widthDp バーの幅
     * @param callback 描画したBitmapを受け取るコールバック
     */
    public void fetchBarRects(Context context, int widthDp, BitmapCallback callback) {
        // The lock keeps the recorder from being released by stopAIManager while its ranges are
        // loaded.
        synchronized (feedRunnable) {
            ArrayList<Rect> rects = new ArrayList<>();
            if (recorder != null) {
                recorder.loadZoomInRange(context, widthDp, rects);
            }
            // An empty list, for example when no recorder exists, still yields a bitmap with only
            // the grey bar.
            drawBarAsync(context, rects, callback);
        }
    }
    /**
     * Dimensions are resolved on the calling thread; only the drawing runs on a new thread.
     */
    private void drawBarAsync(Context context, ArrayList<Rect> rects, BitmapCallback callback) {
        Resources res = context.getResources();
        final int rangeHeight = res.getDimensionPixelSize(R.dimen.zoomplayer_save_dialog_bar_range_height);
        final int noRangeHeight = res.getDimensionPixelSize(R.dimen.zoomplayer_save_dialog_bar_norange_height);
        new Thread(()->drawBarBitmap(rangeHeight, noRangeHeight, rects, callback)).start();
    }
    /**
     * Draws a 1000 px wide bar: a thinner grey band centred vertically, then blue rectangles over
     * the full height for each range.
     */
    private void drawBarBitmap(int rangeHeight, int noRangeHeight, ArrayList rects, BitmapCallback callback) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(1000, rangeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(0xFFD9D9D9);
            // The grey band is inset by half the height difference; with rangeHeight 20 and
            // noRangeHeight 8 it spans y 6 to 14.
            canvas.drawRect(0, ((rangeHeight - noRangeHeight) / 2), 1000, rangeHeight - ((rangeHeight - noRangeHeight) / 2), paint);
            paint.setColor(0xFF00B0F0);
            for (Rect zoomArea : (ArrayList<Rect>) rects) {
                // Rect x values are multiplied by 10, so a rect from 25 to 40 fills x 250 to 400
                // of the 1000 px bitmap.
                canvas.drawRect(zoomArea.left * 10, 0, zoomArea.right * 10, rangeHeight, paint);
            }
        } catch (OutOfMemoryError| Exception e) {
            // 失敗時は呼び出し側にnullを通知する
            bitmap = null;
        } finally {
            // In finally, so the callback is notified on success and on failure, with null after
            // an error.
            postCallback(callback, bitmap);
        }
    }
    /**
     * Delivers on the main looper; with a null callback the bitmap is simply dropped.
     */
    private void postCallback(BitmapCallback callback, Bitmap bitmap) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(()-> notifyCallback(callback, bitmap));
        }
    }
    private static void notifyCallback(BitmapCallback callback, Bitmap bitmap) {
        callback.onBitmapReady(bitmap);
    }
    /**
     * Starts a background check of free space in the app data directory and returns once the
     * thread has taken the feedRunnable lock or 100 ms have passed. The result lands in
     * storageFull, which later recorders receive.
     */
    public void checkAppStorageFull(Context context, String path) {
        Thread checkThread = new Thread() {
            @Override
            public void run() {
                // The whole check holds the feedRunnable lock, so calls that synchronize on it,
                // such as checkStorageFull and startAIManager's recorder setup, wait until
                // storageFull has been written.
                synchronized (feedRunnable) {
                    // Here this is the thread object itself; notifying it wakes the caller blocked
                    // in wait(100) below, and only after the lock above has been taken.
                    synchronized (this) {
                        notify(); // 呼び出し元にスレッド開始を通知
                    }
                    try {
                        // The database for this path is cleared before the duration is read.
                        ZoomSaveInfo.clearDb(context, path);
                        long duration;
                        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
                            mmr.setDataSource(context, Uri.parse(path));
                            duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            // The duration is rounded up to whole minutes: 90,500 ms becomes
                            // ceil(1.508) = 2 minutes.
                            duration = (long)Math.ceil(duration / 60.0 / 1000.0);
                        }
                        // 分析動画が30分以下の場合は操作情報を含めて約3M
                        // 分析動画が30分以上の場合は1分あたり約100K程度と計算可能
                        long required;
                        // Up to 30 minutes needs a flat 3,072,000 bytes; 45 minutes needs 45 × 100
                        // × 1024 = 4,608,000 bytes.
                        if (duration <= 30) {
                            required = 3000L * 1024L;
                        } else {
                            required = duration * 100L * 1024L;
                        }
                        long availableSize = context.getDataDir().getUsableSpace();

                        // On any exception storageFull keeps its previous value.
                        storageFull = (required > availableSize);
                        if(AppLog.debugEnabled) {
                            AppLog.debug(TAG, "checkAppStorageFull() result=" + storageFull + "storage=" + availableSize + ",required=" + required);
                        }
                    } catch (Exception e) {
                        if(AppLog.debugEnabled) {
                            AppLog.debug(TAG, "checkAppStorageFull() failed");
                        }
                    }
                }
            }
        };
        // The monitor is held before start() so the thread's notify cannot happen before this
        // caller waits.
        synchronized (checkThread) {
            checkThread.start();
            try {
                // wait releases the monitor so the thread can notify; after 100 ms the caller
                // continues even without a notification.
                checkThread.wait(100); // wait until the thread starts
            } catch (InterruptedException e) {
            }
        }
    }
    /**
     * アプリ格納領域と動画の保存領域が不足しているかをチェックします。
     * DBサイズの2倍と、動画の長さ(秒)あたり2MB+50MBの領域が必要と概算しています。
     * @param context Context
     * @param path 動画の保存先パス
     * @param lengthTimeMillis 動画の長さ(ミリ秒)
     * @return true:足りない false:相応の領域はある
     */
    public boolean checkStorageFull(Context context, String path, long lengthTimeMillis) {
        try {
            long size;
            synchronized(feedRunnable) {
                // A full app data area found by checkAppStorageFull short-circuits every other
                // check.
                if (storageFull) {
                    if(AppLog.debugEnabled) {
                        AppLog.debug(TAG, "checkStorageFull() result=true mIsAppStorageFull=true");
                    }
                    return true;
                }
                if (recorder != null) {
                    recorder.deleteInvalid();
                }
                // 無効データ削除後のDBサイズの2倍を必要量とする
                size = ZoomSaveInfo.getDbSize(context) * 2L;
            }
            // アプリのストレージが空いているかをチェックします。
            long availableSize = context.getDataDir().getUsableSpace();
            // The doubled database size is compared against space in the app data directory.
            if (size > availableSize) {
                if(AppLog.debugEnabled) {
                    AppLog.debug(TAG, "checkStorageFull() result=true storage=" + availableSize + ",db=" + size);
                }
                return true;
            }
            // 動画と同一領域に保存できるかをチェックします。
            long size2 = ((long) ((Math.ceil(lengthTimeMillis / 1000.0)) * (2L * 1000L * 1000L))) + (50L * 1024L * 1024L);
            File file = new File(path);
            long availableSize2 = file.getUsableSpace();
            if (size2 > availableSize2) {
                if(AppLog.debugEnabled) {
                    AppLog.debug(TAG, "checkStorageFull() result=true storage=" + availableSize2 + ",movie=" + size2);
                }
                return true;
            }
            if(AppLog.debugEnabled) {
                AppLog.debug(TAG, "checkStorageFull() result=false");
            }
            return false;
        } catch(Exception e) {
            if(AppLog.debugEnabled) {
                AppLog.debug(TAG, "checkStorageFull() failed");
            }
            // Failures report enough space, so an error never blocks the caller.
            return false;
        }
    }
    /**
     * Records the bitmap so later updates and updateFocusIcon use it, then shows it.
     */
    public void setThumbnail(Context context, ImageView thumbnailView, Bitmap bitmap) {
        this.thumbnailBitmap = bitmap;
        showThumbnail(context, thumbnailView, bitmap);
    }
    /**
     * Does nothing unless context, view and bitmap are all non-null.
     */
    private void showThumbnail(Context context, ImageView thumbnailView, Bitmap bitmap) {
        if (null != context && null != thumbnailView && null != bitmap) {
            // Skips the update when the pixels equal the stored copy, avoiding redundant
            // setImageBitmap calls.
            if (bitmap.sameAs(lastThumbnail)) {
                return;
            }
            // Layout parameters depend on the first bitmap's orientation, so they are applied only
            // once per analysed movie.
            if (!thumbnailShown) {
                adjustParams(context.getResources(), bitmap, thumbnailView);
                thumbnailShown = true;
            }
            // Mode 1 shows the live frame and keeps its pixels in lastThumbnail, which other modes
            // show.
            if (playMode == 1 && null != lastThumbnail) {
                new Canvas(lastThumbnail).drawBitmap(bitmap, 0, 0, null);
            }
            // Mode 1 shows the live frame; other modes keep showing the frozen copy.
            thumbnailView.setImageBitmap(playMode == 1 ? thumbnailBitmap : lastThumbnail);
        }
    }
    /**
     * Feed loop run on feedThread: copy a frame, analyse it, post results, then repost itself. Its
     * monitor is also the lock used by every public control in this class.
     */
    private final Runnable feedRunnable = new Runnable() {
        // Returns false and ends the loop when the manager or bitmap is missing or the analysis is
        // not playing; startAIManager must post the runnable again to resume.
        private boolean canFeed() {
            if((null == aiManager) || (null == feedBitmap)) {
                return false;
            }
            if(getAiState() != AI_STATE_PLAYING) {
                return false;
            }
            if(false == zoomPlaying) {
                // While zoom playback is paused the loop polls every 10 ms ((1 × 1000) / 100)
                // instead of stopping.
                if(false == feedHandler.hasCallbacks(this)) {
                    feedHandler.postDelayed(this, ((1 * 1000) / 100));
                }
                return false;
            }
            return true;
        }
        @Override
        public void run() {
            int result = 1; // PixelCopy.ERROR_UNKNOWN
            // Only the checks run under the lock; the copy below may block up to 250 ms and runs
            // without it, so controls are not held up.
            synchronized(this) {
                if (false == canFeed()) {
                    return;
                }
            }
            // The view may already be gone, ending the loop.
            MovieView movieview = movieViewRef.get();
            if(null == movieview) { return; }
            long currentTimestampUs = movieview.getMediaPlayerTimestamp();
            if(currentTimestampUs >= 0) {
                // A result of 0 means the copy succeeded; any other value skips analysis for this
                // pass but still reaches the repost below.
                result = pixelCopier.copyToBitmap(movieview, feedBitmap);
                if(result == 0) {
                    thumbnailBitmap = feedBitmap;
                    // サムネイルの更新は2フレームに1回
                    if (0 == (frameCount % 2)) {
                        // Posting only when none is pending keeps the main queue from filling with
                        // thumbnail updates.
                        if(false == mainHandler.hasCallbacks(thumbnailRunnable)) {
                            mainHandler.post(thumbnailRunnable);
                        }
                    }
                    // Sleeps before analysis so frames reach the manager no faster than about one
                    // every 16 ms.
                    throttleFrame();
                }
            }
            synchronized(this) {
                // The state is checked again because a stop, pause or seek may have happened
                // during the unlocked copy, and stopAIManager clears feedBitmap.
                if(false == canFeed()) {
                    return;
                }
                if(result == 0) {
                    lastFrameTimeMillis = System.currentTimeMillis();
                    PlayInfo info = null;
                    // シーク直後の0.5秒間はフレームを解析に渡さない
                    if((System.nanoTime() - lastFeedNanos) >= (500 * 1000 * 1000)) {
                        // The manager may return null, for example when the frame came within 500
                        // ms of a seek.
                        info = aiManager.feedBitmap(feedBitmap, currentTimestampUs);
                    }
                    // Wraps to 0 instead of overflowing, which keeps the parity test above valid.
                    if(frameCount < Integer.MAX_VALUE) {
                        frameCount++;
                    } else {
                        frameCount = 0;
                    }
                    if(info != null) {
                        currentInfo = info;
                        // Mode 2 leaves the view unzoomed, so only other modes post a zoom update.
                        if (playMode != 2) {
                            if (false == mainHandler.hasCallbacks(drawRunnable)) {
                                mainHandler.post(drawRunnable); // メインスレッドで描画する
                            }
                        }
                        if (recorder != null) {
                            if (playMode != 2) {
                                // Records the segment from lastFrameIndex up to the current
                                // timestamp with the analysed zoom, or centre-only in mode 2.
                                recorder.submitPlayInfo(info, (int) currentTimestampUs, lastFrameIndex);
                            } else { // center playing
                                recorder.submitCenter((int) currentTimestampUs, lastFrameIndex);
                            }
                            // The next segment starts one past this frame, so consecutive segments
                            // do not overlap.
                            lastFrameIndex = (int) currentTimestampUs + 1;
                        }
                    }
                }
                // Reposting without delay keeps the loop running as fast as copies and throttling
                // allow; the hasCallbacks check prevents duplicate copies of the loop.
                if(false == feedHandler.hasCallbacks(this)) {
                    feedHandler.post(this);
                }
            }
        }
    };
    /**
     * Main-thread step that shows the latest fed frame; any missing reference makes it a no-op.
     */
    Runnable thumbnailRunnable = () -> {
        Context context = null;
        ImageView thumbnailView = null;
        if (null != contextRef) {
            context = contextRef.get();
        }
        if (null != thumbnailViewRef) {
            thumbnailView = thumbnailViewRef.get();
        }
        Bitmap bitmap = thumbnailBitmap;
        if ((null != context) && (null != thumbnailView) && (null != bitmap)) {
            showThumbnail(context, thumbnailView, bitmap);
        }
    };
    /**
     * Sleeps for what is left of 16 ms since the last frame: last at 1000 ms and now 1010 ms
     * sleeps 6 ms. A negative or larger-than-16 value, for example from a clock jump, skips the
     * sleep.
     */
    private void throttleFrame() {
        long millis = (lastFrameTimeMillis + 16) - System.currentTimeMillis();

        if((millis <= 0L) || (millis > 16L)) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {
        }
    }
    /**
     * Applies the latest analysis to the view; it reads currentInfo once, so a concurrent update
     * cannot mix two results.
     */
    Runnable drawRunnable = new Runnable() {
        // メインスレッドで実行される
        @Override
        public void run() {
            PlayInfo info = currentInfo;
            if((null == info) || (2 == playMode) || (false == zoomPlaying)) {
                return;
            }
            MovieView mv = movieViewRef.get();
            if(null == mv) {
                return;
            }
            // Scale and centre are in feed-frame coordinates, hence the frame size rather than the
            // view's own size.
            mv.zoomTo(viewWidth, viewHeight, info.scale, info.centerX, info.centerY);
        }
    };
    private static final String TAG = "ZoomController";
    /**
     * Returns the id of the detected object whose touch area contains the point, preferring the
     * one whose centre is nearest, or -1 when none matches.
     */
    private int findTouchedObjectId(int width, int height, float x, float y) {
        ObjectList list = null;
        PlayInfo info = currentInfo;
        if (null != info) {
            list = info.objectList;
        }
        if(null == list || 0 == list.getList().size()) {
            if(AppLog.debugEnabled) {
                AppLog.debug(TAG, "checkDetectedObject 0 objects");
            }
            return -1;
        }
        double closestDistance = Double.MAX_VALUE;
        int id = -1;
        if(width != 0) {
            // タッチ座標をフレームの座標系に変換する
            float widthRatio = (float)viewWidth / (float)width;
            // Both axes use the width ratio: with frame width 960 and view width 1920 the ratio is
            // 0.5, so a touch at (800, 400) is tested at (400, 200).
            x = x * widthRatio;
            y = y * widthRatio;
        }
        for(ObjectInfoEx eachinfo : list.getList()) {
            Rect rect = eachinfo.getTouchArea();
            if((null == rect) || (false == rect.contains((int)x, (int)y))) {
                continue;
            }
            // A strict less-than keeps the first candidate on equal distances.
            double distance = distanceToRect(x, y, rect);
            if(distance < closestDistance) {
                closestDistance = distance;
                id = eachinfo.getId();
            }
        }
        if (AppLog.debugEnabled) {
            AppLog.debug(TAG, "checkDetectedObject check count=" + list.getList().size() + ",result=" + id);
        }
        return id;
    }
    /**
     * Euclidean distance from the point to the rectangle's centre, not to its nearest edge.
     */
    private double distanceToRect(float x, float y, Rect rect) {
        float diffx = x - (float)rect.centerX();
        float diffy = y - (float)rect.centerY();
        return Math.sqrt((diffx * diffx) + (diffy * diffy));
    }
    /**
     * Asks the manager to follow the given object id; false when no manager exists or it refuses.
     */
    private boolean selectObject(int index) {
        synchronized(feedRunnable) {
            if(null != aiManager) {
                boolean result = aiManager.changeId(index);
                if(AppLog.debugEnabled) {
                    AppLog.debug(TAG, "AIManager.changeId(" + index + ") result=" + result);
                }
                return result;
            }
            return false;
        }
    }
    private final static int AI_STATE_NONE    = 1;        // 準備前.
    private final static int AI_STATE_PLAYING = 2;        // 解析中.
    private final static int AI_STATE_ERROR   = 3;        // エラー.
    /**
     * Maps the singleton manager's state string to the three constants; any other string,
     * including null, counts as an error.
     */
    private int getAiState() {
        int ret = AI_STATE_ERROR;
        // Queries the singleton directly, so the state is known even while the aiManager field is
        // null.
        PlayerAIManager aiManager = PlayerAIManager.getInstance();
        String state = aiManager.getState();
        if("IdleState".equals(state)) {
            ret = AI_STATE_NONE;
        } else if("PlayState".equals(state)) {
            ret = AI_STATE_PLAYING;
        } else {
            ret = AI_STATE_ERROR;
        }
        return ret;
    }
    /**
     * Returns the offset that puts centerPoint in the middle of the drawing area: size 1000 and
     * centre 700 give -(700 - 500) = -200.
     */
    public int getZoomAreaMargin(int drawingAreaSize, float centerPoint) {
        AppLog.info(TAG, "getZoomAreaMargin: args { drawingAreaSize=%d, centerPoint=%f }", drawingAreaSize, centerPoint);
        int ret = (int)((centerPoint - drawingAreaSize / 2.0f) * -1.0f);
        AppLog.debug(TAG, "getZoomAreaMargin: ret=%d", ret);
        return ret;
    }
    /**
     * Turns the asynchronous PixelCopy API into a blocking call by waiting on this object until
     * the callback reports.
     */
    public static class SyncPixelCopy implements PixelCopy.OnPixelCopyFinishedListener {
        private int copyResult = PixelCopy.ERROR_UNKNOWN;
        /**
         * Requests issued whose callback has not arrived yet. Only the callback of the latest
         * request stores its result.
         */
        private int pendingCount = 0;
        /**
         * One looper thread shared by all instances receives every callback, so a caller blocked
         * in wait does not stall its own callback.
         */
        private static Handler syncHandler;
        static {
            HandlerThread thread = new HandlerThread("SyncPixelCopy");
            thread.start();
            syncHandler = new StaticHandler(thread.getLooper());
        }

        // 値取得は別スレッドで実行される onPixelCopyFinished
        private int awaitResult() {
            // Must be called holding this object's monitor. It waits at most 250 ms in total,
            // recomputing the remaining time after each wake-up, and an early or spurious wake-up
            // just loops.
            try {
                long deadline = System.nanoTime() + (250L * 1000L * 1000L);
                while(pendingCount > 0) {
                    // Truncated to whole milliseconds; under 1 ms left counts as a timeout,
                    // because wait(0) would wait without limit.
                    long remainingMs = (deadline - System.nanoTime()) / (1000L * 1000L);
                    if(remainingMs <= 0L) {
                        return PixelCopy.ERROR_TIMEOUT; // 2
                    }
                    this.wait(remainingMs);
                }
            } catch(InterruptedException e) {
                return PixelCopy.ERROR_TIMEOUT; // 2
            }
            return copyResult;
        }
        /**
         * Returns 4 or 5 without requesting a copy when the source or target is null; otherwise it
         * returns the PixelCopy result or a timeout.
         */
        public int copyToBitmap(SurfaceView source, Bitmap feedBitmap) {
            if(null == source) {
                return 4;
            }
            if(null == feedBitmap) {
                return 5;
            }
            synchronized(this) {
                try {
                    // Incremented before the request, because the callback may otherwise decrement
                    // first.
                    pendingCount++;
                    PixelCopy.request(source, feedBitmap, this, syncHandler);
                } catch(Exception e) {
                    pendingCount--;
                    e.printStackTrace();
                    return PixelCopy.ERROR_UNKNOWN; // 1
                }
                // The monitor is still held, and wait inside releases it so onPixelCopyFinished
                // can run.
                return awaitResult();
            }
        }
        @Override
        public void onPixelCopyFinished(int result) {
            synchronized(this) {
                // A timed-out request leaves the count at 1; the next request raises it to 2, the
                // stale callback lowers it to 1 without storing, and only the newest callback
                // stores its result and wakes the waiter.
                pendingCount--;
                if(pendingCount <= 0) {
                    pendingCount = 0;
                    copyResult = result;
                    this.notify();
                }
            }
        }
    }
    /**
     * Replaces references and handlers for a new Activity and initialises the manager. Returns
     * true only when the manager ends in its idle state, which is what startAIManager needs to
     * proceed.
     */
    public boolean initAIManager(Context context, MovieView movieView, ImageView thumbnailView) {
        int state = getAiState();
        if(state != AI_STATE_ERROR) {
            // releaseAIManager quits and clears feedThread, so the check below creates a new one.
            releaseAIManager();
        }
        if(AppLog.debugEnabled) {
            AppLog.debug(TAG, "initAIManager()");
        }
        // キャプチャスレッド
        contextRef = new WeakReference<Context>(context);
        movieViewRef = new WeakReference<MovieView>(movieView);
        thumbnailViewRef = new WeakReference<ImageView>(thumbnailView);

        // A thread left from before is reused; releaseAIManager above clears it, so normally a
        // fresh one starts here.
        if(null == feedThread) {
            feedThread = new HandlerThread("FEED_IMAGE");
            feedThread.start();
            feedHandler = new StaticHandler(feedThread.getLooper());
        }
        mainHandler = new StaticHandler(Looper.getMainLooper());
        synchronized(feedRunnable) {
            aiManager = PlayerAIManager.getInstance();
            // The context must be an Activity, because its Application is taken through a cast.
            aiManager.initialize(((Activity)context).getApplication(), context.getApplicationContext());
            state = getAiState();
            // Zoom playback stays off after initialisation until enableZoomPlay or
            // setAIManagerEnabled turns it on.
            if(state == AI_STATE_NONE) {
                zoomPlaying = false;
            } else {
                return false;
            }
        }
        return true;
    }
    public boolean isNormalMode() {
        return 1 == playMode;
    }
    public boolean isZoomPlaying() {
        return zoomPlaying;
    }
    /**
     * Reinitialises only when the resumed context differs from the stored one, then repeats the
     * storage check on every resume; any exception is logged and swallowed.
     */
    public void onActivityResume(Context context, View view, MovieView movieView, String currentMoviePath) {
        try {
            Context oldContext = contextRef.get();
            // After a reinit the focus icon and thumbnail are refreshed for the restored play
            // mode.
            if(oldContext != context) {
                initAIManager(context, movieView, view.findViewById(R.id.ThumbnailView));
                updateFocusIcon(view);
            }
            // Uses the current movie path, so storageFull reflects that movie's duration before a
            // recorder is created.
            checkAppStorageFull(context, currentMoviePath);
        } catch(Exception e) {
            if(AppLog.debugEnabled) {
                AppLog.debug(TAG, "onActivityResume() failed");
            }
        }
    }
    /**
     * Touches are handled only in mode 2 while analysis is playing; selecting an object switches
     * to mode 1 so the zoom follows it.
     */
    public boolean onTouch(int width, int height, float x, float y) {
        if (playMode != 2) {
            return false;
        }
        synchronized (feedRunnable) {
            int state = getAiState();
            if (state != AI_STATE_PLAYING) {
                return false;
            }
            int index = findTouchedObjectId(width, height, x, y);
            // A negative id means nothing was hit, and the touch is reported as unhandled.
            if (index >= 0) {
                if (selectObject(index)) {
                    toggleZoomPlay();
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Closes the open segment at the seek point and stops zoom playback; it does nothing if
     * playback was already paused.
     */
    public void onSeekStop(int timestampMs) {
        synchronized(feedRunnable) {
            if(false == zoomPlaying) { return; }
            zoomPlaying = false;
            PlayInfo info = currentInfo;
            if((null == info) || (null == recorder)) { return; }
            int frame = lastFrameIndex;
            // With lastFrameIndex 4001 and a stop at 6000 the last analysis is recorded for
            // 4001–6000; a stop before the segment start records nothing.
            if(frame > 0) {
                if(true == (timestampMs >= frame)) {
                    if(2 != playMode) {
                        recorder.submitPlayInfo(info, timestampMs, frame);
                    } else {
                        recorder.submitCenter(timestampMs, frame);
                    }
                }
            }
            // No segment stays open until the next analysed frame sets one.
            lastFrameIndex = -1;
        }
    }
    public void pauseZoomPlay() {
        synchronized(feedRunnable) {
            zoomPlaying = false;
        }
    }
    /**
     * The stored path is what startAIManager analyses, and a failed start leaves it set.
     */
    public boolean setMoviePath(String path) {
        synchronized(feedRunnable) {
            moviePath = path;
            lastFrameIndex = -1;
            return startAIManager();
        }
    }
    /**
     * Stops analysis and resets the zoom; with no path, later startAIManager calls return false.
     */
    public void clearMovie() {
        synchronized(feedRunnable) {
            moviePath = null;
            stopAIManager(true);
            zoomPlaying = false;
        }
    }
    /**
     * A seek to 0 opens the next segment at the start, while any other position leaves it closed
     * until a frame sets it.
     */
    public void onSeek(int position) {
        synchronized(feedRunnable) {
            lastFrameIndex = (position == 0) ? 0 : -1;
            lastFeedNanos = System.nanoTime(); // シーク直後のフレームは解析に渡さない
        }
    }
    public void enableZoomPlay() {
        synchronized(feedRunnable) {
            zoomPlaying = true;
        }
    }
    /**
     * AIズーム再生を有効/無効にする
     * @return 変更前にAIズーム再生中だったか
     */
    public boolean setAIManagerEnabled(boolean enabled) {
        // Lets callers pause zoom playback for an operation and restore the returned previous
        // value afterwards.
        synchronized(feedRunnable) {
            boolean wasPlaying = zoomPlaying;
            zoomPlaying = enabled;
            return wasPlaying;
        }
    }
    /**
     * Stops analysis, releases the manager unless it reports an error, drops the thumbnails and
     * ends the feed thread.
     */
    public void releaseAIManager() {
        if(AppLog.debugEnabled) {
            AppLog.debug(TAG, "releaseAIManager()");
        }
        synchronized(feedRunnable) {
            stopAIManager(false);
            // In the error state the manager is not released and the field keeps its reference.
            if(getAiState() != AI_STATE_ERROR) {
                if(null != aiManager) {
                    aiManager.release();
                    aiManager = null;
                }
            }
            lastThumbnail = null;
            thumbnailBitmap = null;
        }
        // The thread is quit after the lock is released; quitSafely lets messages already due run
        // before the looper stops.
        if(null != feedThread) {
            feedThread.quitSafely();
            feedThread = null;
        }
    }
    /**
     * Only acts while analysis is playing, rebuilding the recorder and reposting the feed loop
     * with the same path.
     */
    public void restartAIManager() {
        if(getAiState() != AI_STATE_PLAYING) {
            return;
        }
        synchronized(feedRunnable) {
            stopAIManager(true);
            startAIManager();
        }
    }
    /**
     * Without a saved bundle the mode returns to 1; the view is not updated here, updateFocusIcon
     * does that.
     */
    public void restoreState(Bundle bundle) {
        if(null != bundle) {
            playMode = bundle.getInt("SH_ZOOM_PLAYER_BUNDLE_ZOOM_PLAYMODE", 1);
        } else {
            playMode = 1;
        }
    }
    /**
     * Stores only the play mode; analysis state is rebuilt from the movie on restart.
     */
    public void saveState(Bundle bundle) {
        bundle.putInt("SH_ZOOM_PLAYER_BUNDLE_ZOOM_PLAYMODE", playMode);
    }
    /**
     * Begins analysis of moviePath. It needs a non-error manager state, a path and a live context.
     * It sizes the feed bitmaps, creates the recorder and posts the feed loop, returning true only
     * when the manager reports it is playing.
     */
    public boolean startAIManager() {
        int state = getAiState();
        if(state == AI_STATE_ERROR) {
            return false;
        }
        if(null == moviePath) {
            return false;
        }
        // A running analysis is stopped first, which also releases its recorder.
        if(state == AI_STATE_PLAYING) {
            stopAIManager(true);
        }
        if(AppLog.debugEnabled) {
            AppLog.debug(TAG, "startAIManager");
        }
        Bundle option = new Bundle();
        int rotation = 0;
        int movieWidth = 0;
        int movieHeight = 0;
        Context context = contextRef.get();
        if(null == context) { return false; }
        long lengthTimeMillis = 0L;
        String mimetype = "";
        // On an IOException the values stay 0, and calcPreviewSize(0, 0, 0) keeps the default
        // 960x540 because 0 × 9 equals 0 × 16.
        try(MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(context, Uri.parse(moviePath));
            rotation = (int)Float.parseFloat(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            movieWidth = (int)Float.parseFloat(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            movieHeight = (int)Float.parseFloat(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            lengthTimeMillis = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mimetype = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch(IOException e) {
            e.printStackTrace();
        }
        // One size is shared by the fed frames, the frozen thumbnail and the recorder, so all of
        // them use the same coordinates.
        Size FEED_PREVIEW_SIZE = calcPreviewSize(rotation, movieWidth, movieHeight);

        feedBitmap = Bitmap.createBitmap(FEED_PREVIEW_SIZE.getWidth(), FEED_PREVIEW_SIZE.getHeight(), Bitmap.Config.ARGB_8888);
        lastThumbnail = Bitmap.createBitmap(FEED_PREVIEW_SIZE.getWidth(), FEED_PREVIEW_SIZE.getHeight(), Bitmap.Config.ARGB_8888);
        // These sizes drive MovieView.zoomTo and the touch mapping, so they must match the frames
        // fed to the manager.
        viewWidth = feedBitmap.getWidth();
        viewHeight = feedBitmap.getHeight();
        thumbnailShown = false;
        // The 16 ms feed interval matches throttleFrame's spacing.
        option.putInt("feedInterval", 16);
        option.putInt("rotation", rotation);
        option.putInt("movieWidth", movieWidth);
        option.putInt("movieHeight", movieHeight);

        synchronized(feedRunnable) {
            // Waits for any running storage check, which holds this lock, so the recorder gets the
            // current storageFull value.
            recorder = new ZoomSaveInfo(viewWidth, viewHeight, moviePath, rotation, lengthTimeMillis, mimetype, storageFull);
            recorder.prepare(context);
            if(null != aiManager) {
                if(AppLog.debugEnabled) {
                    AppLog.debug(TAG, "AIManager.start() rotation=" + rotation + ",w=" + movieWidth + ",h=" + movieHeight);
                }
                // Only a result of 1 counts as started; on failure the new recorder stays until
                // the next stopAIManager.
                int result = aiManager.start(5, option);
                if(1 != result) { // 1: 成功
                    AppLog.error(TAG, "AIManager.start() failed result=" + result + ",state=" + aiManager.getState());
                    return false;
                }
                // The loop is posted only if it is not already queued, so there is never more than
                // one loop.
                if(false == feedHandler.hasCallbacks(feedRunnable)) {
                    feedHandler.post(feedRunnable);
                }
            } else {
                return false;
            }
        }
        // The final state decides the result even when start() returned success.
        state = getAiState();
        if(state != AI_STATE_PLAYING) {
            return false;
        }
        return true;
    }
    /**
     * Returns true only if the manager was playing and stop() was called. The feed callbacks,
     * bitmap, analysis result and recorder are cleared whatever the state.
     */
    public boolean stopAIManager(boolean resetScale) {
        if (AppLog.debugEnabled) {
            AppLog.debug(TAG, "stopAIManager");
        }
        boolean ret = false;
        synchronized (feedRunnable) {
            // The zoom is reset only when the flag is set and mode 2 is off, because mode 2
            // already leaves the view unzoomed.
            if (getAiState() == AI_STATE_PLAYING) {
                if (null != aiManager) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug(TAG, "AIManager.stop()");
                    }
                    aiManager.stop();
                    ret = true;
                }
                if (resetScale) {
                    if (2 != playMode) {
                        MovieView mv = movieViewRef.get();
                        if (null != mv) {
                            mv.resetZoom();
                        }
                    }
                }
            }
            // Removes only queued runs; a run already executing ends at its next canFeed check
            // once feedBitmap is null.
            if (null != feedHandler) {
                feedHandler.removeCallbacks(feedRunnable);
            }
            // Clearing feedBitmap makes canFeed fail, which ends the feed loop.
            feedBitmap = null;
            currentInfo = null;
            if (null != recorder) {
                recorder.release();
                recorder = null;
            }
        }
        return ret;
    }
    /**
     * Switches between modes 1 and 2; entering mode 2 resets the zoom, while leaving it waits for
     * the next analysis result to zoom again.
     */
    public void toggleZoomPlay() {
        if(AppLog.debugEnabled) {
            AppLog.debug(TAG, "toggleZoomPlayOnOff");
        }
        synchronized(feedRunnable) {
            if(2 != playMode) {
                playMode = 2;
                MovieView mv = movieViewRef.get();
                if(null != mv) {
                    mv.resetZoom();
                }
            } else {
                playMode = 1;
            }
        }
    }
    /**
     * フォーカスアイコンの表示/非表示を切り替える
     */
    public void updateFocusIcon(View rootView) {
        // The focus icon is shown only in mode 2.
        if(null == rootView) { return; }
        ImageView iconView = (ImageView)rootView.findViewById(R.id.FocusIcon);
        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        iconView.setVisibility((playMode != 2) ? View.INVISIBLE : View.VISIBLE);
        if (null != thumbnailBitmap) {
            ImageView thumbnailView = (ImageView)rootView.findViewById(R.id.ThumbnailView);
            thumbnailView.setImageBitmap((playMode == 2) ? lastThumbnail : thumbnailBitmap);
        }
    }
    /**
     * Returns null until startAIManager has sized the feed frames.
     */
    public Size getFrameSize() {
        if ((0 != viewWidth) && (0 != viewHeight)) {
            return new Size(viewWidth, viewHeight);
        }
        return null;
    }
}
