/*
 * Builds treasure packages from badge mission groups using fixed lookup tables of badge ids.
 * loadTreasurePackages takes the group map from BadgeMissions.groupMissionsByGroup and turns each
 * entry into a TreasurePackage through buildTreasurePackage. That method uses resolveTreasureType,
 * getBadgeTitle and getGroupBadgeId for the type, the quest titles and the quest ids. The finder
 * methods rebuild the whole list on each call instead of keeping state. Every id that
 * resolveTreasureType accepts maps to ECHO_STONE_TYPE.
 */
package com.bradedex.play.module;

import java.util.ArrayList;
import java.util.Map;

public class TreasureHelper {
    public static final String ECHO_STONE_NAME = "回音石";
    public static final String ILLEGAL_TREASURE_NAME = "非法宝物";
    public static final int ECHO_STONE_TYPE = 0;
    /**
     * Returned by the lookups for any id they do not list.
     */
    public static final int NOT_FOUND = -1;

    public static ArrayList<TreasurePackage> loadTreasurePackages() {
        ArrayList<TreasurePackage> packages = new ArrayList<>();
        // Each key is resolved as a badge id to get the package type, and its list supplies the
        // package's quests. An empty map gives an empty list.
        Map<Integer, ArrayList<Integer>> group = BadgeMissions.groupMissionsByGroup();
        if (group.size() == 0) {
            return packages;
        }
        for (Integer key : group.keySet()) {
            TreasurePackage treasurePackage = buildTreasurePackage(key, group.get(key));
            // Groups with no ids, or whose key has no treasure type, are left out.
            if (treasurePackage != null) {
                packages.add(treasurePackage);
            }
        }
        return packages;
    }

    /**
     * Badges without a treasure type give ""; each badge that resolveTreasureType lists gives
     * ECHO_STONE_NAME.
     */
    public static String getTreasureName(int badge_id) {
        if (isTreasureBadge(badge_id)) {
            int treasureType = resolveTreasureType(badge_id);
            return getTreasureTypeName(treasureType);
        }
        return "";
    }

    /**
     * Matches on the package id, which buildTreasurePackage sets to the treasure type, not the
     * group key. Packages of one type therefore share an id, and the first one in the group map's
     * iteration order is returned. Returns null when nothing matches.
     */
    public static TreasurePackage findTreasurePackage(Integer treasurePackageId) {
        ArrayList<TreasurePackage> packages = loadTreasurePackages();
        for (TreasurePackage treasurePackage : packages) {
            if (treasurePackage.id == treasurePackageId.intValue()) {
                return treasurePackage;
            }
        }
        return null;
    }

    private static TreasurePackage buildTreasurePackage(Integer badge_id, ArrayList<Integer> include_badge_ids) {
        if (include_badge_ids == null || include_badge_ids.size() == 0) {
            return null;
        }
        int treasureType = resolveTreasureType(badge_id);
        if (treasureType == NOT_FOUND) {
            return null;
        }
        // Example: a group of three ids gets "3星" followed by ECHO_STONE_NAME.
        String packageName = String.format("%d星%s", include_badge_ids.size(), getTreasureTypeName(treasureType));
        TreasurePackage treasurePackage = new TreasurePackage(treasureType, packageName);
        for (Integer include_badge_id : include_badge_ids) {
            // Each quest keeps its own badge id and gets the first id of its three-id block as
            // quest id; for example, 6014 gets 6013. Ids outside the tables get the fallback title
            // and NOT_FOUND.
            treasurePackage.addQuest(include_badge_id, getBadgeTitle(include_badge_id), getGroupBadgeId(include_badge_id));
        }
        return treasurePackage;
    }

    /**
     * Converts the badge to its treasure type and passes that to findTreasurePackage as the
     * package id.
     */
    public static TreasurePackage findTreasurePackageByBadge(Integer badge_id) {
        int treasureType = resolveTreasureType(badge_id);
        if (treasureType != NOT_FOUND) {
            return findTreasurePackage(treasureType);
        }
        return null;
    }

    public static boolean isTreasureBadge(int badge_id) {
        int treasureType = resolveTreasureType(badge_id);
        return treasureType != NOT_FOUND;
    }

    /**
     * Maps each badge to the lowest id of its block of three consecutive ids. The switches cover
     * disjoint ids, so their order does not matter.
     */
    private static int getGroupBadgeId(int badgeId) {
        switch (badgeId) {
            case 5007:
            case 5008:
            case 5009:
                return 5007;
        }
        switch (badgeId) {
            case 6010:
            case 6011:
            case 6012:
                return 6010;
            case 6013:
            case 6014:
            case 6015:
                return 6013;
            case 6016:
            case 6017:
            case 6018:
                return 6016;
        }
        switch (badgeId) {
            case 6020:
            case 6021:
            case 6022:
                return 6020;
            case 6023:
            case 6024:
            case 6025:
                return 6023;
            case 6026:
            case 6027:
            case 6028:
                return 6026;
        }
        return NOT_FOUND;
    }

    /**
     * Gives all three ids of a block one shared title; unlisted ids get the fallback title.
     */
    private static String getBadgeTitle(int badgeId) {
        switch (badgeId) {
            case 5007:
            case 5008:
            case 5009:
                return "五十音开口说 语音室";
        }
        switch (badgeId) {
            case 6010:
            case 6011:
            case 6012:
                return "标日初级上基础朗读A 语音室";
            case 6013:
            case 6014:
            case 6015:
                return "标日初级上基础朗读B 语音室";
            case 6016:
            case 6017:
            case 6018:
                return "标日初级上基础朗读C 语音室";
        }
        switch (badgeId) {
            case 6020:
            case 6021:
            case 6022:
                return "标日初级下基础朗读A 语音室";
            case 6023:
            case 6024:
            case 6025:
                return "标日初级下基础朗读B 语音室";
            case 6026:
            case 6027:
            case 6028:
                return "标日初级下基础朗读C 语音室";
        }
        return "语音室";
    }

    /**
     * Lists the same ids as getGroupBadgeId plus 50075007, and maps all of them to
     * ECHO_STONE_TYPE.
     */
    private static int resolveTreasureType(int badgeId) {
        switch (badgeId) {
            case 5007:
            case 5008:
            case 5009:
            case 50075007:
                return ECHO_STONE_TYPE;
        }
        switch (badgeId) {
            case 6010:
            case 6011:
            case 6012:
            case 6013:
            case 6014:
            case 6015:
            case 6016:
            case 6017:
            case 6018:
                return ECHO_STONE_TYPE;
        }
        switch (badgeId) {
            case 6020:
            case 6021:
            case 6022:
            case 6023:
            case 6024:
            case 6025:
            case 6026:
            case 6027:
            case 6028:
                return ECHO_STONE_TYPE;
        }
        return NOT_FOUND;
    }

    /**
     * Any type other than ECHO_STONE_TYPE, NOT_FOUND included, gives ILLEGAL_TREASURE_NAME.
     */
    private static String getTreasureTypeName(int treasureId) {
        switch (treasureId) {
            case ECHO_STONE_TYPE:
                return ECHO_STONE_NAME;
            default:
                return ILLEGAL_TREASURE_NAME;
        }
    }
}
