/*
 * fsr_core: a plain stand-in for the product's native core (libfsr_core.so), for the tests and the start.
 *
 * The real core is the app's own engine and is not part of this project. This stand-in keeps what the app
 * stores in the core (settings, gesture actions, pronunciations, labels, profiles and the notification list,
 * all in the one JSON file given to init) and what it reports (states, gravity, screen size, windows, node
 * lists, strings, text selections), and turns each call into effects directly, handed back through the static
 * Core.onEffect(kind, h, a, b, s). Each setting the app's screens store acts in its plainest form (through the
 * foreground app's profile first): the pronunciation dictionary, labels (each under a key of plain digits,
 * below 10^15), hints, key echo, window titles, notifications, earcons (only while sounds_on is "1", as the
 * Sounds switch reads it) and vibration. A gesture runs all of its eligible actions in order, each after its
 * delay. It has none of the real core's reading logic: no role or state words, no list positions, no emoji
 * names, no moving by reading unit, no gesture learning.
 *
 * The app calls in from several threads. Every entry point works under one lock and queues its effects;
 * they are sent after the lock is released, with the caller's JNIEnv, so an effect handler may call back
 * into the core (the OCR effect answers with ocrResult at once below API 30). Delayed gesture actions run on
 * a thread of the stand-in attached to the VM, which sends their effects the same way.
 *
 * Built by the project's build: gcc -shared -fPIC ... fsr_core.c -lcjson
 */
#include <jni.h>
#include <cjson/cJSON.h>
#include <pthread.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <ctype.h>

#define JNI(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_bralavan_screenreader_core_Core_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
/* Every native keeps its declared signature, so a plain stand-in leaves some of the parameters unused. */
#pragma GCC diagnostic ignored "-Wunused-parameter"

/* Effect kinds, as in Core.kt. */
enum { SPEAK = 1, STOP, EARCON, FOCUS, CLICK, LONG_CLICK, SCROLL, REFRESH, WINDOWS, ACTION, COPY, OCR, TAP,
       VIBRATE, APPLY, WEB_NAV, ASK, EDIT };
#define EARCON_ERROR 7

/* Node flag bits (TreeSnapshot). */
#define FL_EDITABLE (1 << 8)
#define FL_SCROLLABLE (1 << 9)
#define FL_FOCUSED (1 << 24)

/* ---------------------------------------------------------------- strings */

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }

static char *take(Buf *b) { return b->p ? b->p : strdup(""); }

static int is(const char *a, const char *b) { return a && b && !strcmp(a, b); }

/* UTF-16 units to UTF-8 (surrogate pairs joined; a lone surrogate is kept as its own 3 bytes). */
static char *u16to8(const jchar *u, size_t n) {
    char *r = malloc(n * 3 + 1), *o = r;
    for (size_t i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) {
            *o++ = (char)c;
        } else if (c < 0x800) {
            *o++ = (char)(0xC0 | c >> 6);
            *o++ = (char)(0x80 | (c & 63));
        } else if (c < 0x10000) {
            *o++ = (char)(0xE0 | c >> 12);
            *o++ = (char)(0x80 | (c >> 6 & 63));
            *o++ = (char)(0x80 | (c & 63));
        } else {
            *o++ = (char)(0xF0 | c >> 18);
            *o++ = (char)(0x80 | (c >> 12 & 63));
            *o++ = (char)(0x80 | (c >> 6 & 63));
            *o++ = (char)(0x80 | (c & 63));
        }
    }
    *o = 0;
    return r;
}

/* Decodes the UTF-8 character at *pp (a bad byte reads as U+FFFD) and moves past it. */
static uint32_t next_cp(const unsigned char **pp) {
    const unsigned char *p = *pp;
    uint32_t c = *p++;
    int more = 0;
    if (c >= 0xF8 || (c >= 0x80 && c < 0xC0)) c = 0xFFFD;
    else if (c >= 0xF0) { c &= 7; more = 3; }
    else if (c >= 0xE0) { c &= 15; more = 2; }
    else if (c >= 0xC0) { c &= 31; more = 1; }
    for (; more; more--) {
        if ((*p & 0xC0) != 0x80) { c = 0xFFFD; break; }
        c = c << 6 | (*p++ & 63);
    }
    *pp = p;
    return c;
}

/* Length in UTF-16 units, as Java counts it. */
static int u16len(const char *s) {
    const unsigned char *p = (const unsigned char *)s;
    int n = 0;
    while (*p) n += next_cp(&p) >= 0x10000 ? 2 : 1;
    return n;
}

/* The characters of s from UTF-16 index from to index to, as UTF-8. */
static char *u8slice(const char *s, int from, int to) {
    const unsigned char *p = (const unsigned char *)s, *a = NULL;
    for (int i = 0; *p && i < to;) {
        if (i >= from && !a) a = p;
        i += next_cp(&p) >= 0x10000 ? 2 : 1;
    }
    return a ? strndup((const char *)a, (size_t)(p - a)) : strdup("");
}

