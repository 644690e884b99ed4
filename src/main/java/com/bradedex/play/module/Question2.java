/*
 * Parses question definitions from JSON and writes them back. The abstract base reads the shared
 * text, prompt, image and decipher fields, and the nested subclasses add plain, multiple-choice
 * and fill-in-the-blank data. Each subclass toJson starts from the base object and appends its own
 * keys, so reading and writing use the same key names. Getters return read-only list views, so
 * callers cannot change the parsed answer keys through them.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Question2 {
    private int id;
    private String questionType;
    private String question;
    private String prompt;
    private String imageUrl;
    private double imageRatio;
    private String decipherText;


    /**
     * The id comes from the caller, not the JSON. With a null object every text field stays null
     * and imageRatio stays 0; otherwise missing keys read as empty strings and a missing
     * image_ratio as -1.
     */
    public Question2(int id, String base_url, JSONObject questionObject) {
        this.id = id;
        if (questionObject == null) return;
        this.question = questionObject.optString("question");
        this.questionType = questionObject.optString("question_type");
        this.prompt = questionObject.optString("prompt");
        this.imageUrl = questionObject.optString("image_url");
        // Only a non-empty image path is prefixed with base_url, so an absent image stays empty
        // rather than becoming the base alone.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageUrl = base_url + imageUrl;
        }
        this.imageRatio = questionObject.optDouble("image_ratio", -1);
        this.decipherText = questionObject.optString("decipher_text");
    }

    public String getDecipherText() {
        return decipherText;
    }

    public int getId() {
        return id;
    }

    public double getImageRatio() {
        return imageRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionType() {
        return questionType;
    }

    /**
     * Optional fields are written only when non-empty, and image_ratio only alongside image_url.
     * Returns null if JSON building fails, which the subclass versions replace with an empty
     * object.
     */
    public JSONObject toJson() {
        try {
            JSONObject result = new JSONObject();
            result.put("question", question);
            if (!TextUtils.isEmpty(questionType))
                result.put("question_type", questionType);
            if (!TextUtils.isEmpty(prompt))
                result.put("prompt", prompt);
            if (!TextUtils.isEmpty(imageUrl)) {
                result.put("image_url", imageUrl);
                result.put("image_ratio", imageRatio);
            }
            if (!TextUtils.isEmpty(decipherText))
                result.put("decipher_text", decipherText);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class PlainQuestion extends Question2 {
        public PlainQuestion(int id, String base_url, JSONObject questionObject) {
            super(id, base_url, questionObject);
        }
    }

    public static class ChoiceQuestion extends Question2 {
        private List<String> choices = new ArrayList<>();
        private List<Integer> correctIndices = new ArrayList<>();

        /**
         * correct_answer is read only when choices is present, and entries that are not integers
         * become -1. A non-array value raises JSONException, which is printed and leaves whatever
         * was read so far.
         */
        public ChoiceQuestion(int id, String base_url, JSONObject questionObject) {
            super(id, base_url, questionObject);
            if (questionObject == null) return;
            try {
                if (questionObject.has("choices")) {
                    choices.clear();
                    JSONArray json_choices = questionObject.getJSONArray("choices");
                    for (int i = 0; i < json_choices.length(); ++i) {
                        choices.add(json_choices.optString(i));
                    }
                    if (questionObject.has("correct_answer")) {
                        correctIndices.clear();
                        JSONArray json_correctIndices = questionObject.getJSONArray("correct_answer");
                        for (int i = 0; i < json_correctIndices.length(); ++i) {
                            correctIndices.add(json_correctIndices.optInt(i, -1));
                        }

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes choices only when there are some, and correct_answer only after choices,
         * following the same nesting the constructor reads.
         */
        @Override
        public JSONObject toJson() {
            JSONObject result = super.toJson();
            try {
                if (result == null) {
                    result = new JSONObject();
                }
                if (choices == null || choices.isEmpty())
                    return result;
                JSONArray json_choices = new JSONArray();
                for (String choice : choices) {
                    json_choices.put(choice);
                }
                result.put("choices", json_choices);

                if (correctIndices == null || correctIndices.isEmpty())
                    return result;
                JSONArray json_correctIndices = new JSONArray();
                for (Integer correctIndex : correctIndices) {
                    json_correctIndices.put((int)correctIndex);
                }
                result.put("correct_answer", json_correctIndices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        public List<String> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        public List<Integer> getCorrectIndices() {
            return Collections.unmodifiableList(correctIndices);
        }
    }

    public static class FillBlankQuestion extends Question2 {
        private List<String> labels = new ArrayList<>();
        private List<String> correctAnswers = new ArrayList<>();
        private int rowInputNum = 1;

        /**
         * Each correct_answer entry is a label and an answer joined by one equals sign: A=cat
         * gives label A and answer cat. Entries that do not split into exactly two parts are
         * dropped, e.g. x=y=z, and also A= because split discards the trailing empty part. Since
         * both lists are filled in pairs, labels and correctAnswers always have the same length.
         */
        public FillBlankQuestion(int id, String base_url, JSONObject questionObject) {
            super(id, base_url, questionObject);
            if (questionObject == null) return;
            try {
                if (questionObject.has("correct_answer")) {
                    labels.clear();
                    correctAnswers.clear();
                    JSONArray json_correctAnswers = questionObject.getJSONArray("correct_answer");
                    for (int i = 0; i < json_correctAnswers.length(); ++i) {
                        String answer_pair = json_correctAnswers.optString(i);
                        if (!TextUtils.isEmpty(answer_pair)) {
                            String[] pair_strs = answer_pair.split("=");
                            if (pair_strs.length == 2) {
                                labels.add(pair_strs[0]);
                                correctAnswers.add(pair_strs[1]);
                            }
                        }
                    }
                }

                // Defaults to one input per row; if reading correct_answer throws, this line is
                // skipped and the default stays.
                rowInputNum = questionObject.optInt("row_input_num", 1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns only the base fields when there are no labels, so row_input_num is then omitted.
         * Otherwise answers are rejoined as label=answer, the format the constructor splits.
         */
        @Override
        public JSONObject toJson() {

            JSONObject result = super.toJson();
            try {
                if (result == null) {
                    result = new JSONObject();
                }
                if (labels == null || labels.isEmpty())
                    return result;
                JSONArray json_labels = new JSONArray();
                for (String label : labels) {
                    json_labels.put(label);
                }
                result.put("labels", json_labels);

                if (correctAnswers != null && !correctAnswers.isEmpty()) {
                    JSONArray json_correctAnswers = new JSONArray();
                    for (int i = 0; i < correctAnswers.size(); ++i) {
                        json_correctAnswers.put(labels.get(i) + "=" + correctAnswers.get(i));
                    }
                    result.put("correct_answer", json_correctAnswers);
                }
                result.put("row_input_num", rowInputNum);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * AnswerSession uses the size of this list as the question's blank count, both for answer
         * checks and for grading.
         */
        public List<String> getCorrectAnswers() {
            return Collections.unmodifiableList(correctAnswers);
        }

        public int getRowInputNum() {
            return rowInputNum;
        }

        public List<String> getLabels() {
            return Collections.unmodifiableList(labels);
        }
    }
}
