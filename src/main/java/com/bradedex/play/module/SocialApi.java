/*
 * Client for a social server: every public call is a POST carrying a cmd parameter and reports
 * success as a boolean. Each first gives up when offline mode is on and tryOfflineLogin fails. It
 * then posts through postSocialRequest and reads the stat field of the JSON reply. A stat of succ
 * returns true, sometimes after reading more fields; anything else is thrown as a SyncException
 * built from msg and code, so server errors and network errors both end in handleSyncError.
 * Malformed JSON is reported through ErrorMessages with code 33, and the call returns false.
 */
package com.bradedex.play.module;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.play.presenter.UserSyncManager;
import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;

import app.network.ErrorMessages;
import app.network.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialApi extends UserSyncManager {

    /**
     * Filled by loadMessages and loadTopics, each of which clears its list before the request.
     * After a failed load the list is empty or holds only the entries parsed before the error.
     */
    private ArrayList<ForumMessage> messages = new ArrayList<ForumMessage>();
    private ArrayList<Topic> topics = new ArrayList<Topic>();

    /**
     * A null reply from NetworkUtil.postWithRetry becomes SyncException code 23, so callers only
     * ever parse a non-null body. The raw reply is logged at debug level before it is returned.
     */
    protected String postSocialRequest(Map<String, String> param) throws SyncException {
        String url_string = "http://203.0.113.10/app/social/";
        // cookie is the inherited field passed along with every request.
        String response = NetworkUtil.postWithRetry(param, cookie, url_string);
        if (response == null) {
            throw new SyncManager.SyncException("Fail to talk to social server", 23);
        }
        AppUtil.logDebug(response);
        return response;
    }

    protected void clearMessages() {
        messages.clear();
    }

    protected void clearTopics() {
        topics.clear();
    }

    public boolean loadMessages(int topic_id) {
        // When offline mode is on, work continues only if an offline login succeeds; the same
        // check opens every request method below.
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        // Clearing before the request means a failed call leaves no stale messages from an earlier
        // topic.
        clearMessages();
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "get_messages");
            // topic_id goes as decimal text, e.g. 7 is sent as "7".
            param.put("topic_id", String.format("%d", topic_id));
            String response = postSocialRequest(param);
            // new JSONObject throws JSONException for a body that is not a JSON object, such as an
            // HTML error page, which lands in the JSON catch.
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            // Only the exact string succ counts as success; any other stat, including a different
            // case, takes the error branch.
            if (status.equals("succ")) {
                JSONArray json_messages = resp_json.getJSONArray("msgs");
                int msg_count = json_messages.length();
                // Every listed key must be present in each message. The first missing one throws
                // JSONException, which ends the loop with the earlier messages already added, and
                // the call returns false.
                for (int idx = 0; idx < msg_count; idx++) {
                    JSONObject json_message = json_messages.getJSONObject(idx);
                    ForumMessage msg = new ForumMessage();
                    // getInt also accepts numeric strings, so "12" and 12 both give 12; a
                    // fractional number is truncated.
                    msg.msgId = json_message.getInt("msg_id");
                    msg.userId = json_message.getInt("user_id");
                    msg.message = json_message.getString("msg");
                    msg.upNum = json_message.getInt("up_num");
                    msg.downNum = json_message.getInt("down_num");
                    // msg_time is kept as the server's string, with no date parsing.
                    msg.msgTime = json_message.getString("msg_time");
                    msg.commentNum = json_message.getInt("comment_num");
                    msg.userName = json_message.getString("user_name");
                    msg.goldBadgeNum = json_message.getInt("gold_badge_num");
                    msg.silverBadgeNum = json_message.getInt("silver_badge_num");
                    msg.bronzeBadgeNum = json_message.getInt("bronze_badge_num");
                    msg.userHeadImgUrl  = json_message.getString("user_head_img_url");
                    messages.add(msg);
                }
                return true;
            } else {
                // The failure reply must carry msg and a numeric code; the SyncException thrown
                // here is caught just below and goes to handleSyncError. A code that is not an
                // integer makes parseInt throw NumberFormatException, which none of these catches
                // handle, so it reaches the caller.
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            // Both transport failures from postSocialRequest and server-reported errors arrive
            // here.
            handleSyncError(ex);
        } catch (JSONException ex) {
            // JSON problems do not reach handleSyncError; they set a generic error with code 33
            // and print the stack trace.
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the topics list with the server's get_topic_list result. topicPoint is not read
     * from the reply and keeps its default 0.
     */
    public boolean loadTopics() {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        clearTopics();
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "get_topic_list");
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                JSONArray json_topics = resp_json.getJSONArray("topic_list");
                int topic_count = json_topics.length();
                for (int idx = 0; idx < topic_count; idx++) {
                    JSONObject json_topic = json_topics.getJSONObject(idx);
                    Topic topic = new Topic();
                    topic.topicId = json_topic.getInt("topic_id");
                    topic.topicAlias = json_topic.getString("topic_alias");
                    topic.topicName = json_topic.getString("topic_name");
                    topic.topicPointDescription = json_topic.getString("topic_point_description");
                    // topic_privilege_require must be an integer or numeric string: getInt turns
                    // "3" into 3 but throws on text like "high".
                    topic.topicPrivilegeRequire = json_topic.getInt("topic_privilege_require");
                    topics.add(topic);
                }
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    public boolean loadUserBadges() {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "get_user_badges");
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                // Each read throws JSONException if its key is absent, so a succ reply without all
                // three badge details ends in the JSON catch and returns false.
                String gold_badge_detail = resp_json.getString("gold_badge_detail");
                String silver_badge_detail = resp_json.getString("silver_badge_detail");
                String bronze_badge_detail = resp_json.getString("bronze_badge_detail");
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    public boolean loadUserPage(int quest_user_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "get_user_page_infos");
            // quest_user_id, sent as decimal text, selects the user whose page is fetched.
            param.put("quest_user_id", String.format("%d", quest_user_id));
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                // A succ reply must hold user_id and user_name at the top level, plus the nested
                // user_social_infos and user_game_infos objects with every key read here. Any
                // missing key sends the call to the JSON catch, and it returns false.
                int user_id = resp_json.getInt("user_id");
                String user_name = resp_json.getString("user_name");
                JSONObject json_user_social_infos = resp_json.getJSONObject("user_social_infos");
                String user_social_infos = json_user_social_infos.getString("user_social_infos");
                String user_head_img_url = json_user_social_infos.getString("user_head_img_url");
                JSONObject json_user_game_infos = resp_json.getJSONObject("user_game_infos");
                int user_reputation = json_user_game_infos.getInt("user_reputation");
                int gold_badge_num = json_user_game_infos.getInt("gold_badge_num");
                int silver_badge_num = json_user_game_infos.getInt("silver_badge_num");
                int bronze_badge_num = json_user_game_infos.getInt("bronze_badge_num");
                String gold_badge_detail = json_user_game_infos.getString("gold_badge_detail");
                String silver_badge_detail = json_user_game_infos.getString("silver_badge_detail");
                String bronze_badge_detail = json_user_game_infos.getString("bronze_badge_detail");
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    public boolean increaseReputation(int reputation_change, String reason) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "increase_user_reputation_with_reason");
            // The change is sent as signed decimal text, so -5 goes as "-5".
            param.put("reputation_change", 
                    String.format("%d", reputation_change));
            param.put("reason", reason);
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * msg_id is an out-parameter: the caller passes an array of length at least one. On success
     * its first slot receives the server's msg_id; on failure the slot is left as it was.
     */
    public boolean postMessage(String msg, int topic_id, String[] msg_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "post_message");
            param.put("topic_id", String.format("%d", topic_id));
            // The message text is URL-encoded as UTF-8 before it joins the parameters, e.g. a
            // space becomes +.
            param.put("msg", URLEncoder.encode(msg, "utf-8"));
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                // msg_id is read with getString, so a numeric id arrives as its decimal text, e.g.
                // 42 becomes "42".
                msg_id[0] = resp_json.getString("msg_id");
                return true;
            } else {
                String res_msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncException(res_msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ErrorMessages.setError("URL format error", 33);
            ex.printStackTrace();
        }
        return false;
    }

    public boolean postComment(String text_comment, int msg_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "post_text_comment");
            param.put("msg_id", String.format("%d", msg_id));
            // Encoded the same way as postMessage's text.
            param.put("text_comment", URLEncoder.encode(text_comment, "utf-8"));
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                // A succ reply must include an integer comment_id; without it the JSON catch runs
                // and the call returns false, even though the server reported success.
                int comment_id = resp_json.getInt("comment_id");
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            ErrorMessages.setError("Error Coding", 33);
        }
        return false;
    }

    public boolean postReply(String text_reply, int msg_id, int reply_comment_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "post_text_comment");
            param.put("msg_id", String.format("%d", msg_id));
            // Uses the same post_text_comment command as postComment, adds reply_comment_id, and
            // sends the text under text_reply instead of text_comment.
            param.put("reply_comment_id",String.format("%d", reply_comment_id));
            param.put("text_reply", URLEncoder.encode(text_reply, "utf-8"));
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                int comment_id = resp_json.getInt("comment_id");
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ErrorMessages.setError("Error Coding", 33);
            ex.printStackTrace();
        }
        return false;
    }

    public boolean questBadgeForUser(String badge_alias, String reason) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "quest_badge_for_user");
            param.put("badge_alias", badge_alias);
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sends vote_down for one message; returns true only when the server answers succ.
     */
    public boolean voteDown(int msg_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "vote_down");
            param.put("msg_id", String.format("%d", msg_id));
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same as voteDown, but sends cmd vote_up.
     */
    public boolean voteUp(int msg_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("cmd", "vote_up");
            param.put("msg_id", String.format("%d", msg_id));
            String response = postSocialRequest(param);
            JSONObject resp_json = new JSONObject(response);
            String status = resp_json.getString("stat");
            if (status.equals("succ")) {
                return true;
            } else {
                String msg = resp_json.getString("msg");
                String code = resp_json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncException ex) {
            handleSyncError(ex);
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return false;
    }
}
