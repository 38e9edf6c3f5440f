/*
 * Scores an AI recognition test one scene at a time. dataCalculator takes one sample per call and
 * folds scene scores (ids 1–5) and the first object's confidence (ids 6–9) into per-id sums and
 * maxima. It also counts samples where the current scene's score reaches 0.01.
 * calculatedOneSceneBat closes a batch through judgeBatScene, which passes it when both the mean
 * score over detected samples and the detection rate meet their thresholds, and records each
 * failure as a TestNG entry. After ten batches, judgeOneScene passes the scene if at least 80% of
 * its batches passed. Callers reset with resetData between batches and with oneScenereset between
 * scenes.
 */
package jp.co.welrirel.android.cameraaimanager.log;

import java.util.ArrayList;
import java.util.Map;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;

/** 認識精度確認テスト. */
public class AiAutoTest {

	/* 認識率の閾値 */
	private final float RECOGNITION_RATE_THRESHOLD = 0.8f;
	/* 検出シーンの閾値 */
	private final float ONESCENE_OK_RATE_THRESHOLD = 0.8f;
	/* バッチ数 */
	private final int BAT_SIZE = 10;
	/* 認識を検出の判断 */
	private final float REC_VALUE = 0.01f;
	/* シーンの数 */
	private final int THE_NUMBER_OF_ALL_SCENE = 9;
	/* シーン以外のオブジェクト数 */
	private final int THE_NUMBER_OF_NOT_OBJECT_SCENE = 5;

	/**
	 * Name of the scene under test, starting at "flower" (id 1); it must be a name getNowSceneToId
	 * maps, because the id is used directly as an array index.
	 */
	private String mScene;

	private float mOneSceneResult;

	/**
	 * Indexed by scene id 1..9; slot 0 is cleared by the resets but never accumulated, since the
	 * max and sum loops start at 1.
	 */
	private float[] mSceneSum;
	private float mMax[];
	/**
	 * Samples taken in the current batch; mCounter below counts only those whose current-scene
	 * score reached REC_VALUE.
	 */
	private int mAllCounter;
	private int mCounter;
	/**
	 * Batches judged so far in this scene, and how many of them passed.
	 */
	private int mBatCounter;
	private int mSceneJudgeCounter;
	private int mObjectLabel;

	/**
	 * One failing batch: its 1-based batch number, mean score, detection rate and peak score.
	 */
	class TestNG {
		float batCounter;
		float average;
		float recognitonRate;
		float maxValue;

		void setBat(float bat) {
			this.batCounter = bat;
		}

		void setAv(float av) {
			this.average = av;
		}

		void setRec(float rec) {
			this.recognitonRate = rec;
		}

		void setMax(float max) {
			this.maxValue = max;

		}

	}

	/** バッチ毎認識率を格納. */
	ArrayList<TestNG> mNGData;

	AiAutoTest() {
		mScene = "flower";
		// Ten slots so that scene ids 1..9 index directly.
		mSceneSum = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		mMax = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		mAllCounter = 0;
		mCounter = 0;
		mBatCounter = 0;
		mSceneJudgeCounter = 0;
		mObjectLabel = 0;

		mNGData = new ArrayList<TestNG>();
	}

	/******************************************************************
	 *
	 * calculatedOneSceneBat バッチの判定を累計し、全バッチ終了時にシーンを判断する
	 *
	 *******************************************************************/
	public boolean calculatedOneSceneBat() {
		// Judges the batch just finished, adding 1 to the pass count if it passed.
		mSceneJudgeCounter += judgeBatScene(getNowSceneToId(mScene));

		/* 全バッチ終了 */
		if (mBatCounter == BAT_SIZE) {
			// The pass/fail value is dropped here; callers read the ratio via getOneSceneResult,
			// and true from this method means only that the scene finished.
			judgeOneScene();
			return true;
		}

		return false;
	}

