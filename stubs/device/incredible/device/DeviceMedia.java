// Stand-in for what a phone's media framework knows of its files: the MediaStore rows (MediaStoreProvider),
// the durations MediaPlayer finds and the tags and cover MediaMetadataRetriever reads. Robolectric's player
// and retriever know nothing of a file until told; this tells them what ffprobe reports of each file.
// Robolectric resets its shadows after each test: call install in every test (inside the sandbox).
package incredible.device;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DeviceMedia {
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        // extension -> MIME subtype where they differ; audio/ or video/ goes before it
        String[] m = {"mp3", "mpeg", "m4a", "mp4", "wav", "x-wav", "3gp", "3gpp", "mkv", "x-matroska", "mov", "quicktime"};
        for (int i = 0; i < m.length; i += 2) MIME.put(m[i], m[i + 1]);
    }

    private static MediaStoreProvider provider;
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> infos = new HashMap<>();
    private static final Set<String> scanned = new HashSet<>();

    /** Registers the MediaStore for authority "media" and adds every audio and video file under the folder. */
    public static void install(File mediaFolder) {
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        infos.clear();
        scanned.clear();
        ShadowEmbeddedPicture.pictures.clear();
        ShadowMediaPlayer.setMediaInfoProvider(infos::get);
        scan(mediaFolder);
    }

    /**
     * The media scanner's part: adds the files the app asked MediaScannerConnection to scan (its
     * finished outputs), so that the players and the MediaStore know them.
     */
    public static void scanSaved() {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            if (scanned.add(path)) add(new File(path));
        }
    }

    private static void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) scan(f);
            else add(f);
        }
    }

    /**
     * Adds one file as a phone's media scanner would: a MediaStore row, its duration for MediaPlayer and
     * its tags and first attached picture for MediaMetadataRetriever, by path, file Uri and content Uri.
     * Returns the content Uri, or null when ffprobe finds no timed audio or video in it.
     */
    public static Uri add(File file) {
        JSONObject probe = ffprobe(file);
        if (probe == null) return null;
        JSONObject format = probe.optJSONObject("format");
        if (format == null || !format.has("duration")) return null; // pictures, text
        boolean video = false, audio = false;
        byte[] picture = null;
        Map<String, String> tags = new HashMap<>();
        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            JSONObject disposition = s.optJSONObject("disposition");
            boolean cover = disposition != null && disposition.optInt("attached_pic") == 1;
            if ("video".equals(s.optString("codec_type")) && !cover) video = true;
            if (cover && picture == null) picture = output("ffmpeg", "-v", "quiet", "-i", file.getAbsolutePath(),
                    "-map", "0:" + s.optInt("index"), "-c", "copy", "-f", "image2pipe", "-");
            if ("audio".equals(s.optString("codec_type"))) audio = true;
            putTags(tags, s.optJSONObject("tags"));
        }
        putTags(tags, format.optJSONObject("tags"));
        if (!video && !audio) return null;

        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = (video ? "video/" : "audio/") + MIME.getOrDefault(ext, ext);
        long duration = Math.round(Double.parseDouble(format.optString("duration")) * 1000);
        File parent = file.getAbsoluteFile().getParentFile();
        String album = tags.containsKey("album") ? tags.get("album") : parent.getName();

        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", tags.containsKey("title") ? tags.get("title") : (dot < 0 ? name : name.substring(0, dot)));
        v.put("_size", file.length());
        v.put("duration", duration);
        v.put("mime_type", mime);
        v.put("album", album);
        v.put("album_id", album.toLowerCase(Locale.ROOT).hashCode());
        v.put("artist", tags.containsKey("artist") ? tags.get("artist") : MediaStore.UNKNOWN_STRING);
        v.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", parent.getName());
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        Uri uri = provider.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        for (String key : new String[] {path, Uri.fromFile(file.getAbsoluteFile()).toString(), uri.toString()}) {
            DataSource ds = DataSource.toDataSource(key);
            infos.put(ds, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            if (picture != null) ShadowEmbeddedPicture.pictures.put(ds, picture);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, video ? "yes" : null);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("title"));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("artist"));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, tags.get("album_artist"));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("album"));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_GENRE, tags.get("genre"));
        }
        return uri;
    }

    private static void meta(DataSource ds, int key, String value) {
        if (value != null) ShadowMediaMetadataRetriever.addMetadata(ds, key, value);
    }

    // Tag names in lower case (Vorbis comments come as TITLE, ...); the format's tags win over streams'.
    private static void putTags(Map<String, String> tags, JSONObject json) {
        if (json == null) return;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            tags.put(k.toLowerCase(Locale.ROOT), json.optString(k));
        }
    }

    private static JSONObject ffprobe(File file) {
        byte[] out = output("ffprobe", "-v", "quiet", "-print_format", "json",
                "-show_format", "-show_streams", file.getAbsolutePath());
        try {
            return out == null ? null : new JSONObject(new String(out, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("ffprobe " + file, e);
        }
    }

    /** What the command writes to its standard output, or null when it fails. */
    private static byte[] output(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out;
            try (InputStream in = p.getInputStream()) {
                out = in.readAllBytes();
            }
            return p.waitFor() == 0 ? out : null;
        } catch (Exception e) {
            throw new RuntimeException(String.join(" ", command), e);
        }
    }
}
