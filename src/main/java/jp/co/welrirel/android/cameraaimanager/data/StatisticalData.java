/*
 * Tracks the last 15 samples of a float series. On each addData it appends the running mean of
 * those samples, their sample standard deviation and the mean of the newest five, each to its own
 * bounded history. The four histories stay aligned entry by entry until clearData empties them
 * together, and getLastData returns the newest entry of each.
 */
package jp.co.welrirel.android.cameraaimanager.data;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;

public class StatisticalData {

    private static final String TAG = StatisticalData.class.getSimpleName();

    public static final int MAX_SIZE = 15;
    public static final int SHORT_AVG = 5;

    private FiniteList<Float> mDataList = new FiniteList<Float>(MAX_SIZE);
    private FiniteList<Float> mAvgList = new FiniteList<Float>(MAX_SIZE);
    private FiniteList<Float> mAvgListShort = new FiniteList<Float>(SHORT_AVG);
    private FiniteList<Float> mStdevList = new FiniteList<Float>(MAX_SIZE);

    private Float avg(FiniteList<Float> list){
        float sum = 0;
        for (float data : list.getList()) {
            sum += data;
        }
        // An empty list yields null.
        return (list.size() > 0) ? sum / list.size() : null;
    }

    private float avgShort(FiniteList<Float> list) {
        float sum = 0;
        int read = 0;
        // Walks from the newest entry backward and stops after SHORT_AVG values; with 3 samples,
        // all three are averaged.
        for (int i = list.size() - 1; i >= 0; i--) {
            sum += list.get(i);
            if (++read == SHORT_AVG) {
                break;
            }
        }
        return (read > 0) ? sum / read : null;
    }

    private Float stdev(FiniteList<Float> list){
        Float stdev = null;
        Float avg = avg(list);

        if (avg != null && list.size() > 1) {
            float var = 0;
            for (float data : list.getList()) {
                var += (avg - data) * (avg - data);
            }
            // Divides by n − 1 (sample variance): samples 2 and 4 give mean 3, variance 2 and
            // deviation about 1.41. With one sample the result is null.
            var /= list.size() - 1;
            stdev = (float)Math.sqrt(var);
        }
        return stdev;
    }

    public void addData(float data) {
        mDataList.add(data);
        mAvgList.add(avg(mDataList));
        // After the first sample this records null, so the stdev history can hold null entries.
        mStdevList.add(stdev(mDataList));
        mAvgListShort.add(avgShort(mDataList));
    }

    public void clearData(){
        mDataList.clear();
        mAvgList.clear();
        mStdevList.clear();
        mAvgListShort.clear();
    }

    public ArrayList<Float> getAvgList() {
        return mAvgList.getList();
    }

    public ArrayList<Float> getAvgListShort() {
        return mAvgListShort.getList();
    }

    public ArrayList<Float> getDataList() {
        return mDataList.getList();
    }

    /**
     * Order is sample, mean, stdev, short mean; all four are null with no data, and stdev alone
     * may be null after one sample.
     */
    public Float[] getLastData(){
        if (mDataList.size()     > 0 &&
                mAvgList.size()  > 0 &&
                mStdevList.size()> 0 &&
                mAvgListShort.size() > 0) {
            try {
                return new Float[]{
                        mDataList.getLast(),
                        mAvgList.getLast(),
                        mStdevList.getLast(),
                        mAvgListShort.getLast()};
            } catch (Exception e) {
                AILog.w(TAG, "getLastData()", e);
            }
        }
        return new Float[]{null, null, null, null};
    }

    public int getSample() {
        return mDataList.size();
    }

    public ArrayList<Float> getStdevList() {
        return mStdevList.getList();
    }
}
