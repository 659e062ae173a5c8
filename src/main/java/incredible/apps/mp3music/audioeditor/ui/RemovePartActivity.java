/*
 * Lets the user mark a span of an audio file on a two-thumb seek bar and queues an ffmpeg job that
 * writes a copy with that span cut out. permissionGranted receives the chosen path, sizes the bar
 * to the track length and wires the save button. On save, a name dialog runs first. Its onSave
 * then builds the filter command and the shortened duration and hands them, as a SingleTask built
 * by Groundy, to ProcessTaskActivity. A span that touches either end of the bar is ignored.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.view.View;

import com.jaygoo.widget.RangeSeekBar;
import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.Arrays;

public class RemovePartActivity extends BaseAudioTaskActivity {
    private RangeSeekBar mSeekbar;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_part);
        mSeekbar = findViewById(R.id.sb_remove_part);
    }

    @Override
    void permissionGranted(final String path) {
        if (path == null) {
            finish();
            return;
        }
        // The "duration" extra uses -1 for absent, and only then is the player asked, so the bar
        // range is in the same units as the player duration.
        long duration = getIntent().getLongExtra("duration", -1);
        if (duration == -1) {
            duration = mPlayer.getDuration();
        }
        final File file = new File(path);
        mSeekbar.setRange(0, duration);
        mSeekbar.setValue(0);
        title = Utils.getFileNameWithoutExt(file.getName());
        final String extInput = Utils.getExtension(file.getName());
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thumb positions are in the bar's units (milliseconds). For 15000 and 45000,
                // removed is 30000, and atrim gets start 15.0 and end 45.0 seconds.
                int min = mSeekbar.getLeftProgress();
                int max = mSeekbar.getRightProgress();
                final int removed = max - min;
                final double start = min / 1000.0;
                final double end = max / 1000.0;

                // Both thumbs must be off the ends, so a span starting at 0 or ending at the
                // maximum does nothing and no dialog opens.
                if (mSeekbar.getLeftProgress() != 0 && mSeekbar.getRightProgress() != mSeekbar.getMaxProgress()) {
                    // Preview playback is paused before the dialog so it does not keep playing
                    // behind it.
                    mPlayer.pause();
                    onSaveRequest(new SaveAsDialog.IOnSaveListener() {
                        @Override
                        public String outputName() {
                            return title;
                        }

                        @Override
                        public String outputExt() {
                            return extInput;
                        }

                        @Override
                        public void onSave(String name) {
                            File outputFile = Utils.getOutputFile(name, extInput, ITask.TASK_REMOVE_PART_AUDIO);
                            // The duration is looked up again here. A -1 that survives both
                            // lookups is passed on unchanged; otherwise the span is subtracted, so
                            // 60000 minus 30000 gives 30000.
                            long duration = getIntent().getLongExtra("duration", -1);
                            if (duration == -1) {
                                duration = mPlayer.getDuration();
                            }
                            if (duration != -1) duration -= removed;

                            // keep the part before start and the part after end (its timestamps from 0), then join them
                            String[] commands = {"-y", "-i", file.getAbsolutePath(), "-filter_complex", "[0]atrim=duration=" + start + "[a];[0]atrim=start=" + end + ",asetpts=PTS-STARTPTS[b];[a][b]concat=n=2:v=0:a=1", outputFile.getAbsolutePath()};
                            System.out.println("Commands:" + Arrays.asList(commands));

                            // The task gets both input and output paths, the ffmpeg arguments and
                            // the estimated output length. The same estimate also goes to
                            // ProcessTaskActivity.
                            Groundy groundy = Groundy.create(SingleTask.class).
                                    arg("input", path).
                                    arg("title", name).
                                    arg("type", "audio").
                                    arg("tasktype", ITask.TASK_REMOVE_PART_AUDIO).
                                    arg("output", outputFile.getAbsolutePath()).
                                    arg("command", commands).
                                    arg("duration", duration);

                            startActivity(ProcessTaskActivity.getStartIntent(RemovePartActivity.this, groundy, false, duration));
                        }
                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
    }
}
