/*
 * Shows video media items in a RecyclerView, each row with title, duration text and a thumbnail
 * loaded through Picasso. Tapping a row opens TrimVideoActivity for that video. When the list is
 * empty, the adapter reports a single row of a different view type that shows a message. setList
 * replaces the contents and setEmptyMessage changes the message, and both redraw the whole list.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.ui.TrimVideoActivity;
import incredible.apps.mp3music.audioeditor.util.MediaLoaderUtils;
import incredible.apps.mp3music.audioeditor.util.VideoRequestHandler;

import java.util.List;

public class VideoViewAdapter extends RecyclerView.Adapter<VideoViewAdapter.HorizontalViewHolder> {

	private final LayoutInflater mInflater;
	private final List<MediaLoaderUtils.MediaItem> mArrayList;
	private Activity mActivity;
	/**
	 * String resource id for the empty row's text; it starts as no_output and only setEmptyMessage
	 * changes it.
	 */
	private int message= R.string.no_output;

	/**
	 * Keeps the given list object itself, so setList later clears and refills that same list.
	 */
	VideoViewAdapter(final Activity activity, final List<MediaLoaderUtils.MediaItem> arrayList) {
		this.mActivity = activity;
		mInflater = activity.getLayoutInflater();
		mArrayList = arrayList;
	}

	static class HorizontalViewHolder extends RecyclerView.ViewHolder {
		HorizontalViewHolder(final View itemView) {
			super(itemView);
		}
	}

	static class HorizontalItemViewHolder extends HorizontalViewHolder {
		final TextView txtDuration;
		final ImageView imThumb;
		final TextView txtTitle;

		HorizontalItemViewHolder(final View itemView) {
			super(itemView);
			txtDuration = itemView.findViewById(R.id.txtDuration);
			imThumb = itemView.findViewById(R.id.ivThumb);
			txtTitle = itemView.findViewById(R.id.txtTitle);
		}
	}



	@Override
	public HorizontalViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
		// Type 2 is a real item row; any other type gets the empty layout.
		if (viewType == 2) {
			return new HorizontalItemViewHolder(mInflater.inflate(R.layout.item_horizontal, viewGroup, false));
		} else
			return new HorizontalViewHolder(mInflater.inflate(R.layout.item_empty, viewGroup, false));

	}

	@Override
	public int getItemViewType(int position) {
		// Every position gets the same type: 2 while the list has items, 1 otherwise, so an empty
		// list yields one message row.
		return mArrayList.size() > 0 ? 2 : 1;
	}

	@Override
	public void onBindViewHolder(final HorizontalViewHolder holder, final int position) {
		// Empty rows are plain HorizontalViewHolder instances, so this check picks the branch.
		if (holder instanceof HorizontalItemViewHolder) {
			final HorizontalItemViewHolder itemViewHolder = (HorizontalItemViewHolder) holder;

			final MediaLoaderUtils.MediaItem current = mArrayList.get(position);

			itemViewHolder.txtTitle.setText(current.name);
			itemViewHolder.txtDuration.setText(current.duration);


			// The load URI is VideoRequestHandler.SCHEME_VIDEO, a colon and the path, e.g. path
			// /a.mp4 becomes SCHEME_VIDEO + ":/a.mp4"; fit() scales the image to the ImageView,
			// and the same drawable is used while loading and on error.
			Picasso.with(mActivity.getApplicationContext())
					.load(VideoRequestHandler.SCHEME_VIDEO + ":" + current.path)
					.placeholder(R.drawable.video_thumb).fit()
					.error(R.drawable.video_thumb)
					.into(itemViewHolder.imThumb);

			itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Sends the path as "result_file", a style id as "theme", and the dur field
					// (not the displayed duration text) as "duration".
					mActivity.startActivity(new Intent(mActivity, TrimVideoActivity.class)
							.putExtra("result_file", current.path)
							.putExtra("theme", R.style.Theme_1)
							.putExtra("duration", current.dur));

				}
			});

		} else {
			// The empty layout may lack empty_text; the text is then left unset.
			if(holder.itemView.findViewById(R.id.empty_text)!=null)
				((TextView)holder.itemView.findViewById(R.id.empty_text)).setText(message);
		}
	}

	public void setEmptyMessage(int message) {
		this.message = message;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Returns 1 for an empty list so the message row still appears.
		return  mArrayList.size() > 0 ? mArrayList.size() : 1;
	}

	public void setList( List<MediaLoaderUtils.MediaItem> list) {
		// Clears and refills the adapter's own list instead of replacing the reference.
		mArrayList.clear();
		this.mArrayList.addAll(list);
		notifyDataSetChanged();
	}

}
