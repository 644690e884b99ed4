/*
 * Loads a dialog script for playback from cached files under a base URL. readJsonData reads the
 * script JSON, decrypting it when a key was given, and readBreakData reads optional per-line break
 * data; parseData turns both into roles, lines, properties and videos. The static helpers build
 * resource URLs by formatting the base URL into fixed paths. After loading, callers can insert
 * synthetic roles and lines and remove them again; lines inserted at the front are also recorded
 * in extraLines so getRoundId can leave them out. The PlayScript methods expose the parsed state
 * to the player.
 */
package com.bradedex.play.presenter;

import android.text.TextUtils;

import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.model.SpeechItem;
import com.bradedex.play.module.VideoItem;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import app.archive.AesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogPresenter implements TRManager.PlayScript {
    /**
     * UID_DEFAULT and UID_ALL_ROLE are the roleIdx values given to the synthetic roles by
     * addDefaultRole and addAllRole; UID_DEFAULT is also the lineIdx of synthetic lines.
     */
    public static final String AVATAR_DEFAULT = "ic_default_avatar";
    public static final String AVATAR_PLAY_ALL = "ic_avatar_all_role_play";
    public static final int UID_ALL_ROLE = -2;
    public static final int UID_DEFAULT = -1;

    /**
     * Root for every URL and cache path built here; loadDialogData returns false when it is empty.
     */
    private String baseUrl;
    /**
     * Null means plain JSON at getJsonUrl; a non-null key selects the encrypted URL and decryption
     * in readJsonData.
     */
    private String decryptKey;

    /**
     * Synthetic lines inserted at the front of lines are recorded here as well, so getRoundId can
     * count only lines that came from the script.
     */
    private List<SpeechItem> extraLines;
    private List<SpeechItem> lines;
    /**
     * Taken from the break data's "base" field and returned by getScriptName; it is reset to empty
     * when the break data is rejected.
     */
    private String mediaBase;
    private String opening;
    private List<String> properties;

    /**
     * Receives the same synthetic role insertions and removals as roles; parseData never fills it.
     */
    private List<Role> pickerRoles;
    private List<Role> roles;
    private String title;
    /**
     * Defaults to 1 when the JSON has no "version". Version 1 plays one shared dialog audio file,
     * and any other version plays one split file per line.
     */
    private int version;
    private ArrayList<VideoItem> videos;

    /**
     * Without a key the script is read as plain JSON.
     */
    public DialogPresenter(String baseUrl) {
        this(baseUrl, null);
    }

    /**
     * Every list starts empty, so the getters work before any data is loaded.
     */
    public DialogPresenter(String baseUrl, String decryptKey) {
        this.baseUrl = baseUrl;
        roles = new ArrayList<>();
        pickerRoles = new ArrayList<>();
        lines = new ArrayList<>();
        extraLines = new ArrayList<>();
        videos = new ArrayList<>();
        properties = new ArrayList<>();
        this.decryptKey = decryptKey;
    }

    public static String getBlankUrl(String baseUrl) {
        return String.format("", new Object[]{baseUrl});
    }

    public static String getDialogAudioUrl(String baseUrl) {
        return String.format("%s/voices/dialog/audio.mp3", new Object[]{baseUrl});
    }

    /**
     * For example, base "b" and roleId 3 give "b/images/avator/avator_3.png".
     */
    public static String getAvatarUrl(String baseUrl, int roleId) {
        return String.format("%s/images/avator/avator_%d.png", new Object[]{baseUrl, Integer.valueOf(roleId)});
    }

    public static String getVideoUrl(String baseUrl) {
        return String.format("%s/src/video.mp4", new Object[]{baseUrl});
    }

    public static String getJsonUrl(String baseUrl) {
        return String.format("%s/json.txt", new Object[]{baseUrl});
    }

    public static String getEncryptedJsonUrl(String baseUrl) {
        return String.format("", new Object[]{baseUrl});
    }

    public static String getBackgroundUrl(String baseUrl, String url) {
        return String.format("%s/images/bg/%s", new Object[]{baseUrl, url});
    }

    public static String getHintUrl(String baseUrl, String url) {
        return String.format("%s/images/bg/%s", new Object[]{baseUrl, url});
    }

    public static String getSplitAudioUrl(String baseUrl, int uid) {
        return String.format("%s/voices/dialog/split/%d.mp3", new Object[]{baseUrl, Integer.valueOf(uid)});
    }

    public static String getBreakDataUrl(String baseUrl) {
        return String.format("%s/break.dat", new Object[]{baseUrl});
    }

    /**
     * Reads the cached copy of break.dat. It returns null when the file text is empty or is not
     * valid JSON.
     */
    private JSONObject readBreakData() {
        try {
            String fileContent = AppUtil.readFileText(PlayPresenter.getCachePath(getBreakDataUrl(this.baseUrl)));
            if (!TextUtils.isEmpty(fileContent)) {
                return new JSONObject(fileContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a key, the text is decrypted before parsing. decrypt returns its input unchanged on
     * failure, so the original text is then parsed as it is. Empty text or a JSON error yields
     * null.
     */
    private JSONObject readJsonData() {
        try {
            String fileContent = AppUtil.readFileText(PlayPresenter.getCachePath(getJsonUrlFor(this.baseUrl)));
            if (!TextUtils.isEmpty(fileContent)) {
                if (this.decryptKey != null) {
                    return new JSONObject(decrypt(fileContent, this.decryptKey));
                }
                return new JSONObject(fileContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selects which cached file readJsonData reads, depending on whether a decryption key was
     * supplied.
     */
    public String getJsonUrlFor(String baseUrl) {
        if (this.decryptKey != null) {
            return getEncryptedJsonUrl(baseUrl);
        }
        return getJsonUrl(baseUrl);
    }

    /**
     * Returns an empty string rather than null when the "video" property is absent.
     */
    public String getVideoPath() {
        if (hasVideo()) {
            return getVideoUrl(this.baseUrl);
        }
        return "";
    }

    public String getVideoUrlIfAllowed() {
        if (hasBlankProperty()) {
            return getBlankUrl(this.baseUrl);
        }
        return "";
    }

    public boolean hasBlankProperty() {
        return this.properties.contains("");
    }

    public boolean hasVideo() {
        return this.properties.contains("video");
    }

    // Parses space-separated triples (start, length, extra) and maps every character to the breaks covering it.
    public void applyBreakData(SpeechItem speechItem, String idxPairStr) {
        // An empty break string leaves the item unchanged.
        if (!TextUtils.isEmpty(idxPairStr)) {
            String kanaText = speechItem.content;
            // Breaks are applied only when content equals the kanji text derived from contentNote,
            // so character positions in both match.
            if (kanaText.equals(FuriganaUtils.getKanjiText(speechItem.contentNote))) {
                String[] idxPair = idxPairStr.split(" ");
                // A token count that is not a multiple of three is ignored. A non-numeric token
                // makes parseInt throw, which propagates to parseData's catch and makes it return
                // false.
                if (idxPair.length % 3 == 0) {
                    List<int[]> breaks = new ArrayList<>();
                    int i = 0;
                    while (i < idxPair.length) {
                        breaks.add(new int[]{Integer.parseInt(idxPair[i]), Integer.parseInt(idxPair[i + 1]), Integer.parseInt(idxPair[i + 2])});
                        i += 3;
                    }
                    speechItem.breaks = breaks;
                    // One list per character of content, holding the indexes of every break that
                    // covers that character.
                    List<ArrayList<Integer>> charBreaks = new ArrayList<>();
                    for (int charIdx = 0; charIdx < kanaText.length(); charIdx++) {
                        charBreaks.add(new ArrayList<>());
                    }
                    for (int breakIdx = 0; breakIdx < breaks.size(); breakIdx++) {
                        int[] breakInfo = breaks.get(breakIdx);
                        int startIdx = breakInfo[0];
                        int toIdx = startIdx + breakInfo[1];
                        // A range running past the end of the text is clipped to the text length.
                        for (int charIdx = startIdx; charIdx < toIdx && charIdx < charBreaks.size(); charIdx++) {
                            charBreaks.get(charIdx).add(Integer.valueOf(breakIdx));
                        }
                    }
                    // Each entry is [charIdx, charIdx+1, mode, breakIdx...]. Characters covered by
                    // no break get no entry. The third value of each triple is stored in breaks
                    // but not used here. Example: "0 2 0 1 2 0" on three characters gives
                    // [0,1,1,0], [1,2,3,0,1] and [2,3,2,1].
                    List<int[]> gradientLines = new ArrayList<>();
                    for (int charIdx = 0; charIdx < charBreaks.size(); charIdx++) {
                        ArrayList<Integer> breakIdxs = charBreaks.get(charIdx);
                        if (breakIdxs.size() > 0) {
                            int firstIdx = breakIdxs.get(0).intValue();
                            int[] charGradientInfo = new int[(breakIdxs.size() + 3)];
                            charGradientInfo[0] = charIdx;
                            charGradientInfo[1] = charIdx + 1;
                            if (breakIdxs.size() == 1) {
                                // A single covering break gives mode 1 for even break indexes and
                                // 2 for odd ones, so adjacent breaks alternate.
                                charGradientInfo[2] = (firstIdx % 2) + 1;
                                charGradientInfo[3] = breakIdxs.get(0).intValue();
                            } else {
                                // Mode 3 marks a character where breaks overlap; all covering
                                // break indexes follow.
                                charGradientInfo[2] = 3;
                                for (int j = 0; j < breakIdxs.size(); j++) {
                                    charGradientInfo[j + 3] = breakIdxs.get(j).intValue();
                                }
                            }
                            gradientLines.add(charGradientInfo);
                        }
                    }
                    speechItem.charGradients = gradientLines;
                }
            }
        }
    }

    /**
     * Returns false when baseUrl is empty, when the JSON cannot be read or parsed, or when
     * parseData fails.
     */
    public boolean loadDialogData() {
        if (!TextUtils.isEmpty(this.baseUrl) && parseData(readJsonData())) {
            return true;
        }
        return false;
    }

    /**
     * The pickerRoles front entry is dropped without checking it, while the roles front entry is
     * dropped only if it is the default role. Both rely on addDefaultRole having inserted at index
     * 0.
     */
    public void removeDefaultRole() {
        if (this.pickerRoles.size() > 0) {
            this.pickerRoles.remove(0);
        }
        if (this.roles.get(0) != null && this.roles.get(0).isDefault) {
            this.roles.remove(0);
        }
    }

    /**
     * Removes only the first all-role entry in each list. Leaving the loop right after the removal
     * stops iteration over the list that was just modified.
     */
    public void removeAllRole() {
        for (Role role : this.pickerRoles) {
            if (role != null && role.isAllRole) {
                this.pickerRoles.remove(role);
                break;
            }
        }
        for (Role role : this.roles) {
            if (role != null && role.isAllRole) {
                this.roles.remove(role);
                return;
            }
        }
    }

    /**
     * Undoes a front insertion. The extraLines front entry is always dropped, but the lines front
     * entry is dropped only when it is an end line.
     */
    public void removeFirstLine() {
        if (this.extraLines.size() > 0) {
            this.extraLines.remove(0);
        }
        if (this.lines.get(0).isEndLine) {
            this.lines.remove(0);
        }
    }

    /**
     * Returns null for an index outside the list rather than throwing.
     */
    @Override
    public Role getRoleAt(int index) {
        if (this.roles == null || index < 0 || index >= this.roles.size()) {
            return null;
        }
        return this.roles.get(index);
    }

    @Override
    public ArrayList<VideoItem> getVideoItems() {
        return this.videos;
    }

    /**
     * Linear scan that returns the first role with a matching roleIdx. Synthetic roles are found
     * through UID_DEFAULT and UID_ALL_ROLE.
     */
    @Override
    public Role getRoleById(int roleId) {
        for (Role role : this.roles) {
            if (role.roleIdx == roleId) {
                return role;
            }
        }
        return null;
    }

    /**
     * True exactly when one valid role exists, and synthetic roles count toward that. addAllRole
     * checks this, so a script with a single valid role gets no all-role entry.
     */
    @Override
    public boolean hasCustomVoice() {
        if (getAllRoles().size() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public int getLineCount() {
        if (this.lines != null) {
            return this.lines.size();
        }
        return 0;
    }

    /**
     * Null until a break file has been accepted, and empty after one was rejected.
     */
    @Override
    public String getScriptName() {
        return this.mediaBase;
    }

    @Override
    public String getScriptId() {
        return this.opening;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public List<Role> getRoles() {
        return this.roles;
    }

    @Override
    public List<Role> getCastRoles() {
        List<Role> castRoles = new ArrayList<>();
        for (Role role : this.roles) {
            if (isSelectableRole(role)) {
                castRoles.add(role);
            }
        }
        return castRoles;
    }

    /**
     * Version 1 yields the single dialog audio URL. Other versions yield each distinct non-empty
     * per-line URL in line order. Synthetic lines set no audioUrl, so they are skipped.
     */
    @Override
    public List<String> getVoiceUrls() {
        List<String> imageUrls = new ArrayList<>();
        if (this.version == 1) {
            imageUrls.add(getDialogAudioUrl(this.baseUrl));
        } else {
            for (SpeechItem line : this.lines) {
                if (!(line == null || TextUtils.isEmpty(line.audioUrl) || imageUrls.contains(line.audioUrl))) {
                    imageUrls.add(line.audioUrl);
                }
            }
        }
        return imageUrls;
    }

    @Override
    public int getScriptType() {
        return this.version;
    }

    @Override
    public SpeechItem getLine(int lineIdx) {
        if (this.lines == null || lineIdx < 0 || lineIdx >= this.lines.size()) {
            return null;
        }
        return this.lines.get(lineIdx);
    }

    /**
     * Counts only script lines. For example, 10 parsed lines plus addEndLine and addImageLine give
     * 12 - 2 = 10.
     */
    @Override
    public int getRoundId() {
        if (this.lines != null) {
            return this.lines.size() - this.extraLines.size();
        }
        return 0;
    }

    /**
     * Unlike getCastRoles, this keeps the synthetic default and all-role entries.
     */
    @Override
    public List<Role> getAllRoles() {
        List<Role> castRoles = new ArrayList<>();
        for (Role role : this.roles) {
            if (isValidRole(role)) {
                castRoles.add(role);
            }
        }
        return castRoles;
    }

    /**
     * Synthetic roles are always valid. Other roles also need roleStat 1 and at least one
     * attributed line. parseData fills lineIndexes, so a role that speaks no line is excluded.
     */
    private boolean isValidRole(Role role) {
        boolean valid = true;
        if (role == null) {
            return false;
        }
        if (role.isDefault || role.isAllRole) {
            return true;
        }
        if ("".equals(role.name) || "".equals(role.name) || role.roleStat != 1 || role.lineIndexes == null || role.lineIndexes.size() <= 0) {
            valid = false;
        }
        return valid;
    }

    /**
     * Only valid roles that came from the script; the synthetic default and all-role entries are
     * excluded.
     */
    private boolean isSelectableRole(Role role) {
        if (role == null || !isValidRole(role) || role.isDefault || role.isAllRole) {
            return false;
        }
        return true;
    }

    public boolean hasDefaultRole() {
        if (this.roles != null && this.roles.size() > 0) {
            for (Role role : this.roles) {
                if (role != null && role.isDefault) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAllRole() {
        if (findAllRole() != null) {
            return true;
        }
        return false;
    }

    public Role findAllRole() {
        if (this.roles != null && this.roles.size() > 0) {
            for (Role role : this.roles) {
                if (role != null && role.isAllRole) {
                    return role;
                }
            }
        }
        return null;
    }

    /**
     * Inserted at index 0 of both lists and preselected. removeDefaultRole depends on that
     * position.
     */
    public void addDefaultRole() {
        Role dummyRole = new Role();
        dummyRole.roleIdx = UID_DEFAULT;
        dummyRole.name = "";
        dummyRole.avatarName = "";
        dummyRole.roleStat = 1;
        dummyRole.avatarName = AVATAR_DEFAULT;
        dummyRole.selected = true;
        dummyRole.isDefault = true;
        this.pickerRoles.add(0, dummyRole);
        this.roles.add(0, dummyRole);
    }

    /**
     * Front line of type 3 that shows imageUrl as a hint. roleIdx -999 matches no role, so no role
     * is credited with it. Lines that follow shift by one, so a getLine index no longer equals a
     * line's lineIdx.
     */
    public void addImageLine(String imageUrl) {
        SpeechItem empty = new SpeechItem();
        empty.roleIdx = -999;
        empty.content = "";
        empty.contentNote = "";
        empty.translation = "";
        empty.lineIdx = UID_DEFAULT;
        empty.bgUrl = "";
        empty.hintUrl = imageUrl;
        empty.isEndLine = false;
        empty.lineType = 3;
        this.extraLines.add(0, empty);
        this.lines.add(0, empty);
    }

    /**
     * Appended at the end of both lists, and only when hasCustomVoice is false, so the result
     * depends on which roles are present at call time.
     */
    public void addAllRole() {
        Role allRole = new Role();
        allRole.roleIdx = UID_ALL_ROLE;
        allRole.name = "";
        allRole.avatarName = "";
        allRole.roleStat = 1;
        allRole.avatarName = AVATAR_PLAY_ALL;
        allRole.isAllRole = true;
        if (!hasCustomVoice()) {
            this.pickerRoles.add(allRole);
            this.roles.add(allRole);
        }
    }

    /**
     * Front line of type 2 flagged as an end line. removeFirstLine removes it from lines again.
     */
    public void addEndLine() {
        SpeechItem empty = new SpeechItem();
        empty.roleIdx = -999;
        empty.content = "";
        empty.contentNote = "";
        empty.translation = "";
        empty.lineIdx = UID_DEFAULT;
        empty.bgUrl = "";
        empty.isEndLine = true;
        empty.lineType = 2;
        this.extraLines.add(0, empty);
        this.lines.add(0, empty);
    }

    /**
     * Break data is accepted only when its type is "dialog" and it has "data"; otherwise mediaBase
     * is cleared. A missing title, opening, role or line field throws, and the method returns
     * false. Fields already assigned by then keep their new values.
     */
    public boolean parseData(JSONObject dialogData) {
        JSONObject breakData = readBreakData();
        if (breakData != null) {
            this.mediaBase = breakData.optString("base");
            if (!breakData.optString("type").equals("dialog") || !breakData.has("data")) {
                this.mediaBase = "";
                breakData = null;
            }
        }
        if (dialogData != null) {
            try {
                this.version = dialogData.has("version") ? dialogData.getInt("version") : 1;
                this.title = dialogData.getString("title");
                this.opening = dialogData.getString("opening");
                // Properties are replaced only when the key is present and non-null; otherwise
                // earlier values remain.
                if (dialogData.has("property") && !dialogData.isNull("property")) {
                    this.properties.clear();
                    JSONArray props = dialogData.getJSONArray("property");
                    for (int i = 0; i < props.length(); i++) {
                        this.properties.add(props.getString(i));
                    }
                }
                if (dialogData.has("video_urls") && !dialogData.isNull("video_urls")) {
                    this.videos.clear();
                    JSONArray jsonVideos = dialogData.getJSONArray("video_urls");
                    int i = 0;
                    while (i < jsonVideos.length()) {
                        JSONObject video = jsonVideos.getJSONObject(i);
                        VideoItem item = new VideoItem();
                        // An unnamed video is named by its 1-based position, so the third entry
                        // becomes "3". Entries without a non-empty url are dropped but still use
                        // up a position number.
                        if (video.has("name")) {
                            item.setName(video.getString("name"));
                        } else {
                            item.setName((i + 1) + "");
                        }
                        if (video.has("url")) {
                            item.setUrl(video.getString("url"));
                        }
                        if (item.getUrl() != null && item.getUrl().length() > 0) {
                            this.videos.add(item);
                        }
                        i++;
                    }
                }
                if (dialogData.has("")) {
                    // Replacing roles also discards any synthetic roles added earlier. role_stat
                    // defaults to 1. Each role gets either a fixed avatar name or an avatar URL
                    // built from role_idx.
                    this.roles.clear();
                    JSONArray jsonRoles = dialogData.getJSONArray("");
                    for (int i = 0; i < jsonRoles.length(); i++) {
                        JSONObject roleJson = jsonRoles.getJSONObject(i);
                        Role dbRole = new Role();
                        dbRole.roleIdx = roleJson.getInt("role_idx");
                        dbRole.roleStat = roleJson.optInt("role_stat", 1);
                        dbRole.name = roleJson.getString("role");
                        dbRole.note = roleJson.optString("role_note");
                        if (dbRole.name.equals("")) {
                            dbRole.avatarName = "ic_avatar_pangbaijun";
                        } else {
                            dbRole.avatarUrl = getAvatarUrl(this.baseUrl, dbRole.roleIdx);
                        }
                        this.roles.add(dbRole);
                    }
                }
                if (dialogData.has("content")) {
                    // Lines are rebuilt from scratch, and role lineIndexes are filled as each line
                    // is attributed below.
                    this.lines.clear();
                    JSONArray jsonLines = dialogData.getJSONArray("content");
                    JSONArray jsonBreakData = breakData != null ? breakData.getJSONArray("data") : null;
                    // Break data is only applied when it has exactly one entry per line
                    boolean breakDataMatch = jsonBreakData != null && jsonLines.length() == jsonBreakData.length();
                    boolean isShowOnRight = true;
                    int lastId = -1;
                    for (int lineIdx = 0; lineIdx < jsonLines.length(); lineIdx++) {
                        JSONObject lineJson = jsonLines.getJSONObject(lineIdx);
                        SpeechItem line = new SpeechItem();
                        line.lineIdx = lineIdx;
                        line.roleIdx = lineJson.getInt("role_idx");
                        line.content = lineJson.getString("content");
                        line.contentNote = lineJson.optString("content_note");
                        line.translation = lineJson.optString("translation");
                        // start_time, end_time and bg_url are required; getString throws if one is
                        // missing.
                        line.startTime = lineJson.getString("start_time");
                        line.endTime = lineJson.getString("end_time");
                        line.bgUrl = getBackgroundUrl(this.baseUrl, lineJson.getString("bg_url"));
                        if (lineJson.has("hint_url")) {
                            line.hintUrl = getHintUrl(this.baseUrl, lineJson.getString("hint_url"));
                        }
                        if (this.version == 1) {
                            line.audioUrl = getDialogAudioUrl(this.baseUrl);
                        } else if (!(TextUtils.isEmpty(line.startTime) || TextUtils.isEmpty(line.endTime))) {
                            line.audioUrl = getSplitAudioUrl(this.baseUrl, line.lineIdx);
                        }
                        // Consecutive lines of the same role stay on one side; a role change flips the side
                        if (lastId == -1) {
                            line.showOnRight = true;
                            isShowOnRight = true;
                            lastId = line.roleIdx;
                        } else if (lastId == line.roleIdx) {
                            line.showOnRight = isShowOnRight;
                        } else {
                            isShowOnRight = !isShowOnRight;
                            line.showOnRight = isShowOnRight;
                            lastId = line.roleIdx;
                        }
                        line.played = false;
                        // The time difference is converted to seconds, so 2500 ms becomes 2.5.
                        if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                            line.duration = ((float) (AppUtil.parseTimeMillis(line.endTime) - AppUtil.parseTimeMillis(line.startTime))) / 1000.0f;
                        }
                        if (breakDataMatch) {
                            applyBreakData(line, jsonBreakData.getString(lineIdx));
                        }
                        this.lines.add(line);
                        // Crediting the line to its speaker is what makes isValidRole accept that
                        // role. A roleIdx with no matching role is skipped.
                        Role speaker = getRoleById(line.roleIdx);
                        if (speaker != null) {
                            speaker.lineIndexes.add(Integer.valueOf(line.lineIdx));
                        }
                    }
                }
                // Returns true even when the content or role arrays are absent.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the input unchanged when it is empty, when the key is null, or when decryption
     * throws, so callers cannot tell plaintext from a failed decryption.
     */
    public static String decrypt(String encryptedInput, String decryptKey) {
        if (!TextUtils.isEmpty(encryptedInput) && decryptKey != null) {
            try {
                return AesUtil.decrypt(encryptedInput, "" + decryptKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encryptedInput;
    }
}
