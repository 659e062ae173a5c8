/*
 * Silences a chosen time span of an audio file. BaseAudioTaskActivity supplies the path to
 * permissionGranted, which sets the range seek bar to the track length and wires the save button.
 * Save turns the handle positions into seconds, asks for an output name, builds a volume filter
 * that mutes that span, and starts a SingleTask shown in ProcessTaskActivity.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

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

public class MutePartActivity extends BaseAudioTaskActivity {

    private RangeSeekBar mSeekbar;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the remove-part layout and only relabels its save button.
        setContentView(R.layout.activity_remove_part);

        mSeekbar = (RangeSeekBar) findViewById(R.id.sb_remove_part);

        ((Button) findViewById(R.id.action_save)).setText(R.string.label_mute);

    }

    @Override
    void permissionGranted(final String path) {

        if (path == null) {
            this.finish();
            return;
        }

        // The duration extra is used when present. Otherwise the player's duration sets the seek
        // bar range, in the units that save later divides by 1000 to get seconds.
        long duration = getIntent().getLongExtra("duration", -1);
        if (duration == -1)
            duration = mPlayer.getDuration();


        final File file = new File(path);

        mSeekbar.setRange(0, duration);

        mSeekbar.setValue(0);

        title = Utils.getFileNameWithoutExt(file.getName());

        final String extInput = Utils.getExtension(file.getName());


        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int left = mSeekbar.getLeftProgress();
                int right = mSeekbar.getRightProgress();

                // Save does nothing unless both handles have moved off the ends. For example, left
                // at 0 or right at the maximum returns with no message.
                if (mSeekbar.getLeftProgress() == 0 || mSeekbar.getRightProgress() == mSeekbar.getMaxProgress()) {
                    return;
                }

                // Playback pauses before the save dialog opens.
                mPlayer.pause();

                // Handle positions are divided by 1000 for seconds: 12500 becomes 12.5.
                final double startTime = left / 1000.0;
                final double endTime = right / 1000.0;


                SaveAsDialog.IOnSaveListener listener = new SaveAsDialog.IOnSaveListener() {
                    @Override
                    public String outputName() {
                        return title;
                    }

                    @Override
                    public String outputExt() {
                        return extInput;
                    }

                    @Override
                    public void onSave(String fileName) {
                        // The output keeps the input extension.
                        File output = Utils.getOutputFile(fileName, extInput, ITask.TASK_MUTE_PART_AUDIO);

                        // The duration is read again here so the task and progress screen get the
                        // same value as the seek bar.
                        long duration = getIntent().getLongExtra("duration", -1);
                        if (duration == -1) {
                            duration = mPlayer.getDuration();
                        }

                        // Example: start 12.5, end 30 gives
                        // volume=enable='between(t,12.5,30.0)':volume=0.
                        String filter = "volume=enable='between(t," + (startTime) + "," + (endTime) + ")':volume=0";

                        // The whole input goes through the filter. Only the selected span has
                        // volume 0, and the rest plays unchanged.
                        String[] commands = new String[]{"-y", "-i", file.getAbsolutePath(), "-filter_complex", filter, output.getAbsolutePath()};
                        System.out.println("Commands:" + Arrays.asList(commands));

                        Groundy task = Groundy.create(SingleTask.class)
                                .arg("input", path)
                                .arg("title", fileName)
                                .arg("type", "audio")
                                .arg("tasktype", ITask.TASK_MUTE_PART_AUDIO)
                                .arg("output", output.getAbsolutePath())
                                .arg("command", commands)
                                .arg("duration", duration);

                        // false selects the single-step progress flow.
                        startActivity(ProcessTaskActivity.getStartIntent(MutePartActivity.this, task, false, duration));

                    }

                    @Override
                    public void onCancel() {

                    }

                };


                onSaveRequest(listener);

            }
        });


    }


}
