/*
 * Holds a user's follow, fan and like counts, name, slogan, gender, open level and badge ids
 * behind getters and setters, with non-null defaults set by the constructor.
 */
package com.bradedex.zzplay.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class UserProfile {
    private String followCount;
    private String fansCount;
    private String likeCount;
    private String userName;
    private String userSlogan;
    private int userGender;
    private int openLevel;
    private List<Integer> badgeIds;

    /**
     * Counts are kept as strings and start at "0", gender and level start at 1, and the badge list
     * starts empty, so getters return non-null values unless a setter is given null.
     */
    public UserProfile(){
        this.followCount = "0";
        this.fansCount = "0";
        this.likeCount = "0";
        this.userName = "";
        this.userSlogan = "";
        this.userGender = 1;
        this.openLevel = 1;
        this.badgeIds = new ArrayList<>();
    }

    public String getFansCount() {
        return fansCount;
    }

    public String getFollowCount() {
        return followCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public int getOpenLevel() {
        return openLevel;
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show up in this profile.
     */
    public List<Integer> getBadgeIds() {
        return badgeIds;
    }

    public int getUserGender() {
        return userGender;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserSlogan() {
        return userSlogan;
    }

    public void setFansCount(String fansCount) {
        this.fansCount = fansCount;
    }

    public void setFollowCount(String followCount) {
        this.followCount = followCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public void setOpenLevel(int openLevel) {
        this.openLevel = openLevel;
    }

    /**
     * Appends to the existing list rather than replacing it, so parsing the same array twice
     * doubles the ids; a non-integer entry throws at that index and stops the loop, keeping the
     * ids already added.
     */
    public void parseBadgeIds(JSONArray jsonBadgeArray){
        try {
            for (int i = 0; i < jsonBadgeArray.length(); i++) {
                Integer badgeId = jsonBadgeArray.getInt(i);
                badgeIds.add(badgeId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUserGender(int userGender) {
        this.userGender = userGender;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserSlogan(String userSlogan) {
        this.userSlogan = userSlogan;
    }
}
