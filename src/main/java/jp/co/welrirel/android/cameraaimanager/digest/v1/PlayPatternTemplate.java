/*
 * Holds one play-pattern template: its number, theme, orientation, filter, effect, sound and title
 * settings, and two cut lists for the full and short versions. PlayPatternManager uses a new
 * instance as the target when reading each JSON asset. getNeedTotalTime sums each cut's needed
 * time for a version. getRatio divides each cut's time by that total to give each cut's share, in
 * list order.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * プレイパターンテンプレートデータクラス
 */
public class PlayPatternTemplate {

    /** ログ用タグ */
    private static final String TAG = PlayPatternTemplate.class.getSimpleName();
    /** すべて */
    public static final int THEME_ALL = -2;
    /** 進捗のみ */
    public static final int THEME_PROGRESS = -1;
    /** スタンダード */
    public static final int THEME_STANDARD = 0;
    /** リラックス */
    public static final int THEME_RELAX = 1;
    /** ファン */
    public static final int THEME_FUN = 2;
    /** 向き：すべて */
    public static final int ORIENTATION_ALL = 0;
    /** 向き：横 */
    public static final int ORIENTATION_HORIZONTAL = 1;
    /** 向き：縦 */
    public static final int ORIENTATION_VERTICAL = 2;
    /** 再生時間：フルバージョン */
    public static final int VERSION_FULL = 0;
    /** 再生時間：ショートバージョン */
    public static final int VERSION_SHORT = 1;

    /** テンプレート番号 */
    public int no;
    /** テーマ番号 */
    public int theme;
    /** 向き */
    public int orientation;
    /** メモ */
    public String memo;
    /** カット情報 */
    public ArrayList<CutInfo> cutInfoList;
    /** ショートバージョンのカット情報 */
    public ArrayList<CutInfo> shortCutInfoList;
    /** テンプレートで使用するフィルタ番号 */
    public int filter;
    /** テンプレートで使用するエフェクト番号 */
    public int effect;
    /** テンプレートで使用するサウンドパターン番号 */
    public int sound;
    /** テンプレートで使用するタイトル番号 */
    public int titleTemplate;
    /** テンプレートで使用する静止画タイトル番号 */
    public int titleTemplateNoPicture;
    /** テンプレートで使用することができるエンドタイトル番号 */
    public int endTitle;

    /**
     * テンプレートで使う時間を取得する
     * @param version バージョン
     * @return 時間
     */
    public long getNeedTotalTime(int version) {
        ArrayList<CutInfo> cutInfoList;
        // Any version other than VERSION_SHORT, including unknown values, uses the full
        // cutInfoList.
        switch (version) {
        case VERSION_FULL:
            cutInfoList = this.cutInfoList;
            break;

        case VERSION_SHORT:
            cutInfoList = this.shortCutInfoList;
            break;

        default:
            cutInfoList = this.cutInfoList;
            break;
        }
        long totalTime = 0;
        // The chosen list must be non-null. An empty list gives a total of 0.
        for (CutInfo cutInfo : cutInfoList) {
            totalTime += cutInfo.getNeedTime();
        }
        return totalTime;
    }

    /**
     * テンプレートで使う時間に対して各カットが占める割合を取得する
     * @param version バージョン
     * @return 割合
     */
    public float[] getRatio(int version) {
        AILog.d(TAG, "getRatio() start version=" + version);
        ArrayList<CutInfo> cutInfoList;
        // The total is computed with the same version, so it covers exactly the cuts divided
        // below.
        long totalTime = getNeedTotalTime(version);
        switch (version) {
        case VERSION_FULL:
            cutInfoList = this.cutInfoList;
            break;

        case VERSION_SHORT:
            cutInfoList = this.shortCutInfoList;
            break;

        default:
            cutInfoList = this.cutInfoList;
            break;
        }
        float[] ratio = new float[cutInfoList.size()];
        AILog.d(TAG, "version=" + version + " totalTime="
                + totalTime + " cutInfoList=" + cutInfoList.size());
        for (int i = 0; i < cutInfoList.size(); i++) {
            // The cast forces float division. For example, cuts of 2000 and 3000 give a total of
            // 5000, so the ratios are 0.4 and 0.6. A total of 0 gives NaN or Infinity instead of
            // throwing.
            ratio[i] = (float) cutInfoList.get(i).getNeedTime() / totalTime;
        }
        return ratio;
    }

    /**
     * 文字列を返す
     * @return メモ
     */
    @Override
    public String toString() {
        // This returns memo as is, which is null when the JSON set no memo.
        return memo;
    }
}
