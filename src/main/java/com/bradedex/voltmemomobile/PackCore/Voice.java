/*
 * Binds native voice data access through JNI: OpenVocData takes a path, lookups such as
 * VocDataExist, GetVocData and GetTone go by word, and ToneLib subclasses it to reuse these.
 */
package com.bradedex.voltmemomobile.PackCore;

public class Voice {
    private long nativeHandle;

    public native boolean OpenVocData(String vocData);

    public native void CloseVocData();

    public native boolean VocDataExist(String word);

    public native int VocDataSize();

    public native int VoiceCount();

    public native byte[] GetVocData(String word);

    public native String Language();

    public native boolean VocFromMem();

    public native String VoiceFormat();

    public native String GetTone(String word);

    public native void Dispose();

    public native void Initial();
}
