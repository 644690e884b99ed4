/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the natives of
 * com.bradedex.voltmemomobile.PackCore.ToolKit that the app calls.
 *
 * Archive (compress_file, decompress_file): a ZIP file holding one entry, the packed file under its
 * own name, deflated. decompress_file writes out the first file entry of a ZIP, so a catalogue or a
 * notebook zipped by any tool unpacks too. The ZIP work is handed to java.util.zip through JNI.
 * Modified time of a book (get/set/update/cleanModifiedTimeEx): kept beside the book in
 * "<book path>.mtime", one line with the seconds since 1970; a book without that record reads as the
 * file's own modification time, and a missing book as 0.
 * Sync merges two copies of a notebook and TryReadAll checks one: see notebook_file.c for the format.
 * kanatoromaji: see kana.c. set_log_path: see bdm.c.
 */
#include "bdm.h"
#include "notebook_file.h"

#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* Codes ToolKit.Sync answers; the app shows both as a local error. */
#define SYNC_OK 0
#define SYNC_UNREADABLE 22
#define SYNC_UNWRITABLE 33

/* The id is for notebooks the library makes; the stand-in makes none, so it isn't kept. */
JNIEXPORT void JNICALL BDM_JNI(ToolKit, SetDefaultNoteTypeID)(JNIEnv *env, jclass cls, jint tid)
{
}

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, set_1log_1path)(JNIEnv *env, jclass cls, jstring path)
{
    char *p = bdm_utf8(env, path);
    jboolean ok = bdm_set_log_path(p) ? JNI_TRUE : JNI_FALSE;
    free(p);
    return ok;
}

JNIEXPORT jstring JNICALL BDM_JNI(ToolKit, kanatoromaji)(JNIEnv *env, jclass cls, jstring content)
{
    char *s = bdm_utf8(env, content);
    bdm_buf out = {0};
    bdm_kana_to_romaji(s ? s : "", &out);
    jstring r = bdm_jstring(env, out.data);
    bdm_buf_free(&out);
    free(s);
    return r;
}

/* Marks that end the spoken part of a word: a voice suffix ("_2"), a note in brackets, a second
 * form after a slash or separator. */
static int ends_voice(unsigned cp)
{
    switch (cp) {
        case '_': case '(': case '[': case '<': case '/': case '|': case ';': case ',': case '~':
        case ' ': case '\t':
        case 0x3000: case 0x3001: case 0x3010: case 0x3014: case 0x301C:
        case 0xFF08: case 0xFF0C: case 0xFF0F: case 0xFF1B: case 0xFF1C: case 0xFF3B: case 0xFF5E:
            return 1;
        default:
            return 0;
    }
}

/* Digits that mark a reading's number or accent (ASCII, full-width, circled ①..⑳). */
static int is_number_mark(unsigned cp)
{
    return (cp >= '0' && cp <= '9') || (cp >= 0xFF10 && cp <= 0xFF19) || (cp >= 0x2460 && cp <= 0x2473);
}

/* The part of a word that its voice speaks: leading blanks skipped, cut at the first mark of
 * ends_voice, trailing number marks dropped. "たべる①" gives "たべる", "はし_2" "はし",
 * "あめ（雨）" "あめ". */
JNIEXPORT jstring JNICALL BDM_JNI(ToolKit, pure_1voice_1split)(JNIEnv *env, jclass cls, jstring prefix)
{
    char *s = bdm_utf8(env, prefix);
    const char *p = s ? s : "";
    const char *start = p;
    while (*p == ' ' || *p == '\t') {
        start = ++p;
    }
    const char *end = p, *spoken_end = p;
    while (*p) {
        unsigned cp = bdm_next_cp(&p);
        if (ends_voice(cp)) {
            break;
        }
        end = p;
        if (!is_number_mark(cp)) {
            spoken_end = p;
        }
    }
    // A word made of digits alone is kept whole.
    if (spoken_end == start) {
        spoken_end = end;
    }
    bdm_buf out = {0};
    bdm_buf_add(&out, start, (size_t) (spoken_end - start));
    jstring r = bdm_jstring(env, out.data);
    bdm_buf_free(&out);
    free(s);
    return r;
}

/* ---- Modified time record ---- */

static char *mtime_path(const char *book)
{
    size_t n = strlen(book) + sizeof ".mtime";
    char *p = malloc(n);
    snprintf(p, n, "%s.mtime", book);
    return p;
}

static int read_mtime(const char *book)
{
    char *rec = mtime_path(book);
    size_t len;
    char *data = bdm_read_file(rec, &len);
    free(rec);
    if (data != NULL) {
        char *end;
        long t = strtol(data, &end, 10);
        int ok = end != data && (*end == '\n' || *end == '\0');
        free(data);
        if (ok) {
            return (int) t;
        }
    }
    struct stat st;
    if (stat(book, &st) == 0) {
        return (int) st.st_mtime;
    }
    return 0;
}

