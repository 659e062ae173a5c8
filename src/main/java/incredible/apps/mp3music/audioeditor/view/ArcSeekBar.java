/*
 * Draws a 270° progress arc that is open at the bottom, with a round handle at the current
 * position, and turns touches into seeks or play/pause taps. Progress and max have clamping
 * setters that redraw, and onSizeChanged sets the arc bounds and radius that onDraw and
 * onTouchEvent share. A touch that lands within 45 px of the arc and inside its angular span
 * starts a drag. The drag moves the progress on each event and reports to the listener on release.
 * Other touches go to a GestureDetector, whose single tap calls togglePlayer, and only progress is
 * saved across a state restore.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ArcSeekBar extends View {
    private final RectF mBounds = new RectF();
    private final Paint mPaint = new Paint();
    private final float mStrokeSize;
    private final float mHandleRadius;
    private final Paint mHandlePaint = new Paint();
    private final int mForegroundColor;
    private final int mBackgroundColor;
    private float mProgressCurveRadius;
    private OnSeekBarChangeListener listener;
    private int mProgress;
    private int mMax;
    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc starts at the lower left (135°) and
     * sweeps 270° to the lower right, leaving a 90° gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    /**
     * onDraw adds this to a canvas angle to turn it into the angle from 12 o'clock that the
     * sin/cos handle math uses.
     */
    private static final float GAP_ANGLE = 90f;
    private static final float FULLPROGRESS_ANGLE = 270f;
    private static final float STROKE_SIZE = 4;
    private static final float MIDDLE_ANGLE = 270f;
    private GestureDetector mGestureDetector;


    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        float density = getResources().getDisplayMetrics().density;
        mStrokeSize = STROKE_SIZE * density;
        mPaint.setStrokeWidth(mStrokeSize);
        // The handle's diameter is four stroke widths.
        mHandleRadius = mStrokeSize * 2;
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mHandlePaint.setAntiAlias(true);
        mHandlePaint.setStyle(Paint.Style.FILL);

        mForegroundColor = Color.parseColor("#22E5AC");
        mBackgroundColor = Color.BLACK;
        mProgress = 0;
        mMax = 100;
        mHandlePaint.setColor(Color.parseColor("#22E5AC"));

        // Handles only taps; onTouchEvent feeds it the events that are not part of an arc drag.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null)
                    listener.togglePlayer();
                return true;
            }
        });

    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Clamps to [0, mMax] and redraws only on a real change; it does not notify the listener.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > mMax) {
            progress = mMax;
        }

        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
        }
    }

    public int getMax() {
        return mMax;
    }

    /**
     * A negative max becomes 0, and a lower max pulls progress down with it, so progress 80 with
     * setMax(50) becomes 50.
     */
    public void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            if (mProgress > max) {
                mProgress = max;
            }
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for at least one stroke width plus padding; resolveSizeAndState then applies the
        // parent's constraints.
        int minWidth = Math.max(getSuggestedMinimumWidth(), (int) mStrokeSize);
        int minHeight = Math.max(getSuggestedMinimumHeight(), (int) mStrokeSize);
        int width = minWidth + getPaddingLeft() + getPaddingRight();
        int height = minHeight + getPaddingTop() + getPaddingBottom();
        int w = resolveSizeAndState(width, widthMeasureSpec, 0);
        int h = resolveSizeAndState(height, heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        float halfStrokeSize = mStrokeSize / 2;
        // The bounds are inset by half the stroke so that the stroke, which is centred on the
        // path, is not cut at the edges.
        mBounds.top = getPaddingTop() + halfStrokeSize;
        mBounds.bottom = height - getPaddingBottom() - halfStrokeSize;
        mBounds.left = getPaddingLeft() + halfStrokeSize;
        mBounds.right = width - getPaddingRight() - halfStrokeSize;
        // Taken from the bounds width, this radius places the handle and sets the touch band.
        mProgressCurveRadius = (mBounds.right - mBounds.left) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Guards mMax 0, so an empty range draws as 0 instead of dividing by zero.
        float progressPercent = mMax > 0 ? mProgress / (float) mMax : 0f;

        mPaint.setColor(mBackgroundColor);
        // The full background track is drawn first, then the foreground sweep over it from the
        // same start angle.
        canvas.drawArc(mBounds, START_ANGLE, FULLPROGRESS_ANGLE, false, mPaint);
        mPaint.setColor(mForegroundColor);
        canvas.drawArc(mBounds, START_ANGLE, FULLPROGRESS_ANGLE * progressPercent, false, mPaint);

        // Draw thumb
        // Center of arc
        float center = (getWidth() / 2);
        float arcRadius = mProgressCurveRadius;
        // Position in arc
        float handleX = center + (float) (arcRadius * Math.sin(Math.toRadians(
                START_ANGLE + (FULLPROGRESS_ANGLE * progressPercent) + GAP_ANGLE)));
        // At progress 0 the angle is 135+0+90 = 225°, where sin and cos are both −0.707, so the
        // handle sits at the lower left where the arc starts; full progress gives 495°, the lower
        // right. Both coordinates are measured from getWidth()/2, which is the arc's centre when
        // the view is square.
        float handleY = center - (float) (arcRadius * Math.cos(Math.toRadians(
                START_ANGLE + (FULLPROGRESS_ANGLE * progressPercent) + GAP_ANGLE)));
        canvas.drawCircle(handleX, handleY, mHandleRadius, mHandlePaint);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.progress = mProgress;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Only progress is restored, and setProgress clamps it against the current mMax.
        setProgress(ss.progress);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Set from the first in-band touch of a drag until ACTION_UP or ACTION_CANCEL; while it is
     * set, later events keep dragging even if they leave the band.
     */
    boolean mHandledTouch = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener nothing is tracked, and the base View handles the touch.
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        int center = getWidth() / 2;

        float x = event.getX() - center;
        // y is flipped so that it grows upward, giving atan2 its usual maths orientation.
        float y = center - event.getY();
        double touchRadius = Math.sqrt(x * x + y * y);
        double touchAngle = (Math.atan2(y, x) * 180) / Math.PI;
        // Converts the counter-clockwise angle to the canvas's clockwise one; a touch straight
        // above the centre gives 90 from atan2 and 270 here.
        if (touchAngle < 0) {
            touchAngle *= -1;
        } else {
            touchAngle = 360 - touchAngle;
        }

        // Moving 0–90 up to 360–450 makes the arc one continuous range from 135 to 405, so a touch
        // at 3 o'clock gives 360, not 0.
        if (touchAngle < 90) {
            touchAngle += 360;
        }

        boolean down = event.getAction() == MotionEvent.ACTION_DOWN;
        // A finished (or cancelled) drag reports its final progress with fromUser true and ends the
        // tracking. Otherwise the gesture detector sees the release so it can detect a tap.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mHandledTouch) {
                listener.onProgressChanged(this, mProgress, true);
                listener.onStopTrackingTouch(this);
            } else
                if (mGestureDetector != null)
                    mGestureDetector.onTouchEvent(event);

            mHandledTouch = false;
            return true;
        }

        // Outside the angular span, which is the bottom gap, only a drag already running
        // continues; any other event feeds the detector. A touch straight down gives 90, below
        // 135.
        if (!mHandledTouch && (touchAngle < START_ANGLE || touchAngle > START_ANGLE + FULLPROGRESS_ANGLE)) {
            if (mGestureDetector != null)
                mGestureDetector.onTouchEvent(event);
            return true;
        }

        // Only start dragging when the touch lands near the arc
        if (mHandledTouch||( (touchRadius > mProgressCurveRadius - 45)
                && (touchRadius < mProgressCurveRadius + 45))) {

            double angleInProgressScale = touchAngle - START_ANGLE;

            // These two clamps apply only to a drag already in progress, since a fresh touch
            // outside the span has already returned above.
            if (touchAngle < START_ANGLE) {
                mProgress = 0;
            } else if (touchAngle > START_ANGLE + FULLPROGRESS_ANGLE) {
                mProgress = mMax;
            } else {
                // With mMax 100, a touch at 270° gives 270 − 135 = 135, and 135/270 × 100 = 50;
                // the cast truncates toward zero.
                mProgress = (int) ((float) (angleInProgressScale / FULLPROGRESS_ANGLE) * mMax);
            }

            mHandledTouch = true;

            // The start is reported only when the drag begins on ACTION_DOWN; during the drag
            // mProgress changes without callbacks until release.
            if (down) {
                listener.onStartTrackingTouch(this);
            }
        } else {
            if (mGestureDetector != null)
                mGestureDetector.onTouchEvent(event);

            return true;
        }

        invalidate();

        return true;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnSeekBarChangeListener {

        void onProgressChanged(ArcSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(ArcSeekBar seekBar);

        void onStopTrackingTouch(ArcSeekBar seekBar);

        boolean isPlaying();

        void togglePlayer();
    }

    private static class SavedState extends BaseSavedState {
        /**
         * Progress of seek bar
         */
        int progress;
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the int after the base state, in the same order writeToParcel writes it.
         */
        private SavedState(Parcel in) {
            super(in);
            progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
        }
    }


}
