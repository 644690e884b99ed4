/*
 * Holds one badge mission's id, level, name and hint as public fields, each assigned directly by
 * the constructor.
 */
package com.bradedex.play.module;

public class BadgeMission {
    public int badgeMissionId;
    public int level;
    public String missionName;
    public String missionHint;

    public BadgeMission(int badge_mission_id, int level, String name, String hint) {
        this.badgeMissionId = badge_mission_id;
        this.level = level;
        this.missionName = name;
        this.missionHint = hint;
    }
}
