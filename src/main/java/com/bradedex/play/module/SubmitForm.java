/*
 * Models one assignment form built from a JSON object: its title, media links, type, submit
 * requirement and its questions. Each question is a Question2 subclass chosen by the form type.
 * The constructor reads the object with opt calls, so missing keys become defaults, and it adds
 * the URL prefix to non-empty media paths. Record forms and forms with a submit requirement keep
 * at most one question. Upload targets are set later through the put-URL setters, and toJson
 * writes the parsed fields back out.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业相关的结构
 */

public class SubmitForm {
    /**
     * Values of the form's type field, compared against by createQuestion and the count methods.
     */
    public static final String TYPE_RECORD = "record";
    public static final String TYPE_TAKE_PHOTO = "take_photo";
    public static final String TYPE_MULTI_CHOICE = "multi_choice";
    public static final String TYPE_SINGLE_CHOICE = "single_choice";
    public static final String TYPE_INPUT = "input";

    private String type;
    private String title;
    private String decipherText;
    private String voiceUrl;
    private String voiceText;
    private String imageUrl;
    private double imageRatio;
    private String submitRequire;
    private int index;
    private List<String> voicePutUrls;
    private List<String> imagePutUrls;
    private ArrayList<Question2> questions;     // 某个Submit的多个问题列表
    /**
     * Photos allowed per question; 9 unless max_photo_count overrides it, and multiplied by the
     * question count in getPhotoCount.
     */
    public int maxPhotoCount = 9;



    public SubmitForm(String json_url_prefix, JSONObject obj) {
        // The lists are created before the null check, so getters never meet null lists, even for
        // a form built from null.
        submitRequire = "";
        voicePutUrls = new ArrayList<>();
        imagePutUrls = new ArrayList<>();
        this.questions = new ArrayList<>();

        if(obj == null) {
            return;
        }


        try {
            // optString gives an empty string for a missing key, so these fields end up empty
            // rather than null; imageRatio is -1.0 when absent.
            title = obj.optString("title");
            voiceUrl = obj.optString("voice_url");
            voiceText = obj.optString("voice_text");
            decipherText = obj.optString("decipher_text");
            imageUrl = obj.optString("image_url");
            imageRatio = obj.optDouble("image_ratio", -1.0);
            // The prefix goes only onto non-empty paths, so a missing link stays empty instead of
            // becoming the bare prefix.
            if (!TextUtils.isEmpty(voiceUrl)) {
                voiceUrl = json_url_prefix + voiceUrl;
            }
            if(!TextUtils.isEmpty(imageUrl)) {
                imageUrl = json_url_prefix + imageUrl;
            }

            // type must be set before the questions loop, because createQuestion switches on it.
            type = obj.optString("type");
            submitRequire = obj.optString("submit_require", "");

            maxPhotoCount = obj.optInt("max_photo_count", 9);


            if (obj.has("questions")) {
                this.questions.clear();
                JSONArray objArray = obj.getJSONArray("questions");
                for (int k = 0; k < objArray.length(); k++) {
                    Question2 question = createQuestion(k, json_url_prefix, objArray.getJSONObject(k));
                    if (question != null) {
                        this.questions.add(question);
                        //record and submitRequire 两种情况下每个form只允许一个问题
                        if (TYPE_RECORD.equals(type) || !TextUtils.isEmpty(submitRequire)) {
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Record, take_photo and any other type, including an empty one, get a PlainQuestion; idx is
     * the position in the source array, not in the kept list.
     */
    private Question2 createQuestion(int idx, String json_url_prefix, JSONObject obj) {
        if(obj == null) {
            return null;
        }


        switch (type) {
            case TYPE_RECORD:
            case TYPE_TAKE_PHOTO:
            default:
                return new Question2.PlainQuestion(idx, json_url_prefix, obj);

            case TYPE_SINGLE_CHOICE:
            case TYPE_MULTI_CHOICE:
                    return new Question2.ChoiceQuestion(idx, json_url_prefix, obj);
            case TYPE_INPUT:
                    return new Question2.FillBlankQuestion(idx, json_url_prefix, obj);
        }
    }


    public String getDecipherText() {
        return decipherText;
    }


    public int getIndex() {
        return index;
    }

    public List<String> getImagePutUrls() {
        return Collections.unmodifiableList(this.imagePutUrls);
    }

    public double getImageRatio(){
        return imageRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Question2 getQuestion(int idx) {
        // Returns null for an empty list or an index outside 0..size-1 instead of throwing.
        if((this.questions == null) || (this.questions.isEmpty())) {
            return null;
        }
        if((idx < 0) || (idx >= this.questions.size())) {
            return null;
        }
        return this.questions.get(idx);
    }


    public int getQuestionCount() {
        if(this.questions == null) {
            return 0;
        }
        return this.questions.size();
    }

    /**
     * The question's own type wins when it is non-empty; otherwise the form's type is used.
     */
    public String getQuestionLabel(int idx) {
        Question2 q = this.getQuestion(idx);
        if(q != null && !TextUtils.isEmpty(q.getQuestionType())) {
            return q.getQuestionType();
        }
        return this.type;
    }


    /**
     * Only take_photo forms count photos; two questions with the default limit give 2 × 9 = 18.
     */
    public int getPhotoCount(){
        int photoCount = 0;
        if(TYPE_TAKE_PHOTO.equals(type)) {
            photoCount += this.questions.size() * this.maxPhotoCount;
        }

        return photoCount;
    }


    public String getSubmitRequire() {
        return submitRequire;
    }

    /**
     * Record forms need one recording per question, and the constructor keeps at most one question
     * for them, so this is 0 or 1.
     */
    public int getRecordCount() {
        int recordCount = 0;
        if(TYPE_RECORD.equals(type)) {
            recordCount += this.questions.size();
        }
        return recordCount;
    }


    public String getTitle() {
        return title;
    }


    public String getType() {
        return type;
    }


    public List<String> getVoicePutUrls() {
        return Collections.unmodifiableList(this.voicePutUrls);
    }


    public String getVoiceText() {
        return voiceText;
    }


    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Copies the entries into the owned list, and null or empty input leaves it empty;
     * getImagePutUrls hands out a read-only view of that same list.
     */
    public void setImagePutUrls(List<String> imagePutUrls) {
        this.imagePutUrls.clear();
        if(imagePutUrls != null && !imagePutUrls.isEmpty()) {
            this.imagePutUrls.addAll(imagePutUrls);
        }
    }

    public void setVoicePutUrls(List<String> voicePutUrls) {
        this.voicePutUrls.clear();
        if(voicePutUrls != null && !voicePutUrls.isEmpty()) {
            this.voicePutUrls.addAll(voicePutUrls);
        }
    }

    /**
     * URLs are written as stored, so they already carry the prefix. maxPhotoCount, index and the
     * put URLs are left out, and the questions key appears only when there are questions. Returns
     * null if serialising fails.
     */
    public JSONObject toJson() {
        try {
            JSONObject result = new JSONObject();
            result.put("title", this.title);
            result.put("voice_url", this.voiceUrl);
            result.put("voice_text", this.voiceText);
            result.put("decipher_text", this.decipherText);
            result.put("image_url", this.imageUrl);
            result.put("image_ratio", this.imageRatio);
            result.put("type", this.type);
            result.put("submit_require", this.submitRequire);

            if(this.questions != null && !this.questions.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Question2 question : this.questions) {
                    array.put(question.toJson());
                }

                result.put("questions", array);
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
