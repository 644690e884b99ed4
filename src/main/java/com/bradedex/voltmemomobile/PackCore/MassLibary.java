package com.bradedex.voltmemomobile.PackCore;

/**
 * Native state sits behind nativeHandle, as in Libary; MassLibraryHolder calls Initial before use
 * and Dispose on release.
 */
public class MassLibary {
    private long nativeHandle;

    public native void Dispose();

    public native void Initial();
}
