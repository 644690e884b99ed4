/*
 * Exposes a native question engine through JNI: every member is native, and per-instance state
 * sits behind the private long handle, which no Java code assigns. Data comes in as a raw long
 * with int arrays through ArrangeData or ArrangeDataWithMethodsV2, and as three strings through
 * PrepareData. Most remaining calls come in parallel sets told apart by name suffixes such as M,
 * R, Combine, CombineM and C, offering answer, choice, check, move and index calls. Java enforces
 * no call order among them.
 */
package com.bradedex.voltmemomobile.PackCore;

public class MixRecite {
    /**
     * Stays 0 unless native code writes it, since nothing in this class assigns it.
     */
    private long nativeHandle;

    public native void SetRemoveWrong(boolean flag);

    /**
     * The data source arrives as a plain long, not an object, so Java cannot type-check it;
     * reviewModes, listIndex and time pass through unchanged.
     */
    public native boolean ArrangeData(long data, int[] reviewModes, int listIndex, int time);

    /**
     * Unlike ArrangeData, listIndex here is an array, and methods, params and listIndex are three
     * int arrays whose lengths Java never compares.
     */
    public native boolean ArrangeDataWithMethodsV2(long data, int[] methods, int[] params, int[] listIndex);

    public native boolean PrepareData(String voiceLib, String noteBookLib, String voicePath);

    public native boolean PrepareQuestion();

    public native void IncreaseReviewTurn();

    public native void MoveToNextQuestion(boolean forward);

    public native void MoveToNextQuestionM(boolean forward);

    public native void MoveToNextQuestionR(boolean forward);

    public native void MoveToNextQuestionCombine(boolean forward);

    public native void MoveToNextQuestionCombineM(boolean forward);

    public native String GetRightKanji();

    public native String GetRightKanjiM();

    public native String GetRightKanjiR();

    public native String GetRightKanjiCombine();

    public native String GetRightKanjiCombineM();

    public native String GetRightExplain();

    public native String GetRightExplainM();

    public native String GetRightExplainR();

    public native String GetCombineAnswerTranslation();

    public native String GetCombineAnswerTranslationM();

    public native String GetRightExplainCombine();

    public native String GetRightExplainCombineM();

    public native int[] GetSentenceChoices();

    public native String GetQuestionTranslation();

    public native String[] GetToReciteWords();

    public native boolean CheckChoiceMatch(String match);

    public native boolean CheckChoiceMatchM(String match);

    public native boolean CheckChoiceMatchR(String match);

    public native boolean CheckCombineChoiceMatch(String match);

    public native boolean CheckCombineChoiceMatchM(String match);

    public native boolean AnswerStartWith(String prefix);

    public native boolean AnswerStartWithM(String prefix);

    public native boolean AnswerStartWithM2(String prefix);

    public native boolean AnswerStartWithS(String prefix);

    /**
     * RemoveOneChoice and RemoveOneChoiceC take the same index and removeById flag and return
     * nothing, so their effects show only through later getters.
     */
    public native void RemoveOneChoice(int index, boolean removeById);

    public native String[] GetToReciteSentences();

    public native int[] GetSentenceChoicesC();

    public native String GetQuestionTranslationC();

    public native int GetRightIdxC();

    public native int GetRightNoteBookIdx();

    public native int GetRightNoteBookIdxM();

    public native int GetRightNoteBookIdxR();

    public native int GetRightNoteBookIdxCombine();

    public native int GetRightNoteBookIdxCombineM();

    public native int GetRightNoteBookIdxC();

    public native int GetRightIdx();

    public native String[] GetOrderedChoices();

    public native String[] GetOrderedChoicesM();

    public native String[] GetOrderedChoicesR();

    public native String[] GetOrderedCombineChoices();

    public native String[] GetOrderedCombineChoicesM();

    public native String GetSpellAnswer();

    public native String GetSpellAnswerM();

    public native String GetSpellAnswerR();

    public native String GetCombineAnswer();

    public native String GetCombineAnswerM();

    public native String[] GetSpellChoices();

    public native String[] GetSpellChoicesM();

    public native String[] GetSpellChoicesR();

    public native String[] GetCombineChoices();

    public native String[] GetCombineChoicesM();

    /**
     * The Check*Choices calls take a whole String array, while CheckChoiceMatch and its variants
     * take one String; both kinds return only a boolean.
     */
    public native boolean CheckChoices(String[] choices);

    public native boolean CheckChoicesM(String[] choices);

    public native boolean CheckChoicesR(String[] choices);

    public native boolean CheckCombineChoices(String[] choices);

    public native boolean CheckCombineChoicesM(String[] choices);

    public native String GetQuestionSentence();

    public native String GetQuestionSentenceC();

    public native int DataSize();

    public native void ResetWrongTime();

    public native void ApplyChange();

    public native void RemoveOneChoiceC(int index, boolean removeById);

    public native void Clear();

    public native int CurrentQuestionType();

    public native boolean GenerageQuestionType();

    /**
     * Dispose and Initial are plain native calls; the Java object records no lifecycle state of
     * its own.
     */
    public native void Dispose();

    public native void Initial();
}
