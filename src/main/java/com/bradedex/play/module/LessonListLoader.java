/*
 * Parses a course catalogue from JSON text into a list of Lesson entries and a list of
 * LessonArrange groups, plus the course name, version fields and sales phone. loadFromFile reads a
 * file through readFile and passes the text to parseJson. readRawResource reads a bundled raw
 * resource into a string instead. parseJson clears both lists first and then fills each field as
 * it reads it. Callers reach the result through getters that return the live lists.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.player.tool.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonListLoader {
    private String courseName = "";
    private String version = "";
    private int versionCode = 0;
    private String salePhone;
    /**
     * This is the live list returned by getLessons; parseJson clears and refills it in place, so
     * callers holding it see every change.
     */
    private ArrayList<Lesson> lessons = new ArrayList<Lesson>();
    /**
     * Replaced by a fresh list on each parse; clear() empties the old object first, so a list
     * taken earlier through getArrangeList ends up empty instead of keeping the old groups.
     */
    private ArrayList<LessonArrange> arrangeList = new ArrayList<>();


    public void clear(){
        lessons.clear();
        arrangeList.clear();
    }

    /**
     * One catalogue entry, filled field by field in parseJson; as a non-static inner class it is
     * created from a loader instance.
     */
    public class Lesson{
        public String name;
        public String type;
        public String teacherInfo;
        public String location;
        public String length;
        public String simpleInfo;
        public String imgUrl;

        public int goodId;
        public String deal;
        public String goodPrice;
        public int goodType;
        public ArrayList<String> introImgs;
        public LessonDetail detail;
        public ArrayList<TryItem> tryItems;
        public ArrayList<String> lessonItems;
    }

    public class LessonArrange {
        /**
         * js 中的字典，只有一个成员。这里用key当 className，items当items;
         */
        public String className;
        public ArrayList<String> items;

        public LessonArrange(String className, ArrayList<String> items) {
            this.className = className;
            this.items = items;
        }
    }



    public class TryItem{
        public String name;
        public String duration;
        public String link;
    }

    public class LessonDetail{
        public String textContent;
        public ArrayList<String> itemDetails;
    }


    /**
     * Each element must be an object, and only the first key its iterator yields is used, with
     * that key's array as the items. An empty object, or a first key whose value is not an array,
     * is skipped, so the result can be shorter than the input. A non-object element or a
     * non-string item throws JSONException to the caller.
     */
    public ArrayList<LessonArrange> parseArrangeList(JSONArray json_array_object) throws JSONException {
        /**
         * 示例数据
         *[
         *    {
         *        "体验课": [
         *            "特色小课程",
         *            "日语发音课程"
         *        ]
         *    },
         *    {
         *        "阶段A": [
         *            "入门日语直通车",
         *            "楷书字帖"
         *        ]
         *    },
         *    {
         *        "阶段B": [
         *            "基础单词课程",
         *            "基础语法课程",
         *            "基础日语听力课程",
         *            "基础五十音课程（中级）"
         *        ]
         *    }
         *
         */
        ArrayList<LessonArrange> arrange_list = new ArrayList<>();
        for (int i = 0; i < json_array_object.length(); i++) {
            JSONObject obj = json_array_object.getJSONObject(i);
            Iterator key_iterator = obj.keys();
            if(key_iterator.hasNext()) {
                String class_name = (String) key_iterator.next();
                Object class_obj = obj.get(class_name);
                if ((class_obj instanceof JSONArray)) {
                    JSONArray array_obj = (JSONArray) class_obj;
                    ArrayList<String> class_items = new ArrayList<>();
                    for (int j = 0; j < array_obj.length(); j++) {
                        class_items.add(array_obj.getString(j));
                    }

                    arrange_list.add(new LessonArrange(class_name, class_items));
                }
            }
        }

        return arrange_list;
    }


    public ArrayList<LessonArrange> getArrangeList() {
        return arrangeList;
    }


    public ArrayList<Lesson> getLessons() {
        return lessons;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getSalePhone() {
        return salePhone;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * An empty or unreadable file returns false before parseJson, so the previously loaded data
     * stays.
     */
    public boolean loadFromFile(String file_path){
        String json_string = readFile(file_path);
        if(TextUtils.isEmpty(json_string)){
            AppUtil.logDebug("no lesson list data of json");
            return false;
        }else{
            return parseJson(json_string);
        }
    }


    public boolean parseJson(String json_string){
        // Clearing comes before parsing, so malformed JSON returns false with the lists emptied or
        // only partly refilled and the header fields possibly already overwritten.
        clear();
        try {
            JSONObject root_obj = new JSONObject(json_string);
            courseName = root_obj.getString("name");
            version = root_obj.getString("version");
            versionCode = root_obj.getInt("version_code");
            salePhone = root_obj.getString("sale_contact_phone");
            // Parsed before the lessons, so a bad arrange list fails the whole parse before any
            // lesson is added.
            arrangeList = parseArrangeList(root_obj.getJSONArray("lesson_arrange_list"));
            JSONArray array = root_obj.getJSONArray("lesson_list");
            // Every key below is read with a get call, so one missing or mistyped field aborts the
            // loop; the lessons added before it stay in the list.
            for(int i = 0; i < array.length(); i++) {
                JSONObject lesson_obj = array.getJSONObject(i);
                Lesson lesson = new Lesson();
                lesson.name = lesson_obj.getString("lesson_name");
                lesson.type = lesson_obj.getString("lesson_type");
                lesson.location = lesson_obj.getString("lesson_location");
                lesson.teacherInfo = lesson_obj.getString("teacher_info");
                lesson.simpleInfo = lesson_obj.getString("lesson_simple_info");
                lesson.imgUrl = lesson_obj.getString("lesson_img_url");
                lesson.length = lesson_obj.getString("lesson_length");
                lesson.deal = lesson_obj.getString("deal");
                lesson.goodPrice = lesson_obj.getString("good_price");
                lesson.goodType = lesson_obj.getInt("good_type");
                lesson.goodId = lesson_obj.getInt("good_id");

                JSONObject detail_obj = lesson_obj.getJSONObject("lesson_detail");
                lesson.detail = new LessonDetail();
                lesson.detail.textContent = detail_obj.getString("detail_text_content");
                lesson.detail.itemDetails = new ArrayList<String>();
                JSONArray obj_arr = detail_obj.getJSONArray("item_detail_list");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    String item = obj_arr.getString(k);
                    lesson.detail.itemDetails.add(item);
                }

                lesson.introImgs = new ArrayList<String>();
                obj_arr = lesson_obj.getJSONArray("intro_img_list");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    String item = obj_arr.getString(k);
                    lesson.introImgs.add(item);
                }

                lesson.tryItems = new ArrayList<TryItem>();
                obj_arr = lesson_obj.getJSONArray("try_item_list");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    JSONObject item_obj = obj_arr.getJSONObject(k);
                    TryItem try_item = new TryItem();
                    try_item.name = item_obj.getString("item_name");
                    try_item.duration = item_obj.getString("item_duration");
                    try_item.link = item_obj.getString("item_link");
                    lesson.tryItems.add(try_item);
                }

                lesson.lessonItems = new ArrayList<String>();
                obj_arr = lesson_obj.getJSONArray("lesson_item_list");
                for(int k = 0; k < obj_arr.length(); ++k) {
                    String item = obj_arr.getString(k);
                    lesson.lessonItems.add(item);
                }

                lessons.add(lesson);
            }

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
            // Maps the whole file read-only and decodes it with the platform default charset; a
            // missing file or I/O error returns the empty string at the end.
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


    /**
     * Copies the resource one byte at a time into a buffer and decodes it with the platform
     * default charset; an I/O error returns an empty string. An unknown resource id makes
     * openRawResource throw before the try block.
     */
    protected String readRawResource(int res_id) {
        InputStream inputStream = CiDaoApplication.getAppContext().getResources().openRawResource(res_id);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            return byteArrayOutputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }


}
