/*
 * Builds the list of video play-pattern templates a caller can choose from, merging older v1
 * templates with the v2 ones for this device. The constructor picks an IPatternList for PRO or
 * PRO_LITE devices. Each load call reads asset JSON files through FileUtil: v1 files from the
 * "v1/" folder are turned into v2 templates by convertFromV1ToV2, and v2 files from "v2/" are used
 * as read. Results are filtered by checkAspectRatio and come back in file order, v1 entries first.
 * When the system property cameraai.debug.test_pattern is true, only the TEST files are used for
 * lists and counts, and they are tried first for lookups by number.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.content.Context;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.Random;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.file.FileUtil;

/**
 * パターンの読み込みクラス
 */
public class PlayPatternManager {
    private static final String TAG = PlayPatternManager.class.getSimpleName();

    /** 犬用タイトルテンプレート */
    public static final int TITLE_TEMPLATE_DOG = 27;
    /** 猫用タイトルテンプレート */
    public static final int TITLE_TEMPLATE_CAT = 28;

    /**
     * Asset names read from the "v2/" folder in place of the normal lists while the debug
     * test-pattern property is set.
     */
    private static final String[] TEST = new String[] {
            "PlayPattern_0_test.json",
    };

    /**
     * Numbers checked by isDogCat after the v1 DOGCAT list; a number found in either list counts
     * as a dog/cat template.
     */
    private static final int[] DOGCAT = new int[] { };

    /**
     * コンストラクタ
     */
    PlayPatternManager() {
        // PRO is checked first, so a device that supports both gets the full V2PatternList; a
        // device with neither cannot use this manager, and construction throws.
        if (Features.FUNC_LIVE_STORY_PRO.isSupported()) {
            mPatternList = new V2PatternList();
        } else if (Features.FUNC_LIVE_STORY_PRO_LITE.isSupported()) {
            mPatternList =  new V2LitePatternList();
        } else {
            throw new IllegalStateException("This device is not supported LIVE_STORY_PRO/PRO_LITE");
        }
    }

    /**
     * リストを取得する
     */
    private IPatternList mPatternList;

    /**
     * テンプレートが指定されたアスペクトに対応していればtrueを返す
     * @param template
     * @param aspectType
     * @return
     */
    private boolean checkAspectRatio(PlayPatternTemplate template, int aspectType) {
        // Any aspectType outside 0 to 7, or a null template, leaves the result false, so such a
        // template is filtered out. For example, aspectType 2 reads ar4_3.
        boolean ret = false;
        if (template != null) {
            switch (aspectType) {
                case 0:
                    ret = template.ar18_9;
                    break;
                case 1:
                    ret = template.ar16_9;
                    break;
                case 2:
                    ret = template.ar4_3;
                    break;
                case 3:
                    ret = template.ar1_1_h;
                    break;
                case 4:
                    ret = template.ar1_1_v;
                    break;
                case 5:
                    ret = template.ar3_4;
                    break;
                case 6:
                    ret = template.ar9_16;
                    break;
                case 7:
                    ret = template.ar9_18;
                    break;
            }
        }
        AILog.d(TAG, "checkAspectRatio() No="+ (template != null ? String.valueOf(template.no) : "null") + " aspectType=" + aspectType + " ret=" + ret);
        return ret;
    }

