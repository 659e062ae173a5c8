/*
 * Provides a generic list screen: a subclass supplies an adapter, a background loader and a click
 * handler, and this base wires them into a vertical RecyclerView with dividers. onCreate builds
 * the list, then runs onBackground on a BackgroundExecutor task and posts the result back through
 * UiThreadExecutor. There the list fills the adapter, the empty message appears for an empty list,
 * and the loading spinner is hidden. onDestroy cancels background tasks queued under the same id
 * the loader uses.
 */
package incredible.apps.mp3music.audioeditor;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.adapter.BaseAdapter;
import incredible.apps.mp3music.audioeditor.util.BackgroundExecutor;
import incredible.apps.mp3music.audioeditor.util.UiThreadExecutor;
import incredible.apps.mp3music.audioeditor.view.DividerItemDecoration;

import java.util.List;

public abstract class BaseRecyclerActivity<T, VH extends RecyclerView.ViewHolder> extends BaseActivity {
    protected BaseAdapter<T, VH> mAdapter;
    private RecyclerView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        mListView = (RecyclerView) findViewById(R.id.rvVertical);
        // initAdapter runs before the adapter is attached and before the click listener is set on
        // it, so a subclass must return a ready, non-null adapter here.
        mAdapter = initAdapter();

        mListView.addItemDecoration(new DividerItemDecoration(this, null));
        mListView.setLayoutManager(new
                LinearLayoutManager(this));
        mListView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener<T>() {
            @Override
            public void onItemClick(View view, int position,
                                    final T item) {
                onListClickAt(item);
            }
        });
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                final List<T> list = onBackground();
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // The load can finish after the user has left; this check keeps results
                        // from being written into a closing activity.
                        if (!isFinishing()) {
                            mAdapter.addAll(list);
                            // An empty result still hides the spinner below; only the empty
                            // message is added on top.
                            if (list.size() == 0)
                                findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
                            findViewById(R.id.loading_progress).setVisibility(View.GONE);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }, 0L);
            }
        });
    }


    /**
     * Called on a background thread, so it must not touch views; it must return a non-null list
     * because its size is read on the UI thread.
     */
    protected abstract List<T> onBackground();

    @Override
    protected void onDestroy() {
        BackgroundExecutor.cancelAll("", true);
        super.onDestroy();
    }

    protected abstract void onListClickAt(T item);

    protected abstract BaseAdapter<T, VH> initAdapter();
}