static jstring c2j(JNIEnv *env, const char *s) {
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        uint32_t c = next_cp(&p);
        if (c >= 0x10000) {
            c -= 0x10000;
            u[k++] = (jchar)(0xD800 + (c >> 10));
            u[k++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            u[k++] = (jchar)c;
        }
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

/* A Java string as UTF-8; null gives "". */
static char *j2c(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *r = u16to8(u, (size_t)n);
    (*env)->ReleaseStringChars(env, s, u);
    return r;
}

/* count UTF-16 units of s from index from, as UTF-8 (clamped to the string). */
static char *slice(JNIEnv *env, jstring s, int from, int count) {
    if (!s) return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    if (from < 0) from = 0;
    if (from > n) from = n;
    if (count > n - from) count = n - from;
    if (count < 0) count = 0;
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *r = u16to8(u + from, (size_t)count);
    (*env)->ReleaseStringChars(env, s, u);
    return r;
}

/* The next sep-separated field of *p, moving past it. */
static char *field(const char **p, char sep) {
    const char *e = strchr(*p, sep);
    size_t n = e ? (size_t)(e - *p) : strlen(*p);
    char *r = strndup(*p, n);
    *p += e ? n + 1 : n;
    return r;
}

static int contains_ci(const char *hay, const char *needle) {
    size_t n = strlen(needle);
    for (; *hay; hay++)
        if (!strncasecmp(hay, needle, n)) return 1;
    return !n;
}

/* ---------------------------------------------------------------- effects and the lock */

typedef struct { int kind, a, b; jlong h; char *s; } Effect;

static __thread Effect *queue;
static __thread int nqueue, capqueue;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jmethodID on_effect;

static void emit(int kind, jlong h, int a, int b, const char *s) {
    if (nqueue == capqueue) {
        capqueue = capqueue ? capqueue * 2 : 8;
        queue = realloc(queue, capqueue * sizeof(Effect));
    }
    queue[nqueue++] = (Effect){ kind, a, b, h, s ? strdup(s) : NULL };
}

#define BEGIN pthread_mutex_lock(&mu)

/* Releases the lock, then sends this call's effects to Core.onEffect. After an exception the rest are dropped
 * and the exception reaches the caller. */
static void end(JNIEnv *env, jclass cls) {
    Effect *q = queue;
    int n = nqueue;
    queue = NULL;
    nqueue = capqueue = 0;
    pthread_mutex_unlock(&mu);
    if (n && !on_effect) on_effect = (*env)->GetStaticMethodID(env, cls, "onEffect", "(IJIILjava/lang/String;)V");
    for (int i = 0; i < n; i++) {
        if (on_effect && !(*env)->ExceptionCheck(env)) {
            jstring s = q[i].s ? c2j(env, q[i].s) : NULL;
            (*env)->CallStaticVoidMethod(env, cls, on_effect, q[i].kind, q[i].h, q[i].a, q[i].b, s);
            if (s) (*env)->DeleteLocalRef(env, s);
        }
        free(q[i].s);
    }
    free(q);
}

/* ---------------------------------------------------------------- state */

/* One node record; t: class name, text, content description, hint, state, pane title, role, view id. */
typedef struct { int hash, depth, flags, box[4]; char *t[8]; } Node;
typedef struct { int id, n; Node *v; } Win;

static struct {
    cJSON *store;                   /* the file's object: settings, gestures, pronunciations, ... */
    char *path;
    Win *wins;                      /* the node list of each fully walked window */
    int nwins;
    Node cur;                       /* the current node */
    int cur_win, has_cur;
    int *order, norder;             /* window ids as windows() listed them */
    char **titles;                  /* their titles */
    int announced, has_announced;   /* the window whose title was last announced */
    int active_win, has_active, last_walk, has_walk;
    int state[16];                  /* setState values by key */
    char *fg_app;                   /* state 8's text */
    float gx, gy, gz, density;
    int screen_w, screen_h, gran;
    char *last, *query;             /* last spoken text, last search */
    char *strings;                  /* setStrings: the values of stringKeys, separated by \x1e */
    int sel_win, sel_start, sel_end, has_sel;
    char *sel_text;                 /* the last reported text selection and its field's text */
    int practice_min, has_practice; /* minute of the day (state 7) practice mode was switched on */
    jlong ocr_seq, notif_seq;
    float down_x, down_y;
    int pointers;
} S;

static void node_free(Node *n) {
    for (int i = 0; i < 8; i++) free(n->t[i]);
}

static void node_copy(Node *d, const Node *s) {
    *d = *s;
    for (int i = 0; i < 8; i++) d->t[i] = strdup(s->t[i] ? s->t[i] : "");
}

/* What a node says: its text, else its content description, else its hint. */
static const char *node_text(const Node *n) { return *n->t[1] ? n->t[1] : *n->t[2] ? n->t[2] : n->t[3]; }

static jlong node_key(int win, const Node *n) { return (jlong)((uint64_t)win << 32 | (uint32_t)n->hash); }

static void win_clear(Win *w) {
    for (int i = 0; i < w->n; i++) node_free(&w->v[i]);
    free(w->v);
    w->v = NULL;
    w->n = 0;
}

static Win *win_get(int id, int make) {
    for (int i = 0; i < S.nwins; i++)
        if (S.wins[i].id == id) return &S.wins[i];
    if (!make) return NULL;
    S.wins = realloc(S.wins, (S.nwins + 1) * sizeof(Win));
    S.wins[S.nwins] = (Win){ id, 0, NULL };
    return &S.wins[S.nwins++];
}

/* The window navigation moves in: the current node's, else the active one, else the last walked. */
static Win *active(void) {
    Win *w = S.has_cur ? win_get(S.cur_win, 0) : NULL;
    if ((!w || !w->n) && S.has_active) w = win_get(S.active_win, 0);
    if ((!w || !w->n) && S.has_walk) w = win_get(S.last_walk, 0);
    return w && w->n ? w : NULL;
}

static int cur_index(const Win *w) {
    if (!w || !S.has_cur || S.cur_win != w->id) return -1;
    for (int i = 0; i < w->n; i++)
        if (w->v[i].hash == S.cur.hash) return i;
    return -1;
}

static void reset(void) {
    cJSON_Delete(S.store);
    free(S.path);
    for (int i = 0; i < S.nwins; i++) win_clear(&S.wins[i]);
    free(S.wins);
    if (S.has_cur) node_free(&S.cur);
    for (int i = 0; i < S.norder; i++) free(S.titles[i]);
    free(S.titles);
    free(S.order);
    free(S.fg_app);
    free(S.last);
    free(S.query);
    free(S.strings);
    free(S.sel_text);
    memset(&S, 0, sizeof S);
}

/* ---------------------------------------------------------------- the stored file */

static cJSON *store(void) {
    if (!S.store) S.store = cJSON_CreateObject();
    return S.store;
}

static void save(void) {
    char *t = cJSON_Print(store());
    FILE *f = S.path && *S.path ? fopen(S.path, "w") : NULL;
    if (f) {
        fputs(t, f);
        fclose(f);
    }
    cJSON_free(t);
}

static void put_item(cJSON *o, const char *k, cJSON *v) {
    if (cJSON_GetObjectItemCaseSensitive(o, k)) cJSON_ReplaceItemInObjectCaseSensitive(o, k, v);
    else cJSON_AddItemToObject(o, k, v);
}

/* A top-level part of the file, made empty when missing. */
static cJSON *section(const char *name, int array) {
    cJSON *s = cJSON_GetObjectItemCaseSensitive(store(), name);
    if (array ? !cJSON_IsArray(s) : !cJSON_IsObject(s)) {
        s = array ? cJSON_CreateArray() : cJSON_CreateObject();
        put_item(S.store, name, s);
    }
    return s;
}

static const char *str(const cJSON *o, const char *k) {
    const cJSON *v = cJSON_GetObjectItemCaseSensitive(o, k);
    return cJSON_IsString(v) ? v->valuestring : "";
}

static char *print(const cJSON *v) {
    char *t = cJSON_PrintUnformatted(v), *r = strdup(t);
    cJSON_free(t);
    return r;
}

static const char *cfg(const char *k) { return str(section("settings", 0), k); }

static void cfg_set(const char *k, const char *v) {
    put_item(section("settings", 0), k, cJSON_CreateString(v));
    save();
}

/* ---------------------------------------------------------------- settings as they apply now */

/* The foreground app's profile's part ("settings" or "gestures"), or NULL. */
static const cJSON *profile_part(const char *part) {
    return cJSON_GetObjectItemCaseSensitive(cJSON_GetObjectItemCaseSensitive(section("profiles", 0), S.fg_app), part);
}

/* A setting where it acts: the foreground app's profile overrides the general value. */
static const char *setting(const char *k) {
    const cJSON *v = cJSON_GetObjectItemCaseSensitive(profile_part("settings"), k);
    return cJSON_IsString(v) ? v->valuestring : cfg(k);
}

static int on(const char *k) { return is(setting(k), "1"); }

/* ---------------------------------------------------------------- speech and moves */

static char *pron_apply(const char *sentence);

static void earcon(int a) {
    if (on("sounds_on")) emit(EARCON, 0, a, 0, NULL);
}

static void say(const char *s, int a) {
    char *copy = strdup(s);
    emit(SPEAK, 0, a, 0, copy);
    free(S.last);
    S.last = copy;
}

/* Says s through the pronunciation dictionary; an empty s says nothing. Whether it spoke. */
static int say_text(const char *s, int a) {
    char *p = pron_apply(s);
    int r = *p != 0;
    if (r) say(p, a);
    free(p);
    return r;
}

/* The key a node's label is kept under: from its app, view id and text, so the control keeps it when read again.
 * Below 10^15, so that JSON prints it as plain digits. */
static jlong label_key(const Node *n) {
    const char *parts[3] = { S.fg_app ? S.fg_app : "", n->t[7], node_text(n) };
    uint64_t h = 1469598103934665603ULL;
    for (int i = 0; i < 3; i++)
        for (const char *c = parts[i];; c++) {
            h = (h ^ (unsigned char)*c) * 1099511628211ULL;
            if (!*c) break;
        }
    return (jlong)(h % 1000000000000000ULL);
}

/* What a node is called: the label the user gave it, else its own text. */
static const char *node_name(const Node *n) {
    double k = (double)label_key(n);
    const cJSON *l;
    cJSON_ArrayForEach(l, section("labels", 1)) {
        if (cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(l, "key")) == k && *str(l, "label"))
            return str(l, "label");
    }
    return node_text(n);
}

/* Speaks a node by its name, followed by its hint when "hints" is on and it has both. Whether it spoke. */
static int speak_node(const Node *n, int a) {
    Buf b = { 0 };
    puts_(&b, node_name(n));
    if (on("hints") && b.n && *n->t[3] && node_text(n) != n->t[3]) {
        puts_(&b, ", ");
        puts_(&b, n->t[3]);
    }
    char *s = take(&b);
    int r = say_text(s, a);
    free(s);
    return r;
}

static void keep_current(int win, const Node *n) {
    Node c;
    node_copy(&c, n);
    if (S.has_cur) node_free(&S.cur);
    S.cur = c;
    S.cur_win = win;
    S.has_cur = 1;
}

static void focus_sound(void) {
    earcon(0);
    if (on("vibrate")) emit(VIBRATE, 0, 30, 0, NULL);
}

/* Makes n the current node and speaks it; focus_a >= 0 also sends FOCUS with that a, and the focus earcon
 * before the speech with "earcon_first", else after it. */
static void set_current(int win, const Node *n, int focus_a) {
    int first = on("earcon_first");
    keep_current(win, n);
    if (focus_a >= 0) {
        emit(FOCUS, node_key(win, &S.cur), focus_a, 0, NULL);
        if (first) focus_sound();
    }
    speak_node(&S.cur, 0);
    if (focus_a >= 0 && !first) focus_sound();
}

/* From index i, steps by dir to the next node with something to say (and containing needle, if given). */
static int move(const Win *w, int i, int dir, const char *needle) {
    if (!w) return 0;
    for (i += dir; i >= 0 && i < w->n; i += dir) {
        const char *t = node_name(&w->v[i]);
        if (*t && (!needle || contains_ci(t, needle))) {
            set_current(w->id, &w->v[i], 1);
            return 1;
        }
    }
    return 0;
}

/* A move of the user's: finding no further node plays the edge earcon. */
static int step(const Win *w, int i, int dir, const char *needle) {
    if (move(w, i, dir, needle)) return 1;
    earcon(5);
    return 0;
}

/* Moves to the first node of the next (dir 1) or previous (-1) window that has one, in windows() order. */
static int window_step(int dir) {
    int n = S.norder ? S.norder : S.nwins, pos = -1;
    Win *a = active();
    for (int k = 0; a && k < n; k++)
        if ((S.norder ? S.order[k] : S.wins[k].id) == a->id) pos = k;
    if (pos < 0 && dir < 0) pos = n;
    for (int step = 1; step <= n; step++) {
        int k = ((pos + dir * step) % n + n) % n;
        Win *w = win_get(S.norder ? S.order[k] : S.wins[k].id, 0);
        if (w && w != a && move(w, -1, 1, NULL)) return 1;
    }
    return 0;
}

/* With "announce_windows", a window that becomes active has its title spoken (once it is listed). */
static void announce(int win) {
    for (int i = 0; i < S.norder; i++) {
        if (S.order[i] != win) continue;
        if ((!S.has_announced || S.announced != win) && on("announce_windows") && *S.titles[i]) say(S.titles[i], 0);
        S.announced = win, S.has_announced = 1;
    }
}

static void speak_notif(const cJSON *n, int title_only) {
    Buf b = { 0 };
    const char *title = str(n, "title"), *text = title_only ? "" : str(n, "text");
    puts_(&b, title);
    if (*title && *text) puts_(&b, ", ");
    puts_(&b, text);
    char *s = take(&b);
    say_text(s, 0);
    free(s);
}

/* An arriving notification, with "notifications" on (and "notif_locked" on a locked screen), is spoken by its
 * app's mode in "notif_apps", else by "notif_read". */
static void notify(const cJSON *n) {
    if (!on("notifications") || (S.state[1] && !on("notif_locked"))) return;
    cJSON *apps = cJSON_Parse(setting("notif_apps"));
    const cJSON *m = cJSON_GetObjectItemCaseSensitive(apps, str(n, "pkg"));
    const char *mode = cJSON_IsString(m) ? m->valuestring : setting("notif_read");
    if (!*mode || is(mode, "full") || is(mode, "title")) speak_notif(n, is(mode, "title"));
    cJSON_Delete(apps);
}

/* ---------------------------------------------------------------- gestures and conditions */

static const struct { int id; const char *key; } GESTURES[] = {
    { 1, "swipe_up" }, { 2, "swipe_down" }, { 3, "swipe_left" }, { 4, "swipe_right" },
    { 5, "swipe_left_and_right" }, { 6, "swipe_right_and_left" }, { 7, "swipe_up_and_down" },
    { 8, "swipe_down_and_up" }, { 9, "swipe_left_and_up" }, { 10, "swipe_left_and_down" },
    { 11, "swipe_right_and_up" }, { 12, "swipe_right_and_down" }, { 13, "swipe_up_and_left" },
    { 14, "swipe_up_and_right" }, { 15, "swipe_down_and_left" }, { 16, "swipe_down_and_right" },
    { 17, "double_tap" }, { 18, "double_tap_and_hold" }, { 19, "2_finger_single_tap" },
    { 20, "2_finger_double_tap" }, { 21, "2_finger_triple_tap" }, { 22, "3_finger_single_tap" },
    { 23, "3_finger_double_tap" }, { 24, "3_finger_triple_tap" }, { 37, "4_finger_single_tap" },
    { 38, "4_finger_double_tap" }, { 39, "4_finger_triple_tap" }, { 40, "2_finger_double_tap_and_hold" },
    { 41, "3_finger_double_tap_and_hold" }, { 42, "4_finger_double_tap_and_hold" },
    { 43, "2_finger_triple_tap_and_hold" }, { 44, "3_finger_single_tap_and_hold" },
    { 45, "3_finger_triple_tap_and_hold" },
    { 25, "2_finger_swipe_up" }, { 26, "2_finger_swipe_down" }, { 27, "2_finger_swipe_left" },
    { 28, "2_finger_swipe_right" }, { 29, "3_finger_swipe_up" }, { 30, "3_finger_swipe_down" },
    { 31, "3_finger_swipe_left" }, { 32, "3_finger_swipe_right" }, { 33, "4_finger_swipe_up" },
    { 34, "4_finger_swipe_down" }, { 35, "4_finger_swipe_left" }, { 36, "4_finger_swipe_right" },
};
#define NGESTURES ((int)(sizeof GESTURES / sizeof GESTURES[0]))
/* One-finger swipes, two-part swipes, taps, multi-finger swipes: consecutive runs of GESTURES. */
static const int GROUP_SIZE[4] = { 4, 12, 17, 12 };

static const char *gesture_key(int id) {
    for (int i = 0; i < NGESTURES; i++)
        if (GESTURES[i].id == id) return GESTURES[i].key;
    return NULL;
}

static float absf(float f) { return f < 0 ? -f : f; }

/* The orientation the gravity vector shows, as the ORIENTATION_ condition names end; "" before any reading. */
static const char *orientation(void) {
    float ax = absf(S.gx), ay = absf(S.gy), az = absf(S.gz);
    if (ax < 1 && ay < 1 && az < 1) return "";
    if (az >= ax && az >= ay) return S.gz > 0 ? "FLAT_FACE_UP" : "FLAT_FACE_DOWN";
    if (ay >= ax) return S.gy > 0 ? "PORTRAIT" : "UPSIDE_DOWN";
    return S.gx > 0 ? "LANDSCAPE_LEFT" : "LANDSCAPE_RIGHT";
}

static int cond_holds(const cJSON *c) {
    const char *type = str(c, "type"), *param = str(c, "param");
    int r = 0, hinge = S.state[10];
    if (is(type, "SCREEN_LOCKED")) r = S.state[1] != 0;
    else if (is(type, "SCREEN_UNLOCKED")) r = S.state[1] == 0;
    else if (is(type, "KEYGUARD_SECURE")) r = S.state[2] != 0;
    else if (is(type, "DEVICE_LOCKED")) r = S.state[3] != 0;
    else if (is(type, "CHARGING")) r = S.state[6] != 0;
    else if (is(type, "FOREGROUND_APP")) r = is(param, S.fg_app);
    else if (is(type, "FOLD_OPEN_FLAT")) r = hinge >= 165;
    else if (is(type, "FOLD_HALF_OPEN")) r = hinge >= 30 && hinge < 165;
    else if (is(type, "FOLD_CLOSED")) r = hinge < 30;
    else if (!strncmp(type, "ORIENTATION_", 12)) r = !strncmp(orientation(), type + 12, strlen(type + 12));
    else if (is(type, "TIME_RANGE")) {
        int h1, m1, h2, m2, t = S.state[7];
        if (sscanf(param, "%d:%d-%d:%d", &h1, &m1, &h2, &m2) == 4) {
            int from = h1 * 60 + m1, to = h2 * 60 + m2;
            r = from <= to ? t >= from && t < to : t >= from || t < to;
        }
    }
    return cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(c, "not")) ? !r : r;
}

