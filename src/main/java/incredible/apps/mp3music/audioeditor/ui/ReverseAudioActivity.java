/*
 * Reverses the audio of a chosen file, either the whole track or only a span picked on an inverse
 * range seek bar. Moving the bar seeks the preview player, and the save button opens a name dialog
 * whose onSave calls process. process compares the thumbs with the bar maximum. For a full-length
 * selection it runs one areverse command as a SingleTask. Otherwise it runs a DualTask that first
 * encodes the span to a temp mp3 and then reverses it. It also sets the estimated output duration
 * from the span.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.view.View;

import com.jaygoo.widget.InverseRangeSeekBar;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.DualTask;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.Arrays;

public class ReverseAudioActivity extends BaseAudioTaskActivity {
    private InverseRangeSeekBar mSeekbar;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse);

        mSeekbar = findViewById(R.id.sb_trim);
        mSeekbar.inverseColor(false);
        mSeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                player.seekTo((int) leftValue);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
    }

    @Override
    void permissionGranted(final String path) {
        if (path == null) {
            finish();
            return;
        }
        // -1 from the intent means no duration extra, and the player duration is used instead. The
        // bar maximum set below is what process later reads back as the full length.
        long duration = getIntent().getLongExtra("duration", -1);
        if (duration == -1) {
            duration = mPlayer.getDuration();
        }


        mSeekbar.setRange(0, duration);
        mSeekbar.setValue(0);
        File file = new File(path);
        title = Utils.getFileNameWithoutExt(file.getName());
        final String extInput = Utils.getExtension(file.getName());
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is paused before the save dialog appears.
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
                        process(path, name, extInput);
                    }
                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * Reads the thumbs at save time and builds either a single or a two-step job. The trim flag
     * and the span length are passed both to the task and to ProcessTaskActivity.
     */
    private void process(String path, String name, String ext) {
        long duration = mSeekbar.getMax();
        int min = mSeekbar.getLeftProgress();
        int max = mSeekbar.getRightProgress();
        // The job counts as a trim when either thumb has moved inward. With a maximum of 60000,
        // thumbs at 0 and 60000 give false, while 5000 and 60000 give true.
        boolean trim = duration > max || min > 0;
        String[] commands;
        final Groundy g;
        File out = Utils.getOutputFile(name, ext, ITask.TASK_REVERSE_AUDIO);

        // Trimming takes two commands. The span is first written as mp3 into a temp .mp3 file (a
        // stream copy fits only mp3 inputs), and the second command reverses that file into the
        // output. temp_output names the intermediate file for the task.
        if (trim) {
            File tmp = Utils.createTempMp3File(this);
            commands = new String[]{
                    "-y", "-i", path,
                    "-ss", Utils.timeformat(min), "-to", Utils.timeformat(max),
                    "-c:a", "libmp3lame",
                    tmp.getAbsolutePath()
            };
            System.out.println("Command1:" + Arrays.asList(commands));
            // The second step reads the temp file, reverses it, drops any video stream and strips
            // metadata into the final output.
            String[] commands2 = {"-y", "-i", tmp.getAbsolutePath(), "-af", "areverse", "-vn", "-map_metadata", "-1", out.getAbsolutePath()};
            System.out.println("Command2:" + Arrays.asList(commands2));
            // The output is only as long as the span, so 5000 to 20000 gives 15000.
            duration = max - min;
            g = Groundy.create(DualTask.class).
                    arg("command", commands).
                    arg("command2", commands2).
                    arg("temp_output", tmp.getAbsolutePath());

        } else {
            // With no trim the source is reversed directly. -vn and -map_metadata -1 drop video
            // and metadata as in the trim path.
            commands = new String[]{"-y", "-i", path, "-af", "areverse", "-vn", "-map_metadata", "-1", out.getAbsolutePath()};
            System.out.println("Commands:" + Arrays.asList(commands));
            g = Groundy.create(SingleTask.class).
                    arg("command", commands);
        }

        // Arguments shared by both task types are added here to whichever builder was chosen
        // above.
        g.arg("input", path).
                arg("title", name).
                arg("type", "audio").
                arg("tasktype", ITask.TASK_REVERSE_AUDIO).
                arg("output", out.getAbsolutePath()).
                arg("duration", duration);

        startActivity(ProcessTaskActivity.getStartIntent(this, g, trim, duration));
    }
}
