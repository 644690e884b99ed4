package com.bradedex.zzplay.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for one speech line. ranges and highlightRanges start empty, never null, and
 * repeatCount starts at 1.
 */
public class SpeechItem {
    public boolean visible = false;
    public String text;
    public String pinyin;
    public String label;
    public String translation;
    public String note;
    public String url;
    public String hint;
    public String audioPath;
    public String imagePath;
    public String tag;
    public int startOffset;
    public int endOffset;
    public float speed;

    public ArrayList<int[]> ranges = new ArrayList<>();
    public ArrayList<int[]> highlightRanges = new ArrayList<>();

    public boolean selected;
    public boolean locked = false;
    public boolean enabled = false;
    public int repeatCount = 1;

    // One line of a play script as DialogPresenter parses it; times are the "m:ss" of the voice.
    public int lineIdx;
    public int roleIdx;
    public int lineType;
    public String content;
    public String contentNote;
    public String startTime;
    public String endTime;
    public float duration;
    public String audioUrl;
    public String bgUrl;
    public String hintUrl;
    public boolean showOnRight;
    public boolean played;
    public boolean isEndLine;
    // {start, length, extra} per break of the content, and per character the breaks covering it.
    public List<int[]> breaks;
    public List<int[]> charGradients;
}
