/*
 * Keeps the screens' ad calls harmless: loadContentAd only clears the given layout, a null layout
 * is skipped, and reset does nothing.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it places no ad. The screens call it where an ad would load, and
 * their ad area stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void reset() {
    }
}