    /**
     * Copies a v1 template into a new v2 template. Fields that v2 adds get fixed values:
     * titlePicture is true, verticalType is VERTICAL_ROTATE_NONE, and each cut is full size (100 x
     * 100) with one zoom step of value 100 and time -1.
     */
    private PlayPatternTemplate convertFromV1ToV2(jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate template1) {
        PlayPatternTemplate template2 = new PlayPatternTemplate();
        template2.no = template1.no;
        template2.memo = template1.memo;
        template2.theme = template1.theme;
        template2.sound = template1.sound;
        template2.filter = template1.filter;
        template2.effect = template1.effect;
        template2.titlePicture = true;
        template2.titleTemplate = template1.titleTemplate;
        template2.titleTemplateNoPicture = template1.titleTemplateNoPicture;
        template2.endTitle = template1.endTitle;
        // The v1 orientation decides which aspect flags are set: 1 enables the four wide ratios
        // down to 1:1 horizontal, 2 enables the four tall ones from 1:1 vertical, and 0 enables
        // all eight. Any other value leaves every flag at its default false, so checkAspectRatio
        // rejects the template for every aspect type.
        switch (template1.orientation) {
            case 1:
                template2.ar18_9 = true;
                template2.ar16_9 = true;
                template2.ar4_3 = true;
                template2.ar1_1_h = true;
                template2.ar1_1_v = false;
                template2.ar3_4 = false;
                template2.ar9_16 = false;
                template2.ar9_18 = false;
                break;
            case 2:
                template2.ar18_9 = false;
                template2.ar16_9 = false;
                template2.ar4_3 = false;
                template2.ar1_1_h = false;
                template2.ar1_1_v = true;
                template2.ar3_4 = true;
                template2.ar9_16 = true;
                template2.ar9_18 = true;
                break;
            case 0:
                template2.ar18_9 = true;
                template2.ar16_9 = true;
                template2.ar4_3 = true;
                template2.ar1_1_h = true;
                template2.ar1_1_v = true;
                template2.ar3_4 = true;
                template2.ar9_16 = true;
                template2.ar9_18 = true;
                break;
        }
        // VERTICAL_ROTATE_NONE makes convertVertical leave the 100 x 100 cut sizes of converted
        // templates unchanged.
        template2.verticalType = PlayPatternTemplate.VERTICAL_ROTATE_NONE;
        template2.cutInfoList = new ArrayList<>();
        // Cuts are numbered from 0 in v1 list order; the number is stored in each cut and also
        // picks its zoom type.
        int index = 0;
        // An empty v1 cut list gives an empty, non-null cutInfoList.
        for (jp.co.welrirel.android.cameraaimanager.digest.v1.CutInfo cutInfo1 : template1.cutInfoList) {
            CutInfo cutInfo2 = new CutInfo();
            cutInfo2.time = cutInfo1.time;
            cutInfo2.index = index;
            cutInfo2.playSpeed = cutInfo1.playSpeed;
            cutInfo2.width = 100.0f;
            cutInfo2.height = 100.0f;
            cutInfo2.zoom = new ArrayList<>();
            ZoomInfo zoomInfo = new ZoomInfo();
            zoomInfo.value = 100;
            zoomInfo.time = -1L;
            // Even cuts (0, 2, 4...) get zoom type 0, and odd cuts get a random type from 3 to 7,
            // because nextInt(5) yields 0 to 4. Converting the same v1 template twice can
            // therefore give different zoom types.
            Random rand = new Random();
            if (index % 2 == 0) {
                zoomInfo.type = 0;
            } else {
                zoomInfo.type = rand.nextInt(5) + 3;
            }
            cutInfo2.zoom.add(zoomInfo);
            cutInfo2.transitionType = cutInfo1.transitionType;
            cutInfo2.transitionTime = cutInfo1.transitionTime;
            template2.cutInfoList.add(cutInfo2);
            index++;
        }
        return template2;
    }

    /**
     * 「進捗」で使用する動画の本数を返す
     * @return
     */
    public int getProgressPatternNum() {
        // Debug mode counts only the TEST files. Otherwise the count is the v1 progress list plus
        // the device's v2 progress list; with V2PatternList's 3 files and n v1 files, for example,
        // the result is n + 3.
        if (SystemProperties.getBoolean("cameraai.debug.test_pattern", false)) {
            return TEST.length;
        } else {
            return mPatternList.getProgress().length + jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.PROGRESS.length;
        }
    }

