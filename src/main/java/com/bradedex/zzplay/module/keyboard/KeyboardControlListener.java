/*
 * Callback for a chosen letter and for the keyboard being shown or hidden.
 */
package com.bradedex.zzplay.module.keyboard;

public interface KeyboardControlListener {
    void onLetterSelected(String letterText);

    void onShown();

    void onHidden();
}
