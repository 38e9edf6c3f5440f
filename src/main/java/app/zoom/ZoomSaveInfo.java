/*
 * Records zoom state, meaning a magnification and a centre for each presentation time, into the
 * zoominfo.db database on a single background thread, and later reads it back or hands a copy to
 * another package. Each submit waits for the previous write to finish and then reuses one task
 * object, so at most one write is in flight. prepare must run before submits have any effect.
 * release drains the pending write, purges invalidated records, closes the writer and stops the
 * executor. createCaptureIntent closes the writer, copies the file into app storage, shares it
 * through a FileProvider URI and reopens the writer. When disabled, every instance method returns
 * early.
 */
package app.zoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

import app.movie.info.AppLog;

/**
 * ズーム情報をDBに保存・読み出しするためのヘルパー
 * 裏処理で非同期に保存する
 */
public class ZoomSaveInfo {

    /**
     * A single Runnable whose fields are overwritten before each submission; update and run both
     * lock the task, so a write never sees a half-updated record.
     */
    private static class ZoomInsertTask implements Runnable {
        /**
         * The same record object is passed to writeRecord on every run.
         */
        private ZoomInfoRecorder.ZoomInfoRecord point = new ZoomInfoRecorder.ZoomInfoRecord();

        ZoomInfoRecorder db;
        int startTime;

        public synchronized void update(
                ZoomInfoRecorder recorder,
                float magnification,
                float centerX,
                float centerY,
                int time,
                int startTime) {
            point.presentationTime = time;
            point.magnification = magnification;
            point.center.x = centerX;
            point.center.y = centerY;
            db = recorder;
            this.startTime = startTime;
        }

