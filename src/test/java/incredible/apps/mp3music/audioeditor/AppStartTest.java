package incredible.apps.mp3music.audioeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.ReverseAudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends JobTestBase {

    @Test
    public void launcherOpensHomeWithItsTiles() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof MusicEditorApp);
        assertTrue("native libraries loaded", MusicEditorApp.canSupport);
        HomeActivity home = launch(HomeActivity.class, launch);
        assertTrue(home.findViewById(R.id.action_task).isShown());
        assertTrue(home.findViewById(R.id.main_content).isShown());
    }

    @Test
    public void toolTileAsksForStorageThenOpensItsTool() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = home();
        home.onCutter(null);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(home).getAction());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {0, 0});
        Intent picker = started(home);
        assertEquals(AudioPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(0, picker.getIntExtra(HomeActivity._EXTRA_ACTION, -1));
        assertEquals(R.style.Theme_2, picker.getIntExtra(HomeActivity._EXTRA_THEME, 0));
    }

    @Test
    public void refusedStorageClosesTheVideoScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoAlbumActivity albums = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(albums).getLastRequestedPermission();
        albums.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(albums.isFinishing());
    }

    @Test
    public void saveDialogHandsTheTypedNameToTheTool() {
        ReverseAudioActivity reverse = launch(ReverseAudioActivity.class, new Intent(app, ReverseAudioActivity.class)
                .putExtra(HomeActivity._EXTRA_FILE_PATH, TONE10.getPath()));
        reverse.findViewById(R.id.action_save).performClick();
        AlertDialog dialog = dialog();
        assertEquals("tone10", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        assertEquals(".mp3", ((TextView) dialog.findViewById(R.id.tv_ext)).getText().toString());
        saveAs("backwards");
        Bundle args = ((Groundy) started(reverse).getParcelableExtra("TASK")).getArgs();
        assertEquals("backwards", args.getString("title"));
        assertTrue(args.getString("output").endsWith("/backwards.mp3"));
    }
}
