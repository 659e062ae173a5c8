/*
 * Drives Merge from Home and Mix from More tools, both through the picker with the same two tones.
 * It checks each output's length against ffprobe's durations of the inputs. It checks which tone
 * sounds when by measuring the level in a narrow band around each tone's pitch.
 */
package incredible.apps.mp3music.audioeditor;

import android.widget.EditText;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Merge (Home) and Mix (More tools): the picker in multi-pick mode takes two files and starts one task. */
public class MergeMixJobTest extends JobTestBase {

    /** Mean level (dB) of one tone's band (tone10 is 440 Hz, tone6 660 Hz) over a second from the time. */
    private static double band(File file, double at, int hz) {
        // The band is 30 Hz wide around the given frequency, so each tone is measured apart from
        // the other.
        return PartJobTest.volume("mean", file, at, at + 1, "bandpass=f=" + hz + ":width_type=h:w=30,");
    }

    /**
     * Tapped in this order, tone10 is first and tone6 second until reversed.
     */
    private static void pickBoth(AudioPickerActivity picker) {
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        tapRow(picker, R.id.rvVertical, "tone6.m4a");
    }

    @Test
    public void mergesThePickedFilesInReversedOrder() {
        HomeActivity home = home();
        home.onMerge(null);
        AudioPickerActivity picker = follow(home);
        pickBoth(picker);
        picker.findViewById(R.id.button_revese).performClick();
        picker.findViewById(R.id.button_next).performClick();
        // The name field is prefilled with the first file's base name, which after reversal is
        // tone6.
        assertEquals("tone6", ((EditText) dialog().findViewById(R.id.et_name)).getText().toString());
        saveAs("merged");
        File output = PartJobTest.output(picker);
        assertEquals("merged.mp3", output.getName());
        // The merged length is the sum of the inputs, about 10 + 6 s, within 0.2 s.
        assertEquals(duration(TONE10) + duration(TONE6), duration(output), 0.2);
        // tone6 plays first, then tone10.
        assertTrue(band(output, 1, 660) > band(output, 1, 440) + 10);
        // At 12 s tone6's 6 s are over, so 440 Hz must lead 660 Hz by more than 10 dB.
        assertTrue(band(output, 12, 440) > band(output, 12, 660) + 10);
    }

    @Test
    public void mixesThePickedFilesToTheLongerLength() {
        HomeActivity home = home();
        home.onMoreTool(null);
        MoreToolActivity tools = follow(home);
        tools.onMix(null);
        AudioPickerActivity picker = follow(tools);
        pickBoth(picker);
        picker.findViewById(R.id.button_next).performClick();
        saveAs("mixed");
        File output = PartJobTest.output(picker);
        // The output lasts as long as the longer input, tone10.
        assertEquals(duration(TONE10), duration(output), 0.2);
        // At 2 s both inputs play, so each band must be louder than -35 dB.
        assertTrue(band(output, 2, 440) > -35);
        assertTrue(band(output, 2, 660) > -35);
    }
}
