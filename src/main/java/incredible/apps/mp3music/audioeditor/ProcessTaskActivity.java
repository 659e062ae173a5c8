/*
 * Shows the progress of one Groundy task and reacts to its outcome. The caller builds the start
 * intent with the parcelable task, a dual flag and a formatted duration. onCreate reads the task
 * arguments for the title, output folder and type icon, attaches one of two annotated callback
 * objects chosen by the dual flag, and queues the task. Progress events update the bar and
 * percentage; success opens the player on the output file and closes the task stack; failure or
 * cancellation shows a dialog that closes this screen. onDestroy detaches the callbacks.
 */
package incredible.apps.mp3music.audioeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3music.audioeditor.task.DualTask;
import incredible.apps.mp3music.audioeditor.task.SingleTask;
import incredible.apps.mp3music.audioeditor.util.ThemeUtils;
import incredible.apps.mp3music.audioeditor.util.Utils;

import java.io.File;

public class ProcessTaskActivity extends BaseActivity {
    private ProgressBar mProgressBar;
    private TextView mTextMessage;
    private TextView mTextTitle, mTextSize, mTextPath, mTextDuration;
    private ImageView mImTag;
    private TaskHandler handler;
    private String type;
    private int taskType;

    /**
     * The duration is formatted here, after narrowing the long to int, so this screen only
     * displays the resulting text.
     */
    public final static Intent getStartIntent(Activity activity, Groundy task, boolean dual, long duration) {
        final Intent intent = new Intent(activity, ProcessTaskActivity.class);
        intent.putExtra("TASK", task);
        intent.putExtra("DUAL", dual);
        intent.putExtra("DURATION", Utils.stringForTime((int) duration));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processtask);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mTextMessage = (TextView) findViewById(R.id.tv_progress);
        mTextTitle = (TextView) findViewById(R.id.title);
        mTextPath = (TextView) findViewById(R.id.path);
        mTextDuration = (TextView) findViewById(R.id.duration);
        mTextSize = (TextView) findViewById(R.id.size);
        this.findViewById(R.id.file_tag).setVisibility(View.INVISIBLE);
        mImTag = (ImageView) findViewById(R.id.file_thumb);
        mImTag.setColorFilter(MusicEditorApp.isLight ? Color.GRAY : Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        findViewById(R.id.root).setBackgroundColor(
                MusicEditorApp.isLight ? Color.WHITE : Color.BLACK);
        Bundle extras = getIntent().getExtras();
        Groundy task = extras.getParcelable("TASK");
        // Both callback objects read this field when scaling the percentage, so it is set before
        // either is attached.
        dual = extras.getBoolean("DUAL", false);
        if (dual) {
            // Groundy delivers events only to methods annotated with the matching task class, so a
            // dual task needs the DualTask object and a single task the SingleTask object.
            task.callback(mCallbackDual);
        } else {
            task.callback(mCallback);
        }
        Bundle bundle = task.getArgs();
        String output = bundle.getString("output");
        // A null output, or a path with no parent folder, makes the File constructor or
        // getParentFile fail, and the raw string is shown instead.
        try {
            File fi = new File(output);
            mTextPath.setText(fi.getParentFile().getAbsolutePath());
        } catch (Exception e) {
            mTextPath.setText(output);
        }
        mTextTitle.setText(bundle.getString("title"));
        type = bundle.getString("type");
        taskType = bundle.getInt("tasktype");
        mTextDuration.setText(extras.getString("DURATION", ""));
        mImTag.setImageResource(Utils.translateTaskToDrawable(taskType));
        // dual tasks report progress up to 200
        mProgressBar.setMax(dual ? 200 : 100);
        // Queued through the application context rather than the activity; the returned handler is
        // kept so onDestroy can clear the callbacks.
        handler = task.queueUsing(getApplicationContext());
        handler.pushtoBackground(getApplicationContext(), true);
        System.out.println("type:" + type + "\ttaskType:" + taskType);
    }

    /**
     * Set once in onCreate from the DUAL extra.
     */
    boolean dual;
    public final Object mCallbackDual = new Object() {
        @OnProgress(DualTask.class)
        public void onNiceProgress(@Param("com.telly.groundy.key.PROGRESS") int progress, @Param("_message") String msg) {
            // Negative progress updates only the message line and leaves the bar and percentage
            // unchanged.
            if (progress >= 0) {
                int percent = progress;
                if (dual) {
                    percent = progress / 2;
                }
                mTextMessage.setText(percent + "%");
                mProgressBar.setProgress(progress);
            }
            mTextSize.setText(msg);
        }

        @OnSuccess(DualTask.class)
        public void onBeautifulSuccess(@Param("title") String title, @Param("output") String output, @Param("duration") long duration) {
            onSuccess(title, output, duration);
        }

        @OnCancel(DualTask.class)
        public void onCancel(@Param("com.telly.groundy.key.ERROR") String error) {
            onCancelled(error);
        }

        @OnFailure(DualTask.class)
        public void onTragedy(@Param("com.telly.groundy.key.ERROR") String error) {
            onFailed(error);
        }
    };
    /**
     * Same handlers bound to SingleTask; this object is attached only when dual is false, so
     * percent always equals progress on a 0 to 100 bar.
     */
    public final Object mCallback = new Object() {

        @OnProgress(SingleTask.class)
        public void onNiceProgress(@Param("com.telly.groundy.key.PROGRESS") int progress, @Param("_message") String msg) {
            if (progress >= 0) {
                int percent = progress;
                if (dual) {
                    percent = progress / 2;
                }
                mTextMessage.setText(percent + "%");
                mProgressBar.setProgress(progress);
            }
            mTextSize.setText(msg);
        }

        @OnSuccess(SingleTask.class)
        public void onBeautifulSuccess(@Param("title") String title, @Param("output") String output, @Param("duration") long duration) {
            onSuccess(title, output, duration);
        }


        @OnFailure(SingleTask.class)
        public void onTragedy(@Param("com.telly.groundy.key.ERROR") String error) {
            onFailed(error);
        }

        @OnCancel(SingleTask.class)
        public void onCancel(@Param("com.telly.groundy.key.ERROR") String error) {
            onCancelled(error);
        }
    };

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.clearCallbacks();
        }

        super.onDestroy();
    }

    private void onSuccess(String title, String output, long duration) {
        // Opens the player on the output path; finishAffinity then closes this activity and those
        // below it in the task with the same affinity, so Back does not return into the editing
        // flow.
        startActivity(new Intent(this, AudioPlayer.class).putExtra(HomeActivity._EXTRA_FILE_PATH, output));
        this.finishAffinity();

    }

    private void onFailed(String error) {
        // Shows a generic write-error message rather than the task's error text; pressing OK
        // finishes the screen.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(getResources().getText(R.string.write_error))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        ProcessTaskActivity.this.finish();
                    }
                })
                .create();
        // The window exists once create() has run, so the themed background is set before show().
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        dialog.show();
    }

    /**
     * Cancellation shows the same dialog as failure and also finishes the screen on OK.
     */
    private void onCancelled(String error) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(getResources().getText(R.string.write_error))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        ProcessTaskActivity.this.finish();
                    }
                })
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        dialog.show();
    }
}
