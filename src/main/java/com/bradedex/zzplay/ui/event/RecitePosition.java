/*
 * Holds one final int, reciteLesson, fixed when the object is built.
 */
package com.bradedex.zzplay.ui.event;

public class RecitePosition {
    public final int reciteLesson;
    public RecitePosition(int reciteLesson) {
        this.reciteLesson = reciteLesson;
    }
}
