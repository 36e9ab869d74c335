/*
 * Resolves the app's display name: getAppNameId gives the label's string resource, and getAppName
 * reads that resource or else falls back to the label loaded through the package manager.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;

/**
 * The app's name, as the share text uses it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    // The string resource of the app's label, or 0 when the label is not a resource.
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        // A resource id of 0 means the label is not a resource, so the label is loaded from the
        // application info instead.
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
