package com.valratro.walker.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen.
 */
final class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * In portrait the list is as wide as the reference, so only landscape adapts its columns.
     */
    static boolean useAdaptiveColumns(Context context) {
        // Any orientation other than landscape, including undefined, uses the fixed columns.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width in pixels of the display in portrait, its shorter side.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side gives the portrait width in either orientation: 1920×1080 in landscape
        // gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
