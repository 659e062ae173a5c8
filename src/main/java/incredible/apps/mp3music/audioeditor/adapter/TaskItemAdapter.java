/*
 * Shows the tasks that are not completed, such as queued, running, cancelled and failed ones, from
 * the task content provider, newest first. The constructor and requery run the same query, and
 * changeCursor also toggles the activity's empty-text view. A full bind sets up a row according to
 * its status: an indeterminate bar while queued, a live bar and message while running, and a
 * result or red error text with a remove button otherwise. Integer payloads act as lightweight
 * progress updates that only change the status text, percentage and bar. Removing a task asks for
 * confirmation, deletes its record and requeries.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.MusicEditorApp;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.util.ThemeUtils;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.List;

public class TaskItemAdapter extends CursorRecyclerAdapter<TaskItemAdapter.ViewHolder> {

    private final LayoutInflater mInflater;

    /**
     * The selection excludes the completed status, so finished tasks leave this list and appear in
     * the result list instead.
     */
    @Override
    protected void requery() {
        // every task that is not completed (status 3)
        Cursor newCursor = this.mContext.getContentResolver()
                .query(TaskContract.TaskEntry.CONTENT_URI, PROJECTION, "status!=?", new String[]{String.valueOf(TaskContract.STATUS.TASK_STATUS_COMPLETED)}, "time DESC");
        changeCursor(newCursor);
    }

    /**
     * tvStatus is bound to the view with id size, so this row layout uses that slot for status
     * text instead of a file size.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imIcon;
        final ImageView imTag;
        final ImageButton imRemove;
        final ProgressBar progressBar;
        final TextView tvTitle;
        final TextView tvDuration;
        final TextView tvPath;
        final TextView tvStatus;
        final TextView tvPercent;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
            tvStatus = itemView.findViewById(R.id.size);
            tvDuration = itemView.findViewById(R.id.duration);
            imIcon = itemView.findViewById(R.id.file_thumb);
            progressBar = itemView.findViewById(R.id.progressbar);
            tvPath = itemView.findViewById(R.id.path);
            imTag = itemView.findViewById(R.id.file_tag);
            imTag.setColorFilter(MusicEditorApp.isLight ? Color.GRAY : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            imRemove = itemView.findViewById(R.id.btn_remove);
            tvPercent = itemView.findViewById(R.id.tv_progress);
            imRemove.setColorFilter(MusicEditorApp.isLight ? Color.GRAY : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        /**
         * Hides the progress bar when a holder is recycled; a new bind shows it again for queued
         * or running rows.
         */
        void restore() {
            this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The query runs inline in the super call because nothing can run before the superclass
     * constructor, so the instance method requery cannot be used here.
     */
    public TaskItemAdapter(Activity context) {
        super(context, context.getContentResolver()
                .query(TaskContract.TaskEntry.CONTENT_URI, PROJECTION, "status!=?", new String[]{String.valueOf(TaskContract.STATUS.TASK_STATUS_COMPLETED)}, "time DESC"));
        mInflater = LayoutInflater.from(context);
        // Runs after the inflater is set so the empty text matches the first cursor; the activity
        // must contain a TextView with id empty_text.
        update(mCursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        update(cursor);
    }

    /**
     * Same as the result list but with the no-task message.
     */
    public void update(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            ((TextView) mContext.findViewById(R.id.empty_text)).setVisibility(View.VISIBLE);
            ((TextView) mContext.findViewById(R.id.empty_text)).setText(R.string.no_task);
        } else {
            ((TextView) mContext.findViewById(R.id.empty_text)).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = mInflater.inflate(R.layout.adapter_task_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, List<Object> payloads) {
        // Only the first payload is checked and only if it is an Integer; other payloads change
        // nothing, and no full rebind happens.
        if (!payloads.isEmpty()) {
            if (payloads.get(0) instanceof Integer) {
                int progress = (int) payloads.get(0);
                String stat;
                try {
                    stat = cursor.getString(MESSAGE_INDEX);
                } catch (Exception e) {
                    // If the message cannot be read, the text is built from the percentage; for
                    // example, 42 gives "42" followed by the in-progress string.
                    stat = progress + mContext.getString(R.string.notification_in_progress);
                }
                viewHolder.tvStatus.setText(stat);
                // A payload of 42 shows "42%" and moves the bar to 42, while the title, path and
                // buttons stay as they were.
                viewHolder.tvPercent.setText(progress + "%");
                viewHolder.progressBar.setProgress(progress);
            }
        } else {
            onBindViewHolder(viewHolder, cursor);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Cursor cursor) {
        final int id = cursor.getInt(ID_INDEX);
        viewHolder.tvTitle.setText(cursor.getString(NAME_INDEX));
        String path = cursor.getString(PATH_INDEX);
        // Falls back to the raw path when the folder cannot be found; for example "out.mp3" has no
        // parent, so getParentFile gives null and the catch shows "out.mp3".
        try {
            File f = new File(path);
            viewHolder.tvPath.setText(f.getParentFile().getAbsolutePath());
        } catch (Exception e) {
            viewHolder.tvPath.setText(path);
        }
        int stat = cursor.getInt(STATUS_INDEX);
        int taskType = cursor.getInt(TASKTYPE_INDEX);
        viewHolder.imTag.setImageResource(Utils.translateTaskToDrawable(taskType));
        // status: 1 queued, 2 running, 3 completed, 5 cancelled, others failed
        if (stat == TaskContract.STATUS.TASK_STATUS_QUEUE) {
            viewHolder.imRemove.setVisibility(View.GONE);
            viewHolder.tvStatus.setText(R.string.notification_in_queue);
            viewHolder.tvPercent.setText("");
            viewHolder.tvDuration.setText("");
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setIndeterminate(true);
        } else if (stat == TaskContract.STATUS.TASK_STATUS_RUNNING) {
            viewHolder.imRemove.setVisibility(View.GONE);
            int progress = cursor.getInt(PROGRESS_INDEX);
            viewHolder.tvStatus.setText(cursor.getString(MESSAGE_INDEX));
            viewHolder.tvPercent.setText(progress + "%");
            viewHolder.tvDuration.setText(Utils.stringForTime(cursor.getInt(DURATION_INDEX)));
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setIndeterminate(false);
            viewHolder.progressBar.setProgress(progress);
        } else {
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.imRemove.setVisibility(View.VISIBLE);
            if (stat == TaskContract.STATUS.TASK_STATUS_COMPLETED) {
                viewHolder.tvPercent.setText(R.string.notification_success);
                viewHolder.tvStatus.setText(Utils.humanReadableByteCount(cursor.getInt(SIZE_INDEX), false));
                viewHolder.tvDuration.setText(Utils.stringForTime(cursor.getInt(DURATION_INDEX)));
            } else {
                viewHolder.tvPercent.setText(AudioPickerActivity.fromHtml("<font color = #FF0000>" + mContext.getResources().getString(
                        (stat == TaskContract.STATUS.TASK_STATUS_CANCELLED ? R.string.notification_cancelled : R.string.notification_failed))));
                viewHolder.tvDuration.setText("");
                viewHolder.tvStatus.setText("");
            }
            // The listener is only attached in this branch, because the button is hidden in the
            // queued and running states.
            viewHolder.imRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove(id);
                }
            });
        }
    }

    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        viewHolder.restore();
    }

    /**
     * Deletes only the task record after confirmation, then requeries so the row disappears and
     * the empty text updates.
     */
    private void remove(final int colid) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.dialog_title_remove_item)
                .setMessage(R.string.dialog_msg_remove_error)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TaskContract.deleteItem(mContext, colid);
                        requery();
                    }
                }).setNegativeButton(R.string.btn_no, null).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        }
        dialog.show();
    }
}
