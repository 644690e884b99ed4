/*
 * Keeps a fixed table of badge missions and turns the current user's quest ids into badges that
 * can be shown. The table maps each mission id to a BadgeMission. groupMissionsByGroup reads the
 * user's quest list from the presenter and drops ids that are not in the table. It then sorts the
 * rest into buckets keyed by toGroupId, and a mission without a group is keyed by its own id.
 * buildAllBadges makes one badge per bucket through buildGroupBadge, and buildBadgeForId builds
 * one badge for a requested id from the same buckets. Combined badges take their level from
 * computeOverallLevel, and their text comes from getGroupName, getBadgeTypeName and getLevelName.
 */
package com.bradedex.play.module;

import com.bradedex.zzplay.data.PresenterHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so no instance state is kept. The shared table is fixed once class
 * initialisation has run.
 */
public class BadgeMissions {
    /**
     * Each mission has three ids, one per level, marked L0, L1 and L2. The level stored with each
     * table entry matches that mark: JAPANESE_INTRO_L1 (5001) is registered with level 1.
     */
    final public static int JAPANESE_INTRO_L0 = 5000;
    final public static int JAPANESE_INTRO_L1 = 5001;
    final public static int JAPANESE_INTRO_L2 = 5002;

    final public static int  FAKE_NAME_L0 = 5004;
    final public static int  FAKE_NAME_L1 = 5005;
    final public static int  FAKE_NAME_L2 = 5006;

    final public static int  ORAL_SPEAK_L0 = 5007;
    final public static int  ORAL_SPEAK_L1 = 5008;
    final public static int  ORAL_SPEAK_L2 = 5009;

    /**
     * Word-training missions come in stages S1 to S3, each again with three level ids. toGroupId
     * maps every stage of one series to the same group code, so the stages merge into one combined
     * badge.
     */
    final public static int  STD_ELEM_UP_WORD_S1_L0 = 5010;
    final public static int  STD_ELEM_UP_WORD_S1_L1 = 5011;
    final public static int  STD_ELEM_UP_WORD_S1_L2 = 5012;

    final public static int  STD_ELEM_UP_WORD_S2_L0 = 5013;
    final public static int  STD_ELEM_UP_WORD_S2_L1 = 5014;
    final public static int  STD_ELEM_UP_WORD_S2_L2 = 5015;

    final public static int  STD_ELEM_UP_WORD_S3_L0 = 5016;
    final public static int  STD_ELEM_UP_WORD_S3_L1 = 5017;
    final public static int  STD_ELEM_UP_WORD_S3_L2 = 5018;

    final public static int  STD_ELEM_DOWN_WORD_S1_L0 = 5020;
    final public static int  STD_ELEM_DOWN_WORD_S1_L1 = 5021;
    final public static int  STD_ELEM_DOWN_WORD_S1_L2 = 5022;

    final public static int  STD_ELEM_DOWN_WORD_S2_L0 = 5023;
    final public static int  STD_ELEM_DOWN_WORD_S2_L1 = 5024;
    final public static int  STD_ELEM_DOWN_WORD_S2_L2 = 5025;

    final public static int  STD_ELEM_DOWN_WORD_S3_L0 = 5026;
    final public static int  STD_ELEM_DOWN_WORD_S3_L1 = 5027;
    final public static int  STD_ELEM_DOWN_WORD_S3_L2 = 5028;

    final public static int  STD_MID_UP_WORD_S1_L0 = 5030;
    final public static int  STD_MID_UP_WORD_S1_L1 = 5031;
    final public static int  STD_MID_UP_WORD_S1_L2 = 5032;

    final public static int  BIG_ONE_S1_L0  = 5050;
    final public static int  BIG_ONE_S1_L1  = 5051;
    final public static int  BIG_ONE_S1_L2  = 5052;

    final public static int  BIG_ONE_S2_L0  = 5053;
    final public static int  BIG_ONE_S2_L1  = 5054;
    final public static int  BIG_ONE_S2_L2  = 5055;

    final public static int  BIG_ONE_S3_L0  = 5056;
    final public static int  BIG_ONE_S3_L1  = 5057;
    final public static int  BIG_ONE_S3_L2  = 5058;

    final public static int  BIG_TWO_S1_L0  = 5060;
    final public static int  BIG_TWO_S1_L1  = 5061;
    final public static int  BIG_TWO_S1_L2  = 5062;


    /**
     * Reading missions use ids from 6010 upward. toGroupId puts all of them, both the elementary
     * up and down books, into ORAL_GROUP_CODE together with the ORAL_SPEAK ids.
     */
    final public static int  ORAL_ELEM_UP_READ_S1_L0  = 6010;
    final public static int  ORAL_ELEM_UP_READ_S1_L1  = 6011;
    final public static int  ORAL_ELEM_UP_READ_S1_L2  = 6012;

    final public static int  ORAL_ELEM_UP_READ_S2_L0  = 6013;
    final public static int  ORAL_ELEM_UP_READ_S2_L1  = 6014;
    final public static int  ORAL_ELEM_UP_READ_S2_L2  = 6015;

