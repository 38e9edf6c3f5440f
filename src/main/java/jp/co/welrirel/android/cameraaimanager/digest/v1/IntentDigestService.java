/*
 * Handles digest requests one intent at a time on the IntentService worker thread, in two ways.
 * ACTION_CALC_PROGRESS hands the manager's current bundle and tag list to a new ScenarioMaker to
 * calculate progress. ACTION_MAKE_SCENARIO uses the "fileName" extra as a key to fetch that
 * recording's bundle and list. It builds a scenario only if that key's progress is exactly 100,
 * then sends usage data and removes the key from the manager.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.log.DataAnalysis;

/**
 * ダイジェスト用のサービス処理を行う
 */
public class IntentDigestService extends IntentService {

    /** Digest進捗確認アクション */
    public  static final String ACTION_CALC_PROGRESS = "jp.co.welrirel.android.cameraaimanager.action.DIGEST_CALC_PROGRESS";
    /** Digestシナリオ生成アクション */
    public  static final String ACTION_MAKE_SCENARIO = "jp.co.welrirel.android.cameraaimanager.action.DIGEST_MAKE_SCENARIO";
    /** ログ用タグ */
    private static final String TAG = IntentDigestService.class.getSimpleName();
    /** ダイジェスト用判定値管理クラス */
    private DigestTagManager mDigestTagManager = DigestTagManager.getInstance();

    /**
     * コンストラクタ
     */
    public IntentDigestService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * 処理
     * @param intent インテント
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            try {

                // Only the make-scenario branch uses the key; the progress branch only logs it.
                String key = intent.getStringExtra("fileName");
                AILog.d(TAG, "onHandleIntent() start intent=" + intent + " key=" + key);
                ScenarioMaker scenarioMaker = new ScenarioMaker(getApplicationContext());
                boolean ret = false;
                // Any action other than the two constants does nothing. A null action makes the
                // String switch throw NullPointerException, which the catch below logs.
                switch (intent.getAction()) {
                case ACTION_CALC_PROGRESS:
                    // 進捗計算
                    Bundle bundle = mDigestTagManager.getCurrentBundle();
                    ArrayList<DigestTag> list = mDigestTagManager.getCurrentList();
                    scenarioMaker.calculateProgress(bundle, list);
                    break;
                case ACTION_MAKE_SCENARIO:
                    // シナリオ作成
                    bundle = mDigestTagManager.getBundle(key);
                    list = mDigestTagManager.getList(key);
                    // Below 100, ret stays false, but the usage log and the removal still run for
                    // this key.
                    if (mDigestTagManager.getProgress(key) == 100) {
                        ret = scenarioMaker.makeScenario(bundle, list);
                        AILog.d(TAG, "onHandleIntent() end ret=" + ret);
                    } else {
                        AILog.d(TAG, "onHandleIntent() end progress is not enough");
                    }
                    // ログ送信
                    long time = 0;
                    if (list != null && !list.isEmpty()) {
                        // Integer division truncates, so 15300 becomes 15. The time stays 0 when
                        // there is no tag.
                        time = list.get(list.size() - 1).time / 1000L;
                    }
                    // The result is sent as "true" or "false". Progress is read again here, so
                    // this must happen before remove clears the key.
                    DataAnalysis.sendUsageStatus(getApplicationContext(),
                            "live_story_scenario", String.valueOf(ret),
                            mDigestTagManager.getProgress(key), time);
                    // 管理情報を削除
                    mDigestTagManager.remove(getApplicationContext(), key);
                    break;
                }
            } catch (Exception e) {
                // If a step throws before remove, the key's entries are left in the manager.
                AILog.w(TAG, "onHandleIntent()", e);
            }
        }
    }
}
