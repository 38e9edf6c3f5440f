package jp.co.welrirel.android.cameraaimanager.digest.v1;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;

/**
 * ダイジェストタグを操作するユーティリティクラス
 */
public class DigestTagUtil {

    /** タグ */
    private static final String TAG = DigestTagUtil.class.getSimpleName();
    /** 動体と判定する閾値 */
    private static final float MOVING_THRESHOLD = 50;
    /** 猫または犬の割合閾値 */
    private static final float DIGEST_DOG_CAT_THRESHOLD = 0.5f;

    /**
     * 終了位置を調整する
     * @param list 被写体リスト
     * @param cutInfoList カット一覧
     * @return 位置
     */
    public static int endPositionGuard(ArrayList<DigestTag> list, ArrayList<CutInfo> cutInfoList) {

        // Returns an exclusive end index that drops the tags in the trailing guard window, or 0
        // when either list is empty or no tag qualifies.
        int endPosition = 0;
        if (list.size() != 0 && cutInfoList.size() != 0) {

            // The guard is half the time of the last cut. For example, a last cut time of 4000
            // gives a guard of 2000.
            long endGuard = cutInfoList.get(cutInfoList.size() - 1).time / 2;
            long endTime = list.get(list.size() - 1).time - endGuard;
            // Walks back to the highest index whose time is below endTime. Index 0 is never
            // examined, so the result is 0 or at least 2. Example: tag times 0, 1000, 2000, 3000,
            // 4000 with a guard of 2000 give an endTime of 2000 and return 2.
            for (int i = list.size() - 1; i > 0; i--) {
                if (list.get(i).time < endTime) {
                    endPosition = i + 1;
                    break;
                }
            }
        }
        return endPosition;
    }

    /**
     * リスト内の最大の顔と体の比率を取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 顔と体の比率
     */
    private static float getMaxFaceBodyRatio(ArrayList<DigestTag> list, int start, int end) {
        // Starts at 0, so an empty range, or a range holding only zero or negative values, yields
        // 0.
        float temp = 0;
        for (int i = start; i < end; i++) {
            if (temp < list.get(i).faceBodyRatio) {
                temp = list.get(i).faceBodyRatio;
            }
        }
        return temp;
    }

    /**
     * リスト内の最大の顔と体の比率リストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getMaxFaceBodyRatioList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        // The range is half-open, [start, end). Every tag tied at the maximum is returned. Exact
        // float equality holds because the maximum is copied from one of these values. When every
        // value is negative, the maximum stays 0 and the list is empty.
        float max = getMaxFaceBodyRatio(list, start, end);
        for (int i = start; i < end; i++) {
            if (list.get(i).faceBodyRatio == max) {
                tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * リスト内の最大の良い写真スコアを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 良い写真スコア
     */
    private static float getMaxFrameScore(ArrayList<DigestTag> list, int start, int end) {
        float temp = 0;
        for (int i = start; i < end; i++) {
            if (temp < list.get(i).frameScore) {
                temp = list.get(i).frameScore;
            }
        }
        return temp;
    }

