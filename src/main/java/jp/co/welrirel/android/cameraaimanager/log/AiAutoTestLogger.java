/*
 * Runs the timed recognition test. Engine callbacks store the latest scene and object lists in an
 * AIResult, and a Timer started in the constructor samples them through outputLog every 333 ms.
 * Elapsed time alternates between a margin, when nothing is sampled, and a 10-second window whose
 * samples feed AiAutoTest; closing a window judges the batch and clears the sample data. When a
 * scene's tenth batch is judged, the result is appended to a TEST_RESULT file and the test moves
 * to the next scene id. After id 9, sampling stops. finish cancels the timer.
 */
package jp.co.welrirel.android.cameraaimanager.log;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.CoolViewList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;

/** AI自動テストのログを管理する. */
public class AiAutoTestLogger implements IEngineListener {

	private final static String	TAG	= "AiAutoTestLogger";

	/* コンテキストを保持します. */
	private Context mContext;

	/* AI結果を保持します. */
	private AIResult mAIResult;

	/* ログのタイマー */
	Timer mTimer;

	/* 何秒にログを取ります */
	public static final long OUTPUT_PERIOD = 333;

    /* Make ファイル保存名 */
	private String mAiAutoTestFilename;

	/* 一バッチ毎の時間 */
	private final float ONE_LAP_TIME = 10;	/* 秒 */

	/**
	 * Gap before each window; firework scenes use 25 seconds instead.
	 */
	private final float MARGIN_TIME = 10;	/* 秒 */
	private final float MARGIN_FIREWORK_TIME = 25;	/* 秒 */
	/**
	 * Compared with the next scene id; reaching 10 means all nine scenes are done.
	 */
	private final float TEST_LAST_SCENE = 10;	/* 秒 */

	private long mStartTime;

	private boolean mIsBatOK = false;

	private int mNowSceneId = 1;
	private boolean mIsMarginTimeNow = true;
	private boolean mIsTestFin = false;

	/* シーンの間隔時間 */
	private float mMarginTime = MARGIN_TIME;	/* 秒 */

	/**
	 * Sums of window lengths and of margins; a phase ends once elapsed time passes their total.
	 * The first margin ends past 10 s (lap becomes 10), and the window closes past 20 s (margin
	 * becomes 20), so the next window runs 30–40 s.
	 */
	private float mLapCounter = 0;
	private float mMarginCounter = MARGIN_TIME;

	private AiAutoTest mAiAutoTest = new AiAutoTest();

	/**
	 * コンストラクタ. AI結果を生成し、自動ログを開始します。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public AiAutoTestLogger(final Context context) {
		/* インスタンスを保持します */
		mTimer = new Timer();
		mContext = context;
		mAIResult = new AIResult(context);

		/* 時間表示のため */
		mAiAutoTestFilename = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		mStartTime = System.currentTimeMillis();

		/* 自動ログを開始 */
		mTimer.schedule(new OutputTimer(), 0, OUTPUT_PERIOD);

	}

	public class OutputTimer extends TimerTask {
		@Override
		public void run() {
			outputLog();
		}
	}

	@Override
	public void onHashCalculated(HashInfo hashInfo) {
	}

	@Override
	public void onDetected(ObjectList list) {
		AILog.v(TAG, "onDetected() start:" + list);
		mAIResult.setObjectList(list);
		AILog.v(TAG, "onDetected() end");
	}

	@Override
	public void onSceneChanged(SceneList scene) {
		AILog.v(TAG, "onSceneChanged() start scene=" + scene);
		mAIResult.setSceneList(scene);
		AILog.v(TAG, "onSceneChanged() end");
	}

	@Override
	public void onFrameScoreCalculated(FrameScore score) {
	}

	@Override
	public void onCoolViewFound(CoolViewList list) {
	}

	/* データのログをクリアする */
	private void clearLogData() {
		mIsBatOK = false;
	}

	/** タイマーを停止する. */
	@Override
	public void finish() {
		mTimer.cancel();
	}

	/** ログを出力します. */
	public void outputLog() {
		/* 終了時点のシステム時刻を取得(ミリ秒) */
		long nowTime = Calendar.getInstance().getTimeInMillis();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		/* AIの時間 */
		final String timeString = String.format(Locale.US, "%.3f",
				(float) (nowTime - mStartTime) / 1000.0000000f);

		float nowTimeF = (float) (nowTime - mStartTime) / 1000.0000000f;

		/**************************************************************
		 *
		 * マージンタイムの判断
		 *
		 **************************************************************/
		if (mIsTestFin || mIsMarginTimeNow) {
			// Ends the margin and advances the lap total, which sets when the coming window ends.
			if (nowTimeF > mMarginCounter + mLapCounter) {
				mIsMarginTimeNow = false;
				mLapCounter += ONE_LAP_TIME;
			}

			// Once mIsTestFin is set, every call returns here and no further samples are taken.
			clearLogData();

			return;
		}

		if (nowTimeF > (mLapCounter + mMarginCounter)) {

			/* 判断データを追加する */
			mIsBatOK = mAiAutoTest.calculatedOneSceneBat();

			/* バッチ毎のデータクリア */
			mAiAutoTest.resetData();

			/* マージンタイムにする */
			mIsMarginTimeNow = true;

			/* マージンカウンタ外し */
			mMarginCounter += mMarginTime;

		} else {

			/***************************************************
			 *
			 * リアルタイム取りデータ処理
			 *
			 ****************************************************/

			/* データを更新する */
			mAiAutoTest.dataCalculator(mAIResult.getSceneList().getArray(),
					mAIResult.getObjectList().getList());
		}

		// True only in the call that judged a scene's tenth batch; clearLogData resets it
		// afterwards.
		if (mIsBatOK) {
			String logString = LogUtil.connectString(" ", timeString, LogUtil
					.aiTestToString(mAiAutoTest.getNowScene(),
							mAiAutoTest.getNGData(),
							mAiAutoTest.getOneSceneResult(), " "));

			/* 結果のログを入れる */
			LogUtil.fileOutput(mContext, "TEST_RESULT_" + mAiAutoTestFilename,
					logString);

			/* 次のシーンへ移行 */
			mNowSceneId = mAiAutoTest.getNowSceneToId(mAiAutoTest.getNowScene()) + 1;

			// After "dog" (id 9), the id becomes 10 and the scene becomes "none".
			mAiAutoTest.setNowScene(mAiAutoTest.getNowIdToScene(mNowSceneId));

			/* テスト完成の判断 */
			if (mNowSceneId >= TEST_LAST_SCENE) {
				mIsTestFin = true;
			}

			/* テスト用の設置 */
			if ("firework".equals(mAiAutoTest.getNowScene())) {
				// The margin before the new scene's first batch was already added at the old
				// length, so a 25-second gap first appears after firework's first batch.
				mMarginTime = MARGIN_FIREWORK_TIME;
			} else {
				mMarginTime = MARGIN_TIME;
			}

			// Clears the batch and pass counts and the failure list for the next scene.
			mAiAutoTest.oneScenereset();

		}

		clearLogData();
	}

}
