/*
 * Holds analytics event-name constants and the small state an event tracker keeps: a channel
 * string read from preferences, first-use and session flags, and a timer in whole seconds.
 * reportDefaultEvent, reportEventOne and reportEventZero increment counters stored through
 * AppPreferences, under keys built by AppPreferences.getEventKey from a kind and an id. The timer
 * works only in order: startTimer, then stopTimer, then getElapsedSeconds. It also builds two
 * stroke file paths under the app cache directory.
 */
package com.bradedex.player.tool;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import util.channel.meta.prefs.PrefsHelper;

import java.util.ArrayList;

/**
 * Instance state (the timer and flags) belongs to each tracker object, while channel is static and
 * shared by all of them.
 */
public class StatTracker {
    /**
     * Each constant's string value is the event key itself, so renaming a constant is harmless but
     * changing a value changes the name under which the event is recorded.
     */
    static public final String CHALLENGE = "challenge";
    static public final String LEARN = "learn";
    static public final String VIDEO_VIEW = "video_view";
    static public final String VIDEO_LIST_LEARN = "video_list_learn";
    static public final String VIDEO_LIST_QUESTION_LEARN = "video_list_question_learn";
    static public final String SALE_VIDEO_LIST_LEARN = "sale_video_list_learn";

    public static  final  String STAR_REACH = "star_reach" ;
    public static  final  String KANA_READ = "kana_read" ;
    public static  final  String MATCH_TALK_ROOM = "match_talk_room" ;
    public static  final  String TALK_ROOM = "talk_room" ;
    public static  final  String EARLY_FINISH_TODAY = "early_finish_today" ;
    public static  final  String NORMAL_FINISH_TODAY = "normal_finish_today" ;
    public static  final  String MOVE_TO_NEXT = "move_to_next" ;
    public static  final  String FREE_SPEED_UP = "free_speed_up" ;
    public static  final  String POSTPONE_DEADLINE = "postpone_deadline" ;
    public static  final  String INFO_VIEW = "info_view" ;
    public static  final  String STAT_REACH = "stat_reach" ;
    public static  final  String REVIVE_QUEST = "revive_quest" ;
    public static  final  String LESSON_REACH_CHECK= "lesson_reach_check" ;
    public static  final  String ELEM_CHECK = "elem_check" ;

    public static final  String TAP = "tap" ;

    public static  final String CLICK_LEARN = "z1_click_learn" ;
    public static  final String Z1_CLICK_TEST = "z1_click_test" ;

    // Z2 阶段，挑战开始，失败，放弃各项统计
    public static  final String Z2_CHALLENGE_START_LESSON_DISTRIBUTE = "z2_challenge_start_lesson_distribute" ;
    public static  final String Z2_CHALLENGE_FINISH_LESSON_DISTRIBUTE = "z2_challenge_finish_lesson_distribute" ;
    public static  final String Z2_CHALLENGE_FAIL_LESSON_DISTRIBUTE = "z2_challenge_fail_lesson_distribute" ;
    public static  final String Z2_CHALLENGE_ABORT_LESSON_DISTRIBUTE = "z2_challenge_abort_lesson_distribute" ;
    public static  final String Z2_CHALLENGE_FINISH_SHARE_LESSON_DISTRIBUTE = "z2_challenge_finish_share_lesson_distribute" ;
    public static  final String Z2_CHALLENGE_FAIL_SHARE_LESSON_DISTRIBUTE = "z2_challenge_fail_share_lesson_distribute" ;
    public static  final String Z2_CHALLENGE_ABORT_HAS_HEART_QTYPE = "z2_challenge_abort_has_heart_qtype" ;
    public static  final String Z2_CHALLENGE_ABORT_NO_HEART_QTYPE = "z2_challenge_abort_no_heart_qtype" ;

    /**
     * Event names for the Z3 reach steps and the alarm, notification and heart interactions.
     */
    public static  final String Z3_REACH_LOGIN = "z3_reach_login" ;
    public static  final String Z3_REACH_OPEN  = "z3_reach_open" ;
    public static  final  String Z3_REACH_PICK_SCENE = "z3_reach_pick_scene" ;
    public static  final  String Z3_REACH_PICK_LESSON = "z3_reach_pick_lesson" ;
    public static  final String Z3_REACH_LEARN = "z3_reach_learn" ;
    public static  final String Z3_USE_MAIN_OPEN_ALARM = "z3_use_main_open_alarm" ;
    public static  final String Z3_USE_MAIN_CLOSE_ALARM = "z3_use_main_close_alarm" ;
    public static  final String Z3_USE_POP_NOTIFICATION = "z3_use_pop_notification" ;
    public static  final String Z3_USE_GET_NOTIFICATION = "z3_use_get_notification" ;
    public static  final String Z3_USE_POP_HEART_QUEST = "z3_use_pop_heart_quest" ;
    public static  final String Z3_USE_GET_HEART_INCREASE = "z3_use_get_heart_increase" ;

