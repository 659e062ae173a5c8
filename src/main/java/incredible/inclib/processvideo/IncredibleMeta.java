/*
 * Reads media metadata for a file path by running the native probe through
 * Incredibletool.callVideoDetails and parsing the JSON text it returns. readJson is the only way
 * the probe is reached, and it keeps just the most recently probed path's result, so repeated
 * queries on the same file reuse one probe. The duration and bitrate getters each scan the streams
 * array for the first entry whose codec_type matches audio or video, and return 0 when the JSON or
 * the key is missing. getInfo builds a MediaInfoData from the whole result, and when the text will
 * not parse as JSON it cuts out the streams array and the format fields by string search instead.
 */
package incredible.inclib.processvideo;

import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncredibleMeta {
    
    /**
     * Created eagerly as the single instance, so every caller of get() shares the same one-entry
     * cache.
     */
    private static IncredibleMeta _instance = new IncredibleMeta();
    
    /**
     * Holds at most one entry, mapping a path to its raw probe output, because readJson clears it
     * before every insert.
     */
    private HashMap<String, String> cacheMap = new HashMap<>();
    
    public static IncredibleMeta get() {
        return _instance;
    }
    
    private IncredibleMeta() {
    }
    
    /**
     * Returns the first video stream's duration in milliseconds, computed exactly as
     * getVideoDuration does; for example, a duration of 12.5 seconds becomes 12500.
     */
    public long getTitle(String path) {
        String json = readJson(path);
        try {
            JSONObject object = new JSONObject(json);
            JSONArray stream = object.getJSONArray(KEY_STREAMS);
            int length = stream.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject subobject = stream.getJSONObject(i);
                    if (subobject.has(KEY_CODEC) && subobject
                            .getString(KEY_CODEC).equalsIgnoreCase(CODEC_VIDEO)) {
                        // The cast truncates toward zero, so a duration of 0.0004 seconds becomes
                        // 0.
                        return (long) (subobject.getDouble(KEY_DURATION) * 1000);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing streams array, a missing duration or unparsable text all end here and
            // yield 0.
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Returns the first video stream's bit_rate divided by 1024 with integer division, so 128000
     * gives 125; the result is 0 if there is no such stream or on a JSON error.
     */
    public int getVideoBitrate(String path) {
        String json = readJson(path);
        try {
            JSONObject object = new JSONObject(json);
            JSONArray stream = object.getJSONArray(KEY_STREAMS);
            int length = stream.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject subobject = stream.getJSONObject(i);
                    if (subobject.has(KEY_CODEC) && subobject
                            .getString(KEY_CODEC).equalsIgnoreCase(CODEC_VIDEO)) {
                        return subobject.getInt(KEY_BITRATE) / 1024;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    public long getVideoDuration(String path) {
        String json = readJson(path);
        try {
            JSONObject object = new JSONObject(json);
            JSONArray stream = object.getJSONArray(KEY_STREAMS);
            int length = stream.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject subobject = stream.getJSONObject(i);
                    if (subobject.has(KEY_CODEC) && subobject
                            .getString(KEY_CODEC).equalsIgnoreCase(CODEC_VIDEO)) {
                        return (long) (subobject.getDouble(KEY_DURATION) * 1000);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Uses the same scan as getVideoDuration, but matches the first stream whose codec_type is
     * audio.
     */
    public long getAudioDuration(String path) {
        String json = readJson(path);
        try {
            JSONObject object = new JSONObject(json);
            JSONArray stream = object.getJSONArray(KEY_STREAMS);
            int length = stream.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject subobject = stream.getJSONObject(i);
                    if (subobject.has(KEY_CODEC) && subobject
                            .getString(KEY_CODEC).equalsIgnoreCase(CODEC_AUDIO)) {
                        return (long) (subobject.getDouble(KEY_DURATION) * 1000);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    public int getAudioBitrate(String path) {
        String json = readJson(path);
        try {
            JSONObject object = new JSONObject(json);
            JSONArray stream = object.getJSONArray(KEY_STREAMS);
            int length = stream.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject subobject = stream.getJSONObject(i);
                    if (subobject.has(KEY_CODEC) && subobject
                            .getString(KEY_CODEC).equalsIgnoreCase(CODEC_AUDIO)) {
                        return subobject.getInt(KEY_BITRATE) / 1024;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * A cache miss runs the native probe again. Because the cache is cleared first, alternating
     * between two paths re-probes on every call. Whatever callVideoDetails returns is stored and
     * returned unchanged.
     */
    public String readJson(String path) {
        String json;
        if (cacheMap.containsKey(path)) {
            json = cacheMap.get(path);
        } else {
            json = Incredibletool.callVideoDetails(path);
            cacheMap.clear();
            cacheMap.put(path, json);
        }
        return json;
    }
    
    /**
     * This is a plain text match, so it only finds the key-value pair written with exactly one
     * space after the colon. Any exception, for example from a null probe result, is reported as
     * no audio.
     */
    public boolean hasAudio(String path) {
        try {
            String json = readJson(path);
            if (json.contains("\"codec_type\": \"audio\"")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
        
    }
    
    /**
     * The normal path hands the parsed object to MediaInfoData. Any exception, including a parse
     * failure, falls through to the string-based recovery below, which returns null only if that
     * recovery also throws.
     */
    public MediaInfoData getInfo(String path) {
        try {
            String json = readJson(path);
            JSONObject object = new JSONObject(json);
            return new MediaInfoData(object);
        } catch (Exception e) {
            // Fall back to extracting fields from the raw text when it isn't valid JSON
            try {
                String json = readJson(path);
                MediaInfoData mediaInfoData = new MediaInfoData();
                if (json.contains("\"streams\":")) {
                    // Takes the text from the first "streams" onward, then from its opening
                    // bracket up to the "format": key. The result is the streams array, possibly
                    // with a trailing comma, which the next check removes.
                    String streamstring = json.substring(json.indexOf("streams"));
                    String nestedstreamstring = streamstring
                            .substring(streamstring.indexOf("["));
                    nestedstreamstring = nestedstreamstring
                            .substring(0, nestedstreamstring.indexOf("\"format\":")).trim();
                    if (nestedstreamstring.endsWith(",")) {
                        nestedstreamstring = nestedstreamstring
                                .substring(0, nestedstreamstring.length() - 1);
                    }
                    
                    // The recovered array is wrapped as {"streams": [...]} and the same object is
                    // given to both the video and the audio setters. If it still fails to parse,
                    // only the general fields below are filled.
                    try {
                        JSONObject object = new JSONObject();
                        JSONArray array = new JSONArray(nestedstreamstring);
                        object.put("streams", array);
                        mediaInfoData.setVideoPart(object);
                        mediaInfoData.setAudioPart(object);
                        
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    
                }
                if (json.contains("\"format\":")) {
                    // Every search that follows is made inside this tail, so keys such as duration
                    // and size are read from the format section rather than from a stream.
                    String formatstring = json.substring(json.indexOf("\"format\":"));
                    
                    if (formatstring.contains("filename")) {
                        String filename = formatstring.substring(formatstring.indexOf("\"filename\":"));
                        
                        // The +3 skips the colon, the space and the opening quote, and the value
                        // ends at the first quote followed by a comma; for example, "filename":
                        // "/a/b.mp3", gives /a/b.mp3.
                        filename = filename.substring(filename.indexOf(":") + 3, filename.indexOf("\","));
                        
                        File file = new File(filename);
                        mediaInfoData.general_filename = file.getName();
                        mediaInfoData.general_title = Utils.getFileNameWithoutExt(mediaInfoData.general_filename);
                        mediaInfoData.general_fileextension = Utils.getExtension(mediaInfoData.general_filename);
                        // Size and date are taken from the file system here; the size is
                        // overwritten below when the format section carries its own size.
                        mediaInfoData.general_filesize = file.length();
                        mediaInfoData.general_date = file.lastModified();
                    }
                    
                    if (formatstring.contains("nb_streams")) {
                        String key = formatstring.substring(formatstring.indexOf("\"nb_streams\":"));
                        
                        // The stream count is unquoted, so +2 skips only the colon and the space,
                        // and the value runs to the next comma; for example, "nb_streams": 2,
                        // gives 2.
                        key = key.substring(key.indexOf(":") + 2, key.indexOf(","));
                        mediaInfoData.general_streamcount = Integer.parseInt(key);
                    }
                    
                    if (formatstring.contains("format_name")) {
                        String key = formatstring.substring(formatstring.indexOf("\"format_name\":"));
                        
                        key = key.substring(key.indexOf(":") + 3, key.indexOf("\","));
                        mediaInfoData.general_format = key;
                    }
                    
                    if (formatstring.contains("duration")) {
                        String key = formatstring.substring(formatstring.indexOf("\"duration\":"));
                        
                        key = key.substring(key.indexOf(":") + 3, key.indexOf("\","));
                        // Converts the quoted duration in seconds to milliseconds; for example,
                        // "12.500000" gives 12500.0.
                        mediaInfoData.general_duration = Float.parseFloat(key) * 1000;
                    }
                    if (formatstring.contains("size")) {
                        String key = formatstring.substring(formatstring.indexOf("\"size\":"));
                        
                        key = key.substring(key.indexOf(":") + 3, key.indexOf("\","));
                        mediaInfoData.general_filesize = Long.parseLong(key);
                    }
                    
                    if (formatstring.contains("bit_rate")) {
                        String key = formatstring.substring(formatstring.indexOf("\"bit_rate\":"));
                        
                        key = key.substring(key.indexOf(":") + 3, key.indexOf("\","));
                        // A malformed number here throws, and the outer catch turns that into a
                        // null result even though earlier fields were already filled.
                        mediaInfoData.general_overallbitrate = Long.parseLong(key);
                    }
                }
                
                return mediaInfoData;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * These are the key and value names as they appear in the probe's JSON output.
     */
    private static final String KEY_STREAMS = "streams";
    private static final String KEY_BITRATE = "bit_rate";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_CODEC = "codec_type";
    
    private static final String CODEC_AUDIO = "audio";
    private static final String CODEC_VIDEO = "video";
}
