/*
 * Stand-in for the Groundy library (com.telly.groundy): a small replacement written from this
 * app's calls, not the library's code.
 */
package com.telly.groundy;

import android.os.Bundle;

import java.lang.annotation.Annotation;

/**
 * The outcome of doInBackground: which callbacks receive it and the values they read.
 */
public class TaskResult {
    final Class<? extends Annotation> mCallbackType;
    final Bundle mData = new Bundle();

    TaskResult(Class<? extends Annotation> callbackType) {
        mCallbackType = callbackType;
    }

    public TaskResult add(String key, String value) {
        mData.putString(key, value);
        return this;
    }

    public TaskResult add(String key, long value) {
        mData.putLong(key, value);
        return this;
    }
}
