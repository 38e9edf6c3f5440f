/*
 * Per-frame analysis record collected while recording, holding object, composition, scene, motion
 * and shutter data. DigestTagManager stores these in a list, writes them as JSON to preferences
 * and turns them into a debug summary. Fields are public and start at defaults, with -1 or null
 * where there is no data.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import android.graphics.Rect;

import java.util.Locale;

public class DigestTag {
    /**
     * Values of shutterType. It starts at -1, which matches NO_DATA, until the trigger is known.
     */
    public static final int SHUTTER_BY_USER = 0;
    public static final int SHUTTER_BY_AI = 1;
    public static final int NO_DATA = -1;

    public static final int SCORE_MAX = 100;

    public String path = null;          // 撮影中データ保存先フォルダ
    public String fileName = null;      // 撮影中ファイル名
    public int contentType = 0;         // 画像コンテンツ種別

    public long time = 0;               // 撮影開始からの時間（msec）
    public int rotation = 0;            // コマ画像の回転値

    public Rect objectRect = null;      // 最大     object座標
    /**
     * -1 until an object type is chosen.
     */
    public int objectType = -1;         // 選定     object種別
    public float smileFaceRatio = 0;    // 最大顔領域に対する笑顔割合
    public float faceBodyRatio = 0;     // 顔領域に対する体の割合
    public int objectCount = 0;         // object数

    public float frameScore = 0;        // 構図スコア
    public Rect coolViewRect = null;    // 写す価値座標
    public int movingScore = 0;         // 移動スコア
    public Rect movingRect = null;      // 中心物体の移動推定座標
    /**
     * Stays null until a hash is set.
     */
    public int[] hash = null;           // pHashコード

    public int zoom = 0;                // ズーム状態

    public int shutterType = -1;        // 取得トリガー（0=ユーザシャッター, 1=AIシャッター）
    public String pictureFileName = null;   // 静止画名
    public Rect pictureRect = null;         // 静止画の座標
    public int titlePictureUsed = 0;        // 選定結果

    public float sceneScore = 0;        // シーン分類スコア
    public int sceneType = 0;           // シーン種別

    /**
     * Prints only a subset of the fields; path, fileName, the rectangles other than pictureRect,
     * hash and zoom are left out. Locale.US keeps the decimal point as '.', so 0.456 prints as
     * 0.46 on every device.
     */
    @Override
    public String toString() {
        String ret = "";
        ret += "[";
        ret += "time=" + time;
        ret += " obj={" + objectType + ", " + String.format(Locale.US, "%.2f", smileFaceRatio) + ", " + String.format(Locale.US, "%.2f", faceBodyRatio) + ", " + objectCount + "}";
        ret += " aes=" + String.format(Locale.US, "%.2f", frameScore);
        ret += " scn=" + sceneType;
        ret += " mov=" + movingScore;
        ret += " shutter=" + shutterType;
        ret += " path=" + pictureFileName;
        ret += " rect=" + pictureRect;
        ret += "]";
        return ret;
    }
}
