/*
 * Remembers which target object ids have already been shot during the current normal guard, so
 * that only a newly seen target can fire an object trigger. ShutterGuardChecker adds ids on each
 * accepted shutter, asks check during the guard, and clears the set when the guard resets.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import android.util.SparseBooleanArray;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;

public class TargetIdManager {

    private static final String TAG = TargetIdManager.class.getSimpleName();
    /**
     * Used as a set: add only ever stores true, so every key present is a seen id, and a missing
     * key reads as false.
     */
    private SparseBooleanArray mTargetIdMap;

    public TargetIdManager () {
        mTargetIdMap = new SparseBooleanArray();
    }

    public void add(ArrayList<ObjectInfoEx> list) {
        AILog.d(TAG, "add() start IdMap=" + toString());

        try {
            for (ObjectInfoEx object : list) {
                mTargetIdMap.put(object.getId(), true);
            }
        } catch (Exception e) {
            AILog.w(TAG, "add()", e);
        }

        AILog.d(TAG, "add() end IdMap=" + toString());
    }

    /**
     * Returns true if any id in the list is missing from the set. An empty list returns false, and
     * so does a null list, because the NullPointerException is caught and logged. A repeated id
     * makes no difference to the result.
     */
    public boolean check(ArrayList<ObjectInfoEx> list) {
        AILog.d(TAG, "check() start IdMap=" + toString());
        boolean ret = false;
        String logMsg = "{ ";

        try {
            for (ObjectInfoEx object : list) {
                int id = object.getId();
                logMsg += id + " ";
                if (!mTargetIdMap.get(id)) {
                    ret = true;
                }
            }
            logMsg += "}";
        } catch (Exception e) {
            AILog.w(TAG, "check()", e);
        }

        AILog.d(TAG, "check() end targetList=" + logMsg + " IdMap=" + toString());
        return ret;
    }

    public void clear() {
        AILog.d(TAG, "clear()");
        mTargetIdMap.clear();
    }

    @Override
    public String toString() {
        String ret = "{ ";
        for (int i = 0; i < mTargetIdMap.size(); i++) {
            int key = mTargetIdMap.keyAt(i);
            ret += key + " ";
        }
        ret += "}";
        return ret;
    }
}
