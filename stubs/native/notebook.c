/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: NoteBook, the course's
 * word book (a .cbk in the format of course_book.h) with its selection, schedule, scenes and voices.
 *
 * Selection: items are words and scenes; the selection ("show") is every item once, the shown ones
 * first. Each narrowing (SelectString, SelectItem, ListPicker, NoteBookPathPicker,
 * SelectWithHashOrderList, AdvanceFilter's selections, ToggleDeletedWords(false)) moves the
 * matching shown items to the front in a stable way and remembers the size before it, which
 * RetreatShowLevel brings back (so an order list reorders without narrowing). RestartShowEnd shows
 * every item that isn't soft deleted, in the book's order. Read*(i) and the app's idx[] are
 * positions in the selection.
 *   SelectString(10, class, keep): field 10 is the record's class ("C" scenes, "W" words); keep
 *     true keeps that class, false the others. Any other field: the key contains the text.
 *   SelectItem(0, "<= N" | "< N" | ">= N" | "> N" | "= N", _): by position, counted from 1.
 *   Sort / SortReverse(start, end, criterion): a stable sort of those positions by 0 book order,
 *     1 and 4 lesson (a scene's lesson is its place), 2 key, 8 last wrong time, 9 appear time.
 *   AdvanceFilter: sort_lesson_in_number, desc_sort_appear_time (sorts); blank_wrong_time_exclude,
 *     blank_appear_time_exclude, show_mark_in_order (words marked, by lesson), words_of_today
 *     (studied since today's midnight), words_in_near_day (studied in the last 3 days),
 *     simple_review_select (studied words due: wrong more often than right, or last studied
 *     longer ago than 2^right days), similar_words_among_learned (learned words whose reading
 *     differs from another learned word's in one character), front_derive / tail_derive
 *     (learned words sharing their written form's first / last character with another one).
 *   ScheduleAct(lessons, _): the words (not soft deleted) of those lessons; a single -3 selects the
 *     words ever answered wrong, -9 the words studied. Starts from the whole book.
 *   ToggleDeletedWords(true) shows the soft-deleted words only; false drops them from the shown.
 *   SoftDelete(idx[], restore): restore false puts the shown words aside, true brings them back.
 * Schedule: the book's lessons in file order; LessonToIndex gives a lesson id's place (-1 none),
 * ScheduleTurn / ScheduleSetTurn its stars, ScheduleLessonName a lesson id's name.
 * Voices: under the voice dir, a word's voice is <WordToHashPath(word)>v.mp3. The hash path is
 * "<h[0..1]>/<h>/" where h is the 16 hex digits of the 64-bit FNV-1a hash of the word's key in
 * UTF-8; the server keeps its voices under the same paths. The voice hash lists (OpenVocList's
 * folder, files <name>.vhl, first line "BradeDexMobile voice hash list 1") list the hash paths the
 * server has, one a line.
 * A file in another format (the maker's) doesn't open: the book stays empty.
 */
#define _GNU_SOURCE
#include "course_book.h"
#include "bdm.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

enum {
    F_CLASS, F_EXPLAIN, F_LESSON, F_BLANK, F_MARK, F_METAL, F_APPEAR, F_STUDIED, F_RIGHT, F_WRONG,
    F_WRONG_TIME, F_DELETED, NFIELDS
};

#define VOICE_LIST_MAGIC "BradeDexMobile voice hash list 1"
#define ORDER_LIST_MAGIC "BradeDexMobile order list 1"
#define ENCODE_LIB_MAGIC "BradeDexMobile encode library 1"

static long now(void)
{
    return (long) time(NULL);
}

static cb_book *self(JNIEnv *env, jobject o)
{
    return cb_book_of(bdm_get_handle(env, o));
}

/* ---- The book in memory ---- */

static const char *field(const nb_record *r, int i)
{
    return i < r->nfields ? r->fields[i] : "";
}

static void free_item(cb_item *it)
{
    free(it->key);
    free(it->explain);
    free(it->blank);
    free(it->mark);
}

static void clear_book(cb_book *b)
{
    for (int i = 0; i < b->nitems; i++) {
        free_item(&b->items[i]);
    }
    for (int i = 0; i < b->nlessons; i++) {
        free(b->lessons[i].key);
        free(b->lessons[i].name);
    }
    free(b->items);
    free(b->lessons);
    free(b->show);
    free(b->levels);
    free(b->path);
    nb_free(&b->file);
    cb_table_free(&b->meanings);
    b->items = NULL;
    b->lessons = NULL;
    b->show = b->levels = NULL;
    b->nitems = b->nlessons = b->nshow = b->nlevels = 0;
    b->path = strdup("");
    b->changed = 0;
}

static void restart(cb_book *b)
{
    int k = 0;
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < b->nitems; i++) {
            if (b->items[i].deleted == pass) {
                b->show[k++] = i;
            }
        }
        if (pass == 0) {
            b->nshow = k;
        }
    }
    b->nlevels = 0;
}

static void add_item(cb_book *b, const cb_item *it)
{
    b->items = realloc(b->items, sizeof(cb_item) * (size_t) (b->nitems + 1));
    b->show = realloc(b->show, sizeof(int) * (size_t) (b->nitems + 1));
    b->items[b->nitems] = *it;
    // A new item joins the shown ones.
    memmove(b->show + b->nshow + 1, b->show + b->nshow, sizeof(int) * (size_t) (b->nitems - b->nshow));
    b->show[b->nshow++] = b->nitems++;
}

/* Loads a notebook file; 0 (and an empty book) when it isn't one. */
static int load(cb_book *b, const char *path)
{
    clear_book(b);
    char err[512];
    if (!nb_read(path, &b->file, err, sizeof err)) {
        bdm_log("NoteBook: %s", err);
        return 0;
    }
    free(b->path);
    b->path = strdup(path);
    for (int i = 0; i < b->file.nrecs; i++) {
        const nb_record *r = &b->file.recs[i];
        if (r->deleted) {
            continue;
        }
        const char *cls = field(r, F_CLASS);
        if (strcmp(cls, "L") == 0) {
            b->lessons = realloc(b->lessons, sizeof(cb_lesson) * (size_t) (b->nlessons + 1));
            cb_lesson *l = &b->lessons[b->nlessons++];
            l->key = strdup(r->key);
            l->time = r->time;
            l->name = strdup(field(r, F_EXPLAIN));
            l->id = atoi(field(r, F_LESSON));
            l->stars = atoi(field(r, F_METAL));
            l->studied = atol(field(r, F_STUDIED));
            continue;
        }
        cb_item it = {
            .key = strdup(r->key), .time = r->time, .cls = strcmp(cls, "C") == 0 ? 'C' : 'W',
            .explain = strdup(field(r, F_EXPLAIN)), .lesson = atoi(field(r, F_LESSON)),
            .blank = strdup(field(r, F_BLANK)), .mark = strdup(field(r, F_MARK)),
            .metal = atoi(field(r, F_METAL)), .appear = atol(field(r, F_APPEAR)),
            .studied = atol(field(r, F_STUDIED)), .right = atoi(field(r, F_RIGHT)),
            .wrong = atoi(field(r, F_WRONG)), .wrong_time = atol(field(r, F_WRONG_TIME)),
            .deleted = strcmp(field(r, F_DELETED), "1") == 0,
        };
        add_item(b, &it);
    }
    restart(b);
    return 1;
}

static int find_item(const cb_book *b, const char *key)
{
    for (int i = 0; i < b->nitems; i++) {
        if (strcmp(b->items[i].key, key) == 0) {
            return i;
        }
    }
    return -1;
}

static int find_lesson_key(const cb_book *b, const char *key)
{
    for (int i = 0; i < b->nlessons; i++) {
        if (strcmp(b->lessons[i].key, key) == 0) {
            return i;
        }
    }
    return -1;
}

/* Removes an item, leaving a removed record behind for the merge. */
static void erase_item(cb_book *b, int k)
{
    nb_file *f = &b->file;
    for (int i = 0; i < f->nrecs; i++) {
        if (strcmp(f->recs[i].key, b->items[k].key) == 0) {
            // The old record gives way to the removed one.
            free(f->recs[i].key);
            for (int j = 0; j < f->recs[i].nfields; j++) {
                free(f->recs[i].fields[j]);
            }
            free(f->recs[i].fields);
            f->recs[i] = f->recs[--f->nrecs];
            break;
        }
    }
    f->recs = realloc(f->recs, sizeof(nb_record) * (size_t) (f->nrecs + 1));
    f->recs[f->nrecs++] = (nb_record) {.key = strdup(b->items[k].key), .time = now(), .deleted = 1,
                                       .fields = malloc(sizeof(char *))};
    free_item(&b->items[k]);
    memmove(b->items + k, b->items + k + 1, sizeof(cb_item) * (size_t) (b->nitems - k - 1));
    b->nitems--;
    int j = 0;
    for (int i = 0; i <= b->nitems; i++) {
        if (b->show[i] == k) {
            if (i < b->nshow) {
                b->nshow--;
                for (int l = 0; l < b->nlevels; l++) {
                    if (b->levels[l] > i) {
                        b->levels[l]--;
                    }
                }
            }
        } else {
            b->show[j++] = b->show[i] > k ? b->show[i] - 1 : b->show[i];
        }
    }
    b->changed = 1;
}

static char *num(long v)
{
    char s[24];
    snprintf(s, sizeof s, "%ld", v);
    return strdup(s);
}

static nb_record record(const char *key, long t, char cls, const char *explain, long lesson,
                        const char *blank, const char *mark, long metal, long appear, long studied,
                        long right, long wrong, long wrong_time, int deleted)
{
    nb_record r = {.key = (char *) key, .time = t, .nfields = NFIELDS,
                   .fields = malloc(sizeof(char *) * NFIELDS)};
    char c[2] = {cls, 0};
    r.fields[F_CLASS] = strdup(c);
    r.fields[F_EXPLAIN] = strdup(explain);
    r.fields[F_LESSON] = num(lesson);
    r.fields[F_BLANK] = strdup(blank);
    r.fields[F_MARK] = strdup(mark);
    r.fields[F_METAL] = num(metal);
    r.fields[F_APPEAR] = num(appear);
    r.fields[F_STUDIED] = num(studied);
    r.fields[F_RIGHT] = num(right);
    r.fields[F_WRONG] = num(wrong);
    r.fields[F_WRONG_TIME] = num(wrong_time);
    r.fields[F_DELETED] = strdup(deleted ? "1" : "");
    return r;
}

static int save(cb_book *b, const char *path)
{
    if (path == NULL || *path == '\0') {
        return 0;
    }
    nb_file out = {.props = b->file.props, .nprops = b->file.nprops};
    out.recs = malloc(sizeof(nb_record) * (size_t) (b->nitems + b->nlessons + b->file.nrecs + 1));
    for (int i = 0; i < b->nitems; i++) {
        const cb_item *it = &b->items[i];
        out.recs[out.nrecs++] = record(it->key, it->time, it->cls, it->explain, it->lesson, it->blank,
                                       it->mark, it->metal, it->appear, it->studied, it->right,
                                       it->wrong, it->wrong_time, it->deleted);
    }
    for (int i = 0; i < b->nlessons; i++) {
        const cb_lesson *l = &b->lessons[i];
        out.recs[out.nrecs++] = record(l->key, l->time, 'L', l->name, l->id, "", "", l->stars, 0,
                                       l->studied, 0, 0, 0, 0);
    }
    int generated = out.nrecs;
    for (int i = 0; i < b->file.nrecs; i++) {
        const nb_record *r = &b->file.recs[i];
        if (r->deleted && find_item(b, r->key) < 0 && find_lesson_key(b, r->key) < 0) {
            out.recs[out.nrecs++] = *r;
        }
    }
    int ok = nb_write(path, &out);
    for (int i = 0; i < generated; i++) {
        for (int j = 0; j < NFIELDS; j++) {
            free(out.recs[i].fields[j]);
        }
        free(out.recs[i].fields);
    }
    free(out.recs);
    if (ok) {
        b->changed = 0;
    } else {
        bdm_log("BookSave: cannot write %s", path);
    }
    return ok;
}

/* ---- Selection ---- */

typedef int (*matcher)(const cb_book *b, const cb_item *it, const void *ctx);

/* Narrows the shown items to those that match, keeping their order. */
static int narrow(cb_book *b, matcher m, const void *ctx)
{
    int *tmp = malloc(sizeof(int) * (size_t) (b->nshow + 1));
    int k = 0, r = 0;
    for (int i = 0; i < b->nshow; i++) {
        if (m(b, &b->items[b->show[i]], ctx)) {
            b->show[k++] = b->show[i];
        } else {
            tmp[r++] = b->show[i];
        }
    }
    memcpy(b->show + k, tmp, sizeof(int) * (size_t) r);
    free(tmp);
    b->levels = realloc(b->levels, sizeof(int) * (size_t) (b->nlevels + 1));
    b->levels[b->nlevels++] = b->nshow;
    b->nshow = k;
    return k;
}

/* Narrows the shown items to the listed keys, in the list's order. */
static int pick(cb_book *b, char *const *keys, int n)
{
    int *picked = malloc(sizeof(int) * (size_t) (b->nshow + 1));
    char *taken = calloc((size_t) b->nshow + 1, 1);
    int k = 0;
    for (int j = 0; j < n; j++) {
        for (int i = 0; i < b->nshow; i++) {
            if (!taken[i] && strcmp(b->items[b->show[i]].key, keys[j]) == 0) {
                taken[i] = 1;
                picked[k++] = b->show[i];
                break;
            }
        }
    }
    int r = k;
    for (int i = 0; i < b->nshow; i++) {
        if (!taken[i]) {
            picked[r++] = b->show[i];
        }
    }
    memcpy(b->show, picked, sizeof(int) * (size_t) b->nshow);
    free(picked);
    free(taken);
    b->levels = realloc(b->levels, sizeof(int) * (size_t) (b->nlevels + 1));
    b->levels[b->nlevels++] = b->nshow;
    b->nshow = k;
    return k;
}

typedef struct {
    const cb_book *b;
    int criterion;
    int reverse;
} sort_ctx;

static long sort_value(const cb_item *it, int criterion)
{
    switch (criterion) {
        case 1:
        case 4: return it->lesson;
        case 8: return it->wrong_time;
        case 9: return it->appear;
        default: return 0;
    }
}

static int compare(const void *x, const void *y, void *arg)
{
    const sort_ctx *c = arg;
    int a = *(const int *) x, b = *(const int *) y;
    const cb_item *ia = &c->b->items[a], *ib = &c->b->items[b];
    int d;
    if (c->criterion == 2) {
        d = strcmp(ia->key, ib->key);
    } else {
        long va = sort_value(ia, c->criterion), vb = sort_value(ib, c->criterion);
        d = va < vb ? -1 : va > vb;
    }
    if (c->reverse) {
        d = -d;
    }
    // Ties keep the book's order.
    return d ? d : (a > b) - (a < b);
}

static int sort_show(cb_book *b, int start, int end, int criterion, int reverse)
{
    if (start < 0) {
        start = 0;
    }
    if (end > b->nshow) {
        end = b->nshow;
    }
    if (end <= start) {
        return 0;
    }
    sort_ctx c = {b, criterion, reverse};
    qsort_r(b->show + start, (size_t) (end - start), sizeof(int), compare, &c);
    return end - start;
}

static int m_class(const cb_book *b, const cb_item *it, const void *ctx)
{
    const char *key = ctx;
    return it->cls == key[0] && key[1] == '\0';
}

static int m_not_class(const cb_book *b, const cb_item *it, const void *ctx)
{
    return !m_class(b, it, ctx);
}

static int m_key_contains(const cb_book *b, const cb_item *it, const void *ctx)
{
    return strstr(it->key, ctx) != NULL;
}

static int m_kept(const cb_book *b, const cb_item *it, const void *ctx)
{
    return !it->deleted;
}

typedef struct {
    const int *lessons;
    int n;
} lesson_set;

static int m_lessons(const cb_book *b, const cb_item *it, const void *ctx)
{
    const lesson_set *s = ctx;
    if (it->cls != 'W' || it->deleted) {
        return 0;
    }
    if (s->n == 1 && s->lessons[0] == -3) {
        return it->wrong > 0;
    }
    if (s->n == 1 && s->lessons[0] == -9) {
        return it->studied > 0;
    }
    for (int i = 0; i < s->n; i++) {
        if (s->lessons[i] == it->lesson) {
            return 1;
        }
    }
    return 0;
}

static int m_wrong_time(const cb_book *b, const cb_item *it, const void *ctx)
{
    return it->wrong_time != 0;
}

static int m_appear_time(const cb_book *b, const cb_item *it, const void *ctx)
{
    return it->appear != 0;
}

static int m_marked(const cb_book *b, const cb_item *it, const void *ctx)
{
    return it->cls == 'W' && it->mark[0] != '\0';
}

static int m_studied_since(const cb_book *b, const cb_item *it, const void *ctx)
{
    return it->cls == 'W' && it->studied != 0 && it->studied >= *(const long *) ctx;
}

static int m_due(const cb_book *b, const cb_item *it, const void *ctx)
{
    if (it->cls != 'W' || it->studied == 0) {
        return 0;
    }
    int shift = it->right < 10 ? it->right : 10;
    return it->wrong > it->right || now() - it->studied >= 86400L * (1L << shift);
}

/* The reading (before "|") and the written form (after it, else the reading) of a word key. */
static void key_parts(const char *key, const char **kana, size_t *kana_len, const char **form)
{
    const char *bar = strchr(key, '|');
    *kana = key;
    *kana_len = bar ? (size_t) (bar - key) : strlen(key);
    *form = bar ? bar + 1 : key;
}

/* The code points of a string (at most max). */
static int code_points(const char *s, size_t n, unsigned *out, int max)
{
    const char *p = s;
    int k = 0;
    while (p < s + n && *p && k < max) {
        out[k++] = bdm_next_cp(&p);
    }
    return k;
}

static int one_apart(const char *a, size_t an, const char *b, size_t bn)
{
    unsigned ca[64], cbp[64];
    int na = code_points(a, an, ca, 64), nb = code_points(b, bn, cbp, 64);
    if (na != nb) {
        return 0;
    }
    int diff = 0;
    for (int i = 0; i < na; i++) {
        diff += ca[i] != cbp[i];
    }
    return diff == 1;
}

/* 0 similar, 1 same first character, 2 same last character. */
static int related(const cb_item *x, const cb_item *y, int how)
{
    const char *xk, *yk, *xf, *yf;
    size_t xn, yn;
    key_parts(x->key, &xk, &xn, &xf);
    key_parts(y->key, &yk, &yn, &yf);
    if (how == 0) {
        return one_apart(xk, xn, yk, yn);
    }
    unsigned cx[64], cy[64];
    int nx = code_points(xf, strlen(xf), cx, 64), ny = code_points(yf, strlen(yf), cy, 64);
    if (nx == 0 || ny == 0) {
        return 0;
    }
    return how == 1 ? cx[0] == cy[0] : cx[nx - 1] == cy[ny - 1];
}

static int m_related(const cb_book *b, const cb_item *it, const void *ctx)
{
    int how = *(const int *) ctx;
    if (it->cls != 'W' || it->studied == 0) {
        return 0;
    }
    for (int i = 0; i < b->nitems; i++) {
        const cb_item *o = &b->items[i];
        if (o != it && o->cls == 'W' && o->studied != 0 && !o->deleted && related(it, o, how)) {
            return 1;
        }
    }
    return 0;
}

static long midnight(void)
{
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
    return (long) mktime(&tm);
}

/* ---- NoteBook natives ---- */

JNIEXPORT void JNICALL BDM_JNI(NoteBook, Initial)(JNIEnv *env, jobject o)
{
    cb_book *b = calloc(1, sizeof(cb_book));
    b->path = strdup("");
    b->voice_dir = strdup("");
    bdm_set_handle(env, o, (jlong) (intptr_t) b);
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, Dispose)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    if (b != NULL) {
        clear_book(b);
        free(b->path);
        free(b->voice_dir);
        cb_table_free(&b->voice_list);
        free(b);
        bdm_set_handle(env, o, 0);
    }
}

/* A book of the stand-in's own; a missing file starts an empty book there (the collect book). */
JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, BookOpenU1)(JNIEnv *env, jobject o, jstring path, jboolean backup)
{
    cb_book *b = self(env, o);
    char *p = bdm_utf8(env, path);
    jboolean ok = JNI_FALSE;
    if (b != NULL && p != NULL) {
        struct stat st;
        if (stat(p, &st) != 0 && errno == ENOENT) {
            clear_book(b);
            free(b->path);
            b->path = strdup(p);
            ok = JNI_TRUE;
        } else {
            ok = load(b, p) ? JNI_TRUE : JNI_FALSE;
        }
    }
    free(p);
    return ok;
}

/* A course book with its encode library (key: the library's path), both in the stand-in's format. */
JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, EncodeBookOpen)(JNIEnv *env, jobject o, jstring path, jstring key)
{
    cb_book *b = self(env, o);
    char *p = bdm_utf8(env, path), *k = bdm_utf8(env, key);
    cb_table lib;
    int ok = b != NULL && p != NULL && cb_table_read(k, ENCODE_LIB_MAGIC, &lib);
    if (ok) {
        ok = load(b, p);
        if (ok) {
            b->meanings = lib;
        } else {
            cb_table_free(&lib);
        }
    } else if (b != NULL) {
        bdm_log("EncodeBookOpen: %s is not an encode library", k ? k : "");
        clear_book(b);
    }
    free(p);
    free(k);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, BookSave)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return b && save(b, b->path) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, IfChanged)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return b && b->changed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL BDM_JNI(NoteBook, GetCurrentBook)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return bdm_jstring(env, b ? b->path : "");
}

