/*
 * Stand-in for the recorded-file player of the app's native media engine (liboncam):
 * the natives of video/player/OncamVideoFilePlayer.
 *
 * It decodes no video and plays no sound. It reads a recording's Matroska header (the
 * segment's Info and Tracks elements) for the duration, the frame size and the audio format,
 * hands them to the Java player through initMetadata(), and reports the player's start and
 * stop through playerEvent(). Playback is a clock: each frame the GL thread renders moves it
 * on while the player runs (not paused, not seeking); at the end of the recording it starts
 * over when looping, or stops. A seek moves it by the steps given. A file whose header it
 * cannot read plays as 320x240 with 16 kHz mono sound and no duration, and never ends.
 * Thumbnails are opaque black 320x240 RGBA frames, since no frame is decoded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define DEFAULT_WIDTH 320
#define DEFAULT_HEIGHT 240
#define DEFAULT_SAMPLE_RATE 16000
#define DEFAULT_CHANNELS 1
#define HEADER_READ_LIMIT (1024 * 1024)
#define MAX_PLAYERS 16

/* playerEvent() ids, as OncamVideoFilePlayer reads them */
#define PLAYER_EVENT_STARTED 0
#define PLAYER_EVENT_STOPPED 1

typedef struct {
    int width;
    int height;
    int sample_rate;
    int channels;
    double duration_sec;
} media_info;

typedef struct {
    jlong handle;           /* 0 = free slot */
    media_info info;
    int loop;
    int rotation;
    int started;
    int paused;
    int seeking;
    double position_ms;     /* playback clock */
    double seek_offset_ms;  /* steps of the seek in progress */
    long long last_tick_ms;
    int view[4];
} player;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static player players[MAX_PLAYERS];
static jlong next_player = 0x6000;
static jlong next_renderer = 0x5000;

/* ---- Matroska (EBML) header reading ------------------------------------------------ */

#define ID_EBML 0x1A45DFA3
#define ID_SEGMENT 0x18538067
#define ID_INFO 0x1549A966
#define ID_TIMECODE_SCALE 0x2AD7B1
#define ID_DURATION 0x4489
#define ID_TRACKS 0x1654AE6B
#define ID_TRACK_ENTRY 0xAE
#define ID_TRACK_TYPE 0x83
#define ID_VIDEO 0xE0
#define ID_PIXEL_WIDTH 0xB0
#define ID_PIXEL_HEIGHT 0xBA
#define ID_AUDIO 0xE1
#define ID_SAMPLING_FREQUENCY 0xB5
#define ID_CHANNELS 0x9F
#define ID_CLUSTER 0x1F43B675

#define SIZE_UNKNOWN UINT64_MAX

/* Reads an EBML variable-length integer; keep_marker keeps the length bit (element ids). */
static int read_vint(const uint8_t *p, size_t avail, uint64_t *value, int keep_marker)
{
    if (avail == 0 || p[0] == 0)
        return 0;
    int len = 1;
    while (!(p[0] & (0x80 >> (len - 1))))
        len++;
    if ((size_t) len > avail)
        return 0;
    uint64_t v = keep_marker ? p[0] : (p[0] & (0xFF >> len));
    int all_ones = (v == (uint64_t) (0xFF >> len));
    for (int i = 1; i < len; i++) {
        v = (v << 8) | p[i];
        if (p[i] != 0xFF)
            all_ones = 0;
    }
    *value = (!keep_marker && all_ones) ? SIZE_UNKNOWN : v;
    return len;
}

/* Reads one element header at p; the element's data is [*data, *data + *size). */
static int read_element(const uint8_t *p, const uint8_t *end, uint32_t *id,
                        const uint8_t **data, uint64_t *size)
{
    uint64_t v;
    int n = read_vint(p, end - p, &v, 1);
    if (n == 0 || n > 4)
        return 0;
    *id = (uint32_t) v;
    int m = read_vint(p + n, end - p - n, size, 0);
    if (m == 0)
        return 0;
    *data = p + n + m;
    if (*size == SIZE_UNKNOWN || *size > (uint64_t) (end - *data))
        *size = end - *data;   /* unknown size, or the part of it that was read */
    return 1;
}

