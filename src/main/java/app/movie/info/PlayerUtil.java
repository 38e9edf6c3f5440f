/*
 * Static helpers used across the player. They cover display queries (HDR types, cutout, aspect
 * ratio, top inset, small-screen and device checks), URI and string utilities, time and date
 * formatting, and playlist parsing. Some results persist in static fields. isHdrSupported records
 * which HDR types it has seen, and getSavedPosition calls it before passing the HLG flag to the
 * decoder. loadDuration stores a media duration in the static duration field, and formatTime reads
 * that field to choose between h:mm:ss and m:ss.
 */
package app.movie.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import preference.CutinPreference;
import display.DisplayFeatures;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHApplication;
import video.VideoDecoderThread;

public class PlayerUtil {
    private static String tag = "Util";

    /**
     * Milliseconds of the last media loaded by loadDuration. It stays -1 until a load succeeds,
     * and while it is -1 formatTime always shows hours.
     */
    public static int duration = -1;

    /**
     * Set by isHdrSupported and never cleared here, so once a type is seen it stays recorded for
     * later calls.
     */
    private static boolean hdr10Seen;
    private static boolean hlgSeen;
    private static boolean dolbyVisionSeen;

    /**
     * Only an Activity gives access to the display; any other context returns false without
     * touching the flags. Because the flags persist, the result is true whenever this or any
     * earlier call saw a supported type.
     */
    public static boolean isHdrSupported(final Context context) {
        boolean support = false;

        if (context instanceof Activity) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Display.HdrCapabilities hdrCaps = display.getHdrCapabilities();
            int[] hdrTypes = hdrCaps.getSupportedHdrTypes();

            for (int i = 0; i < hdrTypes.length; i++) {
                if (hdrTypes[i] == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) {
                    dolbyVisionSeen = true;
                } else if (hdrTypes[i] == Display.HdrCapabilities.HDR_TYPE_HDR10) {
                    hdr10Seen = true;
                } else if (hdrTypes[i] == Display.HdrCapabilities.HDR_TYPE_HLG) {
                    hlgSeen = true;
                }
            }

            if (dolbyVisionSeen || hdr10Seen || hlgSeen) {
                support = true;
            }
        }
        return support;
    }

    /**
     * For null, logs a warning under the caller's tag and returns false. When message is null, a
     * default text is logged.
     */
    public static boolean checkNotNull(final Object object, final String callerTag, final String message) {
        if (object == null) {
            AppLog.warn(callerTag, ((message == null) ? "object is null" : message));
            return false;
        }
        return true;
    }

    /**
     * StringTokenizer skips leading delimiters, so "a?b" gives "a" but "?b" gives "b". An empty
     * string, or one made only of '?', throws NoSuchElementException.
     */
    public static String stripQuery(final String s) {
        StringTokenizer stringtokenizer = new StringTokenizer(s, "?");
        return stringtokenizer.nextToken();
    }

    /**
     * Euclid's algorithm, swapping the arguments so that a >= b. For example, gcd(1080, 2400) goes
     * to (2400, 1080), (1080, 240), (240, 120), (120, 0) and returns 120. gcd(0, 0) is 0.
     */
    public static long gcd(long a, long b) {
        if (a < b) {
            return gcd(b, a);
        }
        if (b == 0) {
            return a;
        }
        return gcd(b, a % b);
    }

    public static String getParentPath(final Uri uri) throws Exception {
        String ret;
        try {
            String path = uri.toString();
            if (path != null) {
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash > 0) {
                    ret = path.substring(0, lastSlash);
                } else {
                    ret = null;
                }
            } else {
                ret = null;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new Exception();
        }
        return ret;
    }

    /**
     * A value of 0 yields null. Otherwise the epoch milliseconds are formatted in the default time
     * zone, with the millisecond field unpadded (5 ms shows as ".5").
     */
    public static String formatDate(final long date) {
        String formatDate = null;
        if (date != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
            Date toDate = new Date();
            toDate.setTime(date);
            sdf.setTimeZone(TimeZone.getDefault());
            formatDate = sdf.format(toDate);
        }
        return formatDate;
    }

    /**
     * The boolean results of the device checks are not kept here, and the method always returns 0.
     */
    public static int initDeviceQuirks(final Context context) {
        if (CutinPreference.getMode() == 0) {
            isLegacyDevice();
        }
        isLegacyBoard();
        return 0;
    }


    /**
     * Maps codes 5, 4, 3 and 2 to display names; any other code gives "-".
     */
    public static String hdrTypeName(int hdr) {
        String value = "-";
        switch (hdr) {
            case 5:
                value = "HDR(Dolby Vision)";
                break;
            case 4:
                value = "HDR(HLG)";
                break;
            case 3:
                value = "HDR(HDR10)";
                break;
            case 2:
                value = "SDR";
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Divides both window sides by their gcd; for example, 1080 x 2400 reduces to 9 x 20. A 0 x 0
     * window makes the gcd 0, and the division then throws ArithmeticException.
     */
    public static Point getDisplayAspectRatio() {
        Size size = getWindowSize();
        long gcd = gcd(size.getWidth(), size.getHeight());
        int width = (int) (size.getWidth() / gcd);
        int height = (int) (size.getHeight() / gcd);
        return new Point(width, height);
    }

    /**
     * Bounds of the current window in pixels, taken from the application context's WindowManager.
     */
    public static Size getWindowSize() { //getWindowMetrics
        Context c = SHApplication.getInstance().getApplicationContext();
        WindowManager manager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Rect bounds = manager.getCurrentWindowMetrics().getBounds();
        Size size = new Size(bounds.width(), bounds.height());
        return size;
    }
    /**
     * Takes the top of the visible display frame. If that is 0 and the activity is not in
     * multi-window mode, it falls back to the system status_bar_height dimension. If that resource
     * is not found, the result stays 0.
     */
    public static int getTopInset(final Activity activity) {
        int topInset = 0;
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if (rect.top != 0) {
            topInset = rect.top;
        }

        if (topInset == 0 && !activity.isInMultiWindowMode()) {
            // make a guess with status bar height
            int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                topInset = activity.getResources().getDimensionPixelSize(identifier);
            }
        }

        return topInset;
    }

    /**
     * 保存用のUri構築
     */
    public static Uri buildStoredUri(final Uri uri, final int decodeMode) {
        // Replaces the last path segment with decodeMode; for example, ".../video/12" with mode 3
        // becomes ".../video/3". Returns null when getParentPath gives null or throws.
        Uri savedPositionUri = null;
        try {
            String path = getParentPath(uri);
            if (path != null) {
                savedPositionUri = Uri.parse(path + "/" + decodeMode);
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.debug(tag, "getStoredUriFromUri() = " + null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedPositionUri;
    }

    public static <T> String getSimpleClassName(final T target) {
        String tag = "";
        try {
            // A null target throws here, and the result becomes "unknown".
            tag = target.getClass().getSimpleName();
        } catch (Exception e) {
            AppLog.debugThrowable(PlayerUtil.tag, e, "getTag: failed.");
            tag = "unknown";
        }
        return tag;
    }

    /**
     * @param uri パス
     */
    public static int getSavedPosition(final Context context, final String uri) {
        // Returns -1 for a null uri, when isHdrSupported is false, or when the decoder cannot open
        // the path; otherwise returns the decoder's decode mode. The HLG flag recorded by
        // isHdrSupported is passed to open.
        int decodedSavePos = -1;
        if (uri != null) {
            if (isHdrSupported(context)) {
                VideoDecoderThread videoDecoderThread = new VideoDecoderThread();
                String path = uri;
                if (videoDecoderThread.open(path, hlgSeen)) {
                    decodedSavePos = videoDecoderThread.getDecodeMode();
                }
            }
        }
        return decodedSavePos;
    }

    public static boolean hasDisplayCutout(final Context context) {
        boolean hasDisplayCutout = false;
        Object temp = DisplayFeatures.getResourceValue(context, R.bool.has_display_cutout);
        // Only a Boolean true counts; any other value or type, including null, gives false.
        if ((temp instanceof Boolean) && ((Boolean) temp).booleanValue()) {
            hasDisplayCutout = true;
        }
        AppLog.debug(tag, "hasDisplayCutout: result=%b.", Boolean.valueOf(hasDisplayCutout));
        return hasDisplayCutout;
    }

    public static boolean isActivityResumed(Activity activity) {
        boolean resumed = false;
        try {
            Class cls = activity.getClass();
            // Walks up from the runtime class to android.app.Activity and reads its private
            // mResumed field by reflection. Any failure, such as the field being absent or
            // inaccessible, is printed and gives false.
            while (cls.getSuperclass() != null && !cls.getName().equals(Activity.class.getName())) {
                cls = cls.getSuperclass();
            }

            final Field mResumedFiled = cls.getDeclaredField("mResumed");
            mResumedFiled.setAccessible(true);
            resumed = (Boolean) mResumedFiled.get(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resumed;
    }

    public static boolean isLegacyDevice() {
        String deviceName = Build.DEVICE;
        // True only for one of three fixed Build.DEVICE values.
        if (deviceName.equals("SG701SH") || deviceName.equals("JWT") || deviceName.equals("SH-M06")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLegacyBoard() {
        String boardName = Build.BOARD;
        String deviceName = Build.DEVICE;

        // One fixed device name matches whatever the board is; for every other device the board
        // name decides.
        if (deviceName.equals("SH-M07")) {
            return true;
        } else {
            return boardName.equals("Doppio");
        }
    }

    /**
     * Splits the URI string on '/' and compares each segment exactly against the attachment
     * provider authority, so a prefix or substring does not count.
     */
    public static boolean isAttachmentProvider(Uri uri) {
        for (StringTokenizer stringtokenizer = new StringTokenizer(uri.toString(), "/");
             stringtokenizer.hasMoreTokens();) {
            if (stringtokenizer.nextToken().equals("com.android.email.attachmentprovider")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSmallScreen() {
        Point ratio = getDisplayAspectRatio();
        // The reduced ratio must equal this one fixed pair exactly. The ratio follows the current
        // window size, not the whole display.
        if((ratio.x == 135) && (ratio.y == 254)){
            return true;
        }
        return false;
    }

    /**
     * Integer.MIN_VALUE marks failure, including for null or empty input, so a genuine
     * "-2147483648" cannot be told apart from a failure.
     */
    public static int parseIntQuietly(final String s) {
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException numberformatexception) {
            AppLog.debug(tag, "parseIntQuietly: parse failed.");
            return Integer.MIN_VALUE; // 0x80000000
        }
        return i;
    }

    public static void setDisplayCutoutMode(Window window) {
        AppLog.verbose(tag, "setDisplayCutoutMode ..");
        boolean isLegacyMultiWindowMode = SHApplication.getInstance().getContextHelper().isMultiWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        // When the context helper reports multi-window, content is kept out of the cutout area;
        // otherwise it may extend into the cutout along the short edges.
        if (isLegacyMultiWindowMode) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        } else {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The changed attributes take effect only after being set back on the window.
        window.setAttributes(lp);
    }

    public static void setDisplayCutoutModeNever(Window window) {
        AppLog.verbose(tag, "setDisplayCutoutModeNever ..");
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        window.setAttributes(lp);
    }

    /**
     * Prepares a MediaPlayer synchronously on the data URI of the activity's intent, only to read
     * its length. On failure, duration keeps its previous value. The player is released on both
     * paths.
     */
    public static void loadDuration(final Activity activity) {
        Intent intent = activity.getIntent();
        Uri uri = intent.getData();
        MediaPlayer duration = new MediaPlayer();
        try {
            duration.setDataSource((Context) activity, uri);
            duration.prepare();
            PlayerUtil.duration = duration.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        duration.release();
    }

    public static String formatTime(int millis) {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        // Example: 3725000 ms gives 3725 s, shown as "1:02:05" in the hour format. With a loaded
        // duration of one hour or less, 125000 ms shows as "2:05".
        int remainSeconds = millis / 1000;
        int seconds = remainSeconds % 60;
        int minutes = (remainSeconds / 60) % 60;
        int hours = remainSeconds / 3600;
        stringBuilder.setLength(0);
        String timeString = (duration == -1 || duration > 3600000) ? formatter.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)).toString() : formatter.format("%d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)).toString();
        formatter.close();
        return timeString;
    }

    /** The entries of an ASX, WAX or WVX playlist file: the references it holds. */
    public static Vector<String> playlistEntries(String path) {
        Vector<String> entries = new Vector<String>();
        try {
            // Reads the whole file at the URI's path as one string in the default charset. Each
            // case-insensitive match adds its quoted href value, in file order; for example, <REF
            // HREF = "a.wmv"> gives "a.wmv".
            Matcher ref = Pattern.compile("<ref\\s+href\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(new String(Files.readAllBytes(new File(Uri.parse(path).getPath()).toPath())));
            while (ref.find()) {
                entries.add(ref.group(1));
            }
        } catch (IOException e) {
            // The file is read before any matching, so a read failure returns the empty list.
            e.printStackTrace();
        }
        return entries;
    }
}
