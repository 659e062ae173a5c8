/*
 * Converts an audio file to one of five other formats and starts the conversion as a background
 * job. Once the base class supplies the input path, the screen shows the input extension and
 * offers the formats that differ from it, hiding unused buttons. Two radio groups act as one
 * choice through listeners that clear the partner group. Saving reads the checked button's tag as
 * the output extension, builds the converter arguments, and hands them to SingleTask through
 * Groundy, with progress shown in ProcessTaskActivity.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// change format
public class AudioFormatActivity extends BaseAudioTaskActivity {

    private RadioGroup rg1;
    private RadioGroup rg2;

    private String title = "";

    /**
     * Buttons are filled in this order from the list of offered formats, so rb_format1 always
     * receives the first one.
     */
    private int[] radio_formats = {R.id.rb_format1, R.id.rb_format2, R.id.rb_format3, R.id.rb_format4, R.id.rb_format5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_format);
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
        // The extension as written in the file name is both shown to the user and used to exclude
        // the matching target format.
        final String fmt = Utils.getExtension(file.getName());
        
        TextView tv_ext = (TextView) findViewById(R.id.tv_input_value);
        tv_ext.setText(fmt);

        String[] all_formats = {"MP3", "M4A", "WAV", "OGG", "FLAC"};
        String[] all_formats_ext = {"mp3", "m4a", "wav", "ogg", "flac"};

        List<String> formats = new ArrayList<>();
        List<String> formats_ext = new ArrayList<>();

        // offer every format except the input's own
        if(Arrays.asList(all_formats_ext).contains(fmt))
        {
            // The contains check is case-sensitive, so an upper-case extension such as "MP3" fails
            // it and all five formats are offered. A lower-case "mp3" leaves four: m4a, wav, ogg
            // and flac.
            for(int i = 0; i < 5; i++) {
                if(!all_formats_ext[i].equalsIgnoreCase(fmt)){
                    formats_ext.add(all_formats_ext[i]);
                    formats.add(all_formats[i]);
                }
            }
        }
        else {
            formats.addAll(Arrays.asList(all_formats));
            formats_ext.addAll(Arrays.asList(all_formats_ext));
        }

        Typeface tf = FontButton.getBoldTypeface();
        int index = 0;
        for(int id : radio_formats)
        {
            RadioButton rb = (RadioButton) findViewById(id);
            // The button label and the tag both take the lower-case extension; the tag later
            // becomes the output extension and the format argument.
            if(index < formats_ext.size()) {
                rb.setText(formats_ext.get(index));
                rb.setTag(formats_ext.get(index));
                if (tf != null)
                    rb.setTypeface(tf);
            }
            else
            {
                // Only the fifth button is hidden when the input's format was removed. INVISIBLE
                // keeps its space in the layout so the other buttons do not shift.
                rb.setVisibility(View.INVISIBLE);
            }
            index++;
        }

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id1 = rg1.getCheckedRadioButtonId();
                int id2 = rg2.getCheckedRadioButtonId();
                int checkedId = id1 == -1 ? id2 : id1;

                // No check in either group means there is no target format, so the save is ignored
                // before the player is paused.
                if(checkedId <= 0)
                    return;

                mPlayer.pause();

                final RadioButton rb = (RadioButton) findViewById(checkedId);
                final String fmt_output = rb.getTag().toString();
                final String type_output = "audio";
                onSaveRequest(new SaveAsDialog.IOnSaveListener() {
                    @Override
                    public String outputName() {
                        return title;
                    }

                    @Override
                    public String outputExt() {
                        return fmt_output;
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSave(String input) {
                        File output = Utils.getOutputFile(input, fmt_output, ITask.TASK_CHANGE_FORMAT_AUDIO);
                        // -f sets the output format explicitly and, as an output option, must
                        // precede the output path. ffmpeg writes m4a with its ipod muxer.
                        String[] cmds = new String[] {"-y", "-i", file.getAbsolutePath(),
                                 "-f", fmt_output.equals("m4a") ? "ipod" : fmt_output, output.getAbsolutePath()};
                        // Unlike the compress screen, the duration is read at save time: the
                        // intent extra is used first, otherwise the player's duration.
                        Intent intent = getIntent();
                        long duration = intent.getLongExtra("duration", -1);
                        if(duration == -1)
                            duration = mPlayer.getDuration();
                        System.out.println("Commands:" + Arrays.asList(cmds));
                        Groundy groundy = Groundy.create(SingleTask.class)
                                .arg("input", path)
                                .arg("title", input)
                                .arg("type", type_output)
                                .arg("tasktype", ITask.TASK_CHANGE_FORMAT_AUDIO)
                                .arg("output", output.getAbsolutePath())
                                .arg("command", cmds)
                                .arg("duration", duration);
                        startActivity(ProcessTaskActivity.getStartIntent(AudioFormatActivity.this, groundy, false, duration));
                    }
                });
            }
        });
    }

    private void initRadio() {
        rg1 = (RadioGroup) findViewById(R.id.rg_1);
        rg2 = (RadioGroup) findViewById(R.id.rg_2);

        rg1.clearCheck();
        rg2.clearCheck();
        // The default is the first offered format, e.g. m4a for an mp3 input. It is set before the
        // listeners are attached, so it triggers no clearing of rg2.
        rg1.check(R.id.rb_format1); // default

        rg1.setOnCheckedChangeListener(listener1);
        rg2.setOnCheckedChangeListener(listener2);
    }


    /**
     * The partner group is cleared with its listener detached so the clear cannot bounce back, and
     * the -1 guard ignores clear events themselves.
     */
    private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId != -1)
            {
                rg2.setOnCheckedChangeListener(null);
                rg2.clearCheck();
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
                rg1.setOnCheckedChangeListener(listener1);
            }
        }
    };

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }
}
