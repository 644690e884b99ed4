package com.bradedex.player.tool;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.AppContext;
import app.archive.AesStringCipher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Has no instance state: every value lives in the preference store, and every read calls
 * getPreferences again. Values written with apply are therefore visible to later reads in the same
 * process before the disk write finishes, as SharedPreferences guarantees.
 */
public class AppPreferences {
	
	/**
	 * Key fragments. The exact string is what ends up on disk, so changing a value here leaves
	 * data saved under the old key unreachable. Several methods repeat these strings as local
	 * literals, and the two must stay identical for reads and writes to meet.
	 */
	private static final String offlineDataPopedTag = "offlineDataPopedTag";
	private static final String presetClassStepTag = "presetClassStepTag";
	private static final String alarmHourTag = "alarmHourTag";
	private static final String questionPageTag = "questionPageTag";
	private static final String alarmMinTag = "alarmMinTag";
	private static final String questionPageUserAnswerTag = "questionPageUserAnswerTag";
	private static final String goodArrayTag = "goodArrayTag";
	private static final String playWordsPlaySentenceTag = "playWordsPlaySentenceTag";
	private static final String isStatTag = "isStatTag";
	public static final String playWordsSettingsIntervalTag = "playWordsSettingsIntervalTag";
	private static final String closeStartupSyncTag = "closeStartupSyncTag";
	public static final String playWordsSettingsRepeatTag = "playWordsSettingsRepeatTag";
	private static final String closeVoiceEffectTag = "closeVoiceEffectTag";
	private static final String captureKeyboardEnableTag = "captureKeyboardEnableTag";
	private static final String hardLearningModeTag = "hardLearningModeTag";
	private static final String lastKeyboardTypeTag = "lastKeyboardTypeTag";
	private static final String validCachedVdataUrlTag = "validCachedVdataUrlTag";
	private static final String userAgreementTag = "userAgreementTag";
	private static final String validCachedVersionVdataUrlTag = "validCachedVersionVdataUrlTag";
	private static final String talkRoomDisplayTranslationTag = "talkRoomDisplayTranslationTag";
	private static final String hintTag = "hintTag";
	private static final String talkRoomDisplayAnnotationTag = "talkRoomDisplayAnnotationTag";
	private static final String statIntegerKeyTag = "statIntegerKeyTag";
	private static final String talkRoomDisplayRomajiTag = "talkRoomDisplayRomajiTag";
	private static final String needDataRepairTag = "needDataRepairTag";
	private static final String talkRoomDisplayBreakTag = "talkRoomDisplayBreakTag";
	/**
	 * Global key, with no user prefix, holding the offline password in the encrypted form produced
	 * by setOfflinePassword.
	 */
	private static final String offlineUserPassword = "offline_user_password";
	/**
	 * Passed as the key argument to AesStringCipher.encrypt and decrypt. Both calls must use the
	 * same value, or passwords already stored can no longer be decrypted.
	 */
	private static final String appPasswordSeed = "PASSWORD_SEED_PLACEHOLDER";
	
	private static final String gameElementValueTag = "gameElementValueTag";
	private static final String gameMissionListTag = "gameMissionListTag";
	private static final String getPlayDataTimeTag = "getPlayDataTimeTag";
	private static final String gameQuestListTag = "gameQuestListTag";
	private static final String followUserIdsTag = "followUserIdsTag";
	private static final String dailyBranchMissionTag = "dailyBranchMissionTag";
	private static final String shareCodeListTag = "shareCodeListTag";
	private static final String questStoreDayTag = "questStoreDayTag";
	private static final String requestHomePlayDataTimeTag = "requestHomePlayDataTimeTag";
	private static final String stepItemTag = "stepItemTag";
	private static final String matchStrategyTag = "matchStrategyTag";
	private static final String questValueQuestDayTag = "questValueQuestDayTag";
	private static final String shareVideoTag = "shareVideoTag";
	private static final String questValueQuestGainPointTag = "questValueQuestGainPointTag";
	private static final String firstLoadPresetPlayDataState = "firstLoadPresetPlayDataState";
	private static final String questValueQuestDeadlineTimeTag = "questValueQuestDeadlineTimeTag";
	private static final String hotPlayDataNameTag = "hotPlayDataNameTag";
	private static final String questValueQuestOpenTimeTag = "questValueQuestOpenTimeTag";
	private static final String lastFollowCountTag = "lastFollowCountTag";
	private static final String questValueQuestStartTimeTag = "questValueQuestStartTimeTag";
	private static final String lastLikeCountTag = "lastLikeCountTag";
	private static final String questValueQuestVersionCodeTag = "questValueQuestVersionCodeTag";
	private static final String likeUserCountTag = "likeUserCountTag";
	private static final String localQuestShareStatTag = "localQuestShareStatTag";
	private static final String positionAfterPauseTag = "positionAfterPauseTag";
	private static final String todayShareQuestTag = "todayShareQuestTag";
	private static final String likeFansCountTag = "likeFansCountTag";
	private static final String isInitialed = "isInitialed";
	private static final String achieveQuestListTag = "achieveQuestListTag";
	private static final String followCountTag = "followCountTag";
	private static final String isSplashIntroShowed = "isSplashIntroShowed";
	private static final String abandonQuestListTag = "abandonQuestListTag";
	private static final String cardSquareMyCardState = "cardSquareMyCardState";
	private static final String defaultNoteTypeTag = "defaultNoteTypeTag";
	private static final String questMoveDayCntTag = "questMoveDayCntTag";
	private static final String cardSquareFollowCount = "cardSquareFollowCount";
	private static final String dataEnsuredTag = "dataEnsuredTag";
	private static final String questValueTag = "questValueTag";
	private static final String cardSquareFirstFollowTag = "cardSquareFirstFollowTag";
	private static final String versionDataEnsuredTag = "versionDataEnsuredTag";
	private static final String ignoreVersionCodeTag = "ignoreVersionCodeTag";
	private static final String cardSquareLikeTag = "cardSquareLikeTag";
	private static final String lastNotebookNameTag = "lastNotebookNameTag";
	private static final String handWritingWordPositionTag = "handWritingWordPositionTag";
	private static final String cardSquarePreferTag = "cardSquarePreferTag";
	private static final String reviewTag = "reviewTag";
	private static final String videoHostIdTag = "videoHostIdTag";
	private static final String userSignTag = "userSignTag";
	private static final String shareTag = "shareTag";
	private static final String voiceEvalTag = "voiceEvalTag";
	private static final String personalPageOpenLevelTag = "personalPageOpenLevelTag";
	private static final String writingShareTag = "writingShareTag";
	private static final String voiceEvalQuestDayTag = "voiceEvalQuestDayTag";
	private static final String videoLikeListTag = "videoLikeListTag";
	private static final String dailyReviewTag = "dailyReviewTag";
	public static final String questTalkGroupTag = "questTalkGroupTag";
	private static final String createVideoWithVolumeAdjustTag = "createVideoWithVolumeAdjustTag ";
	private static final String dailyKeepPromiseTag = "dailyKeepPromiseTag";
	private static final String questFreeSpeedUpCountTag = "questFreeSpeedUpCountTag";
	private static final String createVideoVolumeAdjustHintRemainCountTag = "createVideoVolumeAdjustHintRemainCountTag";
	private static final String offlinePointTag = "offlinePointTag";
	private static final String freeSpeedUpQuestDayTag = "freeSpeedUpQuestDayTag";
	private static final String cardSquareHiddenStateTag = "cardSquareHiddenStateTag";
	private static final String visitorPointTag = "visitorPointTag";
	private static final String matchGroupOffsetTag = "matchGroupOffsetTag";
	private static final String practiceModeHintRemainCountTag = "practiceModeHintRemainCountTag";
	/**
	 * Global key holding the prefix that getUserTagPrefix returns and that setUserTag writes.
	 */
	private static final String userTag = "userTag";
	private static final String stateBeforeExitProcessTag = "stateBeforeExitProcessTag";
	private static final String practiceModeAddMaterialHintRemainCountTag = "practiceModeAddMaterialHintRemainCountTag";
	private static final String userIDTag = "userIDTag";
	private static final String reviewHistoryTag = "reviewHistoryTag";
	private static final String practiceModeShowRomajiHintRemainCountTag = "practiceModeShowRomajiHintRemainCountTag";
	private static final String userNameTag = "userNameTag";
	private static final String containReviewHistoryTag = "containReviewHistoryTag";
	private static final String romajiShowedHintRemainCountTag = "romajiShowedHintRemainCountTag";
	private static final String userEmailTag = "userEmailTag";
	private static final String badgeNumberTag = "badgeNumberTag";
	private static final String lastSyncHostTypeTag = "lastSyncHostTypeTag";
	private static final String lastUserEmailTag = "lastUserEmailTag";
	private static final String playbackRateTag = "playbackRateTag";
	private static final String tagNewLastSelectedTabIdx = "tag_new_last_selected_tab_idx";
	private static final String userDataInitialed = "userDataInitialed";
	private static final String customItemsTag = "customItemsTag";
	private static final String tagVideoLastSelectedTabIdx = "tag_video_last_selected_tab_idx";
	private static final String dailyTapTag = "dailyTapTag";
	private static final String foldMissionTag = "foldMissionTag";
	private static final String tagLastShareCode = "tag_last_share_code";
	private static final String identifyMkeyTag = "identifyMkeyTag";
	private static final String keyboardEnableTag = "keyboardEnableTag";
	private static final String tagMyShareCode = "tag_my_share_code";
	private static final String userGenderTag = "userGenderTag";
	private static final String enterChallengeTag = "enterChallengeTag";
	private static final String userPhoneTag = "userPhoneTag";
	private static final String smallCardPushedTag = "smallCardPushedTag";
	private static final String syncFailTag = "syncFailTag";
	private static final String smallCardTriggeredTag = "smallCardTriggeredTag";
	private static final String remindLearnTag = "remindLearnTag";
	private static final String classInfoTag = "classInfoTag";

	public static boolean alwaysEnabled() {
		return true;
	}

	public static boolean alwaysDisabled() {
		return false;
	}

	/**
	 * Formats zero with %d, so the result is the string "0".
	 */
	public static String getZeroCountString() {
		return String.format("%d", 0);
	}

	public static int getZeroValue() {
		return 0;
	}

	public static boolean isNotAvailable() {
		return false;
	}

	/**
	 * Returns 0 when no minute has been saved for the current user; setAlarmMin writes the same
	 * key.
	 */
	public static int getAlarmMin() {
		String K = getUserTagPrefix();
		int enable = 0;
		return getPreferences().getInt(K+alarmMinTag, enable);
	}

	public static int getPlayWordsInterval() {
		String K = getUserTagPrefix();
		// -1 means play-words settings were never saved; setPlayWordsSettings writes this and the
		// repeat value in one commit.
		int interval = -1; // default interval
		return getPreferences().getInt(K+playWordsSettingsIntervalTag, interval);
	}

	public static boolean isCloseVoiceEffect() {
		String K = getUserTagPrefix();
		boolean enable = false; //default setting
		return getPreferences().getBoolean(K+closeVoiceEffectTag, enable);
	}

	/**
	 * The class id is appended directly, so class 12 for user "X0" is stored under
	 * "X0classInfoTag12"; getClassInfo reads the same key and returns "" when absent.
	 */
	public static void setClassInfo(int preset_class_id, String classInfo) {
		String prefix = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(prefix + classInfoTag + preset_class_id, classInfo);
		editor.commit();
	}

	/**
	 * Uses apply, so the disk write is asynchronous; getNewLastSelectedTab reads the same key
	 * through an identical local literal.
	 */
	public static void setNewLastSelectedTabIdx(int idx) {
		String K = getUserTagPrefix();
		String k = K + tagNewLastSelectedTabIdx;
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putInt(k, idx);
		userPeferenceEditor.apply();
	}

