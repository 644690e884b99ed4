/*
 * Holds one ExpEncodeLibary, created and initialised on first request. lookupSentence builds it if
 * needed and returns its basic explanation, and releaseEncodeLibrary disposes it so a later call
 * builds a new one.
 */
package com.bradedex.zzplay.data;

import com.bradedex.voltmemomobile.PackCore.ExpEncodeLibary;

public class ExpEncodeHolder {
    private static ExpEncodeLibary encodeLibrary = null;

    public static ExpEncodeLibary getEncodeLibrary(){
        if (encodeLibrary == null){
            encodeLibrary = new ExpEncodeLibary();
            encodeLibrary.Initial();
        }
        return encodeLibrary;
    }

    public static String lookupSentence(String sentence){
        ExpEncodeLibary library = getEncodeLibrary();
        return library.GetExplainBasic(sentence);
    }

    public static void releaseEncodeLibrary(){
        if (encodeLibrary != null){
            encodeLibrary.Dispose();
            encodeLibrary = null;
        }
    }
}
