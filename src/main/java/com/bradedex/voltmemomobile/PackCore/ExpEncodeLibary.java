/*
 * Declares only native calls that take paths and return strings, counts and flags; its single Java
 * state is a private long handle that nothing here assigns.
 */
package com.bradedex.voltmemomobile.PackCore;

public class ExpEncodeLibary {
    private long nativeHandle;

    public native boolean OpenDict(String path);

    public native void CloseLib();

    public native int GetWordCount();

    public native String GetDictIfo();

    public native boolean IfDictReady();

    public native String GetExplainBasic(String path);

    public native String GetCurrentDictNameUTF8();

    public native void Dispose();

    public native void Initial();
}
