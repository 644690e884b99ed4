package com.bradedex.play.module;

import android.content.Context;
import android.text.TextUtils;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.module.handwriting.WordList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One quest (a multi-day lesson plan) as the quest list shows it: the template that says what each
 * day asks for, and the user's state on the server (quest_day_steps, quest_gain_point and the open,
 * deadline and start times).
 *
 * Templates are JSON objects, all held in the raw resource "quest_templates" as
 * {"quests":[template, ...]}. A class quest (id 10000 and up) takes its template from the
 * class_info the server sends and its day steps from preset_class_step_detail. A template reads:
 * {"quest_id", "version_code", "name", "subtitle", "hint", "detail", "book_name", "tag", "kind",
 *  "pre_auth_scene", "revive_cost", "speed_up_price", "speed_up", "default_share_image",
 *  "class_group", "time_range", "days": [{"items": [item, ...]}, ...]}
 * and an item {"type", "title", "text", "description", "message", "reward", "step_id",
 * "intent_type", ...} with the keys that its type needs (see the getters below).
 *
 * quest_day_steps is the 0-based day the user is on, so a quest of n days is finished at n. The
 * step items of that day keep their state in AppPreferences: 1 open, 2 done and waiting for its
 * reward, 3 complete; 0 means locked, which every item is until the day opens.
 */
public class Quest {
    private static final String TEMPLATE_RESOURCE = "quest_templates";
    // Class quests are numbered from QuestSyncPresenter.QUEST_10000 on.
    private static final int CLASS_QUEST_MIN_ID = 10000;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    private static final int DEFAULT_REVIVE_COST = 200;
    private static final int DEFAULT_SPEED_UP_PRICE = 100;
    private static final int FREE_SPEED_UP_PER_DAY = 2;

    private static Map<Integer, JSONObject> templates;

    private int questId;
    private JSONObject template;
    private int daySteps;
    private int gainPoint;
    private int deadlineTime;
    private int openTime;
    private int startTime;
    private int versionCode;
    // Day steps sent by the server for class and preset-class quests, keyed by day.
    private Map<Integer, JSONObject> stepDetails = new LinkedHashMap<>();

    public Quest(int quest_id) {
        questId = quest_id;
        template = findTemplate(quest_id);
    }

    //------------------------------- templates -------------------------------

