/*
 * Stand-in for libnative-lib.so of the embedded Node.js runtime for Android, which can't be had
 * here. It implements Node's four native methods by handing on to the machine's real `node`
 * (from PATH) in a child process that preloads setup.js from the plug-in's node folder.
 * Child fds: 1 and 2 are read as lines into OnOutput and OnError, 3 carries runJS code
 * ("filename\0js\0"), 4 carries parent.exec requests ("id\0cmds\0wait\0") into OnExec and 5 the
 * replies ("result\0"). The child ends when this side of fd 3 closes.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <libgen.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static JavaVM *g_vm;
static char g_setup[4096];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_js = -1; /* this side of the running child's fd 3 */
static int g_started; /* counts the children started, so that each knows if it is still current */
static jclass g_string;
static jstring g_charset;
static jmethodID g_newString, g_getBytes;

struct reader {
    jobject node;
    int fd;
    char delim;
    int reply; /* requests only: this side of the child's fd 5 */
    jmethodID method;
    jstring fields[2];
    int count;
};

static jstring newString(JNIEnv *env, const char *s, size_t n) {
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
    jstring str = (*env)->NewObject(env, g_string, g_newString, bytes, g_charset);
    (*env)->DeleteLocalRef(env, bytes);
    return str;
}

/* The UTF-8 bytes of s, NUL-terminated, in a buffer that the caller frees. */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, g_getBytes, g_charset);
    *len = (*env)->GetArrayLength(env, bytes);
    char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, *len, (jbyte *)buf);
    buf[*len] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    return buf;
}

static void writeAll(int fd, const char *s, size_t n) {
    for (ssize_t w; n > 0; s += w, n -= w)
        if ((w = write(fd, s, n)) < 0) return;
}

/* One line of output, or one field of a request. */
static void piece(JNIEnv *env, struct reader *r, const char *s, size_t n) {
    if (r->delim == '\n') {
        jstring line = newString(env, s, n);
        (*env)->CallVoidMethod(env, r->node, r->method, line);
        (*env)->DeleteLocalRef(env, line);
    } else if (r->count < 2) {
        r->fields[r->count++] = newString(env, s, n);
    } else {
        jboolean wait = n > 0 && s[0] == '1';
        jstring res = (*env)->CallObjectMethod(env, r->node, r->method, r->fields[0], r->fields[1], wait);
        (*env)->ExceptionClear(env);
        if (wait) {
            size_t len = 0;
            char *out = res ? utf8(env, res, &len) : calloc(1, 1);
            writeAll(r->reply, out, len + 1);
            free(out);
        }
        (*env)->DeleteLocalRef(env, r->fields[0]);
        (*env)->DeleteLocalRef(env, r->fields[1]);
        if (res) (*env)->DeleteLocalRef(env, res);
        r->count = 0;
    }
    (*env)->ExceptionClear(env);
}

/* Splits what the child writes on r->fd at r->delim and hands each piece on, until EOF. */
static void *readPieces(void *arg) {
    struct reader *r = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    char buf[65536];
    size_t used = 0;
    for (;;) {
        ssize_t n = read(r->fd, buf + used, sizeof(buf) - used);
        if (n < 0 && errno == EINTR) continue;
        size_t end = used + (n > 0 ? n : 0), start = 0;
        for (size_t i = used; i < end; i++)
            if (buf[i] == r->delim) {
                piece(env, r, buf + start, i - start);
                start = i + 1;
            }
        if (end > start && (n <= 0 || (start == 0 && end == sizeof(buf)))) {
            piece(env, r, buf + start, end - start);
            start = end;
        }
        used = end - start;
        memmove(buf, buf + start, used);
        if (n <= 0) break;
    }
    close(r->fd);
    if (r->reply >= 0) close(r->reply);
    (*env)->DeleteGlobalRef(env, r->node);
    free(r);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static pthread_t startReader(JNIEnv *env, jobject node, int fd, char delim, int reply,
                             const char *name, const char *sig) {
    struct reader *r = calloc(1, sizeof(*r));
    r->node = (*env)->NewGlobalRef(env, node);
    r->fd = fd;
    r->delim = delim;
    r->reply = reply;
    r->method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, node), name, sig);
    pthread_t t;
    pthread_create(&t, NULL, readPieces, r);
    return t;
}

static jstring getEnv(JNIEnv *env, jobject self, jstring name) {
    size_t len;
    char *n = utf8(env, name, &len);
    const char *v = getenv(n);
    free(n);
    return v ? newString(env, v, strlen(v)) : NULL;
}

static jobject integer(JNIEnv *env, int value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, cls, valueOf, value);
}

