/*
 * Helps size a column grid: isTablet reads the screen-size class, and getReferenceWidth converts a
 * fixed phone width to pixels.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What ColumnGridLayoutManager needs to know of the device.
 */
final class DeviceUtils {
    /** The width of the phone screen a requested column count is made for. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private DeviceUtils() {
    }

    static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Size classes are ordered values, so both LARGE and XLARGE count as tablets.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width in pixels that the requested column count was made for.
     */
    static int getReferenceWidth(Context context) {
        // Example: density 2.0 gives 720 px, and density 1.5 gives 540.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