/* o's "conds": all must hold, or one with "logic": "OR"; none holds trivially. */
static int conds_hold(const cJSON *o) {
    const cJSON *conds = cJSON_GetObjectItemCaseSensitive(o, "conds"), *c;
    int or = is(str(o, "logic"), "OR");
    if (!cJSON_GetArraySize(conds)) return 1;
    cJSON_ArrayForEach(c, conds) {
        int r = cond_holds(c);
        if (or && r) return 1;
        if (!or && !r) return 0;
    }
    return !or;
}

/* ---------------------------------------------------------------- actions */

/* The types DeviceActionRunner.runAction carries out in Java: they go out as ACTION. */
static const char *const DEVICE_TYPES[] = {
    "CALL_ANSWER", "CALL_END", "CALL_REJECT", "CUSTOM_INTENT", "DIAL_NUMBER", "FMD_LIVE_TOGGLE", "NET_AIRPLANE",
    "NET_LOCATION", "NET_NFC", "NET_WIFI", "NOTIF_SHOW", "OPEN_APP", "READER_FMD_RULE", "READER_OPEN_SETTINGS",
    "SHOW_TOAST", "SOUND_RINGER", "SOUND_VIBRATE", "SOUND_VOLUME", "STALL_LOG_SHARE", "SYS_A11Y_SERVICE",
    "SYS_BLUETOOTH", "SYS_BRIGHTNESS", "SYS_DND", "SYS_FORCE_STOP", "SYS_HOTSPOT", "SYS_LOCK", "SYS_MOBILE_DATA",
    "SYS_SCREENSHOT", "SYS_SCREEN_OFF", "SYS_SETTING", "SYS_SHELL", "TOGGLE_FLASHLIGHT", "UI_GLOBAL",
    "UI_INTERACTION", "UI_SWIPE", "YT_PLAY",
};

