package com.bradedex.zzplay.ui.widget.furigana;

/**
 * One "{kanji;kana}" pair of furigana markup: the written base and its kana reading.
 */
public class FuriganaSegment {
    public String kanji;
    public String kana;

    public FuriganaSegment(String kanji, String kana) {
        this.kanji = kanji;
        this.kana = kana;
    }
}
