package com.garbevik.thecranberries;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service that is not rebuilt: it loads nothing and leaves the ad container
 * GONE.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
