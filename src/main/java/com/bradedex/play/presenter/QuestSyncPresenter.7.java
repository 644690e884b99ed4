package com.bradedex.play.presenter;

import android.text.TextUtils;

import androidx.annotation.i0;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ErrorMessages;
import app.network.FileTransfer;

/**
 * Presenter that runs quest, share and group-play commands against the sync server. Every network
 * method follows one pattern: a command map is sent, "stat" equal to "succ" means success, any
 * other status is rethrown as a SyncException carrying the server's "msg" and numeric "code", and
 * both that and malformed JSON end in false after the error is recorded.
 */
public class QuestSyncPresenter extends UserSyncManager {
    public static final int GROUP_BASE_2000 = 2000;
    public static final int ERROR_CODE_A = 2006;
    public static final int ERROR_CODE_MISSION_LIMIT = 501;
    public static final int JSON_ERROR_LOG_CODE = 33;
    public static final int ACTION_THREE = 3;
    public static final int GROUP_EVENT_2002_ALT = 2002;
    public static final int CODE_42 = 42;
    public static final int ACTION_CODE_START = 2003;
    public static final int GROUP_EVENT_2004_ALT = 2004;
    public static final int CODE_44 = 44;
    public static final int GROUP_EVENT_2005_ALT = 2005;
    public static final int GROUP_EVENT_2006_ALT = 2006;
    public static final int GROUP_EVENT_2007_ALT = 2007;
    public static final int ERROR_CODE_SYNC = 5000;

    protected ArrayList<Quest> quests = new ArrayList<>();

    private ArrayList<Integer> missionIds = new ArrayList<Integer>();
    private ArrayList<Integer> firstUnfinishedIds = new ArrayList<Integer>();

    protected ArrayList<BookEntry> questList;
    protected ArrayList<Integer> completedQuestIds;
    protected ArrayList<Integer> filteredQuestIds;
    protected ArrayList<Quest> activeQuests;

    public ArrayList<Integer> getQuestIdList() {
        return AppPreferences.getGameMissionList();
    }

    public int getUserPoint() {
        return reputation;
    }

    /**
     * Removes the quest from four places, and only the first matching entry in each. Duplicate ids
     * beyond the first are left in place.
     */
    protected void removeQuest(int quest_id){
        for(int i = 0; i < questList.size(); ++i){
            if(questList.get(i).questId == quest_id) {
                questList.remove(i);
                break;
            }
        }

        // This local shadows the filteredQuestIds field. Only the stored game quest list is edited
        // here, and the field keeps its current contents.
        ArrayList<Integer> filteredQuestIds = AppPreferences.getGameQuestList();
        for(int i = 0; i < filteredQuestIds.size(); ++i){
            // The Integer element is unboxed, so this compares values, not references.
            if(filteredQuestIds.get(i) == quest_id) {
                filteredQuestIds.remove(i);
                break;
            }
        }
        AppPreferences.setGameQuestList(filteredQuestIds);

        for(int i=0; i<activeQuests.size(); ++i){
            if(activeQuests.get(i).getId() == quest_id){
                activeQuests.remove(i);
                break;
            }
        }

        for(int i=0; i<quests.size(); ++i){
            if(quests.get(i).getId() == quest_id){
                quests.remove(i);
                break;
            }
        }
    }

    /**
     * Sorts the caller's list in place and keeps that same list object as completedQuestIds, so
     * later changes by the caller show up here too.
     */
    protected void setSortedIds(ArrayList<Integer> c_list) {
        Collections.sort(c_list);
        AppPreferences.setAchieveQuestList(c_list);
        completedQuestIds = c_list;
    }

    protected void setFilteredQuestIds(ArrayList<Integer> c_list) {
        // Sorted before saving so the stored list is always in ascending order. Quest infos are
        // then rebuilt from the sorted list.
        Collections.sort(c_list);
        AppPreferences.setGameQuestList(c_list);
        buildQuestInfos(c_list);
    }

