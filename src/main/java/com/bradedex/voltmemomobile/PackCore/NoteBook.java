/*
 * Wraps a native notebook behind JNI: apart from two methods, every member is native and acts on
 * state reached through the private long handle. GetPnb returns that handle as a raw long.
 * jBookSave is the only Java logic: it refuses to save when AppUtil reports low storage, calls the
 * protected native BookSave, and after a successful save stamps the current book's modified time
 * through ToolKit.updateModifiedTimeEx. Most per-entry calls take an int idx, and several reads
 * come in pairs, a String form and an int form with a T suffix.
 */
package com.bradedex.voltmemomobile.PackCore;

import com.bradedex.player.tool.AppUtil;

public class NoteBook
{
	/**
	 * No Java code in this class assigns it, so it stays 0 unless native code writes it; GetPnb
	 * exposes the value unchanged.
	 */
	private long nativeHandle;

    public long GetPnb()
    {
        return nativeHandle;
    }

    public native boolean VocFromMem();

    public native boolean LibReady();

    public native boolean VocDataExist(String word);

    public native boolean VocDataExistInList(String word);

    public native int VocDataSize();

    /**
     * Overloaded with GetVocData(int) below: the String form takes a word, the int form an index,
     * and Java picks the native entry point from the argument's static type.
     */
    public native byte[] GetVocData(String word);

    public native byte[] GetVocData(int idx);

    /**
     * getDataSetVersion and setDataSetVersion pass an int to and from native code with no
     * Java-side copy; GetFileDataVersion takes a path instead.
     */
    public native int getDataSetVersion();

    public native void setDataSetVersion(int dataSetVersion);

    public native int GetFileDataVersion(String path);

    public native String VoiceDir();

    public native void SetVoiceDir(String path);

    public native void VoiceExist(boolean flag);

    public native boolean DirectoryCheck(String path);

    public native void LockScene(String scene);

    public native void UnlockScene(String scene);

    public native int GetShowLevel();

    public native void RestartShowEnd();

    public native void PropertySelect(String property, boolean member);

    public native void AdvanceFilter(String filter);

    public native String GetDefaultDir(int type);

    /**
     * Protected, so code outside this package and its subclasses cannot call it and must go
     * through jBookSave.
     */
    protected native boolean BookSave();

	/**
	 * Returns false without any native call when storage is low; otherwise returns exactly
	 * BookSave's result, so false covers both a skipped and a failed save.
	 */
	public boolean jBookSave()
	{
        // The check comes first so BookSave never starts with too little space; the skip is only
        // logged at debug level.
        if(AppUtil.hasLowStorage()) {
            AppUtil.logDebug("Space not enough, skip booksave");
            return false;
        }
		boolean flag = BookSave();
		// Stamping only on success means a failed save leaves the book's modified time untouched
		// by this method.
		if (flag) {
			// GetCurrentBook is read after the save, so the stamp uses the path native code
			// reports at that point; updateModifiedTimeEx's boolean result is discarded and never
			// changes the returned flag.
			ToolKit.updateModifiedTimeEx(GetCurrentBook());
		}
		return flag;
	}

    public native void BookNew();

    public native boolean BookOpenU1(String path, boolean containBackup);

    /**
     * BookSaveAs is called directly, so jBookSave's low-storage check and modified-time stamp do
     * not apply to it.
     */
    public native boolean BookSaveAs(String path);

    public native boolean EncodeBookOpen(String path, String key);

    public native void BookClear();

    /**
     * Two overloads: this one passes an int array along with the path, the next passes the path
     * alone.
     */
    public native void BinarySave(String path, int[] indient);

    public native void BinarySave(String path);

    public native boolean BinaryRead(String path);

    public native int Size();

    public native int ShowSize();

    public native int WordNum();

    public native String CurrentKey();

    public native String ReadComment(int idx);

    public native String ReadBlank(int idx);

    public native String ReadExplain(int idx);

    public native String ReadDecryptExplain(int idx);

    public native String ReadAnyTime(int idx);

    /**
     * The T forms return an int where ReadAnyTime and ReadReciteTime return a String for the same
     * idx.
     */
    public native int ReadAnyTimeT(int idx);

    public native String ReadReciteTime(int idx);

    public native int ReadReciteTimeT(int idx);

    public native int ReadLesson(int idx);

    public native String ReadPureMark(int idx);

