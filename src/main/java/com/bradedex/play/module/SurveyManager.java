/*
 * Loads a survey from a raw JSON resource and gives the current question's text and selections,
 * plus routing data read from each selection's config object. loadSurvey must succeed first. Until
 * it does, the question list is null, and the text, selection and count lookups return an empty
 * string, an empty list or 0. setCurrentQuestion picks the current question, and its value is used
 * as a position in the parsed list, not matched against a question's id field. The selection
 * getters take an index into that question's selections.
 */
package com.bradedex.play.module;

import java.util.ArrayList;
import java.util.List;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyManager {
    /**
     * Codes returned by getActionCode.
     */
    public static final int ACTION_NONE  = 0;
    public static final int ACTION_NEXT  = 1;
    public static final int ACTION_OPEN  = 2;

    /**
     * Codes returned by getTargetPage, which returns ACTION_NONE (0) for an unknown target.
     */
    public static final int TARGET_MAIN = 1;
    public static final int TARGET_MISSION_CENTER = 2;
    public static final int TARGET_CHOOSE_BOOK = 3;

    public static final int MAX_QUESTION_COUNT = 6000;

    private ArrayList<Question> questions;
    private int startId = 1;
    private int currentIndex = 1;

    /**
     * surveyId is ignored and the same resource is always returned; loadSurvey then checks the
     * file's own survey_id against the requested id.
     */
    public int getSurveyData(int surveyId) {
        return R.raw.survey;
    }

    /**
     * Replaces the question list with the entries of "question_list" in file order, keeping each
     * selection's config object whole so later getters read its keys on demand. A missing key
     * throws JSONException part way through, after the list has already been replaced.
     */
    private void parseQuestions(JSONObject jObject) throws JSONException {
        questions = new ArrayList<Question>();
        JSONArray questionArray = jObject.getJSONArray("question_list");
        for (int j = 0; j < questionArray.length(); j++) {
            JSONObject jQuestion = questionArray.getJSONObject(j);
            Question newQuestion = new Question();
            newQuestion.id = jQuestion.getInt("question_id");
            newQuestion.text = jQuestion.getString("question");
            newQuestion.selections = new ArrayList<Selection>();
            JSONArray selectionArray = jQuestion.getJSONArray("selection_list");
            for (int i = 0; i < selectionArray.length(); i++) {
                JSONObject jSelection = selectionArray.getJSONObject(i);
                Selection newSelection = new Selection();
                newSelection.selectionText = jSelection.getString("selection");
                newSelection.actionType = jSelection.getString("action_type");
                newSelection.config = jSelection.getJSONObject("config");
                newQuestion.selections.add(newSelection);
            }
            questions.add(newQuestion);
        }
    }

    public String getQuestionText() {
        if (getCurrentQuestion() != null) {
            return getCurrentQuestion().text;
        } else {
            return "";
        }
    }

    public ArrayList<Selection> getSelections() {
        if (getCurrentQuestion() == null) {
            return new ArrayList<Selection>();
        }
        return getCurrentQuestion().selections;
    }

    public int getStartId() {
        return startId;
    }

    /**
     * A missing or non-integer next_question_id is logged and gives 0.
     */
    public int getNextQuestionId(int selectionIndex) {
        try {
            return getSelection(selectionIndex).config.getInt("next_question_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getQuestionCount() {
        if (questions != null) {
            return questions.size();
        } else {
            return 0;
        }
    }

    /**
     * id is a list position, so 0 is the first parsed question; out of range, or nothing loaded,
     * gives null.
     */
    protected Question getQuestion(int id) {
        return isValidIndex(questions, id) ? questions.get(id) : null;
    }

    protected Question getCurrentQuestion () {
        return getQuestion(currentIndex);
    }

    /**
     * getSelections never returns null, so an out-of-range index or a missing current question
     * gives null here.
     */
    protected Selection getSelection(int selectionIndex) {
        return isValidIndex(getSelections(), selectionIndex) ? getSelections().get(selectionIndex) : null;
    }

    /**
     * Example: action_type "open" gives ACTION_OPEN (2); any string other than "next" or "open"
     * gives ACTION_NONE.
     */
    public int getActionCode(int selectionIndex) {
        String actionType = getSelection(selectionIndex).actionType;
        if ("next".equals(actionType)) {
            return ACTION_NEXT;
        } else if ("open".equals(actionType)) {
            return ACTION_OPEN;
        }
        return ACTION_NONE;
    }

    public String getBookName(int selectionIndex) {
        try {
            return getSelection(selectionIndex).config.getString("book_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSelectionText(int index) {
        if (getSelection(index) != null) {
            return getSelection(index).selectionText;
        } else {
            return "";
        }

    }

    /**
     * Example: "what" = "choose_book" gives 3; an unknown or missing target gives 0.
     */
    public int getTargetPage(int selectionIndex) {
        String target = getTargetName(selectionIndex);
        if ("main".equals(target)) {
            return TARGET_MAIN;
        } else if ("mission_center".equals(target)) {
            return TARGET_MISSION_CENTER;
        } else if ("choose_book".equals(target)) {
            return TARGET_CHOOSE_BOOK;
        }
        return ACTION_NONE;
    }

    protected String getTargetName(int selectionIndex) {
        try {
            return getSelection(selectionIndex).config.getString("what");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getQuestId(int selectionIndex) {
        try {
            return getSelection(selectionIndex).config.getInt("quest_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Valid positions run from 0 to size - 1; a null list has none.
     */
    protected boolean isValidIndex(List list, int index) {
        if (list == null) return false;
        return index < list.size() && index >= 0;
    }

    /**
     * A survey_id mismatch returns false before startId or the questions are touched, so a
     * previously loaded survey stays in place. Any JSON error also returns false.
     */
    public boolean loadSurvey(int surveyId) {
        String json = AppUtil.readRawResource(getSurveyData(surveyId));
        try {
            JSONObject jObject = new JSONObject(json);
            JSONObject jSurveyInfo = jObject.getJSONObject("survey_info");
            int id = jSurveyInfo.getInt("survey_id");
            if (id != surveyId) {
                return false;
            }
            startId = jSurveyInfo.getInt("start_id");
            parseQuestions(jObject);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * No range check happens here; an out-of-range value makes the current-question lookups fall
     * back to empty results.
     */
    public void setCurrentQuestion(int questionId) {
        currentIndex = questionId;
    }

    public class Question {
        public int id;
        public String text;
        public ArrayList<Selection> selections;
    }

    public class Selection {
        public String selectionText;
        public String actionType;
        public JSONObject config;
    }

}
