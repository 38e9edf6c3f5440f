package jp.co.welrirel.android.nnmodule;

import android.util.Log;

/**
 * <pre>
 * ログ出力を行うクラスです。
 * </pre>
 */
public class Logger {

    /** ログ出力の有効/無効状態 */
    private static boolean enabled = false;


    /**
     * デバッグログを出力します。
     * @param tag ログのタグ
     * @param message ログのメッセージ
     * @return 出力したバイト数。無効時は0
     */
    public static int d( String tag, String message ) {
        // Stays 0 when disabled, so callers cannot tell this apart from an empty write.
        int count = 0;
        if (enabled) {
            count = Log.d(tag, message);
        }
        return count;
    }

    /**
     * エラーログを出力します。
     * @param tag ログのタグ
     * @param message ログのメッセージ
     * @return 出力したバイト数
     */
    public static int e( String tag, String message ) {
        // Always writes, even while output is disabled.
        return Log.e( tag, message );
    }

    /**
     * 情報ログを出力します。
     * @param tag ログのタグ
     * @param message ログのメッセージ
     * @return 出力したバイト数。無効時は0
     */
    public static int i( String tag, String message ) {
        int count = 0;
        if (enabled) {
            count = Log.i(tag, message);
        }
        return count;
    }

    /**
     * ログ出力の有効/無効状態を取得します。
     * @return 有効/無効状態
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * ログ出力を有効/無効にします。
     * @param newEnabled 有効/無効状態
     */
    public static void setEnabled(boolean newEnabled) {
        // A static flag, so it switches logging for every caller at once. Until it is set, only
        // e() produces output.
        enabled = newEnabled;
    }

    /**
     * verboseログを出力します。
     * @param tag ログのタグ
     * @param message ログのメッセージ
     * @return 出力したバイト数。無効時は0
     */
    public static int v( String tag, String message ) {
        int count = 0;
        if (enabled) {
            count = Log.v(tag, message);
        }
        return count;
    }

    /**
     * 警告ログを出力します。
     * @param tag ログのタグ
     * @param message ログのメッセージ
     * @return 出力したバイト数。無効時は0
     */
    public static int w( String tag, String message ) {
        int count = 0;
        if (enabled) {
            count = Log.w(tag, message);
        }
        return count;
    }
}
