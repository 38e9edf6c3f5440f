package jp.co.welrirel.android.cameraaimanager.state;

import jp.co.welrirel.android.cameraaimanager.CameraAIManager;

/**
 * State pattern result
 *
 * @see    CameraAIManager
 */

public class Result {

    /** Log tag */
    private static final String TAG = Result.class.getSimpleName();

    /** Result code */
    private int mResultCode;

    /** Next state */
    private ManagerStateBase mNextState = null;

    /**
     * Constructor
     *
     * @param resultCode Return code
     * @param state      Next state
     */
    Result(int resultCode, ManagerStateBase state) {
        // Both fields are set only here and have no setters, so a Result does not change after
        // creation.
        mResultCode = resultCode;
        mNextState = state;
    }

    /**
     * Get return code
     *
     * @return Return code
     */
    public int getCode() {
        return mResultCode;
    }

    /**
     * Get next state instance
     *
     * @return State instance
     */
    public ManagerStateBase getState() {
        // This is either the current state (when staying) or a newly built state to switch to.
        return mNextState;
    }

    /**
     * Get return code as string
     *
     * @return Return code as string
     */
    @Override
    public String toString() {
        // The name for the code is looked up from CameraAIManager, so the string follows its
        // table.
        return mResultCode + " (" + CameraAIManager.getCodeName(mResultCode) + ") state=" + mNextState;
    }

}
