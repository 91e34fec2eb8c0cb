/*
 * Stand-in for the Android support library's (obfuscated) MenuItem helper g: b starts and a
 * stops a menu item's progress by expanding and collapsing the action view the menu resource
 * declares for it (android:actionLayout, showAsAction collapseActionView).
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Starts the item's progress: expands its action view. */
    public static void b(MenuItem item) {
        item.expandActionView();
    }

    /** Stops the item's progress: collapses its action view. */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }
}
