/*
 * Reads screen metrics from a context's resources and converts dp to pixels.
 */
package com.melbera.storeplugin.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel; 10 dp at density 2.625
        // gives 26.25 + 0.5 = 26.75, so 26 px.
        return (int) (dp * getDensity(context) + 0.5f);
    }
}
