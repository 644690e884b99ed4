/*
 * Keeps the book list: it merges local .cbk files with archive metadata and lays a keyword filter
 * over the inherited display list. scanLocalFiles creates one entry per .cbk file in the storage
 * root. loadFromArchive then decompresses the archive and copies its fields onto local entries of
 * the same name before calling the parent load. filterByKeyword fills filteredEntries; while that
 * list is non-empty every index-based getter reads it, otherwise displayEntries, so each idx must
 * agree with getCount. Each entry carries three parallel '|'-separated lists (lesson steps, voice
 * packs and key=value labels); the lesson methods pick one pack by lesson number and check its
 * .vdict, .vdx and .vfo files in the voice directory.
 */
package app.network;

import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.player.tool.AppUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CbkBookList extends NotebookList {

    /**
     * Entries that matched the last keyword filter; empty means no filter is applied, and getters
     * fall back to displayEntries.
     */
    private ArrayList<NotebookEntry> filteredEntries;

    public CbkBookList() {
        ready = true;
        filteredEntries = new ArrayList<>();
    }

    /**
     * Returns the raw '|'-separated key=value label list (VocSize), which getFilteredKey and
     * getFilteredValue split, e.g. "Part A=120|Part B=80".
     */
    private String getFilteredLessonTitles(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocSize();
        } else {
            return filteredEntries.get(idx).getVocSize();
        }
    }

    /**
     * Returns the '|'-separated lesson step list (VocStep); each item is parsed as a decimal
     * integer by the lesson methods.
     */
    private String getFilteredLsnList(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocStep();
        } else {
            return filteredEntries.get(idx).getVocStep();
        }
    }

    /**
     * Returns the '|'-separated voice pack list (VocZips); its n-th item pairs with the n-th step
     * and the n-th label.
     */
    private String getFilteredVoiceDirs(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocZips();
        } else {
            return filteredEntries.get(idx).getVocZips();
        }
    }

    // Adds the "Recent" keyword to the three most recently modified local books
    public void markRecent() {
        int count = 0;

        // first sort the files by modified time
        HashMap<Integer, Integer> timeIdxMap = new HashMap<>();
        // Calls the NotebookList versions of hasNoUrl and getName rather than this class's
        // filtered overrides, and indexes displayEntries directly.
        for (int i = 0; i < displayEntries.size(); i++) {
            // only books without url are local
            if (super.hasNoUrl(i)) {
                String packageName = super.getName(i);
                String cbkPath = AppHelper.getStorageRootDir() + packageName + ".cbk";
                // Local entries whose .cbk file is not in the storage root are left unmarked.
                if(AppHelper.fileExists(cbkPath) == false) {
                    continue;
                }
                int time = AppHelper.getFileModifiedSeconds(cbkPath);
                // Storing MAX_VALUE minus the time makes the TreeMap's ascending order newest
                // first: times 100 and 200 become keys MAX-100 and MAX-200, so the book modified
                // at 200 comes first. Two books with the same modified second share a key, and the
                // later index replaces the earlier one.
                timeIdxMap.put(Integer.MAX_VALUE - time, i);
            }
            else { // ignore the online book
                continue;
            }
        }

        // mark the most recent
        TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>(timeIdxMap);
        Iterator rIter = treeMap.entrySet().iterator();
        while (rIter.hasNext()) {
            Map.Entry ent = (Map.Entry) rIter.next();
            int t = (int)ent.getKey();
            int i = (int)ent.getValue();
            String filename = displayEntries.get(i).getKeyword();
            // The contains check stops the mark repeating on later calls; an empty keyword becomes
            // "Recent", and "Math" becomes "Math|Recent".
            if (!filename.contains("Recent")) {
                filename = (filename.length() == 0) ? "Recent" : filename + "|Recent";
            }
            displayEntries.get(i).setKeyword(filename);

            count++;
            if (count >= 3) {
                break;
            }
        }
    }

    public void filterByKeyword(String keyword) {
        // Clearing first means an empty keyword removes the filter. Matching is a case-sensitive
        // substring test on the whole keyword string, so "Recent" matches "Math|Recent". A keyword
        // that matches nothing also leaves the list empty, so the getters show the full list
        // again.
        filteredEntries.clear();
        // filter those with keyword
        if (keyword.length() == 0) {
            return;
        }
        for (int i = 0; i < displayEntries.size(); i++) {
            String keywordStr = displayEntries.get(i).getKeyword();
            if(keywordStr.length() > 0 && keywordStr.contains(keyword)) {
                filteredEntries.add(displayEntries.get(i));
            }
        }
    }

    /**
     * Returns VocFiles, the '|'-separated file names that isAllFilesPresent looks for.
     */
    public String getFilteredName(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocFiles();
        } else {
            return filteredEntries.get(idx).getVocFiles();
        }
    }

    public String getFilteredDescription(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocInfo();
        } else {
            return filteredEntries.get(idx).getVocInfo();
        }
    }

    public String getFilteredAuthor(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocUrl();
        } else {
            return filteredEntries.get(idx).getVocUrl();
        }
    }

    /**
     * Returns VocBase, the prefix that getFilteredPath puts before the chosen pack name.
     */
    public String getFilteredDirectory(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getVocBase();
        } else {
            return filteredEntries.get(idx).getVocBase();
        }
    }

    public boolean isPackReady(int idx, int max_lsn) {
        if (isEntryValid(idx) == false) {
            return true;
        }
        String[] seps = getFilteredLsnList(idx).split("\\|");
        String[] vdirs = getFilteredVoiceDirs(idx).split("\\|");
        String[] vsizs = getFilteredLessonTitles(idx).split("\\|");
        // The pack used is the last one whose step is at most max_lsn. With steps "1|11|21" and
        // max_lsn 15, both 15 >= 1 and 15 >= 11 hold but 15 >= 21 does not, so pack 1 is used. If
        // no step qualifies, pack 0 is used. A step that is not a number throws
        // NumberFormatException.
        int idx_last = 0;
        for (int i = 0; i < seps.length; i++) {
            int step = Integer.parseInt(seps[i]);
            if (max_lsn > step - 1) { // step is not counted
                idx_last = i;
            }
        }
        String voiceDir = vdirs[idx_last];
        // The pack's base name with .vdict, .vdx and .vfo appended names three files under
        // AppUtil.getVoiceDir(); all three must exist.
        String baseName = AppHelper.getFileBaseName(voiceDir);
        String dictFile = baseName + ".vdict";
        String indexFile = baseName + ".vdx";
        String samplFile = baseName + ".vfo";

        String dictPath = AppUtil.getVoiceDir() + "/" + dictFile;
        String indexPath = AppUtil.getVoiceDir() + "/" + indexFile;
        String samplPath = AppUtil.getVoiceDir() + "/" + samplFile;

        if (!AppHelper.fileExists(dictPath)) {
            return false;
        }
        if (!AppHelper.fileExists(indexPath)) {
            return false;
        }
        if (!AppHelper.fileExists(samplPath)) {
            return false;
        }

        return true;
    }

    public boolean isAllFilesPresent(int idx) {
        String allFiles = getFilteredName(idx);
        // An empty VocFiles counts as complete; otherwise each '|'-separated name must exist in
        // the voice directory.
        if (allFiles.length() == 0) {
            return true;
        }
        String[] filenames = allFiles.split("\\|");
        for (int i = 0; i < filenames.length; i++) {
            String fullPath = AppUtil.getVoiceDir() + "/" + filenames[i];
            if (!AppHelper.fileExists(fullPath)) {
                return false;
            }
        }
        return true;
    }

    // find missing lsn
    public int findMissingLsn(int idx, int max_lsn) {
        // The method returns step-1 of the first pack whose files are missing. It returns max_lsn
        // when the entry is invalid or when the pack chosen for max_lsn lacks a file, and -1 when
        // every check passes.
        if (isEntryValid(idx) == false) {
            return max_lsn;
        }
        String[] seps = getFilteredLsnList(idx).split("\\|");
        String[] vdirs = getFilteredVoiceDirs(idx).split("\\|");
        String[] vsizs = getFilteredLessonTitles(idx).split("\\|");
        int idx_last = 0;

        // examine every pack of the entry
        for (int i = 0; i < seps.length; i++) {
            int step = Integer.parseInt(seps[i]);
            int lsnExam = step - 1; // step is not counted
            // Passing step as max_lsn makes isPackReady choose this pack when the steps ascend.
            // With steps "1|11" and pack 1 lacking files, isPackReady(idx, 11) fails and 10 is
            // returned.
            if (!isPackReady(idx, lsnExam + 1)) {
                return lsnExam;
            }
            if (max_lsn > lsnExam) {
                idx_last = i;
            }
        }

        // After the loop, the pack chosen for max_lsn is checked again, chosen by the same rule as
        // in isPackReady.
        String voiceDir = vdirs[idx_last];
        String baseName = AppHelper.getFileBaseName(voiceDir);
        String dictFile = baseName + ".vdict";
        String indexFile = baseName + ".vdx";
        String samplFile = baseName + ".vfo";

        String dictPath = AppUtil.getVoiceDir() + "/" + dictFile;
        String indexPath = AppUtil.getVoiceDir() + "/" + indexFile;
        String samplPath = AppUtil.getVoiceDir() + "/" + samplFile;

        if (!AppHelper.fileExists(dictPath)) {
            return max_lsn;
        }
        if (!AppHelper.fileExists(indexPath)) {
            return max_lsn;
        }
        if (!AppHelper.fileExists(samplPath)) {
            return max_lsn;
        }

        return -1; // nothing is missing
    }

    public int findLsnIndex(int idx, int max_lsn) {
        // Returns the index of the pack that isPackReady would check for max_lsn, or 0 for an
        // invalid entry.
        if (isEntryValid(idx) == false) {
            return 0;
        }
        String[] seps = getFilteredLsnList(idx).split("\\|");
        String[] vdirs = getFilteredVoiceDirs(idx).split("\\|");
        String[] vsizs = getFilteredLessonTitles(idx).split("\\|");
        int idx_last = 0;
        for (int i = 0; i < seps.length; i++) {
            int step = Integer.parseInt(seps[i]);
            if (max_lsn > step - 1) { // step is not counted
                idx_last = i;
            }
        }

        return idx_last;
    }

    public String getFilteredValue(int idx, int max_lsn) {
        if (isEntryValid(idx) == false) {
            return "Error";
        }

        String[] seps = getFilteredLsnList(idx).split("\\|");
        String[] vdirs = getFilteredVoiceDirs(idx).split("\\|");
        String[] vsizs = getFilteredLessonTitles(idx).split("\\|");
        int idx_last = 0;

        for (int i = 0; i < seps.length; i++) {
            int step = Integer.parseInt(seps[i]);
            if (max_lsn > step - 1) { // step is not counted
                idx_last = i;
            }
        }

        // split cuts at every '=', so "Unit 1=120" gives "120", "a=b=c" gives "b", and a label
        // without '=' gives "".
        String[] kvs = vsizs[idx_last].split("=");
        if (kvs.length >= 2) {
            return kvs[1];
        } else {
            return "";
        }
    }

    public String getFilteredKey(int idx, int max_lsn) {
        if (isEntryValid(idx) == false) {
            return "Error";
        }
        String[] seps = getFilteredLsnList(idx).split("\\|");
        String[] vdirs = getFilteredVoiceDirs(idx).split("\\|");
        String[] vsizs = getFilteredLessonTitles(idx).split("\\|");
        int idx_last = 0;
        for (int i = 0; i < seps.length; i++) {
            int step = Integer.parseInt(seps[i]);
            if (max_lsn > step - 1) { // step is not counted
                idx_last = i;
            }
        }

        String vsiz = vsizs[idx_last];
        String[] kvs = vsiz.split("=");
        // A label with no '=' comes back whole as kvs[0]. Only a label made solely of '=' signs
        // splits to an empty array, and then the raw label is returned.
        if (kvs.length >= 1) {
            return kvs[0];
        } else {
            return vsiz;
        }
    }

    // entry directory followed by the pack chosen for max_lsn
    public String getFilteredPath(int idx, int max_lsn) {
        if (isEntryValid(idx) == false) {
            return "Error";
        }

        String[] seps = getFilteredLsnList(idx).split("\\|");
        String[] vdirs = getFilteredVoiceDirs(idx).split("\\|");
        String[] vsizs = getFilteredLessonTitles(idx).split("\\|");
        int idx_last = 0;
        for (int i = 0; i < seps.length; i++) {
            int step = Integer.parseInt(seps[i]);
            if (max_lsn > step - 1) { // step is not counted
                idx_last = i;
            }
        }

        String voiceDir = vdirs[idx_last];
        // The base directory and the pack name are joined with no separator added.
        return getFilteredDirectory(idx) + voiceDir;
    }

    // all information are consistent or not?
    public boolean isEntryValid(int idx) {
        String step_str = getFilteredLsnList(idx);
        String zips_str = getFilteredVoiceDirs(idx);
        String sizs_str = getFilteredLessonTitles(idx);

        // Any empty list makes the entry invalid.
        if (step_str.length() == 0 || zips_str.length() == 0 || sizs_str.length() == 0) {
            return false;
        }

        String[] seps = step_str.split("\\|");
        String[] vdirs = zips_str.split("\\|");
        String[] vsizs = sizs_str.split("\\|");

        // split drops trailing empty items, so "1|11|" counts 2 items and "||" counts none. The
        // three lists need equal, non-zero counts: "1|11", "a.zip|b.zip" and "A=1|B=2" pass.
        if (seps.length != 0 && vdirs.length != 0 && vsizs.length != 0) {
            if (vdirs.length == seps.length && seps.length == vsizs.length) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        // The count follows the same list the other getters index, so callers can loop over 0 to
        // getCount()-1.
        if (filteredEntries.size() == 0) {
            return displayEntries.size();
        } else {
            return filteredEntries.size();
        }
    }

    @Override
    public void refreshAll() {
        super.refreshAll();
        // Clearing after the parent refresh drops the filter, so the getters read displayEntries
        // again.
        filteredEntries.clear();
    }

    @Override
    public String getDescription(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getDescription();
        } else {
            return filteredEntries.get(idx).getDescription();
        }
    }

    @Override
    public String getUrl(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getUrl();
        } else {
            return filteredEntries.get(idx).getUrl();
        }
    }

    @Override
    public boolean hasNoUrl(int idx) {
        // Goes through the filtered getUrl, so idx refers to the filtered list whenever one is
        // active.
        return (getUrl(idx).length() == 0);
    }

    // load local files downloaded
    public boolean scanLocalFiles() {
        clearLocal();

        // load local files and add all CBK
        File localDirectory = new File(AppHelper.getStorageRootDir());
        // The name is lower-cased before the test, so ".CBK" also matches. listFiles gives null
        // when the directory is missing or can't be read, and the loop guard then adds nothing.
        File[] localFiles = localDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".cbk");
            }
        });
        for (int i = 0; localFiles != null && i < localFiles.length; i++) {
            String localPath = localFiles[i].getPath();

            // introduce local, empty entries
            String filename = AppHelper.getFileBaseName(localPath);
            String fileTitle = getEntryExtra(localPath);
            // Each new entry gets the file's base name and getEntryExtra's text, with the last two
            // fields empty; loadFromArchive fills in the rest.
            NotebookEntry nbkEntry = new NotebookEntry(filename, fileTitle, "", "");
            localEntries.add(nbkEntry);
        }

        // The result of loadFromArchive is ignored, so this method returns true even when the
        // archive is missing or fails to load.
        loadFromArchive();

        return true;
    }

    @Override
    public String getName(int idx) {
        if (filteredEntries.size() == 0) {
            return displayEntries.get(idx).getName();
        } else {
            return filteredEntries.get(idx).getName();
        }
    }

    /**
     * Decompresses the archive to a temporary XML file, copies its fields onto local entries of
     * the same name, then passes the archive to OfflineCatalog.loadFromArchive. Archive entries
     * without a local file are skipped.
     */
    @Override
    protected boolean loadFromArchive() {
        // buildFilePath gives the archive path; a missing archive returns false before any temp
        // file is created.
        String cbkPath = buildFilePath();
        if (!AppHelper.fileExists(cbkPath)) {
            return false;
        }

        String xmlPath = AppHelper.createTempFilePath();
        // A failed decompression deletes the temp path and returns false.
        if (!ToolKit.decompress_file(cbkPath, xmlPath)) {
            AppHelper.deleteFile(xmlPath);
            return false;
        }

        try {
            NotebookXmlParser parser = new NotebookXmlParser(xmlPath);
            ArrayList<NotebookEntry> entries = parser.getEntries();
            // An empty archive returns false without calling OfflineCatalog.loadFromArchive; finally
            // still deletes the temp file.
            if (entries.size() == 0) {
                return false;
            }
            for (int i = 0; i < entries.size(); i++) {
                String name = entries.get(i).getName();
                String description = entries.get(i).getDescription();
                String keyword = entries.get(i).getKeyword();
                String vocInfo = entries.get(i).getVocInfo();
                String vocUrl = entries.get(i).getVocUrl();
                String vocFiles = entries.get(i).getVocFiles();

                // find the last local entry with the same name
                boolean bFoundCurrent = false;
                int idxCurrent = -1;
                for (int j = 0; j < localEntries.size(); j++) {
                    String filename = localEntries.get(j).getName();
                    if (filename.equals(name)) {
                        bFoundCurrent = true;
                        idxCurrent = j;
                    }
                }
                // Archive fields overwrite those of the matching local entry, while its name stays
                // the same.
                if (bFoundCurrent) {
                    localEntries.get(idxCurrent).setDescription(description);
                    localEntries.get(idxCurrent).setKeyword(keyword);
                    localEntries.get(idxCurrent).setVocInfo(vocInfo);
                    localEntries.get(idxCurrent).setVocUrl(vocUrl);
                    localEntries.get(idxCurrent).setVocFiles(vocFiles);
                    localEntries.get(idxCurrent).setVocStep(entries.get(i).getVocStep());
                    localEntries.get(idxCurrent).setVocZips(entries.get(i).getVocZips());
                    localEntries.get(idxCurrent).setVocBase(entries.get(i).getVocBase());
                    localEntries.get(idxCurrent).setVocSize(entries.get(i).getVocSize());
                }
            }

            return super.loadFromArchive(cbkPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppHelper.deleteFile(xmlPath);
        }
        return false;
    }

    public void deleteBook(String nbk) {
        // delete a CBK path
        String cbkPath = AppHelper.getStorageRootDir() + nbk + ".cbk";
        // A missing .cbk returns before any list is touched, so entries for it remain.
        if (!AppHelper.fileExists(cbkPath)) {
            return;
        }

        // delete file and its modified time record
        AppHelper.deleteFile(cbkPath);
        // cleanModifiedTimeEx is given the path after the file is deleted.
        ToolKit.cleanModifiedTimeEx(cbkPath);

        // remove the first matching entry from every list
        int idxDel = -1;
        // Each list is searched on its own because the same book sits at different indexes in
        // each.
        for (int i = 0; i < filteredEntries.size(); i++) {
            String filename = filteredEntries.get(i).getName();
            if (filename.equals(nbk)) {
                idxDel = i;
                break;
            }
        }
        if (idxDel != -1) {
            filteredEntries.remove(idxDel);
        }
        idxDel = -1;
        for (int i = 0; i < localEntries.size(); i++) {
            String filename = localEntries.get(i).getName();
            if (filename.equals(nbk)) {
                idxDel = i;
                break;
            }
        }
        if (idxDel != -1) {
            localEntries.remove(idxDel);
        }
        idxDel = -1;
        for (int i = 0; i < displayEntries.size(); i++) {
            String filename = displayEntries.get(i).getName();
            if (filename.equals(nbk)) {
                idxDel = i;
                break;
            }
        }
        if (idxDel != -1) {
            displayEntries.remove(idxDel);
        }
        idxDel = -1;
        for (int i = 0; i < entries.size(); i++) {
            String filename = entries.get(i).getName();
            if (filename.equals(nbk)) {
                idxDel = i;
                break;
            }
        }
        if (idxDel != -1) {
            entries.remove(idxDel);
        }
    }
}
