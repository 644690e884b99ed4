/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the natives of
 * com.bradedex.voltmemomobile.PackCore.CacheImageExplanation that the app calls (through
 * ExplanationHolder, when AppHelper.setupAppData sets up the course's data).
 *
 * The real class keeps a cache of the maker's picture explanations (image_<type>-999.vfo.cache and
 * the image hash lists), content that is not rebuilt here: this library opens none, so OpenData
 * answers false as it would without that file, and the list loads nothing. The app reads nothing
 * back from the class.
 */
#include "bdm.h"

JNIEXPORT void JNICALL BDM_JNI(CacheImageExplanation, Initial)(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL BDM_JNI(CacheImageExplanation, Dispose)(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL BDM_JNI(CacheImageExplanation, OpenData)(JNIEnv *env, jobject self, jstring path)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL BDM_JNI(CacheImageExplanation, LoadImgList)(JNIEnv *env, jobject self, jstring dir,
                                                                 jstring type)
{
}
