/*
 * Base for background tasks that mirror their progress into a status-bar notification, the task
 * database and the task's progress listeners. A subclass calls pushToForeground to create the
 * notification, then setMessage and setProgress while its commands run, and onCompleted at the
 * end. Every notification call uses the start id as its id, so each update replaces the same
 * entry. When no notification was created, the database and listener updates still happen and only
 * the notification steps are skipped. Subclasses supply the step-specific progress text and the
 * intent opened from the finished notification.
 */
package incredible.apps.mp3music.audioeditor.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.telly.groundy.GroundyTask;

import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.TaskActivity;
import incredible.apps.mp3music.audioeditor.db.TaskContract;

import java.io.File;

public abstract class NotificationTask extends GroundyTask implements ITask {

    /**
     * Both stay null until createNotification runs in the foreground, and every notification
     * update checks both first.
     */
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;

    /**
     * Cleared in onCompleted; volatile so the write is seen by other threads.
     */
    volatile boolean running = false;

    NotificationTask() {

    }

    protected abstract void onCompleted(boolean isCompleted);

    protected abstract void setProgress(int progress, float time);

    protected abstract Intent getContentIntent(boolean isCompleted);

    /**
     * max is the full bar length the subclass uses (100 for one command, 200 for two), and
     * progress is already scaled to it.
     */
    protected void setProgress(int max, int progress, String message) {
        Bundle resultData = new Bundle();

        resultData.putString(RESULT_MESSAGE, message);

        /*
            Save the progress to db if progress > 0
         */
        if (progress > 0) {
            TaskContract.updateTaskProgress(getContext(), getTaskDbId(), progress, message);
        }

        /*
            Cap nhat thanh trang thai tren notificationManager
         */
        if (mBuilder != null && mNotifyManager != null) {
            // A max of 0 or less leaves the bar and the percentage text unchanged and updates only
            // the message.
            if (max > 0) {
                mBuilder.setContentText(progress + getContext().getApplicationContext().getString(R.string.notification_in_progress));
                mBuilder.setProgress(max, progress, false);
            }

            // Android N and later show the message as subtext; older versions use the content info
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mBuilder.setSubText(message);
            else
                mBuilder.setContentInfo(message);
            mBuilder.setAutoCancel(false);

            mNotifyManager.notify(getStartId(), mBuilder.build());
        }

		/*
            thong bao den onUpdateProgress
		 */
        updateProgress(progress, resultData);
    }

    /**
     * Sets the title and status text without touching the bar. It reports -1 as the progress to
     * listeners, and the database is not updated here.
     */
    void setMessage(String title, String message) {
        Bundle resultData = new Bundle();

        resultData.putString(RESULT_MESSAGE, message);
        if (mBuilder != null && mNotifyManager != null) {
            mBuilder.setContentTitle(getContext().getApplicationContext().getString(R.string.notification_title, title));
            mBuilder.setContentText(message);

            mNotifyManager.notify(getStartId(), mBuilder.build());
        }

        updateProgress(-1, resultData);
    }

    /**
     * Turns the notification into a dismissible final entry. On success with an existing output it
     * also registers the file with the media scanner. The application context and task id are
     * captured first because the scan callback runs later.
     */
    void onCompleted(final File output, boolean success) {
        final Context context = getContext().getApplicationContext();
        final int taskId = getTaskDbId();

        running = false;
        if (mBuilder != null && mNotifyManager != null) {
            mBuilder.setContentText(success ? context.getString(R.string.notification_success) : context.getString(R.string.notification_failed))
                    .setSmallIcon(success ? R.drawable.process_1 : android.R.drawable.stat_notify_error);
            mBuilder.setOngoing(false);
            mBuilder.setAutoCancel(true);
            // Passing 0 and 0 removes the progress bar.
            mBuilder.setProgress(0, 0, false);

        /*
         * Create intent when click on notification (notification is Completed)
         */
            Intent contentIntent = getContentIntent(success);
            // A null intent keeps the intent set when the notification was created.
            if (contentIntent != null) {
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), getStartId(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
            }

            mBuilder.setWhen(System.currentTimeMillis());
            mNotifyManager.notify(getStartId(), mBuilder.build());
        }

        /*
         * scan file when task: success and output exists
         */
        if (success && output != null && output.exists()) {
            MediaScannerConnection.scanFile(context, new String[]{output.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    try {
                        // Stores the scanned content URI for the task; any failure here is
                        // ignored, so the scan cannot change the finished task.
                        TaskContract.updateTaskFinalUri(context, taskId, uri);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    void createNotification(String title, boolean isForeground) {
        // Creates the notification at most once, and only when asked for the foreground. A
        // background call leaves both fields null, so later updates skip the notification.
        if (mBuilder == null || mNotifyManager == null) {
            if (isForeground) {
                mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                Notification.Builder builder;
                // Notification channels exist from Android O on; earlier versions build without
                // one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(getContext());
                } else {
                    String id = getNotificationChannelId("channel_background", "Background Process");
                    builder = new Notification.Builder(getContext(), id);
                }

                if (title == null) title = "";

                builder.setContentTitle(getContext().getApplicationContext().getString(R.string.notification_title, title))
                        .setContentText(getContext().getApplicationContext().getString(R.string.notification_in_queue))
                        .setSmallIcon(R.drawable.stat_audio_process);
                // Indeterminate bar until the first setProgress call with a positive max.
                builder.setProgress(100, 0, true);
                builder.setWhen(System.currentTimeMillis());

                // Ongoing and not auto-cancelled while the task runs; onCompleted reverses both.
                builder.setOngoing(true);
                builder.setAutoCancel(false);

			  /*
				Create intent when click on notification (notification is in progress)
			   */
                Intent contentIntent = new Intent(getContext(), TaskActivity.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), getStartId(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);

                mBuilder = builder;

                mNotifyManager.notify(getStartId(), mBuilder.build());
            }
        }
    }

    private String getNotificationChannelId(String id, String name) {
        // Reuses an existing channel with this id, otherwise creates a silent, minimum-importance
        // one; this is reached only on Android O and later.
        NotificationChannel mNotificationChannel = mNotifyManager.getNotificationChannel(id);
        if (mNotificationChannel == null) {
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setSound(null, null);  // silent the notification
            notificationChannel.setBypassDnd(false);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }

        return id;
    }


    @Override
    public final void onServiceDestroy() {
        // Runs when the hosting service is destroyed. The task is recorded as cancelled, then the
        // notification is finalised as failed with no output to scan.
        TaskContract.updateTaskFinal(getContext(), getTaskDbId(), getOutputPath(),
                TaskContract.STATUS.TASK_STATUS_CANCELLED, getStartId(), getOutputDuration());

        onCompleted(null, false);
    }
}
