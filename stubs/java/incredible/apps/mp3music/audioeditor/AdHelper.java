package incredible.apps.mp3music.audioeditor;

import android.content.Context;

/**
 * Stand-in for the ad SDK the app starts at launch: no ad SDK exists here, so starting it does
 * nothing.
 */
public class AdHelper {
    public static void startSdk(Context context) {
    }
}
