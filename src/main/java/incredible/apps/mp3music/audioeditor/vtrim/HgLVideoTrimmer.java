/*
 * Builds its children in code: a VideoView that takes the spare height, a 48dp Timeline and an
 * info line that is hidden by default. startMs and endMs are kept within 0..maxMs by the touch
 * handling, with startMs never above endMs. They are shared by the timeline drawing, the preview
 * playback and the save report. Until setMaxDuration sets a positive length, the timeline draws
 * nothing.
 */
package incredible.apps.mp3music.audioeditor.vtrim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

/**
 * Video preview above a timeline with two draggable handles that choose the start and end (ms)
 * of the part to keep, and a line showing start, end and length. Tapping the preview plays the
 * chosen part.
 */
public class HgLVideoTrimmer extends LinearLayout {
    private final VideoView videoView;
    private final TextView info;
    private final Timeline timeline;
    private OnTrimVideoListener listener;
    private int maxMs, startMs, endMs;

    /** Pauses the preview once it reaches the end handle. */
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms while the video plays. Once the user pauses or the end handle is
            // reached, the loop stops re-posting itself.
            if (videoView.getCurrentPosition() >= endMs)
                videoView.pause();
            else if (videoView.isPlaying())
                postDelayed(this, 100);
        }
    };

    public HgLVideoTrimmer(Context context) {
        this(context, null);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float dp = getResources().getDisplayMetrics().density;

        videoView = new VideoView(context);
        // With height 0 and weight 1, the video gets whatever height the timeline and the info
        // line leave.
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        videoParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(videoView, videoParams);
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    // Playback always restarts from the start handle, and stopAtEnd is posted to
                    // halt it at the end handle.
                    videoView.seekTo(startMs);
                    videoView.start();
                    post(stopAtEnd);
                }
            }
        });

        timeline = new Timeline(context, dp);
        addView(timeline, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(48 * dp)));

        info = new TextView(context);
        info.setGravity(Gravity.CENTER);
        info.setVisibility(GONE);
        addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setVideoURI(String path) {
        videoView.setVideoPath(path);
    }

    /** Sets the timeline length and puts the handles at 0 and the end. */
    public void setMaxDuration(int ms) {
        maxMs = ms;
        startMs = 0;
        endMs = ms;
        onSelectionChanged();
    }

    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /** Reports the chosen span; trimmed is false when the handles still span the whole video. */
    public void onSaveRequested() {
        videoView.pause();
        // Equal handles also count as empty. Unlike onCancel, this method requires a listener to
        // be set.
        if (endMs <= startMs)
            listener.onError("The selected part is empty: move the handles apart.");
        else
            listener.onTrimStarted(startMs, endMs, startMs != 0 || endMs != maxMs);
    }

    public void onCancel() {
        // Stopping the polling keeps it from pausing the video later.
        removeCallbacks(stopAtEnd);
        videoView.pause();
        // The screen can close before the listener was set (e.g. a video without audio).
        if (listener != null)
            listener.cancelAction();
    }

    public void destroy() {
        videoView.stopPlayback();
    }

    private void onSelectionChanged() {
        info.setText("Start " + time(startMs) + "   End " + time(endMs) + "   Length " + time(endMs - startMs));
        timeline.invalidate();
    }

    private static String time(int ms) {
        // The format is m:ss.t with tenths: 83456 ms gives "1:23.4". Minutes are not capped at 59.
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    /** Track with the chosen range highlighted and a round handle at each end of it. */
    private class Timeline extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;
        private boolean draggingStart;

        Timeline(Context context, float dp) {
            super(context);
            radius = 10 * dp;
            paint.setStrokeWidth(4 * dp);
        }

        private float toX(int ms) {
            // Maps 0..maxMs onto the width inside a radius-wide margin at each side, so the handle
            // circles stay fully visible. For example, radius 20, width 240, maxMs 10000 and ms
            // 5000 give x 120. maxMs must be above 0.
            return radius + (getWidth() - 2 * radius) * ms / maxMs;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (maxMs <= 0)
                return;
            float y = getHeight() / 2f;
            float xs = toX(startMs), xe = toX(endMs);
            paint.setColor(0xFF888888);
            canvas.drawLine(radius, y, getWidth() - radius, y, paint);
            paint.setColor(0xFFEA5050);
            canvas.drawLine(xs, y, xe, y, paint);
            canvas.drawCircle(xs, y, radius, paint);
            canvas.drawCircle(xe, y, radius, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The nearer handle follows the finger; when they meet, the side of the touch decides.
                float xs = toX(startMs), xe = toX(endMs);
                // When both handles sit at the same x, both distances are equal, so a touch left
                // of them moves the start and a touch right of them moves the end. This way,
                // handles that have merged at an edge can still be pulled apart.
                draggingStart = Math.abs(x - xs) < Math.abs(x - xe) || (xs == xe && x < xs);
                // Keeps a scrolling parent from taking over the drag, and stops the preview so
                // that stopAtEnd does not act while the handles move.
                getParent().requestDisallowInterceptTouchEvent(true);
                removeCallbacks(stopAtEnd);
                videoView.pause();
            } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                // UP, CANCEL and other actions are consumed without moving a handle. DOWN falls
                // through, so a tap alone already moves the nearer handle to the touch.
                return true;
            }
            float fraction = (x - radius) / (getWidth() - 2 * radius);
            // Touches beyond either end of the track clamp to 0 or maxMs; a finger at the track's
            // middle gives maxMs/2.
            int ms = Math.round(Math.max(0f, Math.min(1f, fraction)) * maxMs);
            // Neither handle can pass the other: start is capped at endMs, and end is floored at
            // startMs.
            if (draggingStart)
                startMs = Math.min(ms, endMs);
            else
                endMs = Math.max(ms, startMs);
            // The preview jumps to the moved handle, so the frame under it is visible while
            // dragging.
            videoView.seekTo(draggingStart ? startMs : endMs);
            onSelectionChanged();
            return true;
        }
    }

    public interface OnTrimVideoListener {
        void onTrimStarted(int min, int max, boolean trimmed);

        void onError(String message);

        void cancelAction();
    }
}
