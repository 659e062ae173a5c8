/*
 * Drives the task list and the home counter from the home screen. The first test turns one input
 * into a named pipe that a feeder thread fills only after a latch is released. This holds that cut
 * running while a second cut waits in the queue. The list rows, the counter and the notification
 * are checked in that state, and again after the pipe is fed and both cuts end. The second test
 * deletes an input after the cutter has opened it, so that task fails and its row can be removed.
 * The third test binds list rows directly, to check how a reused row is redrawn.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.device.DeviceMedia;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tasks list, the home counter and a failing task, driven from the home screen. */
public class TasksJobTest extends JobTestBase {
    /**
     * A folder of this test's own, so its copies and pipe do not touch the shared media.
     */
    private static final File OWN = new File("target/test-media-tasks").getAbsoluteFile();

    /** A copy of tone10.mp3 in a folder of this test, known to the MediaStore. */
    private static File copy(String name) throws Exception {
        OWN.mkdirs();
        File file = new File(OWN, name);
        // Files.copy without REPLACE_EXISTING fails when the target exists, so any copy from an
        // earlier run is deleted first.
        file.delete();
        Files.copy(TONE10.toPath(), file.toPath());
        DeviceMedia.add(file);
        return file;
    }

    /** Home, Cutter, the file, the start moved to 2 s: the cutter screen ready to save. */
    private ProcessTaskActivity cut(HomeActivity home, String file, String name, Runnable beforeSave) {
        home.onCutter(null);
        Activity picker = follow(home);
        tapRow(picker, R.id.rvVertical, file);
        Activity cutter = follow(picker);
        // The start moves to 2 s, so the 10 s tone gives an 8 s cut.
        CutterJobTest.drag(cutter.findViewById(R.id.sb_trim), 0, 2000);
        // beforeSave runs after the picker and cutter have used the file but before the save, so
        // the test can replace or delete the file at that moment.
        beforeSave.run();
        cutter.findViewById(R.id.action_save).performClick();
        saveAs(name);
        return follow(cutter);
    }

    private TaskActivity tasks(HomeActivity home) {
        home.findViewById(R.id.action_task).performClick();
        return follow(home);
    }

    /** The row at the position of the tasks list, once laid out. */
    private static View row(TaskActivity tasks, int position) {
        RecyclerView list = tasks.findViewById(R.id.rvVertical);
        // The list is measured and laid out at 480x4000, so its rows are bound; without a layout
        // there are no view holders. A position with no bound row returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int progress(View row) {
        return ((ProgressBar) row.findViewById(R.id.progressbar)).getProgress();
    }

