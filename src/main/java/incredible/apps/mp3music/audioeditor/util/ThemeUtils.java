/*
 * Keeps the light-or-dark choice in a static flag of MusicEditorApp and derives colors from it.
 * initPref loads the flag, treating a missing preference as light, and getDialogWindowColor reads
 * it.
 */
package incredible.apps.mp3music.audioeditor.util;

import android.content.Context;
import android.content.res.TypedArray;

import incredible.apps.mp3music.audioeditor.MusicEditorApp;

public class ThemeUtils {
    private static final String PREFS_NAME = "theme_prefs";
    private static final String KEY_IS_LIGHT = "is_light";

    public static void initPref(Context context) {
        MusicEditorApp.isLight = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_LIGHT, true);
    }

    public static int getDialogWindowColor() {
        return MusicEditorApp.isLight ? 0xFFFAFAFA : 0xFF1B282D;
    }

    public static int fetchAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // The result is 0 when the theme defines no colorAccent. recycle hands the array back for
        // reuse.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
