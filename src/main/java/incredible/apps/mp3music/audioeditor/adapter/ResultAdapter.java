/*
 * Shows finished tasks from the task content provider as a list of output files, with the rows
 * backed by a cursor. requery loads the completed rows, newest first, and passes them to
 * changeCursor, which also updates the activity's empty-text view through update. Each row shows
 * the task name, a type tag, size and duration, a thumbnail and the file's parent folder. A null
 * path or a file that no longer exists gets a red missing marker instead. Tapping a row plays the
 * file, or offers to remove the record if the file is missing. The overflow button opens a popup
 * to open, share, inspect, delete or remove, and each deletion is confirmed in a dialog and
 * followed by requery.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3music.audioeditor.AudioPlayer;
import incredible.apps.mp3music.audioeditor.MusicEditorApp;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MediaInfoActivity;
import incredible.apps.mp3music.audioeditor.util.AudioRequestHandler;
import incredible.apps.mp3music.audioeditor.util.ThemeUtils;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.List;

public class ResultAdapter extends CursorRecyclerAdapter<ResultAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Appended straight after "status=?" in the selection, so it must be empty or a SQL fragment
     * that continues the clause, such as one starting with " AND ".
     */
    private String query = "";

    /**
     * update runs once here so the empty text matches the first cursor; the hosting activity must
     * contain a TextView with id empty_text, since update looks it up there.
     */
    public ResultAdapter(Activity context, String query, Cursor cursor) {
        super(context, cursor);
        this.query = query;
        mInflater = LayoutInflater.from(mContext);
        update(cursor);
    }

    /**
     * Replaces the extra filter and reloads the cursor at once.
     */
    public void setQuery(String query) {
        this.query = query;
        requery();
    }

    @Override
    public void requery() {
        // status 3 = completed tasks
        Cursor newCursor = mContext.getContentResolver().query(TaskContract.TaskEntry.CONTENT_URI, TaskItemAdapter.PROJECTION, "status=?" + query, new String[]{String.valueOf(TaskContract.STATUS.TASK_STATUS_COMPLETED)}, "time DESC");
        // The new cursor goes through changeCursor so the empty-text state is refreshed along with
        // the rows.
        changeCursor(newCursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The base class swaps the cursor first, then update reflects the new row count.
        super.changeCursor(cursor);
        update(cursor);
    }

    /**
     * A null cursor or zero rows shows the no-output message; otherwise the text is made
     * INVISIBLE, which keeps its layout space.
     */
    public void update(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            ((TextView) mContext.findViewById(R.id.empty_text)).setVisibility(View.VISIBLE);
            ((TextView) mContext.findViewById(R.id.empty_text)).setText(R.string.no_output);
        } else {
            ((TextView) mContext.findViewById(R.id.empty_text)).setVisibility(View.INVISIBLE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvPath;
        TextView tvSize;
        TextView tvDuration;
        ImageView imIcon;
        ImageView imTag;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
            tvSize = itemView.findViewById(R.id.size);
            tvDuration = itemView.findViewById(R.id.duration);
            imIcon = itemView.findViewById(R.id.file_thumb);
            imTag = itemView.findViewById(R.id.file_tag);
            tvPath = itemView.findViewById(R.id.path);
            // The tag icon is tinted grey on a light theme and white on a dark one.
            imTag.setColorFilter(MusicEditorApp.isLight ? Color.GRAY : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        /**
         * Nothing to reset for result rows; it is kept so onViewRecycled treats both adapters
         * alike.
         */
        void restore() {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = this.mInflater.inflate(R.layout.adapter_task_result, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, List<Object> payloads) {
        // Payload-only updates are ignored for result rows; only a full rebind, which has no
        // payloads, redraws the row.
        if (payloads.isEmpty()) {
            onBindViewHolder(viewHolder, cursor);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {
        // Columns are read by fixed index, so the projection used in requery must keep the same
        // column order.
        final int id = cursor.getInt(ID_INDEX);
        viewHolder.tvTitle.setText(cursor.getString(NAME_INDEX));
        final String path = cursor.getString(PATH_INDEX);
        int taskType = cursor.getInt(TASKTYPE_INDEX);
        Picasso.with(mContext)
                .load(Utils.translateTaskToDrawable(taskType))
                .into(viewHolder.imTag);
        boolean isMissing = false;
        // Size and duration are cleared when the status is anything else, so a recycled row does
        // not keep stale text.
        if (cursor.getInt(STATUS_INDEX) == TaskContract.STATUS.TASK_STATUS_COMPLETED) {
            viewHolder.tvSize.setText(Utils.humanReadableByteCount(cursor.getInt(SIZE_INDEX), false));
            viewHolder.tvDuration.setText(Utils.stringForTime(cursor.getInt(DURATION_INDEX)));
        } else {
            viewHolder.tvDuration.setText("");
            viewHolder.tvSize.setText("");
        }
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                // The thumbnail is loaded through the audio request handler's scheme, with the mp3
                // drawable shown while loading and on error.
                Picasso.with(mContext)
                        .load(AudioRequestHandler.SCHEME_AUDIO + ":" + path)
                        .placeholder(R.drawable.mp3)
                        .fit()
                        .error(R.drawable.mp3)
                        .into(viewHolder.imIcon);
                // Shows the folder rather than the file; for "/a/b/out.mp3" this is "/a/b".
                viewHolder.tvPath.setText(file.getParentFile().getAbsolutePath());
            } else {
                viewHolder.tvPath.setText(AudioPickerActivity.fromHtml("<font color = #FF0000>" + mContext.getResources().getString(R.string.files_missing)));
                isMissing = true;
            }
        } else {
            viewHolder.tvPath.setText(AudioPickerActivity.fromHtml("<font color = #FF0000>" + mContext.getResources().getString(R.string.files_missing)));
            isMissing = true;
        }
        // A final copy so the click listeners below can capture whether the file was missing at
        // bind time.
        final boolean missing = isMissing;

        viewHolder.itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClickAt(path, id, view, missing);
            }
        });
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing file cannot be played, so a tap instead asks to remove its record.
                if (missing) {
                    remove(id, true);
                } else {
                    Uri uri = null;
                    // The built-in player is tried first; if starting it throws, the file is
                    // offered to other apps through a chooser with a content URI and read
                    // permission.
                    try {
                        mContext.startActivity(new Intent(mContext, AudioPlayer.class).putExtra("result_file", path));
                    } catch (Exception e) {

                        uri = Utils.getUriFromFile(mContext, new File(path));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "audio/*");
                        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.open_with)));
                    }

                }
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        viewHolder.restore();
    }

    /**
     * Missing files get the remove-only menu and existing files get the full option menu, so each
     * case below only fires for the menu that contains it.
     */
    public void onMoreClickAt(final String path, final int colid, View view, final boolean missing) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(missing ? R.menu.menu_remove : R.menu.menu_option, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Uri uri = null;
                switch (item.getItemId()) {
                    case R.id.menu_open:
                        try {
                            mContext.startActivity(new Intent(mContext, AudioPlayer.class).putExtra("result_file", path));
                        } catch (Exception e) {

                            uri = Utils.getUriFromFile(mContext, new File(path));
                            // The fallback starts the same player but passes the file as a content
                            // URI in the intent data instead of as a path extra.
                            mContext.startActivity(new Intent(mContext, AudioPlayer.class).setData(uri));
                        }
                        break;

                    case R.id.menu_item_remove:
                        remove(colid, missing);
                        break;
                    case R.id.menu_open_share:
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                            uri = Utils.getUriFromFile(mContext, new File(path));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.share_via)));
                        } catch (Exception e) {
                            // launch failures are ignored
                        }
                        break;

                    // For a missing file only the record is removed; otherwise the file itself is
                    // deleted through a confirmation dialog.
                    case R.id.menu_open_delete: {
                        if (missing) {
                            remove(colid, missing);
                        } else {
                            delete(path, colid, missing);
                        }
                    }
                    break;

                    case R.id.menu_open_with:
                        try {
                            uri = Utils.getUriFromFile(mContext, new File(path));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "audio/*");
                            mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.open_with)));
                        } catch (Exception e) {
                            // launch failures are ignored
                        }
                        break;

                    case R.id.menu_open_info:
                        try {
                            Intent intent = new Intent(mContext, MediaInfoActivity.class);
                            // The info screen gets the file path and a fixed theme resource.
                            intent.putExtra("result_file", path).putExtra("theme", R.style.Theme_0);
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            // launch failures are ignored
                        }
                        break;

                }
                // Every menu item counts as handled, including ids that match no case.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Asks for confirmation, then deletes the file before the record so a failed delete leaves the
     * record in place.
     */
    private void delete(final String path, final int colid, boolean isMissing) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(isMissing ? R.string.dialog_title_remove : R.string.dialog_title_delete)
                .setMessage(isMissing ? R.string.dialog_msg_remove : R.string.dialog_msg_delete)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        File file = new File(path);
                        // If the file is already gone, the record is removed directly.
                        if (file.exists()) {
                            if (file.delete()) {
                                // The media scanner is told about the deleted path so the system
                                // media index drops it.
                                MediaScannerConnection.scanFile(mContext.getApplicationContext(),
                                        new String[]{file.getAbsolutePath()}, null, null);
                            } else {
                                // Returning here keeps the record when the file could not be
                                // deleted.
                                return;
                            }
                        }
                        TaskContract.deleteItem(mContext, colid);
                        requery();

                    }
                }).setNegativeButton(R.string.btn_no, null).create();
        // The dialog window takes the theme's background colour when the window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        }
        dialog.show();
    }

    /**
     * Deletes only the task record after confirmation and never touches the file; the dialog texts
     * differ depending on whether the file is missing.
     */
    private void remove(final int colid, boolean isMissing) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(isMissing ? R.string.dialog_title_remove : R.string.dialog_title_remove_item)
                .setMessage(isMissing ? R.string.dialog_msg_remove : R.string.dialog_msg_remove_error)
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
