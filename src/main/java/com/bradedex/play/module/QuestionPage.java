/*
 * Holds a student's answers for one question page in a map keyed by an int index, with a page
 * index, an answer state string and a separate list of image URLs. A page is built either empty
 * from an index or from a JSON object, where each answer item becomes a choice, block, voice or
 * image question depending on which key it carries. The public setters go through getOrCreate
 * helpers, which reuse the stored answer when it has the needed subtype and otherwise put a new
 * one of that subtype in its place, then hand the change to it. toJson writes the answers back
 * using the same keys the JSON constructor reads.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers on one question page. */
public class QuestionPage {

	public static final String STATE_ANSWERING = "answering";
	public static final String STATE_ANSWERED = "answered";
	public static final String STATE_GRADED = "graded";    // 批改
	public static final String STATE_SUBMITTED = "submitted";     // 提交,未批注

	/**
	 * Starts as answering; the JSON constructor falls back to answering when the key is absent.
	 * setAnswerStat accepts any string, and isGraded and isSubmitted treat anything unmatched,
	 * including null, as neither.
	 */
	private String answerStat = STATE_ANSWERING;

	public int pageIdx;

	/**
	 * One answer per index, so storing a different subtype under an index drops the earlier
	 * answer.
	 */
	public Map<Integer, Question> answers = new HashMap<Integer, Question>();

	/**
	 * Distinct, non-empty URLs in insertion order; they are kept apart from the answers and are
	 * not written by toJson.
	 */
	private List<String> imageUrls = new ArrayList<String>();

	/** Constructor */
	public QuestionPage(int idx) {
		pageIdx = idx;
		answerStat = STATE_ANSWERING;
	}

