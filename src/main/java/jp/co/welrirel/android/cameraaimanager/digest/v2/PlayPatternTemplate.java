/*
 * Holds one video pattern read from asset JSON: its number, theme, sound, filter, effect and title
 * settings, one flag per supported aspect ratio, and the ordered list of cuts. convertVertical
 * adjusts the cut sizes and zoom types in place for portrait use, and getRatio turns cut durations
 * into each cut's share of the whole.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * １パターンの動画を作成するクラス
 */
public class PlayPatternTemplate {
    private static final String TAG = PlayPatternTemplate.class.getSimpleName();

    /**
     * 縦画面補正
     * 0: 動画データが画面に対して、90度回転して作成されている
     */
    public static final int VERTICAL_ROTATE_90 = 0;
    /**
     * 縦画面補正：なし
     */
    public static final int VERTICAL_ROTATE_NONE = 1;
    /**
     * 縦画面補正：16:9での縦撮りに対応
     */
    public static final int VERTICAL_I04 = 2;
    /**
     * -1: 進捗
     */
    public static final int THEME_PROGRESS = -1;
    /**
     * 0: 通常
     */
    public static final int THEME_STANDARD = 0;
    /**
     * 1: リラックス
     */
    public static final int THEME_RELAX = 1;
    /**
     * 2: 楽しい
     */
    public static final int THEME_FUN = 2;
    /**
     * -2: すべて
     */
    public static final int THEME_ALL = -2;

    public int no;
    public String memo;
    public int theme;
    public boolean titlePicture;
    public int sound;
    public int filter;
    public int effect;
    public int titleTemplate;
    public int titleTemplateNoPicture;
    public int endTitle;
    public boolean ar18_9;
    public boolean ar16_9;
    public boolean ar4_3;
    public boolean ar1_1_h;
    public boolean ar1_1_v;
    public boolean ar3_4;
    public boolean ar9_16;
    public boolean ar9_18;
    public int verticalType;
    public ArrayList<CutInfo> cutInfoList;
    
    /**
     * 縦画面時の幅と高さの補正を行う
     */
    public void convertVertical() {
        // Changes the cuts in place with no record of having run, so calling it twice with
        // VERTICAL_ROTATE_90 swaps width and height back. A verticalType outside 0 to 2 leaves the
        // sizes alone but still remaps the zoom types.
        for (CutInfo cutInfo : cutInfoList) {
            switch (verticalType) {
                case VERTICAL_ROTATE_90:
                    // 幅と高さを入れ替える
                    float tmp = cutInfo.width;
                    cutInfo.width = cutInfo.height;
                    cutInfo.height = tmp;
                    break;
                case VERTICAL_ROTATE_NONE:
                    // 何もしない
                    break;
                case VERTICAL_I04:
                    // 幅、高さをすべて-1にする
                    cutInfo.width = -1;
                    cutInfo.height = -1;
                    break;
            }
            // ズーム種別 10 を 11 に、12 を 13 に置き換える
            for (ZoomInfo zoomInfo : cutInfo.zoom) {
                if (zoomInfo.type == 10) {
                    zoomInfo.type = 11;
                }
                if (zoomInfo.type == 12) {
                    zoomInfo.type = 13;
                }
            }
        }
    }

    /**
     * 全カットの時間の合計を取得する
     * @return
     */
    public long getNeedTotalTime() {
        // Sums CutInfo.getNeedTime over all cuts; an empty list gives 0.
        long totalTime = 0;
        for (CutInfo cutInfo : cutInfoList) {
            totalTime += cutInfo.getNeedTime();
        }
        return totalTime;
    }

    /**
     * 各カットの時間の比率を計算する
     * @return
     */
    public float[] getRatio() {
        AILog.d(TAG, "getRatio() start");
        // 全カットの時間を取得する
        long totalTime = getNeedTotalTime();
        float ratio[] = new float[cutInfoList.size()];
        AILog.d(TAG, "totalTime=" + totalTime + " cutInfoList=" + cutInfoList.size());
        
        // 各カットの時間(long)を元に比率(float)を計算する
        for (int i = 0; i < cutInfoList.size(); i++) {
            // Float division gives each cut's share: cuts of 1000 and 3000 give 0.25 and 0.75.
            // With a total of 0, each entry becomes NaN (0/0), and an empty list returns an empty
            // array.
            ratio[i] = (float) cutInfoList.get(i).getNeedTime() / (float) totalTime;
        }

        return ratio;
    }

    @Override
    public String toString() {
        // Templates print by their memo text, so a list of them shows each memo.
        return memo;
    }
}