    public native int ReadRock(int idx);

    public native int ReadBronze(int idx);

    public native int ReadIron(int idx);

    public native int ReadTmp(int idx);

    public native boolean IsRecited(int idx);

    public native boolean IdxExist(int idx);

    public native void HideIdx(int idx);

    public native void ClearHideIdxes();

    public native void ModifyComment(int idx, String Comment);

    public native void ModifyBlank(int idx, String Blank);

    public native void ModifyExplain(int idx, String Explain);

    public native boolean ModifyWord(int idx, String Word);

    /**
     * Passes the whole idxes array and one flag in a single native call rather than one call per
     * index.
     */
    public native void SoftDelete(int[] idxes, boolean flag);

    public native boolean Add(String word, String explain);

    public native boolean AddList(int idx, String TmpListName);

    public native boolean SaveList(int idx);

    public native boolean RestartList(int idx);

    public native boolean EraseList(int idx, String TmpListName);

    public native int MakeTodaysWordsToReview(int maxWordnum);

    public native String ReadWord(int idx);

    public native void RandomNewWords(int maxWordnum);

    /**
     * Sort and SortReverse take the same eqStandard, idxStart and idxEnd and each return an int;
     * Java checks no range, so idxStart and idxEnd reach native code as given.
     */
    public native int Sort(int eqStandard, int idxStart, int idxEnd);

    public native int SortReverse(int eqStandard, int idxStart, int idxEnd);

    public native int BookPrint();

    public native void BookAppendMany(String[] wordandexplains, boolean IfUpdate);

    public native int BookShuffle();

    public native boolean BookTypeConsist(String[] type);

    public native int FindString(String content, int idx_Start, int FindType);

    public native void MarkSameExplain(String key);

    public native void BlockOperation(int idx, int difficulty, String key);

    public native String[] PureWordListThoseNeedVoice(String[] wordList);

    public native boolean LackVoiceCheck(String voiceHashPath);

    public native boolean WordExist(String tmpWord);

    public native boolean EraseWord(String word);

    public native boolean IfKeyExist(int idx, String word);

    public native String PathToKey(int idx, String word);

    public native String WordToHashPath(String word);

    /**
     * Overloaded: the two-argument form also passes voiceHashPath, the same kind of path
     * LackVoiceCheck takes.
     */
    public native boolean OpenVocList(String tmpHashList);

    public native boolean OpenVocList(String tmpHashList, String voiceHashPath);

    public native int VoiceCount();

    public native int HashVoiceCount();

    public native boolean AddVoiceData(String hashPath, String word);

    public native String GetCurrentBook();

    public native String GetBookName();

    public native boolean ChangeLib(String tmpPath);

    public native String LibToolName();

    public native boolean IfChanged();

    public native boolean CheckItem(int idx, String word);

    public native void ClearItem(int idx);

    public native boolean BookSaveSelected(int[] idx, String savePath);

    public native void ListPicker(String[] tmpIdx, boolean clear);

    public native boolean NoteBookPicker(String path, boolean forImport);

    public native boolean NoteBookPathPicker(String path, boolean forImport);

    public native boolean WordListPicker(String path, boolean forImport);

    public native boolean LibaryPicker(String path, boolean forImport);

    public native String NoteTypeOfNotebook(String path);

    public native boolean LetterDiff(int idx);

    public native void Test(String content);

    public native boolean CheckBlockRule(String ID);

    public native boolean CheckClearRule(String ID);


    public native boolean LessonLock();

    public native void LevelUpdateModifiedTime();

    public native int PassedLessonNum();

    public native int RecommendLesson();

    public native int LearnedWordNum();

    public native boolean IfLessonRule(String ID);

    public native boolean ScanToLesson();

    public native boolean PossibileOldLesson();

    public native void AjustDefaultLanguageVoice();

    public native void AjustLanguageVoice();

    public native void LevelTmpToRock();

    public native void AllTmpToRockAndUpdateModifiedTime();

    public native String NoteType();

    public native String SubNoteType();

    public native void EraseIdx(int idx);

    public native void EraseNote(int idx);

    public native void Mark(int idx, int markcode);

    public native void MarkToggle(int idx);

    /**
     * Overloaded with ReportPointTime(double) further down; this form passes both timenow and
     * timestart as doubles.
     */
    public native String ReportPointTime(double timenow, double timestart);

