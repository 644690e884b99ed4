package com.bradedex.play.presenter;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.model.GroupMessageItem;

import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds mission text lookup and group voice and follower requests on top of UserSyncManager.
 * Failures are reported through handleSyncError or ErrorMessages and come back as false rather
 * than as an exception.
 */
public class QuestSyncPresenter extends UserSyncManager{

    private ArrayList<Integer> missionIds = new ArrayList<>();

    private Set<Integer> knownQuestIds = new HashSet<Integer>();
    public static final int MISSION_22 = 22;
    public static final int JSON_ERROR_LOG_CODE = 33;

    private int nextUserVoiceId;
    private String nextUserVoiceUrl;

    public static final int CODE_44 = 44;
    private int groupLikeNumCache;
    private String bookName;


    /**
     * Ids 20 to 124 pair a stage (a multiple of ten) with a tier in the last digit. Tier 0 is the
     * first S rating, tiers 1 to 3 pass their tier and 4 with scene_num to computeScenePart, and
     * tier 4 is all S ratings. For example, 52 is tier 2 of stage 50 and is worth 90 points.
     */
    public Map<String, String> getMissionInfo(int mission_id, int scene_num) {
        String title;
        // These defaults last only where a case leaves them alone. Tiers 1 to 3 keep this
        // description, and case 1 keeps the 15 points.
        String description = "获取更多S评级，扎实学习，获得阶段奖励。全部S评级有大奖。";
        String point = "15";

        switch (mission_id) {
            case 500:
                title = "小富豪";
                description = "赚到3000金币，即可完成此任务。";
                point = "20";
                break;
            case 501:
                title = "大富豪";
                description = "拥有10000金币，即可完成此任务。";
                point = "20";
                break;

            case 1:
                // daily review keeps the base point value
                if (!isLessonDoneToday()) {
                    title = "今日复习";
                    description = "精选少量单词高效复习，每日只能拿一次金币。";
                } else {
                    title = "加量复习";
                    description = "精选少量单词高效复习，任务无限，直到无词复习。无金币奖励。";
                }
                break;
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
                title = "获得S评级";
                description = "每一关3星评价，即可获得S评级。并能获得自选复习的使用权限。";
                point = "30";
                break;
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
                title = String.format("获得%d个S评级", computeScenePart(1, 4, scene_num));
                point = "60";
                break;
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
                title = String.format("获得%d个S评级", computeScenePart(2, 4, scene_num));
                point = "90";
                break;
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
                title = String.format("获得%d个S评级", computeScenePart(3, 4, scene_num));
                point = "120";
                break;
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
                title = "全部S评级";
                description = "获取全部S评级，扎实学习的同学，颁发大奖鼓励。";
                point = "200";
                break;

            case 2004:
                title = "探索最最课堂";
                description = "探索最最课堂，听老师讲课。任务达成。";
                point = "20";
                break;

            case 2000:
                title = "开启关卡";
                description = "点击未解锁关卡，交出金币开启。";
                point = "20";
                break;
            case 2001:
                title = "闯关达成";
                description = "任一关卡，完成多种题型挑战，成功闯关。任务达成。";
                point = "20";
                break;

            case 2002:
                title = "学习达成";
                description = "任一关卡，学习单词与例句，全部学完。任务达成。";
                point = "20";
                break;

            case 2003:
                title = "三星闯关";
                description = "新关卡中，闯关获得三星评价。任务达成。";
                point = "20";
                break;

            case 2005:
                title = "收集生词";
                description = "学习或闯关过程中，加入单词到生词本。任务达成。";
                point = "20";
                break;
            case 2006:
                title = "复习错词";
                description = "在自选复习中，挑选最近错误单词，自选学习或闯关。任务达成。";
                point = "20";
                break;
            case 2007:
                title = "手选复习";
                description = "在自选复习中，手选少量单词，自选学习或闯关。任务达成。";
                point = "20";
                break;
            case 2008:
                title = "生词本复习";
                description = "在自选复习中，挑选生词本中的单词，自选学习或闯关。任务达成。";
                point = "20";
                break;
            // Unknown ids still get a full entry, so the returned map always has all four keys.
            default:
                title = "无任务名";
                description = "无任务描述";
                point = "20";
                break;
        }

        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("description", description);
        map.put("point", point);
        // Every mission reports the same achievement label, whatever its id.
        map.put("achievement", "基础成就");
        return map;
    }

