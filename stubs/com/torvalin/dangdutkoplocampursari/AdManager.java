/*
 * Plain stand-in for the app's ad manager: there is no ad network, so nothing is loaded and the
 * banner area stays empty.
 */
package com.torvalin.dangdutkoplocampursari;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into layout; the stand-in leaves it empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads; the stand-in has none. */
    static void refresh() {
    }
}
