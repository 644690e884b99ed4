/*
 * Holds one question's answer record: the graded answer blocks, the attached image paths, and a
 * 64x64 thumbnail decoded for each image. The JSON constructor fills all three lists and then
 * sorts the blocks by blockIdx, which is the order findAnswerBlock scans them in. toJson writes
 * back only the question index, the blocks and the image paths. Thumbnails are never serialized;
 * they are rebuilt from the image files each time a record is parsed.
 */
package com.bradedex.zzplay.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.bradedex.player.tool.AppUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//用户回答记录
public class AnswerRecord {
    public int questionIdx;
    public ArrayList<AnswerBlock> answerBlocks = new ArrayList<>();
    /**
     * Filled together with thumbnails in the JSON constructor, one path and then its thumbnail, so
     * the same index in both lists refers to the same image.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<Bitmap> thumbnails = new ArrayList<>();

    public static class AnswerBlock {
        public int blockIdx;
        public String userAnswer;
        public String gradeStat;
        public String gradeText;

        public AnswerBlock(){
        }

        /**
         * Missing keys fall back to optInt's 0 and optString's empty string, so an entry with no
         * fields becomes block 0 with empty texts.
         */
        public AnswerBlock(JSONObject json){
            blockIdx = json.optInt("question_block_idx");
            userAnswer = json.optString("user_answer");
            gradeStat = json.optString("grade_stat");
            gradeText = json.optString("grade_text");
        }

        /**
         * Uses the same keys the JSON constructor reads, so a round trip restores the same four
         * fields. A JSONException is printed and null is returned rather than thrown.
         */
        public JSONObject toJson(){
            try {
                JSONObject json = new JSONObject();
                json.put("question_block_idx", blockIdx);
                json.put("user_answer", userAnswer);
                json.put("grade_stat", gradeStat);
                json.put("grade_text", gradeText);
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public AnswerRecord() {
    }

    /**
     * All parsing shares one try block. If an exception occurs partway, anything already added is
     * kept and the remaining answers or images are skipped; an image file that can't be opened is
     * skipped alone.
     */
    public AnswerRecord(JSONObject json) {
        try {
            // optInt gives 0 when question_idx is absent.
            questionIdx = json.optInt("question_idx");
            // answerBlocks
            if(json.has("answer_array")) {
                JSONArray types_array = json.getJSONArray("answer_array");
                for (int i = 0; i < types_array.length(); i++) {
                    JSONObject one_Obj = types_array.getJSONObject(i);
                    AnswerBlock answerBlock = new AnswerBlock(one_Obj);
                    answerBlocks.add(answerBlock);
                }
            }
            // imagePaths
            if(json.has("imagePaths")) {
                JSONArray types_array = json.getJSONArray("imagePaths");
                for (int i = 0; i < types_array.length(); i++) {
                    String imagePath = types_array.getString(i);
                    FileInputStream in;
                    try {
                        in = new FileInputStream(imagePath);
                    } catch (FileNotFoundException e) {
                        // A missing or unreadable image is skipped; the ones after it still load.
                        e.printStackTrace();
                        continue;
                    }
                    Bitmap bitmap;
                    try {
                        // Closing in finally releases the file handle even if decoding throws.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // The thumbnail is cut from the bitmap returned by AppUtil.rotateByExif, not
                    // from the raw decoded one.
                    bitmap = AppUtil.rotateByExif(bitmap, imagePath);
                    imagePaths.add(imagePath);
                    // extractThumbnail scales and center-crops to a 64x64 bitmap.
                    thumbnails.add(ThumbnailUtils.extractThumbnail(bitmap, 64, 64));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs outside the try block, so blocks parsed before a failure are still sorted. The
        // order is ascending blockIdx, e.g. 3,1,2 becomes 1,2,3. Collections.sort is stable, so
        // entries with equal indices keep their JSON order.
        Collections.sort(answerBlocks, new Comparator<AnswerBlock>(){
            @Override
            public int compare(AnswerBlock block1, AnswerBlock block2) {
                return block1.blockIdx - block2.blockIdx;
            }} );
    }

    /**
     * Linear scan that returns the first block with a matching index, or null when none matches.
     * With duplicate indices, the one earliest after sorting is returned.
     */
    public AnswerBlock findAnswerBlock(int question_block_idx){
        for(int i = 0; i < answerBlocks.size(); i++){
            if(answerBlocks.get(i).blockIdx == question_block_idx){
                return answerBlocks.get(i);
            }
        }
        return null;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("question_idx", questionIdx);
            // An empty list leaves its key out entirely. The JSON constructor's has checks then
            // read that back as an empty list.
            if(answerBlocks.size() > 0){
                JSONArray answerArray = new JSONArray();
                json.put("answer_array", answerArray);
                for(int i = 0; i < answerBlocks.size(); i++){
                    answerArray.put(answerBlocks.get(i).toJson());
                }
            }
            if(imagePaths.size() > 0) {
                JSONArray photoArray = new JSONArray();
                json.put("imagePaths", photoArray);
                for (int i = 0; i < imagePaths.size(); i++) {
                    photoArray.put(imagePaths.get(i));
                }
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