    /** The status of every row of the task table. */
    private String statuses() {
        StringBuilder all = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(TaskContract.TaskEntry.CONTENT_URI,
                new String[] {"status"}, null, null, null)) {
            while (c.moveToNext()) all.append(c.getInt(0));
        }
        return all.toString();
    }

    private Notification notification(String title) {
        // The first notification with that title; get() throws if there is none.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    private final CountDownLatch fed = new CountDownLatch(1);

    /** Whatever the test's outcome, the slow input is fed, so that its task ends. */
    @After
    public void feedAll() {
        // Counting down a latch that is already at zero does nothing, so a test that has already
        // fed is unaffected.
        fed.countDown();
    }

    @Test
    public void tasksListShowsQueuedAndRunningTasksAndTheCounterFollowsThem() throws Exception {
        // slow.mp3 becomes a pipe fed only when the test says, as slow storage would: its task runs until then
        File slow = copy("slow.mp3");
        // The bytes are read before the file is replaced by a pipe.
        byte[] bytes = Files.readAllBytes(slow.toPath());
        Thread feeder = new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so the feeder first waits
            // for the task to open its input.
            try (OutputStream out = new FileOutputStream(slow)) {
                fed.await();
                // Sends 2048-byte chunks 30 ms apart; the last chunk is whatever remains, and min
                // keeps the write inside the array.
                for (int sent = 0; sent < bytes.length; sent += 2048) {
                    out.write(bytes, sent, Math.min(2048, bytes.length - sent));
                    Thread.sleep(30);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, a stuck feeder cannot keep the JVM running.
        feeder.setDaemon(true);
        HomeActivity home = home();
        ProcessTaskActivity first = cut(home, "slow.mp3", "slow cut", () -> {
            // The file is swapped for a FIFO at the same path only now, after the cutter has read
            // the real file.
            slow.delete();
            run("mkfifo", slow.getPath());
            feeder.start();
        });
        ProcessTaskActivity second = cut(home, "tone10.mp3", "queued cut", () -> { });
        TextView counter = home.findViewById(R.id.tv_task_counter);
        // Both cuts count as not ended, and the counter shows 2.
        waitFor(() -> "2".contentEquals(counter.getText()) && counter.getVisibility() == View.VISIBLE, 5000);

        TaskActivity tasks = tasks(home);
        // The slow cut runs (2) while the second cut waits (1).
        waitFor(() -> statuses().equals("21"), 10000);
        // Row 0 is the queued cut and row 1 the running one.
        View queued = row(tasks, 0);
        assertEquals("queued cut", text(queued, R.id.title));
        assertEquals(app.getString(R.string.notification_in_queue), text(queued, R.id.size));
        View running = row(tasks, 1);
        assertEquals("slow cut", text(running, R.id.title));
        // A running row hides its remove button.
        assertEquals(View.GONE, running.findViewById(R.id.btn_remove).getVisibility());
        assertEquals(0, progress(running));
        assertEquals(100, notification("Processing slow cut").extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Releases the feeder, so the slow cut's input starts to arrive.
        fed.countDown();
        // the open list follows the running row's progress
        waitFor(() -> row(tasks, 1) != null && progress(row(tasks, 1)) > 0
                && text(row(tasks, 1), R.id.tv_progress).equals(progress(row(tasks, 1)) + "%"), 30000);
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null, 30000);
        waitFor(() -> counter.getVisibility() == View.INVISIBLE, 5000);
        assertEquals("0", counter.getText().toString());
        AudioPlayer player = follow(first);
        // The 10 s tone cut from 2 s lasts 8 s.
        assertEquals(8.0, duration(new File(player.getIntent().getStringExtra(HomeActivity._EXTRA_FILE_PATH))), 0.15);
        Notification done = notification("Processing slow cut");
        assertEquals(app.getString(R.string.notification_success), done.extras.getString(Notification.EXTRA_TEXT));
        // Once the task has ended, its notification no longer has a progress maximum.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Both rows are at 3, and the list leaves out finished rows, so it shows its empty text.
        assertEquals("33", statuses()); // completed tasks leave the list
        assertEquals(View.VISIBLE, tasks(home).findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void taskWhoseInputIsGoneFailsAndItsRowCanBeRemoved() throws Exception {
        File gone = copy("gone.mp3");
        HomeActivity home = home();
        // The input is deleted just before the save, so the task fails.
        ProcessTaskActivity progress = cut(home, "gone.mp3", "lost", gone::delete);
        waitFor(() -> dialog() != null && dialog().isShowing(), 30000);
        AlertDialog failure = dialog();
        assertEquals(app.getString(R.string.write_error),
                ((TextView) failure.findViewById(android.R.id.message)).getText().toString());
        // Confirming the failure closes the progress screen without starting the player.
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isFinishing());
        assertNull(shadowOf(progress).peekNextStartedActivity());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_task_counter).getVisibility());

        TaskActivity tasks = tasks(home);
        View failed = row(tasks, 0);
        assertEquals("lost", text(failed, R.id.title));
        assertEquals(app.getString(R.string.notification_failed), text(failed, R.id.tv_progress));
        // One row is left, at failed (4).
        assertEquals("4", statuses());
        failed.findViewById(R.id.btn_remove).performClick();
        // Confirming the remove dialog deletes the row from the table, so statuses() becomes "".
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(tasks, 0));
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.empty_text).getVisibility());
        assertEquals("", statuses());
    }

    @Test
    public void aRowShowingAFailedTaskShowsTheStatusOfTheTaskBoundToItNext() {
        // Three rows are created 10 ms apart, oldest first. The list shows them as running (0),
        // queued (1) and failed (2).
        int failed = TaskContract.createNewTask(app, 0, 0, "audio", "failed", TONE10.getPath(), 10000);
        TaskContract.updateTaskStatus(app, failed, TaskContract.STATUS.TASK_STATUS_FAILED, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        TaskContract.createNewTask(app, 0, 0, "audio", "queued", TONE10.getPath(), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        int running = TaskContract.createNewTask(app, 0, 0, "audio", "running", TONE10.getPath(), 10000);
        TaskContract.updateTaskProgress(app, running, 40, "Step 1");
        TaskActivity tasks = tasks(home());
        View row = row(tasks, 2);
        RecyclerView list = tasks.findViewById(R.id.rvVertical);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(app.getString(R.string.notification_failed), text(row, R.id.tv_progress));
        // The holder that showed the failed row is bound to the queued row, whose progress text
        // must come out empty, with no failed label left over.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("queued", text(row, R.id.title));
        assertEquals("", text(row, R.id.tv_progress));
        adapter.onBindViewHolder(holder, 2);
        // After a pass through the failed row, binding the running row must show its own 40 %.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("running", text(row, R.id.title));
        assertEquals("40%", text(row, R.id.tv_progress));
    }
}
