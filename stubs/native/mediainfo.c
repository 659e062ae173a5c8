/*
 * Stand-in for the app's native library libmediainfo: a small replacement written from this
 * app's calls, not the library's code. It hands the work to Debian's ffprobe program and
 * returns what ffprobe prints.
 */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* A malloc'd copy of the Java string's (modified) UTF-8 bytes. */
static char *copy(JNIEnv *env, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jstring JNICALL Java_incredible_inclib_processvideo_Incredibletool_mediaInfo(JNIEnv *env, jclass cls,
        jobjectArray jargs)
{
    jsize argc = (*env)->GetArrayLength(env, jargs);
    char **args = calloc(argc + 2, sizeof(char *));
    char *out = NULL;
    size_t len = 0, cap = 0;
    int i, fds[2], status = 1;
    pid_t pid;
    jstring result = NULL;

    args[0] = "ffprobe";
    for (i = 0; i < argc; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, jargs, i);
        args[i + 1] = copy(env, s);
        (*env)->DeleteLocalRef(env, s);
    }

    pipe2(fds, O_CLOEXEC);
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    int started = posix_spawnp(&pid, "ffprobe", &fa, NULL, args, environ) == 0;
    close(fds[1]);
    if (started) {
        ssize_t n;
        do {
            if (cap - len < 4096)
                out = realloc(out, cap = cap * 2 + 4096);
            n = read(fds[0], out + len, cap - len);
            if (n > 0)
                len += n;
        } while (n > 0);
        waitpid(pid, &status, 0);
    }
    close(fds[0]);
    posix_spawn_file_actions_destroy(&fa);
    for (i = 1; i <= argc; i++)
        free(args[i]);
    free(args);

    /* new String(bytes, "UTF-8"): ffprobe prints plain UTF-8, not JNI's modified UTF-8 */
    if (started && WIFEXITED(status) && WEXITSTATUS(status) == 0 && len > 0) {
        jbyteArray b = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, b, 0, len, (jbyte *) out);
        jclass sc = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
        result = (*env)->NewObject(env, sc, init, b, (*env)->NewStringUTF(env, "UTF-8"));
    }
    free(out);
    return result;
}
