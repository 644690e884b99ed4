/*
 * Callback that receives the QuizConfig after it changes.
 */
package com.bradedex.zzplay.module.quiz;

public interface ConfigListener {
    void onConfigChanged(QuizConfig config);
}
