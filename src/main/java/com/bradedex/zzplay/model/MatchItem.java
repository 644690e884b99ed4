package com.bradedex.zzplay.model;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Ordered and compared by messageId alone, so items with equal messageId are equal and sort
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
    public int userIndex;
    public int messageId;
    public float weight;
    public String hint;
    public String note;
    public String url;
    public int roleIndex;
    public int repeatCount = 0;
    public String roleName;
    public String imagePath;
    public String audioPath;
    public String tag;
    public boolean locked = false;
    public String avatarUrl;
    public int level;
    public float score;
    public int speed = 1;

    public boolean recommended;

    public boolean visible = true;
    public boolean selected = false;

    public CastGroup castGroup;

    public ArrayList<int[]> ranges = new ArrayList<>();
    public ArrayList<int[]> highlightRanges = new ArrayList<>();

    @Override
    public int compare(MatchItem lhs, MatchItem rhs) {
        // Compares explicitly rather than subtracting, so ids near the int limits cannot overflow
        // into the wrong sign.
        return lhs.messageId < rhs.messageId ? -1 : (lhs.messageId == rhs.messageId ? 0 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MatchItem) {
            return messageId == ((MatchItem) obj).messageId;
        }

        return false;
    }
}
