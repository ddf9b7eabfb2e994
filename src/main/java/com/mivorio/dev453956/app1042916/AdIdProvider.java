/*
 * Maps screens to their position in R.array.activity_000_screens and back to a title. getIndex
 * scans the array linearly, and getAdId feeds it the caller's own class name. getName strips the
 * package and looks up a string resource by its built name.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;

/**
 * Numbers the app's top-level screens by their place in R.array.activity_000_screens, the list
 * the home screen shows, and names them by their *_activity_title strings.
 */
public final class AdIdProvider {
    private AdIdProvider() {
    }

    /** The number of the given screen. */
    public static int getAdId(Context context) {
        // A context whose runtime class name is not an entry of the array gets -1, which getName
        // turns into the app name.
        return getIndex(context, context.getClass().getName());
    }

    /** The number of the screen with the given class name, -1 if it is not in the list. */
    public static int getIndex(Context context, String className) {
        String[] screens = context.getResources().getStringArray(R.array.activity_000_screens);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen with the given number, or the app's name if there is none. */
    public static String getName(Context context, int index) {
        String[] screens = context.getResources().getStringArray(R.array.activity_000_screens);
        if (index < 0 || index >= screens.length) {
            return context.getString(R.string.app_name);
        }
        // For an entry a.b.Foo the name is Foo, and the string looked up is Foo_activity_title. If
        // no such string exists, getIdentifier yields 0 and getString throws
        // Resources.NotFoundException.
        String name = screens[index].substring(screens[index].lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(
                name + "_activity_title", "string", context.getPackageName()));
    }
}
