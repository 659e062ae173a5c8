/*
 * Stand-in for the jaygoo RangeSeekBar library (com.jaygoo.widget): a small replacement written
 * from this app's calls, not the library's code.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with one thumb (SEEKBAR_MODE_SINGLE) or two (range mode, the default), as the
 * layout's seekBarMode or setSeekBarMode chooses. Thumb positions are kept as fractions of the range,
 * so setRange keeps them where they are on the bar (the right thumb starts at the end). The current
 * value of each thumb is drawn above it.
 */
public class RangeSeekBar extends View {
    public static final int SEEKBAR_MODE_SINGLE = 1;
    private static final int SEEKBAR_MODE_RANGE = 2;

    /**
     * These colours are fixed in this stub, unlike the library, where layout attributes can set
     * the track and progress colours.
     */
    private static final int TRACK_COLOR = 0xFFD7D7D7;
    private static final int HIGHLIGHT_COLOR = 0xFF4BD962;
    private static final int TEXT_COLOR = 0xFF555555;

    private final SeekBar leftSeekBar = new SeekBar();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackHeight;
    private final float textSize;

    private int seekBarMode = SEEKBAR_MODE_RANGE;
    private float minValue = 0;
    private float maxValue = 100;
    private float minInterval = 0;
    private int tickMarkNumber = 0;
    // Thumb positions as fractions 0..1 of the range.
    private double left = 0;
    private double right = 1;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;
    /** Set by InverseRangeSeekBar: highlight the outside of the range. */
    boolean inverse;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = Utils.dp2px(context, 10);
        trackHeight = Utils.dp2px(context, 3);
        textSize = Utils.dp2px(context, 14);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Only an attribute named seekBarMode is read here; this stub ignores the library's own
        // rsb_ layout attributes, such as its range, colours and tick marks.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("seekBarMode".equals(attrs.getAttributeName(i))) seekBarMode = attrs.getAttributeIntValue(i, seekBarMode);
        }
    }

    public void setSeekBarMode(int mode) {
        seekBarMode = mode;
        invalidate();
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        leftSeekBar.indicatorTextDecimalFormat = new java.text.DecimalFormat(pattern);
        invalidate();
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public void setRange(float min, float max) {
        setRange(min, max, 0);
    }

    public void setRange(float min, float max, float minInterval) {
        minValue = min;
        maxValue = max;
        this.minInterval = minInterval;
        invalidate();
    }

    /** Sets the single (or left) thumb's value, clamped into the range; not from the user. */
    public void setValue(float value) {
        left = leftLimit(snap(toFraction(value)));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, value(left), value(right), false);
        }
    }

    /** Number of equal steps across the range that values snap to; 0 means no snapping. */
    public void setTickMarkNumber(int number) {
        tickMarkNumber = number;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public int getLeftProgress() {
        return Math.round(value(left));
    }

    public int getRightProgress() {
        return Math.round(value(right));
    }

    public float getMaxProgress() {
        return maxValue;
    }

    public int getMax() {
        return (int) maxValue;
    }

    private float value(double fraction) {
        return (float) (minValue + fraction * ((double) maxValue - minValue));
    }

    private double toFraction(float value) {
        return maxValue == minValue ? 0 : (value - (double) minValue) / ((double) maxValue - minValue);
    }

    private double snap(double fraction) {
        fraction = Math.max(0, Math.min(1, fraction));
        return tickMarkNumber > 0 ? (double) Math.round(fraction * tickMarkNumber) / tickMarkNumber : fraction;
    }

    private double intervalFraction() {
        return maxValue == minValue ? 0 : minInterval / ((double) maxValue - minValue);
    }

    private double leftLimit(double fraction) {
        return seekBarMode == SEEKBAR_MODE_SINGLE ? fraction : Math.min(fraction, right - intervalFraction());
    }

    private double rightLimit(double fraction) {
        return Math.max(fraction, left + intervalFraction());
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return getWidth() - getPaddingRight() - thumbRadius - trackStart();
    }

    private float xOf(double fraction) {
        return (float) (trackStart() + fraction * trackWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (getPaddingTop() + getPaddingBottom() + textSize * 1.5f + thumbRadius * 2 + trackHeight);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean single = seekBarMode == SEEKBAR_MODE_SINGLE;
        float cy = getHeight() - getPaddingBottom() - thumbRadius;
        float from = xOf(single ? 0 : left);
        float to = xOf(single ? left : right);
        float half = trackHeight / 2;
        paint.setColor(inverse ? HIGHLIGHT_COLOR : TRACK_COLOR);
        canvas.drawRect(xOf(0), cy - half, xOf(1), cy + half, paint);
        paint.setColor(inverse ? TRACK_COLOR : HIGHLIGHT_COLOR);
        canvas.drawRect(from, cy - half, to, cy + half, paint);
        drawThumb(canvas, left, cy);
        if (!single) {
            drawThumb(canvas, right, cy);
        }
    }

    private void drawThumb(Canvas canvas, double fraction, float cy) {
        float x = xOf(fraction);
        paint.setColor(HIGHLIGHT_COLOR);
        canvas.drawCircle(x, cy, thumbRadius, paint);
        String text = leftSeekBar.indicatorTextDecimalFormat.format(value(fraction));
        float halfText = paint.measureText(text) / 2;
        float tx = Math.max(halfText, Math.min(getWidth() - halfText, x));
        paint.setColor(TEXT_COLOR);
        canvas.drawText(text, tx, cy - thumbRadius - textSize / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        double fraction = snap((event.getX() - trackStart()) / trackWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest thumb is taken; when both sit together, the side of the touch decides.
                draggingLeft = seekBarMode == SEEKBAR_MODE_SINGLE
                        || Math.abs(fraction - left) < Math.abs(fraction - right)
                        || (left == right && fraction < left);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, draggingLeft);
                moveThumb(fraction);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(fraction);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this, draggingLeft);
                return true;
        }
        return false;
    }

    private void moveThumb(double fraction) {
        if (draggingLeft) {
            left = Math.max(0, leftLimit(fraction));
        } else {
            right = Math.min(1, rightLimit(fraction));
        }
        invalidate();
        if (listener != null) listener.onRangeChanged(this, value(left), value(right), true);
    }
}
