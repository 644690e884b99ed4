package com.bradedex.zzplay.module.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between romaji and kana for the romaji keyboard: typed romaji into hiragana or
 * katakana, and kana back into the romaji a learner types. Letters that do not yet form a kana
 * (a lone "n", "ky", "sh") are kept as typed, so the keyboard can finish them with the next key.
 */
public class KanaConverter {

    /**
     * Pairs of romaji and hiragana. The first romaji listed for a kana is the one written when
     * kana are turned back into romaji, so the Hepburn spelling comes first; a romaji listed
     * twice ("ji", "zu") types the first kana it is listed with.
     */
    private static final String[] ROMAJI_KANA = {
            "a", "あ", "i", "い", "u", "う", "e", "え", "o", "お",
            "ka", "か", "ki", "き", "ku", "く", "ke", "け", "ko", "こ",
            "ga", "が", "gi", "ぎ", "gu", "ぐ", "ge", "げ", "go", "ご",
            "sa", "さ", "shi", "し", "si", "し", "su", "す", "se", "せ", "so", "そ",
            "za", "ざ", "ji", "じ", "zi", "じ", "zu", "ず", "ze", "ぜ", "zo", "ぞ",
            "ta", "た", "chi", "ち", "ti", "ち", "tsu", "つ", "tu", "つ", "te", "て", "to", "と",
            "da", "だ", "ji", "ぢ", "di", "ぢ", "zu", "づ", "du", "づ", "de", "で", "do", "ど",
            "na", "な", "ni", "に", "nu", "ぬ", "ne", "ね", "no", "の",
            "ha", "は", "hi", "ひ", "fu", "ふ", "hu", "ふ", "he", "へ", "ho", "ほ",
            "ba", "ば", "bi", "び", "bu", "ぶ", "be", "べ", "bo", "ぼ",
            "pa", "ぱ", "pi", "ぴ", "pu", "ぷ", "pe", "ぺ", "po", "ぽ",
            "ma", "ま", "mi", "み", "mu", "む", "me", "め", "mo", "も",
            "ya", "や", "yu", "ゆ", "yo", "よ",
            "ra", "ら", "ri", "り", "ru", "る", "re", "れ", "ro", "ろ",
            "wa", "わ", "wo", "を", "nn", "ん", "n'", "ん", "vu", "ゔ",
            "kya", "きゃ", "kyu", "きゅ", "kyo", "きょ",
            "gya", "ぎゃ", "gyu", "ぎゅ", "gyo", "ぎょ",
            "sha", "しゃ", "sya", "しゃ", "shu", "しゅ", "syu", "しゅ", "sho", "しょ", "syo", "しょ",
            "she", "しぇ", "sye", "しぇ",
            "ja", "じゃ", "jya", "じゃ", "zya", "じゃ", "ju", "じゅ", "jyu", "じゅ", "zyu", "じゅ",
            "jo", "じょ", "jyo", "じょ", "zyo", "じょ", "je", "じぇ", "jye", "じぇ",
            "cha", "ちゃ", "tya", "ちゃ", "cya", "ちゃ", "chu", "ちゅ", "tyu", "ちゅ", "cyu", "ちゅ",
            "cho", "ちょ", "tyo", "ちょ", "cyo", "ちょ", "che", "ちぇ", "tye", "ちぇ",
            "ja", "ぢゃ", "dya", "ぢゃ", "ju", "ぢゅ", "dyu", "ぢゅ", "jo", "ぢょ", "dyo", "ぢょ",
            "nya", "にゃ", "nyu", "にゅ", "nyo", "にょ",
            "hya", "ひゃ", "hyu", "ひゅ", "hyo", "ひょ",
            "bya", "びゃ", "byu", "びゅ", "byo", "びょ",
            "pya", "ぴゃ", "pyu", "ぴゅ", "pyo", "ぴょ",
            "mya", "みゃ", "myu", "みゅ", "myo", "みょ",
            "rya", "りゃ", "ryu", "りゅ", "ryo", "りょ",
            "fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ",
            "wi", "うぃ", "we", "うぇ", "thi", "てぃ", "dhi", "でぃ",
            "va", "ゔぁ", "vi", "ゔぃ", "ve", "ゔぇ", "vo", "ゔぉ",
            "xa", "ぁ", "la", "ぁ", "xi", "ぃ", "li", "ぃ", "xu", "ぅ", "lu", "ぅ",
            "xe", "ぇ", "le", "ぇ", "xo", "ぉ", "lo", "ぉ",
            "xya", "ゃ", "lya", "ゃ", "xyu", "ゅ", "lyu", "ゅ", "xyo", "ょ", "lyo", "ょ",
            "xwa", "ゎ", "lwa", "ゎ",
            "xtsu", "っ", "ltsu", "っ", "xtu", "っ", "ltu", "っ",
    };

    private static final int MAX_ROMAJI_LENGTH = 4;
    private static final int KATAKANA_OFFSET = 'ァ' - 'ぁ';

    private static final Map<String, String> romajiToKana = new HashMap<>();
    private static final Map<String, String> kanaToRomaji = new HashMap<>();

    static {
        for (int i = 0; i < ROMAJI_KANA.length; i += 2) {
            romajiToKana.putIfAbsent(ROMAJI_KANA[i], ROMAJI_KANA[i + 1]);
            kanaToRomaji.putIfAbsent(ROMAJI_KANA[i + 1], ROMAJI_KANA[i]);
        }
    }

    /**
     * Whether capital letters count as romaji too; when false they are left as typed.
     */
    private final boolean ignoreCase;