    protected void setSortedQuestIds(ArrayList<Integer> c_list) {
        // Saved as the abandon list, yet assigned to the filteredQuestIds field. The caller's list
        // is sorted in place and kept by reference.
        Collections.sort(c_list);
        AppPreferences.setAbandonQuestList(c_list);
        filteredQuestIds = c_list;
    }


    /**
     * Returns true when the server handled the request, even if the revive itself failed.
     * result[0] (the array needs at least one slot) tells whether the revive succeeded.
     */
    public boolean reviveQuest(Quest qt, Integer revive_price, boolean[] result) {
        // In offline mode one login attempt is made first. If it fails, false is returned and no
        // request is sent.
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "revive_quest");
            commandMap.put("quest_id", String.format("%d", qt.getId()));
            commandMap.put("revive_price", String.format("%d", revive_price));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            // The server status and the revive result are separate: "succ" here with a failed
            // revive still lands on the point update below.
            if (status.equals("succ")) {
                String revive_result_value = parseOutput.getString("revive_result");
                if (revive_result_value.equals("succ")) {
                    // The quest timing is refreshed only after a successful revive.
                    result[0] = true;
                    // update quest revive
                    int quest_day_steps = parseOutput.getInt("quest_day_steps");
                    int quest_gain_point = parseOutput.getInt("quest_gain_point");
                    int int_quest_open_time = parseOutput.getInt("int_quest_open_time");
                    int int_quest_deadline_time = parseOutput.getInt("int_quest_deadline_time");
                    int int_quest_start_time = parseOutput.getInt("int_quest_start_time");
                    qt.updateTiming(quest_day_steps, quest_gain_point, int_quest_deadline_time, int_quest_open_time, int_quest_start_time);
                    qt.refreshState();
                }
                else {
                    result[0] = false;
                }
                // update user point
                int new_user_point = parseOutput.getInt("user_point");
                int cost_point = parseOutput.getInt("cost_point");
                this.currentPoint = new_user_point;
                this.costPoint = cost_point;
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                // A non-numeric "code" makes parseInt throw NumberFormatException, which neither
                // catch below handles.
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        }
        catch (SyncManager.SyncException e) {
            handleSyncError(e);
        }
        catch (JSONException e) {
            // Any JSON failure, including a missing field on a success reply, ends in this logged
            // error and a false return.
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    // update mission status once the mission is completed
    public void handleMissionStatus(int mission_id, String bookname) {
        // A mission that is already recorded as completed is skipped, so a repeated call does
        // nothing.
        if(isMissionCompleted(mission_id)) return;

        addCompletedMission(mission_id);
        // The status is read after the mission is recorded as completed.
        int status = getMissionStatus(mission_id);
        switch (status) {
            case 2:
                // Boxed on purpose: remove(int) would remove by index, while this removes the
                // entry equal to mission_id.
                missionIds.remove(Integer.valueOf(mission_id));
                saveTodayDate();
                break;
            case 3:
                pickFirstUnfinishedQuest(bookname);
                break;
        }
    }

    //============================================================SHARE CODE================================================
    public boolean decipherShareCode(String share_code, List<String> shareContentResult) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "decipher_share_code");
            commandMap.put("share_code", share_code);

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                String shareContentValue = parseOutput.getString("share_content");
                // On success exactly one string is appended. Any entries already in the list are
                // kept.
                shareContentResult.add(shareContentValue);
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        }
        catch (SyncManager.SyncException e) {
            handleSyncError(e);
        }
        catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;

    }

    //============================================================SHARE VIDEO================================================
    public boolean checkShareVideoStat(int play_id, List<Integer> msgIdList, List<Integer> needUserDataMsgIdList, List<GroupMessageItem> groupMessageItemList, VideoShareInfo resultVideoShareInfo) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        // With no message ids, false is returned and no request is sent.
        if (msgIdList != null && !msgIdList.isEmpty()) {

            String para_detail = "";
            try {
                JSONObject json_para_detail = new JSONObject();
                json_para_detail.put("play_id", play_id);
                JSONArray msg_id_list = new JSONArray();
                for (int msg_id : msgIdList) {
                    msg_id_list.put(msg_id);
                }
                json_para_detail.put("msg_id_list", msg_id_list);

                // 需要取userdata的msgid
                JSONArray specify_msg_id_list = new JSONArray();
                // needUserDataMsgIdList must not be null, since iterating over it would throw
                // NullPointerException.
                for (Integer msg_id : needUserDataMsgIdList) {
                    specify_msg_id_list.put(msg_id);
                }
                json_para_detail.put("specify_msg_id_list", specify_msg_id_list);

                // If building this JSON fails, para_detail stays empty and the request is still
                // sent with that empty value encoded.
                para_detail = json_para_detail.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Map<String, String> commandMap = new HashMap<>();
                commandMap.put("cmd", "check_share_video_stat");
                commandMap.put("para_detail", FileTransfer.encodeBase64(para_detail));

                String resultValue = RetryTalkToSyncServer(commandMap);
                JSONObject parseOutput = new JSONObject(resultValue);
                String status = parseOutput.getString("stat");

                if (status.equals("succ")) {
                    String videoStat = parseOutput.getString("video_stat");
                    if (!TextUtils.isEmpty(videoStat)) {
                        // The id, path and size are filled only when the video is "exist". The
                        // stat itself is stored below for any value, including empty.
                        if ("exist".equals(videoStat)) {
                            int shareVideoId = parseOutput.getInt("share_video_id");
                            String sharePath = parseOutput.getString("share_video_path");
                            int byteSize = parseOutput.getInt("share_video_byte_size");

                            resultVideoShareInfo.setShareVideoId(shareVideoId);
                            resultVideoShareInfo.setShareVideoPath(sharePath);
                            resultVideoShareInfo.setVideoByteSize(byteSize);
                        }
                    }
                    resultVideoShareInfo.setVideoStat(videoStat);
                    // 解析返回需要投稿上的消息userdata
                    JSONArray jsonArr = parseOutput.getJSONArray("specify_msg_list");
                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); ++i) {
                            JSONObject jobj2 = jsonArr.getJSONObject(i);
                            int msg_id = jobj2.getInt("msg_id");
                            int user_id = jobj2.getInt("user_id");
                            int user_gender = jobj2.getInt("user_gender");
                            int user_voice_id = jobj2.getInt("user_voice_id");
                            String user_name = jobj2.getString("user_name");
                            String time_stamp = jobj2.getString("msg_time");
                            String msg_data = jobj2.getString("msg_data");
                            // Items are appended to the caller's list, which must not be null.
                            GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, time_stamp, 0, msg_data);
                            groupMessageItemList.add(groupMessageItem);
                        }
                    }
                    return true;
                } else {
                    String output_msg = parseOutput.getString("msg");
                    String code = parseOutput.getString("code");
                    throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
                }
            } catch (SyncManager.SyncException e) {
                handleSyncError(e);
            } catch (JSONException e) {
                ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }
    //============================================================SHARE VIDEO END================================================

    //==========================================Start Group Play Message=========================================================
    public boolean getPlayUserFollowList(int targetUserId, List<String> followUserIds, Map<String, UserInfoData> userInfoMap) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "get_play_user_follow_list");
            commandMap.put("target_user_id", String.format("%d", targetUserId));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                // "follow_list" is optional. Without it the call still returns true and adds
                // nothing.
                if (parseOutput.has("follow_list")) {
                    JSONObject jobj2 = parseOutput.getJSONObject("follow_list");

                    JSONArray array = jobj2.getJSONArray("user_info_list");
                    for (int i = 0; i < array.length(); ++i) {
                        // Each entry is read as a string and parsed again, so entries may be JSON
                        // text stored as strings.
                        String userInfoStr = array.getString(i);
                        JSONObject userInfoJsonObj = new JSONObject(userInfoStr);
                        String userId = userInfoJsonObj.getString("user_id");
                        UserInfoData userInfoData = new UserInfoData();
                        userInfoData.setUserId(userId);
                        userInfoData.setUserName(userInfoJsonObj.getString("user_name"));
                        userInfoData.setUserGender(userInfoJsonObj.getString("user_gender"));
                        // Keyed by user id, so a repeated id overwrites the earlier entry.
                        userInfoMap.put(userId, userInfoData);
                    }

                    JSONArray followArray = jobj2.getJSONArray("follow_user_id_list");
                    for (int i = 0; i < followArray.length(); ++i) {
                        String followId = followArray.getString(i);
                        followUserIds.add(followId);
                    }
                }
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendPlayMessage(int play_id, int user_voice_id, int user_data_msg_id, String msg_data, boolean is_complete, JSONObject likeDetailJsonObj, List<Integer> msgIdResult, List<String> msgTime) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }

        String play_data = "";
        try {
            JSONObject json_play_data = new JSONObject();
            // "like_detail" is sent only when the object has at least one key. A null or empty
            // object omits the field.
            if (likeDetailJsonObj != null && likeDetailJsonObj.length() > 0) {
                json_play_data.put("like_detail", likeDetailJsonObj);
            }
            json_play_data.put("msg_id", user_data_msg_id);
            json_play_data.put("msg_data", msg_data);
            play_data = json_play_data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "send_my_play_message");
            commandMap.put("play_id", String.format("%d", play_id));
            commandMap.put("user_voice_id", String.format("%d", user_voice_id));
            commandMap.put("json_play_data", FileTransfer.encodeBase64(play_data));
            // Sent as the literal text "true" or "false".
            commandMap.put("is_complete", String.format("%s", is_complete ? "true" : "false"));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                if (parseOutput.has("msg_id")) {
                    int msgId = parseOutput.getInt("msg_id");
                    // If the reply contains "msg_id", msgIdResult must not be null.
                    msgIdResult.add(msgId);
                }
                // msgTime may be null, in which case the time is ignored. An empty time string is
                // never added.
                if (parseOutput.has("msg_time") && msgTime != null) {
                    String timeStamp = parseOutput.getString("msg_time");
                    if (timeStamp.length() > 0) {
                        msgTime.add(timeStamp);
                    }
                }

                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchSpecifiedMessages(int play_id, List<Integer> specifyMsgIdList, List<GroupMessageItem> groupMessageItemList) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        // An empty or null id list counts as success without contacting the server. This differs
        // from checkShareVideoStat, which returns false in that case.
        if (specifyMsgIdList == null || specifyMsgIdList.isEmpty()) {
            return true;
        }
        String para_detail = "";
        try {
            JSONObject json_para_detail = new JSONObject();
            json_para_detail.put("play_id", play_id);
            // Built straight from the collection, so the ids keep their order.
            JSONArray msg_id_list = new JSONArray(specifyMsgIdList);
            json_para_detail.put("specify_msg_id_list", msg_id_list);
            para_detail = json_para_detail.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "decipher_specify_msg_id");
            commandMap.put("para_detail", FileTransfer.encodeBase64(para_detail));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                JSONArray jsonArr = parseOutput.getJSONArray("specify_msg_list");
                if (jsonArr.length() > 0) {
                    List<GroupMessageItem> messageItemList = groupMessageItemList;
                    // When the caller passes null, the items go into a fresh list that only this
                    // method holds.
                    if (messageItemList == null) {
                        messageItemList = new ArrayList<GroupMessageItem>();
                    }
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JSONObject jobj2 = jsonArr.getJSONObject(i);
                        int msg_id = jobj2.getInt("msg_id");
                        int user_id = jobj2.getInt("user_id");
                        int user_gender = jobj2.getInt("user_gender");
                        int user_voice_id = jobj2.getInt("user_voice_id");
                        String user_name = jobj2.getString("user_name");
                        String time_stamp = jobj2.getString("msg_time");
                        String msg_data = jobj2.getString("msg_data");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, time_stamp, 0, msg_data);
                        messageItemList.add(groupMessageItem);
                    }
                }
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean softDeleteMyPlayMessage(int play_id, int user_voice_id, int msg_id) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "soft_delete_my_play_message");
            commandMap.put("msg_id", String.format("%d", msg_id));
            commandMap.put("play_id", String.format("%d", play_id));
            commandMap.put("user_voice_id", String.format("%d", user_voice_id));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the profile, both play-message lists and the play-data map from one reply. Unlike the
     * other server calls, no offline check is made before the request.
     */
    public boolean fetchUserHomepage(int target_user_id, @i0 final UserProfile myInfoModel, List<UserPlayData> userPlayDataList, List<UserPlayData> userStarPlayDataList, Map<Integer, PlayData> playdataCollect) {
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "get_user_homepage");
            commandMap.put("target_user_id", String.format("%d", target_user_id));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");
            if (status.equals("succ")) {
                if (parseOutput.has("user_infos") && !parseOutput.isNull("user_infos")) {
                    JSONObject userInfos = parseOutput.getJSONObject("user_infos");
                    String fansCount = userInfos.getString("follower_cnt");
                    String likeCount = userInfos.getString("like_cnt");
                    myInfoModel.setFansCount(fansCount);
                    myInfoModel.setLikeCount(likeCount);
                    String follow_user_id_list_str = userInfos.getString("follow_user_id_list_str");
                    // The follow count is the length of the "list" array inside this JSON text.
                    // Example: {"list":[7,9,12]} gives "3". An empty string leaves the count
                    // unchanged.
                    if (follow_user_id_list_str != null && follow_user_id_list_str.length() > 0) {
                        JSONObject userInfo = new JSONObject(follow_user_id_list_str);
                        if (userInfo.has("list")) {
                            myInfoModel.setFollowCount(String.valueOf(userInfo.getJSONArray("list").length()));
                        }
                    }
                    if (userInfos.has("user_info") && !userInfos.isNull("user_info")) {
                        JSONObject userInfo = userInfos.getJSONObject("user_info");
                        String name = userInfo.getString("user_name");
                        // When "user_gender" is absent or not numeric, the gender defaults to 1.
                        int gender = userInfo.optInt("user_gender", 1);
                        String userSlogan = userInfo.getString("user_slogan");
                        int openLevel = userInfo.getInt("open_level");
                        JSONArray starMsgArray = userInfo.getJSONArray("star_message_list");

                        myInfoModel.setUserName(name);
                        myInfoModel.setUserGender(gender);
                        myInfoModel.setUserSlogan(userSlogan);
                        myInfoModel.setOpenLevel(openLevel);
                        myInfoModel.parseBadgeIds(starMsgArray);
                    }
                }
                // isNull is also true when the key is absent, so a missing section is skipped
                // rather than treated as an error.
                if (!parseOutput.isNull("user_play_data")) {
                    JSONObject userPlayDataJson = parseOutput.getJSONObject("user_play_data");
                    // Both arrays must be present. If either is null, the whole section is
                    // skipped.
                    if (!userPlayDataJson.isNull("my_play_msgs") && !userPlayDataJson.isNull("play_info_list")) {
                        JSONArray playMsgArr = userPlayDataJson.getJSONArray("my_play_msgs");
                        JSONArray playInfoArr = userPlayDataJson.getJSONArray("play_info_list");
                        for (int i = 0; i < playMsgArr.length(); ++i) {
                            JSONObject playMsg = playMsgArr.getJSONObject(i);
                            int msgId = playMsg.getInt("msg_id");
                            int msgType = playMsg.getInt("msg_type");
                            int playId = playMsg.getInt("play_id");
                            int userVoiceId = playMsg.getInt("user_voice_id");
                            String playMsgData = playMsg.getString("msg_data");
                            UserPlayData userPlayData = new UserPlayData();
                            userPlayData.msgId = msgId;
                            userPlayData.msgType = msgType;
                            userPlayData.playId = playId;
                            // The user voice id is kept in reservedInt2.
                            userPlayData.reservedInt2 = userVoiceId;
                            userPlayData.msgData = playMsgData;
                            userPlayDataList.add(userPlayData);
                        }
                        for (int i = 0; i < playInfoArr.length(); ++i) {
                            JSONObject playInfo = playInfoArr.getJSONObject(i);
                            int infoPlayId = playInfo.getInt("play_id");
                            String playKey = playInfo.getString("play_key");
                            String displayData = playInfo.getString("play_display_data");
                            PlayData playdata = new PlayData();
                            playdata.setPlayId(infoPlayId);
                            playdata.setPlayKey(playKey);
                            playdata.setPlayDisplayData(displayData);
                            // Entries from this section replace any earlier entry for the same
                            // play id.
                            playdataCollect.put(infoPlayId, playdata);
                        }
                    }
                }
                if (!parseOutput.isNull("user_star_play_data")) {
                    JSONObject userStarPlayDataJson = parseOutput.getJSONObject("user_star_play_data");
                    if (!userStarPlayDataJson.isNull("my_play_msgs") && !userStarPlayDataJson.isNull("play_info_list")) {
                        JSONArray playMsgArr = userStarPlayDataJson.getJSONArray("my_play_msgs");
                        JSONArray playInfoArr = userStarPlayDataJson.getJSONArray("play_info_list");
                        for (int i = 0; i < playMsgArr.length(); ++i) {
                            JSONObject playMsg = playMsgArr.getJSONObject(i);
                            int msgId = playMsg.getInt("msg_id");
                            int msgType = playMsg.getInt("msg_type");
                            int playId = playMsg.getInt("play_id");
                            int userVoiceId = playMsg.getInt("user_voice_id");
                            String playMsgData = playMsg.getString("msg_data");
                            UserPlayData ups = new UserPlayData();
                            ups.msgId = msgId;
                            ups.msgType = msgType;
                            ups.playId = playId;
                            ups.reservedInt2 = userVoiceId;
                            ups.msgData = playMsgData;
                            userStarPlayDataList.add(ups);
                        }
                        for (int i = 0; i < playInfoArr.length(); ++i) {
                            JSONObject playInfoJson = playInfoArr.getJSONObject(i);
                            int playId = playInfoJson.getInt("play_id");
                            String playKey = playInfoJson.getString("play_key");
                            String playDisplayData = playInfoJson.getString("play_display_data");
                            // Only ids not already in the map are added, so play info from
                            // user_play_data wins over the starred section when both list the same
                            // play.
                            if (!playdataCollect.containsKey(playId)) {
                                PlayData playdata = new PlayData();
                                playdata.setPlayId(playId);
                                playdata.setPlayKey(playKey);
                                playdata.setPlayDisplayData(playDisplayData);
                                playdataCollect.put(playId, playdata);
                            }
                        }
                    }
                }
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                // The code arrives as a string and is parsed before the exception is built.
                int errorCode = Integer.parseInt(parseOutput.getString("code"));
                throw new SyncManager.SyncException(output_msg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchUserGroupLikeNum(String group_tag) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "get_user_group_like_num");
            commandMap.put("group_tag", group_tag);

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                // Both counts are replaced only on success. On failure the previous values remain.
                userGroupLikeNum = parseOutput.getInt("user_group_like_num");
                userTotalGroupLikeNum = parseOutput.getInt("user_total_group_like_num");
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    private int userGroupLikeNum;
    private int userTotalGroupLikeNum;

    public int getUserGroupLikeNum() {
        return this.userGroupLikeNum;
    }
    //==========================================End Group Play Message=========================================================
}
