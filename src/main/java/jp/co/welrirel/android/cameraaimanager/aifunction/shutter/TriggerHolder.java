/*
 * Stores per-shutter data by trigger id (the trigger, its framing info and its cool-view list) and
 * keeps the latest object and score triggers under two keys. addShutterTrigger also pushes each
 * new trigger to the registered observers. The maps are plain HashMaps, so a lookup for an id that
 * was never added returns null.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.FramingInfo;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.CoolViewList;

public class TriggerHolder {
    private static final String TAG = TriggerHolder.class.getSimpleName();
    public static final int KEY_OBJECT = 1;
    public static final int KEY_SCORE = 2;
    private Map<Integer, Trigger> mTriggerMap = new HashMap<Integer, Trigger>();
    private Map<Integer, FramingInfo> mFramingMap = new HashMap<Integer, FramingInfo>();
    private Map<Integer, CoolViewList> mCoolViewMap = new HashMap<Integer, CoolViewList>();
    private Trigger mScoreTrigger = null;
    private Trigger mObjectTrigger = null;

    /**
     * A copy-on-write list, so an observer can register or unregister while addShutterTrigger is
     * iterating; that iteration continues over the earlier snapshot.
     */
    public List<ITriggerObserver> mTriggerObserver = new CopyOnWriteArrayList<ITriggerObserver>();

    public interface ITriggerObserver{
        void update(Trigger trigger);
    }

    public void addShutterTrigger(int id, Trigger trigger) {
        AILog.d(TAG, "addShutterTrigger() start id=" + id + " trigger=" + trigger);
        mTriggerMap.put(id, trigger);

        // Each observer is called in its own try block, so one that throws is logged and the rest
        // are still notified.
        for (ITriggerObserver observer : mTriggerObserver) {
            try {
                observer.update(trigger);
            } catch (Exception e){
                AILog.w(TAG, "addShutterTrigger() observer=" + observer + " :", e);
            }
        }
    }

    public void addFramingInfo(int id, FramingInfo framingInfo) {
        mFramingMap.put(id, framingInfo);
    }

    public void addCoolView(int id, CoolViewList coolViewList) {
        mCoolViewMap.put(id, coolViewList);
    }

    public Trigger getTrigger(int id) {
        return mTriggerMap.get(id);
    }

    /**
     * Derived from the map size, so it equals the highest id only when ids were added as 0, 1, 2
     * and so on without gaps. For example, ids 0, 1 and 2 give 3 - 1 = 2. An empty map gives -1,
     * and a repeated id overwrites its entry without growing the size.
     */
    public int getLastShutterTriggerId() {
        return mTriggerMap.size() - 1;
    }

    public FramingInfo getFramingInfo(int id) {
        return mFramingMap.get(id);
    }

    public CoolViewList getCoolView(int id) {
        return mCoolViewMap.get(id);
    }

    /**
     * Keys other than KEY_OBJECT and KEY_SCORE are ignored, and getLastTrigger returns null for
     * them.
     */
    public void setLastTrigger(int key, Trigger trigger) {

        switch (key) {
        case KEY_OBJECT:
            mObjectTrigger = trigger;
            break;
        case KEY_SCORE:
            mScoreTrigger = trigger;
            break;

        default:
            break;
        }
    }

    public Trigger getLastTrigger(int key) {

        switch (key) {
        case KEY_OBJECT:
            return mObjectTrigger;
        case KEY_SCORE:
            return mScoreTrigger;

        default:
            return null;
        }
    }

    /**
     * An observer that is already in the list, by equals, is not added twice, so it is notified
     * once per trigger.
     */
    public void registerObserver(ITriggerObserver observer) {
        AILog.d(TAG, "registerObserver() start observer=" + observer);
        if (!mTriggerObserver.contains(observer)) {
            mTriggerObserver.add(observer);
        }
    }

    public void unregisterObserver(ITriggerObserver observer) {
        AILog.d(TAG, "unregisterObserver() start observer=" + observer);
        mTriggerObserver.remove(observer);
    }

    public void unregisterAllObserver() {
        AILog.d(TAG, "unregisterAllObserver() start");
        mTriggerObserver.clear();
    }
}
