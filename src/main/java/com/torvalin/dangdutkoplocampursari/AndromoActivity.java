package com.torvalin.dangdutkoplocampursari;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content view, puts the title in the action bar, decides
 * the Up button, reports the toolbar swatch once the bar is ready and asks for the delayed ad load
 * once after the screen starts.
 */
public abstract class AndromoActivity extends Activity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Kept per instance. onStart runs on every return to the screen, but the ad load is asked for
     * only once. A recreated activity asks again.
     */
    private boolean delayedAdLoadPosted;

    /**
     * Decides whether the Up button can lead to a parent screen of this app.
     */
    public static class ThemeHelper {
        public ThemeHelper() {
        }

        /**
         * True when the activity's parent list names a screen other than the activity itself.
         */
        boolean isParentReachable(Activity activity, String style) {
            // Parent names are relative to the app package: "Main" is compared with
            // "<package>.Main". An empty list, or one naming only this class, gives false. The
            // array must not be null.
            if (activity instanceof AndromoActivity) {
                String own = activity.getClass().getName();
                String prefix = activity.getPackageName() + ".";
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!own.equals(prefix + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Called once the action bar is ready. -1 for both means no swatch was extracted.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int title);

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view goes in first, so the window decor that holds the action bar exists
        // when the bar is asked for.
        setContentView();
        ActionBar bar = getActionBar();
        // A theme without an action bar leaves nothing to set up or hide.
        if (bar != null) {
            if (isToolbarEnabled()) {
                // Up is shown for detail screens and for screens that have another screen as
                // parent.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Always -1, -1 here, so subclasses take their no-swatch path after every creation.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posted on the decor view, so it runs on the main thread. A screen that closes within
            // the second skips the load.
            getWindow().getDecorView().postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            }, AD_LOAD_DELAY_MILLIS);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The overload that subclasses reach after inflating their own menu. The flag is unused here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return true;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void onDelayedAdLoad() {
    }
}
