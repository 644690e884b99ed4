package com.bradedex.play.presenter;

import android.text.TextUtils;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.play.module.Quest;
import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Server calls that fetch play messages, user play data, preset class steps, quest achievements
// and question pages.
public class QuestSyncPresenter extends UserSyncManager {

    public static final int ACTION_CODE_START = 2003;
    public static final int ACTION_THREE = 3;
    public static final int QUEST_500 = 500;
    public static final int JSON_ERROR_LOG_CODE = 33;
    public static final int CODE_44 = 44;
    public static final int ERROR_CODE_SYNC = 5000;
    public static final int ERROR_CODE_A = 2006;
    public static final int ERROR_CODE_MISSION_LIMIT = 501;
    public static final int EVENT_TYPE_0 = 0;

    protected ArrayList<Quest> quests = new ArrayList<Quest>();
    protected ArrayList<BookEntry> questList;
    /**
     * Holds the ids of completed missions, kept unique and persisted by addCompletedMission.
     */
    private Set<Integer> knownQuestIds = new HashSet<Integer>();
    private Map<Integer, BookEntry> infoById;
    private String bookName;


    private int userTotalGroupLikeNum;
    private int nextUserVoiceId;
    private String nextUserVoiceUrl;

    private int groupLikeNumCache;

    public boolean fetchPlayMsgList(int play_id, String api_scene, List<Integer> specify_msg_id_list,
                                int limit_msg_id, String limit_msg_complete_time, ArrayList<GroupMessageItem> readMsgList) {
        // In offline mode a failed offline login ends the call with false before any request is
        // sent.
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            String para_detail;
            try {
                JSONObject root = new JSONObject();
                // A null id list is treated as empty. The ids, like limit_msg_id below, are sent
                // as strings.
                if (specify_msg_id_list == null)
                    specify_msg_id_list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray();
                for (int id: specify_msg_id_list) {
                    jsonArray.put(Integer.toString(id));
                }
                root.put("api_scene", api_scene);
                root.put("specify_msg_id_list", jsonArray);
                root.put("limit_msg_id", Integer.toString(limit_msg_id));
                root.put("limit_msg_complete_time", limit_msg_complete_time);
                para_detail = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "get_play_msg_list");
            queryMap.put("play_id", String.format("%d", play_id));
            // The parameters are sent as Base64-encoded JSON text.
            queryMap.put("para_detail", FileTransfer.encodeBase64(para_detail));
            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            // Any status other than succ becomes a SyncException carrying the server's msg and
            // numeric code. handleSyncError receives it, and the method returns false.
            if (status.equals("succ") == false) {
                String message = jResult.getString("msg");
                String code = jResult.getString("code");
                throw new SyncManager.SyncException(message, Integer.parseInt(code));
            }
            // The list is cleared only after a successful status. A JSON error further down
            // returns false with whatever items were already added.
            readMsgList.clear();
            // This unbraced if governs the whole next if statement, so the setting is read and
            // stored only for the need_follow scene.
            if (api_scene.equals("need_follow"))
            if ( jResult.has("setting") && (!jResult.isNull("setting")) ) {
                // The setting, my_msg and play_msg_list values arrive as JSON text and are parsed
                // a second time into their own objects.
                String setting = jResult.getString("setting");
                JSONObject jsonObject = new JSONObject(setting);
                int red_like = jsonObject.getInt("red_like");
                int diamond_like = jsonObject.getInt("diamond_like");
                AppPreferences.setCardSquareLike(red_like);
                AppPreferences.setCardSquarePrefer(diamond_like);
            }
            if ( api_scene.equals("need_follow") && jResult.has("my_msg") && (!jResult.isNull("my_msg")) ) {
                String myMsgStr = jResult.getString("my_msg");
                JSONObject myMsg = new JSONObject(myMsgStr);
                int msg_id = myMsg.getInt("msg_id");
                int user_id = myMsg.getInt("user_id");
                int user_gender = myMsg.getInt("user_gender");
                int user_voice_id = myMsg.getInt("user_voice_id");
                String user_name = myMsg.getString("user_name");
                String msg_time = myMsg.getString("msg_complete_time");
                String msg_data = myMsg.getString("msg_data");
                int msg_like = myMsg.getInt("msg_like");
                int msg_type = myMsg.getInt("msg_type");
                // Only the user's own message keeps its msg_type and gets the tag "mine".
                // Specified, followed and board messages are built with type 0 and the tags
                // "specify", "follow" and "board".
                GroupMessageItem myGroupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id, user_id,
                        user_voice_id, msg_time, 0, msg_like, msg_data, msg_type, "mine");
                readMsgList.add(myGroupMessageItem);
                AppPreferences.setCardSquareMyCardState(0);
            } else if ( !api_scene.equals("drap_up") ){
                AppPreferences.setCardSquareMyCardState(1);
            }
            // This is unbraced like the one above. The specified and followed lists are parsed
            // only for need_follow, while the board list below is parsed for every scene.
            if (api_scene.equals("need_follow"))
            if ( jResult.has("play_msg_list") && (!jResult.isNull("play_msg_list")) ) {
                String playMsgListStr = jResult.getString("play_msg_list");
                JSONObject playMsgList = new JSONObject(playMsgListStr);

                // position at which the followed users' messages start, after the specified ones
                int followStartPosition = 1;
                if ( playMsgList.has("specify_msg_list") && (!playMsgList.isNull("specify_msg_list")) ) {
                    JSONArray jSpecifyMsgList = playMsgList.getJSONArray("specify_msg_list");
                    for (int i = 0; i < jSpecifyMsgList.length(); ++i) {
                        String m = jSpecifyMsgList.getString(i);
                        JSONObject msg = new JSONObject(m);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_complete_time");
                        String msg_data = msg.getString("msg_data");
                        int msg_like = msg.getInt("msg_like");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, 0, msg_like, msg_data, 0, "specify");
                        readMsgList.add(groupMessageItem);
                        followStartPosition++;
                    }
                }

