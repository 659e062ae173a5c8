/*
 * Sets process-wide state before any screen runs: theme preferences, the ad SDK, launch counting
 * for the rating prompt, and a Picasso singleton with handlers for video and audio thumbnails. It
 * also resets the running-task count that HomeActivity displays to zero and calls
 * TaskContract.updateFailed on startup.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Application;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.dialog.AppRater;
import incredible.apps.mp3music.audioeditor.util.AudioRequestHandler;
import incredible.apps.mp3music.audioeditor.util.ThemeUtils;
import incredible.apps.mp3music.audioeditor.util.VideoRequestHandler;
import incredible.inclib.processvideo.Incredibletool;

public class MusicEditorApp extends Application {
    public static boolean hasProVersion = false;
    public static boolean isPro = false;
    /**
     * Read by screens to choose light or dark backgrounds, icon tints and colors.
     */
    public static boolean isLight = true;

    public static boolean canSupport = true;

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeUtils.initPref(getApplicationContext());
        AdHelper.startSdk(getApplicationContext());
        AppRater.appLaunch(getApplicationContext());
        // Picasso's singleton can only be set before it is first used, so it is installed here,
        // before any activity can load an image.
        Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new VideoRequestHandler())
                .addRequestHandler(new AudioRequestHandler())
                .build());
        HomeActivity.RUNNING_TASK = 0;
        TaskContract.updateFailed(getApplicationContext());
        new Incredibletool();


    }
}
