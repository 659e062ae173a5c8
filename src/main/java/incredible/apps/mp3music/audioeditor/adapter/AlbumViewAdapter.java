/*
 * Binds album rows for VideoAlbumActivity: each row shows the album name, a horizontal list of its
 * videos through VideoViewAdapter, and a More button. The activity pushes loaded albums in through
 * setList. More opens VideoListActivity for that album with request code 1, which
 * VideoAlbumActivity answers by reloading.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.VideoListActivity;
import incredible.apps.mp3music.audioeditor.util.MediaLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.VerticalRecyclerViewHolder> {
  private final List<MediaLoaderUtils.AlbumItem> mAlbums;
  private Activity mActivity;
  public AlbumViewAdapter( Activity context) {
    mActivity = context;
    mAlbums = new ArrayList<>();
  }

  @Override
  public VerticalRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vertical, parent, false);
    return new VerticalRecyclerViewHolder(v);
  }

  /**
   * Replaces the adapter's own list with the given albums and redraws every row; clearing the
   * caller's list afterwards leaves these rows in place.
   */
  public void setList(List<MediaLoaderUtils.AlbumItem> list) {
    mAlbums.clear();
    mAlbums.addAll(list);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(final VerticalRecyclerViewHolder holder, int position) {
    final MediaLoaderUtils.AlbumItem current = mAlbums.get(position);
    holder.tvTitle.setText(current.name);
    // Each bind builds a new inner adapter and layout manager, so a recycled row does not keep the
    // previous album's videos.
    VideoViewAdapter adapter = new VideoViewAdapter( mActivity, current.items);
    holder.rvHorizontal.setHasFixedSize(true);
    holder.rvHorizontal.setLayoutManager(
            new LinearLayoutManager( mActivity, RecyclerView.HORIZONTAL, false));
    holder.rvHorizontal.setAdapter(adapter);
    // Nested scrolling is turned off so the horizontal strip stays out of the outer vertical
    // scroll.
    ViewCompat.setNestedScrollingEnabled(holder.rvHorizontal, false);
    // More shows only above three videos: 4 videos show it, while 3 leave it INVISIBLE, which
    // still holds its space in the layout.
    holder.btnMore.setVisibility(current.items.size() > 3 ? Button.VISIBLE
            : Button.INVISIBLE);
    holder.btnMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent( mActivity, VideoListActivity.class);
        intent.putExtra("_id", current.id);
        intent.putExtra("_title", current.name);
        intent.putExtra("theme", R.style.Theme_1);
        intent.putExtra("_action", 1);
        mActivity.startActivityForResult(intent, 1);
      }
    });
  }

  @Override
  public int getItemCount() {

    return mAlbums.size();
  }

  static class VerticalRecyclerViewHolder extends RecyclerView.ViewHolder {

    TextView tvTitle;
    RecyclerView rvHorizontal;
    Button btnMore;

    public VerticalRecyclerViewHolder(View itemView) {
      super(itemView);
      tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
      rvHorizontal = (RecyclerView) itemView.findViewById(R.id.rvHorizontal);
      btnMore = (Button) itemView.findViewById(R.id.btnMore);
    }
  }
}