JNIEXPORT jstring JNICALL BDM_JNI(NoteBook, GetBookName)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return bdm_jstring(env, b ? b->path : "");
}

/* The note type the book names (property note_type), else the library's default. */
JNIEXPORT jstring JNICALL BDM_JNI(NoteBook, NoteType)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    for (int i = 0; b && i < b->file.nprops; i++) {
        if (strcmp(b->file.props[i].name, "note_type") == 0) {
            return bdm_jstring(env, b->file.props[i].value);
        }
    }
    return bdm_jstring(env, "jpn");
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, Size)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return b ? b->nitems : 0;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, ShowSize)(JNIEnv *env, jobject o)
{
    return cb_show_size(self(env, o));
}

static int count_words(const cb_book *b, int learned)
{
    int n = 0;
    for (int i = 0; b && i < b->nitems; i++) {
        const cb_item *it = &b->items[i];
        n += it->cls == 'W' && !it->deleted && (!learned || it->studied != 0);
    }
    return n;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, WordNum)(JNIEnv *env, jobject o)
{
    return count_words(self(env, o), 0);
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, LearnedWordNum)(JNIEnv *env, jobject o)
{
    return count_words(self(env, o), 1);
}

/* ---- Reading items ---- */

#define ITEM_STRING(name, expr) \
    JNIEXPORT jstring JNICALL BDM_JNI(NoteBook, name)(JNIEnv *env, jobject o, jint i) \
    { \
        cb_book *b = self(env, o); \
        const cb_item *it = cb_show_item(b, i); \
        return bdm_jstring(env, it ? (expr) : ""); \
    }
