/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the natives of
 * com.bradedex.voltmemomobile.PackCore.SyncInfo, the table behind the notebook cloud sync of
 * SyncManager.
 *
 * The table holds one entry per notebook: its local file name (under the notebook folder set by
 * SetNotebookDir), its cloud name (the key of the signed URL maps the server hands out at login; the
 * stand-in names a book in the cloud by its file name, e.g. "collect.cbk"), a setting ("file" for a
 * copy of its own in the user's cloud folder, "redir:<address>" for a public book that sits under the
 * server's public_redir_base), the MD5 and SHA-1 of its content (lower-case hex), its modified time
 * (seconds since 1970, as ToolKit.getModifiedTimeEx gives) and an opcode (SyncManager.SYNC_*).
 * Initial/Dispose tie the table to the Java object through its nativeHandle field. An index out of
 * range throws IndexOutOfBoundsException.
 *
 * Sync data (SaveSyncData, LoadSyncData; SyncManager uploads it compressed as "watch.compress" at the
 * end of a sync and reads it back at the next one), UTF-8 text in lines ending in "\n":
 *     BradeDexMobile sync 1
 *     <file name>\t<cloud name>\t<setting>\t<md5>\t<sha1>\t<modified time>\t<opcode>
 * The opcode saved is the state an entry ended in: 12 (SYNC_SAVE_TO_FILE) while the cloud holds the
 * book, 13 (SYNC_NO_SAVE_TO_FILE) once it was deleted there (kept so that a device which still has
 * the book is asked before it comes back).
 *
 * Default hash table (LoadDefaultHash, ExamConvertRedir): the public books the server holds once for
 * every user, so that an unchanged copy of one is recorded as a pointer instead of uploaded:
 *     BradeDexMobile hash 1
 *     <md5>\t<sha1>\t<address under public_redir_base>
 * In every column of both files a backslash escapes: "\\" backslash, "\t" tab, "\n" line feed,
 * "\r" carriage return. A book matches a public one when both its MD5 and SHA-1 are equal
 * (ignoring case).
 *
 * First sync (the cloud has no sync data yet): LoadDefaultHash, then AddHashInfo for every local
 * book, which enters it as SYNC_PUT_TO_SERVER with setting "file", or as SYNC_SERVER_REDIR with
 * "redir:<address>" when it is a public book.
 * Later syncs: LoadSyncData (the cloud's entries), PrepareHashExam for every local book, then
 * ProcessFileCompare decides each entry:
 *     in the cloud, local copy the same as recorded      SYNC_KEEP
 *     in the cloud, local copy changed (either side may   SYNC_MERGE
 *       have changed since, so the two are merged)
 *     in the cloud, no local copy                        SYNC_WAIT_SERVER_DOWNLOAD (the user may
 *                                                          turn it into a delete in the cloud)
 *     deleted in the cloud, local copy as recorded       SYNC_WAIT_LOCAL_DELETE (or an upload)
 *     deleted in the cloud, local copy changed since     SYNC_WAIT_LOCAL_UPLOAD (or a delete)
 *     deleted in the cloud, no local copy                stays SYNC_NO_SAVE_TO_FILE
 *     a local book the cloud never had                   SYNC_PUT_TO_SERVER, setting "file"
 * ExamConvertRedir then reads the default hash table from a file and turns every upload of a public
 * book into SYNC_SERVER_REDIR.
 */
#include "bdm.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define SYNC_MAGIC "BradeDexMobile sync 1"
#define HASH_MAGIC "BradeDexMobile hash 1"

/* SyncManager's opcodes that the table sets itself. */
enum {
    OP_PUT_TO_SERVER = 1,
    OP_SERVER_REDIR = 5,
    OP_MERGE = 6,
    OP_KEEP = 7,
    OP_WAIT_LOCAL_DELETE = 8,
    OP_WAIT_LOCAL_UPLOAD = 9,
    OP_WAIT_SERVER_DOWNLOAD = 11,
    OP_SAVE_TO_FILE = 12,
    OP_NO_SAVE_TO_FILE = 13
};

typedef struct {
    char *filename;
    char *cloud;
    char *setting;
    char *md5;
    char *sha1;
    int mtime;
    int opcode;
} si_entry;

/* A public book of the default hash table, or a local book given to PrepareHashExam. */
typedef struct {
    char *md5;
    char *sha1;
    char *name;     /* the address for a public book, the file name for a local one */
} si_hash;

typedef struct {
    si_entry *entries;
    int nentries;
    si_hash *defaults;
    int ndefaults;
    si_hash *locals;
    int nlocals;
    int loaded;     /* sync data was loaded since the last Clear, so a compare has a base */
    char *dir;
} si_table;

/* ---- The table behind the Java object ---- */

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "nativeHandle", "J");
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* The object's table; NULL with IllegalStateException pending before Initial or after Dispose. */
static si_table *table(JNIEnv *env, jobject self)
{
    si_table *t = (si_table *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
    if (t == NULL) {
        throw_new(env, "java/lang/IllegalStateException", "SyncInfo used before Initial or after Dispose");
    }
    return t;
}

/* The entry at idx; NULL with IndexOutOfBoundsException pending when there is none. */
static si_entry *entry(JNIEnv *env, jobject self, jint idx)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return NULL;
    }
    if (idx < 0 || idx >= t->nentries) {
        char msg[64];
        snprintf(msg, sizeof msg, "SyncInfo index %d, size %d", (int) idx, t->nentries);
        throw_new(env, "java/lang/IndexOutOfBoundsException", msg);
        return NULL;
    }
    return &t->entries[idx];
}

