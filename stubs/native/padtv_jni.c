/*
 * Stand-in for the USB DVB-T/ATSC tuner device and its driver library (libPadTV_jni.so), for
 * running the app's Java on a host JVM. Nothing here touches hardware: what is "on air" is read
 * from a text file (see air.txt for its format) named by $PADTV_AIR_FILE, else AIR_FILE_DEFAULT.
 *
 *  - country list: <path>/Genia_country_list ([Country] "Name;index", [DVB<index>] "freq;bw;ch")
 *  - scanning walks the country's frequencies on a thread, fills the channel list and srv_table
 *    (through the app's DVBDataProvider database, reached over JNI) and reports progress
 *  - playing writes "PADTV w h num den\n" and then 188-byte TS packets into the decoder's pipe,
 *    and reports the service's EIT events through onFoundDVBEit
 *  - recording writes the current channel's TS packets to a file
 *  - <path>/padtv_state keeps the current channel and country between Init/Close
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include "com_Syvorix_tvservice_PadTVJni.h"

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#ifndef AIR_FILE_DEFAULT
#define AIR_FILE_DEFAULT "air.txt"
#endif
#define TS_SIZE 188
#define BURST 7          /* packets per burst */
#define BURST_MS 20      /* pause between bursts */
#define LOCK_MS 100      /* tuner lock time per frequency while scanning */

/* ---------- data ---------- */

typedef struct { int start, end; char *name, *desc, *rating; } Event;
typedef struct { int pid, type; char lang[8]; } Audio;
typedef struct {
    int freq, sid, ts, nid, vpid, w, h, num, den, pmt;
    char *name;
    Audio *aud; int naud;
    Event *ev; int nev;
} Service;
typedef struct { int freq, quality; } Mux;
typedef struct { char *name; int dvb; } Country;
typedef struct { int dvb, n, *freq, *bw; } FreqTable;
typedef struct { int sid, ts, nid, freq, mode, aud; char *name; } Channel;

/* a writer thread: TS packets to a pipe (playback) or a file (recording) */
typedef struct {
    pthread_mutex_t m;        /* serialises start/stop */
    pthread_t th;
    int on, fd, pid, follow;  /* follow: take the pid of the current channel at every burst */
    char hdr[64];             /* written first when not empty */
    atomic_int stop;
} Stream;

static struct {
    JavaVM *vm;
    int inited, hb, dvb_info, country, probe, dvb_mode;
    char path[PATH_MAX];

    Mux *mux; int nmux;
    Service *svc; int nsvc;
    Country *cty; int ncty;
    FreqTable *tab; int ntab;

    pthread_mutex_t lock;     /* channel list, current channel, country */
    Channel *ch; int nch, cur;

    /* classes and methods cached at Init (FindClass only works on the app's Java threads) */
    jclass c_prov, c_ci, c_int, c_obj, c_str;
    jmethodID m_getdb, m_handle, m_writable, m_exec, m_raw, m_next, m_getint, m_getstr, m_close,
        m_valueof;

    pthread_mutex_t scan_m;
    pthread_t scan_th;
    int scan_on;
    atomic_int scan_stop;

    Stream play, rec;
    int pipe_fd;

    pthread_mutex_t epg_m;    /* EpgQueryLock/UnLock and EIT reporting */
    pthread_cond_t epg_c;
    int epg_held;
} g = {
    .lock = PTHREAD_MUTEX_INITIALIZER, .scan_m = PTHREAD_MUTEX_INITIALIZER,
    .epg_m = PTHREAD_MUTEX_INITIALIZER, .epg_c = PTHREAD_COND_INITIALIZER,
    .play = { .m = PTHREAD_MUTEX_INITIALIZER, .fd = -1 },
    .rec = { .m = PTHREAD_MUTEX_INITIALIZER, .fd = -1 },
    .pipe_fd = -1,
};

static _Thread_local int in_scan_thread;

/* ---------- small helpers ---------- */

static void *grow(void *p, int n, size_t sz)   /* room for element n */
{
    void *q = realloc(p, (size_t)(n + 1) * sz);
    if (!q) { perror("padtv: realloc"); abort(); }
    return q;
}

static char *trim(char *s)
{
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
    return s;
}

static int sleep_ms(atomic_int *stop, int ms)   /* returns 1 when asked to stop */
{
    for (; ms > 0; ms -= 10) {
        if (atomic_load(stop)) return 1;
        nanosleep(&(struct timespec){ 0, 10 * 1000000L }, NULL);
    }
    return atomic_load(stop);
}

static int jcheck(JNIEnv *e, const char *what)
{
    if (!(*e)->ExceptionCheck(e)) return 0;
    fprintf(stderr, "padtv: Java exception in %s:\n", what);
    (*e)->ExceptionDescribe(e);
    (*e)->ExceptionClear(e);
    return 1;
}

static JNIEnv *attach(void)
{
    JNIEnv *e = NULL;
    if (!g.vm || (*g.vm)->AttachCurrentThreadAsDaemon(g.vm, (void **)&e, NULL) != JNI_OK) return NULL;
    return e;
}

static jstring jstr(JNIEnv *e, const char *s) { return (*e)->NewStringUTF(e, s ? s : ""); }

