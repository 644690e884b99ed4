/*
 * Adds two Java helpers to Voice: ReadTone forwards to the inherited GetTone, and openToneLib
 * opens a notebook's tone file.
 */
package com.bradedex.voltmemomobile.PackCore;

import android.text.TextUtils;

import com.bradedex.player.tool.AppUtil;

public class ToneLib extends Voice {

    public ToneLib() {
    }

    public String ReadTone(String word) {
        return GetTone(word);
    }

    /* Open the tone file of a notebook */
    public boolean openToneLib(String notebook) {
        boolean ret = false;
        String toneLibPath = AppUtil.getToneLibFile(notebook);
        // A null or empty path from AppUtil returns false without calling OpenVocData.
        if(!TextUtils.isEmpty(toneLibPath)) {
            ret = OpenVocData(toneLibPath);
        }
        return ret;
    }
}
