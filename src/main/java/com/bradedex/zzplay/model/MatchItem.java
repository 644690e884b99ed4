package com.bradedex.zzplay.model;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Ordered and compared by lineIdx alone, so items with equal lineIdx are equal and sort
 * together, whatever their other fields.
 */
public class MatchItem implements Comparator<MatchItem> {
    public String text;
    public String pinyin;
    public String nickname;
    public String label;
    public String name;
    public String subtitle;
    public int groupIndex;
    public int tagIndex;
    public int seatIndex;
    public int userId;
    public int lineIdx;
    public float duration;
    public String content;
    public String note;
    public String translation;
    public int roleIndex;
    public int uploadState = 0;
    public String roleName;
    public String imageUrl;
    public String localVoicePath;
    public String tag;
    public boolean locked = false;
    public String roleAvatarUrl;
    public int userLevel;
    public float score;
    public int speed = 1;

    public boolean isPending;

    public boolean visible = true;
    public boolean selected = false;

    public CastGroup castGroup;

    // What the talk room and the group presenter fill in: who spoke the line and where the voice is.
    public String roleAvatarName;
    public String userAvatar;
    public int userType;
    public int voiceId;
    public int msgId;
    public String msgTime;
    public String voiceUrl;
    public String startTime;
    public String endTime;

    public ArrayList<int[]> ranges = new ArrayList<>();
    public ArrayList<int[]> highlightRanges = new ArrayList<>();

    @Override
    public int compare(MatchItem lhs, MatchItem rhs) {
        // Compares explicitly rather than subtracting, so ids near the int limits cannot overflow
        // into the wrong sign.
        return lhs.lineIdx < rhs.lineIdx ? -1 : (lhs.lineIdx == rhs.lineIdx ? 0 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MatchItem) {
            return lineIdx == ((MatchItem) obj).lineIdx;
        }

        return false;
    }
}
