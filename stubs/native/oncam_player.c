/*
 * Stand-in for the recorded-file player of the app's native media engine (liboncam):
 * the natives of video/player/OncamVideoFilePlayer.
 *
 * It decodes no video and plays no sound. It reads a recording's Matroska header (the
 * segment's Info and Tracks elements) for the duration, the frame size and the audio format,
 * hands them to the Java player through initMetadata(), and reports the player's start and
 * stop through playerEvent(). Pause, resume and seek only keep the player's state. A file
 * whose header it cannot read plays as 320x240 with 16 kHz mono sound and no duration.
 * Thumbnails are opaque black 320x240 RGBA frames, since no frame is decoded.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_WIDTH 320
#define DEFAULT_HEIGHT 240
#define DEFAULT_SAMPLE_RATE 16000
#define DEFAULT_CHANNELS 1
#define HEADER_READ_LIMIT (1024 * 1024)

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
    media_info info;
    int loop;
    int rotation;
    int started;
    int paused;
    int seeking;
    jlong position;
    int view[4];
} player;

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

static player *player_of(jlong handle)
{
    return (player *) (intptr_t) handle;
}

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
    player *p = calloc(1, sizeof(player));
    if (p == NULL)
        return 0;
    p->info = info;
    p->loop = loop;
    p->rotation = rotation;

    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "initMetadata", "(ZIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) {
        free(p);
        return 0;
    }
    /* the duration goes over in microseconds, as MkvFileMetadata prints it */
    (*env)->CallVoidMethod(env, self, m, JNI_TRUE, info.width, info.height,
                           (jint) (info.duration_sec * 1e6), info.sample_rate, info.channels);
    if ((*env)->ExceptionCheck(env)) {
        free(p);
        return 0;
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_uninitializeVideoPlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    free(player_of(handle));
}

JNIEXPORT jboolean JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_isPlaybackPaused
  (JNIEnv *env, jobject self, jlong handle)
{
    return handle != 0 && player_of(handle)->paused;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_setSeekState
  (JNIEnv *env, jobject self, jlong handle, jboolean seeking)
{
    if (handle != 0)
        player_of(handle)->seeking = seeking;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_seekPlayback
  (JNIEnv *env, jobject self, jlong handle, jlong position)
{
    if (handle != 0)
        player_of(handle)->position = position;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_resetSeek
  (JNIEnv *env, jobject self, jlong handle)
{
    if (handle != 0) {
        player_of(handle)->position = 0;
        player_of(handle)->seeking = 0;
    }
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_pausePlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    if (handle != 0)
        player_of(handle)->paused = 1;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_resumePlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    if (handle != 0)
        player_of(handle)->paused = 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_startVideoPlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    if (handle == 0)
        return -1;
    player *p = player_of(handle);
    if (!p->started) {
        p->started = 1;
        p->paused = 0;
        player_event(env, self, PLAYER_EVENT_STARTED);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_stopVideoPlayback
  (JNIEnv *env, jobject self, jlong handle)
{
    if (handle == 0)
        return -1;
    player *p = player_of(handle);
    if (p->started) {
        p->started = 0;
        player_event(env, self, PLAYER_EVENT_STOPPED);
    }
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_getFileDuration
  (JNIEnv *env, jobject self, jlong handle)
{
    return handle != 0 ? (jfloat) player_of(handle)->info.duration_sec : 0;
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_onGLSurfaceRender
  (JNIEnv *env, jobject self, jlong handle, jboolean portrait)
{
}

JNIEXPORT void JNICALL Java_com_ixlavio_android_video_player_OncamVideoFilePlayer_updateViewDimensions
  (JNIEnv *env, jobject self, jlong handle, jint x, jint y, jint width, jint height)
{
    if (handle != 0) {
        player *p = player_of(handle);
        p->view[0] = x;
        p->view[1] = y;
        p->view[2] = width;
        p->view[3] = height;
    }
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
