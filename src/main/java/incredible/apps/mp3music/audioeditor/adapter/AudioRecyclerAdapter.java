package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.util.AudioRequestHandler;
import incredible.apps.mp3music.audioeditor.util.BackgroundExecutor;
import incredible.apps.mp3music.audioeditor.util.MediaLoaderUtils;
import incredible.apps.mp3music.audioeditor.util.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows audio files grouped under album headers, with a single placeholder row while loading or
 * when nothing is found. The constructor starts load, which reads the audios on a background
 * thread and then, on the UI thread, fills both items (the list on screen) and allitems (the full
 * list). The Filter narrows items to audio entries whose names contain the typed text, working
 * from allitems. The click listener receives the tapped audio with its position.
 */
public class AudioRecyclerAdapter extends
    RecyclerView.Adapter<AudioRecyclerAdapter.BaseHolder> implements
    Filterable {

  /**
   * The three view types: audio rows, the placeholder row, and album header rows.
   */
  public static final int TYPE_VIEW_AUDIO = 2;
  public static final int TYPE_VIEW_EMPTY = 1;
  public static final int TYPE_VIEW_HEADER = 3;

  /**
   * Starts true so the first layout shows the progress placeholder before load has delivered
   * anything.
   */
  private boolean mIsLoading = true;
  /**
   * The entries on screen: either all loaded entries or the current filter result.
   */
  private final List<MediaLoaderUtils.Media> items = new ArrayList<>();
  /**
   * Every loaded entry, guarded by its own lock because filtering reads it off the UI thread.
   */
  private final List<MediaLoaderUtils.Media> allitems = new ArrayList<>();
  private LayoutInflater mInflater;
  private Activity activity;
  private OnItemClickListener mListener;

  public AudioRecyclerAdapter(Activity activity) {
    this.activity = activity;
    mInflater = activity.getLayoutInflater();
    load();
  }

  public interface OnItemClickListener {

    void onItemClick(View view, int position, MediaLoaderUtils.MediaItem data);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    mListener = listener;
  }

  private void load() {
    mIsLoading = true;
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "") {
      @Override
      public void execute() {
        // The audios are read on the background thread; both lists are refilled on the UI thread,
        // which reads them, and the filter thread reads allitems under its lock.
        final List<MediaLoaderUtils.Media> loaded = MediaLoaderUtils.getInstance()
            .getAlbumAudios(activity);
        UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
            items.clear();
            items.addAll(loaded);
            synchronized (allitems) {
              allitems.clear();
              allitems.addAll(loaded);
            }
            mIsLoading = false;
            notifyDataSetChanged();
          }
        }, 0l);
      }
    });
  }

  @Override
  public int getItemCount() {
    // While loading, or when the list is empty, a single placeholder row is reported, so neither
    // state shows a blank list.
    if(mIsLoading||items.size() == 0 ) return 1;
    return items.size();
  }
  @Override
  public int getItemViewType(int position) {
    // Entries that are neither MediaItem nor AlbumItem also fall back to the placeholder type.
    if (mIsLoading || items.size() == 0 ) return TYPE_VIEW_EMPTY;
    MediaLoaderUtils.Media media = items.get(position);
    if (media instanceof MediaLoaderUtils.MediaItem) {
      return TYPE_VIEW_AUDIO;
    }
    if (media instanceof MediaLoaderUtils.AlbumItem) {
      return TYPE_VIEW_HEADER;
    }
    return TYPE_VIEW_EMPTY;
  }

  @Override
  public void onBindViewHolder(
      final BaseHolder holder,
      final int position) {
    if (holder instanceof AudioHolder) {
      AudioHolder audioHolder = (AudioHolder)holder;
      final MediaLoaderUtils.MediaItem data;
      // The item type is checked again before the cast; when it does not match, the recycled row
      // keeps its old text and listener.
      if (items.get(position) instanceof MediaLoaderUtils.MediaItem) {
        data = (MediaLoaderUtils.MediaItem) items.get(position);
        audioHolder.tvTitle.setText(data.name);
        audioHolder.tvSize.setText(data.size);
        audioHolder.tvDuration.setText(data.duration);
        Picasso.with(activity)
            .load(
                AudioRequestHandler.SCHEME_AUDIO + ":" + data.path)
            .placeholder(R.drawable.mp3).fit()
            .error(R.drawable.mp3).into(audioHolder.imThumb);
        audioHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Passes the position captured at bind time, and calls nothing when no listener is
            // set.
            if(mListener!=null) mListener.onItemClick(v,position, data);
          }
        });
      }
      holder.itemView.setClickable(true);
    }

    else if (holder instanceof DividerHolder) {
      DividerHolder dividerHolder = (DividerHolder)holder;
      final MediaLoaderUtils.AlbumItem data;
      if (items.get(position) instanceof MediaLoaderUtils.AlbumItem) {
        data = (MediaLoaderUtils.AlbumItem) items.get(position);
        dividerHolder.tvFolder.setText(data.name);
        // The count is shown in brackets, so a count of 12 reads "(12)".
        dividerHolder.tvMediaCount.setText("(" + data.count + ")");
      }
      holder.itemView.setClickable(false);
    }
    else {
      // The placeholder row shows the progress indicator while loading and the empty message once
      // loading has ended with no entries.
      holder.itemView.findViewById(R.id.empty_text)
      .setVisibility(mIsLoading ? View.INVISIBLE : View.VISIBLE);
      holder.itemView.findViewById(R.id.loading_progress).setVisibility(mIsLoading?View.VISIBLE:View.INVISIBLE);
    }
  }

  @Override
  public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType==TYPE_VIEW_HEADER) {
      return new DividerHolder(mInflater.inflate(R.layout.adapter_item_album, parent, false));
    }
    else if(viewType==TYPE_VIEW_AUDIO){
      return new AudioHolder(mInflater.inflate(R.layout.adapter_item_audio, parent, false));
    }
    return new BaseHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected void publishResults(CharSequence constraint,
          FilterResults results) {
        // Runs on the UI thread and replaces the shown entries with the result; a missing result
        // leaves the list empty.
        items.clear();
        if (results != null && results.values != null)
          items.addAll((List<MediaLoaderUtils.Media>) results.values);
        notifyDataSetChanged();
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // An empty query restores the full list. Any other query is lowercased with the default
        // locale, so "ROCK" and "rock" match the same names.
        List<MediaLoaderUtils.Media> filteredResults = constraint.length() == 0 ?
                allitems : getFilteredResults(constraint.toString().toLowerCase(
                Locale.getDefault()));
        FilterResults results = new FilterResults();
        results.values = filteredResults;
        return results;
      }
    };
  }

  /**
   * Scans allitems under its lock and keeps only MediaItem entries whose lowercased name contains
   * the constraint, so album headers drop out of filtered results. For example, "love" keeps "Love
   * Song" and "Lovely" but no header.
   */
  protected List<MediaLoaderUtils.Media> getFilteredResults(String constraint) {
    List<MediaLoaderUtils.Media> results = new ArrayList<>();
    synchronized (allitems) {
      for (MediaLoaderUtils.Media item : allitems)
        if (item instanceof MediaLoaderUtils.MediaItem && item.name.toLowerCase(Locale.getDefault())
            .contains(constraint))
          results.add(item);
    }
    return results;
  }

  private static class AudioHolder extends BaseHolder {

    private final TextView tvTitle;
    private final TextView tvSize;
    private final TextView tvDuration;
    private final ImageView imThumb;

    public AudioHolder(View itemView) {
      super(itemView);
      tvTitle = (TextView) itemView.findViewById(R.id.title);
      tvSize = (TextView) itemView.findViewById(R.id.size);
      tvDuration = (TextView) itemView.findViewById(R.id.duration);
      imThumb = (ImageView) itemView.findViewById(R.id.file_thumb);
    }
  }
  private static class DividerHolder extends BaseHolder {

    private TextView tvFolder, tvMediaCount;
    public DividerHolder(View itemView) {
      super(itemView);
      tvFolder = (TextView) itemView.findViewById(R.id.title_directory);
      tvMediaCount = (TextView) itemView.findViewById(R.id.count_directory);
    }
  }
  static class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
      super(itemView);
    }
  }
}
