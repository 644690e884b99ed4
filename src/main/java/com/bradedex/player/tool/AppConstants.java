/*
 * Collects constants shared across the app in one class with no methods: string keys under a
 * common dotted prefix, lower-case string keys whose names start with HINT_ or end with _KEY,
 * grouped int codes and limits, file names, mail suffixes and Chinese display labels. Every field
 * is public and static, so other classes read them through the class name, and nothing here ties
 * one constant to another. Every field is final except currentLevel and savedLevel, which act as
 * mutable state shared by every caller in the same class loader.
 */
package com.bradedex.player.tool;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but an instance would
 * hold nothing because every field is static. The final fields set from literals are constant
 * variables, and Java copies their values into each class that refers to them. A change to a value
 * here therefore takes effect in another class only once that class is rebuilt too.
 */
public class AppConstants {

    //intent缓存存储的key
    public static final String EXTRA_COMMENT                            = "com.bradedex.zzplay.VAL_COMMENT_EXTRA";
    /**
     * Each extra key begins with the same dotted prefix, and that prefix differs from this class's
     * package name, so keys cannot be built from the package. Most values are VAL_ followed by the
     * constant name without EXTRA_, but not every one: EXTRA_COMMENT above maps to
     * VAL_COMMENT_EXTRA, so always use the constant instead of retyping a key. A store keyed by
     * these strings keeps one value per key, so two constants sharing a value would overwrite each
     * other.
     */
    public static final String EXTRA_COMMENT_MODE                       = "com.bradedex.zzplay.VAL_COMMENT_MODE";
    public static final String EXTRA_TARGET_USER_ID                     = "com.bradedex.zzplay.VAL_TARGET_USER_ID";
    public static final String EXTRA_TARGET_USER_GENDER                 = "com.bradedex.zzplay.VAL_TARGET_USER_GENDER";
    public static final String EXTRA_RECITE_IS_END                      = "com.bradedex.zzplay.VAL_RECITE_IS_END";
    public static final String EXTRA_IS_DISPLAY_WORDS                   = "com.bradedex.zzplay.VAL_IS_DISPLAY_WORDS";
    public static final String EXTRA_CHOOSE_BOOK_STAT                   = "com.bradedex.zzplay.VAL_CHOOSE_BOOK_STAT";
    /**
     * The value spells MY_PLAY with an underscore although the name reads MYPLAY, so searching for
     * the raw key by the constant's name will not find it.
     */
    public static final String EXTRA_MYPLAY_MESSAGE                     = "com.bradedex.zzplay.VAL_MY_PLAY_MESSAGE";
    public static final String EXTRA_REQUIRE_CHALLENGE_CONFIG           = "com.bradedex.zzplay.VAL_REQUIRE_CHALLENGE_CONFIG";
    public static final String EXTRA_LESSON                             = "com.bradedex.zzplay.VAL_LESSON";
    public static final String EXTRA_SPECAIL_MSG_ID_LIST                = "com.bradedex.zzplay.VAL_SPECAIL_MSG_ID_LIST";
    public static final String EXTRA_MSG_GOAL                           = "com.bradedex.zzplay.VAL_MSG_GOAL";
    public static final String EXTRA_LEARN_METHOD_TITLE                 = "com.bradedex.zzplay.VAL_LEARN_METHOD_TITLE";
    public static final String EXTRA_LEARN_METHOD_IMAGE_ARRAY           = "com.bradedex.zzplay.VAL_LEARN_METHOD_IMAGE_ARRAY";
    public static final String EXTRA_IMAGE_URI                          = "com.bradedex.zzplay.VAL_IMAGE_URI";
    public static final String EXTRA_PLAY_ROLE_NAME                     = "com.bradedex.zzplay.VAL_PLAY_ROLE_NAME";
    public static final String EXTRA_HEART_NUM                          = "com.bradedex.zzplay.VAL_HEART_NUM";
    public static final String EXTRA_LEARN_METHOD_LAST_RATIO            = "com.bradedex.zzplay.VAL_LEARN_METHOD_LAST_RATIO";
    public static final String EXTRA_SMALL_CARD_DATA                    = "com.bradedex.zzplay.VAL_SMALL_CARD_DATA";
    public static final String EXTRA_SMALL_CARD_TAG                     = "com.bradedex.zzplay.VAL_SMALL_CARD_TAG";
    public static final String EXTRA_SMALL_CARD_ITEM_TYPE               = "com.bradedex.zzplay.VAL_SMALL_CARD_ITEM_TYPE";
    public static final String EXTRA_SMALL_CARD_MAIN_TITLE              = "com.bradedex.zzplay.VAL_SMALL_CARD_MAIN_TITLE";
    public static final String EXTRA_SUPPORT_PLAY_WITH                  = "com.bradedex.zzplay.VAL_SUPPORT_PLAY_WITH";
    public static final String EXTRA_MSG_DETAIL                         = "com.bradedex.zzplay.VAL_MSG_DETAIL";
    public static final String EXTRA_PLAY_BOOK_INDEX                    = "com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX";
    public static final String EXTRA_VIDEO_POSITION                     = "com.bradedex.zzplay.VAL_VIDEO_POSITION";
    public static final String EXTRA_SHARE_CODE                         = "com.bradedex.zzplay.VAL_SHARE_CODE";
    public static final String EXTRA_SHARE_TITLE                        = "com.bradedex.zzplay.VAL_SHARE_TITLE";
    public static final String EXTRA_SHARE_CONTENT                      = "com.bradedex.zzplay.VAL_SHARE_CONTENT";
    public static final String EXTRA_SHARE_ROLE_NAME                    = "com.bradedex.zzplay.VAL_SHARE_ROLE_NAME";
    public static final String EXTRA_SHARE_BG_URL                       = "com.bradedex.zzplay.VAL_SHARE_BG_URL";
    public static final String EXTRA_SHARE_INFO                         = "com.bradedex.zzplay.VAL_SHARE_INFO";
    public static final String EXTRA_SHARE_VIDEO_NEED_UPLOAD            = "com.bradedex.zzplay.VAL_SHARE_VIDEO_NEED_UPLOAD";
    public static final String EXTRA_SHARE_VIDEO_INFO                   = "com.bradedex.zzplay.VAL_SHARE_VIDEO_INFO";
    public static final String EXTRA_SHARE_ORIGINAL_MATERIAL            = "com.bradedex.zzplay.VAL_SHARE_ORIGINAL_MATERIAL";
    public static final String EXTRA_VOICE_URL                          = "com.bradedex.zzplay.VAL_VOICE_URL";
    public static final String EXTRA_SEEKBAR_PROGRESS                   = "com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS";
    public static final String EXTRA_SEEKBAR_SECONDARY_PROGRESS         = "com.bradedex.zzplay.VAL_SEEKBAR_SECONDARY_PROGRESS";
    public static final String EXTRA_FULL_SCREEN_POSITION               = "com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION";
    public static final String EXTRA_FULL_SCREEN_PATH                   = "com.bradedex.zzplay.VAL_FULL_SCREEN_PATH";
    public static final String EXTRA_FULL_SCREEN_IS_PLAYING             = "com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING";
    public static final String EXTRA_FULL_SCREEN_DURATION               = "com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION";
    public static final String EXTRA_QUEST_ID                           = "com.bradedex.zzplay.VAL_QUEST_ID";
    public static final String EXTRA_QUEST_DAY_CNT                      = "com.bradedex.zzplay.VAL_QUEST_DAY_CNT";
    public static final String EXTRA_QUEST_IDX                          = "com.bradedex.zzplay.VAL_QUEST_IDX";
    public static final String EXTRA_QUEST_STEP_ITEM_IDX                = "com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX";
    public static final String EXTRA_QUEST_LIST_POSITION                = "com.bradedex.zzplay.VAL_QUEST_LIST_POSITION";
    /**
     * Unlike its neighbours, this value uses an I_ segment in place of VAL_, so code that
     * recognises extra keys by the VAL_ segment would not match it.
     */
    public static final String EXTRA_QUEST_SCENE                        = "com.bradedex.zzplay.I_QUEST_SCENE";
    public static final String EXTRA_QUESTION_PAGE_TYPE                 = "com.bradedex.zzplay.VAL_QUESTION_PAGE_TYPE";
    public static final String EXTRA_QUESTION_PAGE_SUBMIT_REQUIRE       = "com.bradedex.zzplay.VAL_QUESTION_PAGE_SUBMIT_REQUIRE";
    public static final String EXTRA_QUESTION_PAGE_ID                   = "com.bradedex.zzplay.VAL_QUESTION_PAGE_ID";
    public static final String EXTRA_METHOD_LIST                        = "com.bradedex.zzplay.VAL_METHOD_LIST";
    public static final String EXTRA_WORDS_MODE                         = "com.bradedex.zzplay.VAL_WORDS_MODE";
    public static final String EXTRA_TALK_GROUP_TAG                     = "com.bradedex.zzplay.VAL_TALK_GROUP_TAG";
    public static final String EXTRA_PRESET_CLASS_ID                    = "com.bradedex.zzplay.VAL_PRESET_CLASS_ID";
    public static final String EXTRA_POSITIVE_IMAGE_PATH                = "com.bradedex.zzplay.VAL_POSITIVE_IMAGE_PATH";
    public static final String EXTRA_POSITIVE_URL                       = "com.bradedex.zzplay.VAL_POSITIVE_URL";
    public static final String EXTRA_POSITIVE_AD_TITLE                  = "com.bradedex.zzplay.VAL_POSITIVE_AD_TITLE";