	/******************************************************************
	 *
	 * DataCalculator ANS 取得したデータの累積する形のみの計算"TOP1のスコア"など
	 *
	 *******************************************************************/
	public void dataCalculator(float[] sceneScore,
			ArrayList<ObjectInfoEx> objectList) {

		/***************************************************************
		 *
		 * データをきれいにする
		 *
		 ****************************************************************/
		float aryScene[] = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		/* シーンのマッチングデータ */
		if (sceneScore != null) {
			// Copies indices 0..5 inclusive, so sceneScore needs at least six entries; slots 1–5
			// are the scene ids.
			for (int i = 0; i <= THE_NUMBER_OF_NOT_OBJECT_SCENE; i++) {
				aryScene[i] = sceneScore[i];
			}
		}

		if (objectList != null && 0 < objectList.size()) {
			/*
			 * 被写体枠が存在する場合
			 */
			mObjectLabel = objectList.get(0).getLabel();
			// Only the first object counts; its label is offset by 5, so label 1 lands on id 6
			// ("person").
			aryScene[mObjectLabel + THE_NUMBER_OF_NOT_OBJECT_SCENE] = objectList
					.get(0).getConfidence();
		}

		/***************************************************************
		 *
		 * 計算始まり
		 *
		 *****************************************************************/
		/* 認識を検出し、カウントする */
		if (aryScene[getNowSceneToId(mScene)] >= REC_VALUE) {
			mCounter++;
		}

		/* バッチごとにデータリセット(バッチのTOP1の計算する) */
		if (mAllCounter == 0) {
			// The first sample after resetData starts a new batch's sums and maxima.
			resetSumMax();
		}

		/**********************************************************
		 *
		 * データを累計する
		 *
		 **********************************************************/
		/* MAX値を出す */
		for (int i = 1; i <= THE_NUMBER_OF_ALL_SCENE; i++) {
			// Per-id peak of the batch, reported in TestNG when the batch fails.
			if (mMax[i] < aryScene[i]) {
				mMax[i] = aryScene[i];
			}
		}

		/* totalValue値を累計する */
		for (int i = 1; i <= THE_NUMBER_OF_ALL_SCENE; i++) {
			mSceneSum[i] = mSceneSum[i] + aryScene[i];
		}

		/* データのカウントをする */
		mAllCounter++;
	}

	/******************************************************************
	 *
	 * judgeBatScene バッチ毎の合否を判断する
	 *******************************************************************/
	public int judgeBatScene(int nowScene) {

		/* シーンをフラグを判断する */
		boolean sceneFlag = false;
		float average;

		/* 平均値取得 */
		if (0 != mCounter) {
			// The sum includes every sample, but it is divided only by detected samples: 30
			// samples, 27 detected, sum 24.3 gives 0.9.
			average = mSceneSum[nowScene] / mCounter;
		} else {
			average = 0;
		}

		/* シーンごの認識率 */
		float recognitonRate = (float) mCounter / mAllCounter;

		// Incremented before a failure is recorded, so TestNG carries a 1-based batch number.
		mBatCounter++;

		/* バッチ内の平均値 */
		if (average >= getThreshold(mScene)) {
			/* 認識率の合否 */
			if (recognitonRate >= RECOGNITION_RATE_THRESHOLD) {
				sceneFlag = true;
			} else {
				sceneFlag = false;
			}
		} else {
			sceneFlag = false;
		}

		/* 合否結果分け、データを取る */
		if (sceneFlag) {
			return 1;
		}

		// Only failing batches are recorded.
		TestNG tmp = new TestNG();
		tmp.setBat(mBatCounter);
		tmp.setAv(average);
		tmp.setRec(recognitonRate);
		tmp.setMax(mMax[nowScene]);
		mNGData.add(tmp);

		return 0;
	}

	/******************************************************************
	 *
	 * judgeOneScene AI自動評価を判断する
	 *******************************************************************/
	public boolean judgeOneScene() {
		boolean sceneFlag = false;

		// 8 passing batches give 0.8 and pass; 7 give 0.7 and fail.
		mOneSceneResult = (float) mSceneJudgeCounter / BAT_SIZE;

		/* 検出バッチ数はバッチ数の８割以上 */
		if (mOneSceneResult >= ONESCENE_OK_RATE_THRESHOLD) {
			sceneFlag = true;
		} else {
			sceneFlag = false;
		}

		return sceneFlag;
	}

