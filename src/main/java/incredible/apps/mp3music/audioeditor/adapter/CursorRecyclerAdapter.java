/*
 * Base adapter over a database Cursor of task rows, read at the column positions fixed by
 * PROJECTION. It binds by moving the cursor to the row's position before calling the subclass's
 * cursor-based onBindViewHolder, and it reports each row's _id as its stable id. updateCursor and
 * updateId refresh only a running task's progress through a payload, or fall back to the
 * subclass's requery. changeCursor swaps in a new cursor and closes the old one.
 */
package incredible.apps.mp3music.audioeditor.adapter;

import android.app.Activity;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.db.TaskContract;

import java.util.List;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<VH>
     {

  protected static final int ID_INDEX = 0;
  protected static final int NAME_INDEX = 1;
  protected static final int PATH_INDEX = 2;
  protected static final int PROGRESS_INDEX = 3;
  protected static final int STATUS_INDEX = 4;
  protected static final int SIZE_INDEX = 5;
  protected static final int DURATION_INDEX = 6;
  protected static final int TASKTYPE_INDEX = 7;
  protected static final int MESSAGE_INDEX = 8;
  /**
   * The column order must match the index constants above; for example, "status" at position 4 is
   * read through STATUS_INDEX.
   */
  public final static String[] PROJECTION = {"_id",
      "title",
      "path", "progress",
      "status", "size",
      "duration",
      "tasktype", "message"};

  protected final Activity mContext;
  protected Cursor mCursor;
  private boolean mDataValid;
  private int mRowIDColumn;

  public CursorRecyclerAdapter(Activity context, Cursor cursor) {
    mContext = context;
    mCursor = cursor;
    // Data counts as valid only when a context and a cursor are given.
    mDataValid = context != null && cursor != null;
    mRowIDColumn = mDataValid ? ID_INDEX : -1;
    setHasStableIds(true);
  }

  @Override
  public void onBindViewHolder(final VH holder, int position) {
    if (!mDataValid) {
      throw new IllegalStateException(
          "This should only be called when the cursor is valid");
    }

    // A position past the cursor's end is reported as an error instead of binding whatever row the
    // cursor was on.
    if (!mCursor.moveToPosition(position)) {
      throw new IllegalStateException(
          "Couldn't move cursor to position " + position);
    }
    onBindViewHolder(holder, mCursor);
  }

  @Override
  public void onBindViewHolder(VH holder, int position,
      List<Object> payloads) {

    if (!mDataValid) {
      return;
    }

    // When the move fails and there are no payloads, binding is skipped; otherwise the subclass
    // still receives the payloads.
    if (!mCursor.moveToPosition(position)) {
      if (payloads.size() == 0) return;
    }
    onBindViewHolder(holder, mCursor, payloads);
  }

  public abstract void onBindViewHolder(VH holder, Cursor cursor,
      List<Object> payloads);

  public abstract void onBindViewHolder(VH holder, Cursor cursor);

  protected abstract void requery();

  /**
   * Reads the changed task from the given cursor's first row and falls back to updateId when that
   * cursor is null or empty. The shown rows are walked, and a row matching id is refreshed with
   * the given cursor's progress only while that cursor reports the task running. An empty shown
   * cursor triggers requery, and exceptions are printed and swallowed.
   */
  public void updateCursor(Cursor cursor, long id) {
    try {
      if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
        updateId(id);
        return;
      }
      if (!mDataValid) return;
      int position = -1;
      if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
        do {
          position++;
          // For example, shown ids 7, 9 and 12, with id 9 running at progress 40, give
          // notifyItemChanged(1, 40).
          if (mCursor.getLong(ID_INDEX) == id
              && cursor.getInt(STATUS_INDEX) == TaskContract.STATUS.TASK_STATUS_RUNNING) {
            notifyItemChanged(position, cursor.getInt(PROGRESS_INDEX));
            return;
          }
        } while (mCursor.moveToNext());
      } else {
        requery();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void updateId(long id) {
    try {
      if (!mDataValid) {
        requery();
        return;
      }
      int position = -1;
      if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
        do {
          position++;
          if (mCursor.getLong(ID_INDEX) == id
              && mCursor.getInt(STATUS_INDEX) == TaskContract.STATUS.TASK_STATUS_RUNNING) {
            notifyItemChanged(position, mCursor.getInt(PROGRESS_INDEX));
            return;
          }
        } while (mCursor.moveToNext());
      }
      // Reached when no shown row is a running task with this id, so the subclass reloads the
      // whole list.
      requery();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
    if (mDataValid && mCursor != null) {
      return mCursor.getCount();
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(int position) {
    if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
      return mCursor.getLong(mRowIDColumn);
    } else {
      return -1l;
    }
  }

  public void changeCursor(Cursor aCursor) {
    Cursor oldCursor = swapCursor(aCursor);
    if (oldCursor != null) {
      oldCursor.close();
    }
  }

  private Cursor swapCursor(Cursor newCursor) {
    // Passing the cursor already held returns null, so changeCursor does not close the cursor
    // still in use.
    if (newCursor == mCursor) {
      return null;
    }
    Cursor oldCursor = mCursor;
    mCursor = newCursor;
    if (newCursor != null) {
      mRowIDColumn = ID_INDEX;
      mDataValid = true;
    } else {
      mRowIDColumn = -1;
      mDataValid = false;
    }
    notifyDataSetChanged();

    return oldCursor;
  }

}
