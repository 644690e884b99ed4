package com.bradedex.play.presenter;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.play.module.MessageItem;
import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;

import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestSyncPresenter extends UserSyncManager {

    protected ArrayList<BookEntry> questList;
    private Map<Integer, BookEntry> infoById;
    protected ArrayList<Quest> activeQuests;
    private ArrayList<Integer> missionIds = new ArrayList<>();

    public static final int QUEST_5010 = 5010;
    public static final int QUEST_5053 = 5053;
    public static final int QUEST_5056 = 5056;
    public static final int QUEST_5016 = 5016;

    public static final int POINT_LIMIT_HIGH = 5050;

    private Set<Integer> knownQuestIds = new HashSet<>();

    /**
     * Non-static inner class, so each instance belongs to a QuestSyncPresenter. Its ordering is
     * what the binary search in hasQuestEntry depends on.
     */
    public class BookEntry implements Comparable<BookEntry>{
        public Integer questId;
        public String bookName;
        public String remark;
        public String tag;
        public JSONObject json;
        public String subtitle;

        public BookEntry(Integer quest_id)
        {
            questId = quest_id;
        }

        // ids from 40000 on sort before all others, in reverse order
        @Override
        public int compareTo(BookEntry questInfo) {
            // Example: 45000 becomes -45000 and 60000 becomes -60000, so 60000 sorts first, then
            // 45000, then ids below 40000 such as 100 and 39999 in plain ascending order. A null
            // questId throws when unboxed.
            Integer my_id = this.questId;
            if(my_id >= 40000) my_id = 0 - my_id;
            Integer the_id = questInfo.questId;
            if(the_id >= 40000) the_id = 0 - the_id;
            return my_id.compareTo(the_id);
        }

        public int getPreAuthScene() {
            // Missing JSON or an empty object gives 0. A missing or non-integer pre_auth_scene key
            // also gives 0.
            if(this.json == null || this.json.length() == 0) return 0;
            try {
                return this.json.getInt("pre_auth_scene");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }

        public void setQuestId(int quest_id) {
            questId = quest_id;
            // Ids outside 40000 to 69999 leave bookName as it was, which is null for a newly built
            // entry.
            if(quest_id >= 40000 && quest_id < 50000) {
                bookName = "日语五十音";
            } else if(quest_id >= 50000 && quest_id < 60000) {
                bookName = "新版标准日本语初级上";
            } else if(quest_id >= 60000 && quest_id < 70000) {
                bookName = "新版标准日本语初级下";
            }
        }
    }

    public int getFirstMissionId()
    {
        // Returns 0 when there are no mission ids.
        if(missionIds.size() > 0)
        {
            return missionIds.get(0);
        }
        return 0;
    }

    private ArrayList<Integer> firstUnfinishedIds = new ArrayList<>();

    public static final int ERROR_CODE_SYNC = 5000;
    public static final int LOG_CODE_ALT = 41;
    public static final int JSON_ERROR_LOG_CODE = 33;

    public static final int QUEST_5060 = 5060;

    public static final int CODE_44 = 44;
    public static final int CODE_3 = 3;
    public static final int CODE_2003 = 2003;

    public boolean containsQuest(int questId) {
        return knownQuestIds.contains(questId);
    }

    public boolean isBookComplete(String bookName) {
        // Null or empty names, and any name not listed below, count as complete. A listed book is
        // complete only if every quest id named for it passes hasQuest.
        if (TextUtils.isEmpty(bookName)) {
            return true;
        }
        switch (bookName) {
            case "日语五十音":
                return hasQuest(5000) && hasQuest(5004) && hasQuest(5007);
            case "新版标准日本语中级上":
                return hasQuest(5030);
            case "新版标准日本语初级上":
                return hasQuest(5010) && hasQuest(5013) && hasQuest(5016)
                    && hasQuest(6010) && hasQuest(6013) && hasQuest(6016);
            case "新版标准日本语初级下":
                return hasQuest(5020) && hasQuest(5023) && hasQuest(5026)
                    && hasQuest(6020) && hasQuest(6023) && hasQuest(6026);
            case "大家日本语1":
                return hasQuest(5050) && hasQuest(5053) && hasQuest(5056);
            case "大家日本语2":
                return hasQuest(5060);
            default:
                return true;
        }
    }

    public int[] getBookMissionIds(String bookName)
    {
        int[] bookIds = new int[0];
        // A null bookName throws NullPointerException here, as switching on a null String does.
        switch (bookName) {
            case "日语五十音":
                bookIds = new int[]{20, 21, 22, 23, 24};
                break;
            case "新版标准日本语初级上":
                bookIds = new int[]{30, 31, 32, 33, 34};
                break;
            case "新版标准日本语初级下":
                bookIds = new int[]{40, 41, 42, 43, 44};
                break;
            case "新版标准日本语中级上":
                bookIds = new int[]{50, 51, 52, 53, 54};
                break;
            case "新版标准日本语中级下":
                bookIds = new int[]{60, 61, 62, 63, 64};
                break;
            case "大家日本语1":
                bookIds = new int[]{70, 71, 72, 73, 74};
                break;
            case "大家日本语2":
                bookIds = new int[]{80, 81, 82, 83, 84};
                break;
            case "新编日语1修订本":
                bookIds = new int[]{90, 91, 92, 93, 94};
                break;
            case "新编日语2修订本":
                bookIds = new int[]{100, 101, 102, 103, 104};
                break;
            case "新编日语3修订本":
                bookIds = new int[]{110, 111, 112, 113, 114};
                break;
            case "新编日语4修订本":
                bookIds = new int[]{120, 121, 122, 123, 124};
                break;
            case "N1考试800核心词汇":
            case "N1考试基础词汇":
            case "N2考试800核心词汇":
            case "N2考试基础词汇":
            case "N3考试800核心词汇":
            case "N3考试基础词汇":
            case "N4考试基础词汇":
            case "N5考试基础词汇":
            default:
                break;
        }
        // every book also gets the common missions appended
        int[] commonIds = {500, 501};
        // The result length is the book's mission count plus two. Five book ids give seven entries
        // ending in 500, 501. The vocabulary books and unknown names give just {500, 501}.
        int[] result = new int[bookIds.length + 2];
        System.arraycopy(bookIds, 0, result, 0, bookIds.length);
        System.arraycopy(commonIds, 0, result, bookIds.length, 2);
        return result;
    }

    public int getMissionCategory(int mission_id)
    {
        // Negative ids also return 1. Boundaries: 19 gives 1, 20 and 1999 give 3, 2000 gives 2.
        if (mission_id < 20) {
            return 1;
        } else if (mission_id >= 20 && mission_id < 2000) {
            return 3;
        } else if (mission_id >= 2000) {
            return 2;
        }
        return 0;

    }

    public int getMessageLimit(int messageType)
    {
        // messageType is not consulted; every type gets 5.
        return 5;
    }

    public boolean isDailyBranchToday()
    {
        String dateFormatted = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String storedData = AppPreferences.getDailyBranchMission();
        // Both values are local-date strings in yyyy-MM-dd form. An empty stored value never
        // matches. The stored value must be non-null.
        return storedData.length() > 0 && storedData.equals(dateFormatted);
    }

    /**
     * The answer comes back through isSaleOpen[0], so the caller must pass an array of at least
     * one element. It is written only when the server answers succ, and only then is true
     * returned.
     */
    public boolean isClassSaleOpen(int goodId, boolean[] isSaleOpen)
    {
        // In offline mode the request goes ahead only if tryOfflineLogin succeeds. Otherwise false
        // is returned with no network call.
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "is_class_sale_open");
            userData.put("good_id", String.format("%d", goodId));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    isSaleOpen[0] = jsonResponse.getBoolean("is_sale_open");
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    // Any stat other than succ becomes a SyncException carrying the server's msg
                    // and code. Server failures therefore reach handleSyncError through the same
                    // catch as sync-layer failures. The code must parse as an integer.
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likePlayMessage(int playIdNum,
                                   String jsonLikeDetail)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        // A null or empty detail returns false before any request is built.
        if(jsonLikeDetail == null || jsonLikeDetail.length() == 0) return false;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_like_play_msg");
            userData.put("play_id", String.format("%d", playIdNum));
            // The JSON detail is Base64-encoded before sending.
            userData.put("like_detail", FileTransfer.encodeBase64(jsonLikeDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ": return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public static MessageItem findMessageItem(String groupName,
                                              int msgIdNum)
            throws JSONException
    {
        return null;
    }

    public boolean followUser(int targetUserId, boolean isMeFollower)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_follow_user");
            userData.put("target_user_id", String.format("%d", targetUserId));
            userData.put("is_follow", String.format("%s", isMeFollower?("true"):("false")));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeGroupMessages(String groupName, ArrayList<GroupMessageItem> likeMsgList)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        String jsonLikeDetail = null;
        try {
            JSONObject jsonLikeData = new JSONObject();
            JSONArray jsonLikeList = new JSONArray();
            // An empty list still sends a request with an empty msg_list array. A null list
            // throws.
            for(GroupMessageItem msgItemLiked : likeMsgList)
            {
                JSONObject jsonMsgItem = new JSONObject();
                jsonMsgItem.put("msg_id", msgItemLiked.msgId);
                jsonMsgItem.put("user_id", msgItemLiked.userId);
                jsonMsgItem.put("user_voice_id", msgItemLiked.userVoiceId);
                jsonLikeList.put(jsonMsgItem);
            }
            jsonLikeData.put("msg_list", jsonLikeList);
            jsonLikeDetail = jsonLikeData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_like_group_msgs");
            userData.put("group_tag", groupName);
            userData.put("like_detail", FileTransfer.encodeBase64(jsonLikeDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeMatchGroupMessages(String groupName, ArrayList<GroupMessageItem> likeMsgList
                                        , int sessionId)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        String jsonLikeDetail = null;
        try {
            JSONObject jsonLikeData = new JSONObject();
            JSONArray jsonLikeList = new JSONArray();
            for(GroupMessageItem msgItemLiked : likeMsgList)
            {
                JSONObject jsonMsgItem = new JSONObject();
                jsonMsgItem.put("msg_id", msgItemLiked.msgId);
                jsonMsgItem.put("user_id", msgItemLiked.userId);
                jsonMsgItem.put("user_voice_id", msgItemLiked.userVoiceId);
                jsonLikeList.put(jsonMsgItem);
            }
            jsonLikeData.put("msg_list", jsonLikeList);
            jsonLikeDetail = jsonLikeData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_like_match_group_msgs");
            userData.put("group_tag", groupName);
            // sessionId is sent under the key "offset".
            userData.put("offset", String.format("%d", sessionId));
            userData.put("like_detail", FileTransfer.encodeBase64(jsonLikeDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean changePlayMessage(int playIdNum
                                    , int playRole
                                    , int reasonType
            , boolean isFollowerMsg
            , GroupMessageItem targetMsg
            , ArrayList<Integer> excludeMsgIdList
            , ArrayList<GroupMessageItem> changeMsgList)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        String jsonRequestDetail = null;
        try {
            JSONObject jsonRequestData = new JSONObject();
            JSONObject targetMsgInfo = new JSONObject();
            targetMsgInfo.put("msg_id", targetMsg.msgId);
            targetMsgInfo.put("user_id", targetMsg.userId);
            targetMsgInfo.put("user_voice_id", targetMsg.userVoiceId);
            jsonRequestData.put("target_msg_info", targetMsgInfo);
            jsonRequestData.put("change_reason", reasonType);
            // A null exclusion list is sent as an empty JSON array, not omitted.
            if(excludeMsgIdList == null) excludeMsgIdList = new ArrayList<>();
            JSONArray jsonExcludeMsgIdList = new JSONArray();
            for(Integer msgId : excludeMsgIdList)
            {
                jsonExcludeMsgIdList.put(msgId);
            }
            jsonRequestData.put("exclude_msg_id_list", jsonExcludeMsgIdList);
            jsonRequestDetail = jsonRequestData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Map<String, String> userData = new HashMap<>();
            // isFollowerMsg only picks the command name; the payload is the same for both.
            if(isFollowerMsg) userData.put("cmd", "user_change_follow_user_play_msg");
            else userData.put("cmd", "user_change_play_msg");

            userData.put("play_id", String.format("%d", playIdNum));
            userData.put("role_idx", String.format("%d", playRole));
            userData.put("change_detail"
                    , FileTransfer.encodeBase64(jsonRequestDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ": {
                    JSONArray replyItems = jsonResponse.getJSONArray("msgs");
                    // The caller's list is emptied before filling, so on success it holds only
                    // this reply. If a later item fails to parse, the list is left partly filled
                    // and false is returned.
                    changeMsgList.clear();
                    if(replyItems.length() > 0)
                    {
                        for(int i = 0; i < replyItems.length(); ++ i)
                        {
                            JSONObject jsonItem = replyItems.getJSONObject(i);
                            int jsonMsgIdNum = jsonItem.getInt("msg_id");
                            int jsonUserIdNum = jsonItem.getInt("user_id");
                            int jsonUserGender = jsonItem.getInt("user_gender");
                            int jsonUserVoiceId = jsonItem.getInt("user_voice_id");
                            String jsonUserName = jsonItem.getString("user_name");
                            String jsonMsgTime = jsonItem.getString("msg_time");
                            String jsonMsgText = jsonItem.getString("msg_data");

                            // Reply items from the current user are dropped, so the list can be
                            // shorter than the reply.
                            if(jsonUserIdNum == getUserNumber()) continue;//self is not listed

                            changeMsgList.add(
                                new GroupMessageItem( jsonUserName
                                        , jsonUserGender, jsonMsgIdNum
                                        , jsonUserIdNum, jsonUserVoiceId, jsonMsgTime, 0, jsonMsgText));
                        }
                    }
                }
                return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean banMatchGroupMessage( String groupName
                                        ,GroupMessageItem banMsg
                                        , int lineCode)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;

        int targetMsgId = banMsg.msgId;
        int targetUserId = banMsg.userId;
        int userVoiceId = banMsg.userVoiceId;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_ban_match_group_msg");
            userData.put("group_tag", groupName);
            userData.put("msg_id", String.format("%d", targetMsgId));
            userData.put("target_line_idx", String.format("%d", lineCode));
            userData.put("target_user_id", String.format("%d", targetUserId));
            userData.put("target_user_voice_id", String.format("%d", userVoiceId));
            // The price is fixed at 10 for every ban request.
            userData.put("price", String.format("%d", 10));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ": {
                    // currentPoint and costPoint change only on success. On any failure they keep
                    // their previous values.
                    currentPoint = jsonResponse.getInt("user_point");
                    costPoint = jsonResponse.getInt("cost_point");
                }
                return true;
                // "failed" falls through to the default error path.
                case "failed":
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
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
     * questList must be non-null; an empty list returns false without searching.
     */
    public boolean hasQuestEntry(Integer questId) {
        if(questList.size() == 0) return false;
        // binarySearch relies on questList already being sorted by BookEntry.compareTo; with any
        // other order the result is unspecified. The probe entry carries only the id because
        // compareTo reads nothing else.
        int pos = Collections.binarySearch(questList, new BookEntry(questId));
        if(pos < 0) return false;
        return true;
    }

    public int getBookCount() {
        // Returns 0 while infoById has not been set.
        if (infoById != null) {
            return infoById.size();
        }
        return 0;
    }

    public boolean isElementToday(int _elementId)
    {
        int itemTimeStamp = AppPreferences.getElementTimestamp(_elementId);
        Calendar itemLastTime = Calendar.getInstance();
        // The stored timestamp is in seconds. Multiplying by 1000L widens to long first, since an
        // int product would overflow for any value above 2,147,483 seconds. A stored 0 maps to the
        // epoch day in the local time zone.
        itemLastTime.setTimeInMillis(itemTimeStamp*1000L);
        int itemDay = itemLastTime.get(Calendar.DAY_OF_YEAR);

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        int currentDay = currentTime.get(Calendar.DAY_OF_YEAR);
        // Only the day of year is compared and the year is ignored, so a timestamp from the same
        // calendar day in an earlier year also counts as today.
        return itemDay == currentDay;
    }

    public Map<Integer, BookEntry> getBookEntries(String bookName){
        Map<Integer, BookEntry> entries = new TreeMap<>();
        // infoById must be non-null here, unlike in getBookCount. Every entry needs a non-null
        // bookName, since equals is called on it. Results are keyed and ordered by questId
        // ascending.
        for (BookEntry entry: infoById.values()){
            if (entry != null && entry.bookName.equals(bookName)){
                entries.put(entry.questId, entry);
            }
        }
        return entries;
    }

    // returns the detail of the first quest whose "yyyyMMdd-yyyyMMdd" range contains today
    public JSONObject getActiveQuestInfo()
    {
        // Quests are checked in list order and the first match wins. Returns null when none match
        // or the list is empty. activeQuests must be non-null.
        for(int i = 0;i < activeQuests.size() ; ++ i)
        {
            Quest questObj = activeQuests.get(i);
            String timeRange = questObj.getTimeRange();
            JSONObject jsonQuestDetail = questObj.getDetailJson();
            if(TextUtils.isEmpty(timeRange) || jsonQuestDetail == null) continue;
            DateFormat dataFormat = new DateFormat();
            String dateFormatted = (String) dataFormat.format("yyyyMMdd", new Date());
            // Only the first two dash-separated segments are used and any further ones are
            // ignored. Both must be exactly eight characters.
            String[] timeRangeSegs = timeRange.split("-");
            if(timeRangeSegs.length < 2) continue;
            String startTime = timeRangeSegs[0].trim();
            String endTime = timeRangeSegs[1].trim();
            if(startTime.length() != 8 || endTime.length() != 8) continue;
            // yyyyMMdd fields have fixed width, so comparing them as integers follows calendar
            // order. Ranges whose end precedes their start are skipped. Both ends are inclusive.
            if(Integer.parseInt(endTime) < Integer.parseInt(startTime)) continue;
            if(Integer.parseInt(dateFormatted) >= Integer.parseInt(startTime)
                    && Integer.parseInt(dateFormatted) <= Integer.parseInt(endTime))
            {
                return jsonQuestDetail;
            }
        }
        return null;
    }
    public int getQuestScore(int questId) {
        switch (questId) {
            case 5000:
            case 5004:
            case 5007:
                return 9;
            case 5010:
            case 5013:
            case 5016:
                return 69;
            case 5020:
            case 5023:
            case 5026:
                return 168;
            case 5030:
                return 143;
            case 5050:
            case 5053:
            case 5056:
                return 100;
            case 5060:
                return 126;
            case 6010:
            case 6013:
            case 6016:
                return 69;
            case 6020:
            case 6023:
            case 6026:
                return 168;
            // Ids not listed score 0.
            default:
                return 0;
        }
    }

    public static final int GROUP_EVENT_2008 = 2008;
    public static final int QUEST_6020 = 6020;
}
