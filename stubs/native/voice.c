/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: Voice, as the app
 * uses it through ToneLib: a tone library (data/tone_lib/<name>.vfo, format in course_book.h)
 * opened with OpenVocData, read with GetTone(word) ("n", "n,m", or "" for a word it lacks).
 */
#include "course_book.h"
#include "bdm.h"

#include <stdlib.h>

JNIEXPORT void JNICALL BDM_JNI(Voice, Initial)(JNIEnv *env, jobject o)
{
    cb_table_initial(env, o);
}

JNIEXPORT void JNICALL BDM_JNI(Voice, Dispose)(JNIEnv *env, jobject o)
{
    cb_table_dispose(env, o);
}

JNIEXPORT jboolean JNICALL BDM_JNI(Voice, OpenVocData)(JNIEnv *env, jobject o, jstring path)
{
    return cb_table_open(env, o, path, "BradeDexMobile tone library 1");
}

JNIEXPORT jstring JNICALL BDM_JNI(Voice, GetTone)(JNIEnv *env, jobject o, jstring word)
{
    cb_table *t = cb_table_of(env, o);
    char *w = bdm_utf8(env, word);
    int r = t && w ? cb_table_find(t, w, 0) : -1;
    free(w);
    return bdm_jstring(env, r >= 0 ? cb_table_col(t, r, 1) : "");
}