	/**
	 * Stored as an opaque string per user; getWritingShare returns "" until this has been called.
	 */
	public static void setWritingShare(String writingShare){
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(K+writingShareTag, writingShare);
		editor.commit();
	}

	/** Return format example: [1,15,27] */
	protected static ArrayList<Integer> readSortedIntList(String K) {
		// Reads the comma-separated list at K, which is already a full key with the user prefix
		// added by the caller. StringTokenizer skips empty tokens, so a missing key gives an empty
		// list and "3,,1" parses as two numbers.
		String listStr = getPreferences().getString(K, "");
		StringTokenizer tokenizer = new StringTokenizer(listStr, ",");
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (tokenizer.hasMoreTokens()) {
			// A token that is not an integer makes Integer.parseInt throw NumberFormatException,
			// which reaches the caller because nothing here catches it.
			list.add(Integer.parseInt(tokenizer.nextToken()));
		}
		// Sorted after parsing, so "27,1,15" comes back as [1, 15, 27] whatever order the string
		// had.
		Collections.sort(list);
		return list;
	}

	public static int getPlayWordsRepeat() {
		String K = getUserTagPrefix();
		// -1 means no repeat value was ever saved, just like the interval default.
		int repeat = -1; //default repeat
		return getPreferences().getInt(K+playWordsSettingsRepeatTag, repeat);
	}

	public static boolean isCreateVideoVolumeHintAvailable() {
		String K = getUserTagPrefix();
		// The counter starts at 3 when absent. decrementCreateVideoVolumeHint lowers it by one per
		// call, so the hint stays available for the first three decrements and reports false once
		// the stored value reaches 0 or less.
		int totalCount = 3;
		return getPreferences().getInt(K+createVideoVolumeAdjustHintRemainCountTag, totalCount)>0;
	}