    public static final String EXTRA_NEED_SHOW_HOME_PAGE                = "com.bradedex.zzplay.VAL_NEED_SHOW_HOME_PAGE";
    public static final String EXTRA_NEED_SCROLL_TO_TOP                 = "com.bradedex.zzplay.VAL_NEED_SCROLL_TO_TOP";
    public static final String EXTRA_TALK_ROOM_THEME                    = "com.bradedex.zzplay.VAL_TALK_ROOM_THEME";
    public static final String EXTRA_TALK_ROOM_TYPE                     = "com.bradedex.zzplay.VAL_TALK_ROOM_TYPE";
    public static final String EXTRA_TALK_ROOM_CONTENT_TYPE             = "com.bradedex.zzplay.VAL_TALK_ROOM_CONTENT_TYPE";
    public static final String EXTRA_TALK_ROOM_MESSAGE_TYPE             = "com.bradedex.zzplay.VAL_TALK_ROOM_MESSAGE_TYPE";
    public static final String EXTRA_TALK_ROOM_RECORD_AVERAGE_LENGTH    = "com.bradedex.zzplay.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH";
    public static final String EXTRA_TALK_ROOM_DIALOG_DATA_URL          = "com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_DATA_URL";
    public static final String EXTRA_TALK_ROOM_DIALOG_DATA_PATH         = "com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_DATA_PATH ";
    public static final String EXTRA_TALK_ROOM_DIALOG_LESSON_NO         = "com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_LESSON_NO";
    public static final String EXTRA_ACTIVITY_TRANSITION_TYPE           = "com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE";
    public static final String EXTRA_USER_PLAY_DATA                     = "com.bradedex.zzplay.VAL_USER_PLAY_DATA";
    public static final String EXTRA_PLAY_DATA                          = "com.bradedex.zzplay.VAL_PLAY_DATA";
    public static final String EXTRA_IMAGE_FULL_SCREEN_POSITION         = "com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_POSITION";
    public static final String EXTRA_IMAGE_FULL_SCREEN_CAN_MODIFY       = "com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY";
    public static final String EXTRA_IMAGE_FULL_SCREEN_CACHE_ENABLE     = "com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE";
    public static final String EXTRA_SETENCE_RATIO                      = "com.bradedex.zzplay.VAL_SETENCE_RATIO";
    public static final String EXTRA_TOOLBAR_TITLE                      = "com.bradedex.zzplay.VAL_TOOLBAR_TITLE";
    public static final String EXTRA_COLOR                              = "com.bradedex.zzplay.VAL_COLOR";
    public static final String EXTRA_VL_DIRECT_QUEST_DAY                = "com.bradedex.zzplay.VAL_VL_DIRECT_QUEST_DAY";
    public static final String EXTRA_VL_DIRECT_QUEST_ITEM_IDX           = "com.bradedex.zzplay.VAL_VL_DIRECT_QUEST_ITEM_IDX";
    public static final String EXTRA_SHARE_VIEW_LOCATION                = "com.bradedex.zzplay.VAL_SHARE_VIEW_LOCATION";
    public static final String EXTRA_RECITE_REPEAT_TIMES                = "com.bradedex.zzplay.VAL_RECITE_REPEAT_TIMES";