    final public static int  ORAL_ELEM_UP_READ_S3_L0  = 6016;
    final public static int  ORAL_ELEM_UP_READ_S3_L1  = 6017;
    final public static int  ORAL_ELEM_UP_READ_S3_L2  = 6018;


    final public static int  ORAL_ELEM_DOWN_READ_S1_L0  = 6020;
    final public static int  ORAL_ELEM_DOWN_READ_S1_L1  = 6021;
    final public static int  ORAL_ELEM_DOWN_READ_S1_L2  = 6022;

    final public static int  ORAL_ELEM_DOWN_READ_S2_L0 = 6023;
    final public static int  ORAL_ELEM_DOWN_READ_S2_L1  = 6024;
    final public static int  ORAL_ELEM_DOWN_READ_S2_L2  = 6025;

    final public static int  ORAL_ELEM_DOWN_READ_S3_L0  = 6026;
    final public static int  ORAL_ELEM_DOWN_READ_S3_L1  = 6027;
    final public static int  ORAL_ELEM_DOWN_READ_S3_L2  = 6028;


    /**
     * Graduation ids have no case in toGroupId, so each stays keyed by its own id when the user's
     * quests are grouped.
     */
    final public static int  JAPANESE_INTRO_GRAD_L0  = 40001;
    final public static int  JAPANESE_INTRO_GRAD_L1  = 40002;
    final public static int  JAPANESE_INTRO_GRAD_L2  = 40003;

    final public static int  STD_ELEM_UP_GRAD_L0  = 50001;
    final public static int  STD_ELEM_UP_GRAD_L1  = 50002;
    final public static int  STD_ELEM_UP_GRAD_L2  = 50003;


    // Ids of the combined badges that group several missions
    final public static int  ORAL_GROUP_CODE =  50075007;
    /**
     * The group codes are eight digits long, which is larger than any mission id here. A group key
     * therefore cannot collide with an ungrouped mission's own id in groupMissionsByGroup.
     */
    final public static int  BIG_ONE_GROUP_CODE =  50505050;
    final public static int  BIG_TWO_GROUP_CODE =  50605060;
    final public static int  STD_ELEM_UP_GROUP_CODE  = 50105010;
    final public static int  STD_ELEM_DOWN_GROUP_CODE = 50205020;
    final public static int  STD_MID_UP_GROUP_CODE  = 50305030;


    /**
     * Lookup table from mission id to its BadgeMission, read by getMissionInfo and isKnownMission.
     * It is assigned once in the static block below, before any static method of the class can
     * run.
     */
    private static Map<Integer, BadgeMission> missionInfos;

