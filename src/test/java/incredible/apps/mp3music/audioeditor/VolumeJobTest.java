/*
 * Tests Boost Volume end to end: Home's volume button opens a picker, the chosen file opens the
 * boost screen, and the bar is slid to a gain in dB before saving under a name. ffmpeg's mean
 * volume and the durations then check the output against the source. A second test opens the
 * screen directly and checks that saving at 0 dB starts nothing.
 */
package incredible.apps.mp3music.audioeditor;

import android.content.Intent;

import com.jaygoo.widget.RangeSeekBar;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.BoostVolumeActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class VolumeJobTest extends ToolJobTest {

    @Test
    public void boostsBySixDecibels() {
        HomeActivity home = home();
        home.onVolume(null);
        AudioPickerActivity picker = follow(home);
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        BoostVolumeActivity screen = follow(picker);
        // The bar's range starts at -20; slide turns 6 into a drag position and asserts that the
        // left progress reads 6.
        slide(screen.findViewById(R.id.sb_volume), -20, 0, 6);
        screen.findViewById(R.id.action_save).performClick();
        saveAs("louder");

        File output = PartJobTest.output(screen);
        assertEquals("louder.mp3", output.getName());
        // each mp3 encoding loses about 0.5 dB of a tone
        assertEquals(mean(TONE10, 0, 10) + 6, mean(output, 0, 10), 0.7);
        // The boost keeps the length to within 0.1 s.
        assertEquals(duration(TONE10), duration(output), 0.1);
    }

    @Test
    public void zeroDecibelsSavesNothing() {
        // The screen is launched straight from an intent carrying the file path, without going
        // through Home and the picker.
        BoostVolumeActivity screen = launch(BoostVolumeActivity.class, new Intent(app, BoostVolumeActivity.class)
                .putExtra(HomeActivity._EXTRA_FILE_PATH, TONE10.getPath()));
        RangeSeekBar bar = screen.findViewById(R.id.sb_volume);
        // The bar starts at 0 dB.
        assertEquals(0, bar.getLeftProgress());
        screen.findViewById(R.id.action_save).performClick();
        // At 0 dB, Save opens no name dialog and starts no progress screen.
        assertNull("no save dialog", dialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