static void free_entry(si_entry *e)
{
    free(e->filename);
    free(e->cloud);
    free(e->setting);
    free(e->md5);
    free(e->sha1);
}

static void free_hashes(si_hash **h, int *n)
{
    for (int i = 0; i < *n; i++) {
        free((*h)[i].md5);
        free((*h)[i].sha1);
        free((*h)[i].name);
    }
    free(*h);
    *h = NULL;
    *n = 0;
}

static void free_entries(si_table *t)
{
    for (int i = 0; i < t->nentries; i++) {
        free_entry(&t->entries[i]);
    }
    free(t->entries);
    t->entries = NULL;
    t->nentries = 0;
}

static void clear_table(si_table *t)
{
    free_entries(t);
    free_hashes(&t->defaults, &t->ndefaults);
    free_hashes(&t->locals, &t->nlocals);
    t->loaded = 0;
}

static si_entry *add_entry(si_table *t, const char *filename, const char *setting, const char *md5,
                           const char *sha1, int mtime, int opcode)
{
    t->entries = realloc(t->entries, (size_t) (t->nentries + 1) * sizeof(si_entry));
    si_entry *e = &t->entries[t->nentries++];
    e->filename = strdup(filename);
    e->cloud = strdup(filename);
    e->setting = strdup(setting);
    e->md5 = strdup(md5);
    e->sha1 = strdup(sha1);
    e->mtime = mtime;
    e->opcode = opcode;
    return e;
}

static void add_hash(si_hash **h, int *n, char *md5, char *sha1, char *name)
{
    *h = realloc(*h, (size_t) (*n + 1) * sizeof(si_hash));
    (*h)[*n].md5 = md5;
    (*h)[*n].sha1 = sha1;
    (*h)[*n].name = name;
    (*n)++;
}

static int same_hashes(const char *md5a, const char *sha1a, const char *md5b, const char *sha1b)
{
    return strcasecmp(md5a, md5b) == 0 && strcasecmp(sha1a, sha1b) == 0;
}

/* The public book with these hashes; NULL when there is none. */
static const si_hash *public_book(const si_table *t, const char *md5, const char *sha1)
{
    for (int i = 0; i < t->ndefaults; i++) {
        if (same_hashes(t->defaults[i].md5, t->defaults[i].sha1, md5, sha1)) {
            return &t->defaults[i];
        }
    }
    return NULL;
}

static void set_str(char **field, const char *value)
{
    free(*field);
    *field = strdup(value);
}

/* Records a public book as a pointer to the server's copy. */
static void make_redir(si_entry *e, const si_hash *book)
{
    size_t n = strlen(book->name) + sizeof "redir:";
    char *setting = malloc(n);
    snprintf(setting, n, "redir:%s", book->name);
    free(e->setting);
    e->setting = setting;
    e->opcode = OP_SERVER_REDIR;
}

