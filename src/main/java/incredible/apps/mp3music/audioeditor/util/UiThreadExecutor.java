package incredible.apps.mp3music.audioeditor.util;

import android.os.Handler;
import android.os.Looper;

// Runs tasks on the main thread.
public class UiThreadExecutor {

    // id is kept for the AndroidAnnotations shape; no caller cancels by id.
    public static void runTask(String id, Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
