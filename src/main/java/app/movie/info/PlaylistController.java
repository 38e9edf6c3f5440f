/*
 * Tracks a play order of media ids, a position in it and the list's Uri, and resolves the current
 * entry to a file path. setPlayList fills a one-entry order and must run before moving, since both
 * move methods read the order's length. repeatMode chooses how those methods step and what they
 * return.
 */
package app.movie.info;

import android.content.Context;
import android.net.Uri;

public class PlaylistController {
	
	private Context appContext;
	private int playListType;
	private static String tag = "PlayListController";

	String[] projection = { "_data" };

	private int repeatMode = 0;
	private int currentIndex = 0;
	private int playOrder[] = null;
	private int backupOrder[] = null;
	Uri currentUri = null;
	private Uri originalUri = null;

	

	public PlaylistController(Context context, int mode) {
		appContext = context;
		playListType = mode;
	}

	public void setPlayList( Uri uri, int position ) {
	
		currentUri = uri;
		originalUri = uri;
		playOrder = new int[1];
		backupOrder = new int[1];
		playOrder[0] = position;
		backupOrder[0] = position;
		currentIndex = 0;

		
	}


	public String getCurrentUriString() {
		
		if ( currentUri == null) return null;

		return currentUri.toString();
	}

	public String getFilePath() {
		String filePath = null;
		
		try {
			switch( playListType ){
			case 2:
				if ( getCurrentId() == -1 ){
					filePath = Uri.decode( currentUri.toString() );
					if (filePath.length() > 7 && filePath.substring(0,7).equalsIgnoreCase("file://")){
						filePath = filePath.substring(7);
					}
				} else {
					filePath = MediaQuery.queryDataPathChecked(appContext, PlayerUtil.buildStoredUri(currentUri,getCurrentId() ),projection,null,null, null, 1);
				}
				break;
			default:
				if (AppLog.debugEnabled)
					AppLog.debug(tag, "mPlayListType None" );
			}
		} catch (UnsupportedOperationException e) {
          e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * Returns 0 when no order is set or currentIndex is out of range, as setCurrentIndex does no
	 * bounds check.
	 */
	public int getCurrentId() throws Exception {
		int returnValue = 0;
		try { 
			if( playOrder != null )
				returnValue = playOrder[ currentIndex ];
		} catch ( ArrayIndexOutOfBoundsException e ) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		}

		return returnValue;
	}

	/**
	 * After setPlayList, originalUri holds the list Uri and is returned as is; a built Uri is used
	 * only while originalUri is null.
	 */
	public Uri getCurrentUri() throws Exception {
		return originalUri == null? PlayerUtil.buildStoredUri(currentUri, getCurrentId()): originalUri;
	}

	/**
	 * Modes 1, 3 and 4 step forward, wrapping to 0, then fall into case 2 and return true; a
	 * one-entry order stays at 0 and returns false. Mode 2 returns true without moving, and other
	 * modes return false.
	 */
	public boolean moveToNext(){
		boolean returnValue = false;

		switch( repeatMode ) {
		case 1:
		case 3:
		case 4:
				if( playOrder.length == 1 ){
					currentIndex = 0;
					break;
				}
				if( currentIndex+1 >= playOrder.length ){
					currentIndex = 0;
				} else {
					currentIndex += 1;
				}
		case 2:
			returnValue = true;
			break;
		default :
			break;
		}
		return returnValue;
	}

	/**
	 * Modes 1, 3 and 4 step back, wrapping from 0 to the last index, then fall into default and
	 * return true; an order of one entry or fewer stays at 0 and returns false. Mode 2 returns
	 * false, and other modes return true.
	 */
	public boolean moveToPrevious(){
		boolean returnValue = false;

		switch( repeatMode ) {
		case 2:
			break;
		case 1:
		case 3:
		case 4:
				if( playOrder.length <= 1 ){
					currentIndex = 0;
					break;
				}
				if( currentIndex == 0 ){
					currentIndex =  playOrder.length -1 ;
				} else {
					currentIndex -= 1;
				}
		default :
			returnValue = true;
		}
		return returnValue;
	}

	public void setCurrentIndex(int position){
		currentIndex = position;
	}

}
