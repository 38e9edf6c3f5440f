/*
 * An immutable pair made of a result code and the state to move to next. Each state method returns
 * one, and PlayerAIManager returns the code and replaces its current state with getState().
 */
package jp.co.welrirel.android.cameraaimanager.player.state;

import jp.co.welrirel.android.cameraaimanager.CameraAIManager;

/**
 * 処理結果と遷移先状態を保持する.
 */
public class Result {

    private static final String TAG = Result.class.getSimpleName();

    // 処理結果
    private final int mResultCode;
    // 遷移先状態
    private final ManagerStateBase mNextState;

    /**
     * The constructor is package-private, so only the state classes create results.
     */
    Result(int result, ManagerStateBase next) {
        mResultCode = result;
        mNextState = next;
    }

    /**
     * 処理結果を返す.
     *
     * @return 処理結果
     */
    public int getCode() {
        return mResultCode;
    }

    /**
     * 遷移先状態を返す.
     *
     * @return 遷移先状態
     */
    public ManagerStateBase getState() {
        return mNextState;
    }

    @Override
    public String toString() {
        // Produces text such as "1 (name) state=IdleState", where the name comes from
        // CameraAIManager.getCodeName and the state part from the state's toString.
        return mResultCode + " (" + CameraAIManager.getCodeName(mResultCode) + ") state=" + mNextState;
    }
}// class
