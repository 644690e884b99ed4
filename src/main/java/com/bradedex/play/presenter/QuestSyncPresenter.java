/*
 * Mirrors the user's quest, mission and group-play state on the device and sends single-command
 * requests to the sync server for quests, follows, group and play messages, likes, shares and
 * point rewards. The constructor builds the quest catalogue into infoById and rebuilds questList
 * from stored ids. fetchCurrentQuestList hands its reply to onServerConfigParsed, which refreshes
 * questList, activeQuests, completedQuestIds and the abandoned ids, writing each id list to
 * AppPreferences as well. filterQuestsByBook narrows activeQuests into quests for one book.
 * Missions are tracked locally in knownQuestIds and judged by isMissionComplete from study
 * progress and element timestamps.
 */
package com.bradedex.play.presenter;

import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.LikeDetail;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.module.CourseSection;
import com.bradedex.play.module.MessageItem;
import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Quest state and sync-server calls for quests, follow data, group messages and likes.
// 任务同步: it also adds mission text lookup and group voice and follower requests on top of
// UserSyncManager; fetches play messages, user play data, preset class steps, quest achievements
// and question pages; and syncs quest, point and sharing data with the sync server.
/**
 * Presenter that runs quest, share and group-play commands against the sync server. Every network
 * method follows one pattern: a command map is sent, "stat" equal to "succ" means success, any
 * other status is rethrown as a SyncException carrying the server's "msg" and numeric "code", and
 * both that and malformed JSON end in false after the error is recorded.
 * Failures are reported through handleSyncError or ErrorMessages and come back as false rather
 * than as an exception.
 */
public class QuestSyncPresenter extends UserSyncManager {
	/**
	 * Several of these constants share values: MISSION_2000, EVENT_2000, GROUP_EVENT_2000 and
	 * GROUP_BASE_2000 are all 2000, and QUEST_3000 equals DEFAULT_CODE_3000. Java rejects two case
	 * labels with the same value in one switch, so each switch below may use only one name per
	 * value; isQuestUnlocked uses QUEST_ names, selectNextQuest uses MISSION_ names and
	 * isMissionComplete mixes literals with GROUP_EVENT_ names.
	 */
	public static final int ITEM_80 = 80;
	public static final int QUEST_5013 = 5013;
	public static final int ITEM_81 = 81;
	public static final int QUEST_5016 = 5016;
	public static final int ITEM_82 = 82;
	public static final int QUEST_5020 = 5020;
	public static final int ITEM_83 = 83;
	public static final int QUEST_5023 = 5023;
	public static final int ITEM_84 = 84;
	public static final int QUEST_5026 = 5026;
	public static final int ITEM_90 = 90;
	public static final int QUEST_5030 = 5030;
	public static final int ITEM_91 = 91;
	public static final int QUEST_6010 = 6010;
	public static final int ITEM_92 = 92;
	public static final int QUEST_6013 = 6013;
	public static final int ITEM_93 = 93;
	public static final int QUEST_6016 = 6016;
	public static final int ITEM_94 = 94;
	public static final int QUEST_6020 = 6020;
	public static final int ITEM_100 = 100;
	public static final int QUEST_6023 = 6023;
	public static final int STATUS_NONE = 0;
	public static final int ITEM_101 = 101;
	public static final int QUEST_6026 = 6026;
	public static final int STATUS_ONE = 1;
	public static final int ITEM_102 = 102;
	public static final int QUEST_3000 = 3000;
	public static final int MISSION_2000 = 2000;
	public static final int ITEM_103 = 103;
	public static final int QUEST_10000 = 10000;
	public static final int MISSION_2001 = 2001;
	public static final int ITEM_104 = 104;
	public static final int MISSION_2002 = 2002;
	public static final int ITEM_110 = 110;
	public static final int MISSION_2003 = 2003;
	public static final int ITEM_111 = 111;
	public static final int MISSION_2004 = 2004;
	public static final int ITEM_112 = 112;
	public static final int MISSION_2005 = 2005;
	public static final int ITEM_113 = 113;
	public static final int MISSION_2006 = 2006;
	public static final int ITEM_114 = 114;
	public static final int MISSION_2007 = 2007;
	public static final int ITEM_120 = 120;
	public static final int MISSION_2008 = 2008;
	public static final int ITEM_121 = 121;
	public static final int ITEM_20 = 20;
	public static final int ITEM_122 = 122;
	public static final int ITEM_21 = 21;
	public static final int ITEM_123 = 123;
	public static final int ITEM_22 = 22;
	public static final int ITEM_124 = 124;
	public static final int ITEM_23 = 23;
	public static final int ITEM_500 = 500;
	public static final int ITEM_24 = 24;
	public static final int ITEM_501 = 501;
	public static final int ITEM_30 = 30;
	public static final int TYPE_0 = 0;
	public static final int ITEM_31 = 31;
	public static final int TYPE_1 = 1;
	public static final int ITEM_32 = 32;
	public static final int TYPE_2 = 2;
	public static final int ITEM_33 = 33;
	public static final int TYPE_3 = 3;
	public static final int ITEM_34 = 34;
	public static final int EVENT_2000 = 2000;
	public static final int ITEM_40 = 40;
	public static final int EVENT_2001 = 2001;
	public static final int ITEM_41 = 41;
	public static final int EVENT_2002 = 2002;
	public static final int ITEM_42 = 42;
	public static final int EVENT_2003 = 2003;
	public static final int ITEM_43 = 43;
	public static final int EVENT_2004 = 2004;
	public static final int ITEM_44 = 44;
	public static final int EVENT_2005 = 2005;
	public static final int ITEM_50 = 50;
	public static final int EVENT_2006 = 2006;
	public static final int ITEM_51 = 51;
	public static final int EVENT_2007 = 2007;
	public static final int ITEM_52 = 52;
	public static final int EVENT_2008 = 2008;
	public static final int ITEM_53 = 53;
	public static final int EVENT_2009 = 2009;
	public static final int ITEM_54 = 54;
	public static final int EVENT_2010 = 2010;
	public static final int ITEM_60 = 60;
	public static final int EVENT_2011 = 2011;
	public static final int ITEM_61 = 61;
	public static final int EVENT_2012 = 2012;
	public static final int ITEM_62 = 62;
	public static final int QUEST_5000 = 5000;
	public static final int ITEM_63 = 63;
	public static final int QUEST_5004 = 5004;
	public static final int ITEM_64 = 64;
	public static final int QUEST_5007 = 5007;
	public static final int ITEM_70 = 70;
	public static final int QUEST_5050 = 5050;
	public static final int ITEM_71 = 71;
	public static final int QUEST_5053 = 5053;
	public static final int ITEM_72 = 72;
	public static final int QUEST_5056 = 5056;
	public static final int ITEM_73 = 73;
	public static final int QUEST_5060 = 5060;
	public static final int ITEM_74 = 74;
	public static final int QUEST_5010 = 5010;

	/**
	 * Kept in ascending order at all times, because containsQuest runs Collections.binarySearch on
	 * it and that gives undefined answers on an unsorted list. setSortedIds and addCompletedQuest
	 * sort before the list is used, and setSortedIds also persists it as the achieve list.
	 */
	protected ArrayList<Integer> completedQuestIds;// 已完成的sorted quest id
	/**
	 * Abandoned quest ids, sorted and persisted by setSortedQuestIds from the
	 * user_abandon_quest_id_list array. removeQuest declares a local variable of the same name, so
	 * that method never touches this field.
	 */
	protected ArrayList<Integer> filteredQuestIds;

	/**
	 * Taken quests as BookEntry records, sorted by BookEntry.compareTo so containsQuestRecord can
	 * binary-search them. buildQuestInfos replaces the whole list object; removeQuest deletes one
	 * element in place, which keeps the order intact.
	 */
	protected ArrayList<BookEntry> questList;
	/**
	 * Holds at most one mission id after selectNextQuest, which clears it and adds one id (0 when
	 * nothing is pending). getFirstMissionId returns its head, and handleMissionStatus removes a
	 * finished category-2 mission from it.
	 */
	private ArrayList<Integer> missionIds = new ArrayList<Integer>();

	/**
	 * Quest objects rebuilt by parseActiveQuestDetails from each server reply and extended by
	 * takeQuest. collectOpenQuests picks from it for one book, removeQuest deletes from it, and
	 * getActiveQuestInfo scans it for a date range that contains today.
	 */
	protected ArrayList<Quest> activeQuests;

	/**
	 * The active quests shown for the current book. collectOpenQuests and filterQuestsByBook clear
	 * and refill it, while takeQuest appends to it directly.
	 */
	protected ArrayList<Quest> quests = new ArrayList<Quest>();
	
	/**
	 * Voice id handed out by the server for the user's next recording. It is refreshed by
	 * getGroupMessages, fetchGroupMatchMessages, fetchMyPlayPart, postGroupVoice and
	 * freshCurrentVoiceUrl.
	 */
	private int nextUserVoiceId;
	private String nextUserVoiceUrl;
	private int groupEvalStat;
	/**
	 * Likes the user can still hand out in the group, as the server reports them. A negative value
	 * makes isGroupLikeInvalid true; clampPendingCount raises it back to 0 and
	 * incrementPendingCount adds one.
	 */
	private int userGroupLikeNum;
	private int userTotalGroupLikeNum;
	private int groupLikeNumCache;
	private String bookName;
	/**
	 * setReview appends 1 for a true argument and clears the list for false. getFirstActiveQuestId
	 * reads only the head, so it answers 1 or 0.
	 */
	private ArrayList<Integer> activeQuestIds = new ArrayList<Integer>();
	private ArrayList<Integer> cachedQuestIds = new ArrayList<Integer>();
	/**
	 * Ids of missions the user has completed, seeded from the stored mission list in the
	 * constructor. isMissionCompleted tests membership; addCompletedMission adds one id and writes
	 * the whole set back, while onQuestRecordsLoaded replaces the set.
	 */
	private Set<Integer> knownQuestIds = new HashSet<Integer>();

	/**
	 * Quest catalogue keyed by quest id, filled once by loadQuestCatalog. buildQuestInfos and
	 * getBookEntries hand out these same BookEntry objects, so a change made to an entry is seen
	 * through every list that holds it.
	 */
	private Map<Integer, BookEntry> infoById;

	/**
	 * The order of these calls is required. initLists creates infoById and the lists,
	 * loadQuestCatalog fills infoById, and refreshQuestList reads infoById through buildQuestInfos
	 * to turn the stored taken-quest ids into questList. Swapping the first two calls would leave
	 * loadQuestCatalog writing into a null map.
	 */
	public QuestSyncPresenter() {
		initLists();
		loadQuestCatalog();
		refreshQuestList();
		// Seeds knownQuestIds from the stored mission list, so isMissionCompleted answers
		// correctly before any server call.
		ArrayList<Integer> list = getQuestIdList();
		knownQuestIds.addAll(list);
	}

	/**
	 * 添加qid并排序，然后移除该quest
	 * 
	 * @param quest_id
	 */
	private void addCompletedQuest(int quest_id) {
		// Example: with completedQuestIds [5000, 5010], completing 5004 gives [5000, 5004, 5010].
		// The list has to be sorted before containsQuest can binary-search it.
		completedQuestIds.add(quest_id);
		Collections.sort(completedQuestIds);
		// Persists the sorted list as the achieve list and keeps that same list object as
		// completedQuestIds.
		setSortedIds(completedQuestIds);
		// Drops the quest from questList, the stored taken-quest list, activeQuests and quests.
		// containsQuestRecord then turns false for it, so later stages gated on it in
		// collectOpenQuests can appear.
		removeQuest(quest_id);
	}

