/*
 * Holds one question page with the user's answers. loadFromJson fills it from a stored record, the
 * find methods look up questions, answer fields and answers by their 1-based indexes, grade totals
 * points and right and wrong counts, and toJson writes the record back. A record nests two JSON
 * documents as strings, the page content under question_page_data and the user answers under
 * user_answer, and stores the grade point as a decimal string. A single static instance can be
 * shared through setCurrent and getCurrent.
 */
package com.bradedex.zzplay.ui.adapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bradedex.player.tool.AppPreferences;

public class QuestionPageData {
    public static final String TYPE_SINGLE_CHOICE = "single_choice";
    public static final String TYPE_MULTI_CHOICE = "multi_choice";

    /**
     * userAnswerStat may hold either a word status or a numeric code, so both STAT_GRADING and
     * CODE_GRADED count as graded in isEditable.
     */
    public static final String STAT_ANSWERING = "answering";
    public static final String STAT_GRADING = "grading";

    public static final String CODE_ANSWERING = "1";
    public static final String CODE_GRADED = "2";

    /**
     * Shared page set by setCurrent; null until then.
     */
    private static QuestionPageData current;
    public ArrayList<QuestionItem> questions = new ArrayList<>();
    public ArrayList<AnswerRecord> userAnswers = new ArrayList<>();
    public String pageType;
    public String userAnswerStat;
    /**
     * The four score fields are reset and recomputed by grade; gradePoint is also read from the
     * stored record.
     */
    public int gradePoint = 0;
    public int totalPoint = 0;
    public int rightCount = 0;
    public int wrongCount = 0;
    /**
     * Read from the page content; loadFromJson rejects a page that needs a newer app version than
     * the installed one.
     */
    public int minimumVersionCode = 0;

    /**
     * After loadFromJson the status is non-null because optString returns "" for a missing key;
     * any status other than the two graded ones counts as editable.
     */
    public boolean isEditable(){
        if(this.userAnswerStat.equals(STAT_GRADING) || this.userAnswerStat.equals(CODE_GRADED)){
            return false;
        }
        return true;
    }

    public static QuestionPageData getCurrent(){
        return current;
    }

    public static void setCurrent(QuestionPageData page){
        current = page;
    }

    /**
     * Linear search returning the first record for the question, or null if it has none.
     */
    public AnswerRecord findAnswer(int questionIdx){
        for(int i = 0; i < this.userAnswers.size(); i++){
            AnswerRecord answer = this.userAnswers.get(i);
            if(answer.questionIdx == questionIdx){
                return answer;
            }
        }
        return null;
    }

    public AnswerRecord.AnswerBlock findAnswerBlock(int questionIdx, int answerIdx){
        AnswerRecord answer = findAnswer(questionIdx);
        if(answer != null){
            return answer.findAnswerBlock(answerIdx);
        }
        return null;
    }

    public int getMinimumVersionCode(){
        return this.minimumVersionCode;
    }

    /**
     * Matches the question index first, then the field index; the matched question must have a
     * non-null inputs list.
     */
    public QuestionItem.InputField findQuestionBlock(int questionIdx, int blockIdx){
        for(int i = 0; i < this.questions.size(); i++){
            QuestionItem question = this.questions.get(i);
            if(question.index == questionIdx){
                for(int j = 0; j < question.inputs.size(); j++){
                    QuestionItem.InputField block = question.inputs.get(j);
                    if(block.index == blockIdx){
                        return block;
                    }
                }
            }
        }

        return null;
    }

    public QuestionItem findQuestion(int questionIdx){
        for(int i = 0; i < this.questions.size(); i++){
            QuestionItem question = this.questions.get(i);
            if(question.index == questionIdx){
                return question;
            }
        }
        return null;
    }

    /**
     * totalPoint sums every question's point, answered or not, while unanswered questions add
     * nothing to wrongCount. A field with no answer block counts as wrong but gets no gradeStat.
     */
    public void grade(){
        this.gradePoint = 0;
        this.totalPoint = 0;
        this.wrongCount = 0;
        this.rightCount = 0;

        for(int i = 0; i < this.questions.size(); i++){
            QuestionItem question = this.questions.get(i);
            this.totalPoint += question.point;

            AnswerRecord answer = findAnswer(question.index);
            if(answer == null){
                continue;
            }

            if(question.inputType.equals("short_input") || question.inputType.equals("long_input")){
                for(int j = 0; j < question.inputs.size(); j++){
                    QuestionItem.InputField inputField = question.inputs.get(j);
                    AnswerRecord.AnswerBlock answerBlock = answer.findAnswerBlock(inputField.index);
                    if(answerBlock == null){
                        this.wrongCount += 1;
                        continue;
                    }
                    // A right answer must be non-empty and equal the correct answer exactly.
                    if(!TextUtils.isEmpty(answerBlock.userAnswer) && answerBlock.userAnswer.equals(inputField.correctAnswer)){
                        // Points are split evenly with integer division: a 10-point question with
                        // 3 fields gives 3 per right field, so at most 9.
                        this.gradePoint += question.point / question.inputs.size();
                        answerBlock.gradeStat = "right";
                        this.rightCount += 1;
                    }else{
                        answerBlock.gradeStat = "wrong";
                        this.wrongCount += 1;
                    }
                }
            }
        }
    }

    /**
     * Returns true for a page with no questions.
     */
    public boolean isAllAnswered(){
        for(int i = 0; i < this.questions.size(); i++){
            QuestionItem question = this.questions.get(i);

            if(!isQuestionAnswered(question.index)){
                return false;
            }
        }

        return true;
    }

