/*
 * Static checks that throw unchecked exceptions without a message: NullPointerException for null,
 * IllegalArgumentException for false.
 */
package com.bradedex.zzplay.module.zzv;

/**
 * Argument checks of the video cache.
 */
class QuestionPageData {

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
