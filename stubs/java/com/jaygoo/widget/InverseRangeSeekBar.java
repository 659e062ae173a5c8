/*
 * Stand-in for the jaygoo RangeSeekBar library (com.jaygoo.widget): a small replacement written
 * from this app's calls, not the library's code.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A RangeSeekBar that can highlight the outside of the selected range instead of the inside. */
public class InverseRangeSeekBar extends RangeSeekBar {

    public InverseRangeSeekBar(Context context) {
        super(context);
    }

    public InverseRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void inverseColor(boolean inverse) {
        this.inverse = inverse;
        invalidate();
    }
}