    public static final String EXTRA_PACKAGE_DETAIL_GOOD_ID             = "com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_ID";
    public static final String EXTRA_PACKAGE_DETAIL_GOOD_INDEX          = "com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_INDEX";
    public static final String EXTRA_PACKAGE_DETAIL_VIDEO_PACKAGE       = "com.bradedex.zzplay.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE";
    public static final String EXTRA_GOOD_GROUP_INDEX                   = "com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX";
    public static final String EXTRA_GOOD_ITEM_INDEX                    = "com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX";
    public static final String EXTRA_TOTAL_GOOD_ID                      = "com.bradedex.zzplay.VAL_TOTAL_GOOD_ID";

    public static final String EXTRA_VIDEO_PLAY_LIST                    = "com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST";
    public static final String EXTRA_VIDEO_PLAY_STAT                    = "com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT";
    public static final String EXTRA_FIRST_AUTO_ENTER_PRACTICE_MODE     = "com.bradedex.zzplay.VAL_FIRST_AUTO_ENTER_PRACTICE_MODE";
    public static final String EXTRA_VIDEO_TYPE                         = "com.bradedex.zzplay.VAL_VIDEO_TYPE";
    public static final String EXTRA_VIDEO_FULLSCREEN_LESSON_NAME       = "com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_LESSON_NAME";
    public static final String EXTRA_VIDEO_FULLSCREEN_DURATION          = "com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION";
    public static final String EXTRA_VIDEO_FULLSCREEN_URL               = "com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_URL";
    public static final String EXTRA_VIDEO_LESSON_IDX                   = "com.bradedex.zzplay.VAL_VIDEO_LESSON_IDX";
    public static final String EXTRA_VIDEO_VDATA_URL                    = "com.bradedex.zzplay.VAL_VIDEO_VDATA_URL";
    public static final String EXTRA_CLASS_QUEST_ID                     = "com.bradedex.zzplay.VAL_CLASS_QUEST_ID";
    public static final String EXTRA_SCENE_IDX                          = "com.bradedex.zzplay.VAL_SCENE_IDX";
    public static final String EXTRA_SURVEY_URL                         = "com.bradedex.zzplay.VAL_SURVEY_URL";
    public static final String EXTRA_SHARE_VIDEO_TITLE                  = "com.bradedex.zzplay.VAL_SHARE_VIDEO_TITLE";
    public static final String EXTRA_SHARE_VIDEO_COVER_URL              = "com.bradedex.zzplay.VAL_SHARE_VIDEO_COVER_URL";
    public static final String EXTRA_SHARE_SUPPORT_RECOMMEND            = "com.bradedex.zzplay.VAL_SHARE_SUPPORT_RECOMMEND";
    public static final String EXTRA_SHARE_VIDEO_CLOSE_SHARE_CHANNEL    = "com.bradedex.zzplay.VAL_SHARE_VIDEO_CLOSE_SHARE_CHANNEL";

    /**
     * Every HINT_ key in this class holds its own constant name in lower case, here
     * hint_first_handwriting_wrong, so a key string maps straight back to its constant. A new hint
     * key should keep that pattern and a value distinct from all the others, or two hints could
     * not be told apart.
     */
    public static final String HINT_FIRST_HANDWRITING_WRONG     = "hint_first_handwriting_wrong";

    //隐藏
    public static final String HIDE_KEY = "hide";
    //空格
    public static final String SPACE_KEY = "space";
    //退格
    public static final String BACK_KEY = "back";
    //完成
    public static final String FINISH_KEY = "finish";
    //在线视频播放
    public static final String ONLINE_CAST_KEY = "online_cast";
    /**
     * This value starts with the whole of ONLINE_CAST_KEY, so a startsWith or contains test for
     * online_cast also matches online_cast_deal; compare the full string with equals to tell the
     * two apart.
     */
    public static final String ONLINE_CAST_DEAL_KEY = "online_cast_deal";
    //缓存播放
    public static final String OFFLINE_VIDEO_KEY = "offline_video";
    //pop卡片点击
    public static final String POP_CARD_TOP_CLICK_V2_KEY = "pop_card_top_click_v2";
    //方案指定
    public static final String METHOD_SPECIFY_KEY = "method_specify";
    //全满星
    public static final String FULL_STAR_KEY = "full_star";
    public static final String SD480_KEY = "sd480";
    /**
     * The three LOCK_SUCC_STAR keys differ only in their final digit, 1 to 3, so a key built as
     * the shared stem plus a star count matches one of them only for counts 1, 2 and 3; 0 or 4
     * gives a string that matches none.
     */
    public static final String LOCK_SUCC_STAR1_KEY = "lock_succ_star1";
    public static final String LOCK_SUCC_STAR2_KEY = "lock_succ_star2";
    public static final String LOCK_SUCC_STAR3_KEY = "lock_succ_star3";
    /**
     * KEYBOARD_KEY holds plain keyboard, while NINE_KEY is the one _KEY constant whose value
     * itself ends in _key; for every other _KEY constant the suffix is part of the name only.
     */
    public static final String KEYBOARD_KEY = "keyboard";
    public static final String NINE_KEY = "nine_key";
    public static final String TEXTVIEW_KEY = "textview";
    public static final String SUBMIT_KEY = "submit";
    /**
     * always_challenge_succ ends with the full value of CHALLENGE_SUCC_KEY, so an endsWith or
     * contains test for challenge_succ matches both, and challenge_simulation below shares the
     * challenge_ prefix with them.
     */
    public static final String ALWAYS_CHALLENGE_SUCC_KEY = "always_challenge_succ";
    public static final String CHALLENGE_SUCC_KEY = "challenge_succ";
    //挑战模拟
    public static final String CHALLENGE_SIMULATION_KEY = "challenge_simulation";
    //帮助
    public static final String HELP_KEY = "help";

