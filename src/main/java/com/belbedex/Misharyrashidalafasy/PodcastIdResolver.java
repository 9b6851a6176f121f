/*
 * Derives a title string resource from a screen's class name by naming convention, then turns that
 * resource id into display text. Any id that is not positive, such as getId's -1, falls back to
 * the application label.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;

/**
 * Maps a screen's class to the id of its title string, and that id to the name to show.
 */
final class PodcastIdResolver {

    private PodcastIdResolver() {
    }

    /** The id of the string "SimpleClassName_activity_title"; -1 when there is none. */
    static int getId(Context context, String activityClassName) {
        // For "a.b.MainActivity" the last dot gives "MainActivity". A name with no dot gives index
        // -1 + 1 = 0, so the name is kept whole.
        String simpleName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
        int id = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        return (id != 0) ? id : -1;
    }

    /** The string for id, or the application's label when there is no id. */
    static String resolveName(Context context, int id) {
        if (id > 0) return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
