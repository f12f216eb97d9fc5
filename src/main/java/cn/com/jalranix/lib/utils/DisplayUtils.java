/*
 * Converts dp to pixels by screen density; the added 0.5 makes an int cast round, e.g. 10dp at
 * 2.75 gives 28.
 */
package cn.com.jalranix.lib.utils;

import android.content.Context;

public class DisplayUtils {
    // dp转px
    public static float dp2px(Context context, float dp){
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }
}
