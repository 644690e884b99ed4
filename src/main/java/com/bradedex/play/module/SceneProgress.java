/*
 * Tracks a learner's scenes as read from a NoteBook, each with its lesson ids, unlock flag, medal
 * level and difficulty, plus picked words and per-word error codes for a session. loadScenes must
 * run first: it narrows and sorts the notebook's shown rows, builds one SceneEntry per row and
 * records the book's base name, which getSceneName and isSpecialBook depend on. The index-based
 * getters read the scenes list directly, while unlocking and medal updates write both the
 * in-memory entry and the notebook reached through StudyHolder. For three books, lesson titles are
 * remapped for display through fixed lookup tables.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.zzplay.data.StudyHolder;
import app.network.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Scene Progress. */
public class SceneProgress {

    // Lesson title to the title shown for some books
    private static final Map<String, String> LESSON_MAP_A = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                // Keys are the titles stored in the notebook and values are shifted by 24, so the
                // first lesson shows as the twenty-fifth.
                put("第一课", "第二十五课");
                put("第二课", "第二十六课");
                put("第三课", "第二十七课");
                put("第四课", "第二十八课");
                put("第五课", "第二十九课");
                put("第六课", "第三十课");
                put("第七课", "第三十一课");
                put("第八课", "第三十二课");
                put("第九课", "第三十三课");
                put("第十课", "第三十四课");
                put("第十一课", "第三十五课");
                put("第十二课", "第三十六课");
                put("第十三课", "第三十七课");
                put("第十四课", "第三十八课");
                put("第十五课", "第三十九课");
                put("第十六课", "第四十课");
                put("第十七课", "第四十一课");
                put("第十八课", "第四十二课");
                put("第十九课", "第四十三课");
                put("第二十课", "第四十四课");
                put("第二十一课", "第四十五课");
                put("第二十二课", "第四十六课");
                put("第二十三课", "第四十七课");
                put("第二十四课", "第四十八课");
    }});

    private static final Map<String, String> LESSON_MAP_B = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                // Lessons one to sixteen are shown as seventeen to thirty-two.
                put("第一课", "第十七课");
                put("第二课", "第十八课");
                put("第三课", "第十九课");
                put("第四课", "第二十课");
                put("第五课", "第二十一课");
                put("第六课", "第二十二课");
                put("第七课", "第二十三课");
                put("第八课", "第二十四课");
                put("第九课", "第二十五课");
                put("第十课", "第二十六课");
                put("第十一课", "第二十七课");
                put("第十二课", "第二十八课");
                put("第十三课", "第二十九课");
                put("第十四课", "第三十课");
                put("第十五课", "第三十一课");
                put("第十六课", "第三十二课");
    }});

    private static final Map<String, String> LESSON_MAP_C = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                // Lessons one to twenty-five are shown as twenty-six to fifty.
                put("第一课", "第二十六课");
                put("第二课", "第二十七课");
                put("第三课", "第二十八课");
                put("第四课", "第二十九课");
                put("第五课", "第三十课");
                put("第六课", "第三十一课");
                put("第七课", "第三十二课");
                put("第八课", "第三十三课");
                put("第九课", "第三十四课");
                put("第十课", "第三十五课");
                put("第十一课", "第三十六课");
                put("第十二课", "第三十七课");
                put("第十三课", "第三十八课");
                put("第十四课", "第三十九课");
                put("第十五课", "第四十课");
                put("第十六课", "第四十一课");
                put("第十七课", "第四十二课");
                put("第十八课", "第四十三课");
                put("第十九课", "第四十四课");
                put("第二十课", "第四十五课");
                put("第二十一课", "第四十六课");
                put("第二十二课", "第四十七课");
                put("第二十三课", "第四十八课");
                put("第二十四课", "第四十九课");
                put("第二十五课", "第五十课");
    }});

    /**
     * Compared against the base name set by loadScenes; it is filled once by the static block
     * below and, unlike the lesson maps, is not wrapped as unmodifiable.
     */
    private static final Set<String> SPECIAL_BOOK_NAMES = new HashSet<String>();

    static {
        SPECIAL_BOOK_NAMES.add("新版标准日本语初级上");
        SPECIAL_BOOK_NAMES.add("新版标准日本语初级下");
        SPECIAL_BOOK_NAMES.add("新版标准日本语中级上");
        SPECIAL_BOOK_NAMES.add("新版标准日本语中级下");
        SPECIAL_BOOK_NAMES.add("大家日本语1");
        SPECIAL_BOOK_NAMES.add("大家日本语2");
    }

    private String bookName;
    public boolean modified = false;
    /** Words chosen in ActivityPickWords; the basement studies and challenges these. */
    public ArrayList<String> pickedWords = new ArrayList<String>();
    /**
     * Word to the set of error codes seen for it since the last resetErrorStats; repeats of the
     * same code are counted once.
     */
    public Map<String, Set<Integer>> wordErrors = new HashMap<String, Set<Integer>>();

    /**
     * Seconds since the epoch at the last resetErrorStats, narrowed to int; it is 0 until that
     * method is called.
     */
    private int startTime = 0;

    /** Scene entry. */
    public ArrayList<SceneEntry> scenes = new ArrayList<SceneEntry>();
    public ArrayList<String> sceneKeys = new ArrayList<String>();

    /**
     * Difficulty.
     * @param sceneIndex  Scene index.
     */
    public int getDifficulty(int sceneIndex) {
        return scenes.get(sceneIndex).difficulty;
    }

    public String getSceneName(int sceneIdx) {
        String name = scenes.get(sceneIdx).word;
        String lessonName = "";
        // A switch on a String throws NullPointerException when bookName is null, that is, before
        // loadScenes has run.
        switch (getBookName()) {
            case "新版标准日本语中级下":
                lessonName = LESSON_MAP_B.get(name);
                break;
            case "新版标准日本语初级下":
                lessonName = LESSON_MAP_A.get(name);
                break;
            case "大家日本语2":
                lessonName = LESSON_MAP_C.get(name);
                break;
        }
        // When the book has no table, or the title has no entry, lessonName is null or empty and
        // the stored title is shown; e.g. 第三课 in the table-A book shows as 第二十七课.
        if(TextUtils.isEmpty(lessonName)) {
            return name;
        }
        return lessonName;
    }

    public boolean isUnlocked(int sceneIdx) {
        return scenes.get(sceneIdx).marked;
    }

    public int getMetalLevel(int sceneIdx) {
        return scenes.get(sceneIdx).metalLevel;
    }

    public String getSceneKey(int sceneIdx) {
        return scenes.get(sceneIdx).word;
    }

    public int getSceneCount() {
        return scenes.size();
    }

    public int getPageCount(int sceneIdx) {
        // An empty scene list gives 0 for any index; otherwise the index must be valid and
        // lessonIds must be set.
        if (scenes.size() == 0)
            return 0;
        return scenes.get(sceneIdx).lessonIds.size();
    }

    /**
     * Get the lesson ids for a scene.
     */
    public ArrayList<Integer> getLessonIds(int sceneIndex) {
        return scenes.get(sceneIndex).lessonIds;
    }

    /**
     * Get the schedule turn of the lesson on a page.
     */
    public int getTurnsForPage(int sceneIndex, int pageIndex) {
        int lessonId = scenes.get(sceneIndex).lessonIds.get(pageIndex);
        NoteBook nb = StudyHolder.getNoteBook();
        // The lesson id is first mapped to the notebook's row index, and the schedule turn is read
        // for that row.
        return nb.ScheduleTurn(nb.LessonToIndex(lessonId));
    }

    public void updateMetalLevel(int sceneIdx) {
        int oldLevel = getMetalLevel(sceneIdx);
        ArrayList<Integer> lessonIds = getLessonIds(sceneIdx);
        int newLevel = 0;
        int stage = 0;
        for (int i = 0; i < lessonIds.size(); i++) {
            int lessonId = lessonIds.get(i);
            int index = StudyHolder.getNoteBook().LessonToIndex(lessonId);
            stage += StudyHolder.getNoteBook().ScheduleTurn(index);
        }
        // Sums the lessons' turns and compares the total with the lesson count n: exactly 3n gives
        // level 3, at least 2n gives 2, at least n gives 1, and anything lower gives 0; e.g. turns
        // 3, 3 and 2 with n = 3 sum to 8, which is below 9 but at least 6, so the level is 2.
        if (stage == lessonIds.size() * 3)
            newLevel = 3;
        else if (stage >= lessonIds.size() * 2)
            newLevel = 2;
        else if (stage >= lessonIds.size() * 1)
            newLevel = 1;

        // Writes only on a change, to both the entry and the notebook, keyed by the scene word.
        if (newLevel != oldLevel) {
            // Update level
            scenes.get(sceneIdx).metalLevel = newLevel;
            StudyHolder.getNoteBook().SetSceneMetalLevel(getSceneKey(sceneIdx), newLevel);
        }
    }

    /**
     * Load the scenes from note book.
     */
    public void loadScenes(NoteBook nb) {
        // Resets, filters and sorts the notebook's shown rows with fixed arguments before any row
        // is read; the loop index below refers to this narrowed, sorted view.
        nb.RestartShowEnd();
        nb.SelectString(10, "C", true);
        nb.Sort(0, nb.ShowSize(), 4);
        sceneKeys.clear();
        String word;
        String explain;
        String pure_mark;
        int bronze;
        ArrayList<SceneEntry> localScenes = new ArrayList<SceneEntry>();
        for (int i = 0; i < nb.ShowSize(); i++) {
            SceneEntry sc = new SceneEntry();
            explain = nb.ReadExplain(i);
            // The explain text is a comma-separated list of lesson ids, e.g. "12,3" gives [3, 12]
            // after sorting; an empty or non-numeric part throws NumberFormatException and aborts
            // the load.
            String[] pageStrs = explain.split(",");
            ArrayList<Integer> pages = new ArrayList<Integer>();
            for (int j = 0; j < pageStrs.length; j++) {
                pages.add(Integer.parseInt(pageStrs[j]));
            }
            Collections.sort(pages);
            String blank = nb.ReadBlank(i);
            int diff = 0;
            // S2 is tested first, so a blank that contains both gives difficulty 1; neither gives
            // 0.
            if (blank.contains("S2")) {
                diff = 1;
            } else if (blank.contains("S3")) {
                diff = 2;
            }
            boolean unlocked = false;
            pure_mark = nb.ReadPureMark(i);
            // A scene is unlocked only when its pure mark contains m; an empty mark leaves it
            // locked.
            if (pure_mark.length() > 0) {
                unlocked = pure_mark.contains("m");
            }
            bronze = nb.ReadBronze(i);
            word = nb.ReadWord(i);
            // Drops the first character, so the stored word must be non-empty; the trimmed word is
            // the key later passed to UnlockScene and SetSceneMetalLevel.
            word = word.substring(1);// skip the first character
            sc.word = word;
            sc.marked = unlocked;
            sc.metalLevel = bronze;
            sc.lessonIds = pages;
            sc.difficulty = diff;
            localScenes.add(sc);
        }

        // The list is swapped in only after every row is read, so a failing row leaves the
        // previous scenes in place, though sceneKeys has already been cleared.
        scenes = localScenes;

        // getSceneName and isSpecialBook compare against this base name.
        bookName = AppHelper.getFileBaseName(nb.GetBookName());
    }

    public String getBookName() {
        return bookName;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Get the max lesson id of the last unlocked scene.
     */
    public int getMaxLessonId() {
        // Walks the leading run of unlocked scenes and stops at the first locked one; sc_idx ends
        // at the last scene of that run, or at 0 if scene 0 is locked, and at least one scene must
        // exist.
        int sc_idx = 0;
        for (int i = 0; i < getSceneCount(); i++) {
            if (isUnlocked(i)) {
                if (i > sc_idx)
                    sc_idx = i;
            } else
                break;
        }
        // Starts at 1, so the result is never below 1; e.g. lessons [4, 9, 7] give 9.
        int max = 1;
        ArrayList<Integer> lessonIds = getLessonIds(sc_idx);
        for (int i = 0; i < lessonIds.size(); i++) {
            int lesson = lessonIds.get(i);
            if (lesson > max)
                max = lesson;
        }
        return max;
    }

    public int getMaxUnlockedScene() {
        // Same leading-run scan as getMaxLessonId: an unlocked scene after a locked one is not
        // counted, and 0 is returned both when only scene 0 is unlocked and when none are.
        int max_sc_idx = 0;
        for (int i = 0; i < getSceneCount(); i++) {
            if (isUnlocked(i)) {
                if (i > max_sc_idx)
                    max_sc_idx = i;
            } else
                break;
        }
        return max_sc_idx;
    }

    public int countMasteredScenes() {
        int mastered = 0;
        for (int i = 0; i < scenes.size(); i++) {
            // A scene counts as mastered only when it is unlocked and at level 3 or higher.
            if (isUnlocked(i) && getMetalLevel(i) >= 3)
                mastered++;
        }
        return mastered;
    }

    /**
     * Record word error.
     */
    public void recordWordError(String word, int error_stat) {
        if (wordErrors == null) {
            resetErrorStats();
        }
        // Adds the code to the word's set, creating the set on the word's first error; e.g. codes
        // 1, 2, 1 for one word leave {1, 2}.
        Set<Integer> wordErrs = wordErrors.get(word);
        if(wordErrs == null) {
            wordErrs = new HashSet<Integer>();
            wordErrs.add(error_stat);
            wordErrors.put(word, wordErrs);
        }else {
            wordErrs.add(error_stat);
        }
    }

    public boolean isSpecialBook() {
        // Exact match on the base name; before loadScenes the name is null and the result is
        // false.
        return SPECIAL_BOOK_NAMES.contains(getBookName());
    }

    public boolean hasMasteredScene() {
        // Same test as countMasteredScenes, returning at the first match.
        for (int i = 0; i < scenes.size(); i++) {
            if (isUnlocked(i) && getMetalLevel(i) >= 3)
                return true;
        }
        return false;
    }

    /**
     * Tests if is metal at least.
     * @param scene_index    Scene index.
     * @param metal_level    Metal level.
     */
    public boolean isMetalAtLeast(int scene_index, int metal_level) {
        int metal = getMetalLevel(scene_index);
        return metal >= metal_level;
    }

    /**
     * Reset error stats.
     */
    public void resetErrorStats() {
        // Replaces the map rather than clearing it, so a reference held to the old map keeps its
        // contents.
        wordErrors = new HashMap<String, Set<Integer>>();
        startTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Unlock scene.
     * @param sc_idx Scene index.
     */
    public void unlockScene(int sc_idx) {
        String word = scenes.get(sc_idx).word;
        // Saves the notebook right after the unlock, then sets the in-memory flag; unlike
        // unlockScenes, this runs even when the scene is already unlocked.
        StudyHolder.getNoteBook().UnlockScene(word);
        StudyHolder.getNoteBook().jBookSave();
        scenes.get(sc_idx).marked = true;

        QuestSyncPresenter.markElementSeen(2000);
    }

    /**
     * Unlock scenes.
     */
    public void unlockScenes(ArrayList<Integer> s_list) {
        for (int i = 0; i < s_list.size(); i++) {
            int sc_idx = s_list.get(i);
            // Skips scenes that are already unlocked and saves the notebook once, after the loop;
            // an empty list still saves and notifies.
            if (!isUnlocked(sc_idx)) {
                String word = scenes.get(sc_idx).word;
                StudyHolder.getNoteBook().UnlockScene(word);
                scenes.get(sc_idx).marked = true;
            }
        }
        StudyHolder.getNoteBook().jBookSave();
        QuestSyncPresenter.markElementSeen(2000);
    }

}