                if ( playMsgList.has("follow_user_msg_list") && (!playMsgList.isNull("follow_user_msg_list")) ) {
                    JSONArray jFollowMsgList = playMsgList.getJSONArray("follow_user_msg_list");
                    AppPreferences.setCardSquareFollowCount(jFollowMsgList.length());
                    // The position starts at 1 and grows by one per specified message, so two
                    // specified messages store the first followed message as position 3. Both
                    // values are written only when the follow list is present; otherwise the
                    // earlier values stay.
                    AppPreferences.setCardSquareFirstFollow(followStartPosition);
                    for (int i = 0; i < jFollowMsgList.length(); ++i) {
                        String m = jFollowMsgList.getString(i);
                        JSONObject msg = new JSONObject(m);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_complete_time");
                        String msg_data = msg.getString("msg_data");
                        int msg_like = msg.getInt("msg_like");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, 0, msg_like, msg_data, 0, "follow");
                        readMsgList.add(groupMessageItem);
                    }
                }
            }
            if ( jResult.has("play_msg_list") && (!jResult.isNull("play_msg_list")) ) {
                String playMsgListStr = jResult.getString("play_msg_list");
                JSONObject playMsgList = new JSONObject(playMsgListStr);
                if ( playMsgList.has("board_msg_list") && (!playMsgList.isNull("board_msg_list")) ) {
                    JSONArray jBoardMsgList = playMsgList.getJSONArray("board_msg_list");
                    for (int i = 0; i < jBoardMsgList.length(); ++i) {
                        String m = jBoardMsgList.getString(i);
                        JSONObject msg = new JSONObject(m);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_complete_time");
                        String msg_data = msg.getString("msg_data");
                        int msg_like = msg.getInt("msg_like");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, 0, msg_like, msg_data, 0, "board");
                        readMsgList.add(groupMessageItem);
                    }
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean achieveQuest(int quest_id) {
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "achieve_quest");
            queryMap.put("quest_id", String.format("%d", quest_id));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }
            int curPoint = jResult.getInt("current_point");
            int rewardPoint = jResult.getInt("reward_point");
            int rewardGoodid = jResult.getInt("reward_good_id");
            int specialMissionId = jResult.getInt("special_mission_id");
            // The reward is kept as pending points, while current_point replaces the stored
            // current total.
            pendingPoint = rewardPoint;
            currentPoint = curPoint;
            // A zero good id or mission id means no reward of that kind. All four keys are
            // required; if one is missing, the call returns false even though the status was succ.
            if (rewardGoodid != 0) {
                addGood(rewardGoodid);
            }
            if (specialMissionId != 0 )
                addCompletedMission(specialMissionId);
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchMyPlayPart(int play_id, int actor_cnt, int line_cnt, String prefer_method,
                                   ArrayList<Integer> exclude_msg_id_list,
                                   ArrayList<Integer> specify_msg_id_list,
                                   boolean is_put,
                                   ArrayList<GroupMessageItem> readMsgList, ArrayList<GroupMessageItem> myMsg, ArrayList<String> putRoleUrls) {

        if (isOfflineMode() == true){
            if (tryOfflineLogin() == false){
                return false;
            }
        }
        try {
            String msgIdData;
            try {
                JSONObject jsonData = new JSONObject();
                JSONArray filterArray = new JSONArray();
                // Both id lists must be non-null, because the for-each loops do not accept null.
                for (Integer index: exclude_msg_id_list) {
                    filterArray.put(index);
                }

                JSONArray specifyArray = new JSONArray();
                for (Integer index: specify_msg_id_list) {
                    specifyArray.put(index);
                }

                jsonData.put("exclude_msg_id_list", filterArray);
                jsonData.put("specify_msg_id_list", specifyArray);
                // A null or empty preference is sent as "auto".
                jsonData.put("prefer_method", TextUtils.isEmpty(prefer_method) ? "auto" : prefer_method);

                msgIdData = jsonData.toString();
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }


            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "read_my_play_part_msg");
            queryMap.put("play_id", String.format("%d", play_id));
            queryMap.put("actor_cnt", String.format("%d", actor_cnt));
            queryMap.put("line_cnt", String.format("%d", line_cnt));
            queryMap.put("msg_id_data", FileTransfer.encodeBase64(msgIdData));
            // The flag is sent as the text "true" or "false".
            queryMap.put("is_put", String.format("%s", is_put ? "true":"false"));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }

            // These fields are updated before the lists are parsed, so a later JSON error returns
            // false with them already changed.
            nextUserVoiceId = jResult.getInt("next_user_voice_id");
            userTotalGroupLikeNum = jResult.getInt("user_total_group_like_num");
            reputation = jResult.getInt("user_group_reputation");

            // Urls are appended to the caller's list, which is never cleared here.
            JSONArray jsonArrayPush = jResult.getJSONArray("put_role_urls");
            for (int i = 0; i < jsonArrayPush.length(); i++) {
                putRoleUrls.add(jsonArrayPush.getString(i));
            }

            //set my message
            myMsg.clear();
            // isNull is also true for an absent key, so a missing my_msg just leaves myMsg empty.
            if (!jResult.isNull("my_msg")) {
                JSONObject jsonMyMsgItem = jResult.getJSONObject("my_msg");

                int msg_id = jsonMyMsgItem.getInt("msg_id");
                int user_id = jsonMyMsgItem.getInt("user_id");
                int user_gender = jsonMyMsgItem.getInt("user_gender");;
                int user_voice_id = jsonMyMsgItem.getInt("user_voice_id");;
                String user_name = jsonMyMsgItem.getString("user_name");
                // This response uses msg_time, where fetchPlayMsgList reads msg_complete_time.
                String msg_time = jsonMyMsgItem.getString("msg_time");
                String msg_data = jsonMyMsgItem.getString("msg_data");
                int msg_type = jsonMyMsgItem.getInt("msg_type");

                GroupMessageItem myGroupMessageItem =  new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, msg_time, 0, msg_data);
                myGroupMessageItem.msgType = msg_type;
                myMsg.add(myGroupMessageItem);
            }

            //set messages
            JSONArray jsonMessages = jResult.getJSONArray("msgs");
            readMsgList.clear();
            if (jsonMessages.length()> 0) {
                for (int i =0; i < jsonMessages.length(); i++) {
                    JSONObject jsonMsgItem = jsonMessages.getJSONObject(i);

                    int msg_id = jsonMsgItem.getInt("msg_id");
                    int user_id = jsonMsgItem.getInt("user_id");
                    int user_gender = jsonMsgItem.getInt("user_gender");;
                    int user_voice_id = jsonMsgItem.getInt("user_voice_id");;
                    String user_name = jsonMsgItem.getString("user_name");
                    String msg_time = jsonMsgItem.getString("msg_time");
                    String msg_data = jsonMsgItem.getString("msg_data");

                    // Messages whose user_id equals getUserNumber() are dropped from both lists.
                    if (user_id != getUserNumber()) {
                        readMsgList.add(new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, msg_time, 0, msg_data));
                    }
                }
            }

            //set specified messages
            JSONArray jsonSpecifiedMessages = jResult.getJSONArray("specify_msg_list");
            if (jsonSpecifiedMessages.length() > 0) {
                for (int i =0; i < jsonSpecifiedMessages.length(); i++) {
                    JSONObject jsonMsgItem = jsonSpecifiedMessages.getJSONObject(i);

                    int msg_id = jsonMsgItem.getInt("msg_id");
                    int user_id = jsonMsgItem.getInt("user_id");
                    int user_gender = jsonMsgItem.getInt("user_gender");;
                    int user_voice_id = jsonMsgItem.getInt("user_voice_id");;
                    String user_name = jsonMsgItem.getString("user_name");
                    String msg_time = jsonMsgItem.getString("msg_time");
                    String msg_data = jsonMsgItem.getString("msg_data");

                    if (user_id != getUserNumber()) {
                        readMsgList.add(new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, msg_time, 0, msg_data));
                    }
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchUserPlayData(int target_user_id, int min_msg_id_para, int max_msg_id_para, List<UserPlayData> myPlayMsgList, Map<Integer, PlayData> myPlayInfoList){
        try {
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("cmd", "get_play_user_play_data");
            queryMap.put("msg_id_max", String.format("%d", max_msg_id_para));
            queryMap.put("msg_id_min", String.format("%d", min_msg_id_para));
            queryMap.put("target_user_id", String.format("%d", target_user_id));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }
            // When play_data is absent or null, the call returns true and leaves both outputs
            // unchanged.
            if ( jResult.has("play_data") && (!jResult.isNull("play_data")) ) {
                JSONObject play_data = jResult.getJSONObject("play_data");
                {
                    JSONArray my_play_msgs = play_data.getJSONArray("my_play_msgs");
                    JSONArray play_info_list = play_data.getJSONArray("play_info_list");

                    // Both outputs are appended to and never cleared. play_info_list entries are
                    // keyed by play_id, so a repeated id keeps the last entry.
                    for (int i = 0; i < my_play_msgs.length(); ++i) {
                        JSONObject userPlayDataA = my_play_msgs.getJSONObject(i);
                        int msgId1 = userPlayDataA.getInt("msg_id");
                        int playId1 = userPlayDataA.getInt("play_id");
                        int user_voice_id = userPlayDataA.getInt("user_voice_id");
                        int msg_type1 = userPlayDataA.getInt("msg_type");
                        String msgData1 = userPlayDataA.getString("msg_data");

                        UserPlayData userPlayData = new UserPlayData();
                        userPlayData.msgId = msgId1;
                        userPlayData.playId = playId1;
                        userPlayData.msgData = msgData1;
                        // The voice id is kept in reservedInt2.
                        userPlayData.reservedInt2 = user_voice_id;
                        myPlayMsgList.add(userPlayData);
                    }
                    for (int i = 0; i < play_info_list.length(); ++i) {
                        JSONObject PlayDataA = play_info_list.getJSONObject(i);
                        int playA = PlayDataA.getInt("play_id");
                        String playKeyA = PlayDataA.getString("play_key");
                        String playDisplayDataA = PlayDataA.getString("play_display_data");

                        PlayData playData = new PlayData();
                        playData.setPlayId(playA);
                        playData.setPlayKey(playKeyA);
                        playData.setPlayDisplayData(playDisplayDataA);
                        myPlayInfoList.put(playA, playData);
                    }
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchPresetClassStep(int preset_class_id, int preset_class_step, Quest quest){
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("cmd", "read_preset_class_step");
            queryMap.put("preset_class_id", String.format("%d", preset_class_id));
            queryMap.put("preset_class_step", String.format("%d", preset_class_step));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }

            String preset_class_step_detail = jResult.getString("preset_class_step_detail");
            // The text "null" means the step has no detail. The call still returns true, with
            // nothing loaded or stored.
            if ( preset_class_step_detail.equals("null") == false ) {
                // The detail is loaded into the quest's current step, not the preset_class_step
                // parameter. It is cached in preferences only when loading succeeds, and a failed
                // load still returns true.
                if ( quest.loadStepDetail(quest.getCurrentStep(), preset_class_step_detail) == true ){
                    AppPreferences.setPresetClassStep(quest.getPresetClassId(), quest.getCurrentStep(), quest.getPresetClassKey(), preset_class_step_detail);
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    protected void addCompletedMission(int questId) {
        // The set drops duplicates. The whole set is written out each time, in HashSet iteration
        // order rather than completion order.
        knownQuestIds.add(questId);
        AppPreferences.setGameMissionList(new ArrayList<Integer>(knownQuestIds));
    }

    public BookEntry getQuestInfo(Integer questId) {
        // Returns null for an id that is not in infoById.
        return infoById.get(questId);
    }

    public void filterQuestsByBook(String name) {
        // quests is emptied first, so a book with no matching entries leaves it empty.
        // collectOpenQuests runs only when at least one entry matches.
        quests.clear();
        // A null or empty name falls back to a fixed default book name.
        if (TextUtils.isEmpty(name)){
            name = "日语五十音";
        }
        ArrayList<BookEntry> newQuestInfoList = new ArrayList<BookEntry>();
        for (int i = 0; i < questList.size(); i++){
            BookEntry haha = questList.get(i);
            // Null entries in questList are skipped.
            if (haha != null && haha.bookName.equals(name)){
                newQuestInfoList.add(haha);
            }
        }

        if(newQuestInfoList.size()>0) {
            collectOpenQuests(newQuestInfoList);
        }
    }

    protected void saveSortedQuest(Integer quest_id) {
        // Duplicates are kept: saving 5 into [3, 7] gives [3, 5, 7], and saving 5 again gives [3,
        // 5, 5, 7]. The sorted list is stored before the quest infos are rebuilt from it.
        ArrayList<Integer> playIds = AppPreferences.getGameQuestList();
        playIds.add(quest_id);
        Collections.sort(playIds);

        AppPreferences.setGameQuestList(playIds);
        buildQuestInfos(playIds);
	}

    public boolean fetchQuestionPage(int question_page_id, String[] questionDate, ArrayList<String> putImgUrls, ArrayList<String> putMp3Urls) {
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "get_question_page");
            queryMap.put("question_page_id", String.format("%d", question_page_id));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if (status.equals("succ") == false) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }
            // Both url arrays must be present. Urls are appended to the caller's lists without
            // clearing them.
            JSONArray jsonArrayPutImgUrl = jResult.getJSONArray("put_img_urls");
            for (int i = 0; i < jsonArrayPutImgUrl.length(); i++) {
                putImgUrls.add(jsonArrayPutImgUrl.getString(i));
            }
            JSONArray jsonArrayPutMp3Url = jResult.getJSONArray("put_mp3_urls");
            for (int i = 0; i < jsonArrayPutMp3Url.length(); i++) {
                putMp3Urls.add(jsonArrayPutMp3Url.getString(i));
            }

            // The whole response text, including stat and both url arrays, is returned in the
            // first slot, so questionDate needs a length of at least one.
            questionDate[0] = jResult.toString();
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean reportShareExistVideo(String paraDetail, Map<String, String> timeMap) {
        if (isOfflineMode() == true) {
            if (tryOfflineLogin() == false) {
                return false;
            }
        }

        // A null or empty paraDetail returns false without a request, but only after the offline
        // login attempt above.
        if (paraDetail == null || paraDetail.isEmpty()) {
            return false;
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "channel_share_exist_video_report");
            queryMap.put("para_detail", FileTransfer.encodeBase64(paraDetail));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if (status.equals("succ") == false) {
                String message = jResult.getString("msg");
                String code = jResult.getString("code");
                throw new SyncManager.SyncException(message, Integer.parseInt(code));
            }

            String time = jResult.getString("share_video_code");
            // The code is handed back under the same key it has in the response.
            timeMap.put("share_video_code", time);
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

}