/* ReaderService.roleNames. */
static const char *const ROLES[] = { "HEADING", "LINK", "BUTTON", "CONTROL", "LIST", "TABLE", "LANDMARK" };

static const char *const LOCAL_MENU[] = {
    "READER_ACTIVATE", "READER_LONG_PRESS", "READER_LABEL", "READER_COPY_FOCUSED", "READER_OCR_FOCUSED",
};
static const char *const EDIT_MENU[] = { "EDIT_SELECT_ALL", "EDIT_COPY", "EDIT_CUT", "EDIT_PASTE" };
static const char *const GLOBAL_MENU[] = {
    "READER_SEARCH", "NOTIF_HISTORY", "READER_OCR_SCREEN", "READER_COPY_LAST", "READER_REPEAT",
    "READER_TOGGLE_SOUNDS", "READER_WINDOW_NEXT", "PRACTICE_TOGGLE",
};
#define COUNT(a) ((int)(sizeof a / sizeof a[0]))

/* The reading units (SettingsManager.granularityNames order) by the string resources that name them. */
static const char *const GRAN_KEYS[] = {
    "rd_gran_default", "rd_gran_heading", "rd_gran_control", "rd_gran_word", "rd_gran_char", "rd_gran_line",
    "rd_gran_para", "rd_gran_link", "rd_gran_button", "rd_gran_list", "rd_gran_table", "rd_gran_row", "rd_gran_col",
    "rd_gran_landmark", "rd_gran_rate", "rd_gran_punct",
};
#define NGRAN 16

/* The i-th string handed over by setStrings ("" when there is none). */
static char *kept_string(int i) {
    const char *p = S.strings ? S.strings : "";
    for (; i > 0; i--) free(field(&p, '\x1e'));
    return field(&p, '\x1e');
}

/* Whether reading unit g is listed in "rc_disabled". */
static int gran_disabled(int g) {
    for (const char *p = setting("rc_disabled"); *p; p++) {
        char *e;
        if (strtol(p, &e, 10) == g && e != p) return 1;
        p = e;
        if (!*p) break;
    }
    return 0;
}

static void menu(Buf *b, const char *const *entries, int n) {
    for (int i = 0; i < n; i++) {
        puts_(b, entries[i]);
        puts_(b, "\n");
    }
}

static int run_action(const cJSON *act) {
    const char *t = str(act, "type");
    const Win *w = active();
    int ci = cur_index(w), n = w ? w->n : 0;
    jlong cur = S.has_cur ? node_key(S.cur_win, &S.cur) : 0;
    char num[64];

    for (int i = 0; i < COUNT(DEVICE_TYPES); i++)
        if (is(t, DEVICE_TYPES[i])) {
            char *json = print(act);
            emit(ACTION, 0, 0, 0, json);
            free(json);
            return 1;
        }
    if (is(t, "READER_NEXT")) return step(w, ci, 1, NULL);
    if (is(t, "READER_PREV")) return step(w, ci < 0 ? n : ci, -1, NULL);
    if (is(t, "READER_FIRST")) return step(w, -1, 1, NULL);
    if (is(t, "READER_LAST")) return step(w, n, -1, NULL);
    if (is(t, "READER_ACTIVATE") || is(t, "READER_LONG_PRESS")) {
        if (!S.has_cur) return 0;
        emit(is(t, "READER_ACTIVATE") ? CLICK : LONG_CLICK, cur, 0, 0, NULL);
        return 1;
    }
    if (is(t, "READER_SCROLL_FORWARD") || is(t, "READER_SCROLL_BACKWARD")) {
        for (int i = 0; i < n; i++)
            if (w->v[i].flags & FL_SCROLLABLE) {
                emit(SCROLL, node_key(w->id, &w->v[i]), is(t, "READER_SCROLL_FORWARD") ? 1 : -1, 0, NULL);
                return 1;
            }
        return 0;
    }
    if (is(t, "READER_NAV")) {
        int role = 0;
        for (int i = 0; i < COUNT(ROLES); i++)
            if (is(str(act, "mode"), ROLES[i])) role = i;
        emit(WEB_NAV, cur, is(str(act, "extra"), "NEXT") ? 1 : -1, role, NULL);
        return 1;
    }
    if (is(t, "READER_LABEL")) {
        if (!S.has_cur) return 0;
        emit(ASK, label_key(&S.cur), 1, 0, node_name(&S.cur));
        return 1;
    }
    if (is(t, "NOTIF_HISTORY")) {
        emit(ASK, 0, 2, 0, NULL);
        return 1;
    }
    if (is(t, "NOTIF_LAST")) {
        const cJSON *newest = cJSON_GetArrayItem(section("notifications", 1), 0);
        if (!newest) return 0;
        speak_notif(newest, 0);
        return 1;
    }
    if (is(t, "READER_LOCAL_MENU") || is(t, "READER_GLOBAL_MENU")) {
        Buf b = { 0 };
        int local = is(t, "READER_LOCAL_MENU");
        if (local) {
            for (int g = 0; g < NGRAN; g++) {
                snprintf(num, sizeof num, "GRAN:%d\n", g);
                puts_(&b, num);
            }
            menu(&b, LOCAL_MENU, COUNT(LOCAL_MENU));
            if (S.has_cur && S.cur.flags & FL_EDITABLE) menu(&b, EDIT_MENU, COUNT(EDIT_MENU));
        } else {
            menu(&b, GLOBAL_MENU, COUNT(GLOBAL_MENU));
        }
        char *s = take(&b);
        emit(ASK, cur, local ? 3 : 5, 0, s);
        free(s);
        return 1;
    }
    if (is(t, "READER_SEARCH")) {
        emit(ASK, cur, 4, 0, S.query ? S.query : "");
        return 1;
    }
    if (is(t, "READER_SEARCH_NEXT") || is(t, "READER_SEARCH_PREV")) {
        if (!S.query || !*S.query) return 0;
        if (is(t, "READER_SEARCH_NEXT")) return step(w, ci, 1, S.query);
        return step(w, ci < 0 ? n : ci, -1, S.query);
    }
    if (is(t, "PRACTICE_TOGGLE")) {
        int on = !is(cfg("practice_mode"), "1");
        cfg_set("practice_mode", on ? "1" : "0");
        S.practice_min = S.state[7], S.has_practice = on;
        emit(ASK, on ? -1 : 0, 7, 0, on ? NULL : "");
        return 1;
    }
    if (is(t, "READER_OCR_SCREEN") || is(t, "READER_OCR_FOCUSED")) {
        if (is(t, "READER_OCR_SCREEN")) snprintf(num, sizeof num, "0 0 %d %d", S.screen_w, S.screen_h);
        else if (S.has_cur)
            snprintf(num, sizeof num, "%d %d %d %d", S.cur.box[0], S.cur.box[1], S.cur.box[2], S.cur.box[3]);
        else return 0;
        emit(OCR, ++S.ocr_seq, 0, 0, num);
        return 1;
    }
    if (is(t, "READER_STOP_SPEECH")) {
        emit(STOP, 0, 0, 0, NULL);
        return 1;
    }
    if (is(t, "READER_REPEAT")) {
        if (!S.last) return 0;
        char *s = strdup(S.last);
        say(s, 0);
        free(s);
        return 1;
    }
    if (is(t, "READER_SPELL")) {
        if (!S.last) return 0;
        Buf b = { 0 };
        const unsigned char *p = (const unsigned char *)S.last;
        while (*p) {
            const unsigned char *c = p;
            next_cp(&p);
            if (b.n) put(&b, " ", 1);
            put(&b, (const char *)c, (size_t)(p - c));
        }
        char *s = take(&b);
        emit(SPEAK, 0, 0, 0, s);
        free(s);
        return 1;
    }
    if (is(t, "READER_COPY_FOCUSED")) {
        if (!S.has_cur) return 0;
        emit(COPY, 0, 0, 0, node_text(&S.cur));
        return 1;
    }
    if (is(t, "READER_COPY_LAST")) {
        if (!S.last) return 0;
        emit(COPY, 0, 0, 0, S.last);
        return 1;
    }
    if (!strncmp(t, "EDIT_", 5) && !is(t, "EDIT_SELECT_MODE")) {
        /* The input-focused editable node of the window, else the current node. */
        const Node *e = NULL;
        int ew = 0;
        for (int i = 0; i < n && !e; i++)
            if ((w->v[i].flags & (FL_EDITABLE | FL_FOCUSED)) == (FL_EDITABLE | FL_FOCUSED)) e = &w->v[i], ew = w->id;
        if (!e && S.has_cur) e = &S.cur, ew = S.cur_win;
        jlong h = e ? node_key(ew, e) : 0;
        int len = e ? u16len(e->t[1]) : 0;
        snprintf(num, sizeof num, "%d", len);
        if (is(t, "EDIT_SELECT_ALL")) emit(EDIT, h, 1, 0, num);
        else if (is(t, "EDIT_START")) emit(EDIT, h, 1, 0, NULL);
        else if (is(t, "EDIT_END")) emit(EDIT, h, 1, len, NULL);
        else if (is(t, "EDIT_COPY") || is(t, "EDIT_CUT")) {
            /* the field's reported selection, so that the app does not collapse it first */
            int sel = S.has_sel && S.sel_win == ew;
            snprintf(num, sizeof num, "%d", S.sel_end);
            emit(EDIT, h, is(t, "EDIT_COPY") ? 2 : 3, sel ? S.sel_start : 0, sel ? num : NULL);
        }
        else if (is(t, "EDIT_PASTE")) emit(EDIT, h, 4, 0, NULL);
        else return 0;
        return 1;
    }
    if (is(t, "READER_RATE_UP") || is(t, "READER_RATE_DOWN")) {
        char *end;
        const char *v = cfg("speech_rate");
        long rate = strtol(v, &end, 10);
        if (!*v || *end) rate = 100;
        rate += is(t, "READER_RATE_UP") ? 10 : -10;
        rate = rate < 10 ? 10 : rate > 400 ? 400 : rate;
        snprintf(num, sizeof num, "%ld", rate);
        cfg_set("speech_rate", num);
        emit(APPLY, 0, 1, 0, NULL);
        return 1;
    }
    if (is(t, "READER_TOGGLE_SOUNDS")) {
        cfg_set("sounds_on", is(cfg("sounds_on"), "1") ? "0" : "1");
        emit(APPLY, 0, 2, 0, NULL);
        return 1;
    }
    if (is(t, "SPEAK_TEXT") || is(t, "SOUND_TTS")) {
        say(str(act, "param"), 0);
        return 1;
    }
    if (is(t, "READER_WINDOW_NEXT")) return window_step(1);
    if (is(t, "READER_WINDOW_PREV")) return window_step(-1);
    if (is(t, "READER_READ_TOP") || is(t, "READER_READ_CURSOR") || is(t, "READER_READ_NEXT")) {
        int last = -1;
        for (int i = is(t, "READER_READ_TOP") ? 0 : is(t, "READER_READ_NEXT") || ci < 0 ? ci + 1 : ci; i < n; i++)
            if (speak_node(&w->v[i], 1)) last = i;
        if (last < 0) return 0;
        keep_current(w->id, &w->v[last]);
        return 1;
    }
    if (is(t, "READER_DESCRIBE")) {
        if (!S.has_cur) return 0;
        Buf b = { 0 };
        for (int f = 1; f <= 3; f++) {
            if (!*S.cur.t[f]) continue;
            if (b.n) puts_(&b, ", ");
            puts_(&b, S.cur.t[f]);
        }
        char *s = take(&b);
        int r = say_text(s, 0);
        free(s);
        return r;
    }
    if (is(t, "READER_GRAN_NEXT") || is(t, "READER_GRAN_PREV")) {
        int dir = is(t, "READER_GRAN_NEXT") ? 1 : -1;
        for (int k = 1; k <= NGRAN; k++) {
            int g = ((S.gran + dir * k) % NGRAN + NGRAN) % NGRAN;
            if (gran_disabled(g)) continue;
            S.gran = g;
            char *name = kept_string(g);
            if (*name) say(name, 0);
            free(name);
            return 1;
        }
        return 0;
    }
    return 0;
}

