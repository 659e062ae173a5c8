/*
 * Lists finished tasks from the task content provider, newest first, with an optional filter on
 * task type. The filter is an SQL fragment built from FilterDialog.selectedItems and added after
 * the status condition. onSelected rebuilds it when the selection changes and passes it to the
 * adapter. A local broadcast of a completed task makes the adapter re-query. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.adapter.ResultAdapter;
import incredible.apps.mp3music.audioeditor.adapter.TaskItemAdapter;
import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.dialog.FilterDialog;
import incredible.apps.mp3music.audioeditor.view.DividerItemDecoration;

import java.util.List;

public class MyFilesActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private ResultAdapter mAdapter;

    /**
     * SQL text added after "status=?". It is empty when no task types are selected, which means no
     * type filter.
     */
    private String query = "";


    /**
     * Any completed-task broadcast reloads the list through the adapter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        findViewById(R.id.action_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterDialog.show(MyFilesActivity.this);
            }
        });


        mRecyclerView = (RecyclerView) findViewById(R.id.listview);

        // The selection is static on FilterDialog, so it stays in place when this screen is opened
        // again.
        query = buildQuery(FilterDialog.selectedItems);
        System.out.println(query);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, null));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // With types [3, 5] the selection is "status=? AND (tasktype = 3 OR tasktype = 5)". The
        // status argument is the completed status, and rows are sorted by time, newest first.
        Cursor cursor = getContentResolver().query(TaskContract.TaskEntry.CONTENT_URI, TaskItemAdapter.PROJECTION, "status=?" + query, new String[]{String.valueOf(TaskContract.STATUS.TASK_STATUS_COMPLETED)}, "time DESC");
        mAdapter = new ResultAdapter(MyFilesActivity.this, query, cursor);

        mRecyclerView.setAdapter(mAdapter);

        IntentFilter mFilter = new IntentFilter(TaskContract._ACTION_COMPLETED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, mFilter);

    }

    /**
     * Builds an OR group over the given types. For example, [4] gives " AND (tasktype = 4)", and
     * an empty list gives "".
     */
    private String buildQuery(List<Integer> types) {
        StringBuilder queryBuffer = new StringBuilder();

        if (!types.isEmpty()) {
            queryBuffer.append(" AND (tasktype = " + types.get(0));
        }
        for (int a = 1; a < types.size(); a++) {
            queryBuffer.append(" OR tasktype = " + types.get(a));
        }
        if (!types.isEmpty()) {
            queryBuffer.append(")");
        }

        return queryBuffer.toString();
    }


    /**
     * Stores the new selection statically and builds the same fragment as buildQuery. The adapter
     * then receives it through setQuery.
     */
    public void onSelected(List<Integer> types) {
        FilterDialog.selectedItems = types;

        StringBuilder queryBuffer = new StringBuilder();

        if (!types.isEmpty()) {
            queryBuffer.append(" AND (tasktype = " + types.get(0));
        }
        for (int a = 1; a < types.size(); a++) {
            queryBuffer.append(" OR tasktype = " + types.get(a));
        }
        if (!types.isEmpty()) {
            queryBuffer.append(")");
        }
        query = queryBuffer.toString();
        mAdapter.setQuery(query);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy so the broadcast no longer reaches
        // this closed screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    private void load() {
        // The null check covers a call that comes before the adapter has been created.
        if (mAdapter != null)
            mAdapter.requery();
    }

}