static uint64_t read_uint(const uint8_t *p, uint64_t size)
{
    uint64_t v = 0;
    for (uint64_t i = 0; i < size && i < 8; i++)
        v = (v << 8) | p[i];
    return v;
}

static double read_float(const uint8_t *p, uint64_t size)
{
    if (size == 4) {
        uint32_t bits = (uint32_t) read_uint(p, 4);
        float f;
        memcpy(&f, &bits, 4);
        return f;
    }
    if (size == 8) {
        uint64_t bits = read_uint(p, 8);
        double d;
        memcpy(&d, &bits, 8);
        return d;
    }
    return 0;
}

static void read_track_entry(const uint8_t *p, const uint8_t *end, media_info *info)
{
    uint32_t id;
    const uint8_t *data;
    uint64_t size;
    int type = 0;
    int width = 0, height = 0, channels = 0;
    double rate = 0;

    for (; p < end && read_element(p, end, &id, &data, &size); p = data + size) {
        if (id == ID_TRACK_TYPE) {
            type = (int) read_uint(data, size);
        } else if (id == ID_VIDEO || id == ID_AUDIO) {
            const uint8_t *q = data, *qend = data + size;
            uint32_t cid;
            const uint8_t *cdata;
            uint64_t csize;
            for (; q < qend && read_element(q, qend, &cid, &cdata, &csize); q = cdata + csize) {
                if (cid == ID_PIXEL_WIDTH)
                    width = (int) read_uint(cdata, csize);
                else if (cid == ID_PIXEL_HEIGHT)
                    height = (int) read_uint(cdata, csize);
                else if (cid == ID_SAMPLING_FREQUENCY)
                    rate = read_float(cdata, csize);
                else if (cid == ID_CHANNELS)
                    channels = (int) read_uint(cdata, csize);
            }
        }
    }
    if (type == 1 && width > 0 && height > 0) {
        info->width = width;
        info->height = height;
    } else if (type == 2) {
        if (rate > 0)
            info->sample_rate = (int) rate;
        if (channels > 0)
            info->channels = channels;
    }
}

static void read_segment(const uint8_t *p, const uint8_t *end, media_info *info)
{
    uint32_t id;
    const uint8_t *data;
    uint64_t size;
    uint64_t timecode_scale = 1000000;   /* Matroska's default: 1 ms */
    double duration = -1;

    for (; p < end && read_element(p, end, &id, &data, &size); p = data + size) {
        if (id == ID_CLUSTER)
            break;   /* media data: the header is over */
        if (id == ID_INFO) {
            const uint8_t *q = data, *qend = data + size;
            uint32_t cid;
            const uint8_t *cdata;
            uint64_t csize;
            for (; q < qend && read_element(q, qend, &cid, &cdata, &csize); q = cdata + csize) {
                if (cid == ID_TIMECODE_SCALE)
                    timecode_scale = read_uint(cdata, csize);
                else if (cid == ID_DURATION)
                    duration = read_float(cdata, csize);
            }
        } else if (id == ID_TRACKS) {
            const uint8_t *q = data, *qend = data + size;
            uint32_t cid;
            const uint8_t *cdata;
            uint64_t csize;
            for (; q < qend && read_element(q, qend, &cid, &cdata, &csize); q = cdata + csize)
                if (cid == ID_TRACK_ENTRY)
                    read_track_entry(cdata, cdata + csize, info);
        }
    }
    if (duration > 0)
        info->duration_sec = duration * (double) timecode_scale / 1e9;
}

