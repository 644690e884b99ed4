/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the parts its C files
 * share (strings between Java and UTF-8, the library's log file, whole-file reads and writes, the
 * backslash escapes of the tab-separated files).
 *
 * Log file: ToolKit.set_log_path names it (the app hands it AppUtil.getLogFilePath()). The library
 * appends one line per failure it meets, in the app's own log line shape:
 *     <yyyy-MM-dd HH:mm:ss>: BradeDexMobile\t<message>
 * Nothing is written before a path is set, and setting the path creates no file.
 */
#include "bdm.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

void bdm_buf_add(bdm_buf *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->len + n + 1) {
            cap *= 2;
        }
        char *data = realloc(b->data, cap);
        if (data == NULL) {
            abort();
        }
        b->data = data;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

void bdm_buf_adds(bdm_buf *b, const char *s)
{
    bdm_buf_add(b, s, strlen(s));
}

void bdm_buf_free(bdm_buf *b)
{
    free(b->data);
    b->data = NULL;
    b->len = b->cap = 0;
}

/* Appends a code point as UTF-8. */
static void bdm_buf_add_cp(bdm_buf *b, unsigned cp)
{
    char s[4];
    size_t n;
    if (cp < 0x80) {
        s[0] = (char) cp;
        n = 1;
    } else if (cp < 0x800) {
        s[0] = (char) (0xC0 | (cp >> 6));
        s[1] = (char) (0x80 | (cp & 0x3F));
        n = 2;
    } else if (cp < 0x10000) {
        s[0] = (char) (0xE0 | (cp >> 12));
        s[1] = (char) (0x80 | ((cp >> 6) & 0x3F));
        s[2] = (char) (0x80 | (cp & 0x3F));
        n = 3;
    } else {
        s[0] = (char) (0xF0 | (cp >> 18));
        s[1] = (char) (0x80 | ((cp >> 12) & 0x3F));
        s[2] = (char) (0x80 | ((cp >> 6) & 0x3F));
        s[3] = (char) (0x80 | (cp & 0x3F));
        n = 4;
    }
    bdm_buf_add(b, s, n);
}

unsigned bdm_next_cp(const char **p)
{
    const unsigned char *s = (const unsigned char *) *p;
    unsigned cp;
    int more;
    if (s[0] < 0x80) {
        *p += 1;
        return s[0];
    } else if ((s[0] & 0xE0) == 0xC0) {
        cp = s[0] & 0x1F;
        more = 1;
    } else if ((s[0] & 0xF0) == 0xE0) {
        cp = s[0] & 0x0F;
        more = 2;
    } else if ((s[0] & 0xF8) == 0xF0) {
        cp = s[0] & 0x07;
        more = 3;
    } else {
        *p += 1;
        return 0xFFFD;
    }
    for (int i = 1; i <= more; i++) {
        if ((s[i] & 0xC0) != 0x80) {
            *p += i;
            return 0xFFFD;
        }
        cp = (cp << 6) | (s[i] & 0x3F);
    }
    *p += more + 1;
    return cp;
}

char *bdm_utf8(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (u == NULL) {
        return NULL;
    }
    bdm_buf b = {0};
    bdm_buf_add(&b, "", 0);
    for (jsize i = 0; i < n; i++) {
        unsigned cp = u[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        }
        bdm_buf_add_cp(&b, cp);
    }
    (*env)->ReleaseStringChars(env, s, u);
    return b.data;
}

jstring bdm_jstring(JNIEnv *env, const char *utf8)
{
    size_t n = strlen(utf8);
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (u == NULL) {
        return NULL;
    }
    jsize len = 0;
    const char *p = utf8;
    while (*p) {
        unsigned cp = bdm_next_cp(&p);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[len++] = (jchar) (0xD800 + (cp >> 10));
            u[len++] = (jchar) (0xDC00 + (cp & 0x3FF));
        } else {
            u[len++] = (jchar) cp;
        }
    }
    jstring s = (*env)->NewString(env, u, len);
    free(u);
    return s;
}

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char *log_path = NULL;

int bdm_set_log_path(const char *path)
{
    // The path is only kept: the file is made by the first line written to it.
    char *copy = (path != NULL && *path) ? strdup(path) : NULL;
    pthread_mutex_lock(&log_lock);
    free(log_path);
    log_path = copy;
    pthread_mutex_unlock(&log_lock);
    if (copy == NULL) {
        return 0;
    }
    // Writable when the file may be appended to, or when its folder takes a new file.
    if (access(copy, F_OK) == 0) {
        return access(copy, W_OK) == 0;
    }
    char *dir = strdup(copy);
    char *slash = strrchr(dir, '/');
    int ok;
    if (slash == NULL) {
        ok = access(".", W_OK) == 0;
    } else {
        if (slash == dir) {
            slash[1] = '\0';
        } else {
            *slash = '\0';
        }
        ok = access(dir, W_OK) == 0;
    }
    free(dir);
    return ok;
}

