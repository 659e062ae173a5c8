/*
 * Schedules Task objects on a shared pool of daemon threads, each after its own delay. Every
 * scheduled or running task stays in a list so that cancelAll can find it by id. The list is
 * guarded by synchronizing on itself. execute adds the task and stores its Future under that lock,
 * and the wrapper removes the task again once execute() returns or throws.
 */
package incredible.apps.mp3music.audioeditor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// Runs tasks off the UI thread; tasks can be cancelled by id.
public class BackgroundExecutor {
    /**
     * The pool has twice as many threads as processors, for example 8 on a 4-core device. Daemon
     * threads do not keep the process alive on their own.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(
            2 * Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BackgroundExecutor");
                    t.setDaemon(true);
                    return t;
                }
            });

    private static final List<Task> TASKS = new ArrayList<>();

    public static void execute(final Task task) {
        synchronized (TASKS) {
            TASKS.add(task);
            // The Future is assigned while the lock is held. A task that starts at once waits for
            // that lock before removing itself, and cancelAll never sees a listed task whose
            // future is still null.
            task.future = EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.execute();
                    } finally {
                        synchronized (TASKS) {
                            TASKS.remove(task);
                        }
                    }
                }
            }, task.delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    public static void cancelAll(String id, boolean mayInterruptIfRunning) {
        synchronized (TASKS) {
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (id.equals(task.id)) {
                    // A task that has not started never runs. A running task is only interrupted,
                    // and only when mayInterruptIfRunning is true. Every task with this id is
                    // cancelled, and the id argument must not be null.
                    task.future.cancel(mayInterruptIfRunning);
                    it.remove();
                }
            }
        }
    }

    public static abstract class Task {
        private final String id;
        private final long delayMillis;
        private Future<?> future;

        // serial is not used: every caller passes "" (no serial ordering).
        public Task(String id, long delayMillis, String serial) {
            this.id = id;
            this.delayMillis = delayMillis;
        }

        public abstract void execute();
    }
}
