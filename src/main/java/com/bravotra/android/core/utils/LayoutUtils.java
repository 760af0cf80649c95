/*
 * Converts dp to pixels, rounded to the nearest pixel: 50 dp at density 1.5 is 75 px, and 33 dp at
 * 1.5 (49.5) rounds to 50.
 */
package com.bravotra.android.core.utils;

import android.content.Context;

public class LayoutUtils {

    public static int convertDpToPixel(int dp, Context ctx) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
