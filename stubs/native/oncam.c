/*
 * Stand-in for the app's native media engine, liboncam (JNI): the call/media session of
 * client/ClientConnection, the OpenGL renderers of the video package (VideoCapture, VideoPlayback,
 * GLES2VideoCapture, GLES2VideoPlayback, GLES2VideoPlaybackWithTouch,
 * GLES2VideoCaptureAndPlayback), the shared-YouTube notifications of Youtube/YoutubeManager,
 * the socket lookup of network/CurlSSLImpl, the echo-cancellation test of test/AEC and the
 * segmented log files of util/Log. The recorded-file player is in oncam_player.c.
 *
 * It is no media engine: it captures, sends, receives, decodes and draws nothing. A
 * connection is a record of its call and settings. Once created it tells ClientDelegate that
 * the connection is established and that publishing and playback have started (and the app
 * that the first remote video frame came); room and
 * recording requests are answered with a success result through ClientDelegate as well (a room
 * update's from a thread of its own once the request has returned, as after a round trip). A
 * live connection reports 320x240 video and a frame id that rises at 15 frames a second.
 * The media server's room is the backend stand-in's roster (/media/room on the web service's
 * host and port, from HTTPServiceAPI.URL): a connection joins its call's room there as host or
 * guest, asks once a second who is in it, hands ClientDelegate.onRoomInfoUpdated a RoomInfo
 * whenever that changes, and leaves when destroyed; when the backend can't be reached it does
 * nothing more. Renderers are handles only; touches are left to the Java views. The log is
 * written for real.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define VIDEO_WIDTH 320
#define VIDEO_HEIGHT 240
#define FRAMES_PER_SECOND 15
#define MAX_CONNECTIONS 32

/* group draw modes, as ClientConnection's draw-mode constants */
#define GROUP_DRAW_MODE_CLEANBLACK 0
#define GROUP_DRAW_MODE_PIP 1

#define CLIENT_DELEGATE "com/ixlavio/android/client/ClientDelegate"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* ---- ClientDelegate callbacks ------------------------------------------------------ */

/* Calls a static void method of ClientDelegate; returns 0 if Java threw. */
static int delegate_call(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, CLIENT_DELEGATE);
    if (cls == NULL)
        return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, cls, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
    return !(*env)->ExceptionCheck(env);
}

static void delegate_result(JNIEnv *env, const char *name, int err)
{
    delegate_call(env, name, "(I)V", (jint) err);
}

/* A result the media server gives after its round trip: from a thread of its own, once the call
 * that asked for it has returned (the app files what waits for it after asking). */
typedef struct {
    JavaVM *vm;
    jclass delegate;
    const char *name;
    int err;
} later_result;

static void *later_run(void *arg)
{
    later_result *l = arg;
    JNIEnv *env;
    if ((*l->vm)->AttachCurrentThreadAsDaemon(l->vm, (void **) &env, NULL) == JNI_OK) {
        jmethodID m = (*env)->GetStaticMethodID(env, l->delegate, l->name, "(I)V");
        if (m != NULL)
            (*env)->CallStaticVoidMethod(env, l->delegate, m, (jint) l->err);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteGlobalRef(env, l->delegate);
        (*l->vm)->DetachCurrentThread(l->vm);
    }
    free(l);
    return NULL;
}

static void delegate_result_later(JNIEnv *env, const char *name, int err)
{
    later_result *l = calloc(1, sizeof(later_result));
    jclass cls = (*env)->FindClass(env, CLIENT_DELEGATE);
    if (l == NULL || cls == NULL) {
        free(l);
        return;
    }
    (*env)->GetJavaVM(env, &l->vm);
    l->delegate = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    l->name = name;
    l->err = err;
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&thread, &attr, later_run, l) != 0) {
        (*env)->DeleteGlobalRef(env, l->delegate);
        free(l);
    }
    pthread_attr_destroy(&attr);
}

/* resultOfUserInvite/resultOfUserKick carry the user the request named. */
static void delegate_user_result(JNIEnv *env, const char *name, int err, jstring nickname)
{
    jclass cls = (*env)->FindClass(env, "com/ixlavio/android/model/UserInfo");
    if (cls == NULL)
        return;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring empty = (*env)->NewStringUTF(env, "");
    jobject user = (init != NULL && empty != NULL)
            ? (*env)->NewObject(env, cls, init, (jint) 0, nickname, empty) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (user != NULL)
        delegate_call(env, name, "(ILcom/ixlavio/android/model/UserInfo;)V", (jint) err, user);
}

