/*
 * Exercises the task table through the TaskContract helpers and content-URI queries. A row's
 * status reads 1 after creation, 2 after a progress update and 3 after the final update.
 * updateFailed turns every row still at 1 or 2 into 4. HomeActivity.RUNNING_TASK is checked to
 * follow the rows that have not ended. The second test starts two progress screens on SingleTask
 * jobs that write a 1 s beep. Only the screen started without DUAL reports the task: it shows 100
 * %, the size and the player.
 */
package incredible.apps.mp3music.audioeditor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.adapter.TaskItemAdapter;
import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.Utils;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The task table (TaskContract over TaskProvider) and the delivery of task events to ProcessTaskActivity. */
public class TaskPipelineTest extends JobTestBase {
    private ContentValues row(int id) {
        // A single row is fetched by appending its id to the table's content URI.
        try (Cursor c = app.getContentResolver().query(TaskContract.TaskEntry.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(id)).build(), null, null, null, null)) {
            c.moveToFirst();
            ContentValues values = new ContentValues();
            // All columns are copied into ContentValues, so the tests can read them by name.
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    private int get(int id, String column) {
        return row(id).getAsInteger(column);
    }

    @Test
    public void taskRowsFromQueueToEndAndAfterARestart() {
        // Null title and type and a -1 duration are read back below as "No Title", "video" and 0.
        int older = TaskContract.createNewTask(app, 1, 0, null, null, "/out/a.mp3", -1);
        // Advancing the clock by 1 s gives the next row a later time, and the "time DESC" query
        // relies on that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int newer = TaskContract.createNewTask(app, 2, 0, "audio", "b", TONE6.getPath(), 6000);
        assertEquals("No Title", row(older).getAsString("title"));
        assertEquals("video", row(older).getAsString("type"));
        assertEquals(1, get(older, "status"));
        assertEquals(0, get(older, "duration"));
        try (Cursor c = app.getContentResolver().query(TaskContract.TaskEntry.CONTENT_URI,
                TaskItemAdapter.PROJECTION, "status!=?", new String[] {"3"}, "time DESC")) {
            c.moveToFirst();
            assertEquals(newer, c.getInt(0)); // newest first
        }
        // A progress update moves a row to status 2. The counter then reads 2: one queued row and
        // one running row.
        TaskContract.updateTaskProgress(app, newer, 40, "12 KB");
        assertEquals(2, get(newer, "status"));
        assertEquals(40, get(newer, "progress"));
        assertEquals("12 KB", row(newer).getAsString("message"));
        assertEquals(2, HomeActivity.RUNNING_TASK);

        // The final update sets the status and the duration, and takes the size from the file at
        // the given path, here TONE6.length().
        TaskContract.updateTaskFinal(app, newer, TONE6.getPath(), 3, 9, 5900);
        assertEquals(3, get(newer, "status"));
        assertEquals(5900, get(newer, "duration"));
        assertEquals(TONE6.length(), get(newer, "size"));
        assertEquals(1, HomeActivity.RUNNING_TASK);
        int cut = TaskContract.createNewTask(app, 3, 0, "audio", "c", "/out/c.mp3", 0);
        TaskContract.updateTaskProgress(app, cut, 10, "");
        // cut (status 2) and older (status 1) have not ended and both turn to 4; newer, already at
        // 3, is left unchanged.
        TaskContract.updateFailed(app); // at start (MusicEditorApp.onCreate): these never ended
        assertEquals(4, get(older, "status"));
        assertEquals(4, get(cut, "status"));
        assertEquals(3, get(newer, "status"));
    }

    private ProcessTaskActivity beep(String name, boolean dual) {
        File out = new File(app.getCacheDir(), name + ".mp3");
        // The command makes a 1 s sine. -y lets ffmpeg overwrite a file left from an earlier run.
        Groundy task = Groundy.create(SingleTask.class).arg("title", name).arg("type", "audio").arg("tasktype", 0)
                .arg("command", new String[] {"-y", "-f", "lavfi", "-i", "sine=d=1", out.getPath()})
                .arg("output", out.getPath()).arg("duration", 1000L);
        return launch(ProcessTaskActivity.class, ProcessTaskActivity.getStartIntent(home(), task, dual, 1000));
    }

    @Test
    public void eventsReachTheCallbacksOfTheTaskClassWithTheirParams() {
        // the screen told DUAL attaches the DualTask callbacks: a SingleTask's events pass them by
        ProcessTaskActivity dualScreen = beep("first", true);
        ProcessTaskActivity singleScreen = beep("second", false);
        // Only the screen that was not started with DUAL is expected to open the player when its
        // task ends.
        waitFor(() -> shadowOf(singleScreen).peekNextStartedActivity() != null, 30000);
        File second = new File(app.getCacheDir(), "second.mp3");
        assertEquals(second.getPath(), started(singleScreen).getStringExtra(HomeActivity._EXTRA_FILE_PATH));
        assertEquals("100%", ((TextView) singleScreen.findViewById(R.id.tv_progress)).getText().toString());
        // The size label uses the same formatter as the check, applied to the output's real
        // length.
        assertEquals(Utils.humanReadableByteCount(second.length(), false),
                ((TextView) singleScreen.findViewById(R.id.size)).getText().toString());

        // first.mp3 exists, so its task did run. Still, its DUAL screen stays at 0 %, starts
        // nothing and shows no dialog.
        assertEquals(1.0, duration(new File(app.getCacheDir(), "first.mp3")), 0.1);
        assertEquals("0%", ((TextView) dualScreen.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(0, ((ProgressBar) dualScreen.findViewById(R.id.progressbar)).getProgress());
        assertNull(shadowOf(dualScreen).peekNextStartedActivity());
        assertNull(dialog()); // nor any failure
    }
}