/* The book's modified time as the app keeps it (ToolKit.getModifiedTimeEx); 0 if unknown. */
static int book_mtime(JNIEnv *env, const si_table *t, const char *filename)
{
    jclass toolkit = (*env)->FindClass(env, "com/bradedex/voltmemomobile/PackCore/ToolKit");
    jmethodID get = toolkit ? (*env)->GetStaticMethodID(env, toolkit, "getModifiedTimeEx", "(Ljava/lang/String;)I") : NULL;
    if (get == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    bdm_buf path = {0};
    bdm_buf_adds(&path, t->dir ? t->dir : "");
    bdm_buf_adds(&path, filename);
    jstring jpath = bdm_jstring(env, path.data);
    bdm_buf_free(&path);
    jint time = (*env)->CallStaticIntMethod(env, toolkit, get, jpath);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return time;
}

/* ---- Files: tab-separated lines with backslash escapes ---- */

/* Splits a line into exactly n unescaped columns (malloc'd); 0 when it has another count or a bad
 * escape. */
static int split_line(const char *line, size_t len, char **cols, int n)
{
    char **all;
    int count = bdm_split(line, len, &all);
    if (count == n) {
        memcpy(cols, all, sizeof(char *) * (size_t) n);
    } else {
        for (int i = 0; i < count; i++) {
            free(all[i]);
        }
    }
    free(all);
    return count == n;
}

static int parse_int(const char *s, int *out)
{
    char *end;
    long v = strtol(s, &end, 10);
    if (*s == '\0' || *end != '\0') {
        return 0;
    }
    *out = (int) v;
    return 1;
}

/* Calls each(line, len, ctx) for every line after the magic one; 0 (and a log line naming the
 * line) when the file can't be read, lacks the magic line, or each refuses a line. */
static int read_lines(const char *what, const char *path, const char *magic,
                      int (*each)(const char *, size_t, void *), void *ctx)
{
    size_t len;
    char *data = path ? bdm_read_file(path, &len) : NULL;
    if (data == NULL) {
        bdm_log("%s: cannot read %s", what, path ? path : "(null)");
        return 0;
    }
    int ok = 1;
    int lineno = 0;
    char *p = data;
    char *end = data + len;
    while (ok && p < end) {
        char *nl = memchr(p, '\n', (size_t) (end - p));
        size_t n = nl ? (size_t) (nl - p) : (size_t) (end - p);
        if (n > 0 && p[n - 1] == '\r') {
            n--;
        }
        lineno++;
        if (lineno == 1) {
            ok = n == strlen(magic) && memcmp(p, magic, n) == 0;
        } else if (n > 0) {
            ok = each(p, n, ctx);
        }
        if (!ok) {
            bdm_log("%s: %s, line %d is not valid", what, path, lineno);
        }
        p = nl ? nl + 1 : end;
    }
    if (ok && lineno == 0) {
        bdm_log("%s: %s is empty", what, path);
        ok = 0;
    }
    free(data);
    return ok;
}

static int read_sync_line(const char *line, size_t len, void *ctx)
{
    si_table *t = ctx;
    char *c[7];
    if (!split_line(line, len, c, 7)) {
        return 0;
    }
    int mtime, opcode;
    int ok = parse_int(c[5], &mtime) && parse_int(c[6], &opcode);
    if (ok) {
        si_entry *e = add_entry(t, c[0], c[2], c[3], c[4], mtime, opcode);
        set_str(&e->cloud, c[1]);
    }
    for (int i = 0; i < 7; i++) {
        free(c[i]);
    }
    return ok;
}

static int read_hash_line(const char *line, size_t len, void *ctx)
{
    si_table *t = ctx;
    char *c[3];
    if (!split_line(line, len, c, 3)) {
        return 0;
    }
    add_hash(&t->defaults, &t->ndefaults, c[0], c[1], c[2]);
    return 1;
}

/* Replaces the default hash table with the one in path; 0 leaves the table empty. */
static int load_defaults(si_table *t, const char *what, const char *path)
{
    free_hashes(&t->defaults, &t->ndefaults);
    if (!read_lines(what, path, HASH_MAGIC, read_hash_line, t)) {
        free_hashes(&t->defaults, &t->ndefaults);
        return 0;
    }
    return 1;
}

/* ---- Natives ---- */

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, Initial)(JNIEnv *env, jobject self)
{
    jfieldID f = handle_field(env, self);
    if ((*env)->GetLongField(env, self, f) == 0) {
        si_table *t = calloc(1, sizeof(si_table));
        (*env)->SetLongField(env, self, f, (jlong) (intptr_t) t);
    }
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, Dispose)(JNIEnv *env, jobject self)
{
    jfieldID f = handle_field(env, self);
    si_table *t = (si_table *) (intptr_t) (*env)->GetLongField(env, self, f);
    if (t != NULL) {
        clear_table(t);
        free(t->dir);
        free(t);
        (*env)->SetLongField(env, self, f, 0);
    }
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, Clear)(JNIEnv *env, jobject self)
{
    si_table *t = table(env, self);
    if (t != NULL) {
        clear_table(t);
    }
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, SetNotebookDir)(JNIEnv *env, jobject self, jstring dir)
{
    si_table *t = table(env, self);
    if (t != NULL) {
        free(t->dir);
        t->dir = bdm_utf8(env, dir);
    }
}

