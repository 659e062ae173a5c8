/*
 * Tests the format conversion screen end to end, using real ffmpeg and ffprobe output. The first
 * test walks from Home through the picker for each target format, taps the radio button whose
 * label is that format, and saves. It then checks the file's name, container, first codec and
 * length. The second test launches the screen directly on mp3, m4a and aac inputs and reads back
 * which format buttons are visible, using the offered helper.
 */
package incredible.apps.mp3music.audioeditor;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.ui.AudioFormatActivity;
import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.device.DeviceMedia;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FormatJobTest extends ToolJobTest {
    /**
     * The five format radio buttons in screen order; offered reads them in this order, so its list
     * compares by position.
     */
    private static final int[] BUTTONS = {R.id.rb_format1, R.id.rb_format2, R.id.rb_format3, R.id.rb_format4, R.id.rb_format5};

    /** The labels of the format buttons the screen shows, in their order. */
    private static List<String> offered(AudioFormatActivity screen) {
        List<String> labels = new ArrayList<>();
        for (int id : BUTTONS) {
            RadioButton button = screen.findViewById(id);
            // Hidden buttons are skipped, so an mp3 input yields four labels, not five.
            if (button.getVisibility() == View.VISIBLE) labels.add(button.getText().toString());
        }
        return labels;
    }

    @Test
    public void convertsToEachOfferedFormat() throws Exception {
        // {format, codec ffprobe finds}: tone10.mp3 to each, but mp3 from tone6.m4a
        String[][] jobs = {{"m4a", "aac"}, {"wav", "pcm_s16le"}, {"ogg", "vorbis"}, {"flac", "flac"}, {"mp3", "mp3"}};
        for (String[] job : jobs) {
            // An mp3 input is not offered mp3, as the second test expects, so the mp3 job starts
            // from the m4a tone instead.
            File input = job[0].equals("mp3") ? TONE6 : TONE10;
            HomeActivity home = home();
            home.onChangeFormat(null);
            AudioPickerActivity picker = follow(home);
            tapRow(picker, R.id.rvVertical, input.getName());
            AudioFormatActivity screen = follow(picker);
            // Labels are the bare format names, so exactly the matching button is clicked and the
            // others keep their state.
            for (int id : BUTTONS) {
                if (job[0].contentEquals(((TextView) screen.findViewById(id)).getText())) screen.findViewById(id).performClick();
            }
            screen.findViewById(R.id.action_save).performClick();
            saveAs("as " + job[0]);

            File output = PartJobTest.output(screen);
            // The saved name gets the format as extension, so "as wav" becomes "as wav.wav".
            assertEquals("as " + job[0] + "." + job[0], output.getName());
            JSONObject probe = probe(output);
            // A substring check, since ffprobe may list several names; for m4a it reports
            // "mov,mp4,m4a,3gp,3g2,mj2".
            assertTrue(probe.getJSONObject("format").getString("format_name").contains(job[0]));
            assertEquals(job[1], probe.getJSONArray("streams").getJSONObject(0).getString("codec_name"));
            assertEquals(duration(input), duration(output), 0.1);
        }
    }

    @Test
    public void offersEveryFormatButTheInputsOwn() {
        // Made only when absent, so later runs reuse the 2 s AAC tone in its own folder.
        File aac = new File("target/w5a-media/tone.aac").getAbsoluteFile();
        aac.getParentFile().mkdirs();
        if (!aac.exists()) ffmpeg("-f", "lavfi", "-i", "sine=d=2", aac.getPath());
        DeviceMedia.add(aac);
        // Each case holds an input path, the format label the screen should show, and the offered
        // list; aac matches no button label, so all five stay visible.
        String[][] cases = {{TONE10.getPath(), "mp3", "[m4a, wav, ogg, flac]"}, {TONE6.getPath(), "m4a", "[mp3, wav, ogg, flac]"},
                {aac.getPath(), "aac", "[mp3, m4a, wav, ogg, flac]"}};
        for (String[] c : cases) {
            AudioFormatActivity screen = launch(AudioFormatActivity.class, new Intent(app, AudioFormatActivity.class)
                    .putExtra(HomeActivity._EXTRA_FILE_PATH, c[0]));
            assertEquals(c[1], ((TextView) screen.findViewById(R.id.tv_input_value)).getText().toString());
            assertEquals(c[2], offered(screen).toString());
            assertTrue("the first offered is chosen", ((RadioButton) screen.findViewById(R.id.rb_format1)).isChecked());
        }
    }
}
