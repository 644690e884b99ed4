package com.bradedex.play.presenter;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.network.ErrorMessages;
import app.network.FileTransfer;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.play.module.MessageItem;
import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务同步
 */
public class QuestSyncPresenter extends UserSyncManager{
    public static final int ACTION_CODE_START = 2003;
    public static final int ACTION_CODE_LIKE = 74;

    public static final int CODE_42 = 42;
    public static final int CODE_44= 44;

    public static final int ERROR_CODE_SYNC = 5000;
    public static final int JSON_ERROR_LOG_CODE = 33;
    public static final int QUEST_5016 = 5016;

    public static final int ACTION_THREE = 3;

    private Map<Integer,BookEntry> infoById;
    protected ArrayList<Integer> completedQuestIds;
    protected ArrayList<Integer> filteredQuestIds;
    private String nextUserVoiceUrl;
    protected ArrayList<BookEntry> questList;
    private int nextUserVoiceId;



    //region 字段
    protected ArrayList<Quest> quests = new ArrayList<>();
    protected ArrayList<Quest> activeQuests;

    //endregion

    /**
     *  返回老师回复GroupMessageItem
     *  返回MessageItem
     *
     * @param readList 输出：消息及老师批改消息
     * @param infoItemList 输出：对应的MessageItem
     * @return 成功与否
     */
    public boolean getGroupTeacherEvalMsgs(ArrayList<GroupMessageItem> readList,
                                           ArrayList<MessageItem> infoItemList) {
        // In offline mode an offline login must succeed first; otherwise false is returned before
        // any server call. The other requests below start the same way.
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {

            Map<String, String> map = new HashMap<String, String>();
            map.put("cmd", "get_my_group_teacher_eval_msgs");

            String jsonStr = this.RetryTalkToSyncServer(map);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");

            if (stat.equals("succ")) {

                JSONArray eval_msgs = json.getJSONArray("msgs");

                // readList is cleared here, but infoItemList is only appended to, so a caller that
                // reuses it keeps its earlier items.
                readList.clear();
                if (eval_msgs.length() > 0) {

                    int q = 0;

                    while (q < eval_msgs.length()) {

                        JSONObject entry = eval_msgs.getJSONObject(q);

                        int msg_id = entry.getInt("msg_id");
                        int user_id = entry.getInt("user_id");
                        // Level and text come from stored values, not from the entry, so every
                        // message item built in this loop gets the same level and text.
                        int open_level = getStoredOpenLevel();
                        int voice_id = entry.getInt("user_voice_id");

                        String text = getStoredSecret();
                        String time_str = entry.getString("msg_time");
                        int duration_ms = entry.getInt("voice_length");

                        String group_tag = entry.getString("group_tag");
                        // Only messages whose group item is found locally go into infoItemList, so
                        // it can be shorter than the message count and its indexes need not match
                        // readList.
                        MessageItem msgItem=findGroupMessageItem(group_tag,msg_id);
                        if(msgItem!=null)   {
                            infoItemList.add(msgItem);
                        }

                        GroupMessageItem g_common = new GroupMessageItem(text, open_level, msg_id,
                                user_id, voice_id, time_str, duration_ms);

                        // In readList each message is followed directly by its teacher
                        // evaluations, so an evaluation belongs to the nearest message item before
                        // it.
                        readList.add(g_common);

                        String msg_misc = entry.getString("msg_misc");

                        // msg_misc is a JSON object keyed by teacher id; a blank string means
                        // there are no evaluations.
                        if (!AppUtil.isBlank(msg_misc)) {
                            JSONObject j_msg_misc = new JSONObject(msg_misc);

                            Iterator<String> it = j_msg_misc.keys();

                            while (it.hasNext()) {
                                String key = it.next();
                                JSONObject teacher_eval = j_msg_misc.getJSONObject(key);

                                int eval_stat = teacher_eval.getInt("eval_stat");

                                // Only eval_stat 1 produces an evaluation item; other states are
                                // skipped.
                                if (eval_stat == 1) {
                                    //表示有这个老师有批改消息
                                    int teacher_id = AppUtil.parseIntSafe(key);
                                    String teacher_name = AppUtil.getTeacherName(teacher_id);
                                    int teacher_level = AppUtil.getDefaultTeacherCount(teacher_id);

                                    String eval_path = teacher_eval.getString("eval_path");
                                    int voice_length = teacher_eval.getInt("voice_length");

                                    // The evaluation item reuses the parent msg_id, has voice id 0
                                    // and an empty time string.
                                    GroupMessageItem g_eval = new GroupMessageItem(teacher_name, teacher_level,
                                            msg_id, teacher_id, 0, "", voice_length, eval_path, eval_stat);

                                    readList.add(g_eval);
                                }
                            }
                        }

                        q++;
                    }
                }


                return true;
            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                // A reply other than "succ" becomes a SyncException carrying the server's msg and
                // numeric code.
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }


        }catch (SyncManager.SyncException e)
        {
            // Server-reported failures go to handleSyncError, and both error paths fall through to
            // return false. After a JSON error, readList keeps the entries parsed up to the
            // failure.
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 任务剩余时间延长n天
     *
     * @param qt  用户任务资料
     * @param day 需要延长的天数
     * @param cost_point 消耗的积分
     * @param open_result 输出：延期是否成功
     * @return 成功与否
     */
    public boolean postponeQuestDeadline(Quest qt, int day, int cost_point, boolean[] open_result) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        //连接服务器
        try {
            //设置post键值对
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","postpone_quest_deadline");
            map.put("quest_id",String.format("%d", qt.getQuestId()));
            map.put("day",String.format("%d", day));
            map.put("cost_point",String.format("%d", cost_point));

            String jsonStr = this.RetryTalkToSyncServer(map);

            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            // True means the server answered; whether the deadline actually moved is in
            // open_result[0], which needs at least one slot.
            if (stat.equals("succ")) {
                String cmd_result = json.getString("cmd_result");
                if (cmd_result.equals("succ")) {
                    open_result[0]=true;

                    int quest_day_steps=json.getInt("quest_day_steps");
                    int quest_gain_point=json.getInt("quest_gain_point");
                    int quest_open_time=json.getInt("int_quest_open_time");
                    int quest_deadline_time=json.getInt("int_quest_deadline_time");
                    int quest_start_time=json.getInt("int_quest_start_time");

                    // The arguments are passed with the deadline before the open time, which
                    // differs from the order they are read in.
                    qt.updateSchedule(quest_day_steps,quest_gain_point,quest_deadline_time,quest_open_time,quest_start_time);
                }
                else {
                    open_result[0]=false;
                }

                // Points are refreshed on both outcomes, including a refused postponement.
                currentPoint = json.getInt("user_point");
                this.costPoint=json.getInt("cost_point");
                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取我的资料：粉丝数、赞数、关注数
     */
    public boolean loadMyInfos(@NonNull UserProfile myInfoModel) {

        //连接服务器
        try {

            //设置post键值对

            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","get_my_infos");


            String jsonStr = this.RetryTalkToSyncServer(map);
            //解析数据
            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");


            if (stat.equals("succ")) {



                // A missing or null my_infos still returns true and leaves myInfoModel untouched.
                if (json.has("my_infos") && !json.isNull("my_infos")) {
                    JSONObject my_infos = json.getJSONObject("my_infos");

                    String followerCnt = my_infos.getString("follower_cnt");
                    String likeCnt = my_infos.getString("like_cnt");

                    myInfoModel.setFansCount(followerCnt);
                    myInfoModel.setLikeCount(likeCnt);
                    // The like count is kept both as the server's string on the model and as an
                    // int here; optInt gives 0 when the value is not numeric.
                    this.setLikeCount(my_infos.optInt("like_cnt"));

                    // This field is itself JSON text, and the follow count is the length of its
                    // "list" array, e.g. {"list":[3,8]} gives "2". Without a list key the follow
                    // count keeps its old value.
                    String follow_str = my_infos.getString("follow_user_id_list_str");
                    if (null != follow_str && follow_str.length() > 0) {
                        JSONObject o=new JSONObject(follow_str);
                        if (o.has("list")) {
                            myInfoModel.setFollowCount((String.valueOf(o.getJSONArray("list").length())));
                        }
                    }




                }

                return true;


            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;

    }


    /**
     * 分段读取MyPlay数据
     *
     * @param msg_id_min 最小值
     * @param msg_id_max 最大值
     * @param myPlayMsgList 输出：我的play消息
     * @param playInfoList 输出：play_id对应的play信息
     * @return 获取MyPlay数据成功
     */
    public boolean loadMyPlayData(int msg_id_min,int msg_id_max,List<UserPlayData> myPlayMsgList,Map<Integer,PlayData> playInfoList)
    {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        //连接服务器
        try {
            //设置post键值对

            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","get_my_play_data");
            map.put("msg_id_max",String.format("%d", msg_id_max));
            map.put("msg_id_min",String.format("%d", msg_id_min));

            String jsonStr = this.RetryTalkToSyncServer(map);

            //解析数据
            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                // Neither output is cleared: messages are appended, and play infos are put by
                // play_id, so a repeated play_id keeps the last entry.
                if (json.has("my_play_data") && !json.isNull("my_play_data")) {
                    JSONObject my_play_data = json.getJSONObject("my_play_data");

                    JSONArray play_info_list = my_play_data.getJSONArray("play_info_list");
                    JSONArray my_play_msgs = my_play_data.getJSONArray("my_play_msgs");

                    int j = 0;
                    while (j < my_play_msgs.length()) {
                        JSONObject entry = my_play_msgs.getJSONObject(j);

                        int msg_id = entry.getInt("msg_id");
                        int play_id = entry.getInt("play_id");
                        String msg_data = entry.getString("msg_data");
                        int msg_type = entry.getInt("msg_type");
                        int user_voice_id = entry.getInt("user_voice_id");


                        UserPlayData myPlayMsg = new UserPlayData();
                        myPlayMsg.msgId = msg_id;
                        myPlayMsg.playId = play_id;
                        myPlayMsg.msgData = msg_data;
                        myPlayMsg.msgType = msg_type;
                        // user_voice_id is kept in reservedInt2.
                        myPlayMsg.reservedInt2=user_voice_id;

                        myPlayMsgList.add(myPlayMsg);

                        j++;
                    }

                    // Messages are parsed before play infos, so a JSON error in play_info_list
                    // leaves the messages already added and returns false.
                    j = 0;
                    while (j < play_info_list.length()) {
                        JSONObject entry = play_info_list.getJSONObject(j);

                        int play_id = entry.getInt("play_id");
                        String play_key = entry.getString("play_key");
                        String play_display_data = entry.getString("play_display_data");

                        PlayData playData=new PlayData();
                        playData.setPlayId(play_id);
                        playData.setPlayKey(play_key);
                        playData.setPlayDisplayData(play_display_data);

                        playInfoList.put(play_id, playData);
                        j++;
                    }
                }

                return true;


            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        }   catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }


    // region 初始化

    protected  boolean initLists(){
        // Replaces every collection with a new empty one and drops earlier contents. activeQuests
        // stays null until this runs. Always returns false.
        activeQuests = new ArrayList<Quest>();
        quests = new ArrayList<Quest>();
        infoById = new HashMap<>();
        questList = new ArrayList<>();
        completedQuestIds = new ArrayList<>();
        filteredQuestIds = new ArrayList<>();
        return false;
    }

    //endregion
    public int getLastPoint() {
        return nextUserVoiceId;
    }

    /**
     * point[0] receives the server's increase_point and is written only when parseSyncResponse
     * throws no SyncException; point needs at least one slot.
     */
    public boolean claimMissionReward(int mission_id, int[] point) {

        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {
            //设置post键值对
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","mission_reward");
            map.put("mission_id",String.format("%d", mission_id));

            String jsonStr = this.RetryTalkToSyncServer(map);
            HashMap<String,String> hmap = new HashMap<String,String>();
            parseSyncResponse(jsonStr, hmap);

            point[0]=Integer.parseInt(hmap.get("increase_point"));

            return true;

        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        }
        return false;
    }

    public String getUserTag() {
        return nextUserVoiceUrl;
    }

    public boolean submitQuestAnswer(Quest qt, int step_idx, int question_page_id, String answer,
                                     int score) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        //连接服务器
        try {
            //设置post键值对

            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","quest_set_auto_grade_question_page_answer");
            map.put("question_page_id",String.format("%d", question_page_id));
            // The answer text is sent Base64-encoded.
            map.put("user_answer",FileTransfer.encodeBase64(answer));
            map.put("user_answer_grade_point",String.format("%d", score));
            map.put("quest_id",String.format("%d", qt.getQuestId()));
            map.put("step_idx",String.format("%d", step_idx));
            // The day comes from the quest, not from a parameter.
            map.put("user_quest_day",String.format("%d", qt.getUserQuestDay()));

            String jsonStr = this.RetryTalkToSyncServer(map);
            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                // With a score of 0 or below the points in the reply are ignored, so quest gain,
                // pending and current points keep their values.
                if (score > 0) {
                    qt.setQuestGainPoint(json.getInt("quest_gain_point"));

                    pendingPoint = json.getInt("reward_point");
                    currentPoint = json.getInt("user_point");
                }

                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取今日信息
     * @param dataMap dataMap
     * @return 获取成功与否
     */
    public boolean fetchTodayPlayData(Map<String,String> dataMap) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","get_today_play_data");
            map.put("client_version_code",String.valueOf(AppPreferences.getAppVersionCode()));

            String jsonStr = this.RetryTalkToSyncServer(map);

            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                String base = json.optString("base");
                String url = json.getString("url");
                String time_tag = json.optString("time_tag");
                String hot_list = json.optString("hot_list");
                String collect_list_gzip = json.optString("collect_list_gzip");

                // url and step_base are required, and a missing one throws JSONException; the
                // optString fields give "" when absent.
                String step_base = json.getString("step_base");
                int step_id = json.getInt("step_id");

                boolean is_max_step = json.getBoolean("is_max_step");

                // The map is cleared only after every field has been parsed, so a JSON error
                // leaves the caller's previous contents in place.
                dataMap.clear();
                if (!TextUtils.isEmpty(url))
                    dataMap.put("today_play_data_url", url);
                if (!TextUtils.isEmpty(time_tag))
                    dataMap.put("time_tag", time_tag);
                // Hot and material entries are added only when base is present. Each URL is base
                // followed by the file name, e.g. base "b/" and hot_list "h.dat" give "b/h.dat".
                if (!TextUtils.isEmpty(base)) {
                    dataMap.put("base_url", base);
                    if (!TextUtils.isEmpty(hot_list)) {
                        dataMap.put("hot_play_data_url", String.format("%s%s", base, hot_list));
                        dataMap.put("hot_play_data_name", hot_list);
                    }
                    if (!TextUtils.isEmpty(collect_list_gzip)) {
                        dataMap.put("material_data_url", String.format("%s%s", base, collect_list_gzip));
                        dataMap.put("material_data_tag", collect_list_gzip);
                    }
                }

                // Step entries need both a non-empty base and a step_id above 0; step_id 7 gives
                // "<step_base>event_s7.dat".
                if (!TextUtils.isEmpty(step_base) && step_id > 0) {
                    dataMap.put("step_base", step_base);
                    dataMap.put("step_id", String.valueOf(step_id));
                    dataMap.put("step_play_data_url", String.format("%sevent_s%d.dat",
                            step_base, step_id));
                }
                // is_max_step is always put, as "true" or "false".
                dataMap.put("is_max_step", String.valueOf(is_max_step));

                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 执行Class类的读取
     *
     * @param preset_class_id       class的ID
     * @param preset_class_step     class的步骤
     * @param qt                    接收读取结果的任务，有变化时同时写入本地存储
     * @return  读取class是否成功
     */
    public boolean readClassInfoAndStep(int preset_class_id,int preset_class_step,Quest qt) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","read_class_info_and_step");
            map.put("preset_class_id",String.format("%d", preset_class_id));
            map.put("preset_class_step",String.format("%d", preset_class_step));

            String jsonStr = this.RetryTalkToSyncServer(map);

            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                String class_info = json.getString("class_info");
                String preset_class_step_detail = json.getString("preset_class_step_detail");

                // The class info is stored locally only when updateClassInfo reports a change.
                if (qt.updateClassInfo(class_info)) {
                    AppPreferences.setClassInfo(qt.getQuestId(), class_info);
                }

                // A JSON null comes back from getString as the text "null"; in that case the step
                // detail and its stored copy are left alone.
                if (!preset_class_step_detail.equals("null")) {
                    if (qt.updateStepDetail(qt.getUserQuestDay(), preset_class_step_detail)) {
                        // The storage key uses qt.getPresetStep() as read after the update, not
                        // the preset_class_step argument.
                        AppPreferences.setPresetClassStep(qt.getQuestId(), qt.getUserQuestDay(), qt.getPresetStep(),
                                preset_class_step_detail);
                    }
                }

                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }
}
