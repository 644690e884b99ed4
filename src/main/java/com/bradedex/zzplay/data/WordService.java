package com.bradedex.zzplay.data;

import app.player.VocabListHolder;

/**
 * Told of each word the user taps in a word list.
 */
public class WordService {

    // The word lists without a list player play the tapped word's own voice clip.
    public void playWord(String word) {
        VocabListHolder.getInstance().playOnce(word);
    }

    // Nothing in the callers tells what these two should do beyond what the screens already do
    // on a tap (expand the row, move a running list player to it).
    public void setCurrentWord(String word) {
    }

    public void recordWordClick(String word) {
    }
}
