/*
 * Holds one user's profile: ids, display name, slogan, gender, a target user id, and fans, follow
 * and like counts kept as strings. Every field has a getter and a setter, and the full constructor
 * sets all of them. Only five of the fields travel through an Android Parcel.
 */
package com.bradedex.zzplay.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoData implements Parcelable{

    private String userName = "";
    private Long id;
    private int myUserId;
    private String userId = "";
    /**
     * Counts are strings defaulting to "0", so they are stored as given, without numeric parsing.
     */
    private String fansCount = "0";
    private String followCount = "0";
    private String likeCount = "0";
    private String userSlogan = "";
    private String userGender = "";
    /**
     * Defaults to an empty string, like userId and the other text fields, so getters return
     * non-null until a setter or the constructor stores null.
     */
    private String targetUserId = "";

    public UserInfoData() {
    }

    /**
     * Parameter order differs from field order: userName comes after the counts here, so
     * positional calls must follow this list.
     */
    public UserInfoData(Long id, int myUserId, String userId, String fansCount, String followCount, String likeCount, String userName, String userSlogan, String userGender, String targetUserId) {
        this.id = id;
        this.myUserId = myUserId;
        this.userId = userId;
        this.fansCount = fansCount;
        this.followCount = followCount;
        this.likeCount = likeCount;
        this.userName = userName;
        this.userSlogan = userSlogan;
        this.userGender = userGender;
        this.targetUserId = targetUserId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMyUserId() {
        return myUserId;
    }

    public void setMyUserId(int myUserId) {
        this.myUserId = myUserId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFansCount() {
        return fansCount;
    }

    public void setFansCount(String fansCount) {
        this.fansCount = fansCount;
    }

    public String getFollowCount() {
        return followCount;
    }

    public void setFollowCount(String followCount) {
        this.followCount = followCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSlogan() {
        return userSlogan;
    }

    public void setUserSlogan(String userSlogan) {
        this.userSlogan = userSlogan;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only myUserId, userId, userName, userGender and userSlogan are written, in this order,
        // which the reading constructor must follow.
        dest.writeInt(myUserId);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userGender);
        dest.writeString(userSlogan);
    }

    /**
     * Fields not in the parcel keep their initial values after reading: counts "0", targetUserId
     * "" and a null id.
     */
    private UserInfoData(Parcel in) {
        myUserId = in.readInt();
        userId = in.readString();
        userName = in.readString();
        userGender = in.readString();
        userSlogan = in.readString();
    }

    public static final Parcelable.Creator<UserInfoData> CREATOR = new Parcelable.Creator<UserInfoData>() {
        @Override
        public UserInfoData createFromParcel(Parcel source) {
            return new UserInfoData(source);
        }
        @Override
        public UserInfoData[] newArray(int size) {
            return new UserInfoData[size];
        }
    };

}
