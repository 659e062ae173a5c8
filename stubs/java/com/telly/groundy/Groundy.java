/*
 * Stand-in for the Groundy library (com.telly.groundy): a small replacement written from this
 * app's calls, not the library's code. There is no service: tasks run one at a time on a
 * background thread of this process (see GroundyTask).
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes one task: its class and its arguments. Parcelling keeps both; callbacks are not
 * parcelled, so they are attached after the description arrives.
 */
public final class Groundy implements Parcelable {
    private final Class<? extends GroundyTask> mTaskClass;
    private final Bundle mArgs;
    private final List<Object> mCallbacks = new ArrayList<>();

    private Groundy(Class<? extends GroundyTask> taskClass, Bundle args) {
        mTaskClass = taskClass;
        mArgs = args;
    }

    public static Groundy create(Class<? extends GroundyTask> groundyTask) {
        return new Groundy(groundyTask, new Bundle());
    }

    public Groundy arg(String key, String value) {
        mArgs.putString(key, value);
        return this;
    }

    public Groundy arg(String key, int value) {
        mArgs.putInt(key, value);
        return this;
    }

    public Groundy arg(String key, long value) {
        mArgs.putLong(key, value);
        return this;
    }

    public Groundy arg(String key, String[] value) {
        mArgs.putStringArray(key, value);
        return this;
    }

    /**
     * Adds objects whose @OnProgress/@OnSuccess/@OnFailure/@OnCancel methods receive this task's
     * events on the main thread.
     */
    public Groundy callback(Object... callbacks) {
        Collections.addAll(mCallbacks, callbacks);
        return this;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    /**
     * Creates the task and its row in the task table (status "in queue") now, and runs it after
     * the tasks queued before it.
     */
    public TaskHandler queueUsing(Context context) {
        GroundyTask task;
        try {
            task = mTaskClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        task.queue(context, mArgs, mCallbacks);
        return new TaskHandler(task);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTaskClass.getName());
        dest.writeBundle(mArgs);
    }

    public static final Creator<Groundy> CREATOR = new Creator<Groundy>() {
        @Override
        public Groundy createFromParcel(Parcel source) {
            ClassLoader loader = Groundy.class.getClassLoader();
            try {
                Class<? extends GroundyTask> taskClass =
                        Class.forName(source.readString(), true, loader).asSubclass(GroundyTask.class);
                return new Groundy(taskClass, source.readBundle(loader));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Groundy[] newArray(int size) {
            return new Groundy[size];
        }
    };
}