static int run_type(const char *type) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "type", type);
    int r = run_action(o);
    cJSON_Delete(o);
    return r;
}

static JavaVM *vm;
static jclass core_class;    /* a global reference, for the stand-in's own threads */
static unsigned generation;  /* counts init calls: actions delayed past the next init are dropped */

static int delay_of(const cJSON *act) {
    const cJSON *d = cJSON_GetObjectItemCaseSensitive(act, "delay");
    return cJSON_IsNumber(d) && d->valueint > 0 ? d->valueint : 0;
}

typedef struct { unsigned gen; cJSON *acts; } Later;

/* Runs the delayed actions of a gesture, each after its delay from the one before. */
static void *run_later(void *arg) {
    Later *l = arg;
    JNIEnv *env;
    const cJSON *a;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) == JNI_OK) {
        cJSON_ArrayForEach(a, l->acts) {
            int ms = delay_of(a);
            struct timespec ts = { ms / 1000, (long)(ms % 1000) * 1000000L };
            nanosleep(&ts, NULL);
            BEGIN;
            if (l->gen == generation) run_action(a);
            end(env, core_class);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        }
        (*vm)->DetachCurrentThread(vm);
    }
    cJSON_Delete(l->acts);
    free(l);
    return NULL;
}

/* The actions of a gesture: the foreground app's profile's list for it when there is one, else the general one. */
static const cJSON *gesture_list(const char *key) {
    const cJSON *own = cJSON_GetObjectItemCaseSensitive(profile_part("gestures"), key);
    return cJSON_IsArray(own) ? own : cJSON_GetObjectItemCaseSensitive(section("gestures", 0), key);
}

/* Runs every action of the gesture that is not disabled and whose conditions hold, in order; from the first with
 * a delay on, they run on a thread of their own. Whether any ran (or is to run). */
static int run_gesture(int id) {
    const char *key = gesture_key(id);
    const cJSON *a;
    Later *later = NULL;
    int r = 0;
    if (!key) return 0;
    if (is(cfg("practice_mode"), "1")) {
        int limit = atoi(setting("practice_timeout_min"));
        if (!S.has_practice) S.practice_min = S.state[7], S.has_practice = 1;
        if ((S.state[7] - S.practice_min + 1440) % 1440 < (limit > 0 ? limit : 5)) {
            emit(ASK, 0, 7, 0, key);
            return 1;
        }
        cfg_set("practice_mode", "0");
        S.has_practice = 0;
        emit(ASK, 0, 7, 0, "");
    }
    cJSON_ArrayForEach(a, gesture_list(key)) {
        if (cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(a, "disabled")) || !conds_hold(a)) continue;
        if (!later && !delay_of(a)) {
            r |= run_action(a);
            continue;
        }
        if (!later) {
            later = malloc(sizeof *later);
            *later = (Later){ generation, cJSON_CreateArray() };
        }
        cJSON_AddItemToArray(later->acts, cJSON_Duplicate(a, 1));
        r = 1;
    }
    if (later) {
        pthread_t t;
        pthread_attr_t attr;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &attr, run_later, later)) {
            cJSON_Delete(later->acts);
            free(later);
        }
        pthread_attr_destroy(&attr);
    }
    return r;
}

/* ---------------------------------------------------------------- replies (ev) */

static int is_word(unsigned char c) { return isalnum(c) || c == '_' || c >= 0x80; }

/* The sentence with each pronunciation entry's "from" replaced by its "to". */
static char *pron_apply(const char *sentence) {
    char *cur = strdup(sentence);
    const cJSON *e;
    cJSON_ArrayForEach(e, section("pronunciations", 1)) {
        const char *from = str(e, "from"), *to = str(e, "to");
        const cJSON *word = cJSON_GetObjectItemCaseSensitive(e, "word");
        int whole = !cJSON_IsFalse(word), cs = cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(e, "case"));
        int rx = cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(e, "regex"));
        size_t flen = strlen(from), pos = 0, len = strlen(cur);
        regex_t re;
        if (!flen || (rx && regcomp(&re, from, REG_EXTENDED | (cs ? 0 : REG_ICASE)))) continue;
        Buf b = { 0 };
        while (pos <= len) {
            size_t ms = len, me = len;
            int found = 0;
            if (rx) {
                regmatch_t m;
                if (!regexec(&re, cur + pos, 1, &m, pos ? REG_NOTBOL : 0)) {
                    ms = pos + (size_t)m.rm_so, me = pos + (size_t)m.rm_eo, found = 1;
                }
            } else {
                for (size_t i = pos; i + flen <= len && !found; i++)
                    if (!(cs ? strncmp : strncasecmp)(cur + i, from, flen)) ms = i, me = i + flen, found = 1;
            }
            if (!found) break;
            if (me == ms || (whole && ((ms && is_word(cur[ms - 1])) || is_word(cur[me])))) {
                /* empty, or not a whole word: keep one byte and look again after it */
                if (ms >= len) break;
                put(&b, cur + pos, ms + 1 - pos);
                pos = ms + 1;
                continue;
            }
            put(&b, cur + pos, ms - pos);
            puts_(&b, to);
            pos = me;
        }
        if (pos < len) put(&b, cur + pos, len - pos);
        if (rx) regfree(&re);
        free(cur);
        cur = take(&b);
    }
    return cur;
}

