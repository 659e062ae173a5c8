package incredible.apps.mp3music.audioeditor;

import android.app.Activity;

import com.jaygoo.widget.RangeSeekBar;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;
import incredible.apps.mp3music.audioeditor.ui.MutePartActivity;
import incredible.apps.mp3music.audioeditor.ui.RemovePartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remove part and mute part (More tools): a span marked on the bar is cut out of, or silenced in, the output. */
public class PartJobTest extends JobTestBase {

    /** Home → More tools → the tool's tile → picker → the tool's screen on the named file. */
    private <T extends Activity> T open(boolean mute, String name) {
        HomeActivity home = home();
        home.onMoreTool(null);
        MoreToolActivity tools = follow(home);
        if (mute) tools.onMutePart(null);
        else tools.onRemovePart(null);
        AudioPickerActivity picker = follow(tools);
        tapRow(picker, R.id.rvVertical, name);
        return follow(picker);
    }

    /** Marks the span, saves, and follows the task to the player; returns the output. */
    private File save(Activity tool, float from, float to) {
        RangeSeekBar bar = tool.findViewById(R.id.sb_remove_part);
        CutterJobTest.drag(bar, 0, from);
        CutterJobTest.drag(bar, bar.getMaxProgress(), to);
        tool.findViewById(R.id.action_save).performClick();
        saveAs("part");
        return output(tool);
    }

    /** Follows the save to the progress screen, waits for the task and opens the player; returns its file. */
    static File output(Activity tool) {
        ProcessTaskActivity progress = follow(tool);
        waitFor(() -> shadowOf(progress).peekNextStartedActivity() != null, 30000);
        AudioPlayer player = follow(progress);
        return new File(player.getIntent().getStringExtra(HomeActivity._EXTRA_FILE_PATH));
    }

    /** ffmpeg volumedetect's max_volume or mean_volume (dB) of the file between two times, after the filters. */
    static double volume(String which, File file, double from, double to, String filters) {
        String out = run("sh", "-c", "ffmpeg -ss " + from + " -t " + (to - from) + " -i '" + file.getPath()
                + "' -af " + filters + "volumedetect -f null - 2>&1");
        Matcher m = Pattern.compile(which + "_volume: (\\S+) dB").matcher(out);
        assertTrue(out, m.find());
        return Double.parseDouble(m.group(1));
    }

    static double maxVolume(File file, double from, double to) {
        return volume("max", file, from, to, "");
    }

    /** The span off whole seconds goes, and the joined m4a is as long as its sound. */
    @Test
    public void removesTheMarkedSpan() {
        RemovePartActivity remove = open(false, "tone6.m4a");
        File output = save(remove, 600, 2500);
        assertEquals("part.m4a", output.getName());
        assertEquals(duration(TONE6) - 1.9, duration(output), 0.1);
    }

    @Test
    public void mutesTheMarkedSpan() {
        MutePartActivity mute = open(true, "tone10.mp3");
        File output = save(mute, 1500, 3700);
        assertEquals(duration(TONE10), duration(output), 0.15);
        assertTrue(maxVolume(output, 1.6, 3.6) < -80);
        assertTrue(maxVolume(output, 1.0, 1.4) > -30);
        assertTrue(maxVolume(output, 3.8, 5) > -30);
    }

    /** Save does nothing while a thumb sits at an end of the bar: the whole file, or a span touching an end. */
    @Test
    public void thumbAtAnEndMakesSaveDoNothing() {
        for (boolean mute : new boolean[] {false, true}) {
            Activity tool = open(mute, "tone10.mp3");
            RangeSeekBar bar = tool.findViewById(R.id.sb_remove_part);
            tool.findViewById(R.id.action_save).performClick();
            CutterJobTest.drag(bar, 0, 3000);
            assertEquals(3000, bar.getLeftProgress(), 60);
            tool.findViewById(R.id.action_save).performClick();
            CutterJobTest.drag(bar, 3000, 0);
            CutterJobTest.drag(bar, bar.getMaxProgress(), 6000);
            assertEquals(6000, bar.getRightProgress(), 60);
            tool.findViewById(R.id.action_save).performClick();
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(tool).getNextStartedActivity());
        }
    }
}