    /** Parse json object. */
	public QuestionPage(JSONObject page) {
		// Any parse failure is caught and printed, leaving the page partly filled: pageIdx and the
		// answers read before the failing item stay in place.
		try {
			pageIdx = page.optInt("question_page_idx");
			answerStat = page.optString("answer_stat", STATE_ANSWERING);
			// Without this key the page keeps an empty answer map; on a new page the clear has no
			// effect.
			if (page.has("question_page_answer_array")) {
				answers.clear();
				JSONArray answer_array = page
						.getJSONArray("question_page_answer_array");
				for (int j = 0; j < answer_array.length(); j++) {
					JSONObject item = answer_array.getJSONObject(j);
					Question ra = parseAnswer(item);
					if (ra != null) {
						// Items that match no known key come back null and are skipped; a later
						// item with the same id overwrites an earlier one.
						answers.put(ra.getQuestionId(), ra);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Question parseAnswer(JSONObject item) {
		Question ra = null;
		if (item == null)
			return null;
		// The first matching key wins, so an item carrying both user_choices and answer_array
		// becomes a choice question.
		if(item.has("user_choices")) {
			ra = new Question.ChoiceQuestion(item);
		} else if (item.has("answer_array")) {
			ra = new Question.BlockQuestion(item);
		} else if (item.has("voice_path")) {
			ra = new Question.VoiceQuestion(item);
		} else if (item.has("image_paths")) {
			ra = new Question.ImageQuestion(item);
		}
		return ra;
	}

    /**
     * Get question answer item or create a new one.
     */
	private Question.ChoiceQuestion getOrCreateChoiceAnswer(int question_idx) {
        Question question = getAnswer(question_idx);
        // An answer of another subtype under this index is replaced, not converted, so its content
        // is lost.
        if(question != null && question instanceof Question.ChoiceQuestion) {
            return (Question.ChoiceQuestion) question;
        }
		Question.ChoiceQuestion q = new Question.ChoiceQuestion(question_idx);
		answers.put(question_idx, q);
		return q;                    
	}

	private Question.ImageQuestion getOrCreateImageAnswer(int question_idx) {
		Question question = getAnswer(question_idx);
        if(question != null && question instanceof Question.ImageQuestion) {
            return (Question.ImageQuestion) question;
        }
		Question.ImageQuestion q = new Question.ImageQuestion(question_idx);
		answers.put(question_idx, q);
		return q; 
	}

	private Question.BlockQuestion getOrCreateArrayAnswer(int question_idx) {
		Question question = getAnswer(question_idx);
        if(question != null&& question instanceof Question.BlockQuestion) {
            return (Question.BlockQuestion) question;
        }
		Question.BlockQuestion q = new Question.BlockQuestion(question_idx);
		answers.put(question_idx, q);
		return q;
	}

	private Question.VoiceQuestion getOrCreateVoiceAnswer(int question_idx) {
		Question question = getAnswer(question_idx);
        if(question != null&& question instanceof Question.VoiceQuestion) {
            return (Question.VoiceQuestion) question;
        }
		Question.VoiceQuestion q = new Question.VoiceQuestion(question_idx);
		answers.put(question_idx, q);
		return q;
	}

    /**
     * Save the image path of the question.
     * @param question_idx    Index of question.
     * @param path            Path of the image.
     */
	public int saveImageAnswer(int question_idx, String path, boolean auto_inc_idx) {
		return getOrCreateImageAnswer(question_idx).addImage(path, auto_inc_idx);
	}

	public void addImageUrl(String url) {
		if (TextUtils.isEmpty(url))
			return;
		// Keeps the list free of duplicates; adding the same URL twice leaves one copy.
		if (!imageUrls.contains(url)) {
			imageUrls.add(url);
		}
	}

    /**
     * Set the choice for a question.
     * @param question_idx    Index of question.
     * @param option_idx      Index of option.
     * @param chosen          Whether the option is chosen.
     * @param multi_choice    Whether the question is multi choice question.
     */
    public void setChoice(int question_idx, int option_idx, boolean chosen, boolean multi_choice) {
        Question.ChoiceQuestion qa = getOrCreateChoiceAnswer(question_idx);
        if (chosen) {
            if (multi_choice) {
                qa.addChoice(option_idx);
            } else {
                // A single-choice question uses setChoice rather than addChoice; unchecking goes
                // to removeChoice whatever multi_choice is.
                qa.setChoice(option_idx);
            }
        } else {
            qa.removeChoice(option_idx);
        }
    }

    /**
     * Set the answer for a question block.
     */
	public void setArrayAnswer(int question_idx, int block_idx, String answer) {
		Question.BlockQuestion qa = getOrCreateArrayAnswer(question_idx);
		qa.setBlockAnswer(block_idx, answer);
	}

	public void updateImagePath(int q_idx, String local_img_path,
			String online_img_path, boolean sync_idx) {
		Question.ImageQuestion qa = getOrCreateImageAnswer(q_idx);
		List<String> paths = qa.getImagePaths();
		// Needs an exact match on the local path; if it is absent nothing is updated, though an
		// empty image answer may already have been created for the index.
		int idx = paths.indexOf(local_img_path);
		if (idx >= 0)
			qa.setImage(idx, online_img_path, sync_idx);
	}

	public void setVoiceAnswer(int q_idx, String relative_path,
			boolean sync_path) {
		Question.VoiceQuestion qa = getOrCreateVoiceAnswer(q_idx);
		qa.setVoice(relative_path, sync_path);
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public Question getAnswer(int question_idx) {
		// Returns null for an absent index; the size test only short-circuits the empty case.
		if(answers.size() > 0 && answers.containsKey(question_idx)) {			
			return answers.get(question_idx);
		}
		return null;
	}

    /**
     * Collect image paths.
     */
	public List<String> collectImagePaths() {
		List<String> localPaths = new ArrayList<String>();
		// Takes paths from image answers only, in the HashMap's iteration order, which is not
		// fixed; duplicates across questions are kept.
		for (int q_idx : answers.keySet()) {
			Question q = answers.get(q_idx);
			if (q instanceof Question.ImageQuestion) {
				localPaths.addAll(((Question.ImageQuestion) q).getImagePaths());
			}
		}
		return localPaths;
	}

	public String getAnswerStat() {
		return answerStat;
	}

	public boolean isGraded() {
		return STATE_GRADED.equals(answerStat);
	}

	public boolean isSubmitted() {
		return STATE_SUBMITTED.equals(answerStat);
	}

    /**
     * Image path for a block of an image question.
     */
    public String getImagePath(int q_idx, int q_blk_idx) {
        // Calls removeImage on the image answer for q_idx, creating that answer first if needed,
        // and returns what it returns.
        return getOrCreateImageAnswer(q_idx).removeImage(q_blk_idx);
    }

	public void removeImageUrl(String url) {
		if (TextUtils.isEmpty(url))
			return;
		// Removes the first equal entry, which is the only one because addImageUrl keeps entries
		// unique.
		imageUrls.remove(url);
	}

	/** 转换Json */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			// With no answers the result is an empty object, with neither page index nor state.
			if (answers == null || answers.isEmpty()) {
				return obj;
			}
			JSONArray array = new JSONArray();
			for (int q_idx : answers.keySet()) {
				Question item_answer = answers.get(q_idx);
				JSONObject an_obj = item_answer.toJson();
				// Answers whose JSON is null or has no keys are left out.
				if (an_obj != null && an_obj.length() > 0) {
					array.put(an_obj);
				}
			}
			// The page fields are written only when at least one answer produced output, so a page
			// whose answers are all empty also serialises to {}.
			if (array.length() > 0) {
				obj.put("question_page_idx", pageIdx);
				obj.put("answer_stat", answerStat);
				obj.put("question_page_answer_array", array);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public void setVoiceLength(int q_idx, int length) {
		Question.VoiceQuestion voice = getOrCreateVoiceAnswer(q_idx);
		voice.setVoiceLength(length);
	}

	public void setAnswerStat(String answer_stat) {
		answerStat = answer_stat;
	}

}
