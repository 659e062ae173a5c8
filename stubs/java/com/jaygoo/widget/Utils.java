/*
 * Stand-in for the jaygoo RangeSeekBar library (com.jaygoo.widget): a small replacement written
 * from this app's calls, not the library's code.
 */
package com.jaygoo.widget;

import android.content.Context;

public class Utils {
    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
