// Stand-in for the ad service, which this project doesn't have: it loads nothing and shows no ad.
package com.mivorio.dev516441.app912874;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the layout (which may be null); leaves it empty. */
    public static void loadContentAd(final Activity activity, final LinearLayout layout) {
    }

    /** Would refresh the ads when a screen restarts. */
    public static void refresh() {
    }
}
