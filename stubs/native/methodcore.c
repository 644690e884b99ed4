/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the natives of
 * com.bradedex.voltmemomobile.PackCore.MethodCore, the handwriting recogniser of HandWritingView and
 * RecognizerHolder.
 *
 * The natives match libzinnia's C API one to one, so each hands its call to Debian's libzinnia
 * (package libzinnia-dev; build/native.sh links -lzinnia). A handle is the zinnia object's pointer
 * as a long. The model is a zinnia model file: the app opens <root>/data/zz_model_v7.dat, which the
 * server stand-in hands out from Debian's Japanese model (package tegaki-zinnia-japanese).
 * recognizerOpen returns zinnia's 1 on success, 0 on failure. recognizerClassify returns 0 instead of
 * an empty result, as HandWritingView reads a non-zero result as holding at least one candidate.
 */
#include "bdm.h"

#include <stdint.h>
#include <stdlib.h>
#include <zinnia.h>

#define CHARACTER(h) ((zinnia_character_t *)(intptr_t)(h))
#define RECOGNIZER(h) ((zinnia_recognizer_t *)(intptr_t)(h))
#define RESULT(h) ((zinnia_result_t *)(intptr_t)(h))

JNIEXPORT jlong JNICALL BDM_JNI(MethodCore, characterNew)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)zinnia_character_new();
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, characterSetWidth)(JNIEnv *env, jclass cls, jlong c, jint width)
{
    zinnia_character_set_width(CHARACTER(c), (size_t)width);
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, characterSetHeight)(JNIEnv *env, jclass cls, jlong c, jint height)
{
    zinnia_character_set_height(CHARACTER(c), (size_t)height);
}

JNIEXPORT jboolean JNICALL BDM_JNI(MethodCore, characterAdd)(JNIEnv *env, jclass cls, jlong c, jint stroke,
                                                             jint x, jint y)
{
    return zinnia_character_add(CHARACTER(c), (size_t)stroke, x, y) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL BDM_JNI(MethodCore, characterStrokesSize)(JNIEnv *env, jclass cls, jlong c)
{
    return (jlong)zinnia_character_strokes_size(CHARACTER(c));
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, characterClear)(JNIEnv *env, jclass cls, jlong c)
{
    zinnia_character_clear(CHARACTER(c));
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, characterDestroy)(JNIEnv *env, jclass cls, jlong c)
{
    zinnia_character_destroy(CHARACTER(c));
}

JNIEXPORT jlong JNICALL BDM_JNI(MethodCore, recognizerNew)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)zinnia_recognizer_new();
}

JNIEXPORT jint JNICALL BDM_JNI(MethodCore, recognizerOpen)(JNIEnv *env, jclass cls, jlong r, jstring modelPath)
{
    char *path = bdm_utf8(env, modelPath);
    if (path == NULL) {
        return 0;
    }
    int ok = zinnia_recognizer_open(RECOGNIZER(r), path);
    free(path);
    return ok;
}

JNIEXPORT jlong JNICALL BDM_JNI(MethodCore, recognizerClassify)(JNIEnv *env, jclass cls, jlong r, jlong c,
                                                                jint nbest)
{
    zinnia_result_t *result = zinnia_recognizer_classify(RECOGNIZER(r), CHARACTER(c), (size_t)nbest);
    if (result != NULL && zinnia_result_size(result) == 0) {
        zinnia_result_destroy(result);
        result = NULL;
    }
    return (jlong)(intptr_t)result;
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, recognizerClose)(JNIEnv *env, jclass cls, jlong r)
{
    zinnia_recognizer_close(RECOGNIZER(r));
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, recognizerDestroy)(JNIEnv *env, jclass cls, jlong r)
{
    zinnia_recognizer_destroy(RECOGNIZER(r));
}

JNIEXPORT jlong JNICALL BDM_JNI(MethodCore, resultSize)(JNIEnv *env, jclass cls, jlong result)
{
    return (jlong)zinnia_result_size(RESULT(result));
}

JNIEXPORT jstring JNICALL BDM_JNI(MethodCore, resultValue)(JNIEnv *env, jclass cls, jlong result, jint index)
{
    const char *value = zinnia_result_value(RESULT(result), (size_t)index);
    return bdm_jstring(env, value != NULL ? value : "");
}

JNIEXPORT jfloat JNICALL BDM_JNI(MethodCore, resultScore)(JNIEnv *env, jclass cls, jlong result, jint index)
{
    return zinnia_result_score(RESULT(result), (size_t)index);
}

JNIEXPORT void JNICALL BDM_JNI(MethodCore, resultDestroy)(JNIEnv *env, jclass cls, jlong result)
{
    zinnia_result_destroy(RESULT(result));
}
