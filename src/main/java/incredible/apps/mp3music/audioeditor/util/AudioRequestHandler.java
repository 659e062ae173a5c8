/*
 * Lets Picasso load the cover picture embedded in an audio file when it is asked for an "audio:"
 * URI. load strips the scheme prefix and reads the embedded picture through
 * MediaMetadataRetriever. It decodes the picture into a Bitmap and reports a missing or
 * undecodable picture as an IOException, which Picasso treats as a failed load.
 */
package incredible.apps.mp3music.audioeditor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

// Picasso handler for "audio:<path>": the file's embedded cover art.
public class AudioRequestHandler extends RequestHandler {
    public static final String SCHEME_AUDIO = "audio";

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME_AUDIO.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The raw string, not uri.getPath(): '#' or '?' in a file name would cut the path.
        String path = request.uri.toString().substring(SCHEME_AUDIO.length() + 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] art;
        try {
            retriever.setDataSource(path);
            art = retriever.getEmbeddedPicture();
        } finally {
            // Releasing in finally frees the retriever even when setDataSource throws for an
            // unreadable file.
            retriever.release();
        }
        Bitmap bitmap = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
        if (bitmap == null) {
            throw new IOException("No cover art in " + path);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