/* calls a void method of the callback object by name (it may be an app subclass of PadTVJni) */
static void callback(JNIEnv *e, jobject obj, const char *name, const char *sig, ...)
{
    if (!e || !obj) return;
    jclass c = (*e)->GetObjectClass(e, obj);
    jmethodID m = (*e)->GetMethodID(e, c, name, sig);
    if (jcheck(e, name) || !m) { (*e)->DeleteLocalRef(e, c); return; }
    va_list ap;
    va_start(ap, sig);
    (*e)->CallVoidMethodV(e, obj, m, ap);
    va_end(ap);
    jcheck(e, name);
    (*e)->DeleteLocalRef(e, c);
}

static const Mux *find_mux(int freq)
{
    for (int i = 0; i < g.nmux; i++) if (g.mux[i].freq == freq) return &g.mux[i];
    return NULL;
}

static const Service *find_service(int freq, int sid)
{
    for (int i = 0; i < g.nsvc; i++)
        if (g.svc[i].freq == freq && g.svc[i].sid == sid) return &g.svc[i];
    return NULL;
}

static const FreqTable *country_table(int country)
{
    if (country < 0 || country >= g.ncty) return NULL;
    for (int i = 0; i < g.ntab; i++) if (g.tab[i].dvb == g.cty[country].dvb) return &g.tab[i];
    return NULL;
}

/* ---------- files ---------- */

static void load_countries(const char *file)
{
    FILE *f = fopen(file, "r");
    if (!f) { fprintf(stderr, "padtv: no country list %s\n", file); return; }
    char line[512];
    int sec = 0;   /* 1 [Country], 2 [DVBn] */
    while (fgets(line, sizeof line, f)) {
        if (line[0] == '#' || line[0] == ' ') continue;
        char *s = trim(line);
        if (!*s) continue;
        if (!strcmp(s, "[Country]")) { sec = 1; continue; }
        if (!strncmp(s, "[DVB", 4)) {
            g.tab = grow(g.tab, g.ntab, sizeof *g.tab);
            g.tab[g.ntab++] = (FreqTable){ .dvb = atoi(s + 4) };
            sec = 2;
            continue;
        }
        if (s[0] == '[') { sec = 0; continue; }
        char *semi = strchr(s, ';');
        if (sec == 1 && semi) {
            *semi = 0;
            g.cty = grow(g.cty, g.ncty, sizeof *g.cty);
            g.cty[g.ncty++] = (Country){ strdup(trim(s)), atoi(semi + 1) };
        } else if (sec == 2) {
            int fr, bw = 0;
            if (sscanf(s, "%d;%d", &fr, &bw) < 1) continue;
            FreqTable *t = &g.tab[g.ntab - 1];
            t->freq = grow(t->freq, t->n, sizeof(int));
            t->bw = grow(t->bw, t->n, sizeof(int));
            t->freq[t->n] = fr;
            t->bw[t->n++] = bw;
        }
    }
    fclose(f);
}

static void load_air(const char *file)
{
    FILE *f = fopen(file, "r");
    if (!f) { fprintf(stderr, "padtv: no air file %s: nothing on air\n", file); return; }
    char line[1024];
    int ln = 0, freq = -1;
    Service *s = NULL;
    while (fgets(line, sizeof line, f)) {
        ln++;
        char *p = trim(line);
        if (!*p || *p == '#') continue;
        int n = 0, ok = 1;
        if (!strncmp(p, "freq ", 5)) {
            Mux m;
            ok = sscanf(p + 5, "%d %d", &m.freq, &m.quality) == 2;
            if (ok) {
                g.mux = grow(g.mux, g.nmux, sizeof *g.mux);
                g.mux[g.nmux++] = m;
                freq = m.freq;
                s = NULL;
            }
        } else if (!strncmp(p, "service ", 8) && freq >= 0) {
            Service v = { .freq = freq };
            ok = sscanf(p + 8, "%d %d %d %i %dx%d %d:%d %n", &v.sid, &v.ts, &v.nid, &v.vpid, &v.w,
                        &v.h, &v.num, &v.den, &n) == 8 && n > 0 && p[8 + n];
            if (ok) {
                int slot = 0;   /* PMT pid: 0x1000 + position of the service in its multiplex */
                for (int i = 0; i < g.nsvc; i++) slot += g.svc[i].freq == freq;
                v.pmt = 0x1000 + slot;
                v.name = strdup(trim(p + 8 + n));
                g.svc = grow(g.svc, g.nsvc, sizeof *g.svc);
                g.svc[g.nsvc] = v;
                s = &g.svc[g.nsvc++];
            }
        } else if (!strncmp(p, "audio ", 6) && s) {
            Audio a = { .type = 3 };
            ok = sscanf(p + 6, "%i %7s %i", &a.pid, a.lang, &a.type) >= 2;
            if (ok) {
                s->aud = grow(s->aud, s->naud, sizeof *s->aud);
                s->aud[s->naud++] = a;
            }
        } else if (!strncmp(p, "event ", 6) && s) {
            Event ev = { 0 };
            ok = sscanf(p + 6, "%d %d %n", &ev.start, &ev.end, &n) == 2 && n > 0;
            char *name = p + 6 + n, *desc = ok ? strchr(name, '|') : NULL, *rating = NULL;
            ok = ok && desc;
            if (ok) {
                *desc++ = 0;
                if ((rating = strchr(desc, '|'))) *rating++ = 0;
                ev.name = strdup(trim(name));
                ev.desc = strdup(trim(desc));
                ev.rating = rating && *trim(rating) ? strdup(trim(rating)) : NULL;
                s->ev = grow(s->ev, s->nev, sizeof *s->ev);
                s->ev[s->nev++] = ev;
            }
        } else {
            ok = 0;
        }
        if (!ok) fprintf(stderr, "padtv: %s:%d: line skipped: %s\n", file, ln, p);
    }
    fclose(f);
}

