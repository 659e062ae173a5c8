/*
 * Player contract used by AudioPlayerView: MediaPlayer-style playback and seeking in milliseconds,
 * plus title, artist and album-art metadata; MPlayer implements it with a MediaPlayer.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

public interface IPlayer {
    void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void seekTo(int position);

    void pause();

    void start();

    void reset();

    void release();

    String getTitle();

    Bitmap getAlbumArt();

    String getArtist();
}
