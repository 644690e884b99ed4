/*
 * Holds a group voice conversation: the list of group messages, the user's own current message,
 * and the per-line voice entries ([line index, value]) and role entries parsed from that message's
 * JSON messageText. Edits go through putVoiceLine, putRole and the remove methods, which change
 * the live voiceList and roleList. saveAll snapshots those lists and writes them back as JSON into
 * the current message; restoreAll discards edits by copying the snapshots back. rebuildLineItems
 * parses every message's voice_list into MatchItem entries keyed by user and line, each with a
 * playback URL.
 */
package com.bradedex.play.presenter;

import android.text.TextUtils;

import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.MatchItem;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessagePresenter {
	private ArrayList<GroupMessageItem> messageList = new ArrayList<>();
	private ArrayList<String> urlList = new ArrayList<>();

	// 是否有声音/声音多少
	private ArrayList<ArrayList<Number>> voiceList = new ArrayList<>();
	/**
	 * Snapshot filled by saveAll and parseCurrentMessage and copied back by restoreAll. It shares
	 * inner lists with voiceList, which stays intact because edits replace whole entries instead
	 * of changing them.
	 */
	private ArrayList<ArrayList<Number>> savedVoiceList = new ArrayList<>();

	// 是否都选好了角色
	private Map<Integer, ArrayList<Integer>> roleList = new HashMap<>();
	/**
	 * Keyed by role index, each value being the role's list from all_role_list with its negative
	 * marker kept; getRoleIds and isRoleComplete read this saved copy, not unsaved edits.
	 */
	private Map<Integer, ArrayList<Integer>> savedRoleList = new HashMap<>();

	// user_id + line_idx => item(包含voice_url)
	private Map<String, MatchItem> lineItems;

	private GroupMessageItem currentMessage;

	/**
	 * An entry matches on its first element alone; empty entries are skipped and a null list gives
	 * false.
	 */
	private boolean containsVoiceLine(ArrayList<ArrayList<Number>> voice_list, int line_index) {
		if (null == voice_list) {
			return false;
		}
		for (int i = 0; i < voice_list.size(); i++) {
			ArrayList<Number> voice = voice_list.get(i);
			if (voice.size() > 0) {
				int idx = voice.get(0).intValue();
				if (idx == line_index) {
					return true;
				}
			}
		}
		return false;
	}

	private void restoreRoles() {
		roleList.clear();
		roleList.putAll(savedRoleList);
	}

	private void restoreVoices() {
		voiceList.clear();
		voiceList.addAll(savedVoiceList);
	}

	private void saveRoles() {
		savedRoleList.clear();
		savedRoleList.putAll(roleList);
	}

	private void saveVoices() {
		savedVoiceList.clear();
		savedVoiceList.addAll(voiceList);
	}

	private void buildLineItems(GroupMessageItem msgItem) {
		if (null == msgItem) {
			return;
		}
		String json_data = msgItem.messageText;
		try {
			JSONObject objList = new JSONObject(json_data);
			JSONArray voiceList = objList.getJSONArray("voice_list");
			for (int i = 0; i < voiceList.length(); i++) {
				JSONArray voice_item = voiceList.getJSONArray(i);

				MatchItem item = new MatchItem();
				item.userId = msgItem.userId;
				item.msgId = msgItem.msgId;
				item.msgTime = msgItem.msgTime;
				item.userAvatar = AvatarHelper.getAvatarUriForUser(msgItem.userId, msgItem.gender).toString();
				item.nickname = msgItem.userName;
				item.voiceId = msgItem.voiceId;
				item.lineIdx = voice_item.getInt(0);
				item.duration = (float)voice_item.getDouble(1);
				// For the user's own messages the builder depends on whether the current message
				// is recalled: the online builder when not recalled, the local one otherwise;
				// other users' lines always use the local builder.
				if (msgItem.userId == PresenterHolder.getPresenter().getUserNumber() && !isRecalled()) {
					// My own voice lines
					item.voiceUrl = AppUtil.buildAliyunGroupVoiceUrl(item.userId, item.voiceId, item.lineIdx);
				}
				else {
					item.voiceUrl = AppUtil.buildGroupVoiceUrl(item.userId, item.voiceId, item.lineIdx);
				}
				// Key the line item by user and line
				String key = String.format("user_id%d-line_idx-%d", item.userId, item.lineIdx);
				lineItems.put(key, item);
			}
		} catch (Exception e) {
			// A malformed entry ends parsing of this message only; items already added stay in
			// lineItems.
			e.printStackTrace();
		}
	}

	/**
	 * Only entries with at least two elements count; an unmatched line gives 0, which
	 * hasVoiceVolume reads as no volume.
	 */
	private float findVoiceVolume(ArrayList<ArrayList<Number>> voice_list, int line_index) {
		for (int i = 0; i < voice_list.size(); i++) {
			ArrayList<Number> voice = voice_list.get(i);
			if (voice.size() > 1) {
				int idx = voice.get(0).intValue();
				if (idx == line_index) {
					return voice.get(1).floatValue();
				}
			}
		}
		return 0.0f;
	}

	// ------------------
	// Public interfaces,
	// leave only Get methods here, do NOT touch root data here.
	// ------------------

	public boolean hasSavedVoiceLine(int line_idx) {
		return containsVoiceLine(savedVoiceList, line_idx);
	}

	public boolean hasVoiceVolume(int line_idx) {
		// Needs a positive value in the live list and is false whenever there is no current
		// message.
		return (findVoiceVolume(voiceList, line_idx) > 0.0f) && (null != currentMessage);
	}

	public boolean hasRole(int role_idx) {
		return roleList.containsKey(role_idx);
	}

	public boolean hasCurrentMessage() {
		return currentMessage != null;
	}

	public boolean hasUrls() {
		return (null != urlList) && (urlList.size() > 0);
	}

	/**
	 * Ids of zero or less are ignored. Example: [5, 0, 7] with only 5 in messageList gives [7].
	 */
	public ArrayList<Integer> filterMissingMsgIds(ArrayList<Integer> msgIdList) {
		ArrayList<Integer> missing_msgs = new ArrayList<>();
		for (int one_id : msgIdList) {
			if (one_id > 0) {
				GroupMessageItem one_msg = findMessageById(one_id);
				if (null == one_msg) {
					missing_msgs.add(one_id);
				}
			}
		}
		return missing_msgs;
	}

	public boolean isRoleComplete(int role_idx) {
		ArrayList<Integer> msg_ids = getRoleIds(role_idx);
		return containsAllMsgIds(msg_ids);
	}

	/**
	 * A null or empty list counts as complete. Ids of zero or less are skipped, which drops the
	 * negative role marker that getRoleIds includes, and the current message's id counts as
	 * present even when it is not in messageList.
	 */
	public boolean containsAllMsgIds(List<Integer> msgIdList) {
		if ((null != msgIdList) && !msgIdList.isEmpty()) {
			List<Integer> my_msg_ids = getMessageIds();
			for (int id : msgIdList) {
				if (id > 0 && !my_msg_ids.contains(id) && (id != getCurrentMsgId())) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean hasLineItem(String key) {
		return (null != key) && (null != lineItems) && lineItems.containsKey(key);
	}

	public boolean isRecalled() {
		return (null != currentMessage) && (currentMessage.msgType == 4);
	}

	// ------------------
	// Public interfaces,
	// leave Set or other operations to modify root data here
	// ------------------

	public void clearVoices() {
		voiceList.clear();
		roleList.clear();
	}

	/**
	 * old must not be null; every message with its id is removed.
	 */
	public void removeMessage(GroupMessageItem old) {
		for (int i = 0; i < messageList.size(); i++) {
			GroupMessageItem item = messageList.get(i);
			if ((null != item) && (item.msgId == old.msgId)) {
				// The i-- keeps the loop from skipping the element that shifts into slot i.
				messageList.remove(i--);
			}
		}
	}

	/**
	 * Only the first entry with two or more elements and that line index is removed.
	 */
	public void removeVoiceLine(int line_idx) {
		if ((null != voiceList) && (voiceList.size() > 0)) {
			for (ArrayList<Number> item: voiceList) {
				if ((item.size() > 1) && (item.get(0).intValue() == line_idx)) {
					// Returning right after remove keeps the for-each iterator from advancing over
					// a changed list, which would throw ConcurrentModificationException.
					voiceList.remove(item);
					return;
				}
			}
		}
	}

	/**
	 * Voice lines of the listed indexes go first, then the role entry; both changes stay unsaved
	 * until saveAll.
	 */
	public void removeRole(int role_idx, List<Integer> lineInxList) {
		if ((null != lineInxList) && lineInxList.size() > 0) {
			for (int line_idx : lineInxList) {
				removeVoiceLine(line_idx);
			}
		}

		if ((null != roleList) && roleList.size() > 0 && roleList.containsKey(role_idx)) {
			roleList.remove(role_idx);
		}
	}

	/**
	 * Every message with old's id is replaced in place, keeping its position.
	 */
	public void replaceMessage(GroupMessageItem old, GroupMessageItem latest) {
		for (int i = 0; i < messageList.size(); i++) {
			GroupMessageItem item = messageList.get(i);
			if ((null != item) && (item.msgId == old.msgId)) {
				messageList.set(i, latest);
			}
		}
	}

	// This is used for discard edited data
	public void restoreAll() {
		// Only voices and roles return to the snapshot; the current message's messageText keeps
		// what the last save wrote.
		restoreVoices();
		restoreRoles();
	}

	/**
	 * Only the first item of myMsgPart becomes the current message, and line items are rebuilt
	 * after parsing so they include it. A null msgList leaves messages and current message
	 * unchanged; a null urlList keeps the old URLs.
	 */
	public void setMessageData(ArrayList<GroupMessageItem> msgList, ArrayList<GroupMessageItem> myMsgPart, ArrayList<String> urlList) {
		if (null != msgList) {
			if (null == messageList) {
				messageList = new ArrayList<>();
			}
			else {
				messageList.clear();
			}
			messageList.clear();
			messageList.addAll(msgList);

			// Parse current message
			if ((null != myMsgPart) && (myMsgPart.size() > 0)) {
				parseCurrentMessage(myMsgPart.get(0));
			}

			rebuildLineItems();
		}
		if (null != urlList) {
			if (null == this.urlList) {
				this.urlList = new ArrayList<>();
			}
			else {
				this.urlList.clear();
			}
			this.urlList.clear();
			this.urlList.addAll(urlList);
		}
	}

	public void setCurrentMessage(GroupMessageItem item) {
		currentMessage = item;
	}

	/**
	 * The current message and its voice and role state are left as they are.
	 */
	public void setMessageList(List<GroupMessageItem> msgList) {
		if (null != msgList) {
			if (null == messageList) {
				messageList = new ArrayList<>();
			}
			else {
				messageList.clear();
			}
			messageList.clear();
			messageList.addAll(msgList);
			rebuildLineItems();
		}
	}

	/**
	 * The item becomes the current message and its JSON replaces voice and role state; it is not
	 * appended to messageList.
	 */
	public void addMessage(GroupMessageItem msgItem) {
		if (null != msgItem) {
			parseCurrentMessage(msgItem);
			rebuildLineItems();
		}
	}

	/**
	 * Changes the current message object itself; existing line items keep the old msgId until the
	 * next rebuildLineItems.
	 */
	public void setCurrentMsgId(int msg_id) {
		if (null != currentMessage) {
			currentMessage.msgId = msg_id;
		}
	}

	public void setCurrentMsgTime(String msg_time) {
		if (null != currentMessage) {
			currentMessage.msgTime = msg_time;
		}
	}

	/**
	 * The list is stored as given, so later caller changes to it show up here.
	 */
	public void putRole(int role_idx, ArrayList<Integer> all_role_list) {
		roleList.put(role_idx, all_role_list);
	}

	public void saveAll() {
		saveVoices();
		saveRoles();
		// Saving comes first, then the JSON is rebuilt from the live lists, so the stored
		// messageText and the saved copies match.
		if (null != currentMessage) {
			// update json data
			currentMessage.messageText = toJsonString();
			// This rebuild picks up the current message's new messageText.
			rebuildLineItems();
		}
	}

	public void putVoiceLine(ArrayList<Number> voiceInfo) {
		// Only two-element entries are accepted, and the first element must be an Integer for the
		// cast. An existing entry for that line is removed and the new one appended at the end;
		// toJsonString restores line order by sorting.
		if ((null != voiceInfo) && (voiceInfo.size() == 2)) {
			int idx = (Integer) voiceInfo.get(0);
			// Remove if exists
			for (int i = 0; i < voiceList.size(); i++) {
				ArrayList<Number> voice = voiceList.get(i);
				if (voice.get(0).intValue() == idx) {
					voiceList.remove(voice);
					break;
				}
			}
			voiceList.add(voiceInfo);
		}
	}

	public void markRecalled() {
		if (null != currentMessage) {
			// Type 4 is what isRecalled checks; after the next rebuild the user's own lines get
			// URLs from the local builder.
			currentMessage.msgType = 4;
		}
	}

	/**
	 * Messages are built first and the current message last, so its items win on any shared user
	 * and line key.
	 */
	public void rebuildLineItems() {
		if (null == lineItems) {
			lineItems = new HashMap<>();
		}
		else {
			lineItems.clear();
		}
		for (int i = 0; i < messageList.size(); i++) {
			GroupMessageItem item = messageList.get(i);
			buildLineItems(item);
		}
		if (null != currentMessage) {
			buildLineItems(currentMessage);
		}
	}

	public void parseCurrentMessage(GroupMessageItem msgItem) {
		if (null != msgItem) {
			currentMessage = msgItem;
			// With empty messageText, the earlier voice and role state is kept. Each list is replaced
			// only when its key is present.
			if (!TextUtils.isEmpty(currentMessage.messageText)) {
				try {
					JSONObject jsonObject = new JSONObject(currentMessage.messageText);
					if (jsonObject.has("voice_list")) {
						JSONArray voice_list = jsonObject.getJSONArray("voice_list");
						voiceList.clear();
						savedVoiceList.clear();
						for (int i = 0; i < voice_list.length(); i++) {
							JSONArray item = voice_list.getJSONArray(i);
							ArrayList<Number> new_items = new ArrayList<>();
							// Entries with fewer than two elements are dropped; the first element
							// is kept as an int and the second as a float.
							if (item.length() > 1) {
								new_items.add(item.getInt(0));
								new_items.add((float) item.getDouble(1));
								savedVoiceList.add(new_items);
							}
						}
						voiceList.addAll(savedVoiceList);
					}
					if (jsonObject.has("all_role_list")) {
						roleList.clear();
						savedRoleList.clear();
						JSONArray role_list = jsonObject.getJSONArray("all_role_list");
						for (int i = 0; i < role_list.length(); i++) {
							JSONArray item = role_list.getJSONArray(i);
							ArrayList<Integer> new_items = new ArrayList<>();
							int role_idx = 0;
							for (int j = 0; j < item.length(); j++) {
								int one = item.getInt(j);
								// A negative element marks the role: [-2, 15, 18] is stored under
								// key 2 with all three values kept. A list with no negative
								// element goes under key 0, and a later list with the same key
								// replaces the earlier one.
								if (one < 0) {
									role_idx = -one;
								}
								new_items.add(item.getInt(j));
							}
							savedRoleList.put(role_idx, new_items);
						}
						roleList.putAll(savedRoleList);
					}
				} catch (Exception e) {
					// A parse failure is only logged; lists cleared before it keep only what was
					// added up to that point.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Line items are not rebuilt here, so they still hold the removed messages until
	 * rebuildLineItems runs.
	 */
	public void clearMessages() {
		if (null != messageList) {
			messageList.clear();
		}
	}

	// ------------------
	// Public interfaces,
	// All Get methods are here, do NOT touch root data here.
	// ------------------
	public boolean hasLineItemValue(String key) {
		// Unlike hasLineItem, this also requires a non-null value.
		return (null != lineItems)
				&& lineItems.containsKey(key)
				&& (null != lineItems.get(key));
	}

	/**
	 * Order follows the HashMap and is not fixed.
	 */
	public List<String> getAllVoiceUrls() {
		List<String> urls = new ArrayList<>();
		if (null != lineItems) {
			for (MatchItem item: lineItems.values()) {
				urls.add(item.voiceUrl);
			}
		}
		return urls;
	}

	public GroupMessageItem findMessageById(int msg_id) {
		for (GroupMessageItem item: messageList) {
			if ((null != item) && (item.msgId == msg_id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Ids of zero or less are left out.
	 */
	public List<Integer> getMessageIds() {
		List<Integer> ids = new ArrayList<>();
		for (GroupMessageItem one: messageList) {
			if ((null != one) && (one.msgId > 0)) {
				ids.add(one.msgId);
			}
		}
		return ids;
	}

	/**
	 * Returns the live list, so caller changes act on this presenter's data.
	 */
	public List<GroupMessageItem> getMessageList() {
		return messageList;
	}

	/**
	 * Sorts voiceList in place by line index, then writes roles in the map's iteration order
	 * without their keys; the negative marker inside each role list lets parseCurrentMessage
	 * recover the key. Example: [[3, 1.5], [1, 0.8]] is written as "voice_list":[[1,0.8],[3,1.5]].
	 */
	public String toJsonString() {
		// Sort ArrayList ASC
		Collections.sort(voiceList, new Comparator<ArrayList<Number>>() {
			public int compare(ArrayList<Number> o1, ArrayList<Number> o2) {
				int e1 = o1.size() > 0 ? o1.get(0).intValue() : 0;
				int e2 = o2.size() > 0 ? o2.get(0).intValue() : 0;
				return e1 - e2;
			}
		});

		try {
			JSONObject jsonObject = new JSONObject();

			JSONArray line_array = new JSONArray();
			for (int i = 0; i < voiceList.size(); i++) {
				JSONArray line_item = new JSONArray();
				ArrayList<Number> line_data = voiceList.get(i);
				for (int j = 0; j < line_data.size(); j++) {
					line_item.put(line_data.get(j));
				}
				line_array.put(line_item);
			}

			JSONArray role_array = new JSONArray();
			for (ArrayList<Integer> role_data: roleList.values()) {
				JSONArray role_item = new JSONArray();
				for (int i = 0; i < role_data.size(); i++) {
					role_item.put(role_data.get(i));
				}
				role_array.put(role_item);
			}
			jsonObject.put("voice_list", line_array);
			jsonObject.put("all_role_list", role_array);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException; saveAll would then store an empty messageText.
		return "";
	}

	public GroupMessageItem getCurrentMessage() {
		return currentMessage;
	}

	public List<String> getUrlList() {
		return urlList;
	}

	/**
	 * Returns a copy from the saved role map, so edits made since the last save are not reflected.
	 */
	public ArrayList<Integer> getRoleIds(int role_idx) {
		ArrayList<Integer> msgIds = new ArrayList<>();
		if (savedRoleList.containsKey(role_idx)) {
			msgIds.addAll(savedRoleList.get(role_idx));
		}
		return msgIds;
	}

	public int getCurrentMsgId() {
		return (null != currentMessage) ? currentMessage.msgId : 0;
	}

	public String getCurrentMsgTime() {
		return (null != currentMessage) ? currentMessage.msgTime : "";
	}

	public int getCurrentUserId() {
		return (null != currentMessage) ? currentMessage.userId : 0;
	}

	public String getCurrentName() {
		return (null != currentMessage) ? currentMessage.userName : "";
	}

	public MatchItem getLineItem(String key) {
		return (null != lineItems) ? lineItems.get(key) : null;
	}

	/**
	 * currentMessage must be set, or this throws NullPointerException; it is the builder own lines
	 * use when not recalled.
	 */
	public String getOnlineVoiceUrl(int line_idx) {
		return AppUtil.buildAliyunGroupVoiceUrl(currentMessage.userId, currentMessage.voiceId, line_idx);
	}

	/**
	 * Same requirement; this builder serves other users' lines and own lines once recalled.
	 */
	public String getLocalVoiceUrl(int line_idx) {
		return AppUtil.buildGroupVoiceUrl(currentMessage.userId, currentMessage.voiceId, line_idx);
	}

	public int getCurrentRoleId() {
		// -1 signals no current message.
		return (null != currentMessage) ? currentMessage.voiceId : -1;
	}

	/**
	 * Same lookup as findVoiceVolume, without the current-message check of hasVoiceVolume.
	 */
	public float getVoiceVolume(int line_inx) {
		for (int i = 0; i < voiceList.size(); i++) {
			ArrayList<Number> voice = voiceList.get(i);
			if (voice.size() > 1) {
				int idx = voice.get(0).intValue();
				if (idx == line_inx) {
					return voice.get(1).floatValue();
				}
			}
		}
		return 0.0f;
	}

	/**
	 * Checks the live list, unlike hasSavedVoiceLine, which checks the last saved snapshot.
	 */
	public boolean hasVoiceLine(int line_idx) {
		return containsVoiceLine(voiceList, line_idx);
	}
}
