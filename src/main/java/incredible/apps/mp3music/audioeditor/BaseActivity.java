package incredible.apps.mp3music.audioeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;

/**
 * Base of every screen: applies the "theme" extra, asks for the storage permission and opens the
 * save dialog of the tools.
 */
public class BaseActivity extends Activity {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // Request code of checkStoragePermission; the tools' own codes go to permissionGranted(int).
    private static final int REQUEST_STORAGE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(HomeActivity._EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
    }

    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : STORAGE) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Calls permissionGranted() at once when the storage permission is held, else asks for it.
     */
    protected void checkStoragePermission() {
        if (requestPermission(REQUEST_STORAGE)) permissionGranted();
    }

    /**
     * true when the storage permission is held; else asks for it and answers later through
     * permissionGranted(requestCode) or permissionDenied().
     */
    protected boolean requestPermission(int requestCode) {
        if (hasStoragePermission()) return true;
        requestPermissions(STORAGE, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!hasStoragePermission()) {
            permissionDenied();
        } else if (requestCode == REQUEST_STORAGE) {
            permissionGranted();
        } else {
            permissionGranted(requestCode);
        }
    }

    protected void permissionGranted() {
    }

    protected void permissionGranted(int requestCode) {
    }

    protected void permissionDenied() {
    }

    /**
     * false when the native libraries could not be loaded on this device.
     */
    protected boolean canContinue() {
        if (!MusicEditorApp.canSupport) {
            Toast.makeText(this, R.string.not_supported, Toast.LENGTH_LONG).show();
        }
        return MusicEditorApp.canSupport;
    }

    protected void onSaveRequest(SaveAsDialog.IOnSaveListener listener) {
        new SaveAsDialog(this, listener).show();
    }

    void prepareEmail(String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@publisher.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }
}
