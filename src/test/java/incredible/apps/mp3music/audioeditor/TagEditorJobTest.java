/*
 * Exercises the tag editor, reached from the home screen's Tag edit button and the picker. The
 * fields fill from the file's tags. Saving goes through the name dialog, the progress screen and
 * the player, and the player's file is then read back with probe. addCover plays both outside
 * screens: it answers the image picker with a 96x64 picture and answers the crop screen by writing
 * a 64x64 square into the path the crop was given. openCovered builds an mp3 that already carries
 * a 100x100 picture. The three picture widths therefore tell apart a kept, a replaced and a
 * removed cover. Other tests check a genre that is missing from the list, and fields that were
 * emptied.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.soundcloud.android.crop.CropImageActivity;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MetaTagActivity;
import incredible.device.DeviceMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TagEditorJobTest extends JobTestBase {

    /** FileProvider's static roots belong to the previous test's storage folder (see PartJobTest). */
    /** Home → Tag edit → the picker's row → the tag editor. */
    private MetaTagActivity open(String fileName) {
        HomeActivity home = home();
        home.onTagEdit(null);
        AudioPickerActivity picker = follow(home);
        tapRow(picker, R.id.rvVertical, fileName);
        return follow(picker);
    }

    private static String text(Activity a, int id) {
        // Reads the field's current text, as the user would see it.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Save, the name in the dialog, the progress screen, then the player: the output it opens. */
    private static File save(MetaTagActivity editor, String name) {
        editor.findViewById(R.id.action_save).performClick();
        saveAs(name);
        ProcessTaskActivity progress = follow(editor);
        // The progress screen starts the player only when the task ends; the wait is capped at 30
        // s.
        waitFor(() -> shadowOf(progress).peekNextStartedActivity() != null, 30000);
        AudioPlayer player = follow(progress);
        File output = new File(player.getIntent().getStringExtra(HomeActivity._EXTRA_FILE_PATH));
        // The output takes the name typed in the dialog plus the input's .mp3 extension.
        assertEquals(name + ".mp3", output.getName());
        return output;
    }

    private static JSONObject tags(File file) {
        // Reads the tags of the format section of probe's JSON output, where the title, artist,
        // album and genre tags are read from.
        return probe(file).optJSONObject("format").optJSONObject("tags");
    }

    /** The attached picture streams of a file. */
    private static int pictures(File file) {
        JSONArray streams = probe(file).optJSONArray("streams");
        int n = 0;
        for (int i = 0; i < streams.length(); i++) {
            // A stream counts as a picture when its disposition has attached_pic set to 1. The
            // audio stream has it at 0, so covered.mp3, with two streams, gives 1.
            if (streams.optJSONObject(i).optJSONObject("disposition").optInt("attached_pic") == 1) n++;
        }
        return n;
    }

    /** Add cover or Change cover (the button): the system's image picker returns a picture, the crop screen writes its square crop. */
    private void addCover(MetaTagActivity editor, int button) {
        // The picked image is 96x64, which is not square, so the 64 px width checked later can
        // only have come from the crop.
        File picked = new File("target/tag-editor/picked.png").getAbsoluteFile();
        picked.getParentFile().mkdirs();
        ffmpeg("-f", "lavfi", "-i", "color=blue:s=96x64", "-frames:v", "1", picked.getPath());
        editor.findViewById(button).performClick();
        Intent pick = started(editor);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the picker's result back as if the user had chosen the file; the editor must then
        // start the crop screen on it.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = started(editor);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop is expected to write cover_cropped.png in the editor's cache folder.
        assertEquals(new File(editor.getCacheDir(), "cover_cropped.png").getPath(), out.getPath());
        // The test writes the crop's output itself: a red 64x64 square at the exact path the crop
        // screen was given.
        ffmpeg("-f", "lavfi", "-i", "color=red:s=64x64", "-frames:v", "1", out.getPath());
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        // Running the main looper lets the editor handle the crop result before its cover views
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.im_cover).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.ib_add_cover).getVisibility());
    }

    @Test
    public void editsTitleArtistAlbumAndGenre() {
        MetaTagActivity editor = open("tone10.mp3");
        assertEquals("Tone Ten", text(editor, R.id.et_title));
        assertEquals("Tester", text(editor, R.id.et_artist));
        assertEquals("Tones", text(editor, R.id.et_album));
        Spinner genre = editor.findViewById(R.id.sp_genre);
        assertEquals("Rock", genre.getSelectedItem());

        type(editor, R.id.et_title, "New Song");
        type(editor, R.id.et_artist, "Someone");
        type(editor, R.id.et_album, "Best Of");
        // Position 6 is read back from the output as "Jazz".
        genre.setSelection(6);
        File output = save(editor, "New Song");
        JSONObject tags = tags(output);
        assertEquals("New Song", tags.optString("title"));
        assertEquals("Someone", tags.optString("artist"));
        assertEquals("Best Of", tags.optString("album"));
        assertEquals("Jazz", tags.optString("genre"));
        // Editing tags must not change the audio, so the length stays 10 s.
        assertEquals(10.0, duration(output), 0.2);
        assertEquals(0, pictures(output));
    }

    @Test
    public void addsACroppedCover() {
        MetaTagActivity editor = open("tone10.mp3");
        addCover(editor, R.id.ib_add_cover);
        File output = save(editor, "with cover");
        JSONObject probe = probe(output);
        JSONArray streams = probe.optJSONArray("streams");
        // Two streams: the audio first, then the cover, which is why index 1 is read as the
        // picture.
        assertEquals(2, streams.length());
        assertEquals(1, pictures(output));
        JSONObject picture = streams.optJSONObject(1);
        assertEquals("png", picture.optString("codec_name"));
        // Width 64 comes from the crop; the picked image was 96 wide.
        assertEquals(64, picture.optInt("width"));
        assertEquals("Tone Ten", tags(output).optString("title"));
        assertEquals("Tester", tags(output).optString("artist"));
        assertEquals(10.0, duration(output), 0.2);
        // After the save, the cache must hold no file whose name starts with temp_.
        assertTrue("DualTask removes its temp file", editor.getCacheDir().list((d, n) -> n.startsWith("temp_")).length == 0);
    }

    /** covered.mp3: 3 s, title Covered, a 100x100 green png as its attached picture; opened in the tag editor. */
    private MetaTagActivity openCovered() {
        File png = new File("target/tag-editor/cover.png").getAbsoluteFile();
        File covered = new File(png.getParentFile(), "covered.mp3");
        png.getParentFile().mkdirs();
        ffmpeg("-f", "lavfi", "-i", "color=green:s=100x100", "-frames:v", "1", png.getPath());
        // Both inputs are mapped and the PNG is copied untouched as a video stream flagged
        // attached_pic. This gives a 3 s file with a title and a 100 px cover.
        ffmpeg("-f", "lavfi", "-i", "sine=f=500:d=3", "-i", png.getPath(), "-map", "0", "-map", "1", "-c:v", "copy",
                "-disposition:v", "attached_pic", "-metadata", "title=Covered", covered.getPath());
        DeviceMedia.add(covered);
        MetaTagActivity editor = open("covered.mp3");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.im_cover).getVisibility());
        // For a file with a cover, edit and delete are shown and add is hidden; after a delete
        // this is reversed, as at 425.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ib_edit_cover).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ib_delete_cover).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.ib_add_cover).getVisibility());
        return editor;
    }

    /** The width of the file's one attached picture. */
    private static int pictureWidth(File file) {
        assertEquals(1, pictures(file));
        // Index 1 assumes the layout of covered.mp3 and the cropped output, with audio first and
        // the picture second.
        return probe(file).optJSONArray("streams").optJSONObject(1).optInt("width");
    }

    @Test
    public void plainEditOfACoveredFileKeepsItsCover() {
        MetaTagActivity editor = openCovered();
        type(editor, R.id.et_title, "Still Covered");
        File output = save(editor, "still covered");
        // 100 is the file's own green cover, carried over by a save that only changed text.
        assertEquals(100, pictureWidth(output));
        assertEquals("Still Covered", tags(output).optString("title"));
    }

    @Test
    public void changedCoverReplacesTheFilesOwn() {
        MetaTagActivity editor = openCovered();
        addCover(editor, R.id.ib_edit_cover);
        // The 64 px crop replaces the file's 100 px cover, rather than being added beside it.
        assertEquals(64, pictureWidth(save(editor, "changed cover")));
    }

    @Test
    public void removedCoverIsNotWritten() {
        MetaTagActivity editor = openCovered();
        editor.findViewById(R.id.ib_delete_cover).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.im_cover).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ib_add_cover).getVisibility());
        File output = save(editor, "no cover");
        // Only the audio stream is left, yet the file's title is still written.
        assertEquals(1, probe(output).optJSONArray("streams").length());
        assertEquals("Covered", tags(output).optString("title"));
    }

    @Test
    public void genreMissingFromTheListShowsUnknownAndIsKept() {
        File calm = new File("target/tag-editor/calm.mp3").getAbsoluteFile();
        calm.getParentFile().mkdirs();
        // Ambient is a genre the editor's list lacks.
        ffmpeg("-f", "lavfi", "-i", "sine=f=330:d=3", "-metadata", "title=Calm", "-metadata", "genre=Ambient",
                calm.getPath());
        DeviceMedia.add(calm);
        MetaTagActivity editor = open("calm.mp3");
        Spinner genre = editor.findViewById(R.id.sp_genre);
        assertEquals(0, genre.getSelectedItemPosition());
        assertEquals("Unknown", genre.getSelectedItem());
        // calm.mp3 has no artist tag, so its field opens empty.
        assertEquals("", text(editor, R.id.et_artist));
        File output = save(editor, "calm tagged");
        assertEquals("Ambient", tags(output).optString("genre"));
        assertEquals("Calm", tags(output).optString("title"));
    }

    @Test
    public void emptiedFieldsKeepTheFilesValues() {
        MetaTagActivity editor = open("tone10.mp3");
        // Empty title and artist fields fall back to the file's values, while the changed album is
        // written.
        type(editor, R.id.et_title, "");
        type(editor, R.id.et_artist, "");
        type(editor, R.id.et_album, "Other Album");
        File output = save(editor, "emptied");
        JSONObject tags = tags(output);
        assertEquals("Tone Ten", tags.optString("title"));
        assertEquals("Tester", tags.optString("artist"));
        assertEquals("Other Album", tags.optString("album"));
        assertEquals("Rock", tags.optString("genre"));
        // Besides the tags asserted above, the output must carry no author tag.
        assertFalse(tags.has("author"));
    }
}
