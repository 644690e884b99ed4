/*
 * Plain holder for one match: a Long id that stays null until assigned, int user and play ids, a
 * list of matched message ids, a list of timestamps and a text string. Either constructor or the
 * setters fill it.
 */
package com.bradedex.zzplay.db.bean;

import java.util.ArrayList;

public class MatchResult {
    private Long id;
    private int userId;
    private int playId;

    /**
     * Both lists are stored and returned by reference, so a caller that changes a list it passed
     * in or got back changes this object too. Nothing here checks that the two lists have the same
     * length.
     */
    private ArrayList<Integer> matchedMsgIds;
    private ArrayList<Long> matchedMsgIdsTimestamp;

    private String text;


    public MatchResult() {
    }

    public MatchResult(Long id, int userId, int playId, ArrayList<Integer> matchedMsgIds, ArrayList<Long> matchedMsgIdsTimestamp, String text) {
        this.id = id;
        this.userId = userId;
        this.playId = playId;
        this.matchedMsgIds = matchedMsgIds;
        this.matchedMsgIdsTimestamp = matchedMsgIdsTimestamp;
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public ArrayList<Integer> getMatchedMsgIds() {
        return matchedMsgIds;
    }

    public ArrayList<Long> getMatchedMsgIdsTimestamp() {
        return matchedMsgIdsTimestamp;
    }

    public int getPlayId() {
        return playId;
    }

    public String getText() {
        return text;
    }

    public int getUserId() {
        return userId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMatchedMsgIds(ArrayList<Integer> matchedMsgIds) {
        this.matchedMsgIds = matchedMsgIds;
    }

    public void setMatchedMsgIdsTimestamp(ArrayList<Long> matchedMsgIdsTimestamp) {
        this.matchedMsgIdsTimestamp = matchedMsgIdsTimestamp;
    }

    public void setPlayId(int playId) {
        this.playId = playId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

}
