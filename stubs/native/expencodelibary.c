/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the natives of
 * com.bradedex.voltmemomobile.PackCore.ExpEncodeLibary that the app calls (through ExpEncodeHolder).
 *
 * The real class reads encoded explanation and sentence libraries that the app hides from a reader.
 * They are not rebuilt: this library opens none and decodes nothing. A lookup finds nothing and
 * answers "", which the callers take as "no furigana for this sentence" and show it plain.
 */
#include "bdm.h"

JNIEXPORT void JNICALL BDM_JNI(ExpEncodeLibary, Initial)(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL BDM_JNI(ExpEncodeLibary, Dispose)(JNIEnv *env, jobject self)
{
}

JNIEXPORT jstring JNICALL BDM_JNI(ExpEncodeLibary, GetExplainBasic)(JNIEnv *env, jobject self, jstring word)
{
    return bdm_jstring(env, "");
}
