/*
 * Stores a list of tags column by column, with one list per copied field. Index i in every list
 * describes the same tag, because makeDebugData appends one value to each list for each tag.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import java.util.ArrayList;

/**
 * ダイジェスト作成時に使用する情報を別ファイルにセーブする為のクラス
 */
public class DigestTagForDebug {
	public ArrayList<Long> timeList;
	public ArrayList<Integer> objectCountList;
	public ArrayList<Float> faceBodyRatioList;
	public ArrayList<Float> smileFaceRatioList;
	public ArrayList<Float> frameScoreList;
	public ArrayList<Integer> movingScoreList;
	public ArrayList<Integer> movingScoreAvgList;
	public ArrayList<Integer> sceneList;
	public ArrayList<Integer> shutterList;
	public ArrayList<Integer> shutterCauseList;
	public ArrayList<Double> titleScoreList;

	/**
	 * Every list starts empty rather than null, so makeDebugData can append at once and an empty
	 * tag list serializes as empty arrays.
	 */
	public DigestTagForDebug() {
		timeList = new ArrayList<>();
		objectCountList = new ArrayList<>();
		faceBodyRatioList = new ArrayList<>();
		smileFaceRatioList = new ArrayList<>();
		frameScoreList = new ArrayList<>();
		movingScoreList = new ArrayList<>();
		movingScoreAvgList = new ArrayList<>();
		sceneList = new ArrayList<>();
		shutterList = new ArrayList<>();
		shutterCauseList = new ArrayList<>();
		titleScoreList = new ArrayList<>();
	}
}
