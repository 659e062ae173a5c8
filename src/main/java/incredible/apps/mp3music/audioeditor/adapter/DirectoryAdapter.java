/*
 * Lists the non-hidden subdirectories of a path in a RecyclerView, sorted by name. load() marks
 * the adapter as loading, scans the directory on a background executor, then posts the result to
 * the UI thread, where it replaces the items and clears the loading flag. While loading, or when
 * nothing was found, the adapter reports a single placeholder row whose binding switches between a
 * progress indicator and an empty message. Taps on directory rows go to the listener with the row
 * position and its File.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.util.BackgroundExecutor;
import incredible.apps.mp3music.audioeditor.util.UiThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.BaseHolder> {


    /**
     * View type for the single placeholder row shown while loading or when the listing is empty.
     */
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_DIRECTORY = 2;
    private final OnItemClickListener mListener;
    /**
     * Only changed on the UI thread inside load's posted runnable, so binding never sees a
     * half-filled list.
     */
    private final List<File> items = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Starts true, so before the first load finishes the adapter shows the progress placeholder
     * rather than an empty message.
     */
    private boolean mIsLoading = true;
    /**
     * Orders by name with String.compareTo, which is case-sensitive: "Zoo" sorts before "alpha"
     * because uppercase letters have lower code points.
     */
    private static Comparator<File> comparatorAscending = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    };

    /**
     * Keeps only the activity's inflater and the listener; nothing is listed until load is called.
     */
    public DirectoryAdapter(Activity context, final String location, OnItemClickListener listener) {
        mInflater = context.getLayoutInflater();
        mListener = listener;

    }

    /**
     * Can be called again to switch directories; the old rows disappear at once, replaced by the
     * progress placeholder until the new scan is posted back.
     */
    public void load(final String location) {
        mIsLoading = true;
        // The count drops to the one placeholder row at once, so the list is told at once.
        notifyDataSetChanged();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                List<File> filesList = new ArrayList<>();
                File[] files = new File(location).listFiles();
                // listFiles() returns null for unreadable or missing directories
                if (files != null) {
                    for (File file : files) {
                        // Keeps directories only and drops names starting with a dot, so ".cache"
                        // is skipped while "Music" is kept.
                        if (file.isDirectory()) {
                            if (!file.getName().startsWith("."))
                                filesList.add(file);
                        }
                    }
                }

                System.out.println(location);
                Collections.sort(filesList, comparatorAscending);
                // Copied into a final local so the UI-thread runnable can capture it.
                final List<File> found = filesList;

                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // The list is refilled and the flag cleared on the UI thread just before
                        // notifying, so the count and view types switch from placeholder to rows in
                        // one change.
                        items.clear();
                        items.addAll(found);
                        mIsLoading = false;
                        notifyDataSetChanged();
                    }
                }, 0L);

            }
        });
    }

    @Override
    public int getItemCount() {
        // Loading with 5 old items gives 1, loaded with 0 items gives 1, loaded with 3 items gives
        // 3.
        return mIsLoading || items.size() == 0 ? 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must use the same condition as getItemCount, so the lone placeholder row is always given
        // the empty type and never indexes into the list.
        if (!mIsLoading && items.size() != 0) {
            return TYPE_VIEW_DIRECTORY;
        }
        return TYPE_VIEW_EMPTY;
    }

    @Override
    public void onBindViewHolder(BaseHolder viewHolder, final int position) {
        if (viewHolder instanceof DirectoryHolder) {
            DirectoryHolder directoryHolder = (DirectoryHolder) viewHolder;
            // Safe to index here because the directory type is only used when loading is done and
            // the list is non-empty.
            directoryHolder.name.setText(items.get(position).getName());
            directoryHolder.itemView.setClickable(true);
            directoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onItemClick(view, position, items.get(position));
                    }
                }
            });
        } else {
            // The placeholder layout holds both views: the spinner is shown while loading, the
            // empty text once loading has finished with no results.
            viewHolder.itemView.findViewById(R.id.empty_text).setVisibility(mIsLoading ? View.INVISIBLE : View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.loading_progress).setVisibility(mIsLoading ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        if (type == TYPE_VIEW_DIRECTORY) {
            return new DirectoryHolder(mInflater.inflate(R.layout.adapter_file_directory, viewGroup, false));
        }
        return new BaseHolder(mInflater.inflate(R.layout.adapter_item_empty, viewGroup, false));
    }

    /**
     * Called with the tapped view, its adapter position and the directory File.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, File fileObject);
    }

    /**
     * Caches the icon and name views of a directory row.
     */
    static class DirectoryHolder extends BaseHolder {

        TextView name;
        ImageView imageView;


        DirectoryHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.fp_iv_icon);
            name = (TextView) view.findViewById(R.id.fp_tv_name);

        }

    }

    /**
     * Plain holder used as-is for the placeholder row and as the base type for directory rows.
     */
    static class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
        }


    }

}
