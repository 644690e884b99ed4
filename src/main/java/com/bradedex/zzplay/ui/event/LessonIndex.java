/*
 * Carries a single final lesson index, set once by the constructor.
 */
package com.bradedex.zzplay.ui.event;

public class LessonIndex {
    public final int lessonIndex;

    public LessonIndex(int reciteLesson) {
        this.lessonIndex = reciteLesson;
    }
}
