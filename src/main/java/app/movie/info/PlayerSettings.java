/*
 * Loads player preferences from the private "SHMediaPlayer" SharedPreferences into fields in the
 * constructor. Callers read and change them through getters and setters, reread them with reload,
 * and write all six back with save. The visible-ex-area value is stored under one of two keys,
 * chosen by a device check. When that value is absent, its default comes from display checks in
 * PlayerUtil. Setters change only the in-memory copy until save is called.
 */
package app.movie.info;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;

public class PlayerSettings {

    private String logTag = "SHMediaPlayerInfoManager";

    private SharedPreferences prefs = null;
    private int soundEffect = 0;
    private boolean loopPlay = false;
    private boolean rotateEnabled = true;
    private int rotateMode = 0;
    private boolean visibleExArea = false;
    private boolean fullscreen = false;
    /**
     * Default for the visible-ex-area setting when nothing is stored: false on a display with a
     * cutout or on a screen that PlayerUtil.isSmallScreen reports as small, true otherwise.
     */
    private boolean computeDefaultVisibleExArea(Context context) {
        if (PlayerUtil.hasDisplayCutout(context)) {
            return false;
        }
        if (PlayerUtil.isSmallScreen()) {
            return false;
        }
        return true;
    }

    /**
     * Picks the key by device, so legacy devices and all others keep separate stored values. save
     * and both loaders use the same choice.
     */
    private String getVisibleExAreaKey() {
        return PlayerUtil.isLegacyDevice() ? "visible_ex_area" : "visible_ex_area_after_sdk_version_p";
    }

    public PlayerSettings(final Context context) {
        super();
        prefs = context.getSharedPreferences("SHMediaPlayer", Context.MODE_PRIVATE);
        setSoundEffect(prefs.getInt("Movie_SoundEffect", 0));
        setLoopPlay(prefs.getBoolean("IS_LOOP_PLAY", false));
        setRotateEnabled(prefs.getBoolean("is_rotate_enabled", true));
        setRotateMode(prefs.getInt("is_rotate_mode", 0));
        boolean defaultBoolean = computeDefaultVisibleExArea(context);
        // The computed default is used only when the chosen key has never been saved.
        setVisibleExArea(prefs.getBoolean(getVisibleExAreaKey(), defaultBoolean));
        setFullscreen(prefs.getBoolean("enable_fullscreen", false));
    }

    /**
     * Reads a static flag of the movie player activity, not a stored preference.
     */
    public boolean isMultiWindow() {
        return SHMediaMoviePlayerActivity.inMultiWindowMode;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public int getSoundEffect() {
        return soundEffect;
    }

    public boolean isLoopPlay() {
        return loopPlay;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public int getRotateMode() {
        return rotateMode;
    }

    public boolean isVisibleExArea() {
        AppLog.debug(logTag, "getVisibleExArea: visibleExArea=%b.", visibleExArea);
        return visibleExArea;
    }


    /**
     * Reads from the SharedPreferences opened in the constructor. The context is used only to
     * recompute the visible-ex-area default.
     */
    public void reload(final Context context) {
        setSoundEffect(prefs.getInt("Movie_SoundEffect", 0));
        setLoopPlay(prefs.getBoolean("IS_LOOP_PLAY", false));
        setRotateEnabled(prefs.getBoolean("is_rotate_enabled", true));
        setRotateMode(prefs.getInt("is_rotate_mode", 0));
        boolean defaultBoolean = computeDefaultVisibleExArea(context);
        setVisibleExArea(prefs.getBoolean(getVisibleExAreaKey(), defaultBoolean));
        setFullscreen(prefs.getBoolean("enable_fullscreen", false));
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }
    public void setSoundEffect(final int soundEffect) {
        this.soundEffect = soundEffect == 0 ? 0 : soundEffect;
    }

    public void setLoopPlay(final boolean loopPlay) {
        this.loopPlay = loopPlay;
    }

    public void setRotateEnabled(final boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setRotateMode(final int rotateMode) {
        this.rotateMode = rotateMode;
    }

    public void setVisibleExArea(final boolean visibleExArea) {
        this.visibleExArea = visibleExArea;
    }

    public void save() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Movie_SoundEffect", soundEffect);
        editor.putBoolean("IS_LOOP_PLAY", loopPlay);
        editor.putBoolean("is_rotate_enabled", rotateEnabled);
        editor.putInt("is_rotate_mode", rotateMode);
        editor.putBoolean(getVisibleExAreaKey(), visibleExArea);
        editor.putBoolean("enable_fullscreen", fullscreen);
        // commit writes synchronously, so the values are stored when save returns. Its boolean
        // result is not checked.
        editor.commit();
    }
}
