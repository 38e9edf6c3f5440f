/*
 * Tests how MediaButtonIntentReceiver.toCommandIntent turns a media-button intent carrying a
 * KeyEvent into a command intent for the music service. The helper wraps one key action in such an
 * intent, checks the result's action and application-name extra, and hands back only the command
 * string. The test then checks the command for each key, on press and on release.
 */
package jp.co.welrirel.android.shmediaplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives Intent and KeyEvent working behaviour on the JVM, so extras are really stored
 * and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {

    private static String command(int action, int keyCode) {
        Intent intent = MediaButtonIntentReceiver.toCommandIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // A null result means no command; passing it on lets the test assert it with assertNull.
        if (intent == null) {
            return null;
        }
        assertEquals("jp.co.welrirel.android.shmediaplayer.musicservicecommand", intent.getAction());
        assertEquals("jp.co.welrirel.android.shmediaplayer",
                intent.getStringExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME"));
        return intent.getStringExtra("command");
    }

    @Test
    public void trickPlayStartsOnPressAndEndsOnReleaseWhileOtherKeysActOnRelease() {
        // Rewind and fast-forward act on press, and releasing either key gives the same trick-end
        // command.
        assertEquals("rewind_shmp", command(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("fastforward_shmp", command(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals("trickend_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("trickend_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals("togglepause_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals("togglepause_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("stop_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals("next_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("previous_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals("play_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("pause_shmp", command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Play/pause on press yields no command, because only its release toggles.
        assertNull(command(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertNull(command(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Called directly, since the helper always attaches a KeyEvent; an intent with none yields
        // null.
        assertNull(MediaButtonIntentReceiver.toCommandIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)));
    }
}
