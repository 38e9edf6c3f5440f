/*
 * Answers a broadcast that asks for the clustering database file. It looks for cluster.state.bin
 * inside the dbcopy folder of the app's files directory. If the file is present, it turns it into
 * a FileProvider content URI and grants read access on it to two fixed packages. Either way it
 * replies through the PendingIntent in the "clusterDB" extra, putting the URI, or null when the
 * file is missing, under "output".
 */
package jp.co.welrirel.android.cameraaimanager.clustering;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * DBファイル送信依頼Broadcast受信Receiver
 */
public class DBRequestReceiver extends BroadcastReceiver {

    public static final String TAG = DBRequestReceiver.class.getSimpleName();
    /**
     * This must match a FileProvider declared for this app whose paths cover dbfile, or
     * getUriForFile throws IllegalArgumentException.
     */
    private static final String FILEPROVIDER_AUTHORITY = "jp.co.welrirel.android.camera.fileprovider";

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.i(TAG, "onReceive():" + intent);

        File dbfolder = new File(context.getFilesDir(), "dbcopy"); // DB コピー済みフォルダ
        File dbfile = new File(dbfolder, "cluster.state.bin"); // DBファイル

        Uri uri = null;
        if ((dbfolder.exists() == true) && (dbfile.exists() == true)) {
            // ClusterDBあり → DBファイルのUriを取得する
            uri = FileProvider.getUriForFile(context, FILEPROVIDER_AUTHORITY, dbfile);
            context.grantUriPermission("jp.co.welrirel.android.shmediaplayer", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission("jp.co.welrirel.android.cameraai", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // ClusterDBなし → 連携アプリにファイルなしを通知する
            AILog.d(TAG, "ClusterDB not Found");
        }

        // The reply carries the read-grant flag so that the target of the PendingIntent can open
        // the URI.
        Intent sendIntent = new Intent();
        sendIntent.putExtra("output", uri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pi = (PendingIntent) intent.getExtras().get("clusterDB");
        // Send failures, such as a cancelled PendingIntent, are logged and dropped; 1 is passed as
        // the result code.
        try {
            // ClusterDBのあり/なし情報を通知する
            pi.send(context, 1, sendIntent);

        } catch (Exception e) {
            AILog.w(TAG, "send()", e);
        }
    }
}