#define ITEM_INT(name, expr) \
    JNIEXPORT jint JNICALL BDM_JNI(NoteBook, name)(JNIEnv *env, jobject o, jint i) \
    { \
        const cb_item *it = cb_show_item(self(env, o), i); \
        return it ? (jint) (expr) : 0; \
    }

ITEM_STRING(ReadWord, it->key)
ITEM_STRING(ReadExplain, it->explain)
ITEM_STRING(ReadDecryptExplain, cb_meaning(b, it))
ITEM_STRING(ReadBlank, it->blank)
ITEM_STRING(ReadPureMark, it->mark)
ITEM_INT(ReadLesson, it->lesson)
ITEM_INT(ReadBronze, it->metal)
/* The record's last change (an answer, or the collect book's adding): the finish page counts a word
 * changed after the study began as answered. */
ITEM_INT(ReadAnyTimeT, it->time)
ITEM_INT(ReadReciteTimeT, it->studied)

/* ---- Selection natives ---- */

JNIEXPORT void JNICALL BDM_JNI(NoteBook, RestartShowEnd)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    if (b) {
        restart(b);
    }
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, RetreatShowLevel)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    if (b && b->nlevels > 0) {
        b->nshow = b->levels[--b->nlevels];
    }
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, SelectString)(JNIEnv *env, jobject o, jint idx, jstring key, jboolean keep)
{
    cb_book *b = self(env, o);
    char *k = bdm_utf8(env, key);
    int n = 0;
    if (b && k) {
        n = idx == 10 ? narrow(b, keep ? m_class : m_not_class, k) : narrow(b, m_key_contains, k);
    }
    free(k);
    return n;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, SelectItem)(JNIEnv *env, jobject o, jint idx, jstring key, jboolean tmp)
{
    cb_book *b = self(env, o);
    char *k = bdm_utf8(env, key);
    char op[3] = "";
    int v = 0;
    if (b && k && idx == 0 && sscanf(k, " %2[<>=] %d", op, &v) == 2) {
        // Positions count from 1: "<= 15" keeps the first 15.
        int from = 1, to = b->nshow;
        if (strcmp(op, "<=") == 0) {
            to = v;
        } else if (strcmp(op, "<") == 0) {
            to = v - 1;
        } else if (strcmp(op, ">=") == 0) {
            from = v;
        } else if (strcmp(op, ">") == 0) {
            from = v + 1;
        } else {
            from = to = v;
        }
        if (from < 1) {
            from = 1;
        }
        if (to > b->nshow) {
            to = b->nshow;
        }
        int n = to >= from ? to - from + 1 : 0;
        // The kept positions move to the front, the rest keep their order behind them.
        int *kept = malloc(sizeof(int) * (size_t) (b->nshow + 1));
        int k2 = 0;
        for (int i = from - 1; i < from - 1 + n; i++) {
            kept[k2++] = b->show[i];
        }
        for (int i = 0; i < b->nshow; i++) {
            if (i < from - 1 || i >= from - 1 + n) {
                kept[k2++] = b->show[i];
            }
        }
        memcpy(b->show, kept, sizeof(int) * (size_t) b->nshow);
        free(kept);
        b->levels = realloc(b->levels, sizeof(int) * (size_t) (b->nlevels + 1));
        b->levels[b->nlevels++] = b->nshow;
        b->nshow = n;
    }
    free(k);
    return b ? b->nshow : 0;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, Sort)(JNIEnv *env, jobject o, jint start, jint end, jint criterion)
{
    cb_book *b = self(env, o);
    return b ? sort_show(b, start, end, criterion, 0) : 0;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, SortReverse)(JNIEnv *env, jobject o, jint start, jint end, jint criterion)
{
    cb_book *b = self(env, o);
    return b ? sort_show(b, start, end, criterion, 1) : 0;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, BookShuffle)(JNIEnv *env, jobject o)
{
    static unsigned seed;
    cb_book *b = self(env, o);
    if (b == NULL) {
        return 0;
    }
    if (seed == 0) {
        seed = (unsigned) time(NULL) | 1;
    }
    for (int i = b->nshow - 1; i > 0; i--) {
        int j = (int) (rand_r(&seed) % (unsigned) (i + 1));
        int t = b->show[i];
        b->show[i] = b->show[j];
        b->show[j] = t;
    }
    return b->nshow;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, AdvanceFilter)(JNIEnv *env, jobject o, jstring filter)
{
    cb_book *b = self(env, o);
    char *f = bdm_utf8(env, filter);
    if (b == NULL || f == NULL) {
        free(f);
        return;
    }
    long t;
    int how;
    if (strcmp(f, "sort_lesson_in_number") == 0) {
        sort_show(b, 0, b->nshow, 1, 0);
    } else if (strcmp(f, "desc_sort_appear_time") == 0) {
        sort_show(b, 0, b->nshow, 9, 1);
    } else if (strcmp(f, "blank_wrong_time_exclude") == 0) {
        narrow(b, m_wrong_time, NULL);
    } else if (strcmp(f, "blank_appear_time_exclude") == 0) {
        narrow(b, m_appear_time, NULL);
    } else if (strcmp(f, "show_mark_in_order") == 0) {
        narrow(b, m_marked, NULL);
        sort_show(b, 0, b->nshow, 1, 0);
    } else if (strcmp(f, "words_of_today") == 0) {
        t = midnight();
        narrow(b, m_studied_since, &t);
    } else if (strcmp(f, "words_in_near_day") == 0) {
        t = now() - 3 * 86400L;
        narrow(b, m_studied_since, &t);
    } else if (strcmp(f, "simple_review_select") == 0) {
        narrow(b, m_due, NULL);
    } else if ((how = strcmp(f, "similar_words_among_learned") == 0 ? 0
                    : strcmp(f, "front_derive_words_among_learned") == 0 ? 1
                    : strcmp(f, "tail_derive_words_among_learned") == 0 ? 2 : -1) >= 0) {
        narrow(b, m_related, &how);
    } else {
        bdm_log("AdvanceFilter: unknown filter %s", f);
    }
    free(f);
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, ScheduleAct)(JNIEnv *env, jobject o, jintArray lessons, jint minute)
{
    cb_book *b = self(env, o);
    if (b == NULL || lessons == NULL) {
        return JNI_FALSE;
    }
    lesson_set s = {.n = (*env)->GetArrayLength(env, lessons)};
    jint *l = (*env)->GetIntArrayElements(env, lessons, NULL);
    s.lessons = (const int *) l;
    restart(b);
    int n = narrow(b, m_lessons, &s);
    (*env)->ReleaseIntArrayElements(env, lessons, l, JNI_ABORT);
    return n > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, ListPicker)(JNIEnv *env, jobject o, jobjectArray words, jboolean clear)
{
    cb_book *b = self(env, o);
    int n;
    char **w = bdm_utf8_array(env, words, &n);
    if (b) {
        pick(b, w, n);
    }
    bdm_free_array(w, n);
}

