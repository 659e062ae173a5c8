/*
 * Lets the user pick audio items from a searchable list, then either opens a single-file editing
 * screen or, for merge and mix, collects exactly two items and starts a combined processing task.
 * The action code arrives as the "_action" extra and picks the mode in onCreate. In single mode a
 * tap goes straight to onItemSelect. In multiple mode taps fill the shared pickedItems list
 * through onItemPick, and setItems redraws the two-slot strip after every change. The next button
 * then passes both paths through process, the save dialog and ProcessTaskActivity.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telly.groundy.Groundy;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.ProcessTaskActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.adapter.AudioRecyclerAdapter;
import incredible.apps.mp3music.audioeditor.dialog.SaveAsDialog;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.AudioRequestHandler;
import incredible.apps.mp3music.audioeditor.util.MediaLoaderUtils;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AudioPickerActivity extends BaseActivity {

    /**
     * The request code doubles as the action code: the same int is sent as the "_action" extra and
     * as the result request code, so callers must pass an ITask task constant.
     */
    public static void startPickerIntent(Activity context, int requestCode, int theme) {
        context.startActivityForResult(new Intent(context, AudioPickerActivity.class)
                .putExtra("_action", requestCode)
                .putExtra("theme", theme)
                , requestCode);
    }

    /**
     * True only for merge and mix. In that mode taps add to pickedItems instead of opening an
     * editor.
     */
    private boolean pickMultiple = false;
    /**
     * Stays 0 when the launching intent has no "_action" extra. In that case no editor matches in
     * onItemSelect and the tap does nothing.
     */
    private int _action = 0;
    /**
     * Holds at most two items, in the order they are fed to the command. Reverse, remove, back and
     * a successful save all change it, and each change is followed by setItems.
     */
    private final List<MediaLoaderUtils.MediaItem> pickedItems = new ArrayList<>();

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Tints the platform SearchView's inner views white, wires show and hide to the search and
     * cancel actions, and filters the adapter as the user types.
     */
    private void prepareSearch(){
        final View searchBar = findViewById(R.id.lin_search);
        final SearchView mSearchView = (SearchView) findViewById(R.id.action_search_view);
        // The inner views are found by name at runtime. getIdentifier returns 0 when a name is
        // unknown, so each positive check skips tinting instead of casting a missing view.
        int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        if (searchPlateId > 0) {
            TextView searchPlate = (TextView) mSearchView.findViewById(searchPlateId);
            searchPlate.setTextColor(Color.WHITE);
        }
        int crossImageId = mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        if(crossImageId > 0) {
            ImageView crossImage = (ImageView) mSearchView.findViewById(crossImageId);
            crossImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        int searchImgId = mSearchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        if(searchImgId > 0) {
            ImageView crossImage = (ImageView) mSearchView.findViewById(searchImgId);
            crossImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        int mag_icon = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        if(mag_icon > 0) {
            ImageView crossImage = (ImageView) mSearchView.findViewById(mag_icon);
            crossImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // The hint is given as HTML so its font tag can colour the hint text light grey.
        mSearchView.setQueryHint(fromHtml( "<font color = #e8e8e8>" +
                getResources().getString(R.string.search_hint_audio)));
        // The bar is INVISIBLE rather than GONE, so it keeps its space while hidden.
        searchBar.setVisibility(View.INVISIBLE);

        findViewById(R.id.action_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
                searchBar.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears focus, empties the query text and collapses the view before
                // hiding the bar.
                mSearchView.clearFocus();
                mSearchView.setQuery("",false);
                mSearchView.setIconified(true);
                searchBar.setVisibility(View.INVISIBLE);
            }
        });

        // Keeps the search field expanded instead of collapsing to an icon.
        mSearchView.setIconifiedByDefault(false);
        // Stops the keyboard from switching to full-screen extract editing, which would hide the
        // list being filtered.
        mSearchView.setImeOptions(mSearchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke. mAdapter is read when the listener fires, so
                // creating it after prepareSearch in onCreate is fine.
                AudioPickerActivity.this.mAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private RecyclerView mRecyclerView;
    private AudioRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiopicker);
        mRecyclerView =  (RecyclerView) findViewById(R.id.rvVertical);
        prepareSearch();

        _action = getIntent().getIntExtra("_action", _action);
        // Only merge and mix need two inputs. Every other action opens an editor for one file.
        pickMultiple = (_action == ITask.TASK_MERGE_AUDIO || _action == ITask.TASK_MIX_AUDIO);

        mAdapter = new AudioRecyclerAdapter(this);
        mAdapter.setOnItemClickListener(new AudioRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MediaLoaderUtils.MediaItem data) {
                if (pickMultiple) onItemPick(data);
                else onItemSelect(data);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        // Must run after pickMultiple is set, since it returns at once when single mode is active.
        initMultiple();
    }

    @Override
    public void onBackPressed() {
        // With picks pending, the first back press clears them and hides the strip. Only a later
        // press leaves the screen.
        if (pickedItems.size() > 0){
            pickedItems.clear();
            setItems();
            return;
        }
        super.onBackPressed();
    }

    private View item1, item2;
    private ImageButton btnNext;
    private View btnReverse;
    /**
     * Looks up the strip views and wires the buttons only in multiple mode. setItems depends on
     * these fields, and it is only reached once items have been picked, which happens only in this
     * mode.
     */
    private void initMultiple(){
        if (!pickMultiple) return;
        btnNext = findViewById(R.id.button_next);
        btnReverse = findViewById(R.id.button_revese);
        item1 = findViewById(R.id.item_1);
        item2 = findViewById(R.id.item_2);
        btnReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping matters because the merge output plays the first item first.
                if (pickedItems.size() < 2) return;
                Collections.reverse(pickedItems);
                setItems();
            }
        });
        // Applies an opaque red tint. The icon then shows merge or mix to match the action.
        btnNext.setColorFilter(0xFFEA5050, PorterDuff.Mode.SRC_ATOP);
        btnNext.setImageResource(_action == ITask.TASK_MERGE_AUDIO ? R.drawable.merge_audio : R.drawable.mix_audio);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until exactly two items are picked.
                if (pickedItems.size() == 2){
                    long duration = 0;
                    List<String> inputs = new ArrayList<>();
                    for (MediaLoaderUtils.MediaItem item: pickedItems){
                        inputs.add(item.path);
                        // Merge plays the inputs back to back, so the durations add. Mix overlays
                        // them, so the longer one wins. For example, items of 30 and 45 give 75
                        // for merge and 45 for mix.
                        if (_action == ITask.TASK_MERGE_AUDIO){
                            duration += item.dur;
                        }else if (_action == ITask.TASK_MIX_AUDIO){
                            if (duration < item.dur) duration = item.dur;
                        }
                    }
                    System.out.println(duration + "\n" + inputs);
                    process(inputs, duration);
                }
            }
        });
    }

    /**
     * A third pick is ignored. Nothing stops the same item from being picked twice.
     */
    public void onItemPick(MediaLoaderUtils.MediaItem data){
        if (pickedItems.size() < 2){
            pickedItems.add(data);
            setItems();
        }
    }

    /**
     * Syncs the strip with pickedItems. Reverse and next appear only with two picks, and with none
     * the divider and strip are GONE, so they take no layout space.
     */
    private void setItems(){
        int n = pickedItems.size();
        btnReverse.setVisibility(n == 2 ? View.VISIBLE : View.INVISIBLE);
        btnNext.setVisibility(n == 2 ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.divider_shadow).setVisibility(n == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.lin_multiple).setVisibility(n == 0 ? View.GONE : View.VISIBLE);

        if (n == 0){
            item1.setVisibility(View.INVISIBLE);
            item2.setVisibility(View.INVISIBLE);
        }else if (n == 1){
            item1.setVisibility(View.VISIBLE);
            item2.setVisibility(View.INVISIBLE);
            setItem(item1, 0);
        }else {
            item1.setVisibility(View.VISIBLE);
            item2.setVisibility(View.VISIBLE);
            setItem(item1, 0);
            setItem(item2, 1);
        }
    }

    /**
     * Binds slot pos to pickedItems.get(pos). The caller must make sure that index exists.
     */
    private void setItem(View v, final int pos){
        MediaLoaderUtils.MediaItem data = pickedItems.get(pos);
        TextView tvTitle = v.findViewById(R.id.title);
        TextView tvSize = v.findViewById(R.id.size);
        TextView tvDur= v.findViewById(R.id.duration);
        ImageView thumb = v.findViewById(R.id.file_thumb);
        tvTitle.setText(data.name);
        tvSize.setText(data.size);
        tvDur.setText(data.duration);
        //load album art
        Picasso.with(this)
                .load(AudioRequestHandler.SCHEME_AUDIO + ":" + data.path)
                .placeholder(R.drawable.mp3)
                .fit()
                .error(R.drawable.mp3)
                .into(thumb);

        ImageButton btnClose = v.findViewById(R.id.btn_remove);
        btnClose.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos was captured when the slot was bound. Removing slot 0 while two are picked
                // moves the second item into slot 0, and setItems rebinds both slots. The size
                // check guards against a stale index.
                if (pickedItems.size() > pos) pickedItems.remove(pos);
                setItems();
            }
        });
    }

    /**
     * Maps the action code to its editor screen. Codes not listed, such as merge and mix, leave it
     * null and nothing starts.
     */
    private void onItemSelect(MediaLoaderUtils.MediaItem data){
        Intent it = null;
        switch (_action){
            case ITask.TASK_AUDIO_CUTTER:
                it = new Intent(this, CutAudioActivity.class);
                break;
            case ITask.TASK_AUDIO_INFO:
                it = new Intent(this, MediaInfoActivity.class);
                break;
            case ITask.TASK_REVERSE_AUDIO:
                it = new Intent(this, ReverseAudioActivity.class);
                break;
            case ITask.TASK_SPEED_AUDIO:
                it = new Intent(this, SpeedAudioActivity.class);
                break;
            case ITask.TASK_CHANGE_FORMAT_AUDIO:
                it = new Intent(this, AudioFormatActivity.class);
                break;
            case ITask.TASK_COMPRESS_AUDIO:
                it = new Intent(this, AudioCompressActivity.class);
                break;
            case ITask.TASK_TAG_EDITOR:
                it = new Intent(this, MetaTagActivity.class);
                break;
            case ITask.TASK_REMOVE_PART_AUDIO:
                it = new Intent(this, RemovePartActivity.class);
                break;
            case ITask.TASK_MUTE_PART_AUDIO:
                it = new Intent(this, MutePartActivity.class);
                break;
            case ITask.TASK_VOLUME_AUDIO:
                it = new Intent(this, BoostVolumeActivity.class);
                break;
        }
        if (it != null){
            // The editors read "result_file" as the input. Its presence also makes
            // BaseAudioTaskActivity's back handler skip relaunching the home screen. The theme
            // defaults to Theme_0 when the picker got none.
            it.putExtra("result_file", data.path)
                    .putExtra("duration", data.dur)
                    .putExtra("theme", getIntent().getIntExtra("theme", R.style.Theme_0));
            startActivity(it);
        }
    }

    /**
     * Offers the first input's base name with an mp3 extension as the default output, then builds
     * the two-input command once the user saves.
     */
    private void process(List<String> inputPaths, long duration){
        if (inputPaths.size() != 2) return;
        File inputFile = new File(inputPaths.get(0));
        final String DEFAULT_NAME = Utils.getFileNameWithoutExt(inputFile.getName());

        onSaveRequest(new SaveAsDialog.IOnSaveListener() {
            @Override
            public String outputName() {
                return DEFAULT_NAME;
            }

            @Override
            public String outputExt() {
                return "mp3";
            }

            @Override
            public void onSave(String name) {
                File outputFile;
                String[] commands;
                if (_action == ITask.TASK_MERGE_AUDIO){
                    outputFile = Utils.getOutputFile(name, "mp3", ITask.TASK_MERGE_AUDIO);
                    // In ffmpeg syntax, -y overwrites the output, and the concat filter joins
                    // audio stream 0 then stream 1 into a single audio-only stream, with no video.
                    commands = new String[] {
                            "-y",
                            "-i",
                            inputPaths.get(0),
                            "-i",
                            inputPaths.get(1),
                            "-filter_complex",
                            "[0:a][1:a]concat=n=2:v=0:a=1",
                            outputFile.getAbsolutePath()
                    };
                }else if (_action == ITask.TASK_MIX_AUDIO){
                    outputFile = Utils.getOutputFile(name, "mp3", ITask.TASK_MIX_AUDIO);
                    // amix overlays both inputs and runs until the longer one ends, fading over 3
                    // seconds when one input drops out.
                    commands = new String[] {
                            "-y",
                            "-i",
                            inputPaths.get(0),
                            "-i",
                            inputPaths.get(1),
                            "-filter_complex",
                            "amix=inputs=2:duration=longest:dropout_transition=3",
                            outputFile.getAbsolutePath()
                    };
                }else return;
                System.out.println("Commands:" + Arrays.asList(commands));
                Groundy groundy = Groundy.create(SingleTask.class)
                        .arg("input", inputPaths.get(0))
                        .arg("title", name)
                        .arg("type", "audio")
                        .arg("tasktype", _action)
                        .arg("output", outputFile.getAbsolutePath())
                        .arg("command", commands)
                        .arg("duration", duration);
                // The picks are cleared and the strip reset before the processing screen opens, so
                // returning here starts a fresh selection.
                pickedItems.clear();
                setItems();
                startActivity(ProcessTaskActivity.getStartIntent(AudioPickerActivity.this, groundy, false, duration));
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
