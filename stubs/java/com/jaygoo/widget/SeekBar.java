/*
 * Stand-in for the jaygoo RangeSeekBar library (com.jaygoo.widget): a small replacement written
 * from this app's calls, not the library's code.
 */
package com.jaygoo.widget;

import java.text.DecimalFormat;

/** Holds the format of the indicator text drawn over the thumbs. */
public class SeekBar {
    DecimalFormat indicatorTextDecimalFormat = new DecimalFormat("0");

    public DecimalFormat getIndicatorTextDecimalFormat() {
        return indicatorTextDecimalFormat;
    }
}