/* Narrows the shown items to the words another notebook (the collect book) holds. */
JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, NoteBookPathPicker)(JNIEnv *env, jobject o, jstring path, jboolean import)
{
    cb_book *b = self(env, o);
    char *p = bdm_utf8(env, path);
    nb_file other;
    char err[512];
    int ok = b != NULL && p != NULL && nb_read(p, &other, err, sizeof err);
    if (ok) {
        char **keys = malloc(sizeof(char *) * (size_t) (other.nrecs + 1));
        int n = 0;
        for (int i = 0; i < other.nrecs; i++) {
            if (!other.recs[i].deleted) {
                keys[n++] = other.recs[i].key;
            }
        }
        pick(b, keys, n);
        free(keys);
        nb_free(&other);
    }
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, SelectWithHashOrderList)(JNIEnv *env, jobject o, jstring path)
{
    cb_book *b = self(env, o);
    char *p = bdm_utf8(env, path);
    cb_table t;
    int ok = b != NULL && cb_table_read(p, ORDER_LIST_MAGIC, &t);
    if (ok) {
        char **keys = malloc(sizeof(char *) * (size_t) (t.nrows + 1));
        for (int i = 0; i < t.nrows; i++) {
            keys[i] = t.rows[i][0];
        }
        pick(b, keys, t.nrows);
        free(keys);
        cb_table_free(&t);
    }
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, ToggleDeletedWords)(JNIEnv *env, jobject o, jboolean flag)
{
    cb_book *b = self(env, o);
    if (b == NULL) {
        return;
    }
    if (!flag) {
        narrow(b, m_kept, NULL);
        return;
    }
    int k = 0;
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < b->nitems; i++) {
            const cb_item *it = &b->items[i];
            if ((it->cls == 'W' && it->deleted) == (pass == 0)) {
                b->show[k++] = i;
            }
        }
        if (pass == 0) {
            b->nshow = k;
        }
    }
    b->nlevels = 0;
}

