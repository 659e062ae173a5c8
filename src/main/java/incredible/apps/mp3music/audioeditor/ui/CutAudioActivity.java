/*
 * Trims the chosen file to a range picked on a two-thumb slider and starts a processing task that
 * writes only that range. The slider spans 0 to the file's duration. Moving it seeks the player to
 * the left thumb, and saving runs process with the current thumbs after the name dialog.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaygoo.widget.InverseRangeSeekBar;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;

public class CutAudioActivity extends BaseAudioTaskActivity {

    private InverseRangeSeekBar mSeekbar;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse);
        mSeekbar = findViewById(R.id.sb_trim);
        // The selected range is highlighted as kept rather than inverted.
        mSeekbar.inverseColor(false);
        mSeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Preview follows the left thumb only, so the player jumps to the start of the
                // kept range.
                player.seekTo((int) leftValue);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
        ((Button) findViewById(R.id.action_save)).setText(R.string.trim_audio);
    }

    @Override
    void permissionGranted(String path) {
        if (path == null) {
            finish();
            return;
        }
        // Uses the picker's duration extra when present. Otherwise it asks the player, which is
        // ready by the time this hook runs.
        long duration = getIntent().getLongExtra("duration", -1);
        if (duration == -1) duration = mPlayer.getDuration();

        mSeekbar.setRange(0, duration);
        mSeekbar.setValue(0);

        File file = new File(path);
        title = Utils.getFileNameWithoutExt(file.getName());
        final String extInput = Utils.getExtension(file.getName());

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pause audio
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
                    public void onSave(String filename) {
                        process(path, filename, extInput);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * Builds the cut from the slider thumbs, which share the duration's units.
     */
    private void process(String path, String filename, String ext) {
        long max = mSeekbar.getMax();
        int left = mSeekbar.getLeftProgress();
        int right = mSeekbar.getRightProgress();
        // Runs only when the range is narrower than the whole file. For example, with max 10000,
        // left 0 and right 10000, nothing is started. Moving either thumb inward triggers the cut.
        if ((max > right) || (left > 0)) {

            File outputFile = Utils.getOutputFile(filename, ext, ITask.TASK_AUDIO_CUTTER);
            // The output length is the kept span. For example, left 2000 and right 7000 give 5000.
            long duration = right - left;
            // -ss and -to mark the kept span. "-c:a copy" copies the audio stream without
            // re-encoding, which is why the input extension is reused for the output.
            String[] commands = new String[] {
                    "-y",
                    "-i",
                    path,
                    "-ss",
                    Utils.timeformat(left),
                    "-to",
                    Utils.timeformat(right),
                    "-c:a",
                    "copy",
                    outputFile.getAbsolutePath()
            };
            // cut audio
            Groundy groundy = Groundy.create(SingleTask.class)
                    .arg("command", commands)
                    .arg("input", path)
                    .arg("title", filename)
                    .arg("type", "audio")
                    .arg("tasktype", ITask.TASK_AUDIO_CUTTER)
                    .arg("output", outputFile.getAbsolutePath())
                    .arg("duration", duration);
            startActivity(ProcessTaskActivity.getStartIntent(this, groundy, false, duration));
        }
    }
}