    /**
     * The int constants below are interleaved from many groups, and equal values recur across
     * groups: WEEK_DAY_5, CARD_TYPE_5 and COUNT_OPTION_5 all hold 5. A bare int cannot say which
     * group it came from, and a switch that mixes two groups' constants with the same value will
     * not compile, because Java rejects duplicate case labels.
     */
    public static final int WEEK_DAY_5 = 5;
    public static final int CARD_TYPE_5 = 5;
    /**
     * Each VERSION_CODE constant holds the number in its own name, but they are declared out of
     * numeric order: 185, 389 and 215 come after 260, and 9 through 184 sit further down. To find
     * the highest or lowest, compare values, not positions; the highest here is 389.
     */
    public static final int VERSION_CODE_198 = 198;
    public static final int COUNT_OPTION_5 = 5;
    public static final int WEEK_DAY_6 = 6;
    public static final int CARD_TYPE_6 = 6;
    public static final int VERSION_CODE_199 = 199;
    public static final int COUNT_OPTION_6 = 6;
    public static final int DIRECTION_0 = 0;
    public static final int CARD_TYPE_7 = 7;
    public static final int VERSION_CODE_200 = 200;
    public static final int COUNT_OPTION_15 = 15;
    public static final int DIRECTION_1 = 1;
    public static final int ITEM_TYPE_0 = 0;
    public static final int VERSION_CODE_202 = 202;
    public static final int DEFAULT_SPEED = 1;
    public static final int DIRECTION_2 = 2;
    public static final int ITEM_TYPE_1 = 1;
    public static final int VERSION_CODE_206 = 206;
    /**
     * The four delays rise in this order: SHORT 500, MEDIUM 3000, LONG 6000 and LONGEST 8000
     * milliseconds, that is half a second, then three, six and eight seconds.
     */
    public static final int SHORT_DELAY_MS = 500;
    /**
     * This is the only String among the ints around it; compare it with equals, since a string
     * built at run time is a different object from this literal even when the characters match.
     */
    public static final String TAG_X0 = "X0";
    public static final int ITEM_TYPE_2 = 2;
    public static final int VERSION_CODE_208 = 208;
    public static final int DEFAULT_MULTIPLIER = 2;
    public static final int SCORE_THRESHOLD = 70;
    public static final int ITEM_TYPE_3 = 3;
    public static final int VERSION_CODE_210 = 210;
    public static final int MEDIUM_DELAY_MS = 3000;
    public static final int DEFAULT_STEP = 1;
    /**
     * FLAG_FALSE and FLAG_TRUE, like SWITCH_OFF/SWITCH_ON and POLL_OFF/POLL_ON, encode yes or no
     * as 0 and 1. Testing x == FLAG_TRUE treats every other int, such as 2 or -1, as false, while
     * testing x != FLAG_FALSE treats those same ints as true, so pick one form and keep to it.
     */
    public static final int FLAG_FALSE = 0;
    public static final int VERSION_CODE_212 = 212;
    public static final int LONG_DELAY_MS = 6000;
    public static final int DEFAULT_INDEX = 0;
    public static final int FLAG_TRUE = 1;
    public static final int VERSION_CODE_216 = 216;
    /**
     * REQUEST_STATE runs from 0 to 4 without gaps, so its five values can index an array of length
     * 5 directly.
     */
    public static final int REQUEST_STATE_0 = 0;
    public static final int DEFAULT_PAGE_COUNT = 6;
    /**
     * MESSAGE_TYPE runs without gaps from 0 to 22, spread through the block, giving 23 values; a
     * table indexed by message type needs length MESSAGE_TYPE_22 + 1.
     */
    public static final int MESSAGE_TYPE_0 = 0;
    public static final int VERSION_CODE_217 = 217;
    public static final int REQUEST_STATE_1 = 1;
    public static final int DEFAULT_COLUMN_COUNT = 4;
    public static final int MESSAGE_TYPE_1 = 1;
    public static final int VERSION_CODE_219 = 219;
    public static final int REQUEST_STATE_2 = 2;
    public static final int MENU_ITEM_10 = 10;
    public static final int DEFAULT_ROW_COUNT = 3;
    public static final int MESSAGE_TYPE_2 = 2;
    public static final int VERSION_CODE_220 = 220;
    public static final int REQUEST_STATE_3 = 3;
    public static final int MENU_ITEM_11 = 11;
    public static final int MESSAGE_TYPE_3 = 3;
    public static final int VERSION_CODE_221 = 221;
    public static final int REQUEST_STATE_4 = 4;
    public static final int MENU_ITEM_12 = 12;
    public static final int MAX_LIST_SIZE = 200;
    public static final int MESSAGE_TYPE_4 = 4;
    public static final int VERSION_CODE_222 = 222;
    /**
     * REQUEST_RETRY_COUNT is 1 while MAX_RETRY_COUNT further down is 20; they are separate limits,
     * and nothing here links one to the other.
     */
    public static final int REQUEST_RETRY_COUNT = 1;
    public static final int MENU_ITEM_13 = 13;
    public static final int VERSION_CODE_260 = 260;
    public static final int SOURCE_TYPE_0 = 0;
    public static final int MESSAGE_TYPE_5 = 5;
    public static final int VERSION_CODE_185 = 185;
    public static final int LONGEST_DELAY_MS = 8000;
    public static final int MENU_ITEM_14 = 14;
    public static final int VERSION_CODE_389 = 389;
    public static final int QUESTION_PAGE_TYPE_0 = 0;
    public static final int SOURCE_TYPE_1 = 1;
    public static final int MESSAGE_TYPE_6 = 6;
    public static final int VERSION_CODE_215 = 215;
    public static final int MENU_ITEM_15 = 15;
    public static final int REFRESH_OFFSET = 0;
    public static final int QUESTION_PAGE_TYPE_1 = 1;
    public static final int SOURCE_TYPE_2 = 2;
    public static final int MESSAGE_TYPE_7 = 7;
    /**
     * ENTRY_SOURCE values are declared out of order, 0, 1, 3, 4, 5, 6, 2, 8, and no ENTRY_SOURCE_7
     * is declared, so a loop from 0 to 8 over entry sources meets one value that has no constant.
     */
    public static final int ENTRY_SOURCE_0 = 0;
    /**
     * This id is held as a String of digits, not an int, so compare it with equals.
     * Integer.parseInt can turn it into a number, since it is below Integer.MAX_VALUE of
     * 2147483647.
     */
    public static final String NUMERIC_ID = "243286428";
    public static final int MENU_ITEM_16 = 16;
    /**
     * Multiplied by MILLIS_PER_SECOND, these 30 seconds give 30000 milliseconds.
     */
    public static final int REFRESH_INTERVAL_SECONDS = 30;
    public static final int QUESTION_PAGE_TYPE_2 = 2;
    public static final int SOURCE_TYPE_3 = 3;
    public static final int MESSAGE_TYPE_8 = 8;
    public static final int ENTRY_SOURCE_1 = 1;
    /**
     * At -1 this value sits below RESULT_CODE_0 to RESULT_CODE_7, which run from 0 to 7, so it
     * never equals any of them.
     */
    public static final int RESULT_CODE_NONE = -1;
    public static final int MENU_ITEM_17 = 17;
    /**
     * 120000 is 2 × 60 × 1000, two minutes in milliseconds, and it equals RECORD_LIMIT_SECONDS of
     * 120 times MILLIS_PER_SECOND.
     */
    public static final int TWO_MINUTES_MS = 120000;
    public static final int QUESTION_PAGE_STATE_0 = 0;
    public static final int MESSAGE_TYPE_9 = 9;
    public static final int ENTRY_SOURCE_3 = 3;
    public static final int RESULT_CODE_0 = 0;
    public static final int MENU_ITEM_18 = 18;
    /**
     * 1800000 is 30 × 60 × 1000, half an hour in milliseconds, and it fits well inside an int.
     */
    public static final int HALF_HOUR_MS = 1800000;
    public static final int QUESTION_PAGE_STATE_1 = 1;
    public static final int MESSAGE_TYPE_10 = 10;
    public static final int ENTRY_SOURCE_4 = 4;
    public static final int RESULT_CODE_1 = 1;
    public static final int MENU_ITEM_19 = 19;
    public static final int POLL_OFF = 0;
    public static final int QUESTION_PAGE_STATE_2 = 2;
    public static final int MESSAGE_TYPE_11 = 11;
    public static final int ENTRY_SOURCE_5 = 5;
    public static final int RESULT_CODE_2 = 2;
    /**
     * 40000 milliseconds is 40 seconds, one third of TWO_MINUTES_MS.
     */
    public static final int MAX_DURATION_MS = 40000;
    public static final int POLL_ON = 1;
    public static final int MESSAGE_TYPE_12 = 12;
    public static final int ENTRY_SOURCE_6 = 6;
    public static final int RESULT_CODE_3 = 3;
    public static final int MAX_NAME_LENGTH = 64;
    /**
     * MAX_DISPLAY_COUNT of 9999 is the largest four-digit number, while MAX_COUNT further down is
     * 999, the largest three-digit one; the two are separate caps.
     */
    public static final int MAX_DISPLAY_COUNT = 9999;
    public static final int LOGIN_TYPE_0 = 0;
    public static final int MESSAGE_TYPE_13 = 13;
    public static final int ENTRY_SOURCE_2 = 2;
    public static final int RESULT_CODE_4 = 4;
    public static final int LOGIN_TYPE_1 = 1;
    public static final int MESSAGE_TYPE_14 = 14;
    public static final int ENTRY_SOURCE_8 = 8;
    public static final int RESULT_CODE_5 = 5;
    /**
     * SHARE_LOCATION runs from 1 to 9 with no 0, and its largest value equals SHARE_MAX_INDEX. A
     * check value <= SHARE_MAX_INDEX accepts all nine, but a separate check value >= 1 is needed
     * to reject 0.
     */
    public static final int SHARE_LOCATION_1 = 1;
    public static final int LOGIN_TYPE_2 = 2;
    public static final int MESSAGE_TYPE_15 = 15;
    public static final int BASE_TIME_OFFSET = 0;
    public static final int RESULT_CODE_6 = 6;
    public static final int SHARE_LOCATION_2 = 2;
    public static final int MAX_RETRY_COUNT = 20;
    public static final int MESSAGE_TYPE_16 = 16;
    /**
     * BASE_TIMESTAMP is an int, and adding more than 758978047 to it passes Integer.MAX_VALUE of
     * 2147483647 and wraps to a negative number; widen to long before adding large offsets.
     */
    public static final int BASE_TIMESTAMP = 1388505600;
    public static final int RESULT_CODE_7 = 7;
    /**
     * Not final, so this is mutable static state that starts at 3. Any class may assign it, every
     * reader in the same class loader sees the latest value, and it returns to 3 only when the
     * class is loaded again.
     */
    public static int currentLevel = 3;
    public static final int SHARE_LOCATION_3 = 3;
    public static final int TIMEOUT_SECONDS = 10;
    public static final int MESSAGE_TYPE_17 = 17;
    public static final int SYNC_STATE_0 = 0;
    public static final int SWITCH_STATE_0 = 0;
    /**
     * Also mutable, and also 3 at start. Nothing here copies currentLevel into savedLevel or back,
     * so keeping the pair in step is left to the code that assigns them.
     */
    public static int savedLevel = 3;
    public static final int SHARE_LOCATION_4 = 4;
    public static final int MESSAGE_TYPE_18 = 18;
    public static final int SYNC_STATE_1 = 1;
    public static final int SWITCH_STATE_1 = 1;
    public static final int STEP_0 = 0;
    public static final int SHARE_LOCATION_5 = 5;
    /**
     * DATA_VERSION is 20 and DICT_VERSION further down is 1; they are independent numbers, and
     * neither is tied to VERSION_NAME or the VERSION_CODE group.
     */
    public static final int DATA_VERSION = 20;
    public static final int MESSAGE_TYPE_19 = 19;
    /**
     * HINT_LEVEL is declared in falling order, 2, 1, 0, next to HINT_FLAG with 0 and 1. The values
     * overlap, so a hint level and a hint flag cannot be told apart by value alone.
     */
    public static final int HINT_LEVEL_2 = 2;
    public static final int SYNC_STATE_2 = 2;
    public static final int MAX_TEXT_LENGTH = 300;
    public static final int STEP_1 = 1;
    public static final int SHARE_LOCATION_6 = 6;
    public static final int MESSAGE_TYPE_20 = 20;
    public static final int HINT_LEVEL_1 = 1;
    /**
     * TASK_STATE runs from 0 to 14 and then from 16 to 19, with no TASK_STATE_15, so a range check
     * over 0 to 19 accepts 15 even though no constant names it.
     */
    public static final int TASK_STATE_0 = 0;
    /**
     * 90 lies inside the 0 to MAX_PERCENT range of 0 to 100.
     */
    public static final int IMAGE_QUALITY = 90;
    public static final int STEP_2 = 2;
    public static final int SHARE_LOCATION_7 = 7;
    public static final int DICT_VERSION = 1;
    public static final int MESSAGE_TYPE_21 = 21;
    public static final int HINT_LEVEL_0 = 0;
    public static final int TASK_STATE_1 = 1;
    public static final int THUMBNAIL_SIZE = 96;
    public static final int SHARE_TYPE_0 = 0;
    public static final int STEP_3 = 3;
    public static final int SHARE_LOCATION_8 = 8;
    public static final int VIDEO_QUALITY_0 = 0;
    public static final int MESSAGE_TYPE_22 = 22;
    public static final int HINT_FLAG_0 = 0;
    public static final int TASK_STATE_2 = 2;
    /**
     * MAX_IMAGE_COUNT of 3 and MIN_IMAGE_COUNT of 1 bound an inclusive span of three values: 1, 2
     * and 3.
     */
    public static final int MAX_IMAGE_COUNT = 3;
    public static final int SHARE_TYPE_1 = 1;
    public static final int STEP_4 = 4;
    public static final int SHARE_LOCATION_9 = 9;
    public static final int VIDEO_QUALITY_1 = 1;
    public static final int CONTENT_TYPE_0 = 0;
    public static final int HINT_FLAG_1 = 1;
    public static final int TASK_STATE_3 = 3;
    public static final int MIN_IMAGE_COUNT = 1;
    public static final int SHARE_TYPE_2 = 2;
    public static final int STEP_5 = 5;
    public static final int LIST_TYPE_0 = 0;
    public static final int VIDEO_QUALITY_2 = 2;
    public static final int CONTENT_TYPE_1 = 1;
    public static final int TASK_STATE_4 = 4;
    /**
     * SECONDS_PER_MINUTE times MILLIS_PER_SECOND gives 60000 per minute. In int arithmetic, a
     * minute count above 35791 multiplied by both overflows, since 35792 × 60000 is 2147520000,
     * which exceeds 2147483647.
     */
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int SHARE_PAGE_SIZE = 10;
    public static final int STEP_6 = 6;
    public static final int LIST_TYPE_1 = 1;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int CONTENT_TYPE_2 = 2;
    public static final int TASK_STATE_5 = 5;
    public static final int MIN_PROGRESS = 0;
    public static final int SHARE_MAX_INDEX = 9;
    public static final int STEP_7 = 7;
    public static final int LIST_TYPE_2 = 2;
    public static final int CONTENT_TYPE_3 = 3;
    public static final int TASK_STATE_6 = 6;
    /**
     * 30 seconds is half of SECONDS_PER_MINUTE; QUARTER_MINUTE_SECONDS further down is 15, a
     * quarter of it.
     */
    public static final int HALF_MINUTE_SECONDS = 30;
    public static final int STEP_8 = 8;
    public static final int SORT_TYPE_0 = 0;
    public static final int DOWNLOAD_STATE_0 = 0;
    /**
     * 120 seconds is two minutes, and multiplied by MILLIS_PER_SECOND it equals TWO_MINUTES_MS.
     */
    public static final int RECORD_LIMIT_SECONDS = 120;
    public static final int VERSION_CODE_9 = 9;
    public static final int TAB_1 = 1;
    public static final int QUARTER_MINUTE_SECONDS = 15;
    public static final int STEP_9 = 9;
    public static final int SORT_TYPE_1 = 1;
    public static final int DOWNLOAD_STATE_1 = 1;
    public static final int RECORD_MODE_0 = 0;
    public static final int VERSION_CODE_69 = 69;
    public static final int TAB_2 = 2;
    public static final int DEFAULT_PAGE_SIZE = 10;
    public static final int STEP_10 = 10;
    public static final int SORT_TYPE_2 = 2;
    public static final int DOWNLOAD_STATE_2 = 2;
    public static final int RECORD_MODE_1 = 1;
    public static final int VERSION_CODE_100 = 100;
    public static final int TASK_STATE_7 = 7;
    public static final int DEFAULT_LOAD_COUNT = 10;
    public static final int ORDER_0 = 0;
    public static final int SWITCH_OFF = 0;
    public static final int DOWNLOAD_STATE_3 = 3;
    /**
     * LARGE_BUFFER_SIZE of 128 is four times this 32.
     */
    public static final int SMALL_BUFFER_SIZE = 32;
    public static final int VERSION_CODE_126 = 126;
    public static final int TASK_STATE_8 = 8;
    public static final int DEFAULT_RETRY_INTERVAL = 10;
    public static final int ORDER_1 = 1;
    public static final int SWITCH_ON = 1;
    public static final int DOWNLOAD_STATE_4 = 4;
    public static final int LARGE_BUFFER_SIZE = 128;
    public static final int VERSION_CODE_143 = 143;
    public static final int TASK_STATE_9 = 9;
    /**
     * MIN_PAGE_SIZE of 5 is half of DEFAULT_PAGE_SIZE, SHARE_PAGE_SIZE and DEFAULT_LOAD_COUNT,
     * which all hold 10.
     */
    public static final int MIN_PAGE_SIZE = 5;
    public static final int ORDER_2 = 2;
    public static final int LOAD_STATE_0 = 0;
    /**
     * PRACTICE_TYPE starts at 4 and runs to 9; this group declares no values from 0 to 3.
     */
    public static final int PRACTICE_TYPE_4 = 4;
    public static final int VERSION_CODE_168 = 168;
    public static final int TASK_STATE_10 = 10;
    /**
     * FIRST_PAGE is 0, so page numbers counted from it start at zero: the third page is 2.
     */
    public static final int FIRST_PAGE = 0;
    public static final int MAX_COUNT = 999;
    public static final int LOAD_STATE_1 = 1;
    public static final int PRACTICE_TYPE_5 = 5;
    public static final int VERSION_CODE_179 = 179;
    public static final int TASK_STATE_11 = 11;
    public static final int MAX_GRID_COUNT = 9;
    /**
     * RANK counts from 1 to 5, unlike most groups here, which start at 0.
     */
    public static final int RANK_1 = 1;
    public static final int LOAD_STATE_2 = 2;
    public static final int PRACTICE_TYPE_6 = 6;
    public static final int VERSION_CODE_180 = 180;
    public static final int TASK_STATE_12 = 12;
    public static final int MIN_GROUP_SIZE = 2;
    public static final int RANK_2 = 2;
    public static final int PLAY_STATE_0 = 0;
    public static final int PRACTICE_TYPE_7 = 7;
    public static final int VERSION_CODE_181 = 181;
    public static final int TASK_STATE_13 = 13;
    /**
     * With MIN_PROGRESS of 0, MAX_PERCENT of 100 bounds an inclusive range of 101 values. Scaling
     * a ratio with (int) (r * MAX_PERCENT) would turn 0.756 into 75, because the cast drops the
     * fraction.
     */
    public static final int MAX_PERCENT = 100;
    public static final int RANK_3 = 3;
    public static final int PLAY_STATE_1 = 1;
    public static final int PRACTICE_TYPE_8 = 8;
    public static final int VERSION_CODE_170 = 170;
    public static final int TASK_STATE_14 = 14;
    public static final int MAX_LINES = 3;
    public static final int RANK_4 = 4;
    public static final int PLAY_STATE_2 = 2;
    public static final int PRACTICE_TYPE_9 = 9;
    public static final int VERSION_CODE_171 = 171;
    public static final int TASK_STATE_16 = 16;
    public static final int MAX_TAG_COUNT = 4;
    public static final int RANK_5 = 5;
    /**
     * WEEK_DAY runs from 0 to 6, seven values starting at 0, alongside CARD_TYPE, which runs from
     * 0 to 7.
     */
    public static final int WEEK_DAY_0 = 0;
    public static final int CARD_TYPE_0 = 0;
    public static final int VERSION_CODE_172 = 172;
    public static final int TASK_STATE_17 = 17;
    public static final int MIN_INPUT_LENGTH = 3;
    public static final int WEEK_DAY_1 = 1;
    public static final int CARD_TYPE_1 = 1;
    public static final int VERSION_CODE_174 = 174;
    public static final int TASK_STATE_18 = 18;
    public static final int WEEK_DAY_2 = 2;
    public static final int CARD_TYPE_2 = 2;
    public static final int VERSION_CODE_175 = 175;
    public static final int TASK_STATE_19 = 19;
    public static final int WEEK_DAY_3 = 3;
    public static final int CARD_TYPE_3 = 3;
    public static final int VERSION_CODE_177 = 177;
    /**
     * COUNT_OPTION holds 3, 4, 5, 6 and 15, so a loop from 3 to 15 would pass eight ints, 7 to 14,
     * that no constant names.
     */
    public static final int COUNT_OPTION_3 = 3;
    public static final int WEEK_DAY_4 = 4;
    public static final int CARD_TYPE_4 = 4;
    public static final int VERSION_CODE_184 = 184;
    public static final int COUNT_OPTION_4 = 4;

