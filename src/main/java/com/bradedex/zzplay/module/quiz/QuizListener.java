/*
 * Callback pair that signals when a quiz is shown and when it finishes.
 */
package com.bradedex.zzplay.module.quiz;

public interface QuizListener {
    void onShow();
    void onFinish();
}
