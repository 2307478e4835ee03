package com.meldetec.suarakatakmp3;

import android.content.Context;

/**
 * The app's name, as the share text uses it when nothing is playing.
 */
final class DisplayStrings {
    private DisplayStrings() {
    }

    /** The string id of the app's label, 0 when the label is no resource. */
    static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of the given id, or the app's label when the id is none. */
    static String getAppName(Context context, int labelRes) {
        // labelRes is 0 when the label is a literal string rather than a resource, so loadLabel
        // supplies the text instead.
        if (labelRes > 0)
            return context.getString(labelRes);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
