/*
 * Background worker that runs ScenarioMaker on tag lists held by the shared DigestTagManager
 * singleton. The progress action computes progress from the manager's current bundle and list. The
 * scenario action reads the bundle and list stored under the intent's "fileName" extra and builds
 * a scenario only when that entry's progress is 100. It then reports the outcome and removes the
 * entry. IntentService handles intents one at a time on a worker thread.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.log.DataAnalysis;

public class IntentDigestService extends IntentService {

	private static final String TAG = IntentDigestService.class.getSimpleName();
	
	public static final String ACTION_CALC_PROGRESS = "jp.co.welrirel.android.cameraaimanager.action.DIGEST_CALC_PROGRESS";
	public static final String ACTION_MAKE_SCENARIO = "jp.co.welrirel.android.cameraaimanager.action.DIGEST_MAKE_SCENARIO";
	
	private DigestTagManager mDigestTagManager;
	
	public IntentDigestService() {
		super(TAG);
		
		mDigestTagManager = DigestTagManager.getInstance();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			try {
			String key = intent.getStringExtra("fileName");
			
			AILog.d(TAG, "onHandleIntent() start intent="+intent + " key=" + key);
	
			ScenarioMaker scenarioMaker = new ScenarioMaker(getApplicationContext());
			boolean ret = false;
			// A null action makes the string switch throw, and the catch below logs it.
			switch(intent.getAction()) {
			
				case ACTION_CALC_PROGRESS:
					// 進捗計算
					scenarioMaker.calculateProgress(mDigestTagManager.getCurrentBundle(), mDigestTagManager.getCurrentList());
					break;
				
				case ACTION_MAKE_SCENARIO:
					// 動画生成
					Bundle bundle = mDigestTagManager.getBundle(key);
					ArrayList<DigestTag> list = mDigestTagManager.getList(key);
					
					// When progress is below 100, ret stays false, but the statistic is still sent
					// and the entry is still removed.
					if (mDigestTagManager.getProgress(key) == 100) {
						ret = scenarioMaker.makeScenario(bundle, list);
						AILog.d(TAG, "onHandleIntent() end ret="+ret);
					} else {
						AILog.d(TAG, "onHandleIntent() end progress is not enough");
					}
					
					long movieSecond = 0;
					if (list != null && !list.isEmpty()) {
						// Tag time is in milliseconds; integer division gives seconds, e.g. 12345
						// becomes 12. It stays 0 when there is no tag.
						movieSecond = list.get(list.size()-1).time / 1000;
					}
					// Reports the result, the progress and the length in seconds. The remove after
					// it runs whether or not a scenario was made, so a later request with the same
					// key finds no data.
					DataAnalysis.sendUsageStatus(getApplicationContext(), "live_story_scenario", String.valueOf(ret), Integer.valueOf(mDigestTagManager.getProgress(key)), Long.valueOf(movieSecond));
					// 変数の保存数を抑えるために処理完了次第削除する
					mDigestTagManager.remove(getApplicationContext(), key);
					
					break;
				default:
			}
			} catch (Exception e) {
				// Any exception is logged as a warning and the intent is dropped. A failure before
				// the remove leaves the key's entry in the manager.
				AILog.w(TAG, "onHandleIntent()", e);
			}
		}
	}
}
