/*
 * Writes a total time and a play time into two TextViews, looking each up by id under the wrapped
 * view on every call. Each value is capped at 359999000 before PlayerUtil.formatTime formats it.
 */
package app.movie.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.welrirel.android.shmediaplayer.R;

public class PlayTimeView {

	private ViewGroup rootView = null;
	public PlayTimeView(Context context , View view , int viewID )  {
		
		// The view must be a ViewGroup or this cast throws ClassCastException; a null view leaves
		// both setters doing nothing.
		rootView = (ViewGroup) view;
		
	}
	
	public void setTotalTime( int time ) throws Exception{
		try {
			TextView textView = null;
			if( rootView != null )
				textView = (TextView) rootView.findViewById( R.id.MovieTotalTimeTextView );
			if( textView != null )
				textView.setText(time > 359999000? PlayerUtil.formatTime(359999000) : PlayerUtil.formatTime(time));
		}  catch( Exception e ) {
			e.printStackTrace();
			throw new Exception();
		}
	}

	public void setPlayTime( int time ) throws Exception{
		try {
			TextView textView = null;
			if( rootView != null )
				textView = (TextView) rootView.findViewById( R.id.MoviePlayTimeTextView );
			if( textView != null )
				textView.setText(time > 359999000? PlayerUtil.formatTime(359999000) : PlayerUtil.formatTime(time));
		}  catch( Exception e ) {
			e.printStackTrace();
			throw new Exception();
		}
	}

}
