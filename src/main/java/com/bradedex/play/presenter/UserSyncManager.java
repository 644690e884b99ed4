/*
 * Keeps one user's account, points, owned goods and daily-reward dates in step with the sync
 * server, on top of the session state inherited from SyncManager. Each server-backed method first
 * checks offlineMode and, when it is set, logs in again with the stored email and password. It
 * then sends a cmd map through RetryTalkToSyncServer and reads the answer either as XML through
 * parseSyncXml or as JSON with a stat field; a SyncException goes through handleSyncError and the
 * method returns false. Login and loginWithCredentials fill the stored profile, currentPoint and
 * play data, and Logout uploads the counters built by buildStatJson before zeroing them. Owned
 * goods live in AppPreferences as a sorted list mirrored in ownedGoodIds, and daily dates are
 * yyyy-MM-dd strings that the save methods write and the is...Today methods compare.
 */
package com.bradedex.play.presenter;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.play.module.GiftRecord;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import app.network.AppHelper;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import app.network.NetworkUtil;
import app.archive.Sha1Util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uses the inherited cookie, error_msg, error_code, keep_many_files, current_tag and old_tag
 * fields and the ClearSyncInfo, RetryTalkToSyncServer, readSyncLogin, InterpretJsonAns and
 * SetNotebookDir methods of SyncManager. One instance holds the in-memory session, while
 * AppPreferences holds what survives a restart.
 */
public class UserSyncManager extends SyncManager {
    /**
     * Level numbers for the star and metal reward deltas. Only LEVEL_NONE to LEVEL_THREE have a
     * point value in getStarRewardDelta and getMetalRewardDelta, so any other level counts as 0
     * points there.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_FIVE = 5;
    public static final int LEVEL_SIX = 6;
    public static final int LEVEL_SEVEN = 7;
    public static final int LEVEL_EIGHT = 8;
    public static final int LEVEL_NINE = 9;

    /**
     * MAX_POINT caps the offline balance in addPointWithCap. REWARD_POINT_FIVE and the METAL_ and
     * STAR_ values are the cumulative points per level that the delta methods subtract.
     */
    public static final int MAX_POINT = 200;
    public static final int REWARD_POINT_FIFTEEN = 15;
    public static final int MIN_POINT = 0;
    public static final int REWARD_POINT_FIVE = 5;
    public static final int METAL_MID_POINT = 15;
    public static final int STAR_LOW_POINT = 5;
    public static final int STAR_MID_POINT = 15;
    public static final int METAL_HIGH_POINT = 35;
    public static final int DEFAULT_PLAY_COUNT = 30;
    public static final int PAGE_SIZE_TEN = 10;
    public static final int MIN_FAIL_COUNT = 2;
    public static final int DEFAULT_LIST_SIZE = 10;
    public static final int TIMEOUT_SECONDS = 60;
    /**
     * Gifts from the last Login answer. The list is cleared and rebuilt on each Login, and
     * getItemList hands out this same list object, so callers see later rebuilds.
     */
    protected ArrayList<GiftRecord> itemList = new ArrayList<>();
    /**
     * Points the server charged in the last openScene, openSceneList or increaseHeart answer.
     */
    protected int costPoint;
    public boolean syncFlag = false;

    /**
     * In-memory credentials. While userEmail is empty, getEffectiveEmail and getEffectivePassword
     * fall back to the stored pair.
     */
    public String userEmail;
    public String userPassword;
    /**
     * Server point balance. Each login answer overwrites it, and so does parseSyncXml for every
     * point-bearing command; addCurrentPoint only adjusts this copy.
     */
    protected int currentPoint = 0;
    protected int pendingPoint = 0;

    /**
     * The msg of the last XML answer that parsed fully. Failed answers leave it unchanged.
     */
    protected String serverMessage = "";
    /**
     * Starts true, so the first server-backed call in a process always runs tryOfflineLogin first.
     * A successful login clears it, and an error with code 2 sets it again.
     */
    protected boolean offlineMode = true;
    protected int likeCount = 0;
    protected int nextVoiceId = 0;
    /**
     * The default of 100 matches the optInt default used when the login answer has no
     * user_group_reputation.
     */
    protected int reputation = 100;
    /**
     * Null until hasGood or getGoodPageSize loads it from AppPreferences. hasGood's binary search
     * needs it to be ascending.
     */
    protected ArrayList<Integer> ownedGoodIds = null;
    /**
     * Raw push_open_period from the last login's server_config. It is empty when that object is
     * absent, and getPushUrl parses it.
     */
    protected String pushOpenPeriod;