static jobject setEnv(JNIEnv *env, jobject self, jstring key, jstring value) {
    size_t len;
    char *k = utf8(env, key, &len), *v = utf8(env, value, &len);
    int rc = setenv(k, v, 1);
    free(k);
    free(v);
    return integer(env, rc);
}

static jobject startNodeWithArguments(JNIEnv *env, jobject self, jobjectArray args, jboolean legacy) {
    int out[2], err[2], js[2], req[2], rep[2];
    pipe2(out, O_CLOEXEC);
    pipe2(err, O_CLOEXEC);
    pipe2(js, O_CLOEXEC);
    pipe2(req, O_CLOEXEC);
    pipe2(rep, O_CLOEXEC);

    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 3, sizeof(char *));
    argv[0] = strdup("node");
    argv[1] = strdup("--require");
    argv[2] = strdup(g_setup);
    for (jsize i = 1; i < n; i++) {
        size_t len;
        argv[i + 2] = utf8(env, (*env)->GetObjectArrayElement(env, args, i), &len);
    }

    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, out[1], 1);
    posix_spawn_file_actions_adddup2(&fa, err[1], 2);
    posix_spawn_file_actions_adddup2(&fa, js[0], 3);
    posix_spawn_file_actions_adddup2(&fa, req[1], 4);
    posix_spawn_file_actions_adddup2(&fa, rep[0], 5);
    pid_t pid;
    int rc = posix_spawnp(&pid, "node", &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    for (jsize i = 0; i < n + 2; i++) free(argv[i]);
    free(argv);
    close(out[1]);
    close(err[1]);
    close(js[0]);
    close(req[1]);
    close(rep[0]);

    pthread_mutex_lock(&g_lock);
    if (g_js >= 0) close(g_js);
    g_js = rc == 0 ? js[1] : -1;
    int current = ++g_started;
    pthread_mutex_unlock(&g_lock);
    if (rc != 0) {
        fprintf(stderr, "node stand-in: can't start node: %s\n", strerror(rc));
        close(out[0]);
        close(err[0]);
        close(js[1]);
        close(req[0]);
        close(rep[1]);
        return integer(env, -1);
    }

    pthread_t t1 = startReader(env, self, out[0], '\n', -1, "OnOutput", "(Ljava/lang/String;)V");
    pthread_t t2 = startReader(env, self, err[0], '\n', -1, "OnError", "(Ljava/lang/String;)V");
    pthread_detach(startReader(env, self, req[0], 0, rep[1], "OnExec",
                               "(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;"));
    int status = 0;
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
    }
    pthread_join(t1, NULL);
    pthread_join(t2, NULL);

    pthread_mutex_lock(&g_lock);
    if (g_started == current) {
        close(g_js);
        g_js = -1;
    }
    pthread_mutex_unlock(&g_lock);
    return integer(env, WIFEXITED(status) ? WEXITSTATUS(status) : -1);
}

static void runJS(JNIEnv *env, jobject self, jstring js, jstring filename) {
    size_t nameLen, codeLen;
    char *name = utf8(env, filename, &nameLen), *code = utf8(env, js, &codeLen);
    pthread_mutex_lock(&g_lock);
    if (g_js >= 0) {
        writeAll(g_js, name, nameLen + 1);
        writeAll(g_js, code, codeLen + 1);
    } else {
        fprintf(stderr, "node stand-in: no node running, dropped %s\n", name);
    }
    pthread_mutex_unlock(&g_lock);
    free(name);
    free(code);
}

/*
 * Each install of the plug-in (a test's data dir) loads its own copy of this library, so the
 * natives are bound here to the copy just loaded, and setup.js is looked up beside it.
 */
JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    Dl_info info;
    dladdr((void *)readPieces, &info);
    char lib[4096];
    snprintf(lib, sizeof(lib), "%s", info.dli_fname);
    snprintf(g_setup, sizeof(g_setup), "%s/setup.js", dirname(dirname(lib)));

    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    g_string = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    g_charset = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    g_newString = (*env)->GetMethodID(env, g_string, "<init>", "([BLjava/lang/String;)V");
    g_getBytes = (*env)->GetMethodID(env, g_string, "getBytes", "(Ljava/lang/String;)[B");
    JNINativeMethod methods[] = {
        {"getEnv", "(Ljava/lang/String;)Ljava/lang/String;", getEnv},
        {"setEnv", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Integer;", setEnv},
        {"startNodeWithArguments", "([Ljava/lang/String;Z)Ljava/lang/Integer;", startNodeWithArguments},
        {"runJS", "(Ljava/lang/String;Ljava/lang/String;)V", runJS},
    };
    jclass node = (*env)->FindClass(env, "io/lordefen/plugins/user/Node");
    (*env)->RegisterNatives(env, node, methods, 4);
    return JNI_VERSION_1_6;
}
