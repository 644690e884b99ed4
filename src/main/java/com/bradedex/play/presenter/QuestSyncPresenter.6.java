package com.bradedex.play.presenter;

import android.text.TextUtils;

import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.module.CourseSection;
import com.bradedex.play.module.Quest;

import java.util.ArrayList;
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

    public static final int ACTION_ONE = 1;
    public static final int ACTION_THREE = 3;
    public static final int ACTION_CODE_START = 2003;

    public static final int GROUP_EVENT_2000 = 2000;
    public static final int GROUP_EVENT_2001_ALT =  2001;
    public static final int GROUP_EVENT_2006_ALT =  2006;
    public static final int POINT_LIMIT_HIGH = 5050;

    public final static int JSON_ERROR_LOG_CODE = 33;
    public final static int LOG_CODE_ALT = 41;

    public final static int CODE_44 = 44;


    private int userGroupLikeNum;
    private int userTotalGroupLikeNum;

    private ArrayList<Integer> activeQuestIds = new ArrayList<>();
    private int groupEvalStat;

    public static final int ERROR_CODE_SYNC = 5000;

    public int getFirstActiveQuestId(){
        // 0 is returned when there are no active quest ids.
        if ( activeQuestIds.size() > 0 ){
            return activeQuestIds.get(0);
        }else{
            return 0;
        }
    }

    public boolean reportChannelShareVideo(String paramDetailJson,
                                           VideoShareInfo resultVideoShareInfo) {
        // In offline mode an offline login is tried first. If it fails, the call returns false
        // without contacting the server. The null or empty check runs only after that attempt.
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        if ( paramDetailJson == null || paramDetailJson.isEmpty() ) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "channel_share_new_video_report");
            params.put("para_detail", FileTransfer.encodeBase64(paramDetailJson));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            // Any stat other than "succ" becomes a SyncException built from the server's msg and
            // numeric code, so it ends in handleSyncError like other sync failures.
            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String share_video_code = mainObj.getString("share_video_code");
            int share_video_id = mainObj.getInt("share_video_id");
            String share_video_path = mainObj.getString("share_video_path");
            int share_video_byte_size = mainObj.getInt("share_video_byte_size");

            // All four fields are read before any setter runs, so a missing field leaves
            // resultVideoShareInfo untouched and returns false.
            resultVideoShareInfo.setShareVideoCode(share_video_code);
            resultVideoShareInfo.setShareVideoId(share_video_id);
            resultVideoShareInfo.setShareVideoPath(share_video_path);
            resultVideoShareInfo.setShareVideoByteSize(share_video_byte_size);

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

    public int computeScenePart(int part, int total_part, int scene_num) {
        // Integer math that multiplies before dividing, so a small share is not rounded to zero
        // first. Part 1 of 4 over 10 steps gives 10 / 4 = 2, while 1 / 4 * 10 would give 0. A
        // total_part of zero throws ArithmeticException, and part * scene_num must stay within int
        // range.
        return part * scene_num / total_part;
    }

    public List<BookEntry> listAvailableBooks() {
        Map<Integer, BookEntry> availableBooks = loadBookEntries(AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()));

        // The book map is keyed by quest id. Books whose quest isQuestListed reports are dropped
        // first.
        for (Quest quest : quests) {
            if (isQuestListed(quest.getQuestId())) {
                availableBooks.remove(quest.getQuestId());
            }
        }
        List<BookEntry> availableBooksArr = new ArrayList<>();
        for (QuestSyncPresenter.BookEntry book : availableBooks.values()) {
            // A remaining book is offered only if its quest is not already held, is unlocked, and
            // has no record.
            if (containsQuest(book.questId)) continue;
            if (!isQuestUnlocked(book.questId)) continue;
            if (containsQuestRecord(book.questId)) continue;
            availableBooksArr.add(book);
        }
        return availableBooksArr;
    }

    public boolean requestRewardAdvance(String reward_type) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "request_reward_advance");
            params.put("reward_type", reward_type);
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);
            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }
            int reward_point = mainObj.getInt("reward_point");
            int user_point = mainObj.getInt("user_point");
            // Both point values are overwritten with the server's figures, not added to.
            this.pendingPoint = reward_point;
            this.currentPoint = user_point;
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

    public boolean finishTodayQuest(Quest quest) {

        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            //all_finish_today_quest
            params.put("cmd", "all_finish_today_quest");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("local_quest_day", String.format("%d", quest.getQuestDay()));

            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }
            int quest_day_steps = mainObj.getInt("quest_day_steps");
            int quest_gain_point = mainObj.getInt("quest_gain_point");
            int int_quest_open_time = mainObj.getInt("int_quest_open_time");
            int int_quest_deadline_time = mainObj.getInt("int_quest_deadline_time");
            int int_quest_start_time = mainObj.getInt("int_quest_start_time");
            // The argument order is deadline, open, start, which differs from the order the fields
            // are read above. It must match updateQuestState's parameters.
            quest.updateQuestState(quest_day_steps, quest_gain_point, int_quest_deadline_time, int_quest_open_time, int_quest_start_time);

            int reward_point = mainObj.getInt("reward_point");
            int user_point = mainObj.getInt("user_point");
            // Points are updated only after the quest state is applied. A missing point field
            // returns false with the quest already updated.
            this.pendingPoint = reward_point;
            this.currentPoint = user_point;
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

    public boolean requestShareVideoUploadAuth(int play_id, List<Integer> msgIdList,
                                                Map<String, String> resultMap) {

        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        // A null or empty id list returns false before any request is made.
        if (msgIdList == null || msgIdList.isEmpty()) return false;

        String para_detail = "";
        try {
            JSONObject paraJson = new JSONObject();
            paraJson.put("play_id", play_id);
            JSONArray msgIdListJsonArray = new JSONArray();
            for (int msgId : msgIdList) {
                msgIdListJsonArray.put(msgId);
            }
            paraJson.put("msg_id_list", msgIdListJsonArray);

            para_detail = paraJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_share_video_upload_auth");
            params.put("para_detail", FileTransfer.encodeBase64(para_detail));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String upload_video_url = mainObj.getString("upload_video_url");
            String upload_video_path = mainObj.getString("upload_video_path");
            // Results go into resultMap only after both values are read. Entries under other keys
            // are kept.
            resultMap.put("upload_video_url", upload_video_url);
            resultMap.put("upload_video_path", upload_video_path);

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

    public boolean reportNewVideoShare(String paramDetailJson,
                                       VideoShareInfo resultVideoShareInfo) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        if ( paramDetailJson == null || paramDetailJson.isEmpty() ) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "share_new_video_report");
            params.put("para_detail", FileTransfer.encodeBase64(paramDetailJson));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String share_video_code = mainObj.getString("share_video_code");
            int share_video_id = mainObj.getInt("share_video_id");
            String share_video_path = mainObj.getString("share_video_path");
            int share_video_byte_size = mainObj.getInt("share_video_byte_size");

            resultVideoShareInfo.setShareVideoCode(share_video_code);
            resultVideoShareInfo.setShareVideoId(share_video_id);
            resultVideoShareInfo.setShareVideoPath(share_video_path);
            resultVideoShareInfo.setShareVideoByteSize(share_video_byte_size);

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

    public boolean reportExistingVideoShare(String paramDetailJson, Map<String, String> resultMap) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        if ( paramDetailJson == null || paramDetailJson.isEmpty() ) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "share_exist_video_report");
            params.put("para_detail", FileTransfer.encodeBase64(paramDetailJson));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String share_video_code = mainObj.getString("share_video_code");
            // Only share_video_code is written into resultMap. Other entries are left as they
            // were.
            resultMap.put("share_video_code", share_video_code);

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

    //加载群赛事信息
    public boolean loadTodayGroupMatchEvent(String group_tag,   ArrayList<String> urlArray,
            ArrayList<String> urlsArray) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_today_group_match_event");
            params.put("group_tag", group_tag);
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String url = mainObj.getString("url");
            urlArray.clear();
            // An empty url leaves urlArray empty rather than holding an empty entry.
            if ( !TextUtils.isEmpty(url) ){
                urlArray.add(url);
            }
            // urlArray is already replaced by this point. If "urls" is missing, the method returns
            // false with urlArray filled and urlsArray empty.
            urlsArray.clear();
            JSONArray urls_array = mainObj.getJSONArray("urls");
            for ( int i = 0; i < urls_array.length(); i++){
                urlsArray.add(urls_array.get(i).toString());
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

    public boolean loadClassGoodInfo(int good_id, ArrayList<CourseSection> sale_class_item_list,
                                    Map<String,String> user_class_infos ) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_class_good_info");
            params.put("good_id", String.format("%d", good_id));
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }
            String good_price = mainObj.getString("good_price");
            String good_name = mainObj.getString("good_name");
            // Spaces and hyphens are stripped from the name before it is stored.
            good_name = good_name.replace(" ", "").replace("-", "");

            // The list is cleared before the entries are parsed. A malformed entry therefore
            // returns false with only the entries parsed before it kept.
            sale_class_item_list.clear();
            JSONObject class_info_map = mainObj.getJSONObject("class_info");
            Iterator<String> keys = class_info_map.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                JSONObject one_class_info = class_info_map.getJSONObject(key);

                String class_key = one_class_info.getString("key");
                String sub_name = one_class_info.getString("sub_name");
                String price = one_class_info.getString("price");
                int num = one_class_info.getInt("num");
                int limit = one_class_info.getInt("limit");
                String stat_info = one_class_info.getString("stat");
                String open_time = one_class_info.getString("open_time");

                // Only sections whose stat is "open" are kept. Other sections are still fully
                // parsed, so a malformed closed section also fails the call.
                if ( stat_info.equals("open") ) {
                    CourseSection course_section = new CourseSection(
                            class_key, sub_name, price, num, limit, stat_info, open_time);
                    sale_class_item_list.add(course_section);
                }
            }

            // This map is cleared only after every section parsed, so a failure above leaves it
            // unchanged.
            user_class_infos.clear();
            user_class_infos.put("good_price", good_price);
            user_class_infos.put("good_name", good_name);
            // user_class_info is optional. Without it the map holds only good_price and good_name.
            if ( mainObj.has("user_class_info") ){
                JSONObject one_user_class_info = mainObj.getJSONObject("user_class_info");
                String class_key = one_user_class_info.getString("class_key");
                String user_class_open_time = one_user_class_info.getString("user_class_open_time");
                user_class_infos.put("class_key", class_key);
                user_class_infos.put("user_class_open_time", user_class_open_time);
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


    //重置任务
    public boolean resetQuest(final Quest quest) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "reset_quest");
            params.put("quest_id", String.format("%d", quest.getQuestId()) );
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);
            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            int quest_day_steps = mainObj.getInt("quest_day_steps");
            int quest_gain_point = mainObj.getInt("quest_gain_point");
            int int_quest_open_time = mainObj.getInt("int_quest_open_time");
            int int_quest_deadline_time = mainObj.getInt("int_quest_deadline_time");
            int int_quest_start_time = mainObj.getInt("int_quest_start_time");
            quest.updateQuestState(quest_day_steps,quest_gain_point,int_quest_deadline_time,int_quest_open_time,int_quest_start_time);
            // The local state is reset only after the server's state is applied. If any field is
            // missing, neither call runs and the quest is left as it was.
            quest.resetLocalState();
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

    //检查是否可以完成任务
    public boolean isMissionComplete(int code) {
        // A code for which isMissionDone is true never reports as completable again, so every case
        // below only answers for missions not yet done.
        if (isMissionDone(code)) return false;
        int step_size = StudyHolder.studyProgress.steps.size();
        int cur_day = StudyHolder.studyProgress.getCurrentDay();
        // Codes are grouped by their last digit. Ending in 0 needs day 1, and ending in 1 to 4
        // needs the first one to four quarters of the study steps. 500 and 501 check points, 2000
        // to 2008 check element flags, and any other code returns false.
        switch (code) {
            case 20:
            case 30:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
            case 90:
            case 100:
            case 110:
            case 120:
                return cur_day >= 1;
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 81:
            case 91:
            case 101:
            case 111:
            case 121:
                // With 10 steps, the thresholds for the codes ending in 1 to 4 are 2, 5, 7 and 10
                // days. With fewer than 4 steps the first quarter threshold is 0.
                return cur_day >= computeScenePart(1, 4, step_size);
            case 22:
            case 32:
            case 42:
            case 52:
            case 62:
            case 72:
            case 82:
            case 92:
            case 102:
            case 112:
            case 122:
                return cur_day >= computeScenePart(2, 4, step_size);
            case 23:
            case 33:
            case 43:
            case 53:
            case 63:
            case 73:
            case 83:
            case 93:
            case 103:
            case 113:
            case 123:
                return cur_day >= computeScenePart(3, 4, step_size);
            case 24:
            case 34:
            case 44:
            case 54:
            case 64:
            case 74:
            case 84:
            case 94:
            case 104:
            case 114:
            case 124:
                return cur_day >= computeScenePart(4, 4, step_size);
            case 500:
                // The point total is read from the presenter held by PresenterHolder, not from
                // this instance's fields.
                return PresenterHolder.getPresenter().getCurrentPoint() >= 3000;
            case 501:
                return PresenterHolder.getPresenter().getCurrentPoint() >= 10000;
            case GROUP_EVENT_2000:
                return isElementDone(GROUP_EVENT_2000);
            case GROUP_EVENT_2001_ALT:
                return isElementDone(GROUP_EVENT_2001_ALT);
            case 2002:
                return isElementDone(2002);
            case ACTION_CODE_START:
                return isElementDone(ACTION_CODE_START);
            case 2004:
                return isElementDone(2004);
            case 2005:
                return isElementDone(2005);
            case GROUP_EVENT_2006_ALT:
                // && binds tighter than ||, so this reads the same as the parenthesised 2007 and
                // 2008 cases: the element itself plus either 2009 or 2010.
                return isElementDone(GROUP_EVENT_2006_ALT) && isElementDone(2009)||
                        (isElementDone(GROUP_EVENT_2006_ALT) && isElementDone(2010));
            case 2007:
                return (isElementDone(2007) && isElementDone(2009)) ||
                        (isElementDone(2007) && isElementDone(2010));
            case 2008:
                return (isElementDone(2008) && isElementDone(2009)) ||
                        (isElementDone(2008) && isElementDone(2010));
            default:
                return false;
        }
    }

    /**
     * Active quest details are parsed first, then the achieved and abandoned id lists. Both list
     * keys are required: a missing one throws JSONException out of this method.
     */
    @Override
    protected void onServerConfigParsed(JSONObject aObject_Root) throws JSONException {
        // parse the quest array list
        parseActiveQuestDetails(aObject_Root);
        Set<Integer> QuestidSet = new HashSet<>();
        // Parse the achieved Quest IDs.
        JSONArray quests_id_array = aObject_Root.getJSONArray("user_achieve_quest_id_list");
        //local achieved quest ids
        ArrayList<Integer> list = new ArrayList<>();
        // An empty array still calls setSortedIds, with an empty list.
        if (quests_id_array.length() > 0) {
            Set<Integer> IDSet = new HashSet<>();
            for (int i = 0; i < quests_id_array.length(); i++) {
                IDSet.add(quests_id_array.getInt(i));
            }
            // The HashSet drops duplicate ids, but its iteration order is unspecified, so this
            // code does not order the list passed to setSortedIds.
            for (int id : IDSet) {
                list.add(id);
            }
        }
        setSortedIds(list);
        // Parse the abandoned Quest IDs.
        JSONArray quests_id_array_abandoned = aObject_Root.getJSONArray("user_abandon_quest_id_list");

        //local abandoned quest ids
        ArrayList<Integer> list2 = new ArrayList<>();
        // Same de-duplication for abandoned ids, with the same unspecified order before
        // setSortedQuestIds.
        if (quests_id_array_abandoned.length() > 0) {
            Set<Integer> IDSet = new HashSet<>();
            for (int i = 0; i < quests_id_array_abandoned.length(); i++) {
                IDSet.add(quests_id_array_abandoned.getInt(i));
            }
            for (int id : IDSet) {
                list2.add(id);
            }
        }
        setSortedQuestIds(list2);
    }
}
