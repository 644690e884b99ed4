/*
 * Collects static native utilities that use no instance or handle: sync and upgrade calls, IniRead
 * and IniSaveFile key access, file and voice checks, per-book modified-time get, set, update and
 * clean, compress and decompress between a file and a ZIPPath, logging, and kanatoromaji text
 * conversion.
 */
package com.bradedex.voltmemomobile.PackCore;

public class ToolKit {

    public static native int Sync(String NoteBookToSyncPath, String RemoteCostomSyncFilesDir, String SyncInfoPath);

    public static native int Upgrade(String old_path, String new_path);

    public static native int SpeicalUpgrade(String path, String original, int dblibtype);

    public static native boolean IniSaveFile(String Key, String ContentSettings, int Code);

    public static native String IniRead(String Key, String ContentSettings);

    public static native boolean TryReadAll(String Path);

    public static native int GetNoteTypeID();

    public static native void SetDefaultNoteTypeID(int tid);

    public static native boolean ValidateVoice(String Path);

    public static native int getModifiedTimeEx(String BookPath);

    public static native boolean setModifiedTimeEx(String BookPath, int ModifiedTime);

    /**
     * NoteBook.jBookSave calls this with the current book path after a successful save and ignores
     * the boolean it returns.
     */
    public static native boolean updateModifiedTimeEx(String BookPath);

    public static native boolean cleanModifiedTimeEx(String BookPath);

    public static native boolean compress_file(String FilePath, String ZIPPath);

    public static native boolean decompress_file(String ZIPPath, String outpath);

    public static native String pure_voice_split(String prefix);

    public static native boolean set_log_path(String Path);

    public static native boolean save_to_log(String content);

    public static native String kanatoromaji(String content);

}
