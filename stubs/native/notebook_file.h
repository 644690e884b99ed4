/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the notebook file
 * (.cbk) as read, written and merged by the stand-in. The format is described in notebook_file.c.
 * ToolKit.Sync and ToolKit.TryReadAll use it.
 */
#ifndef BDM_NOTEBOOK_FILE_H
#define BDM_NOTEBOOK_FILE_H

#include <stddef.h>

typedef struct {
    char *name;
    char *value;
} nb_prop;

typedef struct {
    char *key;
    long time;       /* seconds since 1970 of the record's last change */
    int deleted;     /* kept so that a merge doesn't bring a removed word back */
    int nfields;
    char **fields;
} nb_record;

typedef struct {
    nb_prop *props;
    int nprops;
    nb_record *recs;
    int nrecs;
} nb_file;

/* Reads a whole notebook; 0 and a message in err (with the line) when it is not one. */
int nb_read(const char *path, nb_file *nb, char *err, size_t errlen);
/* Writes a notebook through a temporary file beside it; 0 on failure. */
int nb_write(const char *path, const nb_file *nb);
/* Merges two copies of one book: newer is the copy changed last. out borrows their strings, so
 * free it with nb_free_merged and the two inputs with nb_free. */
void nb_merge(const nb_file *newer, const nb_file *older, nb_file *out);
void nb_free(nb_file *nb);
void nb_free_merged(nb_file *nb);

#endif
