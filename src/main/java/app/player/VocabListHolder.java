/*
 * Lazily creates one VoicePlayer on first request and returns it after that; there is no release.
 */
package app.player;

import app.network.VoicePlayer;

public class VocabListHolder {
    private static VoicePlayer instance;

    public static VoicePlayer getInstance() {
        if (instance == null) {
            instance = new VoicePlayer();
        }
        return instance;
    }
}