    public KanaConverter(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public String toHiraForm(String romaji) {
        if (romaji == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < romaji.length()) {
            char c = romaji.charAt(i);
            if (!isKanaCharacter(c, ignoreCase)) {
                sb.append(c);
                i++;
                continue;
            }
            char lower = Character.toLowerCase(c);
            char next = i + 1 < romaji.length() ? Character.toLowerCase(romaji.charAt(i + 1)) : 0;
            boolean nextIsLetter = i + 1 < romaji.length() && isKanaCharacter(romaji.charAt(i + 1), ignoreCase);
            // A doubled consonant ("kk", and "tch") is a small tsu before the consonant.
            if (nextIsLetter && "aiueon".indexOf(lower) < 0 && (next == lower || (lower == 't' && next == 'c'))) {
                sb.append('っ');
                i++;
                continue;
            }
            // "n" before another consonant is ん already; a lone trailing "n" waits for the next key.
            if (lower == 'n' && nextIsLetter && "aiueony".indexOf(next) < 0) {
                sb.append('ん');
                i++;
                continue;
            }
            int length = Math.min(MAX_ROMAJI_LENGTH, romaji.length() - i);
            String kana = null;
            for (; length > 0; length--) {
                kana = romajiToKana.get(romaji.substring(i, i + length).toLowerCase());
                if (kana != null && (ignoreCase || isLowerCase(romaji, i, length))) {
                    break;
                }
                kana = null;
            }
            if (kana == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(kana);
                i += length;
            }
        }
        return sb.toString();
    }

    /**
     * Like toHiraForm, but gives katakana.
     */
    public String toKanjiForm(String romaji) {
        String hiragana = toHiraForm(romaji);
        if (hiragana == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(hiragana.length());
        for (int i = 0; i < hiragana.length(); i++) {
            char c = hiragana.charAt(i);
            sb.append(isKanaLead(c) ? (char) (c + KATAKANA_OFFSET) : c);
        }
        return sb.toString();
    }

    /**
     * Turns the kana in text into romaji; other characters stay, and ー becomes "-".
     */
    public String normalizeText(String text) {
        return toRomaji(text, null);
    }

    /**
     * Like normalizeText, but the character at each index in readings is written as that
     * reading (for example は read as "wa").
     */
    public String applyRomajiMap(String text, Map<Integer, String> readings) {
        return toRomaji(text, readings);
    }

    /**
     * Writes the character at each index in readings as the kana of that reading, so a は read
     * as "wa" becomes わ; the rest of text stays as it is.
     */
    public String applyTextMap(String text, Map<Integer, String> readings) {
        if (readings == null || readings.isEmpty()) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String reading = readings.get(i);
            sb.append(reading != null ? toHiraForm(reading) : String.valueOf(text.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Whether c is a letter the romaji keyboard types; capitals count only when ignoreCase is set.
     */
    public boolean isKanaCharacter(char c, boolean ignoreCase) {
        return (c >= 'a' && c <= 'z') || (ignoreCase && c >= 'A' && c <= 'Z');
    }

    /**
     * Whether c is hiragana.
     */
    public boolean isKanaLead(char c) {
        return c >= 'ぁ' && c <= 'ゖ';
    }

    /**
     * Whether text is made only of romaji letters, i.e. still waits to become kana.
     */
    public boolean isKanaString(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isKanaCharacter(text.charAt(i), ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLowerCase(String text, int start, int length) {
        for (int i = start; i < start + length; i++) {
            if (Character.isUpperCase(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static char toHiragana(char c) {
        return c >= 'ァ' && c <= 'ヶ' ? (char) (c - KATAKANA_OFFSET) : c;
    }

    /**
     * Romaji of the kana at index (one kana, or two when the second is small), or null when
     * there is no kana there. length[0] receives how many characters were read.
     */
    private static String romajiAt(String text, int index, int[] length) {
        if (index + 1 < text.length()) {
            String pair = "" + toHiragana(text.charAt(index)) + toHiragana(text.charAt(index + 1));
            String romaji = kanaToRomaji.get(pair);
            if (romaji != null) {
                length[0] = 2;
                return romaji;
            }
        }
        length[0] = 1;
        return index < text.length() ? kanaToRomaji.get(String.valueOf(toHiragana(text.charAt(index)))) : null;
    }

    private String toRomaji(String text, Map<Integer, String> readings) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int[] length = new int[1];
        int i = 0;
        while (i < text.length()) {
            char c = toHiragana(text.charAt(i));
            String reading = readings != null ? readings.get(i) : null;
            if (reading != null) {
                sb.append(reading);
                i++;
            } else if (c == 'っ') {
                // Doubles the consonant that follows; at the end or before a non-letter it adds
                // nothing.
                String following = romajiAt(text, i + 1, length);
                if (following != null) {
                    sb.append(following.startsWith("ch") ? 't' : following.charAt(0));
                } else if (i + 1 < text.length() && isKanaCharacter(text.charAt(i + 1), ignoreCase)) {
                    sb.append(text.charAt(i + 1));
                }
                i++;
            } else if (c == 'ん') {
                // An apostrophe keeps "n" + vowel, y or n from being read back as な, にゃ, ん + vowel
                // and so on.
                String following = romajiAt(text, i + 1, length);
                sb.append(following != null && "aiueoyn".indexOf(following.charAt(0)) >= 0 ? "n'" : "n");
                i++;
            } else if (c == 'ー') {
                sb.append('-');
                i++;
            } else {
                String romaji = romajiAt(text, i, length);
                if (romaji != null) {
                    sb.append(romaji);
                    i += length[0];
                } else {
                    sb.append(text.charAt(i));
                    i++;
                }
            }
        }
        return sb.toString();
    }
}