    /**
     * Event names for a new user's steps from registration to the first learning session.
     */
    public static  final  String Z4_NEWUSER_REGISTER_SUCC  = "z4_newuser_register_succ" ;
    public static  final  String Z4_NEWUSER_REACH_SCENE = "z4_newuser_reach_scene" ;
    public static  final  String Z4_NEWUSER_REACH_LESSON = "z4_newuser_reach_lesson" ;
    public static  final  String Z4_NEWUSER_REACH_LEARN = "z4_newuser_reach_learn" ;

    /**
     * Event names for the video flow, from overview through purchase to learning.
     */
    public static  final String Z5_REACH_VIDEO_OVERVIEW = "z5_reach_video_overview" ;
    public static  final String Z5_REACH_VIDEO_FULLSCREEN = "z5_reach_video_fullscreen" ;
    public static  final String Z5_REACH_VIDEO_POP_PURCHASE = "z5_reach_video_pop_purchase" ;
    public static  final String Z5_REACH_VIDEO_START_PURCHASE = "z5_reach_video_start_purchase" ;
    public static  final String Z5_REACH_VIDEO_SUCC_PURCHASE = "z5_reach_video_succ_purchase" ;
    public static  final String Z5_REACH_VIDEO_LEARN = "z5_reach_video_learn" ;

    /**
     * Event names for the partner-lesson flow, parallel to the Z5 video set above.
     */
    public static  final String Z5_REACH_PARTNER_LESSON_LIST = "z5_reach_partner_lesson_list" ;
    public static  final String Z5_REACH_PARTNER_LESSON_VIEW = "z5_reach_partner_lesson_view" ;
    public static  final String Z5_REACH_PARTNER_FULLSCREEN = "z5_reach_partner_fullscreen";
    public static  final String Z5_REACH_PARTNER_POP_PURCHASE = "z5_reach_partner_pop_purchase" ;
    public static  final String Z5_REACH_PARTNER_START_PURCHASE = "z5_reach_partner_start_purchase" ;
    public static  final String Z5_REACH_PARTNER_SUCC_PURCHASE = "z5_reach_partner_succ_purchase";

    public static  final String Z6_REACH_PUSH_OPENCARD = "z6_reach_push_opencard";
    public static  final String Z6_REACH_PUSH_TRIGGER_BUTTON = "z6_reach_push_trigger_button";

    public static  final String LESSON_FOLLOW_WRITING = "lesson_follow_writing";
    public static  final String LESSON_LISTEN_WRITING = "lesson_listen_writing";  //听写模式

    public static  final String Z1_SHARE_ENTER_SCENE = "z1_share_enter_scene" ; //进入share画面
    public static  final String Z1_SHARE_POPUP_SHARE_DIALOG = "z1_share_popup_share_dialog" ;
    public static  final String Z1_SHARE_SHARE_WEIBO = "z1_share_share_weibo" ;
    public static  final String Z1_SHARE_SHARE_WECHAT = "z1_share_share_wechat" ;
    public static  final String Z1_SHARE_SHARE_WEIBO_SUCC = "z1_share_share_weibo_succ" ;
    public static  final String Z1_SHARE_SHARE_WECHAT_SUCC = "z1_share_share_wechat_succ" ;

    /**
     * Share events after a failed challenge, mirroring the Z1 share set above one for one.
     */
    public static  final String Z2_FAIL_SHARE_ENTER_SCENE = "z2_fail_share_enter_scene" ;
    public static  final String Z2_FAIL_SHARE_POPUP_SHARE_DIALOG = "z2_fail_share_popup_share_dialog" ;
    public static  final String Z2_FAIL_SHARE_SHARE_WEIBO = "z2_fail_share_share_weibo" ;
    public static  final String Z2_FAIL_SHARE_SHARE_WECHAT = "z2_fail_share_share_wechat" ;
    public static  final String Z2_FAIL_SHARE_SHARE_WEIBO_SUCC = "z2_fail_share_share_weibo_succ" ;
    public static  final String Z2_FAIL_SHARE_SHARE_WECHAT_SUCC = "z2_fail_share_share_wechat_succ" ;

