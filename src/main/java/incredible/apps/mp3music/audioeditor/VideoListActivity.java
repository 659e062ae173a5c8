/*
 * Lists the videos of one album and opens the trimming screen for the one picked. initAdapter
 * reads the title and the _action extra and builds a BaseAdapter that fills each row with name,
 * size, duration and a Picasso thumbnail. onBackground then loads the media for the album id
 * passed as _id. A click passes the video's path and duration to TrimVideoActivity.
 */
package incredible.apps.mp3music.audioeditor;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3music.audioeditor.adapter.BaseAdapter;
import incredible.apps.mp3music.audioeditor.ui.TrimVideoActivity;
import incredible.apps.mp3music.audioeditor.util.MediaLoaderUtils;
import incredible.apps.mp3music.audioeditor.util.VideoRequestHandler;

import java.util.List;

public class VideoListActivity extends BaseRecyclerActivity<MediaLoaderUtils.MediaItem, VideoListActivity.ViewHolder> {
  /**
   * Starts at 1 and is replaced by the _action extra in initAdapter, so onBackground sees the
   * extra only if it runs after initAdapter.
   */
  private int _action = 1;
  @Override
  protected void onListClickAt(
          MediaLoaderUtils.MediaItem data) {
    startActivity(new Intent( this, TrimVideoActivity.class)
            .putExtra( "result_file", data.path)
            .putExtra("theme", R.style.Theme_1)
            .putExtra("duration", data.dur));
  }
  @Override
  protected List<MediaLoaderUtils.MediaItem> onBackground() {
    // An intent without _id asks for album id 0.
    long id = getIntent().getLongExtra("_id", 0l);
    // Any action other than 1 selects type 0; for example _action 1 asks for type 1 and _action 2
    // for type 0.
    return MediaLoaderUtils.getInstance().getMedias(getApplicationContext(),
            _action == 1 ? 1 : 0, id);
  }

  @Override
  protected BaseAdapter<MediaLoaderUtils.MediaItem, ViewHolder> initAdapter() {
    _action = getIntent().getIntExtra("_action", _action);
    String title = getIntent().getStringExtra("_title");
    ((TextView) findViewById(R.id.title_list)).setText(title);
    return new BaseAdapter<MediaLoaderUtils.MediaItem, ViewHolder>( this, R.layout.adapter_files) {
      @Override
      protected ViewHolder onViewHolder(View itemView) {
        return new ViewHolder(itemView);
      }

      @Override
      protected void onViewHolder(
              ViewHolder holder, final MediaLoaderUtils.MediaItem data, int position) {
        holder.tvTitle.setText(data.name);
        holder.tvSize.setText(data.size);
        holder.tvDuration.setText(data.duration);
        // The thumbnail URI joins VideoRequestHandler.SCHEME_VIDEO and the file path with a colon.
        // The video_thumb drawable shows while loading and when the image cannot be produced.
        Picasso.with(VideoListActivity.this.getApplicationContext())
                .load(
                        VideoRequestHandler.SCHEME_VIDEO + ":" + data.path)
                .placeholder(R.drawable.video_thumb).fit()
                .error(R.drawable.video_thumb).into(holder.imThumb);
      }
    };
  }
  static class ViewHolder
          extends RecyclerView.ViewHolder {
    private final TextView tvTitle;
    private final TextView tvSize;
    private final TextView tvDuration;
    private final ImageView imThumb;

    public ViewHolder(View itemView) {
      super(itemView);
      tvTitle = (TextView) itemView.findViewById(R.id.title);
      tvSize = (TextView) itemView.findViewById(R.id.size);
      tvDuration = (TextView) itemView.findViewById(R.id.duration);
      imThumb = (ImageView) itemView.findViewById(R.id.file_thumb);
    }
  }
}
