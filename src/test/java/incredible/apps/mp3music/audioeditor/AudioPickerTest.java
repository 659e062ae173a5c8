/*
 * Drives AudioPickerActivity from the Home tiles against the two test tones. rows waits for the
 * list to load and renders each visible row as text, with folder headers and file rows told apart
 * by whether they have a title view. The first test checks the grouped listing, a search filter
 * and the extras handed to CutAudioActivity. The second runs merge mode, where up to two picks
 * fill two slots that can be swapped and cleared.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.CutAudioActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AudioPickerTest extends JobTestBase {

    /** Texts of the rows the list shows once loaded: "title|size|duration" for files, the album for headers. */
    static List<String> rows(Activity picker) {
        RecyclerView list = picker.findViewById(R.id.rvVertical);
        // More than one child means a header and at least one file row are bound; after 20 s the
        // wait gives up.
        waitFor(() -> list.getChildCount() > 1, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            // Header rows have no title view, so they show the folder name and count, for example
            // "Music (1)".
            rows.add(title == null ? text(row, R.id.title_directory) + " " + text(row, R.id.count_directory)
                    : title.getText() + "|" + text(row, R.id.size) + "|" + text(row, R.id.duration));
        }
        return rows;
    }

    static String kb(java.io.File file) {
        // Sizes are shown in KB with one decimal, so 10240 bytes gives "Size:10.0 KB"; Locale.US
        // keeps the decimal point a dot.
        return String.format(java.util.Locale.US, "Size:%.1f KB", file.length() / 1024.0);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAudioFilesFiltersThemAndOpensTheCutter() {
        HomeActivity home = home();
        home.onCutter(null);
        AudioPickerActivity picker = follow(home);
        assertEquals(List.of("Music (1)", "tone6.m4a|" + kb(TONE6) + "|Duration:00:06",
                "Tones (1)", "tone10.mp3|" + kb(TONE10) + "|Duration:00:10"), rows(picker));

        picker.findViewById(R.id.action_search).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.lin_search).getVisibility());
        ((SearchView) picker.findViewById(R.id.action_search_view)).setQuery("Tone1", false);
        RecyclerView list = picker.findViewById(R.id.rvVertical);
        // A single child that has a title view is a file row, not a header left over from the
        // earlier list.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.title) != null, 5000);
        assertEquals("tone10.mp3", text(list.getChildAt(0), R.id.title));

        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        Intent cutter = started(picker);
        assertEquals(CutAudioActivity.class.getName(), cutter.getComponent().getClassName());
        assertEquals(TONE10.getPath(), cutter.getStringExtra("result_file"));
        // The picker passes the duration in whole milliseconds, so the probed seconds are rounded
        // to match.
        assertEquals(Math.round(duration(TONE10) * 1000), cutter.getLongExtra("duration", 0));
        assertEquals(R.style.Theme_2, cutter.getIntExtra("theme", 0));
    }

    @Test
    public void mergeCollectsTwoFilesThatCanBeSwappedAndRemoved() {
        HomeActivity home = home();
        home.onMerge(null);
        AudioPickerActivity picker = follow(home);
        // Called only to wait until the list has loaded.
        rows(picker);
        View first = picker.findViewById(R.id.item_1), second = picker.findViewById(R.id.item_2);
        View next = picker.findViewById(R.id.button_next);

        tapRow(picker, R.id.rvVertical, "tone6.m4a");
        assertEquals(View.VISIBLE, picker.findViewById(R.id.lin_multiple).getVisibility());
        assertEquals(View.INVISIBLE, second.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        // tone6 is picked again as a third pick, and the slots must stay unchanged.
        tapRow(picker, R.id.rvVertical, "tone6.m4a"); // a third pick is ignored
        assertEquals("tone6.m4a", text(first, R.id.title));
        assertEquals("tone10.mp3", text(second, R.id.title));
        assertEquals("Duration:00:10", text(second, R.id.duration));
        assertEquals(View.VISIBLE, next.getVisibility());

        // The swap button exchanges the two slots.
        picker.findViewById(R.id.button_revese).performClick();
        assertEquals("tone10.mp3", text(first, R.id.title));
        assertEquals("tone6.m4a", text(second, R.id.title));

        // Removing the first slot moves the second pick into it and hides the second slot and the
        // Next button.
        first.findViewById(R.id.btn_remove).performClick();
        assertEquals("tone6.m4a", text(first, R.id.title));
        assertEquals(View.INVISIBLE, second.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        picker.onBackPressed(); // drops the pick, stays open
        assertEquals(View.GONE, picker.findViewById(R.id.lin_multiple).getVisibility());
        assertFalse(picker.isFinishing());
    }
}