    /**
     * Event names for a user's first open, login, scene pick, lesson pick and learn.
     */
    public static  final String Z1_FIRST_OPEN = "z1_first_open" ;
    public static  final String Z1_FIRST_LOGIN = "z1_first_login" ;
    public static  final String Z1_FIRST_PICK_SCENE = "z1_first_pick_scene" ;
    public static  final String Z1_FIRST_PICK_LESSON = "z1_first_pick_lesson" ;
    public static  final String Z1_FIRST_LEARN = "z1_first_learn" ;

    public static  final String Z1_CHALLENGE_START = "z1_challenge_start" ;
    public static  final String Z1_CHALLENGE_FINISH = "z1_challenge_finish" ;

    public static  final String Z1_CHALLENGE_FAIL = "z1_challenge_fail" ;
    public static  final String Z1_CHALLENGE_ABORT = "z1_challenge_abort" ;
    public static  final String Z2_CHALLENGE_ABORT_NO_HEART = "z2_challenge_abort_no_heart" ;

    /**
     * Event names for the time spent on a finished, aborted or failed challenge.
     */
    public static  final String Z1_CHALLENGE_FINISH_TIME_COST= "z1_challenge_finish_time_cost" ;
    public static  final String Z1_CHALLENGE_ABORT_TIME_COST = "z1_challenge_abort_time_cost" ;
    public static  final String Z1_CHALLENGE_FAIL_TIME_COST = "z1_challenge_fail_time_cost" ;

    public static  final String Z1_CHALLENGE_FAIL_HEART_NUMBER = "z1_challenge_fail_heart_number" ;
    public static  final String Z1_CHALLENGE_ABORT_HEART_NUMBER = "z1_challenge_abort_heart_number" ;
    public static  final String Z1_CHALLENGE_FINISH_HEART_NUMBER = "z1_challenge_finish_heart_number" ;

    public static  final String Z1_CHALLENGE_FAIL_PASSED_PERCENTAGE = "z1_challenge_fail_passed_percentage" ;
    public static  final String Z1_CHALLENGE_ABORT_PASSED_PERCENTAGE = "z1_challenge_abort_passed_percentage" ;

    public static  final String Z1_LEARN_START = "z1_learn_start" ;
    public static  final String Z1_LEARN_FINISH = "z1_learn_finish" ;
    public static  final String Z1_LEARN_ABORT = "z1_learn_abort" ;
    public static  final String Z1_LEARN_FINISH_TIME_COST= "z1_learn_finish_time_cost" ;
    public static  final String Z1_LEARN_ABORT_TIME_COST = "z1_learn_abort_time_cost" ;
    public static  final String Z1_LEARN_ABORT_WORDS_PERCENTAGE = "z1_learn_abort_words_percentage" ;

    public static  final String Z6_LOGIN_SYNC_SUCC_TIME_COST = "z6_login_sync_succ_time_cost" ;
    public static  final String Z6_LOGIN_DIRECT_SUCC_TIME_COST = "z6_login_direct_succ_time_cost" ;

