/*
 * Binds a native session through JNI: every member except the recall_by_voice flag and its two
 * accessors is native and works on state behind the private long handle. Set configures a session
 * from a long, word indexes and mode data, and ChooseRight, ChooseWrong and the getters then act
 * on native state. The recall_by_voice flag lives only in Java and is never passed to native code
 * here.
 */
package com.bradedex.voltmemomobile.PackCore;

public class Recite {
    /**
     * Stays 0 unless native code writes it; nothing in this class assigns it.
     */
    private long nativeHandle;
    /**
     * Defaults to false per instance and is separate from SetMemoryVoice, whose flag goes to
     * native code instead.
     */
    private boolean recall_by_voice = false;


    public boolean RecallWordsByVoice() {
        return recall_by_voice;
    }

    public void SetRecallWordsByVoice(boolean flag) {
        recall_by_voice = flag;
    }

    public native String BookName();

    /**
     * Returns a native long of the same type as Set's pnb parameter.
     */
    public native long GetPnb();

    public native void SetMemoryVoice(boolean voiceMem);

    public native boolean MemoryVoice();

    public native boolean EraseMode(String sIndex);

    public native String ReadComment();

    public native void ModifyRightOne(String wordk, String explainr, String commentr);

    public native void ModifyWrongOne(String wordw, String explainw, String commentw);

    public native String ModeName(String sIndex);

    public native int[] ReadMode(String sIndex);

    public native boolean IfModeExist(String sIndex);

    public native void MarkToggle();

    public native void ApplyChange();

    public native boolean SaveModeList();

    public native boolean RestartModeList();

    public native void ChangeModeList(String[] sIndex);

    public native boolean IfModeListChanged();

    public native int ModeListSize();

    public native String[] ModeListReport();

    public native String ReadMark();

    public native String ClearMark();

    public native void Mark(int information);

    public native boolean IsGoodData(int turn);

    public native int[] Evaluation(int StudyMode);

    public native int[] PickedIndexes();

    public native int MinuteCosted();

    public native boolean CheckMode(String sIndex);

    public native boolean ExamMode(int testarg, int turn, int day);

    public native int RecallCount();

    public native int[] CurrentMode();

    public native String CurrentModeName();

    public native String RightWordGet();

    public native String RightExplainGet();

    public native String WrongExplainGet();

    public native int GetWrongIdx();

    public native int GetRightNoteBookIdx();

    public native void IncreaseReviewTurn();

    public native double AverageRecallCount();

    public native boolean SaveReport(int[] mode, int testarg);

    public native int[] Report();

    public native int[] ReportLessonInfo();

    public native void Dispose();

    /**
     * Java checks neither that wordNum matches words.length nor any length for times_b; sIndex is
     * the same String key taken by ReadMode, ModeName and IfModeExist.
     */
    public native void Set(long pnb, int[] words, int wordNum, int multiCheckReviewTurn, String sIndex, int[] times_b);

    public native void ResetTimeStart();

    public native void ChooseRight();

    public native void ChooseWrong();

    public native byte[] GetVocData();

    public native int VocDataSize();

    public native boolean VocFromMem();

    public native void SetVoiceDir(String path);

    public native String LastWordGet();

    public native String LastExplainGet();

    public native int GetDataSize();

    public native boolean ExtraReview(int inputTime);

    public native String[] GetToReciteWords();

    public native void Initial();
}
