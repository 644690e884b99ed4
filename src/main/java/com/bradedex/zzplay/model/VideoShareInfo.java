/*
 * Models one shared video: fromJson reads the top-level ids and path, then hands the two nested
 * string payloads to parseShareUserData, which sets the recommend comment and recommender, and
 * parseShareVideoData, which sets message ids, PlayData and the cast list. The to...Json methods
 * turn that same state back into JSON for sharing, commenting, publishing and uploading;
 * toShareJson and toShareVideoJson dereference playData, so it must be set first. The like state
 * that isSaved reads and the cast follow flags come from AppPreferences. The object crosses
 * Android component boundaries as a Parcelable whose write and read orders must match.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.PlayData;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoShareInfo implements Parcelable {
    private boolean liked;
    private int shareId;
    private String shareTitle;
    private String shareSubtitle;
    private int shareUserId;
    private int shareVideoId;
    private int likeCount;
    private int shareCount;
    private String shareNote;
    private int shareStatus;
    private int shareComments;
    private String shareExtra;
    private String shareSource;
    private String shareCover;
    private String shareLink;
    private String shareTag;
    private int shareViews;
    private int shareRank;
    private String shareVideoPath;
    private String shareVideoCode;
    /**
     * -1 marks the size as not yet measured; getVideoByteSize replaces it with the local file
     * length on its first call.
     */
    private int videoByteSize = -1;
    private String videoUploadPath;
    private String videoPath;
    private int ranking;

    private String comment;
    /**
     * Initialised here because the Parcel constructor fills this list with readList instead of
     * assigning a new one, and parseShareVideoData clears and reuses it.
     */
    private List<Integer> msgIdList = new ArrayList<>();
    /**
     * Anything other than "exist" makes isVideoNotExist true, so this default reports the video as
     * missing until setVideoStat changes it.
     */
    private String videoStat = "empty";
    private GroupMessageItem recommendUser;
    private List<CastInfo> castList;
    private PlayData playData;

    private boolean detailExpanded;

    public VideoShareInfo(){
    }

    public int getShareVideoId() {
        return shareVideoId;
    }

    public String getShareVideoPath() {
        return shareVideoPath;
    }

    /**
     * A non-empty local videoPath wins; only when it is empty and a server path exists is
     * shareVideoPath appended to the media host, and when both are empty the empty or null
     * videoPath is returned.
     */
    public String getPlayableUrl() {
        if (TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(shareVideoPath)) {
            return "http://media.example/" + shareVideoPath;
        }

        return videoPath;
    }

    /**
     * Joins cast names with "/" in list order and marks the first cast whose positive user id
     * equals the recommender's; e.g. casts A (the recommender) and B give A with the mark, then
     * "/B". Duplicate names stay in the joined text but count once in nameList, so casts A and A
     * switch to the single-name format instead. Null entries are skipped, and a list of only nulls
     * returns "".
     */
    public String getCastNamesText(){
        List<String> nameList = new ArrayList<>();
        if (castList != null && castList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            boolean hasRecommend = false;
            for (CastInfo cast : castList){
                if (cast == null) {
                    continue;
                }

                sb.append(cast.name);
                // Only the first match is marked, and the positive-id check keeps a missing
                // recommender (id 0) and hidden casts (id at or below 0) from matching each other.
                if (!hasRecommend && cast.getUserId() == this.getUserId() && cast.getUserId() > 0) {
                    sb.append("（自荐）");
                    hasRecommend = true;
                }


                sb.append("/");

                if (!nameList.contains(cast.name)) {
                    nameList.add(cast.name);
                }
            }

            // Drops the trailing "/" that the loop leaves after the last name.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            if (nameList.size() == 0) {
                return "";
            }

            // With one distinct name the joined text is discarded and the result is that name, a
            // one-role tag and, if the recommender matched, a second tag.
            if (nameList.size() == 1) {
                return String.format("%s【一人役】%s", nameList.get(0), hasRecommend ? "【自荐】" : "");
            }

            return sb.toString();
        }

        return "";
    }

    /**
     * The playData accessors return "" or 0 instead of failing when no PlayData is set.
     */
    public String getPlayDataTitle(){
        return playData != null ? playData.getTitle() : "";
    }

    public String getPlayDataCoverUrl(){
        return playData != null ? playData.getCoverUrl() : "";
    }

    public String getPlayDataOpening(){
        return playData != null ? playData.getOpening() : "";
    }

    /**
     * Caches lazily: a missing file measures as 0, and since 0 is not below 0 that value stays
     * cached, so a file written later is only picked up through setVideoByteSize.
     */
    public int getVideoByteSize() {
        if (videoByteSize < 0) {
            videoByteSize = getVideoFileSize();
        }

        return videoByteSize;
    }

    public String getVideoStat() {
        return videoStat;
    }

    public int getShareId() {
        return shareId;
    }

    public int getShareUserId() {
        return shareUserId;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Compares the recommender's id, not shareUserId, with the signed-in user's number from the
     * presenter; without a recommender the id used is 0.
     */
    public boolean isOwnShare() {
        return (this.getUserId() == PresenterHolder.getPresenter().getUserNumber());
    }

    /**
     * These user getters describe the recommender taken from share_user_data, with empty name, id
     * 0 and gender 1 when none is set.
     */
    public String getUserName(){
        return recommendUser != null ? recommendUser.userName : "";
    }

    public int getUserId() {
        return recommendUser != null ? recommendUser.userId : 0;
    }


    public int getGender() {
        return recommendUser != null ? recommendUser.gender : 1;
    }

    public int getPlayId(){
        return playData != null ? playData.getPlayId() : 0;
    }

    public PlayData getPlayData() {
        return playData;
    }

    public String getComment() {
        return comment;
    }

    /** A share counts as recommended once it carries a recommend reason (see setRecommendReason). */
    public boolean isRecommended() {
        return !TextUtils.isEmpty(comment);
    }

    public GroupMessageItem getRecommendUser() {
        return recommendUser;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public String getShareVideoCode() {
        return shareVideoCode;
    }

    public List<Integer> getMsgIdList() {
        return msgIdList;
    }

    public String getVideoUploadPath() {
        return videoUploadPath;
    }

    /**
     * Saved state is membership of shareId in the AppPreferences like list, the same list
     * setShareLiked adds to and removes from.
     */
    public boolean isSaved() {
        List<Integer> likedVideos = AppPreferences.getVideoLikeList();
        return likedVideos != null && likedVideos.contains(this.shareId);
    }

    /**
     * Only the exact string "exist" counts as present; null or any other status reports the video
     * as missing.
     */
    public boolean isVideoNotExist() {
        return !"exist".equals(videoStat);
    }

    /**
     * Builds the share record in the shape fromJson reads back: ids and like count as strings, and
     * share_video_data as a JSON string nested inside the object. playData must be set before
     * calling because it is dereferenced without a check; a JSONException returns null.
     */
    public JSONObject toShareJson() {
        try {
            JSONObject jsonShare = new JSONObject();
            jsonShare.put("share_video_id", Integer.toString(getShareVideoId()));
            jsonShare.put("share_user_id", Integer.toString(getShareUserId()));
            JSONObject jsonShareData = new JSONObject();
            if (msgIdList != null) {
                JSONArray jsonMsgIdArray = new JSONArray();
                for (int msgId : getMsgIdList()) {
                    jsonMsgIdArray.put(msgId);
                }
                jsonShareData.put("msg_id_list", jsonMsgIdArray);
            }

            jsonShareData.put("play_data", playData.toJsonRawData());

            JSONObject jsonShareUser = new JSONObject();
            jsonShareUser.put("user_id", getUserId());
            jsonShareUser.put("user_name", getUserName());
            jsonShareUser.put("user_gender", getGender());
            jsonShareData.put("share_user_info", jsonShareUser);

            if (castList != null) {
                JSONArray jsonCastArray = new JSONArray();
                for (CastInfo cast : castList){
                    JSONObject jsonCast = new JSONObject();
                    jsonCast.put("user_id", cast.getUserId());
                    // parseShareVideoData flags casts with a non-positive user id as hidden and
                    // gives them a fixed placeholder name, so such casts are sent here with an
                    // empty name instead.
                    jsonCast.put("user_name", cast.hidden ? "" : cast.getName());
                    jsonCast.put("user_gender", cast.getGender());
                    jsonCast.put("role_idx", cast.getRoleId());
                    jsonCastArray.put(jsonCast);
                }

                jsonShareData.put("play_user_infos", jsonCastArray);
            }
            jsonShareData.put("client_version_code", AppPreferences.getAppVersionCode());
            // Stored via toString because fromJson reads share_video_data with getString;
            // toShareVideoJson, by contrast, nests the same data as an object.
            jsonShare.put("share_video_data", jsonShareData.toString());

            jsonShare.put("share_video_path", getShareVideoPath());
            jsonShare.put("share_like_cnt", Integer.toString(getLikeCount()));
            jsonShare.put("share_id", Integer.toString(getShareId()));
            // Sent empty, so a record read back through fromJson has no comment and no recommender
            // taken from it, since parseShareUserData returns early on empty input.
            jsonShare.put("share_user_data", "");

            return jsonShare;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Identifies the play, video and channel in a compact JSON string; a JSONException returns ""
     * rather than null.
     */
    public String toShareChannelJson(String channel) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("play_id", getPlayId());
            jsonData.put("share_video_id", getShareVideoId());
            jsonData.put("share_video_path", getShareVideoPath());
            jsonData.put("channel", channel);
            return jsonData.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same identifying fields plus the recommend reason; org.json's put removes the key for a null
     * value, so a null comment leaves share_comment out.
     */
    public String toCommentJson() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("play_id", getPlayId());
            jsonData.put("share_video_id", getShareVideoId());
            jsonData.put("share_video_path", getShareVideoPath());
            jsonData.put("share_comment", getComment());
            return jsonData.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sends the local upload path and recommend reason with the video info from toShareVideoJson,
     * whose byte size is measured from the file at videoPath on first use.
     */
    public String toPublishJson() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("play_id", getPlayId());
            jsonData.put("upload_video_path", videoUploadPath);
            jsonData.put("share_comment", comment);
            jsonData.put("share_video_infos", toShareVideoJson());
            return jsonData.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same shape as toPublishJson but with a channel in place of the comment.
     */
    public String toUploadChannelJson(String channel) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("play_id", getPlayId());
            jsonData.put("upload_video_path", videoUploadPath);
            jsonData.put("channel", channel);
            jsonData.put("share_video_infos", toShareVideoJson());
            return jsonData.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Differs from toShareJson's payload by adding share_video_byte_size and each cast's msg_id
     * and by nesting share_video_data as an object rather than a string; it needs playData set and
     * returns null on a JSONException.
     */
    public JSONObject toShareVideoJson(){
        try {
            JSONObject jsonVideoInfo = new JSONObject();
            jsonVideoInfo.put("share_video_byte_size", this.getVideoByteSize());

            JSONObject jsonVideoData = new JSONObject();
            if (msgIdList != null) {
                JSONArray jsonMsgIdArray = new JSONArray();
                for (int msgId : getMsgIdList()) {
                    jsonMsgIdArray.put(msgId);
                }
                jsonVideoData.put("msg_id_list", jsonMsgIdArray);
            }

            jsonVideoData.put("play_data", playData.toJsonRawData());

            JSONObject jsonVideoUser = new JSONObject();
            jsonVideoUser.put("user_id", getUserId());
            jsonVideoUser.put("user_name", getUserName());
            jsonVideoUser.put("user_gender", getGender());
            jsonVideoData.put("share_user_info", jsonVideoUser);

            if (castList != null) {
                JSONArray jsonCastArray = new JSONArray();
                for (CastInfo cast : castList){
                    JSONObject jsonCast = new JSONObject();
                    jsonCast.put("user_id", cast.getUserId());
                    jsonCast.put("user_name", cast.hidden ? "" : cast.getName());
                    jsonCast.put("user_gender", cast.getGender());
                    jsonCast.put("role_idx", cast.getRoleId());
                    jsonCast.put("msg_id", cast.getMsgId());
                    jsonCastArray.put(jsonCast);
                }

                jsonVideoData.put("play_user_infos", jsonCastArray);
            }

            jsonVideoData.put("client_version_code", AppPreferences.getAppVersionCode());
            jsonVideoInfo.put("share_video_data", jsonVideoData);
            return jsonVideoInfo;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets each cast's selected flag from the followed-user ids in AppPreferences, skipping null
     * entries; an empty or null cast list does nothing.
     */
    public void refreshCastLikes() {
        if (castList != null && castList.size() > 0){
            List<Integer> likeList = AppPreferences.getFollowUserIds();
            for (CastInfo userInfo : castList){
                if (userInfo == null) {
                    continue;
                }

                userInfo.selected = likeList.contains(userInfo.getUserId());
            }
        }
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public void setDetailExpanded(boolean detailExpanded) {
        this.detailExpanded = detailExpanded;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoUploadPath(String videoUploadPath) {
        this.videoUploadPath = videoUploadPath;
    }

    public void setVideoStat(String videoStat) {
        this.videoStat = videoStat;
    }

    public void setShareVideoId(int shareVideoId) {
        this.shareVideoId = shareVideoId;
    }

    public void setCastList(List<CastInfo> castList) {
        this.castList = castList;
    }

    public void setRecommendUser(GroupMessageItem recommendUser) {
        this.recommendUser = recommendUser;
    }

    /**
     * Stored as comment, which isRecommended, toCommentJson and toPublishJson all read.
     */
    public void setRecommendReason(String reason) {
        this.comment = reason;
    }

    public void setPlayData(PlayData playData) {
        this.playData = playData;
    }

    public void setMsgIdList(List<Integer> msgIdList) {
        this.msgIdList = msgIdList;
    }

    /**
     * Writes only to the AppPreferences like list keyed by shareId, which isSaved reads; likeCount
     * is left unchanged.
     */
    public void setShareLiked(boolean liked) {
        if (liked) {
            AppPreferences.addVideoLike(this.shareId);
        }
        else {
            AppPreferences.removeVideoLike(this.shareId);
        }
    }

    public List<CastInfo> getCastList() {
        return castList;
    }

    public void setShareVideoCode(String shareVideoCode) {
        this.shareVideoCode = shareVideoCode;
    }

    public boolean isDetailExpanded() {
        return detailExpanded;
    }

    public void setVideoByteSize(int shareVideoByteSize) {
        this.videoByteSize = shareVideoByteSize;
    }

    public void setShareVideoPath(String shareVideoPath) {
        this.shareVideoPath = shareVideoPath;
    }

    public void setShareUserId(int shareUserId) {
        this.shareUserId = shareUserId;
    }

    /**
     * Empty input leaves comment and recommender untouched. Otherwise comment is read with
     * optString, so a missing key gives "" and isRecommended turns false. A null or absent
     * comment_user_info gives a fixed placeholder recommender with id 0 and gender 1, so getUserId
     * returns 0 and no cast gets the recommend mark.
     */
    public void parseShareUserData(String shareUserData) {
        if (TextUtils.isEmpty(shareUserData)) {
            return;
        }

        try {
            JSONObject jsonUserData = new JSONObject(shareUserData);
            this.comment = jsonUserData.optString("comment");
            if (!jsonUserData.isNull("comment_user_info")){
                JSONObject jsonMessageUser = jsonUserData.optJSONObject("comment_user_info");
                int userId = jsonMessageUser.optInt("user_id");
                String userName = jsonMessageUser.optString("user_name");
                int userGender = jsonMessageUser.optInt("user_gender");
                // Only name, gender and user id come from the JSON; the other constructor
                // arguments are fixed zeros or empty.
                this.recommendUser = new GroupMessageItem(userName, userGender, 0, userId, 0, "", 0);
            }
            else {
                this.recommendUser = new GroupMessageItem("热心用户", 1, 0, 0, 0, "", 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * msg_id_list, play_data and play_user_infos are required; a missing one throws and the catch
     * keeps whatever was already filled, e.g. new message ids with the old playData and castList.
     */
    public void parseShareVideoData(String shareVideoData) {
        if (TextUtils.isEmpty(shareVideoData)) {
            return;
        }

        try {
            JSONObject jsonVideoData = new JSONObject(shareVideoData);
            JSONArray msgIdArray = jsonVideoData.getJSONArray("msg_id_list");
            // The existing list is cleared and refilled, so a second parse replaces the ids
            // instead of appending to them.
            if (msgIdList == null) {
                msgIdList = new ArrayList<>();
            }

            msgIdList.clear();
            for (int i = 0; i < msgIdArray.length(); i++) {
                msgIdList.add(msgIdArray.getInt(i));
            }

            playData = PlayData.fromJson("http://media.example/zzplay/zzplay-drama",
                    jsonVideoData.getJSONObject("play_data"));

            JSONArray jsonCastArray = jsonVideoData.getJSONArray("play_user_infos");
            // Clearing happens only inside this branch, so an empty cast array keeps any castList
            // from an earlier parse.
            if (jsonCastArray != null && jsonCastArray.length() > 0) {
                if (castList == null) {
                    castList = new ArrayList<>();
                }

                castList.clear();
                for (int i = 0; i < jsonCastArray.length(); i++) {
                    JSONObject jsonCast = jsonCastArray.getJSONObject(i);
                    int userId = jsonCast.getInt("user_id");
                    String userName = jsonCast.getString("user_name");
                    int userGender = jsonCast.getInt("user_gender");
                    int roleIndex = jsonCast.getInt("role_idx");
                    int messageId = jsonCast.optInt("msg_id", 0);

                    CastInfo cast = new CastInfo();
                    cast.message = new GroupMessageItem(userName, userGender, messageId, userId, 0, "", 0);
                    // A non-positive user id marks the cast hidden and swaps in a fixed
                    // placeholder name; the share serializers later send such casts with an empty
                    // name.
                    cast.hidden = userId <= 0;
                    cast.name = cast.hidden ? "原声" : userName;
                    // Follow state is taken from AppPreferences at parse time; refreshCastLikes
                    // recomputes it later.
                    cast.selected = AppPreferences.getFollowUserIds().contains(userId);

                    Role cast_role = new Role();
                    cast_role.roleIdx = roleIndex;
                    // Role name and avatar come from playData by role index, the index being
                    // substituted into the avatar format by String.format, e.g. role 2 fills the
                    // format's slot with 2; without playData the name is "" and avatarUrl stays
                    // unset.
                    cast_role.name = playData != null ? playData.getRoleName(roleIndex) : "";

                    if (playData != null) {
                        cast_role.avatarUrl = String.format(playData.getAvatarUrlFormat(), roleIndex);
                    }
                    cast.role = cast_role;

                    castList.add(cast);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when videoPath is empty or does not name a regular file; the long length is
     * narrowed to int, so a file over Integer.MAX_VALUE bytes does not keep its size.
     */
    public int getVideoFileSize(){
        if (!TextUtils.isEmpty(videoPath)) {
            File videoFile = new File(videoPath);
            if (videoFile.isFile() && videoFile.exists()) {
                return (int)videoFile.length();
            }
        }

        return 0;
    }

    public boolean isUpdatedAfter(String loginTime){
        // The share time is the second dash-separated field of the video file name
        String shareTime = null;
        // Takes the file name between the last "/" and the last ".", e.g. "dir/u-T-x.mp4" gives
        // code "u-T-x" and share time T; a path without a slash or dot, or with fewer than two
        // dash fields, leaves shareTime null.
        if (!TextUtils.isEmpty(shareVideoPath)) {
            int pathIndex = shareVideoPath.lastIndexOf("/");
            int dotIndex = shareVideoPath.lastIndexOf(".");
            if (pathIndex != -1 && dotIndex != -1) {
                String videoCode = shareVideoPath.substring(pathIndex + 1, dotIndex);
                String[] fields = videoCode.split("-");
                if(fields.length >= 2) {
                    shareTime = fields[1];
                }
            }
        }

        if (TextUtils.isEmpty(shareTime) || TextUtils.isEmpty(loginTime)) {
            return false;
        }

        // Only a strictly later share time counts; equal times and unparseable times give 0 and
        // therefore false.
        return compareShareTime(shareTime, loginTime) == 1;
    }

    // Returns 1 when time1 (yyyyMMddHHmmss) is later than time2 (yyyy-MM-dd HH:mm:ss), else 0
    public static int compareShareTime(String time1, String time2) {
        SimpleDateFormat fmt1 = new SimpleDateFormat( "yyyyMMddHHmmss" );
        SimpleDateFormat fmt2 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
        try
        {
            // parse accepts a valid time followed by trailing text and ignores the rest; a string
            // that does not start with a valid time throws and gives 0.
            Date date1 = fmt1.parse( time1 );
            Date date2 = fmt2.parse( time2 );
            long dateVal1 = date1.getTime();
            long dateVal2 = date2.getTime();
            return dateVal1 > dateVal2 ? 1 : 0;
        }
        catch ( ParseException e )
        {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Null or empty input gives null. Every key but share_user_id is required, and a missing one
     * is caught and returns null; getInt also accepts numeric strings, so the string ids
     * toShareJson writes read back. The nested payloads catch their own errors, so a bad payload
     * still yields an object with those parts unset.
     */
    public static VideoShareInfo fromJson(JSONObject jsonObject){
        if (jsonObject == null || jsonObject.length() == 0) {
            return null;
        }

        try {
            int shareId = jsonObject.getInt("share_id");
            String shareUserData = jsonObject.getString("share_user_data");
            int shareLikeCnt = jsonObject.getInt("share_like_cnt");
            int shareVideoId = jsonObject.getInt("share_video_id");
            String shareVideoData = jsonObject.getString("share_video_data");
            String shareVideoPath = jsonObject.getString("share_video_path");
            int shareUserId = jsonObject.optInt("share_user_id", 0);
            VideoShareInfo videoShareInfo = new VideoShareInfo();
            videoShareInfo.setShareId(shareId);
            videoShareInfo.setLikeCount(shareLikeCnt);
            videoShareInfo.parseShareUserData(shareUserData);
            videoShareInfo.setShareVideoId(shareVideoId);
            videoShareInfo.setShareVideoPath(shareVideoPath);
            videoShareInfo.parseShareVideoData(shareVideoData);
            videoShareInfo.setShareUserId(shareUserId);
            return videoShareInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Items that fromJson rejects are dropped; a non-object element throws, ends the loop and
     * returns the items collected so far, so the result is never null.
     */
    public static List<VideoShareInfo> fromJsonArray(JSONArray jsonArray){
        List<VideoShareInfo> videoList = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return videoList;
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonVideoItem = jsonArray.getJSONObject(i);
                VideoShareInfo videoShareInfo = fromJson(jsonVideoItem);
                if (videoShareInfo != null) {
                    videoList.add(videoShareInfo);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return videoList;
    }

    /**
     * Required by Parcelable; it rebuilds each object through the protected Parcel constructor.
     */
    public static final Creator<VideoShareInfo> CREATOR = new Creator<VideoShareInfo>() {
        @Override
        public VideoShareInfo createFromParcel(Parcel in) {
            return new VideoShareInfo(in);
        }

        @Override
        public VideoShareInfo[] newArray(int size) {
            return new VideoShareInfo[size];
        }
    };

    /**
     * This order is the parcel format: the Parcel constructor reads the same types in the same
     * order, so fields must be added or moved in both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(shareId);
        dest.writeInt(shareUserId);
        dest.writeString(shareTitle);
        dest.writeString(shareSubtitle);
        dest.writeInt(ranking);
        dest.writeInt(shareCount);
        dest.writeInt(likeCount);
        dest.writeString(shareNote);
        dest.writeString(shareSource);
        dest.writeString(comment);
        dest.writeInt(shareVideoId);
        dest.writeString(shareVideoPath);
        dest.writeInt(videoByteSize);
        dest.writeString(shareVideoCode);
        dest.writeString(shareCover);
        dest.writeString(shareLink);
        dest.writeString(shareTag);
        dest.writeInt(shareStatus);
        dest.writeInt(shareViews);
        dest.writeInt(shareComments);
        dest.writeInt(shareRank);
        dest.writeString(shareExtra);
        dest.writeParcelable(playData, flags);
        dest.writeList(msgIdList);
        dest.writeParcelable(recommendUser, flags);
        dest.writeTypedList(castList);
        dest.writeString(videoStat);
        dest.writeString(videoPath);
        dest.writeString(videoUploadPath);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeByte((byte) (detailExpanded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly writeToParcel's order; field initializers have already run, so readList
     * fills the empty msgIdList created there.
     */
    protected VideoShareInfo(Parcel in) {
        shareId = in.readInt();
        shareUserId = in.readInt();
        shareTitle = in.readString();
        shareSubtitle = in.readString();
        ranking = in.readInt();
        shareCount = in.readInt();
        likeCount = in.readInt();
        shareNote = in.readString();
        shareSource = in.readString();
        comment = in.readString();
        shareVideoId = in.readInt();
        shareVideoPath = in.readString();
        videoByteSize = in.readInt();
        shareVideoCode = in.readString();
        shareCover = in.readString();
        shareLink = in.readString();
        shareTag = in.readString();
        shareStatus = in.readInt();
        shareViews = in.readInt();
        shareComments = in.readInt();
        shareRank = in.readInt();
        shareExtra = in.readString();
        playData = in.readParcelable(PlayData.class.getClassLoader());
        in.readList(msgIdList, List.class.getClassLoader());
        recommendUser = in.readParcelable(GroupMessageItem.class.getClassLoader());
        // createTypedArrayList returns null when a null castList was written, so a null cast list
        // stays null across the parcel.
        castList = in.createTypedArrayList(CastInfo.CREATOR);
        videoStat = in.readString();
        videoPath = in.readString();
        videoUploadPath = in.readString();
        liked = in.readByte() != 0;
        detailExpanded = in.readByte() != 0;
    }
}
