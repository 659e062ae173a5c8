/*
 * Turns the JSON printed by ffprobe with -show_format and -show_streams into display fields and
 * three blocks of text. The constructor fills the general fields from the "format" object and the
 * file on disk, then keeps the first video stream and the first audio stream, setting hasVideo and
 * hasAudio. toStringGeneralPart uses only the general fields. toStringVideoPart and
 * toStringAudioPart read the kept stream objects, so call them only when the matching flag is
 * true; otherwise the stream is null.
 */
package incredible.inclib.processvideo;

import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What ffprobe reports about one file: the general fields from its "format" object and the
 * first video and first audio stream, as readable text for MediaInfoActivity.
 */
public class MediaInfoData {

    public String general_filename, general_title, general_fileextension, general_format;
    public long general_filesize, general_date, general_overallbitrate;
    public int general_streamcount;
    /** Milliseconds. */
    public float general_duration;
    public boolean hasVideo, hasAudio;

    /**
     * Raw stream objects from the "streams" array, or null when the file has no stream of that
     * type.
     */
    private JSONObject video, audio;

    public MediaInfoData() {
    }

    /**
     * Reads the whole JSON of ffprobe -show_format -show_streams; throws when "format" or its
     * filename is missing.
     */
    public MediaInfoData(JSONObject ffprobeJson) throws JSONException {
        JSONObject format = ffprobeJson.getJSONObject("format");
        // The path comes from ffprobe's filename, and the local file supplies the name, the date
        // and a fallback size.
        File file = new File(format.getString("filename"));
        general_filename = file.getName();
        general_title = Utils.getFileNameWithoutExt(general_filename);
        general_fileextension = Utils.getExtension(general_filename);
        // File.lastModified returns 0 when the file does not exist, so the date is 0 for a path
        // that is not on this device.
        general_date = file.lastModified();
        // optLong falls back to the file's length when "size" is missing or not a number.
        general_filesize = format.optLong("size", file.length());
        general_format = format.optString("format_name");
        // ffprobe gives seconds as text, so "12.5" becomes 12500 ms; a missing duration gives 0.
        general_duration = (float) (format.optDouble("duration", 0) * 1000);
        // A missing bit_rate gives 0, which kbps shows as "unknown".
        general_overallbitrate = format.optLong("bit_rate");
        general_streamcount = format.optInt("nb_streams");
        setVideoPart(ffprobeJson);
        setAudioPart(ffprobeJson);
    }

    /** Takes the first stream of {"streams":[...]} whose codec_type is video. */
    public void setVideoPart(JSONObject streams) {
        video = firstStream(streams, "video");
        hasVideo = video != null;
    }

    /** Takes the first stream of {"streams":[...]} whose codec_type is audio. */
    public void setAudioPart(JSONObject streams) {
        audio = firstStream(streams, "audio");
        hasAudio = audio != null;
    }

    private static JSONObject firstStream(JSONObject object, String type) {
        JSONArray streams = object.optJSONArray("streams");
        // A missing "streams" array ends the loop at once, so the result is null and the matching
        // has flag is false.
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            // Non-object entries are skipped, and stream order decides which stream is kept when
            // several share a codec_type.
            if (stream != null && type.equals(stream.optString("codec_type"))) {
                return stream;
            }
        }
        return null;
    }

    public String toStringGeneralPart() {
        return "File name: " + general_filename
                + "\nFormat: " + general_format
                + "\nDuration: " + Utils.stringForTime((int) general_duration)
                + "\nSize: " + Utils.humanReadableByteCount(general_filesize, false)
                + "\nOverall bitrate: " + kbps(general_overallbitrate)
                + "\nStreams: " + general_streamcount;
    }

    public String toStringVideoPart() {
        return "Codec: " + codec(video)
                + "\nSize: " + video.optInt("width") + "x" + video.optInt("height")
                + "\nFrame rate: " + frameRate(video.optString("avg_frame_rate")) + " fps"
                + "\nBitrate: " + kbps(video.optLong("bit_rate"));
    }

    public String toStringAudioPart() {
        String layout = audio.optString("channel_layout");
        return "Codec: " + codec(audio)
                + "\nSample rate: " + audio.optString("sample_rate") + " Hz"
                + "\nChannels: " + audio.optInt("channels") + (layout.isEmpty() ? "" : " (" + layout + ")")
                + "\nBitrate: " + kbps(audio.optLong("bit_rate"));
    }

    private static String codec(JSONObject stream) {
        String longName = stream.optString("codec_long_name");
        // The long name is preferred, and the short codec_name is the fallback when the long name
        // is absent or empty.
        return longName.isEmpty() ? stream.optString("codec_name") : longName;
    }

    private static String kbps(long bitsPerSecond) {
        // Integer division truncates, so 128999 b/s shows "128 kb/s"; zero or negative shows
        // "unknown".
        return bitsPerSecond > 0 ? bitsPerSecond / 1000 + " kb/s" : "unknown";
    }

    /** "30000/1001" gives "29.97". */
    private static String frameRate(String rate) {
        // A rate without exactly one slash, or with a zero denominator such as "0/0", shows
        // "unknown".
        String[] parts = rate.split("/");
        double den = parts.length == 2 ? Double.parseDouble(parts[1]) : 0;
        if (den == 0) {
            return "unknown";
        }
        // Locale.US keeps the decimal point a dot so the regex can strip trailing zeros: "25.00"
        // becomes "25" and "23.50" becomes "23.5".
        return String.format(java.util.Locale.US, "%.2f", Double.parseDouble(parts[0]) / den)
                .replaceAll("\\.?0+$", "");
    }
}
