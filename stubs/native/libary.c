/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: Libary, the sentence
 * library (data/sentence_lib.ifo, format in course_book.h). GetExplainBasic(word) gives the word's
 * first sentence and its translation as "sentence\ntranslation", "" when the library has none.
 */
#include "course_book.h"
#include "bdm.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL BDM_JNI(Libary, Initial)(JNIEnv *env, jobject o)
{
    cb_table_initial(env, o);
}

JNIEXPORT void JNICALL BDM_JNI(Libary, Dispose)(JNIEnv *env, jobject o)
{
    cb_table_dispose(env, o);
}

JNIEXPORT jboolean JNICALL BDM_JNI(Libary, OpenDict)(JNIEnv *env, jobject o, jstring path)
{
    return cb_table_open(env, o, path, CB_SENTENCE_MAGIC);
}

JNIEXPORT jstring JNICALL BDM_JNI(Libary, GetExplainBasic)(JNIEnv *env, jobject o, jstring word)
{
    cb_table *t = cb_table_of(env, o);
    char *w = bdm_utf8(env, word);
    int r = t && w ? cb_table_find(t, w, 0) : -1;
    free(w);
    if (r < 0) {
        return bdm_jstring(env, "");
    }
    char *plain = cb_plain_sentence(cb_table_col(t, r, 1));
    const char *tr = cb_table_col(t, r, 2);
    char *s = malloc(strlen(plain) + strlen(tr) + 2);
    sprintf(s, "%s\n%s", plain, tr);
    jstring js = bdm_jstring(env, s);
    free(s);
    free(plain);
    return js;
}