/* ---- connections --------------------------------------------------------------------- */

typedef struct {
    jlong handle;           /* 0 = free slot */
    jlong call_id;
    long long created_ms;
    int video_transmitted;
    int audio_only;
    int is_public;
    int visible;
    int recording;
} connection;

static connection connections[MAX_CONNECTIONS];
static jlong next_connection = 0x1000;
static int group_draw_mode = GROUP_DRAW_MODE_PIP;

static connection *find_connection(jlong handle)
{
    if (handle == 0)
        return NULL;
    for (int i = 0; i < MAX_CONNECTIONS; i++)
        if (connections[i].handle == handle)
            return &connections[i];
    return NULL;
}

/* The app's native event for the first remote video frame drawn (OncamApplication.nativeLayerEvent, 200). */
static void first_remote_frame(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "com/ixlavio/android/OncamApplication");
    if (cls == NULL)
        return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "nativeLayerEvent", "(ILjava/lang/Object;)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, cls, m, (jint) 200, NULL);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- the call's room: the backend stand-in's roster ------------------------------------- */

static pthread_cond_t roster_wake = PTHREAD_COND_INITIALIZER;

/* What a connection's roster thread needs, taken on the app's thread: the backend's address and
 * the app's classes (FindClass on an attached thread would not use the app's class loader). */
typedef struct {
    JavaVM *vm;
    jlong handle;
    char query[128];        /* call=...&user=...&as=host|guest&kind=public|group|one2one */
    char host[256];
    char port[8];
    jclass delegate, room_info, user_info, list;
} roster;

/* GET /media/room?<query><extra> from the backend: the answer's body (to free), NULL on failure. */
static char *roster_get(roster *r, const char *extra)
{
    struct addrinfo hints, *ai;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(r->host, r->port, &hints, &ai) != 0)
        return NULL;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    struct timeval tv = { 5, 0 };
    int ok = fd >= 0 && setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv)) == 0
            && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
    freeaddrinfo(ai);
    char *buf = NULL, chunk[4096];
    size_t len = 0;
    if (ok) {
        int n = snprintf(chunk, sizeof(chunk), "GET /media/room?%s%s HTTP/1.0\r\nHost: %s\r\n\r\n",
                         r->query, extra, r->host);
        ok = write(fd, chunk, n) == n;
        ssize_t got;
        while (ok && (got = read(fd, chunk, sizeof(chunk))) > 0) {
            char *more = realloc(buf, len + got + 1);
            if (more == NULL)
                break;
            buf = more;
            memcpy(buf + len, chunk, got);
            buf[len += got] = 0;
        }
    }
    if (fd >= 0)
        close(fd);
    int status = 0;
    char *body = buf != NULL ? strstr(buf, "\r\n\r\n") : NULL;
    if (!ok || body == NULL || sscanf(buf, "HTTP/%*s %d", &status) != 1 || status != 200) {
        free(buf);
        return NULL;
    }
    memmove(buf, body + 4, strlen(body + 4) + 1);
    return buf;
}

static int split(char *line, char **fields, int max)
{
    int n = 0;
    while (n < max && line != NULL)
        fields[n++] = strsep(&line, "\t");
    return n;
}

/* The roster's answer, a line "isPublic isOneToOne watcher_count title", then a line a user
 * "userId userName realname shortBio location profilePictureUrl isPublishing isHost" (tabs
 * between), made into a RoomInfo by the factories RoomInfo and UserInfo keep for this library,
 * and handed to ClientDelegate.onRoomInfoUpdated. */
