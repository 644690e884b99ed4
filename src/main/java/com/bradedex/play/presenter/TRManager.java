package com.bradedex.play.presenter;

import com.bradedex.play.module.VideoItem;
import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.model.SpeechItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The play room's script and matching types: a parsed script (DialogPresenter) and the way other
 * players' voices are picked for the roles the user does not dub.
 */
public class TRManager {

    public interface PlayScript {
        Role getRoleAt(int index);

        ArrayList<VideoItem> getVideoItems();

        Role getRoleById(int roleId);

        boolean hasCustomVoice();

        int getLineCount();

        String getScriptName();

        String getScriptId();

        String getTitle();

        List<Role> getRoles();

        List<Role> getCastRoles();

        List<String> getVoiceUrls();

        int getScriptType();

        SpeechItem getLine(int lineIdx);

        int getRoundId();

        List<Role> getAllRoles();
    }

    /**
     * The key is what the server takes as prefer_method and what AppPreferences stores; an unknown
     * or empty key means AUTO, the server's default.
     */
    public enum MatchStrategy {
        FOLLOW("follow", "优先匹配关注的人"),
        AUTO("auto", "自动匹配"),
        ROBOT("robot", "标准音");

        private final String key;
        private final String name;

        MatchStrategy(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public static MatchStrategy getStrategy(String key) {
            for (MatchStrategy strategy : values()) {
                if (strategy.key.equals(key)) {
                    return strategy;
                }
            }
            return AUTO;
        }
    }
}
