/*
 * Holds one course loaded from a JSON file: its lesson groups in order, a map from scene id to
 * group position, and the name, book and teacher fields. loadFromFile reads the file with readFile
 * and passes the text to parseJson, which parses everything into locals and only then replaces the
 * stored state. The step methods treat the items of all groups, taken in order, as one numbered
 * run of steps. They turn a flat step index into a group index and an offset within that group,
 * and back again by counting the steps before a group.
 */
package com.bradedex.play.module;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.bradedex.zzplay.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseInfo {
    private String name = "";
    private String heading;
    private String subtitle;
    private String description; //课程简介
    private int teacherLevel;
    private String teacherName;
    private String teacherIntro;
    private String teacherBio;
    /**
     * Groups in file order; the sizes of their item lists define the flat step numbering used by
     * the step methods below.
     */
    private ArrayList<Good> lessonList = new ArrayList<Good>();

    private String courseCode;
    private int sortOrder;
    private String bgUrl;
    private String coverUrl;
    private int totalCount;
    /** Good id of the course package; -1 until a course is loaded (the video screens save no state then). */
    private int currentStatId = -1;
    /** The word book whose scenes the lesson groups cover. */
    private String bookName = "";

    private ArrayList<Integer> sceneIds;

    private SparseIntArray sceneLessonMap = new SparseIntArray();  //每个Scene 对应的Lesson 序号



    /**
     * Empties only the groups and the scene map; name, book, teacher and currentStatId keep their
     * values, and isBookOwned turns false because it also needs a non-empty list.
     */
    public void clear(){
        lessonList.clear();
        sceneLessonMap.clear();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null only when nothing is loaded; with groups present, an index outside 0..size-1
     * throws IndexOutOfBoundsException from the list.
     */
    public Good getLesson(int good_idx) {
        if(lessonList.size() == 0) {
            return null;
        }
        return lessonList.get(good_idx);
    }

    /**
     * Adds up item counts group by group until the running total passes step_idx. With counts 3,
     * 2, 4, step 4 sees totals 3 then 5, so the result is group 1. A step at or past the total (9
     * here) falls through to 0, as does any step on an empty course; a negative step lands in
     * group 0.
     */
    public int getLessonIndexOf(int step_idx) {
        int count = 0;
        for(int k = 0; k < lessonList.size(); ++k) {
            count += lessonList.get(k).items.size();
            if(step_idx < count) {
                return k;
            }
        }
        return 0;
    }

    /**
     * 根据 sceneId 找到它所在的课程节次
     * @param sceneId
     * @return -1 如果没找到
     */

    public int findLessonOfScene(int sceneId) {
        // SparseIntArray keeps its keys sorted, so this is a binary search; a negative index means
        // no group lists the scene.
        int idx = this.sceneLessonMap.indexOfKey(sceneId);
        if(idx < 0) {
            return -1;
        }
        return this.sceneLessonMap.valueAt(idx);
    }

    /**
     * Returns the flat index of the group's first step; with counts 3, 2, 4, good_idx 2 gives 5.
     * Indices past the last group stop at the list end, so they return the same as
     * countAllSteps().
     */
    public int countStepsBefore(int good_idx) {
        int count = 0;
        for(int i = 0; i < good_idx; ++i) {
            if(i >= lessonList.size()) {
                break;
            }
            count += lessonList.get(i).items.size();
        }
        return count;
    }


    /**
     * Once the running total passes step_idx, subtracting the total before that group gives the
     * offset; with counts 3, 2, 4, step 4 gives 4 - (5 - 2) = 1. Steps past the end return 0; a
     * negative step comes back unchanged because group 0 starts at 0.
     */
    public int getStepInLesson(int step_idx) {
        int count = 0;
        for(int i = 0; i < lessonList.size(); ++i) {
            count += lessonList.get(i).items.size();
            if (step_idx < count) {
                return step_idx - (count - lessonList.get(i).items.size());
            }
        }
        return 0;
    }

    public int getLessonCount() {
        return lessonList.size();
    }

    public int getTeacherLevel() {
        return teacherLevel;
    }

    public String getHeading() {
        return heading;
    }

    public String getSubtitle() {
        return subtitle;
    }


    /**
     * Picks a bundled drawable by the teacher level read in parseJson; levels 5, 6 and 8 share one
     * image, and any other level, including the default 0, gets the default teacher image.
     */
    public int getAvatarResId() {
        switch (teacherLevel) {
            case 1:
                return R.drawable.ic_avatar_t1_akiko;
            case 5:
            case 6:
            case 8:
                return R.drawable.avatar_qingxianglaoshi2;
            case 4:
                return R.drawable.ic_avatar_t4_miuki;
            case 7:
                return R.drawable.avatar_makilaoshi2;
            case 9:
                return R.drawable.avatar_harulaoshi2;
            default:
                return R.drawable.ic_default_teacher;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public ArrayList<Integer> getSceneIds() {
        return sceneIds;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public String getTeacherIntro() {
        return teacherIntro;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTeacherBio() {
        return teacherBio;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCurrentStatId() {
        return currentStatId;
    }


    public int countAllSteps() {
        int count = 0;
        for(int i = 0; i < lessonList.size(); ++i) {
            count += lessonList.get(i).items.size();
        }
        return count;
    }

    /**
     * True only when at least one group is loaded and the stored book equals the argument; a null
     * argument gives false.
     */
    public boolean isBookOwned(String bookName){
        return lessonList.size() > 0 && this.bookName.equals(bookName);
    }

    public boolean isFreeCourse() {
        return false;
    }

    public boolean isBookPurchased(String book_name) {
        return false;
    }

    /**
     * As LessonListLoader.loadFromFile: an unreadable or empty file returns false and keeps what
     * was loaded.
     */
    public boolean loadFromFile(String file_path){
        // readFile returns an empty string on any read failure, so that case stops here before
        // parseJson and nothing is cleared.
        String json_string = readFile(file_path);
        return !TextUtils.isEmpty(json_string) && parseJson(json_string);
    }

    /**
     * Builds every value into locals first, so a missing key or wrong type throws before clear()
     * runs, and a bad file returns false with the earlier course left intact.
     */
    public boolean parseJson(String json_string){
        try {
            JSONObject root_obj = new JSONObject(json_string);
            String new_name = root_obj.getString("name");
            String new_book_name = root_obj.getString("book");
            int new_stat_id = root_obj.getInt("good_id");
            String new_teacher_name = root_obj.getString("teacher_name");
            int new_teacher_level = root_obj.getInt("teacher_level");
            ArrayList<Good> new_lessons = new ArrayList<Good>();
            SparseIntArray new_scene_map = new SparseIntArray();
            JSONArray array = root_obj.getJSONArray("lesson_groups");
            for(int i = 0; i < array.length(); i++) {
                JSONObject group_obj = array.getJSONObject(i);
                ArrayList<ItemDetail> items = new ArrayList<ItemDetail>();
                JSONArray obj_arr = group_obj.getJSONArray("items");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    JSONObject item_obj = obj_arr.getJSONObject(k);
                    Map<String, Integer> res = new HashMap<String, Integer>();
                    // The players read the episode's video id under "sd480".
                    res.put("sd480", item_obj.getJSONObject("resources").getInt("sd480"));
                    items.add(new ItemDetail(item_obj.getString("duration"), item_obj.getString("item_name"),
                            item_obj.getString("item_note"), res));
                }
                Good good = new Good(group_obj.getInt("good_id"), group_obj.getString("good_name"),
                        group_obj.getString("good_title"), "", group_obj.getInt("good_type"), items,
                        0, group_obj.getInt("try_type"));
                obj_arr = group_obj.getJSONArray("images");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    good.images.add(obj_arr.getString(k));
                }
                // Each scene id maps to this group's position, which is new_lessons.size() because
                // the group is added right after; a scene id listed by two groups keeps the later
                // one.
                obj_arr = group_obj.getJSONArray("scene_ids");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    new_scene_map.put(obj_arr.getInt(k), new_lessons.size());
                }
                new_lessons.add(good);
            }
            // Commit step, reached only after every group parsed; the scene map is copied entry by
            // entry into the existing sceneLessonMap rather than replacing the field.
            clear();
            lessonList.addAll(new_lessons);
            for(int k = 0; k < new_scene_map.size(); ++k) {
                sceneLessonMap.put(new_scene_map.keyAt(k), new_scene_map.valueAt(k));
            }
            name = new_name;
            bookName = new_book_name;
            currentStatId = new_stat_id;
            teacherName = new_teacher_name;
            teacherLevel = new_teacher_level;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected String readFile(String file_path) {
        FileInputStream fielInput = null;
        try {
            File file = new File(file_path);
            fielInput  = new FileInputStream(file);
            FileChannel fc = fielInput .getChannel();
            // Maps the whole file read-only and decodes it with the platform default charset; the
            // finally block closes the stream even after this return.
            MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            String result = Charset.defaultCharset().decode(byteBuffer).toString();

            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fielInput != null) {
                try {
                    fielInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

}