static void state_file(char *buf, size_t n) { snprintf(buf, n, "%s/padtv_state", g.path); }

static void save_state(void)
{
    char fn[PATH_MAX + 16];
    if (!g.path[0]) return;
    state_file(fn, sizeof fn);
    FILE *f = fopen(fn, "w");
    if (!f) return;
    pthread_mutex_lock(&g.lock);
    fprintf(f, "channel %d\ncountry %d\n", g.cur, g.country);
    pthread_mutex_unlock(&g.lock);
    fclose(f);
}

static void load_state(void)
{
    char fn[PATH_MAX + 16], key[16];
    int v;
    state_file(fn, sizeof fn);
    FILE *f = fopen(fn, "r");
    if (!f) return;
    while (fscanf(f, "%15s %d", key, &v) == 2) {
        if (!strcmp(key, "channel") && v >= 0 && v < g.nch) g.cur = v;
        if (!strcmp(key, "country") && v >= 0 && v < g.ncty) g.country = v;
    }
    fclose(f);
}

/* ---------- the app's database, through DVBDataProvider ---------- */

/* the open SQLiteDatabase (local ref), or NULL when it is not the one Init was given */
static jobject db_get(JNIEnv *e)
{
    if (!g.c_prov) return NULL;
    jobject h = (*e)->CallStaticObjectMethod(e, g.c_prov, g.m_getdb);
    if (jcheck(e, "getDatabase") || !h) return NULL;
    jint nh = (*e)->CallIntMethod(e, h, g.m_handle);
    jobject db = NULL;
    if (!jcheck(e, "getNativeHandle") && nh == g.hb) {
        db = (*e)->CallObjectMethod(e, h, g.m_writable);
        if (jcheck(e, "getWritableDatabase")) db = NULL;
    }
    (*e)->DeleteLocalRef(e, h);
    return db;
}

/* execSQL with bind arguments: fmt has one letter per argument, i = int, s = string */
static void db_exec(JNIEnv *e, const char *sql, const char *fmt, ...)
{
    if ((*e)->PushLocalFrame(e, 16) < 0) { jcheck(e, "PushLocalFrame"); return; }
    jobject db = db_get(e);
    if (db) {
        jobjectArray args = (*e)->NewObjectArray(e, (jsize)strlen(fmt), g.c_obj, NULL);
        va_list ap;
        va_start(ap, fmt);
        for (int i = 0; args && fmt[i]; i++) {
            jobject a = fmt[i] == 'i'
                ? (*e)->CallStaticObjectMethod(e, g.c_int, g.m_valueof, va_arg(ap, int))
                : jstr(e, va_arg(ap, const char *));
            (*e)->SetObjectArrayElement(e, args, i, a);
        }
        va_end(ap);
        if (!jcheck(e, "bind arguments") && args) {
            (*e)->CallVoidMethod(e, db, g.m_exec, jstr(e, sql), args);
            jcheck(e, "execSQL");
        }
    }
    (*e)->PopLocalFrame(e, NULL);
}

/* channels kept by earlier scans */
static void load_channels(JNIEnv *e)
{
    if ((*e)->PushLocalFrame(e, 16) < 0) { jcheck(e, "PushLocalFrame"); return; }
    jobject db = db_get(e);
    jobject cur = db ? (*e)->CallObjectMethod(e, db, g.m_raw,
        jstr(e, "select db_srv_id, freq, name, db_ts_id, network_id from srv_table order by db_id"),
        NULL) : NULL;
    if (db && !jcheck(e, "rawQuery") && cur) {
        for (;;) {
            jboolean more = (*e)->CallBooleanMethod(e, cur, g.m_next);
            if (jcheck(e, "moveToNext") || !more) break;
            Channel c = { .aud = 0 };
            c.sid = (*e)->CallIntMethod(e, cur, g.m_getint, 0);
            c.freq = (*e)->CallIntMethod(e, cur, g.m_getint, 1);
            jstring js = (*e)->CallObjectMethod(e, cur, g.m_getstr, 2);
            c.ts = (*e)->CallIntMethod(e, cur, g.m_getint, 3);
            c.nid = (*e)->CallIntMethod(e, cur, g.m_getint, 4);
            if (jcheck(e, "cursor")) break;
            const char *u = js ? (*e)->GetStringUTFChars(e, js, NULL) : NULL;
            c.name = strdup(u ? u : "");
            if (u) (*e)->ReleaseStringUTFChars(e, js, u);
            if (js) (*e)->DeleteLocalRef(e, js);
            pthread_mutex_lock(&g.lock);
            g.ch = grow(g.ch, g.nch, sizeof *g.ch);
            g.ch[g.nch++] = c;
            pthread_mutex_unlock(&g.lock);
        }
        (*e)->CallVoidMethod(e, cur, g.m_close);
        jcheck(e, "Cursor.close");
    }
    (*e)->PopLocalFrame(e, NULL);
}

