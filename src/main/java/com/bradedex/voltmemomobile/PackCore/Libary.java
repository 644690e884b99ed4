/*
 * Declares the same native calls as ExpEncodeLibary plus GetExplain; each instance has its own
 * private long handle, which no Java code here assigns.
 */
package com.bradedex.voltmemomobile.PackCore;

public class Libary {
    private long nativeHandle;

    public native boolean OpenDict(String path);

    public native void CloseLib();

    public native int GetWordCount();

    public native String GetDictIfo();

    public native String GetExplain(String path);

    public native boolean IfDictReady();

    public native String GetExplainBasic(String path);

    public native String GetCurrentDictNameUTF8();

    public native void Dispose();

    public native void Initial();
}
