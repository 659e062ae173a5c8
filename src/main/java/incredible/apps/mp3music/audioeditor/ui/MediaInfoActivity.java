/*
 * Reads media details for the chosen file on a background executor once storage permission is
 * granted, then posts the text to the general, video and audio views on the UI thread.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.util.BackgroundExecutor;
import incredible.apps.mp3music.audioeditor.util.FileUtils;
import incredible.apps.mp3music.audioeditor.util.UiThreadExecutor;
import incredible.inclib.processvideo.IncredibleMeta;
import incredible.inclib.processvideo.MediaInfoData;

public class MediaInfoActivity extends BaseActivity {

    private TextView tvGeneral, tvVideo, tvAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediainfo);
        tvGeneral = findViewById(R.id.general);
        tvVideo = findViewById(R.id.video);
        tvAudio = findViewById(R.id.audio);
        checkStoragePermission();
    }

    /**
     * Final, so subclasses cannot replace the loading step. A null path closes the screen at once.
     */
    @Override
    final protected void permissionGranted(){
        final String path = FileUtils.getPath(this);
        if (path == null){
            finish();
            return;
        }

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // The metadata read runs off the UI thread. The views are only touched in the
                // runnable posted to the UI thread.
                final MediaInfoData mediaInfoData = IncredibleMeta.get().getInfo(path);
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves all three views as they are. A missing stream shows
                        // a "no stream" message in place of its details.
                        if (mediaInfoData != null){
                            tvGeneral.setText(mediaInfoData.toStringGeneralPart());
                            if (mediaInfoData.hasVideo) tvVideo.setText(mediaInfoData.toStringVideoPart());
                            else tvVideo.setText(R.string.no_stream_video);
                            if (mediaInfoData.hasAudio) tvAudio.setText(mediaInfoData.toStringAudioPart());
                            else tvAudio.setText(R.string.no_stream_audio);
                        }
                    }
                }, 0L);
            }
        });
    }
}
