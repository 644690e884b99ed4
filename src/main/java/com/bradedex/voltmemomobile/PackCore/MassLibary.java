package com.bradedex.voltmemomobile.PackCore;

/**
 * MassLibraryHolder calls Initial before use and Dispose on release.
 */
public class MassLibary {
    public native void Dispose();

    public native void Initial();
}