static void roster_deliver(JNIEnv *env, roster *r, char *text)
{
    char *room[4], *u[8], *line = strsep(&text, "\n");
    jmethodID init = (*env)->GetMethodID(env, r->list, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, r->list, "add", "(Ljava/lang/Object;)Z");
    jmethodID make_user = (*env)->GetStaticMethodID(env, r->user_info, "createForMobileClient",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)"
            "Lcom/ixlavio/android/model/UserInfo;");
    jmethodID make_room = (*env)->GetStaticMethodID(env, r->room_info, "createForMobileClient",
            "(ZZLjava/lang/String;ILjava/util/ArrayList;)Lcom/ixlavio/android/model/RoomInfo;");
    jmethodID updated = (*env)->GetStaticMethodID(env, r->delegate, "onRoomInfoUpdated",
            "(Lcom/ixlavio/android/model/RoomInfo;)V");
    if (split(line, room, 4) < 4 || !init || !add || !make_user || !make_room || !updated)
        return;
    jobject users = (*env)->NewObject(env, r->list, init);
    while ((line = strsep(&text, "\n")) != NULL && !(*env)->ExceptionCheck(env)) {
        if (split(line, u, 8) < 8)
            continue;
        jobject user = (*env)->CallStaticObjectMethod(env, r->user_info, make_user, (jint) atoi(u[0]),
                (*env)->NewStringUTF(env, u[1]), (*env)->NewStringUTF(env, u[2]), (*env)->NewStringUTF(env, u[3]),
                (*env)->NewStringUTF(env, u[4]), (*env)->NewStringUTF(env, u[5]), u[6][0] == '1', u[7][0] == '1');
        if (user != NULL)
            (*env)->CallBooleanMethod(env, users, add, user);
    }
    if ((*env)->ExceptionCheck(env))
        return;
    jobject info = (*env)->CallStaticObjectMethod(env, r->room_info, make_room, room[0][0] == '1',
            room[1][0] == '1', (*env)->NewStringUTF(env, room[3]), (jint) atoi(room[2]), users);
    if (info != NULL)
        (*env)->CallStaticVoidMethod(env, r->delegate, updated, info);
}

/* A connection's roster thread: joins the room, asks once a second while the connection lives
 * (its answer goes up when it changed), leaves once the connection is destroyed. */
static void *roster_run(void *arg)
{
    roster *r = arg;
    JNIEnv *env;
    char *last = NULL;
    if ((*r->vm)->AttachCurrentThreadAsDaemon(r->vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    pthread_mutex_lock(&lock);
    for (;;) {
        connection *c = find_connection(r->handle);
        int alive = c != NULL;
        char extra[16];
        snprintf(extra, sizeof(extra), alive ? "&pub=%d" : "&leave=1", alive ? c->video_transmitted : 0);
        pthread_mutex_unlock(&lock);
        char *text = roster_get(r, extra);
        if (!alive || text == NULL) {
            free(text);
            break;
        }
        if (last == NULL || strcmp(text, last) != 0) {
            free(last);
            last = strdup(text);
            (*env)->PushLocalFrame(env, 64);
            roster_deliver(env, r, text);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->PopLocalFrame(env, NULL);
        }
        free(text);
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += 1;
        pthread_mutex_lock(&lock);
        if (find_connection(r->handle) != NULL)
            pthread_cond_timedwait(&roster_wake, &lock, &until);
    }
    free(last);
    (*env)->DeleteGlobalRef(env, r->delegate);
    (*env)->DeleteGlobalRef(env, r->room_info);
    (*env)->DeleteGlobalRef(env, r->user_info);
    (*env)->DeleteGlobalRef(env, r->list);
    (*r->vm)->DetachCurrentThread(r->vm);
    free(r);
    return NULL;
}

/* Starts the roster thread of a new connection, when the app names its backend and a user. */
static void roster_start(JNIEnv *env, jobject user, jlong handle, jlong call_id, const char *as, const char *kind)
{
    jclass api = (*env)->FindClass(env, "com/ixlavio/android/service/http/HTTPServiceAPI");
    jfieldID url_field = api ? (*env)->GetStaticFieldID(env, api, "URL", "Ljava/lang/String;") : NULL;
    jstring url = url_field ? (*env)->GetStaticObjectField(env, api, url_field) : NULL;
    jclass user_class = user ? (*env)->GetObjectClass(env, user) : NULL;
    jfieldID id_field = user_class ? (*env)->GetFieldID(env, user_class, "userId", "I") : NULL;
    int user_id = id_field ? (*env)->GetIntField(env, user, id_field) : 0;
    (*env)->ExceptionClear(env);
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    if (u == NULL || user_id <= 0)
        return;
    roster *r = calloc(1, sizeof(roster));
    /* scheme://host[:port]/... */
    const char *h = strstr(u, "://") ? strstr(u, "://") + 3 : u;
    size_t n = strcspn(h, ":/");
    snprintf(r->host, sizeof(r->host), "%.*s", (int) n, h);
    snprintf(r->port, sizeof(r->port), "%.*s", h[n] == ':' ? (int) strcspn(h + n + 1, "/") : 3,
             h[n] == ':' ? h + n + 1 : strncmp(u, "https", 5) == 0 ? "443" : "80");
    (*env)->ReleaseStringUTFChars(env, url, u);
    snprintf(r->query, sizeof(r->query), "call=%lld&user=%d&as=%s&kind=%s", (long long) call_id, user_id, as, kind);
    r->handle = handle;
    (*env)->GetJavaVM(env, &r->vm);
    r->delegate = (*env)->NewGlobalRef(env, (*env)->FindClass(env, CLIENT_DELEGATE));
    r->room_info = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ixlavio/android/model/RoomInfo"));
    r->user_info = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ixlavio/android/model/UserInfo"));
    r->list = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/ArrayList"));
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&thread, &attr, roster_run, r) != 0)
        free(r);
    pthread_attr_destroy(&attr);
}

