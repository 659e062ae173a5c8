/*
 * Shows the extra audio tools. Each button handler first checks canContinue, then asks for
 * permission with its own request code. If permission is already held, it opens
 * AudioPickerActivity with that tool's task type and theme. Otherwise permissionGranted maps the
 * request code back to the same handler, which runs again with a null view. onSplit has no request
 * code and opens nothing.
 */
package incredible.apps.mp3music.audioeditor.ui;

import android.os.Bundle;
import android.view.View;

import incredible.apps.mp3music.audioeditor.BaseActivity;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.task.ITask;

public class MoreToolActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moretools);
    }

    @Override
    protected void permissionGranted(int requestCode) {
        super.permissionGranted(requestCode);

        // Each code matches one handler below (110 mix through 117 compress, with no 113). Calling
        // the handler again repeats canContinue and requestPermission.
        if (requestCode == 110) {
            onMix(null);
        } else if (requestCode == 111) {
            onMutePart(null);
        } else if (requestCode == 112) {
            onRemovePart(null);
        } else if (requestCode == 114) {
            onReverse(null);
        } else if (requestCode == 115) {
            onSpeed(null);
        } else if (requestCode == 116) {
            onMediaInfo(null);
        } else if (requestCode == 117) {
            onCompress(null);
        }

    }

    public void onMix(View view) {

        if (!canContinue())
            return;

        // A true result means permission is already held; otherwise the picker opens from the
        // grant callback.
        if (requestPermission(110)) {
            // Each tool opens the picker with its own task type and theme style.
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_MIX_AUDIO, R.style.Theme_3);
        }
    }

    public void onMutePart(View view) {

        if (!canContinue())
            return;

        if (requestPermission(111)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_MUTE_PART_AUDIO, R.style.Theme_6);
        }
    }

    public void onRemovePart(View view) {

        if (!canContinue())
            return;

        if (requestPermission(112)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_REMOVE_PART_AUDIO, R.style.Theme_5);
        }
    }


    /**
     * Only the canContinue check runs here, and no picker is opened.
     */
    public void onSplit(View view) {

        if (!canContinue())
            return;
    }

    public void onReverse(View view) {
        if (!canContinue())
            return;

        if (requestPermission(114)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_REVERSE_AUDIO, R.style.Theme_1);
        }
    }


    public void onSpeed(View view) {

        if (!canContinue())
            return;

        if (requestPermission(115)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_SPEED_AUDIO, R.style.Theme_2);
        }
    }

    public void onMediaInfo(View view) {

        if (!canContinue())
            return;

        if (requestPermission(116)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_AUDIO_INFO, R.style.Theme_4);
        }
    }

    public void onCompress(View view) {

        if (!canContinue())
            return;

        if (requestPermission(117)) {
            AudioPickerActivity.startPickerIntent(this, ITask.TASK_COMPRESS_AUDIO, R.style.Theme_7);
        }
    }


}
