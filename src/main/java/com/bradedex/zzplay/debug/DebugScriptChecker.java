/*
 * Validates a play script that is already in the cache and collects the findings as DebugLine rows
 * for a debug screen. loadPlayScript or loadPlayScriptByKey resets all state and reads the cached
 * JSON, decrypting it in the keyed variant. checkJsonContent checks the raw structure; if that
 * passes, the JSON is loaded into a DialogPresenter and checkScript checks its roles and lines.
 * checkScript then starts a background ping of the image and audio URLs, and loadDisplayContent
 * can also download and parse display_content.txt; both post their rows through EventBus when they
 * finish. One shared instance holds the lists and flags, plus a generation counter that lets a
 * reset discard results from pings still running.
 */
package com.bradedex.zzplay.debug;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.model.SpeechItem;
import com.bradedex.play.presenter.DialogPresenter;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.RetryingTask;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;

import app.network.ErrorMessages;
import app.network.FileTransfer;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugScriptChecker {
    /**
     * Play root URL, set by the load methods and blanked by reset; checkScript builds the dialog
     * audio probe URL from it.
     */
    private String baseUrl;
    /**
     * Rows from the JSON structure checks and checkScript; the load methods return this list
     * itself.
     */
    private List<DebugLine> scriptLines = new ArrayList<>();
    /**
     * Written on a pool thread by pingUrls and read through getPingResults and hasPingFailure, so
     * it is wrapped in a synchronized list.
     */
    private List<DebugLine> pingLines = Collections.synchronizedList(new ArrayList<DebugLine>());
    /**
     * Incremented by reset and by each pingUrls run; a ping task whose captured value no longer
     * matches stops adding rows and skips posting.
     */
    private volatile int pingGeneration = 0;
    /**
     * Collects every URL passed to pingUrls by checkScript; reset leaves this list untouched, so
     * entries from earlier loads remain.
     */
    private List<String> urlList = new ArrayList<>();
    private List<DebugLine> displayLines = new ArrayList<>();
    /**
     * When true, isReadyToStart also waits for the display_content.txt load.
     */
    private boolean checkDisplayContent = true;
    /**
     * Raised by any add*Line call with non-empty text, so a role or line without findings leaves
     * it unchanged.
     */
    private boolean hasError = false;
    /**
     * pinging and displayLoading are raised in the tasks' onStart and cleared in onResult; while
     * raised, pingUrls and loadDisplayContent ignore new calls.
     */
    private boolean pinging = false;
    private boolean displayLoading = false;
    private static DebugScriptChecker instance = null;

    /**
     * Returns false and appends a message when the key is absent or its value is not a JSON array;
     * the array is fetched only to prove its type.
     */
    public static boolean checkArray(JSONObject o, String key, StringBuilder buff) {
        boolean ret = true;
        try {
            if (checkHasKey(o, key, buff)) {
                o.getJSONArray(key);
            } else {
                ret = false;
            }
        } catch (JSONException e) {
            buff.append(String.format("- 解析JSON格式出错[要求数组]：%s\n", key));
            ret = false;
        }
        return ret;
    }

    /**
     * Checks presence only: a key mapped to JSON null still counts as present, so callers test
     * isNull separately.
     */
    public static boolean checkHasKey(JSONObject o, String key, StringBuilder buff) {
        boolean ret = o.has(key);
        if (!ret) {
            buff.append(String.format("- [%s]必须存在\n", key));
        }
        return ret;
    }

    /**
     * Appends a message for a missing key, a JSON null value or an empty string, so a null value
     * is reported like an empty one.
     */
    public static void checkNotEmptyString(JSONObject o, String key, StringBuilder buff) {
        if (checkHasKey(o, key, buff)) {
            try {
                String value = o.getString(key);
                if (o.isNull(key) || TextUtils.isEmpty(value)) {
                    buff.append(String.format("- [%s]字段不能为空\n", key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                buff.append(String.format("解析字段：%s, 发生错误：%s\n", key, e.getMessage()));
            }
        }
    }

    /**
     * Reports a missing key, a null value, or a value getInt cannot read; the parsed number is
     * thrown away.
     */
    public static void checkIntField(JSONObject o, String key, StringBuilder buff) {
        if (checkHasKey(o, key, buff)) {
            try {
                if (o.isNull(key)) {
                    buff.append(String.format("- [%s]字段不能为空\n", key));
                } else {
                    o.getInt(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                buff.append(String.format("- 解析字段：%s, 发生错误：%s\n", key, e.getMessage()));
            }
        }
    }

    /**
     * Sends a HEAD request with 3-second connect and read timeouts. Only status 200 counts as
     * reachable; a 404 or any other status gives false, and so does any IOException, including a
     * malformed URL.
     */
    public static boolean isUrlReachable(String url) {
        boolean ret = false;
        try {
            URL u = new URL(url);
            HttpURLConnection urlc = (HttpURLConnection) u.openConnection();
            urlc.setConnectTimeout(3000); //3 seconds
            urlc.setReadTimeout(3000);
            urlc.setRequestMethod("HEAD");
            int code = urlc.getResponseCode();
            ret = code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Prepares for a new load. Incrementing pingGeneration makes a ping task that is still running
     * drop its results. urlList and checkDisplayContent are not cleared here.
     */
    private void reset() {
        baseUrl = "";
        pingGeneration++;
        pinging = false;
        displayLoading = false;
        hasError = false;
        scriptLines.clear();
        pingLines.clear();
        displayLines.clear();
    }

    /**
     * Both launchers open the same activity and differ only in the release_version extra.
     */
    public static void openDebugPlayRoom(Context c) {
        Intent intent = new Intent(c, DebugActivityPlayRoom.class);
        intent.putExtra("release_version", false);
        c.startActivity(intent);
    }

    public static void openReleasePlayRoom(Context c) {
        Intent intent = new Intent(c, DebugActivityPlayRoom.class);
        intent.putExtra("release_version", true);
        c.startActivity(intent);
    }

    /**
     * Each add*Line helper appends one row to scriptLines; empty text means the item passed.
     */
    private void addTextLine(int tag, String text) {
        hasError = hasError || !TextUtils.isEmpty(text);
        scriptLines.add(new DebugLine(DebugLine.TYPE_TEXT, tag, text));
    }

    private void addDialogLine(int tag, SpeechItem lineElement, Role role, String text) {
        hasError = hasError || !TextUtils.isEmpty(text);
        scriptLines.add(new DebugLine(DebugLine.TYPE_DIALOG, tag, role, lineElement, text));
    }

    private void addRoleLine(int tag, Role role, String text) {
        hasError = hasError || !TextUtils.isEmpty(text);
        scriptLines.add(new DebugLine(DebugLine.TYPE_ROLE, tag, role, text));
    }

    /**
     * Adds one row for every role and every line, even when it has no findings, then pings the
     * collected URLs. Roles are compared only with earlier ones, so a duplicate is reported on its
     * later occurrence: with roleIdx values 1, 2, 1, only the third role gets the role_idx
     * message.
     */
    private void checkScript(DialogPresenter presenter) {
        if (presenter == null || !presenter.loadDialogData()) {
            addTextLine(DebugLine.TAG_ERROR, "台本无法正确解析");
            return;
        }
        List<Role> roleList = presenter.getRoles();
        List<Integer> roleIdxList = new ArrayList<>();
        List<String> roleNameList = new ArrayList<>();
        List<String> imageList = new ArrayList<>();
        List<String> audioList = new ArrayList<>();
        StringBuilder buff = new StringBuilder();

        for (Role role: roleList) {
            // The buffer is reused, so it is emptied to give each role its own message text.
            buff.delete(0, buff.length());
            //检验不能重复的字段： 唯一性
            if (roleIdxList.contains(role.roleIdx)) {
                buff.append(String.format("- role_idx[%d]已经定义过了\n", role.roleIdx));
            }
            if (roleNameList.contains(role.name)) {
                buff.append(String.format("- 角色名字重复\n"));
            }
            if (imageList.contains(role.avatarUrl)) {
                buff.append(String.format("- 角色头像重复[%s]\n", role.avatarUrl));
            }

            //旁白君 ：role_idx必需0，角色名必需是：旁白君, 扮演状态也必需是0
            if (role.roleIdx == 0 || role.name.equals("旁白君")) {
                // The two directions are checked separately. A role with roleIdx 0 and another
                // name gets the name message, and one named 旁白君 with roleIdx 3 gets the role_idx
                // message. A role with roleIdx 0, named 旁白君 and with roleStat 1 gets the stat
                // message twice.
                if (role.roleIdx == 0) {
                    if (!role.name.equals("旁白君")) {
                        buff.append(String.format("- role_idx为0时对应的角色名只能是: 旁白君\n"));
                    }
                    if (role.roleStat != 0) {
                        buff.append(String.format("- 旁白君的扮演状态只能是: 0[当前：%d]\n", role.roleStat));
                    }
                }

                if (role.name.equals("旁白君")) {
                    if (role.roleIdx != 0) {
                        buff.append(String.format("- 旁白君的role_idx只能是: 0[当前：%d]\n", role.roleIdx));
                    }
                    if (role.roleStat != 0) {
                        buff.append(String.format("- 旁白君的扮演状态只能是: 0[当前：%d]\n", role.roleStat));
                    }
                }
            }

            // The missing-line checks run only when roleStat is 0 or 1. A playable role with no
            // lines gets two messages; a role with roleStat 2 gets only the stat message.
            if (role.roleStat != 0 && role.roleStat != 1) {
                buff.append(String.format("- 扮演状态只能是：0或1[当前: %d]\n", role.roleStat));
            } else {
                if (role.roleStat == 1 && (role.lineIndexes == null || role.lineIndexes.isEmpty())) {
                    buff.append(String.format("- 扮演状态是：可扮演，但是没有台词\n"));
                }

                if (role.lineIndexes == null || role.lineIndexes.isEmpty()) {
                    buff.append(String.format("- 该角色没有台词，多余\n"));
                }
            }

            // A role passes if it has either an avatar URL or an avatar name.
            if (TextUtils.isEmpty(role.avatarUrl) && TextUtils.isEmpty(role.avatarName)) {
                buff.append(String.format("- 角色[%s]的头像不存在\n", role.name));
            }

            //扮演角色的标注
            if (!TextUtils.isEmpty(role.furiganaName)) {
                // Markup is validated only when braces are present; any kanji, letters or digits
                // returned by the FuriganaUtils extractors are then reported as unannotated.
                if (FuriganaUtils.hasBraces(role.furiganaName) && !FuriganaUtils.isValidFuriganaMarkup(role.furiganaName)) {
                    buff.append(String.format("- 角色名标注格式错误: %s\n", role.furiganaName));
                }
                // The narrator's own name skips the unannotated-character checks.
                if (!role.furiganaName.equals("旁白君")) {
                    List<String> kanji = FuriganaUtils.extractKanji(role.furiganaName);
                    if (kanji != null && kanji.size() > 0) {
                        buff.append(String.format("- 汉字未标注: %s\n", kanji.toString()));
                    }

                    List<String> name = FuriganaUtils.extractAlphabet(role.furiganaName);
                    if (name != null && name.size() > 0) {
                        buff.append(String.format("- 字母未标注: %s\n", name.toString()));
                    }

                    List<String> d = FuriganaUtils.extractNumbers(role.furiganaName);
                    if (d != null && d.size() > 0) {
                        buff.append(String.format("- 数字未标注: %s\n", d.toString()));
                    }
                }
            }
            // Added even when buff is empty, so the report has one row per role.
            addRoleLine(DebugLine.TAG_CHECK, role, buff.toString());
            buff.delete(0, buff.length());

            // Recorded after the checks so that each role is compared only with earlier ones.
            // Empty avatar URLs stay out of imageList, so two roles without URLs are not flagged
            // as duplicates and no empty URL is pinged.
            roleIdxList.add(role.roleIdx);
            roleNameList.add(role.name);

            if (!TextUtils.isEmpty(role.avatarUrl)) {
                imageList.add(role.avatarUrl);
            }
        }

        //逐条解析和检查台词
        for (int i = 0; i < presenter.getLineCount(); i++) {
            StringBuilder sb = new StringBuilder();
            SpeechItem se = presenter.getLine(i);
            // A line's role is matched on roleIdx against role_idx, the same key used by the
            // lookup below.
            if (!roleIdxList.contains(se.roleIdx)) {
                sb.append(String.format("- 该句台词对应的角色信息，不存在\n", se.lineIdx));
            }


            // The same annotation checks as for role names run on contentNote, without the
            // narrator exemption.
            if (!TextUtils.isEmpty(se.contentNote)) {
                if (FuriganaUtils.hasBraces(se.contentNote) && !FuriganaUtils.isValidFuriganaMarkup(se.contentNote)) {
                    sb.append(String.format("- 标注格式错误\n"));
                }
                List<String> kanji = FuriganaUtils.extractKanji(se.contentNote);
                if (kanji != null && kanji.size() > 0) {
                    sb.append(String.format("- 汉字未标注: %s\n", kanji.toString()));
                }

                List<String> name = FuriganaUtils.extractAlphabet(se.contentNote);
                if (name != null && name.size() > 0) {
                    sb.append(String.format("- 字母未标注: %s\n", name.toString()));
                }

                List<String> d = FuriganaUtils.extractNumbers(se.contentNote);
                if (d != null && d.size() > 0) {
                    sb.append(String.format("- 数字未标注: %s\n", d.toString()));
                }
            }

            //台词对应一个role
            Role role = null;
            // Takes the first role with a matching roleIdx; when none matches, role stays null and
            // the row is still added with that null role.
            for (Role r : roleList) {
                if (se.roleIdx == r.roleIdx) {
                    role = r;
                    break;
                }
            }
            addDialogLine(DebugLine.TAG_CHECK, se, role, sb.toString());

            // Only non-empty audio URLs are queued for pinging.
            if (!TextUtils.isEmpty(se.audioUrl)) {
                audioList.add(se.audioUrl);
            }
        }

        // ping every collected resource url
        List<String> list = new ArrayList<>();
        // Image URLs are probed before audio URLs, and a URL built from baseUrl is appended last:
        // with baseUrl B the final entry is B/voices/dialog/audio.mp3.
        list.addAll(imageList);
        list.addAll(audioList);
        list.add(String.format("%s/voices/dialog/audio.mp3", baseUrl));
        urlList.addAll(list);
        if (list.size() > 0) {
            pingUrls(list);
        }
    }

    //return false means we should not continue as it cause error
    private boolean checkJsonContent(String content) {
        // All field problems go into one buffer, which becomes a single error row. Any finding
        // makes the method return false, so the caller stops before building a presenter.
        if (TextUtils.isEmpty(content)) {
            addTextLine(DebugLine.TAG_ERROR, "台本内容为空\n");
            hasError = true;
            return false;
        }

        StringBuilder buff = new StringBuilder();

        try {
            JSONObject o = new JSONObject(content);

            //标题,开场白不能为空, 视频可以不存在
            checkNotEmptyString(o, "title", buff);
            checkNotEmptyString(o, "opening", buff);
            if (o.has("video_urls") && !o.isNull("video_urls")) {
            } else {
            }

            //检查 role_dic字段存在，并且是数组
            if (checkHasKey(o, "role_dic", buff) && checkArray(o, "role_dic", buff)) {
                JSONArray roleDic = o.getJSONArray("role_dic");
                //检查 role_dic内每一项
                for (int i = 0; i < roleDic.length(); i++) {
                    // Each role_dic entry needs an int role_idx, an int role_stat and a non-empty
                    // role. getJSONObject throws if an entry is not an object, and the catch then
                    // skips all remaining checks.
                    JSONObject obj = roleDic.getJSONObject(i);
                    checkIntField(obj, "role_idx", buff);
                    checkIntField(obj, "role_stat", buff);
                    checkNotEmptyString(obj, "role", buff);
                }
            }

            //检查 content字段存在，并且是数组
            if (checkHasKey(o, "content", buff) && checkArray(o, "content", buff)) {
                JSONArray contentLines = o.getJSONArray("content");
                //检查content内每一项
                for (int i = 0; i < contentLines.length(); i++) {
                    JSONObject obj = contentLines.getJSONObject(i);
                    // Each content entry needs an int role_idx and non-empty content.
                    checkIntField(obj, "role_idx", buff);
                    checkNotEmptyString(obj, "content", buff);
                }
            }
        } catch (JSONException e) {
            // The parse failure is appended after any messages already found, so those are kept.
            e.printStackTrace();
            buff.append(String.format("- 解析JSON格式出错：%s\n", e.getMessage()));
        }

        //有错误：
        String s = buff.toString();
        if (!TextUtils.isEmpty(s)) {
            hasError = true;
            addTextLine(DebugLine.TAG_ERROR, buff.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static so that parsePlayList can reuse it for embedded display data. Rule violations become
     * separate rows, while missing or mistyped fields collect in one buffer row added last; an
     * empty result means no problems.
     */
    public static List<DebugLine> parseDisplayContent(String content) {
        List<DebugLine> list = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, "display_content内容为空\n"));
            return list;
        }

        StringBuilder buff = new StringBuilder();

        try {
            JSONObject o = new JSONObject(content);

            //标题,开场白不能为空
            checkNotEmptyString(o, "title", buff);
            checkNotEmptyString(o, "opening", buff);

            //检查 role_idxs 字段存在，并且是数组
            //检查 role_names 字段存在，并且是数组
            //两个字段大小一致
            List<Integer> idxList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            if (checkHasKey(o, "role_idxs", buff) && checkArray(o, "role_idxs", buff)) {
                JSONArray array = o.getJSONArray("role_idxs");
                for (int i = 0; i < array.length(); i++) {
                    // getInt throws on a non-integer entry; that jumps to the catch and skips the
                    // role_names checks.
                    idxList.add(array.getInt(i));
                }

                //不能包含0
                if (idxList.contains(0)) {
                    list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, String.format("- role_idxs中不能包含0\n")));
                }
            }

            if (checkHasKey(o, "role_names", buff) && checkArray(o, "role_names", buff)) {
                JSONArray array = o.getJSONArray("role_names");
                for (int i = 0; i < array.length(); i++) {
                    nameList.add(array.getString(i));
                }

                //不能包含旁白君
                if (nameList.contains("旁白君")) {
                    list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, String.format("- role_names中不能包含旁白君\n")));
                }
            }

            // Compared even when a key is missing: with 2 role_idxs and no role_names, the result
            // has both the missing-key message and a size mismatch of 2 against 0.
            if (idxList.size() != nameList.size()) {
                list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, String.format("- role_idxs和role_names大小不一致\n")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, String.format("- 解析JSON格式出错：%s\n", e.getMessage())));
        }

        //有错误：
        if (!TextUtils.isEmpty(buff.toString())) {
            list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, buff.toString()));
        }

        return list;
    }

    /**
     * Only play_list entries with findings get a row, tagged FAILED and prefixed with the entry's
     * 1-based position. A document whose entries all pass, or whose play_list is empty, yields an
     * empty list.
     */
    public static List<DebugLine> parsePlayList(String content) {
        List<DebugLine> list = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_FAILED, "play_list json string 为空"));
            return list;
        }

        try {
            JSONObject o = new JSONObject(content);
            StringBuilder buff = new StringBuilder();
            if (checkHasKey(o, "play_list", buff) && checkArray(o, "play_list", buff)) {
                JSONArray a = o.getJSONArray("play_list");
                for (int i = 0; i < a.length(); i++) {
                    StringBuilder buffPlayInfo = new StringBuilder();
                    JSONObject e = a.getJSONObject(i);
                    checkIntField(e, "play_id", buffPlayInfo);
                    checkNotEmptyString(e, "play_key", buffPlayInfo);
                    if (e.has("play_display_data")) {
                        // The display data is a JSON string inside the entry; the messages
                        // parseDisplayContent finds are merged as text into this entry's message.
                        String displayContent = e.getString("play_display_data");
                        if (!TextUtils.isEmpty(displayContent)) {
                            List<DebugLine> lines = DebugScriptChecker.parseDisplayContent(displayContent);
                            for (DebugLine line : lines) {
                                if (!TextUtils.isEmpty(line.message)) {
                                    buffPlayInfo.append(line.message);
                                }
                            }
                        } else {
                            buffPlayInfo.append("play_display_data内容为空\n");
                        }
                    } else {
                        buffPlayInfo.append("play_display_data不存在\n");
                    }

                    String s = buffPlayInfo.toString();
                    if (!TextUtils.isEmpty(s)) {
                        // For the third entry, the message starts with 第3个: followed by its
                        // findings.
                        list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_FAILED, "第" + (i + 1) + "个:\n" + s));
                    }
                }
            } else {
                list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_FAILED, buff.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_FAILED, "play_list json解析出错, " + e.getMessage()));
        }

        return list;
    }

    /**
     * Creates the shared instance on first call; after clearInstance, the next call builds a new
     * one.
     */
    public static DebugScriptChecker getInstance() {
        if (instance == null) {
            instance = new DebugScriptChecker();
        }
        return instance;
    }

    /**
     * Returns the text after the last slash: a/b/c.mp3 gives c.mp3, and a/b/ gives b because split
     * drops trailing empty strings. "/" splits to no segments and gives "".
     */
    private String lastPathSegment(String url) {
        String[] segments = url.split("/");
        if (segments.length > 0) {
            return segments[segments.length - 1];
        } else {
            return "";
        }
    }

    public boolean isDisplayLoading() {
        return displayLoading;
    }

    public boolean isPinging() {
        return pinging;
    }

    public void clearInstance() {
        reset();
        instance = null;
    }

    /**
     * Carries the shared displayLines list itself, not a copy.
     */
    public class ParseResultEvent {
        public List<DebugLine> results;

        public ParseResultEvent(List<DebugLine> r) {
            results = r;
        }
    }

    /**
     * Downloads display_content.txt from the play URL into the cache on a pool thread, parses it
     * and posts a ParseResultEvent; calls made while a load is running are ignored.
     */
    public void loadDisplayContent(final String url) {
        if (displayLoading)
            return;

        final String c = String.format("%s/display_content.txt", url);
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onResult(boolean r) {
                // The file is read only when r is true and the file is in the cache; otherwise one
                // not-found row is added.
                String f = PlayPresenter.getCachePath(c);
                if (r && PlayPresenter.isFileCached(c)) {
                    String content = AppUtil.readFileText(f);
                    displayLines.addAll(parseDisplayContent(content));
                } else {
                    displayLines.add(new DebugLine(DebugLine.TYPE_TEXT, DebugLine.TAG_ERROR, "display_content.txt不存在"));
                }
                // Cleared before posting, so listeners that call isReadyToStart see the load as
                // finished.
                displayLoading = false;
                EventBus.getDefault().post(new ParseResultEvent(displayLines));
            }

            @Override
            public boolean attempt() {
                //在线读取display_content.txt内容
                boolean success = false;
                // Allows up to 3 download tries; ErrorMessages code 404 or 23 ends the loop after
                // the current try.
                int retry = 3;
                while (!success && retry > 0) {
                    String f = PlayPresenter.getCachePath(c);
                    success = FileTransfer.downloadFile(c, f);
                    retry--;
                    if (ErrorMessages.getErrorCode() == 404 || ErrorMessages.getErrorCode() == 23) {
                        //文件不存在
                        break;
                    }
                }
                return success;
            }

            @Override
            public void onStart() {
                // The cached copy is deleted first, so the cache check in onResult reflects this
                // download and not an older file.
                AppUtil.deleteFile(PlayPresenter.getCachePath(c));
                displayLoading = true;
                displayLines.clear();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns scriptLines with the JSON and script findings at once, while ping and
     * display-content results arrive later through events. The returned list is the live internal
     * one, which the next load clears and refills.
     */
    public List<DebugLine> loadPlayScript(String playUrl, boolean checkDisplayContentEnable) {
        reset();
        baseUrl = playUrl;
        checkDisplayContent = checkDisplayContentEnable;


        // The JSON must already be in the cache; this method does not download it.
        String jsonUrl = DialogPresenter.getJsonUrl(playUrl);
        if (PlayPresenter.isFileCached(jsonUrl)) {
            String fileContent = AppUtil.readFileText(PlayPresenter.getCachePath(jsonUrl));

            if (checkJsonContent(fileContent)) {
                //no error
                DialogPresenter r = new DialogPresenter(playUrl);
                // The JSON is parsed again here, and checkScript calls loadDialogData once more; a
                // failure after checkJsonContent passed is reported as a generic parse error.
                if (r.loadDialogData()) {
                    checkScript(r);
                    if (checkDisplayContentEnable) {
                        //显示设置文件[display_content.txt]解析检查
                        loadDisplayContent(playUrl);
                    }
                } else {
                    addTextLine(DebugLine.TAG_ERROR, "- 解析JSON格式出错\n");
                }
            }
        } else {
            addTextLine(DebugLine.TAG_ERROR, "- JSON文件不存在\n");
        }

        return scriptLines;
    }

    /**
     * Follows the same flow as loadPlayScript but reads the encrypted JSON URL, decrypts it with
     * playKey before the structure check, and passes the key to the presenter.
     */
    public List<DebugLine> loadPlayScriptByKey(String playUrl, boolean checkDisplayContentEnable, String playKey) {
        reset();
        baseUrl = playUrl;
        checkDisplayContent = checkDisplayContentEnable;


        String jsonUrl = DialogPresenter.getEncryptedJsonUrl(playUrl);
        if (PlayPresenter.isFileCached(jsonUrl)) {
            String fileContent = AppUtil.readFileText(PlayPresenter.getCachePath(jsonUrl));
            //解密json文件
            fileContent = DialogPresenter.decrypt(fileContent, playKey);
            if (checkJsonContent(fileContent)) {
                //no error
                DialogPresenter r = new DialogPresenter(playUrl, playKey);
                if (r.loadDialogData()) {
                    checkScript(r);
                    if (checkDisplayContentEnable) {
                        //显示设置文件[display_content.txt]解析检查
                        loadDisplayContent(playUrl);
                    }
                } else {
                    addTextLine(DebugLine.TAG_ERROR, "- 解析JSON格式出错\n");
                }
            }
        } else {
            addTextLine(DebugLine.TAG_ERROR, "- JSON文件不存在\n");
        }

        return scriptLines;
    }

    public class PingResultEvent {
        public List<DebugLine> results;

        public PingResultEvent(List<DebugLine> r) {
            results = r;
        }
    }

    /**
     * Probes the URLs in order on a pool thread, adding one PASSED or FAILED row per URL, then
     * posts a PingResultEvent. Calls made while pinging are ignored; stopPinging or reset stops
     * the loop before the next URL.
     */
    public void pingUrls(final List<String> urls) {
        if (pinging)
            return;

        // Captured for this run; after reset increments pingGeneration, this run adds no more rows
        // and does not post.
        final int generation = ++pingGeneration;
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onResult(boolean r) {
                if (generation != pingGeneration) {
                    return;
                }
                pinging = false;
                // Posts the shared pingLines list itself.
                EventBus.getDefault().post(new PingResultEvent(pingLines));
            }

            @Override
            public boolean attempt() {
                for (String url : urls) {
                    if (!pinging || generation != pingGeneration) {
                        return false;
                    }
                    boolean reachable = DebugScriptChecker.isUrlReachable(url);
                    // The generation is checked again under the list's lock because a HEAD request
                    // can take seconds, and reset may clear pingLines meanwhile; the check keeps a
                    // row from an old run out of the new list.
                    synchronized (pingLines) {
                        if (generation != pingGeneration) {
                            return false;
                        }
                        if (reachable) {
                            pingLines.add(new DebugLine(DebugLine.TYPE_PLAY, DebugLine.TAG_PASSED, url));
                            AppUtil.logDebug("====pingUrl成功 : " + url);
                        } else {
                            pingLines.add(new DebugLine(DebugLine.TYPE_PLAY, DebugLine.TAG_FAILED, url));
                            AppUtil.logDebug("====pingUrl失败 : " + url);
                        }
                    }
                }
                // onResult does not read r, so the results are carried only by the rows.
                return false;
            }

            @Override
            public void onStart() {
                // Old rows are cleared and pinging is raised at the start; stopPinging lowers the
                // flag, and attempt checks it before each URL.
                pingLines.clear();
                pinging = true;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public List<DebugLine> getDisplayLines() {
        return displayLines;
    }

    public List<String> getUrls() {
        return urlList;
    }

    public List<DebugLine> getPingResults() {
        return pingLines;
    }

    public void stopPinging() {
        pinging = false;
    }

    public boolean hasErrorFlag() {
        return hasError;
    }

    public boolean hasDisplayContent() {
        return displayLines.size() > 0;
    }

    /**
     * parseDisplayContent and onResult add only error rows to displayLines, so a non-empty list
     * counts as a problem.
     */
    public boolean hasProblems() {
        return hasErrorFlag() || hasPingFailure() || hasDisplayContent();
    }

    /**
     * True as soon as any ping row is FAILED; rows from a run still in progress count too.
     */
    public boolean hasPingFailure() {
        boolean r = false;
        for (DebugLine l : pingLines) {
            if (l.tag == DebugLine.TAG_FAILED) {
                r = true;
                break;
            }
        }
        return r;
    }

    /**
     * Waits for the display-content load only when the last load enabled that check.
     */
    public boolean isReadyToStart() {
        if (checkDisplayContent) {
            return !pinging && !displayLoading;
        } else {
            return !pinging;
        }
    }
}
