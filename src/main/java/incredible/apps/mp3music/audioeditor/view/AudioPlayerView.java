/*
 * Compound view that drives an IPlayer through a play/pause button, a single-thumb range seek bar,
 * and labels for time, title, artist and cover art. A caller passes a prepared player to
 * initPlayer, which hooks completion, fills in the duration, cover and text, and sets
 * isInitialized so that clicks take effect. The button's tag records which icon is shown, and so
 * whether a click pauses or plays. While playback runs, mTimeRunnable reposts itself every second
 * on mHandler to push the position into the seek bar and label; onPaused removes it. kill resets
 * and releases the player and clears the displayed times.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.Utils;

import incredible.apps.mp3music.audioeditor.R;

public class AudioPlayerView extends LinearLayout implements View.OnClickListener {

    /**
     * Handler bound to the thread that creates the view; it carries the one-second progress ticks.
     */
    private Handler mHandler = new Handler();
    private ImageView btnPlay;
    private IPlayer jcAudioPlayer;
    private boolean isInitialized;
    private TextView txtDuration;
    private TextView txtCurrentDuration;
    private RangeSeekBar seekBar;
    private IPlayStateChanged playStateChanged;
    private TextView txtCurrentMusic;
    private TextView txtArtistMusic;
    private ImageView musicCoverView;

    /**
     * Reposts itself only while the view is initialized and the player is playing, so the chain
     * ends by itself after pause, completion or kill. Each tick copies the player position into
     * the seek bar and the current-time label.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isInitialized) {
                if (jcAudioPlayer != null && jcAudioPlayer.isPlaying()) {
                    int millis = jcAudioPlayer.getCurrentPosition();
                    onTimeChanged(millis);
                    mHandler.postDelayed(mTimeRunnable, 1000);

                }
            }
        }
    };
    /**
     * Target bitmap size for album art; init replaces both values with the screen width and 200dp.
     */
    private int coverWidth = 300;
    private int coverHeight = 300;

    public AudioPlayerView(Context context) {
        super(context);
        init();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Formats the total as zero-padded mm:ss from milliseconds. For example, 185000 ms gives
     * t=185, minutes 3 and seconds 5, so "03:05"; minutes above 99 print all their digits. The
     * seek bar range becomes 0..duration with a step of 10, and the text is set through post on
     * the label.
     */
    public void onPreparedAudio(int duration) {
        dismissProgressBar();
        resetPlayerInfo();
        long t = duration / 1000;
        int minutes = (int) (t / 60);
        int seconds = (int) (t % 60);
        String curSecond = seconds < 10 ? "0" + seconds : seconds + "";
        final String sDuration = (minutes < 10 ? "0" + minutes : minutes + "")
                + ":" + curSecond;
        seekBar.setRange(0, duration, 10);
        txtDuration.post(new Runnable() {
            @Override
            public void run() {
                txtDuration.setText(sDuration);
            }
        });
    }

    /**
     * Moves the bar and label to the end, then reports the play state to the listener.
     */
    public void onCompletedAudio() {
        onTimeChanged(seekBar.getMax());
        if (playStateChanged != null) {
            playStateChanged.onPlayStateChanged(isPlaying());
        }
        // The ended track plays again from the button.
        btnPlay.setImageResource(android.R.drawable.ic_media_play);
        btnPlay.setTag(android.R.drawable.ic_media_play);
    }

    /**
     * Also reports the new state and restores the play icon and tag, so the next click calls play.
     */
    public void onPaused() {
        if (playStateChanged != null) {
            playStateChanged.onPlayStateChanged(isPlaying());
        }
        btnPlay.setImageResource(android.R.drawable.ic_media_play);
        btnPlay.setTag(android.R.drawable.ic_media_play);
        mHandler.removeCallbacks(mTimeRunnable);
    }

    public void onContinueAudio() {
        dismissProgressBar();
    }

    /**
     * Shows the pause icon and tag, so the next click pauses.
     */
    public void onPlaying() {
        dismissProgressBar();
        btnPlay.setImageResource(android.R.drawable.ic_media_pause);
        btnPlay.setTag(android.R.drawable.ic_media_pause);
        // Restart the once-per-second progress updates
        mHandler.removeCallbacks(mTimeRunnable);
        mHandler.post(mTimeRunnable);
        if (playStateChanged != null) {
            playStateChanged.onPlayStateChanged(isPlaying());
        }
    }

    /**
     * Splits milliseconds into zero-padded minutes and seconds; for example, 65400 ms gives t=65
     * and "01:05". The seek bar value is the raw millisecond count cast to int.
     */
    public void onTimeChanged(long millis) {
        long t = millis / 1000;
        int minutes = (int) (t / 60);
        int seconds = (int) (t % 60);

        String curMinute = minutes < 10 ? "0" + minutes : minutes + "";
        String curSecond = seconds < 10 ? "0" + seconds : seconds + "";
        seekBar.setValue((int) millis);
        txtCurrentDuration.setSelected(false);
        txtCurrentDuration.setText(curMinute + ":" + curSecond);

    }

    /**
     * The selected flag is set at once, but the text goes through post, so it lands in the label's
     * message queue.
     */
    public void updateTitle(final String title) {
        txtCurrentMusic.setSelected(true);
        txtCurrentMusic.post(new Runnable() {
            @Override
            public void run() {
                txtCurrentMusic.setText(title);
            }
        });
    }

    public void setPlayStateChange(IPlayStateChanged playStateChanged) {
        this.playStateChanged = playStateChanged;
    }

    /**
     * Inflates the layout into this view, sizes the cover target, finds the child views and starts
     * with the play icon and tag. The seek bar listener forwards a value to the player only when
     * isFromUser is true, then redraws the time at that position.
     */
    private void init() {
        View v = inflate(getContext(), R.layout.layout_audio_player, this);
        if (v != null) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            v.setMinimumHeight(Utils.dp2px(getContext(), 200));
            v.setLayoutParams(layoutParams);
        }
        coverHeight = Utils.dp2px(getContext(), 200);
        coverWidth = getResources().getDisplayMetrics().widthPixels;
        btnPlay = (ImageView) findViewById(R.id.btn_play);
        musicCoverView = (ImageView) findViewById(R.id.cover);
        txtArtistMusic = (TextView) findViewById(R.id.txt_current_artist);
        txtArtistMusic.setText("");

        txtDuration = (TextView) findViewById(R.id.txt_total_duration);
        txtCurrentDuration = (TextView) findViewById(R.id.txt_current_duration);
        txtCurrentMusic = (TextView) findViewById(R.id.txt_current_music);

        seekBar = (RangeSeekBar) findViewById(R.id.progress);

        // onClick compares this tag, not the icon, to choose between play and pause.
        btnPlay.setTag(android.R.drawable.ic_media_play);
        btnPlay.setImageResource(android.R.drawable.ic_media_play);
        btnPlay.setOnClickListener(this);

        seekBar.setSeekBarMode(RangeSeekBar.SEEKBAR_MODE_SINGLE);
        seekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                if (isFromUser) {
                    jcAudioPlayer.seekTo((int) min);
                    onTimeChanged((int) min);
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

    }

    /**
     * The button stays hidden until onPreparedAudio shows it again. isInitialized is set before
     * that call, so clicks are accepted from then on. Album art is scaled to coverWidth x
     * coverHeight without filtering. Any exception shows the button again and is printed.
     */
    public void initPlayer(IPlayer audioPlayer) {
        showProgressBar();
        try {
            jcAudioPlayer = audioPlayer;
            jcAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onCompletedAudio();
                }
            });
            isInitialized = true;
            onPreparedAudio(jcAudioPlayer.getDuration());
            if (jcAudioPlayer.getAlbumArt() != null) {
                musicCoverView.setImageBitmap(Bitmap.createScaledBitmap(jcAudioPlayer.getAlbumArt(), coverWidth, coverHeight, false));
            }
            updateTitle(audioPlayer.getTitle());
            txtArtistMusic.setText(jcAudioPlayer.getArtist());
        } catch (Exception e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    /**
     * Skips 5 s forward, capped at the duration: at 58000 of 60000 ms it seeks to 60000. The
     * button is hidden during the seek and shown again whether or not it fails.
     */
    public void next() {
        showProgressBar();
        try {
            int pos = jcAudioPlayer.getCurrentPosition();
            pos += 5000; // milliseconds
            int total = jcAudioPlayer.getDuration();
            jcAudioPlayer.seekTo(Math.min(pos, total));
            dismissProgressBar();
        } catch (Exception e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    /**
     * Only a NullPointerException is caught here, such as when no player has been set yet.
     */
    public void play() {
        showProgressBar();
        try {
            jcAudioPlayer.start();
            onPlaying();
        } catch (NullPointerException e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    public void pause() {
        if (jcAudioPlayer.isPlaying()) {
            jcAudioPlayer.pause();
            onPaused();
        }
    }

    /**
     * Skips 5 s back, floored at 0: at 3000 ms it seeks to 0.
     */
    public void previous() {
        showProgressBar();
        try {
            int pos = jcAudioPlayer.getCurrentPosition();
            pos -= 5000; // milliseconds
            jcAudioPlayer.seekTo(Math.max(0, pos));
            dismissProgressBar();
        } catch (Exception e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until initPlayer has set isInitialized. A pause-icon tag means
        // playback is running, so the click pauses.
        if (isInitialized && (v.getId() == R.id.btn_play)) {
            if (btnPlay.getTag().equals(android.R.drawable.ic_media_pause)) {
                pause();
            } else {
                play();
            }
        }
    }

    public boolean isPlaying() {
        if (jcAudioPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * True whenever the view is initialized and not playing, which includes after completion.
     */
    public boolean isPaused() {
        return isInitialized && !jcAudioPlayer.isPlaying();
    }

    /**
     * Hides the play button, so it can't be clicked while the work runs.
     */
    private void showProgressBar() {
        btnPlay.setVisibility(GONE);
    }

    private void dismissProgressBar() {
        btnPlay.setVisibility(VISIBLE);
    }

    private void resetPlayerInfo() {
        seekBar.setValue(0.0f);
        txtCurrentDuration.setText(getContext().getString(R.string.play_initial_time));
        txtDuration.setText(getContext().getString(R.string.play_initial_time));
    }

    /**
     * Reset comes before release. Errors from either are swallowed, and isInitialized is cleared
     * only if both succeed. The time labels return to their initial text either way.
     */
    public void kill() {
        if (jcAudioPlayer != null) {
            try {
                jcAudioPlayer.reset();
                jcAudioPlayer.release();
                isInitialized = false;
            } catch (Exception e) {
            }
            resetPlayerInfo();
        }
    }

    /**
     * Seeks, then redraws the bar and label at p at once instead of waiting for the next tick.
     */
    public void seekTo(int p) {
        jcAudioPlayer.seekTo(p);
        onTimeChanged(p);
    }

    /**
     * Receives the player's isPlaying value after play, pause and completion.
     */
    public interface IPlayStateChanged {
        void onPlayStateChanged(boolean isPlaying);
    }


}
