// Stand-in for the ad service, which can't be had here: it shows a plain placeholder where a
// content ad would go, and serves no ads.
package com.galberia.hainistuiwimboharmonize;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager {
    private AdManager() {
    }

    static void attachContentAd(Activity activity, LinearLayout layout) {
        if (layout == null)
            return;
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setMinHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
        placeholder.setBackgroundColor(activity.getResources().getColor(R.color.ad_placeholder_background));
        placeholder.setTextColor(activity.getResources().getColor(R.color.ad_placeholder_text));
        layout.removeAllViews();
        layout.addView(placeholder);
    }

    /**
     * The real service refreshes its ads here; the stand-in has none to refresh.
     */
    static void update() {
    }
}