	/**
	 * 
	 * @param voice_list：先sort，然后组成json
	 * @param likeMsgList
	 */
	private String buildLikeDetailJson(ArrayList<ArrayList<Number>> voice_list,
			ArrayList<GroupMessageItem> likeMsgList) {

		// Sorts the caller's list in place by the first number of each inner list, counting an
		// empty inner list as 0. Example: [[3, 7], [], [1, 9]] becomes [[], [1, 9], [3, 7]]. The
		// server receives the voice_list array in this order.
		Collections.sort(voice_list, new Comparator<ArrayList<Number>>() {

			@Override
			public int compare(ArrayList<Number> o1, ArrayList<Number> o2) {
				return (o1.size() > 0 ? o1.get(0).intValue() : 0)
						- (o2.size() > 0 ? o2.get(0).intValue() : 0);
			}
		});

		try {
			JSONObject root = new JSONObject();

			JSONObject roleDataObj = new JSONObject();
			JSONArray voiceArray = new JSONArray();
			// Each inner list becomes one nested JSON array, with its numbers kept in their own
			// order.
			for (int i = 0; i < voice_list.size(); i++) {
				JSONArray eachArray = new JSONArray();
				ArrayList<Number> voiceArr = voice_list.get(i);
				for (int j = 0; j < voiceArr.size(); j++) {
					eachArray.put(voiceArr.get(j));
				}
				voiceArray.put(eachArray);
			}
			roleDataObj.put("voice_list", voiceArray);

			JSONObject likeDetailObj = new JSONObject();
			JSONArray likeArray = new JSONArray();
			// Each liked message is reduced to its message id, author id and voice id.
			// likeGroupMessages and likeMatchGroupMessages build the same three-field shape.
			for (GroupMessageItem item : likeMsgList) {
				JSONObject likeObj = new JSONObject();
				likeObj.put("msg_id", item.msgId);
				likeObj.put("user_id", item.userId);
				likeObj.put("user_voice_id", item.voiceId);
				likeArray.put(likeObj);
			}
			likeDetailObj.put("msg_list", likeArray);

			// The result has the form {role_data: {voice_list: [...]}, like_detail: {msg_list:
			// [...]}}.
			root.put("role_data", roleDataObj);
			root.put("like_detail", likeDetailObj);

			return root.toString();

		} catch (JSONException e) {
			// A JSONException produces an empty string rather than an exception.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Static, so callers need no presenter instance. isElementToday compares the stored timestamp
	 * with the current day, and isElementUnlocked tests it for nonzero.
	 */
	public static void markElementSeen(int element_id) {
		AppPreferences.recordElementTime(element_id);
	}

	/**
	 * Only the second and third stages of a staged quest are gated, each needing its earlier
	 * stages in completedQuestIds. Example: 6016 is unlocked only when both 6010 and 6013 are
	 * achieved. Any id without a case, first stages included, is unlocked. listAvailableBooks uses
	 * this test to hide locked stages.
	 */
	private boolean isQuestUnlocked(int quest_id) {

		switch (quest_id) {
		/* group quest */

		case QUEST_6013:
			return containsQuest(QUEST_6010);

		case QUEST_6016:
			return containsQuest(QUEST_6010) && containsQuest(QUEST_6013);

		case QUEST_6023:
			return containsQuest(QUEST_6020);

		case QUEST_6026:
			return containsQuest(QUEST_6020) && containsQuest(QUEST_6023);

		case QUEST_5013:
			return containsQuest(QUEST_5010);
		case QUEST_5016:
			return containsQuest(QUEST_5010) && containsQuest(QUEST_5013);

		case QUEST_5023:
			return containsQuest(QUEST_5020);
		case QUEST_5026:
			return containsQuest(QUEST_5020) && containsQuest(QUEST_5023);

		case QUEST_5053:
			return containsQuest(QUEST_5050);
		case QUEST_5056:
			return containsQuest(QUEST_5050) && containsQuest(QUEST_5053);
		default:
			break;
		}
		return true;
	}

	/**
	 * Refreshes local quest state from the server. The whole reply goes to onServerConfigParsed,
	 * which rebuilds questList, activeQuests, quests and the achieved and abandoned id lists.
	 */
	public boolean fetchCurrentQuestList(List<Quest> quest_list) {
		// In offline mode a fresh login is tried first. If it fails, the method returns false
		// without sending anything. Most calls below use the same guard.
		if (isOfflineMode()) {
			if (!tryOfflineLogin()) {
				return false;
			}
		}
		try {

			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("cmd", "get_current_quest_list");

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			// getString throws JSONException when stat is absent, so a reply without it is handled
			// like malformed JSON.
			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {
				// A JSONException thrown inside onServerConfigParsed lands in the catch below, but
				// whatever that method already replaced stays replaced.
				onServerConfigParsed(replyJsonObj);
				return true;

			} else {
				String msg = replyJsonObj.getString("msg");
				// code arrives as a string. Integer.parseInt throws NumberFormatException for a
				// non-numeric code; neither catch clause handles that, so it reaches the caller.
				// The same holds for every call below.
				String code = replyJsonObj.getString("code");
				throw new SyncException(msg, Integer.parseInt(code));
			}

		} catch (SyncException e) {
			handleSyncError(e);

		} catch (JSONException e) {
			// Error code 33 is the value that the later methods pass by the name
			// JSON_ERROR_LOG_CODE.
			ErrorMessages.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Relies on completedQuestIds being sorted. Example: for [5000, 5004, 5010], 5004 is found at
	 * index 1 and gives true; 5007 gives a negative insertion point and false.
	 */
	public boolean containsQuest(int quest_id) {
		if (completedQuestIds.size() == 0)
			return false;

		return Collections.binarySearch(completedQuestIds, quest_id) >= 0;
	}

	/**
	 * Tests whether a quest is taken; containsQuest tests whether it is achieved. The probe entry
	 * only needs questId, because BookEntry.compareTo reads nothing else.
	 */
	public boolean containsQuestRecord(int quest_id) {
		BookEntry en = new BookEntry(quest_id);
		en.questId = quest_id;
		if (questList.size() == 0)
			return false;

		// binarySearch uses BookEntry.compareTo, the same order buildQuestInfos sorts questList
		// by. A list sorted any other way would give wrong answers.
		return Collections.binarySearch(questList, en) >= 0;
	}

	/**
	 * Recreates the list if the field was set to null, so callers never receive null.
	 */
	public ArrayList<Quest> getQuestList() {
		if (this.quests == null) {
			this.quests = new ArrayList<Quest>();
		}
		return this.quests;
	}

	/**
	 * True while the stored like count is below zero; clampPendingCount brings it back to 0.
	 */
	public boolean isGroupLikeInvalid() {
		return userGroupLikeNum < 0;
	}

	/**
	 * Appends to both outputs without clearing them, and runs without the offline-login guard. A
	 * reply without follow_data, or with a null one, still returns true and leaves the outputs
	 * unchanged.
	 */
	public boolean fetchFollowData(int msg_id_min, int msg_id_max,
			List<UserPlayData> followTotal, Map<Integer, PlayData> followPlayMap) {
		try {

			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("cmd", "get_follow_data");
			pairs.put("msg_id_max", String.format("%d", msg_id_max));
			pairs.put("msg_id_min", String.format("%d", msg_id_min));

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {

				if (replyJsonObj.has("follow_data")
						&& !replyJsonObj.isNull("follow_data")) {
					// All three arrays are fetched before any output is touched. A reply missing
					// one of them fails with JSONException and leaves the outputs as they were.
					JSONObject followJson = replyJsonObj.getJSONObject("follow_data");
					JSONArray followMsgJsonArray = followJson.getJSONArray("follow_user_msgs");
					JSONArray play_list = followJson.getJSONArray("play_info_list");
					JSONArray user_info_list = followJson.getJSONArray("user_info_list");

					for (int i = 0; i < followMsgJsonArray.length(); i++) {
						JSONObject followMsg = followMsgJsonArray.getJSONObject(i);
						int id = followMsg.getInt("msg_id");
						int uid = followMsg.getInt("user_id");
						int playid = followMsg.getInt("play_id");
						int voiceId = followMsg.getInt("user_voice_id");
						String msg_data = followMsg.getString("msg_data");

						UserPlayData fMsg = new UserPlayData();
						fMsg.msgId = id;
						fMsg.playId = playid;
						// UserPlayData keeps the author id in reservedInt1 and the voice id in
						// reservedInt2. The user loop below matches on reservedInt1 and fills
						// reservedString with the name and reservedInt3 with the gender.
						fMsg.reservedInt1 = uid;
						fMsg.reservedInt2 = voiceId;
						fMsg.msgData = msg_data;

						followTotal.add(fMsg);
					}

					for (int i = 0; i < play_list.length(); i++) {
						JSONObject playJson = play_list.getJSONObject(i);
						int play_id = playJson.getInt("play_id");
						String play_key = playJson.getString("play_key");
						String play_display_data = playJson.getString("play_display_data");

						PlayData pData = new PlayData();
						pData.setPlayId(play_id);
						pData.setPlayKey(play_key);
						pData.setPlayDisplayData(play_display_data);

						// Keyed by play id, so a play listed twice keeps its last entry.
						followPlayMap.put(play_id, pData);
					}

					for (int i = 0; i < user_info_list.length(); i++) {
						JSONObject userJson = user_info_list.getJSONObject(i);
						int u_id = userJson.getInt("user_id");
						String u_name = userJson.getString("user_name");
						int u_gen = userJson.getInt("user_gender");

						// Scans the whole followTotal list, including entries the caller put there
						// before this call, and updates every message by that user. Example: two
						// messages from user 7 both receive user 7's name and gender. The cost
						// grows with messages times users.
						for (UserPlayData fMsg : followTotal) {
							if (fMsg.reservedInt1 == u_id) {
								fMsg.reservedString = u_name;
								fMsg.reservedInt3 = u_gen;
							}
						}
					}
				}

				return true;

			} else {
				String msg = replyJsonObj.getString("msg");
				String code = replyJsonObj.getString("code");
				throw new SyncException(msg, Integer.parseInt(code));
			}

		} catch (SyncException e) {
			handleSyncError(e);

		} catch (JSONException e) {
			ErrorMessages.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Sends the share and video ids as decimal strings. Only the status is read from the reply,
	 * and no local state changes.
	 */
	public boolean likeSharedVideo(int share_link_id, int share_link_video_id) {
		if (isOfflineMode()) {
			if (!tryOfflineLogin()) {
				return false;
			}
		}

		try {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("cmd", "user_like_user_shared_video");
			pairs.put("share_id", String.valueOf(share_link_id));
			pairs.put("share_video_id", String.valueOf(share_link_video_id));

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {
				return true;

			} else {
				String msg = replyJsonObj.getString("msg");
				String code = replyJsonObj.getString("code");
				throw new SyncException(msg, Integer.parseInt(code));
			}

		} catch (SyncException e) {
			handleSyncError(e);

		} catch (JSONException e) {
			ErrorMessages.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Replaces the contents of other_msg_list. The list is cleared only after a succ status, so a
	 * failed status leaves the old contents. A JSON error partway through leaves the list cleared
	 * and partly refilled.
	 */
	public boolean fetchGroupEvalMsgs(String group_tag,
			ArrayList<GroupMessageItem> other_msg_list) {
		if (isOfflineMode()) {
			if (!tryOfflineLogin()) {
				return false;
			}
		}

		try {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("cmd", "get_group_eval_msgs_v2");
			pairs.put("group_tag", group_tag);

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {
				JSONArray msgJsonArray = replyJsonObj.getJSONArray("eval_msgs");
				other_msg_list.clear();
				if (msgJsonArray.length() > 0) {
					for (int i = 0; i < msgJsonArray.length(); i++) {
						JSONObject msgJson = msgJsonArray.getJSONObject(i);

						int id = msgJson.getInt("msg_id");
						int userId = msgJson.getInt("user_id");
						int gender = msgJson.getInt("user_gender");
						int voiceId = msgJson.getInt("user_voice_id");
						String username = msgJson.getString("user_name");
						String time = msgJson.getString("msg_time");
						int voiceLen = msgJson.getInt("voice_length");
						// Unlike the match and group message calls, each evaluation message here
						// carries its like count.
						int likeNum = msgJson.getInt("msg_like");
						
						GroupMessageItem msg = new GroupMessageItem(username,
								gender, id, userId, voiceId, time, voiceLen, likeNum);
						other_msg_list.add(msg);
					}
				}
				return true;

			} else {
				String msg = replyJsonObj.getString("msg");
				String code = replyJsonObj.getString("code");
				throw new SyncException(msg, Integer.parseInt(code));
			}

		} catch (SyncException e) {
			handleSyncError(e);

		} catch (JSONException e) {
			ErrorMessages.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns at once if the daily branch mission date saved by saveTodayDate is today. Otherwise
	 * it walks a fixed order that starts 2001, 2002, 2003 and only then 2000. Example: with 2001
	 * and 2002 done, 2003 is chosen; with all nine done, 0 is stored.
	 */
	public void selectNextQuest() {
		if (isDailyBranchToday())
			return;

		// 按顺序找到第一个没见过的
		int acc_qid_array[] = { MISSION_2001, MISSION_2002, MISSION_2003,
				MISSION_2000, MISSION_2004, MISSION_2005, MISSION_2006,
				MISSION_2007, MISSION_2008 };
		int next_qid = 0;
		for (int qid : acc_qid_array) {
			if (!isMissionCompleted(qid)) {
				next_qid = qid;
				break;
			}
		}

		// missionIds ends up holding exactly one id, possibly 0, which getFirstMissionId returns.
		missionIds.clear();
		missionIds.add(next_qid);
	}

	/**
	 * The last group_eval_stat read by getGroupMessages or fetchGroupMatchMessages; 0 until either
	 * of them succeeds.
	 */
	public int getGroupEvalStat() {
		return groupEvalStat;
	}

	/**
	 * Rebuilds the taken-quest list and the Quest objects from user_active_quest_detail_list, then
	 * re-filters quests for the last notebook. The id list goes through setFilteredQuestIds first,
	 * so questList already matches the server before the second loop searches it.
	 */
	protected void parseActiveQuestDetails(JSONObject replyJsonObj) throws JSONException {
		JSONArray q_detail_list = replyJsonObj
				.getJSONArray("user_active_quest_detail_list");
		ArrayList<Integer> active_quest_id_list = new ArrayList<Integer>();
		// The HashSet removes repeated quest ids, and setFilteredQuestIds sorts the result, so the
		// set's iteration order does not matter. An empty detail array still stores an empty list,
		// which clears the stored taken quests.
		if (q_detail_list.length() > 0) {
			Set<Integer> active_quest_id_set = new HashSet<Integer>();
			for (int i = 0; i < q_detail_list.length(); i++) {
				JSONObject q_detail = q_detail_list.getJSONObject(i);
				int quest_id = q_detail.getInt("quest_id");
				active_quest_id_set.add(quest_id);
			}
			active_quest_id_list.addAll(active_quest_id_set);
		}
		setFilteredQuestIds(active_quest_id_list);

		// Cleared before the loop, so quests the server no longer lists disappear. A quest id
		// repeated in the detail array is not deduplicated here and produces one Quest for each
		// occurrence.
		activeQuests.clear();
		if (q_detail_list.length() > 0) {
			for (int i = 0; i < q_detail_list.length(); i++) {
				JSONObject q_detail = q_detail_list.getJSONObject(i);

				int quest_id = q_detail.getInt("quest_id");
				// Linear search of questList for the matching entry. A quest id without an entry,
				// being neither in the catalogue nor accepted by Quest.isQuestValid in
				// buildQuestInfos, produces no Quest.
				for (int j = 0; j < questList.size(); j++) {
					if (quest_id != questList.get(j).questId.intValue()) {
						continue;
					}

					// quest_day_steps goes both to initQuest and, as the first argument, to
					// updateQuestState.
					int question_type = q_detail.getInt("quest_day_steps");
					int gain_point = q_detail.getInt("quest_gain_point");
					int quest_open_time = q_detail.getInt("int_quest_open_time");
					int quest_deadline_time = q_detail
							.getInt("int_quest_deadline_time");
					int quest_start_time = q_detail.getInt("int_quest_start_time");
					// optInt yields 0 when the reply has no version code.
					int quest_version_code = q_detail.optInt("quest_version_code");
					Quest quest = new Quest(quest_id);
					if (Quest.hasClassInfo(quest_id)) {
						String class_info = q_detail.optString("class_info");
						// The raw class_info is written to preferences only when
						// Quest.parseClassInfo accepts it.
						if (quest.parseClassInfo(class_info)) {
							AppPreferences.setClassInfo(quest_id, class_info);
						}
					}
					// When initQuest fails, the inner loop ends and this detail entry adds
					// nothing; processing continues with the next entry.
					if (!quest.initQuest(quest_id, question_type)) {
						break;
					}

					quest.updateQuestState(question_type, gain_point, quest_deadline_time,
							quest_open_time, quest_start_time);
					quest.setQuestVersionCode(quest_version_code);
					activeQuests.add(quest);

					// Stopping at the first match is enough, because questList was just built from
					// a deduplicated id list and holds at most one entry per id.
					break;
				}
			}
		}

		// filterQuestsByBook clears quests and rebuilds it from the new activeQuests. With an
		// empty stored name it falls back to its default book.
		String name = AppPreferences.getLastNotebookName();
		filterQuestsByBook(name);
	}

	/**
	 * Loads one page of a group match: the voice and like counters, the role URLs, the user's own
	 * message and everyone else's. Counters and reputation are written before the message arrays
	 * are parsed, so they stay updated even if a later step fails with JSONException.
	 */
	public boolean fetchGroupMatchMessages(String group_tag, int event_id,
			int role_cnt, int line_cnt, int offset, boolean put_or_merge,
			ArrayList<GroupMessageItem> other_msg_list,
			ArrayList<GroupMessageItem> my_msg,
			ArrayList<String> role_url_list) {
		if (isOfflineMode()) {
			if (!tryOfflineLogin()) {
				return false;
			}
		}

		try {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("cmd", "get_group_match_message_with_my_part");
			pairs.put("group_tag", group_tag);
			pairs.put("role_cnt", String.format("%d", role_cnt));
			pairs.put("line_cnt", String.format("%d", line_cnt));
			pairs.put("event_id", String.format("%d", event_id));
			pairs.put("offset", String.format("%d", offset));
			// Booleans are sent as the strings true and false, the same convention every is_
			// parameter in this class uses.
			pairs.put("is_put", String.format("%s", put_or_merge ? "true" : "false"));

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {

				nextUserVoiceId = replyJsonObj.getInt("next_user_voice_id");

				JSONArray role_list_array = replyJsonObj.getJSONArray("put_role_urls");
				// role_url_list is appended to and never cleared, so repeated calls accumulate
				// URLs unless the caller clears the list.
				for (int i = 0; i < role_list_array.length(); i++) {
					String url = role_list_array.getString(i);
					role_url_list.add(url);
				}

				userGroupLikeNum = replyJsonObj.getInt("user_group_like_num");
				userTotalGroupLikeNum = replyJsonObj.getInt("user_total_group_like_num");
				// reputation is a superclass field; getUserPoint returns it.
				reputation = replyJsonObj.getInt("user_group_reputation");
				groupEvalStat = replyJsonObj.getInt("group_eval_stat");

				JSONObject my_msg_json = null;
				// isNull is true both for an absent key and for a JSON null. In either case my_msg
				// is left empty after the clear below; only a present object produces one entry,
				// which carries its msg_type.
				if (!replyJsonObj.isNull("my_msg")) {
					my_msg_json = replyJsonObj.getJSONObject("my_msg");
				}

				my_msg.clear();
				if (my_msg_json != null) {
					int msgId = my_msg_json.getInt("msg_id");
					int userId = my_msg_json.getInt("user_id");
					int gender = my_msg_json.getInt("user_gender");
					int voiceId = my_msg_json.getInt("user_voice_id");
					String username = my_msg_json.getString("user_name");
					String time = my_msg_json.getString("msg_time");
					String text = my_msg_json.getString("msg_text");
					int voiceLen = my_msg_json.getInt("voice_length");
					int msgType = my_msg_json.getInt("msg_type");
					GroupMessageItem msg = new GroupMessageItem(username,
							gender, msgId, userId, voiceId, time, voiceLen, text);
					msg.msgType = msgType;
					my_msg.add(msg);
				}

				JSONArray msgJsonArray = replyJsonObj.getJSONArray("msgs");
				other_msg_list.clear();
				if (msgJsonArray.length() > 0) {
					for (int i = 0; i < msgJsonArray.length(); i++) {
						JSONObject msgJson = msgJsonArray.getJSONObject(i);

						int id = msgJson.getInt("msg_id");
						int userId = msgJson.getInt("user_id");
						int gender = msgJson.getInt("user_gender");
						int voiceId = msgJson.getInt("user_voice_id");
						String username = msgJson.getString("user_name");
						String time = msgJson.getString("msg_time");
						String text = msgJson.getString("msg_text");
						int voiceLen = msgJson.getInt("voice_length");
						// Messages written by the current user are skipped here, so they appear
						// only through my_msg.
						if (userId == getUserNumber()) {
							continue;
						}
						GroupMessageItem msg = new GroupMessageItem(username,
								gender, id, userId, voiceId, time, voiceLen, text);
						other_msg_list.add(msg);
					}
				}
				return true;

			} else {
				String msg = replyJsonObj.getString("msg");
				String code = replyJsonObj.getString("code");
				throw new SyncException(msg, Integer.parseInt(code));
			}

		} catch (SyncException e) {
			handleSyncError(e);

		} catch (JSONException e) {
			ErrorMessages.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Rebuilds questList from the taken-quest ids stored in AppPreferences. It runs at
	 * construction, before any server reply.
	 */
	protected void refreshQuestList() {
		ArrayList<Integer> cIds = AppPreferences.getGameQuestList();
		
		buildQuestInfos(cIds);
	}

    /**
     * Holds one id after pickFirstUnfinishedQuest; getFirstQuestId reads it back.
     */
    private ArrayList<Integer>  firstUnfinishedIds = new ArrayList<>();

    /**
     * Every call assigns a new list, so code still holding the old questList reference keeps a
     * stale list. Catalogue entries are reused as they are. An id outside the catalogue gets a
     * fresh BookEntry only if Quest.isQuestValid accepts it; otherwise the id is dropped.
     */
    protected void buildQuestInfos(ArrayList<Integer> quests) {
        questList = new ArrayList<>();
        for (int i=0; i<quests.size(); i++) {
            BookEntry info = infoById.get(quests.get(i));
            if (info!=null) {
                questList.add(info);
            } else {
                int questId = quests.get(i);
                if (Quest.isQuestValid(questId)) {
                    info = new BookEntry(questId);
                    // setQuestId also derives bookName from the id range; ids outside those ranges
                    // keep a null bookName.
                    info.setQuestId(questId);
                    questList.add(info);
                }
            }
        }
        // This sort is what lets containsQuestRecord binary-search. A repeated id in the input
        // gives repeated entries.
        Collections.sort(questList);
    }



    public static final int  QUEST_5050_BASE_CODE_103 = 103;

    /**
     * Same value as QUEST_5056; collectOpenQuests uses this name for the third-stage case label.
     */
    public static final int QUEST_5050_STAGE3 = 5056;

    /**
     * These four repeat the values of QUEST_6013, QUEST_6016, QUEST_6023 and QUEST_6026, and
     * collectOpenQuests uses them as case labels in their place.
     */
    public static final int QUEST_6010_STAGE2 = 6013;
    public static final int QUEST_6010_STAGE3 = 6016;
    public static final int QUEST_6020_STAGE2 = 6023;
    public static final int QUEST_6020_STAGE3 = 6026;
    
    public static final int  ERROR_CODE_SYNC                    = 5000;
    public static final int  JSON_ERROR_LOG_CODE                = 33;


    public static final int  ACTION_CODE_START = 2003;

    public static final int  ACTION_THREE = 3;

    public static final int  CODE_42 = 42;

    public static final int  CODE_44 = 44;

    public static final int  DEFAULT_CODE_3000            = 3000;

    public static final int  MAX_POINT_10000            = 10000;

    // Later stages of a quest are only listed while the earlier stages have no record.
    protected void collectOpenQuests(List<BookEntry> questInfoList ) {
        // Clears quests first, so entries from any earlier book are gone even when nothing
        // matches.
        quests.clear();
        for ( int i = 0; i < questInfoList.size(); i++ )  {
            // Every book entry is compared with every active quest, so the work grows with entries
            // times quests. An active quest listed twice is added twice.
            for ( int j = 0; j < activeQuests.size(); j++ )
            {
                BookEntry p1 = questInfoList.get( i );
                Quest p2 = activeQuests.get( j );
                if ( p1.questId == p2.getQuestId() )
                {
                    switch ( questInfoList.get( i ).questId )
                    {
                        case 5000:
                            quests.add( p2 );
                            break;
                        case 5004:
                            quests.add( p2 );
                            break;
                        case 5007:
                            quests.add( p2 );
                            break;
                        case 5010:
                            quests.add( p2 );
                            break;
                        // Example: with records for both 5010 and 5013 in questList and 5013
                        // active, 5013 is left out. Once finishing 5010 makes addCompletedQuest
                        // drop its record, the next call lists 5013.
                        case 5013:
                            if ( !containsQuestRecord( 5010 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case 5016:
                            if ( !containsQuestRecord( 5010 ) && !containsQuestRecord( 5013 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case 5020:
                            quests.add( p2 );
                            break;
                        case 5023:
                            if ( !containsQuestRecord( 5020 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case 5026:
                            if ( !containsQuestRecord( 5020 ) && !containsQuestRecord( 5023 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case 5030:
                            quests.add( p2 );
                            break;
                        case 5050:
                            quests.add( p2 );
                            break;
                        case 5053:
                            if ( !containsQuestRecord( 5050 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case QUEST_5050_STAGE3:
                            if ( !containsQuestRecord( 5050 ) && !containsQuestRecord( 5053 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case 5060:
                            quests.add( p2 );
                            break;

                        case 6010:
                            quests.add( p2 );
                            break;
                        case QUEST_6010_STAGE2:
                            if ( !containsQuestRecord( 6010 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case QUEST_6010_STAGE3:
                            if ( !containsQuestRecord( 6010 ) && !containsQuestRecord( QUEST_6010_STAGE2 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        case QUEST_6020:
                            quests.add( p2 );
                            break;
                        case QUEST_6020_STAGE2:
                            if ( !containsQuestRecord( QUEST_6020 ) )
                            {
                                quests.add( p2 );
                            }

                            break;
                        case QUEST_6020_STAGE3:
                            if ( !containsQuestRecord( QUEST_6020 ) && !containsQuestRecord( QUEST_6020_STAGE2 ) )
                            {
                                quests.add( p2 );
                            }
                            break;
                        // Quest ids without a case are listed only when Quest.isQuestValid accepts
                        // them.
                        default :
                            if (Quest.isQuestValid(questInfoList.get(i).questId)) {
                                quests.add( p2 );
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * A true argument appends 1 on each call, so repeated true calls grow the list; false empties
     * it. getFirstActiveQuestId reads only the head.
     */
    public void setReview( boolean is_review ) {
        if ( is_review ) {
            activeQuestIds.add( 1 );
        } else{
            activeQuestIds.clear();
        }
    }

    /**
     * Takes the first id in getBookMissionIds order that isMissionCompleted rejects. If the array is
     * empty or every id is completed, 0 is stored. After the call the list always holds exactly
     * one id.
     */
    public void pickFirstUnfinishedQuest(String bookname){
        int unfinishedQuest = 0;
        int[] questIds = getBookMissionIds(bookname);
        int i = 0;
        // Example: for a book mapped to 20 through 24, with 20 and 21 completed, the walk stops at
        // 22. A null bookname throws NullPointerException from the string switch in
        // getBookMissionIds.
        while (i < questIds.length){
            if (isMissionCompleted(questIds[i])){
                i++;
            }
            else{
                unfinishedQuest = questIds[i];
                break;
            }
        }
        firstUnfinishedIds.clear();
        firstUnfinishedIds.add(unfinishedQuest);
    }

    public String getBookName(){return bookName;}
    public int getLevel() { return groupLikeNumCache; };

    @Override
    protected void onQuestRecordsLoaded(ArrayList<Integer> c_list) {
        // Persists the loaded mission ids and replaces knownQuestIds with a new set built from
        // them, so ids known only locally before this call are dropped.
        AppPreferences.setGameMissionList(c_list);
        knownQuestIds = new HashSet<>();
        knownQuestIds.addAll(c_list);
    }

    /**
     * Reads the group's message list together with its counters. read_list is cleared only after a
     * succ status, so a failed status leaves it unchanged.
     */
    public boolean getGroupMessages(String group_tag, ArrayList<GroupMessageItem> read_list) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_group_msgs");
            post_data.put("group_tag", group_tag);
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                // Counters and reputation are stored before the msgs array is parsed, so a JSON
                // error there still leaves them updated.
                nextUserVoiceId = paramJson.getInt("next_user_voice_id");
                nextUserVoiceUrl = paramJson.getString("next_user_voice_url");
                userGroupLikeNum = paramJson.getInt("user_group_like_num");
                userTotalGroupLikeNum = paramJson.getInt("user_total_group_like_num");
                reputation = paramJson.getInt("user_group_reputation");
                groupEvalStat = paramJson.getInt("group_eval_stat");

                JSONArray msgs = paramJson.getJSONArray("msgs");
                read_list.clear();
                if (msgs.length() > 0) {
                    for (int i=0; i<msgs.length(); i++) {
                        JSONObject msg = msgs.getJSONObject(i);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_time");
                        int voice_len = msg.getInt("voice_length");
                        GroupMessageItem msg_item = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, voice_len);
                        read_list.add(msg_item);
                    }
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 功能　　　　　获取圈子老师回复
     * 联网状态：　　 online
     * */

    public boolean getTeacherGroupMessages(String group_tag, ArrayList<GroupMessageItem> read_list) {
        // In read_list, each student message is followed by one item for each teacher whose
        // eval_stat is 1, in the order keys() yields them. Example: message A with one evaluated
        // teacher and message B with none give [A, teacher item for A, B].
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_group_msgs_from_teacher");
            post_data.put("group_tag", group_tag);
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {

                JSONArray msgs = paramJson.getJSONArray("msgs");
                read_list.clear();
                if (msgs.length() > 0) {
                    for (int i=0; i<msgs.length(); i++) {
                        JSONObject msg = msgs.getJSONObject(i);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_time");
                        int voice_len = msg.getInt("voice_length");
                        GroupMessageItem msg_item = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, voice_len);
                        read_list.add(msg_item);

                        // 老师评价
                        String msg_misc = msg.getString("msg_misc");
                        // msg_misc is required. An absent key, an empty string, or text that is
                        // not a JSON object throws JSONException, and the whole call returns false
                        // with read_list partly refilled.
                        JSONObject miscObj = new JSONObject(msg_misc);
                        //获取老师点评的key
                        Iterator it = miscObj.keys();
                        while (it.hasNext()) {
                            String teacher_id_str = (String)it.next();
                            JSONObject evalMsg = miscObj.getJSONObject(teacher_id_str);
                            int evalStat = evalMsg.getInt("eval_stat");
                            if (evalStat == 1) {
                                int teacherId = AppUtil.parseIntSafe(teacher_id_str);
                                String teacherName=AppUtil.getTeacherName(teacherId);
                                int teacherGender=AppUtil.getTeacherResId(teacherId);
                                String evalPath = evalMsg.getString("eval_path");
                                int evalLength = evalMsg.getInt("voice_length");
                                // Teacher items carry message id 0, voice id 0 and an empty time.
                                // The teacher id sits in the user id slot, and the evaluation path
                                // and status are added.
                                GroupMessageItem item = new GroupMessageItem(teacherName, teacherGender,0,
                                        teacherId, 0, "", evalLength, evalPath, evalStat);
                                read_list.add(item);
                            }
                        }
                    }
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * book_id and level are sent as decimals and gain_type as given. On success get_reward_point
     * holds exactly the reward, and the superclass fields pendingPoint and currentPoint take the
     * reward and the new total.
     */
    public boolean matchGroupLikeGainPoint(int book_id, int level, String gain_type, ArrayList<Integer> get_reward_point) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "match_group_like_gain_point");
            post_data.put("book_id", String.format("%d", book_id));
            post_data.put("level", String.format("%d", level));
            post_data.put("gain_type", gain_type);
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                int reward_point = paramJson.getInt("reward_point");
                int user_point = paramJson.getInt("user_point");
                get_reward_point.clear();
                get_reward_point.add(reward_point);
                pendingPoint = reward_point;
                currentPoint = user_point;
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends all four share id bounds as decimal strings. Videos are appended to
     * resultVideoShareInfo; like counts go to likeInfoMap only when a local bound is above zero
     * and the reply has a non-null like list.
     */
    public boolean getLatestVideoList(int share_id_min, int share_id_max, int local_share_id_max, int local_share_id_min,
            List<VideoShareInfo> resultVideoShareInfo, Map<Integer, Integer> likeInfoMap) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_latest_video_list");
            post_data.put("share_id_min", String.valueOf(share_id_min));
            post_data.put("share_id_max", String.valueOf(share_id_max));
            post_data.put("local_share_id_max", String.valueOf(local_share_id_max));
            post_data.put("local_share_id_min", String.valueOf(local_share_id_min));
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                // share_video_list is required even when like counts are present. It is converted
                // only after the like map is filled, so a bad like entry ends the call before any
                // video is added.
                JSONArray videoList = paramJson.getJSONArray("share_video_list");
                // like counts are only sent back when local shares are known
                if ((local_share_id_max > 0 || local_share_id_min > 0) && !paramJson.isNull("like_info_list")) {
                    JSONArray likeInfoList = paramJson.getJSONArray("like_info_list");
                    // When the caller passes null, a map local to this call is filled and then
                    // discarded. A caller that wants the like counts must pass its own map.
                    if (likeInfoMap == null) {
                        likeInfoMap = new HashMap<>();
                    }
                    for (int i=0; i<likeInfoList.length(); i++) {
                        JSONObject likeInfo = likeInfoList.getJSONObject(i);
                        int share_id = likeInfo.getInt("share_id");
                        int share_like_cnt = likeInfo.getInt("share_like_cnt");
                        likeInfoMap.put(share_id, share_like_cnt);
                    }
                }
                // Appends to the caller's list; earlier contents stay.
                resultVideoShareInfo.addAll(VideoShareInfo.fromJsonArray(videoList));
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs without the offline-login guard. Each list element is itself a JSON string that is
     * parsed again, and only entries with a non-empty like_misc reach the output list.
     */
    public boolean getLikeUserDetailList(@NonNull List<LikeDetail> userInfoModelList) {
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "get_like_user_detail_list");
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                if (paramJson.has("like_detail_list") && !paramJson.isNull("like_detail_list")) {
                    JSONArray likeDetails = paramJson.getJSONArray("like_detail_list");
                    for (int i=0; i<likeDetails.length(); i++) {
                        LikeDetail detail = new LikeDetail();
                        String detailStr = likeDetails.getString(i);
                        JSONObject detailObj = new JSONObject(detailStr);
                        detail.setUserId(detailObj.getString("user_id"));
                        if (detailObj.has("like_misc") && !detailObj.isNull("like_misc")) {
                            String like_misc = detailObj.getString("like_misc");
                            if (!like_misc.equals("")) {
                                JSONObject miscObj = new JSONObject(like_misc);
                                if (miscObj.has("user_info") && !miscObj.isNull("user_info")) {
                                    JSONObject userInfo = miscObj.getJSONObject("user_info");
                                    // An absent user_info, or absent fields inside it, fall back
                                    // to a fixed default name and gender 0.
                                    String user_name = userInfo.optString("user_name", "\u67d0\u4e2a\u7528\u6237");
                                    int user_gender = userInfo.optInt("user_gender", 0);
                                    detail.setUserName(user_name);
                                    detail.setUserGender(Integer.toString(user_gender));
                                } else {
                                    detail.setUserName("\u67d0\u4e2a\u7528\u6237");
                                    detail.setUserGender("0");
                                }
                                // The entry is added before its liked flag and play fields are
                                // set; they still show because the list holds the same object. If
                                // play_info is then absent, the call fails with JSONException
                                // after the entry is already in the list.
                                userInfoModelList.add(detail);
                                if (miscObj.has("like_video_data") && !miscObj.isNull("like_video_data")) {
                                    detail.setLiked(Boolean.TRUE);
                                    JSONObject playData = miscObj.getJSONObject("like_video_data")
                                            .getJSONObject("play_data");
                                    if (playData != null) {
                                        detail.setPlayId(playData.getInt("play_id"));
                                        detail.setPlayKey(playData.getString("play_key"));
                                    }
                                } else {
                                    detail.setLiked(Boolean.FALSE);
                                    JSONObject playInfo = miscObj.getJSONObject("play_info");
                                    if (playInfo != null) {
                                        detail.setPlayId(playInfo.getInt("play_id"));
                                        detail.setPlayKey(playInfo.getString("play_key"));
                                    }
                                }
                            }
                        }
                    }
                    // Reverses the whole list, including anything the caller put there before the
                    // call.
                    Collections.reverse(userInfoModelList);
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 0 before pickFirstUnfinishedQuest has run. Afterwards the head may itself be 0 when every
     * mission of the book is done.
     */
    public int getFirstQuestId()
    {
        if ( firstUnfinishedIds.size() > 0 )
        {
            return firstUnfinishedIds.get( 0 );
        }
        return 0;
    }
    /**
     * open_result[0] tells whether the server moved the quest on; the return value only tells
     * whether the exchange worked. Points are updated in both cases, while the quest state changes
     * only on a successful move.
     */
    public boolean moveToNextDayQuest(Quest qt, int cost_point, boolean[] open_result) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "move_to_next_day_quest");
            post_data.put("quest_id", String.format("%d", qt.getQuestId()));
            post_data.put("cost_point", String.format("%d", cost_point));
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                String move_result = paramJson.getString("move_result");
                if (move_result.equals("succ")) {
                    open_result[0] = true;
                    int quest_day_steps = paramJson.getInt("quest_day_steps");
                    int quest_gain_point = paramJson.getInt("quest_gain_point");
                    int quest_open_time = paramJson.getInt("int_quest_open_time");
                    int quest_deadline_time = paramJson.getInt("int_quest_deadline_time");
                    int quest_start_time = paramJson.getInt("int_quest_start_time");
                    qt.updateQuestState(quest_day_steps, quest_gain_point, quest_deadline_time, quest_open_time, quest_start_time);
                    // refreshState runs after updateQuestState, so it works from the new values.
                    qt.refreshState();
                } else {
                    open_result[0] = false;
                }
                currentPoint = paramJson.getInt("user_point");
                costPoint = paramJson.getInt("cost_point");
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean moveToNextDayQuestFree(Quest qt, boolean[] open_result) {
        if (isOfflineMode()) {
            if (!tryOfflineLogin()) {
                return false;
            }
        }
        try {
            Map<String, String> post_data = new HashMap<>();
            post_data.put("cmd", "move_to_next_day_quest_free");
            post_data.put("quest_id", String.format("%d", qt.getQuestId()));
            // The good id comes from the quest's catalogue template and is 0 when the quest has
            // none. This variant reads no point fields and does not call refreshState.
            post_data.put("good_id", String.format("%d", getQuestGoodId(qt.getQuestId())));
            String sendBackStr = RetryTalkToSyncServer(post_data);
            JSONObject paramJson = new JSONObject(sendBackStr);
            String stat = paramJson.getString("stat");
            if (stat.equals("succ")) {
                String move_result = paramJson.getString("move_result");
                if (move_result.equals("succ")) {
                    open_result[0] = true;
                    int quest_day_steps = paramJson.getInt("quest_day_steps");
                    int quest_gain_point = paramJson.getInt("quest_gain_point");
                    int quest_open_time = paramJson.getInt("int_quest_open_time");
                    int quest_deadline_time = paramJson.getInt("int_quest_deadline_time");
                    int quest_start_time = paramJson.getInt("int_quest_start_time");
                    qt.updateQuestState(quest_day_steps, quest_gain_point, quest_deadline_time, quest_open_time, quest_start_time);
                } else {
                    open_result[0] = false;
                }
            } else {
                // throw sync exception;
                String msg = paramJson.getString("msg");
                String code_str = paramJson.getString("code");
                throw new SyncException(msg, Integer.parseInt(code_str));
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static final int MISSION_22 = 22;


    /**
     * Returns display text for a mission as a map with the keys title, description, point and
     * achievement. The point is a decimal string that getMissionPoint parses. Ids ending in 1 to 3
     * in the scene groups name a quarter share of scene_num computed by computeScenePart; with
     * scene_num 10 the titles ask for 2, 5 and 7.
     */
    public Map<String, String> getMissionInfo(int mission_id, int scene_num) {
        String title;
        // The default description survives only for ids ending in 1 to 3 in the scene groups, and
        // the default 15 points only for mission 1; every other branch overwrites them.
        String description = "获取更多S评级，扎实学习，获得阶段奖励。全部S评级有大奖。";
        String point = "15";

        switch (mission_id) {
            case 500:
                title = "小富豪";
                description = "赚到3000金币，即可完成此任务。";
                point = "20";
                break;
            case 501:
                title = "大富豪";
                description = "拥有10000金币，即可完成此任务。";
                point = "20";
                break;

            case 1:
                // daily review keeps the base point value
                if (!isLessonDoneToday()) {
                    title = "今日复习";
                    description = "精选少量单词高效复习，每日只能拿一次金币。";
                } else {
                    title = "加量复习";
                    description = "精选少量单词高效复习，任务无限，直到无词复习。无金币奖励。";
                }
                break;
            // Ids ending in 0, from 20 to 120, share one text. isMissionComplete tests the same id
            // groups, and getBookMissionIds lists them per book.
            case 20:
            case 30:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
            case 90:
            case 100:
            case 110:
            case 120:
                title = "获得S评级";
                description = "每一关3星评价，即可获得S评级。并能获得自选复习的使用权限。";
                point = "30";
                break;
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 81:
            case 91:
            case 101:
            case 111:
            case 121:
                // computeScenePart truncates; with scene_num 10 this is 1 * 10 / 4 = 2.
                title = String.format("获得%d个S评级", computeScenePart(1, 4, scene_num));
                point = "60";
                break;
            case 22:
            case 32:
            case 42:
            case 52:
            case 62:
            case 72:
            case 82:
            case 92:
            case 102:
            case 112:
            case 122:
                title = String.format("获得%d个S评级", computeScenePart(2, 4, scene_num));
                point = "90";
                break;
            case 23:
            case 33:
            case 43:
            case 53:
            case 63:
            case 73:
            case 83:
            case 93:
            case 103:
            case 113:
            case 123:
                title = String.format("获得%d个S评级", computeScenePart(3, 4, scene_num));
                point = "120";
                break;
            case 24:
            case 34:
            case 44:
            case 54:
            case 64:
            case 74:
            case 84:
            case 94:
            case 104:
            case 114:
            case 124:
                title = "全部S评级";
                description = "获取全部S评级，扎实学习的同学，颁发大奖鼓励。";
                point = "200";
                break;

            case 2004:
                title = "探索最最课堂";
                description = "探索最最课堂，听老师讲课。任务达成。";
                point = "20";
                break;

            case 2000:
                title = "开启关卡";
                description = "点击未解锁关卡，交出金币开启。";
                point = "20";
                break;
            case 2001:
                title = "闯关达成";
                description = "任一关卡，完成多种题型挑战，成功闯关。任务达成。";
                point = "20";
                break;

            case 2002:
                title = "学习达成";
                description = "任一关卡，学习单词与例句，全部学完。任务达成。";
                point = "20";
                break;

            case 2003:
                title = "三星闯关";
                description = "新关卡中，闯关获得三星评价。任务达成。";
                point = "20";
                break;

            case 2005:
                title = "收集生词";
                description = "学习或闯关过程中，加入单词到生词本。任务达成。";
                point = "20";
                break;
            case 2006:
                title = "复习错词";
                description = "在自选复习中，挑选最近错误单词，自选学习或闯关。任务达成。";
                point = "20";
                break;
            case 2007:
                title = "手选复习";
                description = "在自选复习中，手选少量单词，自选学习或闯关。任务达成。";
                point = "20";
                break;
            case 2008:
                title = "生词本复习";
                description = "在自选复习中，挑选生词本中的单词，自选学习或闯关。任务达成。";
                point = "20";
                break;
            // Unknown ids get placeholder text and 20 points rather than null, so the map always
            // has all four keys.
            default:
                title = "无任务名";
                description = "无任务描述";
                point = "20";
                break;
        }

        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("description", description);
        map.put("point", point);
        map.put("achievement", "基础成就");
        return map;
    }
    public static final int GROUP_EVENT_2006_ALT = 2006;
    public static final int ERROR_CODE_VOICE = 2009;
    /**
     * The JSON is built before the try block, and buildLikeDetailJson sorts voice_list in place,
     * so the caller's list is reordered even if the request then fails.
     */
    public boolean postGroupMatchPartVoice(int event_id,int user_voice_id,boolean is_complete,
                                           final ArrayList<ArrayList< Number >> voice_list,
                                           final ArrayList<GroupMessageItem> likeMsgList,
                                           String group_tag) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }

        final String json = buildLikeDetailJson(voice_list, likeMsgList);

        try {
            Map<String, String> params = new HashMap<>();
            params.put("cmd", "post_group_match_part_voice");
            params.put("group_tag", group_tag);
            params.put("user_voice_id", String.format("%d", user_voice_id));
            params.put("event_id", String.format("%d", event_id));
            // The JSON text travels base64-encoded under json_match_data.
            String baseJson = FileTransfer.encodeBase64(json);
            params.put("json_match_data", baseJson);
            params.put("is_complete", String.format("%s", is_complete ? "true" : "false"));
            String jsonString = RetryTalkToSyncServer(params);
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.getString("stat").equals("succ")) {
                String msg = jsonObj.getString("msg");
                String code = jsonObj.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }

            return true;
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs without the offline-login guard. follower_detail_list arrives as a string containing
     * JSON and is parsed a second time.
     */
    public boolean loadFollowerDetails(final List<String> follower_user_ids, Map<String, UserInfoData> userInfoMap) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("cmd", "get_my_follower_detail_list");
            String jsonString = RetryTalkToSyncServer(params);
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.getString("stat").equals("succ")) {
                String msg = jsonObj.getString("msg");
                String code = jsonObj.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }

            if (jsonObj.has("follower_detail_list") && !jsonObj.isNull("follower_detail_list")) {

                String follower_detail_json = jsonObj.getString("follower_detail_list");
              JSONObject follower_detail=new JSONObject(follower_detail_json);


                if (follower_detail.has("user_info_list") && !follower_detail.isNull("user_info_list")) {

                    JSONArray user_info_list_json = follower_detail.getJSONArray("user_info_list");
                    for (int i = 0; i < user_info_list_json.length(); i++) {

                        UserInfoData user_info = new UserInfoData();

                        String user_info_json = user_info_list_json.getString(i);
                        JSONObject auser_info = new JSONObject(user_info_json);
                        String user_id = auser_info.getString("user_id");
                        String user_name = auser_info.getString("user_name");
                        int user_gender = auser_info.getInt("user_gender");

                        user_info.setUserName(user_name);
                        user_info.setUserGender(Integer.toString(user_gender));
                        user_info.setUserId(user_id);
                        // Keyed by the string user id, so a repeated id keeps its last entry.
                        userInfoMap.put(user_id, user_info);
                    }

                    // Read after the user map is filled. A reply that has user_info_list but no
                    // recent_follower_user_id_list returns false with userInfoMap already partly
                    // filled.
                    JSONArray recent_follower_user_id_list = follower_detail.getJSONArray("recent_follower_user_id_list");
                    for (int i = 0; i < recent_follower_user_id_list.length(); i++) {
                        follower_user_ids.add(recent_follower_user_id_list.getString(i));
                    }

                }
            }

            return true;
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * After a successful post, the next voice id and URL are replaced, and clampPendingCount lifts
     * a negative like count to 0.
     */
    public boolean postGroupVoice(int user_voice_id,int voice_length,String group_tag) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }

        try {

            Map<String, String> params = new HashMap<>();
            params.put("cmd", "post_group_voice");
            params.put("group_tag", group_tag);
            params.put("user_voice_id", String.format("%d", user_voice_id));
            params.put("voice_length", String.format("%d", voice_length));
            String jsonString = RetryTalkToSyncServer(params);
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.getString("stat").equals("succ")) {
                String msg = jsonObj.getString("msg");
                String code = jsonObj.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }

            nextUserVoiceId = jsonObj.getInt("next_user_voice_id");
            nextUserVoiceUrl = jsonObj.getString("next_user_voice_url");
            groupLikeNumCache = jsonObj.getInt("msg_id");
            bookName = jsonObj.getString("msg_time");
            clampPendingCount();

            return true;
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }
    public static final int ACTION_CODE_LIKE = 74;

    /**
     *  返回老师回复GroupMessageItem
     *  返回MessageItem
     *
     * @param readList 输出：消息及老师批改消息
     * @param infoItemList 输出：对应的MessageItem
     * @return 成功与否
     */
    public boolean getGroupTeacherEvalMsgs(ArrayList<GroupMessageItem> readList,
                                           ArrayList<MessageItem> infoItemList) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {

            Map<String, String> map = new HashMap<String, String>();
            map.put("cmd", "get_my_group_teacher_eval_msgs");

            String jsonStr = this.RetryTalkToSyncServer(map);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");

            if (stat.equals("succ")) {

                JSONArray eval_msgs = json.getJSONArray("msgs");

                readList.clear();
                if (eval_msgs.length() > 0) {

                    int q = 0;

                    while (q < eval_msgs.length()) {

                        JSONObject entry = eval_msgs.getJSONObject(q);

                        int msg_id = entry.getInt("msg_id");
                        int user_id = entry.getInt("user_id");
                        // Level and text are the entry's own gender and user name.
                        int open_level = entry.getInt("user_gender");
                        int voice_id = entry.getInt("user_voice_id");

                        String text = entry.getString("user_name");
                        String time_str = entry.getString("msg_time");
                        int duration_ms = entry.getInt("voice_length");

                        String group_tag = entry.getString("group_tag");
                        MessageItem msgItem=findMessageItem(group_tag,msg_id);
                        if(msgItem!=null)   {
                            infoItemList.add(msgItem);
                        }

                        GroupMessageItem g_common = new GroupMessageItem(text, open_level, msg_id,
                                user_id, voice_id, time_str, duration_ms);

                        readList.add(g_common);

                        String msg_misc = entry.getString("msg_misc");

                        // Unlike getTeacherGroupMessages, a msg_misc that AppUtil.isBlank rejects
                        // is skipped here instead of being parsed.
                        if (!AppUtil.isBlank(msg_misc)) {
                            JSONObject j_msg_misc = new JSONObject(msg_misc);

                            Iterator<String> it = j_msg_misc.keys();

                            while (it.hasNext()) {
                                String key = it.next();
                                JSONObject teacher_eval = j_msg_misc.getJSONObject(key);

                                int eval_stat = teacher_eval.getInt("eval_stat");

                                if (eval_stat == 1) {
                                    //表示有这个老师有批改消息
                                    int teacher_id = AppUtil.parseIntSafe(key);
                                    String teacher_name = AppUtil.getTeacherName(teacher_id);
                                    int teacher_level = AppUtil.getTeacherResId(teacher_id);

                                    String eval_path = teacher_eval.getString("eval_path");
                                    int voice_length = teacher_eval.getInt("voice_length");

                                    // Here each teacher item carries the student message's id;
                                    // getTeacherGroupMessages sets that slot to 0.
                                    GroupMessageItem g_eval = new GroupMessageItem(teacher_name, teacher_level,
                                            msg_id, teacher_id, 0, "", voice_length, eval_path, eval_stat);

                                    readList.add(g_eval);
                                }
                            }
                        }

                        q++;
                    }
                }


                return true;
            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }


        }catch (SyncManager.SyncException e)
        {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 任务剩余时间延长n天
     *
     * @param qt  用户任务资料
     * @param day 需要延长的天数
     * @param cost_point 消耗的积分
     * @param open_result 输出：延期是否成功
     * @return 成功与否
     */
    public boolean postponeQuestDeadline(Quest qt, int day, int cost_point, boolean[] open_result) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        //连接服务器
        try {
            //设置post键值对
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","postpone_quest_deadline");
            map.put("quest_id",String.format("%d", qt.getQuestId()));
            map.put("day",String.format("%d", day));
            map.put("cost_point",String.format("%d", cost_point));

            String jsonStr = this.RetryTalkToSyncServer(map);

            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                // cmd_result is separate from stat. A succ stat with any other cmd_result still
                // returns true, but sets open_result[0] to false and leaves the quest untouched.
                // Points are updated either way.
                String cmd_result = json.getString("cmd_result");
                if (cmd_result.equals("succ")) {
                    open_result[0]=true;

                    int quest_day_steps=json.getInt("quest_day_steps");
                    int quest_gain_point=json.getInt("quest_gain_point");
                    int quest_open_time=json.getInt("int_quest_open_time");
                    int quest_deadline_time=json.getInt("int_quest_deadline_time");
                    int quest_start_time=json.getInt("int_quest_start_time");

                    qt.updateQuestState(quest_day_steps,quest_gain_point,quest_deadline_time,quest_open_time,quest_start_time);
                }
                else {
                    open_result[0]=false;
                }

                currentPoint = json.getInt("user_point");
                this.costPoint=json.getInt("cost_point");
                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取我的资料：粉丝数、赞数、关注数
     */
    public boolean loadMyInfos(@NonNull UserProfile myInfoModel) {

        //连接服务器
        try {

            //设置post键值对

            Map<String,String> map = new HashMap<String,String>();
            // Runs without the offline-login guard. A missing or null my_infos still returns true
            // with the model untouched.
            map.put("cmd","get_my_infos");


            String jsonStr = this.RetryTalkToSyncServer(map);
            //解析数据
            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");


            if (stat.equals("succ")) {



                if (json.has("my_infos") && !json.isNull("my_infos")) {
                    JSONObject my_infos = json.getJSONObject("my_infos");

                    String followerCnt = my_infos.getString("follower_cnt");
                    String likeCnt = my_infos.getString("like_cnt");

                    myInfoModel.setFansCount(followerCnt);
                    myInfoModel.setLikeCount(likeCnt);
                    // like_cnt is read twice: as text for the model, and through optInt for
                    // setLikeCount, which stores it in the superclass. optInt gives 0 when the
                    // value cannot be read as a number.
                    this.setLikeCount(my_infos.optInt("like_cnt"));

                    String follow_str = my_infos.getString("follow_user_id_list_str");
                    // follow_user_id_list_str is itself JSON, and the follow count is the length
                    // of its list array. Example: {list: [3, 8, 9]} gives 3. An empty string
                    // leaves the follow count unset.
                    if (null != follow_str && follow_str.length() > 0) {
                        JSONObject o=new JSONObject(follow_str);
                        if (o.has("list")) {
                            myInfoModel.setFollowCount((String.valueOf(o.getJSONArray("list").length())));
                        }
                    }




                }

                return true;


            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;

    }


    /**
     * 分段读取MyPlay数据
     *
     * @param msg_id_min 最小值
     * @param msg_id_max 最大值
     * @param myPlayMsgList 输出：我的play消息
     * @param playInfoList 输出：play_id对应的play信息
     * @return 获取MyPlay数据成功
     */
    public boolean loadMyPlayData(int msg_id_min,int msg_id_max,List<UserPlayData> myPlayMsgList,Map<Integer,PlayData> playInfoList)
    {
        // Appends to both outputs. As in the follow and homepage loaders, the voice id is kept in
        // reservedInt2.
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        //连接服务器
        try {
            //设置post键值对

            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","get_my_play_data");
            map.put("msg_id_max",String.format("%d", msg_id_max));
            map.put("msg_id_min",String.format("%d", msg_id_min));

            String jsonStr = this.RetryTalkToSyncServer(map);

            //解析数据
            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                if (json.has("my_play_data") && !json.isNull("my_play_data")) {
                    JSONObject my_play_data = json.getJSONObject("my_play_data");

                    JSONArray play_info_list = my_play_data.getJSONArray("play_info_list");
                    JSONArray my_play_msgs = my_play_data.getJSONArray("my_play_msgs");

                    int j = 0;
                    while (j < my_play_msgs.length()) {
                        JSONObject entry = my_play_msgs.getJSONObject(j);

                        int msg_id = entry.getInt("msg_id");
                        int play_id = entry.getInt("play_id");
                        String msg_data = entry.getString("msg_data");
                        int msg_type = entry.getInt("msg_type");
                        int user_voice_id = entry.getInt("user_voice_id");


                        UserPlayData myPlayMsg = new UserPlayData();
                        myPlayMsg.msgId = msg_id;
                        myPlayMsg.playId = play_id;
                        myPlayMsg.msgData = msg_data;
                        myPlayMsg.msgType = msg_type;
                        myPlayMsg.reservedInt2=user_voice_id;

                        myPlayMsgList.add(myPlayMsg);

                        j++;
                    }

                    j = 0;
                    while (j < play_info_list.length()) {
                        JSONObject entry = play_info_list.getJSONObject(j);

                        int play_id = entry.getInt("play_id");
                        String play_key = entry.getString("play_key");
                        String play_display_data = entry.getString("play_display_data");

                        PlayData playData=new PlayData();
                        playData.setPlayId(play_id);
                        playData.setPlayKey(play_key);
                        playData.setPlayDisplayData(play_display_data);

                        playInfoList.put(play_id, playData);
                        j++;
                    }
                }

                return true;


            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        }   catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }


    // region 初始化

    protected  boolean initLists(){
        // Creates every collection that the constructor and the loaders rely on; quests gets a new
        // list even though its declaration already made one. The constructor ignores the return
        // value.
        activeQuests = new ArrayList<Quest>();
        quests = new ArrayList<Quest>();
        infoById = new HashMap<>();
        questList = new ArrayList<>();
        completedQuestIds = new ArrayList<>();
        filteredQuestIds = new ArrayList<>();
        return false;
    }

    //endregion
    public int getNextUserVoiceId() {
        return nextUserVoiceId;
    }

    /**
     * point[0] receives the server's increase_point and is written only when parseSyncXml
     * throws no SyncException; point needs at least one slot.
     */
    public boolean claimMissionReward(int mission_id, int[] point) {

        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {
            //设置post键值对
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","mission_reward");
            map.put("mission_id",String.format("%d", mission_id));

            String jsonStr = this.RetryTalkToSyncServer(map);
            HashMap<String,String> hmap = new HashMap<String,String>();
            // If hmap has no increase_point entry, get returns null and Integer.parseInt throws
            // NumberFormatException, which this method does not catch.
            parseSyncXml(jsonStr, hmap);

            point[0]=Integer.parseInt(hmap.get("increase_point"));

            return true;

        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        }
        return false;
    }

    public String getNextUserVoiceUrl() {
        return nextUserVoiceUrl;
    }

    /**
     * The answer travels base64-encoded, together with the grade, the step index and the quest's
     * current day.
     */
    public boolean submitQuestAnswer(Quest qt, int step_idx, int question_page_id, String answer,
                                     int score) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        //连接服务器
        try {
            //设置post键值对

            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","quest_set_auto_grade_question_page_answer");
            map.put("question_page_id",String.format("%d", question_page_id));
            map.put("user_answer",FileTransfer.encodeBase64(answer));
            map.put("user_answer_grade_point",String.format("%d", score));
            map.put("quest_id",String.format("%d", qt.getQuestId()));
            map.put("step_idx",String.format("%d", step_idx));
            map.put("user_quest_day",String.format("%d", qt.getQuestDay()));

            String jsonStr = this.RetryTalkToSyncServer(map);
            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                // Point fields are read only for a positive score. A zero score neither needs them
                // in the reply nor changes quest or user points.
                if (score > 0) {
                    qt.setQuestGainPoint(json.getInt("quest_gain_point"));

                    pendingPoint = json.getInt("reward_point");
                    currentPoint = json.getInt("user_point");
                }

                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取今日信息
     * @param dataMap dataMap
     * @return 获取成功与否
     */
    public boolean fetchTodayPlayData(Map<String,String> dataMap) {
        // Fills dataMap with download locations for the day's play data. url, step_base, step_id
        // and is_max_step are required. base, time_tag, hot_list and collect_list_gzip may be
        // absent, in which case optString gives an empty string.
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","get_today_play_data");
            map.put("client_version_code",String.valueOf(AppPreferences.getAppVersionCode()));

            String jsonStr = this.RetryTalkToSyncServer(map);

            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                String base = json.optString("base");
                String url = json.getString("url");
                String time_tag = json.optString("time_tag");
                String hot_list = json.optString("hot_list");
                String collect_list_gzip = json.optString("collect_list_gzip");

                String step_base = json.getString("step_base");
                int step_id = json.getInt("step_id");

                boolean is_max_step = json.getBoolean("is_max_step");

                // dataMap is cleared only after every required field has been read, so a bad reply
                // leaves the caller's old values in place.
                dataMap.clear();
                if (!TextUtils.isEmpty(url))
                    dataMap.put("today_play_data_url", url);
                if (!TextUtils.isEmpty(time_tag))
                    dataMap.put("time_tag", time_tag);
                if (!TextUtils.isEmpty(base)) {
                    dataMap.put("base_url", base);
                    if (!TextUtils.isEmpty(hot_list)) {
                        // base and file name are joined as they are, so base must already end with
                        // its separator. Example: base p/ and hot_list h.dat give p/h.dat. Without
                        // base, neither hot nor material entries are added.
                        dataMap.put("hot_play_data_url", String.format("%s%s", base, hot_list));
                        dataMap.put("hot_play_data_name", hot_list);
                    }
                    if (!TextUtils.isEmpty(collect_list_gzip)) {
                        dataMap.put("material_data_url", String.format("%s%s", base, collect_list_gzip));
                        dataMap.put("material_data_tag", collect_list_gzip);
                    }
                }

                if (!TextUtils.isEmpty(step_base) && step_id > 0) {
                    dataMap.put("step_base", step_base);
                    dataMap.put("step_id", String.valueOf(step_id));
                    // Example: step_base s/ with step_id 12 gives s/event_s12.dat. A step id of 0
                    // or below adds no step entries.
                    dataMap.put("step_play_data_url", String.format("%sevent_s%d.dat",
                            step_base, step_id));
                }
                // is_max_step is stored as the text true or false in every successful call.
                dataMap.put("is_max_step", String.valueOf(is_max_step));

                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");
                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 执行Class类的读取
     *
     * @param preset_class_id       class的ID
     * @param preset_class_step     class的步骤
     * @param qt                    接收读取结果的任务，有变化时同时写入本地存储
     * @return  读取class是否成功
     */
    public boolean readClassInfoAndStep(int preset_class_id,int preset_class_step,Quest qt) {
        if (isOfflineMode()) {
            boolean offlineLoginResult=this.tryOfflineLogin();
            if (!offlineLoginResult)
                return false;
        }

        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("cmd","read_class_info_and_step");
            map.put("preset_class_id",String.format("%d", preset_class_id));
            map.put("preset_class_step",String.format("%d", preset_class_step));

            String jsonStr = this.RetryTalkToSyncServer(map);

            JSONObject json = new JSONObject(jsonStr);

            String stat = json.getString("stat");

            if (stat.equals("succ")) {
                // Both strings are required, so a reply missing either fails before the quest is
                // touched.
                String class_info = json.getString("class_info");
                String preset_class_step_detail = json.getString("preset_class_step_detail");

                // The class info is stored locally only when parseClassInfo accepts it.
                if (qt.parseClassInfo(class_info)) {
                    AppPreferences.setClassInfo(qt.getQuestId(), class_info);
                }

                // getString turns a JSON null into the text null, so comparing with that text
                // skips a step detail the server left empty.
                if (!preset_class_step_detail.equals("null")) {
                    if (qt.loadStepDetail(qt.getQuestDay(), preset_class_step_detail)) {
                        // The storage key uses qt.getPresetClassKey() as read after the update, not
                        // the preset_class_step argument.
                        AppPreferences.setPresetClassStep(qt.getQuestId(), qt.getQuestDay(), qt.getPresetClassKey(),
                                preset_class_step_detail);
                    }
                }

                return true;

            } else {
                String msg = json.getString("msg");
                String code = json.getString("code");

                throw new SyncManager.SyncException(msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }
    public static final int QUEST_500 = 500;
    public static final int ERROR_CODE_A = 2006;
    public static final int ERROR_CODE_MISSION_LIMIT = 501;
    public static final int EVENT_TYPE_0 = 0;

    /**
     * Builds a message list for one play, and what is read depends on api_scene. need_follow adds
     * settings, the user's own message, specified messages and followed messages; every scene adds
     * board messages at the end.
     */
    public boolean fetchPlayMsgList(int play_id, String api_scene, List<Integer> specify_msg_id_list,
                                int limit_msg_id, String limit_msg_complete_time, ArrayList<GroupMessageItem> readMsgList) {
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            String para_detail;
            try {
                JSONObject root = new JSONObject();
                // A null id list is sent as an empty array. The ids and limit_msg_id go out as
                // strings.
                if (specify_msg_id_list == null)
                    specify_msg_id_list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray();
                for (int id: specify_msg_id_list) {
                    jsonArray.put(Integer.toString(id));
                }
                root.put("api_scene", api_scene);
                root.put("specify_msg_id_list", jsonArray);
                root.put("limit_msg_id", Integer.toString(limit_msg_id));
                root.put("limit_msg_complete_time", limit_msg_complete_time);
                para_detail = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "get_play_msg_list");
            queryMap.put("play_id", String.format("%d", play_id));
            queryMap.put("para_detail", FileTransfer.encodeBase64(para_detail));
            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if (status.equals("succ") == false) {
                String message = jResult.getString("msg");
                String code = jResult.getString("code");
                throw new SyncManager.SyncException(message, Integer.parseInt(code));
            }
            // Cleared only after a succ status.
            readMsgList.clear();
            // Without braces, this if governs only the following if statement, so settings are
            // read only for need_follow.
            if (api_scene.equals("need_follow"))
            if ( jResult.has("setting") && (!jResult.isNull("setting")) ) {
                String setting = jResult.getString("setting");
                JSONObject jsonObject = new JSONObject(setting);
                int red_like = jsonObject.getInt("red_like");
                int diamond_like = jsonObject.getInt("diamond_like");
                AppPreferences.setCardSquareLike(red_like);
                AppPreferences.setCardSquarePrefer(diamond_like);
            }
            // In need_follow with a my_msg, that message goes first and the my-card state is set
            // to 0. Any other case sets it to 1, except the drap_up scene, which leaves it as it
            // was.
            if ( api_scene.equals("need_follow") && jResult.has("my_msg") && (!jResult.isNull("my_msg")) ) {
                String myMsgStr = jResult.getString("my_msg");
                JSONObject myMsg = new JSONObject(myMsgStr);
                int msg_id = myMsg.getInt("msg_id");
                int user_id = myMsg.getInt("user_id");
                int user_gender = myMsg.getInt("user_gender");
                int user_voice_id = myMsg.getInt("user_voice_id");
                String user_name = myMsg.getString("user_name");
                String msg_time = myMsg.getString("msg_complete_time");
                String msg_data = myMsg.getString("msg_data");
                int msg_like = myMsg.getInt("msg_like");
                int msg_type = myMsg.getInt("msg_type");
                GroupMessageItem myGroupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id, user_id,
                        user_voice_id, msg_time, 0, msg_like, msg_data, msg_type, "mine");
                readMsgList.add(myGroupMessageItem);
                AppPreferences.setCardSquareMyCardState(0);
            } else if ( !api_scene.equals("drap_up") ){
                AppPreferences.setCardSquareMyCardState(1);
            }
            if (api_scene.equals("need_follow"))
            if ( jResult.has("play_msg_list") && (!jResult.isNull("play_msg_list")) ) {
                String playMsgListStr = jResult.getString("play_msg_list");
                JSONObject playMsgList = new JSONObject(playMsgListStr);

                // position at which the followed users' messages start, after the specified ones
                int followStartPosition = 1;
                // followStartPosition starts at 1 and grows by one for each specified message.
                // Example: with my_msg at index 0 and two specified messages it ends at 3, which
                // is the index the first followed message takes.
                if ( playMsgList.has("specify_msg_list") && (!playMsgList.isNull("specify_msg_list")) ) {
                    JSONArray jSpecifyMsgList = playMsgList.getJSONArray("specify_msg_list");
                    for (int i = 0; i < jSpecifyMsgList.length(); ++i) {
                        String m = jSpecifyMsgList.getString(i);
                        JSONObject msg = new JSONObject(m);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_complete_time");
                        String msg_data = msg.getString("msg_data");
                        int msg_like = msg.getInt("msg_like");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, 0, msg_like, msg_data, 0, "specify");
                        readMsgList.add(groupMessageItem);
                        followStartPosition++;
                    }
                }

                if ( playMsgList.has("follow_user_msg_list") && (!playMsgList.isNull("follow_user_msg_list")) ) {
                    JSONArray jFollowMsgList = playMsgList.getJSONArray("follow_user_msg_list");
                    // The follow count and first position are stored before the loop, so they hold
                    // even if a later entry fails to parse.
                    AppPreferences.setCardSquareFollowCount(jFollowMsgList.length());
                    AppPreferences.setCardSquareFirstFollow(followStartPosition);
                    for (int i = 0; i < jFollowMsgList.length(); ++i) {
                        String m = jFollowMsgList.getString(i);
                        JSONObject msg = new JSONObject(m);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_complete_time");
                        String msg_data = msg.getString("msg_data");
                        int msg_like = msg.getInt("msg_like");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, 0, msg_like, msg_data, 0, "follow");
                        readMsgList.add(groupMessageItem);
                    }
                }
            }
            // play_msg_list is parsed again here for every scene, so board messages come after any
            // need_follow entries.
            if ( jResult.has("play_msg_list") && (!jResult.isNull("play_msg_list")) ) {
                String playMsgListStr = jResult.getString("play_msg_list");
                JSONObject playMsgList = new JSONObject(playMsgListStr);
                if ( playMsgList.has("board_msg_list") && (!playMsgList.isNull("board_msg_list")) ) {
                    JSONArray jBoardMsgList = playMsgList.getJSONArray("board_msg_list");
                    for (int i = 0; i < jBoardMsgList.length(); ++i) {
                        String m = jBoardMsgList.getString(i);
                        JSONObject msg = new JSONObject(m);
                        int msg_id = msg.getInt("msg_id");
                        int user_id = msg.getInt("user_id");
                        int user_gender = msg.getInt("user_gender");
                        int user_voice_id = msg.getInt("user_voice_id");
                        String user_name = msg.getString("user_name");
                        String msg_time = msg.getString("msg_complete_time");
                        String msg_data = msg.getString("msg_data");
                        int msg_like = msg.getInt("msg_like");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id,
                                user_id, user_voice_id, msg_time, 0, msg_like, msg_data, 0, "board");
                        readMsgList.add(groupMessageItem);
                    }
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All four reply fields are required. A nonzero reward good id is added through the
     * superclass, and a nonzero special mission is marked completed locally, which also rewrites
     * the stored mission list.
     */
    public boolean achieveQuest(int quest_id) {
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "achieve_quest");
            queryMap.put("quest_id", String.format("%d", quest_id));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }
            int curPoint = jResult.getInt("current_point");
            int rewardPoint = jResult.getInt("reward_point");
            int rewardGoodid = jResult.getInt("reward_good_id");
            int specialMissionId = jResult.getInt("special_mission_id");
            pendingPoint = rewardPoint;
            currentPoint = curPoint;
            if (rewardGoodid != 0) {
                addGood(rewardGoodid);
            }
            if (specialMissionId != 0 )
                addCompletedMission(specialMissionId);
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * exclude_msg_id_list and specify_msg_id_list must not be null, because the for-each loops
     * would throw NullPointerException, which nothing here catches. An empty prefer_method is sent
     * as auto.
     */
    public boolean fetchMyPlayPart(int play_id, int actor_cnt, int line_cnt, String prefer_method,
                                   ArrayList<Integer> exclude_msg_id_list,
                                   ArrayList<Integer> specify_msg_id_list,
                                   boolean is_put,
                                   ArrayList<GroupMessageItem> readMsgList, ArrayList<GroupMessageItem> myMsg, ArrayList<String> putRoleUrls) {

        if (isOfflineMode() == true){
            if (tryOfflineLogin() == false){
                return false;
            }
        }
        try {
            String msgIdData;
            try {
                JSONObject jsonData = new JSONObject();
                JSONArray filterArray = new JSONArray();
                for (Integer index: exclude_msg_id_list) {
                    filterArray.put(index);
                }

                JSONArray specifyArray = new JSONArray();
                for (Integer index: specify_msg_id_list) {
                    specifyArray.put(index);
                }

                jsonData.put("exclude_msg_id_list", filterArray);
                jsonData.put("specify_msg_id_list", specifyArray);
                jsonData.put("prefer_method", TextUtils.isEmpty(prefer_method) ? "auto" : prefer_method);

                msgIdData = jsonData.toString();
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }


            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "read_my_play_part_msg");
            queryMap.put("play_id", String.format("%d", play_id));
            queryMap.put("actor_cnt", String.format("%d", actor_cnt));
            queryMap.put("line_cnt", String.format("%d", line_cnt));
            queryMap.put("msg_id_data", FileTransfer.encodeBase64(msgIdData));
            queryMap.put("is_put", String.format("%s", is_put ? "true":"false"));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }

            // This reply updates the voice id, the total like count and reputation, but not
            // userGroupLikeNum or groupEvalStat as fetchGroupMatchMessages does.
            nextUserVoiceId = jResult.getInt("next_user_voice_id");
            userTotalGroupLikeNum = jResult.getInt("user_total_group_like_num");
            reputation = jResult.getInt("user_group_reputation");

            // putRoleUrls is appended to and never cleared.
            JSONArray jsonArrayPush = jResult.getJSONArray("put_role_urls");
            for (int i = 0; i < jsonArrayPush.length(); i++) {
                putRoleUrls.add(jsonArrayPush.getString(i));
            }

            //set my message
            myMsg.clear();
            if (!jResult.isNull("my_msg")) {
                JSONObject jsonMyMsgItem = jResult.getJSONObject("my_msg");

                int msg_id = jsonMyMsgItem.getInt("msg_id");
                int user_id = jsonMyMsgItem.getInt("user_id");
                int user_gender = jsonMyMsgItem.getInt("user_gender");;
                int user_voice_id = jsonMyMsgItem.getInt("user_voice_id");;
                String user_name = jsonMyMsgItem.getString("user_name");
                String msg_time = jsonMyMsgItem.getString("msg_time");
                String msg_data = jsonMyMsgItem.getString("msg_data");
                int msg_type = jsonMyMsgItem.getInt("msg_type");

                GroupMessageItem myGroupMessageItem =  new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, msg_time, 0, msg_data);
                myGroupMessageItem.msgType = msg_type;
                myMsg.add(myGroupMessageItem);
            }

            //set messages
            JSONArray jsonMessages = jResult.getJSONArray("msgs");
            // readMsgList is cleared and refilled from msgs, then the specified messages are
            // appended after them. The current user's own messages are skipped in both arrays.
            readMsgList.clear();
            if (jsonMessages.length()> 0) {
                for (int i =0; i < jsonMessages.length(); i++) {
                    JSONObject jsonMsgItem = jsonMessages.getJSONObject(i);

                    int msg_id = jsonMsgItem.getInt("msg_id");
                    int user_id = jsonMsgItem.getInt("user_id");
                    int user_gender = jsonMsgItem.getInt("user_gender");;
                    int user_voice_id = jsonMsgItem.getInt("user_voice_id");;
                    String user_name = jsonMsgItem.getString("user_name");
                    String msg_time = jsonMsgItem.getString("msg_time");
                    String msg_data = jsonMsgItem.getString("msg_data");

                    if (user_id != getUserNumber()) {
                        readMsgList.add(new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, msg_time, 0, msg_data));
                    }
                }
            }

            //set specified messages
            JSONArray jsonSpecifiedMessages = jResult.getJSONArray("specify_msg_list");
            if (jsonSpecifiedMessages.length() > 0) {
                for (int i =0; i < jsonSpecifiedMessages.length(); i++) {
                    JSONObject jsonMsgItem = jsonSpecifiedMessages.getJSONObject(i);

                    int msg_id = jsonMsgItem.getInt("msg_id");
                    int user_id = jsonMsgItem.getInt("user_id");
                    int user_gender = jsonMsgItem.getInt("user_gender");;
                    int user_voice_id = jsonMsgItem.getInt("user_voice_id");;
                    String user_name = jsonMsgItem.getString("user_name");
                    String msg_time = jsonMsgItem.getString("msg_time");
                    String msg_data = jsonMsgItem.getString("msg_data");

                    if (user_id != getUserNumber()) {
                        readMsgList.add(new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, msg_time, 0, msg_data));
                    }
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs without the offline-login guard. Appends another user's messages and play infos; a
     * missing or null play_data still returns true.
     */
    public boolean fetchUserPlayData(int target_user_id, int min_msg_id_para, int max_msg_id_para, List<UserPlayData> myPlayMsgList, Map<Integer, PlayData> myPlayInfoList){
        try {
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("cmd", "get_play_user_play_data");
            queryMap.put("msg_id_max", String.format("%d", max_msg_id_para));
            queryMap.put("msg_id_min", String.format("%d", min_msg_id_para));
            queryMap.put("target_user_id", String.format("%d", target_user_id));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }
            if ( jResult.has("play_data") && (!jResult.isNull("play_data")) ) {
                JSONObject play_data = jResult.getJSONObject("play_data");
                {
                    JSONArray my_play_msgs = play_data.getJSONArray("my_play_msgs");
                    JSONArray play_info_list = play_data.getJSONArray("play_info_list");

                    for (int i = 0; i < my_play_msgs.length(); ++i) {
                        JSONObject userPlayDataA = my_play_msgs.getJSONObject(i);
                        int msgId1 = userPlayDataA.getInt("msg_id");
                        int playId1 = userPlayDataA.getInt("play_id");
                        int user_voice_id = userPlayDataA.getInt("user_voice_id");
                        int msg_type1 = userPlayDataA.getInt("msg_type");
                        String msgData1 = userPlayDataA.getString("msg_data");

                        UserPlayData userPlayData = new UserPlayData();
                        userPlayData.msgId = msgId1;
                        userPlayData.playId = playId1;
                        userPlayData.msgData = msgData1;
                        userPlayData.reservedInt2 = user_voice_id;
                        myPlayMsgList.add(userPlayData);
                    }
                    for (int i = 0; i < play_info_list.length(); ++i) {
                        JSONObject PlayDataA = play_info_list.getJSONObject(i);
                        int playA = PlayDataA.getInt("play_id");
                        String playKeyA = PlayDataA.getString("play_key");
                        String playDisplayDataA = PlayDataA.getString("play_display_data");

                        PlayData playData = new PlayData();
                        playData.setPlayId(playA);
                        playData.setPlayKey(playKeyA);
                        playData.setPlayDisplayData(playDisplayDataA);
                        myPlayInfoList.put(playA, playData);
                    }
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike readClassInfoAndStep, this stores the step under quest.getPresetClassId(), read after
     * loadStepDetail has run.
     */
    public boolean fetchPresetClassStep(int preset_class_id, int preset_class_step, Quest quest){
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("cmd", "read_preset_class_step");
            queryMap.put("preset_class_id", String.format("%d", preset_class_id));
            queryMap.put("preset_class_step", String.format("%d", preset_class_step));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if ( status.equals("succ") == false ) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }

            // A JSON null arrives as the text null and is skipped, as in readClassInfoAndStep.
            String preset_class_step_detail = jResult.getString("preset_class_step_detail");
            if ( preset_class_step_detail.equals("null") == false ) {
                if ( quest.loadStepDetail(quest.getQuestDay(), preset_class_step_detail) == true ){
                    AppPreferences.setPresetClassStep(quest.getPresetClassId(), quest.getQuestDay(), quest.getPresetClassKey(), preset_class_step_detail);
                }
            }
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the whole set back on each call. The stored order follows HashSet iteration and is
     * not sorted.
     */
    protected void addCompletedMission(int questId) {
        knownQuestIds.add(questId);
        AppPreferences.setGameMissionList(new ArrayList<Integer>(knownQuestIds));
    }

    /**
     * Catalogue lookup; returns null for an id that loadQuestCatalog never saw.
     */
    public BookEntry getQuestInfo(Integer questId) {
        return infoById.get(questId);
    }

    /**
     * quests is cleared even when no entry matches, so an unknown book leaves it empty. An empty
     * or null name falls back to a fixed default book name.
     */
    public void filterQuestsByBook(String name) {
        quests.clear();
        if (TextUtils.isEmpty(name)){
            name = "日语五十音";
        }
        ArrayList<BookEntry> newQuestInfoList = new ArrayList<BookEntry>();
        for (int i = 0; i < questList.size(); i++){
            BookEntry haha = questList.get(i);
            if (haha != null && haha.bookName.equals(name)){
                newQuestInfoList.add(haha);
            }
        }

        if(newQuestInfoList.size()>0) {
            collectOpenQuests(newQuestInfoList);
        }
    }

    /**
     * Appends to the stored taken-quest list, sorts and saves it, then rebuilds questList. An id
     * that is already stored appears twice.
     */
    protected void saveSortedQuest(Integer quest_id) {
        ArrayList<Integer> playIds = AppPreferences.getGameQuestList();
        playIds.add(quest_id);
        Collections.sort(playIds);

        AppPreferences.setGameQuestList(playIds);
        buildQuestInfos(playIds);
	}

    /**
     * questionDate[0] receives the whole reply re-serialised, so callers parse the page from it;
     * questionDate needs at least one slot. The URL lists are appended to, not cleared.
     */
    public boolean fetchQuestionPage(int question_page_id, String[] questionDate, ArrayList<String> putImgUrls, ArrayList<String> putMp3Urls) {
        if ( isOfflineMode() == true ) {
            if ( tryOfflineLogin() == false ) {
                return false;
            }
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "get_question_page");
            queryMap.put("question_page_id", String.format("%d", question_page_id));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if (status.equals("succ") == false) {
                String message = jResult.getString("msg");
                String codeString = jResult.getString("code");
                throw new SyncManager.SyncException(message, (Integer.parseInt(codeString)));
            }
            JSONArray jsonArrayPutImgUrl = jResult.getJSONArray("put_img_urls");
            for (int i = 0; i < jsonArrayPutImgUrl.length(); i++) {
                putImgUrls.add(jsonArrayPutImgUrl.getString(i));
            }
            JSONArray jsonArrayPutMp3Url = jResult.getJSONArray("put_mp3_urls");
            for (int i = 0; i < jsonArrayPutMp3Url.length(); i++) {
                putMp3Urls.add(jsonArrayPutMp3Url.getString(i));
            }

            questionDate[0] = jResult.toString();
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean reportShareExistVideo(String paraDetail, Map<String, String> timeMap) {
        if (isOfflineMode() == true) {
            if (tryOfflineLogin() == false) {
                return false;
            }
        }

        // The empty check runs after the offline login attempt, so an empty paraDetail still
        // triggers that attempt but never a request.
        if (paraDetail == null || paraDetail.isEmpty()) {
            return false;
        }

        try {
            Map<String, String> queryMap = new HashMap<String, String>();

            queryMap.put("cmd", "channel_share_exist_video_report");
            queryMap.put("para_detail", FileTransfer.encodeBase64(paraDetail));

            String resultString = RetryTalkToSyncServer(queryMap);
            JSONObject jResult = new JSONObject(resultString);
            String status = jResult.getString("stat");

            if (status.equals("succ") == false) {
                String message = jResult.getString("msg");
                String code = jResult.getString("code");
                throw new SyncManager.SyncException(message, Integer.parseInt(code));
            }

            String time = jResult.getString("share_video_code");
            timeMap.put("share_video_code", time);
            return true;
        } catch (SyncManager.SyncException e) {
            this.handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public static final int ACTION_ONE = 1;

    public static final int GROUP_EVENT_2000 = 2000;
    public static final int GROUP_EVENT_2001_ALT =  2001;
    public static final int POINT_LIMIT_HIGH = 5050;
    public final static int LOG_CODE_ALT = 41;

    public int getFirstActiveQuestId(){
        if ( activeQuestIds.size() > 0 ){
            return activeQuestIds.get(0);
        }else{
            return 0;
        }
    }

    /**
     * The detail JSON is sent base64-encoded. On success the code, id, path and byte size are
     * copied into resultVideoShareInfo; reportNewVideoShare does the same under another command.
     */
    public boolean reportChannelShareVideo(String paramDetailJson,
                                           VideoShareInfo resultVideoShareInfo) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        if ( paramDetailJson == null || paramDetailJson.isEmpty() ) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "channel_share_new_video_report");
            params.put("para_detail", FileTransfer.encodeBase64(paramDetailJson));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String share_video_code = mainObj.getString("share_video_code");
            int share_video_id = mainObj.getInt("share_video_id");
            String share_video_path = mainObj.getString("share_video_path");
            int share_video_byte_size = mainObj.getInt("share_video_byte_size");

            resultVideoShareInfo.setShareVideoCode(share_video_code);
            resultVideoShareInfo.setShareVideoId(share_video_id);
            resultVideoShareInfo.setShareVideoPath(share_video_path);
            resultVideoShareInfo.setVideoByteSize(share_video_byte_size);

        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Integer arithmetic, multiplication first. Example: part 3 of 4 with scene_num 10 is 30 / 4 =
     * 7; dividing first would give 3 / 4 = 0.
     */
    public int computeScenePart(int part, int total_part, int scene_num) {
        return part * scene_num / total_part;
    }

    public List<BookEntry> listAvailableBooks() {
        // getBookEntries returns a TreeMap, so the result comes out in ascending quest id order,
        // not in BookEntry order.
        Map<Integer, BookEntry> availableBooks = getBookEntries(AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()));

        // The book map is keyed by quest id. Books whose quest containsQuestRecord reports are dropped
        // first.
        for (Quest quest : quests) {
            if (containsQuestRecord(quest.getQuestId())) {
                availableBooks.remove(quest.getQuestId());
            }
        }
        List<BookEntry> availableBooksArr = new ArrayList<>();
        for (QuestSyncPresenter.BookEntry book : availableBooks.values()) {
            // Example: 5013 appears only if 5010 is achieved and 5013 is neither achieved nor
            // taken.
            if (containsQuest(book.questId)) continue;
            if (!isQuestUnlocked(book.questId)) continue;
            if (containsQuestRecord(book.questId)) continue;
            availableBooksArr.add(book);
        }
        return availableBooksArr;
    }

    /**
     * reward_type goes out as given. The reply's reward and point total replace pendingPoint and
     * currentPoint.
     */
    public boolean requestRewardAdvance(String reward_type) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "request_reward_advance");
            params.put("reward_type", reward_type);
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);
            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }
            int reward_point = mainObj.getInt("reward_point");
            int user_point = mainObj.getInt("user_point");
            this.pendingPoint = reward_point;
            this.currentPoint = user_point;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends all_finish_today_quest and applies both the quest state and the points from the reply.
     * finishTodayQuest2 sends finish_today_quest and applies only the quest state.
     */
    public boolean finishTodayQuest(Quest quest) {

        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            //all_finish_today_quest
            params.put("cmd", "all_finish_today_quest");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("local_quest_day", String.format("%d", quest.getQuestDay()));

            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }
            int quest_day_steps = mainObj.getInt("quest_day_steps");
            int quest_gain_point = mainObj.getInt("quest_gain_point");
            int int_quest_open_time = mainObj.getInt("int_quest_open_time");
            int int_quest_deadline_time = mainObj.getInt("int_quest_deadline_time");
            int int_quest_start_time = mainObj.getInt("int_quest_start_time");
            quest.updateQuestState(quest_day_steps, quest_gain_point, int_quest_deadline_time, int_quest_open_time, int_quest_start_time);

            int reward_point = mainObj.getInt("reward_point");
            int user_point = mainObj.getInt("user_point");
            this.pendingPoint = reward_point;
            this.currentPoint = user_point;
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean requestShareVideoUploadAuth(int play_id, List<Integer> msgIdList,
                                                Map<String, String> resultMap) {

        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        // An empty or null id list returns false before anything is sent.
        if (msgIdList == null || msgIdList.isEmpty()) return false;

        String para_detail = "";
        try {
            JSONObject paraJson = new JSONObject();
            paraJson.put("play_id", play_id);
            JSONArray msgIdListJsonArray = new JSONArray();
            for (int msgId : msgIdList) {
                msgIdListJsonArray.put(msgId);
            }
            paraJson.put("msg_id_list", msgIdListJsonArray);

            para_detail = paraJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_share_video_upload_auth");
            params.put("para_detail", FileTransfer.encodeBase64(para_detail));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String upload_video_url = mainObj.getString("upload_video_url");
            String upload_video_path = mainObj.getString("upload_video_path");
            resultMap.put("upload_video_url", upload_video_url);
            resultMap.put("upload_video_path", upload_video_path);

        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean reportNewVideoShare(String paramDetailJson,
                                       VideoShareInfo resultVideoShareInfo) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        if ( paramDetailJson == null || paramDetailJson.isEmpty() ) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "share_new_video_report");
            params.put("para_detail", FileTransfer.encodeBase64(paramDetailJson));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String share_video_code = mainObj.getString("share_video_code");
            int share_video_id = mainObj.getInt("share_video_id");
            String share_video_path = mainObj.getString("share_video_path");
            int share_video_byte_size = mainObj.getInt("share_video_byte_size");

            resultVideoShareInfo.setShareVideoCode(share_video_code);
            resultVideoShareInfo.setShareVideoId(share_video_id);
            resultVideoShareInfo.setShareVideoPath(share_video_path);
            resultVideoShareInfo.setVideoByteSize(share_video_byte_size);

        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only the share code is read back, into resultMap under share_video_code.
     */
    public boolean reportExistingVideoShare(String paramDetailJson, Map<String, String> resultMap) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        if ( paramDetailJson == null || paramDetailJson.isEmpty() ) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "share_exist_video_report");
            params.put("para_detail", FileTransfer.encodeBase64(paramDetailJson));

            String result = RetryTalkToSyncServer(params);

            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            String share_video_code = mainObj.getString("share_video_code");
            resultMap.put("share_video_code", share_video_code);

        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //加载群赛事信息
    public boolean loadTodayGroupMatchEvent(String group_tag,   ArrayList<String> urlArray,
            ArrayList<String> urlsArray) {
        // Both lists belong to the caller and are replaced only on success; a failure leaves them
        // as they were.
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_today_group_match_event");
            params.put("group_tag", group_tag);
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            // urlArray ends with at most one URL. urlsArray is cleared and refilled, and a
            // non-string entry is added as its JSON text.
            String url = mainObj.getString("url");
            urlArray.clear();
            if ( !TextUtils.isEmpty(url) ){
                urlArray.add(url);
            }
            urlsArray.clear();
            JSONArray urls_array = mainObj.getJSONArray("urls");
            for ( int i = 0; i < urls_array.length(); i++){
                urlsArray.add(urls_array.get(i).toString());
            }
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Lists the open class sections of a course good, plus the user's own class when the reply has
     * one.
     */
    public boolean loadClassGoodInfo(int good_id, ArrayList<CourseSection> sale_class_item_list,
                                    Map<String,String> user_class_infos ) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "get_class_good_info");
            params.put("good_id", String.format("%d", good_id));
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);

            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }
            String good_price = mainObj.getString("good_price");
            String good_name = mainObj.getString("good_name");
            // Spaces and hyphens are removed. Example: A - B becomes AB.
            good_name = good_name.replace(" ", "").replace("-", "");

            sale_class_item_list.clear();
            JSONObject class_info_map = mainObj.getJSONObject("class_info");
            Iterator<String> keys = class_info_map.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                JSONObject one_class_info = class_info_map.getJSONObject(key);

                String class_key = one_class_info.getString("key");
                String sub_name = one_class_info.getString("sub_name");
                String price = one_class_info.getString("price");
                int num = one_class_info.getInt("num");
                int limit = one_class_info.getInt("limit");
                String stat_info = one_class_info.getString("stat");
                String open_time = one_class_info.getString("open_time");

                // Only sections whose stat is open are listed. The others are read and dropped,
                // yet each must still have all seven fields.
                if ( stat_info.equals("open") ) {
                    CourseSection course_section = new CourseSection(
                            class_key, sub_name, price, num, limit, stat_info, open_time);
                    sale_class_item_list.add(course_section);
                }
            }

            user_class_infos.clear();
            user_class_infos.put("good_price", good_price);
            user_class_infos.put("good_name", good_name);
            // has() is true for a key whose value is JSON null; getJSONObject then throws
            // JSONException and the call returns false.
            if ( mainObj.has("user_class_info") ){
                JSONObject one_user_class_info = mainObj.getJSONObject("user_class_info");
                String class_key = one_user_class_info.getString("class_key");
                String user_class_open_time = one_user_class_info.getString("user_class_open_time");
                user_class_infos.put("class_key", class_key);
                user_class_infos.put("user_class_open_time", user_class_open_time);
            }

        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }


    //重置任务
    public boolean resetQuest(final Quest quest) {
        if (isOfflineMode()) if (!tryOfflineLogin()) return false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "reset_quest");
            params.put("quest_id", String.format("%d", quest.getQuestId()) );
            String result = RetryTalkToSyncServer(params);
            JSONObject mainObj = new JSONObject(result);
            String stat = mainObj.getString("stat");
            if (!stat.equals("succ")) {
                String err_msg = mainObj.getString("msg");
                String code = mainObj.getString("code");
                int err_code = Integer.parseInt(code);
                throw new SyncException(err_msg, err_code);
            }

            // All five quest fields are required, and the quest changes only after all of them
            // have been read.
            int quest_day_steps = mainObj.getInt("quest_day_steps");
            int quest_gain_point = mainObj.getInt("quest_gain_point");
            int int_quest_open_time = mainObj.getInt("int_quest_open_time");
            int int_quest_deadline_time = mainObj.getInt("int_quest_deadline_time");
            int int_quest_start_time = mainObj.getInt("int_quest_start_time");
            quest.updateQuestState(quest_day_steps,quest_gain_point,int_quest_deadline_time,int_quest_open_time,int_quest_start_time);
            // resetLocalState runs after the server values have been applied.
            quest.resetLocalState();
        } catch (SyncException e) {
            handleSyncError(e);
            return false;
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //检查是否可以完成任务
    public boolean isMissionComplete(int code) {
        // A code for which isMissionCompleted is true never reports as completable again, so
        // every case below only answers for missions not yet done.
        if (isMissionCompleted(code)) return false;
        // step_size is the book's scene count and cur_day the number of mastered scenes. Example:
        // with 10 scenes, ids ending in 1 need 2, ending in 2 need 5, ending in 3 need 7 and
        // ending in 4 need all 10.
        int step_size = StudyHolder.studyProgress.getSceneCount();
        int cur_day = StudyHolder.studyProgress.countMasteredScenes();
        switch (code) {
            case 20:
            case 30:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
            case 90:
            case 100:
            case 110:
            case 120:
                return cur_day >= 1;
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 81:
            case 91:
            case 101:
            case 111:
            case 121:
                return cur_day >= computeScenePart(1, 4, step_size);
            case 22:
            case 32:
            case 42:
            case 52:
            case 62:
            case 72:
            case 82:
            case 92:
            case 102:
            case 112:
            case 122:
                return cur_day >= computeScenePart(2, 4, step_size);
            case 23:
            case 33:
            case 43:
            case 53:
            case 63:
            case 73:
            case 83:
            case 93:
            case 103:
            case 113:
            case 123:
                return cur_day >= computeScenePart(3, 4, step_size);
            case 24:
            case 34:
            case 44:
            case 54:
            case 64:
            case 74:
            case 84:
            case 94:
            case 104:
            case 114:
            case 124:
                return cur_day >= computeScenePart(4, 4, step_size);
            case 500:
                // Reads the point total from PresenterHolder.getPresenter(), not from this
                // instance's own field.
                return PresenterHolder.getPresenter().getCurrentPoint() >= 3000;
            case 501:
                return PresenterHolder.getPresenter().getCurrentPoint() >= 10000;
            case GROUP_EVENT_2000:
                return isElementToday(GROUP_EVENT_2000);
            case GROUP_EVENT_2001_ALT:
                return isElementToday(GROUP_EVENT_2001_ALT);
            case 2002:
                return isElementToday(2002);
            case ACTION_CODE_START:
                return isElementToday(ACTION_CODE_START);
            case 2004:
                return isElementToday(2004);
            case 2005:
                return isElementToday(2005);
            // Both this expression and the next two reduce to: the mission's own element stamped
            // today, and also element 2009 or 2010 stamped today.
            case GROUP_EVENT_2006_ALT:
                return isElementToday(GROUP_EVENT_2006_ALT) && isElementToday(2009)||
                        (isElementToday(GROUP_EVENT_2006_ALT) && isElementToday(2010));
            case 2007:
                return (isElementToday(2007) && isElementToday(2009)) ||
                        (isElementToday(2007) && isElementToday(2010));
            case 2008:
                return (isElementToday(2008) && isElementToday(2009)) ||
                        (isElementToday(2008) && isElementToday(2010));
            default:
                return false;
        }
    }

    /**
     * Order matters. parseActiveQuestDetails runs first and rebuilds questList, activeQuests and
     * quests; then the achieved ids replace completedQuestIds and the abandoned ids replace
     * filteredQuestIds. A missing array throws JSONException out of this method, with the earlier
     * steps already applied.
     */
    @Override
    protected void onServerConfigParsed(JSONObject aObject_Root) throws JSONException {
        // parse the quest array list
        parseActiveQuestDetails(aObject_Root);
        Set<Integer> QuestidSet = new HashSet<>();
        // Parse the achieved Quest IDs.
        JSONArray quests_id_array = aObject_Root.getJSONArray("user_achieve_quest_id_list");
        //local achieved quest ids
        ArrayList<Integer> list = new ArrayList<>();
        // The HashSet drops repeated ids; setSortedIds then sorts the list and persists it.
        if (quests_id_array.length() > 0) {
            Set<Integer> IDSet = new HashSet<>();
            for (int i = 0; i < quests_id_array.length(); i++) {
                IDSet.add(quests_id_array.getInt(i));
            }
            for (int id : IDSet) {
                list.add(id);
            }
        }
        setSortedIds(list);
        // Parse the abandoned Quest IDs.
        JSONArray quests_id_array_abandoned = aObject_Root.getJSONArray("user_abandon_quest_id_list");

        //local abandoned quest ids
        ArrayList<Integer> list2 = new ArrayList<>();
        if (quests_id_array_abandoned.length() > 0) {
            Set<Integer> IDSet = new HashSet<>();
            for (int i = 0; i < quests_id_array_abandoned.length(); i++) {
                IDSet.add(quests_id_array_abandoned.getInt(i));
            }
            for (int id : IDSet) {
                list2.add(id);
            }
        }
        setSortedQuestIds(list2);
    }
    public static final int GROUP_BASE_2000 = 2000;
    public static final int GROUP_EVENT_2002_ALT = 2002;
    public static final int GROUP_EVENT_2004_ALT = 2004;
    public static final int GROUP_EVENT_2005_ALT = 2005;
    public static final int GROUP_EVENT_2007_ALT = 2007;

    /**
     * Returns the stored mission list, the one addCompletedMission and onQuestRecordsLoaded write.
     * The constructor seeds knownQuestIds from it.
     */
    public ArrayList<Integer> getQuestIdList() {
        return AppPreferences.getGameMissionList();
    }

    /**
     * Returns the reputation value refreshed by the group calls.
     */
    public int getUserPoint() {
        return reputation;
    }

    /**
     * Removes only the first occurrence of the id from each of questList, the stored taken-quest
     * list, activeQuests and quests. Removing one element keeps questList sorted.
     */
    protected void removeQuest(int quest_id){
        for(int i = 0; i < questList.size(); ++i){
            if(questList.get(i).questId == quest_id) {
                questList.remove(i);
                break;
            }
        }

        // This local list shadows the filteredQuestIds field, which stays untouched. Comparing an
        // Integer with an int unboxes it, so values are compared.
        ArrayList<Integer> filteredQuestIds = AppPreferences.getGameQuestList();
        for(int i = 0; i < filteredQuestIds.size(); ++i){
            if(filteredQuestIds.get(i) == quest_id) {
                filteredQuestIds.remove(i);
                break;
            }
        }
        AppPreferences.setGameQuestList(filteredQuestIds);

        for(int i=0; i<activeQuests.size(); ++i){
            if(activeQuests.get(i).getQuestId() == quest_id){
                activeQuests.remove(i);
                break;
            }
        }

        for(int i=0; i<quests.size(); ++i){
            if(quests.get(i).getQuestId() == quest_id){
                quests.remove(i);
                break;
            }
        }
    }

    /**
     * Sorts the caller's list in place and keeps that same object as completedQuestIds. A later
     * change the caller makes to it alters completedQuestIds too.
     */
    protected void setSortedIds(ArrayList<Integer> c_list) {
        Collections.sort(c_list);
        AppPreferences.setAchieveQuestList(c_list);
        completedQuestIds = c_list;
    }

    /**
     * Sorts the ids, stores them as the game quest list that refreshQuestList and removeQuest
     * read, and rebuilds questList.
     */
    protected void setFilteredQuestIds(ArrayList<Integer> c_list) {
        Collections.sort(c_list);
        AppPreferences.setGameQuestList(c_list);
        buildQuestInfos(c_list);
    }

    /**
     * Sorts and stores the abandoned quest ids and keeps the list as filteredQuestIds.
     */
    protected void setSortedQuestIds(ArrayList<Integer> c_list) {
        Collections.sort(c_list);
        AppPreferences.setAbandonQuestList(c_list);
        filteredQuestIds = c_list;
    }


    /**
     * result[0] tells whether the revival happened. Points are updated either way, and the quest
     * is updated and refreshed only on success.
     */
    public boolean reviveQuest(Quest qt, Integer revive_price, boolean[] result) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "revive_quest");
            commandMap.put("quest_id", String.format("%d", qt.getQuestId()));
            commandMap.put("revive_price", String.format("%d", revive_price));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                String revive_result_value = parseOutput.getString("revive_result");
                if (revive_result_value.equals("succ")) {
                    result[0] = true;
                    // update quest revive
                    int quest_day_steps = parseOutput.getInt("quest_day_steps");
                    int quest_gain_point = parseOutput.getInt("quest_gain_point");
                    int int_quest_open_time = parseOutput.getInt("int_quest_open_time");
                    int int_quest_deadline_time = parseOutput.getInt("int_quest_deadline_time");
                    int int_quest_start_time = parseOutput.getInt("int_quest_start_time");
                    qt.updateQuestState(quest_day_steps, quest_gain_point, int_quest_deadline_time, int_quest_open_time, int_quest_start_time);
                    qt.refreshState();
                }
                else {
                    result[0] = false;
                }
                // update user point
                int new_user_point = parseOutput.getInt("user_point");
                int cost_point = parseOutput.getInt("cost_point");
                this.currentPoint = new_user_point;
                this.costPoint = cost_point;
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        }
        catch (SyncManager.SyncException e) {
            handleSyncError(e);
        }
        catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    // update mission status once the mission is completed
    public void handleMissionStatus(int mission_id, String bookname) {
        // Missions already completed are ignored. Otherwise the mission is marked completed and
        // getMissionCategory picks the follow-up. Category 2 (ids from 2000) removes it from
        // missionIds and saves today's date, which makes selectNextQuest return early until the
        // date changes. Category 3 (20 to 1999) picks the book's next unfinished mission. Category
        // 1 does nothing more.
        if(isMissionCompleted(mission_id)) return;

        addCompletedMission(mission_id);
        int status = getMissionCategory(mission_id);
        switch (status) {
            case 2:
                missionIds.remove(Integer.valueOf(mission_id));
                saveTodayDate();
                break;
            case 3:
                pickFirstUnfinishedQuest(bookname);
                break;
        }
    }

    //============================================================SHARE CODE================================================
    public boolean decipherShareCode(String share_code, List<String> shareContentResult) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "decipher_share_code");
            commandMap.put("share_code", share_code);

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                // The share content is appended as one string; the list is not cleared.
                String shareContentValue = parseOutput.getString("share_content");
                shareContentResult.add(shareContentValue);
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        }
        catch (SyncManager.SyncException e) {
            handleSyncError(e);
        }
        catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;

    }

    //============================================================SHARE VIDEO================================================
    public boolean checkShareVideoStat(int play_id, List<Integer> msgIdList, List<Integer> needUserDataMsgIdList, List<GroupMessageItem> groupMessageItemList, VideoShareInfo resultVideoShareInfo) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        // A null or empty msgIdList returns false without a request. needUserDataMsgIdList must
        // not be null.
        if (msgIdList != null && !msgIdList.isEmpty()) {

            String para_detail = "";
            try {
                JSONObject json_para_detail = new JSONObject();
                json_para_detail.put("play_id", play_id);
                JSONArray msg_id_list = new JSONArray();
                for (int msg_id : msgIdList) {
                    msg_id_list.put(msg_id);
                }
                json_para_detail.put("msg_id_list", msg_id_list);

                // 需要取userdata的msgid
                JSONArray specify_msg_id_list = new JSONArray();
                for (Integer msg_id : needUserDataMsgIdList) {
                    specify_msg_id_list.put(msg_id);
                }
                json_para_detail.put("specify_msg_id_list", specify_msg_id_list);

                para_detail = json_para_detail.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Map<String, String> commandMap = new HashMap<>();
                commandMap.put("cmd", "check_share_video_stat");
                commandMap.put("para_detail", FileTransfer.encodeBase64(para_detail));

                String resultValue = RetryTalkToSyncServer(commandMap);
                JSONObject parseOutput = new JSONObject(resultValue);
                String status = parseOutput.getString("stat");

                if (status.equals("succ")) {
                    String videoStat = parseOutput.getString("video_stat");
                    if (!TextUtils.isEmpty(videoStat)) {
                        // Id, path and size are set only for an existing video, but the status
                        // string is stored in every successful case.
                        if ("exist".equals(videoStat)) {
                            int shareVideoId = parseOutput.getInt("share_video_id");
                            String sharePath = parseOutput.getString("share_video_path");
                            int byteSize = parseOutput.getInt("share_video_byte_size");

                            resultVideoShareInfo.setShareVideoId(shareVideoId);
                            resultVideoShareInfo.setShareVideoPath(sharePath);
                            resultVideoShareInfo.setVideoByteSize(byteSize);
                        }
                    }
                    resultVideoShareInfo.setVideoStat(videoStat);
                    // 解析返回需要投稿上的消息userdata
                    JSONArray jsonArr = parseOutput.getJSONArray("specify_msg_list");
                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); ++i) {
                            JSONObject msg_jobj = jsonArr.getJSONObject(i);
                            int msg_id = msg_jobj.getInt("msg_id");
                            int user_id = msg_jobj.getInt("user_id");
                            int user_gender = msg_jobj.getInt("user_gender");
                            int user_voice_id = msg_jobj.getInt("user_voice_id");
                            String user_name = msg_jobj.getString("user_name");
                            String time_stamp = msg_jobj.getString("msg_time");
                            String msg_data = msg_jobj.getString("msg_data");
                            GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, time_stamp, 0, msg_data);
                            groupMessageItemList.add(groupMessageItem);
                        }
                    }
                    return true;
                } else {
                    String output_msg = parseOutput.getString("msg");
                    String code = parseOutput.getString("code");
                    throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
                }
            } catch (SyncManager.SyncException e) {
                handleSyncError(e);
            } catch (JSONException e) {
                ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }
    //============================================================SHARE VIDEO END================================================

    //==========================================Start Group Play Message=========================================================
    public boolean getPlayUserFollowList(int targetUserId, List<String> followUserIds, Map<String, UserInfoData> userInfoMap) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "get_play_user_follow_list");
            commandMap.put("target_user_id", String.format("%d", targetUserId));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                // A reply without follow_list returns true with the outputs unchanged. Gender is
                // kept as text here.
                if (parseOutput.has("follow_list")) {
                    JSONObject follow_jobj = parseOutput.getJSONObject("follow_list");

                    JSONArray array = follow_jobj.getJSONArray("user_info_list");
                    for (int i = 0; i < array.length(); ++i) {
                        String userInfoStr = array.getString(i);
                        JSONObject userInfoJsonObj = new JSONObject(userInfoStr);
                        String userId = userInfoJsonObj.getString("user_id");
                        UserInfoData userInfoData = new UserInfoData();
                        userInfoData.setUserId(userId);
                        userInfoData.setUserName(userInfoJsonObj.getString("user_name"));
                        userInfoData.setUserGender(userInfoJsonObj.getString("user_gender"));
                        userInfoMap.put(userId, userInfoData);
                    }

                    JSONArray followArray = follow_jobj.getJSONArray("follow_user_id_list");
                    for (int i = 0; i < followArray.length(); ++i) {
                        String followId = followArray.getString(i);
                        followUserIds.add(followId);
                    }
                }
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendPlayMessage(int play_id, int user_voice_id, int user_data_msg_id, String msg_data, boolean is_complete, JSONObject likeDetailJsonObj, List<Integer> msgIdResult, List<String> msgTime) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }

        String play_data = "";
        try {
            JSONObject json_play_data = new JSONObject();
            // like_detail is included only when the object has at least one key.
            if (likeDetailJsonObj != null && likeDetailJsonObj.length() > 0) {
                json_play_data.put("like_detail", likeDetailJsonObj);
            }
            // The message id and data are always part of the play data, which is sent
            // base64-encoded below.
            json_play_data.put("msg_id", user_data_msg_id);
            json_play_data.put("msg_data", msg_data);
            play_data = json_play_data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "send_my_play_message");
            commandMap.put("play_id", String.format("%d", play_id));
            commandMap.put("user_voice_id", String.format("%d", user_voice_id));
            commandMap.put("json_play_data", FileTransfer.encodeBase64(play_data));
            commandMap.put("is_complete", String.format("%s", is_complete ? "true" : "false"));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                if (parseOutput.has("msg_id")) {
                    int msgId = parseOutput.getInt("msg_id");
                    msgIdResult.add(msgId);
                }
                // msgTime may be null, but msgIdResult may not, since it is used without a check.
                if (parseOutput.has("msg_time") && msgTime != null) {
                    String timeStamp = parseOutput.getString("msg_time");
                    if (timeStamp.length() > 0) {
                        msgTime.add(timeStamp);
                    }
                }

                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean fetchSpecifiedMessages(int play_id, List<Integer> specifyMsgIdList, List<GroupMessageItem> groupMessageItemList) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        // No ids means no request: the call returns true with the list unchanged.
        if (specifyMsgIdList == null || specifyMsgIdList.isEmpty()) {
            return true;
        }
        String para_detail = "";
        try {
            JSONObject json_para_detail = new JSONObject();
            json_para_detail.put("play_id", play_id);
            JSONArray msg_id_list = new JSONArray(specifyMsgIdList);
            json_para_detail.put("specify_msg_id_list", msg_id_list);
            para_detail = json_para_detail.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "decipher_specify_msg_id");
            commandMap.put("para_detail", FileTransfer.encodeBase64(para_detail));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                JSONArray jsonArr = parseOutput.getJSONArray("specify_msg_list");
                if (jsonArr.length() > 0) {
                    List<GroupMessageItem> messageItemList = groupMessageItemList;
                    // With a null list, the messages are read into a local list that is then
                    // discarded.
                    if (messageItemList == null) {
                        messageItemList = new ArrayList<GroupMessageItem>();
                    }
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JSONObject msg_jobj = jsonArr.getJSONObject(i);
                        int msg_id = msg_jobj.getInt("msg_id");
                        int user_id = msg_jobj.getInt("user_id");
                        int user_gender = msg_jobj.getInt("user_gender");
                        int user_voice_id = msg_jobj.getInt("user_voice_id");
                        String user_name = msg_jobj.getString("user_name");
                        String time_stamp = msg_jobj.getString("msg_time");
                        String msg_data = msg_jobj.getString("msg_data");
                        GroupMessageItem groupMessageItem = new GroupMessageItem(user_name, user_gender, msg_id, user_id, user_voice_id, time_stamp, 0, msg_data);
                        messageItemList.add(groupMessageItem);
                    }
                }
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the message, play and voice ids; no local state changes.
     */
    public boolean softDeleteMyPlayMessage(int play_id, int user_voice_id, int msg_id) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "soft_delete_my_play_message");
            commandMap.put("msg_id", String.format("%d", msg_id));
            commandMap.put("play_id", String.format("%d", play_id));
            commandMap.put("user_voice_id", String.format("%d", user_voice_id));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs without the offline-login guard. Fills the profile, the user's play messages, the
     * starred messages and one play map shared by both message sets.
     */
    public boolean fetchUserHomepage(int target_user_id, @NonNull final UserProfile myInfoModel, List<UserPlayData> userPlayDataList, List<UserPlayData> userStarPlayDataList, Map<Integer, PlayData> playdataCollect) {
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "get_user_homepage");
            commandMap.put("target_user_id", String.format("%d", target_user_id));

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");
            if (status.equals("succ")) {
                if (parseOutput.has("user_infos") && !parseOutput.isNull("user_infos")) {
                    JSONObject userInfos = parseOutput.getJSONObject("user_infos");
                    String fansCount = userInfos.getString("follower_cnt");
                    String likeCount = userInfos.getString("like_cnt");
                    myInfoModel.setFansCount(fansCount);
                    myInfoModel.setLikeCount(likeCount);
                    String follow_user_id_list_str = userInfos.getString("follow_user_id_list_str");
                    if (follow_user_id_list_str != null && follow_user_id_list_str.length() > 0) {
                        JSONObject userInfo = new JSONObject(follow_user_id_list_str);
                        if (userInfo.has("list")) {
                            myInfoModel.setFollowCount(String.valueOf(userInfo.getJSONArray("list").length()));
                        }
                    }
                    if (userInfos.has("user_info") && !userInfos.isNull("user_info")) {
                        JSONObject userInfo = userInfos.getJSONObject("user_info");
                        String name = userInfo.getString("user_name");
                        // Gender defaults to 1 here, while getLikeUserDetailList defaults to 0.
                        int gender = userInfo.optInt("user_gender", 1);
                        String userSlogan = userInfo.getString("user_slogan");
                        int openLevel = userInfo.getInt("open_level");
                        JSONArray starMsgArray = userInfo.getJSONArray("star_message_list");

                        myInfoModel.setUserName(name);
                        myInfoModel.setUserGender(gender);
                        myInfoModel.setUserSlogan(userSlogan);
                        myInfoModel.setOpenLevel(openLevel);
                        myInfoModel.parseBadgeIds(starMsgArray);
                    }
                }
                if (!parseOutput.isNull("user_play_data")) {
                    JSONObject userPlayDataJson = parseOutput.getJSONObject("user_play_data");
                    if (!userPlayDataJson.isNull("my_play_msgs") && !userPlayDataJson.isNull("play_info_list")) {
                        JSONArray playMsgArr = userPlayDataJson.getJSONArray("my_play_msgs");
                        JSONArray playInfoArr = userPlayDataJson.getJSONArray("play_info_list");
                        for (int i = 0; i < playMsgArr.length(); ++i) {
                            JSONObject playMsg = playMsgArr.getJSONObject(i);
                            int msgId = playMsg.getInt("msg_id");
                            int msgType = playMsg.getInt("msg_type");
                            int playId = playMsg.getInt("play_id");
                            int userVoiceId = playMsg.getInt("user_voice_id");
                            String playMsgData = playMsg.getString("msg_data");
                            UserPlayData userPlayData = new UserPlayData();
                            userPlayData.msgId = msgId;
                            userPlayData.msgType = msgType;
                            userPlayData.playId = playId;
                            userPlayData.reservedInt2 = userVoiceId;
                            userPlayData.msgData = playMsgData;
                            userPlayDataList.add(userPlayData);
                        }
                        for (int i = 0; i < playInfoArr.length(); ++i) {
                            JSONObject playInfo = playInfoArr.getJSONObject(i);
                            int infoPlayId = playInfo.getInt("play_id");
                            String playKey = playInfo.getString("play_key");
                            String displayData = playInfo.getString("play_display_data");
                            PlayData playdata = new PlayData();
                            playdata.setPlayId(infoPlayId);
                            playdata.setPlayKey(playKey);
                            playdata.setPlayDisplayData(displayData);
                            playdataCollect.put(infoPlayId, playdata);
                        }
                    }
                }
                if (!parseOutput.isNull("user_star_play_data")) {
                    JSONObject userStarPlayDataJson = parseOutput.getJSONObject("user_star_play_data");
                    if (!userStarPlayDataJson.isNull("my_play_msgs") && !userStarPlayDataJson.isNull("play_info_list")) {
                        JSONArray playMsgArr = userStarPlayDataJson.getJSONArray("my_play_msgs");
                        JSONArray playInfoArr = userStarPlayDataJson.getJSONArray("play_info_list");
                        for (int i = 0; i < playMsgArr.length(); ++i) {
                            JSONObject playMsg = playMsgArr.getJSONObject(i);
                            int msgId = playMsg.getInt("msg_id");
                            int msgType = playMsg.getInt("msg_type");
                            int playId = playMsg.getInt("play_id");
                            int userVoiceId = playMsg.getInt("user_voice_id");
                            String playMsgData = playMsg.getString("msg_data");
                            UserPlayData ups = new UserPlayData();
                            ups.msgId = msgId;
                            ups.msgType = msgType;
                            ups.playId = playId;
                            ups.reservedInt2 = userVoiceId;
                            ups.msgData = playMsgData;
                            userStarPlayDataList.add(ups);
                        }
                        for (int i = 0; i < playInfoArr.length(); ++i) {
                            JSONObject playInfoJson = playInfoArr.getJSONObject(i);
                            int playId = playInfoJson.getInt("play_id");
                            String playKey = playInfoJson.getString("play_key");
                            String playDisplayData = playInfoJson.getString("play_display_data");
                            // Play infos from the starred data are added only when their id is not
                            // in the map yet, so entries from user_play_data take precedence.
                            if (!playdataCollect.containsKey(playId)) {
                                PlayData playdata = new PlayData();
                                playdata.setPlayId(playId);
                                playdata.setPlayKey(playKey);
                                playdata.setPlayDisplayData(playDisplayData);
                                playdataCollect.put(playId, playdata);
                            }
                        }
                    }
                }
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                int errorCode = Integer.parseInt(parseOutput.getString("code"));
                throw new SyncManager.SyncException(output_msg, errorCode);
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the two like counters change; the voice id and reputation keep their values.
     */
    public boolean fetchUserGroupLikeNum(String group_tag) {
        if (isOfflineMode()) {
            //try to retry login;
            if (!tryOfflineLogin())
                return false;
        }
        try {
            Map<String, String> commandMap = new HashMap<>();
            commandMap.put("cmd", "get_user_group_like_num");
            commandMap.put("group_tag", group_tag);

            String resultValue = RetryTalkToSyncServer(commandMap);
            JSONObject parseOutput = new JSONObject(resultValue);
            String status = parseOutput.getString("stat");

            if (status.equals("succ")) {
                userGroupLikeNum = parseOutput.getInt("user_group_like_num");
                userTotalGroupLikeNum = parseOutput.getInt("user_total_group_like_num");
                return true;
            } else {
                String output_msg = parseOutput.getString("msg");
                String code = parseOutput.getString("code");
                throw new SyncManager.SyncException(output_msg, Integer.parseInt(code));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public int getUserGroupLikeNum() {
        return this.userGroupLikeNum;
    }

    //==========================================End Group Play Message=========================================================
    public static final int ERROR_CODE_DATE = 53;

    public static final int ERROR_CODE_FINISH = 2011;

    public static final int ERROR_CODE_MATERIAL = 5007;

    /**
     * Get user like detail names for current user.
     * @param result Output names array.
     * @return true if succeed.
     */
    public boolean fetchUserLikeNames(ArrayList<String> result){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "get_user_like_detail");
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            JSONArray userLikeDetail = json.getJSONArray("user_like_detail");
            // Cleared only after a succ status.
            result.clear();
            if(userLikeDetail.length() > 0)
            {
                for(int i = 0; i < userLikeDetail.length(); i++) {
                    JSONObject curLikeUser = userLikeDetail.getJSONObject(i);
                    String userName = curLikeUser.getString("user_name");
                    result.add(userName);
                }
            }
                return true;
        }  catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Claims the reward for reading a message.
     * @param messageTyp type of message
     * @param gainedRewardPoint reward get when this function succeed.
     * @return true if succeed.
     */
    public boolean claimMessageReadingReward(int messageTyp, int[] gainedRewardPoint){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        int cardId = 0;
        // Message type 12 maps to voice_download and every other type to common. The card id sent
        // is always 0.
        String cardType = (messageTyp != 12) ? "common" : "voice_download";

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "small_card_message_reading_reward");
            params.put("card_id", String.format("%d", cardId));
            params.put("card_type", cardType);
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int rewardPoint = json.getInt("reward_point");
            int curPoint = json.getInt("user_point");
            // gainedRewardPoint needs at least one slot.
            gainedRewardPoint[0] = rewardPoint;
            pendingPoint = rewardPoint;
            currentPoint = curPoint;

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Clamp pending group like num to not less than 0.
     */
    public void clampPendingCount() {
        // postGroupVoice calls this, so a negative count from an earlier reply is shown as 0 after
        // posting.
        this.userGroupLikeNum = (this.userGroupLikeNum < 0) ? 0 : this.userGroupLikeNum;
    }

    /**
     * Increment pending count for add one like.
     */
    public void incrementPendingCount() {
        // No server call; only the local count changes.
        this.userGroupLikeNum++;
    }

    public int getUserTotalGroupLikeNum() {
        return this.userTotalGroupLikeNum;
    }

    /**
     * Set or remove a star mark on user recent play message.
     * @param messageId the play message id.
     * @param star true to make star, false to remove start.
     * @param result output list, gets one element if the star limit is reached.
     * @return true if operation succeed.
     */
    public boolean starMyPlayMessage(int messageId, boolean star, List<Integer> result) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "star_my_play_message");
            params.put("msg_id", String.format("%d", messageId));
            params.put("is_star", String.format("%s", star ? "true" : "false"));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // result receives 1 only when the star limit is hit; otherwise it is left untouched.
            boolean isReachLimit = json.getBoolean("is_limit_reached");
            if(isReachLimit) result.add(1);
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * gainedRewardPoint needs at least two slots: index 0 gets the reward, index 1 the special
     * mission id (0 for none).
     */
    public boolean finishQuestAndGetReward(Quest quest, int[] gainedRewardPoint){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            int questId = quest.getQuestId();
            int curQuestVersionCode = Quest.getQuestVersionCode(questId);
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "finish_quest_and_get_reward_v3");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("quest_version_code", String.format("%d", curQuestVersionCode));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int rewardPoint = json.getInt("reward_point");
            int curPoint = json.getInt("user_point");
            int specialMission = json.getInt("special_mission_id");

            // addCompletedQuest runs before the points are stored and before filterQuestsByBook,
            // so the quest is already gone from questList and activeQuests when quests is rebuilt.
            this.addCompletedQuest(questId);
            this.pendingPoint = rewardPoint;
            this.currentPoint = curPoint;

            gainedRewardPoint[0] = rewardPoint;
            gainedRewardPoint[1] = specialMission;

            if(specialMission != 0)
            {
                this.addCompletedMission(specialMission);
            }
            this.filterQuestsByBook(AppPreferences.getLastNotebookName());
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean getVideoUrlByQuest(Quest quest, int vdataId, String[] videoUrl){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            long nowTime = System.currentTimeMillis();
            // Seconds since the epoch, truncated to int. Example: 1234567890123 ms gives
            // 1234567890.
            int localTime = (int) (nowTime / 1000l);

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "get_video_url_by_quest");
            params.put("vdata_id", String.format("%d", vdataId));
            params.put("quest_id", String.format("%d",  quest.getQuestId()));
            params.put("quest_day", String.format("%d",  quest.getQuestDay()));
            params.put("key", this.getDisplayUserId());
            params.put("local_time", String.valueOf(localTime));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // The value is not kept, but a reply without is_user_visible fails with JSONException.
            json.getString("is_user_visible");
            videoUrl[0] = json.getString("vdata_url");
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Save today date string in AppPreferences.
     */
    public void saveTodayDate() {

        // Formats with the device's default time zone; isDailyBranchToday builds the same pattern
        // to compare against.
        String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        AppPreferences.setDailyBranchMission(date);

    }

    /**
     * Finish one day of a quest.
     * @param quest the quest.
     * @return true if this operation succeed.
     */
    public boolean finishTodayQuest2(Quest quest){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "finish_today_quest");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            // No point fields are read here, unlike finishTodayQuest.
            params.put("local_quest_day", String.format("%d", quest.getQuestDay()));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int questDaySteps = json.getInt("quest_day_steps");
            int questGainPoint = json.getInt("quest_gain_point");
            int questOpenTimeInt = json.getInt("int_quest_open_time");
            int questDeadLineTimeInt = json.getInt("int_quest_deadline_time");
            int questStartTimeInt = json.getInt("int_quest_start_time");

            // The argument order is deadline, then open time, unlike the order the fields are read
            // above. Keep it matched to the updateQuestState parameters, not to the reply.
            quest.updateQuestState(questDaySteps, questGainPoint, questDeadLineTimeInt, questOpenTimeInt, questStartTimeInt);
            return true;

        }  catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Both lists are appended to. share_video_list is converted only after rank_video_list has
     * been converted and added.
     */
    public boolean fetchVideoTabInfo(List<VideoShareInfo> rankVideoList, List<VideoShareInfo> latestVideoList){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try{
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "get_video_tab_info");
            // setting is sent as an empty string.
            params.put("setting", "");
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            JSONArray rankVideoArray = json.getJSONArray("rank_video_list");
            List<VideoShareInfo> rankList = VideoShareInfo.fromJsonArray(rankVideoArray);
            rankVideoList.addAll(rankList);

            JSONArray latestVideoArray = json.getJSONArray("share_video_list");
            List<VideoShareInfo> latestList = VideoShareInfo.fromJsonArray(latestVideoArray);
            latestVideoList.addAll(latestList);

            return true;

        }  catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Take a new quest.
     * @param questId the new quest id.
     * @return true if operation succeed.
     */
    public boolean takeQuest(int questId) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            int questVersionCode = Quest.getQuestVersionCode(questId);
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "take_quest_v2");
            params.put("quest_id", String.format("%d", questId));
            params.put("quest_version_code", String.format("%d", questVersionCode));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // saveSortedQuest runs before the reply's quest fields are read. A reply missing them
            // leaves the quest stored locally while the call returns false. When initQuest fails,
            // the call still returns true but no Quest is added.
            this.saveSortedQuest(questId);
            int questDaySteps = json.getInt("quest_day_steps");
            int questGainPoint = json.getInt("quest_gain_point");
            int questOpenTimeInt = json.getInt("int_quest_open_time");
            int questDeadLineTimeInt = json.getInt("int_quest_deadline_time");
            int questStartTimeInt = json.getInt("int_quest_start_time");
            int questVersionCodeResp = json.optInt("quest_version_code");

            Quest quest = new Quest(questId);
            boolean result = quest.initQuest(questId, questDaySteps);
            if(result) {
                quest.updateQuestState(questDaySteps, questGainPoint, questDeadLineTimeInt, questOpenTimeInt, questStartTimeInt);
                quest.setQuestVersionCode(questVersionCodeResp);
                quest.save();
                this.activeQuests.add(quest);
                // The new Quest goes into both activeQuests and quests, whichever book quests was
                // last filtered for.
                this.quests.add(quest);
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces only the next voice id and URL; the like counters stay.
     */
    public boolean freshCurrentVoiceUrl(){

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "fresh_current_voice_url");
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            this.nextUserVoiceId = json.getInt("next_user_voice_id");
            this.nextUserVoiceUrl = json.getString("next_user_voice_url");

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Give up an taken quest.
     * @param questId the questId.
     * @return true if this operation succeed.
     */
    public boolean giveUpQuest(int questId){
        // Only the server is told; no local list changes here.
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "give_up_quest");
            params.put("quest_id", String.format("%d", questId));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Change the openLevel of user personal page.
     * @param openLevel the new open level.
     * @return true if this operation succeed.
     */
    public boolean updatePersonalPageOpenLevel(int openLevel) {
        // Only the server is told; no local state changes here.
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "update_personal_page_open_level");
            params.put("open_level", String.format("%d", openLevel));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The quest's gained points, the reward and the user's total all come from the reply.
     */
    public boolean gainQuestStepReward(Quest quest, int stepId, String gainType) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "gain_quest_step_reward_v2");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("step_idx", String.format("%d", stepId));
            params.put("gain_type", gainType);
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int quest_gain_point = json.getInt("quest_gain_point");
            quest.setQuestGainPoint(quest_gain_point);
            int rewordPoint  = json.getInt("reward_point");
            // This local variable shadows the superclass field; this.currentPoint below writes the
            // field.
            int currentPoint  = json.getInt("user_point");

            this.pendingPoint = rewordPoint;
            this.currentPoint = currentPoint;

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Update quest version to server.
     * @param quest the watching quest
     * @param newStepId the new step id to update
     * @return true if operation succeed.
     */
    public boolean upgradeQuestVersion(Quest quest, int newStepId) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            // The client's current version code for the quest is sent as the new code, and the
            // quest's current day as old_step.
            int curQuestVersionCode = Quest.getQuestVersionCode(quest.getQuestId());
            int curStepId = quest.getQuestDay();

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "upgrade_quest_version");
            params.put("quest_id", String.format("%d", quest.getQuestId()));
            params.put("old_step", String.format("%d", curStepId));
            params.put("new_step", String.format("%d", newStepId));
            params.put("new_quest_version_code", String.format("%d", curQuestVersionCode));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            // update current quest data from the server reply
            int questDaySteps = json.getInt("quest_day_steps");
            int questGainPoint = json.getInt("quest_gain_point");
            int questOpenTimeInt = json.getInt("int_quest_open_time");
            int questDeadLineTimeInt = json.getInt("int_quest_deadline_time");
            int questStartTimeInt = json.getInt("int_quest_start_time");
            int questVersionCodeResp = json.optInt("quest_version_code");

            quest.updateQuestState(questDaySteps, questGainPoint, questDeadLineTimeInt, questOpenTimeInt, questStartTimeInt);

            quest.setQuestVersionCode(questVersionCodeResp);

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Generate a share code to share user play.
     * @param playId user play id.
     * @param jsonShareData json of user share data.
     * @param out_result output string contains share code if succeed.
     * @return true if this operation succeed.
     */
    public boolean generateShareCode(int playId, String jsonShareData, List<String> out_result) {
        // The share data is sent base64-encoded, and the returned share code is appended to
        // out_result.
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "generate_share_code");
            params.put("play_id", String.format("%d", playId));
            params.put("share_data", FileTransfer.encodeBase64(jsonShareData));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if (!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            String shareCode = json.getString("share_code");
            out_result.add(shareCode);
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Check if all preset quests are in the quest container.
     * @return true if all quests are opened.
     */
    public boolean areAllPresetQuestsOpen() {

        // All twenty preset ids must be in completedQuestIds. Each check is a binary search, and
        // the chain stops at the first missing id.
        if( !containsQuest(5000) || !containsQuest(5004) || !containsQuest(5007) || !containsQuest(5050)
                || !containsQuest(5053) || !containsQuest(5056) || !containsQuest(5060) || !containsQuest(5010)
                || !containsQuest(5013) || !containsQuest(5016)
                || !containsQuest(5020) || !containsQuest(5023) || !containsQuest(5026) || !containsQuest(5030)
                || !containsQuest(6010) || !containsQuest(6013) || !containsQuest(6016)
                || !containsQuest(6020) || !containsQuest(6023) || !containsQuest(6026))
            return  false;
        return true;

    }

    /**
     * User ban one message.
     * @return true if this operation succeed.
     */
    public boolean banGroupMessage(String groupTag, GroupMessageItem messageToBan) {

        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        int msgId = messageToBan.msgId;
        int userId = messageToBan.userId;
        int userVoiceId = messageToBan.voiceId;

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "user_ban_group_msg");
            params.put("group_tag", groupTag);
            params.put("msg_id", String.format("%d", msgId));
            params.put("target_user_id", String.format("%d", userId));
            params.put("target_user_voice_id", String.format("%d", userVoiceId));
            // The price is fixed at 10 and sent with the request. The reply's user and cost points
            // replace the local ones.
            params.put("price", String.format("%d", 10));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            int curPoint = json.getInt("user_point");
            int costPoint = json.getInt("cost_point");
            this.currentPoint = curPoint;
            this.costPoint = costPoint;

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean generateShareMaterialCode(int materialId, List<String> out_result) {
        if (isOfflineMode() && !tryOfflineLogin()) {
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "generate_share_material_code");
            // The material id is sent under the play_id key.
            params.put("play_id", String.format("%d", materialId));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if (!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            String shareCode = json.getString("share_code");
            out_result.add(shareCode);
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public static final int ERROR_CODE_QUEST_MISSION = 2001;

    public static final int ERROR_CODE_POINT = 2008;
    public static final int ERROR_CODE_REWARD = 2010;

    public static final int ERROR_CODE_VIDEO = 2012;

    public static final int ERROR_CODE_SHARE = 5004;

    public boolean shouldUserPurchaseClass(int goodId, String classKey, boolean[] is_class_full) {
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "should_user_purchase_class");
            params.put("good_id", String.format("%d", goodId));
            params.put("class_key", classKey);
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }
            // is_class_full needs at least one slot.
            is_class_full[0] = json.getBoolean("is_class_full");
            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean costPointDirectly(int costPoint_IN, boolean[] result){
        if(isOfflineMode() && !tryOfflineLogin()){
            return false;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "direct_cost_point");
            params.put("cost_point", String.format("%d", costPoint_IN));
            String jsonStr = this.RetryTalkToSyncServer(params);
            JSONObject json = new JSONObject(jsonStr);
            String stat = json.getString("stat");
            if(!stat.equals("succ")) {
                String msg = json.getString("msg");
                int code = Integer.parseInt(json.getString("code"));
                throw new SyncManager.SyncException(msg, code);
            }

            String cmd_result = json.getString("cmd_result");
            // Points change only when cmd_result is succ. A refused cost still returns true with
            // result[0] false.
            if(cmd_result.equals("succ")) {
                result[0] = true;
                this.currentPoint = json.getInt("user_point");
                this.costPoint = json.getInt("cost_point");
            }
            else {
                result[0] = false;
            }

            return true;

        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Non-static inner class, so each instance belongs to a QuestSyncPresenter. Its ordering is
     * what the binary search in containsQuestRecord depends on.
     */
    public class BookEntry implements Comparable<BookEntry>{
        public Integer questId;
        public String title;
        public String bookName;
        public String remark;
        public String tag;
        public JSONObject json;
        public String subtitle;

        public BookEntry(Integer quest_id)
        {
            questId = quest_id;
        }

        // ids from 40000 on sort before all others, in reverse order
        @Override
        public int compareTo(BookEntry questInfo) {
            // Example: ids 6010, 45000, 5010 and 40001 sort as 45000, 40001, 5010, 6010, because
            // 45000 and 40001 compare as -45000 and -40001. A null questId throws
            // NullPointerException on unboxing.
            Integer my_id = this.questId;
            if(my_id >= 40000) my_id = 0 - my_id;
            Integer the_id = questInfo.questId;
            if(the_id >= 40000) the_id = 0 - the_id;
            return my_id.compareTo(the_id);
        }

        /**
         * Returns 0 when there is no template, when it is empty, or when pre_auth_scene cannot be
         * read as an int.
         */
        public int getPreAuthScene() {
            if(this.json == null || this.json.length() == 0) return 0;
            try {
                return this.json.getInt("pre_auth_scene");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }

        public void setQuestId(int quest_id) {
            questId = quest_id;
            // Three id ranges map to three fixed book names. Any other id leaves bookName as it
            // was, which is null for a new entry. loadQuestCatalog then lets the template's
            // book_name override this value.
            if(quest_id >= 40000 && quest_id < 50000) {
                bookName = "日语五十音";
            } else if(quest_id >= 50000 && quest_id < 60000) {
                bookName = "新版标准日本语初级上";
            } else if(quest_id >= 60000 && quest_id < 70000) {
                bookName = "新版标准日本语初级下";
            }
        }
    }

    /**
     * 0 when the list is empty, which is the case before selectNextQuest runs and after
     * handleMissionStatus removes its id.
     */
    public int getFirstMissionId()
    {
        if(missionIds.size() > 0)
        {
            return missionIds.get(0);
        }
        return 0;
    }
    public static final int CODE_3 = 3;
    public static final int CODE_2003 = 2003;

    /**
     * Membership test on the in-memory set; no server call.
     */
    public boolean isMissionCompleted(int questId) {
        return knownQuestIds.contains(questId);
    }

    public boolean isBookComplete(String bookName) {
        // Null or empty names, and any name not listed below, count as complete. A listed book is
        // complete only if every quest id named for it passes containsQuest.
        if (TextUtils.isEmpty(bookName)) {
            return true;
        }
        // A string switch on bookName; the empty check above keeps a null from reaching it.
        switch (bookName) {
            case "日语五十音":
                return containsQuest(5000) && containsQuest(5004) && containsQuest(5007);
            case "新版标准日本语中级上":
                return containsQuest(5030);
            case "新版标准日本语初级上":
                return containsQuest(5010) && containsQuest(5013) && containsQuest(5016)
                    && containsQuest(6010) && containsQuest(6013) && containsQuest(6016);
            case "新版标准日本语初级下":
                return containsQuest(5020) && containsQuest(5023) && containsQuest(5026)
                    && containsQuest(6020) && containsQuest(6023) && containsQuest(6026);
            case "大家日本语1":
                return containsQuest(5050) && containsQuest(5053) && containsQuest(5056);
            case "大家日本语2":
                return containsQuest(5060);
            default:
                return true;
        }
    }

    public int[] getBookMissionIds(String bookName)
    {
        // The result always holds the book's ids followed by 500 and 501. Example: the first
        // listed book gives {20, 21, 22, 23, 24, 500, 501}, and an unknown name gives {500, 501}.
        // A null name throws NullPointerException in the switch.
        int[] bookIds = new int[0];
        switch (bookName) {
            case "日语五十音":
                bookIds = new int[]{20, 21, 22, 23, 24};
                break;
            case "新版标准日本语初级上":
                bookIds = new int[]{30, 31, 32, 33, 34};
                break;
            case "新版标准日本语初级下":
                bookIds = new int[]{40, 41, 42, 43, 44};
                break;
            case "新版标准日本语中级上":
                bookIds = new int[]{50, 51, 52, 53, 54};
                break;
            case "新版标准日本语中级下":
                bookIds = new int[]{60, 61, 62, 63, 64};
                break;
            case "大家日本语1":
                bookIds = new int[]{70, 71, 72, 73, 74};
                break;
            case "大家日本语2":
                bookIds = new int[]{80, 81, 82, 83, 84};
                break;
            case "新编日语1修订本":
                bookIds = new int[]{90, 91, 92, 93, 94};
                break;
            case "新编日语2修订本":
                bookIds = new int[]{100, 101, 102, 103, 104};
                break;
            case "新编日语3修订本":
                bookIds = new int[]{110, 111, 112, 113, 114};
                break;
            case "新编日语4修订本":
                bookIds = new int[]{120, 121, 122, 123, 124};
                break;
            case "N1考试800核心词汇":
            case "N1考试基础词汇":
            case "N2考试800核心词汇":
            case "N2考试基础词汇":
            case "N3考试800核心词汇":
            case "N3考试基础词汇":
            case "N4考试基础词汇":
            case "N5考试基础词汇":
            default:
                break;
        }
        // every book also gets the common missions appended
        int[] commonIds = {500, 501};
        int[] result = new int[bookIds.length + 2];
        System.arraycopy(bookIds, 0, result, 0, bookIds.length);
        System.arraycopy(commonIds, 0, result, bookIds.length, 2);
        return result;
    }

    public int getMissionCategory(int mission_id)
    {
        // Examples: 5 gives 1, 24 gives 3 and 2004 gives 2. handleMissionStatus acts on 2 and 3
        // only.
        if (mission_id < 20) {
            return 1;
        } else if (mission_id >= 20 && mission_id < 2000) {
            return 3;
        } else if (mission_id >= 2000) {
            return 2;
        }
        return 0;

    }

    public int getMessageLimit(int messageType)
    {
        // The same limit of 5 is returned for every message type.
        return 5;
    }

    public boolean isDailyBranchToday()
    {
        String dateFormatted = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String storedData = AppPreferences.getDailyBranchMission();
        // An empty stored value, which is the state before saveTodayDate has ever run, counts as
        // not today.
        return storedData.length() > 0 && storedData.equals(dateFormatted);
    }

    public boolean isClassSaleOpen(int goodId, boolean[] isSaleOpen)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "is_class_sale_open");
            userData.put("good_id", String.format("%d", goodId));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    // isSaleOpen[0] is written only on success.
                    isSaleOpen[0] = jsonResponse.getBoolean("is_sale_open");
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likePlayMessage(int playIdNum,
                                   String jsonLikeDetail)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        // An empty or null like detail returns false before anything is sent. The detail travels
        // base64-encoded.
        if(jsonLikeDetail == null || jsonLikeDetail.length() == 0) return false;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_like_play_msg");
            userData.put("play_id", String.format("%d", playIdNum));
            userData.put("like_detail", FileTransfer.encodeBase64(jsonLikeDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ": return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public static MessageItem findMessageItem(String groupName,
                                              int msgIdNum)
            throws JSONException
    {
        return null;
    }

    public boolean followUser(int targetUserId, boolean isMeFollower)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_follow_user");
            userData.put("target_user_id", String.format("%d", targetUserId));
            // isMeFollower chooses follow or unfollow through is_follow.
            userData.put("is_follow", String.format("%s", isMeFollower?("true"):("false")));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeGroupMessages(String groupName, ArrayList<GroupMessageItem> likeMsgList)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        String jsonLikeDetail = null;
        try {
            JSONObject jsonLikeData = new JSONObject();
            JSONArray jsonLikeList = new JSONArray();
            for(GroupMessageItem msgItemLiked : likeMsgList)
            {
                JSONObject jsonMsgItem = new JSONObject();
                jsonMsgItem.put("msg_id", msgItemLiked.msgId);
                jsonMsgItem.put("user_id", msgItemLiked.userId);
                jsonMsgItem.put("user_voice_id", msgItemLiked.voiceId);
                jsonLikeList.put(jsonMsgItem);
            }
            // Same msg_list shape as the like_detail part of buildLikeDetailJson.
            jsonLikeData.put("msg_list", jsonLikeList);
            jsonLikeDetail = jsonLikeData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_like_group_msgs");
            userData.put("group_tag", groupName);
            userData.put("like_detail", FileTransfer.encodeBase64(jsonLikeDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean likeMatchGroupMessages(String groupName, ArrayList<GroupMessageItem> likeMsgList
                                        , int sessionId)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        String jsonLikeDetail = null;
        try {
            JSONObject jsonLikeData = new JSONObject();
            JSONArray jsonLikeList = new JSONArray();
            for(GroupMessageItem msgItemLiked : likeMsgList)
            {
                JSONObject jsonMsgItem = new JSONObject();
                jsonMsgItem.put("msg_id", msgItemLiked.msgId);
                jsonMsgItem.put("user_id", msgItemLiked.userId);
                jsonMsgItem.put("user_voice_id", msgItemLiked.voiceId);
                jsonLikeList.put(jsonMsgItem);
            }
            jsonLikeData.put("msg_list", jsonLikeList);
            jsonLikeDetail = jsonLikeData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_like_match_group_msgs");
            userData.put("group_tag", groupName);
            // sessionId is sent under the offset key, the same key fetchGroupMatchMessages uses.
            userData.put("offset", String.format("%d", sessionId));
            userData.put("like_detail", FileTransfer.encodeBase64(jsonLikeDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ":
                    return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }
        return false;
    }

    public boolean changePlayMessage(int playIdNum
                                    , int playRole
                                    , int reasonType
            , boolean isFollowerMsg
            , GroupMessageItem targetMsg
            , ArrayList<Integer> excludeMsgIdList
            , ArrayList<GroupMessageItem> changeMsgList)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;
        String jsonRequestDetail = null;
        try {
            JSONObject jsonRequestData = new JSONObject();
            JSONObject targetMsgInfo = new JSONObject();
            targetMsgInfo.put("msg_id", targetMsg.msgId);
            targetMsgInfo.put("user_id", targetMsg.userId);
            targetMsgInfo.put("user_voice_id", targetMsg.voiceId);
            jsonRequestData.put("target_msg_info", targetMsgInfo);
            jsonRequestData.put("change_reason", reasonType);
            // The target message's three ids, the reason and the excluded ids make up the request.
            // A null exclude list is sent as an empty array.
            if(excludeMsgIdList == null) excludeMsgIdList = new ArrayList<>();
            JSONArray jsonExcludeMsgIdList = new JSONArray();
            for(Integer msgId : excludeMsgIdList)
            {
                jsonExcludeMsgIdList.put(msgId);
            }
            jsonRequestData.put("exclude_msg_id_list", jsonExcludeMsgIdList);
            jsonRequestDetail = jsonRequestData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            Map<String, String> userData = new HashMap<>();
            // isFollowerMsg chooses between two server commands; the rest of the request is the
            // same.
            if(isFollowerMsg) userData.put("cmd", "user_change_follow_user_play_msg");
            else userData.put("cmd", "user_change_play_msg");

            userData.put("play_id", String.format("%d", playIdNum));
            userData.put("role_idx", String.format("%d", playRole));
            userData.put("change_detail"
                    , FileTransfer.encodeBase64(jsonRequestDetail));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ": {
                    JSONArray replyItems = jsonResponse.getJSONArray("msgs");
                    // changeMsgList is cleared only on success, and the current user's own
                    // messages are skipped.
                    changeMsgList.clear();
                    if(replyItems.length() > 0)
                    {
                        for(int i = 0; i < replyItems.length(); ++ i)
                        {
                            JSONObject jsonItem = replyItems.getJSONObject(i);
                            int jsonMsgIdNum = jsonItem.getInt("msg_id");
                            int jsonUserIdNum = jsonItem.getInt("user_id");
                            int jsonUserGender = jsonItem.getInt("user_gender");
                            int jsonUserVoiceId = jsonItem.getInt("user_voice_id");
                            String jsonUserName = jsonItem.getString("user_name");
                            String jsonMsgTime = jsonItem.getString("msg_time");
                            String jsonMsgText = jsonItem.getString("msg_data");

                            if(jsonUserIdNum == getUserNumber()) continue;//self is not listed

                            changeMsgList.add(
                                new GroupMessageItem( jsonUserName
                                        , jsonUserGender, jsonMsgIdNum
                                        , jsonUserIdNum, jsonUserVoiceId, jsonMsgTime, 0, jsonMsgText));
                        }
                    }
                }
                return true;
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public boolean banMatchGroupMessage( String groupName
                                        ,GroupMessageItem banMsg
                                        , int lineCode)
    {
        if(this.isOfflineMode() && !tryOfflineLogin()) return false;

        int targetMsgId = banMsg.msgId;
        int targetUserId = banMsg.userId;
        int userVoiceId = banMsg.voiceId;
        try {
            Map<String, String> userData = new HashMap<>();
            userData.put("cmd", "user_ban_match_group_msg");
            userData.put("group_tag", groupName);
            userData.put("msg_id", String.format("%d", targetMsgId));
            userData.put("target_line_idx", String.format("%d", lineCode));
            userData.put("target_user_id", String.format("%d", targetUserId));
            userData.put("target_user_voice_id", String.format("%d", userVoiceId));
            // lineCode goes out as target_line_idx, together with the fixed price 10.
            userData.put("price", String.format("%d", 10));
            String response = this.RetryTalkToSyncServer(userData);
            JSONObject jsonResponse = new JSONObject(response);
            String toastMsg = null;
            String toastCode = null;
            switch(jsonResponse.getString("stat"))
            {
                case "succ": {
                    currentPoint = jsonResponse.getInt("user_point");
                    costPoint = jsonResponse.getInt("cost_point");
                }
                return true;
                // failed shares the default branch, so any status other than succ becomes a
                // SyncException.
                case "failed":
                default:
                    toastMsg = jsonResponse.getString("msg");
                    toastCode = jsonResponse.getString("code");
                    throw new SyncManager.SyncException(toastMsg, Integer.parseInt(toastCode));
            }
        } catch (SyncManager.SyncException e) {
            handleSyncError(e);
        } catch (JSONException e) {
            ErrorMessages.setError("Error JSON", JSON_ERROR_LOG_CODE);
            e.printStackTrace();
        }

        return false;
    }

    public int getBookCount() {
        // Counts catalogue entries; 0 before initLists has created the map.
        if (infoById != null) {
            return infoById.size();
        }
        return 0;
    }

    public boolean isElementToday(int _elementId)
    {
        int itemTimeStamp = AppPreferences.getElementTimestamp(_elementId);
        Calendar itemLastTime = Calendar.getInstance();
        // Timestamps are stored in seconds. Multiplying by 1000L in long arithmetic avoids the int
        // overflow that 2000000000 * 1000 would cause. A timestamp of 0 maps to the epoch and is
        // not today.
        itemLastTime.setTimeInMillis(itemTimeStamp*1000L);
        int itemDay = itemLastTime.get(Calendar.DAY_OF_YEAR);

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        int currentDay = currentTime.get(Calendar.DAY_OF_YEAR);
        // Both the year and the day of year must match for the timestamp to count as today.
        return itemDay == currentDay
                && itemLastTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR);
    }

    public Map<Integer, BookEntry> getBookEntries(String bookName){
        // TreeMap keeps the entries in ascending quest id order.
        Map<Integer, BookEntry> entries = new TreeMap<>();
        for (BookEntry entry: infoById.values()){
            if (entry != null && entry.bookName.equals(bookName)){
                entries.put(entry.questId, entry);
            }
        }
        return entries;
    }

    // returns the detail of the first quest whose "yyyyMMdd-yyyyMMdd" range contains today
    public JSONObject getActiveQuestInfo()
    {
        for(int i = 0;i < activeQuests.size() ; ++ i)
        {
            Quest questObj = activeQuests.get(i);
            String timeRange = questObj.getTimeRange();
            JSONObject jsonQuestDetail = questObj.getDetailJson();
            // Quests without a range or a detail object are skipped.
            if(TextUtils.isEmpty(timeRange) || jsonQuestDetail == null) continue;
            DateFormat dataFormat = new DateFormat();
            String dateFormatted = (String) dataFormat.format("yyyyMMdd", new Date());
            // Malformed ranges are skipped: fewer than two parts, parts that are not 8 characters,
            // or an end before the start. An 8-character part that is not all digits makes
            // Integer.parseInt throw NumberFormatException, which is not caught.
            String[] timeRangeSegs = timeRange.split("-");
            if(timeRangeSegs.length < 2) continue;
            String startTime = timeRangeSegs[0].trim();
            String endTime = timeRangeSegs[1].trim();
            if(startTime.length() != 8 || endTime.length() != 8) continue;
            if(Integer.parseInt(endTime) < Integer.parseInt(startTime)) continue;
            // yyyyMMdd numbers order the same way as the dates they write, so plain integer
            // comparison checks that today lies in the range, both ends included.
            if(Integer.parseInt(dateFormatted) >= Integer.parseInt(startTime)
                    && Integer.parseInt(dateFormatted) <= Integer.parseInt(endTime))
            {
                return jsonQuestDetail;
            }
        }
        return null;
    }
    /**
     * Stages of one quest share a score; unknown ids give 0.
     */
    public int getQuestScore(int questId) {
        switch (questId) {
            case 5000:
            case 5004:
            case 5007:
                return 9;
            case 5010:
            case 5013:
            case 5016:
                return 69;
            case 5020:
            case 5023:
            case 5026:
                return 168;
            case 5030:
                return 143;
            case 5050:
            case 5053:
            case 5056:
                return 100;
            case 5060:
                return 126;
            case 6010:
            case 6013:
            case 6016:
                return 69;
            case 6020:
            case 6023:
            case 6026:
                return 168;
            default:
                return 0;
        }
    }

    public static final int GROUP_EVENT_2008 = 2008;

    /**
     * infoById is the catalogue of every quest the app has a template for: buildQuestInfos takes
     * its entries from here, and the add-task dialog lists them by book.
     */
    private void loadQuestCatalog() {
        // A template without quest_id gets id 0 from optInt. A repeated quest id replaces the
        // earlier entry in infoById.
        for (JSONObject template : Quest.getTemplates()) {
            BookEntry entry = new BookEntry(template.optInt("quest_id"));
            entry.setQuestId(entry.questId);
            entry.title = template.optString("name");
            // The bookName that setQuestId derived serves as the default when the template has no
            // book_name.
            entry.bookName = template.optString("book_name", entry.bookName);
            entry.remark = template.optString("detail");
            entry.subtitle = template.optString("subtitle");
            entry.tag = template.optString("tag");
            entry.json = template;
            infoById.put(entry.questId, entry);
        }
    }

    // The course good that a quest belongs to comes with its template; 0 for none.
    public int getQuestGoodId(int questId) {
        BookEntry entry = infoById.get(questId);
        return entry == null || entry.json == null ? 0 : entry.json.optInt("good_id");
    }

    // UserSyncManager stores the gender at login (setStoredGender) and keeps no getter of its own.
    public int getUserGender() {
        return AppPreferences.getUserGender();
    }

    // The learn reminder is the only notification setting the app keeps.
    public boolean isNotificationMuted() {
        return !AppPreferences.isRemindLearn();
    }

    // Scene quests come with the app's own templates and follow the book's scenes; class quests
    // are run by the server.
    public boolean isSceneQuest(int questId) {
        return !Quest.isClassQuest(questId);
    }

    // markElementSeen stamps an element the first time the user opens it.
    public boolean isElementUnlocked(int elementId) {
        return AppPreferences.getElementTimestamp(elementId) != 0;
    }

    /**
     * The points a mission pays, as getMissionInfo words them; SyncTask adds them offline when the
     * reward could not be claimed from the server.
     */
    public int getMissionPoint(int missionId) {
        Map<String, String> info = getMissionInfo(missionId, StudyHolder.studyProgress.getSceneCount());
        // Every point string in getMissionInfo is a decimal number, so parseInt succeeds for any
        // id. The scene count changes only the title text, not the points.
        return Integer.parseInt(info.get("point"));
    }
}
