/*
 * Stores task rows in one SQLite table and serves them through the ContentResolver. A URI ending
 * in a numeric id addresses a single row; for such a URI, query, update and delete replace the
 * caller's selection with a match on _ID. Insert stamps the time column and notifies the new row's
 * URI. Update and delete first collect the URIs of every row the selection matches, then apply the
 * change, then notify each of those URIs, so observers learn which rows changed. The database is
 * opened lazily through the helper created in onCreate.
 */
package incredible.apps.mp3music.audioeditor.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import incredible.apps.mp3music.audioeditor.db.TaskContract.TaskEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the tasks table behind TaskContract. Every change is announced on the changed
 * row's own URI (.../tasks/<id>), because observers read the row id from the notified URI.
 */
public class TaskProvider extends ContentProvider {
    /**
     * These are the match codes: TASKS for the table URI, TASK_ID for the table URI plus one
     * numeric segment. Any other URI yields NO_MATCH and is handled like the table URI, with the
     * caller's selection kept.
     */
    private static final int TASKS = 100;
    private static final int TASK_ID = 101;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(TaskContract.AUTHORITY, TaskContract.PATH_TASKS, TASKS);
        // The '#' wildcard matches only a number, so .../tasks/42 gives TASK_ID while
        // .../tasks/abc does not match.
        sUriMatcher.addURI(TaskContract.AUTHORITY, TaskContract.PATH_TASKS + "/#", TASK_ID);
    }

    private TaskDbHelper mDbHelper;

    private static class TaskDbHelper extends SQLiteOpenHelper {
        TaskDbHelper(Context context) {
            // The database file is tasks.db at schema version 1. The helper's onCreate runs only
            // when that database does not exist yet.
            super(context, "tasks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID is AUTOINCREMENT, so ids of deleted rows are not handed out again and item URIs
            // stay unique. Duration, size and progress default to 0 when an insert leaves them
            // out.
            db.execSQL("CREATE TABLE " + TaskEntry.TABLE_NAME + " ("
                    + TaskEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TaskEntry.COLUMN_TITLE + " TEXT, "
                    + TaskEntry.COLUMN_TASKID + " INTEGER, "
                    + TaskEntry.COLUMN_TASKTYPE + " INTEGER, "
                    + TaskEntry.COLUMN_DURATION + " INTEGER DEFAULT 0, "
                    + TaskEntry.COLUMN_TYPE + " TEXT, "
                    + TaskEntry.COLUMN_URI + " TEXT, "
                    + TaskEntry.COLUMN_URIID + " INTEGER, "
                    + TaskEntry.COLUMN_PATH + " TEXT, "
                    + TaskEntry.COLUMN_MESSAGE + " TEXT, "
                    + TaskEntry.COLUMN_SIZE + " INTEGER DEFAULT 0, "
                    + TaskEntry.COLUMN_STATUS + " INTEGER, "
                    + TaskEntry.COLUMN_PROGRESS + " INTEGER DEFAULT 0, "
                    + TaskEntry.COLUMN_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new TaskDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sUriMatcher.match(uri) == TASK_ID) {
            // For an item URI the caller's selection and arguments are dropped, and the id comes
            // from the last path segment; for example, .../tasks/42 selects _ID=42.
            selection = TaskEntry._ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mDbHelper.getReadableDatabase().query(TaskEntry.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Item URIs get the single-row cursor type; every other URI gets the directory type.
        return sUriMatcher.match(uri) == TASK_ID
                ? ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TaskContract.AUTHORITY + "." + TaskContract.PATH_TASKS
                : ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TaskContract.AUTHORITY + "." + TaskContract.PATH_TASKS;
    }

    /**
     * Stamps the row with the insert time, so "time DESC" lists the newest first.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied so that adding the time column leaves the caller's object
        // untouched. The passed uri is not consulted: every insert goes into the one table.
        values = new ContentValues(values);
        values.put(TaskEntry.COLUMN_TIME, System.currentTimeMillis());
        // insertOrThrow raises an SQLException on failure instead of returning -1, so a failed
        // insert never produces a .../tasks/-1 URI.
        long id = mDbHelper.getWritableDatabase().insertOrThrow(TaskEntry.TABLE_NAME, null, values);
        Uri itemUri = ContentUris.withAppendedId(TaskEntry.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == TASK_ID) {
            selection = TaskEntry._ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The matching rows are read before the update because the update may change the columns
        // the selection tests. For example, a selection on status combined with a new status would
        // find no rows afterwards.
        List<Uri> changed = itemUris(db, selection, selectionArgs);
        int count = db.update(TaskEntry.TABLE_NAME, values, selection, selectionArgs);
        notifyChanged(changed);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == TASK_ID) {
            selection = TaskEntry._ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The rows are read before deleting because afterwards they are gone and their ids cannot
        // be recovered for notification. When nothing matches, no notification is sent.
        List<Uri> changed = itemUris(db, selection, selectionArgs);
        int count = db.delete(TaskEntry.TABLE_NAME, selection, selectionArgs);
        notifyChanged(changed);
        return count;
    }

    /**
     * The item URIs of the rows the selection matches, read before they change.
     */
    private static List<Uri> itemUris(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<Uri> uris = new ArrayList<>();
        // Only _ID is fetched; each id becomes a .../tasks/<id> URI of the same form that insert
        // returns.
        Cursor cursor = db.query(TaskEntry.TABLE_NAME, new String[]{TaskEntry._ID}, selection,
                selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            uris.add(ContentUris.withAppendedId(TaskEntry.CONTENT_URI, cursor.getLong(0)));
        }
        cursor.close();
        return uris;
    }

    private void notifyChanged(List<Uri> uris) {
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