JNIEXPORT jint JNICALL BDM_JNI(SyncInfo, Size)(JNIEnv *env, jobject self)
{
    si_table *t = table(env, self);
    return t == NULL ? 0 : t->nentries;
}

JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, LoadDefaultHash)(JNIEnv *env, jobject self, jstring path)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    char *p = bdm_utf8(env, path);
    int ok = load_defaults(t, "LoadDefaultHash", p);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* First sync: enters a local book (md5, sha1, file name; the Java names of the parameters are the
 * maker's). */
JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, AddHashInfo)(JNIEnv *env, jobject self, jstring md5,
                                                          jstring sha1, jstring filename)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    char *m = bdm_utf8(env, md5);
    char *s = bdm_utf8(env, sha1);
    char *f = bdm_utf8(env, filename);
    int ok = m && s && f && *m && *s && *f;
    for (int i = 0; ok && i < t->nentries; i++) {
        ok = strcmp(t->entries[i].filename, f) != 0;
    }
    if (ok) {
        si_entry *e = add_entry(t, f, "file", m, s, book_mtime(env, t, f), OP_PUT_TO_SERVER);
        const si_hash *book = public_book(t, m, s);
        if (book != NULL) {
            make_redir(e, book);
        }
    } else {
        bdm_log("AddHashInfo: refused %s", f ? f : "(null)");
    }
    free(m);
    free(s);
    free(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, LoadSyncData)(JNIEnv *env, jobject self, jstring path)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    char *p = bdm_utf8(env, path);
    free_entries(t);
    int ok = read_lines("LoadSyncData", p, SYNC_MAGIC, read_sync_line, t);
    if (!ok) {
        free_entries(t);
    }
    t->loaded = ok;
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, SaveSyncData)(JNIEnv *env, jobject self, jstring path)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    bdm_buf b = {0};
    bdm_buf_adds(&b, SYNC_MAGIC "\n");
    for (int i = 0; i < t->nentries; i++) {
        const si_entry *e = &t->entries[i];
        char nums[32];
        bdm_escape(&b, e->filename);
        bdm_buf_adds(&b, "\t");
        bdm_escape(&b, e->cloud);
        bdm_buf_adds(&b, "\t");
        bdm_escape(&b, e->setting);
        bdm_buf_adds(&b, "\t");
        bdm_escape(&b, e->md5);
        bdm_buf_adds(&b, "\t");
        bdm_escape(&b, e->sha1);
        snprintf(nums, sizeof nums, "\t%d\t%d\n", e->mtime, e->opcode);
        bdm_buf_adds(&b, nums);
    }
    char *p = bdm_utf8(env, path);
    int ok = p != NULL && bdm_write_file(p, b.data, b.len);
    if (!ok) {
        bdm_log("SaveSyncData: cannot write %s", p ? p : "(null)");
    }
    free(p);
    bdm_buf_free(&b);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Later syncs: registers a local book's present content (md5, sha1, file name). */
JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, PrepareHashExam)(JNIEnv *env, jobject self, jstring md5,
                                                              jstring sha1, jstring filename)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    char *m = bdm_utf8(env, md5);
    char *s = bdm_utf8(env, sha1);
    char *f = bdm_utf8(env, filename);
    if (!(m && s && f && *m && *s && *f)) {
        bdm_log("PrepareHashExam: refused %s", f ? f : "(null)");
        free(m);
        free(s);
        free(f);
        return JNI_FALSE;
    }
    add_hash(&t->locals, &t->nlocals, m, s, f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, ProcessFileCompare)(JNIEnv *env, jobject self)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    if (!t->loaded) {
        bdm_log("ProcessFileCompare: no sync data loaded");
        return JNI_FALSE;
    }
    int nrecorded = t->nentries;
    for (int i = 0; i < nrecorded; i++) {
        si_entry *e = &t->entries[i];
        const si_hash *local = NULL;
        for (int j = 0; j < t->nlocals && local == NULL; j++) {
            if (strcmp(t->locals[j].name, e->filename) == 0) {
                local = &t->locals[j];
            }
        }
        int unchanged = local != NULL && same_hashes(local->md5, local->sha1, e->md5, e->sha1);
        if (e->opcode != OP_NO_SAVE_TO_FILE) {
            e->opcode = local == NULL ? OP_WAIT_SERVER_DOWNLOAD : unchanged ? OP_KEEP : OP_MERGE;
        } else if (local != NULL) {
            e->opcode = unchanged ? OP_WAIT_LOCAL_DELETE : OP_WAIT_LOCAL_UPLOAD;
        }
    }
    for (int j = 0; j < t->nlocals; j++) {
        const si_hash *local = &t->locals[j];
        int known = 0;
        for (int i = 0; i < nrecorded && !known; i++) {
            known = strcmp(t->entries[i].filename, local->name) == 0;
        }
        if (!known) {
            add_entry(t, local->name, "file", local->md5, local->sha1, book_mtime(env, t, local->name),
                      OP_PUT_TO_SERVER);
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(SyncInfo, ExamConvertRedir)(JNIEnv *env, jobject self, jstring path)
{
    si_table *t = table(env, self);
    if (t == NULL) {
        return JNI_FALSE;
    }
    char *p = bdm_utf8(env, path);
    int ok = load_defaults(t, "ExamConvertRedir", p);
    free(p);
    for (int i = 0; ok && i < t->nentries; i++) {
        si_entry *e = &t->entries[i];
        const si_hash *book = public_book(t, e->md5, e->sha1);
        if (e->opcode == OP_PUT_TO_SERVER && book != NULL) {
            make_redir(e, book);
        }
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- Entry fields ---- */

JNIEXPORT jstring JNICALL BDM_JNI(SyncInfo, Filename)(JNIEnv *env, jobject self, jint idx)
{
    si_entry *e = entry(env, self, idx);
    return e == NULL ? NULL : bdm_jstring(env, e->filename);
}

JNIEXPORT jstring JNICALL BDM_JNI(SyncInfo, CloudName)(JNIEnv *env, jobject self, jint idx)
{
    si_entry *e = entry(env, self, idx);
    return e == NULL ? NULL : bdm_jstring(env, e->cloud);
}

JNIEXPORT jstring JNICALL BDM_JNI(SyncInfo, Setting)(JNIEnv *env, jobject self, jint idx)
{
    si_entry *e = entry(env, self, idx);
    return e == NULL ? NULL : bdm_jstring(env, e->setting);
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, SetSetting)(JNIEnv *env, jobject self, jint idx, jstring value)
{
    si_entry *e = entry(env, self, idx);
    char *v = e ? bdm_utf8(env, value) : NULL;
    if (v != NULL) {
        free(e->setting);
        e->setting = v;
    }
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, SetMd5Sum)(JNIEnv *env, jobject self, jint idx, jstring value)
{
    si_entry *e = entry(env, self, idx);
    char *v = e ? bdm_utf8(env, value) : NULL;
    if (v != NULL) {
        free(e->md5);
        e->md5 = v;
    }
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, SetSha1Sum)(JNIEnv *env, jobject self, jint idx, jstring value)
{
    si_entry *e = entry(env, self, idx);
    char *v = e ? bdm_utf8(env, value) : NULL;
    if (v != NULL) {
        free(e->sha1);
        e->sha1 = v;
    }
}

JNIEXPORT jint JNICALL BDM_JNI(SyncInfo, ModifiedTime)(JNIEnv *env, jobject self, jint idx)
{
    si_entry *e = entry(env, self, idx);
    return e == NULL ? 0 : e->mtime;
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, SetModifiedTime)(JNIEnv *env, jobject self, jint idx, jint value)
{
    si_entry *e = entry(env, self, idx);
    if (e != NULL) {
        e->mtime = value;
    }
}

JNIEXPORT jint JNICALL BDM_JNI(SyncInfo, Opcode)(JNIEnv *env, jobject self, jint idx)
{
    si_entry *e = entry(env, self, idx);
    return e == NULL ? 0 : e->opcode;
}

JNIEXPORT void JNICALL BDM_JNI(SyncInfo, SetOpcode)(JNIEnv *env, jobject self, jint idx, jint value)
{
    si_entry *e = entry(env, self, idx);
    if (e != NULL) {
        e->opcode = value;
    }
}
