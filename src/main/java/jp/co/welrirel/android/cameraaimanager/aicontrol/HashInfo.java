/*
 * Pairs the hash computed for one frame with its distance. The array is stored and returned
 * exactly as passed, so a caller holding it sees any changes.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

public class HashInfo {
    private int mDistance;
    private int[] mHash;

    public HashInfo(int[] hash, int difference) {
        mHash = hash;
        mDistance = difference;
    }

    public int getDistance() {
        return mDistance;
    }

    public int[] getHash() {
        return mHash;
    }

    public String toString() {
        return "[distance=" + mDistance + " hash=" + DifferenceHash.toStringHash(mHash) + "]";
    }
}
