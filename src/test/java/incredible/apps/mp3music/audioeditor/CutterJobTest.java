/*
 * End-to-end test of cutting: it picks tone10 from Home, plays it through, drags the trim bar to
 * 2–6 s, saves as "cut part", waits for the processing screen to open the player, and checks the
 * output's length, name and playback. drag turns progress values into touch positions on the
 * RangeSeekBar. playsAgainAfterTheEnd checks that the play button's tag flips between the pause
 * and play icons, including after the track ends.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaygoo.widget.RangeSeekBar;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.CutAudioActivity;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CutterJobTest extends JobTestBase {

    /** Drags the bar from one value to another, as a finger would. */
    static void drag(RangeSeekBar bar, float from, float to) {
        // Thumbs are taken as 10 dp in radius, so the track starts one radius in from the left
        // padding.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float start = bar.getPaddingLeft() + radius;
        // Usable track width between the two thumb centres' extreme positions.
        float width = bar.getWidth() - bar.getPaddingRight() - radius - start;
        float max = bar.getMaxProgress();
        long t = SystemClock.uptimeMillis();
        // A value maps to start + value / max × width; with max 10000 and a width of 400 px, 2000
        // lands 80 px past start.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start + from / max * width, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, start + to / max * width, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, start + to / max * width, 10, 0));
    }

    /** Plays the track of the screen's player to its end, then its button plays it again. */
    static void playsAgainAfterTheEnd(Activity screen, long trackMs) {
        View play = screen.findViewById(R.id.btn_play);
        play.performClick();
        // The button's tag holds the icon resource now shown, which is how its state is read.
        assertEquals(android.R.drawable.ic_media_pause, play.getTag());
        // One extra second ensures the completion callback has fired before the icon is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(trackMs + 1000));
        assertEquals(android.R.drawable.ic_media_play, play.getTag());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, play.getTag());
    }

    @Test
    public void cutsTwoToSixSecondsOfATenSecondFile() {
        HomeActivity home = home();
        home.onCutter(null);
        AudioPickerActivity picker = follow(home);
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        CutAudioActivity cutter = follow(picker);
        playsAgainAfterTheEnd(cutter, 10000);
        RangeSeekBar bar = cutter.findViewById(R.id.sb_trim);
        drag(bar, 0, 2000);
        // Starting from max grabs the right thumb, which then moves to 6 s.
        drag(bar, bar.getMaxProgress(), 6000);
        // 60 ms of slack allows for rounding to whole pixels.
        assertEquals(2000, bar.getLeftProgress(), 60);
        assertEquals(6000, bar.getRightProgress(), 60);
        cutter.findViewById(R.id.action_save).performClick();
        saveAs("cut part");

        ProcessTaskActivity progress = follow(cutter);
        // Processing runs for real, so up to 30 s is allowed for it to start the player.
        waitFor(() -> shadowOf(progress).peekNextStartedActivity() != null, 30000);
        AudioPlayer player = follow(progress);
        File output = new File(player.getIntent().getStringExtra(HomeActivity._EXTRA_FILE_PATH));
        assertEquals("cut part.mp3", output.getName());
        double seconds = duration(output);
        assertEquals(4.0, seconds, 0.15);
        TextView total = player.findViewById(R.id.txt_total_duration);
        // Runs posted UI work so that the total-duration label has been set.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Whole seconds are truncated, so a 4.05 s output shows "00:04".
        assertEquals(String.format("00:%02d", (int) seconds), total.getText().toString());
        // The player shows the title "Tone Ten", not the output file name.
        assertEquals("Tone Ten", ((TextView) player.findViewById(R.id.txt_current_music)).getText().toString());
        playsAgainAfterTheEnd(player, 4000);
    }
}
