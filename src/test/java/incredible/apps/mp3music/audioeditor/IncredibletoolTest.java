/*
 * Runs Incredibletool.processTask directly on ffmpeg arguments and checks what its progress
 * callback and return code report. A slowed-down copy of the 10 s tone must return 0, last about
 * twice as long, and report rising percents ending at 100. A missing input must return 1, write
 * nothing and report no progress.
 */
package incredible.apps.mp3music.audioeditor;

import incredible.inclib.processvideo.Incredibletool;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IncredibletoolTest extends JobTestBase {

    @Test
    public void runReportsProgressThenSuccess() {
        File out = new File(app.getCacheDir(), "slow.mp3");
        List<Integer> percents = new ArrayList<>();
        // atempo=0.5 halves the speed, so the roughly 10.03 s tone becomes about 20.06 s;
        // -readrate 8 stretches the run to about 1.25 s so progress can arrive mid-way.
        int result = Incredibletool.processTask(new String[] {"-y", "-readrate", "8", "-i", TONE10.getPath(),
                "-filter:a", "atempo=0.5", out.getPath()}, 20000, (percent, ms, duration) -> percents.add(percent));
        assertEquals(0, result);
        assertEquals(20.06, duration(out), 0.1);
        // read at 8x speed, ffmpeg reports the time every 0.5 s
        assertTrue("progress before the end: " + percents, percents.stream().anyMatch(p -> p > 0 && p < 100));
        // Each reported percent must be at least the one before it.
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.toString(), percents.get(i) >= percents.get(i - 1));
        }
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    public void runReportsFailureForAMissingInput() {
        File out = new File(app.getCacheDir(), "none.mp3");
        List<Integer> percents = new ArrayList<>();
        // ffmpeg cannot open the input, so the run fails before any progress is reported.
        int result = Incredibletool.processTask(new String[] {"-y", "-i", new File(MEDIA, "missing.mp3").getPath(),
                out.getPath()}, 10000, (percent, ms, duration) -> percents.add(percent));
        assertEquals(1, result);
        assertFalse(out.exists());
        assertTrue(percents.toString(), percents.isEmpty());
    }
}
