/*
 * Holds one cut of the source video for a digest: its time, play speed and transition settings.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

/**
 * ダイジェストに含める元動画のカット情報クラスです。
 */
public class CutInfo {
    public long time;           // 撮影開始からの時間
    public float playSpeed;     // 再生速度
    public int transitionType;  // 遷移方法
    public long transitionTime; // 遷移時間


    /**
     * Package-private, so cuts are built only inside this package.
     */
    CutInfo(final long time, final float playSpeed, final int transitionType, final long transitionTime) {
        this.time = time;
        this.playSpeed = playSpeed;
        this.transitionType = transitionType;
        this.transitionTime = transitionTime;
    }

    /**
     * 下地の動画に必要な再生時間を取得します。<br>
     * <br>
     * @return 再生時間
     */
    public long getNeedTime() {
        // Multiplies time by playSpeed and truncates: time 1500 at speed 0.5 gives 750.
        return (long) ((float) time * playSpeed);    // 再生時間
    }

    @Override
    public String toString() {
        String ret = "";
        ret += "[";
        ret += "time=" + time;
        ret += " playSpeed=" + playSpeed;
        ret += " transitionType=" + transitionType;
        ret += " transitionTime=" + transitionTime;
        ret += "]";
        return ret;
    }
}
