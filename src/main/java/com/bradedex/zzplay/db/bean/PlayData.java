/*
 * Describes one playable drama by id and key, plus a JSON text of display data, and derives
 * everything else from these. Title, opening, role indexes and role names are parsed from
 * playDisplayData afresh on each call, and role names are paired with indexes by position. All
 * resource URLs hang off getBaseUrl, which joins dramaBaseUrl, playId and playKey. fromJson reads
 * the same three keys that toJsonRawData and toJsonString write, while toJson writes the display
 * data as a nested object. The object can also travel through an Android Parcel.
 */
package com.bradedex.zzplay.db.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradedex.player.tool.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayData implements Parcelable {

    private Long id;
    private int playId;
    private String playKey;
    /**
     * JSON text that may hold title, opening, role_idxs and role_names; it is stored unparsed.
     */
    private String playDisplayData;

    private String text;

    /**
     * Root for getBaseUrl; fromJson and the parcel replace this default.
     */
    private String dramaBaseUrl = "http://data.example/zzplay/zzplay-drama";

    public String getTitle() {
        try {
            // Absent display data, unparsable text or a missing key all give an empty string; a
            // found value is passed through AppUtil.fromUnicodeEscape.
            JSONObject values = parseDisplayData();
            if (values != null && values.has("title")) {
                return AppUtil.fromUnicodeEscape(values.getString("title"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getOpening() {
        try {
            JSONObject values = parseDisplayData();
            if (values != null && values.has("opening")) {
                return AppUtil.fromUnicodeEscape(values.getString("opening"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Empty when the display data or its role_idxs key is missing.
     */
    public List<Integer> getRoleIdxs() {
        List<Integer> result = new ArrayList<>();
        try {
            JSONObject values = parseDisplayData();
            if (values != null && values.has("role_idxs")) {
                // A non-numeric entry throws, leaving only the indexes read before it.
                JSONArray role_idx_array = values.getJSONArray("role_idxs");
                for (int i = 0; i < role_idx_array.length(); i++) {
                    int idx = role_idx_array.getInt(i);
                    result.add(idx);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<String> getRoleNames() {
        List<String> result = new ArrayList<>();
        try {
            JSONObject values = parseDisplayData();
            if (values != null && values.has("role_names")) {
                JSONArray role_name_array = values.getJSONArray("role_names");
                for (int i = 0; i < role_name_array.length(); i++) {
                    String name = role_name_array.getString(i);
                    result.add(AppUtil.fromUnicodeEscape(name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    public String getRoleName(int roleIdx) {
        List<Integer> roleIdxs = getRoleIdxs();
        // Pairs by position: with role_idxs [3, 7] and role_names ["A", "B"], roleIdx 7 sits at
        // position 1 and yields "B". An unknown index, or lists of different lengths, gives an
        // empty string.
        int index = roleIdxs.indexOf(roleIdx);
        if (index < 0 || index >= roleIdxs.size())
            return "";

        List<String> roleNames = getRoleNames();
        if (index >= roleNames.size() || roleIdxs.size() != roleNames.size())
            return "";

        return roleNames.get(index);
    }

    public List<String> getAvatarUrls() {
        List<String> avatarUrls = new ArrayList<>();
        for (int idx : getRoleIdxs()) {
            // Example: dramaBaseUrl D, playId 12, playKey "k" and role 3 give
            // D/12/k/images/avator/avator_3.png.
            String url = String.format("%s/images/avator/avator_%d.png", getBaseUrl(), idx);
            avatarUrls.add(url);
        }
        return avatarUrls;
    }


    private JSONObject parseDisplayData() {
        // Null data gives null, and unparsable text also gives null after the stack trace, so
        // callers check for null.
        if (playDisplayData == null)
            return null;

        JSONObject result = null;
        try {
            result = new JSONObject(playDisplayData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getBaseUrl() {
        // A null playKey is formatted as the text "null".
        return String.format("%s/%d/%s", dramaBaseUrl, playId, playKey);
    }

    public String getJsonUrl() {
        return String.format("%s/json.dat", getBaseUrl());
    }

    public String getBgMusicUrl() {
        return String.format("%s/src/bg.mp3", getBaseUrl());
    }

    // Leaves "%d" in place so the result can be formatted with a role index later.
    public String getAvatarUrlFormat() {
        // Its output suits UserPlayData.getRoleImageUrls, which fills the placeholder once per
        // role.
        return String.format("%s/images/avator/avator_%s.png", getBaseUrl(), "%d");
    }

    public String getVideoUrl() {
        return String.format("%s/src/video.mp4", getBaseUrl());
    }

    public String getCoverUrl() {
        return String.format("%s/images/bg/cover.png", getBaseUrl());
    }

    public void setPlayId(int playId) {
        this.playId = playId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Unlike toJsonRawData, play_display_data is rebuilt here as a nested object from the
            // parsed getters, so names and title appear after fromUnicodeEscape and keys other
            // than the four are dropped; it is omitted when the text is null or empty.
            jsonObject.put("play_id", playId);
            jsonObject.put("play_key", playKey);
            if (!TextUtils.isEmpty(playDisplayData)) {
                JSONObject displayDataJson = new JSONObject();
                displayDataJson.put("role_idxs", new JSONArray(getRoleIdxs()));
                JSONArray roleNames = new JSONArray();
                for (String name : getRoleNames()) {
                    roleNames.put(name);
                }
                displayDataJson.put("role_names", roleNames);
                displayDataJson.put("title", getTitle());
                displayDataJson.put("opening", getOpening());
                jsonObject.put("play_display_data", displayDataJson);
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put fails.
        return null;
    }

    public JSONObject toJsonRawData() {
        try {
            JSONObject playItem = new JSONObject();
            playItem.put("play_id", playId);
            playItem.put("play_key", playKey);
            playItem.put("play_display_data", playDisplayData);
            return playItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All three keys are required: a missing play_id, play_key or play_display_data, like a null
     * or empty object, yields null. baseUrl becomes dramaBaseUrl as given.
     */
    public static PlayData fromJson(String baseUrl, JSONObject playItemObj) {
        if (playItemObj == null || playItemObj.length() == 0)
            return null;
        try {
            int playId = playItemObj.getInt("play_id");
            String playKey = playItemObj.getString("play_key");
            String playDisplayData = playItemObj.getString("play_display_data");

            PlayData playData = new PlayData();
            playData.setDramaBaseUrl(baseUrl);
            playData.setPlayId(playId);
            playData.setPlayKey(playKey);
            playData.setPlayDisplayData(playDisplayData);
            return playData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String toJsonString() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("play_id", playId);
            jsonObject.put("play_key", playKey);
            jsonObject.put("play_display_data", playDisplayData);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty string, not null, signals failure here.
        return "";
    }

    public PlayData() {
    }

    public PlayData(Long id, int playId, String playKey, String playDisplayData, String text) {
        this.id = id;
        this.playId = playId;
        this.playKey = playKey;
        this.playDisplayData = playDisplayData;
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPlayId() {
        return playId;
    }

    public String getPlayKey() {
        return playKey;
    }

    public void setPlayKey(String playKey) {
        this.playKey = playKey;
    }

    public String getPlayDisplayData() {
        return playDisplayData;
    }

    public void setPlayDisplayData(String playDisplayData) {
        this.playDisplayData = playDisplayData;
    }

    public String getText() {
        return text;
    }

    public String getDramaBaseUrl() {
        return dramaBaseUrl;
    }

    public void setDramaBaseUrl(String urlBase) {
        dramaBaseUrl = urlBase;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order playId, playKey, playDisplayData, text, dramaBaseUrl must match the reading
        // constructor below.
        dest.writeInt(playId);
        dest.writeString(playKey);
        dest.writeString(playDisplayData);
        dest.writeString(text);

        dest.writeString(dramaBaseUrl);
    }

    private PlayData(Parcel in) {

        playId = in.readInt();
        playKey = in.readString();
        playDisplayData = in.readString();
        text = in.readString();


        dramaBaseUrl = in.readString();
    }

    public static final Parcelable.Creator<PlayData> CREATOR = new Parcelable.Creator<PlayData>() {
        @Override
        public PlayData createFromParcel(Parcel source) {
            return new PlayData(source);
        }

        @Override
        public PlayData[] newArray(int size) {
            return new PlayData[size];
        }
    };

}
