/*
 * Plays one audio file on a player screen. The path comes from FileUtils.getPath, an MPlayer built
 * on that path is handed to the player view, and the view is killed when the screen is destroyed.
 */
package incredible.apps.mp3music.audioeditor;

import android.os.Bundle;

import incredible.apps.mp3music.audioeditor.util.FileUtils;
import incredible.apps.mp3music.audioeditor.view.MPlayer;
import incredible.apps.mp3music.audioeditor.view.MusicPlayerView;

/**
 * Plays a finished output, given as the "result_file" path or as the intent's data Uri.
 */
public class AudioPlayer extends BaseActivity {
    private MusicPlayerView mPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mPlayerView = findViewById(R.id.music_player);
        String path = FileUtils.getPath(this);
        try {
            // If building the player or handing it to the view fails, the screen closes instead of
            // staying open with an empty player.
            mPlayerView.initPlayer(new MPlayer(getApplicationContext(), path));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mPlayerView.kill();
        super.onDestroy();
    }
}
