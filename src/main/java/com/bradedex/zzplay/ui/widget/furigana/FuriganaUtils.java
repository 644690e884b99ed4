/*
 * Handles text marked up as "{base;reading}" groups: parsing it, pulling out base or reading text,
 * mapping highlight ranges between plain and marked-up text, and building markup for a word from
 * its reading. buildFuriganaWithWeight splits the word into kana, punctuation and kanji runs, then
 * keeps the reading, pairs kanji with reading syllables, or anchors on kana shared by word and
 * reading. normalizeFurigana reruns it on every group. Romaji and kana conversion decide for each
 * は outside readings whether it reads ha or wa, and pass those positions to KanaInputConverter.
 * The static kanaWeight, set by each buildFuriganaWithWeight call, steers the pairing helpers in
 * later calls too.
 */
package com.bradedex.zzplay.ui.widget.furigana;

import android.text.TextUtils;

import com.bradedex.zzplay.module.keyboard.KanaInputConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuriganaUtils {
    /**
     * Number of reading characters one kanji may carry, read by buildFuriganaSegments and
     * buildKanjiFurigana. Every buildFuriganaWithWeight call overwrites it, and normalizeFurigana
     * passes 200. The value a helper sees is whatever the latest call set, and it is shared by all
     * callers of this class.
     */
    static int kanaWeight = 2;

    /**
     * True when the text is non-empty and holds either brace. It does not check that the braces
     * pair up or that a ';' is present.
     */
    public static boolean hasBraces(String str) {
        return !TextUtils.isEmpty(str) && (str.contains("{") || str.contains("}"));
    }

    /**
     * Returns true only when word equals the kanji of at least two entries. The outer loop stops
     * at the first match and the inner loop looks for a second one after it. A word found once, or
     * not at all, gives false. buildFuriganaForWord uses this to skip kanji listed in more than
     * one entry.
     */
    private static boolean isRepeatedWord(String word, ArrayList<FuriganaSegment> furiganaLib) {
        boolean repeat = false;

        int i = 0;
        while (i < furiganaLib.size()) {
            if (word.equals(furiganaLib.get(i).kanji)) {

                for (int j = i + 1; j < furiganaLib.size(); j++) {
                    if (word.equals(furiganaLib.get(j).kanji)) {
                        repeat = true;
                        break;
                    }
                }
                break;
            }

            i++;
        }
        return repeat;
    }

    /**
     * True only when every character is kana or counts as punctuation under isPunctuation. An
     * empty or null text gives false, not true.
     */
    public static boolean isKanaOrSymbolText(String text) {
        if (TextUtils.isEmpty(text)) return false;

        boolean is_kana = true;
        for (int i = 0; i < text.length(); i++) {
            if (!isPunctuation(text.charAt(i)) &&
                    !isKana(text.charAt(i))) {
                is_kana = false;
                break;
            }
        }
        return is_kana;
    }

    private static boolean containsKanjiOrAlnum(String text) {
        if (TextUtils.isEmpty(text)) return false;
        boolean contained = false;
        for (int i = 0; i < text.length(); i++) {
            if (isKanjiOrAlphanumeric(text.charAt(i))) {
                contained = true;
                break;
            }
        }
        return contained;
    }

    public static boolean containsKana(String text) {
        if (TextUtils.isEmpty(text)) return false;
        boolean contain_kana = false;
        for (int i = 0; i < text.length(); i++) {
            if (isKana(text.charAt(i))) {
                contain_kana = true;
                break;
            }
        }
        return contain_kana;
    }

    /**
     * Looks only at the first character of each segment in the half-open range [start, end).
     * splitKanjiSegments makes kana segments one character long, so that character is the whole
     * segment. The caller must keep end within the list size.
     */
    private static boolean hasKanaInRange(ArrayList<String> kanji, int start, int end) {
        if (kanji.size() == 0) return false;

        // Check if has kana
        boolean has_kana = false;
        for (int i = start; i < end; i++) {
            if (isKana(kanji.get(i).charAt(0))) {
                has_kana = true;
                break;
            }
        }
        return has_kana;
    }

    /**
     * Used by buildSimpleFurigana: a reading holding any katakana skips syllable pairing.
     */
    private static boolean containsKatakana(String text) {
        if (TextUtils.isEmpty(text)) return false;

        boolean has_katakana = false;
        for (int i = 0; i < text.length(); i++) {
            if (isKatakana(text.charAt(i))) {
                has_katakana = true;
                break;
            }
        }
        return has_katakana;
    }

    private static boolean containsDigit(String text) {
        if (TextUtils.isEmpty(text)) return false;

        boolean contain_digit = false;
        for (int i = 0; i < text.length(); i++) {
            if (isDigit(text.charAt(i))) {
                contain_digit = true;
                break;
            }
        }
        return contain_digit;
    }

    /**
     * isPunctuation includes spaces, braces and ';', so a segment holding any of these counts as
     * containing punctuation.
     */
    private static boolean containsPunctuation(String text) {
        if (TextUtils.isEmpty(text)) return false;

        boolean has_punctuation = false;
        for (int i = 0; i < text.length(); i++) {
            if (isPunctuation(text.charAt(i))) {
                has_punctuation = true;
                break;
            }
        }
        return has_punctuation;
    }

    /**
     * Walks the text one brace group at a time. Each '{' must be followed by a '}' with at least
     * three characters between them, no other brace inside, and exactly two non-empty fields split
     * by ';'. Text without any brace passes. Text holding a brace but no '{' fails. Example:
     * "{漢;かん}" passes. "{a;}" fails, because split drops the empty trailing field and leaves one
     * element.
     */
    public static boolean isValidFuriganaMarkup(String furigana_text) {
        if (TextUtils.isEmpty(furigana_text)) return false;
        if (!FuriganaUtils.hasBraces(furigana_text)) return true;


        String str = furigana_text;

        boolean first_furi = false;
        while (str.length() > 0) {
            int first_pos = str.indexOf("{");
            if (first_pos >= 0) {
                // Compares against str before it is cut at the '{', so a '}' earlier in the
                // remaining text rejects the whole markup.
                if (!str.contains("}") || str.indexOf("}") < first_pos)
                    return false;
                str = str.substring(first_pos);
                int last_pos = str.indexOf("}");

                // last_pos is counted from the '{', so a value under 4 means fewer than three
                // characters between the braces, which is too short for "x;y".
                if (last_pos < 4)
                    return false;

                String text_after_pos_stripped = str.substring(1, last_pos);
                if (text_after_pos_stripped.contains("{") || text_after_pos_stripped.contains("}"))
                    return false;

                String[] furi_text = str.substring(1, last_pos).split(";");
                if (furi_text.length != 2)
                    return false;
                if (TextUtils.isEmpty(furi_text[0]) || TextUtils.isEmpty(furi_text[1]))
                    return false;

                // Text between this group and the next '{' is skipped without any check.
                str = str.substring(last_pos + 1);
                first_furi = true;
            } else if (first_furi) {
                break;

            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Stricter than isValidFuriganaMarkup. Plain text with no braces passes that check but fails
     * here, because at least one '{', '}' and ';' must be present.
     */
    public static boolean isFuriganaMarkup(String furigana_text) {
        return !TextUtils.isEmpty(furigana_text) &&
                furigana_text.contains("{") &&
                furigana_text.contains("}") &&
                furigana_text.contains(";") &&
                isValidFuriganaMarkup(furigana_text);
    }

    private static String joinArray(String[] choices) {
        StringBuilder sb = new StringBuilder();
        for (String s : choices) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Find the range of needCheckAnswer that differs from rightAnswer.
     * The chosen parts are matched from the front to find the start of the range,
     * then from the back to find its end.
     */
    public static int[] compareAnswerRange(String[] combineChoices, ArrayList<Integer> choosedPartsList, String rightAnswer, String needCheckAnswer) {
        // The pool of characters offered by all choices. rightAnswer is filtered to these
        // characters, so characters of the right answer that no choice can produce do not count as
        // a difference.
        String all_parts = joinArray(combineChoices);
        String rightAnswer_text = keepCharsIn(rightAnswer, all_parts);
        String answer_text = removeSpaces(needCheckAnswer);
        // Returns null when any of the three texts is empty, including when no character of
        // rightAnswer occurs in any choice.
        if (TextUtils.isEmpty(rightAnswer_text) || TextUtils.isEmpty(answer_text) || TextUtils.isEmpty(needCheckAnswer))
            return null;

        int start_pos_prefix_ra = 0;
        int start_pos_prefix_nca = 0;
        int start_range_text = -1;
        int i = 0;
        // Forward pass. Each chosen part, with spaces removed, is searched in both texts from the
        // same offset; while both finds land at the same place, the parts agree. The first part
        // that lands elsewhere gives the start, taken as the raw part's position in
        // needCheckAnswer, which still has its spaces. Example: choices {"A","B","C"}, chosen
        // [0,2,1], answer "ACB", right "ABC". "A" is at 0 in both. "C" is then at 2 in "ABC" but
        // at 1 in "ACB", so the start is 1.
        for (; i < choosedPartsList.size(); i++) {
            String part = combineChoices[choosedPartsList.get(i)];
            String part_text = removeSpaces(part);
            if (TextUtils.isEmpty(part_text))
                continue;
            int pos_ra = rightAnswer_text.indexOf(part_text, start_pos_prefix_ra);
            // Both searches start from the offset reached in rightAnswer_text. That offset is
            // valid for answer_text only while every earlier part matched at the same place, which
            // the loop guarantees by breaking on the first mismatch.
            int pos_nca = answer_text.indexOf(part_text, start_pos_prefix_ra);
            if (pos_ra != pos_nca) {
                start_range_text = needCheckAnswer.indexOf(part, start_pos_prefix_nca);
                break;
            }
            start_pos_prefix_ra = pos_ra + part_text.length();
            // Keeps a separate offset in needCheckAnswer, because its spaces shift positions
            // relative to answer_text.
            start_pos_prefix_nca = needCheckAnswer.indexOf(part, start_pos_prefix_nca) + part.length();
        }

        // When the texts differ in length, the end cannot be found by matching from the back, so
        // the range runs to the end of needCheckAnswer. A start still at -1, meaning no mismatch
        // was found, becomes 0.
        if (rightAnswer_text.length() != answer_text.length()) {
            return new int[]{Math.max(0, start_range_text), needCheckAnswer.length()};
        }

        int start_pos_postfix_ra = rightAnswer_text.length() - 1;
        int start_pos_postfix_nca = needCheckAnswer.length() - 1;
        int end_range_text = -1;
        // Backward pass, mirroring the forward one with lastIndexOf. The first part found at
        // different places gives the exclusive end: the end of the raw part in needCheckAnswer. In
        // the example, "B" comes last in the order and sits at 1 in "ABC" but at 2 in "ACB", so
        // the end is 3 and the result is {1, 3}.
        for (i = choosedPartsList.size() - 1; i >= 0; i--) {
            String part = combineChoices[choosedPartsList.get(i)];
            String part_text = removeSpaces(part);
            if (TextUtils.isEmpty(part_text))
                continue;

            int pos_ra = rightAnswer_text.lastIndexOf(part_text, start_pos_postfix_ra);
            int pos_nca = answer_text.lastIndexOf(part_text, start_pos_postfix_ra);
            if (pos_ra != pos_nca) {
                end_range_text = needCheckAnswer.lastIndexOf(part, start_pos_postfix_nca) + part.length();
                break;
            }
            start_pos_postfix_ra = pos_ra - 1;
            start_pos_postfix_nca = needCheckAnswer.lastIndexOf(part, start_pos_postfix_nca) - 1;

        }
        // With no mismatch found from the back, the end falls back to the length of answer_text,
        // the space-free answer. The start may still be -1 here when the forward pass matched
        // every part.
        if (end_range_text == -1)
            end_range_text = answer_text.length();
        return new int[]{start_range_text, end_range_text};

    }

    /**
     * Looks at the next non-space character after pos, since getTextAt skips ASCII and ideographic
     * spaces. An empty text, the end of the text, or only spaces after pos all count as a break. A
     * negative pos that is not at the end gives false.
     */
    public static boolean isFollowedByBreak(String text, int pos) {
        if (TextUtils.isEmpty(text) || pos + 1 >= text.length())
            return true;
        if (pos < 0)
            return false;
        String next_char = getTextAt(text, pos + 1, 1);
        if (TextUtils.isEmpty(next_char))
            return true;
        return isBreakPunctuation(next_char.charAt(0));
    }

    /**
     * Extract certain language characters from text.
     * skip characters in furigana
     */
    private static List<String> extractChars(String text, boolean extract_kanji, boolean extract_alphabet, boolean extract_number) {
        List<String> result = new ArrayList<String>();
        if (TextUtils.isEmpty(text)) return result;

        // Collect the requested kinds of chars outside furigana

        boolean is_furigana = false;
        // The flag turns on at '{' and off at the next ';'. Characters of a group's first field
        // are therefore skipped, while its second field and all text outside groups are examined;
        // '{' and ';' themselves are never added. Kanji, Latin letters and digits are disjoint
        // classes, so each character is added at most once, as one string, in text order. Example:
        // "{漢;かん}A1" with letters and digits requested gives ["A", "1"].
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                is_furigana = true;
                continue;
            } else if (text.charAt(i) == ';') {
                is_furigana = false;
                continue;
            }

            if (extract_kanji && isKanji(text.charAt(i)) && !is_furigana)
                result.add(String.valueOf(text.charAt(i)));
            if (extract_alphabet && isLatinLetter(text.charAt(i)) && !is_furigana)
                result.add(String.valueOf(text.charAt(i)));
            if (extract_number && isDigit(text.charAt(i)) && !is_furigana) {
                result.add(String.valueOf(text.charAt(i)));
            }
        }

        return result;
    }

    /**
     * Pairs kanji characters with reading syllables one to one, then merges neighbours whose
     * reading is too long for kanaWeight. Pairing happens only when segment_list has exactly one
     * syllable per kanji character. Otherwise the whole word becomes the single group
     * "{kanji;furi}". The output always holds at least one brace group and is never empty.
     */
    private static String buildFuriganaSegments(String furi, String kanji, ArrayList<String> segment_list) {
        StringBuilder sb = new StringBuilder();

        // Combine furi pairs
        if (kanji.length() > 0 && segment_list.size() == kanji.length()) {
            ArrayList<String> furi_list = new ArrayList<String>();
            ArrayList<String> kanji_list = new ArrayList<String>();

            kanji_list.add(String.valueOf(kanji.charAt(0)));
            furi_list.add(segment_list.get(0));

            int i = 1;
            for (; i < kanji.length(); i++) {
                if (i >= segment_list.size())
                    break;

                // Combine furi pairs
                if (segment_list.get(i).length() > kanaWeight || furi_list.get(furi_list.size()-1).length() > kanaWeight * kanji_list.get(kanji_list.size()-1).length()) {
                    boolean has_merged = false;
                    int accu_furi_length = segment_list.get(i).length();
                    for (int j = furi_list.size() - 1; j >= 0; j--) {
                        accu_furi_length += furi_list.get(j).length();
                        if (accu_furi_length < kanaWeight * (furi_list.size() - j)) {
                            String new_kanji = joinRange(kanji_list, j, kanji_list.size() - 1);
                            String new_furi = joinRange(furi_list, j, furi_list.size() - 1);

                            removeRange(kanji_list, j, kanji_list.size() - 1);
                            removeRange(furi_list, j, furi_list.size() - 1);

                            kanji_list.add(new_kanji + kanji.charAt(i));
                            furi_list.add(new_furi + segment_list.get(i));
                            has_merged = true;
                            break;
                        }
                    }
                    if (!has_merged) {
                        String new_kanji = joinRange(kanji_list, 0, kanji_list.size() - 1);
                        String new_furi = joinRange(furi_list, 0, furi_list.size() - 1);

                        removeRange(kanji_list, 0, kanji_list.size() - 1);
                        removeRange(furi_list, 0, furi_list.size() - 1);

                        kanji_list.add(new_kanji + kanji.charAt(i));
                        furi_list.add(new_furi + segment_list.get(i));
                    }
                } else {
                    // Neither length limit is exceeded, so this kanji character and its syllable
                    // form their own group.
                    kanji_list.add(String.valueOf(kanji.charAt(i)));
                    furi_list.add(segment_list.get(i));
                }
            }
            // The two lists grow and shrink together, so their sizes match here and each group is
            // written as "{kanji;reading}". Example at weight 2: 漢字 with ["かん","じ"] gives
            // {漢;かん}{字;じ}.
            if (kanji_list.size() == furi_list.size()) {
                for (i = 0; i < kanji_list.size(); i++) {
                    sb.append("{" + kanji_list.get(i) + ";" + furi_list.get(i) + "}");
                }
                return sb.toString();
            }
        }

        sb.append("{" + kanji + ";" + furi + "}");
        return sb.toString();
    }

    /**
     * Keeps leading and trailing punctuation of kanji outside the braces and builds the reading
     * for the core between them; punctuation inside the core stays in it. The core is split by
     * syllables only when the reading is longer than one character and at most kanaWeight per core
     * character. Otherwise the core takes the whole reading. Example at weight 2: "「漢字」" with
     * "かんじ" gives 「{漢;かん}{字;じ}」.
     */
    private static String buildKanjiFurigana(String furi, String kanji) {
        StringBuilder sb = new StringBuilder();
        String result = "";
        int start_pos = 0;
        while (start_pos < kanji.length()) {
            if (!isPunctuation(kanji.charAt(start_pos)))
                break;
            start_pos++;
        }

        int end_pos = kanji.length() - 1;
        while (end_pos >= 0) {
            if (!isPunctuation(kanji.charAt(end_pos)))
                break;
            end_pos--;
        }

        // Every character is punctuation, so the two scans crossed and the whole text becomes one
        // group.
        if (start_pos > end_pos) {
            result = "{" + kanji + ";" + furi + "}";
        } else {
            String prefix = "";
            String segment1 = "";
            String segment2 = "";
            if (start_pos > 0)
                prefix = kanji.substring(0, start_pos);

            String postfix = "";
            if (end_pos < kanji.length() - 1) {
                postfix = kanji.substring(end_pos + 1);
                segment2 = kanji.substring(start_pos, end_pos + 1);
                if ( furi.length() > 1 && furi.length() <= kanaWeight * segment2.length()) {
                    ArrayList<String> segment_list = FuriganaUtils.splitKanaSyllables(furi);
                    segment1 = buildFuriganaSegments(furi, segment2, segment_list);
                    if (TextUtils.isEmpty(segment1)) {
                        segment1 = "";
                    }
                } else {
                    segment1 = "{" + kanji.substring(start_pos, end_pos+1) + ";" + furi + "}";
                }

            } else {
                segment2 = kanji.substring(start_pos);
                if ( furi.length() > 1 && furi.length() <= kanaWeight * segment2.length()) {
                    ArrayList<String> segment_list = FuriganaUtils.splitKanaSyllables(furi);
                    segment1 = buildFuriganaSegments(furi, segment2, segment_list);
                    if (TextUtils.isEmpty(segment1))
                        segment1 = "";
                } else {
                    segment1 = "{" + kanji.substring(start_pos) + ";" + furi + "}";
                }

            }

            result = prefix + segment1 + postfix;

        }

        return sb.append(result).toString();
    }

    /**
     * Returns the text with each "{a;b}" group replaced by its first field, and plain text kept.
     * "{}" is dropped, and a '{' with no later '}' ends the output there. A group without ';'
     * contributes its whole content. Empty input gives null. Example: "{食;た}べ{物;もの}" gives "食べ物".
     */
    public static String getKanjiText(String furigana_text) {
        if (TextUtils.isEmpty(furigana_text)) return null;

        StringBuilder sb = new StringBuilder();
        String str = furigana_text;
        while (str.length() > 0) {
            int start_pos = str.indexOf("{");
            if (start_pos >= 0) {
                if (start_pos > 0) {
                    sb.append(str.substring(0, start_pos));
                    str = str.substring(start_pos);
                }
                int end_pos = str.indexOf('}');
                if (end_pos >= 1) {
                    if (end_pos == 1)
                        str = str.substring(2);
                    else {
                        String[] kanji_furi = str.substring(1, end_pos).split(";");
                        sb.append(kanji_furi[0]);
                        str = str.substring(end_pos + 1);
                    }
                } else {
                    break;
                }
            } else {
                sb.append(str);
                str = "";
            }
        }

        return sb.toString();
    }

    /**
     * Check if there is kanji before this char. Kanji must not be in furigana.
     */
    public static boolean isAfterKanji(String text, int pos) {

        if (TextUtils.isEmpty(text) || pos < 0 || pos >= text.length())
            return false;

        // Walking backward, a '}' or full-width ')' marks the start of a reading, and ';' or
        // full-width '(' marks its end. Reading characters are skipped, so the base text before
        // them is checked. This covers both raw markup and the "base（reading）" form built by
        // convertToRomaji. Punctuation is skipped too, including ';', braces and spaces, and the
        // first remaining character decides. Example: in "{私;わたし}は", the walk from は skips "わたし"
        // and ';' and finds 私.
        boolean is_furigana = false;
        for (int j = pos - 1; j >= 0; j--) {
            char c = text.charAt(j);
            if (c == '\uff09' || c == '}')
                is_furigana = true;

            if (c == '\uff08' || c == ';')
                is_furigana = false;

            if (is_furigana || isPunctuation(c))
                continue;

            return isKanji(c);
        }

        return false;
    }

    /**
     * Counterpart of getKanjiText that keeps each group's second field. Every group longer than
     * "{}" needs a ';', because the lookup of the second field throws without one. Example:
     * "{食;た}べ{物;もの}" gives "たべもの".
     */
    public static String getKanaText(String furigana_text) {
        if (TextUtils.isEmpty(furigana_text)) return null;

        StringBuilder sb = new StringBuilder();
        String str = furigana_text;
        while (str.length() > 0) {
            int start_pos = str.indexOf("{");
            if (start_pos < 0) {
                sb.append(str);
                str = "";
                continue;
            }
            if (start_pos > 0) {
                sb.append(str.substring(0, start_pos));
                str = str.substring(start_pos);
            }

            int end_pos = str.indexOf('}');
            if (end_pos < 1)
                break;
            if (end_pos == 1) {
                str = str.substring(2);
                continue;
            } else {
                String[] kanji_furi = str.substring(1, end_pos).split(";");
                sb.append(kanji_furi[1]);
                str = str.substring(end_pos + 1);
            }

        }

        return sb.toString();
    }

    /**
     * Returns positions in furi that line up with kana segments of kanji_strings, or null when
     * nothing is left to align between the matched ends. Front matches come first, then middle
     * ones, then back ones. kanji_strings is changed in place when neighbouring segments are
     * merged, and buildMixedFurigana relies on the changed list afterwards.
     */
    private static ArrayList<Integer> matchKanaToKanji(String furi, String kanji, ArrayList<String> kanji_strings) {
        // Now have furi and kanji string, then need to establish relationship between
        // them

        // Here is the algorithm:
        // (1) Match kana from the front and from the back, skipping punctuation
        // (2) For each character, start from front to back, make sure every kana in
        // kanji appears in furi in the same order

        ArrayList<Integer> kana_index_list = new ArrayList<Integer>();
        ArrayList<Integer> kana_index_list2 = new ArrayList<Integer>();
        int start_kanji_pos = 0;
        int start_furi_pos = 0;
        // Each kana that agrees records its furi index. The pass stops at the first kanji segment
        // or at a kana that differs.
        while (start_kanji_pos < kanji_strings.size() &&
                start_furi_pos < furi.length()) {
            if (isKana(kanji_strings.get(start_kanji_pos).charAt(0)) &&
                    kanji_strings.get(start_kanji_pos).charAt(0) == furi.charAt(start_furi_pos)) {
                kana_index_list.add(start_furi_pos);

                start_kanji_pos++;
                start_furi_pos++;
            } else if (containsPunctuation(kanji_strings.get(start_kanji_pos))) {
                start_kanji_pos++;
            } else {
                break;
            }
        }

        int end_kanji_pos = kanji_strings.size() - 1;
        int end_furi_pos = furi.length() - 1;
        // Inserting at index 0 keeps kana_index_list2 in ascending order while the pass walks
        // backward.
        while (end_kanji_pos >= 0 && end_furi_pos >= 0) {
            if (isKana(kanji_strings.get(end_kanji_pos).charAt(0)) &&
                    kanji_strings.get(end_kanji_pos).charAt(0) == furi.charAt(end_furi_pos)) {
                kana_index_list2.add(0, end_furi_pos);

                end_kanji_pos--;
                end_furi_pos--;
            } else if (containsPunctuation(kanji_strings.get(end_kanji_pos))) {
                end_kanji_pos--;
            } else {
                break;
            }
        }

        // Cac truong hop khong can xet
        end_kanji_pos++;
        // Turns both ends into exclusive bounds. If the front and back passes met or crossed in
        // either string, there is no middle left, and null tells the caller to fall back to
        // whole-word groups.
        end_furi_pos++;
        if (start_kanji_pos >= end_kanji_pos || start_furi_pos >= end_furi_pos) {
            return null;
        }

        // Check if has kana
        if (!hasKanaInRange(kanji_strings, start_kanji_pos, end_kanji_pos)) {
            // With no kana in the middle there is nothing more to anchor on, so only the front and
            // back positions are returned.
            if (kana_index_list2.size() != 0)
                kana_index_list.addAll(kana_index_list2);
            return kana_index_list;
        }

        int kanji_pos_hole = start_kanji_pos;
        int furi_pos_hole = start_furi_pos;
        String part = "";

        // Segment and reading positions advance together, one step per segment. The reading
        // position also moves forward inside the loop while it searches for a kana.
        for (; kanji_pos_hole < end_kanji_pos && furi_pos_hole < end_furi_pos; kanji_pos_hole++, furi_pos_hole++) {
            part = kanji_strings.get(kanji_pos_hole);
            if (!isKana(part.charAt(0))) {
                // A non-kana segment right after a kanji or alphanumeric segment in the middle is
                // merged into it: the joined string is inserted and both originals are removed.
                // The pass then stops, because the indices after that point have shifted.
                if (kanji_pos_hole - 1 >= start_kanji_pos
                        && containsKanjiOrAlnum(kanji_strings.get(kanji_pos_hole - 1))) {
                    kanji_strings.add(kanji_pos_hole - 1, kanji_strings.get(kanji_pos_hole - 1) + kanji_strings.get(kanji_pos_hole));
                    kanji_strings.remove(kanji_pos_hole);
                    kanji_strings.remove(kanji_pos_hole);
                    break;

                } else {
                    continue;
                }
            }

            while (true) {
                // Scans the reading forward from furi_pos_hole until it meets the segment's kana.
                if (part.charAt(0) == furi.charAt(furi_pos_hole)) {
                    // The position is accepted when it is the last place that kana occurs before
                    // the back-matched part, so no later occurrence could compete. Example: 食べ物
                    // with たべもの splits as [食, べ, 物]. Neither end matches, the middle finds the
                    // only べ at reading index 1, and the result is [1].
                    if (furi.lastIndexOf(part, end_furi_pos - 1) == furi_pos_hole) {
                        kana_index_list.add(furi_pos_hole);
                        break;
                    }
                    // A second test looks at the joined remaining segments. When it passes and
                    // they hold no kanji or alphanumerics, the kana's last occurrence in the
                    // unmatched reading is recorded instead.
                    if (joinRange(kanji_strings, kanji_pos_hole, end_kanji_pos - 1).lastIndexOf(part, end_kanji_pos - 1) == kanji_pos_hole &&
                            !containsKanjiOrAlnum(joinRange(kanji_strings, kanji_pos_hole, end_kanji_pos - 1))) {
                        kana_index_list.add(furi.lastIndexOf(part, end_furi_pos - 1));
                        break;
                    }

                    // When the kana cannot be placed, a preceding kanji or alphanumeric segment
                    // absorbs it. end_kanji_pos and kanji_pos_hole step back so the loop bounds
                    // follow the shorter list, and nothing is recorded for that kana.
                    if (kanji_pos_hole - 1 >= start_kanji_pos &&
                            containsKanjiOrAlnum(kanji_strings.get(kanji_pos_hole - 1))) {
                        kanji_strings.add(kanji_pos_hole - 1, kanji_strings.get(kanji_pos_hole - 1) + kanji_strings.get(kanji_pos_hole));

                        kanji_strings.remove(kanji_pos_hole);
                        kanji_strings.remove(kanji_pos_hole);
                        end_kanji_pos--;
                        kanji_pos_hole--;
                    }


                    break;

                } else if (furi_pos_hole >= furi.length() - 1) {
                    break;
                } else {
                    furi_pos_hole++;

                }

            }
        }

        if (kana_index_list2.size() != 0)
            kana_index_list.addAll(kana_index_list2);
        return kana_index_list;

    }

    /**
     * Collects every group as a FuriganaSegment of its two fields, in order, ignoring text outside
     * groups. Returns null for empty input, for "{}", or for a '{' without a later '}'. Each group
     * must contain ';', or the lookup of the second field throws.
     */
    public static ArrayList<FuriganaSegment> parseFuriganaPairs(String furigana_text) {
        if (TextUtils.isEmpty(furigana_text)) return null;

        ArrayList<FuriganaSegment> result = new ArrayList<FuriganaSegment>();

        String str = furigana_text;
        while (str.length() > 0) {
            int start_pos = str.indexOf('{');
            if (start_pos >= 0) {
                str = str.substring(start_pos);
                int end_pos = str.indexOf('}');
                if (end_pos <= 1) {
                    return null;
                }
                String[] furi_text = str.substring(1, end_pos).split(";");

                String kanji = furi_text[0];
                String kana = furi_text[1];
                result.add(new FuriganaSegment(kanji, kana));

                str = str.substring(end_pos + 1);
            } else {
                str = "";
            }
        }

        return result;

    }

    /**
     * Check if char at position pos is followed by kanji, skipping punctuation.
     *
     * @return if kanji is after pos
     */
    public static boolean isFollowedByKanji(String text, int pos) {
        if (TextUtils.isEmpty(text) || pos < 0 || pos >= text.length())
            return false;

        // Punctuation is skipped, which includes braces, ';' and spaces. A '{' right after pos is
        // therefore passed over, and the first character of that group is tested.
        for (int j = pos + 1; j < text.length(); j++) {
            char c = text.charAt(j);

            if (isPunctuation(c))
                continue;

            return isKanji(c);
        }

        return false;
    }

    /**
     * Builds the run of characters around pos. On each side it stops at break punctuation or at
     * another copy of the character at pos, and it drops ASCII spaces. isWaReading matches
     * sentence patterns against this run. Example: "これはペンです。" at は gives "これはペンです".
     */
    private static String extractWordAround(String text, int pos) {
        if (TextUtils.isEmpty(text) || pos < 0 || pos >= text.length())
            return "";

        char start_c = text.charAt(pos);

        StringBuilder sb = new StringBuilder();

        for (int j = pos - 1; j >= 0; j--) {
            char c = text.charAt(j);
            if (c == start_c || isBreakPunctuation(c))
                break;
            if (c != ' ')
                sb.append(c);
        }
        sb.reverse();

        sb.append(start_c);

        for (int j = pos + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == start_c || isBreakPunctuation(c))
                break;
            if (c != ' ')
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Groups a kana reading into syllables. A small ゃ/ゅ/ょ joins a preceding i-row consonant kana,
     * and ん and っ join the preceding syllable. A vowel kana joins when it follows a matching row:
     * あ after a-row or ゃ, い after i- or e-row, う after u- or o-row or ゅ/ょ, え after e-row, お after
     * o-row. The first character and any katakana each start a syllable of their own. Example:
     * "きょうと" gives ["きょう", "と"].
     */
    private static ArrayList<String> splitKanaSyllables(String furi) {
        ArrayList<String> segment_list = new ArrayList<String>();
        for (int j = 0; j < furi.length(); j++) {
            if (j - 1 >= 0 && isSmallYaYuYo(furi.charAt(j)) && isIVowelKana(furi.charAt(j - 1))) {
                // Replaces the last syllable with itself plus this character. The joined string is
                // inserted before it, then the old element, now last, is removed.
                segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                segment_list.remove(segment_list.size() - 1);
            } else if (j - 1 >= 0 && isVowelKana(furi.charAt(j))) {
                switch (furi.charAt(j)) {
                    case 'あ':
                        if (isAVowelKana(furi.charAt(j - 1)) || furi.charAt(j - 1) == 'ゃ') {
                            segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                            segment_list.remove(segment_list.size() - 1);
                        } else {
                            segment_list.add(String.valueOf(furi.charAt(j)));
                        }
                        break;
                    case 'い':
                        if (isIRowKana(furi.charAt(j - 1)) || isERowKana(furi.charAt(j - 1))) {
                            segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                            segment_list.remove(segment_list.size() - 1);
                        } else {
                            segment_list.add(String.valueOf(furi.charAt(j)));
                        }
                        break;
                    case 'う':
                        if (isURowKana(furi.charAt(j - 1)) || isORowKana(furi.charAt(j - 1)) || furi.charAt(j - 1) == 'ゅ' || furi.charAt(j - 1) == 'ょ') {
                            segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                            segment_list.remove(segment_list.size() - 1);
                        } else {
                            segment_list.add(String.valueOf(furi.charAt(j)));
                        }
                        break;
                    case 'え':
                        if (isERowKana(furi.charAt(j - 1))) {
                            segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                            segment_list.remove(segment_list.size() - 1);
                        } else {
                            segment_list.add(String.valueOf(furi.charAt(j)));
                        }
                        break;
                    case 'お':
                        if (isORowKana(furi.charAt(j - 1))) {
                            segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                            segment_list.remove(segment_list.size() - 1);
                        } else {
                            segment_list.add(String.valueOf(furi.charAt(j)));
                        }
                        break;

                }
            } else if (j - 1 >= 0 && (isKanaN(furi.charAt(j)) || isSmallTsu(furi.charAt(j)))) {
                segment_list.add(segment_list.size() - 1, segment_list.get(segment_list.size() - 1) + String.valueOf(furi.charAt(j)));
                segment_list.remove(segment_list.size() - 1);
            } else {
                segment_list.add(String.valueOf(furi.charAt(j)));
            }
        }

        return segment_list;
    }

    /**
     * Find the range of the word inside the kanji text of furigana_text.
     * A part of jp_word in square brackets is looked up first, then kanji, then furi.
     *
     * @return start and end of the range, or -1, -1 when not found
     */
    public static int[] findHighlightRange(String furi, String kanji, String jp_word, String furigana_text) {
        String p = getKanjiText(furigana_text);
        if (TextUtils.isEmpty(p)) return new int[]{-1, -1};

        // Only the first bracketed part of jp_word is tried. It must have at least one character
        // between the brackets and occur in the kanji text; otherwise the search moves on to kanji
        // and then furi.
        Pattern pattern = Pattern.compile("\\[.*?\\]");
        Matcher matcher = pattern.matcher(jp_word);
        boolean match = false;
        while (matcher.find()) {
            match = true;
            break;
        }
        if (match) {
            String word = matcher.group(0);
            if (word.length() > 2) {
                word = word.substring(1, word.length() - 1);
                int range = p.indexOf(word);
                if (range >= 0) {
                    return new int[]{range, range + word.length()};
                }
            }
        }
        // The full-width tilde is removed from both. If that leaves furi empty, furi keeps its
        // value; if it leaves kanji empty, kanji is replaced by furi.
        String strippedFuri = furi.replace("\uff5e", "");
        furi = strippedFuri.length() == 0 ? furi : strippedFuri;
        String strippedKanji = kanji.replace("\uff5e", "");
        kanji = strippedKanji.length() == 0 ? furi : strippedKanji;

        // The first occurrence wins and the returned end is exclusive. Positions index the kanji
        // text, which mapRange can turn into markup positions.
        if (p.contains(kanji)) {
            int range = p.indexOf(kanji);
            return new int[]{range, range + kanji.length()};
        } else if (p.contains(furi)) {
            int range = p.indexOf(furi);
            return new int[]{range, range + furi.length()};
        }

        return new int[]{-1, -1};
    }

    /**
     * Cuts the reading into pieces around the given positions. Each listed position becomes a
     * one-character piece, and each gap before, between or after them becomes one piece. Positions
     * are taken to ascend. Returns null for an empty list. Example: "たべもの" with [1] gives ["た",
     * "べ", "もの"].
     */
    private static ArrayList<String> splitKanaByIndices(String lane, ArrayList<Integer> kana_index_list) {
        ArrayList<String> furi_strings = new ArrayList<String>();
        if (kana_index_list.size() == 0) {
            return null;
        }

        if (kana_index_list.get(0) == 0)
            furi_strings.add(String.valueOf(lane.charAt(0)));
        else {
            furi_strings.add(lane.substring(0, kana_index_list.get(0)));
            furi_strings.add(String.valueOf(lane.charAt(kana_index_list.get(0))));
        }

        int i = 1;
        for (; i < kana_index_list.size(); i++) {
            // A position past the reading's length ends the loop early. The tail check below then
            // uses the last position that was kept.
            if (kana_index_list.get(i) > lane.length())
                break;

            if (kana_index_list.get(i) - kana_index_list.get(i - 1) > 1) {
                furi_strings.add(lane.substring(kana_index_list.get(i - 1) + 1, kana_index_list.get(i)));
            }
            furi_strings.add(String.valueOf(lane.charAt(kana_index_list.get(i))));

        }
        if (kana_index_list.get(i - 1) < lane.length() - 1) {
            furi_strings.add(lane.substring(kana_index_list.get(i - 1) + 1));
        }

        return furi_strings;
    }

    private static String asKana(String text) {
        return text + "";
    }

    /**
     * Finds the pattern anywhere in text, not as a full match, and compiles it on every call.
     */
    private static boolean matchesPattern(String text, String pattern) {
        if (TextUtils.isEmpty(text)) return false;

        Pattern p_comp = Pattern.compile(pattern);
        Matcher m_found = p_comp.matcher(text);
        return m_found.find();
    }

    /**
     * For a kanji-only word of two or more characters whose reading has no katakana, syllable
     * pairing decides. buildFuriganaSegments always returns at least one group, so this path
     * returns whenever it is taken. Otherwise equal lengths pair character by character, and
     * anything else becomes one group. Example at weight 2: 漢字 with かんじ gives {漢;かん}{字;じ}.
     */
    private static String buildSimpleFurigana(String furi, String kanji) {
        StringBuilder sb = new StringBuilder();

        if (!containsKatakana(furi) && kanji.length() > 1) {
            ArrayList<String> segment_list = FuriganaUtils.splitKanaSyllables(furi);
            String result = buildFuriganaSegments(furi, kanji, segment_list);
            if (!TextUtils.isEmpty(result))
                return result;
        }

        if (furi.length() == kanji.length()) {
            for (int i = 0; i < kanji.length(); i++) {
                sb.append("{" + kanji.charAt(i) + ";" + furi.charAt(i) + "}");
            }
        } else {
            sb.append("{" + kanji + ";" + furi + "}");
        }
        return sb.toString();
    }

    /**
     * Removes elements start through end inclusive, which is end - start + 1 of them, by removing
     * at start repeatedly. An empty list, a negative index, a reversed range or an index past the
     * end leaves the list untouched and returns false.
     */
    private static boolean removeRange(ArrayList<String> data, int start, int end) {
        if (data == null || data.size() == 0) return false;
        int num_of_remove = end - start;

        if (num_of_remove < 0 || start < 0 || end < 0 || start >= data.size() || end >= data.size())
            return false;

        for (int i = 0; i <= num_of_remove; i++) {
            data.remove(start);
        }
        return true;
    }

    /**
     * Aligns a reading with a word that mixes kanji with kana or punctuation. Equal lengths
     * without punctuation pair character by character and leave kana bare, so 食べる with たべる gives
     * {食;た}べる. Otherwise kana shared by word and reading anchor a split of the reading into one
     * piece per non-punctuation segment. Example: 食べ物 with たべもの gives {食;た}べ{物;もの}. When alignment
     * fails, a word longer than one character with punctuation goes to buildKanjiFurigana; any
     * other word becomes one group.
     */
    private static String buildMixedFurigana(String furi, String kanji, ArrayList<String> kanji_strings) {
        StringBuilder sb = new StringBuilder();
        if (furi.length() == kanji.length()
                && !containsPunctuation(furi) && !containsPunctuation(kanji)) {

            // Same length: align kanji and furi one by one
            for (int i = 0; i < kanji.length(); i++) {
                if (isKana(kanji.charAt(i)))
                    sb.append(kanji.charAt(i));
                else
                    sb.append("{" + kanji.charAt(i) + ";" + furi.charAt(i) + "}");
            }
            return sb.toString();
        }


        // This call can change kanji_strings in place. The count check and the pairing loop below
        // work on the changed segments.
        ArrayList<Integer> kana_index_list = matchKanaToKanji(furi, kanji, kanji_strings);

        // Unable to establish relationship, then use this
        if (kana_index_list == null || kana_index_list.size() == 0) {
            if (kanji.length() > 1 &&
                    containsPunctuation(kanji)) {
                return buildKanjiFurigana(furi, kanji);

            } else {
                sb.append("{" + kanji + ";" + furi + "}");
                return sb.toString();
            }

        }


        ArrayList<String> furi_strings = splitKanaByIndices(furi, kana_index_list);

        // Kana parts must match the parts that are not punctuation
        if (furi_strings.size() != countNonPunctuation(kanji_strings)) {
            if (kanji.length() > 1 &&
                    containsPunctuation(kanji)) {
                return buildKanjiFurigana(furi, kanji);

            } else {
                sb.append("{" + kanji + ";" + furi + "}");
                return sb.toString();
            }
        }

        // no_punctuation_skip counts the punctuation segments seen so far, so p is the index of
        // the reading piece that belongs to segment i.
        int no_punctuation_skip = 0;
        int i = 0;
        for (; i < kanji_strings.size(); i++) {
            int p = i - no_punctuation_skip;
            if (p >= furi_strings.size())
                break;
            if (containsKanjiOrAlnum(kanji_strings.get(i))) {
                // A multi-character kanji segment splits its piece further by syllables. A single
                // character takes the whole piece.
                if (kanji_strings.get(i).length() > 1) {
                    ArrayList<String> segment_list = FuriganaUtils.splitKanaSyllables(furi_strings.get(p));
                    String result = buildFuriganaSegments(furi_strings.get(p), kanji_strings.get(i), segment_list);
                    if (!TextUtils.isEmpty(result)) {
                        sb.append(result);
                    }
                } else {
                    sb.append("{" + kanji_strings.get(i) + ";" + furi_strings.get(p) + "}");
                }
            } else if (containsPunctuation(kanji_strings.get(i))) {
                sb.append(kanji_strings.get(i));
                no_punctuation_skip++;
            } else if (kanji_strings.get(i).equals(furi_strings.get(p))) {
                sb.append(furi_strings.get(p));
            } else {
                return "{" + kanji + ";" + furi + "}";
            }
        }

        // If the reading pieces ran out first, the remaining segments are appended as plain text
        // without readings.
        if (i < kanji_strings.size()) {
            for (int j = i; j < kanji_strings.size(); j++) {
                sb.append(kanji_strings.get(j));
            }
        }

        return sb.toString();
    }

    /**
     * Drops ASCII spaces and ideographic spaces (U+3000). Empty or null input gives "".
     */
    private static String removeSpaces(String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if ( text.charAt(i) != ' ' && text.charAt(i) != '\u3000')
                sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Extract alphabet characters from text
     *
     * @return All latin letters in text
     */
    public static List<String> extractAlphabet(String all_parts) {
        return extractChars(all_parts, false, true, false);
    }

    /**
     * Keep the characters of lane, without spaces, that are also found in text.
     *
     * @return null when lane or text is empty
     */
    private static String keepCharsIn(String lane, String text) {
        if (TextUtils.isEmpty(lane) ||
                TextUtils.isEmpty(text)) return null;
        StringBuilder sb = new StringBuilder();

        // Each character of lane is tested for presence anywhere in text, so order and counts in
        // text do not matter. Example: lane "A B X" with text "AB" gives "AB".
        for (int i = 0; i < lane.length(); i++) {
            if (lane.charAt(i) == ' ' || lane.charAt(i) == '\u3000') continue;
            if (text.contains(String.valueOf(lane.charAt(i)))) {
                sb.append(lane.charAt(i));
            }
        }

        return sb.toString();
    }

    public static List<String> extractKanji(String text) {
        // Uses the first-field skipping of extractChars, so kanji in the first field of a group
        // are not returned.
        return extractChars(text, true, false, false);
    }

    public static List<String> extractNumbers(String text) {
        return extractChars(text, false, false, true);
    }


    /**
     * Check if は at pos is read as "ha".
     */
    private static boolean isHaReading(String text, int pos) {
        // は before
        if ("はは".equals(getEndingText(text, pos, 2))) {
            return true;
        }

        // は after
        if ("はは".equals(getTextAt(text, pos, 2))) {
            return true;
        }

        // Reads two characters from pos without skipping spaces. "はい" counts as ha when a break
        // follows い, or when neither neighbour of the pair is hiragana. Otherwise it is left to
        // the later checks.
        String sub_3 = getSubstringSkipSpaces(text, pos, 2, false);
        if ("はい".equals(sub_3)) {
            if (isFollowedByBreak(text, pos + 1)) {
                return true;
            }
            // The single characters just before は and just after い, taken without skipping spaces.
            // A missing neighbour counts as not hiragana.
            String wo_prev = getSubstringSkipSpaces(text, pos - 1, 1, false);
            String wo_next = getSubstringSkipSpaces(text, pos + 2, 1, false);
            if ((TextUtils.isEmpty(wo_prev) || !isHiragana(wo_prev.charAt(0)))
                    && (TextUtils.isEmpty(wo_next) || !isHiragana(wo_next.charAt(0)))) {
                return true;
            }
        }
        // はっ
        if ("はっ".equals(sub_3)) {
            return true;
        }
        // "はじめまして",
        if ("はじめまして".equals(getTextAt(text, pos, 6))) {
            return true;
        }
        // Starts one character before pos so that は is the second character of the word. At pos 0
        // the lookup gets a negative position and returns "".
        if ("おはよう".equals(getTextAt(text, pos - 1, 4))) {
            return true;
        }

        return false;
    }

    /**
     * Assigns a reading to each は outside full-width parentheses, in the "base（reading）" form
     * built by convertToRomaji, keyed by its index in that text. Returns null when the text has no
     * は.
     */
    private static Map<Integer, String> collectHaReadings(String text) {
        if (TextUtils.isEmpty(text) || !text.contains("は")) return null;
        Map<Integer, String> ha_reading = new HashMap<>();

        boolean is_kana = true;
        for (int i = 0; i < text.length(); i++) {
            char current_char = text.charAt(i);
            if (current_char == '（') {
                is_kana = false;
                continue;
            } else if (current_char == '）') {
                is_kana = true;
                continue;
            }
            if (current_char == 'は' && is_kana) {
                String reading = resolveHaReading(text, i);
                ha_reading.put(i, reading);
            }

            // Stops once no later は exists, so the tail of the text is not scanned.
            if (text.indexOf("は", i + 1) < 0)
                break;
        }

        return ha_reading;
    }

    /**
     * Reads wordSize non-space characters starting wordSize - 1 characters before startPos,
     * clamped to 0, so for a space-free text the result ends at startPos. Example: "これは" at 2 with
     * size 3 gives "これは". Near the start of the text, or with spaces in between, it can reach past
     * startPos.
     */
    private static String getEndingText(String text, int startPos, int wordSize) {
        if (TextUtils.isEmpty(text) || startPos < 0 || startPos >= text.length()) return "";
        int limit_size = Math.max(1, wordSize);
        return getSubstringSkipSpaces(text, Math.max(0, (startPos - limit_size + 1)), limit_size, true);
    }

    /**
     * Same idea as collectHaReadings, but on raw markup. Every '{', ';' and '}', and every
     * character of a group's first field, is counted as removed, so the key i - removed_furigana
     * is the index of that は in getKanaText's output. Only は outside groups is classified, since
     * is_kana stays false from '{' to '}'. Example: in "{私;わたし}は", は is at 7 with 4 removed, so
     * its key is 3, its index in "わたしは".
     */
    private static Map<Integer, String> collectHaReadingsWithOffsets(String text) {
        if (TextUtils.isEmpty(text) || !text.contains("は")) return null;
        Map<Integer, String> ha_reading = new HashMap<>();

        int removed_furigana = 0;
        boolean is_furigana = false;
        boolean is_kana = true;
        for (int i = 0; i < text.length(); i++) {
            char current_char = text.charAt(i);
            if (current_char == '{') {
                is_furigana = true;
                is_kana = false;
                removed_furigana++;
                continue;
            } else if (current_char == '}') {
                is_kana = true;
                removed_furigana++;
                continue;
            } else if (current_char == ';') {
                removed_furigana++;
                is_furigana = false;
                continue;
            } else if (is_furigana) {
                removed_furigana++;
            }

            if (current_char == 'は' && is_kana) {
                String reading = resolveHaReading(text, i);
                ha_reading.put(i - removed_furigana, reading);
            }

            if (text.indexOf("は", i + 1) < 0)
                break;
        }

        return ha_reading;
    }


    /**
     * wordSize non-space characters starting at pos; "" when pos is outside the text.
     */
    private static String getTextAt(String text, int pos, int wordSize) {
        return getSubstringSkipSpaces(text, pos, wordSize, true);
    }

    /**
     * Map a range in the kanji text of furigana_text to the matching range in furigana_text.
     *
     * @return start and end positions inside furigana_text
     */
    public static int[] mapRange(int[] highlight_range, String furigana_text) {
        int start_pos = 0;
        int end_pos = 0;
        int exclusive_index = 0;
        int cur = 0;
        // exclusive_index counts characters of the kanji text while cur moves through the markup,
        // and each character of a group's first field counts once. The start maps to the group's
        // '{'. An end that falls inside a group, rather than on its first character, moves past
        // '}' so the whole group is covered. Every '{' must be closed. Example: "{食;た}べる" with {0,
        // 1} gives {0, 5}.
        while (cur < furigana_text.length()) {
            if (furigana_text.charAt(cur) == '{') {
                int c_end = furigana_text.indexOf('}', cur);
                String[] s = furigana_text.substring(cur + 1, c_end).split(";");
                for (int i = 0; i < s[0].length(); i++) {
                    if (exclusive_index == highlight_range[0]){
                        start_pos = cur;
                    }

                    if (exclusive_index == highlight_range[1]) {
                        if (i == 0) {
                            end_pos = cur;
                        } else {
                            end_pos = c_end + 1;
                        }
                    }

                    exclusive_index++;
                }

                // Once an end is found inside a group, the walk stops. Otherwise it jumps past
                // '}', and continue skips the shared increments below, because the group's
                // characters were already counted.
                if (end_pos != 0) {
                    break;
                } else {
                    cur = c_end + 1;
                    continue;
                }
            } else {
                if (exclusive_index == highlight_range[0])
                    start_pos = cur;
                if (exclusive_index == highlight_range[1]) {
                    end_pos = cur;
                    break;
                }
            }

            exclusive_index++;
            cur++;
        }
        // 0 doubles as "not set" for both positions. An end that is never reached runs to the text
        // end when the start was found.
        if (end_pos == 0 && (start_pos != 0 || (highlight_range[0] == 0 && highlight_range[1] > 0))) {
            end_pos = furigana_text.length();
        }

        return new int[]{start_pos, end_pos};

    }

    /**
     * Build furigana for a word from the furigana library.
     *
     * @return furigana of word contains braces or pure word when no furigana exists.
     */
    public static String buildFuriganaForWord(String word, ArrayList<FuriganaSegment> furiLib) {
        if (TextUtils.isEmpty(word) || furiLib == null) return null;
        StringBuilder sb = new StringBuilder();
        // A word equal to the kanji of a single library entry becomes that one group.
        for (int i = 0; i < furiLib.size(); i++) {
            if (word.equals(furiLib.get(i).kanji) && !isRepeatedWord(word, furiLib)) {
                sb.append("{" + furiLib.get(i).kanji + ";" + furiLib.get(i).kana + "}");
                return sb.toString();
            }
        }

        // Otherwise entries are tried in library order. Each one found in the remaining word and
        // listed only once emits the part before it, resolved by a recursive call, then its own
        // group, and the word shrinks to what follows. An entry that occurs only before the
        // current cut is not found, and leftover text is appended plain. Example: with 食→た and
        // 物→もの, "食べ物" gives {食;た}べ{物;もの}.
        for (int i = 0; i < furiLib.size(); i++) {
            if (word.contains(furiLib.get(i).kanji) && !isRepeatedWord(furiLib.get(i).kanji, furiLib)) {
                int start_pos = word.indexOf(furiLib.get(i).kanji);
                if (start_pos > 0) {
                    sb.append(buildFuriganaForWord(word.substring(0, start_pos), furiLib));
                }
                sb.append("{" + furiLib.get(i).kanji + ";" + furiLib.get(i).kana + "}");
                word = word.substring(start_pos + furiLib.get(i).kanji.length());

            }
        }
        if (word.length() > 0)
            sb.append(word);

        return sb.toString();
    }

    /**
     * Normalizes the markup, rewrites each "{a;b}" as "a（b）" by turning every ';' into '（',
     * classifies each は outside the parentheses, and hands text and readings to
     * KanaInputConverter. Empty text, or text with no kana, gives "".
     */
    public static String convertToRomaji(String furigana_text) {
        if (TextUtils.isEmpty(furigana_text) || !containsKana(furigana_text)) return "";
        String temp_text = normalizeFurigana(furigana_text);
        temp_text = temp_text.replaceAll("\\{", "");
        temp_text = temp_text.replaceAll(";", "（");
        temp_text = temp_text.replaceAll("\\}", "）");
        // Keys are indices in temp_text, the same string passed to the converter, so the two stay
        // aligned.
        Map<Integer, String> ha_reading = collectHaReadings(temp_text);
        return KanaInputConverter.getInstance().convertRomaji(temp_text, ha_reading);
    }

    /**
     * Each kana or punctuation character becomes its own segment, and each run of other characters
     * (kanji, digits, letters) forms one segment, in text order. Example: "「今日」は" gives ["「",
     * "今日", "」", "は"]. Empty text gives an empty list.
     */
    private static ArrayList<String> splitKanjiSegments(String text) {
        ArrayList<String> segment_list = new ArrayList<String>();
        int prev_pos = -1;
        int start_pos = 0;
        int cur = 0;
        while (cur < text.length()) {
            // start_pos of -1 means the previous character closed a segment, so a new run begins
            // here.
            if (start_pos == -1)
                start_pos = cur;
            cur++;
            if (isKana(text.charAt(cur - 1)) || isPunctuation(text.charAt(cur - 1))) {
                if (start_pos != cur - 1) {
                    segment_list.add(text.substring(start_pos, cur - 1));
                }
                segment_list.add(text.substring(cur - 1, cur));
                start_pos = -1;
                prev_pos = cur - 1;
            }
        }
        // A run at the end of the text is never closed inside the loop, so it is added here.
        if (prev_pos < text.length() - 1)
            segment_list.add(text.substring(prev_pos + 1, text.length()));

        return segment_list;
    }

    public static String convertToKanaText(String furigana_text) {
        if (TextUtils.isEmpty(furigana_text) || !containsKana(furigana_text)) return "";

        // Positions are computed on the raw markup but keyed by index in the kana text. This lines
        // them up with the getKanaText output passed to the converter.
        Map<Integer, String> ha_reading = collectHaReadingsWithOffsets(furigana_text);

        String kana_text = getKanaText(furigana_text);
        return KanaInputConverter.getInstance().convertText(kana_text, ha_reading);
    }

    /**
     * Collects up to wordSize characters, at least one, from pos. When skipping, ASCII and
     * ideographic spaces do not count toward the size. Returns "" for an empty text or a pos
     * outside it; near the end of the text the result can be shorter.
     */
    private static String getSubstringSkipSpaces(String text, int pos, int wordSize, boolean skipWhiteSpace) {
        if (TextUtils.isEmpty(text) || pos < 0 || pos >= text.length()) return "";
        int limit_size = Math.max(1, wordSize);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (skipWhiteSpace && (c == ' ' || c == '\u3000')) {
                pos++;
                continue;
            }
            sb.append(c);
            pos++;
            i++;
            if (i >= limit_size)
                break;
        }
        return sb.toString();
    }

    /**
     * The "ha" checks run before the "wa" checks, so a は matching both gets "ha". A は matching
     * neither gets "ha/wa".
     */
    private static String resolveHaReading(String text, int pos) {
        if (isHaReading(text, pos)) {
            return "ha";
        }

        if (isWaReading(text, pos)) {
            return "wa";
        }
        return "ha/wa";
    }

    /**
     * Joins elements start through end inclusive, and callers pass bounds within the list. An
     * empty or null list gives "".
     */
    private static String joinRange(List list, int start, int end) {
        if (list == null || list.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = start; i <= end; i++) {
            sb.append(String.valueOf(list.get(i)));
        }
        return sb.toString();
    }

    /**
     * Rebuilds the trimmed markup so that each group is split into finer groups by
     * buildFuriganaWithWeight at weight 200, which also leaves kanaWeight at 200 for later calls.
     * Groups whose first field has digits or punctuation, groups without exactly two fields, and
     * text outside groups are copied as they are. "{}" is dropped, and so is everything from a '{'
     * that has no later '}'. Example: "{食べ物;たべもの}" gives "{食;た}べ{物;もの}".
     */
    public static String normalizeFurigana(String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder sb = new StringBuilder();
        String str = text.trim();

        while (str.length() > 0) {
            int start_pos = str.indexOf('{');
            if (start_pos < 0) {
                sb.append(str);
                str = "";
                continue;
            } else if (start_pos > 0) {
                sb.append(str.substring(0, start_pos));
            }

            str = str.substring(start_pos);
            int end_pos = str.indexOf('}');
            if (end_pos < 1) {
                break;
            }
            if (end_pos == 1) {
                str = str.substring(2);
                continue;
            }

            // Tests the whole remaining text for ';', not just this group. A group without ';' is
            // copied either way, because split then yields one field.
            if (!str.contains(";")) {
                sb.append(str.substring(0, end_pos + 1));
            } else {
                String[] furi_text = str.substring(1, end_pos).split(";");
                if (furi_text.length == 2) {
                    String furi = furi_text[1];
                    String segment = furi_text[0];
                    if (containsDigit(segment) || containsPunctuation(segment)) {
                        sb.append("{" + segment + ";" + furi + "}");
                    } else {
                        // At weight 200 the merge conditions in buildFuriganaSegments need
                        // readings over 200 characters per kanji, so each kanji keeps its own
                        // syllable.
                        String result = buildFuriganaWithWeight(200, furi, segment);
                        if (!TextUtils.isEmpty(result))
                            sb.append(result);
                        else
                            sb.append("{" + segment + ";" + furi + "}");
                    }

                } else {
                    sb.append(str.substring(0, end_pos + 1));
                }
            }

            str = str.substring(end_pos + 1);

        }

        return sb.toString();
    }

    /**
     * Keeps only characters for which isPunctuation is false. Empty or null input gives "".
     */
    private static String removePunctuation(String match) {
        if (TextUtils.isEmpty(match)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < match.length(); i++) {
            if (!isPunctuation(match.charAt(i)))
                sb.append(match.charAt(i));
        }

        return sb.toString();
    }

    /**
     * With splitKanjiSegments output, this counts every segment except the single-character
     * punctuation ones.
     */
    private static int countNonPunctuation(ArrayList<String> segments) {
        int count = 0;
        for (int i = 0; i < segments.size(); i++) {
            if (!containsPunctuation(segments.get(i)))
                count++;
        }
        return count;
    }

    /**
     * Classify the parts of a text:
     * 1 - no part contains kanji, number or alphabet
     * 2 - every part contains kanji, number or alphabet
     * 3 - mixed
     */
    private static int classifyFuriganaType(ArrayList<String> text) {
        int symbol_count = 0, kanji_count = 0;
        for (String t : text) {
            if (containsKanjiOrAlnum(t)) {
                kanji_count++;
            } else {
                symbol_count++;
            }
        }
        // An empty list matches this first test, because both counts are zero, so it is type 1.
        if (symbol_count == text.size() && kanji_count == 0) {
            return 1; // no kanji
        } else if (kanji_count == text.size() && symbol_count == 0) {
            return 2; // all kanji or such
        } else {
            return 3; // mixed (some kanji and some kana or symbols)
        }
    }

    /**
     * Build furigana from word. Here is the global algorithm:
     * 1. Decompose text into parts: kana or symbol/kanji
     * 2. Based on decompose info, do one of these
     * - no kanji: keep the kana
     * - simple (only kanji): build furigana in the most simple and standard way
     * - mixed (kanji + kana or symbols): build furigana in the most exact way.
     *
     * @param kanaWeight How many kana one kanji may have (furi.length <= kanaWeight * kanji.length)
     */
    public static String buildFuriganaWithWeight(int kanaWeight, String furi, String kanji) {
        // Stored in the shared static field, so this weight stays in force for later helper calls
        // that do not go through this method.
        FuriganaUtils.kanaWeight = kanaWeight;
        furi = furi.trim();
        kanji = kanji.trim();

        StringBuilder sb = new StringBuilder();
        // The segment types decide the path. With no kanji, digit or letter at all, the reading is
        // returned alone and the word text is dropped; an empty word takes this path. When every
        // segment has one, buildSimpleFurigana runs. Anything mixed goes to buildMixedFurigana,
        // which may change kanji_strings.
        ArrayList<String> kanji_strings = FuriganaUtils.splitKanjiSegments(kanji);

        int furi_type = classifyFuriganaType(kanji_strings);
        switch (furi_type) {
            case 1: // no kanji
                sb.append(asKana(furi));
                break;
            case 2: // all kanji or such
                sb.append(buildSimpleFurigana(furi, kanji));
                break;
            case 3: // mixed
                sb.append(buildMixedFurigana(furi, kanji, kanji_strings));
                break;
            default:
                break;
        }

        return sb.toString();
    }

    /**
     * A-row hiragana with voiced forms, deciding whether a following あ joins the syllable.
     */
    private static boolean isAVowelKana(char kana) {
        switch (kana) {
            case 'あ':
            case 'か':
            case 'が':
            case 'さ':
            case 'ざ':
            case 'た':
            case 'だ':
            case 'な':
            case 'は':
            case 'ば':
            case 'ぱ':
            case 'ま':
            case 'や':
            case 'ら':
            case 'わ':
                return true;
            default:
                return false;
        }
    }

    /**
     * ASCII and full-width Latin letters.
     */
    private static boolean isLatinLetter(char c) {
        return c >= '\uff21' && c <= '\uff3a' || c >= '\uff41' && c <= '\uff5a' ||
                c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
    }

    /**
     * I-row consonant kana only. い itself is left out, so a small ゃ/ゅ/ょ after い starts its own
     * syllable.
     */
    private static boolean isIVowelKana(char kana) {
        switch (kana) {
            case 'き':
            case 'ぎ':
            case 'し':
            case 'じ':
            case 'ち':
            case 'ぢ':
            case 'に':
            case 'み':
            case 'り':
            case 'ひ':
            case 'び':
            case 'ぴ':
                return true;
            default:
                return false;
        }
    }

    /**
     * The kanji range matches isKanji. ASCII and full-width digits and letters also count.
     */
    private static boolean isKanjiOrAlphanumeric(char c) {
        return c >= 0x4E00 && c <= 0x9FAF || // Kanji
                c >= '0' && c <= '9' ||
                c >= '\uff10' && c <= '\uff19' || // Full width digit
                c >= '\uff21' && c <= '\uff3a' || c >= '\uff41' && c <= '\uff5a' || // Full width letters
                c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';

    }

    private static boolean isVowelKana(char kana) {
        return kana == 'あ' || kana == 'い' || kana == 'う'
                || kana == 'え' || kana == 'お';
    }

    /**
     * E-row kana including え, with voiced forms.
     */
    private static boolean isERowKana(char kana) {
        switch (kana) {
            case 'え':
            case 'ね':
            case 'め':
            case 'れ':
            case 'け':
            case 'げ':
            case 'せ':
            case 'ぜ':
            case 'て':
            case 'で':
            case 'へ':
            case 'べ':
            case 'ぺ':
                return true;
            default:
                return false;
        }
    }

    /**
     * Hiragana letters U+3041 to U+3096 only.
     */
    private static boolean isHiragana(char c) {
        return c >= 0x3041 && c <= 0x3096;
    }

    private static boolean isKanaN(char kana) {
        return kana == 'ん';
    }

    private static boolean isSmallTsu(char kana) {
        return kana == 'っ';
    }

    /**
     * I-row kana including い, unlike isIVowelKana.
     */
    private static boolean isIRowKana(char kana) {
        switch (kana) {
            case 'い':
            case 'に':
            case 'み':
            case 'り':
            case 'き':
            case 'ぎ':
            case 'し':
            case 'じ':
            case 'ち':
            case 'ぢ':
            case 'ひ':
            case 'び':
            case 'ぴ':
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers both the hiragana and katakana blocks, U+3040 to U+30FF. Katakana count as kana, and
     * U+30FB counts as both kana and punctuation.
     */
    private static boolean isKana(char c) {
        return c >= 0x3040 && c <= 0x30FF;
    }

    /**
     * CJK unified ideographs U+4E00 to U+9FAF only. Kanji outside that range count as neither
     * kanji nor alphanumeric.
     */
    private static boolean isKanji(char c) {
        return c >= 0x4E00 && c <= 0x9FAF;
    }

    private static boolean isKatakana(char c) {
        return c >= 0x30A0 && c <= 0x30FF;
    }

    /**
     * ASCII or full-width digits.
     */
    private static boolean isDigit(char c) {
        return c >= '\uff10' && c <= '\uff19' || c >= '0' && c <= '9';
    }

    /**
     * O-row kana including お and を, with voiced forms.
     */
    private static boolean isORowKana(char kana) {
        switch (kana) {
            case 'お':
            case 'の':
            case 'も':
            case 'よ':
            case 'ろ':
            case 'を':
            case 'こ':
            case 'ご':
            case 'そ':
            case 'ぞ':
            case 'と':
            case 'ど':
            case 'ほ':
            case 'ぼ':
            case 'ぽ':
                return true;
            default:
                return false;
        }
    }

    /**
     * Besides CJK and full-width symbol ranges, every printable ASCII character that is not a
     * letter or digit counts, including the space, '{', '}' and ';'. Markup characters therefore
     * count as punctuation in every check above. U+3005 is outside the first CJK range here.
     */
    public static boolean isPunctuation(char c) {
        return c >= '\u3000' && c <= '\u3004' ||
                c >= '\u3006' && c <= '\u303f' ||
                c >= '\uff01' && c <= '\uff0f' ||
                c >= '\uff1a' && c <= '\uff20' ||
                c >= '\uff3b' && c <= '\uff40' ||
                c >= '\uff5b' && c < '\uff65' ||
                c == '~' || c == '\u30fb' || c >= '\uff9e' && c <= '\ufffe'
                || c >= ' ' && c <= '/' || c >= ':' && c <= '@'
                || c >= '[' && c <= '`' || c >= '{' && c <= '\u00bf' || c >= '\u1ffd' && c <= '\u206f';
    }

    /**
     * A fixed set: full-width sentence and clause marks, closing brackets and corner quotes, the
     * full-width tilde, ellipsis, em dash, right single quote and middle dot. ASCII punctuation is
     * not in it.
     */
    public static boolean isBreakPunctuation(char c) {
        switch (c) {
            case '\u3002':
            case '\u3001':
            case '\uff1f':
            case '\uff01':
            case '\uff0e':
            case '\uff0c':
            case '\uff1a':
            case '\uff1b':
            case '\uff3d':
            case '\uff5d':
            case '\uff5e':
            case '\u2026':
            case '\u2014':
            case '\u2019':
            case '\u300d':
            case '\u300f':
            case '\u30fb':
                return true;
            default:
                return false;
        }
    }

    private static boolean isSmallYaYuYo(char kana) {
        return kana == 'ゃ' || kana == 'ゅ' || kana == 'ょ';
    }

    /**
     * U-row kana including う, with voiced forms.
     */
    private static boolean isURowKana(char kana) {
        switch (kana) {
            case 'う':
            case 'ぬ':
            case 'む':
            case 'ゆ':
            case 'る':
            case 'く':
            case 'ぐ':
            case 'す':
            case 'ず':
            case 'つ':
            case 'づ':
            case 'ふ':
            case 'ぶ':
            case 'ぷ':
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if は at pos is read as "wa".
     */
    private static boolean isWaReading(String text, int pos) {
        // は next to kanji
        if (isFollowedByKanji(text, pos))
            return true;

        // A reading between a group's marks is skipped, so a は right after a group is judged by
        // that group's base text.
        if (isAfterKanji(text, pos))
            return true;

        // Fixed words ending in は are compared with the text ending at pos: first five characters,
        // then four, three and two.
        String sub_5 = getEndingText(text, pos, 5);
        if ("こんにちは".equals(sub_5) || "こんばんは".equals(sub_5)) {
            return true;
        }

        String sub_4 = getEndingText(text, pos, 4);
        if ("わたしは".equals(sub_4)
                || "あなたは".equals(sub_4)
                || "きょうは".equals(sub_4)
                || "ゆうべは".equals(sub_4)
                || "いつもは".equals(sub_4)) {
            return true;
        }

        String is_normal_before_word = getEndingText(text, pos, 3);
        if ("ここは".equals(is_normal_before_word)
                || "これは".equals(is_normal_before_word)
                || "それは".equals(is_normal_before_word)
                || "あれは".equals(is_normal_before_word)
                || "どれは".equals(is_normal_before_word)
                || "さんは".equals(is_normal_before_word)
                || "くんは".equals(is_normal_before_word)
                || "たちは".equals(is_normal_before_word)
                || "からは".equals(is_normal_before_word)) {
            return true;
        }

        // Unlike the checks around it, "はない" is read forward from pos.
        if ("はない".equals(getTextAt(text, pos, 3))) {
            return true;
        }


        String sub_2 = getEndingText(text, pos, 2);
        if ("では".equals(sub_2) || "には".equals(sub_2) || "とは".equals(sub_2)) {
            return true;
        }

        // Other situation where は must be treated as "wa"
        if (isFollowedByBreak(text, pos))
            return true;

        // Sentence patterns with は as topic marker
        String word_around = extractWordAround(text, pos);
        // extractWordAround stops at another は, so each pattern sees only the は at pos. Example:
        // "これはペンです。" yields "これはペンです", which matches ".+は.+です".
        if (matchesPattern(word_around, ".+は.+です") ||
                matchesPattern(word_around, ".+は.+ではありません") ||
                matchesPattern(word_around, ".+は.+じゃありません") ||
                matchesPattern(word_around, ".+の.+は.+") ||
                matchesPattern(word_around, ".+は.+じゃない") ||
                matchesPattern(word_around, ".+は.+ではない") ||
                matchesPattern(word_around, ".+はいけません") ||
                matchesPattern(word_around, ".+はあります")) {
            return true;
        }

        return false;
    }

}
