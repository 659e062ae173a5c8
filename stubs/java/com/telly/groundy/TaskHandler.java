/*
 * Stand-in for the Groundy library (com.telly.groundy): a small replacement written from this
 * app's calls, not the library's code.
 */
package com.telly.groundy;

import android.content.Context;

/**
 * Returned by Groundy.queueUsing; controls one queued or running task.
 */
public class TaskHandler {
    private final GroundyTask mTask;

    TaskHandler(GroundyTask task) {
        mTask = task;
    }

    /**
     * No callback receives events of this task after this call.
     */
    public void clearCallbacks() {
        mTask.clearCallbacks();
    }

    /**
     * Passes isForeground to the task's pushToForeground, at once if it is running, otherwise
     * just before it starts. The context is not needed here: the task already has one.
     */
    public void pushtoBackground(Context context, boolean isForeground) {
        mTask.requestForeground(isForeground);
    }
}
