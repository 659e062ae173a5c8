/*
 * Runs native media commands and probes through JNI. The native libraries are loaded once when the
 * class is initialised, and MusicEditorApp.canSupport records whether that worked. process stores
 * the listener and the expected duration in static fields and starts the native run; onProgress
 * and onExecuted turn reported progress and exit codes into listener calls against that shared
 * state. processTask wraps all this in a call that blocks until a success or failure callback sets
 * result. Because the state is static, each new process call replaces the previous listener and
 * duration.
 */
package incredible.inclib.processvideo;

import incredible.apps.mp3music.audioeditor.MusicEditorApp;

public class Incredibletool {
    
    static {
        // The libraries are loaded in dependency order, with the JNI wrappers last. If any one of
        // them is missing, the remaining loads are skipped and canSupport is set to false.
        try {
            System.loadLibrary("avutil");
            System.loadLibrary("avcodec");
            System.loadLibrary("swresample");
            System.loadLibrary("avformat");
            System.loadLibrary("swscale");
            System.loadLibrary("avfilter");
            System.loadLibrary("avdevice");
            System.loadLibrary("postproc");
            System.loadLibrary("incredibletool");
            System.loadLibrary("mediainfo");
            MusicEditorApp.canSupport = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            MusicEditorApp.canSupport = false;
        }
    }
    
    private static ICommandListener sOnFfmpegListener;
    private static long sDuration;
    
    public static void process(String[] command, long duration, ICommandListener listener) {
        sOnFfmpegListener = listener;
        sDuration = duration;
        startTime = System.currentTimeMillis();
        lastProgressTime = startTime;
        // Reset for each run so that the duration inflation in onProgress can happen at most once
        // per command.
        durationInflated = false;
        run(command.length, command);
    }
    
    private static volatile int result = 0;
    private static Object lock = new Object();
    private static long startTime = 0;
    private static boolean durationInflated = false;
    private static long lastProgressTime = 0;
    
    public static void onExecuted(int ret) {
        if (sOnFfmpegListener != null) {
            if (ret == 0) {
                // Reports a final 100 percent, with the expected duration as the time, before
                // reporting success. Clearing sDuration afterwards mutes any late progress calls
                // until the next process.
                sOnFfmpegListener.onProgress(100, sDuration);
                sOnFfmpegListener.onSuccess();
                sDuration = 0;
            } else {
                sOnFfmpegListener.onFailure();
            }
        }
    }
    
    public static void onProgress(float progress) {
        if (sOnFfmpegListener != null && sDuration > 0) {
            // progress is in seconds; for example, 5.0 with an sDuration of 20000 gives a time of
            // 5000 and a percent of 25.
            float time = progress * 1000;
            int percent = (int) (time / sDuration * 100);
            if (percent <= 100) {
                lastProgressTime = System.currentTimeMillis();
                sOnFfmpegListener.onProgress(percent, time);
            } else {
                // Progress past the expected end: after 2s without valid updates, inflate the duration once
                if (!durationInflated && System.currentTimeMillis() - lastProgressTime > 2 * 1000) {
                    // For example, 20000 becomes 6400000, so later updates map to small
                    // percentages instead of going past 100.
                    sDuration *= 320;
                    durationInflated = true;
                }
                System.err.println("onProgress" + percent + " " + progress + "/" + sDuration);
            }
        }
    }
    
    public static int processTask(String[] command, final long duration, final IOnUpdateListener listener) {
        result = -1;
        process(command, duration, new ICommandListener() {
            @Override
            public void onSuccess() {
                result = 0;
            }
            
            @Override
            public void onProgress(int percent, float time) {
                listener.onUpdateListener(percent, time, duration);
            }
            
            @Override
            public void onFailure() {
                result = 1;
            }
        });
        // Polls every 100 ms and returns 0 on success or 1 on failure.
        while (result < 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    public static native int run(int argc, String[] argv);
    
    public static native void exit();
    
    private static native String mediaInfo(String[] args);
    
    /**
     * Asks for quiet logging and for JSON output of both the format and the stream sections of the
     * file.
     */
    public static String callVideoDetails(String filename) {
        return mediaInfo(new String[] {
                "-v", "quiet",
                "-print_format", "json",
                "-show_format",
                "-show_streams",
                "-i", filename
        });
    }
    
    public interface IOnUpdateListener {
        public void onUpdateListener(int percent, float time, long duration);
    }
}
