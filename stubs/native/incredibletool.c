/*
 * Stand-in for the app's native library libincredibletool (its built-in ffmpeg): a small
 * replacement written from this app's calls, not the library's code. It hands the work to
 * Debian's ffmpeg program and reads the output time from ffmpeg's -progress report.
 */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static volatile pid_t child;

/* A malloc'd copy of the Java string's (modified) UTF-8 bytes. */
static char *copy(JNIEnv *env, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jint JNICALL Java_incredible_inclib_processvideo_Incredibletool_run(JNIEnv *env, jclass cls,
        jint argc, jobjectArray argv)
{
    static const char *head[] = {"ffmpeg", "-nostdin", "-nostats", "-loglevel", "error", "-progress", "pipe:1"};
    const int nhead = sizeof(head) / sizeof(head[0]);
    jmethodID onProgress = (*env)->GetStaticMethodID(env, cls, "onProgress", "(F)V");
    jmethodID onExecuted = (*env)->GetStaticMethodID(env, cls, "onExecuted", "(I)V");
    char **args = calloc(nhead + argc + 1, sizeof(char *));
    int i, fds[2], status = 127;
    pid_t pid;

    for (i = 0; i < nhead; i++)
        args[i] = strdup(head[i]);
    for (i = 0; i < argc; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, argv, i);
        args[nhead + i] = copy(env, s);
        (*env)->DeleteLocalRef(env, s);
    }

    /* ffmpeg's stdout (the progress report) goes to a pipe; stdin is /dev/null. */
    pipe2(fds, O_CLOEXEC);
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (posix_spawnp(&pid, "ffmpeg", &fa, NULL, args, environ) == 0) {
        child = pid;
        close(fds[1]);
        FILE *in = fdopen(fds[0], "r");
        char *line = NULL;
        size_t cap = 0;
        long long last = -1;
        while (getline(&line, &cap, in) > 0) {
            /* out_time_us= (and the older out_time_ms=, also microseconds); "N/A" before the first frame */
            if (strncmp(line, "out_time_us=", 12) && strncmp(line, "out_time_ms=", 12))
                continue;
            char *end;
            long long us = strtoll(line + 12, &end, 10);
            if (end != line + 12 && us > last) {
                last = us;
                if (!(*env)->ExceptionCheck(env))
                    (*env)->CallStaticVoidMethod(env, cls, onProgress, (jfloat) (us / 1e6));
            }
        }
        free(line);
        fclose(in);
        waitpid(pid, &status, 0);
        child = 0;
        status = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    } else {
        close(fds[0]);
        close(fds[1]);
    }
    posix_spawn_file_actions_destroy(&fa);
    for (i = 0; i < nhead + argc; i++)
        free(args[i]);
    free(args);

    /* With an exception pending from onProgress, run() throws it instead. */
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallStaticVoidMethod(env, cls, onExecuted, (jint) status);
    return status;
}

JNIEXPORT void JNICALL Java_incredible_inclib_processvideo_Incredibletool_exit(JNIEnv *env, jclass cls)
{
    pid_t pid = child;
    if (pid > 0)
        kill(pid, SIGKILL);
}
