/*
 * Wraps a stored play record whose two string fields, text and shareContent, each hold a JSON
 * object. Typed getters and setters read or rewrite single keys inside them. text carries
 * timestamp, step_id, tag and share_code. shareContent carries state, user_name, share_role_idx
 * and the message or role lists. Each keyed setter parses the current string, puts one key and
 * serializes it back, so other keys survive. If the old string was not valid JSON, it is replaced
 * by an object with just the new key. Getters parse again on every call, and setText or
 * setShareContent swap the whole string.
 */
package com.bradedex.zzplay.db.bean;

import android.text.TextUtils;

import com.bradedex.zzplay.model.ShareInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRecord {
    /**
     * Tag checks use prefixes, so isShare is true for "share", "share_zzv" and "share_zzp" alike,
     * and isPractice for any tag starting with "practice".
     */
    public static final String TAG_NORMAL = "normal";
    public static final String TAG_HOT = "hot";
    public static final String TAG_SHARE_ZZV = "share_zzv";
    public static final String TAG_SHARE_ZZP = "share_zzp";
    public static final String TAG_SHARE = "share";
    public static final String TAG_PRACTICE = "practice";

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;


    private Long recordId;
    private int userId;
    private int playId;

    private String shareContent;

    private String text;

    /**
     * Never returns null: a null, empty or unparsable text gives a fresh empty object, and a parse
     * failure only prints its stack trace. Callers can therefore use opt getters and put without
     * null checks.
     */
    private JSONObject textAsJson() {
        String text = getText();

        if(TextUtils.isEmpty(text)) return new JSONObject();
        else {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    private JSONObject shareContentAsJson() {
        if(TextUtils.isEmpty(shareContent)) return new JSONObject();
        else {
            try {
                return new JSONObject(shareContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public PlayRecord() {
    }

    public PlayRecord(Long recordId, int userId, int playId, String shareContent, String text) {
        this.recordId = recordId;
        this.userId = userId;
        this.playId = playId;
        this.shareContent = shareContent;
        this.text = text;
    }

    /**
     * Passing step 0 means any step_id already in text is kept as it is.
     */
    public void setTimestamp(String timestamp) {
        setTimestampAndStep(timestamp, 0);
    }

    public void setTimestampAndStep(String timestamp, int stepId) {
        try {
            JSONObject json = textAsJson();
            json.put("timestamp", timestamp);
            // A stepId of zero or less neither writes nor removes step_id. For example, after
            // setTimestampAndStep("t", 3) and then setTimestamp("u"), getStepId still returns 3.
            if(stepId > 0) json.put("step_id", stepId);

            this.text = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Returns "" when no timestamp key is present.
     */
    public String getTimestamp() {
        JSONObject json = textAsJson();
        return json.optString("timestamp");
    }


    public Long getId() {
        return recordId;
    }

    /**
     * Looks for msg_id_list at the top level first. Otherwise it reads share_video_data as a
     * string, parses it as a second JSON document and looks for msg_id_list there. It returns null
     * when shareContent is empty, neither list is found, or any parse or getInt conversion fails,
     * so no partial list is ever returned.
     */
    public ArrayList<Integer> getMsgIdList() {
        if(shareContent != null && shareContent.length() > 0) {
            try {
                JSONObject shareContentJson = new JSONObject(shareContent);
                if(shareContentJson.has("msg_id_list")) {
                    ArrayList<Integer> msgIds = new ArrayList<>();
                    JSONArray msgIdList = shareContentJson.getJSONArray("msg_id_list");
                    for(int i = 0; i < msgIdList.length(); i++) {
                        msgIds.add(msgIdList.getInt(i));
                    }
                    return msgIds;
                } else if (shareContentJson.has("share_video_data")) {
                    String videoJsonStr = shareContentJson.getString("share_video_data");
                    JSONObject videoJson = new JSONObject(videoJsonStr);

                    if(videoJson.has("msg_id_list")) {
                        ArrayList<Integer> msgIds = new ArrayList<>();
                        JSONArray msgIdList = videoJson.getJSONArray("msg_id_list");
                        for(int i = 0; i < msgIdList.length(); i++) {
                            msgIds.add(msgIdList.getInt(i));
                        }
                        return msgIds;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getPlayId() {
        return playId;
    }

    /**
     * Reads state from shareContent, giving 0 when it is missing or shareContent is empty or
     * invalid.
     */
    public int getState() {
        JSONObject shareContentJson = shareContentAsJson();
        return shareContentJson.optInt("state", 0);
    }

    public String getShareCode() {
        JSONObject textJson = textAsJson();
        String shareCode = textJson.optString("share_code", "");

        return shareCode;
    }

    public String getShareContent() {
        return shareContent;
    }

    /**
     * Role index falls back to -1 and user name to "". The message ids come from getRoleList,
     * which parses shareContent again and may yield null. Only the first parse can throw here, and
     * when it does the method returns null.
     */
    public ShareInfo getShareInfo() {
        if(shareContent != null && shareContent.length() > 0) {
            try {
                ShareInfo shareInfo = new ShareInfo();
                JSONObject shareContentJson = new JSONObject(shareContent);
                shareInfo.setRoleIndex(shareContentJson.optInt("share_role_idx",-1));
                shareInfo.setUserName(shareContentJson.optString("user_name"));

                ArrayList<Integer> msgIds = getRoleList();


                shareInfo.setMsgIds(msgIds);

                return shareInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * msg_id_list takes priority over role_list. If both are present, only msg_id_list is read. It
     * returns null when neither key exists or parsing fails.
     */
    public ArrayList<Integer> getRoleList() {
        if(shareContent != null && shareContent.length() > 0) {
            try {
                JSONObject shareContentJson = new JSONObject(shareContent);
                if(shareContentJson.has("msg_id_list")) {
                    ArrayList<Integer> roleList = new ArrayList<>();
                    JSONArray msgIdList = shareContentJson.getJSONArray("msg_id_list");
                    for (int i = 0; i < msgIdList.length(); i++) {
                        roleList.add(msgIdList.getInt(i));
                    }
                    return roleList;
                } else if (shareContentJson.has("role_list")) {
                    ArrayList<Integer> roleList = new ArrayList<>();
                    JSONArray msgIdList = shareContentJson.getJSONArray("role_list");
                    for (int i = 0; i < msgIdList.length(); i++) {
                        roleList.add(msgIdList.getInt(i));
                    }
                    return roleList;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public int getStepId() {
        JSONObject json = textAsJson();
        return json.optInt("step_id", 0);
    }

    /**
     * Yields TAG_NORMAL when text has no tag key, including when text is empty or unparsable.
     */
    public String getTag() {
        JSONObject json = textAsJson();
        return json.optString("tag", TAG_NORMAL);
    }

    public String getText() {
        return text;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * True only for a non-empty share_code with that prefix. For example, "ZZM123" gives true,
     * while "" or a missing key gives false.
     */
    public boolean isZzmShare() {
        String shareCode = getShareCode();

        return !TextUtils.isEmpty(shareCode) && shareCode.startsWith("ZZM");
    }

    public boolean isPractice() {
        String tag = getTag();
        return tag != null && tag.startsWith(TAG_PRACTICE);
    }

    public boolean isShare() {
        String tag = getTag();
        return tag != null && tag.startsWith(TAG_SHARE);
    }

    /**
     * Positive step ids count as a step; a missing step_id reads as 0 and gives false.
     */
    public boolean hasStep() {
        return getStepId() > 0;
    }

    public void setId(Long id) {
        recordId = id;
    }

    public void setPlayId(int playId) {
        this.playId = playId;
    }

    /**
     * Keeps the other keys in shareContent. If the old content was not valid JSON, the result
     * holds only state.
     */
    public void setState(int state) {
        try {
            JSONObject shareContentJson = shareContentAsJson();
            shareContentJson.put("state", state);

            this.shareContent = shareContentJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into text, not shareContent, because getShareCode and isZzmShare read it from text.
     */
    public void setShareCode(String shareCode) {
        try {
            JSONObject json = textAsJson();
            json.put("share_code", shareCode);
            this.text = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTag(String tag) {
        try {
            JSONObject json = textAsJson();
            json.put("tag", tag);
            this.text = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole JSON string, so timestamp, step_id, tag and share_code all come from the
     * new value afterwards.
     */
    public void setText(String text) {
        this.text = text;
    }

}
