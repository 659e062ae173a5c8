package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaygoo.widget.RangeSeekBar;
import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;

import java.util.function.BiConsumer;

import static org.junit.Assert.assertEquals;

/** What the tests of format, compress, volume, speed and reverse share. */
public abstract class ToolJobTest extends JobTestBase {

    /** Home, More tools, then the tool's tile; returns the picker it opens. */
    protected Activity moreTools(BiConsumer<MoreToolActivity, View> tile) {
        HomeActivity home = home();
        home.onMoreTool(null);
        MoreToolActivity more = follow(home);
        tile.accept(more, null);
        return follow(more);
    }

    /** The arguments of the task a tool handed to the progress screen. */
    protected static Bundle taskArgs(Intent progress) {
        return ((Groundy) progress.getParcelableExtra("TASK")).getArgs();
    }

    /** Drags a bar whose range starts at min (CutterJobTest.drag counts from 0) and checks where it stopped. */
    protected static void slide(RangeSeekBar bar, float min, float from, float to) {
        float max = bar.getMaxProgress();
        CutterJobTest.drag(bar, (from - min) / (max - min) * max, (to - min) / (max - min) * max);
        assertEquals(Math.round(to), bar.getLeftProgress());
    }

    /** ffmpeg volumedetect's mean_volume (dB) between two times of the file. */
    static double mean(java.io.File file, double from, double to) {
        return PartJobTest.volume("mean", file, from, to, "");
    }
}
