/*
 * Holds one lazily created NoteBook and turns negative filter codes into NoteBook calls.
 * getInstance sets the NoteBook up on first use; release disposes it, so the next call builds a
 * fresh one.
 */
package app.player;

import com.bradedex.voltmemomobile.PackCore.NoteBook;

import app.network.AppHelper;

public class NoteBookHolder {
    private static NoteBook instance;

    public static NoteBook getInstance() {
        if (instance == null) {
            // On first creation the order is Initial, then SetVoiceDir, then OpenVocList with the
            // hash list directory.
            instance = new NoteBook();
            instance.Initial();
            instance.SetVoiceDir(AppHelper.getVoiceDir());
            instance.OpenVocList(AppHelper.getVoiceHashListDir());
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.Dispose();
            instance = null;
        }
    }

    public static void performFilterAction(int lsn) {
        // Goes through getInstance, so the NoteBook is created if needed. Codes -3 and -9 schedule
        // that code as a one-element action list with count 1. Codes -5, -6 and -10 to -13 restart
        // the show, then apply a named filter. Any other value does nothing.
        NoteBook noteBook = NoteBookHolder.getInstance();
        switch (lsn) {
            case -3:
                noteBook.ScheduleAct(new int[]{-3}, 1);
                break;
            case -5:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("show_mark_in_order");
                break;
            case -6:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("words_of_today");
                break;
            case -13:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("words_in_near_day");
                break;
            case -12:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("tail_derive_words_among_learned");
                break;
            case -11:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("front_derive_words_among_learned");
                break;
            case -10:
                noteBook.RestartShowEnd();
                noteBook.AdvanceFilter("similar_words_among_learned");
                break;
            case -9:
                noteBook.ScheduleAct(new int[]{-9}, 1);
                break;
        }
    }
}
