/*
 * Drives the Convert flow through the app's screens: the albums screen lists the device's videos
 * by folder, tapping a tile opens the trim screen, and saving goes through a name dialog to the
 * progress screen and then the player. The helpers must run in order: albums, then trim, then
 * drag, then saveAndPlay, because each one follows the screen the one before it opened. Outputs
 * are checked with ffprobe's format, stream and duration readings. Two tests call
 * DeviceMedia.install with their own folder, so their albums list only those files.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.ui.TrimVideoActivity;
import incredible.device.DeviceMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoToAudioJobTest extends JobTestBase {

    /** Home's Convert, then the albums screen once its list has loaded and been laid out. */
    private VideoAlbumActivity albums() {
        HomeActivity home = home();
        home.onConvert(null);
        VideoAlbumActivity albums = follow(home);
        // The list is read only after the loading spinner is gone, with a limit of 10 s.
        waitFor(() -> albums.findViewById(R.id.loading_progress).getVisibility() == View.GONE, 10000);
        RecyclerView list = albums.findViewById(R.id.rvVertical);
        // A RecyclerView creates its row views only when it is measured and laid out, so without
        // this getChildCount is 0 and shown and trim find nothing; the 4000 px height gives every
        // row room.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return albums;
    }

    /** What the albums screen shows: each row's title, its tiles' titles and durations, "+" when More shows. */
    private static String shown(VideoAlbumActivity albums) {
        RecyclerView list = albums.findViewById(R.id.rvVertical);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append(((TextView) row.findViewById(R.id.tvTitle)).getText());
            ViewGroup tiles = row.findViewById(R.id.rvHorizontal);
            for (int j = 0; j < tiles.getChildCount(); j++) {
                s.append(" ").append(((TextView) tiles.getChildAt(j).findViewById(R.id.txtTitle)).getText())
                        .append(" ").append(((TextView) tiles.getChildAt(j).findViewById(R.id.txtDuration)).getText());
            }
            // Each row ends with "; ", and the final trim drops the last space, e.g. "Camera
            // silent.mp4 00:03; Movies clip.mp4 00:04;"; an empty list gives "".
            s.append(row.findViewById(R.id.btnMore).getVisibility() == View.VISIBLE ? " +; " : "; ");
        }
        return s.toString().trim();
    }

    /** Taps the video's tile and opens the trim screen once it has probed the video. */
    private TrimVideoActivity trim(VideoAlbumActivity albums, String video) {
        RecyclerView list = albums.findViewById(R.id.rvVertical);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup tiles = list.getChildAt(i).findViewById(R.id.rvHorizontal);
            for (int j = 0; j < tiles.getChildCount(); j++) {
                View tile = tiles.getChildAt(j);
                // Every tile whose title matches is clicked.
                if (video.contentEquals(((TextView) tile.findViewById(R.id.txtTitle)).getText())) tile.performClick();
            }
        }
        TrimVideoActivity trim = follow(albums);
        // Done once the trim screen shows a dialog (a video without sound gets one) or its Save
        // button has a listener, so the silent-video test can still get the screen back and read
        // the dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                || trim.findViewById(R.id.action_save).hasOnClickListeners(), 10000);
        return trim;
    }

    /** Saves under the name, checks the length the progress screen shows and follows the task to the player; returns the file it plays. */
    private File saveAndPlay(TrimVideoActivity trim, String name, String length) {
        trim.findViewById(R.id.action_save).performClick();
        saveAs(name);
        ProcessTaskActivity progress = follow(trim);
        assertEquals(length, ((TextView) progress.findViewById(R.id.duration)).getText().toString());
        // The conversion runs in the background; the player is started only when it ends, so this
        // allows up to 30 s.
        waitFor(() -> shadowOf(progress).peekNextStartedActivity() != null, 30000);
        AudioPlayer player = follow(progress);
        // The player's file-path extra names the file that was written.
        return new File(player.getIntent().getStringExtra(HomeActivity._EXTRA_FILE_PATH));
    }

    /** Format and streams as ffprobe names them, e.g. "mp3: audio/mp3". */
    private static String streams(File file) {
        JSONObject probe = probe(file);
        JSONArray streams = probe.optJSONArray("streams");
        // The mp4 family's format_name is a comma list, as the m4a check shows.
        StringBuilder s = new StringBuilder(probe.optJSONObject("format").optString("format_name")).append(":");
        for (int i = 0; i < streams.length(); i++) {
            s.append(" ").append(streams.optJSONObject(i).optString("codec_type"))
                    .append("/").append(streams.optJSONObject(i).optString("codec_name"));
        }
        return s.toString();
    }

    /** Drags a handle of the trimmer's timeline from one time to another (ms), as a finger would. */
    private static void drag(TrimVideoActivity trim, int fromMs, int toMs) {
        // The timeline's second child takes the touches. Its handles are inset by a 10 dp radius
        // on each side, so times map onto the width between the insets.
        View timeline = ((ViewGroup) trim.findViewById(R.id.timeLine)).getChildAt(1);
        float radius = 10 * timeline.getResources().getDisplayMetrics().density;
        float width = timeline.getWidth() - 2 * radius;
        float max = trim.getIntent().getLongExtra("duration", 0);
        // x = radius + width * ms / duration; e.g. radius 10, width 400 and a 4000 ms video put
        // 1000 ms at x = 110.
        float from = radius + width * fromMs / max, to = radius + width * toMs / max, y = timeline.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press lands on the handle at the start time; the move and the lift carry it to the
        // end time.
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void wholeSoundOfAVideoToMp3AndM4a() {
        TrimVideoActivity trim = trim(albums(), "clip.mp4");
        File mp3 = saveAndPlay(trim, "clip sound", "00:04");
        assertEquals("clip sound.mp3", mp3.getName());
        assertEquals("mp3: audio/mp3", streams(mp3));
        assertEquals(4.0, duration(mp3), 0.1);

        ((RadioButton) trim.findViewById(R.id.rb_m4a)).performClick();
        File m4a = saveAndPlay(trim, "clip sound", "00:04");
        assertEquals("clip sound.m4a", m4a.getName());
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2: audio/aac", streams(m4a));
        assertEquals(4.0, duration(m4a), 0.1);
    }

    @Test
    public void trimmedSpanOfAVideoToMp3() {
        TrimVideoActivity trim = trim(albums(), "clip.mp4");
        int max = (int) trim.getIntent().getLongExtra("duration", 0);
        // The start handle goes from 0 to 1 s and the end handle from the end to 3 s, leaving a 2
        // s span, shown as "00:02".
        drag(trim, 0, 1000);
        drag(trim, max, 3000);
        File mp3 = saveAndPlay(trim, "middle", "00:02");
        assertEquals("mp3: audio/mp3", streams(mp3));
        assertEquals(2.0, duration(mp3), 0.1);
    }

    @Test
    public void handlesThatMeetGiveAnErrorAndNoTask() {
        TrimVideoActivity trim = trim(albums(), "clip.mp4");
        // Dragging the start handle to the very end makes the two handles meet, so Save must show
        // the failure dialog and start no activity.
        drag(trim, 0, (int) trim.getIntent().getLongExtra("duration", 0));
        trim.findViewById(R.id.action_save).performClick();
        assertEquals(app.getString(R.string.alert_title_failure), shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(trim).getNextStartedActivity());
    }

    @Test
    public void videoWithoutSoundIsRefusedAndItsScreenCloses() {
        TrimVideoActivity trim = trim(albums(), "silent.mp4");
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.no_audio_error_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the button's handler finish the screen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trim.isFinishing());
    }

    @Test
    public void noVideosShowsTheEmptyMessage() {
        // The folder is empty, so the MediaStore gets no rows.
        File empty = new File(MEDIA.getParentFile(), "test-media-empty");
        empty.mkdirs();
        DeviceMedia.install(empty);
        VideoAlbumActivity albums = albums();
        TextView message = albums.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.no_files), message.getText().toString());
        assertEquals("", shown(albums));
    }

    @Test
    public void videosAreGroupedByFolderSortedByName() {
        // Each folder becomes one row, and Camera comes before Movies.
        assertEquals("Camera silent.mp4 00:03; Movies clip.mp4 00:04;", shown(albums()));
    }

    @Test
    public void moreShowsForAlbumsOfOverThreeVideosAndListsThemAll() throws Exception {
        File folder = new File(MEDIA.getParentFile(), "test-media-more");
        // Every name is a copy of the same 4 s clip: Many has four, Few three, Gone one.
        for (String name : new String[] {"Many/a.mp4", "Many/b.mp4", "Many/c.mp4", "Many/d.mp4",
                "Few/e.mp4", "Few/f.mp4", "Few/g.mp4", "Gone/h.mp4"}) {
            File copy = new File(folder, name);
            copy.getParentFile().mkdirs();
            Files.copy(CLIP.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DeviceMedia.install(folder);
        // The expected text has no Gone row, so the albums screen leaves out files that are not on
        // disk.
        new File(folder, "Gone/h.mp4").delete(); // still in the MediaStore, no longer on the device
        VideoAlbumActivity albums = albums();
        // Only Many, with four videos, shows "+"; Few, with three, does not.
        assertEquals("Few e.mp4 00:04 f.mp4 00:04 g.mp4 00:04; Many a.mp4 00:04 b.mp4 00:04 c.mp4 00:04 d.mp4 00:04 +;",
                shown(albums));

        ((RecyclerView) albums.findViewById(R.id.rvVertical)).getChildAt(1).findViewById(R.id.btnMore).performClick();
        VideoListActivity list = follow(albums);
        assertEquals("Many", ((TextView) list.findViewById(R.id.title_list)).getText().toString());
        tapRow(list, R.id.rvVertical, "d.mp4");
        TrimVideoActivity trim = follow(list);
        // The trim screen gets the chosen video's path in its "result_file" extra.
        assertEquals(new File(folder, "Many/d.mp4").getPath(), trim.getIntent().getStringExtra("result_file"));
    }
}
