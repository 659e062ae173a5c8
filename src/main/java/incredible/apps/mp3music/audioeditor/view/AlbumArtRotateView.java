/*
 * Shows an image cropped to a circle with thin concentric rings drawn over it, and spins the whole
 * view like a record with one endless, linear rotation animator. Size changes recompute the circle
 * radius and the clip and ring paths, and onDraw uses them on every frame. start, stop, startFast
 * and stopFast all drive that one animator. Its end listener re-bases the rotation range on the
 * current angle, so a stop followed by a start resumes from where the disc stopped. The track
 * color and whether the view was spinning survive a state save and restore.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.customview.view.AbsSavedState;

public class AlbumArtRotateView extends ImageView implements Animatable {

    /**
     * Ring spacing in dp; the constructor converts it to pixels as mTrackSize.
     */
    private static final float TRACK_SIZE = 10;

    private static final int TRACK_COLOR = Color.parseColor("#56FFFFFF");

    private static final float TRACK_WIDTH = 1f;

    private static final float FULL_ANGLE = 360f;

    /**
     * Milliseconds for one full turn at normal speed; startFast uses a quarter of it.
     */
    private static final int DURATION = 2500;

    /**
     * The canvas is clipped to this circle in onDraw, so the image and the rings are both cut to a
     * disc.
     */
    private final Path mClipPath = new Path();

    private final Path mRectPath = new Path();

    private final Path mTrackPath = new Path();

    private boolean mIsMorphing;

    /**
     * Radius of the clip circle, which is half the shorter side; calculateRadius sets it.
     */
    private float mRadius = 0;

    private final float mTrackSize;

    private int mShape = 0;

    private final Paint mTrackPaint;

    private int mTrackAlpha;

    /**
     * One animator serves every speed; it animates this view's ROTATION property, so the whole
     * view turns, not only its drawable.
     */
    private final ValueAnimator mStartRotateAnimator;

    public AlbumArtRotateView(Context context) {
        this(context, null);
    }

    public AlbumArtRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumArtRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only on releases after M does the view get a hardware layer; older releases keep the
        // default layer type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        float density = getResources().getDisplayMetrics().density;
        mTrackSize = TRACK_SIZE * density;

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(density * TRACK_WIDTH);

        mStartRotateAnimator = ObjectAnimator.ofFloat(this, ROTATION, 0f, FULL_ANGLE);
        mStartRotateAnimator.setInterpolator(new LinearInterpolator());
        mStartRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mStartRotateAnimator.setDuration(DURATION);
        mStartRotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This fires on cancel as well as on a natural end, so after stop() the range
                // becomes the current angle to that angle plus 360. For example, a disc stopped at
                // 100° next runs from 100 to 460 instead of jumping back to 0.
                float endValue = getRotation();
                mStartRotateAnimator.setFloatValues(endValue, endValue + FULL_ANGLE);
            }
        });

        // mShape starts at 0, so passing 1 takes the change branch once; if a layout is still
        // pending, the radius and paths wait for onSizeChanged.
        setShape(1);
        setTrackColor(TRACK_COLOR);
        setScaleType();

    }

    private void setShape(int shape) {
        if (shape != mShape) {
            mShape = shape;
            setScaleType();
            if (!isLayoutRequested()) {
                calculateRadius();
                resetPaths();
            }
        }
    }

    public void setTrackColor(int color) {
        // Comparing with the current color skips a needless redraw, for example when restore
        // passes the same color back.
        if (color != getTrackColor()) {
            mTrackPaint.setColor(color);
            mTrackAlpha = Color.alpha(color);
            mTrackPaint.setAlpha(mTrackAlpha);
            invalidate();
        }
    }

    public int getTrackColor() {
        return mTrackPaint.getColor();
    }

    float getMinRadius() {
        // Half the shorter side, so 300×400 gives 150: the largest circle that fits.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    float getMaxRadius() {
        return (float) Math.hypot(getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateRadius();
        resetPaths();
    }

    private void calculateRadius() {
        mRadius = getMinRadius();
    }

    private void setScaleType() {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    private void resetPaths() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;


        mClipPath.reset();
        mClipPath.addCircle(centerX, centerY, mRadius, Path.Direction.CW);


        float size = Math.min(viewWidth, viewHeight);
        // The number of rings that fit at one spacing; 300 px at density 3 gives a 30 px spacing
        // and 10 rings.
        int circlesCount = (int) (size / mTrackSize);

        mTrackPath.reset();
        // Ring i gets a radius of i/count of the full side, so with 10 rings the radii run 90, 120
        // … 270 px. Starting at 3 leaves the centre bare, and rings beyond the clip radius (150
        // here) are cut away by the clip in onDraw.
        for (int i = 3; i < circlesCount; i++) {
            mTrackPath.addCircle(centerX, centerY, (float) i / circlesCount * size, Path.Direction.CW);
        }

        mRectPath.reset();
        mRectPath.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CW);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip must come before super.onDraw so that both the bitmap and the rings are limited
        // to the disc.
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.drawPath(mTrackPath, mTrackPaint);

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.trackColor = getTrackColor();
        // This stores the animator's live state, so a view halted by stop() is restored still.
        state.isRotating = mStartRotateAnimator.isRunning();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setTrackColor(savedState.trackColor);
        if (savedState.isRotating) {
            start();
        }
    }

    @Override
    public void start() {
        // Does nothing while already running, so repeated calls do not restart the turn from its
        // beginning.
        if (!isRunning()) {
            mStartRotateAnimator.start();
        }
    }

    @Override
    public void stop() {
        if (mStartRotateAnimator.isRunning()) {
            // cancel leaves the view at its current angle and fires the end listener, which
            // re-bases the next turn.
            mStartRotateAnimator.cancel();
        }
    }

    public void startFast() {
        if(isRunning()){
            // Stopping first lets the new duration apply when the animator starts again; 2500/4
            // gives 625 ms per turn.
            stop();
        }
        mStartRotateAnimator.setDuration(DURATION / 4);
        start();
    }

    public void stopFast(boolean isPlaying) {
        if(isRunning()){
            stop();
        }
        // Returns to the 2500 ms turn and spins again only when isPlaying is true, so a paused
        // player leaves the disc still.
        mStartRotateAnimator.setDuration(DURATION);
        if(isPlaying){
            start();
        }
    }

    @Override
    public boolean isRunning() {
        return mStartRotateAnimator.isRunning() || mIsMorphing;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Returns the insets unchanged without calling super, so the view does no inset handling
        // of its own.
        return insets;
    }

    public static class SavedState extends AbsSavedState {
        public static final Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });

        private int trackColor;
        private boolean isRotating;

        /**
         * Reads in the same order writeToParcel writes: the super state, the color int, then the
         * boxed Boolean.
         */
        private SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            trackColor = in.readInt();
            isRotating = (Boolean) in.readValue(Boolean.class.getClassLoader());
        }

        private SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(trackColor);
            out.writeValue(isRotating);
        }

        @Override
        public String toString() {
            return AlbumArtRotateView.class.getSimpleName() + '.' + SavedState.class.getSimpleName() + '{'
                    + Integer.toHexString(System.identityHashCode(this))
                    + ", trackColor=" + trackColor
                    + ", isRotating=" + isRotating + "}";
        }
    }
}
