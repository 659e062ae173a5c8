/*
 * Drives the reverse tool from More tools on rise.m4a and reads the saved result through
 * PartJobTest.output. The whole file is expected to go out as a single job, with DUAL false. A
 * span marked on the bar is expected to go out as a two-step job, with DUAL true and a promised
 * length. Each output is checked for its length, and for which end is louder: an early window must
 * beat a late one by a margin, because the input itself grows louder over time.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.content.Intent;

import com.jaygoo.widget.RangeSeekBar;

import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;
import incredible.apps.mp3music.audioeditor.ui.ReverseAudioActivity;
import incredible.device.DeviceMedia;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReverseJobTest extends ToolJobTest {
    /** 6 s of tone fading in from silence: reversed, it fades out. */
    private static final File RISE = new File("target/w5a-media/rise.m4a").getAbsoluteFile();

    @Before
    public void makeRise() {
        RISE.getParentFile().mkdirs();
        // The tone is faded in over its whole 6 s, so it starts silent and ends loud. The file is
        // made only once and reused while it exists.
        if (!RISE.exists()) ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=6", "-af", "afade=t=in:d=6", RISE.getPath());
        // Runs before every test, because reverseScreen finds the file's row in the picker by its
        // name.
        DeviceMedia.add(RISE);
    }

    private ReverseAudioActivity reverseScreen() {
        // moreTools is handed the tile's click handler as a method reference; here that handler is
        // the reverse tile's.
        Activity picker = moreTools(MoreToolActivity::onReverse);
        tapRow(picker, R.id.rvVertical, "rise.m4a");
        return follow(picker);
    }

    @Test
    public void reversesTheWholeFileInOnePass() {
        ReverseAudioActivity screen = reverseScreen();
        screen.findViewById(R.id.action_save).performClick();
        saveAs("backwards");
        // peek leaves the intent queued, so PartJobTest.output can still follow it to the progress
        // screen.
        assertFalse(shadowOf(screen).peekNextStartedActivity().getBooleanExtra("DUAL", true));

        File output = PartJobTest.output(screen);
        assertEquals("backwards.m4a", output.getName());
        assertEquals(duration(RISE), duration(output), 0.1);
        // Reversed, the fade-in becomes a fade-out, so the first 1.5 s must be over 6 dB louder
        // than the last 1.5 s.
        assertTrue("fades out", mean(output, 0, 1.5) > mean(output, 4.5, 6) + 6);
    }

    @Test
    public void reversesASelectedPartInTwoSteps() {
        ReverseAudioActivity screen = reverseScreen();
        RangeSeekBar bar = screen.findViewById(R.id.sb_trim);
        // The left thumb goes to 1000 ms and the right thumb to 5000 ms: a 4 s span, which is both
        // the promised "00:04" and the 4.0 s output length.
        CutterJobTest.drag(bar, 0, 1000);
        CutterJobTest.drag(bar, bar.getMaxProgress(), 5000);
        screen.findViewById(R.id.action_save).performClick();
        saveAs("part backwards");
        Intent progress = shadowOf(screen).peekNextStartedActivity();
        assertTrue(progress.getBooleanExtra("DUAL", false));
        assertEquals("00:04", progress.getStringExtra("DURATION"));

        File output = PartJobTest.output(screen);
        assertEquals("part backwards.m4a", output.getName());
        assertEquals(4.0, duration(output), 0.1);
        // The margin here is 3 dB, smaller than for the whole file, since only the 1 s to 5 s part
        // of the fade is kept.
        assertTrue("fades out", mean(output, 0, 1) > mean(output, 3, 4) + 3);
    }
}