/* Fills info from the file's header; returns 0 when the file can't be read at all. */
static int read_media_info(const char *path, media_info *info)
{
    info->width = DEFAULT_WIDTH;
    info->height = DEFAULT_HEIGHT;
    info->sample_rate = DEFAULT_SAMPLE_RATE;
    info->channels = DEFAULT_CHANNELS;
    info->duration_sec = 0;

    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return 0;
    uint8_t *buf = malloc(HEADER_READ_LIMIT);
    size_t n = buf ? fread(buf, 1, HEADER_READ_LIMIT, f) : 0;
    fclose(f);
    if (buf == NULL)
        return 0;

    const uint8_t *p = buf, *end = buf + n;
    uint32_t id;
    const uint8_t *data;
    uint64_t size;
    if (read_element(p, end, &id, &data, &size) && id == ID_EBML) {
        for (p = data + size; p < end && read_element(p, end, &id, &data, &size); p = data + size) {
            if (id == ID_SEGMENT) {
                read_segment(data, data + size, info);
                break;
            }
        }
    }
    free(buf);
    return 1;
}

static int media_info_of(JNIEnv *env, jstring file, media_info *info)
{
    if (file == NULL)
        return 0;
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    if (path == NULL)
        return 0;
    int ok = read_media_info(path, info);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return ok;
}

/* ---- calls into the Java player ---------------------------------------------------- */

static void player_event(JNIEnv *env, jobject self, int event)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "playerEvent", "(I)V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, self, m, event);
    (*env)->DeleteLocalRef(env, cls);
}

static long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* The live player named by handle, or NULL; only with lock held. */
static player *find_player(jlong handle)
{
    if (handle == 0)
        return NULL;
    for (int i = 0; i < MAX_PLAYERS; i++)
        if (players[i].handle == handle)
            return &players[i];
    return NULL;
}

/* Runs body with p set to the live player named by handle; returns ret when there is none. */
#define WITH_PLAYER(handle, p, ret, body) do { \
        int found_ = 0; \
        pthread_mutex_lock(&lock); \
        player *p = find_player(handle); \
        if (p != NULL) { found_ = 1; body; } \
        pthread_mutex_unlock(&lock); \
        if (!found_) return ret; \
    } while (0)