    static {
        // Filled in a local HashMap and published only when complete. The order of the puts below
        // has no effect on lookups.
        Map<Integer, BadgeMission> info_map = new HashMap<>();

        info_map.put(JAPANESE_INTRO_L2, new  BadgeMission(JAPANESE_INTRO_L2, 2, "日语入门", "完成日语入门任务，并获得超过800枚金币。"));
        info_map.put(JAPANESE_INTRO_L1, new  BadgeMission(JAPANESE_INTRO_L1, 1, "日语入门", "完成日语入门任务，并获得超过500枚金币。"));
        info_map.put(JAPANESE_INTRO_L0, new  BadgeMission(JAPANESE_INTRO_L0, 0, "日语入门", "完成日语入门任务，并获得超过300枚金币。"));

        info_map.put(FAKE_NAME_L2, new  BadgeMission(FAKE_NAME_L2, 2, "小书法家", "完成假名强化任务，并获得超过600枚金币。"));
        info_map.put(FAKE_NAME_L1, new  BadgeMission(FAKE_NAME_L1, 1, "小书法家", "完成假名强化任务，并获得超过500枚金币。"));
        info_map.put(FAKE_NAME_L0, new  BadgeMission(FAKE_NAME_L0, 0, "小书法家", "完成假名强化任务，并获得超过400枚金币。"));

        info_map.put(ORAL_SPEAK_L2, new  BadgeMission(ORAL_SPEAK_L2, 2, "口语达人1段", "完成开口说任务，并获得超过1500枚金币。"));
        info_map.put(ORAL_SPEAK_L1, new  BadgeMission(ORAL_SPEAK_L1, 1, "口语达人1段", "完成开口说任务，并获得超过1400枚金币。"));
        info_map.put(ORAL_SPEAK_L0, new  BadgeMission(ORAL_SPEAK_L0, 0, "口语达人1段", "完成开口说任务，并获得超过1200枚金币。"));

        info_map.put(BIG_ONE_S1_L2, new  BadgeMission(BIG_ONE_S1_L2, 2, "大家一达人1段", "完成大家日本语1第一阶段单词特训任务，并获得超过1200枚。"));
        info_map.put(BIG_ONE_S1_L1, new  BadgeMission(BIG_ONE_S1_L1, 1, "大家一达人1段", "完成大家日本语1第一阶段单词特训任务，并获得超过1100枚金币。"));
        info_map.put(BIG_ONE_S1_L0, new  BadgeMission(BIG_ONE_S1_L0, 0, "大家一达人1段", "完成大家日本语1第一阶段单词特训任务，并获得超过900枚金币。"));

        info_map.put(BIG_ONE_S2_L2, new  BadgeMission(BIG_ONE_S2_L2, 2, "大家一达人1段", "完成大家日本语1第二阶段单词特训任务，并获得超过1100枚。"));
        info_map.put(BIG_ONE_S2_L1, new  BadgeMission(BIG_ONE_S2_L1, 1, "大家一达人1段", "完成大家日本语1第二阶段单词特训任务，并获得超过1000枚金币。"));
        info_map.put(BIG_ONE_S2_L0, new  BadgeMission(BIG_ONE_S2_L0, 0, "大家一达人1段", "完成大家日本语1第二阶段单词特训任务，并获得超过800枚金币。"));

        info_map.put(BIG_ONE_S3_L2, new  BadgeMission(BIG_ONE_S3_L2, 2, "大家一达人1段", "完成大家日本语1第三阶段单词特训任务，并获得超过900枚。"));
        info_map.put(BIG_ONE_S3_L1, new  BadgeMission(BIG_ONE_S3_L1, 1, "大家一达人1段", "完成大家日本语1第三阶段单词特训任务，并获得超过800枚金币。"));
        info_map.put(BIG_ONE_S3_L0, new  BadgeMission(BIG_ONE_S3_L0, 0, "大家一达人1段", "完成大家日本语1第三阶段单词特训任务，并获得超过600枚金币。"));

        info_map.put(BIG_TWO_S1_L2, new  BadgeMission(BIG_TWO_S1_L2, 2, "大家二达人1段", "完成大家日本语2第一阶段单词特训任务，并获得超过1200枚。"));
        info_map.put(BIG_TWO_S1_L1, new  BadgeMission(BIG_TWO_S1_L1, 1, "大家二达人1段", "完成大家日本语2第一阶段单词特训任务，并获得超过1100枚金币。"));
        info_map.put(BIG_TWO_S1_L0, new  BadgeMission(BIG_TWO_S1_L0, 0, "大家二达人1段", "完成大家日本语2第一阶段单词特训任务，并获得超过900枚金币。"));


        info_map.put(STD_ELEM_UP_WORD_S1_L2, new  BadgeMission(STD_ELEM_UP_WORD_S1_L2, 2, "标日初上达人1段", "完成新版标准日本语初级上第一阶段单词特训任务，并获得超过1300枚金币。"));
        info_map.put(STD_ELEM_UP_WORD_S1_L1, new  BadgeMission(STD_ELEM_UP_WORD_S1_L1, 1, "标日初上达人1段", "完成新版标准日本语初级上第一阶段单词特训任务，并获得超过1200枚金币。"));
        info_map.put(STD_ELEM_UP_WORD_S1_L0, new  BadgeMission(STD_ELEM_UP_WORD_S1_L0, 0, "标日初上达人1段", "完成新版标准日本语初级上第一阶段单词特训任务，并获得超过1000枚金币。"));

        info_map.put(STD_ELEM_UP_WORD_S2_L2, new  BadgeMission(STD_ELEM_UP_WORD_S2_L2, 2, "标日初上达人1段", "完成新版标准日本语初级上第二阶段单词特训任务，并获得超过1300枚金币。"));
        info_map.put(STD_ELEM_UP_WORD_S2_L1, new  BadgeMission(STD_ELEM_UP_WORD_S2_L1, 1, "标日初上达人1段", "完成新版标准日本语初级上第二阶段单词特训任务，并获得超过1200枚金币。"));
        info_map.put(STD_ELEM_UP_WORD_S2_L0, new  BadgeMission(STD_ELEM_UP_WORD_S2_L0, 0, "标日初上达人1段", "完成新版标准日本语初级上第二阶段单词特训任务，并获得超过1000枚金币。"));

        info_map.put(STD_ELEM_UP_WORD_S3_L2, new  BadgeMission(STD_ELEM_UP_WORD_S3_L2, 2, "标日初上达人1段", "完成新版标准日本语初级上第三阶段单词特训任务，并获得超过1000枚金币。"));
        info_map.put(STD_ELEM_UP_WORD_S3_L1, new  BadgeMission(STD_ELEM_UP_WORD_S3_L1, 1, "标日初上达人1段", "完成新版标准日本语初级上第三阶段单词特训任务，并获得超过900枚金币。"));
        info_map.put(STD_ELEM_UP_WORD_S3_L0, new  BadgeMission(STD_ELEM_UP_WORD_S3_L0, 0, "标日初上达人1段", "完成新版标准日本语初级上第三阶段单词特训任务，并获得超过700枚金币。"));

        info_map.put(ORAL_ELEM_UP_READ_S1_L2, new  BadgeMission(ORAL_ELEM_UP_READ_S1_L2, 2, "口语达人1段", "完成新版标准日本语初级上第一阶段基础朗读任务，并获得超过1100枚金币。"));
        info_map.put(ORAL_ELEM_UP_READ_S1_L1, new  BadgeMission(ORAL_ELEM_UP_READ_S1_L1, 1, "口语达人1段", "完成新版标准日本语初级上第一阶段基础朗读任务，并获得超过1000枚金币。"));
        info_map.put(ORAL_ELEM_UP_READ_S1_L0, new  BadgeMission(ORAL_ELEM_UP_READ_S1_L0, 0, "口语达人1段", "完成新版标准日本语初级上第一阶段基础朗读任务，并获得超过800枚金币。"));

        info_map.put(ORAL_ELEM_UP_READ_S2_L2, new  BadgeMission(ORAL_ELEM_UP_READ_S2_L2, 2, "口语达人1段", "完成新版标准日本语初级上第二阶段基础朗读任务，并获得超过1100枚金币。"));
        info_map.put(ORAL_ELEM_UP_READ_S2_L1, new  BadgeMission(ORAL_ELEM_UP_READ_S2_L1, 1, "口语达人1段", "完成新版标准日本语初级上第二阶段基础朗读任务，并获得超过1000枚金币。"));
        info_map.put(ORAL_ELEM_UP_READ_S2_L0, new  BadgeMission(ORAL_ELEM_UP_READ_S2_L0, 0, "口语达人1段", "完成新版标准日本语初级上第二阶段基础朗读任务，并获得超过800枚金币。"));

        info_map.put(ORAL_ELEM_UP_READ_S3_L2, new  BadgeMission(ORAL_ELEM_UP_READ_S3_L2, 2, "口语达人1段", "完成新版标准日本语初级上第三阶段基础朗读任务，并获得超过800枚金币。"));
        info_map.put(ORAL_ELEM_UP_READ_S3_L1, new  BadgeMission(ORAL_ELEM_UP_READ_S3_L1, 1, "口语达人1段", "完成新版标准日本语初级上第三阶段基础朗读任务，并获得超过700枚金币。"));
        info_map.put(ORAL_ELEM_UP_READ_S3_L0, new  BadgeMission(ORAL_ELEM_UP_READ_S3_L0, 0, "口语达人1段", "完成新版标准日本语初级上第三阶段基础朗读任务，并获得超过500枚金币。"));

        info_map.put(STD_ELEM_DOWN_WORD_S1_L2, new  BadgeMission(STD_ELEM_DOWN_WORD_S1_L2, 2, "标日初下达人1段", "完成新版标准日本语初级下第一阶段单词特训任务，并获得超过800枚金币。"));
        info_map.put(STD_ELEM_DOWN_WORD_S1_L1, new  BadgeMission(STD_ELEM_DOWN_WORD_S1_L1, 1, "标日初下达人1段", "完成新版标准日本语初级下第一阶段单词特训任务，并获得超过700枚金币。"));
        info_map.put(STD_ELEM_DOWN_WORD_S1_L0, new  BadgeMission(STD_ELEM_DOWN_WORD_S1_L0, 0, "标日初下达人1段", "完成新版标准日本语初级下第一阶段单词特训任务，并获得超过500枚金币。"));

        info_map.put(STD_ELEM_DOWN_WORD_S2_L2, new  BadgeMission(STD_ELEM_DOWN_WORD_S2_L2, 2, "标日初下达人1段", "完成新版标准日本语初级下第二阶段单词特训任务，并获得超过900枚金币。"));
        info_map.put(STD_ELEM_DOWN_WORD_S2_L1, new  BadgeMission(STD_ELEM_DOWN_WORD_S2_L1, 1, "标日初下达人1段", "完成新版标准日本语初级下第二段单词特训任务，并获得超过800枚金币。"));
        info_map.put(STD_ELEM_DOWN_WORD_S2_L0, new  BadgeMission(STD_ELEM_DOWN_WORD_S2_L0, 0, "标日初下达人1段", "完成新版标准日本语初级下第二阶段单词特训任务，并获得超过600枚金币。"));

        info_map.put(STD_ELEM_DOWN_WORD_S3_L2, new  BadgeMission(STD_ELEM_DOWN_WORD_S3_L2, 2, "标日初下达人1段", "完成新版标准日本语初级下第三阶段单词特训任务，并获得超过900枚金币。"));
        info_map.put(STD_ELEM_DOWN_WORD_S3_L1, new  BadgeMission(STD_ELEM_DOWN_WORD_S3_L1, 1, "标日初下达人1段", "完成新版标准日本语初级下第三阶段单词特训任务，并获得超过800枚金币。"));
        info_map.put(STD_ELEM_DOWN_WORD_S3_L0, new  BadgeMission(STD_ELEM_DOWN_WORD_S3_L0, 0, "标日初下达人1段", "完成新版标准日本语初级下第三阶段单词特训任务，并获得超过600枚金币。"));

        info_map.put(ORAL_ELEM_DOWN_READ_S1_L2, new  BadgeMission(ORAL_ELEM_DOWN_READ_S1_L2, 2, "口语达人1段", "完成新版标准日本语初级下第一阶段基础朗读任务，并获得超过900枚金币。"));
        info_map.put(ORAL_ELEM_DOWN_READ_S1_L1, new  BadgeMission(ORAL_ELEM_DOWN_READ_S1_L1, 1, "口语达人1段", "完成新版标准日本语初级下第一阶段基础朗读任务，并获得超过800枚金币。"));
        info_map.put(ORAL_ELEM_DOWN_READ_S1_L0, new  BadgeMission(ORAL_ELEM_DOWN_READ_S1_L0, 0, "口语达人1段", "完成新版标准日本语初级下第一阶段基础朗读任务，并获得超过600枚金币。"));

        info_map.put(ORAL_ELEM_DOWN_READ_S2_L2, new  BadgeMission(ORAL_ELEM_DOWN_READ_S2_L2, 2, "口语达人1段", "完成新版标准日本语初级下第二阶段基础朗读任务，并获得超过900枚金币。"));
        info_map.put(ORAL_ELEM_DOWN_READ_S2_L1, new  BadgeMission(ORAL_ELEM_DOWN_READ_S2_L1, 1, "口语达人1段", "完成新版标准日本语初级下第二阶段基础朗读任务，并获得超过800枚金币。"));
        info_map.put(ORAL_ELEM_DOWN_READ_S2_L0, new  BadgeMission(ORAL_ELEM_DOWN_READ_S2_L0, 0, "口语达人1段", "完成新版标准日本语初级下第二阶段基础朗读任务，并获得超过600枚金币。"));

        info_map.put(ORAL_ELEM_DOWN_READ_S3_L2, new  BadgeMission(ORAL_ELEM_DOWN_READ_S3_L2, 2, "口语达人1段", "完成新版标准日本语初级下第三阶段基础朗读任务，并获得超过1000枚金币。"));
        info_map.put(ORAL_ELEM_DOWN_READ_S3_L1, new  BadgeMission(ORAL_ELEM_DOWN_READ_S3_L1, 1, "口语达人1段", "完成新版标准日本语初级下第三阶段基础朗读任务，并获得超过900枚金币。"));
        info_map.put(ORAL_ELEM_DOWN_READ_S3_L0, new  BadgeMission(ORAL_ELEM_DOWN_READ_S3_L0, 0, "口语达人1段", "完成新版标准日本语初级下第三阶段基础朗读任务，并获得超过700枚金币。"));


        info_map.put(STD_MID_UP_WORD_S1_L2, new  BadgeMission(STD_MID_UP_WORD_S1_L2, 2, "标日中上达人1段", "完成新版标准日本语中级上第一阶段单词特训任务，并获得超过1500枚金币。"));
        info_map.put(STD_MID_UP_WORD_S1_L1, new  BadgeMission(STD_MID_UP_WORD_S1_L1, 1, "标日中上达人1段", "完成新版标准日本语中级上第一阶段单词特训任务，并获得超过1400枚金币。"));
        info_map.put(STD_MID_UP_WORD_S1_L0, new  BadgeMission(STD_MID_UP_WORD_S1_L0, 0, "标日中上达人1段", "完成新版标准日本语中级上第一阶段单词特训任务，并获得超过1200枚金币。"));



        info_map.put(JAPANESE_INTRO_GRAD_L2, new  BadgeMission(JAPANESE_INTRO_GRAD_L2, 2, "日语入门毕业", "完成日语入门班级学习任务，并获得金制评价。"));
        info_map.put(JAPANESE_INTRO_GRAD_L1, new  BadgeMission(JAPANESE_INTRO_GRAD_L1, 1, "日语入门毕业", "完成日语入门班级学习任务，并获得银制评价。"));
        info_map.put(JAPANESE_INTRO_GRAD_L0, new  BadgeMission(JAPANESE_INTRO_GRAD_L0, 0, "日语入门毕业", "完成日语入门班级学习任务，并获得铜制评价。"));

        info_map.put(STD_ELEM_UP_GRAD_L2, new  BadgeMission(STD_ELEM_UP_GRAD_L2, 2, "标日初上毕业", "完成标日初级上班级学习任务，并获得金制评价。"));
        info_map.put(STD_ELEM_UP_GRAD_L1, new  BadgeMission(STD_ELEM_UP_GRAD_L1, 1, "标日初上毕业", "完成标日初级上班级学习任务，并获得银制评价。"));
        info_map.put(STD_ELEM_UP_GRAD_L0, new  BadgeMission(STD_ELEM_UP_GRAD_L0, 0, "标日初上毕业", "完成标日初级上班级学习任务，并获得铜制评价。"));

        // The unmodifiableMap wrapper makes put or remove through missionInfos throw
        // UnsupportedOperationException, so the table stays as built here.
        missionInfos = Collections.unmodifiableMap(info_map);

    }