    public JSONObject toJson(){
        JSONObject record = new JSONObject();

        try{
            JSONObject page = new JSONObject();
            record.put("question_page_data", page);

            page.put("question_page_type", this.pageType);

            JSONObject pageContent = new JSONObject();
            JSONArray pageArray = new JSONArray();
            pageContent.put("question_page",pageArray);
            for(int i = 0; i < this.questions.size(); i++){
                QuestionItem question = this.questions.get(i);
                pageArray.put(question.toJson());
            }
            // The content is stored as a JSON string inside the record, matching how loadFromJson
            // parses it a second time.
            page.put("question_page_content", pageContent.toString());

            record.put("user_answer_stat", this.userAnswerStat);
            // Written as text, for example "7", and parsed back with Integer.valueOf on load.
            record.put("user_answer_grade_point", String.format("%d", this.gradePoint));

            // user_answer is left out when there are no answers, and loadFromJson then skips
            // reading answers.
            if(this.userAnswers.size() > 0){
                JSONObject answer = new JSONObject();
                JSONArray answerArray = new JSONArray();
                answer.put("user_answer_array", answerArray);
                for(int i = 0; i < this.userAnswers.size(); i++){
                    AnswerRecord answerItem = this.userAnswers.get(i);
                    answerArray.put(answerItem.toJson());
                }
                record.put("user_answer", answer.toString());
            }
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }

        return record;
    }

    /**
     * Returns -1 when the page needs a newer app version, 1 on a JSON error and 0 on success.
     * Questions and answers are appended to the existing lists rather than replacing them. A
     * non-numeric grade point string throws NumberFormatException, which is not caught here.
     */
    public int loadFromJson(String pageJson){
        JSONObject object;
        try {
            object = new JSONObject(pageJson);
            JSONObject pageData = object.getJSONObject("question_page_data");
            this.pageType = pageData.optString("question_page_type");
            String pageContent = pageData.optString("question_page_content");

            JSONObject pageContentJson = new JSONObject(pageContent);
            this.minimumVersionCode = pageContentJson.optInt("minimum_version_code");
            int appVersionCode = AppPreferences.getAppVersionCode();
            // The version check runs before questions are parsed, so a rejected page has pageType
            // set but no questions.
            if(this.minimumVersionCode > appVersionCode){
                return -1;
            }

            JSONArray pageArray = pageContentJson.getJSONArray("question_page");
            //question index starts from 1
            for(int i = 0; i < pageArray.length(); i++){
                JSONObject question = pageArray.getJSONObject(i);
                QuestionItem questionItem = new QuestionItem(question);
                // Indexes follow array order, so the first question is 1.
                questionItem.index = i + 1;
                this.questions.add(questionItem);
            }

            this.userAnswerStat = object.optString("user_answer_stat");
            String gradePointText = object.optString("user_answer_grade_point");
            if(!TextUtils.isEmpty(gradePointText)){
                this.gradePoint = Integer.valueOf(gradePointText);
            }

            String userAnswerContent = object.optString("user_answer");
            if(!TextUtils.isEmpty(userAnswerContent)){
                JSONObject userAnswerJson = new JSONObject(userAnswerContent);
                JSONArray userAnswerArray = userAnswerJson.getJSONArray("user_answer_array");
                for(int i= 0; i < userAnswerArray.length(); i++){
                    JSONObject answer = userAnswerArray.getJSONObject(i);
                    AnswerRecord answerRecord = new AnswerRecord(answer);
                    this.userAnswers.add(answerRecord);
                }
            }

            // Grading runs only for the numeric graded code "2"; it marks each answer block right
            // or wrong and recomputes the scores. It looks items up by index, so it does not
            // depend on the sorting below.
            if(this.userAnswerStat.equals(CODE_GRADED)){
               grade();
            }

            Collections.sort(this.questions, new Comparator<QuestionItem>() {
                @Override
                public int compare(QuestionItem o1, QuestionItem o2) {
                    return (o1.index - o2.index);
                }
            });

            // Keeps answers ordered by their question index.
            Collections.sort(this.userAnswers, new Comparator<AnswerRecord>() {
                @Override
                public int compare(AnswerRecord o1, AnswerRecord o2) {
                    return (o1.questionIdx - o2.questionIdx);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * questionIdx must name a loaded question, because its input type is read once an answer
     * exists. Input types other than the three checked count as answered as soon as an answer
     * record exists.
     */
    public boolean isQuestionAnswered(int questionIdx){
        QuestionItem question = findQuestion(questionIdx);
        AnswerRecord answer = findAnswer(questionIdx);
        if(answer == null){
            return false;
        }

        // Every field needs an answer block with non-empty text.
        if(question.inputType.equals("short_input") || question.inputType.equals("long_input")){
            for(int j = 0; j < question.inputs.size(); j++){
                QuestionItem.InputField inputField = question.inputs.get(j);
                AnswerRecord.AnswerBlock answerBlock = answer.findAnswerBlock(inputField.index);
                if(answerBlock == null){
                    return false;
                }
                if(TextUtils.isEmpty(answerBlock.userAnswer)){
                    return false;
                }
            }
        }else if(question.inputType.equals("photo_input")){
            // A photo question needs at least one image path.
            if(answer.imagePaths == null || answer.imagePaths.size() == 0){
                return false;
            }
        }

        return true;
    }
}
