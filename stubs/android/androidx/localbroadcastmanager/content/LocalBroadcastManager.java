/*
 * Stand-in for androidx's LocalBroadcastManager, which Maven Central does not serve: receivers are
 * registered, not exported, on the application Context, so only the app's own broadcasts reach them.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class LocalBroadcastManager {
    private final Context appContext;

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        appContext.unregisterReceiver(receiver);
    }
}
