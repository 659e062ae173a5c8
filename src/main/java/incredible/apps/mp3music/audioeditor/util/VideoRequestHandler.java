package incredible.apps.mp3music.audioeditor.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

// Picasso handler for "video:<path>": a frame of the video as its thumbnail.
public class VideoRequestHandler extends RequestHandler {
    public static final String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME_VIDEO.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The raw string, not uri.getPath(): '#' or '?' in a file name would cut the path.
        String path = request.uri.toString().substring(SCHEME_VIDEO.length() + 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(path);
            bitmap = retriever.getFrameAtTime();
        } finally {
            retriever.release();
        }
        if (bitmap == null) {
            throw new IOException("No frame in " + path);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
