/*
 * Declares one static native call taking caller-supplied input and output byte arrays.
 */
package com.bradedex.voltmemomobile.PackCore;

public class ZZVDecrypt {
    public static native void decryptZZVideo(byte[] inContent,byte[] outContent);
}
