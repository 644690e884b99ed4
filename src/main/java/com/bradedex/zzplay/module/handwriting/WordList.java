/*
 * Turns a JSON array of word objects into WordItem records with per-character kana details.
 * parseWords reads "word", "exp" and "tone" from each object. buildWord splits the word into its
 * kana and kanji parts through AppUtil, then looks up each kana character in the shared
 * KanaDictionary.
 */
package com.bradedex.zzplay.module.handwriting;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bradedex.player.tool.AppUtil;

public class WordList {
    /**
     * Null unless the JSONArray constructor was used; size() then reports 0.
     */
    private JSONArray words;

    public class WordItem {
        public String word;
        public String kanaText;
        public String alternateKana;
        public String explanation;
        public String tone;
        public List<KanaDictionary.KanaEntry> kanaEntries;
    }

    public WordList() {
    }

    public WordList(JSONArray words) {
        this.words = words;
    }

    public WordList(List<String> words) {
    }

    private WordItem buildWord(String word, String explanation, String tone) {
        // An empty word gives null, and parseWords adds that null as is, so its result can contain
        // null items.
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        String kanaText = AppUtil.getWordKanaPart(word);
        String alternateKana = AppUtil.getWordKanjiPart(word);
        // alternateKana is cleared when both parts are equal, so an empty string marks a word with
        // no distinct kanji form.
        if (kanaText.equals(alternateKana)) {
            alternateKana = "";
        }
        WordItem item = new WordItem();
        item.word = word;
        item.kanaText = kanaText;
        item.alternateKana = alternateKana;
        item.explanation = explanation;
        item.tone = tone;
        KanaDictionary dict = KanaDictionary.getInstance();
        List<KanaDictionary.KanaEntry> kanaEntries = new ArrayList();
        // One lookup per char, so kanaEntries stays index-aligned with kanaText and holds null
        // wherever the dictionary has no match.
        for (int k = 0; k < kanaText.length(); k++) {
            kanaEntries.add(dict.findKana(String.valueOf(kanaText.charAt(k))));
        }
        item.kanaEntries = kanaEntries;
        return item;
    }

    public List<WordItem> parseWords() {
        List<WordItem> items = new ArrayList();
        try {
            for (int i = 0; i < this.words.length(); i++) {
                JSONObject itemObj = this.words.getJSONObject(i);
                items.add(buildWord(itemObj.getString("word"), itemObj.getString("exp"), itemObj.getString("tone")));
            }
        } catch (JSONException e) {
            // A missing key stops the loop, but items built before the failing entry are still
            // returned.
            e.printStackTrace();
        }
        return items;
    }

    public int size() {
        if (this.words != null) {
            return this.words.length();
        }
        return 0;
    }
}
