/*
 * Static helpers for file names, output locations, time and size text, task icons, FileProvider
 * Uris, cache files and the network state. Output files go to AudioEditor/<folder of the task
 * type> under external storage. Temporary and cover files go to the cache dir with a
 * System.nanoTime() stamp in the name.
 */
package incredible.apps.mp3music.audioeditor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import incredible.apps.mp3music.audioeditor.R;

public class Utils {
    // Authority of the androidx FileProvider declared in the manifest (paths in res/xml/file_paths.xml).
    public static final String FILE_PROVIDER_AUTHORITY = "incredible.apps.mp3music.audioeditor.fileprovider";

    // Output sub-folder per ITask.TASK_* (0..11).
    private static final String[] OUTPUT_FOLDERS = {
            "Cutter", "Video2Audio", "Merge", "Format", "Compress", "TagEditor",
            "Mix", "Reverse", "Speed", "RemovePart", "MutePart", "Volume"
    };

    // Icon per ITask.TASK_* (0..12).
    private static final int[] TASK_DRAWABLES = {
            R.drawable.ic_task_cutter, R.drawable.ic_task_video, R.drawable.ic_task_merge,
            R.drawable.ic_task_format, R.drawable.ic_task_compress, R.drawable.ic_task_tag,
            R.drawable.ic_task_mix, R.drawable.ic_task_reverse, R.drawable.ic_task_speed,
            R.drawable.ic_task_remove, R.drawable.ic_task_mute, R.drawable.ic_task_volume,
            R.drawable.ic_task_info
    };

    public static String getFileNameWithoutExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The name is cut at the last dot, so "a.b.mp3" gives "a.b"; a name without a dot comes
        // back whole.
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Returns the text after the last dot in lower case, so "Song.MP3" gives "mp3" and a name
        // without a dot gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * taskType indexes OUTPUT_FOLDERS, so it must lie in 0..11. mkdirs creates any missing parent
     * folders, but the file itself is not created.
     */
    public static File getOutputFile(String name, String ext, int taskType) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "AudioEditor"),
                OUTPUT_FOLDERS[taskType]);
        dir.mkdirs();
        return new File(dir, name + "." + ext);
    }

    // ffmpeg time for -ss / -to: HH:MM:SS.mmm
    public static String timeformat(long ms) {
        long seconds = ms / 1000;
        // For example, 3723456 ms is 3723 s, which gives 01:02:03, plus a remainder of 456, so the
        // result is "01:02:03.456". Hours are not wrapped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60, ms % 1000);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes. For example, 1536 with si false gives
        // exp 1 and 1536/1024, so "1.5 KB". Values below unit stay in bytes, such as "999 B".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }

    public static String stringForTime(int ms) {
        // Hours appear only when non-zero: 65000 gives "01:05", and 3723000 gives "1:02:03".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int translateTaskToDrawable(int taskType) {
        return TASK_DRAWABLES[taskType];
    }

    public static Uri getUriFromFile(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // declared for this FileProvider.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    // A fresh, not yet existing .mp3 path in the cache dir.
    public static File createTempMp3File(Context context) {
        return new File(context.getCacheDir(), "temp_" + System.nanoTime() + ".mp3");
    }

    // Writes the cover bytes to a file in the cache dir; null when writing fails.
    public static File createCoverFromBytes(Context context, byte[] bytes) {
        // Bytes that start with 0x89 'P', the opening of the PNG signature, get a .png name.
        // Anything else, including an empty array, is named .jpg.
        boolean png = bytes.length > 1 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P';
        File file = new File(context.getCacheDir(), "cover_" + System.nanoTime() + (png ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteFile(File file) {
        // Returns false both when the file is absent and when deleting it fails.
        return file.exists() && file.delete();
    }

    public static boolean isNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network, the result is null, which counts as offline.
        return info != null && info.isConnected();
    }
}