static char *ev_reply(int kind, jlong value, int x, const char *s) {
    char num[48];
    switch (kind) {
    case 2: /* pronunciations: get */
        return print(section("pronunciations", 1));
    case 3: { /* pronunciations: set */
        cJSON *list = cJSON_Parse(s), *e;
        int bad = 0;
        if (!cJSON_IsArray(list)) {
            cJSON_Delete(list);
            return strdup("0,0");
        }
        cJSON_ArrayForEach(e, list) {
            regex_t re;
            if (!cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(e, "regex"))) continue;
            if (regcomp(&re, str(e, "from"), REG_EXTENDED)) bad++;
            else regfree(&re);
        }
        snprintf(num, sizeof num, "%d,%d", bad, cJSON_GetArraySize(list));
        put_item(store(), "pronunciations", list);
        save();
        return strdup(num);
    }
    case 4: /* pronunciations: test */
        return pron_apply(s);
    case 5: { /* profile of a package */
        const cJSON *p = cJSON_GetObjectItemCaseSensitive(section("profiles", 0), s);
        return p ? print(p) : strdup("");
    }
    case 6: { /* "<pkg>\n<json>" stores, "<pkg>\n" deletes */
        const char *body = s;
        char *pkg = field(&body, '\n');
        cJSON *profiles = section("profiles", 0), *p;
        while (isspace((unsigned char)*body)) body++;
        if (!*body) {
            cJSON_DeleteItemFromObjectCaseSensitive(profiles, pkg);
        } else if (cJSON_IsObject(p = cJSON_Parse(body))) {
            put_item(profiles, pkg, p);
        } else {
            cJSON_Delete(p);
        }
        save();
        free(pkg);
        return strdup("");
    }
    case 7: { /* profile packages */
        Buf b = { 0 };
        const cJSON *p;
        cJSON_ArrayForEach(p, section("profiles", 0)) {
            if (b.n) puts_(&b, "\n");
            puts_(&b, p->string);
        }
        return take(&b);
    }
    case 8: { /* label a node: its one label, replaced by a new one, removed by an empty one */
        cJSON *labels = section("labels", 1);
        for (int i = cJSON_GetArraySize(labels) - 1; i >= 0; i--)
            if (cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(cJSON_GetArrayItem(labels, i), "key")) == (double)value)
                cJSON_DeleteItemFromArray(labels, i);
        if (*s) {
            cJSON *l = cJSON_CreateObject();
            cJSON_AddNumberToObject(l, "key", (double)value);
            cJSON_AddStringToObject(l, "label", s);
            cJSON_AddItemToArray(labels, l);
        }
        save();
        return strdup("");
    }
    case 9: { /* all labels */
        Buf b = { 0 };
        char *list = print(section("labels", 1));
        puts_(&b, "{\"labels\":");
        puts_(&b, list);
        puts_(&b, "}");
        free(list);
        return take(&b);
    }
    case 10: { /* replace the labels */
        cJSON *o = cJSON_Parse(s), *list = cJSON_DetachItemFromObjectCaseSensitive(o, "labels");
        if (cJSON_IsArray(list)) {
            put_item(store(), "labels", list);
            save();
        } else {
            cJSON_Delete(list);
        }
        cJSON_Delete(o);
        snprintf(num, sizeof num, "%d", cJSON_GetArraySize(section("labels", 1)));
        return strdup(num);
    }
    case 11: { /* a notification: pkg, app, title, text */
        const char *p = s;
        cJSON *n = cJSON_CreateObject();
        static const char *const keys[] = { "pkg", "app", "title", "text" };
        cJSON_AddNumberToObject(n, "id", (double)++S.notif_seq);
        cJSON_AddNumberToObject(n, "t", (double)value);
        for (int i = 0; i < 4; i++) {
            char *f = field(&p, '\x1f');
            cJSON_AddStringToObject(n, keys[i], f);
            free(f);
        }
        cJSON_InsertItemInArray(section("notifications", 1), 0, n);
        save();
        notify(n);
        snprintf(num, sizeof num, "%lld", (long long)S.notif_seq);
        return strdup(num);
    }
    case 12: /* the notifications, newest first */
        return print(section("notifications", 1));
    case 13:
        put_item(store(), "notifications", cJSON_CreateArray());
        save();
        return strdup("");
    case 14: { /* read one */
        const cJSON *n;
        cJSON_ArrayForEach(n, section("notifications", 1)) {
            if (cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(n, "id")) == (double)value) {
                speak_notif(n, 0);
                break;
            }
        }
        return strdup("");
    }
    case 16: /* menu choice */
        if (!strncmp(s, "GRAN:", 5)) S.gran = atoi(s + 5);
        else run_type(s);
        return strdup("");
    case 17: /* search; an empty query finds nothing */
        free(S.query);
        S.query = strdup(s);
        if (!*s || !move(active(), -1, 1, S.query)) earcon(EARCON_ERROR);
        return strdup("");
    case 15: { /* selection of a field in window value: start x, s = "end\x1fpassword\x1ftext" */
        const char *p = s;
        char *e = field(&p, '\x1f'), *pw = field(&p, '\x1f');
        int start = x, stop = atoi(e), same = S.has_sel && S.sel_win == (int)value && is(S.sel_text, p);
        /* a caret moved within the same text: the characters passed over; a new selection: its text */
        int from = -1, to = -1;
        if (start != stop && (!same || start != S.sel_start || stop != S.sel_end)) from = start, to = stop;
        else if (start == stop && same && S.sel_start == S.sel_end && start != S.sel_start) from = S.sel_start, to = start;
        if (from > to) {
            int t = from;
            from = to, to = t;
        }
        if (from >= 0) {
            char *t = is(pw, "1") ? NULL : u8slice(p, from, to);
            if (!t) {
                snprintf(num, sizeof num, "%d", to - from);
                t = strdup(num);
            }
            if (*t) say(t, 0);
            free(t);
        }
        free(S.sel_text);
        S.sel_text = strdup(p);
        S.sel_win = (int)value, S.sel_start = start, S.sel_end = stop, S.has_sel = 1;
        free(e);
        free(pw);
        return strdup("");
    }
    default: /* 1 web navigation failed, 18 scroll result */
        return strdup("");
    }
}

/* ---------------------------------------------------------------- natives: state and settings */

JNI(jboolean, init, jstring path) {
    BEGIN;
    reset();
    generation++;
    if (!core_class) {
        (*env)->GetJavaVM(env, &vm);
        core_class = (*env)->NewGlobalRef(env, cls);
    }
    S.path = j2c(env, path);
    FILE *f = fopen(S.path, "rb");
    if (f) {
        Buf b = { 0 };
        char chunk[4096];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) put(&b, chunk, n);
        fclose(f);
        S.store = b.p ? cJSON_Parse(b.p) : NULL;
        free(b.p);
        if (!cJSON_IsObject(S.store)) {
            cJSON_Delete(S.store);
            S.store = NULL;
        }
    }
    const cJSON *n;
    cJSON_ArrayForEach(n, section("notifications", 1)) {
        double id = cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(n, "id"));
        if (id > (double)S.notif_seq) S.notif_seq = (jlong)id;
    }
    end(env, cls);
    return JNI_TRUE;
}

JNI(jstring, cfgGet, jstring key) {
    BEGIN;
    char *k = j2c(env, key);
    jstring r = c2j(env, cfg(k));
    free(k);
    end(env, cls);
    return r;
}

JNI(void, cfgSet, jstring key, jstring value) {
    BEGIN;
    char *k = j2c(env, key), *v = j2c(env, value);
    cfg_set(k, v);
    free(k);
    free(v);
    end(env, cls);
}

