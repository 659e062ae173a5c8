/*
 * Shared contract for background audio tasks. It holds the argument keys a caller places in a
 * task's arguments, the result-message key and the numeric task kinds. It also declares the
 * getters each task implements to expose its commands, paths and duration.
 */
package incredible.apps.mp3music.audioeditor.task;

public interface ITask {

    String TYPE_AUDIO = "audio";
    String TYPE_VIDEO = "video";

    /**
     * Key for the progress or status text in the bundle that NotificationTask passes to
     * updateProgress.
     */
    String RESULT_MESSAGE = "_message";

    String PARAM_TITLE = "title";
    String PARAM_INPUT = "input";
    String PARAM_OUTPUT = "output";
    String PARAM_TEMP_OUTPUT = "temp_output"; // only use when 2 commands
    String PARAM_COMMAND = "command";
    String PARAM_COMMAND2 = "command2";
    String PARAM_TASKTYPE = "tasktype";
    String PARAM_TYPE = "type";
    String PARAM_DURATION = "duration";

    int TASK_AUDIO_CUTTER = 0;
    int TASK_VIDEO_TO_AUDIO = 1;
    int TASK_MERGE_AUDIO = 2;
    int TASK_CHANGE_FORMAT_AUDIO = 3;
    int TASK_COMPRESS_AUDIO = 4;
    int TASK_TAG_EDITOR = 5;
    int TASK_MIX_AUDIO = 6;
    int TASK_REVERSE_AUDIO = 7;
    int TASK_SPEED_AUDIO = 8;
    int TASK_REMOVE_PART_AUDIO = 9;
    int TASK_MUTE_PART_AUDIO = 10;
    int TASK_VOLUME_AUDIO = 11;
    int TASK_AUDIO_INFO = 12;

    String[] getCommand();

    String[] getCommand2();

    String getTitle();

    String getInputPath();

    String getOutputPath();

    String getTempOutputPath();

    long getOutputDuration();
}
