package com.bradedex.zzplay.data;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.voltmemomobile.PackCore.NoteBook;

public class NoteBookHolder {

    private static NoteBook noteBook = null;

    /**
     * Initial() runs once, right after construction, so callers always receive an initialised
     * notebook.
     */
    public static NoteBook getNoteBook(){
        if (noteBook == null){
            noteBook = new NoteBook();
            noteBook.Initial();
            // The collect book: the words the user keeps, synced with the user's other books.
            noteBook.BookOpenU1(AppUtil.getCollectFilePath(), true);
        }
        return noteBook;
    }

    /**
     * Does nothing if no notebook exists; after disposal the next getNoteBook builds a fresh one.
     */
    public static void disposeNoteBook(){
        if (noteBook != null){
            noteBook.Dispose();
            noteBook = null;
        }
    }

}
