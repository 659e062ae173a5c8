// Stand-in for the phone's MediaStore (Android's media provider, authority "media"): a small
// SQLite-backed provider written from this app's queries (MediaLoaderUtils), not the platform's code.
// It answers content://media/external/{audio,video}/media[/<id>]; DeviceMedia fills it.
package incredible.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
            + " title TEXT, _size INTEGER, duration INTEGER, mime_type TEXT, album_id INTEGER, album TEXT, artist TEXT,"
            + " bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        return true;
    }

    // "audio" or "video" for .../external/{audio,video}/media[/<id>], else null
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || !"media".equals(s.get(2))) return null;
        return "audio".equals(s.get(1)) || "video".equals(s.get(1)) ? s.get(1) : null;
    }

    // Selection, arguments, GROUP BY and sort order go to SQLite as sent, so raw tricks such as
    // "1) GROUP BY 1,(2" behave as on a phone.
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        String table = table(uri);
        if (table == null) return null;
        if (args == null) args = Bundle.EMPTY;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        if (uri.getPathSegments().size() > 3) qb.appendWhere("_id = " + ContentUris.parseId(uri));
        return qb.query(db, projection,
                args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
                args.getString(ContentResolver.QUERY_ARG_SQL_HAVING),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    // Adds (or replaces, by _data) one file's row; returns its item URI.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no MediaStore rows");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no MediaStore rows");
    }
}