	/******************************************************************
	 *
	 * OneSceneReset １つのシーンを評価する前に
	 *******************************************************************/
	public void oneScenereset() {
		// Leaves mOneSceneResult and the per-sample data alone; resetData clears the latter.
		mBatCounter = 0;
		mSceneJudgeCounter = 0;
		mNGData.clear();
	}

	/******************************************************************
	 *
	 * resetData データのリセット
	 *
	 *******************************************************************/
	public void resetData() {

		// Clears the sample counts too, so the next dataCalculator call sees mAllCounter 0 and
		// starts a fresh batch.
		for (int i = 0; i <= THE_NUMBER_OF_ALL_SCENE; i++) {
			mSceneSum[i] = 0;
			mMax[i] = 0;
		}

		mAllCounter = 0;
		mCounter = 0;

	}

	/******************************************************************
	 *
	 * resetSumMax 累計値と最大値のリセット
	 *
	 *******************************************************************/
	public void resetSumMax() {

		for (int i = 0; i <= THE_NUMBER_OF_ALL_SCENE; i++) {
			mSceneSum[i] = 0;
			mMax[i] = 0;
		}
	}

	/**
	 * 今の評価しているシーンを設定する.
	 *
	 * @param nowScene
	 *            評価するシーン
	 */
	public void setNowScene(final String nowScene) {
		mScene = nowScene;
	}

	/**
	 * Return Now AI Scene
	 *
	 * @return 今評価しているAIシーン
	 */
	public String getNowScene() {
		return mScene;
	}

	/**
	 * シーン名をシーンIDに変換する.
	 *
	 * @param nowScene
	 *            シーン名
	 * @return シーンIDを返す
	 */
	public int getNowSceneToId(String nowScene) {
		// Ids match aryScene indices: 1–5 come from scene scores and 6–9 from object labels.
		switch (nowScene) {
		case "flower":
			return 1;
		case "food":
			return 2;
		case "sunrise":
			return 3;
		case "bw_board":
			return 4;
		case "firework":
			return 5;
		case "person":
			return 6;
		case "train":
			return 7;
		case "cat":
			return 8;
		case "dog":
			return 9;
		default:
			return -1;
		}
	}

	/**
	 * シーンIDをシーン名に変換する.
	 *
	 * @param nowId
	 *            シーンID
	 * @return シーン名を返す
	 */
	public String getNowIdToScene(int nowId) {

		// Inverse of getNowSceneToId; any id outside 1..9, such as 10 after the last scene, gives
		// "none".
		switch (nowId) {
		case 1:
			return "flower";
		case 2:
			return "food";
		case 3:
			return "sunrise";
		case 4:
			return "bw_board";
		case 5:
			return "firework";
		case 6:
			return "person";
		case 7:
			return "train";
		case 8:
			return "cat";
		case 9:
			return "dog";
		default:
			return "none";
		}
	}

	/**
	 * Returns the list held in the field, which oneScenereset clears.
	 */
	public ArrayList<TestNG> getNGData() {
		return mNGData;
	}

	public float getThreshold(String nowScene) {
		// Ids up to 5, including -1 for an unknown name, use the scene table; ids 6–9 use the
		// object table.
		if (getNowSceneToId(nowScene) <= THE_NUMBER_OF_NOT_OBJECT_SCENE) {
			return Definition.sSceneThreshold.get(nowScene);
		} else if (getNowSceneToId(nowScene) <= THE_NUMBER_OF_ALL_SCENE) {
			return Definition.sObjectThreshold.get(nowScene);
		}

		return 1.0f;
	}

	/**
	 * Ratio from the latest judgeOneScene call, kept until the next judgement.
	 */
	public float getOneSceneResult() {
		return mOneSceneResult;
	}

}