    /**
     * Event names in the ZTK group: usage counts, screen actions, video controls and user-type
     * tags.
     */
    public static final String ZTK_USAGE_STATICS = "ztk_usage_statics";
    public static final String ZTK_MAIN_COUNT = "ztk_main_count";
    public static final String ZTK_ALARM_CLICK = "ztk_alarm_click";
    public static final String ZTK_BASEMENT_TOGGLE = "ztk_basement_toggle";
    public static final String ZTK_BASEMENT_CHALLENGE = "ztk_basement_challenge";
    public static final String ZTK_BASEMENT_LEARN = "ztk_basement_learn";
    public static final String ZTK_MISSION_CENTER_CLICK = "ztk_mission_center_click";
    public static final String ZTK_LEARN_FINISH = "ztk_learn_finish";
    public static final String ZTK_CHALLENGE_FINISH = "ztk_challenge_finish";
    public static final String ZTK_SHOW_VIDEO_LIST_FULLSCREEN = "ztk_show_video_list_fullscreen";
    public static final String ZTK_VIDEO_REPLAY_FULLSCREEN = "ztk_video_replay_fullscreen";
    public static final String ZTK_VIDEO_NEXT_FULLSCREEN = "ztk_video_next_fullscreen";
    public static final String ZTK_VIDEO_POPURCHASE_FULLSCREEN = "ztk_video_popurchase_fullscreen";
    public static final String ZTK_VIDEO_REPLAY_VIDEOLEARN = "ztk_video_replay_videolearn";
    public static final String ZTK_VIDEO_NEXT_VIDEOLEARN = "ztk_video_next_videolearn";
    public static final String ZTK_VIDEO_POPURCHASE_VIDEOLEARN = "ztk_video_popurchase_videolarn";
    public static final String ZTK_KANA_WRITING = "ztk_kana_writing";
    public static final String ZTK_BASEMENT_CHALLENGE_SETTING = "ztk_basement_challenge_setting";
    public static final String ZTK_PICK_WORD_CHOICE = "ztk_pick_word_choice";
    public static final String ZTK_SET_GLOBAL_BOOKNAME = "ztk_set_global_bookname";
    public static final String ZTK_SALE_LOG = "ztk_sale_log";
    public static final String ZTK_VIDEO_LEARN_ASK = "ztk_video_learn_ask";
    public static final String ZTK_MISSION_LIST = "ztk_mission_list";
    public static final String ZTK_MISSION_CENTER_DETAIL = "ztk_mission_center_detail";
    public static final String ZTK_QUESTION_VIDEO_LEARN_DETAIL = "ztk_question_video_learn_detail";
    public static final String ZTK_FIFTY_FRESH_USER = "ztk_fifty_fresh_user";
    public static final String ZTK_FIFTY_ROUGH_USER = "ztk_fifty_rough_user";
    public static final String ZTK_PRIMARY_DJ1_USER = "ztk_primary_dj1_user";
    public static final String ZTK_PRIMARY_BRCJ1_USER = "ztk_primary_brcj1_user";
    public static final String ZTK_PRIMARY_XB1_USER = "ztk_primary_xb1_user";
    public static final String ZTK_PRIMARY_BRZJ1_USER = "ztk_primary_brzj1_user";
    public static final String ZTK_PRIMARY_BRZJ2_USER = "ztk_primary_brzj2_user";
    public static final String ZTK_START_GUIDE = "ztk_start_guide";
    public static final String ZTK_MISSION_CENTER_SHARE = "ztk_mission_center_share";

    public static final String V1_FIFTY_QUEST = "v1_fifty_quest";
    public static final String V1_HELP_PICK = "v1_help_pick_";
    public static final String V1_SELF_PICK = "v1_self_pick";
    public static final String V1_SKIP = "v1_skip";
    public static final String V1_BASE = "v1_base";
    public static final String V1_CHOICE_ROUTE = "v1_choice_route";

    public static final String WEB_SURVEY = "web_survey";
    public static final String QUESTION_PAGE = "question_page";
    public static final String QUESTION_VIDEO_LEARN = "question_video_learn";
    public static final String QUESTION_GAIN_VIDEO = "question_gain_video";
    public static final String POP_SHARE = "pop_share";
    public static final String QUEST_DAY_REACH = "quest_day_reach";
    public static final String QUEST_LINK = "quest_link";

    /**
     * Static and mutable, so loadChannel on any instance changes it for every reader. The initial
     * value matches the fallback that readChannel passes.
     */
    public static String channel = "Channel-xuewujing";

    /**
     * Whole seconds since the epoch. Both stay 0 until the timer methods run, so getElapsedSeconds
     * before any call returns 0.
     */
    protected long startTimeSec;
    protected long endTimeSec;

    /**
     * Set only through markSessionStarted; nothing in this class resets it to false.
     */
    protected boolean sessionStarted = false;
    /**
     * Private; it can change only through setFirstUse.
     */
    private boolean firstUse = false;
    protected boolean firstOpenReported = false;
    protected boolean firstLoginReported = false;
    protected boolean firstPickSceneReported = false;
    protected boolean firstPickLessonReported = false;
    protected boolean firstLearnReported = false;

    // count one more under the stat key built from the kind (0, 1 or 2) and the good id
    public void reportDefaultEvent() {
        // Kind 2 always uses id 0, so every call increments the same single counter.
        AppPreferences.incrementStatInteger(AppPreferences.getEventKey(2, 0));
    }