/* ---- natives ----------------------------------------------------------------------- */

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_createOpenGL
  (JNIEnv *env, jobject self, jlong samples)
{
    return __sync_add_and_fetch(&next_renderer, 1);
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_destroyOpenGL
  (JNIEnv *env, jobject self, jlong renderer, jlong samples)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_initializeVideoPlayback
  (JNIEnv *env, jobject self, jstring file, jboolean loop, jlong renderer, jint rotation)
{
    media_info info;
    if (renderer == 0 || !media_info_of(env, file, &info))
        return 0;

    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "initMetadata", "(ZIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL)
        return 0;
    /* the duration goes over in microseconds, as MkvFileMetadata prints it */
    (*env)->CallVoidMethod(env, self, m, JNI_TRUE, info.width, info.height,
                           (jint) (info.duration_sec * 1e6), info.sample_rate, info.channels);
    if ((*env)->ExceptionCheck(env))
        return 0;

    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].handle == 0) {
            player *p = &players[i];
            memset(p, 0, sizeof(*p));
            p->handle = handle = ++next_player;
            p->info = info;
            p->loop = loop;
            p->rotation = rotation;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_uninitializeVideoPlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    player *p = find_player(handle);
    if (p != NULL)
        p->handle = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_isPlaybackPaused
  (JNIEnv *env, jobject self, jlong handle)
{
    jboolean paused = JNI_FALSE;
    WITH_PLAYER(handle, p, JNI_FALSE, paused = p->paused);
    return paused;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_setSeekState
  (JNIEnv *env, jobject self, jlong handle, jboolean seeking)
{
    WITH_PLAYER(handle, p, , {
        if (seeking && !p->seeking) {
            p->seek_offset_ms = 0;
        } else if (!seeking && p->seeking) {
            double position = p->position_ms + p->seek_offset_ms;
            double end = p->info.duration_sec * 1000;
            p->position_ms = position < 0 ? 0 : (end > 0 && position > end ? end : position);
            p->last_tick_ms = now_ms();
        }
        p->seeking = seeking;
    });
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_seekPlayback
  (JNIEnv *env, jobject self, jlong handle, jlong step_ms)
{
    WITH_PLAYER(handle, p, , p->seek_offset_ms += step_ms);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_resetSeek
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_PLAYER(handle, p, , p->seek_offset_ms = 0);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_pausePlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_PLAYER(handle, p, , p->paused = 1);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_resumePlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    WITH_PLAYER(handle, p, , {
        p->paused = 0;
        p->last_tick_ms = now_ms();
    });
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_startVideoPlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    int starting = 0;
    WITH_PLAYER(handle, p, -1, {
        if (!p->started) {
            starting = p->started = 1;
            p->paused = 0;
            p->last_tick_ms = now_ms();
        }
    });
    if (starting)
        player_event(env, self, PLAYER_EVENT_STARTED);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_stopVideoPlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    int stopping = 0;
    WITH_PLAYER(handle, p, -1, {
        stopping = p->started;
        p->started = 0;
    });
    if (stopping)
        player_event(env, self, PLAYER_EVENT_STOPPED);
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_getFileDuration
  (JNIEnv *env, jobject self, jlong handle)
{
    jfloat duration = 0;
    WITH_PLAYER(handle, p, 0, duration = (jfloat) p->info.duration_sec);
    return duration;
}

/* Each rendered frame moves the playback clock on; the end of the recording stops or loops. */
JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_onGLSurfaceRender
  (JNIEnv *env, jobject self, jlong handle, jboolean portrait)
{
    int ended = 0;
    WITH_PLAYER(handle, p, , {
        long long now = now_ms();
        double end = p->info.duration_sec * 1000;
        if (p->started && !p->paused && !p->seeking) {
            p->position_ms += now - p->last_tick_ms;
            if (end > 0 && p->position_ms >= end) {
                if (p->loop) {
                    while (p->position_ms >= end)
                        p->position_ms -= end;
                } else {
                    p->position_ms = end;
                    p->started = 0;
                    ended = 1;
                }
            }
        }
        p->last_tick_ms = now;
    });
    if (ended)
        player_event(env, self, PLAYER_EVENT_STOPPED);
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_updateViewDimensions
  (JNIEnv *env, jobject self, jlong handle, jint x, jint y, jint width, jint height)
{
    WITH_PLAYER(handle, p, , {
        p->view[0] = x;
        p->view[1] = y;
        p->view[2] = width;
        p->view[3] = height;
    });
}

JNIEXPORT jobject JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_getThumbnailImage
  (JNIEnv *env, jclass cls, jstring file)
{
    media_info info;
    if (!media_info_of(env, file, &info))
        return NULL;
    jclass image_class = (*env)->FindClass(env, "com/ixlavio/android/video/player/OncamTnumbnailImage");
    if (image_class == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, image_class, "<init>", "([BII)V");
    if (init == NULL)
        return NULL;
    /* an opaque black RGBA frame */
    const int length = DEFAULT_WIDTH * DEFAULT_HEIGHT * 4;
    jbyte *black = calloc(length, 1);
    if (black == NULL)
        return NULL;
    for (int i = 3; i < length; i += 4)
        black[i] = (jbyte) 0xFF;
    jbyteArray pixels = (*env)->NewByteArray(env, length);
    if (pixels != NULL)
        (*env)->SetByteArrayRegion(env, pixels, 0, length, black);
    free(black);
    if (pixels == NULL)
        return NULL;
    return (*env)->NewObject(env, image_class, init, pixels, DEFAULT_WIDTH, DEFAULT_HEIGHT);
}

JNIEXPORT jfloat JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_getPlaybackDuration
  (JNIEnv *env, jclass cls, jstring file)
{
    media_info info;
    if (!media_info_of(env, file, &info))
        return 0;
    return (jfloat) info.duration_sec;
}
