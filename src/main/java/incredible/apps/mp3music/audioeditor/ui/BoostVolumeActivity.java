/*
 * Raises or lowers the chosen file's volume by a whole number of decibels chosen on a slider, then
 * starts a processing task that writes a new file with the same extension.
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

public class BoostVolumeActivity extends BaseAudioTaskActivity {

    private RangeSeekBar mSeekbar;
    private String title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_volume);
        mSeekbar = findViewById(R.id.sb_volume);
        // Whole-number indicator with a "dB" suffix on both signs, over a range of -20 to +20,
        // starting at no change.
        mSeekbar.setIndicatorTextDecimalFormat("0");
        mSeekbar.getLeftSeekBar().getIndicatorTextDecimalFormat().setPositiveSuffix("dB");
        mSeekbar.getLeftSeekBar().getIndicatorTextDecimalFormat().setNegativeSuffix("dB");
        mSeekbar.setRange(-20f, 20);
        mSeekbar.setValue(0);
    }

    @Override
    void permissionGranted(String path) {

        if (path == null){
            finish();
            return;
        }

        final File file = new File(path);
        title = Utils.getFileNameWithoutExt(file.getName());
        final String extInput = Utils.getExtension(file.getName());

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 0 dB setting would leave the audio unchanged, so saving is skipped.
                if (mSeekbar.getLeftProgress() == 0) return;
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
                        File outputFile = Utils.getOutputFile(filename, extInput, ITask.TASK_VOLUME_AUDIO);

                        String[] commands = new String[] {
                                "-y",
                                "-i",
                                file.getAbsolutePath(),
                                "-filter:a",
                                "volume=" + mSeekbar.getLeftProgress() + "dB",
                                outputFile.getAbsolutePath()
                        };
                        // Uses the duration passed by the picker when present. Otherwise it asks
                        // the already-loaded player.
                        long duration = getIntent().getLongExtra("duration", -1);
                        if (duration == -1) duration = mPlayer.getDuration();
                        System.out.println("Commands:" + Arrays.asList(commands));
                        Groundy groundy = Groundy.create(SingleTask.class)
                                .arg("input", path)
                                .arg("title", filename)
                                .arg("type", "audio")
                                .arg("tasktype", ITask.TASK_VOLUME_AUDIO)
                                .arg("output", outputFile.getAbsolutePath())
                                .arg("command", commands)
                                .arg("duration", duration);
                        startActivity(ProcessTaskActivity.getStartIntent(BoostVolumeActivity.this, groundy, false, duration));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }
}
