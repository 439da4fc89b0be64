/*
 * Context calls that exist only on newer API levels; callers check the level first.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ContextApiCompat {

    /** API 26 and later. */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** API 33 and later: the receiver only takes broadcasts from this app. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