    public static final int ACTION_THREE = 3;
    public static final int ACTION_CODE_START = 2003;
    public static final int GROUP_EVENT_2006_ALT = 2006;
    public static final int ERROR_CODE_SYNC = 5000;
    public static final int ERROR_CODE_VOICE = 2009;
    public boolean postGroupMatchPartVoice(int event_id,int user_voice_id,boolean is_complete,
                                           final ArrayList<ArrayList< Number >> voice_list,
                                           final ArrayList<GroupMessageItem> likeMsgList,
                                           String group_tag) {
        // Sending is skipped only when offline and not logged in to the server. An online request
        // goes out even without a login.
        if (isOfflineMode() && !isServerUserLogined()) {
            return false;
        }

        // This is built outside the try, so anything it throws does not become a false return
        // here.
        final String json = buildLikeDetailJson(voice_list, likeMsgList);

        try {
            Map<String, String> params = new HashMap<>();
            params.put("cmd", "post_group_match_part_voice");
            params.put("group_tag", group_tag);
            params.put("user_voice_id", String.format("%d", user_voice_id));
            params.put("event_id", String.format("%d", event_id));
            // The match data is Base64-encoded before it goes into the request parameters.
            String baseJson = FileTransfer.encodeBase64(json);
            params.put("json_match_data", baseJson);
            params.put("is_complete", String.format("%s", is_complete ? "true" : "false"));
            String jsonString = RetryTalkToSyncServer(params);
            JSONObject jsonObj = new JSONObject(jsonString);
            // Any stat other than "succ" becomes a SyncException carrying the server's msg and
            // numeric code, which is then handled like any other sync failure.
            if (!jsonObj.getString("stat").equals("succ")) {
                String msg = jsonObj.getString("msg");
                String code = jsonObj.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }

            return true;
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        // Reached after either error handler; true is returned only on a "succ" reply.
        return false;
    }

    /**
     * There is no offline check here, unlike in the two post methods.
     */
    public boolean loadFollowerDetails(final List<String> follower_user_ids, Map<String, UserInfoData> userInfoMap) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("cmd", "get_my_follower_detail_list");
            String jsonString = RetryTalkToSyncServer(params);
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.getString("stat").equals("succ")) {
                String msg = jsonObj.getString("msg");
                String code = jsonObj.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }

            // With no follower_detail_list, or a null one, the call still returns true and leaves
            // both outputs unchanged.
            if (jsonObj.has("follower_detail_list") && !jsonObj.isNull("follower_detail_list")) {

                // The detail list arrives as a JSON string inside the reply, so it is parsed a
                // second time rather than read as an object.
                String follower_detail_json = jsonObj.getString("follower_detail_list");
              JSONObject follower_detail=new JSONObject(follower_detail_json);


                if (follower_detail.has("user_info_list") && !follower_detail.isNull("user_info_list")) {

                    JSONArray user_info_list_json = follower_detail.getJSONArray("user_info_list");
                    for (int i = 0; i < user_info_list_json.length(); i++) {

                        UserInfoData user_info = new UserInfoData();

                        String user_info_json = user_info_list_json.getString(i);
                        JSONObject auser_info = new JSONObject(user_info_json);
                        String user_id = auser_info.getString("user_id");
                        String user_name = auser_info.getString("user_name");
                        int user_gender = auser_info.getInt("user_gender");

                        user_info.setUserName(user_name);
                        user_info.setUserGender(Integer.toString(user_gender));
                        user_info.setUserId(user_id);
                        // Both outputs are only appended to, never cleared. A repeated user_id
                        // replaces the earlier entry.
                        userInfoMap.put(user_id, user_info);
                    }

                    // This array is required whenever user_info_list is present. If it is absent,
                    // the JSONException returns false with userInfoMap already partly filled.
                    JSONArray recent_follower_user_id_list = follower_detail.getJSONArray("recent_follower_user_id_list");
                    for (int i = 0; i < recent_follower_user_id_list.length(); i++) {
                        follower_user_ids.add(recent_follower_user_id_list.getString(i));
                    }

                }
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


    public boolean postGroupVoice(int user_voice_id,int voice_length,String group_tag) {
        if (isOfflineMode() && !isServerUserLogined()) {
            return false;
        }

        try {

            Map<String, String> params = new HashMap<>();
            params.put("cmd", "post_group_voice");
            params.put("group_tag", group_tag);
            params.put("user_voice_id", String.format("%d", user_voice_id));
            params.put("voice_length", String.format("%d", voice_length));
            String jsonString = RetryTalkToSyncServer(params);
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.getString("stat").equals("succ")) {
                String msg = jsonObj.getString("msg");
                String code = jsonObj.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }

            // The four fields are assigned one at a time, so a missing later key leaves the
            // earlier ones updated while the call returns false.
            nextUserVoiceId = jsonObj.getInt("next_user_voice_id");
            nextUserVoiceUrl = jsonObj.getString("next_user_voice_url");
            groupLikeNumCache = jsonObj.getInt("msg_id");
            bookName = jsonObj.getString("msg_time");
            // Runs only after every field from the reply has been read without error.
            clampPendingCount();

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