	/**
	 * Per-user flag; isOfflineDataPoped reads it with a default of false.
	 */
	public static void setOfflineDataPoped(boolean b) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(K+offlineDataPopedTag, b);
		editor.commit();
	}

	public static void setOfflinePassword(String password) {
		// The password is encrypted before storage under a global key. If encryption throws, the
		// stack trace is printed and nothing is written, so any earlier stored value stays.
		try {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(offlineUserPassword, AesStringCipher.encrypt(appPasswordSeed, password));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Return format example: [1,15,27] */
	protected static ArrayList<Integer> readIntList(String K) {
		// Same parsing as readSortedIntList but without sorting, so "5,2,9" stays [5, 2, 9];
		// callers that depend on positions use this pairing with saveIntList.
		String listStr = getPreferences().getString(K, "");
		StringTokenizer tokenizer = new StringTokenizer(listStr, ",");
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (tokenizer.hasMoreTokens()) {
			list.add(Integer.parseInt(tokenizer.nextToken()));
		}
		return list;
	}

	public static int getPositionAfterPause() {
		String K = getUserTagPrefix();
		// 0 when nothing was saved for the current user.
		return getPreferences().getInt(K+positionAfterPauseTag, 0);
	}

	public static boolean isCreateVideoWithVolumeAdjust() {
		// The key ends with the tag exactly as declared, and setCreateVideoWithVolumeAdjust builds
		// it the same way. The default is true, so the option is on until explicitly turned off.
		String K = getUserTagPrefix() + createVideoWithVolumeAdjustTag;
		boolean enable = true; //default setting
		return getPreferences().getBoolean(K, enable);
	}

	/**
	 * Per-user flag read by isCloseVoiceEffect, default false.
	 */
	public static void setCloseVoiceEffect(boolean b) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(K + closeVoiceEffectTag, b);
		editor.commit();
	}

	public static void setOfflinePoint(int point) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user points; getOfflinePoint reads the same key and returns 0 when absent.
		editor.putInt(getUserTagPrefix() + offlinePointTag, point);
		editor.commit();
	}

	/** Return format example: [abcd,acveff] */
	protected static ArrayList<String> readSortedStringList(String K) {
		// Strings sort lexically, so "10" comes before "9"; a value that itself contained a comma
		// comes back split into two entries.
		String listStr = getPreferences().getString(K, "");
		StringTokenizer tokenizer = new StringTokenizer(listStr, ",");
		ArrayList<String> list = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		Collections.sort(list);
		return list;
	}

	public static String getPresetClassStep(int preset_class_id, int step_id, int version_id) {
		String K = getUserTagPrefix();
		// Key order is class, then version, then step, though the parameters come as class, step,
		// version: class 3, step 2, version 5 gives "presetClassStepTag3-5-2" after the prefix.
		// setPresetClassStep must build the same order.
		return getPreferences().getString(K+presetClassStepTag+preset_class_id+"-"+version_id+"-"+step_id, "");
	}

	public static boolean isDataEnsured() {
		// Global flag, not per user; setDataEnsured writes it.
		return getPreferences().getBoolean(dataEnsuredTag, false);
	}

	public static void setGameMissionList(ArrayList<Integer> gameMissionList) {
		// saveSortedIntList sorts the list it is given, so the caller's gameMissionList is left in
		// ascending order after this call.
		saveSortedIntList(gameMissionList, getUserTagPrefix() + gameMissionListTag);
	}

	public static void setPersonalPageOpenLevel(int level) {
		// The literal has the same value as personalPageOpenLevelTag; getPersonalPageOpenLevel
		// reads it with a default of 1.
		String key = getUserTagPrefix()+"personalPageOpenLevelTag";
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putInt(key, level);
		userPeferenceEditor.commit();
	}

	public static int getBookIndex(String bookTag) {
		String K = getUserTagPrefix();
		int index = 0; // default index
		// bookTag is used as a raw key fragment after the prefix, so any string identifies its own
		// index; 0 when absent.
		return getPreferences().getInt(K + bookTag, index);
	}

	public static ArrayList<Integer> getGoodArray() {
		String K = getUserTagPrefix() + goodArrayTag;
		// Returns an ascending list parsed from the per-user string; an empty list when nothing
		// was saved.
		return readSortedIntList(K);
	}

	public static boolean isTalkRoomAnnotationDisplayed() {
		// Global display flag shared by all users, default true.
		return getPreferences().getBoolean(talkRoomDisplayAnnotationTag, true);
	}

	public static void setContainReviewHistory(boolean contain) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(getUserTagPrefix() + containReviewHistoryTag, contain);
		// Per-user flag; isContainReviewHistory defaults to false.
		editor.commit();
	}

	public static void setPlayWordsPlaySentence(boolean set) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag read by isPlayWordsPlaySentence with default false.
		editor.putBoolean(K+playWordsPlaySentenceTag, set);
		editor.commit();
	}

	public static boolean isCaptureKeyboardEnabled() {
		String K = getUserTagPrefix();
		boolean enable = false;
		// Per-user flag, default false when never set.
		return getPreferences().getBoolean(K+captureKeyboardEnableTag, enable);
	}

	public static int getQuestFreeSpeedUpCount(int quest_id) {
		// Returns today's free speed-up count for the quest, or 0 when the count belongs to
		// another day.
		SharedPreferences preference = getPreferences();
		// 返回格式示例："2014-11-14"
		String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
		String prevDay = getFreeSpeedUpDay(quest_id);
		// If no day was saved or the saved day differs from today, 0 is returned without clearing
		// the old count; recordFreeSpeedUp overwrites it on the next record.
		if (TextUtils.isEmpty(prevDay) == false && prevDay.equals(today)) {
			String K = getUserTagPrefix();
			// The count key appends the raw quest id, while the day key uses
			// getStoreQuestDaySuffix; both setters and getters must keep these two shapes.
			return preference.getInt(K + questFreeSpeedUpCountTag + quest_id, 0);
		} else {
			return 0;
		}
	}

	public static boolean isTalkRoomBreakDisplayed() {
		// Global display flag, default true.
		return getPreferences().getBoolean(talkRoomDisplayBreakTag, true);
	}

	public static void setCreateVideoWithVolumeAdjust(boolean enable) {
		// Same key shape as isCreateVideoWithVolumeAdjust.
		String K = getUserTagPrefix() + createVideoWithVolumeAdjustTag;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(K, enable);
		editor.commit();
	}

	public static void setPlayWordsSettings(int interval, int repeat) {
		String K = getUserTagPrefix();
		// Interval and repeat go into one editor and one commit, so a reader never sees only one
		// of them updated by this call.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(K+playWordsSettingsIntervalTag, interval); // 播放间隔
		editor.putInt(K+playWordsSettingsRepeatTag, repeat);
		editor.commit();
	}
	//首次位置
	public static int getCardSquareFirstFollow() {
		// The local literal equals the cardSquareFirstFollowTag field; setCardSquareFirstFollow
		// writes the same key with apply.
		String K = getUserTagPrefix();
		String CardSquareFirstFollowTag = "cardSquareFirstFollowTag";
		int value = 0;
		return getPreferences().getInt(K + CardSquareFirstFollowTag, value);
	}

	public static ArrayList<Integer> getQuestMoveDayCnt(int quest_id) {
		// Example: quest 7 for user "X0" gives the key "X0-7-questMoveDayCntTag".
		String K = getUserTagPrefix() + String.format("-%d-%s", quest_id, "questMoveDayCntTag");
		// Unsorted read, matching setQuestMoveDayCnt, which writes through saveIntList, so entries
		// keep the positions they were saved in.
		return readIntList(K);
	}

	public static boolean isTalkRoomRomajiDisplayed() {
		// Global display flag, default false, unlike the other talk-room flags.
		return getPreferences().getBoolean(talkRoomDisplayRomajiTag, false);
	}

	public static void setAbandonQuestList(ArrayList<Integer> abandonQuestList) {
		// Written sorted; the caller's list is sorted in place by saveSortedIntList.
		saveSortedIntList(abandonQuestList, getUserTagPrefix() + "abandonQuestListTag");
	}

	public static void setPresetClassStep(int preset_class_id, int step_id, int version_id, String stepData) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Must build the key in the same class-version-step order that getPresetClassStep reads.
		editor.putString(K + presetClassStepTag + preset_class_id + "-" + version_id + "-" + step_id, stepData);
		editor.commit();
	}

	public static int getCardSquareFollowCount() {
		String K = getUserTagPrefix();
		String SquareFollowCount = "cardSquareFollowCount";
		int value = 0;
		// 0 when never set; setCardSquareFollowCount writes with apply.
		return getPreferences().getInt(K + SquareFollowCount, value);
	}

	public static String getQuestTalkGroupName() {
		// The stored value has the form "name;millis", as written by saveQuestTalkGroup.
		String questTalkInfo = getPreferences().getString(getUserTagPrefix() + questTalkGroupTag, "");
		// The split must yield exactly two parts: "study;1234" gives "study". A name containing
		// ';' yields three parts and returns "". Since split drops trailing empty strings,
		// "study;" yields one part and also returns "".
		if (TextUtils.isEmpty(questTalkInfo) == false && questTalkInfo.split(";").length == 2) {
			return questTalkInfo.split(";")[0];
		}
		return "";
	}

	public static boolean isTalkRoomTranslationDisplayed() {
		// Global display flag, default true.
		return getPreferences().getBoolean(talkRoomDisplayTranslationTag, true);
	}

	public static void setAchieveQuestList(ArrayList<Integer> achieveQuestList) {
		// Sorted before saving; the caller's list is reordered too.
		saveSortedIntList(achieveQuestList, getUserTagPrefix() + "achieveQuestListTag");
	}

	public static void setGoodArray(ArrayList<Integer> goodArray) {
		// Pairs with getGoodArray under the same per-user key.
		saveSortedIntList(goodArray, getUserTagPrefix() + goodArrayTag);
	}

	public static boolean isCardSquareHidden() {
		String K = getUserTagPrefix();
		boolean enable = false;
		// Per-user flag, default false; setCardSquareHidden writes it with apply.
		return getPreferences().getBoolean(K+cardSquareHiddenStateTag, enable);
	}

	public static long getQuestTalkGroupTime() {
		// Returns the millisecond part of "name;millis", or 0 when the value is missing, does not
		// split into exactly two parts, or the second part is not a valid long.
		String questTalkInfo = getPreferences().getString(getUserTagPrefix() + questTalkGroupTag, "");
		if (TextUtils.isEmpty(questTalkInfo) == false && questTalkInfo.split(";").length == 2) {
			try {
				return Long.valueOf(questTalkInfo.split(";")[1]);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public static void setHotPlayDataName(String hotPlayDataName) {
		// The local literal matches hotPlayDataNameTag; getHotPlayDataName uses the same literal
		// with default "local_data".
		String hotPlayDataTag = "hotPlayDataNameTag";
		String K = getUserTagPrefix();
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putString(K+hotPlayDataTag, hotPlayDataName);
		userPeferenceEditor.apply();
	}

	public static void setQuestMoveDayCnt(int quest_id, ArrayList<Integer> moveDayCntList) {
		// Order-preserving write through saveIntList, matching the unsorted read in
		// getQuestMoveDayCnt.
		String K = getUserTagPrefix() + String.format("-%d-%s", quest_id, "questMoveDayCntTag");
		saveIntList(moveDayCntList, K);
	}

	public static int getCardSquareLikeCount() {
		String K = getUserTagPrefix();
		String LikeCount = "cardSquareLikeTag";
		// Default is 8 when nothing has been saved for the current user.
		int value = 8;
		return getPreferences().getInt(K + LikeCount, value);
	}

	public static int getQuestDeadlineTime(int quest_id) {
		// Quest-value keys are prefix, tag, then "_quest_value_<id>"; quest 4 gives
		// "questValueQuestDeadlineTimeTag_quest_value_4" after the prefix. Default 0.
		return getPreferences().getInt(getUserTagPrefix()+questValueQuestDeadlineTimeTag+getQuestValueKeySuffix(quest_id), 0);//default 0
	}

	public static boolean isHintShown(String sub_tag) {
		// Per-user hint flag keyed by sub_tag; isGlobalHintShown uses the same tag without the
		// prefix, so the two are separate flags.
		String K = getUserTagPrefix();
		return getPreferences().getBoolean(K+hintTag + sub_tag, false);
	}

	public static void setGameQuestList(ArrayList<Integer> gameQuestList) {
		// Sorted on save; the caller's list is reordered.
		saveSortedIntList(gameQuestList, getUserTagPrefix() + "gameQuestListTag");
	}

	public static void setQuestDeadlineTime(int quest_id, int timeString) {
		// Despite its name, timeString is an int; apply makes the write asynchronous.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(getUserTagPrefix()+questValueQuestDeadlineTimeTag+getQuestValueKeySuffix(quest_id), timeString);
		editor.apply();
	}

	public static int getCardSquareMyCardState() {
		// 0 when never set; setCardSquareMyCardState writes with apply.
		String K = getUserTagPrefix();
		String MyCardState = "cardSquareMyCardState";
		int value = 0;
		return getPreferences().getInt(K + MyCardState, value);
	}

	public static int getQuestGainPoint(int quest_id) {
		// Same quest-value key shape as the deadline time; 0 when absent.
		return getPreferences().getInt(getUserTagPrefix()+questValueQuestGainPointTag+getQuestValueKeySuffix(quest_id), 0);//default 0
	}

	public static boolean isGlobalHintShown(String sub_tag) {
		// a global hint
		return getPreferences().getBoolean(hintTag + sub_tag, false);
	}

	public static void setDailyBranchMission(String dailyBranchMission) {
		// Stored as an opaque per-user string; getDailyBranchMission returns "" when unset.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(getUserTagPrefix()+dailyBranchMissionTag, dailyBranchMission);
		editor.commit();
	}

	public static void setQuestGainPoint(int quest_id, int point) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Written with apply under the quest-value key read by getQuestGainPoint.
		editor.putInt(getUserTagPrefix()+questValueQuestGainPointTag+getQuestValueKeySuffix(quest_id), point);
		editor.apply();
	}

	public static int getCardSquarePrefer() {
		String K = getUserTagPrefix();
		String Prefer = "cardSquarePreferTag";
		// Default is 16 when nothing has been saved.
		int value = 16;
		return getPreferences().getInt(K + Prefer, value);
	}

	public static int getQuestOpenTime(int quest_id) {
		// 0 when no open time has been stored for the quest.
		return getPreferences().getInt(getUserTagPrefix()+questValueQuestOpenTimeTag+getQuestValueKeySuffix(quest_id), 0);//default 0 
	}

	public static boolean isInitialed() {
		// Global flag set to true by initDefaults.
		return getPreferences().getBoolean(isInitialed, false);
	}

	public static void setDailyKeepPromise(String dailyKeepPromise) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Opaque per-user string; getDailyKeepPromise reads it with default "".
		editor.putString(getUserTagPrefix()+dailyKeepPromiseTag, dailyKeepPromise);
		editor.commit();
	}

	public static void setQuestOpenTime(int quest_id, int timeString) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Asynchronous apply under the quest-value key for open time.
		editor.putInt(getUserTagPrefix()+questValueQuestOpenTimeTag+getQuestValueKeySuffix(quest_id), timeString);
		editor.apply();
	}

	public static String getClassInfo(int preset_class_id) {
		String prefix = getUserTagPrefix();
		// Reads the key written by setClassInfo; "" when absent.
		return getPreferences().getString(prefix + classInfoTag + preset_class_id, "");
	}

	public static int getQuestDay(int quest_id) {
		// Quest day stored under the quest-value key; 0 when absent.
		return getPreferences().getInt(getUserTagPrefix()+questValueQuestDayTag+getQuestValueKeySuffix(quest_id), 0);//default 0
	}

	public static boolean isLastKeyboardNine() {
		String K = getUserTagPrefix();
		boolean enable = false; //default setting
		// Written by setLastKeyboardNine; false when never set.
		return getPreferences().getBoolean(K + lastKeyboardTypeTag, enable);
	}

	public static void setDailyReview(String dailyReview) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Opaque per-user string read back by getDailyReview.
		editor.putString(getUserTagPrefix()+dailyReviewTag, dailyReview);
		editor.commit();
	}

	public static void setQuestDay(int quest_id, int questDay) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Asynchronous apply, same key as getQuestDay.
		editor.putInt(getUserTagPrefix()+questValueQuestDayTag+getQuestValueKeySuffix(quest_id), questDay);
		editor.apply();
	}

	public static ArrayList<Integer> getGameMissionList() {
		String K = getUserTagPrefix();
		// Ascending list; empty when nothing was saved.
		return readSortedIntList(K + gameMissionListTag);
	}

	public static int getQuestStartTime(int quest_id) {
		// 0 when no start time was stored.
		return getPreferences().getInt(getUserTagPrefix()+questValueQuestStartTimeTag+getQuestValueKeySuffix(quest_id), 0);//default 0 
	}

	public static boolean isDataRepairNeeded() {
		// Global flag shared by all users, default false.
		return getPreferences().getBoolean(needDataRepairTag, false);
	}

	public static void setDailyTap(String dailyTap) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Opaque per-user string read by getDailyTap.
		editor.putString(getUserTagPrefix()+dailyTapTag, dailyTap);
		editor.commit();
	}

	public static void setQuestStartTime(int quest_id, int timeString) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Asynchronous apply under the start-time quest-value key.
		editor.putInt(getUserTagPrefix()+questValueQuestStartTimeTag+getQuestValueKeySuffix(quest_id), timeString);
		editor.apply();
	}

	public static boolean isContainReviewHistory() {
		// Per-user flag, default false.
		return getPreferences().getBoolean(getUserTagPrefix() + containReviewHistoryTag, false);
	}

	public static int getQuestVersionCode(int quest_id) {
		// 0 when no version code was stored for the quest.
		return getPreferences().getInt(getUserTagPrefix()+questValueQuestVersionCodeTag+getQuestValueKeySuffix(quest_id), 0);//default 0
	}

	public static boolean isOfflineDataPoped() {
		// Per-user flag, default false.
		return getPreferences().getBoolean(getUserTagPrefix() + offlineDataPopedTag, false);
	}

	public static void setDefaultNoteType(String noteType) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global key with no user prefix; initDefaults writes "jpn" here.
		editor.putString(defaultNoteTypeTag, noteType);
		editor.commit();
	}

	public static void setQuestVersionCode(int quest_id, int versionCode) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Asynchronous apply under the version-code quest-value key.
		editor.putInt(getUserTagPrefix()+questValueQuestVersionCodeTag+getQuestValueKeySuffix(quest_id), versionCode);
		editor.apply();
	}

	public static ArrayList<Integer> getAbandonQuestList() {
		String K = getUserTagPrefix();
		// Reads the key written by setAbandonQuestList, ascending.
		return readSortedIntList(K + "abandonQuestListTag");
	}

	public static String getQuestionPage(int page_id) {
		String K = getUserTagPrefix();
		// Key is prefix, tag, "-", page id; page 3 gives "questionPageTag-3" after the prefix.
		String questionPageKey = K + questionPageTag + "-" + page_id;
		return getPreferences().getString(questionPageKey, "");
	}

	public static boolean hasPracticeAddMaterialHint() {
		String K = getUserTagPrefix();
		// Starts at 2 when absent, so the hint is available until decrementPracticeAddMaterialHint
		// has run twice.
		int remainCount = getPreferences().getInt(K+practiceModeAddMaterialHintRemainCountTag, 2);
		return remainCount>0;
	}

	public static void setTalkRoomAnnotation(boolean isOpen) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag; all users share the annotation display setting.
		editor.putBoolean(talkRoomDisplayAnnotationTag, isOpen);
		editor.commit();
	}

	public static void setQuestionPage(String page, int page_id) {
		String K = getUserTagPrefix();
		// Same key shape as getQuestionPage.
		String questionPageKey = K + questionPageTag + "-" + page_id;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(questionPageKey, page);
		editor.commit();
	}

	public static ArrayList<Integer> getAchieveQuestList() {
		String K = getUserTagPrefix();
		// Ascending list from the per-user key.
		return readSortedIntList(K + "achieveQuestListTag");
	}

	public static String getQuestionPageUserAnswer(int page_id) {
		String K = getUserTagPrefix();
		// Separate tag from the page itself, so a page and its user answer are stored under
		// different keys for the same page id.
		String questionPageKey = K + questionPageUserAnswerTag + "-" + page_id;
		return getPreferences().getString(questionPageKey, "");
	}
	/***
	 * 是否还有练习模式的提示信息
	 * @return
	 */
	public static boolean hasPracticeHint() {
		String K = getUserTagPrefix();
		// Starts at 2 when absent; decrementPracticeHint lowers it, and false is returned once it
		// is 0 or less.
		int remainCount = getPreferences().getInt(K+practiceModeHintRemainCountTag, 2);
		return remainCount>0;
	}

	public static void setTalkRoomBreak(boolean isOpen) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag shared by all users.
		editor.putBoolean(talkRoomDisplayBreakTag, isOpen);
		editor.commit();
	}

	public static void setQuestionPageUserAnswer(String page, int page_id) {
		String K = getUserTagPrefix();
		// Same key shape as getQuestionPageUserAnswer.
		String questionPageKey = K + questionPageUserAnswerTag + "-" + page_id;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(questionPageKey, page);
		editor.commit();
	}

	public static String getZuizuiUrl(boolean isSaved) {
		String ZuizuiUrl;
		// Host type 1, which is also the default when nothing was stored, returns one fixed base
		// for isSaved true and the other for false. Any other type swaps the two, so the pair
		// always holds both bases.
		int syncType = getLastSyncHostType();
		switch (syncType) {
		case 1:
			ZuizuiUrl = isSaved ? "http://203.0.113.10/app/zuizui/" : "http://play.example/app/zuizui/";
			break;
		default:
            ZuizuiUrl = isSaved ? "http://play.example/app/zuizui/" : "http://203.0.113.10/app/zuizui/";
			break;
		}
		return ZuizuiUrl;
	}

	public static long getRequestHomePlayDataTime() {
		// The key includes the app version code, so after an update this returns 0 until
		// setRequestHomePlayDataTime runs under the new version.
		String k = getUserTagPrefix() + "requestHomePlayDataTimeTag" + "-"+getAppVersionCode();
		return getPreferences().getLong(k, 0);
	}

	public static boolean hasPracticeShowRomajiHint() {
		String K = getUserTagPrefix();
		// Starts at 2; decrementPracticeShowRomajiHint counts it down.
		int remainCount = getPreferences().getInt(K+practiceModeShowRomajiHintRemainCountTag, 2);
		return remainCount>0;
	}

	public static void setTalkRoomRomaji(boolean isOpen) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global display flag.
		editor.putBoolean(talkRoomDisplayRomajiTag, isOpen);
		editor.commit();
	}

	public static void setRemindLearn(boolean show) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag, not per user; isRemindLearn defaults to false.
		editor.putBoolean(remindLearnTag, show);
		editor.commit();
	}

	public static String getHotPlayDataName() {
		// Returned when the current user has no saved name.
		String defaultName = "local_data";
		String hotPlayDataTag = "hotPlayDataNameTag";
		String K = getUserTagPrefix();
		return getPreferences().getString(K+hotPlayDataTag, defaultName);
	}

	public static boolean isReviewHistory(String msgID) {
		// The local literal has the same value as the reviewHistoryTag field that
		// markReviewHistory and removeReviewHistory use, so all three reach the same key per
		// msgID.
		String reviewHistoryTag = "reviewHistoryTag";
		return getPreferences().getBoolean(getUserTagPrefix() + reviewHistoryTag + msgID, false);
	}

	public static void setTalkRoomTranslation(boolean isOpen) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global display flag.
		editor.putBoolean(talkRoomDisplayTranslationTag, isOpen);
		editor.commit();
	}
	/**
	 * 保存请求首页 playData 的时间
	 * @param time
	 */
	public static void setRequestHomePlayDataTime(long time) {
		// Must build the same version-scoped key as getRequestHomePlayDataTime, or the getter
		// would read a different entry.
		String k = getUserTagPrefix() + "requestHomePlayDataTimeTag" + "-"+getAppVersionCode();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(k, time);
		editor.commit();
	}

	public static ArrayList<Integer> getGameQuestList() {
		String K = getUserTagPrefix();
		// Ascending list; empty when nothing was saved.
		return readSortedIntList(K + gameQuestListTag);
	}

	public static String getReview() {
		String K = getUserTagPrefix();
		// Opaque per-user string; "" when unset.
		return getPreferences().getString(K + reviewTag, "");
	}

	public static boolean isRemindLearn() {
		return getPreferences().getBoolean(remindLearnTag, false);
	}

	public static void setEnterChallenge(boolean tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag read by isEnterChallenge.
		editor.putBoolean(getUserTagPrefix() + enterChallengeTag, tag);
		editor.commit();
	}

	public static void markReviewHistory(String msgID) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Only ever writes true; removeReviewHistory deletes the key, so isReviewHistory falls
		// back to false.
		editor.putBoolean(getUserTagPrefix() + reviewHistoryTag + msgID, true);
		editor.commit();
	}

	public static String getZzplayUrl(boolean isSaved) {
		String ZzplayUrl;
		// Same host-type selection as getZuizuiUrl: type 1 or unset favours one base for saved
		// URLs, and other types swap the two.
		int syncType = getLastSyncHostType();
		switch (syncType) {
		case 1:
			ZzplayUrl = isSaved ? "http://203.0.113.10/app/" : "http://play.example/app/";
			break;
		default:
			ZzplayUrl = isSaved ? "http://play.example/app/" : "http://203.0.113.10/app/";
			break;
		}
		return ZzplayUrl;
	}
	/**
	 * 得到分享码列表
	 * 
	 * @return
	 */
	public static ArrayList<String> getShareCodeList() {
		String K = getUserTagPrefix();
		// Lexically sorted string list, so the order does not reflect when codes were added.
		return readSortedStringList(K + "shareCodeListTag");
	}
	/***
	 * 是否还有罗马字练习模式的提示信息
	 * @return
	 */
	public static boolean hasRomajiHint() {
		String K = getUserTagPrefix();
		// Starts at 2; decrementRomajiHint counts it down.
		int remainCount = getPreferences().getInt(K+romajiShowedHintRemainCountTag, 2);
		return remainCount>0;
	}

	public static void setLikeFansCount(int count) {
		String K = getUserTagPrefix();
		String LikeFansCount = "likeFansCountTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Per-user count read by getLikeFansCount with default 0.
		userPeferenceEditor.putInt(K + LikeFansCount, count);
		userPeferenceEditor.commit();
	}

	public static void setReview(String review) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Opaque per-user string read by getReview.
		editor.putString(getUserTagPrefix()+reviewTag, review);
		editor.commit();
	}

	public static String getDailyBranchMission() {
		// "" when unset.
		return getPreferences().getString(getUserTagPrefix() + dailyBranchMissionTag, "");
	}

	public static String getShare() {
		String K = getUserTagPrefix();
		// "" when unset.
		return getPreferences().getString(K + shareTag, "");
	}

	public static boolean isSmallCardPushed(String sub_tag) {
		// Per-user flag keyed by sub_tag, separate from the triggered flag for the same sub_tag.
		return getPreferences().getBoolean(getUserTagPrefix() + smallCardPushedTag + sub_tag, false);
	}

	public static void setFirstLoadPresetPlayDataState(boolean isfirstload) {
		String K = getUserTagPrefix();
		String CardSquareFirstFollowTag = "firstLoadPresetPlayDataState";
		Editor userPeferenceEditor = getPreferences().edit();
		// Written with apply under the same literal that isFirstLoadPresetPlayDataState reads with
		// default true.
		userPeferenceEditor.putBoolean(K + CardSquareFirstFollowTag, isfirstload);
		userPeferenceEditor.apply();
	}

	public static void setShareCodeList(ArrayList<String> shareCodes) {
		String K = getUserTagPrefix();
		// Sorted before saving; the caller's list is reordered.
		saveSortedStringList(shareCodes, K + "shareCodeListTag");
	}

	public static String getDailyKeepPromise() {
		// "" when unset.
		return getPreferences().getString(getUserTagPrefix() + dailyKeepPromiseTag, "");
	}

	public static boolean isShareVideoEnabled() {
		String K = getUserTagPrefix();
		String CardSquareFirstFollowTag = "shareVideoTag";
		// Default true, so sharing counts as enabled until turned off.
		return getPreferences().getBoolean(K + CardSquareFirstFollowTag, true);
	}

	public static boolean isSmallCardTriggered(String sub_tag) {
		// Per-user flag keyed by sub_tag; false until setSmallCardTriggered writes it.
		return getPreferences().getBoolean(getUserTagPrefix() + smallCardTriggeredTag + sub_tag, false);
	}

	public static void setFoldMission(boolean set) {
		// Per-user fold flag read by isFoldMission.
		String K = getUserTagPrefix()+foldMissionTag;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(K, set);
		editor.commit();
	}

	/**
	 * Whether the quest list still has to be fetched again; accepting a quest clears it.
	 */
	public static void setQuestRefreshFlag(boolean refresh) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user key built from a literal that has no matching field.
		editor.putBoolean(getUserTagPrefix() + "questRefreshFlagTag", refresh);
		editor.commit();
	}

	public static void setShare(String share) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Opaque per-user string read by getShare.
		editor.putString(getUserTagPrefix() + shareTag, share);
		editor.commit();
	}

	public static String getDailyReview() {
		// "" when unset.
		return getPreferences().getString(getUserTagPrefix() + dailyReviewTag, "");
	}
	/**
	 * 得到学习中使用的数字key的值
	 * 
	 * @param key_tag
	 * @return
	 */
	public static int getStatInteger(String key_tag) {
		String K = getUserTagPrefix();
		// Key is prefix, stat tag, then key_tag; setStatInteger, resetStatInteger and
		// incrementStatInteger all use this key, and an absent key reads as 0.
		return getPreferences().getInt(K + statIntegerKeyTag + key_tag, 0);
	}

	public static boolean isSplashIntroShowed() {
		// Global flag, not per user.
		return getPreferences().getBoolean(isSplashIntroShowed, false);
	}

	public static void setFollowCount(int count) {
		String K = getUserTagPrefix();
		String FollowCount = "followCountTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Per-user count read by getFollowCount.
		userPeferenceEditor.putInt(K + FollowCount, count);
		userPeferenceEditor.commit();
	}

	public static void setShareVideoEnabled(boolean enable) {
		String K = getUserTagPrefix();
		String CardSquareFirstFollowTag = "shareVideoTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply; isShareVideoEnabled reads the same literal.
		userPeferenceEditor.putBoolean(K + CardSquareFirstFollowTag, enable);
		userPeferenceEditor.apply();
	}

	public static String getDailyTap() {
		// "" when unset.
		return getPreferences().getString(getUserTagPrefix() + dailyTapTag, "");
	}

	public static int getStepItem(int quest_id, int day, int idx) {
		// The step value is only valid for the day stored by setStepItem; for any other day 0 is
		// returned and the stored items are left as they are.
		int quest_day = getQuestStoreDay(quest_id);
		if (quest_day != day) {
			return 0; // default
		} else {
			return getPreferences().getInt(getUserTagPrefix()+stepItemTag+getStepItemKeySuffix(quest_id, idx), 0);
		}
	}

	public static boolean isStat(String stat_tag) {
		// Global key with no user prefix, keyed only by stat_tag.
		return getPreferences().getBoolean(isStatTag + stat_tag, false);
	}

	public static void setFollowUserIds(ArrayList<Integer> followUserIds) {
		// Sorted write that addFollowUser and removeFollowUser also go through.
		saveSortedIntList(followUserIds, getUserTagPrefix() + "followUserIdsTag");
	}

	public static void setSmallCardPushed(boolean pushed, String sub_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag keyed by sub_tag.
		editor.putBoolean(getUserTagPrefix() + smallCardPushedTag + sub_tag, pushed);
		editor.commit();
	}

	public static String getDefaultNoteType() {
		// Returned when no note type was stored; initDefaults also writes this value.
		String noteType = "jpn";
		return getPreferences().getString(defaultNoteTypeTag, noteType);
	}
	/**
	 * 获取此刻quest_id任务的当前day进度
	 * 
	 * @param quest_id
	 * @return
	 */
	protected static int getQuestStoreDay(int quest_id) {
		// Key suffix "_store_quest_day_<id>"; 0 when absent, which is also what getStepItem
		// compares against.
		return getPreferences().getInt(getUserTagPrefix() + questStoreDayTag + getStoreQuestDaySuffix(quest_id), 0);
	}

	public static boolean isSyncFailed() {
		// Global flag.
		return getPreferences().getBoolean(syncFailTag, false);
	}
	/**
	 * 保存。当前的日期。
	 * 
	 * @param quest_id
	 */
	private static void saveFreeSpeedUpDay(int quest_id) {
		// Stores today's local date so that getQuestFreeSpeedUpCount and recordFreeSpeedUp can
		// tell whether the count belongs to today.
		SharedPreferences.Editor editor = getPreferences().edit();
		// 返回格式示例："2014-11-14"
		String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
		editor.putString(getUserTagPrefix()+freeSpeedUpQuestDayTag + getStoreQuestDaySuffix(quest_id), today);
		editor.commit();
	}

	public static void setSmallCardTriggered(boolean triggered, String sub_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag keyed by sub_tag.
		editor.putBoolean(getUserTagPrefix() + smallCardTriggeredTag + sub_tag, triggered);
		editor.commit();
	}

	public static void addFollowUser(int userId) {
		// Read, append, save: a duplicate id is skipped, and the list is rewritten sorted.
		ArrayList<Integer> followUserIds = getFollowUserIds();
		if (followUserIds.contains(userId) == false) {
			followUserIds.add(userId);
			setFollowUserIds(followUserIds);
		}
	}

	public static boolean isEnterChallenge() {
		// Per-user flag, default false.
		return getPreferences().getBoolean(getUserTagPrefix() + enterChallengeTag, false);
	}

	public static int getTodayShareQuest(int quest_id) {
		// 0 when nothing was stored for the quest.
		return getPreferences().getInt(getUserTagPrefix() + "todayShareQuestTag" + getStoreQuestDaySuffix(quest_id), 0);
	}

	public static boolean isUserAgreed() {
		// Global flag shared by all users.
		return getPreferences().getBoolean(userAgreementTag, false);
	}

	/**
	 * 以秒为单位记录当前时间
	 * 
	 * @param element_id
	 */
	public static void recordElementTime(int element_id) {
		// Seconds since the epoch, truncated to int, because the value is stored with putInt.
		int timeStamp = (int) (System.currentTimeMillis() / 1000);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(getElementKey(element_id), timeStamp);
		editor.commit();
	}

	public static void setSplashIntroShowed(boolean show) {
		// Global flag, not per user.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(isSplashIntroShowed, show);
		editor.commit();
	}

	public static void saveQuestTalkGroup(String questTalkGroupName) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Joins the name and the current time in milliseconds with ';', as getQuestTalkGroupName
		// and getQuestTalkGroupTime expect; a name containing ';' cannot be read back by them.
		String questTalkInfo = String.format("%s;%s", questTalkGroupName, System.currentTimeMillis());
		editor.putString(getUserTagPrefix()+questTalkGroupTag, questTalkInfo);
		editor.commit();
	}

	public static int getLikeFansCount() {
		String K = getUserTagPrefix();
		String LikeFansCount = "likeFansCountTag";
		// Default 0 when never set.
		return getPreferences().getInt(K + LikeFansCount, 0);
	}

	public static String getCustomItems() {
		String key = getUserTagPrefix() + customItemsTag;
		// "" when unset; setCustomItems writes the same key.
		return getPreferences().getString(key, "");
	}
	/**
	 * 设置获取 play data 的时间
	 * 
	 * @param time
	 */
	public static void setPlayDataTime(String time) {
		// Per-user key built from a literal; getPlayDataTime reads the same one.
		String k = getUserTagPrefix() + "getPlayDataTimeTag";
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(k, time);
		editor.commit();
	}
	/**
	 * 设置学习中使用的数字key
	 * 
	 * @param key_tag
	 * @param val
	 */
	public static void setStatInteger(String key_tag, int val) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Overwrites the counter that getStatInteger and incrementStatInteger read.
		editor.putInt(getUserTagPrefix() + statIntegerKeyTag + key_tag, val);
		editor.commit();
	}

	public static void addShareCode(String shareCode) {
		// Duplicates are skipped; the list is saved lexically sorted.
		ArrayList<String> shareCodes = getShareCodeList();
		if (shareCodes.contains(shareCode) == false) {
			shareCodes.add(shareCode);
			setShareCodeList(shareCodes);
		}
	}

	/***
	 * 是否是第一次加载官方的learn数据
	 */
	public static boolean isFirstLoadPresetPlayDataState() {
		String K = getUserTagPrefix();
		String CardSquareFirstFollowTag = "firstLoadPresetPlayDataState";
		// Default true, so a user counts as loading for the first time until the setter writes
		// false.
		return getPreferences().getBoolean(K + CardSquareFirstFollowTag, true);
	}

	public static String getUserEmail() {
		// Global key; "" when unset.
		return getPreferences().getString(userEmailTag, "");
	}

	public static boolean isVersionDataEnsured() {
		String versionName = getAppVersionName();
		int versionCode = getAppVersionCode();
		// State string is version name, '-', version code: name "2.3" with code 41 gives "2.3-41".
		// Any change in either part makes this return false.
		String state1 = versionName + "-" + String.format("%d", versionCode);
		// setVersionDataEnsured(false) stores "", which never equals the current state string.
		String state2 = getPreferences().getString(versionDataEnsuredTag, "");
		return state2.equals(state1);
	}

	public static void setHandWritingWordPosition(String hand_writing_tag,
			int position) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// hand_writing_tag is appended raw to the per-user key; removeHandWritingWordPosition
		// deletes the same key.
		editor.putInt(getUserTagPrefix() + "handWritingWordPositionTag" + hand_writing_tag,
				position);
		editor.commit();
	}

	public static void setStepItem(int quest_id, int day, int idx, int val,
			int maxItemCount) {
		// Compares against the day stored by the last write; a different day means all stored
		// items belong to an earlier day.
		int quest_day = getQuestStoreDay(quest_id);
		if (quest_day != day) {
			// 首先保存 day
			setQuestStoreDay(quest_id, day);
			SharedPreferences.Editor editor = getPreferences().edit();
			// Clears indices 0 to maxItemCount-1 for the quest. Indices at or above maxItemCount
			// keep their old values, though getStepItem still returns them once the day matches.
			for (int j = 0; j < maxItemCount; ++j) {
				// 清空所有项目的学习数据
				editor.putInt(getUserTagPrefix()+stepItemTag+getStepItemKeySuffix(quest_id, j), 0);
			}
			// 保存当前的值
			editor.putInt(getUserTagPrefix()+stepItemTag+getStepItemKeySuffix(quest_id, idx), val);
			editor.commit();
		} else {
			SharedPreferences.Editor editor = getPreferences().edit();
			// Same day: only the one item changes.
			editor.putInt(getUserTagPrefix()+stepItemTag+getStepItemKeySuffix(quest_id, idx), val);
			editor.commit();
		}
	}
	/**
	 * 将 group_tag 对应的 offset 增加 val
	 * 
	 * @param group_tag
	 * @param val
	 */
	public static void addMatchGroupOffset(String group_tag, int val) {
		int cur_offset = getMatchGroupOffset(group_tag);
		// Read, add, write; a negative val lowers the offset, e.g. 5 plus -2 stores 3.
		setMatchGroupOffset(group_tag, cur_offset + val);
	}

	public static boolean isFoldMission() {
		String K = getUserTagPrefix()+foldMissionTag;
		return getPreferences().getBoolean(K, false);
	}

	public static int getUserGender() {
		// Default is 1 when no gender was saved.
		return getPreferences().getInt(getUserTagPrefix() + userGenderTag, 1);
	}

	public static String getLanguage2() {
		// Language code of the device's default locale, e.g. "ja" or "en".
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public static void setHardLearningMode(boolean mode) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag; no getter for it appears in this class.
		editor.putBoolean(getUserTagPrefix()+hardLearningModeTag, mode);
		editor.commit();
	}

	protected static void setQuestStoreDay(int quest_id, int day) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Key shared with getQuestStoreDay.
		editor.putInt(getUserTagPrefix() + questStoreDayTag + getStoreQuestDaySuffix(quest_id), day);
		editor.commit();
	}

	public static void addMatchGroupOffsetForEvent(String group_tag,int event_id, int val) {
		// Same read-add-write as addMatchGroupOffset, but on the per-event key.
		int cur_offset = getMatchGroupOffsetForEvent(group_tag,event_id);
		setMatchGroupOffsetForEvent(group_tag, event_id, cur_offset + val);
	}

	public static int getFollowCount() {
		String K = getUserTagPrefix();
		String FollowCount = "followCountTag";
		// Default 0 when never set.
		return getPreferences().getInt(K + FollowCount, 0);
	}

	/**
	 * 获取 group_tag 对应的 offset
	 * 
	 * @param group_tag
	 * @return
	 */
	public static int getMatchGroupOffset(String group_tag) {
		String K = getUserTagPrefix();
		// Key is prefix, tag, then group_tag; 0 when absent.
		return getPreferences().getInt(K+matchGroupOffsetTag+group_tag, 0);
	}

	public static String getIdentifyMkey() {
		// Until initDefaults generates a key, "Error-Mkey" is returned.
		return getPreferences().getString(identifyMkeyTag, "Error-Mkey");
	}

	public static void setIgnoreVersionCode(int versionCode) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user version code; getIgnoreVersionCode returns 0 when absent.
		editor.putInt(getUserTagPrefix() + "ignoreVersionCodeTag", versionCode);
		editor.commit();
	}

	public static void setSyncFailed(boolean failed) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag.
		editor.putBoolean(syncFailTag, failed);
		editor.commit();
	}

	public static void addVideoLike(int video_id) {
		// Duplicates are skipped; the list is saved sorted.
		ArrayList<Integer> videoLikeId = getVideoLikeList();
		if (videoLikeId.contains(video_id) == false) {
			videoLikeId.add(video_id);
			setVideoLikeList(videoLikeId);
		}
	}

	/**
	 * Only return the sorted followed user IDs list
	 * 
	 * @return
	 */
	public static ArrayList<Integer> getFollowUserIds() {
		// Ascending per-user list.
		String K = getUserTagPrefix();
		return readSortedIntList(K + "followUserIdsTag");
	}
	/**
	 * 获取特定 group 的特定 event 的 offset
	 * @param group_tag
	 * @param event_id
	 * @return
	 */
	public static int getMatchGroupOffsetForEvent(String group_tag,int event_id) {
		String K = getUserTagPrefix();
		// event_id is appended right after group_tag with no separator: group "g" with event 7
		// gives "matchGroupOffsetTagg7" after the prefix.
		return getPreferences().getInt(K+matchGroupOffsetTag+group_tag+event_id, 0);
	}

	public static int getUserNumericId() {
		String prefix = getUserTagPrefix();
		// Requires a decimal user tag: "1042" gives 42. The default tag "X0" makes
		// Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(prefix) - 1000;
	}

	public static void setDataEnsured(boolean b) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag read by isDataEnsured.
		editor.putBoolean(dataEnsuredTag, b);
		editor.commit();
	}

	public static void setTodayShareQuest(int quest_id, int quest_day) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Uses the store-quest-day suffix, like getTodayShareQuest.
		editor.putInt(getUserTagPrefix() + "todayShareQuestTag" + getStoreQuestDaySuffix(quest_id), quest_day);
		editor.commit();
	}

	public static void setPositionAfterPause(int pos) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user value read by getPositionAfterPause.
		editor.putInt(getUserTagPrefix()+positionAfterPauseTag, pos);
		editor.commit();
	}
	/**
	 * 获取保存的日期。
	 * 
	 * @return 日期文字串。
	 */
	private static String getFreeSpeedUpDay(int quest_id) {
		SharedPreferences preference = getPreferences();
		// "" when no day was saved, which callers treat as "not today".
		return preference.getString(getUserTagPrefix()+freeSpeedUpQuestDayTag + getStoreQuestDaySuffix(quest_id), "");
	}

	public static String getUserName() {
		// Global key; returns the built-in default name when none was saved.
		return getPreferences().getString(userNameTag, "小明");//默认小明
	}

	public static String getDeviceInfo() {
		// For example "Android REL, 13" on a release build.
		String androidInfo = String.format("Android %s, %s", Build.VERSION.CODENAME, Build.VERSION.RELEASE);
		return androidInfo;
	}

	public static void setHintShown(boolean show, String sub_tag) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user variant; setGlobalHintShown writes the unprefixed key.
		editor.putBoolean(K+hintTag + sub_tag, show);
		editor.commit();
	}

	public static void setUserAgreed(boolean agree) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag.
		editor.putBoolean(userAgreementTag, agree);
		editor.commit();
	}
	/**
	 * 设置数字为 0
	 * 
	 * @param key_tag
	 */
	public static void resetStatInteger(String key_tag) {
		// Writes 0 rather than removing the key; the result reads the same as an absent key.
		setStatInteger(key_tag, 0);
	}

	public static int getElementTimestamp(int element_id) {
		// 0 when the element has no recorded time.
		return getPreferences().getInt(getElementKey(element_id), 0);
	}

	public static String getUserPhone() {
		// Global key; "" when unset.
		return getPreferences().getString(userPhoneTag, "");
	}

	public static void setGlobalHintShown(boolean show, String sub_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global hint flag, no user prefix.
		editor.putBoolean(hintTag + sub_tag, show);
		editor.commit();
	}

	/**
	 * 设置用户数据项的 value
	 * 
	 * @param customItems
	 */
	public static void setCustomItems(String customItems) {
		String key = getUserTagPrefix() + customItemsTag;
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user string read by getCustomItems.
		editor.putString(key, customItems);
		editor.commit();
	}

	public static String getAppVersionName() {
		PackageManager packageManager = AppContext.getContext().getPackageManager();
		PackageInfo packageInfo;
		try {
			// Looks up this app's own package; if the lookup fails, "1.0" is returned, which also
			// feeds the version-scoped checks.
			packageInfo = packageManager.getPackageInfo(AppContext.getContext().getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "1.0";
		}
		return packageInfo.versionName;
	}
	/**
	 * 得到学习data 的时间.
	 * 
	 * @return
	 */
	public static String getPlayDataTime() {
		String k = getUserTagPrefix() + "getPlayDataTimeTag";
		// "" when unset.
		return getPreferences().getString(k, "");
	}

	public static float getPlaybackRate() {
		String K = getUserTagPrefix();
		// 1.0 when unset; setPlaybackRate only stores values from 0.5 to 2.
		return getPreferences().getFloat(K + playbackRateTag, 1.0f); // default playback
															// rate
	}

	public static String getOfflinePassword() {
		String encodedPassword = getPreferences().getString(offlineUserPassword, "");
		String rawPassword;
		// An empty stored value, as left by clearOfflinePassword, returns "" without attempting
		// decryption.
		if (encodedPassword.length() > 0) {
			try {
				// Any decryption exception is printed and turned into "", so callers cannot tell a
				// failed decryption from no password.
				rawPassword = AesStringCipher.decrypt(appPasswordSeed, encodedPassword);
			} catch (Exception e) {
				e.printStackTrace();
				rawPassword = "";
			}
			return rawPassword;
		} else {
			return "";
		}
	}

	public static void setInitialed(boolean initialed) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag, set to true by initDefaults.
		editor.putBoolean(isInitialed, initialed);
		editor.commit();
	}

	public static boolean isUserDataInitialed() {
		// Per-user flag; setUserDataInitialedForUser writes the same key shape for any tag.
		return getPreferences().getBoolean(getUserTagPrefix()+userDataInitialed, false);
	}

	public static void setUserDataInitialed(boolean b) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Writes for the current user only.
		editor.putBoolean(getUserTagPrefix()+userDataInitialed, b);
		editor.commit();
	}

	public static int getAppVersionCode() {
		PackageManager packageManager = AppContext.getContext().getPackageManager();
		PackageInfo packageInfo;
		try {
			// Falls back to version code 1 if the package lookup fails.
			packageInfo = packageManager.getPackageInfo(AppContext.getContext().getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 1;
		}
		return packageInfo.versionCode;
	}

	public static int getHandWritingWordPosition(String hand_writing_tag) {
		String K = getUserTagPrefix();
		// 0 when no position was saved for this tag.
		return getPreferences().getInt(K + "handWritingWordPositionTag"+ hand_writing_tag, 0);
	}

	/**
	 * 获取用户个性标签
	 * 
	 * @return
	 */
	public static String getUserSign() {
		String K = getUserTagPrefix();
		// The local literal equals userSignTag; setUserSign writes the same key.
		String userSign = "userSignTag";
		return getPreferences().getString(K + userSign, "");
	}

	public static void setStat(boolean mode, String stat_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global key keyed only by stat_tag.
		editor.putBoolean(isStatTag + stat_tag, mode);
		editor.commit();
	}

	public static void setUserDataInitialedForUser(boolean b, String user_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// user_tag replaces the current prefix, so the flag can be set for another user without
		// switching users; the key matches isUserDataInitialed once that tag is current.
		editor.putBoolean(user_tag+userDataInitialed, b);
		editor.commit();
	}

	/**
	 * 减少创建音量调节视频提示的剩余次数
	 */
	public static void decrementCreateVideoVolumeHint() {
		String K = getUserTagPrefix();
		String key = K + createVideoVolumeAdjustHintRemainCountTag;
		int defaultTotalCount = 3;
		// Starts from the default of 3 when absent, the same default
		// isCreateVideoVolumeHintAvailable uses.
		int remainCount = getPreferences().getInt(key, defaultTotalCount);
		// The count is not held at zero: further calls go to -1, -2, ..., which the availability
		// check still reads as no hint.
		int newRemainCount = remainCount - 1;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(key, newRemainCount);
		editor.commit();
	}

	public static int getIgnoreVersionCode() {
		// 0 when no version was marked to ignore.
		return getPreferences().getInt(getUserTagPrefix() + "ignoreVersionCodeTag", 0);
	}

	public static String getUserTagPrefix() {
		// "X0" when no user tag was ever set, so every prefixed key falls under the same shared
		// prefix until setUserTag runs.
		return getPreferences().getString(userTag, "X0");
	}

	private static SharedPreferences getPreferences() {
		// Fetched from the application context on every call rather than cached in a field.
		return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
	}

	public static void setVersionDataEnsured(boolean b) {
		String versionName = getAppVersionName();
		int versionCode = getAppVersionCode();
		String preference = versionName + "-"+ String.format("%d", versionCode);
		// true stores the current "name-code" string and false stores "", so only a later
		// isVersionDataEnsured under the same name and code returns true.
		if (b) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(versionDataEnsuredTag, preference);
			editor.commit();
		} else {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(versionDataEnsuredTag, "");
			editor.commit();
		}
	}

	public static void setUserEmail(String email) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global key, not per user.
		editor.putString(userEmailTag, email);
		editor.commit();
	}

	/**
	 * 减少添加素材练习模式提示的剩余次数
	 */
	public static void decrementPracticeAddMaterialHint() {
		String K = getUserTagPrefix();
		String countKey = K + practiceModeAddMaterialHintRemainCountTag;
		// Default 2 matches hasPracticeAddMaterialHint; there is no floor at zero.
		int currentCount = getPreferences().getInt(countKey, 2);
		int newCount = currentCount - 1;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(countKey, newCount);
		editor.commit();
	}

	public static String getValidCachedVdataUrl(int vdata_id){
		String K = String.format("%d", vdata_id);
		// The url key is prefix, vdata id, then tag: id 9 gives "9validCachedVdataUrlTag" after
		// the prefix.
		String url = getPreferences().getString(getUserTagPrefix()+K+validCachedVdataUrlTag, "");
		String cached_version = getPreferences().getString(getUserTagPrefix()+K+validCachedVersionVdataUrlTag, "");
		String app_version = getAppVersionName();
		// The url counts as valid only for the app version name it was saved under; after an
		// update this returns "" until setValidCachedVdataUrl saves again.
		if (app_version.equals(cached_version) == false){
			return "";
		}
		return url;
	}

	public static void clearOfflinePassword() {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Writes "" rather than removing the key; getOfflinePassword treats that as no password.
		editor.putString(offlineUserPassword, "");
		editor.commit();
	}

	public static void setKeyboardEnabled(boolean enable) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag; no getter for it appears in this class.
		editor.putBoolean(getUserTagPrefix() + keyboardEnableTag, enable);
		editor.commit();
	}

	public static void setUserGender(int gender) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user value read by getUserGender with default 1.
		editor.putInt(getUserTagPrefix()+userGenderTag, gender);
		editor.commit();
	}

	/**
	 * 减少显示罗马字练习模式提示的剩余次数
	 */
	public static void decrementPracticeShowRomajiHint() {
		String K = getUserTagPrefix();
		String countKey = K + practiceModeShowRomajiHintRemainCountTag;
		// Default 2 matches hasPracticeShowRomajiHint; the count keeps falling below zero on
		// further calls.
		int currentCount = getPreferences().getInt(countKey, 2);
		int newCount = currentCount - 1;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(countKey, newCount);
		editor.commit();
	}

	public static int getLastFollowCount() {
		String KK = getUserTagPrefix();
		String LastFollowCount = "lastFollowCountTag";
		// -1 tells "never saved" apart from a saved count of zero.
		return getPreferences().getInt(KK + LastFollowCount, -1);
	}

	public static String getVersionDataEnsured() {
		// Raw "name-code" string or "".
		return getPreferences().getString(versionDataEnsuredTag, "");
	}

	public static void removeHandWritingWordPosition(String hand_writing_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Deletes the key, so getHandWritingWordPosition returns 0 afterwards.
		editor.remove(getUserTagPrefix() + "handWritingWordPositionTag" + hand_writing_tag);
		editor.commit();
	}

	public static void setLastFollowCount(int FollowCount) {
		String KK = getUserTagPrefix();
		String LastFollowCount = "lastFollowCountTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply; getLastFollowCount reads the same literal.
		userPeferenceEditor.putInt(KK + LastFollowCount, FollowCount);
		userPeferenceEditor.apply();
	}
	/**
	 * 设置 group_tag 对应的 offset
	 * 
	 * @param group_tag
	 * @param val
	 */
	public static void setMatchGroupOffset(String group_tag, int val) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Overwrites; addMatchGroupOffset uses this after reading the old value.
		editor.putInt(K+matchGroupOffsetTag+group_tag, val);
		editor.commit();
	}

	/**
	 * 减少练习模式提示的剩余次数
	 */
	public static void decrementPracticeHint() {
		String K = getUserTagPrefix();
		String countKey = K + practiceModeHintRemainCountTag;
		// Default 2 matches hasPracticeHint.
		int currentCount = getPreferences().getInt(countKey, 2);
		int newCount = currentCount - 1;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(countKey, newCount);
		editor.commit();
	}

	public static int getLastLikeCount() {
		String KK = getUserTagPrefix();
		String LastLikeCount = "lastLikeCountTag";
		// -1 when never saved, like getLastFollowCount.
		return getPreferences().getInt(KK + LastLikeCount, -1);
	}

	public static int getVideoHostId() {
		// 0 when unset.
		return getPreferences().getInt(getUserTagPrefix() + "videoHostIdTag", 0);
	}

	public static void saveStateBeforeExit(int groupIndex, int itemIndex, int pauseTime, int goodId) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// goodId goes first even though it is the last parameter: (group 2, item 5, pause 300,
		// good 9) gives "9-2-5-300". Readers of getStateBeforeExit must split in that order.
		String state = String.format("%d-%d-%d-%d", goodId, groupIndex,itemIndex,pauseTime);
		editor.putString(getUserTagPrefix() + stateBeforeExitProcessTag, state);
		editor.commit();
	}

	public static void setLastKeyboardNine(boolean nine) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(K + lastKeyboardTypeTag, nine);
		// Asynchronous apply; isLastKeyboardNine reads it.
		editor.apply();
	}

	/**
	 * 设置特定 group 的特定 event 的 offset
	 * @param group_tag
	 * @param event_id
	 * @param val
	 */
	public static void setMatchGroupOffsetForEvent(String group_tag,int event_id, int val) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Same key shape as getMatchGroupOffsetForEvent.
		editor.putInt(K+matchGroupOffsetTag+group_tag+event_id, val);
		editor.commit();
	}

	/**
	 * 减少罗马字提示的剩余次数
	 */
	public static void decrementRomajiHint() {
		String K = getUserTagPrefix();
		String countKey = K + romajiShowedHintRemainCountTag;
		// Default 2 matches hasRomajiHint.
		int currentCount = getPreferences().getInt(countKey, 2);
		int newCount = currentCount - 1;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(countKey, newCount);
		editor.commit();
	}

	public static String getLastNotebookName() {
		// "" when unset.
		return getPreferences().getString(getUserTagPrefix() + lastNotebookNameTag, "");
	}

	public static String getStateBeforeExit() {
		// "" when nothing was saved; otherwise the "good-group-item-pause" string.
		return getPreferences().getString(getUserTagPrefix() + stateBeforeExitProcessTag, "");
	}

	public static void setAlarmHour(int hour) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user hour read by getAlarmHour with default 0.
		editor.putInt(K+alarmHourTag, hour);
		editor.commit();
	}

	public static void setLastLikeCount(int FollowCount) {
		String KK = getUserTagPrefix();
		String LastLikeCount = "lastLikeCountTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply; getLastLikeCount reads the same literal.
		userPeferenceEditor.putInt(KK + LastLikeCount, FollowCount);
		userPeferenceEditor.apply();
	}

	/**
	 * 保存用户名
	 * 
	 * @param userName
	 */
	public static void setUserName(String userName) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global key; getUserName returns a built-in default until this is called.
		editor.putString(userNameTag, userName);
		editor.commit();
	}

	public static void removeFollowUser(int userId) {
		ArrayList<Integer> followUserIds = getFollowUserIds();
		if (followUserIds.contains(userId) == true) {
			// indexOf returns a position, and passing that int calls ArrayList.remove(int).
			// Passing userId directly would also resolve to remove(int) and remove by position,
			// not by value.
			int idx = followUserIds.indexOf(userId);
			followUserIds.remove(idx);
			setFollowUserIds(followUserIds);
		}
	}

	public static String getLastShareCode() {
		String K = getUserTagPrefix();
		// The local literal equals the tagLastShareCode field.
		String tagLastShareCode = "tag_last_share_code";
		return getPreferences().getString(K + tagLastShareCode, "");
	}

	public static ArrayList<Integer> getVideoLikeList() {
		String K = getUserTagPrefix();
		// Ascending per-user list.
		return readSortedIntList(K + "videoLikeListTag");
	}

	public static void setAlarmMin(int min) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user minute read by getAlarmMin.
		editor.putInt(K+alarmMinTag, min);
		editor.commit();
	}

	public static void setLastNotebookName(String notebookName) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Writes for the current user; setLastNotebookNameForUser writes for an explicit tag.
		editor.putString(getUserTagPrefix() + lastNotebookNameTag, notebookName);
		editor.commit();
	}

	public static void setUserPhone(String phone) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global key.
		editor.putString(userPhoneTag, phone);
		editor.commit();
	}

	public static void removeElementTimestamp(int element_id) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Deleting the key makes getElementTimestamp return 0.
		editor.remove(getElementKey(element_id));
		editor.commit();
	}
	/**
	 * 得到上次同步使用的 host 类型
	 * 
	 * @return
	 */
	public static int getLastSyncHostType() {
		// 1 when never set, which selects the first branch in getZuizuiUrl and getZzplayUrl.
		return getPreferences().getInt(lastSyncHostTypeTag, 1);
	}

	public static int getVideoLastSelectedTab() {
		String K = getUserTagPrefix();
		String tagVideoLastSelectedTabIdx = "tag_video_last_selected_tab_idx";
		// 0 when unset; setVideoLastSelectedTab writes with apply.
		return getPreferences().getInt(K + tagVideoLastSelectedTabIdx, 0);
	}
	/**
	 * 排序并保存 IntList 数据。
	 * 
	 * @param list
	 * @param K
	 */
	protected static void saveSortedIntList(ArrayList<Integer> list, String K) {
		String listStr;
		// An empty list is stored as "", which every read helper turns back into an empty list.
		if (list.size() <= 0) {
			listStr = "";
		} else {
			// Sorts the caller's own list in place before joining it.
			Collections.sort(list);			
			// Example: 1,15,27
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < list.size(); ++i) {
				builder.append(list.get(i));
				builder.append(",");
			}
			String pre = builder.toString();
			// Cut the last one, which is an extra ",". 
			listStr = pre.substring(0, pre.length()-1);
		}
		// One commit per save, so the whole list string is replaced at once.
		getPreferences().edit().putString(K, listStr).commit();
	}

	public static void setLastNotebookNameForUser(String notebookName, String user_tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// user_tag stands in for the current prefix.
		editor.putString(user_tag+lastNotebookNameTag, notebookName);
		editor.commit();
	}

	public static void setPlaybackRate(float playbackRate) {
		// Out-of-range rates are dropped silently and the stored rate stays as it was; 0.5 and 2
		// themselves are accepted.
		if (playbackRate < 0.5 || playbackRate > 2) {
			return;
		}
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putFloat(K + playbackRateTag, playbackRate);
		editor.commit();
	}

	public static void removeReviewHistory(String msgID) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Commits only when the flag exists; otherwise the editor is left unused and nothing is
		// written.
		if (isReviewHistory(msgID)) {
			editor.remove(getUserTagPrefix() + reviewHistoryTag + msgID);
			editor.commit();
		}
	}

	public static String getLastUserEmail() {
		return getPreferences().getString(lastUserEmailTag, "");
	}

	public static int getVisitorPoint() {
		// Always uses the "X0" prefix whatever the current user tag is, so there is one visitor
		// point value for the whole install.
		return getPreferences().getInt("X0"+visitorPointTag, 0);
	}

	/**
	 * 把数字列表转换到存储
	 * 
	 * @param list
	 * @param K
	 */
	protected static void saveIntList(ArrayList<Integer> list, String K) {
		String listStr;
		// Same format as saveSortedIntList but keeps the caller's order, e.g. [5, 2] becomes
		// "5,2".
		if (list.size() <= 0) {
			listStr = "";
		} else {
			// Example: 1,15,27
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < list.size(); ++i) {
				builder.append(list.get(i));
				builder.append(",");
			}
			String pre = builder.toString();
			// Cut the last one, which is an extra ",". 
			listStr = pre.substring(0, pre.length()-1);
		}
		getPreferences().edit().putString(K, listStr).commit();
	}

	public static void setBookIndex(String bookTag, int index) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// bookTag is appended raw after the prefix, matching getBookIndex.
		editor.putInt(K+bookTag, index);
		editor.commit();
	}

	public static void setUserSign(String userSign) {
		String K = getUserTagPrefix();
		// The local variable holds the userSignTag value despite its name.
		String keyBoardState = "userSignTag";
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(K + keyBoardState, userSign);
		editor.commit();
	}

	public static void removeShareCode(String shareCode) {
		ArrayList<String> shareCodes = getShareCodeList();
		// Removes the first match through its index; the list is then saved sorted.
		if (shareCodes.contains(shareCode) == true) {
			int idx = shareCodes.indexOf(shareCode);
			shareCodes.remove(idx);
			setShareCodeList(shareCodes);
		}
	}

	public static int getLikeUserCount() {
		String K = getUserTagPrefix();
		String LikeUserCountTag = "likeUserCountTag";
		// 0 when unset.
		return getPreferences().getInt(K + LikeUserCountTag, 0);
	}

	private static int getVoiceEvalQuestDay(int quest_id) {
		// The day that the stored voice-evaluation flags belong to; 0 when absent.
		return getPreferences().getInt(getUserTagPrefix()+voiceEvalQuestDayTag+getStoreQuestDaySuffix(quest_id), 0);//default 0.
	}

	/**
	 * 排序并保存 StringList 数据。
	 * 
	 * @param list
	 * @param K
	 */
	protected static void saveSortedStringList(ArrayList<String> list, String K) {
		String listStr;
		if (list.size() <= 0) {
			listStr = "";
		} else {
			// Lexical sort; the list is then joined with commas, so a code containing a comma is
			// read back as two entries.
			Collections.sort(list);
			// Example: 1,15,27
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < list.size(); ++i) {
				builder.append(list.get(i));
				builder.append(",");
			}
			String pre = builder.toString();
			// Cut the last one, which is an extra ",". 
			listStr = pre.substring(0, pre.length()-1);
		}
		getPreferences().edit().putString(K, listStr).commit();
	}

	public static void setLastShareCode(String shareCode) {
		String K = getUserTagPrefix();
		String tagLastShareCode = "tag_last_share_code";
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putString(K + tagLastShareCode, shareCode);
		userPeferenceEditor.apply();
	}

	public static void setUserTag(String tag) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Every prefixed getter and setter switches to this user's keys right after the commit.
		editor.putString(userTag, tag);
		editor.commit();
	}

	public static void removeVideoLike(int video_id) {
		ArrayList<Integer> videoLikeId = getVideoLikeList();
		// Removes by index from indexOf, the same pattern as removeFollowUser.
		if (videoLikeId.contains(video_id) == true) {
			int idx = videoLikeId.indexOf(video_id);
			videoLikeId.remove(idx);
			setVideoLikeList(videoLikeId);
		}
	}

	public static ArrayList<Integer> getLocalQuestShareStat(int quest_id) {
		// Per-quest key: quest 7 gives "-7-localQuestShareStatTag" after the prefix; the list
		// comes back sorted.
		String K = getUserTagPrefix() + String.format("-%d-%s", quest_id, "localQuestShareStatTag");
		return readSortedIntList(K);
	}

	public static boolean isVoiceEvalPassed(int quest_id, int day, int idx) {
		// Flags from another day read as false without being cleared; setVoiceEvalPassed clears
		// them when the day changes.
		int quest_day = getVoiceEvalQuestDay(quest_id);
		if (quest_day != day){
			return false; //default
		}else{
			return getPreferences().getBoolean(getUserTagPrefix()+voiceEvalTag+getStepItemKeySuffix(quest_id, idx), false);//default false
		}
	}

	public static void setCaptureKeyboardEnabled(boolean enable) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user flag read by isCaptureKeyboardEnabled.
		editor.putBoolean(K + captureKeyboardEnableTag, enable);
		editor.commit();
	}

	public static void setLastSyncHostType(int syncType) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global setting written with apply; both URL getters branch on it.
		editor.putInt(lastSyncHostTypeTag, syncType);
		editor.apply();
	}

	public static void setValidCachedVdataUrl(int vdata_id, String cache_url) {
		SharedPreferences.Editor editor = getPreferences().edit();
		String K = String.format("%d", vdata_id);
		String version = getAppVersionName();
		// The url and the app version name go into one commit, so getValidCachedVdataUrl sees them
		// together.
		editor.putString(getUserTagPrefix()+K+validCachedVdataUrlTag, cache_url);
		editor.putString(getUserTagPrefix()+K+validCachedVersionVdataUrlTag, version);
		editor.commit();
	}

	public static String getElementKey(int element_id) {
		// For example, element 5 under user "X0" gives "X0-gameElementValueTag-5-id".
		return String.format("%s-%s-%d-id", getUserTagPrefix(), gameElementValueTag, element_id);
	}

	public static String getMatchStrategy() {
		String K = getUserTagPrefix();
		String CardSquarematchStrategyTag = "matchStrategyTag";
		// "" when unset.
		return getPreferences().getString(K + CardSquarematchStrategyTag, "");
	}

	public static String getWritingShare() {
		String K = getUserTagPrefix();
		// "" when unset.
		return getPreferences().getString(K + writingShareTag, "");
	}

	public static void setCardSquareFirstFollow(int position) {
		String K = getUserTagPrefix();
		String CardSquareFirstFollowTag = "cardSquareFirstFollowTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply.
		userPeferenceEditor.putInt(K + CardSquareFirstFollowTag, position);
		userPeferenceEditor.apply();
	}

	public static void setLastUserEmail(String lastUserEmail) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global key, not per user.
		editor.putString(lastUserEmailTag, lastUserEmail);
		editor.commit();
	}

	public static void setVideoHostId(int videoHostId) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Per-user value read by getVideoHostId.
		editor.putInt(getUserTagPrefix() + "videoHostIdTag", videoHostId);
		editor.commit();
	}

	public static String getQuestValueKeySuffix(int quest_id){
		// Quest 4 gives "_quest_value_4".
		return String.format("_quest_value_%d", quest_id);
	}

	public static String getMyShareCode() {
		String K = getUserTagPrefix();
		String MyshareCodeTag = "tag_my_share_code";
		// The local literal equals the tagMyShareCode field.
		return getPreferences().getString(K + MyshareCodeTag, "");
	}

	/**
	 * 增加今天的免费加速次数；日期变化时从 0 重新计数。
	 * 
	 * @param quest_id
	 */
	public static void recordFreeSpeedUp(int quest_id) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// 返回格式示例："2014-11-14"
		String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
		// The day is checked before the count is read, so a count from an earlier day is never
		// incremented.
		String prevDay = getFreeSpeedUpDay(quest_id);

		int count = 0;
		if (TextUtils.isEmpty(prevDay) == false && prevDay.equals(today)) {
			// Same day: continue from the stored count, which getQuestFreeSpeedUpCount returns
			// because the day matches.
			count = getQuestFreeSpeedUpCount(quest_id);
		} else {
			// 保存今天的日期。
			saveFreeSpeedUpDay(quest_id);
			count = 0;
		}

		// Two records on one day store 1 and then 2; the first record on the next day stores 1
		// again.
		count++;
		// 增加次数
		editor.putInt(getUserTagPrefix()+questFreeSpeedUpCountTag + quest_id, count);
		editor.commit();
	}

	public static void setCardSquareFollowCount(int count) {
		String K = getUserTagPrefix();
		String SquareFollowCount = "cardSquareFollowCount";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply.
		userPeferenceEditor.putInt(K + SquareFollowCount, count);
		userPeferenceEditor.apply();
	}

	public static void setLikeUserCount(int count) {
		String K = getUserTagPrefix();
		String LikeUserCountTag = "likeUserCountTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Per-user count read by getLikeUserCount.
		userPeferenceEditor.putInt(K + LikeUserCountTag, count);
		userPeferenceEditor.commit();
	}

	public static void setVideoLikeList(ArrayList<Integer> list) {
		String K = getUserTagPrefix() + "videoLikeListTag";
		// Sorted write; the caller's list is reordered.
		saveSortedIntList(list, K);
	}

	public static String getEventKey(int type, int val) {
		// 类型 2 到 6 的 key 固定使用 0
		Integer zero = 0;
		switch (type) {
		case 0:
			// Types 0 and 1 keep val: type 0 with val 12 gives "video_play_12".
			return String.format("video_play_%d", val);
		case 1:
			return String.format("pop_video_purchase_%d", val);
		case 2:
			return String.format("learn_finish_exact_counter_%d", zero);
		case 3:
			return String.format("book_id_%d", zero);
		case 4:
			return String.format("scene_idx_%d", zero);
		case 5:
			return String.format("lesson_%d", zero);
		case 6:
			return String.format("challenge_finish_time_%d", zero);
		}
		// Any type outside 0 to 6 falls through to an error-tagged key that still carries val,
		// e.g. type 9 with val 4 gives "error_type_4".
		return String.format("error_type_%d", val);
	}

	public static int getNewLastSelectedTab() {
		String K = getUserTagPrefix();
		String tagNewLastSelectedTabIdx = "tag_new_last_selected_tab_idx";
		// 0 when unset; setNewLastSelectedTab writes the same literal with apply.
		return getPreferences().getInt(K + tagNewLastSelectedTabIdx, 0);
	}

	/**
	 * 设置学习中使用的数字 key 对应的累加变量。
	 * 
	 * @param key_tag
	 */
	public static void incrementStatInteger(String key_tag) {
		// Read, add one, write; an absent counter becomes 1.
		int oldInt = getStatInteger(key_tag);
		setStatInteger(key_tag, oldInt + 1);
	}

	public static void setCardSquareHidden(boolean Hidden) {
		String K = getUserTagPrefix();
		String HiddenState = "cardSquareHiddenStateTag";
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putBoolean(K + HiddenState, Hidden);
		// Asynchronous apply; isCardSquareHidden reads it.
		userPeferenceEditor.apply();
	}

	public static void saveLocalQuestShareStat(int quest_id, ArrayList<Integer> stat) {
		String K = getUserTagPrefix() + String.format("-%d-%s", quest_id, "localQuestShareStatTag");
		// Sorted write to the key that getLocalQuestShareStat reads.
		saveSortedIntList(stat, K);
	}

	public static void setVideoLastSelectedTab(int idx) {
		String K = getUserTagPrefix();
		String tagVideoLastSelectedTabIdx = "tag_video_last_selected_tab_idx";
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putInt(K + tagVideoLastSelectedTabIdx, idx);
		// Asynchronous apply.
		userPeferenceEditor.apply();
	}

	public static String getStepItemKeySuffix(int quest_id, int idx){
		// Quest 3, index 2 gives "_step_item_3_2"; step items and voice-evaluation flags both use
		// this suffix under different tags.
		return String.format("_step_item_%d_%d", quest_id, idx);
	}

	public static int getOfflinePoint() {
		// 0 when unset.
		return getPreferences().getInt(getUserTagPrefix() + offlinePointTag, 0);
	}

	private static void generateIdentifyMkey() {
		// A new random UUID on each call, so every run of initDefaults replaces the key returned
		// by getIdentifyMkey.
		String m = "ZZPKey-"+UUID.randomUUID();
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(identifyMkeyTag, m);
		editor.commit();
	}

	public static void setCardSquareLike(int LikeNumbel) {
		String K = getUserTagPrefix();
		String CardSquareLikeTag = "cardSquareLikeTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply; getCardSquareLikeCount reads this with default 8.
		userPeferenceEditor.putInt(K + CardSquareLikeTag, LikeNumbel);
		userPeferenceEditor.apply();
	}

	public static void setMatchStrategy(String matchStrategy) {
		String K = getUserTagPrefix();
		String CardSquareMatchStrategyTag = "matchStrategyTag";
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putString(K + CardSquareMatchStrategyTag, matchStrategy);
		// Asynchronous apply.
		userPeferenceEditor.apply();
	}

	public static void setVisitorPoint(int determined_value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Always stored under "X0", matching getVisitorPoint.
		editor.putInt("X0"+visitorPointTag, determined_value);
		editor.commit();
	}

	public static String getStoreQuestDaySuffix(int quest_id){
		// Quest 3 gives "_store_quest_day_3"; used by the store day, the free speed-up day, the
		// voice-evaluation day and the today-share value.
		return String.format("_store_quest_day_%d", quest_id);
	}

	public static int getPersonalPageOpenLevel() {
		String key = getUserTagPrefix()+"personalPageOpenLevelTag";
		// 1 when nothing was saved for the current user.
		return getPreferences().getInt(key, 1); //默认为1.
	}

	public static void initDefaults() {
		// Writes the note type, marks the install initialised, then creates a fresh identity key,
		// each in its own commit.
		setDefaultNoteType("jpn");
		setInitialed(true);
		generateIdentifyMkey();
	}

	public static void setCardSquareMyCardState(int State) {
		String K = getUserTagPrefix();
		String MyCardState = "cardSquareMyCardState";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply.
		userPeferenceEditor.putInt(K + MyCardState, State);
		userPeferenceEditor.apply();
	}

	/**
	 * 设置我的分享码
	 * @param shareCode
	 */
	public static void setMyShareCode(String shareCode) {
		String K = getUserTagPrefix();
		String MyshareCodeTag = "tag_my_share_code";
		Editor userPeferenceEditor = getPreferences().edit();
		userPeferenceEditor.putString(K + MyshareCodeTag, shareCode);
		// Asynchronous apply; getMyShareCode reads the same literal.
		userPeferenceEditor.apply();
	}

	private static void setVoiceEvalQuestDay(int quest_id, int day) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Key shared with getVoiceEvalQuestDay.
		editor.putInt(getUserTagPrefix()+voiceEvalQuestDayTag+getStoreQuestDaySuffix(quest_id), day);
		editor.commit();
	}

	/**
	 * 获取用户的闹钟时间点
	 * 
	 * @return 闹钟时间点
	 */
	public static int getAlarmHour() {
		String K = getUserTagPrefix();
		int hour = 0;
		// 0 when no hour was saved.
		return getPreferences().getInt(K+alarmHourTag, hour);
	}

	public static boolean isPlayWordsPlaySentence() {
		String K = getUserTagPrefix();
		boolean enable = false; // default setting
		// Per-user flag, default false.
		return getPreferences().getBoolean(K+playWordsPlaySentenceTag, enable);
	}

	/**
	 * 是否启动时关闭同步
	 * 
	 * @return 是否启动时关闭同步
	 */
	public static boolean isCloseStartupSync() {
		String K = getUserTagPrefix();
		// Per-user flag, default false.
		return getPreferences().getBoolean(K + closeStartupSyncTag, false);
	}

	public static void setCloseStartupSync(boolean b) {
		String K = getUserTagPrefix();
		SharedPreferences.Editor editor = getPreferences().edit();
		// Same per-user key as isCloseStartupSync.
		editor.putBoolean(K + closeStartupSyncTag, b);
		editor.commit();
	}

	public static void setCardSquarePrefer(int number) {
		String K = getUserTagPrefix();
		String CardSquareprferTag = "cardSquarePreferTag";
		Editor userPeferenceEditor = getPreferences().edit();
		// Asynchronous apply; getCardSquarePrefer reads this with default 16.
		userPeferenceEditor.putInt(K + CardSquareprferTag, number);
		userPeferenceEditor.apply();
	}

	public static void setNeedDataRepair(boolean need_repair) {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Global flag read by isDataRepairNeeded.
		editor.putBoolean(needDataRepairTag, need_repair);
		editor.commit();
	}

	public static void setVoiceEvalPassed(int quest_id, int day, int idx, boolean passed) {
		// A change of day resets the stored flags before the new one is written, so
		// isVoiceEvalPassed only reports results from the current day.
		int quest_day = getVoiceEvalQuestDay(quest_id);
		SharedPreferences.Editor editor = getPreferences().edit();
		if (quest_day != day){
			// 首先保存 day
			setVoiceEvalQuestDay(quest_id, day);
			// Resets a fixed 15 slots, indices 0 to 14, for the quest; flags at higher indices
			// keep their old values.
			for (int j=0; j<15; ++j){
				// 清空所有项目的学习数据
				editor.putBoolean(getUserTagPrefix()+voiceEvalTag+getStepItemKeySuffix(quest_id, j), false); //不通过
			}
		}
		// Written after the reset loop, so it wins over the cleared value for idx.
		editor.putBoolean(getUserTagPrefix()+voiceEvalTag+getStepItemKeySuffix(quest_id, idx), passed);
		editor.commit();
	}
}
