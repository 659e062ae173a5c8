/*
 * Defines the tasks table's content URI and column names, plus static helpers that write task rows
 * through the ContentResolver. A task is inserted as queued by createNewTask, set to running by
 * each updateTaskProgress, and closed by updateTaskFinal, which records the output path and, on
 * success, its duration and size; updateTaskFinalUri can then store the output's URI and numeric
 * id. Starting and ending a task change the shared counter HomeActivity.RUNNING_TASK and send a
 * local broadcast, so each successful createNewTask should be matched by one updateTaskFinal.
 * Resolver errors are caught, so callers get 0 or a silent no-op instead of an exception.
 */
package incredible.apps.mp3music.audioeditor.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import incredible.apps.mp3music.audioeditor.HomeActivity;

import java.io.File;

public class TaskContract {
    /**
     * Sent when a task starts and also when one ends without success; only the start broadcast
     * carries the "COUNT" extra.
     */
    public static String _ACTION_TASK_ADDED="incredible.apps.mp3music.audioeditor.TASK_COUNT_ADDED";
    /**
     * Sent only when updateTaskFinal records a completed task.
     */
    public static String _ACTION_COMPLETED = "incredible.apps.mp3music.audioeditor.PROCESS_TASK_COMPLETED";

    /**
     * Values stored in the status column; updateFailed relies on QUEUE and RUNNING being the two
     * lowest.
     */
    public static class STATUS {
        public static final int TASK_STATUS_CANCELLED=5;
        public static final int TASK_STATUS_FAILED=4;
        public static final int TASK_STATUS_COMPLETED=3;
        public static final int TASK_STATUS_RUNNING=2;
        public static final int TASK_STATUS_QUEUE=1;
    }
    // Content authority
    static final String AUTHORITY = "incredible.apps.mp3music.audioeditor.db.TaskProvider";
    // Base URI
    static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    // Tasks path
    static final String PATH_TASKS = "tasks";


    /**
     * Inner class that defines the table contents
     */
    public static final class TaskEntry implements BaseColumns {
        //Build URI to access the tasks table
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TASKS).build();
        public final static String COLUMN_TITLE = "title";
        static final String COLUMN_TASKID = "taskId";
        public final static String COLUMN_TASKTYPE = "tasktype";
        public final static String COLUMN_DURATION = "duration";
        static final String COLUMN_TYPE = "type";  //audio/video
        static final String COLUMN_URI = "uri";
        /**
         * Numeric id taken from the second path segment of the output URI.
         */
        static final String COLUMN_URIID = "uri_id";

        public final static String COLUMN_PATH = "path";
        public final static String COLUMN_MESSAGE = "message";
        public final static String COLUMN_SIZE = "size";
        public final static String COLUMN_STATUS = "status";
        public final static String COLUMN_PROGRESS = "progress";
        public final static String COLUMN_TIME = "time";

