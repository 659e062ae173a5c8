/*
 * Lets the user edit the title, artist, album, genre and cover picture of one audio file, then
 * starts a re-encode that writes the new tags. permissionGranted reads the current tags and
 * embedded picture into the metadata map and coverArt, fills the form and wires the buttons. The
 * cover buttons open a picker, then a square crop, and onActivityResult routes the result to
 * handleCrop, which sets coverArt and addCover. On save the form values go into metadata, save()
 * asks for an output name, and command() turns metadata into encoder arguments. With a cover, a
 * DualTask runs a second command that adds the picture; otherwise a SingleTask runs, and either
 * task is shown in ProcessTaskActivity.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.MusicEditorApp;
import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.DualTask;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.FileUtils;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MetaTagActivity extends BaseActivity {

    /**
     * Keys are "title", "artist", "album" and "genre". command() writes every non-null entry as
     * one "-metadata key=value" pair.
     */
    private HashMap<String, String> metadata = new HashMap<>();

    /**
     * Cover picture to attach on save. It comes from the file's embedded picture or from a crop,
     * and the delete button sets it to null. save() only uses it when addCover is true and the
     * file still exists.
     */
    private File coverArt;
    /**
     * Starts as the file name without extension and is replaced by a non-empty title tag. save()
     * offers it as the suggested output name.
     */
    private String title ="";

    /**
     * Chooses which cover views are shown, and together with coverArt decides whether save takes
     * one step or two.
     */
    private boolean addCover = false;


    /**
     * Tag values written for each genre spinner position, in the same order as genre_values.
     * Position 0 is null and is never written, because the save handler only stores positions
     * above 0.
     */
    public final static String[] genre_data = new String[]{
            null,
            "Classical",
            "Blues",
            "Country",
            "Disco",
            "Hip-Hop",
            "Jazz",
            "Metal",
            "Pop",
            "R&B",
            "Rap",
            "Rock",
            "Electronic",
            "Other"};

    /**
     * String resources shown in the genre spinner. Their order matches genre_data, so one spinner
     * position indexes both arrays.
     */
    public final static Integer[] genre_values = new Integer[]{
            R.string.genre_unknown,
            R.string.genre_classical,
            R.string.genre_blues,
            R.string.genre_country,
            R.string.genre_disco,
            R.string.genre_hip_hop,
            R.string.genre_jazz,
            R.string.genre_metal,
            R.string.genre_pop,
            R.string.genre_rb,
            R.string.genre_rap,
            R.string.genre_rock,
            R.string.genre_electronic,
            R.string.genre_other};

    /**
     * Spinner text colour is fixed when the activity object is built: black for the light theme,
     * white otherwise.
     */
    private int spinnerTextColor = MusicEditorApp.isLight ? Color.BLACK : Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_tag_editor);
        checkStoragePermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A picked image goes on to cropping only when the pick succeeded. A crop result is passed
        // on whatever its code, and handleCrop checks it.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        // Each crop writes to the same cache file, so a new crop replaces the previous one.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cover_cropped.png"));
        // asSquare forces a 1:1 crop. The result comes back to onActivityResult with
        // Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // A cancelled crop changes nothing, so any earlier cover and its views stay as they were.
        if (resultCode == RESULT_OK) {
            addCover = true;
            coverArt = new File(Crop.getOutput(result).getPath());
            final View add_cover = findViewById(R.id.ib_add_cover);
            final View delete_cover = findViewById(R.id.ib_delete_cover);
            final View edit_cover = findViewById(R.id.ib_edit_cover);
            final ImageView cover = (ImageView) findViewById(R.id.im_cover);
            // If the crop output file is missing, the views fall back to the no-cover state and
            // addCover is cleared.
            if (coverArt != null && coverArt.exists()) {
                addCover = true;
                cover.setVisibility(View.VISIBLE);
                delete_cover.setVisibility(View.VISIBLE);
                edit_cover.setVisibility(View.VISIBLE);
                add_cover.setVisibility(View.GONE);
                // Picasso loads the cropped file, scaled to fit the ImageView.
                Picasso.with(getApplicationContext()).load(coverArt).fit().into(cover);
            } else {
                addCover = false;
                cover.setVisibility(View.GONE);
                delete_cover.setVisibility(View.GONE);
                edit_cover.setVisibility(View.GONE);
                add_cover.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void permissionGranted() {

        final String path = FileUtils.getPath(this);
        // With no audio path there is nothing to edit, so the screen closes.
        if (path == null) {
            this.finish();
            return;
        }
        // Cleared so that a second run does not keep tags from an earlier read.
        metadata.clear();

        // Fallback title: "My Song.mp3" gives "My Song" unless the file has a non-empty title tag.
        title = Utils.getFileNameWithoutExt(new File(path).getName());

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap imageArt = null;
        String tmp;

        try {

            // If setDataSource or any read throws, the catch below keeps whatever tags were
            // already read, and the form is still built.
            mediaMetadataRetriever.setDataSource(path);
            tmp = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            if(tmp != null && !tmp.isEmpty())
                title = tmp;

            // When the artist tag is empty, the album-artist tag is used instead. Only a non-empty
            // result is stored.
            tmp = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            //try other
            if(tmp == null || tmp.isEmpty()){
                tmp = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }

            if(tmp != null && !tmp.isEmpty()){
                metadata.put("artist",tmp);
            }

            tmp = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if(tmp != null && !tmp.isEmpty())
                metadata.put("album",tmp);

            tmp = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if(tmp != null && !tmp.isEmpty())
                metadata.put("genre",tmp);


            byte[] albumArt = mediaMetadataRetriever.getEmbeddedPicture();
            if (albumArt != null && albumArt.length > 0) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 decodes at half width and height, so a 1000x1000 picture previews
                // at 500x500. The cover file made below is built from the full bytes.
                options.inSampleSize = 2;

                imageArt = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length, options);

                // A cover file is created only when the bytes decode as an image. Undecodable
                // bytes leave coverArt unset and no cover is shown.
                if(imageArt != null)
                    coverArt = Utils.createCoverFromBytes(getApplicationContext(),albumArt);

            }

        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // release() throws IOException from API 29 on.
            try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }
        }

        final EditText et_title = (EditText) findViewById(R.id.et_title);
        final EditText et_artist = (EditText) findViewById(R.id.et_artist);
        final EditText et_album = (EditText) findViewById(R.id.et_album);
        final Spinner sp_genre = (Spinner) findViewById(R.id.sp_genre);

        // title is always put in the map, so metadata.size() > 0 holds below and in the save
        // handler.
        metadata.put("title", title);

        String[] genres = new String[genre_values.length];

        int count = 0;
        // Localised spinner labels, in genre_values order.
        for (int res : genre_values) {
            genres[count++] = getString(res);
        }


        // An embedded picture counts as a cover to keep, so saving re-attaches it.
        if (coverArt!= null) {
            addCover = true;
        }

        final View add_cover = findViewById(R.id.ib_add_cover);
        final View delete_cover = findViewById(R.id.ib_delete_cover);
        final View edit_cover = findViewById(R.id.ib_edit_cover);
        final ImageView viewBitmap = (ImageView) findViewById(R.id.im_cover);

        if (addCover) {
            viewBitmap.setVisibility(View.VISIBLE);
            delete_cover.setVisibility(View.VISIBLE);
            edit_cover.setVisibility(View.VISIBLE);
            add_cover.setVisibility(View.GONE);
        } else {
            viewBitmap.setVisibility(View.GONE);
            delete_cover.setVisibility(View.GONE);
            edit_cover.setVisibility(View.GONE);
            add_cover.setVisibility(View.VISIBLE);
        }

        add_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image picker. The chosen image continues through onActivityResult,
                // beginCrop and handleCrop.
                Crop.pickImage(MetaTagActivity.this);
            }
        });

        delete_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing coverArt makes save take the single-step path. The cover file itself is
                // left in place.
                coverArt = null;
                addCover = false;
                viewBitmap.setVisibility(View.GONE);
                delete_cover.setVisibility(View.GONE);
                edit_cover.setVisibility(View.GONE);
                add_cover.setVisibility(View.VISIBLE);
            }
        });


        // The preview prefers the bitmap decoded above. Picasso is used only when there is a cover
        // file but no decoded bitmap.
        if (imageArt != null) {
            viewBitmap.setImageBitmap(imageArt);
        } else if (coverArt != null) {
            Picasso.with(getApplicationContext()).load(coverArt).fit().into(viewBitmap);
        }



        edit_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing works like adding: a new pick and crop overwrites the cached cropped
                // file.
                Crop.pickImage(MetaTagActivity.this);
            }
        });

        // getView and getDropDownView are both overridden, so the closed spinner and its list use
        // the same theme text colour.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_dropdown_item_1line, android.R.id.text1, genres) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setTextColor(spinnerTextColor);
                }
                return view;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setTextColor(spinnerTextColor);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.simple_dropdown_item_1line);

        sp_genre.setAdapter(adapter);

        if (metadata.size() > 0) {
            et_title.setText(metadata.get("title"));
            et_artist.setText(metadata.get("artist"));
            et_album.setText(metadata.get("album"));


            String genre = metadata.get("genre");
            if (genre != null) {

                // The search starts at 1 because genre_data[0] is null. Matching is exact and
                // case-sensitive: "rock" matches nothing and selects position 0, while "Rock"
                // selects 11.
                int pos = 1;
                while (pos < genre_values.length) {
                    if (genre_data[pos].equals(genre))
                        break;
                    pos++;
                }

                if (pos < genre_values.length) {
                    sp_genre.setSelection(pos);
                } else {
                    // An unmatched genre shows as unknown, but the value read from the file stays
                    // in metadata and is written on save unless another genre is picked.
                    sp_genre.setSelection(0);
                }

            } else {
                sp_genre.setSelection(0);
            }
        }


        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // getTag returns null for an empty field, so clearing a field keeps the value read
                // from the file instead of removing it.
                String input = getTag(et_title);

                if (input != null) {
                    // title is also updated so the save dialog suggests the edited title as the
                    // file name.
                    title = input;
                    metadata.put("title", input);
                }

                input = getTag(et_artist);
                if (input != null) {
                    metadata.put("artist", input);
                }

                input = getTag(et_album);
                if (input != null) {
                    metadata.put("album", input);
                }

                int pos = sp_genre.getSelectedItemPosition();
                // Position 0 (unknown) leaves the genre entry as it is.
                if (pos > 0) {
                    metadata.put("genre", genre_data[pos]);
                }

                if (metadata.size() > 0) {
                    save(path);
                }

            }

        });


    }


    /**
     * Opens the save-as flow. The listener supplies the suggested name and the mp3 extension, and
     * onSave builds and launches the task for the chosen name.
     */
    private void save(final String path) {

        final SaveAsDialog.IOnSaveListener listener = new SaveAsDialog.IOnSaveListener() {
            @Override
            public String outputName() {
                return title;
            }

            @Override
            public String outputExt() {
                return "mp3";
            }

            @Override
            public void onSave(String fileName) {

                // The output is always mp3, whatever the input format, because command()
                // re-encodes with libmp3lame.
                File output = Utils.getOutputFile(fileName, "mp3", ITask.TASK_TAG_EDITOR);
                Groundy task = null;

                String[] commands;

                boolean isDual = false;
                // Two steps run only if a cover is wanted and its file still exists when Save is
                // pressed. Otherwise the cover is dropped.
                if (addCover && coverArt != null && coverArt.exists()) {
                    isDual = true;

                    // Tags go into a temp file first; the second command attaches the cover art to it.
                    File temp_output = Utils.createTempMp3File(MetaTagActivity.this);
                    commands = command(path, temp_output.getAbsolutePath());
                    System.out.println("Command1:" + Arrays.asList(commands));

                    task = Groundy.create(DualTask.class);

                    // Second step: it reads the tagged temp file and the cover picture, copies
                    // their streams without re-encoding (-c copy), and maps every stream of both
                    // inputs (-map 0, -map 1) into the final output.
                    String[] commands_2 =
                            new String[]{"-y",
                                    "-i", temp_output.getAbsolutePath(),
                                    "-i", coverArt.getAbsolutePath(),
                                    "-c", "copy",
                                    "-map", "0", "-map", "1",
                                    output.getAbsolutePath()
                            };
                    System.out.println("Command2:" + Arrays.asList(commands_2));
                    task.arg("command2", commands_2).arg("temp_output", temp_output.getAbsolutePath());

                } else {
                    commands = command(path, output.getAbsolutePath());
                    System.out.println("Commands:" + Arrays.asList(commands));
                    task = Groundy.create(SingleTask.class);
                }


                // The duration extra, or -1 when missing, is passed both to the task and to
                // ProcessTaskActivity.
                long duration = getIntent().getLongExtra("duration", -1);

                // Both task types get the same base arguments. "command" is always the tag-writing
                // step.
                task.arg("input", path)
                        .arg("title", fileName)
                        .arg("type", "audio")
                        .arg("tasktype", ITask.TASK_TAG_EDITOR)
                        .arg("output", output.getAbsolutePath())
                        .arg("command", commands)
                        .arg("duration", duration);


                startActivity(ProcessTaskActivity.getStartIntent(MetaTagActivity.this, task, isDual, duration));
            }

            @Override
            public void onCancel() {

            }
        };

        // The base class receives the listener, and onSave is then called with the chosen file
        // name.
        this.onSaveRequest(listener);

    }


    /**
     * Text made only of spaces is kept as a value. Only an empty string maps to null.
     */
    public static String getTag(EditText editText) {
        String tag = editText.getText().toString();
        return tag.isEmpty() ? null : tag;
    }


    /**
     * Builds re-encode arguments with one -metadata pair per map entry and the output last.
     * Example: {title=Song, album=Best} gives [-y, -i, in, -vn, -codec:a, libmp3lame, -metadata,
     * title=Song, -metadata, album=Best, out]. HashMap order makes the pair order vary.
     */
    private String[] command(String input, String output) {
        // -vn drops video streams, so any embedded picture in the input is not carried over. A
        // cover comes back only through the second DualTask command.
        String[] base_args = new String[]{
                "-y", "-i", input, "-vn", "-codec:a", "libmp3lame",
        };

        List<String> list = new ArrayList<>();

        list.addAll(Arrays.asList(base_args));

        for (String key : metadata.keySet()) {
            String value = metadata.get(key);
            // Null values are skipped, so a key without a value adds no -metadata pair.
            if (value != null) {
                list.add("-metadata");
                list.add(key + "=" + value);
            }
        }

        list.add(output);

        return list.toArray(new String[0]);
    }


}
