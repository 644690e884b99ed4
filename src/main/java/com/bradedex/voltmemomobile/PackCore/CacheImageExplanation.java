package com.bradedex.voltmemomobile.PackCore;

/**
 * ExplanationHolder calls Initial before use and Dispose on release. AppHelper opens the image
 * cache file and loads the image hash lists.
 */
public class CacheImageExplanation {
    public native boolean OpenData(String path);

    public native void LoadImgList(String listDir, String noteType);

    public native void Dispose();

    public native void Initial();
}