    // Average level of the given missions: 2 = gold, 1 = silver, 0 = bronze, -1 for none
    public static int computeOverallLevel(ArrayList<Integer> badgeIds){
        // Null or empty input returns -1. getLevelName has no case for -1 and renders it with the
        // bronze name.
        if(badgeIds == null || badgeIds.size() == 0)
            return -1;

        // Every entry counts toward n_badges, but only ids found in the table add their level. An
        // unknown id therefore lowers the average the same way a level-0 mission would.
        int n_badges = badgeIds.size();
        int sum_level = 0;
        for(int i = 0; i < n_badges; ++i){
            int mId = badgeIds.get(i);
            if(isKnownMission(mId)){
                sum_level += getMissionInfo(mId).level;
            }
        }
        int overall_level;
        // Comparing the sum with multiples of the count avoids division and rounding. Levels 2, 2
        // and 1 give sum 5 over count 3: 5 is below 6 but at least 3, so the result is 1. Only a
        // list where every entry is gold reaches 2.
        if(sum_level >= 2 * n_badges){
            overall_level = 2;
        }else if(sum_level >= 1 * n_badges){
            overall_level = 1;
        }else{
            overall_level = 0;
        }
        return overall_level;
    }

    /**
     * Returns one badge per bucket of the current user's quests. The order follows HashMap key
     * iteration, which is not sorted by id.
     */
    public static ArrayList<BadgeMission> buildAllBadges(){
        ArrayList<BadgeMission> badgeMissions = new ArrayList<>();

        Map<Integer, ArrayList<Integer>> badgeGroups = groupMissionsByGroup();

        // With no buckets, the empty list is returned, so this method gives back a list even when
        // the user has no known quests.
        if(badgeGroups.size() == 0)
            return badgeMissions;

        for(Integer badgeId : badgeGroups.keySet()) {
            BadgeMission mission = buildGroupBadge(badgeId, badgeGroups.get(badgeId));
            // buildGroupBadge returns null only for a null or empty list, and groupMissionsByGroup
            // creates every bucket with at least one id. The check still keeps nulls out of the
            // result.
            if(mission != null) {
                badgeMissions.add(mission);
            }
        }
        return badgeMissions;
    }

