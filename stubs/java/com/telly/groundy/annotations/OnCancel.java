/*
 * Stand-in for the Groundy library (com.telly.groundy): a small replacement written from this
 * app's calls, not the library's code.
 */
package com.telly.groundy.annotations;

import com.telly.groundy.GroundyTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a callback method for a cancelled task (no task here reports one).
 * value names the task classes whose events it receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnCancel {
    Class<? extends GroundyTask>[] value();
}
