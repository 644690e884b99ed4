/*
 * Stand-in for the maker's native library BradeDexMobile (libBradeDexMobile.so), which can't be had.
 * This header holds what the stand-in's C files share.
 *
 * Layout: one C file per Java class of com.bradedex.voltmemomobile.PackCore (toolkit.c, zzvdecrypt.c,
 * expencodelibary.c, ...), each binding only the natives the app calls, plus shared parts:
 *   bdm.c            strings between Java and UTF-8, the library's log, small file helpers, the
 *                    escapes of the tab-separated files
 *   kana.c           kana to romaji
 *   notebook_file.c  the notebook file format (read, write, merge) of ToolKit.Sync and TryReadAll
 * build/native.sh compiles every C file here into target/native/libBradeDexMobile.so.
 */
#ifndef BDM_H
#define BDM_H

#include <jni.h>
#include <stddef.h>

/* JNI names of the package's classes start with this. */
#define BDM_JNI(cls, name) Java_com_bradedex_voltmemomobile_PackCore_##cls##_##name

/* A growable byte buffer; data stays NUL-terminated. */
typedef struct {
    char *data;
    size_t len;
    size_t cap;
} bdm_buf;

void bdm_buf_add(bdm_buf *b, const char *s, size_t n);
void bdm_buf_adds(bdm_buf *b, const char *s);
void bdm_buf_free(bdm_buf *b);

/* A Java string as standard UTF-8 (malloc'd; NULL for a null string). Goes through UTF-16, so
 * characters outside the BMP come out right, unlike GetStringUTFChars. */
char *bdm_utf8(JNIEnv *env, jstring s);
/* A Java string from UTF-8 (invalid bytes become U+FFFD). */
jstring bdm_jstring(JNIEnv *env, const char *utf8);
/* Decodes one UTF-8 code point at *p and advances *p; invalid bytes give U+FFFD. */
unsigned bdm_next_cp(const char **p);

/* The library's own log: set_log_path names the file, bdm_log appends a line to it. */
int bdm_set_log_path(const char *path);
void bdm_log(const char *fmt, ...) __attribute__((format(printf, 1, 2)));

/* Whole-file helpers. bdm_read_file returns malloc'd bytes (NUL-terminated) or NULL. */
char *bdm_read_file(const char *path, size_t *len);
int bdm_write_file(const char *path, const char *data, size_t len);

/* Tab-separated files (notebooks, sync data): in a column "\\" is a backslash, "\t" a tab, "\n" a
 * line feed and "\r" a carriage return. bdm_escape appends s escaped; bdm_split splits a line at
 * its tabs into unescaped columns (*cols and each column malloc'd), giving their count, or -1 on a
 * bad escape. */
void bdm_escape(bdm_buf *b, const char *s);
int bdm_split(const char *line, size_t n, char ***cols);

/* The nativeHandle field of a PackCore object (declared in its class or a superclass): the address
 * of the C state Initial made, 0 before Initial and after Dispose. */
jlong bdm_get_handle(JNIEnv *env, jobject o);
void bdm_set_handle(JNIEnv *env, jobject o, jlong h);
/* A Java String[] from n UTF-8 strings, and back (malloc'd, a null element as ""). */
jobjectArray bdm_string_array(JNIEnv *env, char *const *s, int n);
char **bdm_utf8_array(JNIEnv *env, jobjectArray a, int *n);
void bdm_free_array(char **s, int n);

/* kana.c: kana (hiragana and katakana) to Hepburn romaji, other text kept. */
void bdm_kana_to_romaji(const char *utf8, bdm_buf *out);

#endif
