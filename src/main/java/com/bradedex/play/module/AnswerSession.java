/*
 * Holds one shared answer session. load parses a question-page document into SubmitForm pages
 * keyed by position, gives each page its share of upload URLs, and restores any saved answers into
 * QuestionPage objects keyed by page index. Callers record answers on those QuestionPage objects
 * and check progress with getUnansweredQuestions, isPageComplete and isAllAnswered. They grade
 * with gradePage or gradeAll, which compare each Question2 definition with the Question answer
 * that has the same id, and serialize the answers with toJson. load starts with reset, so each
 * load begins a fresh session inside the single instance from getInstance.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerSession {

    /**
     * Status codes as stored in loaded documents; load translates only the submitted code into a
     * word.
     */
    public static final String STAT_READY_CODE = "1";
    public static final String STAT_SUBMITTED_CODE = "2";

    public static final String STAT_ANSWERING = "answering";
    public static final String STAT_GRADING = "grading";

    /**
     * Created lazily by getInstance; with the private constructor, every caller of getInstance
     * shares this one session.
     */
    private static AnswerSession instance;

    private String stat = STAT_ANSWERING;         // answering / submitted / graded
    private String baseUrl;
    /**
     * Question definitions keyed by their position in the loaded question_page array, as set by
     * load.
     */
    private Map<Integer, SubmitForm> questionPages = new HashMap<Integer, SubmitForm>();
    /**
     * Recorded answers keyed by page index; entries come from createPageAnswer, load and
     * restoreAnswers, and a later entry for the same index replaces the earlier one.
     */
    private Map<Integer, com.bradedex.play.module.QuestionPage> answerPages = new HashMap<Integer, com.bradedex.play.module.QuestionPage>();
    /**
     * Read from the document on load, then rebuilt by gradeAll, which clears it before each
     * gradePage call adds that page's correct count.
     */
    private int gradePoint = 0;
    /**
     * These tallies describe only the most recent gradePage call, since gradePage zeroes both
     * before grading.
     */
    private int correctCount = 0;
    private int wrongCount = 0;
    private int minimumVersionCode = 0;
    private int pageId;
    /**
     * Pools of upload URLs filled by load; attachUploadUrls removes them from the front, so pages
     * receive them in load order.
     */
    private List<String> voicePutUrls = new ArrayList<>();
    private List<String> imagePutUrls = new ArrayList<>();

    /**
     * Always installs a new empty answer page, replacing any existing one for the same index, and
     * returns it for the caller to fill.
     */
    public com.bradedex.play.module.QuestionPage createPageAnswer(int question_page_idx) {
        if (answerPages == null) {
            answerPages = new HashMap<>();
        }
        com.bradedex.play.module.QuestionPage page = new com.bradedex.play.module.QuestionPage(question_page_idx);
        answerPages.put(question_page_idx, page);
        return page;
    }

    /**
     * Moves the URLs a page needs out of the shared pools. Audio slots are the page's record count
     * plus one when a read-aloud answer is wanted for an input page; e.g. record count 2,
     * needReadAnswer true and type input give 3 slots. If a pool holds fewer URLs than slots, the
     * page gets only what is left, and a page with zero slots gets no list set at all.
     */
    private void attachUploadUrls(SubmitForm questionPage, boolean needReadAnswer) {
        if (questionPage == null) return;

        int audioCount = questionPage.getRecordCount();
        if (needReadAnswer && "input".equals(questionPage.getType())) {
            ++audioCount;
        }
        int imageCount = questionPage.getPhotoCount();
        if (audioCount > 0) {
            List<String> audioUrls = new ArrayList<>();
            for (int i = 0; i < audioCount; ++i) {
                if (voicePutUrls.size() > 0) {
                    audioUrls.add(voicePutUrls.get(0));
                    voicePutUrls.remove(0);
                }
            }
            questionPage.setVoicePutUrls(audioUrls);
        }

        if (imageCount > 0) {
            List<String> imageUrls = new ArrayList<>();
            for (int i = 0; i < imageCount; ++i) {
                if (imagePutUrls.size() > 0) {
                    imageUrls.add(imagePutUrls.get(0));
                    imagePutUrls.remove(0);
                }
            }
            questionPage.setImagePutUrls(imageUrls);
        }
    }

    public QuestionPage getPageAnswer(int question_page_idx) {
        if (answerPages != null && answerPages.containsKey(question_page_idx)) {
            return answerPages.get(question_page_idx);
        }
        return null;
    }

    /**
     * Pages without a recorded answer report the answering state.
     */
    public String getPageStat(int question_page_idx) {
        QuestionPage answerPage = getPageAnswer(question_page_idx);
        if (answerPage != null) {
            return answerPage.getAnswerStat();
        }
        return STAT_ANSWERING;
    }

    public boolean isPageGraded(int question_page_idx) {
        QuestionPage answerPage = getPageAnswer(question_page_idx);
        if (answerPage != null && answerPage.isGraded()) {
            return true;
        }
        return false;
    }

    public boolean isPageSubmitted(int question_page_idx) {
        QuestionPage answerPage = getPageAnswer(question_page_idx);
        if (answerPage != null && answerPage.isSubmitted()) {
            return true;
        }
        return false;
    }

    /**
     * Only changes a page that already has an answer page; otherwise nothing happens.
     */
    public void submitPage(int question_page_idx) {
        setPageStat(question_page_idx, "submitted");
    }

    /**
     * Clears both URL pools and both page maps along with the counters, so nothing from a previous
     * load carries into the next one.
     */
    public void reset() {
        voicePutUrls.clear();
        imagePutUrls.clear();
        questionPages.clear();
        answerPages.clear();
        stat = STAT_ANSWERING;
        gradePoint = 0;
        minimumVersionCode = 0;
        correctCount = 0;
        wrongCount = 0;
        pageId = 0;
        baseUrl = "";
    }

    /**
     * Empty or null values are ignored, keeping the current state.
     */
    public void setStat(String stat) {
        if (TextUtils.isEmpty(stat)) return;
        this.stat = stat;
    }

    public void setPageStat(int question_page_idx, String stat) {
        if (TextUtils.isEmpty(stat)) return;
        com.bradedex.play.module.QuestionPage answerPage = getPageAnswer(question_page_idx);
        if (answerPage != null) {
            answerPage.setAnswerStat(stat);
        }
    }

    /**
     * Returns null when no pages are loaded; otherwise a map from page index to the positions of
     * unanswered questions, holding only pages that have at least one. Sorting first makes the
     * pages be visited in index order.
     */
    public TreeMap<Integer, List<Integer>> getUnansweredByPage() {
        if (questionPages == null || questionPages.isEmpty()) {
            return null;
        }

        TreeMap<Integer, List<Integer>> result = new TreeMap<>();
        List<SubmitForm> sortedPages = new ArrayList<>(questionPages.values());
        Collections.sort(sortedPages, new Comparator<SubmitForm>() {
            @Override
            public int compare(SubmitForm o1, SubmitForm o2) {
                return o1.getIndex() - o2.getIndex();
            }
        });
        for (int i = 0; i < sortedPages.size(); ++i) {
            List<Integer> unanswers = getUnansweredQuestions(sortedPages.get(i).getIndex());
            if (unanswers != null && !unanswers.isEmpty()) {
                result.put(sortedPages.get(i).getIndex(), unanswers);
            }

        }
        return result;
    }

    public String getStat() {
        return stat;
    }

    public int getPageId() {
        return pageId;
    }

    public int getMinimumVersionCode() {
        return minimumVersionCode;
    }

    public SubmitForm getQuestionPage(int question_page_idx) {
        if (questionPages != null && questionPages.containsKey(question_page_idx)) {
            return questionPages.get(question_page_idx);
        }
        return null;
    }

    public int getQuestionPageCount() {
        return questionPages != null ? questionPages.size() : 0;
    }

    // question_page_idx: question page index in current page file
    public List<Integer> getUnansweredQuestions(int question_page_idx) {
        // Returns positions within the page, not question ids. A missing question page gives null;
        // a page with no answer page lists every position, e.g. three questions give [0, 1, 2].
        SubmitForm qPage = getQuestionPage(question_page_idx);
        QuestionPage aPage = getPageAnswer(question_page_idx);
        if (qPage == null) return null;
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < qPage.getQuestionCount(); ++i) {
            if (aPage != null){
                Question2 question = qPage.getQuestion(i);
                Question answer = aPage.getAnswer(question.getId());
                // The blank count is set from the number of correct answers before the answered
                // check, so that check runs with as many blanks as the question defines.
                if (answer instanceof Question.BlockQuestion && question instanceof Question2.FillBlankQuestion) {
                    ((Question.BlockQuestion)answer).setBlockCount(((Question2.FillBlankQuestion)question).getCorrectAnswers().size());
                }
                if (!isAnswered(answer)) {
                    result.add(i);
                }
            } else {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Counts gradable units: one per choice question and one per blank of a fill-blank question,
     * with other question types adding nothing; e.g. a choice question plus a three-blank question
     * give 4. Each unit matches one correct or wrong tally in gradeAnswer.
     */
    public int countQuestions() {
        if (questionPages == null || questionPages.isEmpty()) return 0;
        int count = 0;
        for (Integer page_idx : questionPages.keySet()) {
            SubmitForm page = getQuestionPage(page_idx);
            if (page == null) continue;
            for (int j = 0; j < page.getQuestionCount(); ++j) {
                Question2 q = page.getQuestion(j);
                if (q == null) continue;
                if (q instanceof Question2.ChoiceQuestion) {
                    count += 1;
                } else if (q instanceof Question2.FillBlankQuestion) {
                    count += ((Question2.FillBlankQuestion) q).getCorrectAnswers().size();
                }
            }
        }
        return count*1;
    }

    /**
     * Writes the grade point as a decimal string. Pages whose JSON is empty are skipped, and
     * user_answer_array is left out when no page remains. Pages appear in HashMap iteration order,
     * which is not sorted by index. Returns an empty string if JSON building fails.
     */
    public String toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("user_answer_stat", stat);
            result.put("user_answer_grade_point", String.format("%d", gradePoint));
            if (answerPages.size() > 0) {
                JSONArray pages = new JSONArray();
                for (Integer key : answerPages.keySet()) {
                    com.bradedex.play.module.QuestionPage page = answerPages.get(key);
                    JSONObject json_page = page.toJson();
                    if (json_page.length() > 0)
                        pages.put(json_page);
                }
                if (pages.length() > 0)
                    result.put("user_answer_array", pages);
            }
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public int getGradePoint() {
        return gradePoint;
    }

    /**
     * Regrades from zero: gradePoint is cleared and each page adds its correct count through
     * gradePage, which skips pages without answers. The session becomes graded only when at least
     * one question page exists.
     */
    public void gradeAll() {
        gradePoint = 0;
        if (questionPages != null && !questionPages.isEmpty()) {
            for (Integer key : questionPages.keySet()) {
                gradePage(key);
            }
            stat = "graded";
        }
    }

    /**
     * With no pages loaded this reports true; otherwise it stops at the first page isPageComplete
     * rejects.
     */
    public boolean isAllAnswered() {
        if (questionPages == null || questionPages.isEmpty()) return true;
        for (Integer key : questionPages.keySet()) {
            if (!isPageComplete(key)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops every character FuriganaUtils.isPunctuation flags and keeps the rest in order; null or
     * empty input gives an empty string.
     */
    private String stripFurigana(String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            if (!FuriganaUtils.isPunctuation(text.charAt(i))) {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Either side empty never matches; otherwise an exact match passes, and failing that the two
     * strings match when they are equal after stripFurigana removes the flagged characters from
     * both.
     */
    private boolean isAnswerMatch(String ans1, String ans2) {
        if (TextUtils.isEmpty(ans1) || TextUtils.isEmpty(ans2)) return false;
        if (ans1.equals(ans2)) return true;
        return stripFurigana(ans1).equals(stripFurigana(ans2));
    }

    /**
     * Tallies one answer into correctCount and wrongCount; a null question or answer, or a
     * question and answer of unmatched kinds, adds nothing.
     */
    private void gradeAnswer(Question2 question, Question answer) {
        if (question == null) return;
        if (answer == null) return;
        if (question instanceof Question2.ChoiceQuestion && answer instanceof Question.ChoiceQuestion) {
            Question2.ChoiceQuestion qChoice = (Question2.ChoiceQuestion)question;
            Question.ChoiceQuestion aChoice = (Question.ChoiceQuestion)answer;
            List<Integer> correctIndices = qChoice.getCorrectIndices();
            List<Integer> choices = aChoice.getChoices();
            // A choice answer is right when it has as many picks as there are correct indices and
            // every pick is among them; e.g. correct [1, 3] with picks [3, 1] passes, while picks
            // [1] fail on size.
            if (correctIndices != null && choices != null && correctIndices.size() == choices.size() && correctIndices.containsAll(choices)) {
                aChoice.setGrade(true);
                correctCount += 1;
            } else {
                aChoice.setGrade(false);
                wrongCount += 1;
            }
        } else if (question instanceof Question2.FillBlankQuestion && answer instanceof Question.BlockQuestion) {
            Question2.FillBlankQuestion qBlock = (Question2.FillBlankQuestion)question;
            Question.BlockQuestion aBlock = (Question.BlockQuestion)answer;
            List<String> correctAnswers = qBlock.getCorrectAnswers();
            Map<Integer, String> blockAnswers = aBlock.getBlockAnswers();
            // Without correct answers nothing is counted; without any blank answers every blank
            // counts as wrong, and no per-blank grades are set.
            if (correctAnswers == null) {
                return;
            } else if (blockAnswers == null) {
                wrongCount += correctAnswers.size();
                return;
            }
            for (int i = 0; i < correctAnswers.size(); ++i) {
                // Blanks are matched by position, so blank i of the answer is compared with
                // correct answer i; a blank with no stored text counts as wrong but gets no grade
                // mark.
                if (blockAnswers.containsKey(i)) {
                    // Stored blank text is passed through AppUtil.fromUnicodeEscape before
                    // comparing.
                    String blockAnswer = AppUtil.fromUnicodeEscape(blockAnswers.get(i));
                    if (!TextUtils.isEmpty(blockAnswer) && isAnswerMatch(blockAnswer, correctAnswers.get(i))) {
                        aBlock.setBlockGrade(i, true);
                        correctCount += 1;
                    } else {
                        aBlock.setBlockGrade(i, false);
                        wrongCount += 1;
                    }
                } else {
                    wrongCount += 1;
                }
            }
        }
    }

    /**
     * load maps the submitted code to this word, so both loaded and locally set submissions match
     * here.
     */
    public boolean isSubmitted() {
        return "submitted".equals(stat);
    }

    public boolean hasPageAnswers() {
        return answerPages != null && !answerPages.isEmpty();
    }

    /**
     * Lazily creates the single session on first use.
     */
    public static AnswerSession getInstance() {
        if (instance == null) {
            instance = new AnswerSession();
        }

        return instance;
    }

    private AnswerSession() {

    }

    /**
     * Replaces the whole session with the given document and returns 0 on success, -1 when the
     * document needs a newer app version than AppPreferences reports, and 1 when the JSON cannot
     * be parsed. reset runs first, so a failed load leaves a partly filled session rather than the
     * previous one.
     */
    public int load(int question_page_id, String content, List<String> voicePutUrlList, List<String> imagePutUrlList, String base_url, boolean needReadAnswer) {
        reset();

        if (voicePutUrlList != null && !voicePutUrlList.isEmpty()) {
            voicePutUrls.addAll(voicePutUrlList);
        }
        if (imagePutUrlList != null && !imagePutUrlList.isEmpty()) {
            imagePutUrls.addAll(imagePutUrlList);
        }
        try {
            JSONObject result = new JSONObject(content);
            // question_page_content is a JSON string nested inside the outer object, so it is
            // parsed again on the next line.
            String question_page_data = result.getJSONObject("question_page_data").optString("question_page_content");
            JSONObject question_page = new JSONObject(question_page_data);
            minimumVersionCode = question_page.optInt("minimum_version_code");
            if (minimumVersionCode > AppPreferences.getAppVersionCode()) {
                return -1;
            }
            // The document's relative base_url is appended to the caller's base, and each
            // SubmitForm receives the combined value.
            baseUrl = base_url + question_page.optString("base_url");
            JSONArray questions = question_page.getJSONArray("question_page");
            for (int i = 0; i < questions.length(); ++i) {
                JSONObject pageObject = questions.getJSONObject(i);
                SubmitForm questionPage = new SubmitForm(baseUrl, pageObject);
                // Pages are indexed by array position and given URLs in that order, so earlier
                // pages take URLs from the front of each pool.
                questionPage.setIndex(i);
                attachUploadUrls(questionPage, needReadAnswer);
                questionPages.put(questionPage.getIndex(), questionPage);
            }
            // Only the submitted code is translated; any other stored value, including the ready
            // code, is kept as given.
            stat = result.optString("user_answer_stat", STAT_ANSWERING);
            if (STAT_SUBMITTED_CODE.equals(stat)) {
                stat = "submitted";
            }
            String gradePoint = result.optString("user_answer_grade_point");
            if (!TextUtils.isEmpty(gradePoint)) {
                // Integer.valueOf throws NumberFormatException for a non-numeric value, and only
                // JSONException is caught below.
                this.gradePoint = Integer.valueOf(gradePoint);
            }
            String userAnswerData = result.optString("user_answer");
            if (!TextUtils.isEmpty(userAnswerData)) {
                JSONObject userAnswer = new JSONObject(userAnswerData);
                JSONArray userAnswerArray = userAnswer.getJSONArray("user_answer_array");
                for (int i = 0; i < userAnswerArray.length(); ++i) {
                    JSONObject pageObject = userAnswerArray.getJSONObject(i);
                    com.bradedex.play.module.QuestionPage page = new com.bradedex.play.module.QuestionPage(pageObject);
                    answerPages.put(page.pageIdx, page);
                }
            }
            // pageId is set only after every step succeeds; early returns leave it at the zero set
            // by reset.
            pageId = question_page_id;

        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * Merges saved answers into the current session without reset: pages with the same index are
     * replaced and others are kept. A missing user_answer_stat sets the state back to answering,
     * and, unlike load, the submitted code is not translated. JSON errors are printed and leave
     * whatever was read before the failure.
     */
    public void restoreAnswers(String userAnswerDataJSON) {
        if (TextUtils.isEmpty(userAnswerDataJSON)) return;
        try {
            JSONObject userAnswerData = new JSONObject(userAnswerDataJSON);
            stat = userAnswerData.optString("user_answer_stat", STAT_ANSWERING);
            String gradePointStr = userAnswerData.optString("user_answer_grade_point");
            if (!TextUtils.isEmpty(gradePointStr)) {
                gradePoint = Integer.valueOf(gradePointStr);
            }
            if (userAnswerData.has("user_answer_array")) {
                JSONArray pageJsonArray = userAnswerData.getJSONArray("user_answer_array");
                for (int i = 0; i < pageJsonArray.length(); ++i) {
                    JSONObject pageJson = pageJsonArray.getJSONObject(i);
                    com.bradedex.play.module.QuestionPage page = new com.bradedex.play.module.QuestionPage(pageJson);
                    answerPages.put(page.pageIdx, page);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null answer counts as unanswered; otherwise the answer's own isAnswered decides.
     */
    public boolean isAnswered(Question answer) {
        if (answer != null && answer.isAnswered()) {
            return true;
        }
        return false;
    }

    /**
     * Grades one page only when both its question page and answer page exist. The tallies are
     * zeroed first, so afterwards they describe this page alone, and gradePoint grows by this
     * page's correct count; e.g. two choice questions with one right add 1. The page is then
     * marked graded.
     */
    public void gradePage(int question_page_idx) {
        SubmitForm qPage = getQuestionPage(question_page_idx);
        QuestionPage aPage = getPageAnswer(question_page_idx);
        if (qPage == null || aPage == null) return;
        correctCount = 0;
        wrongCount = 0;
        for (int i = 0; i < qPage.getQuestionCount(); ++i) {
            Question2 question = qPage.getQuestion(i);
            Question answer = aPage.getAnswer(question.getId());
            gradeAnswer(question, answer);
        }
        gradePoint += correctCount*1;
        aPage.setAnswerStat("graded");
    }

    /**
     * A page with no question definitions counts as complete, while questions without any answer
     * page do not. The blank count is set before each check, as in getUnansweredQuestions, and the
     * loop stops at the first unanswered question.
     */
    public boolean isPageComplete(int question_page_idx) {
        SubmitForm qPage = getQuestionPage(question_page_idx);
        QuestionPage aPage = getPageAnswer(question_page_idx);
        if (qPage == null) return true;
        if (aPage == null) return false;
        for (int i = 0; i < qPage.getQuestionCount(); ++i) {
            Question2 question = qPage.getQuestion(i);
            Question answer = aPage.getAnswer(question.getId());
            if (answer instanceof Question.BlockQuestion && question instanceof Question2.FillBlankQuestion) {
                ((Question.BlockQuestion)answer).setBlockCount(((Question2.FillBlankQuestion)question).getCorrectAnswers().size());
            }
            if (!isAnswered(answer)) {
                return false;
            }
        }
        return true;
    }
}
