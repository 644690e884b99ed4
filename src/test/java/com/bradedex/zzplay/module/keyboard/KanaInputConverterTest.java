/*
 * Uses the shared KanaInputConverter instance for each of its jobs: turning typed romaji into
 * hiragana or katakana, keeping letters that make no kana yet, reading kana back as romaji,
 * reading は by its position, and telling kana input apart.
 */
package com.bradedex.zzplay.module.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * The romaji keyboard's converter, as KeyBoardView uses it: a typed key is joined to the letters
 * still waiting, and the longest convertible end becomes kana.
 */
public class KanaInputConverterTest {

    private final KanaInputConverter converter = KanaInputConverter.getInstance();

    private String type(String romaji, boolean hiragana) {
        // The boolean picks the script: true gives hiragana, false katakana.
        return converter.convertKanji(romaji, null, null, hiragana);
    }

    @Test
    public void typedRomajiBecomesKanaOfTheAnswersScript() {
        assertEquals("きゃ", type("kya", true));
        assertEquals("シャ", type("sha", false));
        assertEquals("つ", type("tsu", true));
    }

    @Test
    public void lettersThatMakeNoKanaYetWaitForTheNextKey() {
        assertEquals("n", type("n", true));
        assertEquals("ky", type("ky", true));
        // A doubled consonant becomes a small tsu, and the second k waits for its vowel.
        assertEquals("っk", type("kk", true));
        assertEquals("んk", type("nk", true));
        // nn becomes one ん and leaves nothing waiting, while nk gives ん and keeps the k.
        assertEquals("ん", type("nn", true));
    }

    @Test
    public void kanaReadBackAsTheRomajiALearnerTypes() {
        assertEquals("gakkou", converter.normalize("がっこう"));
        // After ん, an apostrophe comes before a following vowel or n.
        assertEquals("kin'en", converter.normalize("きんえん"));
        assertEquals("kon'nichiha", converter.normalize("こんにちは"));
        // The long-vowel mark is read back as a hyphen.
        assertEquals("ra-men", converter.normalize("ラーメン"));
        // A trailing letter that is not kana is kept as it is.
        assertEquals("sak", converter.normalize("さk"));
    }

    @Test
    public void particleHaIsSpelledAsItsReading() {
        Map<Integer, String> readings = new HashMap<>();
        // Key 3 is the zero-based position of は in わたしは, so it is read as wa.
        readings.put(3, "wa");
        assertEquals("watashiwa", converter.convertRomaji("わたしは", readings));
        assertEquals("わたしわ", converter.convertText("わたしは", readings));
        // A null text gives an empty string.
        assertEquals("", converter.convertRomaji(null, readings));
    }

    @Test
    public void onlyRomajiLettersCountAsKanaInputAndHiraganaSelectsTheScript() {
        assertTrue(converter.isKana("ky"));
        assertFalse(converter.isKana("ー"));
        assertFalse(converter.isKana("K"));
        assertTrue(converter.startsWithKana("か"));
        // Only hiragana counts, so a katakana start reports false.
        assertFalse(converter.startsWithKana("カ"));
    }
}
