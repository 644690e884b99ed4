/*
 * Reads quiz questions out of a JSON array in which each element carries a question_type string
 * and a content object holding question, answer, choices and answer_array. Every accessor looks
 * the question up by index on each call, so setQuestionArray takes effect at once. Index-taking
 * accessors other than getQuestionType throw JSONException for an index out of range or a missing
 * key.
 */
package com.bradedex.play.module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSet {
	
	JSONArray questionArray = null;
	public QuestionSet(JSONArray question_array) {
	    questionArray = question_array;
	}

	/**
	 * Answers are ints collected into a set, so [2, 0, 2] yields {0, 2} and their order is not
	 * kept.
	 */
	public Set<Integer> getAnswers(int question_idx) throws JSONException {
	    Set<Integer> result = new HashSet<Integer>();
	    JSONObject question = questionArray.getJSONObject(question_idx);
	    JSONObject content = question.getJSONObject("content");
	    JSONArray answer_array = content.getJSONArray("answer_array");
	    for (int idx = 0; idx < answer_array.length(); idx++) {
	        result.add(answer_array.getInt(idx));
	    }
	    return result;
	}

	public ArrayList<String> getChoices(int question_idx) throws JSONException {
	    ArrayList<String> result = new ArrayList<String>();
	    JSONObject question = questionArray.getJSONObject(question_idx);
	    JSONObject content = question.getJSONObject("content");
	    JSONArray choice_array = content.getJSONArray("choices");
        for (int idx = 0; idx < choice_array.length(); idx++) {
            result.add(choice_array.getString(idx));
        }
	    return result;
	}

	/**
	 * Counts choices without building the list that getChoices returns.
	 */
	public int getChoiceCount(int question_idx) throws JSONException {
	    JSONObject question = questionArray.getJSONObject(question_idx);
	    JSONObject content = question.getJSONObject("content");
	    JSONArray choice_array = content.getJSONArray("choices");
        return choice_array.length();
	}

	public String getAnswer(int question_idx) throws JSONException {
        JSONObject question = questionArray.getJSONObject(question_idx);
        JSONObject content = question.getJSONObject("content");
	    return content.getString("answer");
	}

	public String getQuestion(int question_idx) throws JSONException {
        JSONObject question = questionArray.getJSONObject(question_idx);
        JSONObject content = question.getJSONObject("content");
	    return content.getString("question");
	}

	/**
	 * Returns the held array itself, so changes made through it show in every accessor.
	 */
	public JSONArray getQuestionArray() {
	    return questionArray;
	}

    public int getQuestionCount() {
        return questionArray.length();
    }

    /**
     * Unlike the other accessors this does not throw JSONException: an index at or past the end, a
     * negative index or a missing key all return empty.
     */
    public String getQuestionType(int question_idx) {
        try {
            if (question_idx >= questionArray.length()) return "";
            return questionArray.getJSONObject(question_idx).getString("question_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

	public void setQuestionArray(JSONArray question_array) {
	    questionArray = question_array;
	}
	
}
