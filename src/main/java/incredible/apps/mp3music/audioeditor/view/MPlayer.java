/*
 * IPlayer backed by a MediaPlayer that the constructor prepares synchronously from a path or URI
 * string. Metadata is read first with MediaMetadataRetriever, and failures there are only printed;
 * then the file name fills in a missing title. If preparing fails, the player is released and the
 * exception rethrown, so a constructed MPlayer is ready to start. Query methods turn MediaPlayer
 * exceptions into default values, while control methods only check for a null player.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.File;

public class MPlayer implements IPlayer {

    private MediaPlayer mMediaPlayer;
    private String title;
    private Bitmap albumArt;
    private String artist;

    /**
     * Embedded art is decoded at half width and height (inSampleSize 2); a missing or empty
     * picture leaves albumArt null.
     */
    public MPlayer(Context context, String uri) throws Exception {
        mMediaPlayer = new MediaPlayer();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(uri);
            title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            byte[] art = metaRetriever.getEmbeddedPicture();
            if ((art != null) && (art.length > 0)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            metaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the last path segment; for example, "/music/song.mp3" gives "song.mp3".
        if (title == null) {
            File audioFile = new File(uri);
            title = audioFile.getName();
        }
        try {
            mMediaPlayer.setDataSource(uri);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            mMediaPlayer.release();
            throw e;
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mMediaPlayer.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Returns false instead of throwing when MediaPlayer rejects the query, for example after
     * release.
     */
    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            isPlaying = mMediaPlayer.isPlaying();
        } catch (Exception e) {
        }
        return isPlaying;
    }

    @Override
    public int getCurrentPosition() {
        int currentPos = 0;
        try {
            currentPos = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
        }
        return currentPos;
    }

    @Override
    public int getDuration() {
        // A value of -1 means the duration could not be read.
        int duration = -1;
        try {
            duration = mMediaPlayer.getDuration();
        } catch (Exception e) {
        }
        return duration;
    }

    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public void pause() {
        // Pauses only while playing, so calling it when already paused or stopped does nothing.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Bitmap getAlbumArt() {
        return albumArt;
    }

    @Override
    public String getArtist() {
        return artist;
    }
}