    /**
     * リスト内の最大の良い写真スコアリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 良い写真スコア
     */
    public static ArrayList<DigestTag> getMaxFrameScoreList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        // Follows the same rules as getMaxFaceBodyRatioList: ties are kept, and the list is empty
        // for an empty range or all-negative scores.
        float max = getMaxFrameScore(list, start, end);
        for (int i = start; i < end; i++) {
            if (list.get(i).frameScore == max) {
            	tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * リスト内の最大の動体スコアを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 動体スコア
     */
    private static int getMaxMovingScore(ArrayList<DigestTag> list, int start, int end) {
        int temp = 0;
        for (int i = start; i < end; i++) {
            if (temp < list.get(i).movingScore) {
                temp = list.get(i).movingScore;
            }
        }
        return temp;
    }

    /**
     * リスト内の最大の動きスコアリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 動きスコアリスト
     */
    public static ArrayList<DigestTag> getMaxMovingScoreList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        // Follows the same rules as getMaxFaceBodyRatioList, using movingScore.
        int max = getMaxMovingScore(list, start, end);
        for (int i = start; i < end; i++) {
            if (list.get(i).movingScore == max) {
                tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * リスト内の最大の被写体数を取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 被写体数
     */
    public static int getMaxObjectCount(ArrayList<DigestTag> list, int start, int end) {
        int temp = 0;
        for (int i = start; i < end; i++) {
            if (temp < list.get(i).objectCount) {
                temp = list.get(i).objectCount;
            }
        }
        return temp;
    }

    /**
     * リスト内の最大の被写体数リストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 被写体数
     */
    public static ArrayList<DigestTag> getMaxObjectCountList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        // Follows the same rules as getMaxFaceBodyRatioList, using objectCount.
        int max = getMaxObjectCount(list, start, end);
        for (int i = start; i < end; i++) {
            if (list.get(i).objectCount == max) {
                tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * リスト内の最大笑顔度合を取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 笑顔度合
     */
    private static float getMaxSmileFaceRatio(ArrayList<DigestTag> list, int start, int end) {
        float temp = 0;
        for (int i = start; i < end; i++) {
            if (temp < list.get(i).smileFaceRatio) {
                temp = list.get(i).smileFaceRatio;
            }
        }
        return temp;
    }

    /**
     * リスト内の最大笑顔度合リストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return 笑顔度合
     */
    public static ArrayList<DigestTag> getMaxSmileFaceRatioList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        // Follows the same rules as getMaxFaceBodyRatioList, using smileFaceRatio.
        float max = getMaxSmileFaceRatio(list, start, end);
        for (int i = start; i < end; i++) {
            if (list.get(i).smileFaceRatio == max) {
                tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * リスト内からタイトル写真使用回数が最小のリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getMinUsedTitleList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        // Only tags with shutterType 0 or 1 and a non-null pictureRect count. A titlePictureUsed
        // of 100 or more is never selected.
        int temp = 100;
        for (int i = start; i < end; i++) {
            if (list.get(i).shutterType == 0 ||
                    list.get(i).shutterType == 1) {
                if (list.get(i).pictureRect != null) {
                    if (list.get(i).titlePictureUsed < temp) {
                        // A smaller use count restarts the result, so the list holds every tag
                        // tied at the lowest count, in list order.
                        tempList.clear();
                        tempList.add(list.get(i));
                        temp = list.get(i).titlePictureUsed;
                    } else if (list.get(i).titlePictureUsed == temp) {
                        tempList.add(list.get(i));
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * 被写体タグリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getObjectList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        for (int i = start; i < end; i++) {
            if (list.get(i).objectCount > 0) {
            	tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * シーンタグリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getSceneList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        for (int i = start; i < end; i++) {
            if (list.get(i).sceneType != 0) {
            	tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * 自動または手動のタグリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getShutterList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        for (int i = start; i < end; i++) {
            if (list.get(i).shutterType == 0 ||
                    list.get(i).shutterType == 1) {
            	tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * 指定した時間を含むタグを取得する
     * @param list タグ一覧
     * @param time 時間
     * @return タグ
     */
    public static DigestTag getTagByTime(ArrayList<DigestTag> list, long time) {

        DigestTag tempTag = null;
        // Returns null for a null or empty list. Otherwise it returns the first tag at or after
        // the given time, and falls back to the last tag when the time lies beyond all of them.
        if (list != null && list.size() > 0) {
            tempTag = list.get(list.size() - 1);
            for (DigestTag tag : list) {
                if (tag.time >= time) {
                    tempTag = tag;
                    break;
                }
            }
        }
        return tempTag;
    }

    /**
     * ユーザシャッタのタグリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getUserShutterList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        for (int i = start; i < end; i++) {
            if (list.get(i).shutterType == 0) {
                tempList.add(list.get(i));
            }
        }
        return tempList;
    }

    /**
     * 有効（選抜）タグリストを取得する
     * @param list タグ一覧
     * @param start 開始位置
     * @param end 終了位置
     * @return タグリスト
     */
    public static ArrayList<DigestTag> getValidList(ArrayList<DigestTag> list, int start, int end) {
        ArrayList<DigestTag> tempList = new ArrayList<DigestTag>();
        for (int i = start; i < end; i++) {
        	// A tag is kept if any one criterion holds. The "digest" entry must be present in
        	// sAestheticThreshold, because it is unboxed for every tag. movingScore must exceed 50
        	// strictly.
        	if (list.get(i).objectCount > 0 ||
                    list.get(i).frameScore > Definition.sAestheticThreshold.get("digest").floatValue() ||
                    list.get(i).sceneType != 0 ||
                    list.get(i).movingScore > MOVING_THRESHOLD ||
                    list.get(i).shutterType == 0) {
                tempList.add(list.get(i));
            }
        }
        // Logs the kept count against the whole list size, not the range size.
        AILog.d(TAG, "getValidList() list=" + tempList.size() + " <- " + list.size());
        return tempList;
    }

    /**
     * 猫の判定
     * @param list 被写体リスト
     * @param start 開始位置
     * @param end 終了位置
     * @return 猫の場合true
     */
    public static boolean isCatList(ArrayList<DigestTag> list, int start, int end) {

        // Tags with objectType 3 are counted only within [start, end), but the divisor is the
        // whole list size.
        float count = 0;
        for (int i = start; i < end; i++) {
        	if (list.get(i).objectType == 3) {
                count++;
            }
        }
        // Needs strictly more than half: 3 of 6 gives 0.5 and returns false. An empty list gives
        // 0/0, which is NaN and also returns false.
        return count / list.size() > DIGEST_DOG_CAT_THRESHOLD;
    }

    /**
     * 犬の判定
     * @param list 被写体リスト
     * @param start 開始位置
     * @param end 終了位置
     * @return 犬の場合true
     */
    public static boolean isDogList(ArrayList<DigestTag> list, int start, int end) {

        float count = 0;
        for (int i = start; i < end; i++) {
        	if (list.get(i).objectType == 4) {
                count++;
            }
        }
        // Same rule as isCatList, counting objectType 4 instead.
        return count / list.size() > DIGEST_DOG_CAT_THRESHOLD;
    }
}
