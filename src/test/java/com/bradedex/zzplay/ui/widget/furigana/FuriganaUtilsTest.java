/*
 * Checks FuriganaUtils on "{base;reading}" markup: whether markup is valid, how a pair splits per
 * kanji, how a sentence reads in romaji or kana with the topic は read "wa", how markup is built
 * for a word from segments, and how a range in the base text maps into markup.
 */
package com.bradedex.zzplay.ui.widget.furigana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Furigana markup "{base;reading}": checking it, splitting a pair per kanji, and reading a
 * sentence aloud in romaji or kana, where the topic particle は is read "wa".
 */
@RunWith(RobolectricTestRunner.class)
public class FuriganaUtilsTest {

    @Test
    public void markupMustCloseEveryPairWithAReading() {
        assertTrue(FuriganaUtils.isValidFuriganaMarkup("{私;わたし}は{学生;がくせい}です。"));
        assertFalse(FuriganaUtils.isValidFuriganaMarkup("{私;わたし"));
        // A pair without ";reading" is invalid, just as an unclosed pair is.
        assertFalse(FuriganaUtils.isValidFuriganaMarkup("{私}"));
    }

    @Test
    public void aPairSplitsPerKanjiWhenTheSyllablesAllowIt() {
        // The reading にほん splits into に for 日 and ほん for 本.
        assertEquals("{日;に}{本;ほん}", FuriganaUtils.normalizeFurigana("{日本;にほん}"));
    }

    @Test
    public void topicHaIsReadWaButHaInsideAWordStaysHa() {
        // A pair keeps its base text and has its reading romanized in full-width parentheses; the
        // は standing after it becomes wa, while the はは inside the reading stays haha.
        assertEquals("母（haha）wagenkidesu", FuriganaUtils.convertToRomaji("{母;はは}はげんきです"));
        assertEquals("こんにちわ", FuriganaUtils.convertToKanaText("こんにちは"));
        assertEquals("hai、soudesu", FuriganaUtils.convertToRomaji("はい、そうです"));
    }

    @Test
    public void aChoiceGetsTheReadingOfEachOfItsParts() {
        ArrayList<FuriganaSegment> sentence = new ArrayList<>(Arrays.asList(
                new FuriganaSegment("語", "ご"), new FuriganaSegment("日本", "にほん")));
        // The segments are given in a different order from the word, yet the result follows the
        // word: 日本 first, then 語.
        assertEquals("{日本;にほん}{語;ご}", FuriganaUtils.buildFuriganaForWord("日本語", sentence));
    }

    @Test
    public void aWordThatIsTheWholeSentenceMapsToTheWholeMarkup() {
        // Characters 0 to 2 of the base "日本" map to 0 to 8, the full length of the eight-character
        // "{日本;にほん}".
        assertArrayEquals(new int[]{0, 8}, FuriganaUtils.mapRange(new int[]{0, 2}, "{日本;にほん}"));
    }
}
