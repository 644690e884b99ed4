package com.bradedex.play.presenter;

import androidx.annotation.NonNull;

import app.network.ErrorMessages;
import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.LikeDetail;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.QuestRecordStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestSyncPresenter extends UserSyncManager {

    protected ArrayList<Quest> quests = new ArrayList<>();

    private ArrayList<Integer>  activeQuestIds = new ArrayList<>();
    private ArrayList<Integer>  firstUnfinishedIds = new ArrayList<>();
    private Set<Integer> knownQuestIds = new HashSet<>();

    /**
     * Rebuilds questList from scratch. Known ids reuse their entry from infoById. Unknown ids get
     * a new entry only when Quest.isQuestValid accepts them, and the rest are dropped silently.
     * The final order comes from BookEntry's own compareTo, not from the input order.
     */
    protected void buildQuestInfos(ArrayList<Integer> quests) {
        questList = new ArrayList<>();
        for (int i=0; i<quests.size(); i++) {
            BookEntry info = infoById.get(quests.get(i));
            if (info!=null) {
                questList.add(info);
            } else {
                int questId = quests.get(i);
                if (Quest.isQuestValid(questId)) {
                    info = new BookEntry(questId);
                    info.setQuestId(questId);
                    questList.add(info);
                }
            }
        }
        Collections.sort(questList);
    }
    protected ArrayList<Quest> activeQuests;
    protected ArrayList<BookEntry> questList;
    private  Map<Integer, BookEntry> infoById;

    private int nextUserVoiceId;
    private String nextUserVoiceUrl;

    private int userGroupLikeNum;
    private int userTotalGroupLikeNum;
    private int groupEvalStat;



    /**
     * Stage ids run in steps of 3 from their base id. For example, base 6020 has stages 6023 and
     * 6026.
     */
    public static final int  QUEST_5050_BASE_CODE_103 = 103;

    public static final int QUEST_5050_STAGE3 = 5056;

    public static final int QUEST_6010_STAGE2 = 6013;
    public static final int QUEST_6010_STAGE3 = 6016;
    public static final int QUEST_6020 = 6020;
    public static final int QUEST_6020_STAGE2 = 6023;
    public static final int QUEST_6020_STAGE3 = 6026;
    
    public static final int  ERROR_CODE_SYNC                    = 5000;
    public static final int  JSON_ERROR_LOG_CODE                = 33;


    public static final int  ACTION_CODE_START = 2003;

    public static final int  ACTION_THREE = 3;

    public static final int  CODE_42 = 42;

    public static final int  CODE_44 = 44;

    public static final int  DEFAULT_CODE_3000            = 3000;

    public static final int  MAX_POINT_10000            = 10000;

    // Later stages of a quest are only listed while the earlier stages have no record.
    protected void collectOpenQuests(List<BookEntry> questInfoList ) {
        // The result is rebuilt on every call. Its order follows questInfoList, and an id that
        // appears twice in activeQuests is added twice.
        quests.clear();
        for ( int i = 0; i < questInfoList.size(); i++ )  {
            // Entries are matched on questId across every pair, so the cost is the product of the
            // two list sizes.
            for ( int j = 0; j < activeQuests.size(); j++ )
            {
                BookEntry p1 = questInfoList.get( i );
                Quest p2 = activeQuests.get( j );
                if ( p1.questId == p2.getQuestId() )
                {
                    switch ( questInfoList.get( i ).questId )
                    {
                        case 5000:
                            quests.add( p2 );
                            break;
                        case 5004:
                            quests.add( p2 );
                            break;
                        case 5007:
                            quests.add( p2 );
                            break;
                        case 5010:
                            quests.add( p2 );
                            break;
                        case 5013:
                            // A second stage is listed only while its first stage has no record. A
                            // third stage is listed only while neither earlier stage has one. For
                            // example, 5016 needs both 5010 and 5013 to have no record.
                            if ( !containsQuestRecord( 5010 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case 5016:
                            if ( !containsQuestRecord( 5010 ) && !containsQuestRecord( 5013 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case 5020:
                            quests.add( p2 );
                            break;
                        case 5023:
                            if ( !containsQuestRecord( 5020 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case 5026:
                            if ( !containsQuestRecord( 5020 ) && !containsQuestRecord( 5023 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case 5030:
                            quests.add( p2 );
                            break;
                        case 5050:
                            quests.add( p2 );
                            break;
                        case 5053:
                            if ( !containsQuestRecord( 5050 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case QUEST_5050_STAGE3:
                            if ( !containsQuestRecord( 5050 ) && !containsQuestRecord( 5053 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case 5060:
                            quests.add( p2 );
                            break;

                        case 6010:
                            quests.add( p2 );
                            break;
                        case QUEST_6010_STAGE2:
                            if ( !containsQuestRecord( 6010 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case QUEST_6010_STAGE3:
                            if ( !containsQuestRecord( 6010 ) && !containsQuestRecord( QUEST_6010_STAGE2 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case QUEST_6020:
                            quests.add( p2 );
                            break;
                        case QUEST_6020_STAGE2:
                            if ( !containsQuestRecord( QUEST_6020 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case QUEST_6020_STAGE3:
                            if ( !containsQuestRecord( QUEST_6020 ) && !containsQuestRecord( QUEST_6020_STAGE2 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        // Ids not named above are listed only if Quest.isQuestValid accepts them.
                        // The named ids skip that check.
                        default :
                            if (Quest.isQuestValid(questInfoList.get(i).questId)) {
                                quests.add( p2 );
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each true call appends another 1, so repeated calls leave duplicates. False clears every id
     * in the list.
     */
    public void setReview( boolean is_review ) {
        if ( is_review ) {
            activeQuestIds.add( 1 );
        } else{
            activeQuestIds.clear();
        }
    }

    /**
     * Takes the first id in getBookQuestIds order that isMissionCompleted rejects. If the array is
     * empty or every id is completed, 0 is stored. After the call the list always holds exactly
     * one id.
     */
    public void pickFirstUnfinishedQuest(String bookname){
        int unfinishedQuest = 0;
        int[] questIds = getBookQuestIds(bookname);
        int i = 0;
        while (i < questIds.length){
            if (isMissionCompleted(questIds[i])){
                i++;
            }
            else{
                unfinishedQuest = questIds[i];
                break;
            }
        }
        firstUnfinishedIds.clear();
        firstUnfinishedIds.add(unfinishedQuest);
    }


    private String bookName;

    public String getBookName(){return bookName;}

    private int groupLikeNumCache;
    public int getLevel() { return groupLikeNumCache; };

    @Override
    protected void onQuestRecordsLoaded(ArrayList<Integer> c_list) {
        QuestRecordStore.saveQuestRecords(c_list);
        knownQuestIds = new HashSet<>();
        knownQuestIds.addAll(c_list);
    }

    /**
     * In offline mode, the request is sent only if tryOfflineLogin succeeds; otherwise the method
     * returns false at once. A false result means either handleSyncError has run or JSON error
     * code 33 was set.
     */
    public boolean getGroupMessages(String group_tag, ArrayList<GroupMessageItem> read_list) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_group_msgs");
            post_data.put("group_tag", group_tag);
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                // These fields are overwritten one by one. If a later key is missing, the
                // JSONException leaves the earlier ones updated and the rest stale.
                nextUserVoiceId = paramJson.getInt("next_user_voice_id");
                nextUserVoiceUrl = paramJson.getString("next_user_voice_url");
                userGroupLikeNum = paramJson.getInt("user_group_like_num");
                userTotalGroupLikeNum = paramJson.getInt("user_total_group_like_num");
                reputation = paramJson.getInt("user_group_reputation");
                groupEvalStat = paramJson.getInt("group_eval_stat");

                JSONArray msgs = paramJson.getJSONArray("msgs");
                // The caller's list is cleared only after "msgs" has been read, so a response
                // without that array leaves the list untouched. The counters above are already
                // overwritten by then.
                read_list.clear();
                if (msgs.length() > 0) {
                    for (int i=0; i<msgs.length(); i++) {
                        JSONObject msg = msgs.getJSONObject(i);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_time");
                        int voice_len = msg.getInt("voice_length");
                        GroupMessageItem msg_item = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, voice_len);
                        read_list.add(msg_item);
                    }
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                // The server sends the error code as a string, and it is parsed to an int here.
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 功能　　　　　获取圈子老师回复
     * 联网状态：　　 online
     * */

    public boolean getTeacherGroupMessages(String group_tag, ArrayList<GroupMessageItem> read_list) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_group_msgs_from_teacher");
            post_data.put("group_tag", group_tag);
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {

                JSONArray msgs = paramJson.getJSONArray("msgs");
                read_list.clear();
                if (msgs.length() > 0) {
                    for (int i=0; i<msgs.length(); i++) {
                        JSONObject msg = msgs.getJSONObject(i);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_time");
                        int voice_len = msg.getInt("voice_length");
                        GroupMessageItem msg_item = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, voice_len);
                        read_list.add(msg_item);

                        // 老师评价
                        String msg_misc = msg.getString("msg_misc");
                        JSONObject miscObj = new JSONObject(msg_misc);
                        //获取老师点评的key
                        Iterator it = miscObj.keys();
                        while (it.hasNext()) {
                            String teacher_id_str = (String)it.next();
                            JSONObject evalMsg = miscObj.getJSONObject(teacher_id_str);
                            int evalStat = evalMsg.getInt("eval_stat");
                            // Only evaluations with eval_stat 1 become list items. Each one
                            // follows the student message it belongs to, with message id 0, voice
                            // id 0 and an empty time.
                            if (evalStat == 1) {
                                // The keys of the misc object are teacher ids in string form.
                                int teacherId = AppUtil.parseIntSafe(teacher_id_str);
                                String teacherName=AppUtil.getTeacherName(teacherId);
                                int teacherGender=AppUtil.getDefaultTeacherCount(teacherId);
                                String evalPath = evalMsg.getString("eval_path");
                                int evalLength = evalMsg.getInt("voice_length");
                                GroupMessageItem item = new GroupMessageItem(teacherName, teacherGender,0,
                                        teacherId, 0, "", evalLength, evalPath, evalStat);
                                read_list.add(item);
                            }
                        }
                    }
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * On success, get_reward_point holds exactly one value, the reward. pendingPoint and
     * currentPoint are updated from the same response.
     */
    public boolean matchGroupLikeGainPoint(int book_id, int level, String gain_type, ArrayList<Integer> get_reward_point) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "match_group_like_gain_point");
            post_data.put("book_id", String.format("%d", book_id));
            post_data.put("level", String.format("%d", level));
            post_data.put("gain_type", gain_type);
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                int reward_point = paramJson.getInt("reward_point");
                int user_point = paramJson.getInt("user_point");
                get_reward_point.clear();
                get_reward_point.add(reward_point);
                pendingPoint = reward_point;
                currentPoint = user_point;
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean getLatestVideoList(int share_id_min, int share_id_max, int local_share_id_max, int local_share_id_min,
            List<VideoShareInfo> resultVideoShareInfo, Map<Integer, Integer> likeInfoMap) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_latest_video_list");
            post_data.put("share_id_min", String.valueOf(share_id_min));
            post_data.put("share_id_max", String.valueOf(share_id_max));
            post_data.put("local_share_id_max", String.valueOf(local_share_id_max));
            post_data.put("local_share_id_min", String.valueOf(local_share_id_min));
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                JSONArray videoList = paramJson.getJSONArray("share_video_list");
                // like counts are only sent back when local shares are known
                if ((local_share_id_max > 0 || local_share_id_min > 0) && !paramJson.isNull("like_info_list")) {
                    JSONArray likeInfoList = paramJson.getJSONArray("like_info_list");
                    if (likeInfoMap == null) {
                        likeInfoMap = new HashMap<>();
                    }
                    for (int i=0; i<likeInfoList.length(); i++) {
                        JSONObject likeInfo = likeInfoList.getJSONObject(i);
                        int share_id = likeInfo.getInt("share_id");
                        int share_like_cnt = likeInfo.getInt("share_like_cnt");
                        // A share id that appears twice keeps the last count.
                        likeInfoMap.put(share_id, share_like_cnt);
                    }
                }
                // Results are appended, and the list is never cleared here.
                resultVideoShareInfo.addAll(VideoShareInfo.fromJsonArray(videoList));
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike the other requests, this one has no offline-mode check and is sent directly.
     */
    public boolean getLikeUserDetailList(@NonNull List<LikeDetail> userInfoModelList) {
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_like_user_detail_list");
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                if (paramJson.has("like_detail_list") && !paramJson.isNull("like_detail_list")) {
                    JSONArray likeDetails = paramJson.getJSONArray("like_detail_list");
                    for (int i=0; i<likeDetails.length(); i++) {
                        LikeDetail detail = new LikeDetail();
                        // Each array element is itself a JSON string and is parsed again.
                        String detailStr = likeDetails.getString(i);
                        JSONObject detailObj = new JSONObject(detailStr);
                        detail.setUserId(detailObj.getString("user_id"));
                        if (detailObj.has("like_misc") && !detailObj.isNull("like_misc")) {
                            String like_misc = detailObj.getString("like_misc");
                            // Entries with a missing, null or empty "like_misc" are dropped
                            // without being added.
                            if (!like_misc.equals("")) {
                                JSONObject miscObj = new JSONObject(like_misc);
                                if (miscObj.has("user_info") && !miscObj.isNull("user_info")) {
                                    JSONObject userInfo = miscObj.getJSONObject("user_info");
                                    // A user_info object without a name gets the same fallback
                                    // name as a missing user_info. The gender defaults to "0".
                                    String user_name = userInfo.optString("user_name", "\u67d0\u4e2a\u7528\u6237");
                                    int user_gender = userInfo.optInt("user_gender", 0);
                                    detail.setUserName(user_name);
                                    detail.setUserGender(Integer.toString(user_gender));
                                } else {
                                    detail.setUserName("\u67d0\u4e2a\u7528\u6237");
                                    detail.setUserGender("0");
                                }
                                // The detail is added before its play data is read, so a missing
                                // "play_data" or "play_info" object throws after the entry is
                                // already in the list; the call then returns false with the list
                                // partly filled.
                                userInfoModelList.add(detail);
                                if (miscObj.has("like_video_data") && !miscObj.isNull("like_video_data")) {
                                    detail.setLikeVideo(Boolean.TRUE);
                                    JSONObject playData = miscObj.getJSONObject("like_video_data")
                                            .getJSONObject("play_data");
                                    if (playData != null) {
                                        detail.setPlayId(playData.getInt("play_id"));
                                        detail.setPlayKey(playData.getString("play_key"));
                                    }
                                } else {
                                    detail.setLikeVideo(Boolean.FALSE);
                                    // Without "like_video_data", a "play_info" object is required;
                                    // if it is missing, the call fails with a JSONException.
                                    JSONObject playInfo = miscObj.getJSONObject("play_info");
                                    if (playInfo != null) {
                                        detail.setPlayId(playInfo.getInt("play_id"));
                                        detail.setPlayKey(playInfo.getString("play_key"));
                                    }
                                }
                            }
                        }
                    }
                    // Reverses the whole list, including any entries the caller put in before the
                    // call, so these must be read in the reversed order.
                    Collections.reverse(userInfoModelList);
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns 0 before pickFirstUnfinishedQuest has run, the same value it gives when every quest
     * is completed.
     */
    public int getFirstQuestId()
    {
        if ( firstUnfinishedIds.size() > 0 )
        {
            return firstUnfinishedIds.get( 0 );
        }
        return 0;
    }
    /**
     * open_result must have at least one slot, because only index 0 is written. A false value
     * there, with a true return, means the server refused the move.
     */
    public boolean moveToNextDayQuest(Quest qt, int cost_point, boolean[] open_result) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "move_to_next_day_quest");
            post_data.put("quest_id", String.format("%d", qt.getQuestId()));
            post_data.put("cost_point", String.format("%d", cost_point));
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                String move_result = paramJson.getString("move_result");
                if (move_result.equals("succ")) {
                    open_result[0] = true;
                    int quest_day_steps = paramJson.getInt("quest_day_steps");
                    int quest_gain_point = paramJson.getInt("quest_gain_point");
                    int quest_open_time = paramJson.getInt("int_quest_open_time");
                    int quest_deadline_time = paramJson.getInt("int_quest_deadline_time");
                    int quest_start_time = paramJson.getInt("int_quest_start_time");
                    // Argument order differs from the read order: the deadline time is passed
                    // before the open time.
                    qt.setQuestTimes(quest_day_steps, quest_gain_point, quest_deadline_time, quest_open_time, quest_start_time);
                    // Only this paid path refreshes the quest state after setting its times.
                    qt.refreshState();
                } else {
                    open_result[0] = false;
                }
                // The user and cost points are updated on every "succ" response, whether or not
                // the move itself succeeded.
                currentPoint = paramJson.getInt("user_point");
                costPoint = paramJson.getInt("cost_point");
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the good id for this quest instead of a point cost. Neither the user's points nor the
     * quest state are refreshed here.
     */
    public boolean moveToNextDayQuestFree(Quest qt, boolean[] open_result) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "move_to_next_day_quest_free");
            post_data.put("quest_id", String.format("%d", qt.getQuestId()));
            // getQuestGoodId is called with the quest id and its result is sent as "good_id".
            post_data.put("good_id", String.format("%d", getQuestGoodId(qt.getQuestId())));
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                String move_result = paramJson.getString("move_result");
                if (move_result.equals("succ")) {
                    open_result[0] = true;
                    int quest_day_steps = paramJson.getInt("quest_day_steps");
                    int quest_gain_point = paramJson.getInt("quest_gain_point");
                    int quest_open_time = paramJson.getInt("int_quest_open_time");
                    int quest_deadline_time = paramJson.getInt("int_quest_deadline_time");
                    int quest_start_time = paramJson.getInt("int_quest_start_time");
                    qt.setQuestTimes(quest_day_steps, quest_gain_point, quest_deadline_time, quest_open_time, quest_start_time);
                } else {
                    open_result[0] = false;
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
