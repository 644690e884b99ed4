package com.bradedex.play.presenter;

import app.network.ErrorMessages;

import com.bradedex.voltmemomobile.PackCore.SyncManager.SyncException;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Quest state and sync-server calls for quests, follow data, group messages and likes.
public class QuestSyncPresenter extends UserSyncManager {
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

	protected ArrayList<Integer> completedQuestIds;// 已完成的sorted quest id
	protected ArrayList<Integer> filteredQuestIds;

	protected ArrayList<BookEntry> questList;
	private ArrayList<Integer> missionIds = new ArrayList<Integer>();

	protected ArrayList<Quest> activeQuests;

	protected ArrayList<Quest> quests = new ArrayList<Quest>();
	
	private int nextUserVoiceId;
	private String nextUserVoiceUrl;
	private int groupEvalStat;
	private int userGroupLikeNum;
	private int userTotalGroupLikeNum;
	private int groupLikeNumCache;
	private String bookName;
	private ArrayList<Integer> activeQuestIds = new ArrayList<Integer>();
	private ArrayList<Integer> cachedQuestIds = new ArrayList<Integer>();
	private Set<Integer> questIdSet = new HashSet<Integer>();

	private Map<Integer, BookEntry> infoById;

	public QuestSyncPresenter() {
		ArrayList<Integer> list = getQuestIdList();
		questIdSet.addAll(list);
	}

	/**
	 * 添加qid并排序，然后移除该quest
	 * 
	 * @param quest_id
	 */
	private void addCompletedQuest(int quest_id) {
		completedQuestIds.add(quest_id);
		// Re-sort after each append so the binary search in containsQuest stays valid. A repeated
		// id is stored twice, and lookups still find it.
		Collections.sort(completedQuestIds);
		setSortedIds(completedQuestIds);
		// The quest is removed only after the updated completed list has been saved through
		// setSortedIds.
		removeQuest(quest_id);
	}

