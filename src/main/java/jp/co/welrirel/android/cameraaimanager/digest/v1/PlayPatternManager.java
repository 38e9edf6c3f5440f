/*
 * Holds the asset file names of the play-pattern templates, grouped into all, progress, standard,
 * relax and fun lists. Each name is read as JSON from the assets "v1/" folder into a new
 * PlayPatternTemplate through FileUtil. loadTemplateListByTheme picks a group by theme and keeps
 * only templates whose orientation fits the given rotation, as judged by checkOrientation.
 * loadTemplateByNumber reads TEMPLATE_ALL in order until a file's no field matches. isDogCat only
 * checks a number against DOGCAT. These are the same numbers that lead the file names in FUN.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import android.content.Context;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.file.FileUtil;

/**
 * プレイパターンを取得するクラス
 */
public class PlayPatternManager {

    /** ログ用タグ */
    private static final String TAG = PlayPatternManager.class.getSimpleName();
    /** テンプレートファイル一覧 */
    public static final String[] TEMPLATE_ALL = {
            "PlayPattern_1_m01.json",
            "PlayPattern_2_i10.json",
            "PlayPattern_3_k20.json",
            "PlayPattern_4_k21.json",
            "PlayPattern_5_m02.json",
            "PlayPattern_6_i11.json",
            "PlayPattern_7_k22.json",
            "PlayPattern_8_i12.json",
            "PlayPattern_9_i13.json",
            "PlayPattern_10_i14.json",
            "PlayPattern_11_s41.json",
            "PlayPattern_12_s42.json",
            "PlayPattern_13_s43.json",
            "PlayPattern_14_m03.json",
            "PlayPattern_15_m04.json",
            "PlayPattern_16_m05.json",
            "PlayPattern_17_r31.json",
            "PlayPattern_18_r32.json",
            "PlayPattern_19_r33.json",
            "PlayPattern_20_i15.json",
            "PlayPattern_21_i16.json",
            "PlayPattern_22_i17.json",
            "PlayPattern_23_i18.json",
            "PlayPattern_24_i19.json",
            "PlayPattern_25_m06.json",
            "PlayPattern_26_m07.json",
            "PlayPattern_27_m08.json",
            "PlayPattern_28_m09.json",
            "PlayPattern_29_m25.json",
            "PlayPattern_30_r34.json",
            "PlayPattern_31_i17.json",
            "PlayPattern_32_i15.json",
            "PlayPattern_35_m35.json",
            "PlayPattern_36_m36.json",
            "PlayPattern_37_m37.json",
            "PlayPattern_38_m38.json",
            "PlayPattern_39_m39.json",
            "PlayPattern_40_i40.json",
            "PlayPattern_41_i41.json",
            "PlayPattern_42_i42.json",
            "PlayPattern_43_i43.json",
            "PlayPattern_44_i44.json"
    };
    /** 進捗用テンプレートファイル一覧 */
    public static final String[] PROGRESS = {
            "PlayPattern_1_m01.json",
            "PlayPattern_28_m09.json",
            "PlayPattern_8_i12.json",
            "PlayPattern_11_s41.json",
            "PlayPattern_18_r32.json",
            "PlayPattern_29_m25.json"
    };
    /** スタンダード用テンプレートファイル一覧 */
    public static final String[] STANDARD = {
        "PlayPattern_1_m01.json",
        "PlayPattern_2_i10.json",
        "PlayPattern_3_k20.json",
        "PlayPattern_4_k21.json",
        "PlayPattern_7_k22.json",
        "PlayPattern_12_s42.json",
        "PlayPattern_13_s43.json",
        "PlayPattern_14_m03.json",
        "PlayPattern_20_i15.json",
        "PlayPattern_21_i16.json",
        "PlayPattern_24_i19.json",
        "PlayPattern_25_m06.json",
        "PlayPattern_26_m07.json",
        "PlayPattern_28_m09.json",
        "PlayPattern_32_i15.json",
        "PlayPattern_35_m35.json",
        "PlayPattern_38_m38.json",
        "PlayPattern_42_i42.json",
        "PlayPattern_44_i44.json"
    };
    /** リラックス用テンプレートファイル一覧 */
    public static final String[] RELAX = {
            "PlayPattern_6_i11.json",
            "PlayPattern_8_i12.json",
            "PlayPattern_11_s41.json",
            "PlayPattern_15_m04.json",
            "PlayPattern_17_r31.json",
            "PlayPattern_22_i17.json",
            "PlayPattern_27_m08.json",
            "PlayPattern_30_r34.json",
            "PlayPattern_31_i17.json",
            "PlayPattern_36_m36.json",
            "PlayPattern_41_i41.json"
    };
    /** ファン用テンプレートファイル一覧 */
    public static final String[] FUN = {
            "PlayPattern_5_m02.json",
            "PlayPattern_9_i13.json",
            "PlayPattern_10_i14.json",
            "PlayPattern_16_m05.json",
            "PlayPattern_18_r32.json",
            "PlayPattern_19_r33.json",
            "PlayPattern_23_i18.json",
            "PlayPattern_29_m25.json",
            "PlayPattern_37_m37.json",
            "PlayPattern_39_m39.json",
            "PlayPattern_40_i40.json",
            "PlayPattern_43_i43.json",
    };
    /** 犬・猫用テンプレートの一覧 */
    public static final int[] DOGCAT =   {5, 9, 10, 16, 18, 19, 23, 29, 37, 39, 40, 43};
    /** 猫用テンプレートNO */
    public static final int TITLE_TEMPLATE_CAT = 28;
    /** 犬用テンプレートNO */
    public static final int TITLE_TEMPLATE_DOG = 27;

