/*
 * Runs an audio job as two processing commands in sequence on a background task, with one
 * notification whose progress bar spans both steps. The first command's progress fills 0 to 100 of
 * a 200-step bar and reports the size of the temporary file. The second fills 100 to 200 and
 * reports the size of the final output. The second command runs only when the first returns 0, and
 * the temporary file is deleted either way. The final status, output path and duration are written
 * to the task database before the result is returned.
 */
package incredible.apps.mp3music.audioeditor.task;

import android.content.Intent;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3music.audioeditor.AudioPlayer;
import incredible.apps.mp3music.audioeditor.R;
import incredible.apps.mp3music.audioeditor.TaskActivity;
import incredible.apps.mp3music.audioeditor.db.TaskContract;
import incredible.apps.mp3music.audioeditor.util.Utils;
import incredible.inclib.processvideo.IncredibleMeta;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

public class DualTask extends NotificationTask {

    /**
     * Final output file, assigned only when the second command starts. It stays null if the first
     * step fails or there is no second command, so the completion notification then gets the
     * default intent and no media scan.
     */
    private File output;
    /**
     * Cached output duration; it stays 0 until getOutputDuration finds a positive value.
     */
    private long duration;

    public DualTask() {

    }

    @Override
    public String getTitle() {
        return getStringArg(PARAM_TITLE);
    }

    @Override
    public String getInputPath() {
        return getStringArg(PARAM_INPUT);
    }

    @Override
    public String getOutputPath() {
        return getStringArg(PARAM_OUTPUT);
    }

    @Override
    public String[] getCommand() {
        return getArgs().getStringArray(PARAM_COMMAND);
    }

    @Override
    public String[] getCommand2() {
        return getArgs().getStringArray(PARAM_COMMAND2);
    }

    @Override
    public long getOutputDuration() {
        if (duration > 0) {
            return duration;
        }
        // A value of -1 makes the method probe the input file for its audio duration. Any other
        // non-positive value is returned as is and read again on the next call.
        duration = getLongArg(PARAM_DURATION);
        if (duration == -1) {
            IncredibleMeta meta = IncredibleMeta.get();
            duration = meta.getAudioDuration(getInputPath());
        }
        return duration;
    }

    @Override
    protected void onCompleted(boolean isCompleted) {
        onCompleted(output, isCompleted);
    }

    @Override
    protected void setProgress(int progress, float time) {
        String message;
        if (output != null && output.exists()) {
            message = getContext().getString(R.string.notification_step, 2) + " - " +
                    Utils.humanReadableByteCount(output.length(), false);
        } else {
            message = getContext().getString(R.string.notification_step, 2);
        }

        // Offsets the second step by 100 on a bar of 200, so progress 40 from the second command
        // shows as 140 of 200.
        setProgress(200, 100 + progress, message);
    }

    @Override
    protected Intent getContentIntent(boolean isCompleted) {
        Intent contentIntent = new Intent(getContext(), TaskActivity.class); // default intent

        if (isCompleted) {
            if (output != null && output.exists()) {
                contentIntent = new Intent(getContext(), AudioPlayer.class); // it has been completed and success
                contentIntent.setData(Utils.getUriFromFile(getContext(), output));
            }
        }
        return contentIntent;
    }

    @Override
    public String getTempOutputPath() {
        return getStringArg(PARAM_TEMP_OUTPUT);
    }

    @Override
    protected TaskResult doInBackground() {
        final int result1;
        final int result2;

        final String cmds[] = getCommand();

        File tempOutput = new File(getTempOutputPath());
        // With no first command the job counts as failed with code 1, which also skips the second
        // step.
        if (cmds == null) {
            result1 = 1;
        } else {
            long duration = getOutputDuration();
            // Marks the task as running in the database, with its duration, before the first
            // command starts.
            updateDuration(TaskContract.STATUS.TASK_STATUS_RUNNING, duration);
            setMessage(getTitle(), getContext().getString(R.string.notification_in_queue));
            result1 = Incredibletool.processTask(cmds, duration, new Incredibletool.IOnUpdateListener() {
                @Override
                public void onUpdateListener(int progress, float time, long duration) {
                    String message;
                    if (tempOutput != null && tempOutput.exists()) {
                        message = getContext().getString(R.string.notification_step, 1) + " - " +
                                Utils.humanReadableByteCount(tempOutput.length(), false);
                    } else {
                        message = getContext().getString(R.string.notification_step, 1);
                    }
                    // The first step's progress is passed through unchanged, so it fills the lower
                    // half of the 200-step bar.
                    setProgress(200, progress, message);
                }
            });
        }

        String cmds2[] = getCommand2();
        // A result of 0 from processTask is treated as success; any other value fails the job.
        if (result1 == 0 && cmds2 != null) {
            output = new File(getOutputPath());
            setMessage(getTitle(), getContext().getString(R.string.notification_in_queue));
            result2 = Incredibletool.processTask(cmds2, getOutputDuration(), new Incredibletool.IOnUpdateListener() {
                @Override
                public void onUpdateListener(int progress, float time, long duration) {
                    setProgress(progress, time);
                }
            });
        } else {
            result2 = 1;
        }

        // Deleted whether or not the steps succeeded.
        Utils.deleteFile(tempOutput);

        // Finalises the notification and starts a media scan of the output before the database
        // gets its final status.
        onCompleted(result2 == 0);

        TaskContract.updateTaskFinal(getContext(), getTaskDbId(), getOutputPath(),
                result2 == 0 ? TaskContract.STATUS.TASK_STATUS_COMPLETED : TaskContract.STATUS.TASK_STATUS_FAILED, getStartId(), getOutputDuration());

        // output is non-null here because result2 is 0 only when the second command ran.
        if (result2 == 0)
            return succeeded().add(PARAM_TITLE, getTitle())
                    .add(PARAM_OUTPUT, output.getAbsolutePath())
                    .add(PARAM_DURATION, getOutputDuration());
        else
            return failed();


    }

    @Override
    public void pushToForeground(boolean isForeground) {
        createNotification(getTitle(), isForeground);
    }
}
