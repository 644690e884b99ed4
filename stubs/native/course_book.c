/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the course's book in
 * memory (read from and written to its notebook file) and the plain side files. The formats are
 * described in course_book.h.
 */
#include "course_book.h"
#include "bdm.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int cb_show_size(const cb_book *b)
{
    return b ? b->nshow : 0;
}

cb_item *cb_show_item(const cb_book *b, int idx)
{
    if (b == NULL || idx < 0 || idx >= b->nshow) {
        return NULL;
    }
    return &b->items[b->show[idx]];
}

const char *cb_meaning(const cb_book *b, const cb_item *it)
{
    int r = cb_table_find(&b->meanings, it->key, 0);
    return r >= 0 ? cb_table_col(&b->meanings, r, 1) : it->explain;
}

void cb_answer(cb_book *b, cb_item *it, int right, long now)
{
    if (it->appear == 0) {
        it->appear = now;
    }
    it->studied = now;
    if (right) {
        it->right++;
    } else {
        it->wrong++;
        it->wrong_time = now;
    }
    it->time = now;
    b->changed = 1;
}

/* ---- Side files ---- */

static int table_add(const char *path, const char *magic, cb_table *t)
{
    size_t len;
    char *data = bdm_read_file(path, &len);
    size_t m = strlen(magic);
    if (data == NULL || len <= m || memcmp(data, magic, m) != 0 || (data[m] != '\n' && data[m] != '\r')) {
        free(data);
        return 0;
    }
    char *line = data + m + 1;
    while (line < data + len) {
        char *nl = memchr(line, '\n', (size_t) (data + len - line));
        size_t n = nl ? (size_t) (nl - line) : (size_t) (data + len - line);
        if (n > 0 && line[n - 1] == '\r') {
            n--;
        }
        char **cols;
        int count = n > 0 ? bdm_split(line, n, &cols) : -1;
        if (count > 0) {
            t->rows = realloc(t->rows, sizeof(char **) * (size_t) (t->nrows + 1));
            t->ncols = realloc(t->ncols, sizeof(int) * (size_t) (t->nrows + 1));
            t->rows[t->nrows] = cols;
            t->ncols[t->nrows] = count;
            t->nrows++;
        }
        if (nl == NULL) {
            break;
        }
        line = nl + 1;
    }
    free(data);
    return 1;
}

int cb_table_read(const char *path, const char *magic, cb_table *t)
{
    memset(t, 0, sizeof *t);
    return path != NULL && table_add(path, magic, t);
}

static int by_string(const void *a, const void *b)
{
    return strcmp(*(char *const *) a, *(char *const *) b);
}

int cb_table_read_dir(const char *dir, const char *ext, const char *magic, cb_table *t)
{
    memset(t, 0, sizeof *t);
    DIR *d = dir ? opendir(dir) : NULL;
    if (d == NULL) {
        return 0;
    }
    char **names = NULL;
    int n = 0;
    struct dirent *e;
    size_t el = strlen(ext);
    while ((e = readdir(d)) != NULL) {
        size_t nl = strlen(e->d_name);
        if (nl > el && strcmp(e->d_name + nl - el, ext) == 0) {
            names = realloc(names, sizeof(char *) * (size_t) (n + 1));
            names[n++] = strdup(e->d_name);
        }
    }
    closedir(d);
    qsort(names, (size_t) n, sizeof(char *), by_string);
    int ok = 0;
    for (int i = 0; i < n; i++) {
        char *path = malloc(strlen(dir) + strlen(names[i]) + 2);
        sprintf(path, "%s/%s", dir, names[i]);
        ok |= table_add(path, magic, t);
        free(path);
        free(names[i]);
    }
    free(names);
    return ok;
}

int cb_table_find(const cb_table *t, const char *key, int from)
{
    for (int r = from < 0 ? 0 : from; r < t->nrows; r++) {
        if (strcmp(t->rows[r][0], key) == 0) {
            return r;
        }
    }
    return -1;
}

const char *cb_table_col(const cb_table *t, int r, int c)
{
    return (r >= 0 && r < t->nrows && c < t->ncols[r]) ? t->rows[r][c] : "";
}

void cb_table_free(cb_table *t)
{
    for (int r = 0; r < t->nrows; r++) {
        for (int c = 0; c < t->ncols[r]; c++) {
            free(t->rows[r][c]);
        }
        free(t->rows[r]);
    }
    free(t->rows);
    free(t->ncols);
    memset(t, 0, sizeof *t);
}

char *cb_plain_sentence(const char *sentence)
{
    char *out = malloc(strlen(sentence) + 1);
    char *o = out;
    for (const char *s = sentence; *s; s++) {
        if (*s != '{' && *s != '}') {
            *o++ = *s;
        }
    }
    *o = '\0';
    return out;
}

cb_table *cb_table_of(JNIEnv *env, jobject o)
{
    return (cb_table *) (intptr_t) bdm_get_handle(env, o);
}

void cb_table_initial(JNIEnv *env, jobject o)
{
    bdm_set_handle(env, o, (jlong) (intptr_t) calloc(1, sizeof(cb_table)));
}

void cb_table_dispose(JNIEnv *env, jobject o)
{
    cb_table *t = cb_table_of(env, o);
    if (t != NULL) {
        cb_table_free(t);
        free(t);
        bdm_set_handle(env, o, 0);
    }
}

jboolean cb_table_open(JNIEnv *env, jobject o, jstring path, const char *magic)
{
    cb_table *t = cb_table_of(env, o);
    char *p = bdm_utf8(env, path);
    int ok = 0;
    if (t != NULL) {
        cb_table_free(t);
        ok = cb_table_read(p, magic, t);
    }
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}
