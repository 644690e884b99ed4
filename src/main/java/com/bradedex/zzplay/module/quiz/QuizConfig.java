/*
 * Holds the current quiz selection as one shared instance for the process: a left and a right kind
 * with their list positions, plus a stage for the right kind. getInstance creates it lazily, and
 * every caller then reads and writes the same public fields, so a change made in one place is seen
 * everywhere. Fields start as empty strings and zeros until set.
 */
package com.bradedex.zzplay.module.quiz;

public class QuizConfig {

    /**
     * volatile makes the fully built object visible to other threads before they can see a
     * non-null reference in the double-checked getInstance.
     */
    private static volatile QuizConfig instance;

    public String leftKind = "";
    public String rightKind = "";
    public int rightKindPosition = 0;
    public int rightKindStage = 0;
    public int leftKindPosition = 0;

    private QuizConfig() {

    }

    public static QuizConfig getInstance() {
        // The first check skips locking once the instance exists; the second check, under the
        // lock, stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (QuizConfig.class) {
                if (instance == null) {
                    instance = new QuizConfig();
                }
            }
        }

        return instance;
    }

    public String getLeftKind() {
        return leftKind;
    }

    public int getLeftKindPosition() {
        return leftKindPosition;
    }

    public String getRightKind() {
        return rightKind;
    }

    public int getRightKindPosition() {
        return rightKindPosition;
    }

    public int getRightKindStage() {
        return rightKindStage;
    }

    /**
     * Setters only assign the field and notify no ConfigListener themselves.
     */
    public void setLeftKind(String leftKind) {
        this.leftKind = leftKind;
    }

    public void setLeftKindPosition(int leftKindPosition) {
        this.leftKindPosition = leftKindPosition;
    }

    public void setRightKind(String rightKind) {
        this.rightKind = rightKind;
    }

    public void setRightKindPosition(int rightKindPosition) {
        this.rightKindPosition = rightKindPosition;
    }

    public void setRightKindStage(int rightKindStage) {
        this.rightKindStage = rightKindStage;
    }
}
