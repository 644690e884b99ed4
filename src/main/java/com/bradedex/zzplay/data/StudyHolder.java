/*
 * Keeps the study NoteBook, its ToneLib and a SceneProgress, all created together the first time
 * getNoteBook runs. applyFilter maps a lesson code to a notebook filter or schedule. disposeAll
 * disposes the notebook and the tone library together.
 */
package com.bradedex.zzplay.data;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToneLib;
import com.bradedex.play.module.SceneProgress;
import com.bradedex.player.tool.AppUtil;

public class StudyHolder {

    private static NoteBook noteBook = null;
    private static ToneLib toneLib = null;

    /**
     * A new SceneProgress is assigned only when a notebook is built, and disposeAll leaves this
     * field set.
     */
    public static SceneProgress studyProgress = null;

    public static NoteBook getNoteBook(){
        if (noteBook == null){
            noteBook = new NoteBook();
            noteBook.Initial();
            noteBook.SetVoiceDir(AppUtil.getVoiceDir());
            noteBook.OpenVocList(AppUtil.getVoiceHashListDir());
            getToneLib();
            studyProgress = new SceneProgress();
        }
        return noteBook;
    }

    public static ToneLib getToneLib(){
        if (toneLib == null){
            toneLib = new ToneLib();
            toneLib.Initial();
        }
        return toneLib;
    }

    public static boolean isIdle(){
        // Reads the fields without creating anything. It returns true if the progress or the
        // notebook is missing or either is empty, so it is true again after disposeAll.
        return (studyProgress == null || studyProgress.getSceneCount() == 0 || noteBook == null || noteBook.Size() == 0);
    }

    public static void applyFilter(int lsn){
        // Builds the notebook first if needed, so every filter below has a target.
        NoteBook noteBook = getNoteBook();

        switch (lsn){
            case -5:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("show_mark_in_order");
                break;
            case -6:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("words_of_today");
                break;

            // Codes -3 and -9 schedule an action with that code in a one-element array and 1. The
            // other listed codes call RestartShowEnd and then apply a named filter. Any unlisted
            // code does nothing.
            case -3:
                noteBook.ScheduleAct(new int[]{-3},1);
                break;

            case -9:
                noteBook.ScheduleAct(new int[]{-9},1);
                break;

            case -10:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("similar_words_among_learned");
                break;
            case -13:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("words_in_near_day");
                break;
            case -11:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("front_derive_words_among_learned");
                break;
            case -12:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("tail_derive_words_among_learned");
                break;
        }
    }

    public static void disposeAll(){
        if (noteBook != null){
            noteBook.Dispose();
            noteBook = null;

            // toneLib is always set when noteBook is, because getNoteBook builds it.
            toneLib.Dispose();
            toneLib = null;
        }
    }
}
