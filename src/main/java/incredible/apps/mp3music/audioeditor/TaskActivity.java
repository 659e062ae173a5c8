/*
 * Lists task records from the task content provider in a vertical RecyclerView. While the screen
 * is started, a content observer on the task URI and its descendants runs on the main thread. Each
 * change queries the changed row and hands the cursor and its numeric id to the adapter so only
 * that item is updated. The adapter's cursor is replaced with null when the activity is destroyed.
 */
package incredible.apps.mp3music.audioeditor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.adapter.TaskItemAdapter;
import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.view.DividerItemDecoration;

public class TaskActivity extends BaseActivity {

    private RecyclerView rvVertical;
    private TaskItemAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        // The background follows the global light flag; both values are fully opaque ARGB colors.
        findViewById(R.id.main_content).setBackgroundColor(MusicEditorApp.isLight?0xffefefef:0xff040f1c);
        rvVertical = (RecyclerView) findViewById(R.id.rvVertical);
        rvVertical.addItemDecoration(new DividerItemDecoration(this, null));
        rvVertical.setLayoutManager(new
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter= new TaskItemAdapter(this);
        rvVertical.setAdapter(mAdapter);
        // The shared layout's loading spinner is hidden at once, since this screen starts no
        // background load of its own.
        findViewById(R.id.loading_progress).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Observation is limited to the started state, so changes made while the screen is
            // stopped are not delivered here.
            getContentResolver().registerContentObserver(TaskContract.TaskEntry.CONTENT_URI, true, mObserver);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onStop() {
        try {
            getContentResolver().unregisterContentObserver(mObserver);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Built on the main looper so onChange can query and update the adapter directly on the UI
     * thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // The second path segment is taken as the row id; a null URI, a URI with fewer
                // segments or a non-numeric id throws and is only logged.
                String id = uri.getPathSegments().get(1);
                Cursor cursor = TaskActivity.this.getContentResolver().query(uri, TaskItemAdapter.PROJECTION, null, null, null);

                mAdapter.updateCursor(cursor, Long.parseLong(id));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
