/*
 * Stand-in for the DVBCodec decoder-renderer library (libDVBCodec.so), for running the app's Java
 * on a host JVM. Nothing is decoded or drawn: ChangeChannel hands out the write end of a pipe that
 * the tuner stand-in fills with a header line "PADTV <w> <h> <num> <den>\n" and 188-byte TS
 * packets (a new header may follow at a packet boundary when the channel changes); a thread drains
 * the read end and reports each picture size (w > 0) to the view's onPictureSize. The renderer
 * entry points only keep the surface size/mode and count frames.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include "com_rensatia_dvbcodec_ui_VideoGLSurfaceView.h"
#include "com_rensatia_dvbcodec_ui_VideoGLSurfaceRenderer.h"

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int write_fd = -1;                       /* write end of the current pipe */
static int surf_w, surf_h, surf_mode, surf_created;
static long frames, packets;

typedef struct {
    JavaVM *vm;
    jobject view;                               /* global ref, or NULL */
    jmethodID on_size;
    int fd;                                     /* read end */
    unsigned char buf[4096];
    int pos, len;
} Drain;

static int next_byte(Drain *d)
{
    if (d->pos == d->len) {
        ssize_t n;
        do n = read(d->fd, d->buf, sizeof d->buf); while (n < 0 && errno == EINTR);
        if (n <= 0) return -1;                  /* EOF: every write end is closed */
        d->pos = 0;
        d->len = (int)n;
    }
    return d->buf[d->pos++];
}

static void picture_size(Drain *d, JNIEnv *e, const char *line)
{
    int w, h, num, den;
    if (sscanf(line, "PADTV %d %d %d %d", &w, &h, &num, &den) != 4 || w <= 0) return;
    if (!e || !d->view || !d->on_size) return;
    (*e)->CallVoidMethod(e, d->view, d->on_size, w, h, num, den);
    if ((*e)->ExceptionCheck(e)) {
        fprintf(stderr, "dvbcodec: exception in onPictureSize:\n");
        (*e)->ExceptionDescribe(e);
        (*e)->ExceptionClear(e);
    }
}

static void *drain_main(void *arg)
{
    Drain *d = arg;
    JNIEnv *e = NULL;
    if (d->view && (*d->vm)->AttachCurrentThreadAsDaemon(d->vm, (void **)&e, NULL) != JNI_OK) e = NULL;
    for (int c; (c = next_byte(d)) >= 0;) {
        if (c == 0x47) {                        /* a TS packet: skip the rest of it */
            int k = 1;
            while (k < 188 && next_byte(d) >= 0) k++;
            if (k == 188) {
                pthread_mutex_lock(&lock);
                packets++;
                pthread_mutex_unlock(&lock);
            }
        } else if (c == 'P') {                  /* a header line */
            char line[64];
            int n = 0;
            line[n++] = 'P';
            while ((c = next_byte(d)) >= 0 && c != '\n')
                if (n < (int)sizeof line - 1) line[n++] = (char)c;
            line[n] = 0;
            picture_size(d, e, line);
        }                                       /* anything else: resynchronise */
    }
    close(d->fd);
    if (e) {
        (*e)->DeleteGlobalRef(e, d->view);
        (*d->vm)->DetachCurrentThread(d->vm);
    } else if (d->view) {                       /* could not attach: still drop the ref */
        JNIEnv *e2 = NULL;
        if ((*d->vm)->AttachCurrentThreadAsDaemon(d->vm, (void **)&e2, NULL) == JNI_OK) {
            (*e2)->DeleteGlobalRef(e2, d->view);
            (*d->vm)->DetachCurrentThread(d->vm);
        }
    }
    free(d);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_rensatia_dvbcodec_ui_VideoGLSurfaceView_ChangeChannel(
    JNIEnv *e, jclass cls, jint start, jobject view)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    if (write_fd >= 0) close(write_fd);
    write_fd = -1;
    pthread_mutex_unlock(&lock);
    if (start != 1) return 0;

    Drain *d = calloc(1, sizeof *d);
    int p[2];
    if (!d || pipe(p)) { free(d); return -1; }
    fcntl(p[0], F_SETFD, FD_CLOEXEC);
    fcntl(p[1], F_SETFD, FD_CLOEXEC);
    d->fd = p[0];
    (*e)->GetJavaVM(e, &d->vm);
    if (view) {
        jclass vc = (*e)->GetObjectClass(e, view);
        d->on_size = (*e)->GetMethodID(e, vc, "onPictureSize", "(IIII)V");
        if ((*e)->ExceptionCheck(e)) {
            (*e)->ExceptionDescribe(e);
            (*e)->ExceptionClear(e);
            d->on_size = NULL;
        }
        (*e)->DeleteLocalRef(e, vc);
        d->view = (*e)->NewGlobalRef(e, view);
    }
    pthread_t th;
    pthread_attr_t at;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    int r = pthread_create(&th, &at, drain_main, d);
    pthread_attr_destroy(&at);
    if (r) {
        close(p[0]);
        close(p[1]);
        if (d->view) (*e)->DeleteGlobalRef(e, d->view);
        free(d);
        return -1;
    }
    pthread_mutex_lock(&lock);
    write_fd = p[1];
    pthread_mutex_unlock(&lock);
    return p[1];
}

JNIEXPORT void JNICALL Java_com_rensatia_dvbcodec_ui_VideoGLSurfaceRenderer_nativeOnSurfaceCreated(
    JNIEnv *e, jclass cls)
{
    (void)e; (void)cls;
    pthread_mutex_lock(&lock);
    surf_created = 1;
    frames = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rensatia_dvbcodec_ui_VideoGLSurfaceRenderer_nativeOnSurfaceChanged(
    JNIEnv *e, jclass cls, jint w, jint h, jint mode)
{
    (void)e; (void)cls;
    pthread_mutex_lock(&lock);
    surf_w = w;
    surf_h = h;
    surf_mode = mode;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rensatia_dvbcodec_ui_VideoGLSurfaceRenderer_nativeOnDrawFrame(
    JNIEnv *e, jclass cls)
{
    (void)e; (void)cls;
    pthread_mutex_lock(&lock);
    frames++;
    pthread_mutex_unlock(&lock);
}