JNI(void, setState, jint key, jint value, jstring text) {
    BEGIN;
    if (key >= 0 && key < 16) S.state[key] = value;
    if (key == 8) {
        free(S.fg_app);
        S.fg_app = j2c(env, text);
    }
    end(env, cls);
}

JNI(void, gravity, jfloat x, jfloat y, jfloat z) {
    BEGIN;
    S.gx = x, S.gy = y, S.gz = z;
    end(env, cls);
}

JNI(void, setScreen, jint w, jint h) {
    BEGIN;
    S.screen_w = w, S.screen_h = h;
    end(env, cls);
}

/* Only the window ids, their order, titles and the active one are used. */
JNI(void, windows, jintArray info, jstring titles) {
    BEGIN;
    int n = info ? (*env)->GetArrayLength(env, info) / 9 : 0;
    jint *v = malloc((size_t)(n * 9 + 1) * sizeof(jint));
    char *all = j2c(env, titles);
    const char *p = all;
    if (n) (*env)->GetIntArrayRegion(env, info, 0, n * 9, v);
    for (int i = 0; i < S.norder; i++) free(S.titles[i]);
    free(S.titles);
    free(S.order);
    S.order = malloc((size_t)(n + 1) * sizeof(int));
    S.titles = malloc((size_t)(n + 1) * sizeof(char *));
    S.norder = n;
    S.has_active = 0;
    for (int i = 0; i < n; i++) {
        S.order[i] = v[9 * i];
        S.titles[i] = field(&p, '\x1e');
        if (v[9 * i + 3]) S.active_win = v[9 * i], S.has_active = 1;
    }
    if (S.has_active) announce(S.active_win);
    free(all);
    free(v);
    end(env, cls);
}

JNI(void, setStrings, jstring s) {
    BEGIN;
    free(S.strings);
    S.strings = j2c(env, s);
    end(env, cls);
}

JNI(void, speechTiming, jlong a, jlong b, jlong c) {}

JNI(void, speechStarted, jint gen) {}

JNI(void, content, jint win, jint hash, jlong time) {}

JNI(void, touchSetup, jfloat density) {
    BEGIN;
    S.density = density;
    end(env, cls);
}

/* ---------------------------------------------------------------- natives: events */

JNI(jint, filter, jint type, jint win, jint key, jint changes, jlong time) {
    switch (type) {
    case 128: return 1;     /* hover enter */
    case 32768: return 2;   /* accessibility focused */
    case 8: return 3;       /* view focused */
    case 16: return 5;      /* text changed */
    case 64: return 6;      /* notification */
    case 16384: return 7;   /* announcement */
    default: return 0;
    }
}

/* 32-byte records: type +0, window +4, verdict written at +24. */
JNI(void, filterBatch, jobject buf, jint n) {
    BEGIN;
    unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (p && n > (*env)->GetDirectBufferCapacity(env, buf) / 32) n = (jint)((*env)->GetDirectBufferCapacity(env, buf) / 32);
    for (int i = 0; p && i < n; i++) {
        unsigned char *r = p + 32 * i;
        int type, win, verdict = 0;
        memcpy(&type, r, 4);
        memcpy(&win, r + 4, 4);
        if (type == 32) {
            verdict = 4;
            emit(REFRESH, 0, win, 0, NULL);
            announce(win);
        } else if (type == 2048) {
            verdict = 11;
        } else if (type == 4096) {
            verdict = 3;
        } else if (type == 0x400000) {
            emit(WINDOWS, 0, 0, 0, NULL);
        }
        memcpy(r + 24, &verdict, 4);
    }
    end(env, cls);
}

/* 48-byte node records with 8 text fields each (ended by \u001f, the last by \u001e) in UTF-16. */
JNI(void, nodes, jint purpose, jint win, jboolean full, jobject nodeBuf, jint n, jobject textBuf, jint len) {
    BEGIN;
    const unsigned char *rec = nodeBuf ? (*env)->GetDirectBufferAddress(env, nodeBuf) : NULL;
    const jchar *txt = textBuf ? (*env)->GetDirectBufferAddress(env, textBuf) : NULL;
    if (rec && n > (*env)->GetDirectBufferCapacity(env, nodeBuf) / 48)
        n = (jint)((*env)->GetDirectBufferCapacity(env, nodeBuf) / 48);
    if (!txt) len = 0;
    else if (len > (*env)->GetDirectBufferCapacity(env, textBuf) / 2)
        len = (jint)((*env)->GetDirectBufferCapacity(env, textBuf) / 2);
    if (rec && n > 0) {
        Node *v = calloc((size_t)n, sizeof(Node));
        int pos = 0;
        for (int i = 0; i < n; i++) {
            memcpy(&v[i].hash, rec + 48 * i, 4);
            memcpy(&v[i].depth, rec + 48 * i + 4, 4);
            memcpy(&v[i].flags, rec + 48 * i + 8, 4);
            memcpy(v[i].box, rec + 48 * i + 12, 16);
            for (int f = 0; f < 8; f++) {
                int start = pos;
                while (pos < len && txt[pos] != 0x1F && txt[pos] != 0x1E) pos++;
                v[i].t[f] = u16to8(txt ? txt + start : NULL, (size_t)(pos - start));
                if (pos < len) pos++;
            }
        }
        if (purpose == 1 || purpose == 2) set_current(win, &v[0], purpose == 1 ? 0 : -1);
        if (full) {
            Win *w = win_get(win, 1);
            win_clear(w);
            w->v = v;
            w->n = n;
            S.last_walk = win, S.has_walk = 1;
        } else {
            Win tmp = { win, n, v };
            win_clear(&tmp);
        }
    }
    end(env, cls);
}

static int letter(jchar c) { return c >= 0x80 || isalnum(c); }

/* The word that a non-letter typed at from ends: the letters (and digits) just before it; "" for any other key. */
static char *ended_word(JNIEnv *env, jstring text, int from) {
    jsize n = text ? (*env)->GetStringLength(env, text) : 0;
    int start = from;
    if (from <= 0 || from >= n) return strdup("");
    const jchar *u = (*env)->GetStringChars(env, text, NULL);
    while (!letter(u[from]) && start > 0 && letter(u[start - 1])) start--;
    char *r = u16to8(u + start, (size_t)(from - start));
    (*env)->ReleaseStringChars(env, text, u);
    return r;
}

/* Key echo ("key_echo"): "chars" the characters, "words" the word a non-letter ends, "both" both, else nothing;
 * a password field speaks only the count. */
JNI(void, text, jboolean password, jstring before, jstring text, jint from, jint added, jint removed) {
    BEGIN;
    const char *echo = setting("key_echo");
    int count = added > 0 ? added : removed, chars = is(echo, "chars") || is(echo, "both");
    int words = is(echo, "words") || is(echo, "both");
    if (count > 0 && (chars || words)) {
        char *s;
        if (password) {
            s = malloc(16);
            snprintf(s, 16, "%d", count);
        } else {
            s = chars ? slice(env, added > 0 ? text : before, from, count) : strdup("");
        }
        if (*s) say(s, 0);
        free(s);
        if (words && !password && added > 0) {
            s = ended_word(env, text, from);
            if (*s) say(s, chars);
            free(s);
        }
    }
    end(env, cls);
}

JNI(jstring, ev, jint kind, jlong value, jint x, jstring s) {
    BEGIN;
    char *in = j2c(env, s), *out = ev_reply(kind, value, x, in);
    jstring r = c2j(env, out);
    free(in);
    free(out);
    end(env, cls);
    return r;
}

/* ---------------------------------------------------------------- natives: touch and gestures */

static jlong explore_at(float x, float y) {
    uint64_t ix = x < 0 ? 0 : x > 65535 ? 65535 : (uint64_t)x, iy = y < 0 ? 0 : y > 65535 ? 65535 : (uint64_t)y;
    return (jlong)(5 | ix << 32 | iy << 48);
}

/* action +0, pointer count +8, then per pointer (id, x, y) from +20. */
JNI(jlong, touch, jobject buf) {
    BEGIN;
    const unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong r = 0;
    if (p && (*env)->GetDirectBufferCapacity(env, buf) >= 32) {
        int action, count;
        float x, y;
        memcpy(&action, p, 4);
        memcpy(&count, p + 8, 4);
        memcpy(&x, p + 24, 4);
        memcpy(&y, p + 28, 4);
        if (action == 0) { /* down */
            S.down_x = x, S.down_y = y, S.pointers = 1;
            r = explore_at(x, y);
        } else if (action == 2 || action == 5) { /* move, another pointer down */
            if (count > S.pointers) S.pointers = count;
            if (action == 2) r = explore_at(x, y);
        } else if (action == 1 && S.pointers == 1) { /* up: a straight one-finger swipe? */
            float dx = x - S.down_x, dy = y - S.down_y, ax = absf(dx), ay = absf(dy);
            float min = 48 * (S.density > 0 ? S.density : 1);
            if (dx * dx + dy * dy > min * min && (ax >= 2 * ay || ay >= 2 * ax)) {
                run_gesture(ay > ax ? (dy < 0 ? 1 : 2) : (dx < 0 ? 3 : 4));
                r = 6;
            }
        }
    }
    end(env, cls);
    return r;
}

