/*
 * Holds one question parsed from a JSON object with a "question" part (title and material) and an
 * "input" part (answer type, points, choices and answer fields), and writes it back to the same
 * shape with toJson. The nested InputField does the same for each entry of "input_array": one
 * answer field with its display text, optional choices and correct answer. Neither constructor
 * sets QuestionItem.index, which its caller assigns, while InputField.index is numbered from 1
 * here in list order so it can be matched with answer blocks by number.
 */
package com.bradedex.zzplay.ui.adapter;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionItem {
    public int index;
    public String title;

    public String materialText;
    public String materialImage;
    /**
     * Read with optDouble, so it is NaN when the key is absent; toJson writes it only when
     * materialImage is non-empty.
     */
    public double materialImageRatio;
    public String materialVoice;
    public String materialType;

    public String inputType;
    public int point;
    /**
     * Stays null unless the input object has a "choices" key.
     */
    public ArrayList<String> choices;
    public String choiceType;
    /**
     * Stays null unless the input object has an "input_array" key.
     */
    public ArrayList<InputField> inputs;

    public String explanation;

    public QuestionItem(JSONObject json){
        // A missing "question", "question_material" or "input" object throws JSONException, which
        // is only printed; fields after the failing step keep their defaults (null strings, zero
        // point, null lists), so callers can receive a partly filled item.
        try {
            JSONObject question = json.getJSONObject("question");
            // optString yields "" rather than null for an absent key, so text fields read here are
            // non-null unless parsing stopped before them.
            this.title = question.optString("question_title");

            JSONObject material = question.getJSONObject("question_material");
            this.materialType = material.optString("material_type");
            this.materialText = material.optString("material_text");
            this.materialImage = material.optString("material_image");
            this.materialImageRatio = material.optDouble("material_image_ratio");
            this.materialVoice = material.optString("material_voice");

            JSONObject input = json.getJSONObject("input");
            this.inputType = input.optString("input_type");
            this.point = input.optInt("point");
            this.choiceType = input.optString("choice_type");
            if(input.has("choices")){
                this.choices = new ArrayList<>();
                JSONArray choiceArray = input.getJSONArray("choices");
                for(int i = 0; i < choiceArray.length(); i++){
                    String choice = choiceArray.getString(i);
                    this.choices.add(choice);
                }
            }
            if(input.has("input_array")){
                JSONArray inputArray = input.getJSONArray("input_array");
                this.inputs = new ArrayList<>();
                for(int j = 0; j < inputArray.length(); j++){
                    InputField inputField = new InputField(inputArray.getJSONObject(j));
                    // The third entry of input_array gets index 3; answer blocks are looked up by
                    // this number during grading.
                    inputField.index = j + 1;
                    this.inputs.add(inputField);
                }
            }

            // The explanation is read from the input object, not from the question part.
            this.explanation = input.optString("explanation");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){
        JSONObject questionObject = new JSONObject();

        try{
            JSONObject question = new JSONObject();
            questionObject.put("question", question);
            question.put("question_title", this.title);

            JSONObject questionMaterial = new JSONObject();
            question.put("question_material", questionMaterial);
            questionMaterial.put("material_type", this.materialType);
            questionMaterial.put("material_text", this.materialText);
            questionMaterial.put("material_image", this.materialImage);
            // The ratio only means something alongside an image, so it is left out when there is
            // none.
            if(!TextUtils.isEmpty(this.materialImage)){
                questionMaterial.put("material_image_ratio", this.materialImageRatio);
            }
            questionMaterial.put("material_voice", this.materialVoice);

            JSONObject input = new JSONObject();
            questionObject.put("input", input);
            input.put("input_type", this.inputType);
            input.put("point", this.point);
            input.put("choice_type", this.choiceType);
            // An empty list is omitted, so a reload gives null choices rather than an empty list.
            if(this.choices != null && this.choices.size() > 0){
                JSONArray choiceArray = new JSONArray();
                input.put("choices", choiceArray);
                for(int i = 0; i < this.choices.size(); i++){
                    choiceArray.put(this.choices.get(i));
                }
            }
            if(this.inputs != null && this.inputs.size() > 0){
                JSONArray inputArray = new JSONArray();
                for(int i = 0; i < this.inputs.size(); i++){
                    InputField field = this.inputs.get(i);
                    inputArray.put(field.toJson());
                }
                input.put("input_array", inputArray);
            }

            // Omitted when null or empty; the constructor then reads it back as "".
            if(!TextUtils.isEmpty(this.explanation)){
                input.put("explanation", this.explanation);
            }
        }catch(JSONException e){
            e.printStackTrace();
            // Returns null instead of a partial object when any put fails.
            return null;
        }
        return questionObject;
    }

    /**
     * One answer field of a question, read from and written back to one entry of "input_array".
     */
    public static class InputField {
        public String display;
        public ArrayList<String> choices;
        public String correctAnswer;
        /**
         * Not stored in the JSON; it is recovered from the field's position in the array when the
         * question is parsed again.
         */
        public int index;

        public InputField(JSONObject json){
            try {
                this.display = json.optString("display");
                if(json.has("choices")){
                    this.choices = new ArrayList<>();
                    JSONArray choiceArray = json.getJSONArray("choices");
                    for(int i = 0; i < choiceArray.length(); i++){
                        String choice = choiceArray.getString(i);
                        this.choices.add(choice);
                    }
                }

                // Compared as an exact, case-sensitive string with the user's answer when grading.
                this.correctAnswer = json.optString("correct_answer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes display, optional choices and correct_answer; index is not written.
         */
        public JSONObject toJson(){
            try{
                JSONObject field = new JSONObject();
                field.put("display", this.display);
                if(this.choices != null && this.choices.size() > 0){
                    JSONArray choiceArray = new JSONArray();
                    field.put("choices", choiceArray);
                    for(int i = 0; i < this.choices.size(); i++){
                        choiceArray.put(this.choices.get(i));
                    }
                }
                field.put("correct_answer", this.correctAnswer);
                return field;
            }catch (JSONException e){
                e.printStackTrace();
            }
            // Reached only when a put throws, so callers get null on failure.
            return null;
        }
    }
}
