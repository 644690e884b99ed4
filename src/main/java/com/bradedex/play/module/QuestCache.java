/*
 * Keeps one shared map from quest id to Quest, so each quest is built once and then reused.
 * getInstance creates the single instance lazily. getQuest returns the cached Quest or builds one
 * through loadQuest, which stores it.
 */
package com.bradedex.play.module;

import com.bradedex.player.tool.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class QuestCache {
    private QuestCache() {
    }

    public static QuestCache getInstance() {
        if (instance == null) {
            instance = new QuestCache();
        }
        return instance;
    }

    public Quest getQuest(int questId) {
        if (cache.keySet().contains(questId)) {
            return cache.get(questId);
        }

        return loadQuest(questId);
    }

    private static QuestCache instance;
    private Map<Integer, Quest> cache = new HashMap<>();

    /**
     * A negative id shows a toast and returns null without caching, so the next call tries again.
     * loadQuestion runs only when Quest.hasCachedData reports false for the id.
     */
    private Quest loadQuest(int questId) {
        if (questId < 0) {
            AppUtil.showToast("任务数据加载失败");
            return null;
        }
        Quest quest = new Quest(questId);
        if (!Quest.hasCachedData(questId)) {
            quest.loadQuestion(questId, 0);
        }
        if (cache != null) {
            cache.put(questId, quest);
        }
        return quest;
    }
}
