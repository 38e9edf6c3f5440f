/*
 * Names the v2 asset JSON files available on PRO_LITE devices, grouped by theme, for
 * PlayPatternManager to read from the "v2/" folder. TEMPLATE_ALL holds the 17 files used for
 * lookups by number and for THEME_ALL, and the theme arrays are subsets of it. Some files, such as
 * 50, are reachable only through TEMPLATE_ALL, while file 61 appears under both progress and
 * standard. Each getter returns the shared static array itself, not a copy, so a caller that
 * writes into it changes the list for every later load.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

/**
 * V2で追加されたパターンの一覧（PRO_LITE用）
 */
public class V2LitePatternList implements IPatternList {
    // 全てのテンプレート
    private static final String[] TEMPLATE_ALL = {
        "PlayPattern_45_m102.json",
        "PlayPattern_46_i102.json",
        "PlayPattern_47_i103.json",
        "PlayPattern_48_i104.json",
        "PlayPattern_49_m101.json",
        "PlayPattern_50_fv101.json",
        "PlayPattern_51_m103.json",
        "PlayPattern_52_fv102.json",
        "PlayPattern_53_m102.json",
        "PlayPattern_54_m104.json",
        "PlayPattern_55_m104.json",
        "PlayPattern_56_fv103.json",
        "PlayPattern_57_fv104.json",
        "PlayPattern_58_r101.json",
        "PlayPattern_59_r102.json",
        "PlayPattern_60_k101.json",
        "PlayPattern_61_m105.json",
    };

    /** 「進捗」のコンテンツ */
    private static final String[] PROGRESS = {
            "PlayPattern_61_m105.json",
    };

    /** 「通常」 */
    private static final String[] STANDARD = {
            "PlayPattern_45_m102.json",
            "PlayPattern_47_i103.json",
            "PlayPattern_52_fv102.json",
            "PlayPattern_53_m102.json",
            "PlayPattern_54_m104.json",
            "PlayPattern_55_m104.json",
            "PlayPattern_61_m105.json",
    };

    /** 「リラックス」 */
    private static final String[] RELAX = {
            "PlayPattern_46_i102.json",
            "PlayPattern_48_i104.json",
            "PlayPattern_58_r101.json",
    };

    /** 「楽しい」 */
    private static final String[] FUN = {
            "PlayPattern_49_m101.json",
            "PlayPattern_51_m103.json",
    };

	@Override
    public String[] getFun() {
        return FUN;
    }

	/**
	 * Its single entry is added to the v1 progress count in getProgressPatternNum.
	 */
	@Override
    public String[] getProgress() {
        return PROGRESS;
    }

	@Override
    public String[] getRelax() {
        return RELAX;
    }

	@Override
    public String[] getStandard() {
        return STANDARD;
    }

	@Override
    public String[] getTemplateAll() {
        return TEMPLATE_ALL;
    }
}
