/*
 * A custom player panel wraps an IPlayer and keeps its buttons, arc seek bar, rotating cover and
 * time labels in step with playback. initPlayer must run first: it stores the player, registers
 * completion, and fills duration, art, title and artist. Clicks and the public play, pause, next
 * and previous methods drive the player, then call the matching on* callback to update the UI.
 * While playing, a Handler runnable polls the position each second into onTimeChanged. The play
 * button's tag records the current state, and togglePlayer and onClick read it to choose between
 * pause and play.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.R;

public class MusicPlayerView extends LinearLayout implements View.OnClickListener, ArcSeekBar.OnSeekBarChangeListener {
    private ImageView btnNext;
    private ImageView btnPrev;
    private ImageView btnPlay;
    
    private AlbumArtRotateView musicCoverView;
    private TextView txtArtistMusic;
    private TextView txtDuration;
    private TextView txtCurrentDuration;
    private ArcSeekBar seekBar;

    private TextView txtCurrentMusic;

    /**
     * The player every control acts on; null until initPlayer runs, and most methods dereference
     * it without checking.
     */
    private IPlayer jcAudioPlayer;
    /**
     * Set by initPlayer and cleared by kill; it gates the play button in onClick and the polling
     * in mTimeRunnable.
     */
    private boolean isInitialized;

    private IPlayStateChanged playStateChanged;

    private Handler mHandler = new Handler();


    public interface IPlayStateChanged {
        void onPlayStateChanged(boolean isPlaying);
    }

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MusicPlayerView(Context context) {
        super(context);
        init();
    }

    public MusicPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Takes the duration in milliseconds, so the seek bar's max and every later setProgress share
     * that unit. Example: 185000 ms gives 185 s, which formats as "03:05".
     */
    public void onPreparedAudio(final int duration) {
        dismissProgressBar();
        resetPlayerInfo();

        long finalTime = (long) duration / 1000;
        int min = (int) (finalTime / 60);
        int sec = (int) (finalTime % 60);
        final String sDuration = (min < 10 ? "0" + min : min + "")
                + ":"
                + (sec < 10 ? "0" + sec : sec + "");
        seekBar.setMax(duration);
        txtDuration.post(new Runnable() {
            @Override
            public void run() {
                txtDuration.setText(sDuration);
            }
        });
    }

    /**
     * Pushes the progress to the end before stopping the cover, so the labels show the full time
     * even if the last poll came up to a second short.
     */
    public void onCompletedAudio() {
        onTimeChanged(seekBar.getMax());
        musicCoverView.stop();
        if (playStateChanged != null)
            playStateChanged.onPlayStateChanged(isPlaying());
        // The ended track plays again from the button.
        btnPlay.setImageResource(R.drawable.play_icon);
        btnPlay.setTag(android.R.drawable.ic_media_play);
    }

    public void onPaused() {
        musicCoverView.stop();
        if (playStateChanged != null)
            playStateChanged.onPlayStateChanged(isPlaying());

        btnPlay.setImageResource(R.drawable.play_icon);
        btnPlay.setTag(android.R.drawable.ic_media_play);

        // Stops the one-second polling loop so the position label freezes while paused.
        mHandler.removeCallbacks(mTimeRunnable);
    }

    public void onContinueAudio() {
        dismissProgressBar();
    }

    /**
     * Sets the tag to the pause icon, which onClick and togglePlayer read as "currently playing".
     */
    public void onPlaying() {
        dismissProgressBar();
        musicCoverView.start();
        btnPlay.setImageResource(R.drawable.pause_icon);
        btnPlay.setTag(android.R.drawable.ic_media_pause);

        // Removing before posting keeps a single polling loop, even if onPlaying runs while one is
        // already scheduled.
        mHandler.removeCallbacks(mTimeRunnable);
        mHandler.post(mTimeRunnable);

        if (playStateChanged != null)
            playStateChanged.onPlayStateChanged(isPlaying());
    }

    /**
     * Takes milliseconds. For example, 125000 gives 125 s, so 2 min and 5 s, shown as "02:05".
     * Minutes are not capped, so 100 minutes or more shows three digits.
     */
    public void onTimeChanged(long time) {
        long finalTime = time / 1000;
        int min = (int) (finalTime / 60);
        int sec = (int) (finalTime % 60);
        String sMin = min < 10 ? "0" + min : min + "";
        String sSec = sec < 10 ? "0" + sec : sec + "";
        String duration = sMin
                + ":"
                + sSec;
        seekBar.setProgress((int) time);
        txtCurrentDuration.setSelected(false);
        txtCurrentDuration.setText(duration);
    }

    public void updateTitle(final String title) {
        // TextView scrolls a marquee only while selected, so the title stays selected while the
        // time label is deselected in onTimeChanged.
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
     * Replaced in init by 35% of the screen height; initPlayer scales album art to this square
     * size.
     */
    private int coverSize = 300;

    private void init() {
        inflate(getContext(), R.layout.include_music_player, this);
        btnNext = (ImageView) findViewById(R.id.btn_next);
        btnPrev = (ImageView) findViewById(R.id.btn_prev);
        btnPlay = (ImageView) findViewById(R.id.btn_play);
        musicCoverView = (AlbumArtRotateView) findViewById(R.id.cover);
        txtArtistMusic = (TextView) findViewById(R.id.txt_current_artist);
        txtArtistMusic.setText("");
        txtDuration = (TextView) findViewById(R.id.txt_total_duration);
        txtCurrentDuration = (TextView) findViewById(R.id.txt_current_duration);
        txtCurrentMusic = (TextView) findViewById(R.id.txt_current_music);
        seekBar = (ArcSeekBar) findViewById(R.id.progress);
        btnPlay.setTag(android.R.drawable.ic_media_play);
        btnNext.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // Sizes the arc seek bar to a square at 40% of the screen height, and the cover to 35%.
        // For example, a 2000 px screen gives 800 and 700. Both casts require these views to sit
        // in a RelativeLayout.
        int length = (int) (getResources().getDisplayMetrics().heightPixels * 0.4f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        params.width = length;
        params.height = length;
        seekBar.setLayoutParams(params);

        length = (int) (getResources().getDisplayMetrics().heightPixels * 0.35f);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) musicCoverView.getLayoutParams();
        params2.width = length;
        params2.height = length;
        coverSize = length;
        musicCoverView.setLayoutParams(params2);
    }
    /**
     * Reschedules itself every 1000 ms only while the player reports playing, so the loop ends on
     * its own after a pause or at the end of the track.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isInitialized && jcAudioPlayer != null && jcAudioPlayer.isPlaying()) {
                int currentPos = jcAudioPlayer.getCurrentPosition();
                onTimeChanged(currentPos);
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    public void initPlayer(final IPlayer jcAudioPlayer) {
        showProgressBar();
        try {

            this.jcAudioPlayer = jcAudioPlayer;
            // Completion is routed to onCompletedAudio, which resets the button to play and stops
            // the cover.
            this.jcAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onCompletedAudio();
                }
            });
            isInitialized = true;
            onPreparedAudio(this.jcAudioPlayer.getDuration());
            if (this.jcAudioPlayer.getAlbumArt() != null)
                musicCoverView.setImageBitmap(Bitmap.createScaledBitmap(this.jcAudioPlayer.getAlbumArt(), coverSize, coverSize, false));
            updateTitle(jcAudioPlayer.getTitle());
            txtArtistMusic.setText(this.jcAudioPlayer.getArtist());
        } catch (Exception e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    /**
     * Skips forward 5 s, clamped to the duration. For example, at 58000 of 60000 ms it seeks to
     * 60000, not 63000.
     */
    public void next() {
        showProgressBar();
        try {
            int currentPosition = jcAudioPlayer.getCurrentPosition();
            int duration = jcAudioPlayer.getDuration();
            int position = currentPosition + 5000;
            position = Math.min(position, duration);
            jcAudioPlayer.seekTo(position);
            dismissProgressBar();
        } catch (Exception e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    /**
     * Only a NullPointerException is caught, which covers calling play before initPlayer has set
     * the player.
     */
    public void play() {
        showProgressBar();
        try {
            jcAudioPlayer.start();
            onPlaying();
        } catch (NullPointerException nullPointerException) {
            dismissProgressBar();
            nullPointerException.printStackTrace();
        }
    }

    public void pause() {
        if (jcAudioPlayer.isPlaying()) {
            jcAudioPlayer.pause();
            onPaused();
        }
    }

    /**
     * Skips back 5 s, clamped at zero. For example, at 3000 ms it seeks to 0 rather than -2000.
     */
    public void previous() {
        showProgressBar();
        try {
            int currentPosition = jcAudioPlayer.getCurrentPosition();
            int position = currentPosition - 5000;
            position = Math.max(0, position);
            jcAudioPlayer.seekTo(position);
            dismissProgressBar();
        } catch (Exception e) {
            dismissProgressBar();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Play and pause work only after initPlayer, but next and previous are dispatched whatever
        // the state.
        if (isInitialized) {
            if (v.getId() == R.id.btn_play) {
                // The tag holds a boxed int, so equals compares it by value against the autoboxed
                // icon id.
                if (btnPlay.getTag().equals(android.R.drawable.ic_media_pause))
                    pause();
                else
                    play();
            }
        }
        if (v.getId() == R.id.btn_next) {
            next();
        }
        if (v.getId() == R.id.btn_prev) {
            previous();
        }
    }

    @Override
    public boolean isPlaying() {
        return jcAudioPlayer.isPlaying();
    }

    public boolean isPaused() {
        // Returns false before initPlayer or after kill, so a view with no player never counts as
        // paused.
        return isInitialized && !jcAudioPlayer.isPlaying();
    }

    /**
     * Hides the play button and disables seek buttons while a player call runs. Each path that
     * calls it restores them through dismissProgressBar.
     */
    private void showProgressBar() {
        btnPlay.setVisibility(GONE);
        btnNext.setClickable(false);
        btnPrev.setClickable(false);
    }

    private void dismissProgressBar() {
        btnPlay.setVisibility(VISIBLE);
        btnNext.setClickable(true);
        btnPrev.setClickable(true);
    }

    private void resetPlayerInfo() {
        seekBar.setProgress(0);
        txtCurrentDuration.setText(getContext().getString(R.string.play_initial_time));
        txtDuration.setText(getContext().getString(R.string.play_initial_time));
    }

    @Override
    public void onStartTrackingTouch(ArcSeekBar seekBar) {
        musicCoverView.startFast();
    }

    @Override
    public void onProgressChanged(ArcSeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek the player. Programmatic setProgress from onTimeChanged
        // arrives with fromUser false, so polling never feeds back into seekTo.
        if (fromUser && this.jcAudioPlayer != null) {
            musicCoverView.stopFast(this.jcAudioPlayer.isPlaying());
            jcAudioPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(ArcSeekBar seekBar) {

    }

    public void kill() {
        if (jcAudioPlayer != null) {
            try {
                // Errors from reset or release are swallowed, but the labels and seek bar are
                // cleared either way.
                jcAudioPlayer.reset();
                jcAudioPlayer.release();
                isInitialized = false;
            } catch (Exception ex) { }

            resetPlayerInfo();
        }
    }

    @Override
    public void togglePlayer() {
        if (btnPlay.getTag().equals(android.R.drawable.ic_media_pause))
            pause();
        else
            play();
    }
}
