/*
 * Extracts the audio of a video to mp3 or m4a, either whole or only the span chosen on a video
 * trimmer. onPostCreate starts the storage permission check. permissionGranted then resolves the
 * video path, shows it in the trimmer and probes media info and audio presence on a background
 * thread. Back on the UI thread it either shows a no-audio alert or fills in the duration and
 * calls load. load wires the save button to the trimmer, and the trimmer's listener calls
 * startProcess with the span, which asks for a name and queues an ffmpeg SingleTask. The duration
 * field is shared by these steps, and 0 means still unknown.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.HomeActivity;
import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.BackgroundExecutor;
import incredible.apps.mp3music.audioeditor.util.FileUtils;
import incredible.apps.mp3music.audioeditor.util.UiThreadExecutor;
import incredible.apps.mp3music.audioeditor.util.Utils;
import incredible.apps.mp3music.audioeditor.vtrim.HgLVideoTrimmer;
import incredible.inclib.processvideo.IncredibleMeta;
import incredible.inclib.processvideo.MediaInfoData;

import java.io.File;

public class TrimVideoActivity extends BaseActivity {
    /**
     * Filled from the "duration" extra or from probed media info. If it is still 0 when load runs,
     * the screen is left.
     */
    private long duration = 0;
    private HgLVideoTrimmer trimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        trimmer = findViewById(R.id.timeLine);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The permission check starts once the view is built, so permissionGranted or
        // permissionDenied runs with the trimmer already found.
        checkStoragePermission();
    }

    @Override
    public void onBackPressed() {
        // Without a "result_file" extra, going back also brings up HomeActivity with the stack
        // above it cleared, and this screen then closes as usual.
        if (!getIntent().hasExtra("result_file")) {
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        super.onBackPressed();
    }

    @Override
    protected void permissionGranted() {
        // No path to open means nothing to edit, so the screen is left the same way as a back
        // press.
        final String videoPath = FileUtils.getPath(this);
        if (videoPath == null) {
            onBackPressed();
            return;
        }
        trimmer.setVideoURI(videoPath);

        if (getIntent().hasExtra("duration"))
            duration = getIntent().getExtras().getLong("duration");

        // A known duration is given to the trimmer right away; load sets it again once probing is
        // done.
        if (duration > 0)
            trimmer.setMaxDuration((int) duration);

        // Probing the file runs off the UI thread. Results are applied through UiThreadExecutor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                final MediaInfoData info = IncredibleMeta.get().getInfo(videoPath);
                final boolean hasAudio = IncredibleMeta.get().hasAudio(videoPath);
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // A video without audio gets a non-cancelable alert that closes the screen
                        // on OK. load never runs, so the save button stays unwired.
                        if (!hasAudio) {
                            runOnUiThread(new Runnable() {@Override public void run() {
                                new AlertDialog.Builder(TrimVideoActivity.this)
                                        .setTitle(R.string.alert_title_failure)
                                        .setMessage(R.string.no_audio_error_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).create().show();
                            }});

                            return;
                        }

                        // Probed duration is used only when the intent gave none. The cast drops
                        // any fraction.
                        if (duration == 0 && info != null)
                            duration = (long) info.general_duration;

                        load(videoPath);
                    }
                }, 0L);
            }
        });
    }

    private void load(final String videoPath) {
        final String title = Utils.getFileNameWithoutExt((new File(videoPath)).getName());

        // Save only asks the trimmer for its selection. Results come back through onTrimStarted
        // below.
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trimmer.onSaveRequested();
            }
        });

        // The button is already wired, but an unknown duration shows an error and leaves the
        // screen before the trimmer is configured.
        if (duration == 0) {
            Toast.makeText(getApplicationContext(), R.string.error_load_video, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        trimmer.setMaxDuration((int) duration);
        trimmer.setVideoInformationVisibility(true);
        trimmer.setOnTrimVideoListener(new HgLVideoTrimmer.OnTrimVideoListener() {
            @Override
            public void onTrimStarted(int min, int max, boolean trimmed) {
                // The trimmer reports the span ends and whether any trim was made. These go
                // straight into the save dialog flow.
                startProcess(videoPath, title, min, max, trimmed);
            }

            @Override
            public void onError(final String message) {
                // The dialog is posted to the UI thread, so the trimmer may report errors from any
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(TrimVideoActivity.this)
                                .setTitle(R.string.alert_title_failure)
                                .setMessage(message)
                                .setPositiveButton(R.string.btn_ok, null)
                                .create().show();
                    }
                });
            }

            @Override
            public void cancelAction() {

            }
        });
    }

    @Override
    protected void permissionDenied() {
        // Without permission the screen is left the same way as a back press.
        onBackPressed();
    }
    
    private void startProcess(final String path, final String title, final long min, final long max, final boolean trim) {
        // The format is read when the trim starts. Only the mp3 radio button gives mp3; any other
        // choice gives m4a.
        final boolean mp3 = ((RadioGroup)findViewById(R.id.rg_format)).getCheckedRadioButtonId() == R.id.rb_mp3;

        onSaveRequest(new SaveAsDialog.IOnSaveListener() {
            @Override
            public String outputName() {
                return title;
            }

            @Override
            public String outputExt() {
                return mp3 ? "mp3" : "m4a";
            }

            @Override
            public void onSave(String name) {
                // outputExt() gives the same mp3 or m4a extension that the dialog was shown.
                File outputFile = Utils.getOutputFile(name, outputExt(), ITask.TASK_VIDEO_TO_AUDIO);

                Groundy g;
                final long finalDuration;

                if (trim) {
                    // The output length is the span, so min 10000 and max 25000 give 15000.
                    finalDuration = max - min;
                    // Both variants drop video with -vn. The mp3 variant re-encodes with
                    // libmp3lame, while m4a copies the source audio stream without re-encoding.
                    String[] commands = mp3 ? new String[]{"-y", "-i", path, "-ss", Utils.timeformat(min), "-to", Utils.timeformat(max), "-vn", "-codec:a", "libmp3lame", outputFile.getAbsolutePath()} :
                            new String[]{"-y", "-i", path, "-ss", Utils.timeformat(min), "-to", Utils.timeformat(max), "-vn", "-acodec", "copy", outputFile.getAbsolutePath()};


                    g = Groundy.create(SingleTask.class).
                            arg("command", commands);
                } else {
                    // Without a trim the whole video is converted, and the probed or intent
                    // duration is the estimate.
                    finalDuration = duration;
                    String[] commands = mp3 ? new String[]{"-y", "-i", path, "-vn", "-codec:a", "libmp3lame", outputFile.getAbsolutePath()}
                            : new String[]{"-y", "-i", path, "-vn", "-c:a", "copy", outputFile.getAbsolutePath()};

                    g = Groundy.create(SingleTask.class).
                            arg("command", commands);
                }

                g.arg("input", path).
                        arg("title", name).
                        arg("type", "audio").
                        arg("tasktype", ITask.TASK_VIDEO_TO_AUDIO).
                        arg("output", outputFile.getAbsolutePath()).
                        arg("duration", finalDuration);

                startActivity(ProcessTaskActivity.getStartIntent(TrimVideoActivity.this, g, false, finalDuration));
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The trimmer is stopped and released before the activity itself is torn down.
        if (trimmer != null) {
            trimmer.onCancel();
            trimmer.destroy();
        }
        super.onDestroy();
    }
}
