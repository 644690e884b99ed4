/*
 * Models a user's answers to quest questions and converts them to and from JSON. The abstract base
 * holds the question index, stored as "question_idx". Four nested subclasses each keep their own
 * answer state, decide through isAnswered whether it is complete, and serialize it with toJson.
 * Each JSON constructor reads the keys its class's toJson writes, so an object can be rebuilt from
 * its own output. Each toJson writes nothing, not even the index, while its choices, voice path,
 * image paths or block list is empty. JSONException is caught and printed rather than thrown.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Question {
    public abstract JSONObject toJson();
    public abstract boolean isAnswered();

    public Question(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    private int questionId;

    /**
     * With a null object the index stays 0; optInt also yields 0 when "question_idx" is missing.
     */
    public Question(JSONObject jsonObject) {
        if (jsonObject == null) return;
        this.questionId = jsonObject.optInt("question_idx");
    }

    /**
     * Multiple-choice answer: an ordered list of chosen option numbers plus an optional grade.
     * setGrade sets "right" or "wrong", while the grade text comes only from JSON.
     */
    public static class ChoiceQuestion extends Question {
        /**
         * Appends only when the value is not already chosen, so this method never adds duplicates.
         */
        public void addChoice(Integer which) {
            if (!choices.contains(which)) {
                choices.add(which);
            }
        }

        public void setChoice(Integer which) {
            choices.clear();
            choices.add(which);
        }

        /**
         * Callers get a read-only view; changes go through addChoice, setChoice and removeChoice.
         */
        public List<Integer> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        /**
         * Because the argument is an Integer, remove resolves to remove(Object) and deletes the
         * value, not the element at that position. For example, with choices [2, 0],
         * removeChoice(0) leaves [2].
         */
        public void removeChoice(Integer which) {
            if (choices.contains(which)) {
                choices.remove(which);
            }
        }

        public void setGrade(boolean isCorrect) {
            if (isCorrect) {
                gradeStat = "right";
            } else {
                gradeStat = "wrong";
            }
        }

        public ChoiceQuestion(int questionId) {
            super(questionId);
        }

        @Override
        public boolean isAnswered() {
            if (choices != null && choices.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                // With no choices the result is an empty object, so a grade set without a choice
                // is not written.
                if (choices != null && choices.size() > 0) {
                    jo.put("question_idx", getQuestionId());
                    JSONArray jaChoices = new JSONArray();
                    for (Integer choice : choices) {
                        jaChoices.put(choice.intValue());
                    }
                    jo.put("user_choices", jaChoices);
                    if (!TextUtils.isEmpty(gradeStat)) {
                        jo.put("grade_stat", gradeStat);
                    }
                    if (!TextUtils.isEmpty(gradeText)) {
                        jo.put("grade_text", gradeText);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        public ChoiceQuestion(JSONObject jsonObject) {
            super(jsonObject);
            try {
                // Grade fields are read only together with "user_choices"; without that key the
                // list stays empty and the grades stay null.
                if (jsonObject.has("user_choices")) {
                    choices.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("user_choices");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries that are not numbers become -1 instead of stopping the parse.
                        choices.add(jsonArray.optInt(i, -1));
                    }
                    gradeStat = jsonObject.optString("grade_stat");
                    gradeText = jsonObject.optString("grade_text");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private List<Integer> choices = new ArrayList<>();
        private String gradeStat;
        private String gradeText;
    }

    /**
     * Voice answer: a recorded file path, its length and whether it has been sent.
     */
    public static class VoiceQuestion extends Question {
        public int getVoiceLength() {
            return voiceLength;
        }

        public String getVoicePath() {
            return voicePath;
        }

        public void setVoiceLength(int voiceLength) {
            this.voiceLength = voiceLength;
        }

        /**
         * Path and sent flag are set together; isAnswered needs both a non-empty path and a true
         * flag.
         */
        public void setVoice(String answer, boolean sendStat) {
            this.voicePath = answer;
            this.sendStat = sendStat;
        }

        public VoiceQuestion(int questionId) {
            super(questionId);
        }

        /**
         * Missing keys give an empty path, length 0 and sendStat false, so the question reads as
         * unanswered.
         */
        public VoiceQuestion(JSONObject jsonObject) {
            super(jsonObject);
            if (jsonObject == null) return;
            voicePath = jsonObject.optString("voice_path");
            voiceLength = jsonObject.optInt("voice_length", 0);
            sendStat = jsonObject.optBoolean("send_stat");
        }

        @Override
        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                if (!TextUtils.isEmpty(voicePath)) {
                    jo.put("question_idx", getQuestionId());
                    jo.put("voice_path", voicePath);
                    jo.put("voice_length", voiceLength);
                    jo.put("send_stat", sendStat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        @Override
        public boolean isAnswered() {
            if (!TextUtils.isEmpty(voicePath) && sendStat) {
                return true;
            } else {
                return false;
            }
        }

        private String voicePath;
        private int voiceLength;
        private boolean sendStat;
    }

    /**
     * Image answer kept as two parallel lists, where the same index in imagePaths and sendStats
     * refers to one image and its sent flag.
     */
    public static class ImageQuestion extends Question {
        public ImageQuestion(int questionId) {
            super(questionId);
        }

        public ImageQuestion(JSONObject jsonObject) {
            super(jsonObject);
            if (jsonObject == null) return;
            try {
                // getString and getBoolean throw on an entry of the wrong type; the catch then
                // leaves the lists filled up to that entry.
                if (jsonObject.has("image_paths")) {
                    imagePaths.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("image_paths");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        imagePaths.add(jsonArray.getString(i));
                    }
                }
                if (jsonObject.has("send_stat")) {
                    sendStats.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("send_stat");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        sendStats.add(jsonArray.getBoolean(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Checks only the flags that exist and returns true when there are none, so isAnswered
         * then needs just one path.
         */
        private boolean allSent() {
            for (int i = 0; i < sendStats.size(); i++) {
                if (!sendStats.get(i)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isAnswered() {
            if (imagePaths != null && imagePaths.size() > 0) {
                return allSent();
            } else {
                return false;
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                if (imagePaths != null && imagePaths.size() > 0) {
                    jo.put("question_idx", getQuestionId());
                    JSONArray jaPaths = new JSONArray();
                    for (int i = 0; i < imagePaths.size(); i++) {
                        jaPaths.put(imagePaths.get(i));
                    }
                    jo.put("image_paths", jaPaths);
                    JSONArray jaSendStats = new JSONArray();
                    for (int i = 0; i < sendStats.size(); i++) {
                        jaSendStats.put(sendStats.get(i));
                    }
                    jo.put("send_stat", jaSendStats);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        /**
         * Returns the new index, which is the same in both lists, or -1 when the path is already
         * present, in which case nothing changes.
         */
        public int addImage(String path, boolean state) {
            if (!imagePaths.contains(path)) {
                imagePaths.add(path);
                sendStats.add(state);
                return imagePaths.size() - 1;
            }
            return -1;
        }

        /**
         * Appends paths without matching flags, so sendStats can become shorter than imagePaths.
         * The index-based methods below therefore check each list's size separately.
         */
        public void addImages(List<String> paths) {
            if (paths != null && paths.size() > 0) {
                imagePaths.addAll(paths);
            }
        }

        /**
         * An index valid only for imagePaths is ignored like any out-of-range one.
         */
        public void setImage(int idx, String path, boolean state) {
            if (idx >= 0 && idx < imagePaths.size() && idx < sendStats.size()) {
                imagePaths.set(idx, path);
                sendStats.set(idx, state);
            }
        }

        public void clearImages() {
            imagePaths.clear();
            sendStats.clear();
        }

        public int getImageCount() {
            if (imagePaths != null) {
                return imagePaths.size();
            } else {
                return 0;
            }
        }

        public List<String> getImagePaths() {
            return Collections.unmodifiableList(imagePaths);
        }

        public List<Boolean> getSendStats() {
            return Collections.unmodifiableList(sendStats);
        }

        public boolean isSendStatAt(int idx) {
            if (idx >= 0 && idx < sendStats.size()) {
                return sendStats.get(idx);
            } else {
                return false;
            }
        }

        /**
         * Returns "" when the index is out of range. The flag is removed only if that index exists
         * in sendStats. Example: paths [a, b, c] with flags [true, false, true]; removeImage(1)
         * returns b and leaves [a, c] and [true, true].
         */
        public String removeImage(int idx) {
            String imagePath = "";
            if (idx >= 0 && idx < imagePaths.size()) {
                imagePath = imagePaths.get(idx);
                imagePaths.remove(idx);
                if (idx < sendStats.size()) {
                    sendStats.remove(idx);
                }
            }
            return imagePath;
        }

        private ArrayList<String> imagePaths = new ArrayList<>();
        private List<Boolean> sendStats = new ArrayList<>();
    }

    /**
     * Fill-in answer made of BlockAnswer entries, one per blank, matched by blockIdx rather than
     * by list position. blockCount is the number of entries required and is set only through
     * setBlockCount.
     */
    public static class BlockQuestion extends Question {
        public BlockQuestion(int questionId) {
            super(questionId);
            blockCount = 0;
            blocks = new ArrayList<>();
        }

        /**
         * blockCount is not read from JSON, so it stays 0 until setBlockCount is called. An entry
         * that is not an object stops the parse but keeps the blocks already read.
         */
        public BlockQuestion(JSONObject jsonObject) {
            super(jsonObject);
            blockCount = 0;
            blocks = new ArrayList<>();
            if (jsonObject == null) return;
            try {
                if (jsonObject.has("answer_array")) {
                    blocks.clear();
                    JSONArray jaAnswers = jsonObject.getJSONArray("answer_array");
                    for (int i = 0; i < jaAnswers.length(); i++) {
                        JSONObject joBlock = jaAnswers.getJSONObject(i);
                        blocks.add(new BlockAnswer(joBlock));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Linear search by index; a miss appends a new empty entry, so even isBlockCorrect grows
         * the list.
         */
        private BlockAnswer findOrCreateBlock(int question_block_idx) {
            for (BlockAnswer blockAnswer : blocks) {
                if (blockAnswer.blockIdx == question_block_idx) {
                    return blockAnswer;
                }
            }
            BlockAnswer blockAnswer = new BlockAnswer(question_block_idx);
            blocks.add(blockAnswer);
            return blockAnswer;
        }

        /**
         * Returns true only when there are at least blockCount entries and each has a non-empty
         * answer. Example: with blockCount 3 and blanks 0 and 1 answered, the result is false;
         * answering blank 2 makes it true. An empty entry left by isBlockCorrect(5) would make it
         * false again.
         */
        @Override
        public boolean isAnswered() {
            if (blocks != null && !blocks.isEmpty()) {
                if (blocks.size() < blockCount) {
                    return false;
                }
                for (BlockAnswer blockAnswer : blocks) {
                    if (blockAnswer != null && !TextUtils.isEmpty(blockAnswer.userAnswer)) {
                        continue;
                    } else {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Entries whose own JSON is empty are skipped. If blocks exist but none has content, the
         * result carries only "question_idx" and no "answer_array".
         */
        @Override
        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                if (blocks != null && blocks.size() > 0) {
                    jo.put("question_idx", getQuestionId());
                    JSONArray jaBlocks = new JSONArray();
                    for (int i = 0; i < blocks.size(); i++) {
                        if (blocks.get(i).toJson().length() > 0) {
                            jaBlocks.put(blocks.get(i).toJson());
                        }
                    }
                    if (jaBlocks.length() > 0) {
                        jo.put("answer_array", jaBlocks);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        /**
         * One blank's answer and grade; the enclosing class reads and writes these private fields
         * directly.
         */
        public static class BlockAnswer {
            /**
             * Entries from JSON get "" for absent strings, while the int constructor leaves them
             * null; toJson and isAnswered treat both as unset.
             */
            public BlockAnswer(JSONObject joBlock) {
                blockIdx = joBlock.optInt("question_block_idx");
                userAnswer = joBlock.optString("user_answer");
                gradeStat = joBlock.optString("grade_stat");
                gradeText = joBlock.optString("grade_text");
            }

            public BlockAnswer(int question_block_idx) {
                this.blockIdx = question_block_idx;
            }

            public JSONObject toJson() {
                JSONObject jo = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(userAnswer)) {
                        jo.put("user_answer", userAnswer);
                    }
                    if (!TextUtils.isEmpty(gradeStat)) {
                        jo.put("grade_stat", gradeStat);
                    }
                    if (!TextUtils.isEmpty(gradeText)) {
                        jo.put("grade_text", gradeText);
                    }
                    // The index is written only alongside another field, so a block with nothing
                    // set serializes to an empty object.
                    if (jo.length() > 0) {
                        jo.put("question_block_idx", blockIdx);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jo;
            }

            private String userAnswer, gradeStat, gradeText;
            private int blockIdx;
        }

        public void setBlockAnswer(int block_idx, String answer) {
            BlockAnswer blockAnswer = findOrCreateBlock(block_idx);
            blockAnswer.userAnswer = answer;
        }

        /**
         * Blocks without an answer map to null, or to "" when they came from JSON.
         */
        public Map<Integer, String> getBlockAnswers() {
            Map<Integer, String> blockAnswers = new HashMap<>();
            for (BlockAnswer blockAnswer : blocks) {
                blockAnswers.put(blockAnswer.blockIdx, blockAnswer.userAnswer);
            }
            return blockAnswers;
        }

        /**
         * Returns true only when the blank has an answer and its grade is exactly "right". An
         * unknown index returns false after an empty entry is added.
         */
        public boolean isBlockCorrect(int block_idx) {
            BlockAnswer blockAnswer = findOrCreateBlock(block_idx);
            return !TextUtils.isEmpty(blockAnswer.userAnswer) && "right".equals(blockAnswer.gradeStat);
        }

        /**
         * Grading a blank that has no entry creates one, so a grade can exist before its answer.
         */
        public void setBlockGrade(int block_idx, boolean isCorrect) {
            BlockAnswer blockAnswer = findOrCreateBlock(block_idx);
            if (isCorrect) {
                blockAnswer.gradeStat = "right";
            } else {
                blockAnswer.gradeStat = "wrong";
            }
        }

        public void setBlockCount(int count) {
            this.blockCount = count;
        }

        private int blockCount;
        private ArrayList<BlockAnswer> blocks;
    }
}
