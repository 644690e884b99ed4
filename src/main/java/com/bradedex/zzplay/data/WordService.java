package com.bradedex.zzplay.data;

/**
 * Told of each word the user taps in a word list, and keeps the last one as the current word.
 */
public class WordService {
    private String currentWord;

    public void playWord(String word) {
        currentWord = word;
    }

    public void setCurrentWord(String word) {
        currentWord = word;
    }

    public void recordWordClick(String word) {
        currentWord = word;
    }
}