	/**
	 * 
	 * @param voice_list：先sort，然后组成json
	 * @param likeMsgList
	 */
	private String buildLikeDetailJson(ArrayList<ArrayList<Number>> voice_list,
			ArrayList<GroupMessageItem> likeMsgList) {

		// Sorts the caller's list in place by the first number of each entry, with an empty entry
		// ranked as 0. For example, [[5,1],[],[2,9]] becomes [[],[2,9],[5,1]].
		Collections.sort(voice_list, new Comparator<ArrayList<Number>>() {

			@Override
			public int compare(ArrayList<Number> o1, ArrayList<Number> o2) {
				return (o1.size() > 0 ? o1.get(0).intValue() : 0)
						- (o2.size() > 0 ? o2.get(0).intValue() : 0);
			}
		});

		// The result has this shape:
		// {"role_data":{"voice_list":[[...],...]},"like_detail":{"msg_list":[{"msg_id":..,"user_id":..,"user_voice_id":..}]}}.
		// On a JSON error the empty string is returned, so callers must check for it.
		try {
			JSONObject root = new JSONObject();

			JSONObject roleDataObj = new JSONObject();
			JSONArray voiceArray = new JSONArray();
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
			for (GroupMessageItem item : likeMsgList) {
				JSONObject likeObj = new JSONObject();
				likeObj.put("msg_id", item.msgId);
				likeObj.put("user_id", item.userId);
				likeObj.put("user_voice_id", item.userVoiceId);
				likeArray.put(likeObj);
			}
			likeDetailObj.put("msg_list", likeArray);

			root.put("role_data", roleDataObj);
			root.put("like_detail", likeDetailObj);

			return root.toString();

		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void markElementSeen(int element_id) {
		AppPreferences.recordElementTime(element_id);
	}

	private boolean isQuestUnlocked(int quest_id) {

		// Quests in each chain unlock in steps: the second needs the first completed, and the
		// third needs both. For example, 5016 needs 5010 and 5013. Any id not listed here is
		// always unlocked.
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

	public boolean fetchCurrentQuestList(List<Quest> quest_list) {
		// In offline mode a successful offline login is required first; otherwise false is
		// returned without any request.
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

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {
				// The whole succ reply is handed on, and its fields are read there rather than
				// here.
				onServerConfigParsed(replyJsonObj);
				return true;

			} else {
				// A non-succ reply becomes a SyncException whose code is parsed from the "code"
				// string, so the reply must hold it as a decimal number.
				String msg = replyJsonObj.getString("msg");
				String code = replyJsonObj.getString("code");
				throw new SyncException(msg, Integer.parseInt(code));
			}

		} catch (SyncException e) {
			// Both failure paths end in false: sync errors go to handleSyncError, and malformed
			// JSON sets error code 33.
			handleSyncError(e);

		} catch (JSONException e) {
			ErrorMessages.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}

	public boolean containsQuest(int quest_id) {
		if (completedQuestIds.size() == 0)
			return false;

		// Binary search is only correct while completedQuestIds stays in ascending order, which
		// addCompletedQuest restores after every add. The empty check just returns early, since an
		// empty list would also give a negative index.
		return Collections.binarySearch(completedQuestIds, quest_id) >= 0;
	}

	public boolean containsQuestRecord(int quest_id) {
		BookEntry en = new BookEntry(quest_id);
		en.questId = quest_id;
		if (questList.size() == 0)
			return false;

		// questList must be sorted in the order BookEntry compares, and the probe entry carries
		// only the quest id. If the list is unsorted, this can return false for ids that are
		// present.
		return Collections.binarySearch(questList, en) >= 0;
	}

	public ArrayList<Quest> getQuestList() {
		// The list is recreated if the field is null, so callers always get a non-null list. It is
		// the field itself, so changes made by the caller show up here.
		if (this.quests == null) {
			this.quests = new ArrayList<Quest>();
		}
		return this.quests;
	}

	/**
	 * A negative user_group_like_num from the last fetchGroupMatchMessages reply counts as
	 * invalid. Before any fetch the field is 0, so this returns false.
	 */
	public boolean isGroupLikeInvalid() {
		return userGroupLikeNum < 0;
	}

	public boolean fetchFollowData(int msg_id_min, int msg_id_max,
			List<UserPlayData> followTotal, Map<Integer, PlayData> followPlayMap) {
		// Unlike the other requests, no offline login is tried before calling the server.
		try {

			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("cmd", "get_follow_data");
			pairs.put("msg_id_max", String.format("%d", msg_id_max));
			pairs.put("msg_id_min", String.format("%d", msg_id_min));

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {

				// A missing or null follow_data still counts as success, with nothing added.
				if (replyJsonObj.has("follow_data")
						&& !replyJsonObj.isNull("follow_data")) {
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
						fMsg.userId = uid;
						fMsg.userVoiceId = voiceId;
						fMsg.msgData = msg_data;

						// followTotal is appended to and never cleared, so earlier entries stay
						// and also receive the name and gender updates below.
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

						// A repeated play_id replaces the earlier PlayData.
						followPlayMap.put(play_id, pData);
					}

					for (int i = 0; i < user_info_list.length(); i++) {
						JSONObject userJson = user_info_list.getJSONObject(i);
						int u_id = userJson.getInt("user_id");
						String u_name = userJson.getString("user_name");
						int u_gen = userJson.getInt("user_gender");

						// Name and gender are copied onto every message by that user. Messages
						// whose user has no entry keep their defaults.
						for (UserPlayData fMsg : followTotal) {
							if (fMsg.userId == u_id) {
								fMsg.userName = u_name;
								fMsg.userGender = u_gen;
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
				// The list is cleared only after the reply says succ, so a failed request leaves
				// the caller's list untouched. A malformed item further on leaves it partly filled
				// and returns false.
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

	public void selectNextQuest() {
		// When all missions have been seen, missionIds is left as it was.
		if (isAllMissionsSeen())
			return;

		// 按顺序找到第一个没见过的
		int acc_qid_array[] = { MISSION_2001, MISSION_2002, MISSION_2003,
				MISSION_2000, MISSION_2004, MISSION_2005, MISSION_2006,
				MISSION_2007, MISSION_2008 };
		// Missions are checked in the listed order, not numerically, so 2000 comes fourth. If
		// every listed mission has been seen, next_qid stays 0 and 0 is stored as the only mission
		// id.
		int next_qid = 0;
		for (int qid : acc_qid_array) {
			if (!isMissionSeen(qid)) {
				next_qid = qid;
				break;
			}
		}

		// After this call missionIds holds exactly one id.
		missionIds.clear();
		missionIds.add(next_qid);
	}

	public int getGroupEvalStat() {
		return groupEvalStat;
	}

	protected void parseActiveQuestDetails(JSONObject replyJsonObj) throws JSONException {
		JSONArray q_detail_list = replyJsonObj
				.getJSONArray("user_active_quest_detail_list");
		ArrayList<Integer> active_quest_id_list = new ArrayList<Integer>();
		if (q_detail_list.length() > 0) {
			// The set drops repeated quest ids, so the filtered list follows HashSet iteration
			// order rather than the server's order.
			Set<Integer> active_quest_id_set = new HashSet<Integer>();
			for (int i = 0; i < q_detail_list.length(); i++) {
				JSONObject q_detail = q_detail_list.getJSONObject(i);
				int quest_id = q_detail.getInt("quest_id");
				active_quest_id_set.add(quest_id);
			}
			active_quest_id_list.addAll(active_quest_id_set);
		}
		setFilteredQuestIds(active_quest_id_list);

		// The list is cleared before it is rebuilt. If a later getInt throws, the exception
		// reaches the caller with activeQuests only partly refilled and the filtered ids already
		// replaced.
		activeQuests.clear();
		if (q_detail_list.length() > 0) {
			for (int i = 0; i < q_detail_list.length(); i++) {
				JSONObject q_detail = q_detail_list.getJSONObject(i);

				int quest_id = q_detail.getInt("quest_id");
				// Only ids present in questList produce a Quest. Each detail entry makes its own
				// Quest, so a quest id repeated in the reply is added more than once.
				for (int j = 0; j < questList.size(); j++) {
					if (quest_id != questList.get(j).questId.intValue()) {
						continue;
					}

					int question_type = q_detail.getInt("quest_day_steps");
					int gain_point = q_detail.getInt("quest_gain_point");
					int quest_open_time = q_detail.getInt("int_quest_open_time");
					int quest_deadline_time = q_detail
							.getInt("int_quest_deadline_time");
					int quest_start_time = q_detail.getInt("int_quest_start_time");
					// optInt gives 0 when the reply has no version code.
					int quest_version_code = q_detail.optInt("quest_version_code");
					Quest quest = new Quest(quest_id);
					if (Quest.hasClassInfo(quest_id)) {
						// class_info may be absent, and it is saved only when parseClassInfo
						// accepts it.
						String class_info = q_detail.optString("class_info");
						if (quest.parseClassInfo(class_info)) {
							AppPreferences.saveClassInfo(quest_id, class_info);
						}
					}
					// A failed init skips just this detail entry, and the outer loop goes on to
					// the next one.
					if (!quest.initQuest(quest_id, question_type)) {
						break;
					}

					quest.setQuestDetail(question_type, gain_point, quest_deadline_time,
							quest_open_time, quest_start_time);
					quest.setVersionCode(quest_version_code);
					activeQuests.add(quest);

					break;
				}
			}
		}

		// This runs after activeQuests is rebuilt, so the book filter sees the fresh list.
		String name = AppPreferences.getBookName();
		filterQuestsByBook(name);
	}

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
			// Sent as the literal text "true" or "false".
			pairs.put("is_put", String.format("%s", put_or_merge ? "true" : "false"));

			String reply = RetryTalkToSyncServer(pairs);

			JSONObject replyJsonObj = new JSONObject(reply);

			String stat = replyJsonObj.getString("stat");
			if (stat.equals("succ")) {

				// These fields are set before the message arrays are parsed. A JSON error further
				// on returns false but leaves them holding the new values.
				nextUserVoiceId = replyJsonObj.getInt("next_user_voice_id");

				JSONArray role_list_array = replyJsonObj.getJSONArray("put_role_urls");
				// URLs are appended without clearing role_url_list, so a reused list keeps its old
				// URLs as well.
				for (int i = 0; i < role_list_array.length(); i++) {
					String url = role_list_array.getString(i);
					role_url_list.add(url);
				}

				userGroupLikeNum = replyJsonObj.getInt("user_group_like_num");
				userTotalGroupLikeNum = replyJsonObj.getInt("user_total_group_like_num");
				reputation = replyJsonObj.getInt("user_group_reputation");
				groupEvalStat = replyJsonObj.getInt("group_eval_stat");

				JSONObject my_msg_json = null;
				// isNull is also true for a missing key, so my_msg ends up with zero or one item.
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
						// The caller's own message is left out of other_msg_list; it is reported
						// separately through my_msg.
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

	protected void refreshQuestList() {
		// Quest info is rebuilt from the ids last saved in preferences, not from the server.
		ArrayList<Integer> cIds = AppPreferences.loadQuestIdList();
		
		buildQuestInfos(cIds);
	}
}