    /**
     * Reads the quest list from the presenter on every call, so two calls can differ if that list
     * changes. A repeated id is added to its bucket again, which raises both the stage count in
     * the badge name and the weight of that id in the average.
     */
    public static Map<Integer, ArrayList<Integer>> groupMissionsByGroup(){
        Map<Integer, ArrayList<Integer>> badgeGroup = new HashMap<>();

        ArrayList<Integer> userBadges = PresenterHolder.getPresenter().getQuestIdList();

        for(int i = 0; i < userBadges.size(); ++i){
            int badgeId = userBadges.get(i);
            if(!isKnownMission(badgeId))
                continue;

            // Example: quests 5010, 5014 and 5007 give the buckets STD_ELEM_UP_GROUP_CODE ->
            // [5010, 5014] and ORAL_GROUP_CODE -> [5007]. Quest 5000 has no group and gets a
            // bucket keyed 5000.
            int groupId = toGroupId(userBadges.get(i));
            if(!badgeGroup.containsKey(groupId)){
                ArrayList<Integer> missionIds = new ArrayList<>();
                missionIds.add(badgeId);
                badgeGroup.put(groupId, missionIds);
            }else{
                badgeGroup.get(groupId).add(badgeId);
            }
        }

        return badgeGroup;
    }

    /**
     * Returns null for an id that is not in the table. Group codes are never keys of the table, so
     * looking one up here gives null.
     */
    public static BadgeMission getMissionInfo(Integer mission_id){
        return missionInfos.get(mission_id);
    }
    /**
     * A bucket holding one known mission returns that mission's own table entry, keeping its id,
     * name and text. Any other bucket becomes a new combined badge under badge_id, with its level
     * from computeOverallLevel.
     */
    public static BadgeMission buildGroupBadge(Integer badge_id, ArrayList<Integer> include_badge_ids){
        if(include_badge_ids == null || include_badge_ids.size() == 0)
            return null;
        // The shortcut applies only when the single id is known. A single unknown id falls through
        // and is described as a one-stage group.
        if(include_badge_ids.size() == 1 && isKnownMission(include_badge_ids.get(0))) {
            return getMissionInfo(include_badge_ids.get(0));
        }

        // The explanation gets one tab-indented line per known mission, giving its type label and
        // level name. Unknown ids are left out of the text but still counted in the stage number
        // and the level.
        String include_badge_explain = "根据您的历史任务成绩：\n";
        for(int i = 0; i < include_badge_ids.size(); ++i) {
            int mission_id = include_badge_ids.get(i);
            if(isKnownMission(mission_id)) {
                include_badge_explain += String.format("\t\t%s %s评级\n", getBadgeTypeName(mission_id),     getLevelName(getMissionInfo(mission_id).level));
            }
        }
        // The stage number is the list size: two missions under STD_ELEM_UP_GROUP_CODE give the
        // group name followed by 2段. A badge_id that is not a group code gets an empty prefix from
        // getGroupName.
        String badge_name = String.format("%s%d段", getGroupName(badge_id), include_badge_ids.size());
        // The list is non-empty at this point, so the level is 0, 1 or 2, never -1.
        int level = computeOverallLevel(include_badge_ids);
        String badge_explain = include_badge_explain +
                String.format("最终评定结果为：\n\t\t%s%s勋章", getLevelName(level), badge_name);

        return new BadgeMission(badge_id, level, badge_name, badge_explain);
    }


