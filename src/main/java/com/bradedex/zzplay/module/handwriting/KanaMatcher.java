package com.bradedex.zzplay.module.handwriting;

/**
 * Decides whether a recognizer result is the kana that was to be written.
 */
public class KanaMatcher {

    /**
     * The recognizer lists its candidates best first, so the kana counts as written when it is
     * among the first topCount candidates. The scores run parallel to the candidates; a
     * candidate without a score is an incomplete result entry and is not counted.
     */
    public static boolean match(String[] candidates, String[] scores, String kana, int topCount) {
        if (candidates == null || scores == null || kana == null) {
            return false;
        }
        int count = Math.min(topCount, Math.min(candidates.length, scores.length));
        for (int i = 0; i < count; i++) {
            if (kana.equals(candidates[i].trim())) {
                return true;
            }
        }
        return false;
    }
}
