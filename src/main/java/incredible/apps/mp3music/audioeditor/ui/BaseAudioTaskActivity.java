/*
 * Base screen for single-file audio editors. It opens the chosen file in a player after storage
 * permission is granted, then hands the path to the subclass through permissionGranted(path).
 * Subclasses call setContentView, which also binds the player view, and must do so in onCreate
 * before onPostCreate triggers the permission check.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.HomeActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.util.FileUtils;
import incredible.apps.mp3music.audioeditor.view.AudioPlayerView;
import incredible.apps.mp3music.audioeditor.view.IPlayer;
import incredible.apps.mp3music.audioeditor.view.MPlayer;

abstract public class BaseAudioTaskActivity extends BaseActivity{

    protected IPlayer mPlayer;
    protected AudioPlayerView player;

    @Override
    public void setContentView(int layoutResID) {
        // The player view is looked up right after inflation, so any layout used here needs an
        // R.id.audio_player view.
        super.setContentView(layoutResID);
        player = findViewById(R.id.audio_player);
    }

    @Override
    final protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        checkStoragePermission();
    }

    @Override
    final protected void permissionGranted(){
        // init media player
        final String path = FileUtils.getPath(this);
        // With no file path there is nothing to edit, so the screen closes.
        if (path == null){
            finish();
            return;
        }
        try {
            mPlayer = new MPlayer(getApplicationContext(), path);
            player.initPlayer(mPlayer);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // This listener replaces the player view's own, so the view is told here.
                    player.onCompletedAudio();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If the player cannot be created, the screen backs out and the subclass hook is never
            // called.
            onBackPressed();
            return;
        }
        permissionGranted(path);
    }

    /**
     * Called only after mPlayer is ready, so subclasses may query its duration.
     */
    abstract void permissionGranted(String path);

    @Override
    public void onBackPressed() {
        // Screens opened without a "result_file" extra, meaning not from the picker, bring the
        // home screen back to the front before finishing. CLEAR_TOP removes the activities stacked
        // above it.
        if (!getIntent().hasExtra("result_file")){
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.kill();
        super.onDestroy();
    }
}
