/*
 * Holds a signed-in user's id, nickname and gender as set by a platform handler; the getters
 * return empty strings instead of null and reduce gender to a code.
 */
package com.bradedex.zzplay.module.social.model.auth;

/**
 * 用户信息
 */

public class UserInfo2 {

    /**
     * 授权用户标识
     */
    private String uid;

    /**
     * 用户昵称
     */
    private String nickname;

    /**
     * 用户性别
     */
    private String gender;

    /**
     * 返回性别代码：女：0，其他：1
     */
    public String getGenderCode() {
        // Matches "0", "女" and, ignoring case, "f", "female" or "woman" to "0"; any other value,
        // null included, gives "1", so "Male" yields "1".
        if (gender != null && (gender.equals("0") || gender.equals("女") || gender.toLowerCase().equals("f") || gender.toLowerCase().equals("female") || gender.toLowerCase().equals("woman"))) {
            return "0";
        }
        return "1";
    }

    public String getNickname() {
        return nickname != null ? nickname : "";
    }

    public String getUid() {
        return uid != null ? uid : "";
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
