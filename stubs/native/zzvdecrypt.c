/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the native of
 * com.bradedex.voltmemomobile.PackCore.ZZVDecrypt (called by module/zzv/FileCache).
 *
 * The real one decrypts the header block of the app's encrypted course videos. That is not rebuilt:
 * nothing is decoded and the output array is left as the caller made it.
 */
#include "bdm.h"

JNIEXPORT void JNICALL BDM_JNI(ZZVDecrypt, decryptZZVideo)(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out)
{
}