    /**
     * The numbers in VERSION_NAME, 6.15 and 158, also appear inside DICT_FILE_NAME, so changing
     * one string without the other leaves the two out of step.
     */
    public static final String VERSION_NAME = "6.15-158";
    /**
     * The suffix includes its leading dot, so it can be appended straight to a base name with no
     * separator.
     */
    public static final String CBK_SUFFIX = ".cbk";
    public static final String DICT_FILE_NAME = "jpn_6.15_158_nbkhash.dat";  //字词典文件名
    /**
     * This is only a bare file name with no directory part, so callers must resolve it against a
     * directory.
     */
    public static final String MODEL_FILE_NAME = "zz_model_v7.dat";

    //hint
    //长按出现弹窗
    public static final String HINT_LIST_LONG_CLICK = "hint_list_long_click";
    public static final String HINT_QUEST_FINISH_DAY_HINT = "hint_quest_finish_day_hint";
    public static final String HINT_QUEST_FIFTY_SHOW = "hint_quest_fifty_show";
    public static final String HINT_STAGE_LEARN = "hint_stage_learn";
    //背景音下载提示
    public static final String HINT_BACKGROUND_DOWNLOAD_VOICE = "hint_background_download_voice";
    public static final String HINT_CLOUD_DOWNLOAD = "hint_cloud_download";
    //视频单独弹窗
    public static final String HINT_VIDEO_POP_CLICK = "hint_video_pop_click";
    public static final String HINT_QUEST_REWARD_CLICK_HINT = "hint_quest_reward_click_hint";
    public static final String HINT_QUEST_TIME_LIMIT_CLICK_HINT = "hint_quest_time_limit_click_hint";
    public static final String HINT_QUEST_FIRST_CLICK_HINT = "hint_quest_first_click_hint";
    public static final String HINT_QUEST_REWARD_POINT_GET = "hint_quest_reward_point_get";
    public static final String HINT_QUEST_ONE_DIRECTION = "hint_quest_one_direction";
    public static final String HINT_QUEST_PATIENT_LEARNING = "hint_quest_patient_learning";
    public static final String HINT_QUEST_DAY_END_HINT = "hint_quest_day_end_hint";
    public static final String HINT_QUEST_REWARD_HINT = "hint_quest_reward_hint";
    //首次使用听说功能
    public static final String HINT_FIRST_PLAY_RECORD_VOICE_HINT = "hint_first_play_record_voice_hint";
    public static final String HINT_FAIL_LEARN_HINT = "hint_fail_learn_hint";
    public static final String HINT_TALK_ROOM_REPUTATION_GROUP_WARNING_HINT = "hint_talk_room_reputation_group_warning_hint";
    public static final String HINT_FIRST_USE_TALK_ROOM_VIDEO_LEARN_HINT = "hint_first_use_talk_room_video_learn_hint";
    public static final String HINT_FIRST_USE_TALK_ROOM_RECORD_HINT = "hint_first_use_talk_room_record_hint";
    public static final String HINT_FIRST_USE_TALK_ROOM_EVAL_START_HINT = "hint_first_use_talk_room_eval_start_hint";
    public static final String HINT_FIRST_USE_TALK_ROOM_EVAL_END_HINT = "hint_first_use_talk_room_eval_end_hint";
    public static final String HINT_TALK_ROOM_EVAL_TAP_NEXT_HINT = "hint_talk_room_eval_tap_next_hint";
    public static final String HINT_FIRST_USE_MATCH_TALK_ROOM_START_HINT = "hint_first_use_match_talk_room_start_hint";
    public static final String HINT_FIRST_USE_MATCH_TALK_ROOM_STANDARD_VOICE_HINT = "hint_first_use_match_talk_room_standard_voice_hint";
    public static final String HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_HINT = "hint_first_use_match_talk_room_record_hint";
    public static final String HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_BUTTON_HINT = "hint_first_use_match_talk_room_record_button_hint";
    public static final String HINT_USER_WRONG_WORDS_REVIEW = "hint_user_wrong_words_review";

