/*
 * Shows a bottom sheet of task-type tags used to filter the files screen, together with an "all"
 * checkbox. Each tag view's id maps to a task type through idsMaps, and the static selectedItems
 * list restores the last choice, with an empty list meaning no filter. getView restores that
 * state, links every tag to a listener that keeps the checkbox in step, and on Done passes either
 * an empty list or the chosen task types to the activity's onSelected.
 */
package incredible.apps.mp3music.audioeditor.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.ui.MyFilesActivity;
import incredible.apps.mp3music.audioeditor.util.ThemeUtils;
import incredible.apps.mp3music.audioeditor.view.RoundTagLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterDialog {

    /**
     * Maps tag view ids to task types. Every tag in the layout needs an entry here, because
     * setStateListener unboxes the result.
     */
    private static HashMap<Integer, Integer> idsMaps = new HashMap<>();
    /**
     * Whether every type is chosen. It is shared with setStateListener, which reads it to
     * preselect all tags.
     */
    private static boolean checkAll = true;
    /**
     * Static, so the choice outlives the dialog. It is read only when the sheet is built.
     */
    public static List<Integer> selectedItems = new ArrayList<>();

    static {
        idsMaps.put(R.id.tag_convert, ITask.TASK_VIDEO_TO_AUDIO);
        idsMaps.put(R.id.tag_cutter, ITask.TASK_AUDIO_CUTTER);
        idsMaps.put(R.id.tag_format, ITask.TASK_CHANGE_FORMAT_AUDIO);
        idsMaps.put(R.id.tag_compress, ITask.TASK_COMPRESS_AUDIO);

        idsMaps.put(R.id.tag_mix, ITask.TASK_MIX_AUDIO);
        idsMaps.put(R.id.tag_merge, ITask.TASK_MERGE_AUDIO);
        idsMaps.put(R.id.tag_reverse, ITask.TASK_REVERSE_AUDIO);
        idsMaps.put(R.id.tag_speed, ITask.TASK_SPEED_AUDIO);

        idsMaps.put(R.id.tag_tag_edit, ITask.TASK_TAG_EDITOR);
        idsMaps.put(R.id.tag_mute, ITask.TASK_MUTE_PART_AUDIO);
        idsMaps.put(R.id.tag_remove, ITask.TASK_REMOVE_PART_AUDIO);
        idsMaps.put(R.id.tag_volume, ITask.TASK_VOLUME_AUDIO);
    }

    /**
     * Builds a title-less dialog anchored at the bottom, full width and as tall as its content.
     */
    public static void show(final MyFilesActivity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setCancelable(true);
        dialog.setContentView(getView(activity, dialog));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    private static View getView(final MyFilesActivity activity, final Dialog dialog) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_filter, null);
        final LinearLayout root = view.findViewById(R.id.lin_filters);
        final CheckBox cbCheck = view.findViewById(R.id.cb_filter_all);
        // Checking the box selects every tag and disables the box, so it can't be unchecked
        // directly; deselecting a tag re-enables it.
        final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setSelectedAll(root, b);
                cbCheck.setEnabled(!b);
                checkAll = b;
            }
        };

        int size = selectedItems.size();
        // Nothing chosen and everything chosen both count as "all", so with 12 types a size of 0
        // or 12 checks the box.
        checkAll = size == 0 || size == idsMaps.size();
        // The listener is detached so restoring the state doesn't run setSelectedAll.
        cbCheck.setOnCheckedChangeListener(null);
        cbCheck.setChecked(checkAll);
        cbCheck.setEnabled(!checkAll);
        cbCheck.setOnCheckedChangeListener(checkListener);

        view.findViewById(R.id.action_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked box sends an empty list, the same value that means "all" when the
                // sheet is built again.
                activity.onSelected(cbCheck.isChecked() ? new ArrayList<Integer>() : getSelected(root));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        setStateListener(root, new IOnStateChangeListener() {
            @Override
            public void onStateChanged() {
                int selected = getSelected(root).size();
                checkAll = selected == idsMaps.size() || selected == 0;
                // When no tag is selected the listener stays attached, so checking a previously
                // unchecked box runs setSelectedAll and reselects every tag. In the other cases it
                // is detached so the tags stay as they are.
                if (selected != 0) {
                    cbCheck.setOnCheckedChangeListener(null);
                }
                cbCheck.setChecked(checkAll);
                cbCheck.setEnabled(!checkAll);
                if (selected != 0) {
                    cbCheck.setOnCheckedChangeListener(checkListener);
                }
            }

            @Override
            public boolean canDisable() {
                // Reports whether more than one tag is still selected.
                int selected = getSelected(root).size();
                return selected > 1;
            }
        });
        return view;
    }

    /**
     * Expects the root's children to be rows, each holding only tag views. Every tag gets the
     * listener and a selected state taken from checkAll or selectedItems.
     */
    private static void setStateListener(LinearLayout root, IOnStateChangeListener listener) {
        int rowSize = root.getChildCount();
        for (int i = 0; i < rowSize; i++) {
            LinearLayout row = (LinearLayout) root.getChildAt(i);
            int childSize = row.getChildCount();
            for (int j = 0; j < childSize; j++) {
                RoundTagLayout item = (RoundTagLayout) row.getChildAt(j);
                item.setListener(listener);
                int filter = idsMaps.get(item.getId());
                item.setSelected(checkAll || selectedItems.contains(filter));
            }
        }
    }

    /**
     * Collects the task types of selected tags in row-then-column order.
     */
    private static List<Integer> getSelected(LinearLayout root) {
        List<Integer> selecteds = new ArrayList<>();
        final int rowSize = root.getChildCount();
        for (int i = 0; i < rowSize; i++) {
            LinearLayout row = (LinearLayout) root.getChildAt(i);
            int childSize = row.getChildCount();
            for (int j = 0; j < childSize; j++) {
                View child = row.getChildAt(j);
                if (child.isSelected()) {
                    int id = child.getId();
                    Integer filter = idsMaps.get(id);
                    selecteds.add(filter);
                }
            }
        }
        return selecteds;
    }

    /**
     * Only a true argument changes anything; false leaves every tag as it is.
     */
    private static void setSelectedAll(LinearLayout root, boolean allSelected) {
        final int rowSize = root.getChildCount();
        for (int i = 0; i < rowSize; i++) {
            LinearLayout row = (LinearLayout) root.getChildAt(i);
            int childSize = row.getChildCount();
            for (int j = 0; j < childSize; j++) {
                if (allSelected) {
                    row.getChildAt(j).setSelected(allSelected);
                }

            }
        }
    }

    /**
     * Callback contract for the tags: onStateChanged after a tag's selection changes, and
     * canDisable to ask whether one may be deselected.
     */
    public static interface IOnStateChangeListener {
        void onStateChanged();

        boolean canDisable();
    }
}
