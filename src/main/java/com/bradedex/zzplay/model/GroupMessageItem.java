/*
 * Holds one group message: sender name, gender and id, message id, voice id, voice length and
 * path, timestamp, evaluation state, like count, text, type and card type. Each public constructor
 * fills a different subset of fields and leaves the rest at Java defaults (0 or null). Ordering
 * and equality both look only at msgId, so items sort ascending by message id and match by id
 * whatever their other fields hold. Two helpers parse messageText as JSON to pull out role slots
 * and voice ids, and the whole record crosses a Parcel in a fixed field order.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ErrorMessages;

/**
 * 用于保存消息list，可以参与排序
 */
public class GroupMessageItem implements Comparator<GroupMessageItem>, Parcelable {
    public String userName;
    public int gender;
    public int msgId;
    public int userId;
    public int voiceId;
    public String msgTime;
    public int voiceLength;
    public String voicePath;
    public int evalStat;
    public int likeCount;
    public String messageText;
    public int msgType;
    public String cardType;

    /**
     * Fills only the core fields, so voicePath, evalStat, likeCount, messageText, msgType and
     * cardType stay 0 or null.
     */
    public GroupMessageItem(String user_name, int user_gender, int msg_id, int user_id,
                            int user_voice_id, String msg_time, int voice_length) {
        this.gender = user_gender;
        this.userId = user_id;
        this.msgId = msg_id;
        this.userName = user_name;
        this.voiceId = user_voice_id;
        this.msgTime = msg_time;
        this.voiceLength = voice_length;
    }

    public GroupMessageItem(String user_name, int user_gender, int msg_id, int user_id,
                            int user_voice_id, String msg_time, int voice_length, String voice_path, int eval_stat) {
        this.gender = user_gender;
        this.userId = user_id;
        this.msgId = msg_id;
        this.userName = user_name;
        this.voiceId = user_voice_id;
        this.msgTime = msg_time;
        this.voiceLength = voice_length;
        this.voicePath = voice_path;
        this.evalStat = eval_stat;

    }

    public GroupMessageItem(String user_name, int user_gender, int msg_id, int user_id,
                            int user_voice_id, String msg_time, int voice_length, int msg_like) {
        this.gender = user_gender;
        this.userId = user_id;
        this.msgId = msg_id;
        this.userName = user_name;
        this.voiceId = user_voice_id;
        this.msgTime = msg_time;
        this.voiceLength = voice_length;
        this.likeCount = msg_like;

    }

    public GroupMessageItem(String user_name, int user_gender, int msg_id, int user_id,
                            int user_voice_id, String msg_time, int voice_length, String message_text) {
        this.gender = user_gender;
        this.userId = user_id;
        this.msgId = msg_id;
        this.userName = user_name;
        this.voiceId = user_voice_id;
        this.msgTime = msg_time;
        this.voiceLength = voice_length;
        this.messageText = message_text;
    }

    /**
     * The only constructor that sets msgType and cardType.
     */
    public GroupMessageItem(String user_name, int user_gender, int msg_id, int user_id,
                            int user_voice_id, String msg_time, int voice_length, int msg_like,
                            String message_text, int msg_type, String card_type) {
        this.gender = user_gender;
        this.userId = user_id;
        this.msgId = msg_id;
        this.userName = user_name;
        this.voiceId = user_voice_id;
        this.msgTime = msg_time;
        this.voiceLength = voice_length;
        this.messageText = message_text;
        this.likeCount = msg_like;
        this.msgType = msg_type;
        this.cardType = card_type;
    }

    /**
     * Compares msgId with explicit checks rather than subtraction, so extreme ids such as
     * Integer.MIN_VALUE against 1 still order correctly.
     */
    @Override
    public int compare(GroupMessageItem groupMessageItem, GroupMessageItem t1) {
        if (groupMessageItem.msgId < t1.msgId) {
            return -1;
        } else if (groupMessageItem.msgId == t1.msgId) {
            return 0;
        } else
            return 1;
    }

    /**
     * Reads messageText as a JSON object whose all_role_list array holds strings, each of them a
     * JSON array of ints, and adds the position of every negative int within its own inner array.
     * Example: all_role_list ["[1,-1,0]", "[-1]"] yields [1, 0]. Positions from separate inner
     * arrays go into one list, so the same index can appear more than once.
     */
    public List<Integer> getUnassignedRoleIndexes() {
        List<Integer> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(messageText);
            JSONArray roleListArray = jsonObject.getJSONArray("all_role_list");
            for (int role = 0; role < roleListArray.length(); role++) {
                String role_info = roleListArray.getString(role);
                JSONArray roleInfo = new JSONArray(role_info);
                for (int index = 0; index < roleInfo.length(); index++) {
                    int gender = roleInfo.getInt(index);
                    if (gender < 0)
                        result.add(index);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON or a missing key the error is recorded, and the indexes gathered
            // before the failure are still returned, which may be an empty list.
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same JSON layout, reading voice_list and taking the first int of each inner array,
     * so ["[12,3]", "[7]"] yields [12, 7]. An empty inner array throws at getInt(0), which ends
     * the loop and returns the ids collected so far.
     */
    public List<Integer> getVoiceIds() {
        List<Integer> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(messageText);
            JSONArray roleListArray = jsonObject.getJSONArray("voice_list");
            for (int role = 0; role < roleListArray.length(); role++) {
                String role_info = roleListArray.getString(role);
                JSONArray roleInfo = new JSONArray(role_info);
                int voice_id = roleInfo.getInt(0);
                result.add(voice_id);
            }
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", 33);
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Two items are equal when their msgId matches, in line with compare, and other fields such as
     * text or likes are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof GroupMessageItem) {
            return msgId == ((GroupMessageItem) other).msgId;
        } else
            return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel layout and must stay identical in the Parcel constructor,
        // so a new field has to be added at the same position in both.
        dest.writeString(this.userName);
        dest.writeInt(this.gender);
        dest.writeInt(this.msgId);
        dest.writeInt(this.userId);
        dest.writeInt(this.voiceId);
        dest.writeString(this.msgTime);
        dest.writeInt(this.voiceLength);
        dest.writeString(this.voicePath);
        dest.writeInt(this.evalStat);
        dest.writeInt(this.likeCount);
        dest.writeString(this.messageText);
        dest.writeInt(this.msgType);
        dest.writeString(this.cardType);
    }

    protected GroupMessageItem(Parcel in) {
        this.userName = in.readString();
        this.gender = in.readInt();
        this.msgId = in.readInt();
        this.userId = in.readInt();
        this.voiceId = in.readInt();
        this.msgTime = in.readString();
        this.voiceLength = in.readInt();
        this.voicePath = in.readString();
        this.evalStat = in.readInt();
        this.likeCount = in.readInt();
        this.messageText = in.readString();
        this.msgType = in.readInt();
        this.cardType = in.readString();
    }

    public static final Parcelable.Creator<GroupMessageItem> CREATOR = new Parcelable.Creator<GroupMessageItem>() {
        @Override
        public GroupMessageItem createFromParcel(Parcel source) {
            return new GroupMessageItem(source);
        }

        @Override
        public GroupMessageItem[] newArray(int size) {
            return new GroupMessageItem[size];
        }
    };
}
