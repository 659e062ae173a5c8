/*
 * Shows the device's videos grouped by album in a vertical list, with each album row carrying its
 * own horizontal strip of videos. permissionGranted starts loading and permissionDenied closes the
 * screen. load gathers albums and their videos on a background thread into mArrayList, then hands
 * that list to AlbumViewAdapter on the UI thread. Coming back from a screen opened with request
 * code 1 loads everything again.
 */
package incredible.apps.mp3music.audioeditor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3music.audioeditor.adapter.AlbumViewAdapter;
import incredible.apps.mp3music.audioeditor.util.BackgroundExecutor;
import incredible.apps.mp3music.audioeditor.util.MediaLoaderUtils;
import incredible.apps.mp3music.audioeditor.util.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

public class VideoAlbumActivity extends BaseActivity {

  private AlbumViewAdapter mAdapter;
  private RecyclerView rvVertical;
  private List<MediaLoaderUtils.AlbumItem> mArrayList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_videopicker);
    // Picks one of two opaque background colours depending on MusicEditorApp.isLight.
    findViewById(R.id.main_content).setBackgroundColor(MusicEditorApp.isLight?0xFFEFEFEF:0xFF040F1C);
    rvVertical = (RecyclerView) findViewById(R.id.rvVertical);
    rvVertical.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
    mAdapter = new AlbumViewAdapter(this);
    rvVertical.setAdapter(mAdapter);
    checkStoragePermission();
  }

  @Override
  protected void permissionGranted() {
    super.permissionGranted();
    load();
  }

  @Override
  protected void permissionDenied() {
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // AlbumViewAdapter opens VideoListActivity with request code 1, so coming back from that list
    // reloads the albums.
    if (requestCode == 1) {
      load();
    }
  }

  private boolean requested = false;

  @Override
  protected void onResume() {
    // The permission recheck runs only while requested is set, and clearing the flag limits it to
    // one recheck per request.
    if (requested) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        load();
      }
      requested = false;
    }
    super.onResume();
  }

  private void load() {
    ((TextView) findViewById(R.id.empty_text)).setText(R.string.no_files);
    // The empty message stays hidden while loading, so it does not appear next to the progress
    // indicator.
    findViewById(R.id.empty_text).setVisibility(View.GONE);
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "") {
      @Override
      public void execute() {
        mArrayList.clear();
        List<MediaLoaderUtils.AlbumItem> list = MediaLoaderUtils.getInstance().getAlbumVideoNoCount(
                getApplicationContext());
        if (list.size() > 0) {
          for (MediaLoaderUtils.AlbumItem item : list) {
            item.items = MediaLoaderUtils.getInstance().getVideosNoCount(
                    getApplicationContext(), item.id);
            // Albums without videos are dropped: one with 5 videos is kept with count 5, and one
            // with 0 is left out.
            if (item.items.size() > 0) {
              item.count = item.items.size();
              mArrayList.add(item);
            }
          }
        }
        UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
            // Views are left alone once the activity is finishing, since loading may end after the
            // user has left.
            if (!isFinishing()) {
              if (mArrayList.size() == 0 ) {
                findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
              }
              findViewById(R.id.loading_progress).setVisibility(View.GONE);
              mAdapter.setList(mArrayList);
            }

          }
        }, 0l);
      }
    });
  }
}
