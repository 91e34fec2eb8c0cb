package com.torvalin.dangdutkoplocampursari;

import android.content.Context;

/**
 * Looks up a screen's title by its index in activity_000_classes: the string resource named
 * after the class with "_activity_title".
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * Example: the class name "Main" at the index reads the string "Main_activity_title". An index
     * out of range gives "".
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(
                classes[index] + "_activity_title", "string", context.getPackageName());
        // getIdentifier gives 0 when no such string exists, and then the title is "".
        return id != 0 ? context.getString(id) : "";
    }
}
