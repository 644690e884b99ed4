package com.bradedex.zzplay.model;

import java.util.ArrayList;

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
}
