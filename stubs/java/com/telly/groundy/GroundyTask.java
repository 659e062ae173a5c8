/*
 * Stand-in for the Groundy library (com.telly.groundy): a small replacement written from this
 * app's calls, not the library's code. This variant also keeps the app's task table
 * (TaskContract): queueing a task creates its row, and getTaskDbId gives that row's _id.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3music.audioeditor.db.TaskContract;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of background work. doInBackground runs on one shared worker thread, so tasks run one
 * after another in the order they were queued; events reach the callbacks on the main thread.
 */
public abstract class GroundyTask {
    static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";
    static final String KEY_ERROR = "com.telly.groundy.key.ERROR";

    private static final AtomicInteger sLastStartId = new AtomicInteger();
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "groundy-worker");
        // Waiting or blocked tasks must not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private Context mContext;
    private Bundle mArgs;
    private int mStartId;
    private int mTaskDbId;
    private List<Object> mCallbacks;
    private Handler mMainHandler;
    private boolean mStarted;
    private Boolean mPendingForeground;

    protected GroundyTask() {
    }

    void queue(Context context, Bundle args, List<Object> callbacks) {
        mContext = context;
        mArgs = args;
        mCallbacks = callbacks;
        mMainHandler = new Handler(Looper.getMainLooper());
        mStartId = sLastStartId.incrementAndGet();
        mTaskDbId = TaskContract.createNewTask(context, mStartId, args.getInt("tasktype"),
                args.getString("type"), args.getString("title"), args.getString("output"),
                args.getLong("duration"));
        sWorker.execute(this::run);
    }

    private void run() {
        Boolean foreground;
        synchronized (this) {
            mStarted = true;
            foreground = mPendingForeground;
        }
        if (foreground != null) {
            pushToForeground(foreground);
        }
        TaskResult result;
        try {
            result = doInBackground();
        } catch (Exception e) {
            e.printStackTrace();
            result = failed().add(KEY_ERROR, String.valueOf(e));
        }
        deliver(result.mCallbackType, result.mData);
    }

    /**
     * Calls pushToForeground now if the task is running, otherwise just before doInBackground.
     */
    void requestForeground(boolean isForeground) {
        synchronized (this) {
            if (!mStarted) {
                mPendingForeground = isForeground;
                return;
            }
        }
        pushToForeground(isForeground);
    }

    /**
     * Called on the main thread, where deliveries run, so none arrives after it.
     */
    void clearCallbacks() {
        mCallbacks.clear();
    }

    protected abstract TaskResult doInBackground();

    /**
     * Called through TaskHandler.pushtoBackground; tasks that show a notification override it.
     */
    protected void pushToForeground(boolean isForeground) {
    }

    /**
     * Hook for a task cut short by the end of the service that runs it. This replacement has no
     * service, so nothing calls it.
     */
    public void onServiceDestroy() {
    }

    protected final Context getContext() {
        return mContext;
    }

    /**
     * A number unique to this task within the process, starting at 1.
     */
    protected final int getStartId() {
        return mStartId;
    }

    /**
     * The _id of this task's row in the task table.
     */
    protected final int getTaskDbId() {
        return mTaskDbId;
    }

    protected Bundle getArgs() {
        return mArgs;
    }

    protected String getStringArg(String key) {
        return mArgs.getString(key);
    }

    protected long getLongArg(String key) {
        return mArgs.getLong(key);
    }

    /**
     * Stores the status and, when positive, the duration in this task's row.
     */
    protected void updateDuration(int status, long durationMs) {
        TaskContract.updateTaskStatus(mContext, mTaskDbId, status, durationMs);
    }

    protected TaskResult succeeded() {
        return new TaskResult(OnSuccess.class);
    }

    protected TaskResult failed() {
        return new TaskResult(OnFailure.class);
    }

    /**
     * Sends the progress under "com.telly.groundy.key.PROGRESS", together with the extras, to
     * the @OnProgress callbacks.
     */
    public void updateProgress(int progress, Bundle extras) {
        Bundle data = new Bundle(extras);
        data.putInt(KEY_PROGRESS, progress);
        deliver(OnProgress.class, data);
    }

    /**
     * On the main thread, calls every callback method carrying the given annotation whose value
     * lists this task's class, each @Param argument taken from data by its key (missing keys give
     * null, 0 or false).
     */
    private void deliver(Class<? extends Annotation> callbackType, Bundle data) {
        mMainHandler.post(() -> {
            for (Object callback : new ArrayList<>(mCallbacks)) {
                for (Method method : callback.getClass().getDeclaredMethods()) {
                    Annotation annotation = method.getAnnotation(callbackType);
                    if (annotation != null && handles(annotation)) {
                        invoke(callback, method, data);
                    }
                }
            }
        });
    }

    private boolean handles(Annotation annotation) {
        try {
            Class<?>[] taskClasses = (Class<?>[]) annotation.annotationType().getMethod("value").invoke(annotation);
            for (Class<?> taskClass : taskClasses) {
                if (taskClass.isAssignableFrom(getClass())) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void invoke(Object callback, Method method, Bundle data) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Param) {
                    values[i] = data.get(((Param) annotation).value());
                }
            }
            if (values[i] == null && types[i].isPrimitive()) {
                // the default value of the primitive type
                values[i] = Array.get(Array.newInstance(types[i], 1), 0);
            }
        }
        try {
            method.setAccessible(true);
            method.invoke(callback, values);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
