/*
 * Stand-in for the Android support library's ContextCompat: the two calls the app makes, handed
 * on to the framework's Context methods (API 26+).
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The library falls back to startService below API 26; this stub does not.
        context.startForegroundService(intent);
    }
}