/* Words answered since t come first, the wrong ones before the right ones. */
JNIEXPORT void JNICALL BDM_JNI(NoteBook, ArrangeRightWrongAfterTime)(JNIEnv *env, jobject o, jint t)
{
    cb_book *b = self(env, o);
    if (b == NULL) {
        return;
    }
    int *order = malloc(sizeof(int) * (size_t) (b->nshow + 1));
    int k = 0;
    for (int pass = 0; pass < 3; pass++) {
        for (int i = 0; i < b->nshow; i++) {
            const cb_item *it = &b->items[b->show[i]];
            int rank = it->wrong_time >= t && it->wrong_time != 0 ? 0 : it->studied >= t && it->studied != 0 ? 1 : 2;
            if (rank == pass) {
                order[k++] = b->show[i];
            }
        }
    }
    memcpy(b->show, order, sizeof(int) * (size_t) b->nshow);
    free(order);
}

/* ---- Changing items ---- */

JNIEXPORT void JNICALL BDM_JNI(NoteBook, SoftDelete)(JNIEnv *env, jobject o, jintArray idxes, jboolean restore)
{
    cb_book *b = self(env, o);
    if (b == NULL || idxes == NULL) {
        return;
    }
    int n = (*env)->GetArrayLength(env, idxes);
    jint *ix = (*env)->GetIntArrayElements(env, idxes, NULL);
    for (int i = 0; i < n; i++) {
        cb_item *it = cb_show_item(b, ix[i]);
        if (it != NULL && it->cls == 'W' && it->deleted != !restore) {
            it->deleted = !restore;
            it->time = now();
            b->changed = 1;
        }
    }
    (*env)->ReleaseIntArrayElements(env, idxes, ix, JNI_ABORT);
}

