/*
 * Gives every caller the same SoundEffectPlayer, created on the first getLibrary call and kept
 * afterwards.
 */
package com.bradedex.zzplay.data;

import com.bradedex.player.tool.SoundEffectPlayer;

public class LibraryHolder {

    private static SoundEffectPlayer library = null;

    public static SoundEffectPlayer getLibrary(){
        if (library == null){
            library = new SoundEffectPlayer();
        }
        return library;
    }
}
