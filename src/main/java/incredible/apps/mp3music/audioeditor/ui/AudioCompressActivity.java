/*
 * Lets the user re-encode an audio file to MP3 with a chosen bitrate, sample rate and channel
 * count, then starts the encode as a background job. Bitrate and sample rate each use two radio
 * groups, split across rows, that behave as one group: the listeners clear the partner group
 * whenever one is picked. The getters read whichever group of a pair holds the check. initRadio
 * must run from onCreate before the base class calls permissionGranted, which labels the buttons,
 * shows the input size and estimated output size, and wires the save button. On save, the
 * selections become an encoder argument list that SingleTask runs, with progress shown by
 * ProcessTaskActivity.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.Utils;
import incredible.apps.mp3music.audioeditor.view.FontButton;

import java.io.File;
import java.util.Arrays;

public class AudioCompressActivity extends BaseAudioTaskActivity {

    /**
     * Parallel arrays indexed by button position: index i gives the label, the value used on the
     * command line or in the size estimate, for the i-th id in ids_bitrate or ids_sample.
     */
    public static final String[] sampling_rate = {"8000Hz", "16000Hz", "22050Hz", "44100Hz", "48000Hz"};
    public static final int[] sampling_rate_value = {8000, 16000, 22050, 44100, 48000};
    public static final String[] bitrate = {"64kb/s CBR", "128kb/s CBR", "192kb/s CBR", "256kb/s CBR", "320kb/s CBR"};
    public static final String[] bitrate_value = {"64k", "128k", "192k", "256k", "320k"};
    public static final int[] bitrate_value_int = {64,128,192,256,320};

    private RadioGroup rg1;
    private RadioGroup rg2;
    private RadioGroup rg3;
    private RadioGroup rg4;
    private RadioGroup rg_channel;

    /**
     * The ids are not in numeric order, so the labels follow this order rather than the layout's
     * names: rb_bitrate4 sits at index 1 and gets "128kb/s CBR" with tag "128k", and rb_sample5
     * sits at index 3 and gets "44100Hz" with tag 44100.
     */
    private final int[] ids_bitrate = {R.id.rb_bitrate1, R.id.rb_bitrate4, R.id.rb_bitrate2, R.id.rb_bitrate5, R.id.rb_bitrate3};
    private final int[] ids_sample  = {R.id.rb_sample1, R.id.rb_sample4, R.id.rb_sample2, R.id.rb_sample5, R.id.rb_sample3};

    private String title = "";
    /**
     * Stays -1 until permissionGranted stores the real duration, so size estimates triggered by
     * listeners before then are skipped by the duration > 0 check.
     */
    long duration = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress_audio);
        // Needs the layout set first, because initRadio looks up the radio groups by id.
        initRadio();
    }

    @Override
    protected void permissionGranted(final String path) {
        if(path == null) // invalid file
        {
            finish();
            return;
        }

        final File file = new File(path);
        title = Utils.getFileNameWithoutExt(file.getName());

        TextView tv_size = (TextView) findViewById(R.id.tv_input_value);
        tv_size.setText(Utils.humanReadableByteCount(file.length(), false));

        Intent intent = getIntent();
        // A duration passed in the launching intent takes priority; the player is asked only when
        // the extra is missing.
        long duration = intent.getLongExtra("duration", -1);
        if(duration == -1)
            duration = mPlayer.getDuration();

        Typeface tf = FontButton.getBoldTypeface();

        // Each button gets its display label and a tag carrying the raw value; getBitrate and
        // getSample later read only the tag, never the label.
        int index = 0;
        for(int id : ids_bitrate)
        {
            RadioButton rb = (RadioButton) findViewById(id);
            rb.setText(bitrate[index]);
            rb.setTag(bitrate_value[index]);
            if(tf != null)
                rb.setTypeface(tf);
            index++;
        }

        index = 0;
        for(int id : ids_sample)
        {
            RadioButton rb = (RadioButton) findViewById(id);
            rb.setText(sampling_rate[index]);
            rb.setTag(sampling_rate_value[index]);
            if(tf != null)
                rb.setTypeface(tf);
            index++;
        }

        // The local variable shadows the field, so it has to be copied here before
        // updateExpectedSize, which reads the field.
        this.duration = duration;
        updateExpectedSize();

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.pause();
                System.out.println("TAG:mp3");
                onSaveRequest(new SaveAsDialog.IOnSaveListener() {
                    @Override
                    public String outputName() {
                        return title;
                    }

                    @Override
                    public String outputExt() {
                        return "mp3";
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSave(String input) {
                        // The encode arguments are built at save time, so they reflect the radio
                        // selections made up to the moment the dialog is confirmed.
                        File output = Utils.getOutputFile(input, "mp3", ITask.TASK_COMPRESS_AUDIO);
                        String bitrate = AudioCompressActivity.this.getBitrate();
                        int sample = AudioCompressActivity.this.getSample();
                        String[] cmds = new String[] {"-y", "-i", file.getAbsolutePath(),
                                "-codec:a", "libmp3lame",
                                "-ab", bitrate,
                                "-ar", "" + sample, // must before output
                                "-ac", "" +  AudioCompressActivity.this.getChannel(),
                                output.getAbsolutePath()};
                        System.out.println("Commands:" + Arrays.asList(cmds));
                        Groundy groundy = Groundy.create(SingleTask.class)
                                .arg("input", path)
                                .arg("title", input)
                                .arg("type", "audio")
                                .arg("tasktype", ITask.TASK_COMPRESS_AUDIO)
                                .arg("output", output.getAbsolutePath())
                                .arg("command", cmds)
                                .arg("duration", AudioCompressActivity.this.duration);
                        // Passing false and the stored duration to ProcessTaskActivity, which
                        // starts the Groundy job built above.
                        startActivity(ProcessTaskActivity.getStartIntent(AudioCompressActivity.this, groundy, false, AudioCompressActivity.this.duration));
                    }
                });
            }
        });
    }

    /**
     * Expects one of the two bitrate groups to hold a check, which initRadio guarantees by
     * checking a default. The tag is the string form such as "128k", passed directly to the -ab
     * argument.
     */
    public String getBitrate(){
        int id1 = rg1.getCheckedRadioButtonId();
        int id2 = rg2.getCheckedRadioButtonId();
        int checkedId = id1 == -1 ? id2 : id1;
        RadioButton rb = (RadioButton) findViewById(checkedId);

        return rb.getTag().toString();
    }

    /**
     * The sample tag was stored as an Integer, so it is turned to text and parsed back, e.g. 44100
     * to 44100.
     */
    public int getSample(){
        int id1 = rg3.getCheckedRadioButtonId();
        int id2 = rg4.getCheckedRadioButtonId();
        int checkedId = id1 == -1 ? id2 : id1;
        RadioButton rb = (RadioButton) findViewById(checkedId);

        return Integer.valueOf(rb.getTag().toString());
    }

    public int getChannel(){
        int checkId = rg_channel.getCheckedRadioButtonId();
        // Any check other than the stereo button, including no check at all, yields mono.
        return checkId == R.id.rb_stereo ? 2 : 1;
    }

    private void initRadio() {
        rg_channel = (RadioGroup) findViewById(R.id.rg_channel);

        rg1 = (RadioGroup) findViewById(R.id.rg_1);
        rg2 = (RadioGroup) findViewById(R.id.rg_2);

        // Clearing both groups and checking the default before the listeners are attached means
        // this initial check triggers no listener and no size update.
        rg1.clearCheck();
        rg2.clearCheck();
        rg2.check(R.id.rb_bitrate4); // default
        rg1.setOnCheckedChangeListener(listener1);
        rg2.setOnCheckedChangeListener(listener2);

        rg3 = (RadioGroup) findViewById(R.id.rg_3);
        rg4 = (RadioGroup) findViewById(R.id.rg_4);

        rg3.clearCheck();
        rg4.clearCheck();
        rg4.check(R.id.rb_sample5); // default
        rg3.setOnCheckedChangeListener(listener3);
        rg4.setOnCheckedChangeListener(listener4);
    }


    /**
     * The partner listener is detached while its group is cleared, so the programmatic clear does
     * not bounce back. The -1 guard ignores clear events. The size update runs after rg2 is
     * cleared; otherwise updateExpectedSize could still see the old rg2 check and use the wrong
     * bitrate.
     */
    private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId != -1)
            {
                rg2.setOnCheckedChangeListener(null);
                rg2.clearCheck();
                // change expected file size
                updateExpectedSize();
                rg2.setOnCheckedChangeListener(listener2);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId != -1)
            {
                rg1.setOnCheckedChangeListener(null);
                rg1.clearCheck();
                // change expected file size
                updateExpectedSize();
                rg1.setOnCheckedChangeListener(listener1);
            }
        }
    };

    /**
     * The sample-rate pair does not refresh the size estimate, because the estimate depends only
     * on bitrate and duration.
     */
    private RadioGroup.OnCheckedChangeListener listener3 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId != -1)
            {
                rg4.setOnCheckedChangeListener(null);
                rg4.clearCheck();
                rg4.setOnCheckedChangeListener(listener4);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener listener4 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId != -1)
            {
                rg3.setOnCheckedChangeListener(null);
                rg3.clearCheck();
                rg3.setOnCheckedChangeListener(listener3);
            }
        }
    };

    /**
     * Finds the checked bitrate button's position in ids_bitrate and uses that index into
     * bitrate_value_int. If no button matches, bitrate stays 0 and the output label keeps its
     * previous text.
     */
    private void updateExpectedSize()
    {
        int id1 = rg1.getCheckedRadioButtonId();
        int id2 = rg2.getCheckedRadioButtonId();
        int checkId = id1 == -1 ? id2 : id1;

        int bitrate = 0;
        int index = 0;
        for(int id : ids_bitrate)
        {
            if(id == checkId)
            {
                bitrate = bitrate_value_int[index];
                break;
            }
            index++;
        }
        if(bitrate > 0 && duration > 0) {
            // Multiplies before dividing so integer division loses little. For example, duration
            // 60000 with bitrate 128 gives 60000*1024/1000 = 61440, then *128 = 7864320, then /8 =
            // 983040 bytes.
            long size = duration * 1024 / 1000 * bitrate / 8;
            TextView tv_size = (TextView) findViewById(R.id.tv_output_value);
            tv_size.setText(Utils.humanReadableByteCount(size, false));
        }
    }

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }
}
