/*
 * Binds a native table of entries addressed by int idx through JNI, with per-entry getters and
 * matching setters for two checksums, a setting, a filename, a modified time and an opcode, plus a
 * CloudName getter. LoadSyncData and SaveSyncData take a path, and all state sits behind the
 * private long handle.
 */
package com.bradedex.voltmemomobile.PackCore;

public class SyncInfo {
    private long nativeHandle;

    public native boolean AddHashInfo(String Hash, String Filename, String Memo);

    public native boolean ExamConvertRedir(String Path);

    public native boolean PrepareHashExam(String Word, String Hash, String Memo);

    public native boolean ProcessFileCompare();

    public native boolean LoadSyncData(String Path);

    public native boolean SaveSyncData(String Path);

    public native void Clear();

    /**
     * Java does no bounds check on idx; Size is the only count exposed for picking valid indexes.
     */
    public native String CloudName(int idx);

    public native String Md5Sum(int idx);

    public native String Sha1Sum(int idx);

    public native void SetSetting(int idx, String name);

    public native String Setting(int idx);

    public native void SetMd5Sum(int idx, String md5sum);

    public native void SetSha1Sum(int idx, String sha1sum);

    public native int Size();

    public native void SetFilename(int idx, String filename);

    public native String Filename(int idx);

    public native boolean LoadDefaultHash(String Filename);

    public native void SetNotebookDir(String PathSet);

    public native String NotebookDir();

    public native void SetModifiedTime(int idx, int modifiedtime);

    public native int ModifiedTime(int idx);

    public native void SetOpcode(int idx, int opcode);

    public native int Opcode(int idx);

    public native void Dispose();

    public native void Initial();
}
