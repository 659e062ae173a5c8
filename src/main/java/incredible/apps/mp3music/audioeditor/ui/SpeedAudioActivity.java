/*
 * Speeds up or slows down an audio file by a step picked on a single-value slider from -4 to 4,
 * where 0 means unchanged. The save button does nothing at 0. Otherwise a name dialog runs, and
 * its onSave turns the step into one or two chained ffmpeg atempo filters. It also scales the
 * estimated duration and queues a SingleTask through Groundy and ProcessTaskActivity. Negative
 * steps halve or quarter the tempo, and positive steps double or quadruple it.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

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
import java.util.Arrays;

public class SpeedAudioActivity extends BaseAudioTaskActivity {
    private RangeSeekBar mSeekbar;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed);

        mSeekbar = findViewById(R.id.sb_speed);
        // Labels show whole numbers. The range is symmetric around 0, which the code treats as "no
        // change" and which is also the starting value.
        mSeekbar.setIndicatorTextDecimalFormat("0");
        mSeekbar.setTickMarkNumber(4);
        mSeekbar.setRange(-4, 4);
        mSeekbar.setValue(0);

        mSeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Changes are only logged. The speed is read from the slider again when saving.
                Log.e("onRangeChanged", leftValue + "/" + rightValue);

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
        final File file = new File(path);
        title = Utils.getFileNameWithoutExt(file.getName());
        final String extInput = Utils.getExtension(file.getName());
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero step would produce no speed filter, so the dialog is not shown.
                if (mSeekbar.getLeftProgress() != 0) {
                    mPlayer.pause();
                    Log.e("SEEKVALUE", mSeekbar.getLeftProgress() + "");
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
                            float seekvalue = mSeekbar.getLeftProgress();
                            // The slider is checked again in case it returned to 0 while the
                            // dialog was open. In that case no job is started.
                            if (seekvalue == 0) return;

                            File outputFile = Utils.getOutputFile(name, extInput, ITask.TASK_SPEED_AUDIO);
                            // Chained atempo stages multiply. Steps -1 and -2 give 0.5, -3 and -4
                            // give 0.25, 1 and 2 give 2.0, and 3 and 4 give 4.0.
                            boolean slow = seekvalue < 0;

                            String speed;
                            if (slow) {
                                speed = "atempo=0.5";
                                if (seekvalue < -2) {
                                    speed += ",atempo=0.5";
                                }
                            } else {
                                speed = "atempo=2.0";
                                if (seekvalue > 2) {
                                    speed += ",atempo=2.0";
                                }
                            }

                            // The atempo chain is applied as an audio filter. The output keeps the
                            // input's extension.
                            String[] commands = {"-y", "-i", file.getAbsolutePath(), "-filter:a", speed, outputFile.getAbsolutePath()};


                            long duration = getIntent().getLongExtra("duration", -1);
                            if (duration == -1) {
                                duration = mPlayer.getDuration();
                            }
                            // The -1 sentinel is not scaled; the others follow the atempo stages. For
                            // 60000 the estimate becomes 240000 at -4 and 15000 at 4.
                            if (duration != -1)
                                duration = slow ? (duration * (seekvalue < -2 ? 4 : 2)) : (duration / (seekvalue > 2 ? 4 : 2));

                            System.out.println("Commands:" + Arrays.asList(commands));

                            // The scaled estimate goes both into the task arguments and to
                            // ProcessTaskActivity.
                            Groundy groundy = Groundy.create(SingleTask.class).
                                    arg("input", path).
                                    arg("title", name).
                                    arg("type", "audio").
                                    arg("tasktype", ITask.TASK_SPEED_AUDIO).
                                    arg("output", outputFile.getAbsolutePath()).
                                    arg("command", commands).
                                    arg("duration", duration);

                            startActivity(ProcessTaskActivity.getStartIntent(SpeedAudioActivity.this, groundy, false, duration));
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
