/*
 * Home screen that launches each editing tool and shows a badge with the number of running tasks.
 * Each tool handler first checks canContinue, then calls requestPermission with its own request
 * code; when that returns true the picker or screen starts at once, otherwise permissionGranted
 * later maps the code back to the same handler. The badge reads the static RUNNING_TASK, refreshed
 * on resume and whenever a local broadcast reports a task added or completed. A nonzero count also
 * spins the task icon.
 */
package incredible.apps.mp3music.audioeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.task.ITask;
import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;
import incredible.apps.mp3music.audioeditor.ui.MyFilesActivity;

public class HomeActivity extends BaseActivity {
    /**
     * Intent extra keys shared with the screens started from here.
     */
    public static final String _EXTRA_ACTION = "_action";
    public static final String _EXTRA_TITLE = "_title";
    public static final String _EXTRA_FILE_PATH = "result_file";
    public static final String _EXTRA_THEME = "theme";
    public static final String _EXTRA_DURATION ="duration" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.main_content).setBackgroundResource(MusicEditorApp.isLight ? R.drawable.light_background : R.drawable.dark_background);
        findViewById(R.id.action_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, TaskActivity.class));
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskContract._ACTION_TASK_ADDED);
        filter.addAction(TaskContract._ACTION_COMPLETED);
        // Registered on the application context and released only in onDestroy, so broadcasts
        // arrive for the whole life of the activity, not just while it is visible.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mReceiver, filter);
    }

    /**
     * Built lazily on the first spin and dropped when spinning stops, so the next start creates a
     * fresh one.
     */
    private RotateAnimation animation;

    private void animate(boolean animate) {
        ImageView img = (ImageView) findViewById(R.id.im_running_task);
        // Clearing first means repeated calls never leave an older animation running under the new
        // one.
        img.clearAnimation();
        if (animate) {
            if (animation == null) {
                // One full turn around the icon's own center (pivot 0.5, 0.5 of its size) every
                // 2000 ms, repeating until cancelled.
                animation = new RotateAnimation(0.0f, 359f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(2000);
                animation.setRepeatCount(RotateAnimation.INFINITE);
            }
            img.startAnimation(animation);
            img.setImageResource(R.drawable.badge);
        } else {
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
            img.setImageResource(R.drawable.process_1);
        }
    }

    /**
     * Global count of running tasks, reset to 0 when the application starts; this screen only
     * reads it.
     */
    public static int RUNNING_TASK;

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the spinner, so resuming recomputes both the label and the animation from
        // the current count.
        invalidateCounter(RUNNING_TASK);
    }

    @Override
    protected void onPause() {
        animate(false);
        super.onPause();
    }

    private void invalidateCounter(int count) {
        // Example: a count of 2 shows the label "2" and starts spinning; 0 hides the label
        // (INVISIBLE keeps its layout space) and shows the idle icon.
        findViewById(R.id.tv_task_counter).setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        animate(count > 0);
        ((TextView) findViewById(R.id.tv_task_counter)).setText("" + count);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; the shared counter decides what is shown.
            invalidateCounter(RUNNING_TASK);
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void permissionGranted(int requestCode) {
        super.permissionGranted(requestCode);
        // These codes must match the ones passed to requestPermission in each handler. Handlers
        // are re-entered with a null view, which none of them read.
        if (requestCode == 100) {
            onConvert(null);
        } else if (requestCode == 101) {
            onCutter(null);
        } else if (requestCode == 102) {
            onChangeFormat(null);
        } else if (requestCode == 103) {
            onMerge(null);
        } else if (requestCode == 105) {
            onVolume(null);
        } else if (requestCode == 107) {
            onMoreTool(null);
        } else if (requestCode == 108) {
            onTagEdit(null);
        } else if (requestCode == 126) {
            onOuput(null);
        }
    }

    public void onAbout(View v) {
        startActivity(new Intent(this, InfoActivity.class));
    }


    /**
     * Each tool handler returns without doing anything when canContinue is false.
     */
    public void onConvert(View v) {
        if (!canContinue()) return;
        if (requestPermission(100)) {
            // Started for result with request code 1; the action extra 1 and Theme_1 are passed
            // along for the video album screen.
            startActivityForResult(new Intent(this, VideoAlbumActivity.class).putExtra(_EXTRA_ACTION, 1).putExtra(_EXTRA_THEME, R.style.Theme_1), 1);
        }
    }

    public void onCutter(View v) {
        if (!canContinue()) return;
        if (requestPermission(101)) {
            // The picker receives the task type to run and the theme to style itself with.
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_AUDIO_CUTTER, R.style.Theme_2);
        }
    }

    public void onChangeFormat(View v) {
        if (!canContinue()) return;

        if (requestPermission(102)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_CHANGE_FORMAT_AUDIO, R.style.Theme_4);
        }
    }

    public void onMerge(View v) {
        if (!canContinue()) return;
        if (requestPermission(103)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_MERGE_AUDIO, R.style.Theme_3);
        }
    }

    public void onVolume(View v) {
        if (!canContinue()) return;
        if (requestPermission(105)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_VOLUME_AUDIO, R.style.Theme_7);
        }
    }

    public void onMoreTool(View v) {
        if (!canContinue()) return;
        // No permission is requested before the extra tools screen, which is started for result
        // with request code 3.
        startActivityForResult(new Intent(this, MoreToolActivity.class).putExtra(_EXTRA_THEME, R.style.Theme_6), 3);
    }

    public void onTagEdit(View v) {
        if (!canContinue()) return;
        if (requestPermission(108)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_TAG_EDITOR, R.style.Theme_5);
        }
    }

    public void onOuput(View v) {
        if (!canContinue()) return;
        if (requestPermission(126)) {
            // Opens the list of output files for result with request code 0.
            startActivityForResult(new Intent(this, MyFilesActivity.class).putExtra(_EXTRA_THEME, R.style.Theme_0), 0);
        }
    }


}
