/*
 * Stand-in for the Android support library's ActivityCompat: the permission calls the app makes,
 * handed on to the framework's Activity methods (API 23+).
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * The library returns false below API 23 instead of calling this.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