        static final String TABLE_NAME = "tasks";

    }


    /**
     * Returns the new row id, or 0 if the insert or the id parsing fails; in that case the counter
     * is not raised and nothing is broadcast.
     */
    public static int createNewTask(Context context, int taskId, int tasktype, String type, String title, String path, long duration) {


        ContentValues values = new ContentValues();
        // A null title is stored as "No Title", and a null type below as "video".
        values.put(TaskEntry.COLUMN_TITLE, title == null ? "No Title" : title);
        values.put(TaskEntry.COLUMN_TASKID, taskId);
        values.put(TaskEntry.COLUMN_TASKTYPE, tasktype);
        // Duration is written only when positive; otherwise the column is left unset.
        if (duration > 0)
            values.put(TaskEntry.COLUMN_DURATION, duration);
        values.put(TaskEntry.COLUMN_TYPE, type == null ? "video" : type);
        values.put(TaskEntry.COLUMN_PATH, path);
        values.put(TaskEntry.COLUMN_STATUS, STATUS.TASK_STATUS_QUEUE);
        try {
            Uri uri = context.getContentResolver().insert(TaskContract.TaskEntry.CONTENT_URI, values);
            int id = Integer.parseInt(uri.getPathSegments().get(1));
            // Raises the running-task count only once the insert gave the new row.
            sendStart(context);
            return id;
        } catch (Exception e) {

            return 0;
        }

    }

    /**
     * Only rewrites status and, if positive, duration; it neither changes the counter nor
     * broadcasts.
     */
    public static void updateTaskStatus(Context context, int id, int status, long totalDuration) {

        ContentValues values = new ContentValues();

        values.put(TaskEntry.COLUMN_STATUS, status);
        if (totalDuration > 0)
            values.put(TaskEntry.COLUMN_DURATION, totalDuration);

        try {
            // Get a content resolver and perform the update
            Uri mUri = ContentUris.withAppendedId(TaskEntry.CONTENT_URI, id);
            context.getContentResolver().update(
                    mUri, values, null, null);

        } catch (Exception e) {

        }

    }
    /**
     * Each progress write also sets status to RUNNING, so a queued row becomes running on its
     * first report.
     */
    public static void updateTaskProgress(Context context, int id, int progress, String message) {
        ContentValues values = new ContentValues();
        values.put(TaskEntry.COLUMN_PROGRESS, progress);
        values.put(TaskEntry.COLUMN_MESSAGE, message);
        values.put(TaskEntry.COLUMN_STATUS, STATUS.TASK_STATUS_RUNNING);
        try {
            // Get a content resolver and perform the update
            Uri mUri = ContentUris.withAppendedId(TaskEntry.CONTENT_URI, id);
            context.getContentResolver().update(
                    mUri, values, null, null);

        } catch (Exception e) {

        }
    }

    /**
     * Always writes path and ffmpegtaskId; duration and file size are added only for COMPLETED,
     * and afterwards exactly one of sendSuccess or sendFailed runs, each lowering the counter by
     * one.
     */
    public static void updateTaskFinal(Context context, int id,String path,int status,int ffmpegtaskId,long totalDuration) {
        ContentValues values = new ContentValues();
        values.put(TaskEntry.COLUMN_PATH, path);
        values.put(TaskEntry.COLUMN_TASKID, ffmpegtaskId);
        if(status==TaskContract.STATUS.TASK_STATUS_COMPLETED) {
            values.put(TaskEntry.COLUMN_DURATION, totalDuration);
            // File.length() gives 0 when the file does not exist.
            values.put(TaskEntry.COLUMN_SIZE, new File(path).length());
        }
        values.put(TaskEntry.COLUMN_STATUS, status);
        try {
            // Get a content resolver and perform the update
            Uri mUri = ContentUris.withAppendedId(TaskEntry.CONTENT_URI, id);
            int updated = context.getContentResolver().update(
                    mUri, values, null, null);
            System.out.println("updateTaskFinal UPDATED:"+updated);
            // Only a COMPLETED status reaches this return; any other status, or an exception from
            // update, falls through to sendFailed.
            if(status==TaskContract.STATUS.TASK_STATUS_COMPLETED)
            {
               sendSuccess(context);
               return;
            }
        } catch (Exception e) {

        }
        // A failed or cancelled task thus still lowers the counter and sends the task-added action
        // so listeners can refresh.
        sendFailed(context);
    }

    private static void sendFailed(Context context) {
        // Lowers the shared counter; this broadcast carries no COUNT extra.
        HomeActivity.RUNNING_TASK--;
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(_ACTION_TASK_ADDED));
    }

    private static void sendSuccess(Context context) {
        HomeActivity.RUNNING_TASK--;
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(_ACTION_COMPLETED));
    }

    private static void sendStart(Context context) {
        // Incremented before the broadcast so COUNT carries the new value.
        HomeActivity.RUNNING_TASK++;
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(_ACTION_TASK_ADDED).putExtra("COUNT",HomeActivity.RUNNING_TASK));
    }

    public static void updateTaskFinalUri(Context context, int id, Uri uri) {
        if(uri==null) return;
        // The parse is outside the try, so a non-numeric second segment throws to the caller; a
        // URI with path /x/15 gives 15.
        long uriid = Long.parseLong(uri.getPathSegments().get(1));
        // Ids of zero or below skip the write.
        if(uriid<=0) return;

        ContentValues values = new ContentValues();
        values.put(TaskEntry.COLUMN_URI, uri.toString());
        values.put(TaskEntry.COLUMN_URIID, uriid);
        try {
            // Get a content resolver and perform the update
            Uri mUri = ContentUris.withAppendedId(TaskEntry.CONTENT_URI, id);
            context.getContentResolver().update(
                    mUri, values, null, null);

        } catch (Exception e) {

        }
    }
    /**
     * Deletes the row by id and ignores errors; the counter is not touched.
     */
    public static void deleteItem(Context context, int id) {
        try {
            Uri mUri = ContentUris.withAppendedId(TaskEntry.CONTENT_URI, id);
            context.getContentResolver().delete(
                    mUri, null, null);
        } catch (Exception e) {
            
        }

    }

    /**
     * In one update over the whole table, marks every row with status at most RUNNING (queued or
     * running) as FAILED, without changing the counter or broadcasting.
     */
    public static void updateFailed(Context context) {
     ContentValues values = new ContentValues();
        values.put(TaskEntry.COLUMN_STATUS, STATUS.TASK_STATUS_FAILED);

        try {
            // Get a content resolver and perform the update
            Uri mUri = TaskEntry.CONTENT_URI;
            int updated = context.getContentResolver().update(
                    mUri, values, TaskEntry.COLUMN_STATUS+"<=?", new String[]{String.valueOf(STATUS.TASK_STATUS_RUNNING)});
            System.out.println("updateFailed UPDATED:"+updated);
        } catch (Exception e) {
          e.printStackTrace();
        }

    }


}
