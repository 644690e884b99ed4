/*
 * Holds a package id and name with an ordered list of quests appended through addQuest.
 * TreasureQuest is an inner, non-static class, so each instance needs an enclosing package, which
 * addQuest supplies.
 */
package com.bradedex.play.module;

import java.util.ArrayList;

public class TreasurePackage {
    public TreasurePackage(int id, String name) {
        this.id = id;
        this.name = name;
        quests = new ArrayList<>();
    }

    public void addQuest(int treasureId, String name, int questId) {
        TreasureQuest quest = new TreasureQuest(treasureId, name, questId);
        quests.add(quest);
    }

    public class TreasureQuest {
        public TreasureQuest(int id, String name, int questId) {
            this.id = id;
            this.name = name;
            this.questId = questId;
        }

        public int id;
        public String name;
        public int questId;
    }

    public int id;
    public String name;
    public ArrayList<TreasureQuest> quests;
}