/* Opens a connection and reports it up; returns its handle, 0 when none is free. */
static jlong open_connection(JNIEnv *env, jobject user, jlong call_id, int is_public, const char *as, const char *kind)
{
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CONNECTIONS; i++) {
        if (connections[i].handle == 0) {
            connection *c = &connections[i];
            memset(c, 0, sizeof(*c));
            c->handle = handle = ++next_connection;
            c->call_id = call_id;
            c->created_ms = now_ms();
            c->video_transmitted = 1;
            c->is_public = is_public;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (handle == 0) {
        delegate_call(env, "onConnectionFailed", "(ILjava/lang/String;)V", (jint) -1,
                      (*env)->NewStringUTF(env, "too many connections"));
        return 0;
    }
    if (delegate_call(env, "onConnectionEstablished", "(Z)V", JNI_FALSE)
            && delegate_call(env, "onPublishingStarted", "()V")
            && delegate_call(env, "onPlaybackStarted", "()V"))
        first_remote_frame(env);
    if (!(*env)->ExceptionCheck(env))
        roster_start(env, user, handle, call_id, as, kind);
    return handle;
}

/* Runs body with c set to the live connection named by handle; returns -1 when there is none. */
#define WITH_CONNECTION(handle, c, body) do { \
        int found_ = 0; \
        pthread_mutex_lock(&lock); \
        connection *c = find_connection(handle); \
        if (c != NULL) { found_ = 1; body; } \
        pthread_mutex_unlock(&lock); \
        if (!found_) return -1; \
    } while (0)

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createClientConnectionPublic
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jstring opts)
{
    return open_connection(env, user, call_id, 1, "host", "public");
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createClientConnectionPrivateGroup
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jintArray admitted, jstring opts)
{
    return open_connection(env, user, call_id, 0, "host", "group");
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createClientConnectionDropinOrPrivateOneToOne
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jint call_type, jstring opts)
{
    return open_connection(env, user, call_id, 0, "host", "one2one");
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createClientConnectionGuest
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jboolean guest_video, jstring nick, jint nick_type)
{
    return open_connection(env, user, call_id, 0, "guest", "group");
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createHostConnectionForOne2One
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jint peer_id, jstring nick, jboolean is_video)
{
    return open_connection(env, user, call_id, 0, "host", "one2one");
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createGuestConnectionForOne2One
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jstring nick, jint nick_type)
{
    return open_connection(env, user, call_id, 0, "guest", "one2one");
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_client_ClientConnection_createGuestConnectionForGroup
  (JNIEnv *env, jobject self, jobject user, jlong call_id, jboolean is_public, jstring nick, jint nick_type,
   jboolean guest_audio, jboolean guest_video)
{
    return open_connection(env, user, call_id, is_public, "guest", "group");
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_destroyClientConnection
  (JNIEnv *env, jobject self, jlong handle, jboolean self_ended)
{
    WITH_CONNECTION(handle, c, c->handle = 0; pthread_cond_broadcast(&roster_wake));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_inviteUser
  (JNIEnv *env, jobject self, jlong handle, jstring nick)
{
    WITH_CONNECTION(handle, c, (void) c);
    delegate_user_result(env, "resultOfUserInvite", 0, nick);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_removeUser
  (JNIEnv *env, jobject self, jlong handle, jstring nick)
{
    WITH_CONNECTION(handle, c, (void) c);
    delegate_user_result(env, "resultOfUserKick", 0, nick);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_makePublic
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_CONNECTION(handle, c, c->is_public = 1);
    delegate_result(env, "resultOfMakeRoomPublic", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_makeVisible
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_CONNECTION(handle, c, c->visible = 1);
    delegate_result(env, "resultOfMakeVisible", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_setRoomTitle
  (JNIEnv *env, jobject self, jlong handle, jstring title)
{
    WITH_CONNECTION(handle, c, (void) c);
    delegate_result(env, "resultOfSetRoomTitle", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_updateRoom
  (JNIEnv *env, jobject self, jlong handle, jintArray admitted)
{
    WITH_CONNECTION(handle, c, (void) c);
    delegate_result_later(env, "resultOfUpdateRoom", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_enableAudioOnly
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_CONNECTION(handle, c, c->audio_only = 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_disableAudioOnly
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_CONNECTION(handle, c, c->audio_only = 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_forceAudioOnlyPublishing
  (JNIEnv *env, jobject self, jlong handle, jint bandwidth)
{
    WITH_CONNECTION(handle, c, c->audio_only = 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_forceAudioVideoPublishing
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_CONNECTION(handle, c, c->audio_only = 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_changeTransmitVideoState
  (JNIEnv *env, jobject self, jlong handle, jboolean transmitted)
{
    WITH_CONNECTION(handle, c, c->video_transmitted = transmitted);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_startRecordingClient
  (JNIEnv *env, jobject self, jlong handle, jstring local, jstring remote, jint duration)
{
    WITH_CONNECTION(handle, c, c->recording = 1);
    delegate_result(env, "resultOfStartRecording", 0);
    if (!(*env)->ExceptionCheck(env))
        delegate_call(env, "onRecordingStarted", "()V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_stopRecordingClient
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_CONNECTION(handle, c, c->recording = 0);
    delegate_result(env, "resultOfStopRecording", 0);
    if (!(*env)->ExceptionCheck(env))
        delegate_call(env, "onRecordingStopped", "()V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_startGroupRecording
  (JNIEnv *env, jobject self, jlong handle, jstring local)
{
    return Java_com_ixlavio_android_client_ClientConnection_startRecordingClient(env, self, handle, local, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_stopGroupRecording
  (JNIEnv *env, jobject self, jlong handle, jstring local)
{
    return Java_com_ixlavio_android_client_ClientConnection_stopRecordingClient(env, self, handle);
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_cancelGroupRecording
  (JNIEnv *env, jobject self, jlong handle, jstring local)
{
    WITH_CONNECTION(handle, c, c->recording = 0);
    delegate_result(env, "resultOfCancelRecording", 0);
    if (!(*env)->ExceptionCheck(env))
        delegate_call(env, "onRecordingCancelled", "()V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_saveFirstVideoFrame
  (JNIEnv *env, jobject self, jlong handle, jstring jpeg_base64)
{
    WITH_CONNECTION(handle, c, (void) c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_sendVideoFrame
  (JNIEnv *env, jobject self, jlong handle, jbyteArray frame, jint format, jint orientation,
   jboolean front, jlong timestamp, jlong duration_ns, jboolean autofocus, jboolean image)
{
    WITH_CONNECTION(handle, c, (void) c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_sendDroppinVideoFrame
  (JNIEnv *env, jobject self, jlong handle, jbyteArray frame, jint format, jint orientation,
   jboolean front, jlong timestamp, jlong duration_ns, jboolean autofocus, jboolean image)
{
    WITH_CONNECTION(handle, c, (void) c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_drawVideoFrame
  (JNIEnv *env, jobject self, jbyteArray image, jint width, jint height, jboolean video_only)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_videoWidth
  (JNIEnv *env, jobject self, jlong handle)
{
    return VIDEO_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_videoHeight
  (JNIEnv *env, jobject self, jlong handle)
{
    return VIDEO_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_getFrameId
  (JNIEnv *env, jobject self, jlong handle)
{
    long long age = 0;
    WITH_CONNECTION(handle, c, age = now_ms() - c->created_ms);
    return (jint) (age * FRAMES_PER_SECOND / 1000 + 1);
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataPresent
  (JNIEnv *env, jobject self, jlong handle)
{
    return JNI_FALSE;   /* no tile layout is ever received */
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataOutputWidth
  (JNIEnv *env, jobject self, jlong handle)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataOutputHeight
  (JNIEnv *env, jobject self, jlong handle)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataTileX
  (JNIEnv *env, jobject self, jlong handle)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataTileY
  (JNIEnv *env, jobject self, jlong handle)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataTileWidth
  (JNIEnv *env, jobject self, jlong handle)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_metadataTileHeight
  (JNIEnv *env, jobject self, jlong handle)
{
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_client_ClientConnection_waitForVideoFrame
  (JNIEnv *env, jobject self, jlong handle)
{
    return JNI_FALSE;   /* no remote frame ever arrives */
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_recvVideoFrame
  (JNIEnv *env, jobject self, jlong handle, jlong gl, jint thumb_width, jint thumb_height,
   jboolean save, jboolean group, jfloat call_type, jfloat density)
{
    WITH_CONNECTION(handle, c, (void) c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_staticGetCleanblackGroupDrawModeConstant
  (JNIEnv *env, jclass cls)
{
    return GROUP_DRAW_MODE_CLEANBLACK;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_client_ClientConnection_staticGetPipGroupDrawModeConstant
  (JNIEnv *env, jclass cls)
{
    return GROUP_DRAW_MODE_PIP;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_client_ClientConnection_staticSetGroupDrawMode
  (JNIEnv *env, jclass cls, jint mode)
{
    if (mode != GROUP_DRAW_MODE_CLEANBLACK && mode != GROUP_DRAW_MODE_PIP)
        return JNI_FALSE;
    group_draw_mode = mode;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_client_ClientConnection_staticResetGroupDrawModeCameraFrame
  (JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_client_ClientConnection_staticSetSelectedPoint
  (JNIEnv *env, jclass cls, jint x_cell, jint y_cell, jint x_dim, jint y_dim)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_client_ClientConnection_staticSetControlButtonsVisible
  (JNIEnv *env, jclass cls, jboolean visible)
{
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_ixlavio_android_client_ClientConnection_staticGetLmmdNv
  (JNIEnv *env, jclass cls, jboolean clear)
{
    /* no participant layout (LMMD) is ever received: an empty list */
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    if (list == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, list, "<init>", "()V");
    return init != NULL ? (*env)->NewObject(env, list, init) : NULL;
}

/* ---- renderers ------------------------------------------------------------------------ */

static jlong next_renderer = 0x2000;

static jlong new_renderer(void)
{
    return __sync_add_and_fetch(&next_renderer, 1);
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_video_VideoCapture_createOpenGL
  (JNIEnv *env, jobject self, jboolean capture)
{
    return new_renderer();
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoCapture_onGLSurfaceChanged
  (JNIEnv *env, jobject self, jlong gl, jboolean landscape)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoCapture_destroyOpenGL
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoCapture_onGLSurfaceRecreated
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoCapture_drawVideoFrame
  (JNIEnv *env, jobject self, jbyteArray frame, jlong gl, jint width, jint height, jint display_width,
   jint display_height, jboolean front, jboolean portrait, jfloat x, jfloat y)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_video_VideoPlayback_createOpenGL
  (JNIEnv *env, jobject self, jboolean capture, jboolean front)
{
    return new_renderer();
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoPlayback_destroyOpenGL
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoPlayback_onGLSurfaceRecreated
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_VideoPlayback_onGLSurfaceChanged
  (JNIEnv *env, jobject self, jlong gl, jboolean landscape)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_video_GLES2VideoCapture_createOpenGLES2
  (JNIEnv *env, jobject self, jint render_mode, jint texture_unit, jint default_image)
{
    return new_renderer();
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCapture_destroyOpenGLES2
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCapture_drawVideoFrame
  (JNIEnv *env, jobject self, jbyteArray frame, jlong gl, jint width, jint height, jint display_width,
   jint display_height, jboolean front, jboolean portrait, jfloat x, jfloat y)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCapture_onGLSurfaceChanged
  (JNIEnv *env, jobject self, jlong gl, jboolean restart)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCapture_onGLSurfaceRecreated
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_video_GLES2VideoPlayback_createOpenGLES2
  (JNIEnv *env, jobject self, jint render_mode, jint texture_unit, jboolean capture, jint default_image)
{
    return new_renderer();
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoPlayback_destroyOpenGLES2
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoPlayback_onGLSurfaceChanged
  (JNIEnv *env, jobject self, jlong gl, jboolean restart)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoPlayback_onGLSurfaceRecreated
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoPlaybackWithTouch_nativeBeginSingleTouch
  (JNIEnv *env, jobject self, jlong gl, jfloat x, jfloat y)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoPlaybackWithTouch_nativeMoveSingleTouch
  (JNIEnv *env, jobject self, jlong gl, jfloat x, jfloat y)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoPlaybackWithTouch_nativeBeginMultiTouch
  (JNIEnv *env, jobject self, jlong gl, jfloatArray touches, jint count)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoPlaybackWithTouch_nativeMoveMultiTouch
  (JNIEnv *env, jobject self, jlong gl, jfloatArray touches, jint count)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoPlaybackWithTouch_nativeEndTouch
  (JNIEnv *env, jobject self, jlong gl)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_setUserIds
  (JNIEnv *env, jobject self, jlong gl, jstring host_address, jstring host_id, jstring self_id,
   jstring self_name, jstring user, jstring picture_url)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_loadLocalVideoFrame
  (JNIEnv *env, jobject self, jbyteArray frame, jlong gl, jint width, jint height)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_loadRemoteVideoFrame
  (JNIEnv *env, jobject self, jlong gl, jlong connection_handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_updateAndRender
  (JNIEnv *env, jobject self, jlong gl, jint width, jint height, jboolean flip_x, jboolean flip_y,
   jfloat rotation_x, jfloat rotation_y)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_updateRemoteUserPicture
  (JNIEnv *env, jobject self, jlong gl, jbyteArray picture, jint width, jint height)
{
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_inviteDropin
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_onIncCallAccepted
  (JNIEnv *env, jobject self, jlong gl)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_onOutgoingCallAccepted
  (JNIEnv *env, jobject self, jlong gl)
{
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_releaseLocalAuxContext
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_releaseRemoteAuxContext
  (JNIEnv *env, jobject self, jlong gl)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_setCameraIsFront
  (JNIEnv *env, jobject self, jlong gl, jboolean front)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_setCaptureOrientation
  (JNIEnv *env, jobject self, jlong gl, jint orientation)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_setBackgroundAlpha
  (JNIEnv *env, jobject self, jlong gl, jfloat alpha)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_captureScreen
  (JNIEnv *env, jobject self, jlong gl, jstring path, jint type)
{
    /* nothing is drawn, so nothing is captured; this frees the capture for the next request */
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "CaptureScreenCompleted", "(Z)V");
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, cls, m, JNI_FALSE);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_nativeBeginSingleTouch
  (JNIEnv *env, jobject self, jlong gl, jfloat x, jfloat y)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_nativeMoveSingleTouch
  (JNIEnv *env, jobject self, jlong gl, jfloat x, jfloat y)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_nativeBeginMultiTouch
  (JNIEnv *env, jobject self, jlong gl, jfloatArray touches, jint count)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_nativeMoveMultiTouch
  (JNIEnv *env, jobject self, jlong gl, jfloatArray touches, jint count)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_nativeEndTouch
  (JNIEnv *env, jobject self, jlong gl)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_GLES2VideoCaptureAndPlayback_nativeTileMove
  (JNIEnv *env, jobject self, jlong gl, jint begin, jfloatArray touches, jint count)
{
    return JNI_FALSE;
}

/* ---- Youtube/YoutubeManager: shared-watching notifications, nobody to share with ----- */

JNIEXPORT void JNICALL Java_com_ixlavio_android_Youtube_YoutubeManager_onYTManagerCreated
  (JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_Youtube_YoutubeManager_onYTPlayerCreated
  (JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_Youtube_YoutubeManager_onYTPlayerLayoutChanged
  (JNIEnv *env, jobject self, jint x, jint y, jint width, jint height, jstring owner)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_Youtube_YoutubeManager_onYTPlaybackChangedState
  (JNIEnv *env, jobject self, jint state)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_Youtube_YoutubeManager_onUserChangedYoutubeState
  (JNIEnv *env, jobject self, jstring user, jint state)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_Youtube_YoutubeManager_onUserChangedYoutubeVideo
  (JNIEnv *env, jobject self, jstring user, jstring video)
{
}

/* ---- network/CurlSSLImpl --------------------------------------------------------------- */

JNIEXPORT jobject JNICALL Java_com_ixlavio_android_network_CurlSSLImpl_getRemoteSockAddr
  (JNIEnv *env, jobject self, jint sockfd)
{
    struct sockaddr_storage ss;
    socklen_t len = sizeof(ss);
    if (getpeername(sockfd, (struct sockaddr *) &ss, &len) != 0)
        return NULL;

    const void *raw;
    int raw_len, port;
    if (ss.ss_family == AF_INET) {
        struct sockaddr_in *in = (struct sockaddr_in *) &ss;
        raw = &in->sin_addr;
        raw_len = 4;
        port = ntohs(in->sin_port);
    } else if (ss.ss_family == AF_INET6) {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) &ss;
        raw = &in6->sin6_addr;
        raw_len = 16;
        port = ntohs(in6->sin6_port);
    } else {
        return NULL;
    }

    jbyteArray bytes = (*env)->NewByteArray(env, raw_len);
    if (bytes == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, raw_len, (const jbyte *) raw);
    jclass inet = (*env)->FindClass(env, "java/net/InetAddress");
    if (inet == NULL)
        return NULL;
    jmethodID by_address = (*env)->GetStaticMethodID(env, inet, "getByAddress", "([B)Ljava/net/InetAddress;");
    jobject host = by_address ? (*env)->CallStaticObjectMethod(env, inet, by_address, bytes) : NULL;
    if (host == NULL || (*env)->ExceptionCheck(env))
        return NULL;

    jclass cls = (*env)->FindClass(env, "com/ixlavio/android/network/CurlSockAddr");
    if (cls == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jfieldID host_field = (*env)->GetFieldID(env, cls, "host", "Ljava/net/InetAddress;");
    jfieldID port_field = (*env)->GetFieldID(env, cls, "port", "I");
    if (init == NULL || host_field == NULL || port_field == NULL)
        return NULL;
    jobject addr = (*env)->NewObject(env, cls, init);
    if (addr == NULL)
        return NULL;
    (*env)->SetObjectField(env, addr, host_field, host);
    (*env)->SetIntField(env, addr, port_field, port);
    return addr;
}

/* ---- test/AEC: no audio device; a capture is its settings --------------------------- */

static jint next_capture = 0;

JNIEXPORT jint JNICALL Java_com_ixlavio_android_test_AEC_startCaptureAndPlayback
  (JNIEnv *env, jobject self, jint sample_rate, jint buffer_size, jboolean aec)
{
    return __sync_add_and_fetch(&next_capture, 1);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_test_AEC_stopCaptureAndPlayback
  (JNIEnv *env, jobject self, jint capture)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_test_AEC_setAEC
  (JNIEnv *env, jobject self, jint capture, jboolean aec, jboolean agc)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_test_AEC_setAECParams
  (JNIEnv *env, jobject self, jint capture, jint echo_tail_ms)
{
}

/* ---- util/Log: segmented log files ------------------------------------------------------ */

static char *log_pattern = NULL;   /* printf pattern with one %d: the segment number */
static long log_segment_bytes = 0;
static int log_segment_count = 0;
static int log_segment = 0;
static FILE *log_file = NULL;
static int log_suspended = 0;

static void log_open_segment(void)
{
    char path[4096];
    if (log_file != NULL)
        fclose(log_file);
    snprintf(path, sizeof(path), log_pattern, log_segment);
    log_file = fopen(path, "w");
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_util_Log_init
  (JNIEnv *env, jclass cls, jstring pattern, jint max_segment_kb, jint max_segment_count)
{
    const char *p = (*env)->GetStringUTFChars(env, pattern, NULL);
    if (p == NULL)
        return;
    pthread_mutex_lock(&lock);
    free(log_pattern);
    log_pattern = strdup(p);
    log_segment_bytes = (long) (max_segment_kb > 0 ? max_segment_kb : 1) * 1024;
    log_segment_count = max_segment_count > 0 ? max_segment_count : 1;
    log_segment = 0;
    if (log_file != NULL)
        fclose(log_file);
    log_file = NULL;   /* the first segment is opened by the first line */
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, pattern, p);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_util_Log_suspend
  (JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    log_suspended = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_util_Log_resume
  (JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    log_suspended = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_util_Log_flush
  (JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (log_file != NULL)
        fflush(log_file);
    pthread_mutex_unlock(&lock);
}

static const char *utf(JNIEnv *env, jstring s)
{
    return s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release_utf(JNIEnv *env, jstring s, const char *c)
{
    if (c != NULL)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_util_Log_log
  (JNIEnv *env, jclass cls, jint level, jstring tag, jstring file, jint line, jstring function, jstring message)
{
    static const char *levels[] = { "?", "TRACE", "DEBUG", "INFO", "WARNING", "ERROR", "FATAL" };
    const char *t = utf(env, tag), *f = utf(env, file), *fn = utf(env, function), *m = utf(env, message);

    struct timeval tv;
    struct tm tm;
    char stamp[32];
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);

    pthread_mutex_lock(&lock);
    if (log_pattern != NULL && !log_suspended) {
        if (log_file == NULL)
            log_open_segment();
        if (log_file != NULL && ftell(log_file) >= log_segment_bytes) {
            log_segment = (log_segment + 1) % log_segment_count;   /* oldest segment is reused */
            log_open_segment();
        }
        if (log_file != NULL)
            fprintf(log_file, "%s.%03d %s %s %s:%d %s: %s\n", stamp, (int) (tv.tv_usec / 1000),
                    levels[level >= 1 && level <= 6 ? level : 0], t ? t : "", f ? f : "", line,
                    fn ? fn : "", m ? m : "");
    }
    pthread_mutex_unlock(&lock);

    release_utf(env, tag, t);
    release_utf(env, file, f);
    release_utf(env, function, fn);
    release_utf(env, message, m);
}
