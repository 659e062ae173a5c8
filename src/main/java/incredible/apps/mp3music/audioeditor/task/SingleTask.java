/*
 * Runs one processing command for an audio job on a background task, showing progress on a 0 to
 * 100 notification bar with the output file's size as the message. Before the command it marks the
 * task as running with its duration. Afterwards it finalises the notification and writes the
 * completed or failed status and the output path to the task database. On success it returns the
 * title, output path and duration; no second command or temporary file is used.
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

public class SingleTask extends NotificationTask {


    private File output;
    /**
     * Cached duration; it stays 0 when no command is given, because getOutputDuration is then
     * never called.
     */
    private long duration = 0;

    public SingleTask() {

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
        return null;
    }

    @Override
    public String getTempOutputPath() {
        return null;
    }

    @Override
    public long getOutputDuration() {
        if (duration > 0) {
            return duration;
        }
        // A value of -1 makes the method probe the input file's audio duration. Other non-positive
        // values are returned and read again on each call.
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
        // The message is empty until the output file exists.
        String message = (output != null && output.exists()) ? Utils.humanReadableByteCount(output.length(), false) : "";
        setProgress(100, progress, message);
    }

    @Override
    protected Intent getContentIntent(boolean isCompleted) {
        Intent contentIntent = new Intent(getContext(), TaskActivity.class); // default intent

        if (isCompleted) {
            if (output != null && output.exists()) {
                contentIntent = new Intent(getContext(), AudioPlayer.class);
                contentIntent.setData(Utils.getUriFromFile(getContext(), output));
            }
        }
        return contentIntent;
    }

    @Override
    protected TaskResult doInBackground() {

        final int result;
        final String cmds[] = getCommand();

        // No command counts as failure with result 1.
        if (cmds == null) {
            result = 1;
        } else {
            long duration = getOutputDuration();
            // Set before the command runs so progress updates can report the output file's growing
            // size.
            output = new File(getOutputPath());
            setMessage(getTitle(), getContext().getString(R.string.notification_in_queue));
            updateDuration(TaskContract.STATUS.TASK_STATUS_RUNNING, duration);
            result = Incredibletool.processTask(cmds, duration, new Incredibletool.IOnUpdateListener() {
                @Override
                public void onUpdateListener(int progress, float time, long duration) {
                    setProgress(progress, time);
                }
            });
        }


        onCompleted(result == 0);
        // duration here is the field, cached by getOutputDuration above, or 0 when no command ran;
        // the local declared in the else block is out of scope.
        TaskContract.updateTaskFinal(getContext(), getTaskDbId(), getOutputPath(),
                result == 0 ? TaskContract.STATUS.TASK_STATUS_COMPLETED : TaskContract.STATUS.TASK_STATUS_FAILED, getStartId(), duration);

        if (result == 0)
            return succeeded().add(PARAM_TITLE, getTitle())
                    .add(PARAM_OUTPUT, output.getAbsolutePath())
                    .add(PARAM_DURATION, duration);
        else
            return failed().add("com.telly.groundy.key.ERROR", "failed to execute");
    }

    @Override
    public void pushToForeground(boolean isForeground) {
        createNotification(getTitle(), isForeground);
    }

}