    /**
     * 方向をチェックする
     * @param template テンプレート
     * @param rotate 回転方向
     * @return テンプレートを利用する場合true
     */
    private static boolean checkOrientation(PlayPatternTemplate template, int rotate) {

        // A null template stays false, so loadTemplateListByTheme never adds a template that
        // failed to load.
        boolean ret = false;
        if (template != null) {
            switch (template.orientation) {
            case PlayPatternTemplate.ORIENTATION_ALL: // 0
                ret = true;
                break;
            case PlayPatternTemplate.ORIENTATION_HORIZONTAL: // 1
                // A horizontal template is kept unless rotate is 0 or 180. For example, rotate 90
                // gives true and rotate 0 gives false.
                if (rotate != 0 && rotate != 180) {
                    ret = true;
                }
                break;
            case PlayPatternTemplate.ORIENTATION_VERTICAL: // 2
                // A vertical template is kept unless rotate is 90 or 270. For example, rotate 0
                // gives true and rotate 270 gives false. A rotation that is not a multiple of 90,
                // such as 45, passes both checks.
                if (rotate != 90 && rotate != 270) {
                    ret = true;
                }
                break;
            default:
                // An orientation value outside 0 to 2 is treated like ORIENTATION_ALL and
                // accepted.
                ret = true;
                break;
            }
        }
        AILog.d(TAG, "checkOrientation() ret=" + ret);
        return ret;
    }

    /**
     * 犬・猫用か判定する
     * @param no テンプレートNO
     * @return 犬・猫用の場合true
     */
    public static boolean isDogCat(final int no) {

        boolean ret = false;
        // This is a linear scan of DOGCAT. For example, no 18 returns true and no 27 returns
        // false.
        for (int temp : DOGCAT) {
            if (no == temp) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * プレイパターンのテンプレートを取得する
     * @param context コンテキスト
     * @param no テンプレート番号
     * @return テンプレート（該当なしの場合null）
     */
    public static PlayPatternTemplate loadTemplateByNumber(Context context, int no) {

        // The no inside the JSON decides the match, not the number in the file name. Files are
        // read one by one until the first match, so a late or missing number costs reads of many
        // files.
        PlayPatternTemplate template = null;
        FileUtil fileUtil = new FileUtil();
        for (String temp : TEMPLATE_ALL) {
            // Each read gets a fresh PlayPatternTemplate as its target, so templates returned by
            // earlier calls are not overwritten.
            template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                    context, "v1/" + temp, new PlayPatternTemplate());
            // A null result from a file is skipped and the scan goes on to the next name.
            if (template != null && template.no == no) {
                return template;
            }
        }
        // This is reached when no file in TEMPLATE_ALL has a matching no, or when every read
        // returned null.
        return null;
    }

    /**
     * テーマに合ったプレイパターンのテンプレートリストを取得する
     * @param context コンテキスト
     * @param theme テーマ
     * @param rotate 回転方向
     * @return テンプレートリスト
     */
    public static ArrayList<PlayPatternTemplate> loadTemplateListByTheme(Context context, int theme, int rotate) {

        // A new list is built on each call, and it keeps the order of the chosen file array. It is
        // empty, not null, when no template passes checkOrientation.
        ArrayList<PlayPatternTemplate> list = new ArrayList<PlayPatternTemplate>();
        PlayPatternTemplate template;
        FileUtil fileUtil = new FileUtil();
        switch (theme) {
        // THEME_ALL is -2. This case reads every file in TEMPLATE_ALL and filters only by
        // orientation.
        case PlayPatternTemplate.THEME_ALL:
            // 全部取得
            for (String temp : TEMPLATE_ALL) {
                template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                        context, "v1/" + temp, new PlayPatternTemplate());
                if (checkOrientation(template, rotate)) {
                    list.add(template);
                }
            }
            break;

        // THEME_PROGRESS is -1. This case uses the shorter PROGRESS set.
        case PlayPatternTemplate.THEME_PROGRESS:
            // 進捗用のテンプレートを取得
            for (String temp : PROGRESS) {
                template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                        context, "v1/" + temp, new PlayPatternTemplate());
                if (checkOrientation(template, rotate)) {
                    list.add(template);
                }
            }
            break;

        case PlayPatternTemplate.THEME_STANDARD: // 0
            for (String temp : STANDARD) {
                template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                        context, "v1/" + temp, new PlayPatternTemplate());
                if (checkOrientation(template, rotate)) {
                    list.add(template);
                }
            }
            break;

        case PlayPatternTemplate.THEME_RELAX: // 1
            for (String temp : RELAX) {
                template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                        context, "v1/" + temp, new PlayPatternTemplate());
                if (checkOrientation(template, rotate)) {
                    list.add(template);
                }
            }
            break;

        case PlayPatternTemplate.THEME_FUN: // 2
            for (String temp : FUN) {
                template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                        context, "v1/" + temp, new PlayPatternTemplate());
                if (checkOrientation(template, rotate)) {
                    list.add(template);
                }
            }
            break;

        // Any other theme, for example 5, falls back to the STANDARD set. It gives the same result
        // as THEME_STANDARD.
        default:
            // それ以外はスタンダードを取得
            for (String temp : STANDARD) {
                template = (PlayPatternTemplate) fileUtil.readAssetsJson(
                        context, "v1/" + temp, new PlayPatternTemplate());
                if (checkOrientation(template, rotate)) {
                    list.add(template);
                }
            }
            break;
        }
        // The logged size counts only templates that passed the orientation check.
        AILog.d(TAG, "loadTemplateListByTheme() theme=" + theme + " size=" + list.size());
        return list;
    }
}