        @Override
        public synchronized void run() {
            // db stays null until update has been called at least once.
            if (db == null) {
                return;
            }

            try {
                // 開始時間以降の既存レコードを無効化してから書き込む
                if (startTime >= 0 && point.presentationTime >= startTime) {
                    // This runs only for a non-negative startTime that is not after the record
                    // time; for example, startTime 5000 with time 7000 invalidates the 5000 to
                    // 7000 range, while startTime -1 writes without invalidating.
                    db.invalidateRange(startTime, point.presentationTime);
                }
                db.writeRecord(point);

            } catch (Exception e) {
                // A failed write is dropped and the next submit proceeds normally.
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "insert failed");
                }
            }
        }
    }

    /**
     * The analysis width and height are sent with the capture intent and used by submitCenter to
     * compute the centre.
     */
    private int width;
    private int height;
    private String movieUri;
    private int rotation;
    private long durationMs;
    private String mimeType;

    /**
     * This is the writer connection: it is opened by prepare, closed for the copy in
     * createCaptureIntent, and released by release.
     */
    private ZoomInfoRecorder zoomDb;
    /**
     * Holds the future of the last submitted insert, and awaitPending clears it.
     */
    private Future<?> pending;
    private ExecutorService executor;

    // 同期処理を入れたタスクを再利用する
    private ZoomInsertTask insertTask = new ZoomInsertTask();

    private boolean disabled;

    public ZoomSaveInfo(int width, int height, String movieUri, int rotation, long totalTime, String mimeType,
            boolean disabled) {
        this.width = width;
        this.height = height;
        this.movieUri = movieUri;
        this.rotation = rotation;
        // The total time is kept in milliseconds and converted to microseconds for the intent.
        this.durationMs = totalTime;
        this.mimeType = mimeType;
        this.disabled = disabled;
    }

    /**
     * Opens its own writer and wipes all records only when the stored URI differs from uri, then
     * stores the new one; reopening the same media therefore keeps its zoom history.
     */
    public static void clearDb(Context context, String uri) {
        ZoomInfoRecorder db = new ZoomInfoRecorder();
        try {
            db.prepare(context.getApplicationContext(), ZoomInfoRecorder.RecorderState.WRITE,
                "zoominfo.db");
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                AppLog.debug("ZoomSaveInfo", "clearDB failed");
            }
            return;
        }
        try {
            String mediaUri = uri;
            if (mediaUri == null) {
                return;
            }
            String invalidUri = db.getInvalidatedUri();
            if (!mediaUri.equals(invalidUri)) {
                db.clearRecords();
                db.setUri(uri);
            }
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                AppLog.debug("ZoomSaveInfo", "clearDB failed");
            }
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    public static long getDbSize(Context context) {
        String path = ZoomInfoRecorder.getDatabasesPath(context) + "/zoominfo.db";
        File dbFile = new File(path);
        // File.length gives 0 when the database file does not exist yet.
        return dbFile.length();
    }

    /**
     * 直前のジョブを待機する
     */
    private void awaitPending() {
        if (pending == null || pending.isDone()) {
            pending = null;
            return;
        }

        try {
            // Blocks the caller until the previous insert has finished; pending is then cleared so
            // the next call does not wait on it again.
            pending.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
        }
        pending = null;
    }

    private synchronized void submitInsert(float magnification, float centerX, float centerY, int filteringMs, int startTime) {
        if (disabled) {
            return;
        }

        // Before prepare, after release, or after a failed reopen, submissions are silently
        // dropped.
        if (executor == null || zoomDb == null) {
            return;
        }
        // Waiting first keeps each update paired with its own run; otherwise a queued run could
        // pick up the next call's values and one record would be lost.
        awaitPending();

        insertTask.update(zoomDb, magnification, centerX, centerY, filteringMs, startTime);
        pending = executor.submit(insertTask);
    }

    /**
     * ズーム情報を保存する
     *
     * @param playInfo : ズーム情報
     */
    public synchronized void submitPlayInfo(PlayInfo playInfo, int filteringMs, int startTime) {
        // scale becomes the magnification and filteringMs becomes the presentation time of the
        // record.
        submitInsert(playInfo.scale, playInfo.centerX, playInfo.centerY, filteringMs, startTime);
    }

    /**
     * 中心のズーム情報を保存する
     */
    public synchronized void submitCenter(int filteringMs, int startTime) {
        float mag = 1.0f;
        // Integer division happens before the float conversion, so a width of 1921 gives a centre
        // x of 960.
        submitInsert(mag, width / 2, height / 2, filteringMs, startTime);
    }

    /**
     * ズームインのキャプチャ画面準備のためのIntentを準備する
     *
     * @param context コンテキスト
     * @return ズームインキャプチャアプリ向けのIntent
     */
    public synchronized Intent createCaptureIntent(Context context) {
        if (disabled) {
            return null;
        }
        Intent shareIntent = null;

        // 裏処理が終わったものか確認する
        awaitPending();
        // db使わないようにする
        if (zoomDb != null) {
            try {
                // Invalidated records are purged before the file is copied.
                zoomDb.deleteInvalidated();
            } catch (Exception e) {
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "deleteAllInvalid failed");
                }
            }
            try {
                // The writer is closed before cloning; if closing fails, null is returned and the
                // writer is not reopened.
                zoomDb.close();
            } catch (Exception e) {
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "unprepare failed");
                }
                return null;
            }
        }

        Uri fileProviderUri = null;
        try {
            // The copy directory under the app files dir is created on first use, and failure to
            // create it returns null.
            File databases = new File(context.getFilesDir(), "dbcopy");
            if (!databases.exists()) {
                if (!databases.mkdir()) {
                    return null;
                }
            }

            File dbFile = new File(databases, "zoominfo.db");
            String srcDbPath = ZoomInfoRecorder.getDatabasesPath(context) + "/zoominfo.db";
            if (!ZoomInfoRecorder.cloneDbFromFilePath(srcDbPath, dbFile.getAbsolutePath(), context)) {
                return null;
            }
            // getUriForFile throws when the authority or path is not declared for the provider,
            // and the catch below then returns null.
            fileProviderUri = FileProvider.getUriForFile(context,
                    "jp.co.welrirel.android.shmediaplayer.fileprovider",
                    dbFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The writer is reopened whether or not the copy succeeded so recording can continue;
            // if reopening fails, zoomDb becomes null and submits are ignored until prepare
            // succeeds again.
            if (zoomDb != null) {
                try {
                    zoomDb.prepare(context.getApplicationContext(),ZoomInfoRecorder.RecorderState.WRITE,
                        "zoominfo.db");
                } catch (Exception e) {
                    if (AppLog.debugEnabled) {
                        AppLog.debug("ZoomSaveInfo", "prepare failed");
                    }
                    zoomDb = null;
                }
            }
        }

        try {
            Intent intent = new Intent("jp.co.welrirel.android.shframecapture.ZOOMINCAPTURE");
            // On API 34 and later, the movie URI is the intent data and the database URI travels
            // as a string extra with an explicit read grant to the target package; earlier
            // versions carry the database URI as data and the movie URI as an extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent.setDataAndType(Uri.parse(movieUri), mimeType);
                intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_FILE_PROVIDER_URI",
                    fileProviderUri.toString());
                context.grantUriPermission("jp.co.welrirel.android.shframecapture", fileProviderUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(fileProviderUri, mimeType);
                intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_MOVIE_URI", movieUri);
            }

            intent.setPackage("jp.co.welrirel.android.shframecapture");
            intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_START_USEC", 0l);
            // For example, a duration of 12000 ms becomes an end of 12,000,000 microseconds.
            intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_END_USEC", durationMs * 1000l);
            intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_ANALYSIS_WIDTH", width);
            intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_ANALYSIS_HEIGHT", height);
            intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_MOVIE_MIMETYPE", mimeType);
            intent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_ZOOMIN_ANALYSIS_ROTATION", rotation);

            // This grants read access to the URI set as the intent data.
            int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            intent.addFlags(flag);

            shareIntent = intent;
        } catch (Exception e) {
            // A failure while building the intent leaves shareIntent null.
            e.printStackTrace();
        }
        return shareIntent;
    }

    public synchronized void deleteInvalid() {
        if (disabled) {
            return;
        }
        // The pending write must complete first so that its invalidations are included in the
        // purge.
        awaitPending();
        if (zoomDb != null) {
            try {
                zoomDb.deleteInvalidated();
            } catch (Exception e) {
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "deleteAllInvalid failed");
                }
            }
        }
    }

    /**
     * 指定した開始位置以降のズーム情報のRectを取得する
     *
     * @param context     : Context
     * @param startTimeMs : 開始時間
     * @param results     : 出力先引数
     */
    public synchronized void loadZoomInRange(Context context, int startTimeMs, ArrayList<Rect> results) {
        if (disabled) {
            // A disabled instance yields an empty list instead of stale contents.
            results.clear();
            return;
        }
        awaitPending();
        try {
            // A separate read connection is opened for each call, and awaiting the pending insert
            // first makes the latest write visible to it.
            ZoomInfoRecorder db = new ZoomInfoRecorder();
            db.prepare(context.getApplicationContext(), ZoomInfoRecorder.RecorderState.READ,
                "zoominfo.db");
            try {
                db.collectRects(results, startTimeMs, 1000);
            } finally {
                db.close();
            }

            return;

        } catch (OutOfMemoryError e) {
            if (AppLog.debugEnabled) {
                AppLog.debug("ZoomSaveInfo", "getZoomInRangeTime failed");
            }
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                AppLog.debug("ZoomSaveInfo", "getZoomInRangeTime failed");
            }
        }
        // Any failure leaves results empty.
        results.clear();
    }

    public synchronized void prepare(Context context) {
        if (disabled) {
            return;
        }

        // Repeated calls reuse the existing writer and executor; a failed open returns before the
        // executor is created, so submits stay no-ops.
        if (zoomDb == null) {
            try {
                zoomDb = new ZoomInfoRecorder();
                zoomDb.prepare(context.getApplicationContext(), ZoomInfoRecorder.RecorderState.WRITE,
                    "zoominfo.db");
            } catch (Exception e) {
                zoomDb = null;
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "prepare failed");
                }
                return;
            }
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void release() {
        if (disabled) {
            return;
        }

        // The pending write is drained before the purge and close so that it is not cut off.
        awaitPending();
        if (zoomDb != null) {
            try {
                zoomDb.deleteInvalidated();
            } catch (Exception e) {
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "deleteAllInvalid failed");
                }
            }
            try {
                zoomDb.close();
            } catch (Exception e) {
                if (AppLog.debugEnabled) {
                    AppLog.debug("ZoomSaveInfo", "unprepare failed");
                }
            }
            zoomDb = null;
        }

        if (executor != null) {
            // shutdown accepts no further tasks, and the single pending insert was already awaited
            // above.
            executor.shutdown();
            executor = null;
        }
    }
}
