/*
 * Holds a playback status code in ValueHolder's inherited value field, starting at 1. setStatus
 * stores whatever integer it is given. Codes 1 to 13 each log a named state, but only when AppLog
 * debugging is on. Any other code logs a warning unconditionally and is stored all the same.
 */
package video;

import app.movie.info.AppLog;
import app.movie.info.ValueHolder;

public class MovieState extends ValueHolder {

    public MovieState() {
        super();
        // 1 is the code that setStatus logs as the initial activity state.
        value = 1;
    }

    public void setStatus(int newStatus) {
        // The switch only picks the log message. No case alters control flow and no transition
        // between codes is checked, so going from 9 straight back to 1 is accepted.
        switch (newStatus) {
            case 1:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : ACTIVITY INITIAL");
                }
                break;
            case 2:
                if (AppLog.debugEnabled) {
                     AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : ACTIVITY IDLE");
                }
                break;
            case 3:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : ACTIVITY PAUSED");
                }
                break;
            case 4:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : ACTIVITY STOPPED");
                }
                break;
            case 5:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : MEDIA PREPARING");
                }
                break;
            case 6:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : MEDIA PAUSED");
                }
                break;
            case 7:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : MEDIA PLAYING");
                }
                break;
            case 8:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : MEDIA STOPPED");
                }
                break;
            case 9:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : MEDIA COMPLETED");
                }
                break;
            case 10:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : CONTINUABLE ERROR");
                }
                break;
            case 11:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : ACTIVITY RESUMED");
                }
                break;
            case 12:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : LICENSE ACQUIRING");
                }
                break;
            case 13:
                if (AppLog.debugEnabled) {
                    AppLog.debug("MovieState", "setStatus() next Status " +
                            "  : ACTIVITY REPREPARING");
                }
                break;
            default:
                // Logged whether or not debugging is enabled, for example for 0 or 14.
                AppLog.warn("MovieState", "setStatus() Illegal State!! = " + newStatus);
                break;
        }
        // Runs after every branch, so the stored value is replaced even when the code was reported
        // as illegal.
        value = newStatus;
    }
}