    private static synchronized Map<Integer, JSONObject> loadTemplates() {
        if (templates != null) {
            return templates;
        }
        templates = new LinkedHashMap<>();
        Context context = CiDaoApplication.getAppContext();
        if (context == null) {
            return templates;
        }
        int resId = context.getResources().getIdentifier(TEMPLATE_RESOURCE, "raw", context.getPackageName());
        if (resId == 0) {
            AppUtil.logDebug("quest templates missing");
            return templates;
        }
        try {
            JSONArray list = new JSONObject(AppUtil.readRawResource(resId)).getJSONArray("quests");
            for (int i = 0; i < list.length(); i++) {
                JSONObject quest = list.getJSONObject(i);
                templates.put(quest.getInt("quest_id"), quest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return templates;
    }

    private static JSONObject findTemplate(int quest_id) {
        JSONObject found = loadTemplates().get(quest_id);
        if (found == null && hasClassInfo(quest_id)) {
            found = parseTemplate(AppPreferences.getClassInfo(quest_id));
        }
        return found;
    }

    private static JSONObject parseTemplate(String json) {
        if (TextUtils.isEmpty(json) || json.equals("null")) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every quest template the app holds; the presenter builds its book catalogue from them.
     */
    public static Collection<JSONObject> getTemplates() {
        return loadTemplates().values();
    }

    public static boolean isQuestValid(int quest_id) {
        return findTemplate(quest_id) != null;
    }

    public static boolean hasCachedData(int quest_id) {
        return loadTemplates().containsKey(quest_id);
    }

    public static boolean isClassQuest(int quest_id) {
        return quest_id >= CLASS_QUEST_MIN_ID;
    }

    public static boolean hasClassInfo(int quest_id) {
        return isClassQuest(quest_id);
    }

    /**
     * The version of the quest as this app knows it; 0 when there is no template.
     */
    public static int getQuestVersionCode(int quest_id) {
        JSONObject found = findTemplate(quest_id);
        return found == null ? 0 : found.optInt("version_code");
    }

    public static boolean isSpeedUpQuest(int quest_id) {
        JSONObject found = findTemplate(quest_id);
        return found != null && found.optBoolean("speed_up", isClassQuest(quest_id));
    }

    public void loadQuestion(int quest_id, int day) {
        if (quest_id != questId) {
            stepDetails.clear();
        }
        questId = quest_id;
        template = findTemplate(quest_id);
        daySteps = day;
    }

    /**
     * Takes the quest on at the given day; false when no template exists for it.
     */
    public boolean initQuest(int quest_id, int day_steps) {
        questId = quest_id;
        if (template == null) {
            template = findTemplate(quest_id);
        }
        daySteps = day_steps;
        return template != null;
    }

    public boolean parseClassInfo(String class_info) {
        JSONObject parsed = parseTemplate(class_info);
        if (parsed == null) {
            return false;
        }
        template = parsed;
        return true;
    }

    /**
     * Takes the server's step detail for one day of a class or preset-class quest.
     */
    public boolean loadStepDetail(int day, String step_detail) {
        JSONObject parsed = parseTemplate(step_detail);
        if (parsed == null) {
            return false;
        }
        stepDetails.put(day, parsed);
        return true;
    }

    //------------------------------- state -------------------------------

    public void updateQuestState(int day_steps, int gain_point, int deadline_time, int open_time, int start_time) {
        daySteps = day_steps;
        gainPoint = gain_point;
        deadlineTime = deadline_time;
        openTime = open_time;
        startTime = start_time;
    }

    public void setQuestVersionCode(int version_code) {
        versionCode = version_code;
    }

    public void setQuestGainPoint(int gain_point) {
        gainPoint = gain_point;
    }

    public void save() {
        AppPreferences.setQuestDay(questId, daySteps);
        AppPreferences.setQuestGainPoint(questId, gainPoint);
        AppPreferences.setQuestDeadlineTime(questId, deadlineTime);
        AppPreferences.setQuestOpenTime(questId, openTime);
        AppPreferences.setQuestStartTime(questId, startTime);
        AppPreferences.setQuestVersionCode(questId, versionCode);
    }

    /**
     * Picks up a step detail stored for the current day, after the day changed on the server.
     */
    public void refreshState() {
        if (template == null) {
            template = findTemplate(questId);
        }
        if (!stepDetails.containsKey(daySteps) && template != null) {
            String stored = AppPreferences.getPresetClassStep(getPresetClassId(), daySteps, getPresetClassKey());
            loadStepDetail(daySteps, stored);
        }
        save();
    }

    /**
     * A reset quest starts its day again, so every step item goes back to open.
     */
    public void resetLocalState() {
        int count = getStepItemCount();
        for (int i = 0; i < count; i++) {
            AppPreferences.setStepItem(questId, daySteps, i, 1, count);
        }
        save();
    }

    public int getQuestId() {
        return questId;
    }

    public int getId() {
        return questId;
    }

    public int getQuestDay() {
        return daySteps;
    }

    public int getDayCount() {
        return daySteps;
    }

    public int getQuestKind() {
        return template == null ? 0 : template.optInt("kind", isClassQuest(questId) ? 1 : 0);
    }

    public int getPresetClassId() {
        return template == null ? questId : template.optInt("preset_class_id", questId);
    }

    /**
     * The class version a preset step belongs to; it is part of the key the step is stored under.
     */
    public int getPresetClassKey() {
        return template == null ? 0 : template.optInt("version_code");
    }

    /**
     * Number of days the quest runs. A class quest gets its days one by one from the server, so
     * its class info names the count.
     */
    public int getTotal() {
        if (template == null) {
            return 0;
        }
        JSONArray days = template.optJSONArray("days");
        return days == null ? template.optInt("day_count") : days.length();
    }

    public int getProgress() {
        return daySteps;
    }

    public boolean isFinished() {
        return getTotal() > 0 && daySteps >= getTotal();
    }

    public boolean isStateValid() {
        return template != null && daySteps >= 0 && (isFinished() || getDay(daySteps) != null);
    }

    /**
     * The user's version of the quest. A quest the server holds in another version than this
     * app's template must be upgraded before it goes on.
     */
    public int getStep() {
        return versionCode;
    }

    public int getModifiedTime() {
        return getQuestVersionCode(questId);
    }

    public boolean needsUpgrade() {
        return template != null && versionCode != getQuestVersionCode(questId);
    }

    /**
     * -1 when this app can upgrade the quest; otherwise the quest is newer than the app, and its
     * version is returned.
     */
    public int getTemplateVersion() {
        return versionCode < getQuestVersionCode(questId) ? -1 : versionCode;
    }

    /**
     * 1 nothing done yet, 3 some items done, 5 all done, 6 the day is done and the next one not
     * open, 7 finished with its reward waiting, 8 failed (deadline passed), 9 needs an upgrade,
     * 10 not started, 11 the day's steps must first be read from the server.
     */
    public int getQuestState() {
        if (needsUpgrade()) {
            return 9;
        }
        if (isFinished()) {
            return 7;
        }
        int now = now();
        if (deadlineTime > 0 && now > deadlineTime) {
            return 8;
        }
        if (startTime > 0 && now < startTime) {
            return 10;
        }
        if (openTime > 0 && now < openTime) {
            return 6;
        }
        if (getDay(daySteps) == null) {
            return 11;
        }
        int count = getStepItemCount();
        int done = 0;
        for (int i = 0; i < count; i++) {
            if (getStepItemState(i) >= 2) {
                done++;
            }
        }
        if (done == count) {
            return 5;
        }
        return done > 0 ? 3 : 1;
    }

    public int getType() {
        return getQuestState();
    }

    public int getRewardPool() {
        return gainPoint;
    }

    public int getPoints() {
        return gainPoint;
    }

    /**
     * Time left until the deadline, as the quest list words it, e.g. "1天3小时".
     */
    public String getRemainingTime() {
        int left = Math.max(0, deadlineTime - now());
        int days = left / SECONDS_PER_DAY;
        int hours = left % SECONDS_PER_DAY / 3600;
        int minutes = left % 3600 / 60;
        if (days > 0) {
            return String.format("%d天%d小时", days, hours);
        }
        if (hours > 0) {
            return String.format("%d小时%d分钟", hours, minutes);
        }
        return String.format("%d分钟", minutes);
    }

    /**
     * A postponed day has its deadline more than one day after it opened.
     */
    public int getPostponeCount() {
        if (openTime <= 0 || deadlineTime <= openTime) {
            return 0;
        }
        return Math.max(0, (deadlineTime - openTime - 1) / SECONDS_PER_DAY);
    }

    public int getReviveCost(int user_points) {
        return template == null ? DEFAULT_REVIVE_COST : template.optInt("revive_cost", DEFAULT_REVIVE_COST);
    }

    public int getSpeedUpPrice() {
        return template == null ? DEFAULT_SPEED_UP_PRICE : template.optInt("speed_up_price", DEFAULT_SPEED_UP_PRICE);
    }

    public boolean isSpeedUpAllowed() {
        return AppPreferences.getQuestFreeSpeedUpCount(questId) < FREE_SPEED_UP_PER_DAY;
    }

    public boolean canSpeedUp() {
        return isSpeedUpAllowed();
    }

    public boolean usesClassGroup() {
        return template != null && template.optBoolean("class_group");
    }

    public boolean isDefaultShareImage() {
        return template == null || template.optBoolean("default_share_image", true);
    }

    public int getCardIndex() {
        return daySteps;
    }

    public String getName() {
        return templateString("name");
    }

    public String getSubtitle() {
        return templateString("subtitle");
    }

    public String getHint() {
        return templateString("hint");
    }

    public String getTimeRange() {
        return templateString("time_range");
    }

    public JSONObject getDetailJson() {
        return template == null ? null : template.optJSONObject("detail");
    }

    //------------------------------- step items -------------------------------

    private JSONObject getDay(int day) {
        JSONObject detail = stepDetails.get(day);
        if (detail != null) {
            return detail;
        }
        JSONArray days = template == null ? null : template.optJSONArray("days");
        if (days == null || day < 0 || day >= days.length()) {
            return null;
        }
        return days.optJSONObject(day);
    }

    private JSONObject getItem(int day, int idx) {
        JSONObject dayObj = getDay(day);
        JSONArray items = dayObj == null ? null : dayObj.optJSONArray("items");
        JSONObject item = items == null ? null : items.optJSONObject(idx);
        return item == null ? new JSONObject() : item;
    }

    private JSONObject getItem(int idx) {
        return getItem(daySteps, idx);
    }

    private String templateString(String key) {
        return template == null ? "" : template.optString(key);
    }

    private static ArrayList<Integer> intList(JSONObject item, String key) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = item.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }

    private static ArrayList<String> stringList(JSONObject item, String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = item.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public int getStepItemCount() {
        JSONObject dayObj = getDay(daySteps);
        JSONArray items = dayObj == null ? null : dayObj.optJSONArray("items");
        return items == null ? 0 : items.length();
    }

    public int getStepCount() {
        return getStepItemCount();
    }

    public int getStepItemState(int idx) {
        if (openTime > 0 && now() < openTime) {
            return 0;
        }
        int stored = AppPreferences.getStepItem(questId, daySteps, idx);
        return stored == 0 ? 1 : stored;
    }

    public int getStepStatus(int idx) {
        return getStepItemState(idx);
    }

    public void setStepItemState(int idx, int state) {
        AppPreferences.setStepItem(questId, daySteps, idx, state, getStepItemCount());
    }

    public int getStepItemType(int idx) {
        return getItem(idx).optInt("type");
    }

    public int getStepType(int idx) {
        return getStepItemType(idx);
    }

    public String getStepTitle(int idx) {
        return getStepTitle(daySteps, idx);
    }

    public String getStepTitle(int day, int idx) {
        return getItem(day, idx).optString("title");
    }

    public String getStepText(int idx) {
        JSONObject item = getItem(idx);
        return item.optString("text", item.optString("title"));
    }

    public String getStepDescription(int idx) {
        return getItem(idx).optString("description");
    }

    public String getStepMessage(int idx) {
        return getItem(idx).optString("message");
    }

    public int getStepReward(int idx) {
        return getItem(idx).optInt("reward");
    }

    /**
     * The id the server knows this step by; 0 for a step that earns nothing there.
     */
    public int getStepId(int idx) {
        return getItem(idx).optInt("step_id");
    }

    public String getIntentType(int idx) {
        return getItem(idx).optString("intent_type");
    }

    public ArrayList<Integer> getStepIndexes(int day, int type) {
        ArrayList<Integer> indexes = new ArrayList<>();
        JSONObject dayObj = getDay(day);
        JSONArray items = dayObj == null ? null : dayObj.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (getItem(day, i).optInt("type") == type) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public int getGoodId(int idx) {
        return getItem(idx).optInt("good_id");
    }

    public String getSaleMessage(int idx) {
        return getItem(idx).optString("sale_message");
    }

    public int getLinkedQuestId(int idx) {
        return getItem(idx).optInt("linked_quest_id");
    }

    public int getLinkedQuestDay(int idx) {
        return getItem(idx).optInt("linked_quest_day");
    }

    public int getWordsMode(int idx) {
        return getItem(idx).optInt("words_mode");
    }

    public ArrayList<Integer> getChallengeMethods(int idx) {
        return intList(getItem(idx), "challenge_methods");
    }

    public ArrayList<Integer> getLessonList(int idx) {
        return intList(getItem(idx), "lessons");
    }

    public String getChallengeConfig(int idx) {
        return getItem(idx).optString("challenge_config");
    }

    public ArrayList<Integer> getRequiredScenes(int idx) {
        return intList(getItem(idx), "required_scenes");
    }

    public int getRequiredStar(int idx) {
        return getItem(idx).optInt("required_star");
    }

    public int getRequiredSceneIdx(int idx) {
        return getItem(idx).optInt("required_scene");
    }

    public int getRequiredElement(int idx) {
        return getItem(idx).optInt("required_element");
    }

    public String getRequirementHint(int idx) {
        return getItem(idx).optString("requirement_hint");
    }

    public WordList getWordList(int idx) {
        JSONArray words = getItem(idx).optJSONArray("words");
        return new WordList(words == null ? new JSONArray() : words);
    }

    public int getLoopCount(int idx) {
        return getItem(idx).optInt("loop_count");
    }

    public String getVerifyCode(int idx) {
        return getItem(idx).optString("verify_code");
    }

    public String getSurveyUrl(int idx) {
        return getItem(idx).optString("survey_url");
    }

    public ArrayList<String> getKanaKeys(int idx) {
        return stringList(getItem(idx), "kana_keys");
    }

    public QuestionSet getQuestionSet(int idx) {
        JSONArray questions = getItem(idx).optJSONArray("questions");
        return new QuestionSet(questions == null ? new JSONArray() : questions);
    }

    public int getQuestionPageId(int idx) {
        return getItem(idx).optInt("question_page_id");
    }

    public String getQuestionPageType(int idx) {
        return getItem(idx).optString("question_page_type");
    }

    public String getQuestionPageSubmitRequire(int idx) {
        return getItem(idx).optString("question_page_submit_require");
    }

    private static ArrayList<VideoItem> videoItems(JSONObject item) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        JSONArray array = item.optJSONArray("videos");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject video = array.optJSONObject(i);
            if (video == null) {
                continue;
            }
            VideoItem videoItem = new VideoItem(video.optString("name"), video.optInt("vdata_id"));
            videoItem.setUrl(video.optString("url"));
            videoItem.setDuration(video.optString("duration"));
            videos.add(videoItem);
        }
        return videos;
    }

    public ArrayList<VideoItem> getVideoItems(int idx) {
        return videoItems(getItem(idx));
    }

    /**
     * The video list shows the videos' names.
     */
    public List<String> getChoiceItems(int idx) {
        List<String> names = new ArrayList<>();
        for (VideoItem video : getVideoItems(idx)) {
            names.add(video.getName());
        }
        return names;
    }

    public VideoPlayList getVideoPlayList(int idx, int playing_index) {
        return getVideoPlayList(daySteps, idx, playing_index);
    }

    /**
     * null when the step has no videos.
     */
    public VideoPlayList getVideoPlayList(int day, int idx, int playing_index) {
        JSONObject item = getItem(day, idx);
        ArrayList<VideoItem> videos = videoItems(item);
        if (videos.isEmpty()) {
            return null;
        }
        return new VideoPlayList(item.optString("title"), playing_index, videos);
    }

    public String getTalkGroupTag(int idx) {
        return getTalkGroupTag(daySteps, idx);
    }

    public String getTalkGroupTag(int day, int idx) {
        return getItem(day, idx).optString("talk_group_tag");
    }

    public String getClassTalkGroupTag(int idx) {
        return getItem(idx).optString("class_talk_group_tag");
    }

    public String getTalkRoomName(int idx) {
        return getItem(idx).optString("talk_room_name");
    }

    public String getTalkRoomTheme(int idx) {
        return getTheme(daySteps, idx);
    }

    public String getTheme(int day, int idx) {
        return getItem(day, idx).optString("talk_room_theme");
    }

    public int getRecordAverageLength(int idx) {
        return getRecordAverageLength(daySteps, idx);
    }

    public int getRecordAverageLength(int day, int idx) {
        return getItem(day, idx).optInt("record_average_length");
    }

    public String getVoicePath(int idx) {
        return getVoicePath(daySteps, idx);
    }

    public String getVoicePath(int day, int idx) {
        return getItem(day, idx).optString("voice_path");
    }

    public String getContentType(int idx) {
        return getContentType(daySteps, idx);
    }

    public String getContentType(int day, int idx) {
        return getItem(day, idx).optString("content_type");
    }

    public String getMessageType(int idx) {
        return getMessageType(daySteps, idx);
    }

    public String getMessageType(int day, int idx) {
        return getItem(day, idx).optString("message_type");
    }

    public String getDialogDataPath(int idx) {
        return getItem(idx).optString("dialog_data_path");
    }

    public int getDialogLessonNo(int idx) {
        return getItem(idx).optInt("dialog_lesson_no");
    }

    public String getImageName(int idx) {
        return getImageName(daySteps, idx);
    }

    public String getImageName(int day, int idx) {
        return getItem(day, idx).optString("image_name");
    }

    public String getImagePath(int idx) {
        return getImagePath(daySteps, idx);
    }

    public String getImagePath(int day, int idx) {
        return getItem(day, idx).optString("image_path");
    }
}
