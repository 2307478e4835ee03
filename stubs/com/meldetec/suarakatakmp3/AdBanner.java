/*
 * Stand-in for the ad service's banner. The ad service is not rebuilt: no banner is ever
 * served, so the screen's ad container stays empty and hidden.
 */
package com.meldetec.suarakatakmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdBanner {
    private AdBanner() {
    }

    /** Loads the banner into the screen's container; with no ad the container is hidden. */
    static void load(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Asks for a new banner; there is none to ask for. */
    static void refresh() {
    }
}
