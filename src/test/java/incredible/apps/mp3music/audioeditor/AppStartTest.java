/*
 * Checks what the user meets at launch and on the first taps. The launcher intent must open
 * HomeActivity inside MusicEditorApp, with its native libraries loaded and the app name shown
 * once. Tiles that need storage first request the permission and open their screen only after the
 * result is delivered, while a refusal closes VideoAlbumActivity. The save dialog pre-fills the
 * source file's name, and the name typed there reaches the Groundy task intent as its title and
 * output file name.
 */
package incredible.apps.mp3music.audioeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MyFilesActivity;
import incredible.apps.mp3music.audioeditor.ui.ReverseAudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BiConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends JobTestBase {

    @Test
    public void launcherOpensHomeWithItsTiles() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof MusicEditorApp);
        // canSupport is read straight after start-up as the sign that the native libraries loaded.
        assertTrue("native libraries loaded", MusicEditorApp.canSupport);
        HomeActivity home = launch(HomeActivity.class, launch);
        assertTrue(home.findViewById(R.id.action_task).isShown());
        assertTrue(home.findViewById(R.id.main_content).isShown());
        // Counting only shown views catches a title that appears both in a toolbar and in the
        // content.
        assertEquals("the app's name shows once", 1, shown(home.getWindow().getDecorView(), home.getString(R.string.app_name)));
    }

    /** How many shown TextViews under the view hold the text. */
    private static int shown(View view, String text) {
        // Counts this view, then adds each child's count recursively; hidden views fail isShown
        // and add nothing.
        int n = view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += shown(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    /** Cut audio (code 101) and My files (code 126): each asks for storage, then opens once it is granted. */
    @Test
    public void tileAsksForStorageThenOpensItsScreen() {
        Intent picker = grantedAfterAsking(HomeActivity::onCutter, 101);
        assertEquals(AudioPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Action 0 and Theme_2 are the extras that the Cut tile hands to the picker.
        assertEquals(0, picker.getIntExtra(HomeActivity._EXTRA_ACTION, -1));
        assertEquals(R.style.Theme_2, picker.getIntExtra(HomeActivity._EXTRA_THEME, 0));
        Intent files = grantedAfterAsking(HomeActivity::onOuput, 126);
        assertEquals(MyFilesActivity.class.getName(), files.getComponent().getClassName());
    }

    /** On a new Home, taps the tile without the storage permission, checks the request, grants it; returns what then opens. */
    private Intent grantedAfterAsking(BiConsumer<HomeActivity, View> tile, int code) {
        // Both storage permissions are denied first, so the tile has to ask instead of opening
        // directly.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = home();
        tile.accept(home, null);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // Robolectric records the permission request as a started activity with this system
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(home).getAction());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Robolectric does not call back on its own, so the result is delivered by hand; 0 is
        // PERMISSION_GRANTED for each of the two permissions.
        home.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {0, 0});
        return started(home);
    }

    @Test
    public void refusedStorageClosesTheVideoScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoAlbumActivity albums = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(albums).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for both permissions, which must make the screen finish.
        albums.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(albums.isFinishing());
    }

    @Test
    public void saveDialogHandsTheTypedNameToTheTool() {
        ReverseAudioActivity reverse = launch(ReverseAudioActivity.class, new Intent(app, ReverseAudioActivity.class)
                .putExtra(HomeActivity._EXTRA_FILE_PATH, TONE10.getPath()));
        reverse.findViewById(R.id.action_save).performClick();
        AlertDialog dialog = dialog();
        // The default name is the source file name without its extension, and the extension is
        // shown apart from it.
        assertEquals("tone10", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        assertEquals(".mp3", ((TextView) dialog.findViewById(R.id.tv_ext)).getText().toString());
        saveAs("backwards");
        // The screen starts the Groundy task service with the task parcelled under "TASK"; its
        // args carry the typed title and an output path built from it.
        Bundle args = ((Groundy) started(reverse).getParcelableExtra("TASK")).getArgs();
        assertEquals("backwards", args.getString("title"));
        assertTrue(args.getString("output").endsWith("/backwards.mp3"));
    }
}
