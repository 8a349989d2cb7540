/*
 * Handles the up button for any activity, leaving other menu items to the caller.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/**
 * The options menu's items other than share.
 */
final class MenuActions {
    private MenuActions() {
    }

    /**
     * The up button goes back to the dashboard. Returns false for items it does not know.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing dashboard instance and closes the
            // activities above it instead of stacking a new one.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            activity.finish();
            return true;
        }
        return false;
    }
}