    /**
     * Builds the badge for one id. If the id is itself a bucket key, the badge is made from that
     * table entry. Otherwise the id's group is looked up and a combined badge is described. Null
     * means the user holds no quest under that id or its group.
     */
    public static BadgeMission buildBadgeForId(int badge_id){
        Map<Integer, ArrayList<Integer>> badgeGroups = groupMissionsByGroup();

        if(badgeGroups.size() == 0)
            return null;
        // When the requested id is itself a bucket key, its table entry supplies the level and
        // name. This path expects an ungrouped mission id such as a graduation id, since group
        // codes have no table entry.
        if(badgeGroups.containsKey(badge_id)){
            int level = getMissionInfo(badge_id).level;
            String badge_name = String.format("%s%s勋章", getLevelName(level), getMissionInfo(badge_id).missionName);
            String explain = String.format("获得%s", badge_name);
            return new BadgeMission(badge_id, level, badge_name, explain);
        }else{
            // A grouped mission id such as 5012 is resolved to STD_ELEM_UP_GROUP_CODE. The
            // returned badge then carries the group code as its id rather than 5012, and the level
            // of the whole bucket.
            int group_id = toGroupId(badge_id);
            if(badgeGroups.containsKey(group_id)){
                ArrayList<Integer> include_badge_ids = badgeGroups.get(group_id);
                int level = computeOverallLevel(include_badge_ids);
                // The stage number is the size of the user's bucket, not the stage the requested
                // id belongs to.
                String badge_name = String.format("%s%s%d段勋章", getLevelName(level), getGroupName(group_id), include_badge_ids.size());
                String explain = String.format("升级为：%s", badge_name);
                return new BadgeMission(group_id, level, badge_name, explain);
            }else{
                return null;
            }
        }
    }