void bdm_log(const char *fmt, ...)
{
    pthread_mutex_lock(&log_lock);
    if (log_path != NULL) {
        FILE *f = fopen(log_path, "a");
        if (f != NULL) {
            char stamp[32];
            time_t now = time(NULL);
            struct tm tm;
            localtime_r(&now, &tm);
            strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
            fprintf(f, "%s: BradeDexMobile\t", stamp);
            va_list ap;
            va_start(ap, fmt);
            vfprintf(f, fmt, ap);
            va_end(ap);
            fputc('\n', f);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&log_lock);
}

char *bdm_read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    bdm_buf b = {0};
    bdm_buf_add(&b, "", 0);
    char chunk[65536];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
        bdm_buf_add(&b, chunk, n);
    }
    int failed = ferror(f);
    fclose(f);
    if (failed) {
        bdm_buf_free(&b);
        return NULL;
    }
    *len = b.len;
    return b.data;
}

int bdm_write_file(const char *path, const char *data, size_t len)
{
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return 0;
    }
    int ok = fwrite(data, 1, len, f) == len;
    if (fclose(f) != 0) {
        ok = 0;
    }
    if (!ok) {
        unlink(path);
    }
    return ok;
}

/* Undoes the escapes of one tab-separated column; NULL on a bad escape. */
static char *unescape(const char *s, size_t n)
{
    char *out = malloc(n + 1);
    size_t j = 0;
    for (size_t i = 0; i < n; i++) {
        if (s[i] != '\\') {
            out[j++] = s[i];
            continue;
        }
        if (++i == n) {
            free(out);
            return NULL;
        }
        switch (s[i]) {
            case '\\': out[j++] = '\\'; break;
            case 't': out[j++] = '\t'; break;
            case 'n': out[j++] = '\n'; break;
            case 'r': out[j++] = '\r'; break;
            default:
                free(out);
                return NULL;
        }
    }
    out[j] = '\0';
    return out;
}

void bdm_escape(bdm_buf *b, const char *s)
{
    for (; *s; s++) {
        switch (*s) {
            case '\\': bdm_buf_adds(b, "\\\\"); break;
            case '\t': bdm_buf_adds(b, "\\t"); break;
            case '\n': bdm_buf_adds(b, "\\n"); break;
            case '\r': bdm_buf_adds(b, "\\r"); break;
            default: bdm_buf_add(b, s, 1);
        }
    }
}

int bdm_split(const char *line, size_t n, char ***cols)
{
    int count = 1;
    for (size_t i = 0; i < n; i++) {
        count += line[i] == '\t';
    }
    *cols = calloc((size_t) count, sizeof(char *));
    size_t start = 0;
    int k = 0;
    for (size_t i = 0; i <= n; i++) {
        if (i == n || line[i] == '\t') {
            (*cols)[k] = unescape(line + start, i - start);
            if ((*cols)[k] == NULL) {
                for (int m = 0; m < k; m++) {
                    free((*cols)[m]);
                }
                free(*cols);
                *cols = NULL;
                return -1;
            }
            k++;
            start = i + 1;
        }
    }
    return count;
}

jlong bdm_get_handle(JNIEnv *env, jobject o)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "nativeHandle", "J");
    return f ? (*env)->GetLongField(env, o, f) : 0;
}

void bdm_set_handle(JNIEnv *env, jobject o, jlong h)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "nativeHandle", "J");
    if (f) {
        (*env)->SetLongField(env, o, f, h);
    }
}

jobjectArray bdm_string_array(JNIEnv *env, char *const *s, int n)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a != NULL && i < n; i++) {
        jstring js = bdm_jstring(env, s[i]);
        (*env)->SetObjectArrayElement(env, a, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    return a;
}

char **bdm_utf8_array(JNIEnv *env, jobjectArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **s = malloc(sizeof(char *) * (size_t) (*n ? *n : 1));
    for (int i = 0; i < *n; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, a, i);
        s[i] = js ? bdm_utf8(env, js) : strdup("");
        (*env)->DeleteLocalRef(env, js);
    }
    return s;
}

void bdm_free_array(char **s, int n)
{
    for (int i = 0; i < n; i++) {
        free(s[i]);
    }
    free(s);
}