/* Adds a word (the collect book); false when it is there already. */
JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, Add)(JNIEnv *env, jobject o, jstring word, jstring explain)
{
    cb_book *b = self(env, o);
    char *w = bdm_utf8(env, word), *e = bdm_utf8(env, explain);
    int ok = b != NULL && w != NULL && *w && find_item(b, w) < 0;
    if (ok) {
        long t = now();
        cb_item it = {.key = w, .time = t, .cls = 'W', .explain = e ? e : strdup(""),
                      .blank = strdup(""), .mark = strdup(""), .appear = t};
        add_item(b, &it);
        b->changed = 1;
    } else {
        free(w);
        free(e);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, WordExist)(JNIEnv *env, jobject o, jstring word)
{
    cb_book *b = self(env, o);
    char *w = bdm_utf8(env, word);
    int found = b != NULL && w != NULL && find_item(b, w) >= 0;
    free(w);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, EraseWord)(JNIEnv *env, jobject o, jstring word)
{
    cb_book *b = self(env, o);
    char *w = bdm_utf8(env, word);
    int k = b != NULL && w != NULL ? find_item(b, w) : -1;
    if (k >= 0) {
        erase_item(b, k);
    }
    free(w);
    return k >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, EraseNote)(JNIEnv *env, jobject o, jint i)
{
    cb_book *b = self(env, o);
    if (cb_show_item(b, i) != NULL) {
        erase_item(b, b->show[i]);
    }
}

/* The words shown come into a study: the first time marks when each appeared. */
JNIEXPORT void JNICALL BDM_JNI(NoteBook, AllTmpToRockAndUpdateModifiedTime)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    long t = now();
    for (int i = 0; b && i < b->nshow; i++) {
        cb_item *it = &b->items[b->show[i]];
        if (it->cls == 'W' && it->appear == 0) {
            it->appear = t;
            it->time = t;
            b->changed = 1;
        }
    }
}

