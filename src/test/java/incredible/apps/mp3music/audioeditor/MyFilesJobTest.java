/*
 * Tests the My files screen on two real outputs made through the app before each test: a 4 s cut
 * of tone10, then tone6 reversed. The screen is opened from Home, and its rows are read after a
 * forced layout. Each row's menu is tapped through Robolectric's popup shadow, and confirmation
 * dialogs are answered with the positive button. The filter choice lives in
 * FilterDialog.selectedItems, a static that outlives a single screen. It is reset before each
 * test, and a second myFiles call shows it surviving reopening.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaygoo.widget.RangeSeekBar;

import incredible.apps.mp3music.audioeditor.dialog.FilterDialog;
import incredible.apps.mp3music.audioeditor.ui.CutAudioActivity;
import incredible.apps.mp3music.audioeditor.ui.MediaInfoActivity;
import incredible.apps.mp3music.audioeditor.ui.MyFilesActivity;
import incredible.apps.mp3music.audioeditor.ui.ReverseAudioActivity;
import incredible.apps.mp3music.audioeditor.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFilesJobTest extends JobTestBase {
    /**
     * Paths of the two outputs, set in makeOutputs; cut is saved first, so reversed is the newer.
     */
    private File cut, reversed;

    /** Two outputs of two tools, made through the app: a 4 s cut of tone10, then tone6 reversed whole. */
    @Before
    public void makeOutputs() {
        // A phone keeps the filter choice for one process; each test is a new one.
        FilterDialog.selectedItems = new ArrayList<>();
        // The input path is passed as an extra, so the tool opens without the picker.
        CutAudioActivity cutter = tool(CutAudioActivity.class, TONE10);
        RangeSeekBar bar = cutter.findViewById(R.id.sb_trim);
        // The handles move to 2000 and 6000, leaving the 4 s span that the duration check expects.
        CutterJobTest.drag(bar, 0, 2000);
        CutterJobTest.drag(bar, bar.getMaxProgress(), 6000);
        cut = save(cutter, "cut part");
        reversed = save(tool(ReverseAudioActivity.class, TONE6), "backwards");
    }

    private <T extends Activity> T tool(Class<T> tool, File input) {
        return launch(tool, new Intent(app, tool).putExtra(HomeActivity._EXTRA_FILE_PATH, input.getPath()));
    }

    /** Saves under the name, waits through the progress screen for the player and returns the output. */
    private static File save(Activity tool, String name) {
        // Save opens the name dialog; after saveAs the tool starts the progress screen, which
        // follow opens.
        tool.findViewById(R.id.action_save).performClick();
        saveAs(name);
        ProcessTaskActivity progress = follow(tool);
        // The progress screen starts the player once processing ends; its path extra is the saved
        // file. It waits at most 30 s.
        waitFor(() -> shadowOf(progress).peekNextStartedActivity() != null, 30000);
        return new File(started(progress).getStringExtra(HomeActivity._EXTRA_FILE_PATH));
    }

    private MyFilesActivity myFiles() {
        HomeActivity home = home();
        // This handler opens the output list.
        home.onOuput(null);
        return follow(home);
    }

    /** The list's rows, top to bottom, once laid out. */
    private static List<View> rows(MyFilesActivity files) {
        RecyclerView list = files.findViewById(R.id.listview);
        // Idling first lets posted list updates land before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // A 480x4000 layout makes every row a child, since only laid-out children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu and taps the entry; returns the menu. */
    private static PopupMenu menu(View row, int item) {
        // The row's more button shows the popup; the menu item goes straight to its listener, as a
        // tap would.
        row.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    private static void yes() {
        // Answers the latest dialog with its positive button, then idles so the result shows on
        // screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsBothOutputsNewestFirstWithSizeDurationAndFolder() {
        // Durations are checked first, so the 00:06 and 00:04 row texts can be trusted.
        assertEquals(4.0, duration(cut), 0.15);
        assertEquals(6.0, duration(reversed), 0.15);
        List<View> rows = rows(myFiles());
        assertEquals(2, rows.size());
        // Newest first: backwards was saved after cut part, so it is row 0.
        assertEquals("backwards", text(rows.get(0), R.id.title));
        assertEquals("cut part", text(rows.get(1), R.id.title));
        // The path column shows the containing folder, not the full file path.
        assertEquals(reversed.getParent(), text(rows.get(0), R.id.path));
        assertEquals(cut.getParent(), text(rows.get(1), R.id.path));
        assertEquals("00:06", text(rows.get(0), R.id.duration));
        assertEquals("00:04", text(rows.get(1), R.id.duration));
        assertEquals(Utils.humanReadableByteCount(cut.length(), false), text(rows.get(1), R.id.size));
    }

    @Test
    public void filterShowsOneToolKeepsTheChoiceAndAllShowsBoth() {
        MyFilesActivity files = myFiles();
        // Only the cutter tag stays selected, so the "all" box is cleared.
        Dialog filter = filter(files, R.id.tag_cutter);
        assertFalse(((CheckBox) filter.findViewById(R.id.cb_filter_all)).isChecked());
        filter.findViewById(R.id.action_done).performClick();
        List<View> rows = rows(files);
        assertEquals(1, rows.size());
        assertEquals("cut part", text(rows.get(0), R.id.title));

        // A fresh screen still shows one row and the same tags, because the static choice
        // survives.
        files = myFiles();
        assertEquals(1, rows(files).size());
        filter = filter(files);
        assertTrue(filter.findViewById(R.id.tag_cutter).isSelected());
        assertFalse(filter.findViewById(R.id.tag_reverse).isSelected());
        // Ticking "all" selects every tag again, including reverse.
        filter.findViewById(R.id.cb_filter_all).performClick();
        assertTrue(filter.findViewById(R.id.tag_reverse).isSelected());
        filter.findViewById(R.id.action_done).performClick();
        assertEquals(2, rows(files).size());
    }

    @Test
    public void filterQueryJoinsToolsWithOrAndKeepsOneTag() {
        MyFilesActivity files = myFiles();
        Dialog filter = filter(files, R.id.tag_merge);
        // Tapping the only selected tag does not clear it, so a filter always keeps one tag.
        filter.findViewById(R.id.tag_merge).performClick(); // the last tag stays selected
        assertTrue(filter.findViewById(R.id.tag_merge).isSelected());
        filter.findViewById(R.id.action_done).performClick();
        // No merge outputs exist, so the list is empty and the empty text shows.
        assertEquals(0, rows(files).size());
        TextView empty = files.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No output files yet", empty.getText().toString());

        filter = filter(files);
        // Adding reverse to merge widens the result: tools are joined with OR.
        filter.findViewById(R.id.tag_reverse).performClick();
        filter.findViewById(R.id.action_done).performClick();
        List<View> rows = rows(files);
        assertEquals(1, rows.size());
        assertEquals("backwards", text(rows.get(0), R.id.title));
        assertEquals(View.INVISIBLE, empty.getVisibility());
    }

    @Test
    public void rowAndOpenPlayTheOutput() {
        MyFilesActivity files = myFiles();
        // Row 0 is the reversed file; tapping it opens the player on that path.
        rows(files).get(0).performClick();
        AudioPlayer player = follow(files);
        assertEquals(reversed.getPath(), player.getIntent().getStringExtra(HomeActivity._EXTRA_FILE_PATH));
        // The total duration appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:06", ((TextView) player.findViewById(R.id.txt_total_duration)).getText().toString());
        // Open on row 1 starts an activity with the cut file's path.
        menu(rows(files).get(1), R.id.menu_open);
        assertEquals(cut.getPath(), started(files).getStringExtra(HomeActivity._EXTRA_FILE_PATH));
    }

    @Test
    public void shareAndOpenWithOfferAChooserWithAReadableUri() throws Exception {
        MyFilesActivity files = myFiles();
        menu(rows(files).get(1), R.id.menu_open_share);
        Intent chooser = started(files);
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The receiver gets read permission on the content URI, and the file's bytes are read back
        // through it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(cut.toPath()), in.readAllBytes());
        }

        menu(rows(files).get(1), R.id.menu_open_with);
        chooser = started(files);
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open with sends the same URI as share, with the same read grant.
        assertEquals(uri, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void infoShowsTheFilesFields() {
        MyFilesActivity files = myFiles();
        menu(rows(files).get(1), R.id.menu_open_info);
        MediaInfoActivity info = follow(files);
        TextView general = info.findViewById(R.id.general);
        waitFor(() -> general.getText().length() > 0, 10000);
        // Duration is ffprobe's seconds truncated, so 4.02 s gives 00:04; size uses the same
        // formatter as the list.
        assertTrue(general.getText().toString().startsWith("File name: cut part.mp3\nFormat: mp3\n"
                + String.format("Duration: 00:%02d\nSize: ", (int) duration(cut)) + Utils.humanReadableByteCount(cut.length(), false)));
        assertEquals("No video stream", ((TextView) info.findViewById(R.id.video)).getText().toString());
        String rate = probe(cut).optJSONArray("streams").optJSONObject(0).optString("sample_rate");
        assertTrue(((TextView) info.findViewById(R.id.audio)).getText().toString().contains("Sample rate: " + rate + " Hz"));
    }

    @Test
    public void deleteRemovesFileAndRowAfterConfirmation() {
        MyFilesActivity files = myFiles();
        // Row 1 is cut part; delete removes both the file and its row.
        menu(rows(files).get(1), R.id.menu_open_delete);
        yes();
        assertFalse(cut.exists());
        List<View> rows = rows(files);
        assertEquals(1, rows.size());
        assertEquals("backwards", text(rows.get(0), R.id.title));
    }

    @Test
    public void removeDropsOnlyTheRow() {
        MyFilesActivity files = myFiles();
        // Remove drops row 0 from the list but leaves the file on disk.
        menu(rows(files).get(0), R.id.menu_item_remove);
        yes();
        List<View> rows = rows(files);
        assertEquals(1, rows.size());
        assertEquals("cut part", text(rows.get(0), R.id.title));
        assertTrue(reversed.exists());
    }

    @Test
    public void fileDeletedElsewhereShowsMissingAndOffersOnlyRemoval() {
        // The file is deleted before the screen opens, so the row is built for a missing file.
        assertTrue(cut.delete());
        MyFilesActivity files = myFiles();
        View row = rows(files).get(1);
        assertEquals("File missing", text(row, R.id.path));
        PopupMenu popup = menu(row, R.id.menu_item_remove);
        // For a missing file the popup holds a single item, remove.
        assertEquals(1, popup.getMenu().size());
        yes();
        assertEquals(1, rows(files).size());
    }

    @Test
    public void tappingAMissingFileAsksToRemoveItInsteadOfPlaying() {
        assertTrue(reversed.delete());
        MyFilesActivity files = myFiles();
        // Tapping a missing row starts nothing and asks about removal instead.
        rows(files).get(0).performClick();
        assertNull(shadowOf(files).getNextStartedActivity());
        assertEquals("File missing", shadowOf(dialog()).getTitle().toString());
        yes();
        assertEquals(1, rows(files).size());
    }

    /** Opens the filter; with tags given, leaves only those selected (from "all", by tapping the others). */
    private static Dialog filter(MyFilesActivity files, int... keep) {
        // The filter opens with every tag selected; with no tags given, nothing is tapped.
        files.findViewById(R.id.action_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ViewGroup tags = filter.findViewById(R.id.lin_filters);
        // lin_filters holds rows of tags; each tag not in keep is tapped, which turns it off.
        for (int r = 0; keep.length > 0 && r < tags.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) tags.getChildAt(r);
            for (int t = 0; t < row.getChildCount(); t++) {
                int id = row.getChildAt(t).getId();
                if (java.util.Arrays.stream(keep).noneMatch(k -> k == id)) row.getChildAt(t).performClick();
            }
        }
        return filter;
    }
}
