/*
 * Drives the speed tool and checks that each tempo step yields the length the screen promises. The
 * first test goes the full route, from picker to player, at step 2. The second test opens the
 * screen directly with the file path and its length in milliseconds. For each stop other than 0 it
 * saves, reads the started task's arguments, runs that task's own ffmpeg command and compares the
 * real output with the promised duration. At stop 0, save must neither show a new dialog nor start
 * anything.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaygoo.widget.RangeSeekBar;

import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;
import incredible.apps.mp3music.audioeditor.ui.SpeedAudioActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SpeedJobTest extends ToolJobTest {

    @Test
    public void doublesTheTempo() {
        Activity picker = moreTools(MoreToolActivity::onSpeed);
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        SpeedAudioActivity screen = follow(picker);
        // slide takes the bar's lowest value (-4), the current stop (0) and the target (2). Step 2
        // doubles the tempo, so the 10 s tone is promised as "00:05".
        slide(screen.findViewById(R.id.sb_speed), -4, 0, 2);
        screen.findViewById(R.id.action_save).performClick();
        saveAs("faster");
        assertEquals("promised", "00:05", shadowOf(screen).peekNextStartedActivity().getStringExtra("DURATION"));

        File output = PartJobTest.output(screen);
        assertEquals("faster.mp3", output.getName());
        assertEquals(duration(TONE10) / 2, duration(output), 0.1);
    }

    /** The bar stops at -4, -2, 0, 2, 4; each stop but 0 gives a tempo whose output lasts what the screen promises. */
    @Test
    public void eachStepGivesThePromisedLength() {
        // The input length in whole milliseconds, passed as the duration extra; every promised
        // length below is derived from this value.
        long input = Math.round(duration(TONE10) * 1000);
        SpeedAudioActivity screen = launch(SpeedAudioActivity.class, new Intent(app, SpeedAudioActivity.class)
                .putExtra(HomeActivity._EXTRA_FILE_PATH, TONE10.getPath()).putExtra("duration", input));
        RangeSeekBar bar = screen.findViewById(R.id.sb_speed);
        float[] steps = {-4, -2, 2, 4};
        // Paired with steps by index: -4 gives 0.25, 4 gives 4. For a 10 s input, that promises 40
        // s and 2.5 s.
        double[] tempos = {0.25, 0.5, 2, 4};
        // slide needs the stop the bar is on now, so at tracks it from one pass to the next.
        float at = 0;
        for (int i = 0; i < steps.length; i++) {
            slide(bar, -4, at, steps[i]);
            at = steps[i];
            screen.findViewById(R.id.action_save).performClick();
            saveAs("step" + i);
            Bundle args = taskArgs(started(screen));
            double promised = args.getLong("duration") / 1000.0;
            // The promise must be input / tempo within 1 ms; for example, 10 s at tempo 0.5 gives
            // 20 s.
            assertEquals(input / 1000.0 / tempos[i], promised, 0.001);
            // Running the task's command here checks each step without waiting on a progress
            // screen.
            ffmpeg(args.getStringArray("command"));
            // The tolerance grows with length, at 50 ms plus 1 %: a 40 s output may be off by 0.45
            // s.
            assertEquals(promised, duration(new File(args.getString("output"))), 0.05 + promised / 100);
        }
        slide(bar, -4, at, 0);
        screen.findViewById(R.id.action_save).performClick();
        assertFalse("no new save dialog at 0", dialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