/* ---- Schedule and scenes ---- */

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, ScheduleSize)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return b ? b->nlessons : 0;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, LessonToIndex)(JNIEnv *env, jobject o, jint lesson)
{
    cb_book *b = self(env, o);
    for (int i = 0; b && i < b->nlessons; i++) {
        if (b->lessons[i].id == lesson) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, ScheduleTurn)(JNIEnv *env, jobject o, jint i)
{
    cb_book *b = self(env, o);
    return b && i >= 0 && i < b->nlessons ? b->lessons[i].stars : 0;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, ScheduleSetTurn)(JNIEnv *env, jobject o, jint i, jint turn)
{
    cb_book *b = self(env, o);
    if (b && i >= 0 && i < b->nlessons) {
        cb_lesson *l = &b->lessons[i];
        l->stars = turn;
        l->studied = l->time = now();
        b->changed = 1;
    }
}

JNIEXPORT jstring JNICALL BDM_JNI(NoteBook, ScheduleLessonName)(JNIEnv *env, jobject o, jint lesson)
{
    cb_book *b = self(env, o);
    for (int i = 0; b && i < b->nlessons; i++) {
        if (b->lessons[i].id == lesson) {
            return bdm_jstring(env, b->lessons[i].name);
        }
    }
    return bdm_jstring(env, "");
}

static cb_item *scene(JNIEnv *env, cb_book *b, jstring name)
{
    char *n = bdm_utf8(env, name);
    cb_item *it = NULL;
    if (b != NULL && n != NULL) {
        char *key = malloc(strlen(n) + 2);
        sprintf(key, "#%s", n);
        int k = find_item(b, key);
        it = k >= 0 && b->items[k].cls == 'C' ? &b->items[k] : NULL;
        free(key);
    }
    free(n);
    return it;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, UnlockScene)(JNIEnv *env, jobject o, jstring name)
{
    cb_book *b = self(env, o);
    cb_item *it = scene(env, b, name);
    if (it != NULL && strchr(it->mark, 'm') == NULL) {
        char *mark = malloc(strlen(it->mark) + 2);
        sprintf(mark, "%sm", it->mark);
        free(it->mark);
        it->mark = mark;
        it->time = now();
        b->changed = 1;
    }
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, SetSceneMetalLevel)(JNIEnv *env, jobject o, jstring name, jint level)
{
    cb_book *b = self(env, o);
    cb_item *it = scene(env, b, name);
    if (it != NULL && it->metal != level) {
        it->metal = level;
        it->time = now();
        b->changed = 1;
    }
}

/* ---- Voices ---- */

static char *hash_path(const char *word)
{
    unsigned long long h = 14695981039346656037ULL;
    for (const unsigned char *p = (const unsigned char *) word; *p; p++) {
        h = (h ^ *p) * 1099511628211ULL;
    }
    char *s = malloc(24);
    snprintf(s, 24, "%02llx/%016llx/", h >> 56, h);
    return s;
}

/* The local file of a word's voice (malloc'd). */
static char *voice_file(const cb_book *b, const char *word)
{
    char *h = hash_path(word);
    char *f = malloc(strlen(b->voice_dir) + strlen(h) + 8);
    sprintf(f, "%s%s%sv.mp3", b->voice_dir,
            *b->voice_dir && b->voice_dir[strlen(b->voice_dir) - 1] != '/' ? "/" : "", h);
    free(h);
    return f;
}

static int in_voice_list(const cb_book *b, const char *word)
{
    char *h = hash_path(word);
    int found = cb_table_find(&b->voice_list, h, 0) >= 0;
    free(h);
    return found;
}

JNIEXPORT void JNICALL BDM_JNI(NoteBook, SetVoiceDir)(JNIEnv *env, jobject o, jstring path)
{
    cb_book *b = self(env, o);
    char *p = bdm_utf8(env, path);
    if (b && p) {
        free(b->voice_dir);
        b->voice_dir = p;
    } else {
        free(p);
    }
}

/* One language's voices only: there is no other language to turn to. */
JNIEXPORT void JNICALL BDM_JNI(NoteBook, AjustDefaultLanguageVoice)(JNIEnv *env, jobject o)
{
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, OpenVocList__Ljava_lang_String_2)(JNIEnv *env, jobject o, jstring dir)
{
    cb_book *b = self(env, o);
    char *d = bdm_utf8(env, dir);
    int ok = 0;
    if (b && d) {
        cb_table_free(&b->voice_list);
        ok = cb_table_read_dir(d, ".vhl", VOICE_LIST_MAGIC, &b->voice_list);
    }
    free(d);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL BDM_JNI(NoteBook, HashVoiceCount)(JNIEnv *env, jobject o)
{
    cb_book *b = self(env, o);
    return b ? b->voice_list.nrows : 0;
}

JNIEXPORT jstring JNICALL BDM_JNI(NoteBook, WordToHashPath)(JNIEnv *env, jobject o, jstring word)
{
    char *w = bdm_utf8(env, word);
    char *h = hash_path(w ? w : "");
    jstring s = bdm_jstring(env, h);
    free(h);
    free(w);
    return s;
}

JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, VocDataExistInList)(JNIEnv *env, jobject o, jstring word)
{
    cb_book *b = self(env, o);
    char *w = bdm_utf8(env, word);
    int found = b && w && in_voice_list(b, w);
    free(w);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL BDM_JNI(NoteBook, GetVocData__Ljava_lang_String_2)(JNIEnv *env, jobject o, jstring word)
{
    cb_book *b = self(env, o);
    char *w = bdm_utf8(env, word);
    size_t len = 0;
    char *data = NULL;
    if (b && w) {
        char *f = voice_file(b, w);
        data = bdm_read_file(f, &len);
        free(f);
    }
    jbyteArray a = (*env)->NewByteArray(env, data ? (jsize) len : 0);
    if (data && a) {
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) data);
    }
    free(data);
    free(w);
    return a;
}

