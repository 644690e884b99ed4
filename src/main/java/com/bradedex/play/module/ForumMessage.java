package com.bradedex.play.module;

/**
 * One forum message as SocialApi.loadMessages fills it from a get_messages answer.
 */
public class ForumMessage {
    public int msgId;
    public int userId;
    public String message;
    public int upNum;
    public int downNum;
    public String msgTime;
    public int commentNum;
    public String userName;
    public int goldBadgeNum;
    public int silverBadgeNum;
    public int bronzeBadgeNum;
    public String userHeadImgUrl;
}
