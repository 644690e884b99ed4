package com.bradedex.zzplay.module.quiz;

/**
 * Callbacks for when the word filter drop-down (DropDownMenu) opens and when it closes.
 */
public interface QuizListener {
    void onShow();
    void onFinish();
}
