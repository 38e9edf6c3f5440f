/*
 * Exposes one shared receiver, created lazily through the holder class on the first getInstance
 * call. register subscribes it with a given context and keeps that context for unregister.
 * setActivity chooses the window the broadcast acts on, and every broadcast that arrives before an
 * activity is set is ignored.
 */
package app.movie.info;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

/**
 * Receives lid switch changes and clears the show-when-locked and
 * dismiss-keyguard flags of the window of the set activity.
 */
public class LidSwitchReceiver extends BroadcastReceiver {
    public static LidSwitchReceiver getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final LidSwitchReceiver INSTANCE = new LidSwitchReceiver();
    }

    private LidSwitchReceiver() {
    }

    private Context context = null;
    private Activity activity = null;

    public void register(Context context) {
        this.context = context;

        IntentFilter intentFilter = new IntentFilter(
            "jp.co.welrirel.android.intent.action.LID_SWITCH_CHANGED");

        // Registered as exported, so broadcasts sent from outside this app are delivered as well.
        this.context.registerReceiver(this, intentFilter,
            Context.RECEIVER_EXPORTED );
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Unregisters this receiver if it is registered.
     */
    public void unregister() {
        // A null context means the receiver was never registered or was already unregistered. A
        // repeated call therefore does nothing, instead of unregisterReceiver throwing
        // IllegalArgumentException.
        if (context == null) {
            return;
        }

        context.unregisterReceiver(this);
        context = null;
    }

    /**
     * Implements the method to receive event.
     *
     * @see android.content.BroadcastReceiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity == null) {
            return;
        }

        // Only the lid-switch action changes the window; any other action leaves the activity
        // untouched.
        if ("jp.co.welrirel.android.intent.action.LID_SWITCH_CHANGED".equals(intent.getAction())) {
            activity.getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            activity.setShowWhenLocked(false);
        }
    }
}