    /**
     * Membership test on the table. groupMissionsByGroup, computeOverallLevel and buildGroupBadge
     * use it to skip or discount ids that are not listed.
     */
    public static boolean isKnownMission(Integer mission_id){
        return missionInfos.containsKey(mission_id);
    }

    /**
     * Only the six group codes have names. Any other id, including an ungrouped mission id, gets
     * an empty string.
     */
    protected static String getGroupName(int group_id){
        switch(group_id){
            case ORAL_GROUP_CODE: return "口语达人";
            case STD_ELEM_UP_GROUP_CODE: return "标日初上达人";
            case STD_ELEM_DOWN_GROUP_CODE: return "标日初下达人";
            case STD_MID_UP_GROUP_CODE: return "标日中上达人";
            case BIG_ONE_GROUP_CODE: return "大家一达人";
            case BIG_TWO_GROUP_CODE: return "大家二达人";
        }
        return "";
    }

    // Missions without a group keep their own id
    protected static int toGroupId(int mission_id){
        switch(mission_id){
            case STD_ELEM_UP_WORD_S1_L0:
            case STD_ELEM_UP_WORD_S1_L1:
            case STD_ELEM_UP_WORD_S1_L2:
            case STD_ELEM_UP_WORD_S2_L0:
            case STD_ELEM_UP_WORD_S2_L1:
            case STD_ELEM_UP_WORD_S2_L2:
            case STD_ELEM_UP_WORD_S3_L0:
            case STD_ELEM_UP_WORD_S3_L1:
            case STD_ELEM_UP_WORD_S3_L2:
                return STD_ELEM_UP_GROUP_CODE;

            case STD_ELEM_DOWN_WORD_S1_L0:
            case STD_ELEM_DOWN_WORD_S1_L1:
            case STD_ELEM_DOWN_WORD_S1_L2:
            case STD_ELEM_DOWN_WORD_S2_L0:
            case STD_ELEM_DOWN_WORD_S2_L1:
            case STD_ELEM_DOWN_WORD_S2_L2:
            case STD_ELEM_DOWN_WORD_S3_L0:
            case STD_ELEM_DOWN_WORD_S3_L1:
            case STD_ELEM_DOWN_WORD_S3_L2:
                return STD_ELEM_DOWN_GROUP_CODE;

            case STD_MID_UP_WORD_S1_L0:
            case STD_MID_UP_WORD_S1_L1:
            case STD_MID_UP_WORD_S1_L2:
                return STD_MID_UP_GROUP_CODE;

            case BIG_ONE_S1_L0:
            case BIG_ONE_S1_L1:
            case BIG_ONE_S1_L2:
            case BIG_ONE_S2_L0:
            case BIG_ONE_S2_L1:
            case BIG_ONE_S2_L2:
            case BIG_ONE_S3_L0:
            case BIG_ONE_S3_L1:
            case BIG_ONE_S3_L2:
                return BIG_ONE_GROUP_CODE;

            case BIG_TWO_S1_L0:
            case BIG_TWO_S1_L1:
            case BIG_TWO_S1_L2:
                return BIG_TWO_GROUP_CODE;

            // Speaking missions share ORAL_GROUP_CODE with every reading mission listed below, so
            // speaking and reading results merge into one combined badge.
            case ORAL_SPEAK_L0:
            case ORAL_SPEAK_L1:
            case ORAL_SPEAK_L2:
                return ORAL_GROUP_CODE;

            case ORAL_ELEM_UP_READ_S1_L0:
            case ORAL_ELEM_UP_READ_S1_L1:
            case ORAL_ELEM_UP_READ_S1_L2:
            case ORAL_ELEM_UP_READ_S2_L0:
            case ORAL_ELEM_UP_READ_S2_L1:
            case ORAL_ELEM_UP_READ_S2_L2:
            case ORAL_ELEM_UP_READ_S3_L0:
            case ORAL_ELEM_UP_READ_S3_L1:
            case ORAL_ELEM_UP_READ_S3_L2:
            case ORAL_ELEM_DOWN_READ_S1_L0:
            case ORAL_ELEM_DOWN_READ_S1_L1:
            case ORAL_ELEM_DOWN_READ_S1_L2:
            case ORAL_ELEM_DOWN_READ_S2_L0:
            case ORAL_ELEM_DOWN_READ_S2_L1:
            case ORAL_ELEM_DOWN_READ_S2_L2:
            case ORAL_ELEM_DOWN_READ_S3_L0:
            case ORAL_ELEM_DOWN_READ_S3_L1:
            case ORAL_ELEM_DOWN_READ_S3_L2:
                return ORAL_GROUP_CODE;

        }

        // Ids with no case here, such as JAPANESE_INTRO, FAKE_NAME and the graduation ids, come
        // back unchanged. groupMissionsByGroup then uses them as their own bucket keys.
        return mission_id;
    }

