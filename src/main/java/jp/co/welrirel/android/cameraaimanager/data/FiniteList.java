/*
 * Keeps the most recent items up to a fixed capacity in an ArrayList, dropping the oldest when
 * full; with capacity 3, adding a, b, c, d leaves b, c, d. getList exposes the live backing list,
 * so callers see later additions and evictions.
 */
package jp.co.welrirel.android.cameraaimanager.data;

import java.util.ArrayList;

public class FiniteList<T> {

    private int mMaxSize = -1;
    private ArrayList<T> mList = new ArrayList<T>();

    public FiniteList(int maxSize) {
        mMaxSize = maxSize;
    }

    public boolean add(T data) {
        if (mList.size() >= mMaxSize) {
            mList.remove(0);
        }
        mList.add(data);
        return true;
    }

    public void clear() {
        mList.clear();
    }

    @Override
    public FiniteList clone(){
        // Re-adding in order into a list of the same capacity reproduces the contents, while the
        // elements themselves are shared.
        FiniteList clone = new FiniteList(mMaxSize);
        for(int i = 0; i < mList.size(); i++){
            clone.add(mList.get(i));
        }
        return clone;
    }

    public T get(int i) {
        return mList.get(i);
    }

    public T getLast() {
        return (mList.size() == 0) ? null : mList.get(mList.size() - 1);
    }

    public ArrayList<T> getList() {
        return mList;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public boolean remove(int i) {
        if (0 <= i && i < mMaxSize && i < mList.size()) {
            mList.remove(i);
            return true;
        }
        return false;
    }

    public int size() {
        return mList.size();
    }

    @Override
    public String toString() {
        return "[size=" + size() + " max=" + mMaxSize + " last=" + getLast() + "]";
    }
}
