/*
 * Holds one message in a user's play: ids, a message type, a JSON payload in msgData, and reserved
 * values. getRoleImageUrls reads the payload's all_role_list to build image URLs from a
 * caller-given format, such as the one PlayData.getAvatarUrlFormat returns. Most fields are public
 * as well as having accessors, and the object can travel through an Android Parcel.
 */
package com.bradedex.zzplay.db.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPlayData implements Parcelable {

    private Long id;
    private int userId;
    /**
     * Public, so code may set these directly without going through the setters.
     */
    public int msgId;
    public int playId;
    public int msgType;
    public String msgData;
    public String text;
    
    /**
     * No constructor or setter here sets the reserved values; only the parcel and direct field
     * access fill them.
     */
    public int reservedInt1;
    public int reservedInt2;
    public String reservedString;
    public int reservedInt3;
    
    public UserPlayData() {
    }

    /**
     * Takes the snake_case arguments into the matching camelCase fields; the reserved fields keep
     * zero or null.
     */
    public UserPlayData(Long id, int userId, int msg_id, int play_id, int msg_type, String msg_data, String text) {
        this.id = id;
        this.userId = userId;
        this.msgId = msg_id;
        this.playId = play_id;
        this.msgType = msg_type;
        this.msgData = msg_data;
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

   
    
    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msg_id) {
        this.msgId = msg_id;
    }
    
    public int getPlayId() {
        return playId;
    }

    public void setPlayId(int play_id) {
        this.playId = play_id;
    }
    
    
    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msg_type) {
        this.msgType = msg_type;
    }
    
    
    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msg_data) {
        this.msgData = msg_data;
    }
    
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    
    

    // Builds image URLs for the negative role indexes in "all_role_list", using their absolute value.
    public List<String> getRoleImageUrls(String urlFormat) {
        List<String> result = new ArrayList<>();
        // An empty payload or format gives an empty list without parsing.
        if (TextUtils.isEmpty(msgData) || TextUtils.isEmpty(urlFormat))
            return result;

        try {
            JSONObject json_msg_data = new JSONObject(msgData);
            if (json_msg_data.has("all_role_list"))
            {
                JSONArray all_role_list = json_msg_data.getJSONArray("all_role_list");
                for (int i = 0; i < all_role_list.length(); i++) {
                    JSONArray role_list = all_role_list.getJSONArray(i);
                    for (int j = 0; j < role_list.length(); j++) {
                        // Example: all_role_list [[1, -2], [-5]] with format ".../avator_%d.png"
                        // gives ".../avator_2.png" and ".../avator_5.png", and non-negative
                        // entries are skipped. A parse error stops the loops and returns the URLs
                        // built so far.
                        int roleIdx = role_list.getInt(j);
                        if (roleIdx < 0)
                            result.add(String.format(urlFormat, -roleIdx));
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes msgId, playId, msgData, text, the four reserved values, then msgType last; the
        // reading constructor must follow this order, and id and userId are not written.
        dest.writeInt(msgId);
        dest.writeInt(playId);
        dest.writeString(msgData);
        dest.writeString(text);
        
        dest.writeInt(reservedInt1);
        dest.writeInt(reservedInt2);
        dest.writeString(reservedString);
        dest.writeInt(reservedInt3);
        
        dest.writeInt(msgType);
    }

    private UserPlayData(Parcel in) {
        msgId = in.readInt();
        playId = in.readInt();
        msgData = in.readString();
        text = in.readString();
        
        reservedInt1 = in.readInt();
        reservedInt2 = in.readInt();
        reservedString = in.readString();
        reservedInt3 = in.readInt();
        
        msgType = in.readInt();
    }

    public static final Parcelable.Creator<UserPlayData> CREATOR = new Parcelable.Creator<UserPlayData>() {
        @Override
        public UserPlayData createFromParcel(Parcel source) {
            return new UserPlayData(source);
        }
        @Override
        public UserPlayData[] newArray(int size) {
            return new UserPlayData[size];
        }
    };
}