static int write_mtime(const char *book, long t)
{
    char *rec = mtime_path(book);
    char line[32];
    int n = snprintf(line, sizeof line, "%ld\n", t);
    int ok = bdm_write_file(rec, line, (size_t) n);
    if (!ok) {
        bdm_log("setModifiedTimeEx: cannot write %s", rec);
    }
    free(rec);
    return ok;
}

JNIEXPORT jint JNICALL BDM_JNI(ToolKit, getModifiedTimeEx)(JNIEnv *env, jclass cls, jstring book)
{
    char *b = bdm_utf8(env, book);
    int t = b ? read_mtime(b) : 0;
    free(b);
    return t;
}

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, setModifiedTimeEx)(JNIEnv *env, jclass cls, jstring book, jint t)
{
    char *b = bdm_utf8(env, book);
    jboolean ok = (b && write_mtime(b, t)) ? JNI_TRUE : JNI_FALSE;
    free(b);
    return ok;
}

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, updateModifiedTimeEx)(JNIEnv *env, jclass cls, jstring book)
{
    char *b = bdm_utf8(env, book);
    jboolean ok = (b && write_mtime(b, (long) time(NULL))) ? JNI_TRUE : JNI_FALSE;
    free(b);
    return ok;
}

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, cleanModifiedTimeEx)(JNIEnv *env, jclass cls, jstring book)
{
    char *b = bdm_utf8(env, book);
    if (b == NULL) {
        return JNI_FALSE;
    }
    char *rec = mtime_path(b);
    jboolean ok = (unlink(rec) == 0 || access(rec, F_OK) != 0) ? JNI_TRUE : JNI_FALSE;
    free(rec);
    free(b);
    return ok;
}

/* ---- Notebooks ---- */

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, TryReadAll)(JNIEnv *env, jclass cls, jstring path)
{
    char *p = bdm_utf8(env, path);
    if (p == NULL) {
        return JNI_FALSE;
    }
    nb_file nb;
    char err[512];
    int ok = nb_read(p, &nb, err, sizeof err);
    if (ok) {
        nb_free(&nb);
    } else {
        bdm_log("TryReadAll: %s", err);
    }
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Writes into merged_path the merge of the cloud copy and the local copy of one notebook. Which
 * copy is newer comes from their modified time records (the caller stamps the cloud copy first). */
JNIEXPORT jint JNICALL BDM_JNI(ToolKit, Sync)(JNIEnv *env, jclass cls, jstring merged, jstring remote, jstring local)
{
    char *mp = bdm_utf8(env, merged), *rp = bdm_utf8(env, remote), *lp = bdm_utf8(env, local);
    int code = SYNC_OK;
    nb_file rb = {0}, lb = {0}, out;
    char err[512];
    if (mp == NULL || rp == NULL || lp == NULL) {
        code = SYNC_UNREADABLE;
    } else if (!nb_read(rp, &rb, err, sizeof err) || !nb_read(lp, &lb, err, sizeof err)) {
        bdm_log("Sync: %s", err);
        code = SYNC_UNREADABLE;
    } else {
        int remote_newer = read_mtime(rp) > read_mtime(lp);
        nb_merge(remote_newer ? &rb : &lb, remote_newer ? &lb : &rb, &out);
        if (!nb_write(mp, &out)) {
            bdm_log("Sync: cannot write %s", mp);
            code = SYNC_UNWRITABLE;
        }
        nb_free_merged(&out);
    }
    nb_free(&rb);
    nb_free(&lb);
    free(mp);
    free(rp);
    free(lp);
    return code;
}

/* ---- Archive ---- */

/* Logs and clears a pending Java exception; 1 when there was one. */
static int java_failed(JNIEnv *env, const char *what, const char *path)
{
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    char *msg = NULL;
    jclass tc = (*env)->FindClass(env, "java/lang/Throwable");
    jmethodID to_string = (*env)->GetMethodID(env, tc, "toString", "()Ljava/lang/String;");
    jstring js = (*env)->CallObjectMethod(env, t, to_string);
    if (!(*env)->ExceptionCheck(env) && js != NULL) {
        msg = bdm_utf8(env, js);
    }
    (*env)->ExceptionClear(env);
    bdm_log("%s: %s: %s", what, path, msg ? msg : "error");
    free(msg);
    return 1;
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", sig);
    if (init == NULL) {
        return NULL;
    }
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, c, init, ap);
    va_end(ap);
    return o;
}

