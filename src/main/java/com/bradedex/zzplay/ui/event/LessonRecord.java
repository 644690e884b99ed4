/*
 * Holds one final lesson index; same shape as LessonIndex, separate type.
 */
package com.bradedex.zzplay.ui.event;

public class LessonRecord {
    public final int lessonIndex;

    public LessonRecord(int reciteLesson) {
        this.lessonIndex = reciteLesson;
    }
}
