/*
 * Keeps one lazily created CacheImageExplanation and calls Initial once on creation; release calls
 * Dispose and clears it, so the next getInstance builds a new one.
 */
package app.player;

import com.bradedex.voltmemomobile.PackCore.CacheImageExplanation;

public class ExplanationHolder {
    private static CacheImageExplanation instance;

    public static CacheImageExplanation getInstance() {
        if (instance == null) {
            instance = new CacheImageExplanation();
            instance.Initial();
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.Dispose();
            instance = null;
        }
    }
}
