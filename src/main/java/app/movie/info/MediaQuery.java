/*
 * Reads media metadata and file paths from ContentResolver queries, always from the first row a
 * query returns. queryDataPath and queryDataPathChecked both read the _data column: the first
 * turns failures into null, the second rethrows them. loadMediaInfo and loadMediaInfoById copy a
 * fixed set of columns into a MovieDetailInfo and report 0 or -1. The remaining helpers parse the
 * numeric last path segment of a Uri and test a MIME string for video.
 */
package app.movie.info;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MediaQuery {

	/**
	 * Returns the _data value of the first row. It returns null when the resolver is null, when
	 * the query gives no cursor or no rows, or when any exception is thrown, whose stack trace is
	 * printed.
	 */
	public static String queryDataPath(Context context,
			Uri uri,
			String[] p,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		String returnValue = null ;

		try {
			ContentResolver cr = context.getContentResolver();
			String[] columns = p;

			if( cr == null ) return null; 

			Cursor c = cr.query(uri, columns, selection, selectionArgs, sortOrder);
			// A cursor with no rows is closed here before returning, since the finally below only
			// covers the read.
			if( c == null || c.getCount() <= 0 ){
				if ( c != null ){
					c.close();
				}
				return null;
			}	
			// Moves from before the first row onto row 0; getCount above zero guarantees that row
			// exists.
			c.moveToNext(); 

			try {
				returnValue = c.getString(c.getColumnIndexOrThrow("_data"));
			} finally {
				c.close();
			}
            	  
            }
            catch (UnsupportedOperationException e){

				e.printStackTrace();
            }
            catch (IllegalArgumentException e){
				e.printStackTrace();
            }
            catch (Exception e){
					e.printStackTrace();
            }
		return returnValue;

	}

	/**
	 * Skips every token but the last, then parses it. Example: path "/external/video/media/42"
	 * gives four tokens; three are skipped and 42 is returned. A path with no segments throws
	 * NoSuchElementException and a non-numeric last segment throws NumberFormatException. Other
	 * failures throw a plain Exception. Each is a new instance without the original message.
	 */
	public static int parseLastSegmentId ( Uri uri ) throws Exception {
		
		int returnValue;
		try {
			StringTokenizer st = new StringTokenizer( uri.getPath() , "/" );
	        int count = st.countTokens()-1;

	        for( int i = 0; i < count ; i++)
	        	st.nextToken();

	        returnValue = Integer.parseInt( st.nextToken() );
	    } catch (NumberFormatException e){
			e.printStackTrace();
			throw new NumberFormatException();
	    } catch (NoSuchElementException e ){
			e.printStackTrace();
			throw new NoSuchElementException();
	    } catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
	    }
		return returnValue;
	}

	/**
	 * Queries, with all columns, the Uri that PlayerUtil.buildStoredUri returns for uri and id,
	 * and fills movieDetailInfo from the first row. Returns 0 once the row is read, and -1 when
	 * there is no row or the query itself fails.
	 */
	public static int loadMediaInfoById( Context context,
			int id,
			Uri uri,
			MovieDetailInfo movieDetailInfo,
			String selection ,
			int requestUIType ) {
		try { 

			uri = PlayerUtil.buildStoredUri( uri , id );

			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query( uri, 
					null, 
					selection, 
					null, 
					null );

			if( c == null || c.getCount() <= 0 ){
				if ( c != null ){
					c.close();
				}
				return -1;
			}
			c.moveToNext(); 


			// Each field is read in its own try, so a missing column or bad value sets only that
			// field to null (size to 0) and the rest are still read.
			try {
// format
				movieDetailInfo.setFormat( c.getString(c.getColumnIndexOrThrow("mime_type")) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setFormat( null  );
			}

// title
			try {
				movieDetailInfo.setTitle( c.getString(c.getColumnIndexOrThrow("title")) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setTitle( null  );
			}

// file size
			try{
				// Converts bytes to whole kilobytes, truncated: 1,536,000 bytes gives 1500.
				movieDetailInfo.setFileSize( (int)( c.getLong(c.getColumnIndexOrThrow("_size")) / 1024 ) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setFileSize( 0 );
			}

// file name
			try {
				movieDetailInfo.setFileName( c.getString( c.getColumnIndexOrThrow("_display_name") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setFileName( null );
			}

// artist
			try {
				movieDetailInfo.setArtist( c.getString( c.getColumnIndexOrThrow("artist") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setArtist( null );
			}

// album
			try {
				movieDetailInfo.setAlbum( c.getString( c.getColumnIndexOrThrow("album") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setAlbum( null );
			}

// duration
			try {
				movieDetailInfo.setDuration( PlayerUtil.formatTime( PlayerUtil.parseIntQuietly(c.getString( c.getColumnIndexOrThrow("duration") ))) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDuration( null );
			}

// date
			try {
				// date_modified is multiplied by 1000 because Date takes milliseconds; the text
				// uses the default locale and time zone.
				long updateDate = c.getLong( c.getColumnIndexOrThrow("date_modified"));
				Date fileInfoDateModify = new Date( updateDate * 1000 );

				movieDetailInfo.setDate( new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format( fileInfoDateModify ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDate( null );
			}

// description
			try {
				movieDetailInfo.setDescription( c.getString( c.getColumnIndexOrThrow("description") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDescription( null );
			}


// displaySize
			try {
				movieDetailInfo.setDisplaySize( c.getString( c.getColumnIndexOrThrow("resolution") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDisplaySize( null );
			}

			c.close();
			return 0;

		} catch ( NumberFormatException e ) {
			e.printStackTrace();
			return -1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Same column mapping and 0 or -1 result as loadMediaInfoById, but it queries uri as given
	 * instead of building one from an id.
	 */
	public static int loadMediaInfo( Context context,
			Uri uri,
			MovieDetailInfo movieDetailInfo,
			String selection ,
			int requestUIType ) {

		try{

			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query( uri, 
					null, 
					selection, 
					null, 
					null );

			if( c == null || c.getCount() <= 0 ){
				if ( c != null ){
					c.close();
				}
				return -1;
			}
			c.moveToNext(); 
			



// format
			try {
				movieDetailInfo.setFormat( c.getString(c.getColumnIndexOrThrow("mime_type")) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setFormat( null  );
			}

// title
			try {
				movieDetailInfo.setTitle( c.getString(c.getColumnIndexOrThrow("title")) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setTitle( null  );
			}

// file size
			try{
				movieDetailInfo.setFileSize( (int)( c.getLong(c.getColumnIndexOrThrow("_size")) / 1024 ) );
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setFileSize( 0 );
			}

// file name
			try {
				movieDetailInfo.setFileName( c.getString( c.getColumnIndexOrThrow("_display_name") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setFileName( null );
			}

// artist
			try {
				movieDetailInfo.setArtist( c.getString( c.getColumnIndexOrThrow("artist") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setArtist( null );
			}

// album
			try {
				movieDetailInfo.setAlbum( c.getString( c.getColumnIndexOrThrow("album") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setAlbum( null );
			}

// duration
				try {
					movieDetailInfo.setDuration( PlayerUtil.formatTime( PlayerUtil.parseIntQuietly(c.getString( c.getColumnIndexOrThrow("duration") ))) );
				} catch ( Exception e ) {
					e.printStackTrace();
					movieDetailInfo.setDuration( null );
				}

// date
			try {
				long updateDate = c.getLong( c.getColumnIndexOrThrow("date_modified"));
				Date fileInfoDateModify = new Date( updateDate * 1000 );
				movieDetailInfo.setDate( new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format( fileInfoDateModify ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDate( null );
			}

// description
			try {
				movieDetailInfo.setDescription( c.getString( c.getColumnIndexOrThrow("description") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDescription( null );
			}


// displaySize
			try {
				movieDetailInfo.setDisplaySize( c.getString( c.getColumnIndexOrThrow("resolution") ));
			} catch ( Exception e ) {
				e.printStackTrace();
				movieDetailInfo.setDisplaySize( null );
			}

			
			c.close();
			return 0;
		} catch ( NumberFormatException e ) {
			e.printStackTrace();
			return -1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Like queryDataPath, but failures are rethrown. memberOfMedia must be 1 to read _data; any
	 * other value raises IllegalArgumentException, which surfaces as
	 * UnsupportedOperationException, and other errors surface as a plain Exception. A null
	 * resolver, a null cursor or a cursor with no rows still returns null without throwing.
	 */
	public static String queryDataPathChecked(Context context,
			Uri uri,
			String[] p,
			String selection,
			String[] selectionArgs,
			String sortOrder,
			int memberOfMedia
			) throws Exception{

		String returnValue = null ;

		try {
			ContentResolver cr = context.getContentResolver();
			String[] columns = p;

			if( cr == null ) return null; 

			// try-with-resources closes the cursor on every path, including the throw from the
			// default case.
			try(Cursor c = cr.query(uri, columns, selection, selectionArgs, sortOrder)){

				if( c != null && c.getCount() > 0 ){
					c.moveToNext(); 
					switch( memberOfMedia ){
					case 1:
						returnValue = c.getString(c.getColumnIndexOrThrow("_data"));
						break;
					default:
						throw new IllegalArgumentException();
					}
				}
			}	
            	  
            }
            catch (UnsupportedOperationException e){

				e.printStackTrace();
				throw new UnsupportedOperationException();
            }
            catch (IllegalArgumentException e){
				e.printStackTrace();
				throw new UnsupportedOperationException();
            }
            catch (Exception e){
					e.printStackTrace();
					throw new Exception();
            }
		return returnValue;

	}

	/**
	 * Returns 1 when "video" appears anywhere in mime, else 0: "video/mp4" gives 1 and
	 * "audio/mpeg" gives 0. A null mime throws NullPointerException.
	 */
	public static int isVideoMime( String mime ) {
		if (mime.indexOf("video") != -1)
			return 1;
		else
			return 0;
	}
}
