/*
 * Generic list adapter that inflates one layout resource for every row and leaves holder creation
 * and binding to the two abstract onViewHolder methods. Rows come from addAll, and clicks go to
 * the listener set with setOnItemClickListener.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends
    RecyclerView.Adapter<VH> {
    private final List<T> data = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final int resId;
    private OnItemClickListener<T> mListener;

    public BaseAdapter(Activity ctx, int res) {
      resId = res;
      mInflater = ctx.getLayoutInflater();
    }

    public interface OnItemClickListener<T> {

      void onItemClick(View view, int position,
          T data);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
      mListener = listener;
    }

    /**
     * Replaces the rows but does not notify RecyclerView, so the caller must signal the change
     * itself.
     */
    public void addAll(List<T> list) {
      data.clear();
      data.addAll(list);
    }

    protected abstract VH onViewHolder(View itemView);

    protected abstract void onViewHolder(VH holder, T data,
        int position);

    @Override
    public int getItemCount() {
      return data.size();
    }

    @Override
    public void onBindViewHolder(
        final VH holder,
        final int position) {
      onViewHolder(holder, data.get(position), position);
      // The click reads the item at the bind-time position when tapped, and a listener must be set
      // before any row is clicked, since it is called directly.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mListener.onItemClick(v, position, data.get(position));
        }
      });
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
      return onViewHolder(mInflater.inflate(resId, parent, false));
    }
}