    public native void SelectTime(int idx, double timenow, double timestart);

    public native void UpdateModifiedTime(int idx);

    public native void ClearBlank(String key);

    /**
     * Overloaded: a char markcode selects this form, while Mark takes its markcode as an int; the
     * one-argument form passes no markcode.
     */
    public native String ClearMark(int idx, char markcode);

    public native String ClearMark(int idx);

    public native void TextMaker(String path, int TXTmode);

    /**
     * Dispose is a plain native call; the Java object records no lifecycle state, so GetPnb still
     * returns whatever the field holds afterwards.
     */
    public native void Dispose();


    public native boolean TextRead(String path, String noteType);

    public native boolean IfBookNew();

    public native boolean IsExistDeletion();

    public native void ToggleDeletedWords(boolean flag);

    public native String GetIdName(int idx);

    public native int GetYmax();

    public native boolean ScheduleAct(int[] index, int method);

    public native void ReplaceExplain(int idx);

    /**
     * Batch overload of ReplaceExplain(int): one native call for the whole idx array.
     */
    public native void ReplaceExplain(int[] idx);

    public native void NeverReviewThisWord(int idx);

    public native void ItemMethod(int idx, int method, int number, String str);

    public native void ModifyRock(int idx, int Rock);

    public native void ModifyBronze(int idx, int Bronze);

    public native void ModifyIron(int idx, int Iron);

    public native void ModifyTmp(int idx, int Tmp);

    public native void ModifyLevel(int idx, int Level);

    public native void ChangeListOrder(int idx, String[] order);

    public native String[] ListReport(int idx);

    public native void RetreatShowLevel();

    public native int TriggerSecondTutor(String path);

    public native void Initial();

    public native int BaseTurn();

    public native int BaseTurnTime();

    public native int ScheduleWordsCountOfLesson();

    public native String BaseTurnTimeStr();

    public native void TailDerive(int idx);

    public native void FrontDerive(int idx);

    public native String DefaultNoteBookDir();

    public native int DefaultNoteTypeID();

    public native boolean VoiceInHashList(String path, boolean needRc);

    /**
     * ScheduleLesson, ScheduleLessonName, ScheduleTurn, ScheduleTimeT and ScheduleTime below each
     * take the same int i; ScheduleTime and ScheduleTimeT give String and int forms for one i.
     */
    public native int ScheduleSize();

    public native int ScheduleLesson(int i);

    public native String ScheduleLessonName(int i);

    public native int ScheduleTurn(int i);

    public native int ScheduleTimeT(int i);

    public native String ScheduleTime(int i);

    public native boolean CleanNotebookForShare(String OriginNoteBook, String OtherPath);

    public native int WordsNumberOfLesson(int i);

    public native void SetLocale(String key);

    /**
     * SelectString and SelectItem share the parameters idx, key and containTmpList and both return
     * an int.
     */
    public native int SelectString(int idx, String key, boolean containTmpList);

    public native int SelectItem(int idx, String key, boolean containTmpList);

    public native boolean SelectedWordsExport(int[] idx, String dataPath, int category);

    public native int LessonToIndex(int Lesson);

    public native void CollectTime(int idx, int time1, int time2);

    public native String[] ReportLabel();

    public native String[] RcHisNbFileListReport();

    public native boolean SelectWithHashOrderList(String path);

    public native int LessonNum();

    public native String MakerPreview(String TMPPath);

    public native boolean EvalReviewWordsNum(int testarg);


    public native boolean RcHisFreshData();

    public native String RcHisInfoGet(int idx, String Path);

    public native int CountNewWords();

    public native int DistanceTimeToReview(int idx);

    public native String ReportPointTime(double time);

    public native int BestReviewTime(int indexes);

    public native int ReportIntervalNum(double timestart, double timelength);

    public native void ScheduleSetTurn(int idx, int turn);

    public native void ScheduleMove(int[] idx);

    public native double ScheduleAverageTurn();

    public native void TimeDataClear();

    public native void SelectTodaysWordsToReview(int maxWordnum);

    public native void ArrangeRightWrongAfterTime(int timeneeded);

    /**
     * SetSceneMetalLevel and SceneMetalLevel write and read an int keyed by the Scene string;
     * LockScene and UnlockScene take a scene string too.
     */
    public native void SetSceneMetalLevel(String Scene, int Level);

    public native int SceneMetalLevel(String Scene);

}
