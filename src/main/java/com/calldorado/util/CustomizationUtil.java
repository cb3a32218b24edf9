package com.calldorado.util;

import android.content.Context;

/** Sizes of the SDK's views. */
public class CustomizationUtil {
    /** Density-independent pixels to pixels on this screen, rounded. */
    public static int convertDpToPixel(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