static int cache_classes(JNIEnv *e)
{
    struct { jclass *dst; const char *name; } cls[] = {
        { &g.c_prov, "com/Syvorix/tvservice/DVBDataProvider" },
        { &g.c_ci, "com/Syvorix/tvservice/ChannelInfo" },
        { &g.c_int, "java/lang/Integer" }, { &g.c_obj, "java/lang/Object" },
        { &g.c_str, "java/lang/String" },
    };
    for (size_t i = 0; i < sizeof cls / sizeof *cls; i++) {
        jclass c = (*e)->FindClass(e, cls[i].name);
        if (jcheck(e, cls[i].name) || !c) return -1;
        *cls[i].dst = (*e)->NewGlobalRef(e, c);
        (*e)->DeleteLocalRef(e, c);
    }
    jclass hc = (*e)->FindClass(e, "com/Syvorix/tvservice/DVBDataProvider$DVBDatabase");
    jclass dc = (*e)->FindClass(e, "android/database/sqlite/SQLiteDatabase");
    jclass cc = (*e)->FindClass(e, "android/database/Cursor");
    if (jcheck(e, "database classes") || !hc || !dc || !cc) return -1;
    g.m_getdb = (*e)->GetStaticMethodID(e, g.c_prov, "getDatabase",
                                        "()Lcom/Syvorix/tvservice/DVBDataProvider$DVBDatabase;");
    g.m_handle = (*e)->GetMethodID(e, hc, "getNativeHandle", "()I");
    g.m_writable = (*e)->GetMethodID(e, hc, "getWritableDatabase",
                                     "()Landroid/database/sqlite/SQLiteDatabase;");
    g.m_exec = (*e)->GetMethodID(e, dc, "execSQL", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    g.m_raw = (*e)->GetMethodID(e, dc, "rawQuery",
                                "(Ljava/lang/String;[Ljava/lang/String;)Landroid/database/Cursor;");
    g.m_next = (*e)->GetMethodID(e, cc, "moveToNext", "()Z");
    g.m_getint = (*e)->GetMethodID(e, cc, "getInt", "(I)I");
    g.m_getstr = (*e)->GetMethodID(e, cc, "getString", "(I)Ljava/lang/String;");
    g.m_close = (*e)->GetMethodID(e, cc, "close", "()V");
    g.m_valueof = (*e)->GetStaticMethodID(e, g.c_int, "valueOf", "(I)Ljava/lang/Integer;");
    (*e)->DeleteLocalRef(e, hc);
    (*e)->DeleteLocalRef(e, dc);
    (*e)->DeleteLocalRef(e, cc);
    return jcheck(e, "database methods") ? -1 : 0;
}

static void drop_classes(JNIEnv *e)
{
    jclass *refs[] = { &g.c_prov, &g.c_ci, &g.c_int, &g.c_obj, &g.c_str };
    for (size_t i = 0; i < sizeof refs / sizeof *refs; i++) {
        if (*refs[i]) (*e)->DeleteGlobalRef(e, *refs[i]);
        *refs[i] = NULL;
    }
}

/* ---------- TS writers ---------- */

static int pid_of(const Service *s, int aud)
{
    if (!s) return -1;
    if (s->vpid) return s->vpid;
    return s->naud ? s->aud[aud >= 0 && aud < s->naud ? aud : 0].pid : -1;
}

static int current_pid(void)
{
    pthread_mutex_lock(&g.lock);
    int pid = -1;
    if (g.cur >= 0 && g.cur < g.nch)
        pid = pid_of(find_service(g.ch[g.cur].freq, g.ch[g.cur].sid), g.ch[g.cur].aud);
    pthread_mutex_unlock(&g.lock);
    return pid;
}

/* writes everything, waiting for room (pipes) without blocking past a stop request */
static int put(int fd, const void *buf, size_t n, atomic_int *stop)
{
    const char *p = buf;
    while (n) {
        struct pollfd pf = { fd, POLLOUT, 0 };
        int r = poll(&pf, 1, 50);
        if (atomic_load(stop)) return -1;
        if (r < 0 && errno != EINTR) return -1;
        if (r <= 0) continue;
        ssize_t w = write(fd, p, n);
        if (w < 0) {
            if (errno == EINTR || errno == EAGAIN) continue;
            return -1;
        }
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

static void *stream_main(void *arg)
{
    Stream *s = arg;
    sigset_t set;
    sigemptyset(&set);
    sigaddset(&set, SIGPIPE);
    pthread_sigmask(SIG_BLOCK, &set, NULL);

    unsigned char pk[BURST * TS_SIZE];
    unsigned cc = 0, seq = 0;
    if (s->hdr[0] && put(s->fd, s->hdr, strlen(s->hdr), &s->stop)) return NULL;
    while (!sleep_ms(&s->stop, BURST_MS)) {
        int pid = s->follow ? current_pid() : s->pid;
        if (pid < 0) continue;
        for (int k = 0; k < BURST; k++, seq++) {
            unsigned char *p = pk + k * TS_SIZE;
            p[0] = 0x47;
            p[1] = (unsigned char)((k == 0 ? 0x40 : 0) | ((pid >> 8) & 0x1f));   /* PUSI */
            p[2] = (unsigned char)(pid & 0xff);
            p[3] = (unsigned char)(0x10 | (cc++ & 0x0f));                         /* payload, CC */
            p[4] = (unsigned char)(seq >> 24); p[5] = (unsigned char)(seq >> 16);
            p[6] = (unsigned char)(seq >> 8);  p[7] = (unsigned char)seq;
            memset(p + 8, 0xff, TS_SIZE - 8);
        }
        if (put(s->fd, pk, sizeof pk, &s->stop)) break;   /* reader gone, or stopped */
    }
    return NULL;
}

static void stream_stop_locked(Stream *s)
{
    if (!s->on) return;
    atomic_store(&s->stop, 1);
    pthread_join(s->th, NULL);
    s->on = 0;
}

static int stream_start_locked(Stream *s)
{
    atomic_store(&s->stop, 0);
    if (pthread_create(&s->th, NULL, stream_main, s)) return -1;
    s->on = 1;
    return 0;
}

static void stop_recording(void)
{
    pthread_mutex_lock(&g.rec.m);
    stream_stop_locked(&g.rec);
    if (g.rec.fd >= 0) close(g.rec.fd);
    g.rec.fd = -1;
    pthread_mutex_unlock(&g.rec.m);
}

static void stop_playing(int close_pipe)
{
    pthread_mutex_lock(&g.play.m);
    stream_stop_locked(&g.play);
    if (close_pipe && g.pipe_fd >= 0) {
        close(g.pipe_fd);
        g.pipe_fd = -1;
    }
    pthread_mutex_unlock(&g.play.m);
}

/* ---------- scanning ---------- */

typedef struct { int from, to; jobject cb; } ScanArgs;

static void *scan_main(void *arg)
{
    ScanArgs a = *(ScanArgs *)arg;
    free(arg);
    in_scan_thread = 1;
    JNIEnv *e = attach();
    if (!e) { fprintf(stderr, "padtv: scan thread cannot attach\n"); return NULL; }

    pthread_mutex_lock(&g.lock);
    for (int i = 0; i < g.nch; i++) free(g.ch[i].name);
    g.nch = g.cur = 0;
    const FreqTable *t = country_table(g.country);
    pthread_mutex_unlock(&g.lock);
    db_exec(e, "delete from srv_table", "");

    int total = 0, walked = 0, stopped = 0;
    for (int i = 0; t && i < t->n; i++) total += t->freq[i] >= a.from && t->freq[i] <= a.to;
    for (int i = 0; t && i < t->n && !stopped; i++) {
        int f = t->freq[i];
        if (f < a.from || f > a.to) continue;
        if ((stopped = sleep_ms(&g.scan_stop, LOCK_MS))) break;
        char fs[16];
        snprintf(fs, sizeof fs, "%d", f);
        if ((*e)->PushLocalFrame(e, 8) < 0) { jcheck(e, "PushLocalFrame"); break; }
        callback(e, a.cb, "UpdateScanProgress", "(IILjava/lang/String;)V", i,
                 ++walked * 100 / total, jstr(e, fs));
        (*e)->PopLocalFrame(e, NULL);
        for (int k = 0; k < g.nsvc && !stopped; k++) {
            const Service *s = &g.svc[k];
            if (s->freq != f) continue;
            pthread_mutex_lock(&g.lock);
            g.ch = grow(g.ch, g.nch, sizeof *g.ch);
            g.ch[g.nch] = (Channel){ s->sid, s->ts, s->nid, f, 0, 0, strdup(s->name) };
            int idx = g.nch++;
            pthread_mutex_unlock(&g.lock);
            db_exec(e, "insert into srv_table (db_ts_id, network_id, db_srv_id, name, freq) "
                       "values (?, ?, ?, ?, ?)", "iiisi", s->ts, s->nid, s->sid, s->name, f);
            if ((*e)->PushLocalFrame(e, 8) < 0) { jcheck(e, "PushLocalFrame"); break; }
            callback(e, a.cb, "onFoundChannel", "(ILjava/lang/String;)V", idx, jstr(e, s->name));
            (*e)->PopLocalFrame(e, NULL);
            stopped = atomic_load(&g.scan_stop);
        }
    }
    if (!stopped) {
        pthread_mutex_lock(&g.lock);
        g.cur = 0;
        int n = g.nch;
        pthread_mutex_unlock(&g.lock);
        save_state();
        jstring empty = jstr(e, "");
        callback(e, a.cb, "UpdateScanProgress", "(IILjava/lang/String;)V", n, 101, empty);
        (*e)->DeleteLocalRef(e, empty);
    }
    (*e)->DeleteGlobalRef(e, a.cb);
    (*g.vm)->DetachCurrentThread(g.vm);
    return NULL;
}

static void join_scan_locked(void)
{
    atomic_store(&g.scan_stop, 1);
    if (g.scan_on) pthread_join(g.scan_th, NULL);
    g.scan_on = 0;
}

static void stop_scan(void)
{
    if (in_scan_thread) {   /* asked from a callback on the scan thread: it ends by itself */
        atomic_store(&g.scan_stop, 1);
        return;
    }
    pthread_mutex_lock(&g.scan_m);
    join_scan_locked();
    pthread_mutex_unlock(&g.scan_m);
}

static int start_scan(JNIEnv *e, int from, int to, jobject cb)
{
    if (in_scan_thread || !g.inited) return -1;
    ScanArgs *a = malloc(sizeof *a);
    if (!a) return -1;
    *a = (ScanArgs){ from, to, cb ? (*e)->NewGlobalRef(e, cb) : NULL };
    pthread_mutex_lock(&g.scan_m);
    join_scan_locked();
    atomic_store(&g.scan_stop, 0);
    int r = pthread_create(&g.scan_th, NULL, scan_main, a);
    g.scan_on = r == 0;
    pthread_mutex_unlock(&g.scan_m);
    if (r) {
        if (a->cb) (*e)->DeleteGlobalRef(e, a->cb);
        free(a);
        return -1;
    }
    return 0;
}

/* ---------- EIT ---------- */

static void epg_lock(void)
{
    pthread_mutex_lock(&g.epg_m);
    while (g.epg_held) pthread_cond_wait(&g.epg_c, &g.epg_m);
    g.epg_held = 1;
    pthread_mutex_unlock(&g.epg_m);
}

static void epg_unlock(void)
{
    pthread_mutex_lock(&g.epg_m);
    g.epg_held = 0;
    pthread_cond_broadcast(&g.epg_c);
    pthread_mutex_unlock(&g.epg_m);
}

/* every event once: msg 12 (rating text as 9th argument) when rated, else msg 10 */
static void report_eit(JNIEnv *e, jobject cb, const Service *s)
{
    time_t now = time(NULL);
    now -= now % 60;
    epg_lock();
    for (int k = 0; k < s->nev; k++) {
        const Event *ev = &s->ev[k];
        if ((*e)->PushLocalFrame(e, 8) < 0) { jcheck(e, "PushLocalFrame"); break; }
        jstring name = jstr(e, ev->name), desc = jstr(e, ev->desc);
        callback(e, cb, "onFoundDVBEit",
                 "(IIIIIIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                 ev->rating ? 12 : 10, s->ts, s->nid, s->sid, k + 1,
                 (jint)(now + ev->start * 60), (jint)(now + ev->end * 60), name,
                 ev->rating ? jstr(e, ev->rating) : desc, desc);
        (*e)->PopLocalFrame(e, NULL);
    }
    epg_unlock();
}

/* ---------- init / close ---------- */

static void shutdown_all(JNIEnv *e)
{
    stop_scan();
    stop_playing(1);
    stop_recording();
    pthread_mutex_lock(&g.lock);
    for (int i = 0; i < g.nch; i++) free(g.ch[i].name);
    free(g.ch);
    g.ch = NULL;
    g.nch = g.cur = 0;
    for (int i = 0; i < g.nsvc; i++) {
        Service *s = &g.svc[i];
        for (int k = 0; k < s->nev; k++) {
            free(s->ev[k].name);
            free(s->ev[k].desc);
            free(s->ev[k].rating);
        }
        free(s->ev);
        free(s->aud);
        free(s->name);
    }
    free(g.svc);
    free(g.mux);
    for (int i = 0; i < g.ncty; i++) free(g.cty[i].name);
    free(g.cty);
    for (int i = 0; i < g.ntab; i++) { free(g.tab[i].freq); free(g.tab[i].bw); }
    free(g.tab);
    g.svc = NULL; g.mux = NULL; g.cty = NULL; g.tab = NULL;
    g.nsvc = g.nmux = g.ncty = g.ntab = 0;
    g.country = g.probe = g.dvb_mode = g.dvb_info = g.hb = 0;
    g.path[0] = 0;
    g.inited = 0;
    pthread_mutex_unlock(&g.lock);
    drop_classes(e);
    pthread_mutex_lock(&g.epg_m);
    g.epg_held = 0;
    pthread_cond_broadcast(&g.epg_c);
    pthread_mutex_unlock(&g.epg_m);
}

static int usb_id(JNIEnv *e, jobject drv, const char *name)
{
    if (!drv) return 0;
    jclass c = (*e)->GetObjectClass(e, drv);
    jmethodID m = (*e)->GetMethodID(e, c, name, "()I");
    int v = (!jcheck(e, name) && m) ? (*e)->CallIntMethod(e, drv, m) : 0;
    if (jcheck(e, name)) v = 0;
    (*e)->DeleteLocalRef(e, c);
    return v;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1Init(
    JNIEnv *e, jclass cls, jstring jpath, jint hb, jobject drv)
{
    (void)cls;
    if (in_scan_thread) return -1;
    shutdown_all(e);
    int vendor = usb_id(e, drv, "UsbDrv_GetVendorId");
    if (vendor == 0) return 100;   /* no tuner plugged in */
    int product = usb_id(e, drv, "UsbDrv_GetProductId");

    (*e)->GetJavaVM(e, &g.vm);
    const char *p = jpath ? (*e)->GetStringUTFChars(e, jpath, NULL) : NULL;
    snprintf(g.path, sizeof g.path, "%s", p ? p : ".");
    if (p) (*e)->ReleaseStringUTFChars(e, jpath, p);

    char fn[PATH_MAX + 32];
    snprintf(fn, sizeof fn, "%s/Genia_country_list", g.path);
    load_countries(fn);
    const char *air = getenv("PADTV_AIR_FILE");
    load_air(air && *air ? air : AIR_FILE_DEFAULT);

    if (cache_classes(e)) {
        fprintf(stderr, "padtv: app classes not found; the database is not used\n");
        drop_classes(e);
    }
    g.hb = hb;
    g.dvb_info = (vendor == 0x1F4D && product == 0xA681);   /* the ATSC tuner */
    load_channels(e);
    load_state();
    g.inited = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1Close(JNIEnv *e, jclass c)
{
    (void)c;
    if (in_scan_thread) {   /* cannot join the scan thread from itself */
        atomic_store(&g.scan_stop, 1);
        return -1;
    }
    shutdown_all(e);
    return 0;
}

/* ---------- country ---------- */

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1SetCountryIndex(
    JNIEnv *e, jclass c, jint index)
{
    (void)e; (void)c;
    pthread_mutex_lock(&g.lock);
    int ok = index >= 0 && index < g.ncty;
    if (ok) g.country = index;
    pthread_mutex_unlock(&g.lock);
    if (ok) save_state();
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1GetCountryIndex(
    JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    return g.country;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1GetCountryList(
    JNIEnv *e, jclass c, jobject obj)
{
    (void)c;
    for (int i = 0; i < g.ncty; i++) {
        jstring n = jstr(e, g.cty[i].name);
        callback(e, obj, "onCountryMessage", "(Ljava/lang/String;I)V", n, i);
        (*e)->DeleteLocalRef(e, n);
    }
    return g.ncty;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1get_1transponder_1list(
    JNIEnv *e, jclass c, jobject obj, jint type)
{
    (void)c; (void)type;
    const FreqTable *t = country_table(g.country);
    for (int i = 0; t && i < t->n; i++)
        callback(e, obj, "Get_Transponder_List", "(IIII)V", i, t->freq[i], t->bw[i], 0);
    return t ? t->n : 0;
}

/* ---------- scanning entry points ---------- */

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1scan_1transponder(
    JNIEnv *e, jclass c, jint from, jint to, jint srate, jint modulation, jobject obj)
{
    (void)c; (void)srate; (void)modulation;
    return start_scan(e, from, to, obj);
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1StartScan(
    JNIEnv *e, jclass c, jobject obj)
{
    (void)c;
    return start_scan(e, INT_MIN, INT_MAX, obj);
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1StopScan(JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    stop_scan();
    return 0;
}

/* ---------- channel list ---------- */

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1get_1channel_1list_1size(
    JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    pthread_mutex_lock(&g.lock);
    int n = g.nch;
    pthread_mutex_unlock(&g.lock);
    return n;
}

JNIEXPORT jstring JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1get_1channel_1name(
    JNIEnv *e, jclass c, jint i)
{
    (void)c;
    pthread_mutex_lock(&g.lock);
    char *name = strdup(i >= 0 && i < g.nch ? g.ch[i].name : "");
    pthread_mutex_unlock(&g.lock);
    jstring s = jstr(e, name);
    free(name);
    return s;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1get_1channel_1index(
    JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    pthread_mutex_lock(&g.lock);
    int n = g.cur;
    pthread_mutex_unlock(&g.lock);
    return n;
}

static void set_int(JNIEnv *e, jobject o, const char *f, int v)
{
    jfieldID id = (*e)->GetFieldID(e, g.c_ci, f, "I");
    if (!jcheck(e, f) && id) (*e)->SetIntField(e, o, id, v);
}

static void set_arr(JNIEnv *e, jobject o, const char *f, const char *sig, jobject arr)
{
    jfieldID id = (*e)->GetFieldID(e, g.c_ci, f, sig);
    if (!jcheck(e, f) && id) (*e)->SetObjectField(e, o, id, arr);
    (*e)->DeleteLocalRef(e, arr);
}

JNIEXPORT jobject JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1get_1channel_1info(
    JNIEnv *e, jclass c, jint i)
{
    (void)c;
    if (!g.c_ci) return NULL;
    pthread_mutex_lock(&g.lock);
    if (i < 0 || i >= g.nch) { pthread_mutex_unlock(&g.lock); return NULL; }
    Channel ch = g.ch[i];
    pthread_mutex_unlock(&g.lock);
    const Service *s = find_service(ch.freq, ch.sid);
    int na = s ? s->naud : 0, sel = ch.aud >= 0 && ch.aud < na ? ch.aud : 0;

    jmethodID ctor = (*e)->GetMethodID(e, g.c_ci, "<init>", "()V");
    jobject o = ctor ? (*e)->NewObject(e, g.c_ci, ctor) : NULL;
    if (jcheck(e, "new ChannelInfo") || !o) return NULL;
    set_int(e, o, "ServiceId", ch.sid);
    set_int(e, o, "ts_id", ch.ts);
    set_int(e, o, "network_id", ch.nid);
    set_int(e, o, "lcn", i + 1);
    set_int(e, o, "PmtId", s ? s->pmt : 0);
    set_int(e, o, "Video_pid", s ? s->vpid : 0);
    set_int(e, o, "Video_Type", !s || !s->vpid ? 0 : s->h >= 720 ? 27 : 2);   /* H.264 / MPEG-2 */
    set_int(e, o, "Audio_pid", na ? s->aud[sel].pid : 0);
    set_int(e, o, "Audio_Type", na ? s->aud[sel].type : 0);
    set_int(e, o, "aud_Index", sel);

    jintArray pids = (*e)->NewIntArray(e, na), types = (*e)->NewIntArray(e, na);
    jobjectArray langs = (*e)->NewObjectArray(e, na, g.c_str, NULL);
    if (jcheck(e, "channel info arrays")) return o;
    for (int k = 0; k < na; k++) {
        jint pid = s->aud[k].pid, type = s->aud[k].type;
        (*e)->SetIntArrayRegion(e, pids, k, 1, &pid);
        (*e)->SetIntArrayRegion(e, types, k, 1, &type);
        jstring l = jstr(e, s->aud[k].lang);
        (*e)->SetObjectArrayElement(e, langs, k, l);
        (*e)->DeleteLocalRef(e, l);
    }
    set_arr(e, o, "aud_pidArray", "[I", pids);
    set_arr(e, o, "aud_typeArray", "[I", types);
    set_arr(e, o, "aud_langArray", "[Ljava/lang/String;", langs);
    return o;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1set_1channel_1audiolist(
    JNIEnv *e, jclass c, jint track)
{
    (void)e; (void)c;
    int r = -1;
    pthread_mutex_lock(&g.lock);
    if (g.cur >= 0 && g.cur < g.nch) {
        const Service *s = find_service(g.ch[g.cur].freq, g.ch[g.cur].sid);
        if (s && track >= 0 && track < s->naud) {
            g.ch[g.cur].aud = track;
            r = 0;
        }
    }
    pthread_mutex_unlock(&g.lock);
    return r;
}

static int current_quality(void)
{
    pthread_mutex_lock(&g.lock);
    const Mux *m = g.cur >= 0 && g.cur < g.nch ? find_mux(g.ch[g.cur].freq) : NULL;
    int q = m ? m->quality : 0;
    pthread_mutex_unlock(&g.lock);
    return q;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Get_1Quality(JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    return current_quality();
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Get_1Strength(JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    return current_quality();
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Get_1UTC_1Time(JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    return (jint)time(NULL);
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1Genia_1get_1dvb_1info(
    JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    return g.dvb_info;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1SetChannelScreenMode(
    JNIEnv *e, jclass c, jint index, jint save, jint mode)
{
    (void)e; (void)c;
    int r = 0;
    pthread_mutex_lock(&g.lock);
    if (index >= 0 && index < g.nch) {
        if (save == 1) g.ch[index].mode = mode;
        r = g.ch[index].mode;
    }
    pthread_mutex_unlock(&g.lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1SetDVBMode(
    JNIEnv *e, jclass c, jint mode, jint tuner)
{
    (void)e; (void)c; (void)tuner;
    g.dvb_mode = mode;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1SetProbe(
    JNIEnv *e, jclass c, jint num)
{
    (void)e; (void)c;
    g.probe = num;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1EpgQueryLock(
    JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    epg_lock();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1EpgQueryUnLock(
    JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    epg_unlock();
    return 0;
}

/* ---------- playback ---------- */

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1CreatePipe(
    JNIEnv *e, jclass c, jint fd)
{
    (void)e; (void)c;
    stop_playing(1);
    if (fd < 0) return -1;
    pthread_mutex_lock(&g.play.m);
    g.pipe_fd = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    int r = g.pipe_fd < 0 ? -1 : 0;
    pthread_mutex_unlock(&g.play.m);
    return r;
}

static int play(JNIEnv *e, jobject cb, int index)
{
    pthread_mutex_lock(&g.lock);
    int n = g.nch;
    pthread_mutex_unlock(&g.lock);
    if (index < 0 || index >= n) return -1;
    stop_playing(0);

    pthread_mutex_lock(&g.lock);
    if (index >= g.nch) { pthread_mutex_unlock(&g.lock); return -1; }   /* a scan cleared it */
    g.cur = index;
    Channel ch = g.ch[index];
    const Service *s = find_service(ch.freq, ch.sid);
    pthread_mutex_unlock(&g.lock);
    save_state();
    if (!s) {
        callback(e, cb, "onFoundSignal", "(I)V", 0);
        return 0;
    }
    pthread_mutex_lock(&g.play.m);
    if (g.pipe_fd >= 0) {
        Stream *st = &g.play;
        st->fd = g.pipe_fd;
        st->pid = pid_of(s, ch.aud);
        st->follow = 0;
        if (s->vpid) snprintf(st->hdr, sizeof st->hdr, "PADTV %d %d %d %d\n", s->w, s->h, s->num, s->den);
        else snprintf(st->hdr, sizeof st->hdr, "PADTV 0 0 0 0\n");
        if (stream_start_locked(st)) fprintf(stderr, "padtv: cannot start the stream writer\n");
    }
    pthread_mutex_unlock(&g.play.m);
    callback(e, cb, "onFoundSignal", "(I)V", 1);
    report_eit(e, cb, s);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1PlayChannel(
    JNIEnv *e, jclass c, jobject obj, jint index)
{
    (void)c;
    return play(e, obj, index);
}

static int play_step(JNIEnv *e, jobject obj, int step)
{
    pthread_mutex_lock(&g.lock);
    int n = g.nch, i = n ? ((g.cur + step) % n + n) % n : -1;
    pthread_mutex_unlock(&g.lock);
    return play(e, obj, i);
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1PlayChannel_1Up(
    JNIEnv *e, jclass c, jobject obj)
{
    (void)c;
    return play_step(e, obj, 1);
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1PlayChannel_1Down(
    JNIEnv *e, jclass c, jobject obj)
{
    (void)c;
    return play_step(e, obj, -1);
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1PlayAV(
    JNIEnv *e, jclass c, jobject obj, jint a1, jint a2, jint a3)
{
    (void)c; (void)a1; (void)a2; (void)a3;
    play_step(e, obj, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1PlayStop(JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    stop_playing(1);
    return 0;
}

/* ---------- recording ---------- */

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1RecordStart(
    JNIEnv *e, jclass c, jstring jpath)
{
    (void)c;
    if (!jpath) return -1;
    stop_recording();
    const char *p = (*e)->GetStringUTFChars(e, jpath, NULL);
    if (!p) return -1;
    int fd = open(p, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    (*e)->ReleaseStringUTFChars(e, jpath, p);
    if (fd < 0) return -1;
    pthread_mutex_lock(&g.rec.m);
    g.rec.fd = fd;
    g.rec.follow = 1;
    g.rec.hdr[0] = 0;
    int r = stream_start_locked(&g.rec);
    if (r) { close(fd); g.rec.fd = -1; }
    pthread_mutex_unlock(&g.rec.m);
    return r;
}

JNIEXPORT jint JNICALL Java_com_Syvorix_tvservice_PadTVJni_native_1PadTV_1RecordStop(JNIEnv *e, jclass c)
{
    (void)e; (void)c;
    stop_recording();
    return 0;
}