    /**
     * Any value outside 0 to 2, including the -1 from computeOverallLevel, falls back to the
     * bronze name.
     */
    public static String getLevelName(int level) {
        switch (level) {
            case 0: return "铜制";
            case 1: return "银制";
            case 2: return "金制";
        }
        return "铜制";
    }

    /**
     * Gives the type label for each line of buildGroupBadge's explanation. Stage S1 of the word
     * series gets one label, spread across two case blocks, while S2 and S3 get their own. Reading
     * missions are labelled by book half and stage.
     */
    public static String getBadgeTypeName(int mId) {
        switch (mId) {
            case ORAL_SPEAK_L0:
            case ORAL_SPEAK_L1:
            case ORAL_SPEAK_L2:
                return "开口说";
            case STD_ELEM_UP_WORD_S1_L0:
            case STD_ELEM_UP_WORD_S1_L1:
            case STD_ELEM_UP_WORD_S1_L2:
            case BIG_ONE_S1_L0:
            case BIG_ONE_S1_L1:
            case BIG_ONE_S1_L2:
                return "单词特训A";
            case STD_ELEM_DOWN_WORD_S1_L0:
            case STD_ELEM_DOWN_WORD_S1_L1:
            case STD_ELEM_DOWN_WORD_S1_L2:
            case STD_MID_UP_WORD_S1_L0:
            case STD_MID_UP_WORD_S1_L1:
            case STD_MID_UP_WORD_S1_L2:
            case BIG_TWO_S1_L0:
            case BIG_TWO_S1_L1:
            case BIG_TWO_S1_L2:
                return "单词特训A";
            case STD_ELEM_UP_WORD_S2_L0:
            case STD_ELEM_UP_WORD_S2_L1:
            case STD_ELEM_UP_WORD_S2_L2:
            case STD_ELEM_DOWN_WORD_S2_L0:
            case STD_ELEM_DOWN_WORD_S2_L1:
            case STD_ELEM_DOWN_WORD_S2_L2:
            case BIG_ONE_S2_L0:
            case BIG_ONE_S2_L1:
            case BIG_ONE_S2_L2:
                return "单词特训B";
            case STD_ELEM_UP_WORD_S3_L0:
            case STD_ELEM_UP_WORD_S3_L1:
            case STD_ELEM_UP_WORD_S3_L2:
            case STD_ELEM_DOWN_WORD_S3_L0:
            case STD_ELEM_DOWN_WORD_S3_L1:
            case STD_ELEM_DOWN_WORD_S3_L2:
            case BIG_ONE_S3_L0:
            case BIG_ONE_S3_L1:
            case BIG_ONE_S3_L2:
                return "单词特训C";
            case ORAL_ELEM_UP_READ_S1_L0:
            case ORAL_ELEM_UP_READ_S1_L1:
            case ORAL_ELEM_UP_READ_S1_L2:
                return "标日初级上基础朗读A";
            case ORAL_ELEM_UP_READ_S2_L0:
            case ORAL_ELEM_UP_READ_S2_L1:
            case ORAL_ELEM_UP_READ_S2_L2:
                return "标日初级上基础朗读B";
            case ORAL_ELEM_UP_READ_S3_L0:
            case ORAL_ELEM_UP_READ_S3_L1:
            case ORAL_ELEM_UP_READ_S3_L2:
                return "标日初级上基础朗读C";
            case ORAL_ELEM_DOWN_READ_S1_L0:
            case ORAL_ELEM_DOWN_READ_S1_L1:
            case ORAL_ELEM_DOWN_READ_S1_L2:
                return "标日初级下基础朗读A";
            case ORAL_ELEM_DOWN_READ_S2_L0:
            case ORAL_ELEM_DOWN_READ_S2_L1:
            case ORAL_ELEM_DOWN_READ_S2_L2:
                return "标日初级下基础朗读B";
            case ORAL_ELEM_DOWN_READ_S3_L0:
            case ORAL_ELEM_DOWN_READ_S3_L1:
            case ORAL_ELEM_DOWN_READ_S3_L2:
                return "标日初级下基础朗读C";

        }
        // Missions without a case, such as JAPANESE_INTRO, FAKE_NAME and the graduation ids, get
        // this generic label.
        return "教材任务";
    }

}
