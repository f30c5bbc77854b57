package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't run here: no ad is ever loaded, so the ad area stays
 * empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void onActivityRestart() {
    }
}