JNI(jlong, touchTick, jlong now) { return 0; }

JNI(jboolean, gesture, jint id) {
    BEGIN;
    int r = run_gesture(id);
    end(env, cls);
    return (jboolean)r;
}

JNI(jstring, gestureNames) {
    Buf b = { 0 };
    for (int i = 0; i < NGESTURES; i++) {
        if (i) puts_(&b, "\n");
        puts_(&b, GESTURES[i].key);
    }
    char *s = take(&b);
    jstring r = c2j(env, s);
    free(s);
    return r;
}

JNI(jstring, gestureActions, jstring key) {
    BEGIN;
    char *k = j2c(env, key);
    const cJSON *a = cJSON_GetObjectItemCaseSensitive(section("gestures", 0), k);
    char *s = a ? print(a) : strdup("[]");
    jstring r = c2j(env, s);
    free(s);
    free(k);
    end(env, cls);
    return r;
}

JNI(jboolean, setGestureActions, jstring key, jstring json) {
    BEGIN;
    char *k = j2c(env, key), *j = j2c(env, json);
    cJSON *a = cJSON_Parse(j);
    int ok = cJSON_IsArray(a);
    if (ok) {
        put_item(section("gestures", 0), k, a);
        save();
    } else {
        cJSON_Delete(a);
    }
    free(k);
    free(j);
    end(env, cls);
    return (jboolean)ok;
}

JNI(void, resetGesture, jstring key) {
    BEGIN;
    char *k = j2c(env, key);
    cJSON_DeleteItemFromObjectCaseSensitive(section("gestures", 0), k);
    save();
    free(k);
    end(env, cls);
}

/* [g]: gestures of group g with an action; [g + 5]: gestures in group g. */
JNI(jintArray, assignedCounts) {
    BEGIN;
    jint counts[10] = { 0 };
    const cJSON *gestures = section("gestures", 0);
    for (int g = 0, i = 0; g < 4; g++)
        for (int k = 0; k < GROUP_SIZE[g]; k++, i++) {
            counts[g + 5]++;
            if (cJSON_GetArraySize(cJSON_GetObjectItemCaseSensitive(gestures, GESTURES[i].key)) > 0) counts[g]++;
        }
    end(env, cls);
    jintArray r = (*env)->NewIntArray(env, 10);
    if (r) (*env)->SetIntArrayRegion(env, r, 0, 10, counts);
    return r;
}

JNI(jboolean, evalConds, jstring spec) {
    BEGIN;
    char *s = j2c(env, spec);
    cJSON *o = cJSON_Parse(s), *c;
    int r = 1;
    if (cJSON_IsArray(o)) {
        cJSON_ArrayForEach(c, o) r = r && cond_holds(c);
    } else {
        r = conds_hold(o);
    }
    cJSON_Delete(o);
    free(s);
    end(env, cls);
    return (jboolean)r;
}

/* ---------------------------------------------------------------- natives: actions and speech */

JNI(jboolean, run, jstring json, jboolean delegate) {
    BEGIN;
    char *s = j2c(env, json);
    cJSON *a = cJSON_Parse(s);
    int r = cJSON_IsObject(a) && run_action(a);
    cJSON_Delete(a);
    free(s);
    end(env, cls);
    return (jboolean)r;
}

JNI(jboolean, runNamed, jstring name) {
    BEGIN;
    char *s = j2c(env, name);
    int r = run_type(s);
    free(s);
    end(env, cls);
    return (jboolean)r;
}

JNI(void, speak, jstring msg, jboolean intr, jboolean ges) {
    BEGIN;
    char *s = j2c(env, msg);
    say(s, intr ? 0 : 1);
    free(s);
    end(env, cls);
}

/* ---------------------------------------------------------------- natives: OCR and sounds */

/* Turns the pixels grey and stretches them to the full range: the darkest becomes black, the lightest white. */
JNI(void, ocrPreprocess, jintArray argb) {
    jsize n = (*env)->GetArrayLength(env, argb);
    jint *p = (*env)->GetIntArrayElements(env, argb, NULL);
    int lo = 255, hi = 0;
    for (jsize i = 0; i < n; i++) {
        int y = ((p[i] >> 16 & 255) * 299 + (p[i] >> 8 & 255) * 587 + (p[i] & 255) * 114) / 1000;
        p[i] = (p[i] & 0xff000000) | y;
        if (y < lo) lo = y;
        if (y > hi) hi = y;
    }
    for (jsize i = 0; i < n; i++) {
        int y = hi > lo ? ((p[i] & 255) - lo) * 255 / (hi - lo) : p[i] & 255;
        p[i] = (p[i] & 0xff000000) | y << 16 | y << 8 | y;
    }
    (*env)->ReleaseIntArrayElements(env, argb, p, 0);
}

/* Doubles a crop whose longer side is under 1000 px (1500 px for a wide, sparse request); larger ones keep their size. */
JNI(jfloat, ocrUpscale, jint w, jint h, jboolean wide) { return (w > h ? w : h) < (wide ? 1500 : 1000) ? 2.0f : 1.0f; }

JNI(void, ocrResult, jint code, jlong id, jintArray coords, jbooleanArray rtl, jstring text) {
    BEGIN;
    if (code >= 0) {
        char *s = j2c(env, text);
        for (char *c = s; *c; c++)
            if (*c == '\x1e') *c = '\n';
        say(s, 0);
        free(s);
    } else {
        earcon(EARCON_ERROR);
    }
    end(env, cls);
}

static void le(unsigned char *p, uint32_t v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char)(v >> 8 * i);
}

/* A 150 ms sine tone, 16-bit mono PCM at 22050 Hz, a semitone higher for each i above 0 (from 440 Hz). */
JNI(jbyteArray, toneWav, jint i) {
    enum { RATE = 22050, N = RATE * 3 / 20, FADE = RATE / 100 };
    unsigned char *wav = malloc(44 + 2 * N);
    double f = 440, w, c, y0 = 0, y1;
    for (int k = 0; k < i; k++) f *= 1.0594630943592953;
    w = 2 * 3.141592653589793 * f / RATE;
    c = 1 - w * w / 2 + w * w * w * w / 24 - w * w * w * w * w * w / 720; /* cos w */
    y1 = w - w * w * w / 6 + w * w * w * w * w / 120;                     /* sin w */
    memcpy(wav, "RIFF", 4);
    le(wav + 4, 36 + 2 * N, 4);
    memcpy(wav + 8, "WAVEfmt ", 8);
    le(wav + 16, 16, 4);
    le(wav + 20, 1, 2);
    le(wav + 22, 1, 2);
    le(wav + 24, RATE, 4);
    le(wav + 28, RATE * 2, 4);
    le(wav + 32, 2, 2);
    le(wav + 34, 16, 2);
    memcpy(wav + 36, "data", 4);
    le(wav + 40, 2 * N, 4);
    for (int k = 0; k < N; k++) {
        double env_ = k < FADE ? (double)k / FADE : k > N - FADE ? (double)(N - k) / FADE : 1;
        double v = y0 * env_ * 0.4;
        v = v > 1 ? 1 : v < -1 ? -1 : v;
        le(wav + 44 + 2 * k, (uint32_t)(int16_t)(v * 32767), 2);
        double y2 = 2 * c * y1 - y0;
        y0 = y1, y1 = y2;
    }
    jbyteArray r = (*env)->NewByteArray(env, 44 + 2 * N);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, 44 + 2 * N, (const jbyte *)wav);
    free(wav);
    return r;
}

JNI(jboolean, silentByDefault, jint ev) { return JNI_FALSE; }

JNI(jboolean, usesSensors) { return JNI_TRUE; }

/* The names of the reading units, spoken by READER_GRAN_NEXT / _PREV. */
JNI(jstring, stringKeys) {
    Buf b = { 0 };
    menu(&b, GRAN_KEYS, NGRAN);
    b.p[--b.n] = 0;
    char *s = take(&b);
    jstring r = c2j(env, s);
    free(s);
    return r;
}
