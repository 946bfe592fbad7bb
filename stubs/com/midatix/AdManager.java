package com.midatix;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not part of this app: the banner area shows a plain
 * "Ad" line and refresh does nothing. No ad network is contacted.
 */
final class AdManager {
    private AdManager() {
    }

    static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            TextView banner = new TextView(activity);
            banner.setText("Ad");
            adLayout.addView(banner);
        }
    }

    static void refresh() {
    }
}