    public void reportEventOne(int utmost_good_id) {
        // Calls with the same id share one counter. For example, two calls with id 5 raise the (1,
        // 5) counter by two.
        AppPreferences.incrementStatInteger(AppPreferences.getEventKey(1, utmost_good_id));
    }

    public void reportEventZero(int utmost_good_id) {
        // Same as reportEventOne but with kind 0, so the same id counts separately under each
        // kind.
        AppPreferences.incrementStatInteger(AppPreferences.getEventKey(0, utmost_good_id));
    }

    private String joinTagWithInfo(String tag, String info) {
        if (!TextUtils.isEmpty(info)) {
            return tag + "-" + info;
        } else {
            return tag;
        }
    }

    public static String getStrokeFilePath() {
        // The file name is appended with no separator, so the path lies inside the cache directory
        // only if getCacheDir's result ends with one.
        return AppUtil.getCacheDir() + "stroke.txt";
    }

    public static String getWrongStrokeFilePath() {
        // Built the same way as getStrokeFilePath, so it needs the same trailing separator.
        return AppUtil.getCacheDir() + "wrong-stroke.txt";
    }

    public boolean isFirstUse() {
        return firstUse;
    }

    public void loadChannel(Context context) {
        // Must run before channel is read if the stored value is to replace the initial one.
        channel = readChannel(context);
    }

    public void markSessionStarted() {
        sessionStarted = true;
    }

    public void setFirstUse(boolean firstUse) {
        this.firstUse = firstUse;
    }

    public String readChannel(Context context) {
        // Reads the value stored under "zuizui-channel", with the same fallback string the channel
        // field starts with.
        return PrefsHelper.getString(context, "zuizui-channel", "Channel-xuewujing");
    }

    static public void trackStrokes(String ma, ArrayList<ArrayList<int[]>> data, boolean correct) {

    }

    static public void trackAnswer(String question, final boolean correct) {

    }

    public void trackLessonScene(String book_name, int scene, int lesson) {

    }

    public void trackTag(String tag) {

    }

    public void trackPageEnter(Activity activity) {

    }

    public void trackPageExit(Activity activity) {

    }

    public void trackSetting(String tag, String label) {

    }

    public void trackChoice(String tag, String label) {

    }

    public void trackLabel(String tag, String label) {

    }

    public void trackSecondLabel(String tag, String label) {

    }

    public void trackItemStep(String tag, int ix_step, int totalStep, int ix_quest) {

    }

    public void trackCostDay(int ix_step, int costDay) {

    }

    public void trackQuestStepTail(int ix_step, int ix_total, String tag) {

    }

    public void trackTagLabel(String tag, String label) {

    }

    public void trackKeyValue(String key, String tag) {

    }

    public void trackLabelOnly(String label) {

    }

    public void trackHeadTail(String tag, String sharePart) {

    }

    public void trackTagOnly(String label) {

    }

    public void trackTagInfo(String tag, String label) {

    }

    public void trackTagType(String tag, int ix_folder) {

    }

    public void trackPassedPercent(String tag, int percent) {

    }

    public void trackHeartNumber(String From, int RestHeart) {

    }

    public void trackLesson(String From, int lesson) {

    }

    public void trackSimpleTag(String label) {

    }

    public void trackTimeCost(String tag, int costtime) {

    }

    public void trackNoArg() {

    }
    public void trackTagStart(String tag) {

    }

    public void trackTagEnd(String tag) {

    }

    public void trackPercent(int percent) {

    }

    public void trackTagUsage(String utmost_good_id) {

    }

    public void startTimer() {
        // Division by 1000 drops the milliseconds, so elapsed times are whole-second differences.
        startTimeSec = System.currentTimeMillis() / 1000;
    }

    public void stopTimer() {
        // It must follow startTimer; calling it first leaves endTimeSec earlier than startTimeSec,
        // and getElapsedSeconds then returns a negative number.
        endTimeSec = System.currentTimeMillis() / 1000;
    }

    public int getElapsedSeconds() {
        // Subtracts truncated seconds. A start at 1000 ms and a stop at 2999 ms store 1 and 2 and
        // give 1, although 1.999 s passed.
        return (int) (endTimeSec - startTimeSec);
    }

    public void trackTagView(String ix_lesson_label_message) {

    }

    public void trackTagTime(String tag, int starttime) {

    }

    public void trackTagDuration(String tag, int costtime) {

    }

    public void trackTagMisc(String first_info, String seconde_misc_info) {

    }

    private static boolean checkData(String data, boolean correct) {
        return false;
    }
}
