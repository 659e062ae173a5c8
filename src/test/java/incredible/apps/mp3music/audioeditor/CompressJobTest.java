/*
 * Runs the compress tool end to end and then checks its size estimate alone. The first test picks
 * tone10 through More tools, chooses 64 kb/s, 22050 Hz and mono, saves, and then probes the
 * output's codec, bitrate, sample rate, channels and duration, comparing its size with the
 * estimate the screen showed. The second test launches the screen with a 60 s duration and checks
 * that the estimate changes with the bitrate and with nothing else.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.ui.AudioCompressActivity;
import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class CompressJobTest extends ToolJobTest {

    private static String shown(AudioCompressActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void compressesToTheChosenBitrateSampleRateAndChannels() throws Exception {
        Activity picker = moreTools(MoreToolActivity::onCompress);
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        AudioCompressActivity screen = follow(picker);
        screen.findViewById(R.id.rb_bitrate1).performClick();
        screen.findViewById(R.id.rb_sample2).performClick();
        screen.findViewById(R.id.rb_mono).performClick();
        assertEquals("64kb/s CBR", shown(screen, R.id.rb_bitrate1));
        assertEquals("22050Hz", shown(screen, R.id.rb_sample2));
        // Read before saving, because this is the estimate that the finished file is compared
        // with.
        String expected = shown(screen, R.id.tv_output_value);
        screen.findViewById(R.id.action_save).performClick();
        saveAs("small");

        File output = PartJobTest.output(screen);
        assertEquals("small.mp3", output.getName());
        // The output has one audio stream, so entry 0 of the streams array is the one to check.
        JSONObject stream = probe(output).getJSONArray("streams").getJSONObject(0);
        assertEquals("mp3", stream.getString("codec_name"));
        assertEquals(64000, stream.getInt("bit_rate"));
        assertEquals(22050, stream.getInt("sample_rate"));
        assertEquals(1, stream.getInt("channels"));
        // Compression must not change the length beyond a tenth of a second.
        assertEquals(duration(TONE10), duration(output), 0.1);
        // the estimate shown for 10 s at 64 kb/s is near the real size
        assertEquals(output.length(), Double.parseDouble(expected.replace(" KB", "")) * 1024, 0.03 * output.length());
    }

    @Test
    public void expectedSizeFollowsTheBitrate() {
        AudioCompressActivity screen = launch(AudioCompressActivity.class, new Intent(app, AudioCompressActivity.class)
                .putExtra(HomeActivity._EXTRA_FILE_PATH, TONE10.getPath()).putExtra("duration", 60000L));
        // The default is 128 kb/s: 128 × 1024 / 8 = 16384 bytes a second, × 60 = 983040 bytes, or
        // 960.0 KB.
        assertEquals("960.0 KB", shown(screen, R.id.tv_output_value));
        // kb/s × 1024 / 8 bytes a second for 60 s
        int[] buttons = {R.id.rb_bitrate1, R.id.rb_bitrate2, R.id.rb_bitrate5, R.id.rb_bitrate3, R.id.rb_bitrate4};
        // Each size lines up with the button at the same index: 64 kb/s gives 480.0 KB, and 192
        // kb/s gives 1440 KB, shown as 1.4 MB.
        String[] sizes = {"480.0 KB", "1.4 MB", "1.9 MB", "2.3 MB", "960.0 KB"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(sizes[i], shown(screen, R.id.tv_output_value));
        }
        screen.findViewById(R.id.rb_sample1).performClick();
        screen.findViewById(R.id.rb_mono).performClick();
        assertEquals("the sample rate and channels do not count", "960.0 KB", shown(screen, R.id.tv_output_value));
    }
}
