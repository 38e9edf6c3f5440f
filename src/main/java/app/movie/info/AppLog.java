/*
 * Wraps android.util.Log behind level flags fixed once at class load, and sends usage broadcasts.
 * Each flag needs two things: the device build type must be eng or userdebug, and Log.isLoggable
 * must allow that level for the shared tag. On any other build every logging method returns at
 * once. The public methods put the caller's tag in brackets in front of the message, format it
 * through buildMessage and write it under the one shared logTag. The Throwable variants attach a
 * stack trace when one is passed.
 */
package app.movie.info;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.IllegalFormatException;

public class AppLog {

    public static final boolean debuggable = Build.TYPE.equals("eng")
            || Build.TYPE.equals("userdebug");

    /**
     * Must stay declared above the level flags: static fields initialise in text order, and
     * isLoggable reads this field while those flags are being set.
     */
    private static String logTag = "SHMP";

    public static final boolean verboseEnabled = isLoggable( Log.VERBOSE ) && debuggable;
    public static final boolean debugEnabled = isLoggable( Log.DEBUG ) && debuggable;
    public static final boolean infoEnabled = isLoggable( Log.INFO ) && debuggable;
    public static final boolean warnEnabled = isLoggable( Log.WARN ) && debuggable;
    public static final boolean errorEnabled = isLoggable( Log.ERROR ) && debuggable;
    
    /**
     * Sends an explicit broadcast to one fixed receiver class and action. It carries this app's
     * package name, a fixed app version string, the current time in milliseconds and the caller's
     * key and value. Nothing is returned or checked.
     */
    public static void sendUsageLog(Context context, String sendKey, String sendValue) {

        Intent i = new Intent();
        i.setClassName("sharp.jp.android.makersiteappli", "sharp.jp.android.makersiteappli.logmanager.AddLogReciever");
        i.setAction("sharp.jp.android.makersiteappli.addlog.usage_status");
        i.putExtra("EXTRA_PACKAGE_NAME", context.getPackageName());
        i.putExtra("EXTRA_APP_VERSION", "34.0.4");
        i.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
        i.putExtra("EXTRA_USAGE_KEY", sendKey);
        i.putExtra("EXTRA_USAGE_VALUE", sendValue);
        context.sendBroadcast(i);
    }

    public static void sendLaunchStart(Context context, String sendValue) {
        sendUsageLog(context, "LAUNCH_START", sendValue);
    }
    
    /**
     * Returns "[tag] " followed by the message; for example tag "Player", format "pos=%d" and args
     * {5} give "[Player] pos=5".
     */
    private static String buildMessage(String tag, String format, Object... args)
    {
        StringBuilder stringBuilder = new StringBuilder( );

        stringBuilder.append( "[" ) ;
        stringBuilder.append( tag ) ;
        stringBuilder.append( "] " ) ;

        // パラメータがあるかどうかでフォーマット方法を変える
        if( args != null && args.length > 0 )
        {
            // When formatting fails, a fixed error text naming the exception kind replaces the
            // message, so a bad format string never throws out of a log call. The stack trace
            // prints only when error logging is on.
            try
            {
                stringBuilder.append( String.format( format, args ) ) ;
            }
            catch( IllegalFormatException ex )
            {
                stringBuilder.append( "LogUtil.buildMessage: Error, IllegalFormatException." ) ;

                if( errorEnabled )
                {
                ex.printStackTrace();
                }
            }
            catch( NullPointerException ex )
            {
                stringBuilder.append( "LogUtil.buildMessage: Error, NullPointerException." ) ;

                if( errorEnabled )
                {
                    ex.printStackTrace();
                }
            }
            catch( Exception ex )
            {
                stringBuilder.append( "LogUtil.buildMessage: Error, Uncaught Exception." ) ;

                if( errorEnabled )
                {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            // With no args the format is appended verbatim, so "100%" stays "100%" instead of
            // failing in String.format.
            stringBuilder.append( format ) ;
        }

        return stringBuilder.toString() ;
    }
    
    public static void debug( String tag , String format , Object... args )
    {
        debugThrowable( tag , null , format , args ) ;
    }

    public static void debugThrowable( String tag , Throwable ex , String format , Object... args )
    {
        // Checked before buildMessage, so no formatting work is done when debug logging is off.
        if( !debugEnabled)
        {
            return ;
        }
        
        if(ex != null) {
            Log.d( logTag , buildMessage( tag , format , args ), ex ) ;
        } else {
            Log.d( logTag , buildMessage( tag , format , args ) ) ;
        }
    }

    /**
     * Unlike the other levels, info has no Throwable variant.
     */
    public static void info( String tag , String format , Object... args )
    {
        if( infoEnabled )
        {
            Log.i( logTag , buildMessage( tag , format , args ) ) ;
        }
    }

    public static void error( String tag , String format , Object... args )
    {
        errorThrowable( tag , null , format , args ) ;
    }

    public static void errorThrowable( String tag , Throwable ex , String format , Object... args )
    {
        if( !errorEnabled )
        {
            return ;
        }

        if(ex != null) {
            Log.e( logTag , buildMessage( tag , format , args), ex ) ;
        } else {
            Log.e( logTag , buildMessage( tag , format , args ) ) ;
        } 
    }

    private static boolean isLoggable( int level )
    {
        return Log.isLoggable( logTag , level ) ;
    }
    
    public static void verbose( String tag , String format , Object... args )
    {
        verboseThrowable( tag , null , format , args ) ;
    }

    public static void verboseThrowable( String tag , Throwable ex , String format , Object... args )
    {
        if( !verboseEnabled )
        {
            return ;
        }
        if(ex != null) {
            Log.v( logTag , buildMessage( tag , format , args ), ex ) ;
        } else {
            Log.v( logTag , buildMessage( tag , format , args ) ) ;
        }
    }

    public static void warn( String tag , String format , Object... args )
    {
        warnThrowable( tag , null , format , args ) ;
    }

    public static void warnThrowable( String tag , Throwable ex , String format , Object... args )
    {
        if( !warnEnabled )
        {
            return ;
        }
        if(ex != null) {
            Log.w( logTag , buildMessage( tag , format , args ), ex ) ;
        } else {
            Log.w( logTag , buildMessage( tag , format , args ) ) ;
        }
    }
}
