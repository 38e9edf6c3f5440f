/*
 * Polls the CPU scaling ceiling from sysfs and tells registered observers when it changes. The
 * constructor starts a Timer that runs CheckTimer at once and then every five seconds on the
 * timer's thread. Each run reads getCPUFrequency and passes the value to each observer only if it
 * differs from the last one. finish cancels the timer, and the instance cannot restart polling
 * after that.
 */
package jp.co.welrirel.android.cameraaimanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThermalWatcher {

  // TAGは15字以内
  private static final String TAG = ThermalWatcher.class.getSimpleName();

  public static final int NONE = -1;

  /**
   * Last value read; because it starts at NONE, a failed first read, which also gives NONE,
   * notifies nobody.
   */
  public int mCPUFrequency = NONE;
  private static final String SDM630_THERMAL_COOLING_DEVICE_MAX_STATE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
  private static final int SDM630_SCALING_MAX_FREQ_ARRAY[] = {
      2208000,
      2150400,
      2016000,
      1881600,
      1670400,
      1516800,
      1344000,
      1113600,
      787200
  };

  private static final long CHECK_INTERVAL = 5000;

  private Timer mTimer = new Timer();

  /**
   * Copy-on-write list, so registering or removing observers from another thread does not disturb
   * a notification loop in progress.
   */
  public List<IThermalObserver> mThermalObserver = new CopyOnWriteArrayList<IThermalObserver>();

  public interface IThermalObserver {

    public abstract void update(int cpu_freq);
  }

  public class CheckTimer extends TimerTask {

    @Override
    public void run() {
      int freq = getCPUFrequency();
      if (mCPUFrequency != freq) {
        mCPUFrequency = freq;
        for (IThermalObserver observer : mThermalObserver) {
          // An observer that throws is logged and skipped, so the rest still get the update.
          try {
            observer.update(mCPUFrequency);
          } catch (Exception e) {
            AILog.w(TAG, "run() observer=" + observer + " :", e);
          }
        }
      }
    }
  }

  public ThermalWatcher() {
    mTimer.schedule(new CheckTimer(), 0, CHECK_INTERVAL);
  }

  public void finish() {
    mTimer.cancel();
  }

  // Subject側のメソッド
  public void registerObserver(IThermalObserver observer) {
    AILog.d(TAG, "registerObserver() start observer=" + observer);
    // Duplicates are ignored, so one observer is notified at most once per change.
    if (!mThermalObserver.contains(observer)) {
      mThermalObserver.add(observer);
    }
  }

  // Subject側のメソッド
  public void unregisterAllObserver() {
    //いったんすべてのオブサーバクライアントがデタッチする
    AILog.d(TAG, "unregisterAllObserver() start");
    mThermalObserver.clear();
  }

  // Subject側のメソッド
  public void unregisterObserver(IThermalObserver observer) {
    AILog.d(TAG, "unregisterObserver() start observer=" + observer);
    mThermalObserver.remove(observer);
  }

  public static int getCPUFrequency() {
    int freq = NONE;
    BufferedReader input = null;
    try {
      /**
       * スケーリング時に使用する上限値Hzを取得
       */
      input = new BufferedReader(
          new FileReader(new File(SDM630_THERMAL_COOLING_DEVICE_MAX_STATE)));
      String cpuFreq = input.readLine();
      // An empty file gives a null line and a non-numeric value fails parseInt; both land in the
      // catch and return NONE (-1).
      freq = Integer.parseInt(cpuFreq);
      AILog.v(TAG, "freq=" + freq);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return freq;
  }

}
