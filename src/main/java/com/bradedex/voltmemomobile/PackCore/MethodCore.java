package com.bradedex.voltmemomobile.PackCore;

/**
 * Handwriting recogniser. All methods are static natives: a character (the strokes drawn so far),
 * a recogniser (the opened model) and a result (ranked candidates) are native handles passed as
 * longs, and 0 means none.
 */
public class MethodCore {

    public static native long characterNew();

    public static native void characterSetWidth(long character, int width);

    public static native void characterSetHeight(long character, int height);

    public static native boolean characterAdd(long character, int stroke, int x, int y);

    public static native long characterStrokesSize(long character);

    public static native void characterClear(long character);

    public static native void characterDestroy(long character);

    public static native long recognizerNew();

    public static native int recognizerOpen(long recognizer, String modelPath);

    /**
     * Returns a result handle holding at most nbest candidates, or 0 when nothing was recognised.
     */
    public static native long recognizerClassify(long recognizer, long character, int nbest);

    public static native void recognizerClose(long recognizer);

    public static native void recognizerDestroy(long recognizer);

    public static native long resultSize(long result);

    public static native String resultValue(long result, int index);

    public static native float resultScore(long result, int index);

    public static native void resultDestroy(long result);
}
