/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the notebook file.
 *
 * A notebook (.cbk) is UTF-8 text in lines ending in "\n":
 *     BradeDexMobile notebook 1
 *     <property name>\t<value>                       zero or more book properties, names unique
 *                                                    an empty line ends the properties
 *     <key>\t<time>\t<state>[\t<field>]...           one line per word, keys unique
 * <time> is the record's last change in seconds since 1970, <state> is "+" for a word in the book and
 * "-" for one removed from it (kept so that a merge with an older copy doesn't bring it back). What
 * the fields hold is up to the class that keeps the book. In names, values, keys and fields a
 * backslash escapes: "\\" backslash, "\t" tab, "\n" line feed, "\r" carriage return.
 *
 * Merge of two copies of one book (ToolKit.Sync): a word present in both takes the copy with the
 * later record time (the newer book's on a tie); a word in one copy only is kept. Properties come
 * from the newer book, with names only the older one has added. Order: the newer book's words, then
 * the older book's other words.
 */
#include "notebook_file.h"
#include "bdm.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAGIC "BradeDexMobile notebook 1"

static int parse_time(const char *s, long *out)
{
    char *end;
    if (*s == '\0') {
        return 0;
    }
    *out = strtol(s, &end, 10);
    return *end == '\0';
}

static int by_name(const void *a, const void *b)
{
    return strcmp(**(char *const *const *) a, **(char *const *const *) b);
}

/* Index of records or properties sorted by their first string (key or name). */
static char ***sorted_index(void *items, int n, size_t size)
{
    char ***idx = malloc(sizeof(char **) * (size_t) (n ? n : 1));
    for (int i = 0; i < n; i++) {
        idx[i] = (char **) ((char *) items + size * (size_t) i);
    }
    qsort(idx, (size_t) n, sizeof(char **), by_name);
    return idx;
}

static char **find(char ***idx, int n, const char *name)
{
    const char *key = name;
    const char *const *kp = &key;
    char ***hit = bsearch(&kp, idx, (size_t) n, sizeof(char **), by_name);
    return hit ? *hit : NULL;
}

static int has_duplicate(char ***idx, int n)
{
    for (int i = 1; i < n; i++) {
        if (strcmp(*idx[i - 1], *idx[i]) == 0) {
            return 1;
        }
    }
    return 0;
}

int nb_read(const char *path, nb_file *nb, char *err, size_t errlen)
{
    memset(nb, 0, sizeof *nb);
    size_t len;
    char *data = bdm_read_file(path, &len);
    if (data == NULL) {
        snprintf(err, errlen, "cannot read %s", path);
        return 0;
    }
    if (memchr(data, '\0', len) != NULL) {
        snprintf(err, errlen, "%s: not a text file", path);
        free(data);
        return 0;
    }
    if (len < sizeof MAGIC || memcmp(data, MAGIC "\n", sizeof MAGIC) != 0) {
        snprintf(err, errlen, "%s: not a notebook", path);
        free(data);
        return 0;
    }
    int in_props = 1, lineno = 0, ok = 1, cap_p = 0, cap_r = 0;
    char *line = data;
    while (ok && line < data + len) {
        char *nl = memchr(line, '\n', (size_t) (data + len - line));
        if (nl == NULL) {
            snprintf(err, errlen, "%s:%d: last line not ended", path, lineno + 1);
            ok = 0;
            break;
        }
        size_t n = (size_t) (nl - line);
        lineno++;
        if (lineno == 1) {
            // The first line was checked above.
        } else if (in_props && n == 0) {
            in_props = 0;
        } else {
            char **cols;
            int count = bdm_split(line, n, &cols);
            if (count < 0) {
                snprintf(err, errlen, "%s:%d: bad escape", path, lineno);
                ok = 0;
            } else if (in_props) {
                if (count != 2) {
                    snprintf(err, errlen, "%s:%d: a property needs a name and a value", path, lineno);
                    ok = 0;
                } else {
                    if (nb->nprops == cap_p) {
                        cap_p = cap_p ? cap_p * 2 : 16;
                        nb->props = realloc(nb->props, sizeof(nb_prop) * (size_t) cap_p);
                    }
                    nb->props[nb->nprops].name = cols[0];
                    nb->props[nb->nprops].value = cols[1];
                    nb->nprops++;
                    free(cols);
                    cols = NULL;
                }
            } else {
                long t;
                if (count < 3 || !parse_time(cols[1], &t)
                        || (strcmp(cols[2], "+") != 0 && strcmp(cols[2], "-") != 0)) {
                    snprintf(err, errlen, "%s:%d: a word needs a key, a time and + or -", path, lineno);
                    ok = 0;
                } else {
                    if (nb->nrecs == cap_r) {
                        cap_r = cap_r ? cap_r * 2 : 64;
                        nb->recs = realloc(nb->recs, sizeof(nb_record) * (size_t) cap_r);
                    }
                    nb_record *r = &nb->recs[nb->nrecs++];
                    r->key = cols[0];
                    r->time = t;
                    r->deleted = cols[2][0] == '-';
                    r->nfields = count - 3;
                    r->fields = malloc(sizeof(char *) * (size_t) (count > 3 ? count - 3 : 1));
                    for (int i = 3; i < count; i++) {
                        r->fields[i - 3] = cols[i];
                    }
                    free(cols[1]);
                    free(cols[2]);
                    free(cols);
                    cols = NULL;
                }
            }
            if (cols != NULL && count > 0) {
                for (int i = 0; i < count; i++) {
                    free(cols[i]);
                }
                free(cols);
            }
        }
        line = nl + 1;
    }
    free(data);
    if (ok) {
        char ***idx = sorted_index(nb->props, nb->nprops, sizeof(nb_prop));
        if (has_duplicate(idx, nb->nprops)) {
            snprintf(err, errlen, "%s: a property name repeats", path);
            ok = 0;
        }
        free(idx);
        idx = sorted_index(nb->recs, nb->nrecs, sizeof(nb_record));
        if (ok && has_duplicate(idx, nb->nrecs)) {
            snprintf(err, errlen, "%s: a word key repeats", path);
            ok = 0;
        }
        free(idx);
    }
    if (!ok) {
        nb_free(nb);
    }
    return ok;
}

int nb_write(const char *path, const nb_file *nb)
{
    bdm_buf b = {0};
    bdm_buf_adds(&b, MAGIC "\n");
    for (int i = 0; i < nb->nprops; i++) {
        bdm_escape(&b, nb->props[i].name);
        bdm_buf_adds(&b, "\t");
        bdm_escape(&b, nb->props[i].value);
        bdm_buf_adds(&b, "\n");
    }
    bdm_buf_adds(&b, "\n");
    for (int i = 0; i < nb->nrecs; i++) {
        const nb_record *r = &nb->recs[i];
        char head[48];
        bdm_escape(&b, r->key);
        snprintf(head, sizeof head, "\t%ld\t%c", r->time, r->deleted ? '-' : '+');
        bdm_buf_adds(&b, head);
        for (int j = 0; j < r->nfields; j++) {
            bdm_buf_adds(&b, "\t");
            bdm_escape(&b, r->fields[j]);
        }
        bdm_buf_adds(&b, "\n");
    }
    // A book is replaced whole or not at all.
    size_t n = strlen(path);
    char *tmp = malloc(n + 8);
    snprintf(tmp, n + 8, "%s.tmp", path);
    int ok = bdm_write_file(tmp, b.data, b.len) && rename(tmp, path) == 0;
    if (!ok) {
        unlink(tmp);
    }
    free(tmp);
    bdm_buf_free(&b);
    return ok;
}

void nb_merge(const nb_file *newer, const nb_file *older, nb_file *out)
{
    memset(out, 0, sizeof *out);
    out->props = malloc(sizeof(nb_prop) * (size_t) (newer->nprops + older->nprops + 1));
    out->recs = malloc(sizeof(nb_record) * (size_t) (newer->nrecs + older->nrecs + 1));

    char ***pidx = sorted_index(newer->props, newer->nprops, sizeof(nb_prop));
    for (int i = 0; i < newer->nprops; i++) {
        out->props[out->nprops++] = newer->props[i];
    }
    for (int i = 0; i < older->nprops; i++) {
        if (find(pidx, newer->nprops, older->props[i].name) == NULL) {
            out->props[out->nprops++] = older->props[i];
        }
    }
    free(pidx);

    char ***nidx = sorted_index(newer->recs, newer->nrecs, sizeof(nb_record));
    char ***oidx = sorted_index(older->recs, older->nrecs, sizeof(nb_record));
    for (int i = 0; i < newer->nrecs; i++) {
        const nb_record *o = (const nb_record *) find(oidx, older->nrecs, newer->recs[i].key);
        out->recs[out->nrecs++] = (o != NULL && o->time > newer->recs[i].time) ? *o : newer->recs[i];
    }
    for (int i = 0; i < older->nrecs; i++) {
        if (find(nidx, newer->nrecs, older->recs[i].key) == NULL) {
            out->recs[out->nrecs++] = older->recs[i];
        }
    }
    free(nidx);
    free(oidx);
}

void nb_free(nb_file *nb)
{
    for (int i = 0; i < nb->nprops; i++) {
        free(nb->props[i].name);
        free(nb->props[i].value);
    }
    for (int i = 0; i < nb->nrecs; i++) {
        free(nb->recs[i].key);
        for (int j = 0; j < nb->recs[i].nfields; j++) {
            free(nb->recs[i].fields[j]);
        }
        free(nb->recs[i].fields);
    }
    nb_free_merged(nb);
}

void nb_free_merged(nb_file *nb)
{
    free(nb->props);
    free(nb->recs);
    memset(nb, 0, sizeof *nb);
}
