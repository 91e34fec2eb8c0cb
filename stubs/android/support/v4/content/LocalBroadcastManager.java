/*
 * Stand-in for the Android support library's LocalBroadcastManager: in-process broadcasts. Each
 * sendBroadcast is posted to the main looper and delivered there to every receiver (registered
 * at send time and still registered) whose IntentFilter matches the intent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    /** Receiver and filter pairs, in registration order. */
    private final List<Object[]> entries = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new manager replaces the old one when the application context differs; the support
        // library keeps its first instance.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        entries.add(new Object[]{receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i)[0] == receiver) {
                entries.remove(i);
            }
        }
    }

    /**
     * Returns nothing here; the support library's sendBroadcast returns whether any receiver
     * matched.
     */
    public void sendBroadcast(final Intent intent) {
        final List<Object[]> matches = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (this) {
            for (Object[] e : entries) {
                if (((IntentFilter) e[1]).match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matches.add(e);
                }
            }
        }
        if (matches.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Object[] e : matches) {
                    boolean registered;
                    synchronized (LocalBroadcastManager.this) {
                        registered = entries.contains(e);
                    }
                    if (registered) {
                        ((BroadcastReceiver) e[0]).onReceive(appContext, intent);
                    }
                }
            }
        });
    }
}
