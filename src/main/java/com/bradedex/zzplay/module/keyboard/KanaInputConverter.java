/*
 * Wraps one KanaConverter in a lazily created singleton and adds input guards around its text,
 * romaji and kanji conversions and its kana checks. The text and romaji conversions turn null or
 * empty input into "" and return the input unchanged when the converter throws. The kanji
 * conversion returns the input when the converter gives null or an empty result.
 */
package com.bradedex.zzplay.module.keyboard;

import java.util.Map;

public class KanaInputConverter {
    /**
     * volatile together with the synchronized re-check in getInstance ensures that concurrent
     * first calls build only one instance.
     */
    private static volatile KanaInputConverter _instance;
    private KanaConverter converter;

    /**
     * Lowercase hex of the char, prefixed with "00" when it has two digits or fewer: 'a' gives
     * "0061" and 'あ' gives "3042".
     */
    public static String toHexCode(char c) {
        String code = Integer.toHexString(c);
        return code.length() <= 2 ? "00" + code : code;
    }

    private boolean checkChar(char c) {
        toHexCode(c);
        return false;
    }

    private KanaInputConverter() {
        this.converter = new KanaConverter(Boolean.FALSE);
    }

    public static KanaInputConverter getInstance() {
        if (_instance == null) {
            synchronized (KanaInputConverter.class) {
                if (_instance == null) {
                    _instance = new KanaInputConverter();
                }
            }
        }
        return _instance;
    }

    public String convertText(String input, Map<Integer, String> inputMap) {
        if (input == null || input.length() == 0) {
            return "";
        }
        try {
            return this.converter.applyTextMap(input, inputMap);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * 根据情况将词作为假名词处理或作为汉字词处理
     */
    public String convertKanji(String input, String hiraText, String kanjiStr, boolean useHiraMode) {
        // A result equal to hiraText is swapped for kanjiStr; any other non-empty result is
        // returned as is. For example, if the conversion yields hiraText "かんじ", the caller gets
        // kanjiStr.
        String result = useHiraMode ? this.converter.toHiraForm(input) : this.converter.toKanjiForm(input);
        if (result == null || result.isEmpty()) {
            return input;
        }
        if (!result.equals(hiraText)) {
            return result;
        }
        return kanjiStr;
    }

    public String normalize(String input) {
        return this.converter.normalizeText(input);
    }

    private int measureLength(String input) {
        int length = 0;

        return length;
    }

    public String convertRomaji(String input, Map<Integer, String> inputMap) {
        if (input == null || input.length() == 0) {
            return "";
        }
        try {
            return this.converter.applyRomajiMap(input, inputMap);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * 判断是否用假名开头。
     */
    public boolean startsWithKana(String input) {
        // Only the first char is tested, and an empty string never counts as starting with kana.
        if (input.length() == 0) {
            return false;
        }
        if (this.converter.isKanaLead(input.charAt(0))) {
            return true;
        }
        if (input.charAt(0) == 12540) {
        }
        return false;
    }

    public boolean isKana(String input) {
        if (this.converter.isKanaString(input)) {
            return true;
        }
        return false;
    }

    public boolean isKanaChar(char c) {
        if (this.converter.isKanaCharacter(c, false)) {
            return true;
        }
        return false;
    }
}