/* Calls an instance method that returns void, int, boolean or an object. */
static jvalue call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jvalue r = {0};
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m == NULL) {
        return r;
    }
    const char *ret = strchr(sig, ')') + 1;
    va_list ap;
    va_start(ap, sig);
    switch (*ret) {
        case 'V': (*env)->CallVoidMethodV(env, o, m, ap); break;
        case 'I': r.i = (*env)->CallIntMethodV(env, o, m, ap); break;
        case 'Z': r.z = (*env)->CallBooleanMethodV(env, o, m, ap); break;
        default: r.l = (*env)->CallObjectMethodV(env, o, m, ap); break;
    }
    va_end(ap);
    return r;
}

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, compress_1file)(JNIEnv *env, jclass cls, jstring file, jstring zip)
{
    char *fp = bdm_utf8(env, file), *zp = bdm_utf8(env, zip);
    jboolean ok = JNI_FALSE;
    size_t len = 0;
    char *data = fp ? bdm_read_file(fp, &len) : NULL;
    if (fp == NULL || zp == NULL) {
        goto done;
    }
    if (data == NULL || len > INT_MAX) {
        bdm_log("compress_file: cannot read %s", fp);
        goto done;
    }
    (*env)->PushLocalFrame(env, 16);
    const char *base = strrchr(fp, '/') ? strrchr(fp, '/') + 1 : fp;
    jobject bytes = new_object(env, "java/io/ByteArrayOutputStream", "()V");
    jobject zos = bytes ? new_object(env, "java/util/zip/ZipOutputStream", "(Ljava/io/OutputStream;)V", bytes) : NULL;
    jobject entry = zos ? new_object(env, "java/util/zip/ZipEntry", "(Ljava/lang/String;)V", bdm_jstring(env, base)) : NULL;
    jbyteArray arr = entry ? (*env)->NewByteArray(env, (jsize) len) : NULL;
    if (arr != NULL) {
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
        call(env, zos, "putNextEntry", "(Ljava/util/zip/ZipEntry;)V", entry);
    }
    if (arr != NULL && !(*env)->ExceptionCheck(env)) {
        call(env, zos, "write", "([BII)V", arr, 0, (jint) len);
    }
    if (arr != NULL && !(*env)->ExceptionCheck(env)) {
        call(env, zos, "close", "()V");
    }
    jbyteArray packed = NULL;
    if (arr != NULL && !(*env)->ExceptionCheck(env)) {
        packed = call(env, bytes, "toByteArray", "()[B").l;
    }
    if (!java_failed(env, "compress_file", fp) && packed != NULL) {
        jsize n = (*env)->GetArrayLength(env, packed);
        jbyte *b = (*env)->GetByteArrayElements(env, packed, NULL);
        ok = bdm_write_file(zp, (const char *) b, (size_t) n) ? JNI_TRUE : JNI_FALSE;
        (*env)->ReleaseByteArrayElements(env, packed, b, JNI_ABORT);
        if (!ok) {
            bdm_log("compress_file: cannot write %s", zp);
        }
    }
    (*env)->PopLocalFrame(env, NULL);
done:
    free(data);
    free(fp);
    free(zp);
    return ok;
}

JNIEXPORT jboolean JNICALL BDM_JNI(ToolKit, decompress_1file)(JNIEnv *env, jclass cls, jstring zip, jstring outpath)
{
    char *zp = bdm_utf8(env, zip), *op = bdm_utf8(env, outpath);
    jboolean ok = JNI_FALSE;
    if (zp == NULL || op == NULL) {
        goto done;
    }
    (*env)->PushLocalFrame(env, 32);
    bdm_buf out = {0};
    bdm_buf_add(&out, "", 0);
    int found = 0;
    jobject zf = new_object(env, "java/util/zip/ZipFile", "(Ljava/lang/String;)V", zip);
    if (zf != NULL) {
        jobject entries = call(env, zf, "entries", "()Ljava/util/Enumeration;").l;
        while (entries != NULL && !found && call(env, entries, "hasMoreElements", "()Z").z) {
            jobject e = call(env, entries, "nextElement", "()Ljava/lang/Object;").l;
            if (e == NULL || (*env)->ExceptionCheck(env)) {
                break;
            }
            if (call(env, e, "isDirectory", "()Z").z) {
                (*env)->DeleteLocalRef(env, e);
                continue;
            }
            found = 1;
            jobject in = call(env, zf, "getInputStream", "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;", e).l;
            jbyteArray chunk = in ? (*env)->NewByteArray(env, 65536) : NULL;
            while (chunk != NULL && !(*env)->ExceptionCheck(env)) {
                jint n = call(env, in, "read", "([B)I", chunk).i;
                if ((*env)->ExceptionCheck(env) || n < 0) {
                    break;
                }
                jbyte *b = (*env)->GetByteArrayElements(env, chunk, NULL);
                bdm_buf_add(&out, (const char *) b, (size_t) n);
                (*env)->ReleaseByteArrayElements(env, chunk, b, JNI_ABORT);
            }
            if (in != NULL && !(*env)->ExceptionCheck(env)) {
                call(env, in, "close", "()V");
            }
        }
        if (java_failed(env, "decompress_file", zp)) {
            found = -1;
        }
        call(env, zf, "close", "()V");
        (*env)->ExceptionClear(env);
    } else {
        java_failed(env, "decompress_file", zp);
        found = -1;
    }
    if (found == 0) {
        bdm_log("decompress_file: %s: no file in the archive", zp);
    } else if (found == 1) {
        ok = bdm_write_file(op, out.data, out.len) ? JNI_TRUE : JNI_FALSE;
        if (!ok) {
            bdm_log("decompress_file: cannot write %s", op);
        }
    }
    bdm_buf_free(&out);
    (*env)->PopLocalFrame(env, NULL);
done:
    free(zp);
    free(op);
    return ok;
}