/* Keeps a downloaded voice file as the word's voice. */
JNIEXPORT jboolean JNICALL BDM_JNI(NoteBook, AddVoiceData)(JNIEnv *env, jobject o, jstring path, jstring word)
{
    cb_book *b = self(env, o);
    char *p = bdm_utf8(env, path), *w = bdm_utf8(env, word);
    size_t len;
    char *data = p ? bdm_read_file(p, &len) : NULL;
    int ok = 0;
    if (b && w && data && len > 0) {
        char *f = voice_file(b, w);
        // Makes the folders of the hash path.
        for (char *s = strchr(f + 1, '/'); s; s = strchr(s + 1, '/')) {
            *s = '\0';
            mkdir(f, 0755);
            *s = '/';
        }
        ok = bdm_write_file(f, data, len);
        free(f);
    }
    free(data);
    free(p);
    free(w);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The words whose voice the server has and the phone doesn't yet. */
JNIEXPORT jobjectArray JNICALL BDM_JNI(NoteBook, PureWordListThoseNeedVoice)(JNIEnv *env, jobject o, jobjectArray words)
{
    cb_book *b = self(env, o);
    int n, k = 0;
    char **w = bdm_utf8_array(env, words, &n);
    char **need = malloc(sizeof(char *) * (size_t) (n + 1));
    for (int i = 0; b && i < n; i++) {
        char *f = voice_file(b, w[i]);
        struct stat st;
        if (stat(f, &st) != 0 && in_voice_list(b, w[i])) {
            need[k++] = w[i];
        }
        free(f);
    }
    jobjectArray a = bdm_string_array(env, need, k);
    free(need);
    bdm_free_array(w, n);
    return a;
}
