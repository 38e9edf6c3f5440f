package app.movie.info;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

/**
 * Tracks where the movie's sound goes: 1 the speaker (or a wired headset), 2 a Bluetooth A2DP
 * device, as AudioManager reports its outputs. It also keeps the trick-play state the player sets
 * while it fast-forwards or rewinds.
 */
public class ConnectionManager {

    private AudioManager audioManager;
    private int connectionState = MovieView.CONNECTION_SPEAKER;
    private int trickPlayType = 0;
    private boolean trickPlaying = false;

    public ConnectionManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        updateA2dpState();
    }

    /** Reads the outputs again, after a Bluetooth connection change. */
    public void updateA2dpState() {
        connectionState = MovieView.CONNECTION_SPEAKER;
        if (audioManager == null) {
            return;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                connectionState = MovieView.CONNECTION_BLUETOOTH;
            }
        }
    }

    /** The route as last read. */
    public int getConnectionState() {
        return connectionState;
    }

    /** Reads the route now and returns it. */
    public int checkConnectionState() {
        updateA2dpState();
        return connectionState;
    }

    public void setTrickPlayState(int type, boolean playing) {
        trickPlayType = type;
        trickPlaying = playing;
    }

    public void release() {
        audioManager = null;
        trickPlaying = false;
    }
}
