package com.bradedex.play.presenter;

import android.text.format.DateFormat;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.play.module.Quest;
import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.VideoShareInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Syncs quest, point and sharing data with the sync server.
public class QuestSyncPresenter extends UserSyncManager {

    public static final int EVENT_TYPE_0 = 0;
    public static final int ERROR_CODE_DATE = 53;

    public static final int ERROR_CODE_FINISH = 2011;

    public static final int ERROR_CODE_SYNC = 5000;

    public static final int ERROR_CODE_MATERIAL = 5007;

    /**
     * Written only by freshCurrentVoiceUrl, together with nextUserVoiceUrl.
     */
    private int nextUserVoiceId;

    private String nextUserVoiceUrl;

    /**
     * quests starts empty, while activeQuests has no initializer and must be assigned before
     * takeQuest adds to it.
     */
    protected ArrayList<Quest> quests = new ArrayList<>();
    protected ArrayList<Quest> activeQuests;

    /**
     * Only incrementPendingCount and clampPendingCount change this count.
     */
    private int userGroupLikeNum;

    private int userTotalGroupLikeNum;

    /**
     * Get user like detail names for current user.
     * @param result Output names array.
     * @return true if succeed.
     */
    public boolean fetchUserLikeNames(ArrayList<String> result){

        // Every server call in this class follows one pattern. It returns false at once when
        // offline and offline login fails. Any reply whose "stat" is not "succ" becomes a
        // SyncException. Malformed JSON is logged with JSON_ERROR_LOG_CODE. Outputs are written
        // only after the needed fields parse.
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "get_user_like_detail");
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            // A server-reported failure is turned into a SyncException so it reaches the same
            // handleSyncError path as transport errors. Its "code" field arrives as a string and
            // is parsed to int.
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            JSONArray userLikeDetail = json.getJSONArray("user_like_detail");
            // result is cleared only once the array is present, so on failure the caller's list is
            // kept. If an element lacks "user_name", the list is left partly filled.
            result.clear();
            if(userLikeDetail.length() > 0)
            {
                for(int i = 0; i < userLikeDetail.length(); i++) {
                    JSONObject curLikeUser = userLikeDetail.getJSONObject(i);
                    String userName = curLikeUser.getString("user_name");
                    result.add(userName);
                }
            }
                return true;
        }  catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Claims the reward for reading a message.
     * @param messageTyp type of message
     * @param gainedRewardPoint reward get when this function succeed.
     * @return true if succeed.
     */
    public boolean claimMessageReadingReward(int messageTyp, int[] gainedRewardPoint){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        // card_id is always sent as 0.
        int cardId = 0;
        // Message type 12 maps to "voice_download"; every other type maps to "common".
        String cardType = (messageTyp != 12) ? "common" : "voice_download";

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "small_card_message_reading_reward");
            params.put("card_id", String.format("%d", cardId));
            params.put("card_type", cardType);
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int rewardPoint = json.getInt("reward_point");
            int curPoint = json.getInt("user_point");
            // gainedRewardPoint needs at least one element. It is written only when the call
            // succeeds.
            gainedRewardPoint[0] = rewardPoint;
            // pendingPoint and currentPoint are replaced by the server values, not added to.
            pendingPoint = rewardPoint;
            currentPoint = curPoint;

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Clamp pending group like num to not less than 0.
     */
    public void clampPendingCount() {
        // A negative count is raised to 0, for example -2 becomes 0. Non-negative counts are
        // unchanged.
        this.userGroupLikeNum = (this.userGroupLikeNum < 0) ? 0 : this.userGroupLikeNum;
    }

    /**
     * Increment pending count for add one like.
     */
    public void incrementPendingCount() {
        // This changes only the local count; no server call is made and there is no upper bound.
        this.userGroupLikeNum++;
    }

    /**
     * Returns userTotalGroupLikeNum, not the size of quests.
     */
    public int getQuestCount() {
        return this.userTotalGroupLikeNum;
    }

    /**
     * Set or remove a star mark on user recent play message.
     * @param messageId the play message id.
     * @param star true to make star, false to remove start.
     * @param result output list, gets one element if the star limit is reached.
     * @return true if operation succeed.
     */
    public boolean starMyPlayMessage(int messageId, boolean star, List<Integer> result) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "star_my_play_message");
            params.put("msg_id", String.format("%d", messageId));
            // The flag is sent as the literal text "true" or "false".
            params.put("is_star", String.format("%s", star ? "true" : "false"));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            boolean isReachLimit = json.getBoolean("is_limit_reached");
            // One element (1) is appended only when the star limit is reached, and the list is not
            // cleared first. Callers should pass an empty list and test whether it is non-empty.
            if(isReachLimit) result.add(1);
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * gainedRewardPoint needs at least two elements. Index 0 gets the reward point and index 1 the
     * special mission id, which is 0 when there is none. Both are written only on success.
     */
    public boolean finishQuestAndGetReward(Quest quest, int[] gainedRewardPoint){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            int questId = quest.getQuestId();
            // The version code comes from Quest's static lookup by id, not from the passed quest
            // object.
            int curQuestVersionCode = Quest.getQuestVersionCode(questId);
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "finish_quest_and_get_reward_v3");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("quest_version_code", String.format("%d", curQuestVersionCode));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int rewardPoint = json.getInt("reward_point");
            int curPoint = json.getInt("user_point");
            int specialMission = json.getInt("special_mission_id");

            // Local completion is recorded only after the server reply parsed fully, so a failed
            // call leaves no local trace.
            this.addCompletedQuest(questId);
            this.pendingPoint = rewardPoint;
            this.currentPoint = curPoint;

            gainedRewardPoint[0] = rewardPoint;
            gainedRewardPoint[1] = specialMission;

            // A special_mission_id of 0 means no mission was completed, so nothing extra is
            // recorded.
            if(specialMission != 0)
            {
                this.addCompletedMission(specialMission);
            }
            // The list is refiltered last, after the completed quest and any mission have been
            // recorded locally.
            this.filterQuestsByBook(AppPreferences.getLastNotebookName());
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean getVideoUrlByQuest(Quest quest, int vdataId, String[] videoUrl){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            long nowTime = System.currentTimeMillis();
            // Milliseconds are divided down to whole seconds and cast to int. For example,
            // 1,700,000,000,000 ms becomes 1,700,000,000. An int holds at most 2,147,483,647
            // seconds; beyond that the cast wraps to a negative value.
            int localTime = (int) (nowTime / 1000l);

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "get_video_url_by_quest");
            params.put("vdata_id", String.format("%d", vdataId));
            params.put("quest_id", String.format("%d",  quest.getQuestId()));
            params.put("quest_day", String.format("%d",  quest.getQuestDay()));
            // The key parameter carries the display user id.
            params.put("key", this.getDisplayUserId());
            params.put("local_time", String.valueOf(localTime));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // The value is read and discarded. Its only effect is that a reply without
            // "is_user_visible" throws JSONException, so the method returns false and videoUrl[0]
            // is left unset.
            json.getString("is_user_visible");
            videoUrl[0] = json.getString("vdata_url");
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Save today date string in AppPreferences.
     */
    public void saveTodayDate() {

        // android.text.format.DateFormat formats in the device's default time zone, so the stored
        // day follows local time.
        String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        AppPreferences.setDailyBranchMission(date);

    }

    /**
     * Finish one day of a quest.
     * @param quest the quest.
     * @return true if this operation succeed.
     */
    public boolean finishTodayQuest2(Quest quest){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "finish_today_quest");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            // The local day is only reported. The quest's progress is then overwritten entirely
            // from the reply.
            params.put("local_quest_day", String.format("%d", quest.getQuestDay()));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int questDaySteps = json.getInt("quest_day_steps");
            int questGainPoint = json.getInt("quest_gain_point");
            int questOpenTimeInt = json.getInt("int_quest_open_time");
            int questDeadLineTimeInt = json.getInt("int_quest_deadline_time");
            int questStartTimeInt = json.getInt("int_quest_start_time");

            // The argument order is deadline, then open time, unlike the order the fields are read
            // above. Keep it matched to the updateQuestProgress parameters, not to the reply.
            quest.updateQuestProgress(questDaySteps, questGainPoint, questDeadLineTimeInt, questOpenTimeInt, questStartTimeInt);
            return true;

        }  catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;

    }

    public boolean fetchVideoTabInfo(List<VideoShareInfo> rankVideoList, List<VideoShareInfo> latestVideoList){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "get_video_tab_info");
            // "setting" is always sent as an empty string.
            params.put("setting", "");
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            JSONArray rankVideoArray = json.getJSONArray("rank_video_list");
            List<VideoShareInfo> rankList = VideoShareInfo.fromJsonArray(rankVideoArray);
            // Both lists are appended to, never cleared. The rank list is filled first, so if
            // "share_video_list" is missing, rankVideoList has already grown but the method
            // returns false.
            rankVideoList.addAll(rankList);

            JSONArray latestVideoArray = json.getJSONArray("share_video_list");
            List<VideoShareInfo> latestList = VideoShareInfo.fromJsonArray(latestVideoArray);
            latestVideoList.addAll(latestList);

            return true;

        }  catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Take a new quest.
     * @param questId the new quest id.
     * @return true if operation succeed.
     */
    public boolean takeQuest(int questId) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            int questVersionCode = Quest.getQuestVersionCode(questId);
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "take_quest_v2");
            params.put("quest_id", String.format("%d", questId));
            params.put("quest_version_code", String.format("%d", questVersionCode));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // The sorted quest is saved before any reply field is parsed. If a later getInt
            // throws, that save has already happened even though the method returns false.
            this.saveSortedQuest(questId);
            int questDaySteps = json.getInt("quest_day_steps");
            int questGainPoint = json.getInt("quest_gain_point");
            int questOpenTimeInt = json.getInt("int_quest_open_time");
            int questDeadLineTimeInt = json.getInt("int_quest_deadline_time");
            int questStartTimeInt = json.getInt("int_quest_start_time");
            // optInt yields 0 when the reply has no "quest_version_code". The getInt reads above
            // would throw instead.
            int questVersionCodeResp = json.optInt("quest_version_code");

            Quest quest = new Quest(questId);
            // When initQuest returns false, nothing is saved or added to either list, yet the
            // method still returns true.
            boolean result = quest.initQuest(questId, questDaySteps);
            if(result) {
                quest.updateQuestProgress(questDaySteps, questGainPoint, questDeadLineTimeInt, questOpenTimeInt, questStartTimeInt);
                quest.setQuestVersionCode(questVersionCodeResp);
                // The quest is saved before it is added to the in-memory lists.
                quest.save();
                // activeQuests must already be assigned when this runs. Unlike quests, it has no
                // initializer in this class.
                this.activeQuests.add(quest);
                this.quests.add(quest);
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean freshCurrentVoiceUrl(){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "fresh_current_voice_url");
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // The id is stored before the url is read. If "next_user_voice_url" is missing, the id
            // is new but the url keeps its previous value.
            this.nextUserVoiceId = json.getInt("next_user_voice_id");
            this.nextUserVoiceUrl = json.getString("next_user_voice_url");

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Give up an taken quest.
     * @param questId the questId.
     * @return true if this operation succeed.
     */
    public boolean giveUpQuest(int questId){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "give_up_quest");
            params.put("quest_id", String.format("%d", questId));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // Only the server is told. Neither quests nor activeQuests is changed here.
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Change the openLevel of user personal page.
     * @param openLevel the new open level.
     * @return true if this operation succeed.
     */
    public boolean updatePersonalPageOpenLevel(int openLevel) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "update_personal_page_open_level");
            params.put("open_level", String.format("%d", openLevel));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean gainQuestStepReward(Quest quest, int stepId, String gainType) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "gain_quest_step_reward_v2");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("step_idx", String.format("%d", stepId));
            params.put("gain_type", gainType);
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int quest_gain_point = json.getInt("quest_gain_point");
            // The quest's gain point is set before the reward fields are read. A reply missing
            // "reward_point" or "user_point" leaves the quest updated while the method returns
            // false.
            quest.setQuestGainPoint(quest_gain_point);
            int rewordPoint  = json.getInt("reward_point");
            int currentPoint  = json.getInt("user_point");

            this.pendingPoint = rewordPoint;
            this.currentPoint = currentPoint;

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Update quest version to server.
     * @param quest the watching quest
     * @param newStepId the new step id to update
     * @return true if operation succeed.
     */
    public boolean upgradeQuestVersion(Quest quest, int newStepId) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            int curQuestVersionCode = Quest.getQuestVersionCode(quest.getQuestId());
            int curStepId = quest.getQuestDay();

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "upgrade_quest_version");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            // old_step is the quest's current day, read before the server changes it.
            params.put("old_step", String.format("%d", curStepId));
            params.put("new_step", String.format("%d", newStepId));
            // The version code sent as new is the one Quest.getQuestVersionCode reports for this
            // quest id.
            params.put("new_quest_version_code", String.format("%d", curQuestVersionCode));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // update current quest data from the server reply
            int questDaySteps = json.getInt("quest_day_steps");
            int questGainPoint = json.getInt("quest_gain_point");
            int questOpenTimeInt = json.getInt("int_quest_open_time");
            int questDeadLineTimeInt = json.getInt("int_quest_deadline_time");
            int questStartTimeInt = json.getInt("int_quest_start_time");
            // A missing "quest_version_code" sets the version code to 0 rather than failing the
            // call.
            int questVersionCodeResp = json.optInt("quest_version_code");

            quest.updateQuestProgress(questDaySteps, questGainPoint, questDeadLineTimeInt, questOpenTimeInt, questStartTimeInt);

            quest.setQuestVersionCode(questVersionCodeResp);

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Generate a share code to share user play.
     * @param playId user play id.
     * @param jsonShareData json of user share data.
     * @param out_result output string contains share code if succeed.
     * @return true if this operation succeed.
     */
    public boolean generateShareCode(int playId, String jsonShareData, List<String> out_result) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "generate_share_code");
            params.put("play_id", String.format("%d", playId));
            // Share data is Base64-encoded through FileTransfer before being put in the request.
            params.put("share_data", FileTransfer.encodeBase64(jsonShareData));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if (!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            String shareCode = json.getString("share_code");
            // The share code is appended, so earlier entries in out_result are kept.
            out_result.add(shareCode);
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Check if all preset quests are in the quest container.
     * @return true if all quests are opened.
     */
    public boolean areAllPresetQuestsOpen() {

        // Returns true only when all twenty listed ids are in the container. Any single missing id
        // gives false.
        if( !containsQuest(5000) || !containsQuest(5004) || !containsQuest(5007) || !containsQuest(5050)
                || !containsQuest(5053) || !containsQuest(5056) || !containsQuest(5060) || !containsQuest(5010)
                || !containsQuest(5013) || !containsQuest(5016)
                || !containsQuest(5020) || !containsQuest(5023) || !containsQuest(5026) || !containsQuest(5030)
                || !containsQuest(6010) || !containsQuest(6013) || !containsQuest(6016)
                || !containsQuest(6020) || !containsQuest(6023) || !containsQuest(6026))
            return  false;
        return true;

    }

    /**
     * User ban one message.
     * @return true if this operation succeed.
     */
    public boolean banGroupMessage(String groupTag, GroupMessageItem messageToBan) {

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        // messageToBan must be non-null. Its fields are read before the try block, so a null would
        // not be caught here.
        int msgId = messageToBan.msgId;
        int userId = messageToBan.userId;
        int userVoiceId = messageToBan.voiceId;

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "user_ban_group_msg");
            params.put("group_tag", groupTag);
            params.put("msg_id", String.format("%d", msgId));
            params.put("target_user_id", String.format("%d", userId));
            params.put("target_user_voice_id", String.format("%d", userVoiceId));
            // The request always names a price of 10. The cost_point in the reply is what gets
            // stored.
            params.put("price", String.format("%d", 10));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int curPoint = json.getInt("user_point");
            int costPoint = json.getInt("cost_point");
            this.currentPoint = curPoint;
            this.costPoint = costPoint;

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean generateShareMaterialCode(int materialId, List<String> out_result) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "generate_share_material_code");
            // The material id is sent under the "play_id" key, the same key generateShareCode uses
            // for a play id.
            params.put("play_id", String.format("%d", materialId));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if (!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            String shareCode = json.getString("share_code");
            out_result.add(shareCode);
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public static final int CODE_44 = 44;

    public static final int ERROR_CODE_QUEST_MISSION = 2001;

    public static final int ERROR_CODE_MISSION_LIMIT = 501;

    public static final int ACTION_CODE_START = 2003;

    public static final int ACTION_THREE = 3;

    public static final int ERROR_CODE_POINT = 2008;
    /**
     * Every JSON parse failure in this class is reported with this one code.
     */
    public static final int JSON_ERROR_LOG_CODE = 33;

    public static final int ERROR_CODE_VOICE = 2009;
    public static final int ERROR_CODE_REWARD = 2010;

    public static final int ERROR_CODE_VIDEO = 2012;

    public static final int ERROR_CODE_SHARE = 5004;

    public boolean shouldUserPurchaseClass(int goodId, String classKey, boolean[] is_class_full) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "should_user_purchase_class");
            params.put("good_id", String.format("%d", goodId));
            params.put("class_key", classKey);
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }
            // is_class_full[0] is written only when the call succeeds.
            is_class_full[0] = json.getBoolean("is_class_full");
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * There are two levels of success. The return value says the request and reply parsing worked.
     * result[0] says whether the server's cmd_result was "succ".
     */
    public boolean costPointDirectly(int costPoint_IN, boolean[] result){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "direct_cost_point");
            params.put("cost_point", String.format("%d", costPoint_IN));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            String cmd_result = json.getString("cmd_result");
            // Points are updated only when cmd_result is "succ". A refused cost leaves
            // currentPoint and costPoint unchanged while still returning true.
            if(cmd_result.equals("succ")) {
                result[0] = true;
                this.currentPoint = json.getInt("user_point");
                this.costPoint = json.getInt("cost_point");
            }
            else {
                result[0] = false;
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;

    }
}
