/*
 * Owns two native handles from MethodCore, a character and a recognizer, each created on first
 * request, with 0 meaning none exists. setSize clears the character, gives it new dimensions and
 * records them for the width and height getters.
 */
package com.bradedex.zzplay.data;

import com.bradedex.voltmemomobile.PackCore.MethodCore;

//汉字识别
public class RecognizerHolder {
    private static long characterHandle = 0;
    private static long recognizerHandle = 0;

    /**
     * These stay 0 until setSize runs, and releaseHandles does not reset them.
     */
    private static int width = 0, height = 0;

    public static int getHeight(){
        return height;
    }

    public static int getWidth(){
        return width;
    }

    public static long getCharacterHandle(){
        if (characterHandle == 0){
            characterHandle = MethodCore.characterNew();
        }
        return characterHandle;
    }

    public static long getRecognizerHandle(){
        if (recognizerHandle == 0){
            recognizerHandle = MethodCore.recognizerNew();
        }
        return recognizerHandle;
    }

    public static void initHandles(){
        getCharacterHandle();
        getRecognizerHandle();
    }

    public static void releaseHandles(){
        // The recognizer is closed and destroyed before the character is cleared and destroyed.
        // Resetting each field to 0 makes the next getter create a new handle.
        if (recognizerHandle != 0){
            MethodCore.recognizerClose(recognizerHandle);
            MethodCore.recognizerDestroy(recognizerHandle);
            recognizerHandle = 0;
        }
        if (characterHandle != 0){
            MethodCore.characterClear(characterHandle);
            MethodCore.characterDestroy(characterHandle);
            characterHandle = 0;
        }
    }

    public static void setSize(int width, int height){
        // The first call creates the handle if needed; the two calls after it return that same
        // handle.
        MethodCore.characterClear(getCharacterHandle());
        MethodCore.characterSetWidth(getCharacterHandle(), width);
        MethodCore.characterSetHeight(getCharacterHandle(), height);
        RecognizerHolder.width = width;
        RecognizerHolder.height = height;
    }
}
