/*
 * Callback for committed, deleted and replaced text, each tagged with an input type string.
 */
package com.bradedex.zzplay.module.keyboard;

public interface KeyboardActionListener {

    void onInputCommit(String text,String inputType);

    void onInputDelete(String text,String inputType);

    void onInputReplace(String text,String inputType);
}
