/*
 * Application object reachable statically through getInstance. It lazily builds a PlayerSettings
 * that callers share until resetContextHelper drops it and the next getContextHelper creates a new
 * one.
 */
package jp.co.welrirel.android.shmediaplayer;

import android.app.Application;
import android.content.res.Resources;

import app.movie.info.PlayerSettings;

public class SHApplication extends Application {

    /** アプリケーションインスタンス */
    private static SHApplication instance;
    /** PlayerSettings */
    private PlayerSettings contextHelper;

    /**
     * 静的インスタンス
     */
    public static SHApplication getInstance() {
        return instance;
    }

    public SHApplication() {
        // Only the first instance constructed is kept.
        if (instance == null) {
            instance = this;
        }
    }

    public PlayerSettings getContextHelper() {
        if (contextHelper == null) {
            // If construction throws, the trace is printed and null is returned; the next call
            // tries again.
            try {
                contextHelper = new PlayerSettings(this.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contextHelper;
    }

    /**
     * config_exAreaEnableが有効かどうか確認する
     * @return 有効:true 無効:false
     */
    public boolean isExAreaEnabled() {
        int id = Resources.getSystem().getIdentifier("config_exAreaEnable", "bool", "android");
        // Identifier 0 means the platform defines no such bool resource, so the feature counts as
        // off.
        if (id == 0) {
            return false;
        }
        return getApplicationContext().getResources().getBoolean(id);
    }

    /**
     * PlayerSettingsを初期化
     */
    public void resetContextHelper() {
        contextHelper = null;
    }
}
