package com.cynelor.laguamysearch;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad network is reached, so the ad
 * container stays empty and hidden.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Context context, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