    /**
     * Hint keys are spread through the class instead of kept in one block, and one sits among the
     * extra keys near the top, so search for the HINT_ prefix to find them all before adding a new
     * one.
     */
    public static final String HINT_FIRST_USE_OF_EVERYDAY_THEATER = "hint_first_use_of_everyday_theater";

    public static final String HINT_CLOSE_SMALL_CARD = "hint_close_small_card";
    public static final String HINT_USER_AGREEMENT = "hint_user_agreement";
    public static final String HINT_IMAGEVIEW_DOUBLE_TAP = "hint_imageview_double_tap";
    public static final String HINT_VIDEO_GESTURE_HINT = "hint_video_gesture_hint";
    public static final String HINT_NEXT_DAY_BRANCH_MISSION = "hint_next_day_branch_mission";
    public static final String HINT_QUESTION_JOIN_GROUP_HINT = "hint_question_join_group_hint";
    public static final String HINT_VIDEO_AVAILABLE = "hint_video_available";
    public static final String HINT_WRITING_SHARE_REWARD_HINT = "hint_writing_share_reward_hint";

    /**
     * 邮箱后缀
     */
    public static final String ERROR_EMAIL_DOMAIN = "@error.mail.example";
    /**
     * Each mail domain begins with @, so appending one directly to a local part forms a full
     * address with no extra separator. The four values are distinct, so the suffix alone tells
     * which domain constant was used.
     */
    public static final String QQ_EMAIL_DOMAIN = "@qq.mail.example";
    public static final String WECHAT_EMAIL_DOMAIN = "@wechat.mail.example";
    public static final String WEIBO_EMAIL_DOMAIN = "@weibo.mail.example";
    /**
     * These labels are Chinese display text, not keys, and they are meant to be shown or matched
     * as written, so editing one changes any text compared against it.
     */
    public final static String PRONUNCIATION_LABEL = "发音";
    public final static String BY_LESSON_SELECT_LABEL = "按课选择";
    public final static String RECENT_WRONG_WORDS_LABEL = "最近错词";
    public final static String VOCABULARY_BOOK_LABEL = "生词本";
    public final static String DELETED_WORD_LABEL = "被删除单词";
    /**
     * HIDDEN_LABEL holds display text, while HIDE_KEY above holds the lower-case identifier hide.
     * The two strings differ, so comparing a key with the label, or the label with a key, never
     * matches.
     */
    public final static String HIDDEN_LABEL = "隐藏";

}