    /**
     * Zeroes the per-good play counters (first key argument 0) and purchase counters (first key
     * argument 1), plus the six single counters that buildStatJson reports. Logout calls this only
     * after the server answered, so the counts survive a failed upload. The good ids here must
     * match the ones buildStatJson reads; otherwise a counter would be sent without being cleared,
     * or cleared without being sent.
     */
    private void resetStats() {
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 9));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 9));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 69));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 69));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 100));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 100));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 126));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 126));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 143));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 143));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 179));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 179));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(0, 168));
        AppPreferences.resetStatInteger(AppPreferences.getEventKey(1, 168));
        AppPreferences.setStatInteger(AppPreferences.getEventKey(3, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getEventKey(4, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getEventKey(5, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getEventKey(2, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getEventKey(8, 0), 0);
        AppPreferences.setStatInteger(AppPreferences.getEventKey(6, 0), 0);
    }

    /**
     * Reads server_config.push_open_period from a login answer, and optString yields an empty
     * string for a missing key. A missing server_config also resets pushOpenPeriod to empty, so a
     * period from an earlier login never carries over.
     */
    private void parseServerConfig(JSONObject ans_jobj) throws JSONException {
        if (ans_jobj.has("server_config")) {
            JSONObject config = ans_jobj.getJSONObject("server_config");
            pushOpenPeriod = config.optString("push_open_period");
        } else {
            pushOpenPeriod = "";
        }
    }

    /**
     * Builds the json_stat payload that Logout sends: app version and platform string, then a
     * video_stat array with one object per good id, then the last book, scene and lesson values
     * and three counters. Every number is written as a decimal string through %d, so a play count
     * of 7 becomes "7". On JSONException it prints the trace and returns an empty string, which
     * Logout still encodes and sends.
     */
    private String buildStatJson() {
        try {
            JSONObject stat_jobj = new JSONObject();
            stat_jobj.put("version", AppPreferences.getAppVersionName());
            stat_jobj.put("version_code", String.format("%d", AppPreferences.getAppVersionCode()));
            stat_jobj.put("platform", AppPreferences.getZeroCountString());
            // The same two variables are reused for each of the seven goods. Key first argument 0
            // reads the play count and 1 reads the purchase count, and the second argument is the
            // good id.
            int play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 9));
            int purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 9));
            JSONObject stat_jobj1 = new JSONObject();
            stat_jobj1.put("total_good_id", String.format("%d", 9));
            stat_jobj1.put("video_play_count", String.format("%d", play_count));
            stat_jobj1.put("pop_video_purchase_count", String.format("%d", purchase_count));

            play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 69));
            purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 69));
            JSONObject stat_jobj2 = new JSONObject();
            stat_jobj2.put("total_good_id", String.format("%d", 69));
            stat_jobj2.put("video_play_count", String.format("%d", play_count));
            stat_jobj2.put("pop_video_purchase_count", String.format("%d", purchase_count));

            play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 100));
            purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 100));
            JSONObject stat_jobj3 = new JSONObject();
            stat_jobj3.put("total_good_id", String.format("%d", 100));
            stat_jobj3.put("video_play_count", String.format("%d", play_count));
            stat_jobj3.put("pop_video_purchase_count", String.format("%d", purchase_count));

            play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 126));
            purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 126));
            JSONObject stat_jobj4 = new JSONObject();
            stat_jobj4.put("total_good_id", String.format("%d", 126));
            stat_jobj4.put("video_play_count", String.format("%d", play_count));
            stat_jobj4.put("pop_video_purchase_count", String.format("%d", purchase_count));

            play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 143));
            purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 143));
            JSONObject stat_jobj5 = new JSONObject();
            stat_jobj5.put("total_good_id", String.format("%d", 143));
            stat_jobj5.put("video_play_count", String.format("%d", play_count));
            stat_jobj5.put("pop_video_purchase_count", String.format("%d", purchase_count));

            // built and included in video_stat
            play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 179));
            purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 179));
            JSONObject stat_jobj6 = new JSONObject();
            stat_jobj6.put("total_good_id", String.format("%d", 179));
            stat_jobj6.put("video_play_count", String.format("%d", play_count));
            stat_jobj6.put("pop_video_purchase_count", String.format("%d", purchase_count));

            play_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(0, 168));
            purchase_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(1, 168));
            JSONObject stat_jobj7 = new JSONObject();
            stat_jobj7.put("total_good_id", String.format("%d", 168));
            stat_jobj7.put("video_play_count", String.format("%d", play_count));
            stat_jobj7.put("pop_video_purchase_count", String.format("%d", purchase_count));

            // The array order is 9, 69, 100, 126, 143, 179, 168, which is the order the objects
            // were built in.
            JSONArray video_stat_jary = new JSONArray();
            video_stat_jary.put(stat_jobj1);
            video_stat_jary.put(stat_jobj2);
            video_stat_jary.put(stat_jobj3);
            video_stat_jary.put(stat_jobj4);
            video_stat_jary.put(stat_jobj5);
            video_stat_jary.put(stat_jobj6);
            video_stat_jary.put(stat_jobj7);
            stat_jobj.put("video_stat", video_stat_jary);

            // Keys 3, 4 and 5 with second argument 0 hold the last book, scene and lesson values.
            // They are sent under stat_book_id, stat_scene_idx and stat_lesson.
            int book_id = AppPreferences.getStatInteger(AppPreferences.getEventKey(3, 0));
            int scene_id = AppPreferences.getStatInteger(AppPreferences.getEventKey(4, 0));
            int lesson_id = AppPreferences.getStatInteger(AppPreferences.getEventKey(5, 0));
            stat_jobj.put("stat_book_id", String.format("%d", book_id));
            stat_jobj.put("stat_scene_idx", String.format("%d", scene_id));
            stat_jobj.put("stat_lesson", String.format("%d", lesson_id));

            // Keys 2, 8 and 6 feed the learn-finish count, the challenge-finish count and the
            // challenge time. resetStats sets all three back to 0 after an upload.
            int learn_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(2, 0));
            int challenge_count = AppPreferences.getStatInteger(AppPreferences.getEventKey(8, 0));
            int challenge_time = AppPreferences.getStatInteger(AppPreferences.getEventKey(6, 0));
            stat_jobj.put("exact_counter_of_learn_finish", String.format("%d", learn_count));
            stat_jobj.put("exact_counter_of_challenge_finish", String.format("%d", challenge_count));
            stat_jobj.put("challenge_finish_time_int", String.format("%d", challenge_time));

            return stat_jobj.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Guests, whose tag is X0, get 0. Otherwise the stored tag must be a decimal number and 1000
     * is subtracted from it, so a tag of 1234 gives 234. A non-numeric tag makes parseInt throw
     * NumberFormatException to the caller.
     */
    public int getUserNumber() {
        if (isGuest()) {
            return 0;
        } else {
            int tag_number = Integer.parseInt(getStoredUserTag());
            return tag_number - 1000;
        }
    }

    public void setReputation(int v) {
        this.reputation = v;
    }

    public String getStoredUserName() {
        return AppPreferences.getUserName();
    }

    public void setNextVoiceId(int nid) {
        this.nextVoiceId = nid;
    }

    /**
     * Returns the password that Login or loginWithCredentials saved, which tryOfflineLogin sends
     * when it logs in again.
     */
    public String getStoredPassword() {
        return AppPreferences.getOfflinePassword();
    }

    public void setStoredOpenLevel(int counter) {
        AppPreferences.setPersonalPageOpenLevel(counter);
    }

    public String getStoredUserPhone() {
        return AppPreferences.getUserPhone();
    }

    public void setStoredEmail(String user_email) {
        AppPreferences.setUserEmail(user_email);
    }

    public String getStoredUserSign() {
        return AppPreferences.getUserSign();
    }

    public void setStoredGender(int user_gender) {
        AppPreferences.setUserGender(user_gender);
    }

    /**
     * isGuest, getUserNumber and getDisplayUserId all derive from this stored tag.
     */
    public String getStoredUserTag() {
        return AppPreferences.getUserTagPrefix();
    }

    public void setStoredUserName(String user_name) {
        AppPreferences.setUserName(user_name);
    }

    /**
     * Returns the offline point balance, not currentPoint. addPointWithCap raises it and
     * syncOfflinePoint uploads it.
     */
    public int getStoredPoint() {
        return AppPreferences.getOfflinePoint();
    }

    public void setStoredPassword(String user_password) {
        AppPreferences.setOfflinePassword(user_password);
    }

    /**
     * Prefers the in-memory userEmail and falls back to the stored email when it is null or empty.
     */
    public String getEffectiveEmail() {
        if (TextUtils.isEmpty(userEmail)) {
            return getStoredEmail();
        } else {
            return userEmail;
        }
    }

    public void setStoredPhone(String user_phone) {
        AppPreferences.setUserPhone(user_phone);
    }

    /**
     * Chooses by userEmail, not by userPassword. Once an email is set in memory, userPassword is
     * returned even if it is empty or null; the stored password is used only while userEmail is
     * empty.
     */
    public String getEffectivePassword() {
        if (TextUtils.isEmpty(userEmail)) {
            return getStoredPassword();
        } else {
            return userPassword;
        }
    }

    public void setStoredSign(String user_sign) {
        AppPreferences.setUserSign(user_sign);
    }

    /**
     * Returns the push file URL only while today lies inside pushOpenPeriod, with today taken as a
     * yyyyMMdd value in the device's local time. The period must be two 8-character parts joined
     * by '-', and the second must not be below the first. Only the first two parts are checked,
     * but the whole period string goes into the file name. Both bounds are inclusive, so a period
     * with equal parts is open for that single day; any failed check returns an empty string.
     */
    public String getPushUrl() {
        if (TextUtils.isEmpty(pushOpenPeriod)) {
            return "";
        }
        DateFormat df = new DateFormat();
        String today = (String) df.format("yyyyMMdd", new Date());
        String[] period = pushOpenPeriod.split("-");
        if (period.length < 2) {
            return "";
        }
        String s1 = period[0].trim();
        String s2 = period[1].trim();
        if (s1.length() != 8 || s2.length() != 8) {
            return "";
        }
        if (Integer.parseInt(s2) < Integer.parseInt(s1)) {
            return "";
        }
        // Comparing yyyyMMdd values as integers orders them like dates, because year, month and
        // day have fixed widths from most to least significant.
        int today_val = Integer.parseInt(today);
        if (today_val >= Integer.parseInt(s1) &&
            today_val <= Integer.parseInt(s2)) {
            return "http://203.0.113.10/zzplay/public/push-" + pushOpenPeriod + ".txt";
        } else {
            return "";
        }
    }

    public void setStoredUserTag(String user_tag) {
        AppPreferences.setUserTag(user_tag);
    }

    /**
     * Asks for the balance with get_point. parseSyncXml stores the answer's current_point in
     * currentPoint for this command, and callers read it through getCurrentPoint. Returns false
     * when the re-login or the exchange fails.
     */
    public boolean refreshPoint() {
        // Shared guard of every server-backed method: in offline mode it logs in again with the
        // stored email and password, and gives up with false if that login fails.
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "get_point");
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    public void setOfflineMode(boolean flag) {
        offlineMode = flag;
    }

    public int getPendingPoint() {
        return pendingPoint;
    }

    public void setUserEmail(String user_email) {
        userEmail = user_email;
    }

    /**
     * Full login for the notebook sync. It sends sync_login_u1, stores the returned profile and
     * the given password in AppPreferences, loads follow ids, play data, gifts and server_config,
     * then prepares the notebook state and folders. It differs from loginWithCredentials in its
     * command, in taking note type, client key and il from the caller, and in the gift and
     * notebook steps. Sync info is cleared before the request and again when an exception is
     * caught.
     */
    @Override
    public boolean Login(String user_email, String user_password,
                         String default_note_type, String mac_str, String il) {

        ClearSyncInfo();

        try {
            // Seconds since the epoch, truncated to int and sent as local_time.
            int local_time = (int) (System.currentTimeMillis() / 1000);

            String client_key = mac_str;
            Map<String, String> param_list = new HashMap<String, String>();
            param_list.put("cmd", "sync_login_u1");
            param_list.put("user_email", user_email);
            param_list.put("user_passwd",
                    FileTransfer.encodeBase64(user_password));
            param_list.put("mkey", FileTransfer.encodeBase64(client_key));
            param_list.put("default_note_type", default_note_type);
            param_list.put("local_time", String.valueOf(local_time));
            param_list.put("nbk_version", "6.15-158");
            param_list.put("il", il);

            String login_ans = NetworkUtil.postToServer(param_list, cookie);
            // A null answer means no reply. FileTransfer.isCancelled decides whether it is
            // reported as a user abort with code 84 or as code 23. This path returns before the
            // closing ClearSyncInfo, but the one at the start has already run.
            if (login_ans == null) {
                if (FileTransfer.isCancelled()) {
                    ErrorMessages.setError("User Abort", 84);
                } else
                    ErrorMessages.setError("Fail to retry_talk_to_sync_server",
                        23);
                ErrorMessages.getErrorMessage();
                return false;
            }

            JSONObject ans_jobj = new JSONObject(login_ans);
            String stat = ans_jobj.getString("stat");
            // Any stat other than succ becomes a SyncException carrying the server's msg and
            // numeric code, and the catch below passes it to handleSyncError. A non-numeric code
            // makes parseInt throw instead, which lands in the generic catch as error 22.
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }

            String user_tag = ans_jobj.getString("user_tag");
            String user_name = ans_jobj.getString("user_name");
            String user_phone = ans_jobj.getString("user_phone");
            int user_gender = ans_jobj.getInt("user_gender");
            int current_point = ans_jobj.getInt("current_point");
            // Gender is kept to 0 or 1: any value other than 1, such as 2 or -1, is stored as 0.
            if (user_gender != 1) {
                user_gender = 0;
            }

            // The stored values are written only after every required field was read, so a missing
            // field fails the login before anything is stored. The password saved here is the one
            // the caller passed in.
            setStoredUserTag(user_tag);
            setStoredEmail(user_email);
            setStoredUserName(user_name);
            setStoredPassword(user_password);
            setStoredPhone(user_phone);
            setStoredGender(user_gender);
            this.currentPoint = current_point;
            // Clearing offlineMode lets later server-backed calls skip the re-login guard.
            offlineMode = false;
            // follow_user_id_list is a JSON string holding an object with a list array. The ids
            // pass through a HashSet, which drops duplicates and order: [5, 3, 5] stores the two
            // ids 3 and 5 in set order. An empty list stores nothing, so earlier stored ids stay
            // in place.
            if (ans_jobj.has("follow_user_id_list") && !ans_jobj.isNull("follow_user_id_list")) {
                String follow_user_id_list = ans_jobj.optString("follow_user_id_list");
                if (!TextUtils.isEmpty(follow_user_id_list)) {
                    JSONObject follow_user_jobj = new JSONObject(follow_user_id_list);
                    if (follow_user_jobj.has("list") && AppUtil.hasJsonArray(follow_user_jobj, "list")) {
                        JSONArray list_jary = follow_user_jobj.getJSONArray("list");
                        ArrayList<Integer> follow_user_id_array = new ArrayList<>();
                        if (list_jary.length() > 0) {
                            Set<Integer> unordered_follow_set = new HashSet<>();
                            for (int i = 0; i < list_jary.length(); ++i) {
                                unordered_follow_set.add(list_jary.getInt(i));
                            }
                            follow_user_id_array.addAll(unordered_follow_set);
                            AppPreferences.setFollowUserIds(follow_user_id_array);
                        }
                    }
                }
            }
            // Missing numbers in play_user_data default to 0, except reputation, which defaults to
            // 100. Without play_user_data, the three fields keep their previous values.
            if (ans_jobj.has("play_user_data") && !ans_jobj.isNull("play_user_data")) {
                JSONObject play_user_data_jobj = ans_jobj.getJSONObject("play_user_data");
                int play_like_cnt = play_user_data_jobj.optInt("like_cnt");
                int next_voice_id = play_user_data_jobj.optInt("next_user_voice_id");
                int play_reputation = play_user_data_jobj.optInt("user_group_reputation", 100);
                this.likeCount = play_like_cnt;
                this.nextVoiceId = next_voice_id;
                this.reputation = play_reputation;
            }
            // The user's unopened gifts, which the course home shows on ActivityGifts.
            itemList.clear();
            // Each gift needs user_gift_id, gift_name and gift_reason, or the JSON getters throw
            // and the generic catch fails the login. Gifts added before the failing entry stay in
            // itemList. user_gift_reason is optional and becomes an empty string when absent.
            if (AppUtil.hasJsonArray(ans_jobj, "user_gift_list")) {
                JSONArray gift_jary = ans_jobj.getJSONArray("user_gift_list");
                for (int i = 0; i < gift_jary.length(); ++i) {
                    JSONObject gift_jobj = gift_jary.getJSONObject(i);
                    itemList.add(new GiftRecord(gift_jobj.getInt("user_gift_id"), gift_jobj.getString("gift_name"),
                            gift_jobj.getString("gift_reason"), gift_jobj.optString("user_gift_reason")));
                }
            }

            parseServerConfig(ans_jobj);
            // The notebook sync runs on this login: its fields, and the folder of this user's
            // books (named by the tag just stored).
            readSyncLogin(ans_jobj);
            SetNotebookDir(AppHelper.getStorageRootDir());
            AppUtil.createAppDirs();

            String.format("Current %s, Old %s", current_tag, old_tag);
            String.format(
                            "UserTag %s, UserName %s, Gender %s", user_tag,
                            user_name, user_gender);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (Exception e) {
            e.printStackTrace();
            error_msg = String.format("Exception: %s", e.getMessage());
            error_code = 22;
            ErrorMessages.setError(error_msg, error_code);
        }

        ClearSyncInfo();
        return false;
    }

    /**
     * Ends the notebook sync with finish_nbk_sync_u1, sending keep_many_files when it is set and
     * the stat payload encoded by encodeBase64. A null answer throws code 23 and keeps the
     * counters for the next upload. The counters are zeroed after a non-null answer and before
     * InterpretJsonAns, so they are cleared even if that call then throws.
     */
    @Override
    protected void Logout() throws SyncException {
        Map<String, String> param_list = new HashMap<String, String>();
        param_list.put("cmd", "finish_nbk_sync_u1");

        if (keep_many_files != null) {
            param_list.put("files", keep_many_files);
        }

        String json_stat = buildStatJson();
        param_list.put("json_stat", FileTransfer.encodeBase64(json_stat));
        String xman_ans = RetryTalkToSyncServer(param_list);
        if (xman_ans == null) {
            throw new SyncException("Fail to retry_talk_to_sync_server",
                23);
        }
        resetStats();
        InterpretJsonAns(xman_ans);
        ClearSyncInfo();
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public void setUserPassword(String user_password) {
        userPassword = user_password;
    }

    /**
     * Derives the id from the suffix of the stored email; an empty email or any other suffix gives
     * 0. getCachedEmailPlatform applies the same mapping to the last email that resetUserData
     * kept.
     */
    public int getStoredEmailPlatform() { //0: not-defined, 1: weibo, 2: wechat, 3: qq
        String user_email = AppPreferences.getUserEmail();
        int platform_id = 0;
        if (!TextUtils.isEmpty(user_email)) {
            if (user_email.endsWith("@wechat.users.example")) {
                platform_id = 2;
            } else if (user_email.endsWith("@weibo.users.example")) {
                platform_id = 1;
            } else if (user_email.endsWith("@qq.users.example")) {
                platform_id = 3;
            }
        }
        return platform_id;
    }

    /**
     * Builds the public ZP id from the tag: tag digits from the third on, then the first three
     * characters of md5Hex of the tag in upper case, then the first two tag digits. User number
     * 234 gives tag 1234 and the id ZP34hhh12, where hhh is the hash prefix; a guest gives tag
     * 1000 and ZP00hhh10. A five-digit tag such as 12345 gives ZP345hhh12. parseUserDisplayId
     * reverses this layout.
     */
    public String getDisplayUserId() {
        String src_tag = String.format("%04d", getUserNumber() + 1000);
        String sha1_tag = this.md5Hex(src_tag).toUpperCase();
        String user_id_str = String.format("ZP%s%s%s",
                src_tag.substring(2), sha1_tag.substring(0, 3), src_tag.substring(0, 2));
        return user_id_str;
    }

    /** The ID users know each other by (ZP...), shown on the user-info screen to copy. */
    public String getUserId() {
        return getDisplayUserId();
    }

    /**
     * Expects the array as [name, phone, gender], with gender as a decimal string. The name goes
     * through encodeBase64 for set_user_info, while phone and gender are sent as given. The values
     * are stored locally only after parseSyncXml accepted a succ answer, so a failure leaves the
     * stored profile unchanged; the order differs from updatePlayUserInfo's.
     */
    public boolean updateUserInfo(String[] user_info_params) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            String user_name = user_info_params[0];
            String user_phone = user_info_params[1];
            String user_gender = user_info_params[2];

            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "set_user_info");
            param_list.put("user_name", FileTransfer.encodeBase64(user_name));
            param_list.put("user_phone", user_phone);
            param_list.put("user_gender", user_gender);
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            setStoredUserName(user_name);
            setStoredPhone(user_phone);
            setStoredGender(Integer.parseInt(user_gender));
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Fills the caller's array in the order [name, phone, gender] and stores the same values.
     * parseSyncXml puts these three keys in the table only when the answer's cmd is get_user_info;
     * for any other cmd they come back null.
     */
    public boolean fetchUserInfo(String[] user_info_params) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "get_user_info");
            String xman_ans = RetryTalkToSyncServer(param_list);
            HashMap<String, String> ans_attr_table = new HashMap<>();
            parseSyncXml(xman_ans, ans_attr_table);

            String user_name = ans_attr_table.get("user_name");
            String user_phone = ans_attr_table.get("user_phone");
            String user_gender = ans_attr_table.get("user_gender");
            user_info_params[0] = user_name;
            user_info_params[1] = user_phone;
            user_info_params[2] = user_gender;
            setStoredUserName(user_name);
            setStoredPhone(user_phone);
            setStoredGender(Integer.parseInt(user_gender));
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Takes the array as [name, gender, sign], unlike updateUserInfo's [name, phone, gender]. Name
     * and sign are sent through encodeBase64 as user_name and user_slogan. The answer is JSON
     * rather than XML, so this method checks stat itself and stores the local values only after
     * succ; a malformed answer reports error 33 and returns false.
     */
    public boolean updatePlayUserInfo(String[] user_info_params) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            String user_name = user_info_params[0];
            String user_gender = user_info_params[1];
            String user_sign = user_info_params[2];

            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "set_my_play_user_info");
            param_list.put("user_name", FileTransfer.encodeBase64(user_name));
            param_list.put("user_slogan", FileTransfer.encodeBase64(user_sign));
            param_list.put("user_gender", user_gender);
            String xman_ans = RetryTalkToSyncServer(param_list);
            JSONObject ans_jobj = new JSONObject(xman_ans);
            if (!ans_jobj.getString("stat").equals("succ")) {
                throw new SyncException(ans_jobj.getString("msg"), Integer.parseInt(ans_jobj.getString("code")));
            }
            setStoredUserName(user_name);
            setStoredGender(Integer.parseInt(user_gender));
            setStoredSign(user_sign);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the play profile from a JSON answer and writes it in the same [name, gender, sign]
     * order that updatePlayUserInfo takes. The server's user_slogan is stored as the sign. A
     * missing field throws JSONException, which is reported as error 33 before anything is
     * written.
     */
    public boolean fetchPlayUserInfo(String[] user_info_params) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "get_my_play_user_info");
            String xman_ans = RetryTalkToSyncServer(param_list);
            JSONObject ans_jobj = new JSONObject(xman_ans);
            String stat = ans_jobj.getString("stat");
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }

            String user_name = ans_jobj.getString("user_name");
            String user_gender = ans_jobj.getString("user_gender");
            String user_sign = ans_jobj.getString("user_slogan");
            user_info_params[0] = user_name;
            user_info_params[1] = user_gender;
            user_info_params[2] = user_sign;
            setStoredUserName(user_name);
            setStoredSign(user_sign);
            setStoredGender(Integer.parseInt(user_gender));
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores a login obtained elsewhere, and an empty tag makes it a no-op. user_tag must not be
     * null, since length() is called on it. Like resetUserData, it ends with ClearSyncInfo after
     * the new account is stored.
     */
    public void saveLoginCredentials(String user_email, String user_name, String user_password, String user_tag) {
        if (user_tag.length() == 0) {
            return;
        }
        setStoredUserTag(user_tag);
        setStoredEmail(user_email);
        setStoredUserName(user_name);
        setStoredPassword(user_password);
        ClearSyncInfo();
    }

    /**
     * Returns PAGE_SIZE_TEN when at least one good is owned and 1 when none is, loading the owned
     * list on first use.
     */
    public int getGoodPageSize() {
        if (ownedGoodIds == null) {
            ownedGoodIds = loadOwnedGoods();
        }
        int good_page_size = PAGE_SIZE_TEN;
        if (ownedGoodIds.size() == 0) {
            good_page_size = 1;
        }
        return good_page_size;
    }

    /**
     * These two methods are the only places where the owned-goods list touches AppPreferences.
     * Because they are protected, a subclass can override where the list is kept.
     */
    protected void saveOwnedGoods(ArrayList<Integer> good_array) {
        AppPreferences.setGoodArray(good_array);
    }

    protected ArrayList<Integer> loadOwnedGoods() {
        return AppPreferences.getGoodArray();
    }

    /**
     * Uploads the offline point balance with sync_point. The answer's current_point becomes
     * currentPoint, and only then is the stored offline balance zeroed. On failure the stored
     * points stay, so a later call sends them again.
     */
    public boolean syncOfflinePoint() {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            int offline_point = getStoredPoint();
            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "sync_point");
            param_list.put("offline_point", String.format("%d", offline_point));
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            resetStoredPoint();
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Writes the vdata_url for the given id into video_url_list[0], so the array needs at least
     * one slot. A non-succ stat goes through handleSyncError and a missing field is reported as
     * error 33; in both cases the array is left as it was.
     */
    public boolean fetchVideoUrl(int vdata_id, String[] video_url_list) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<String,String>();
            param_list.put("cmd", "get_video_url_of_vdata");
            param_list.put("vdata_id", String.format("%d", vdata_id));
            String xman_ans = RetryTalkToSyncServer(param_list);
            JSONObject ans_jobj = new JSONObject(xman_ans);
            String stat = ans_jobj.getString("stat");
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }
            String is_user_visible = ans_jobj.getString("is_user_visible");
            String vdata_url = ans_jobj.getString("vdata_url");
            video_url_list[0] = vdata_url;
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores today's yyyy-MM-dd date under the daily-keep-promise preference, which is the value
     * isHeartUsedToday compares with today.
     */
    public void saveLessonDate() {
        DateFormat df = new DateFormat();
        AppPreferences.setDailyKeepPromise((String) df.format("yyyy-MM-dd", new Date()));
    }

    /**
     * With good_id 0, returns the codes of all owned goods from the fixed list, concatenated in
     * list order, or U when none is owned; owning 9 and 126 gives WD2. With a nonzero good_id, it
     * returns U if that good is not owned and the good's own code if the second switch has one.
     * Otherwise it returns the concatenated code: owning only 180 and asking for 180 gives N2 from
     * the first loop.
     */
    public String getGoodCode(int good_id) {
        ArrayList<Integer> good_id_list = new ArrayList<>();
        good_id_list.add(9);
        good_id_list.add(69);
        good_id_list.add(100);
        good_id_list.add(126);
        good_id_list.add(143);
        good_id_list.add(168);
        good_id_list.add(179);
        good_id_list.add(180);
        good_id_list.add(181);
        good_id_list.add(198);
        String user_code = "";
        for (int i = 0; i < good_id_list.size(); ++i) {
            int id = good_id_list.get(i);
            if (hasGood(id)) {
                switch (id) {
                    case 9:
                        user_code += "W";
                        break;
                    case 69:
                        user_code += "B";
                        break;
                    case 100:
                        user_code += "D";
                        break;
                    case 126:
                        user_code += "D2";
                        break;
                    case 143:
                        user_code += "Z";
                        break;
                    case 168:
                        user_code += "B2";
                        break;
                    case 198:
                        user_code += "C5";
                        break;
                    case 179:
                        user_code += "Z2";
                        break;
                    case 180:
                        user_code += "N2";
                        break;
                    case 181:
                        user_code += "N1";
                        break;
                    default:
                        user_code += "X";
                        break;
                }
            }
        }
        // An empty result becomes U, so the method never returns an empty string.
        if (TextUtils.isEmpty(user_code)) {
            user_code = "U";
        }
        if (good_id != 0) {
            if (!hasGood(good_id)) {
                return "U";
            }
            switch (good_id) {
                case 9:
                    return "W";
                case 69:
                    return "B";
                case 100:
                    return "D";
                case 126:
                    return "D2";
                case 143:
                    return "Z";
                case 168:
                    return "B2";
                case 170:
                    return "FN4";
                case 171:
                    return "FN3";
                case 175:
                    return "DN3";
                case 177:
                    return "FN4B";
                case 179:
                    return "Z2";
                case 184:
                    return "FN2B";
                case 185:
                    return "FN1B";
                case 199:
                    return "WC5";
                case 200:
                    return "DJ12-N2T";
                case 202:
                    return "BR-N2T";
                case 206:
                    return "BN4N2T";
                case 208:
                    return "BR-N3-N2T";
                case 210:
                case 212:
                    return "BN5N2T";
                case 216:
                    return "DJ12-N1T";
                case 217:
                    return "BR-N1T";
                case 219:
                    return "BN4N1T";
                case 220:
                    return "BR-N3-N1T";
                case 221:
                case 222:
                    return "BN5N1T";
                default:
                    break;
            }
        }
        return user_code;
    }

    /**
     * Writes today's date to the review preference, which isLessonDoneToday reads.
     */
    public void saveSignInDate() {
        DateFormat df = new DateFormat();
        AppPreferences.setReview((String) df.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Returns Sha1Util.sha1 of the string. If that throws, it prints the trace and returns XXX,
     * which getDisplayUserId would then embed as the three hash characters.
     */
    public String md5Hex(String str) {
        try {
            return Sha1Util.sha1(str);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return "XXX";
    }

    /**
     * Writes today's date to the share preference, which isDailyCheckToday reads.
     */
    public void saveHeartDate() {
        DateFormat df = new DateFormat();
        AppPreferences.setShare((String) df.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Sends increase_heart. parseSyncXml updates currentPoint and supplies cost_point, which
     * becomes costPoint. The return value only says the exchange worked; whether the server
     * granted it is in open_result[0], which is true only when cmd_result is succ.
     */
    public boolean increaseHeart(boolean[] open_result) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "increase_heart");
            String xman_ans = RetryTalkToSyncServer(param_list);
            HashMap<String, String> ans_attr_table = new HashMap<>();
            parseSyncXml(xman_ans, ans_attr_table);
            String msg = ans_attr_table.get("msg");
            String cmd_res = ans_attr_table.get("cmd_result");
            costPoint = Integer.parseInt(ans_attr_table.get("cost_point"));
            if (cmd_res.equals("succ")) {
                open_result[0] = true;
            } else {
                open_result[0] = false;
            }
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Writes today's date to the daily-tap preference, which isSignInToday reads.
     */
    public void saveDailyCheckDate() {
        DateFormat df = new DateFormat();
        AppPreferences.setDailyTap((String) df.format("yyyy-MM-dd", new Date()));
    }

    /**
     * True when the date saveLessonDate stored equals today in the same format; an empty stored
     * value gives false. Both dates use the device's local time, so the answer turns false after
     * local midnight.
     */
    public boolean isHeartUsedToday() {
        DateFormat df = new DateFormat();
        String today = (String) df.format("yyyy-MM-dd", new Date());
        String last_heart_date = AppPreferences.getDailyKeepPromise();
        if (last_heart_date.length() > 0 && last_heart_date.equals(today)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes today's date to the writing-share preference, which isShareToday reads.
     */
    public void saveSyncDate() {
        DateFormat df = new DateFormat();
        AppPreferences.setWritingShare((String) df.format("yyyy-MM-dd", new Date()));
    }

    /**
     * Compares today's date with the one saveSignInDate stored; an empty stored value gives false.
     */
    public boolean isLessonDoneToday() {
        DateFormat df = new DateFormat();
        String today = (String) df.format("yyyy-MM-dd", new Date());
        String last_lesson_date = AppPreferences.getReview();
        if (last_lesson_date.length() > 0 && last_lesson_date.equals(today)) {
            return true;
        } else {
            return false;
        }
    }

    public void resetDailyDate() {
        int last_point = AppPreferences.getVisitorPoint();
    }

    /**
     * Compares today's date with the one saveHeartDate stored; an empty stored value gives false.
     */
    public boolean isDailyCheckToday() {
        DateFormat df = new DateFormat();
        String today = (String) df.format("yyyy-MM-dd", new Date());
        String last_check_date = AppPreferences.getShare();
        if (last_check_date.length() > 0 && last_check_date.equals(today)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses an XML answer rooted at ans. A stat other than succ throws a SyncException with the
     * answer's msg and code. Otherwise cmd, cmd_result and msg go into the table, and the cmd
     * decides which extra fields are read, with point-bearing commands overwriting currentPoint.
     * Every parse or number error is rethrown as SyncException code 22, so callers need only one
     * catch.
     */
    protected void parseSyncXml(String xml_str,
                                HashMap<String, String> ans_attr_table)
            throws SyncException {
        try {
            InputSource source = new InputSource(new StringReader(xml_str));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Refuses DOCTYPE declarations where the parser supports that feature. A parser
                // without the feature throws ParserConfigurationException here, which is ignored
                // so parsing still goes ahead.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(source);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            // XPath string evaluation yields an empty string for a missing node, so an answer
            // without stat counts as a failure. A missing or non-numeric code then fails parseInt
            // and ends as code 22.
            String stat = xpath.evaluate("/ans/stat", doc);
            if (!stat.equals("succ")) {
                String msg = xpath.evaluate("/ans/msg", doc);
                String err_code = xpath.evaluate("/ans/code", doc);
                throw new SyncException(msg, Integer.parseInt(err_code));
            }
            String cmd = xpath.evaluate("/ans/cmd", doc);
            String cmd_res = xpath.evaluate("/ans/cmd_result", doc);
            String msg = xpath.evaluate("/ans/msg", doc);

            ans_attr_table.put("cmd", cmd);
            ans_attr_table.put("cmd_result", cmd_res);
            ans_attr_table.put("msg", msg);
            switch (cmd) {
                case "get_point":
                case "sync_point": {
                    // current_point must be a number: an empty or missing value fails parseInt and
                    // the whole answer is reported as code 22.
                    currentPoint = Integer.parseInt(xpath.evaluate(
                            "/ans/current_point", doc));
                    break;
                }
                case "set_user_info": {
                    break;
                }
                case "get_user_info": {
                    String user_name = xpath.evaluate("/ans/user_name", doc);
                    String user_phone = xpath.evaluate("/ans/user_phone", doc);
                    String user_gender = xpath.evaluate("/ans/user_gender", doc);
                    ans_attr_table.put("user_name", user_name);
                    ans_attr_table.put("user_phone", user_phone);
                    ans_attr_table.put("user_gender", user_gender);
                    break;
                }
                case "mission_reward":
                case "review_reward":
                case "share_reward":
                case "star_reward":
                case "metal_reward":
                case "star_and_metal_reward":
                case "daily_keep_promise":
                // The reward commands all return the new balance and the points granted; the claim
                // methods read increase_point back from the table as their result.
                case "daily_check": {
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    ans_attr_table.put("increase_point", xpath.evaluate("/ans/increase_point", doc));
                    break;
                }
                case "open_scene_list": {
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    String bookname = xpath.evaluate("/ans/bookname", doc);
                    String cost_str = xpath.evaluate("/ans/cost_point", doc);
                    ans_attr_table.put("bookname", bookname);
                    ans_attr_table.put("cost_point", cost_str);
                    break;
                }
                // open_scene also echoes sceneIdx, which openScene compares with the index it
                // requested.
                case "open_scene": {
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    String sceneIdx = xpath.evaluate("/ans/sceneIdx", doc);
                    String bookname = xpath.evaluate("/ans/bookname", doc);
                    String cost_str = xpath.evaluate("/ans/cost_point", doc);
                    ans_attr_table.put("sceneIdx", sceneIdx);
                    ans_attr_table.put("bookname", bookname);
                    ans_attr_table.put("cost_point", cost_str);
                    break;
                }
                case "increase_heart": {
                    currentPoint = Integer.parseInt(xpath.evaluate("/ans/current_point", doc));
                    String cost_str = xpath.evaluate("/ans/cost_point", doc);
                    ans_attr_table.put("cost_point", cost_str);
                    break;
                }
                case "change_password":
                case "set_my_play_user_info":
                    break;
                // Any command not listed gets increase_point 0. set_user_info, change_password and
                // set_my_play_user_info get nothing beyond cmd, cmd_result and msg.
                default:
                    ans_attr_table.put("increase_point", "0");
                    break;
            }

            // serverMessage is set only after every field parsed, so a failed parse leaves the
            // previous message.
            serverMessage = msg;
        } catch (SAXException e) {
            throw new SyncException("Fail to decipher xml", 22);
        } catch (NumberFormatException e) {
            throw new SyncException("Fail to decipher xml", 22);
        } catch (ParserConfigurationException e) {
            throw new SyncException("Fail to decipher xml", 22);
        } catch (XPathExpressionException e) {
            throw new SyncException("Fail to decipher xml", 22);
        } catch (IOException e) {
            throw new SyncException("Fail to decipher xml", 22);
        }
    }

    /**
     * Compares today's date with the one saveDailyCheckDate stored; an empty stored value gives
     * false.
     */
    public boolean isSignInToday() {
        DateFormat df = new DateFormat();
        String today = (String) df.format("yyyy-MM-dd", new Date());
        String last_sign_date = AppPreferences.getDailyTap();

        return last_sign_date.length() > 0 && last_sign_date.equals(today);

    }

    /**
     * Compares today's date with the one saveSyncDate stored; an empty stored value gives false.
     */
    public boolean isShareToday() {
        DateFormat df = new DateFormat();
        String today = (String) df.format("yyyy-MM-dd", new Date());
        String last_share_date = AppPreferences.getWritingShare();
        return last_share_date.length() > 0 && last_share_date.equals(today);
    }

    /**
     * Adds to the offline point balance, caps it at MAX_POINT and sets is_full[0] when the cap is
     * reached or passed. 190 + 15 stores 200 with is_full true, and 180 + 20 also reports full at
     * exactly 200. is_full needs at least one slot, and it is reset to false first.
     */
    public void addPointWithCap(int add_point, boolean[] is_full) {
        is_full[0] = false;
        int offline_point = AppPreferences.getOfflinePoint() + add_point;
        if (offline_point >= MAX_POINT) {
            is_full[0] = true;
            offline_point = MAX_POINT;
        }
        AppPreferences.setOfflinePoint(offline_point);
    }

    /**
     * True when the last Login answer held at least one gift.
     */
    public boolean hasItems() {
        return !(itemList.size() == 0);
    }

    /**
     * Adds to the visitor point balance, which is a separate preference from the offline balance
     * used by addPointWithCap and syncOfflinePoint; no cap applies here.
     */
    public void addStoredPoint(int point) {
        int visitor_point = AppPreferences.getVisitorPoint() + point;
        AppPreferences.setVisitorPoint(visitor_point);
    }

    /**
     * Binary search on ownedGoodIds, which gives correct answers only while the list is ascending;
     * addGood and addGoods sort before saving. A negative search result means not owned.
     */
    public boolean hasGood(int good_id) {
        if (ownedGoodIds == null) {
            ownedGoodIds = loadOwnedGoods();
        }
        int idx = Collections.binarySearch(ownedGoodIds, good_id);
        return idx >= 0;
    }

    /**
     * Adds one good if it is not already owned: reloads the stored list, appends the id, sorts and
     * saves, then makes the cache that same list. A duplicate is skipped by the hasGood check.
     */
    public void addGood(int good_id) {
        if (hasGood(good_id)) {
            return;
        }

        ArrayList<Integer> good_id_list = loadOwnedGoods();
        good_id_list.add(good_id);
        Collections.sort(good_id_list);
        saveOwnedGoods(good_id_list);
        ownedGoodIds = good_id_list;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Merges the stored goods, total_good_id and the given ids through a HashSet so duplicates
     * collapse, then sorts and saves. Stored [9, 100] with total 126 and list [100, 143] gives [9,
     * 100, 126, 143].
     */
    public void addGoods(int total_good_id, ArrayList<Integer> good_id_list) {
        Set<Integer> good_id_set = new HashSet<Integer>();
        good_id_set.addAll(loadOwnedGoods());
        good_id_set.add(total_good_id);
        good_id_set.addAll(good_id_list);
        ArrayList<Integer> unordered_good_id_list = new ArrayList<Integer>();
        unordered_good_id_list.addAll(good_id_set);
        Collections.sort(unordered_good_id_list);
        saveOwnedGoods(unordered_good_id_list);
        ownedGoodIds = unordered_good_id_list;
    }

    /**
     * Owning total_good_id counts as owning everything; otherwise each id in the list must be
     * owned. An empty list with total_good_id not owned returns true.
     */
    public boolean hasAllGoods(int total_good_id, ArrayList<Integer> good_id_list) {
        if (hasGood(total_good_id)) {
            return true;
        }
        for (int i = 0; i < good_id_list.size(); ++i) {
            int id = good_id_list.get(i);
            if (!hasGood(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * X0 is the tag resetUserData writes, so a user who was reset reads as a guest.
     */
    public boolean isGuest() {
        String tag = getStoredUserTag();
        return tag.equals("X0");
    }

    /**
     * syncOfflinePoint calls this only after the server accepted the uploaded balance.
     */
    public void resetStoredPoint() {
        AppPreferences.setOfflinePoint(0);
    }

    /**
     * Empties the in-memory pair, so getEffectiveEmail and getEffectivePassword fall back to the
     * stored values, which stay untouched.
     */
    public void clearCredentials() {
        setUserEmail("");
        setUserPassword("");
    }

    /**
     * Changes only the in-memory balance; the next server answer that carries current_point
     * replaces it.
     */
    public void addCurrentPoint(int point) {
        currentPoint += point;
    }

    private void clearHook() {
    }

    /**
     * Asks the server with confirm_user_should_purchase whether good_id under total_good_id should
     * be bought at original_price, sending the app version through encodeBase64. The decision goes
     * to should_purchase[0]. The return value only reports whether the exchange worked, and a
     * missing or non-boolean should_purchase gives error 33.
     */
    public boolean confirmPurchase(int good_id, int total_good_id, String original_price, boolean[] should_purchase) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "confirm_user_should_purchase");
            param_list.put("good_id", String.format("%d", good_id));
            param_list.put("total_good_id", String.format("%d", total_good_id));
            param_list.put("version", FileTransfer.encodeBase64(AppPreferences.getAppVersionName()));
            param_list.put("price", original_price);
            String xman_ans = RetryTalkToSyncServer(param_list);
            JSONObject ans_jobj = new JSONObject(xman_ans);
            String stat = ans_jobj.getString("stat");
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }
            boolean flag = ans_jobj.getBoolean("should_purchase");
            should_purchase[0] = flag;
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Logs in again through loginWithCredentials, using the email and password stored by the last
     * successful login.
     */
    public boolean tryOfflineLogin() {
        AppUtil.logDebug("offlineLogin");
        return loginWithCredentials(getStoredEmail(), getStoredPassword());
    }

    /**
     * Claims the daily_check reward. The granted increase_point goes to CheckPoint[0] and the new
     * balance to currentPoint; the array needs at least one slot.
     */
    public boolean claimDailyCheck(int[] CheckPoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "daily_check");
            String xman_ans = RetryTalkToSyncServer(param_list);
            HashMap<String, String> ans_attr_table = new HashMap<>();
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            CheckPoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Opens one gift with user_open_gift. On succ it sets currentPoint and, when
     * purchased_good_id_list is non-empty, replaces the stored goods with those ids after dropping
     * duplicates. An empty list leaves the stored goods as they are; itemList is not touched here.
     * A missing current_point or list gives error 33 before any goods are saved.
     */
    public boolean openGift(int user_gift_id) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "user_open_gift");
            param_list.put("user_gift_id", String.format("%d", user_gift_id));
            String xman_ans = RetryTalkToSyncServer(param_list);
            JSONObject ans_jobj = new JSONObject(xman_ans);
            String stat = ans_jobj.getString("stat");
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }

            currentPoint = ans_jobj.getInt("current_point");

            JSONArray good_id_list_jary = ans_jobj.getJSONArray("purchased_good_id_list");
            if (good_id_list_jary.length() > 0) {
                Set<Integer> good_id_set = new HashSet<Integer>();
                ArrayList<Integer> unordered_good_id_list = new ArrayList<Integer>();
                for (int i = 0; i < good_id_list_jary.length(); ++i) {
                    good_id_set.add(good_id_list_jary.getInt(i));
                }
                unordered_good_id_list.addAll(good_id_set);
                saveOwnedGoods(unordered_good_id_list);
            }
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same flow as claimDailyCheck but with daily_keep_promise; the granted points go to
     * KeepPromisePoint[0].
     */
    public boolean claimDailyKeepPromise(int[] KeepPromisePoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "daily_keep_promise");
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            KeepPromisePoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Asks the server to open one scene of a book, with the book name sent through encodeBase64,
     * and records the charge in costPoint. open_result[0] is true only when cmd_result is succ and
     * the echoed sceneIdx equals the request as text: for index 3 the answer must say "3", so "03"
     * counts as not opened. A true return only means the exchange worked.
     */
    public boolean openScene(int sceneIdx, String bookname,
                             boolean[] open_result) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            String scene_idx_str = String.format("%d", sceneIdx);
            Map<String, String> param_list = new HashMap<String, String>();
            param_list.put("cmd", "open_scene");
            param_list.put("sceneIdx", scene_idx_str);
            param_list.put("bookname", FileTransfer.encodeBase64(bookname));
            String xman_ans = RetryTalkToSyncServer(param_list);

            HashMap<String, String> ans_attr_table = new HashMap<>();
            parseSyncXml(xman_ans, ans_attr_table);
            String msg = ans_attr_table.get("msg");
            String cmd_res = ans_attr_table.get("cmd_result");
            String scene_idx_res = ans_attr_table.get("sceneIdx");
            costPoint = Integer.parseInt(ans_attr_table.get("cost_point"));
            if (cmd_res.equals("succ") && scene_idx_res.equals(scene_idx_str)) {
                open_result[0] = true;
            } else {
                open_result[0] = false;
            }
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Common sink for SyncException: copies the message and code into the inherited error fields
     * and ErrorMessages, then prints the trace. Code 2 also switches to offline mode, so the next
     * server-backed call logs in again before its request.
     */
    protected void handleSyncError(SyncException e) {
        error_msg = e.getMessage();
        error_code = e.getErrorCode();
        ErrorMessages.setError(error_msg, error_code);
        e.printStackTrace();
        if (error_code == 2) {
            offlineMode = true;
        }
    }

    /**
     * Opens several scenes in one request: [1, 2, 3] is sent as {"scene_list":[1,2,3]} through
     * encodeBase64, along with the book name. costPoint takes the charge and open_result[0] takes
     * the cmd_result; unlike openScene, there is no echo check. A JSON build error reports code 33
     * without a trace.
     */
    public boolean openSceneList(ArrayList<Integer> scene_list,
                                 String bookname, boolean[] open_result) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            JSONObject jobj = new JSONObject();
            JSONArray jary = new JSONArray(scene_list);
            jobj.put("scene_list", jary);
            String scene_info = jobj.toString();
            Map<String, String> param_list = new HashMap<String, String>();
            param_list.put("cmd", "open_scene_list");
            param_list.put("scene_info", FileTransfer.encodeBase64(scene_info));
            param_list.put("bookname", FileTransfer.encodeBase64(bookname));
            String xman_ans = RetryTalkToSyncServer(param_list);
            HashMap<String, String> ans_attr_table = new HashMap<>();
            parseSyncXml(xman_ans, ans_attr_table);
            String msg = ans_attr_table.get("msg");
            String cmd_res = ans_attr_table.get("cmd_result");
            costPoint = Integer.parseInt(ans_attr_table.get("cost_point"));
            if (cmd_res.equals("succ")) {
                open_result[0] = true;
            } else {
                open_result[0] = false;
            }
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error format JSON",
                33);
        }

        return false;
    }

    /**
     * Reverses getDisplayUserId. The id must be at least nine characters long and start with zp in
     * any case. The rebuilt tag's hash prefix must match the embedded one, and then the tag minus
     * 1000 is returned. Any failed check returns 0. The id is lowercased, but the hash prefix is
     * compared as md5Hex returned it.
     */
    public int parseUserDisplayId(String user_display_id) {
        if (TextUtils.isEmpty(user_display_id) ||
                user_display_id.length() < 9 ||
                !user_display_id.toLowerCase().startsWith("zp")) {
            return 0;
        }
        String user_id_str = user_display_id.toLowerCase();
        // For zp34abc12, the last two characters 12 and the middle 34 rebuild the tag 1234, and
        // abc is the check taken from just before the last two; a match returns 234.
        String src_tag = user_id_str.substring(user_id_str.length() - 2) + user_id_str.substring(2, user_id_str.length() - 5);
        String sha1_tag = user_id_str.substring(user_id_str.length() - 5, user_id_str.length() - 5 + 3);
        String first_sha1 = this.md5Hex(src_tag).substring(0, 3);
        if (sha1_tag.equals(first_sha1)) {
            return AppUtil.parseIntOrDefault(src_tag, 0) - 1000;
        }
        return 0;
    }

    /**
     * Lighter login used by tryOfflineLogin. It sends zz_point_login_u1 with the stored mkey, the
     * fixed note type jpn and the il value chs, then stores the same profile, balance, follow ids,
     * play data and server_config as Login. It loads no gifts and sets up no notebook, and a null
     * answer is always reported as code 23 without the cancel check.
     */
    protected boolean loginWithCredentials(String user_email, String user_password) {
        String mac_str = AppPreferences.getIdentifyMkey();

        ClearSyncInfo();

        try {
            int local_time = (int) (System.currentTimeMillis() / 1000);

            String client_key = mac_str;
            Map<String, String> param_list = new HashMap<String, String>();
            param_list.put("cmd", "zz_point_login_u1");
            param_list.put("user_email", user_email);
            param_list.put("user_passwd", FileTransfer.encodeBase64(user_password));
            param_list.put("mkey", FileTransfer.encodeBase64(client_key));
            param_list.put("default_note_type", "jpn");
            param_list.put("local_time", String.valueOf(local_time));
            param_list.put("il", "chs");

            String login_ans = NetworkUtil.postToServer(param_list, cookie);
            if (login_ans == null) {
                ErrorMessages.setError("Fail to retry_talk_to_sync_server",
                    23);
                ErrorMessages.getErrorMessage();
                return false;
            }

            JSONObject ans_jobj = new JSONObject(login_ans);
            String stat = ans_jobj.getString("stat");
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }

            String user_tag = ans_jobj.getString("user_tag");
            String user_name = ans_jobj.getString("user_name");
            String user_phone = ans_jobj.getString("user_phone");
            int user_gender = ans_jobj.getInt("user_gender");
            int current_point = ans_jobj.getInt("current_point");
            if (user_gender != 1) {
                user_gender = 0;
            }

            setStoredUserTag(user_tag);
            setStoredEmail(user_email);
            setStoredUserName(user_name);
            setStoredPassword(user_password);
            setStoredPhone(user_phone);
            setStoredGender(user_gender);
            this.currentPoint = current_point;
            offlineMode = false;
            if (ans_jobj.has("follow_user_id_list") && !ans_jobj.isNull("follow_user_id_list")) {
                String follow_user_id_list = ans_jobj.optString("follow_user_id_list");
                if (!TextUtils.isEmpty(follow_user_id_list)) {
                    JSONObject follow_user_jobj = new JSONObject(follow_user_id_list);
                    if (follow_user_jobj.has("list") && AppUtil.hasJsonArray(follow_user_jobj, "list")) {
                        JSONArray list_jary = follow_user_jobj.getJSONArray("list");
                        ArrayList<Integer> follow_user_id_array = new ArrayList<>();
                        if (list_jary.length() > 0) {
                            Set<Integer> unordered_follow_set = new HashSet<Integer>();
                            for (int i = 0; i < list_jary.length(); ++i) {
                                unordered_follow_set.add(list_jary.getInt(i));
                            }
                            follow_user_id_array.addAll(unordered_follow_set);
                            AppPreferences.setFollowUserIds(follow_user_id_array);
                        }
                    }
                }
            }
            if (ans_jobj.has("play_user_data") && !ans_jobj.isNull("play_user_data")) {
                JSONObject play_user_data_jobj = ans_jobj.getJSONObject("play_user_data");
                int play_like_cnt = play_user_data_jobj.optInt("like_cnt");
                int next_voice_id = play_user_data_jobj.optInt("next_user_voice_id");
                int play_reputation = play_user_data_jobj.optInt("user_group_reputation", 100);
                setLikeCount(play_like_cnt);
                setNextVoiceId(next_voice_id);
                setReputation(play_reputation);
            }

            parseServerConfig(ans_jobj);

            String.format("Current %s, Old %s",
                    current_tag, old_tag);
            String.format(
                    "UserTag %s, UserName %s, Gender %d", user_tag, user_name,
                    user_gender);

            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (Exception e) {
            e.printStackTrace();
            error_msg = String.format("Exception: %s", e.getMessage());
            error_code = 22;
            ErrorMessages.setError(error_msg, error_code);
        }

        ClearSyncInfo();
        return false;
    }

    public int getCostPoint() {
        return costPoint;
    }

    public int getCurrentPoint() {
        return currentPoint;
    }

    public ArrayList<GiftRecord> getItemList() {
        return itemList;
    }

    /**
     * Reads the price and purchase decision for one good with get_good_price. Either output array
     * may be null to skip that value. Both values are read before anything is written, so a
     * missing field leaves both arrays untouched.
     */
    public boolean fetchGoodPrice(int good_id, boolean[] should_purchase, String[] new_price) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "get_good_price");
            param_list.put("good_id", String.format("%d", good_id));
            param_list.put("version", FileTransfer.encodeBase64(AppPreferences.getAppVersionName()));
            String xman_ans = RetryTalkToSyncServer(param_list);
            JSONObject ans_jobj = new JSONObject(xman_ans);
            String stat = ans_jobj.getString("stat");
            if (!stat.equals("succ")) {
                String msg = ans_jobj.getString("msg");
                String code = ans_jobj.getString("code");
                throw new SyncException(msg, Integer.parseInt(code));
            }
            boolean flag = ans_jobj.getBoolean("should_purchase");
            String new_price_tmp = ans_jobj.getString("good_price");
            if (new_price != null) {
                new_price[0] = new_price_tmp;
            }
            if (should_purchase != null) {
                should_purchase[0] = flag;
            }
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the old and new metal levels with metal_reward and returns the server's increase_point
     * in MetalPoint[0]. The amount comes from the server, not from getMetalRewardDelta.
     */
    public boolean claimMetalReward(int old_metal, int metal, int[] MetalPoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "metal_reward");
            param_list.put("old_metal_level", String.format("%d", old_metal));
            param_list.put("metal_level", String.format("%d", metal));
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            MetalPoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Same suffix mapping as getStoredEmailPlatform, but applied to the email that resetUserData
     * kept as the last user email, so it still answers after the stored email was cleared.
     */
    public int getCachedEmailPlatform() {
        String user_email = AppPreferences.getLastUserEmail();
        int platform_id = 0;
        if (!TextUtils.isEmpty(user_email)) {
            if (user_email.endsWith("@wechat.users.example")) {
                platform_id = 2;
            } else if (user_email.endsWith("@weibo.users.example")) {
                platform_id = 1;
            } else if (user_email.endsWith("@qq.users.example")) {
                platform_id = 3;
            }
        }
        return platform_id;
    }

    /**
     * Sends review_reward without arguments and puts the granted points in ReviewPoint[0].
     */
    public boolean claimReviewReward(int[] ReviewPoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "review_reward");
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            ReviewPoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Sends share_reward without arguments and puts the granted points in SharePoint[0].
     */
    public boolean claimShareReward(int[] SharePoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "share_reward");
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            SharePoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    public void setLikeCount(int count) {
        this.likeCount = count;
    }

    public int getReputation() {
        return reputation;
    }

    /**
     * Sends both level pairs in one star_and_metal_reward request; StarAndMetalPoint[0] receives
     * the single increase_point total.
     */
    public boolean claimStarAndMetalReward(int old_star, int star, int old_metal, int metal, int[] StarAndMetalPoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "star_and_metal_reward");
            param_list.put("old_star_level", String.format("%d", old_star));
            param_list.put("star_level", String.format("%d", star));
            param_list.put("old_metal_level", String.format("%d", old_metal));
            param_list.put("metal_level", String.format("%d", metal));
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            StarAndMetalPoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    public int getNextVoiceId() {
        return nextVoiceId;
    }

    /**
     * Sends the old and new star levels with star_reward and puts the server's increase_point in
     * StarPoint[0]; getStarRewardDelta plays no part.
     */
    public boolean claimStarReward(int old_star, int star, int[] StarPoint) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        HashMap<String, String> ans_attr_table = new HashMap<>();
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "star_reward");
            param_list.put("old_star_level", String.format("%d", old_star));
            param_list.put("star_level", String.format("%d", star));
            String xman_ans = RetryTalkToSyncServer(param_list);
            parseSyncXml(xman_ans, ans_attr_table);
            String increase_str = ans_attr_table.get("increase_point");
            StarPoint[0] = Integer.parseInt(increase_str);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    /**
     * Returns the personal-page open level, the same value as getStoredOpenLevel.
     */
    public int getStoredCounter() {
        return AppPreferences.getPersonalPageOpenLevel();
    }

    /**
     * Resets the stored account locally. The current email is copied to the last-email preference
     * first, because it is cleared next. Then the tag becomes the guest tag X0 and email, name,
     * sign and password are emptied; phone and gender stay as stored.
     */
    public void resetUserData() {
        AppPreferences.setLastUserEmail(getStoredEmail());
        setStoredUserTag("X0");
        setStoredEmail("");
        setStoredUserName("");
        setStoredSign("");
        setStoredPassword("");
        ClearSyncInfo();
    }

    public String getStoredEmail() {
        return AppPreferences.getUserEmail();
    }

    /**
     * Sends the old and new passwords through encodeBase64. The stored password becomes the new
     * one only after a succ answer, so tryOfflineLogin keeps using the old one if the change
     * fails.
     */
    public boolean changePassword(String old_password, String new_password) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }
        try {
            Map<String, String> param_list = new HashMap<>();
            param_list.put("cmd", "change_password");
            param_list.put("old_password",
                    FileTransfer.encodeBase64(old_password));
            param_list.put("new_password",
                    FileTransfer.encodeBase64(new_password));
            String xman_ans = RetryTalkToSyncServer(param_list);
            HashMap<String, String> ans_attr_table = new HashMap<>();
            parseSyncXml(xman_ans, ans_attr_table);
            setStoredPassword(new_password);
            return true;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        }
    }

    public int getStoredOpenLevel() {
        return AppPreferences.getPersonalPageOpenLevel();
    }

    /**
     * Points gained by moving up in metal level, using the cumulative values 5, 15 and 35 for
     * levels 1 to 3; any other level counts as 0. Going from 1 to 3 gives 35 - 5 = 30, and staying
     * or dropping gives 0.
     */
    public int getMetalRewardDelta(int metal_before, int metal_to_compare) {
        if (metal_to_compare <= metal_before) {
            return 0;
        }
        int point_before = 0;
        int point_to_compare = 0;
        switch (metal_before) {
            case LEVEL_ONE:
                point_before = REWARD_POINT_FIVE;
                break;
            case LEVEL_TWO:
                point_before = METAL_MID_POINT;
                break;
            case LEVEL_THREE:
                point_before = METAL_HIGH_POINT;
                break;
            default:
                break;
        }

        switch (metal_to_compare) {
            case LEVEL_ONE:
                point_to_compare = REWARD_POINT_FIVE;
                break;
            case LEVEL_TWO:
                point_to_compare = METAL_MID_POINT;
                break;
            case LEVEL_THREE:
                point_to_compare = METAL_HIGH_POINT;
                break;
        }
        return point_to_compare - point_before;
    }

    /**
     * Same scheme for stars: levels 0 and 1 are worth 0, level 2 is worth 5 and level 3 is worth
     * 15. Going from 1 to 3 gives 15 and from 2 to 3 gives 10.
     */
    public int getStarRewardDelta(int star_before, int star_to_compare) {
        if (star_to_compare <= star_before) {
            return 0;
        }
        int point_before = 0;
        int point_to_compare = 0;
        switch (star_before) {
            case LEVEL_NONE:
            case LEVEL_ONE:
                break;
            case LEVEL_TWO:
                point_before = STAR_LOW_POINT;
                break;
            case LEVEL_THREE:
                point_before = STAR_MID_POINT;
                break;
            default:
                break;
        }

        switch (star_to_compare) {
            case LEVEL_NONE:
            case LEVEL_ONE:
                break;
            case LEVEL_TWO:
                point_to_compare = STAR_LOW_POINT;
                break;
            case LEVEL_THREE:
                point_to_compare = STAR_MID_POINT;
                break;
        }
        return point_to_compare - point_before;
    }

    protected void onServerConfigParsed(JSONObject ans_jobj) throws JSONException {
    }

    protected void onGoodsChanged(ArrayList<Integer> c_list) {
    }

    protected void onQuestRecordsLoaded(ArrayList<Integer> c_list) {
    }

    /**
     * Fixed local reward by completion term: 15 points for term 0, 10 for term 6 and 0 for any
     * other.
     */
    public int getMissionReward(int complete_term) {
        int reward = 0;
        switch (complete_term) {
            case 0:
                reward = 15;
                break;
            case 6:
                reward = 10;
                break;
            default:
                break;
        }
        return reward;
    }


}
