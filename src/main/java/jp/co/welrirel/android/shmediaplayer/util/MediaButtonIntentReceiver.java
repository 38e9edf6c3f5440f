/*
 * Converts a media-button broadcast into a player command broadcast. onReceive ignores intents
 * with no action and passes the rest to toCommandIntent. toCommandIntent reads the KeyEvent extra
 * and maps the key code and key action to a command string. Any non-null result is sent as a new
 * broadcast carrying the command and an application-name extra.
 */
package jp.co.welrirel.android.shmediaplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import jp.co.welrirel.android.shmediaplayer.duga.view.RootScrollView;

import app.movie.info.AppLog;

/**
 * メディアボタンのIntent受信.<br>
 *   KeyEventに対応したCommandIntentに変換して送信する<br>
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
	/**
	 * Log tag used only for the debug line in onReceive.
	 */
	private String tag = "MediaButtonIntentReceiver";

	/**
	 * KeyEvent用Intentをupdate用Intentに変換抽出.<br>
	 * 変換抽出できない場合はnull.<br>
	 * keycodeとそれらに対してのactionの組み合わせで含まれるCommandを判断します<br>
	 * @param intent KeyEvent用Intent
	 * @return update用Intent
	 */
	public static Intent toCommandIntent(Intent intent){
		KeyEvent keyevent=(KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if(keyevent==null){
			return null;
		}

		// While RootScrollView.isAtTop() is false, every key is dropped before its code is read,
		// so no command is sent at all.
		if (RootScrollView.isAtTop() == false) {
			return null;
		}
		
		int keycode=keyevent.getKeyCode();
		int action=keyevent.getAction();
		String command=null;
		// Rewind and fast-forward act on press. Releasing either of those same keys maps to
		// trickend_shmp. Every other listed key acts only on release, so one press-and-release
		// yields one command.
		if(action==KeyEvent.ACTION_DOWN){
			if(keycode==KeyEvent.KEYCODE_MEDIA_REWIND){
				command="rewind_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){
				command="fastforward_shmp";
			}
		}
		else if(action==KeyEvent.ACTION_UP){
			// The headset hook and the play/pause key both map to the same toggle command.
			if(keycode==KeyEvent.KEYCODE_HEADSETHOOK) {
      		  	command="togglepause_shmp"; 
        	}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
				command="togglepause_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_STOP){
				command="stop_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_NEXT){
				command="next_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_PREVIOUS){
				command="previous_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_PLAY){
				command="play_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_PAUSE){
				command="pause_shmp";
			}
			else if(keycode==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keycode==KeyEvent.KEYCODE_MEDIA_REWIND){
				command="trickend_shmp";
			}
		}
		Intent updIntent=null;
		// Any pair not listed above leaves command null. For example, ACTION_DOWN of
		// KEYCODE_MEDIA_PLAY leaves it null, so null is returned and nothing is broadcast.
		if(command!=null){
			updIntent=new Intent("jp.co.welrirel.android.shmediaplayer.musicservicecommand");
			updIntent.putExtra("command",command);
			updIntent.putExtra("jp.co.welrirel.android.shmediaplayer.FROM_APPLICATION_NAME", "jp.co.welrirel.android.shmediaplayer");
		}

		return updIntent;

	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// A failure in the lookup or the send is printed and swallowed, so it never leaves
		// onReceive.
		try {
			String intentAction = intent.getAction();
			if (AppLog.debugEnabled) {
				AppLog.debug(tag, "onReceive() intentAction : " +intentAction );
			}
			if(intentAction==null){
				return;
			}
			Intent updIntent= toCommandIntent(intent);
			if(updIntent!=null){
				context.sendBroadcast(updIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