    /**
     * 犬と猫テンプレートか否かをチェックする
     * @param no
     * @return
     */
    public boolean isDogCat(int no) {
        // A match in the v1 dog/cat numbers returns at once; the list in this class is checked
        // only after that.
        for (int v : jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.DOGCAT) {
            if (no == v) {
                return true;
            }
        }
        for (int v : DOGCAT) {
            if (no == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * サポートするパターンをすべて読み込み、指定されたnoのテンプレートを返す
     * @param context
     * @param no テンプレートのナンバー
     * @return
     */
    public PlayPatternTemplate loadTemplateByNumber(Context context, int no) {
        // The search order is TEST (debug only), then every v1 file, then every v2 file from
        // getTemplateAll. The first template whose no equals the argument wins, so a number
        // present in more than one set resolves to the earliest. Each file is parsed in full until
        // a match is found, and null comes back when nothing matches.
        PlayPatternTemplate ret = null;
        FileUtil fileUtil = new FileUtil<>();
        // Unlike the list loader, a debug miss here falls through to the normal v1 and v2 files.
        if (SystemProperties.getBoolean("cameraai.debug.test_pattern", false)) {
            for (String fileName: TEST) {
                ret = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                if ((ret != null) && (ret.no == no)) {
                    return ret;
                }
            }
        }
        for (String fileName: jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.TEMPLATE_ALL) {
            jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate v1Template = (jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate) fileUtil.readAssetsJson(context, "v1/" + fileName, new jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate());
            ret = convertFromV1ToV2(v1Template);
            if ((ret != null) && (ret.no == no)) {
                return ret;
            }
        }
        for (String fileName: mPatternList.getTemplateAll()) {
            ret = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
            if ((ret != null) && (ret.no == no)) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Themeを使用してリストで返す
     * @param context
     * @param theme
     * @param aspectType
     * @return
     */
    public ArrayList<PlayPatternTemplate> loadTemplateListByTheme(Context context, int theme, int aspectType) {
        ArrayList<PlayPatternTemplate> templateList = new ArrayList<>();
        FileUtil fileUtil = new FileUtil<>();

        // In debug mode the theme is ignored: every TEST file that passes the aspect check is
        // returned, and the log line at the end is skipped.
        if (SystemProperties.getBoolean("cameraai.debug.test_pattern", false)) {
            for (String fileName: TEST) {
                PlayPatternTemplate template2 = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                if (checkAspectRatio(template2, aspectType)) {
                    templateList.add(template2);
                }
            }
            return templateList;
        }

        // Each theme reads the matching v1 list and then the matching list from mPatternList,
        // keeping only files that pass checkAspectRatio for aspectType.
        switch (theme) {
            // THEME_ALL uses the full v1 and v2 template lists rather than any theme subset.
            case -2: // All
                for (String fileName: jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.TEMPLATE_ALL) {
                    jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate template1 =
                            (jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate) fileUtil.readAssetsJson(context, "v1/" + fileName, new jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate());
                    PlayPatternTemplate template2 = convertFromV1ToV2(template1);
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                for (String fileName: mPatternList.getTemplateAll()) {
                    PlayPatternTemplate template2 = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                break;
            case -1: // PROGRESS
                for (String fileName: jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.PROGRESS) {
                    jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate template1 =
                            (jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate) fileUtil.readAssetsJson(context, "v1/" + fileName, new jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate());
                    PlayPatternTemplate template2 = convertFromV1ToV2(template1);
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                for (String fileName: mPatternList.getProgress()) {
                    PlayPatternTemplate template2 = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                break;
            // The default label sits just above case 0 and has no body, so any theme value other
            // than -2, -1, 1 or 2 runs the STANDARD branch; theme 5, for example, yields the
            // standard templates.
            default: // その他のテーマはSTANDARDとして扱う
            case 0: // STANDARD
                for (String fileName: jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.STANDARD) {
                    jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate template1 =
                            (jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate) fileUtil.readAssetsJson(context, "v1/" + fileName, new jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate());
                    PlayPatternTemplate template2 = convertFromV1ToV2(template1);
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                for (String fileName: mPatternList.getStandard()) {
                    PlayPatternTemplate template2 = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                break;
            case 1: // RELAX
                for (String fileName: jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.RELAX) {
                    jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate template1 =
                            (jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate) fileUtil.readAssetsJson(context, "v1/" + fileName, new jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate());
                    PlayPatternTemplate template2 = convertFromV1ToV2(template1);
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                for (String fileName: mPatternList.getRelax()) {
                    PlayPatternTemplate template2 = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                break;
            case 2: // FUN
                for (String fileName: jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternManager.FUN) {
                    jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate template1 =
                            (jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate) fileUtil.readAssetsJson(context, "v1/" + fileName, new jp.co.welrirel.android.cameraaimanager.digest.v1.PlayPatternTemplate());
                    PlayPatternTemplate template2 = convertFromV1ToV2(template1);
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                for (String fileName: mPatternList.getFun()) {
                    PlayPatternTemplate template2 = (PlayPatternTemplate) fileUtil.readAssetsJson(context, "v2/" + fileName, new PlayPatternTemplate());
                    if (checkAspectRatio(template2, aspectType)) {
                        templateList.add(template2);
                    }
                }
                break;
        }
        // The size logged is the count that survived the aspect filter, which may be zero.
        AILog.d(TAG, "loadTemplateListByTheme() theme=" + theme + " size=" + templateList.size());
        return templateList;
    }
}
