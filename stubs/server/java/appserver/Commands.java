/*
 * Stand-in for the app's server (see AppServer): the commands the app posts (form field "cmd") for
 * the start and the theater: accounts, sessions, password reset, profiles, follows and likes, the
 * day's plays, play messages, shares and share codes, the video center, feedback and logs. Each
 * answers in the form its caller in the app parses: JSON {stat, msg, code, ...} or XML <ans>.
 * Callers hold the store's lock.
 */
package appserver;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

final class Commands {
    // Error codes the app's ErrorMessages knows: 2 makes it log in again silently, 18 is a wrong
    // user or password, 37 an existing user; the reset screen knows 35, 38, 39 and 41; the others
    // show as a server error.
    static final int ERR_SESSION = 2;
    static final int ERR_SIGN = 3;
    static final int ERR_UNKNOWN_CMD = 4;
    static final int ERR_BAD_REQUEST = 5;
    static final int ERR_LOGIN = 18;
    static final int ERR_CHECK_CODE_EXPIRED = 35;
    static final int ERR_USER_EXISTS = 37;
    static final int ERR_NO_USER = 38;
    static final int ERR_TOO_FREQUENT = 39;
    static final int ERR_CHECK_CODE = 41;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String MEDIA_HOST = "http://media.example/";
    private static final String DATA_HOST = "http://data.example";
    private static final Set<String> XML_CMDS = new HashSet<>(Arrays.asList(
            "get_point", "sync_point", "set_user_info", "get_user_info", "change_password",
            "share_reward", "app_register_sync_account", "social_app_register_sync_account",
            "cdapp_iforget_password", "cdverify_check_code", "cdchange_password"));
    private static final Set<String> OPEN_CMDS = new HashSet<>(Arrays.asList(
            "sync_login_u1", "zz_point_login_u1", "app_register_sync_account",
            "social_app_register_sync_account", "cdapp_iforget_password", "cdverify_check_code",
            "cdchange_password"));

    static final class Reply {
        final String contentType;
        final String body;

        Reply(String contentType, String body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A command's failure, answered with the code and message in the caller's format. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final AppServer app;
    private final Store store;
    private final Catalog catalog;

    Commands(AppServer app) {
        this.app = app;
        this.store = app.store;
        this.catalog = app.catalog;
    }

    // ---------------------------------------------------------------- dispatch

    Reply dispatch(Map<String, String> p, AppServer.Session session) {
        String cmd = p.getOrDefault("cmd", "");
        boolean xml = XML_CMDS.contains(cmd) || CourseCommands.XML_CMDS.contains(cmd);
        try {
            Store.User user = session.userId == 0 ? null : store.user(session.userId);
            if (user == null && !OPEN_CMDS.contains(cmd)) {
                throw new Failure(ERR_SESSION, "not logged in");
            }
            Map<String, Object> answer = run(cmd, p, session, user);
            return xml ? xmlReply(cmd, answer) : jsonReply(answer);
        } catch (Failure f) {
            Map<String, Object> answer = Json.obj("stat", "fail", "msg", f.getMessage(),
                    "code", String.valueOf(f.code));
            if (xml) {
                answer.put("cmd", cmd);
                return new Reply("text/xml; charset=utf-8", xml(answer));
            }
            return new Reply("application/json; charset=utf-8", Json.write(answer));
        }
    }

    private Map<String, Object> run(String cmd, Map<String, String> p, AppServer.Session session,
                                    Store.User user) throws Failure {
        switch (cmd) {
            // accounts
            case "app_register_sync_account": return register(p, false);
            case "social_app_register_sync_account": return register(p, true);
            case "sync_login_u1":
            case "zz_point_login_u1": return login(p, session);
            case "finish_nbk_sync_u1": return finishSync(p, user);
            case "cdapp_iforget_password": return requestReset(p, session);
            case "cdverify_check_code": return verifyCheckCode(p, session);
            case "cdchange_password": return resetPassword(p, session);
            case "change_password": return changePassword(p, user);
            case "get_point": return ok("current_point", user.point);
            case "sync_point": return syncPoint(p, user);
            case "share_reward": return shareReward(user);
            case "small_card_message_reading_reward": return readingReward(p, user);
            case "set_user_info": return setUserInfo(p, user);
            case "get_user_info":
                return ok("user_name", user.name, "user_phone", user.phone, "user_gender", user.gender,
                        "current_point", user.point);
            case "set_my_play_user_info": return setPlayUserInfo(p, user);
            case "get_my_play_user_info":
                return ok("user_name", user.name, "user_gender", String.valueOf(user.gender),
                        "user_slogan", user.slogan);
            case "update_personal_page_open_level": return openLevel(p, user);
            // profiles, follows, likes
            case "get_my_infos": return myInfos(user);
            case "get_my_play_data": return myPlayData(p, user);
            case "get_play_user_play_data": return userPlayData(p, user);
            case "get_user_homepage": return homepage(p, user);
            case "get_follow_data": return followData(p, user);
            case "get_play_user_follow_list": return followList(p);
            case "get_my_follower_detail_list": return followerDetails(user);
            case "user_follow_user": return follow(p, user);
            case "get_like_user_detail_list": return likeDetails(user);
            case "get_user_like_detail": return likerNames(user);
            // plays and play messages
            case "get_today_play_data": return todayPlayData(user);
            case "get_play_msg_list": return playMsgList(p, user);
            case "read_my_play_part_msg": return myPlayPart(p, user);
            case "send_my_play_message": return sendPlayMessage(p, user);
            case "user_change_play_msg": return changePlayMessage(p, user, false);
            case "user_change_follow_user_play_msg": return changePlayMessage(p, user, true);
            case "decipher_specify_msg_id": return specifiedMessages(p);
            case "soft_delete_my_play_message": return deleteMessage(p, user);
            case "star_my_play_message": return starMessage(p, user);
            case "user_like_play_msg": return likePlayMessages(p, user);
            case "fresh_current_voice_url":
                return ok("next_user_voice_id", user.nextVoiceId,
                        "next_user_voice_url", voiceUrl(user.id, user.nextVoiceId, -1));
            // share codes and shared videos
            case "generate_share_code": return shareCode(p, user, "ZZP");
            case "generate_share_material_code": return shareCode(p, user, "ZZM");
            case "decipher_share_code": return decipherShareCode(p);
            case "get_share_video_upload_auth": return uploadAuth(p, user);
            case "share_new_video_report": return newVideo(p, user, false);
            case "channel_share_new_video_report": return newVideo(p, user, true);
            case "share_exist_video_report": return shareVideoAgain(p, user, false);
            case "channel_share_exist_video_report": return shareVideoAgain(p, user, true);
            case "check_share_video_stat": return videoStat(p);
            case "get_video_tab_info": return videoTab();
            case "get_latest_video_list": return latestVideos(p);
            case "user_like_user_shared_video": return likeSharedVideo(p, user);
            default:
                return app.course.run(cmd, p, user);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> register(Map<String, String> p, boolean social) throws Failure {
        String email = dec(p.get("email")).trim();
        String name = dec(p.get("username"));
        String password = dec(p.get("password"));
        String mkey = dec(p.get("mkey"));
        String version = dec(p.get("version"));
        String gender = social ? dec(p.get("user_gender")) : "";
        // ServerApi signs with the literal note type "jpn" (and the gender for social accounts).
        checkSign(p, email + name + password + version + mkey + "jpn" + gender);
        if (email.isEmpty() || password.isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "email and password required");
        }
        if (store.userByEmail(email) != null) {
            throw new Failure(ERR_USER_EXISTS, "user exists");
        }
        Store.User u = new Store.User();
        u.id = store.nextUserId();
        u.email = email;
        u.passwordHash = hash(password);
        u.name = name;
        u.gender = "1".equals(gender) ? 1 : 0;
        u.social = social;
        u.mkey = mkey;
        u.channel = dec(p.get("channel"));
        u.point = catalog.config("new_user_point", 200);
        u.created = now();
        store.users.add(u);
        store.save();
        return ok();
    }

    private Map<String, Object> login(Map<String, String> p, AppServer.Session session) throws Failure {
        Store.User u = store.userByEmail(p.getOrDefault("user_email", "").trim());
        if (u == null || !u.passwordHash.equals(hash(dec(p.get("user_passwd"))))) {
            session.userId = 0;
            throw new Failure(ERR_LOGIN, "user or password invalid");
        }
        session.userId = u.id;
        u.mkey = dec(p.get("mkey"));
        store.save();
        LocalDate today = LocalDate.now();
        String period = today.minusDays(1).format(DAY) + "-"
                + today.plusDays(catalog.config("push_period_days", 30)).format(DAY);
        Map<String, Object> answer = ok("user_tag", userTag(u), "user_name", u.name, "user_phone", u.phone,
                "user_gender", u.gender, "current_point", u.point,
                "follow_user_id_list", Json.write(Json.obj("list", u.follows)),
                "play_user_data", Json.obj("like_cnt", likesReceived(u.id).size(),
                        "next_user_voice_id", u.nextVoiceId,
                        "user_group_reputation", u.reputation),
                "server_config", Json.obj("push_open_period", period));
        answer.putAll(app.cloud.login(userTag(u)));
        answer.put("user_gift_list", app.course.gifts(u));
        return answer;
    }

    private Map<String, Object> finishSync(Map<String, String> p, Store.User u) throws Failure {
        if (p.containsKey("json_stat")) {
            u.lastStat = dec(p.get("json_stat"));
            store.save();
        }
        try {
            app.cloud.finish(userTag(u), p.get("files"));
        } catch (IOException e) {
            throw new Failure(ERR_BAD_REQUEST, "cannot keep files: " + e.getMessage());
        }
        return ok();
    }

    private Map<String, Object> requestReset(Map<String, String> p, AppServer.Session session)
            throws Failure {
        String email = dec(p.get("email")).trim();
        checkSign(p, email + dec(p.get("version")) + dec(p.get("mkey")) + dec(p.get("nbtype")));
        if (store.userByEmail(email) == null) {
            throw new Failure(ERR_NO_USER, "no such user");
        }
        Map<String, Object> last = store.resets.get(email.toLowerCase());
        if (last != null && System.currentTimeMillis() - Json.lng(last.get("time"), 0) < 60_000L) {
            throw new Failure(ERR_TOO_FREQUENT, "asked again too soon");
        }
        String code = app.randomDigits(6);
        store.resets.put(email.toLowerCase(), Json.obj("code", code, "time", System.currentTimeMillis()));
        store.save();
        // Instead of mailing the code, the server leaves it where a run can read it.
        writeFile(checkCodeFile(store, email), code);
        session.resetEmail = email;
        session.resetVerified = false;
        return ok();
    }

    /** Where the check code for a password reset of this email is written (the "mail"). */
    private static File checkCodeFile(Store store, String email) {
        return store.file("outbox/" + email.toLowerCase().replaceAll("[^a-z0-9@._-]", "_") + ".txt");
    }

    private Map<String, Object> verifyCheckCode(Map<String, String> p, AppServer.Session session)
            throws Failure {
        String email = dec(p.get("email")).trim();
        String code = dec(p.get("check_code")).trim();
        checkSign(p, email + dec(p.get("version")) + code + dec(p.get("nbtype")));
        Map<String, Object> reset = store.resets.get(email.toLowerCase());
        long age = reset == null ? Long.MAX_VALUE
                : System.currentTimeMillis() - Json.lng(reset.get("time"), 0);
        if (reset == null || !code.equals(reset.get("code"))) {
            throw new Failure(ERR_CHECK_CODE, "check code invalid");
        }
        if (age > catalog.config("check_code_minutes", 30) * 60_000L) {
            throw new Failure(ERR_CHECK_CODE_EXPIRED, "check code expired");
        }
        session.resetEmail = email;
        session.resetVerified = true;
        return ok();
    }

    private Map<String, Object> resetPassword(Map<String, String> p, AppServer.Session session)
            throws Failure {
        String email = dec(p.get("email")).trim();
        String password = dec(p.get("password"));
        checkSign(p, email + dec(p.get("version")) + password + dec(p.get("nbtype")));
        // Only the session that verified the check code may set the new password.
        if (!session.resetVerified || !email.equalsIgnoreCase(session.resetEmail)) {
            throw new Failure(ERR_CHECK_CODE, "check code not verified");
        }
        Store.User u = store.userByEmail(email);
        if (u == null || password.isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "cannot reset");
        }
        u.passwordHash = hash(password);
        store.resets.remove(email.toLowerCase());
        store.save();
        session.resetVerified = false;
        return ok();
    }

    private Map<String, Object> changePassword(Map<String, String> p, Store.User u) throws Failure {
        if (!u.passwordHash.equals(hash(dec(p.get("old_password"))))) {
            throw new Failure(ERR_LOGIN, "old password invalid");
        }
        String password = dec(p.get("new_password"));
        if (password.isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "empty password");
        }
        u.passwordHash = hash(password);
        store.save();
        return ok();
    }

    private Map<String, Object> syncPoint(Map<String, String> p, Store.User u) {
        u.point += Math.max(0, Json.num(p.get("offline_point"), 0));
        store.save();
        return ok("current_point", u.point);
    }

    private Map<String, Object> shareReward(Store.User u) {
        String today = LocalDate.now().format(DAY);
        int reward = 0;
        if (!today.equals(u.lastShareRewardDay)) {
            reward = catalog.config("share_reward_point", 5);
            u.lastShareRewardDay = today;
            u.point += reward;
            store.save();
        }
        return ok("increase_point", reward, "current_point", u.point);
    }

    /** A small card's message pays its reading reward once per user (the app names it by type and id). */
    private Map<String, Object> readingReward(Map<String, String> p, Store.User u) {
        int reward = 0;
        if (u.readRewards.add(p.getOrDefault("card_type", "") + ":" + p.getOrDefault("card_id", ""))) {
            reward = catalog.config("reading_reward_point", 10);
            u.point += reward;
            store.save();
        }
        return ok("reward_point", reward, "user_point", u.point);
    }

    private Map<String, Object> setUserInfo(Map<String, String> p, Store.User u) {
        u.name = dec(p.get("user_name"));
        u.phone = p.getOrDefault("user_phone", "");
        u.gender = Json.num(p.get("user_gender"), u.gender);
        store.save();
        return ok("current_point", u.point);
    }

    private Map<String, Object> setPlayUserInfo(Map<String, String> p, Store.User u) {
        u.name = dec(p.get("user_name"));
        u.slogan = dec(p.get("user_slogan"));
        u.gender = Json.num(p.get("user_gender"), u.gender);
        store.save();
        return ok();
    }

    private Map<String, Object> openLevel(Map<String, String> p, Store.User u) throws Failure {
        int level = Json.num(p.get("open_level"), -1);
        if (level < 0 || level > 2) {
            throw new Failure(ERR_BAD_REQUEST, "open level 0, 1 or 2");
        }
        u.openLevel = level;
        store.save();
        return ok();
    }

    // ---------------------------------------------------------------- profiles, follows, likes

    private Map<String, Object> myInfos(Store.User u) {
        return ok("my_infos", counts(u));
    }

    private Map<String, Object> counts(Store.User u) {
        return Json.obj("follower_cnt", String.valueOf(followers(u.id).size()),
                "like_cnt", String.valueOf(likesReceived(u.id).size()),
                "follow_user_id_list_str", Json.write(Json.obj("list", u.follows)));
    }

    private Map<String, Object> myPlayData(Map<String, String> p, Store.User u) {
        List<Store.Msg> mine = new ArrayList<>();
        for (Store.Msg m : store.msgs) {
            if (!m.deleted && m.userId == u.id) {
                mine.add(m);
            }
        }
        return ok("my_play_data", playData(page(mine, p)));
    }

    private Map<String, Object> userPlayData(Map<String, String> p, Store.User viewer) throws Failure {
        Store.User target = target(p);
        return ok("play_data", playData(page(visibleWorks(target, viewer, false), p)));
    }

    private Map<String, Object> homepage(Map<String, String> p, Store.User viewer) throws Failure {
        Store.User target = target(p);
        Map<String, Object> infos = counts(target);
        infos.put("user_info", Json.obj("user_name", target.name, "user_gender", target.gender,
                "user_slogan", target.slogan, "open_level", target.openLevel,
                "star_message_list", target.stars));
        return ok("user_infos", infos,
                "user_play_data", playData(page(visibleWorks(target, viewer, false), null)),
                "user_star_play_data", playData(page(visibleWorks(target, viewer, true), null)));
    }

    /**
     * The works of target that viewer may see: all of one's own, else the finished ones as the
     * owner's open level allows (0 none, 1 all, 2 starred only).
     */
    private List<Store.Msg> visibleWorks(Store.User target, Store.User viewer, boolean starredOnly) {
        List<Store.Msg> list = new ArrayList<>();
        boolean self = viewer != null && viewer.id == target.id;
        for (Store.Msg m : store.msgs) {
            if (m.deleted || m.userId != target.id) {
                continue;
            }
            boolean starred = target.stars.contains(m.id);
            if (starredOnly && !starred) {
                continue;
            }
            if (!self && (m.type != 4 || target.openLevel == 0 || (target.openLevel == 2 && !starred))) {
                continue;
            }
            list.add(m);
        }
        return list;
    }

    private Map<String, Object> followData(Map<String, String> p, Store.User u) {
        List<Store.Msg> works = new ArrayList<>();
        for (int id : u.follows) {
            Store.User followed = store.user(id);
            if (followed != null) {
                works.addAll(visibleWorks(followed, u, false));
            }
        }
        List<Store.Msg> pageOfWorks = page(works, p);
        List<Object> msgs = new ArrayList<>();
        Set<Integer> authors = new LinkedHashSet<>();
        for (Store.Msg m : pageOfWorks) {
            msgs.add(Json.obj("msg_id", m.id, "user_id", m.userId, "play_id", m.playId,
                    "user_voice_id", m.voiceId, "msg_data", m.data));
            authors.add(m.userId);
        }
        List<Object> users = new ArrayList<>();
        for (int id : authors) {
            Store.User a = store.user(id);
            users.add(Json.obj("user_id", a.id, "user_name", a.name, "user_gender", a.gender));
        }
        return ok("follow_data", Json.obj("follow_user_msgs", msgs,
                "play_info_list", playInfos(pageOfWorks), "user_info_list", users));
    }

    private Map<String, Object> followList(Map<String, String> p) throws Failure {
        List<Store.User> followed = new ArrayList<>();
        for (int id : target(p).follows) {
            Store.User f = store.user(id);
            if (f != null) {
                followed.add(f);
            }
        }
        return ok("follow_list", userList(followed, "follow_user_id_list"));
    }

    private Map<String, Object> followerDetails(Store.User u) {
        return ok("follower_detail_list", Json.write(userList(followers(u.id), "recent_follower_user_id_list")));
    }

    /** Users as the follow lists carry them: each one's info as a JSON string, and their ids. */
    private Map<String, Object> userList(List<Store.User> users, String idsKey) {
        List<Object> infos = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Store.User f : users) {
            infos.add(Json.write(userInfo(f)));
            ids.add(String.valueOf(f.id));
        }
        return Json.obj("user_info_list", infos, idsKey, ids);
    }

    private Map<String, Object> follow(Map<String, String> p, Store.User u) throws Failure {
        Store.User target = target(p);
        if (target.id == u.id) {
            throw new Failure(ERR_BAD_REQUEST, "cannot follow oneself");
        }
        u.follows.remove(Integer.valueOf(target.id));
        if ("true".equals(p.get("is_follow"))) {
            u.follows.add(target.id);
        }
        store.save();
        return ok();
    }

    private Map<String, Object> likeDetails(Store.User u) {
        List<Object> details = new ArrayList<>();
        // Oldest first: the app reverses the list to show the newest on top.
        for (Store.Like like : likesReceived(u.id)) {
            Store.User from = store.user(like.fromUser);
            Catalog.Play play = catalog.play(like.playId);
            Map<String, Object> misc = Json.obj("user_info", from == null
                    ? null : Json.obj("user_name", from.name, "user_gender", from.gender));
            Map<String, Object> playRef = Json.obj("play_id", like.playId,
                    "play_key", play == null ? "" : play.key);
            if (like.shareId > 0) {
                misc.put("like_video_data", Json.obj("play_data", playRef));
            } else {
                misc.put("play_info", playRef);
            }
            details.add(Json.write(Json.obj("user_id", String.valueOf(like.fromUser),
                    "like_misc", Json.write(misc))));
        }
        int keep = catalog.config("like_list_size", 50);
        if (details.size() > keep) {
            details = details.subList(details.size() - keep, details.size());
        }
        return ok("like_detail_list", details);
    }

    private Map<String, Object> likerNames(Store.User u) {
        List<Store.Like> likes = likesReceived(u.id);
        Collections.reverse(likes);
        Set<Integer> seen = new LinkedHashSet<>();
        List<Object> names = new ArrayList<>();
        for (Store.Like like : likes) {
            Store.User from = store.user(like.fromUser);
            if (from != null && seen.add(from.id)) {
                names.add(Json.obj("user_name", from.name));
            }
        }
        return ok("user_like_detail", names);
    }

    // ---------------------------------------------------------------- plays and play messages

    private Map<String, Object> todayPlayData(Store.User u) throws Failure {
        String day = LocalDate.now().format(DAY);
        if (!u.playDays.contains(day)) {
            u.playDays.add(day);
            store.save();
        }
        // One step list more on each day the user comes back, until the last one.
        int days = u.playDays.size();
        int maxStep = catalog.maxStep();
        String base = DATA_HOST + Catalog.DAILY_PATH;
        try {
            return ok("base", base, "url", base + "event_" + day + ".dat", "time_tag", day,
                    "collect_list_gzip", catalog.materialTag(),
                    "step_base", maxStep > 0 ? DATA_HOST + Catalog.STEP_PATH : "",
                    "step_id", Math.min(days, maxStep), "is_max_step", days > maxStep);
        } catch (IOException e) {
            throw new Failure(ERR_BAD_REQUEST, "material unreadable: " + e.getMessage());
        }
    }

    private Map<String, Object> playMsgList(Map<String, String> p, Store.User u) {
        int playId = Json.num(p.get("play_id"), 0);
        Map<String, Object> detail = Json.parseObject(dec(p.get("para_detail")));
        int limitId = Json.num(detail.get("limit_msg_id"), 0);
        String limitTime = Json.str(detail.get("limit_msg_complete_time"), "");

        List<Store.Msg> finished = finishedOf(playId);
        finished.sort(Comparator.comparing((Store.Msg m) -> m.completeTime).thenComparingInt(m -> m.id)
                .reversed());
        List<Object> board = new ArrayList<>();
        for (Store.Msg m : finished) {
            // Paging goes on after the last message the app holds, in the board's order.
            boolean after = limitId <= 0 || m.completeTime.compareTo(limitTime) < 0
                    || (m.completeTime.equals(limitTime) && m.id < limitId);
            if (m.userId != u.id && after && board.size() < pageSize()) {
                board.add(Json.write(boardItem(m)));
            }
        }
        List<Object> followed = new ArrayList<>();
        Set<Integer> authors = new HashSet<>();
        for (Store.Msg m : finished) {
            if (u.follows.contains(m.userId) && authors.add(m.userId)) {
                followed.add(Json.write(boardItem(m)));
            }
        }
        List<Object> specified = new ArrayList<>();
        for (int id : Json.ints(detail.get("specify_msg_id_list"))) {
            Store.Msg m = store.msg(id);
            if (m != null && m.type == 4) {
                specified.add(Json.write(boardItem(m)));
            }
        }
        Map<String, Object> answer = ok("setting", Json.write(Json.obj(
                        "red_like", catalog.config("red_like", 3),
                        "diamond_like", catalog.config("diamond_like", 6))),
                "play_msg_list", Json.write(Json.obj("specify_msg_list", specified,
                        "follow_user_msg_list", followed, "board_msg_list", board)));
        Store.Msg mine = latestOf(playId, u.id);
        if (mine != null) {
            answer.put("my_msg", Json.write(boardItem(mine)));
        }
        return answer;
    }

    private Map<String, Object> myPlayPart(Map<String, String> p, Store.User u) {
        int playId = Json.num(p.get("play_id"), 0);
        Map<String, Object> detail = Json.parseObject(dec(p.get("msg_id_data")));
        List<Integer> excluded = Json.ints(detail.get("exclude_msg_id_list"));
        List<Object> roleUrls = new ArrayList<>();
        if ("true".equals(p.get("is_put"))) {
            // One upload place per line (GroupMessagePresenter reads each line's voice as
            // "R<line_idx>"), for the voice id the recording will be sent under.
            for (int line = 0; line < Json.num(p.get("line_cnt"), 0); line++) {
                roleUrls.add(voiceUrl(u.id, u.nextVoiceId, line));
            }
        }
        List<Store.Msg> others = new ArrayList<>();
        for (Store.Msg m : finishedOf(playId)) {
            if (m.userId != u.id && !excluded.contains(m.id)) {
                others.add(m);
            }
        }
        boolean preferFollowed = "follow".equals(detail.get("prefer_method"));
        others.sort(Comparator.comparingInt((Store.Msg m) ->
                        preferFollowed && u.follows.contains(m.userId) ? 0 : 1)
                .thenComparing(m -> m.completeTime, Comparator.reverseOrder()));
        List<Object> msgs = new ArrayList<>();
        for (Store.Msg m : others.subList(0, Math.min(others.size(), pageSize()))) {
            msgs.add(timedItem(m));
        }
        Map<String, Object> answer = ok("next_user_voice_id", u.nextVoiceId,
                "user_total_group_like_num", likesReceived(u.id).size(),
                "user_group_reputation", u.reputation, "put_role_urls", roleUrls, "msgs", msgs,
                "specify_msg_list", timedItems(Json.ints(detail.get("specify_msg_id_list"))));
        Store.Msg mine = latestOf(playId, u.id);
        if (mine != null) {
            Map<String, Object> item = timedItem(mine);
            item.put("msg_type", mine.type);
            answer.put("my_msg", item);
        }
        return answer;
    }

    private Map<String, Object> sendPlayMessage(Map<String, String> p, Store.User u) throws Failure {
        int playId = Json.num(p.get("play_id"), 0);
        int voiceId = Json.num(p.get("user_voice_id"), 0);
        Map<String, Object> playData = Json.parseObject(dec(p.get("json_play_data")));
        boolean complete = "true".equals(p.get("is_complete"));
        Store.Msg m = store.msg(Json.num(playData.get("msg_id"), 0));
        if (m == null || m.userId != u.id) {
            m = new Store.Msg();
            m.id = store.nextMsgId();
            m.userId = u.id;
            m.playId = playId;
            m.time = now();
            store.msgs.add(m);
        }
        m.voiceId = voiceId;
        m.data = Json.str(playData.get("msg_data"), "");
        if (complete && m.type != 4) {
            m.completeTime = now();
        }
        m.type = complete ? 4 : 5;
        // The voice id is used up: the next recording gets the next one.
        u.nextVoiceId = Math.max(u.nextVoiceId, voiceId + 1);
        addLikes(u, playId, Json.map(playData.get("like_detail")));
        store.save();
        return ok("msg_id", m.id, "msg_time", complete ? m.completeTime : m.time);
    }

    private Map<String, Object> changePlayMessage(Map<String, String> p, Store.User u, boolean followedOnly) {
        int playId = Json.num(p.get("play_id"), 0);
        Map<String, Object> detail = Json.parseObject(dec(p.get("change_detail")));
        int target = Json.num(Json.map(detail.get("target_msg_info")).get("msg_id"), 0);
        List<Integer> excluded = Json.ints(detail.get("exclude_msg_id_list"));
        List<Store.Msg> candidates = new ArrayList<>();
        for (Store.Msg m : finishedOf(playId)) {
            if (m.userId != u.id && m.id != target && !excluded.contains(m.id)
                    && (!followedOnly || u.follows.contains(m.userId))) {
                candidates.add(m);
            }
        }
        candidates.sort(Comparator.comparing((Store.Msg m) -> m.completeTime).reversed());
        List<Object> msgs = new ArrayList<>();
        for (Store.Msg m : candidates.subList(0, Math.min(candidates.size(), catalog.config("change_size", 5)))) {
            msgs.add(timedItem(m));
        }
        return ok("msgs", msgs);
    }

    private Map<String, Object> specifiedMessages(Map<String, String> p) {
        Map<String, Object> detail = Json.parseObject(dec(p.get("para_detail")));
        return ok("specify_msg_list", timedItems(Json.ints(detail.get("specify_msg_id_list"))));
    }

    private Map<String, Object> deleteMessage(Map<String, String> p, Store.User u) throws Failure {
        Store.Msg m = ownMsg(p, u);
        m.deleted = true;
        u.stars.remove(Integer.valueOf(m.id));
        store.save();
        return ok();
    }

    private Map<String, Object> starMessage(Map<String, String> p, Store.User u) throws Failure {
        Store.Msg m = ownMsg(p, u);
        boolean limitReached = false;
        if ("true".equals(p.get("is_star"))) {
            if (!u.stars.contains(m.id)) {
                if (u.stars.size() >= catalog.config("star_limit", 10)) {
                    limitReached = true;
                } else {
                    u.stars.add(m.id);
                }
            }
        } else {
            u.stars.remove(Integer.valueOf(m.id));
        }
        store.save();
        return ok("is_limit_reached", limitReached);
    }

    private Map<String, Object> likePlayMessages(Map<String, String> p, Store.User u) {
        addLikes(u, Json.num(p.get("play_id"), 0), Json.parseObject(dec(p.get("like_detail"))));
        store.save();
        return ok();
    }

    /** Applies a like detail {msg_list: [{msg_id, ...}]}: one like per message, never one's own. */
    private void addLikes(Store.User u, int playId, Map<String, Object> likeDetail) {
        for (Object item : Json.list(likeDetail.get("msg_list"))) {
            Store.Msg m = store.msg(Json.num(Json.map(item).get("msg_id"), 0));
            if (m == null || m.userId == u.id || alreadyLiked(u.id, m.id, 0)) {
                continue;
            }
            Store.Like like = new Store.Like();
            like.fromUser = u.id;
            like.toUser = m.userId;
            like.msgId = m.id;
            like.playId = m.playId != 0 ? m.playId : playId;
            like.time = now();
            store.likes.add(like);
            m.likes++;
        }
    }

    // ---------------------------------------------------------------- share codes and videos

    private Map<String, Object> shareCode(Map<String, String> p, Store.User u, String prefix) {
        int playId = Json.num(p.get("play_id"), 0);
        String shareData = prefix.equals("ZZP") ? dec(p.get("share_data")) : "";
        for (Store.Code c : store.codes) {
            // The same thing shared again keeps its code.
            if (c.code.startsWith(prefix) && c.userId == u.id && c.playId == playId
                    && c.shareData.equals(shareData)) {
                return ok("share_code", c.code);
            }
        }
        Store.Code c = new Store.Code();
        c.code = newCode(prefix);
        c.userId = u.id;
        c.playId = playId;
        c.shareData = shareData;
        store.codes.add(c);
        store.save();
        return ok("share_code", c.code);
    }

    private String newCode(String prefix) {
        String code;
        do {
            code = prefix + app.randomCode(7);
        } while (store.code(code) != null);
        return code;
    }

    private Map<String, Object> decipherShareCode(Map<String, String> p) throws Failure {
        Store.Code c = store.code(p.getOrDefault("share_code", "").trim());
        if (c == null) {
            throw new Failure(ERR_BAD_REQUEST, "share code invalid");
        }
        if (c.code.startsWith("ZZV")) {
            Store.Video v = store.video(c.videoId);
            Store.Share s = null;
            for (Store.Share x : store.shares) {
                if (x.videoId == c.videoId && (s == null || x.channel.isEmpty())) {
                    s = x;
                }
            }
            if (v == null || s == null) {
                throw new Failure(ERR_BAD_REQUEST, "video gone");
            }
            return ok("share_content", Json.write(shareItem(s)));
        }
        Map<String, Object> content = Json.parseObject(c.shareData);
        Catalog.Play play = catalog.play(c.playId);
        if (play != null) {
            content.put("play_info", play.info());
        } else {
            content.put("play_id", c.playId);
        }
        return ok("share_content", Json.write(content));
    }

    private Map<String, Object> uploadAuth(Map<String, String> p, Store.User u) {
        Map<String, Object> detail = Json.parseObject(dec(p.get("para_detail")));
        int playId = Json.num(detail.get("play_id"), 0);
        // The second dash field of the name is the upload time, which the app reads back.
        String path = String.format("zzplay/share_video/%d/%d_%d-%s-%s.mp4", u.id, u.id, playId,
                LocalDateTime.now().format(STAMP), app.randomCode(4).toLowerCase());
        return ok("upload_video_url", MEDIA_HOST + path, "upload_video_path", path);
    }

    private Map<String, Object> newVideo(Map<String, String> p, Store.User u, boolean channel)
            throws Failure {
        Map<String, Object> detail = Json.parseObject(dec(p.get("para_detail")));
        String path = Json.str(detail.get("upload_video_path"), "");
        File uploaded = store.file("uploads/" + path);
        if (path.isEmpty() || !uploaded.isFile()) {
            throw new Failure(ERR_BAD_REQUEST, "video not uploaded");
        }
        Map<String, Object> infos = Json.map(detail.get("share_video_infos"));
        Map<String, Object> videoData = Json.map(infos.get("share_video_data"));
        Store.Video v = new Store.Video();
        v.id = store.nextVideoId();
        v.userId = u.id;
        v.playId = Json.num(detail.get("play_id"), 0);
        v.msgIds = Json.ints(videoData.get("msg_id_list"));
        v.path = path;
        v.size = uploaded.length();
        v.data = Json.write(videoData);
        v.code = newCode("ZZV");
        v.time = now();
        store.videos.add(v);
        Store.Code c = new Store.Code();
        c.code = v.code;
        c.userId = u.id;
        c.playId = v.playId;
        c.videoId = v.id;
        store.codes.add(c);
        addShare(v, u, detail, channel);
        store.save();
        return ok("share_video_code", v.code, "share_video_id", v.id, "share_video_path", v.path,
                "share_video_byte_size", v.size);
    }

    private Map<String, Object> shareVideoAgain(Map<String, String> p, Store.User u, boolean channel)
            throws Failure {
        Map<String, Object> detail = Json.parseObject(dec(p.get("para_detail")));
        Store.Video v = store.video(Json.num(detail.get("share_video_id"), 0));
        if (v == null && p.containsKey("share_video_code")) {
            Store.Code c = store.code(p.get("share_video_code"));
            v = c == null ? null : store.video(c.videoId);
        }
        if (v == null) {
            throw new Failure(ERR_BAD_REQUEST, "no such video");
        }
        addShare(v, u, detail, channel);
        store.save();
        return ok("share_video_code", v.code);
    }

    /** A share from a report's detail: to an outside channel, or (channel false) to the video center. */
    private void addShare(Store.Video v, Store.User u, Map<String, Object> detail, boolean channel) {
        Store.Share s = new Store.Share();
        s.id = store.nextShareId();
        s.videoId = v.id;
        s.userId = u.id;
        s.comment = Json.str(detail.get("share_comment"), "");
        s.channel = channel ? Json.str(detail.get("channel"), "channel") : "";
        s.time = now();
        store.shares.add(s);
    }

    private Map<String, Object> videoStat(Map<String, String> p) {
        Map<String, Object> detail = Json.parseObject(dec(p.get("para_detail")));
        int playId = Json.num(detail.get("play_id"), 0);
        Set<Integer> wanted = new HashSet<>(Json.ints(detail.get("msg_id_list")));
        Map<String, Object> answer = ok("video_stat", "none");
        // The same recordings make the same video, so an existing one is offered again.
        for (Store.Video v : store.videos) {
            if (v.playId == playId && new HashSet<>(v.msgIds).equals(wanted)) {
                answer = ok("video_stat", "exist", "share_video_id", v.id,
                        "share_video_path", v.path, "share_video_byte_size", v.size);
            }
        }
        answer.put("specify_msg_list", timedItems(Json.ints(detail.get("specify_msg_id_list"))));
        return answer;
    }

    private Map<String, Object> videoTab() {
        List<Store.Share> feed = feedShares();
        List<Store.Share> ranked = new ArrayList<>(feed);
        ranked.sort(Comparator.comparingInt((Store.Share s) -> s.likes).thenComparingInt(s -> s.id)
                .reversed());
        List<Object> rank = new ArrayList<>();
        for (Store.Share s : ranked.subList(0, Math.min(ranked.size(), pageSize()))) {
            rank.add(shareItem(s));
        }
        List<Object> latest = new ArrayList<>();
        for (Store.Share s : feed.subList(0, Math.min(feed.size(), pageSize()))) {
            latest.add(shareItem(s));
        }
        return ok("rank_video_list", rank, "share_video_list", latest);
    }

    private Map<String, Object> latestVideos(Map<String, String> p) {
        int min = Json.num(p.get("share_id_min"), -1);
        int max = Json.num(p.get("share_id_max"), 0);
        int localMin = Json.num(p.get("local_share_id_min"), 0);
        int localMax = Json.num(p.get("local_share_id_max"), 0);
        List<Object> list = new ArrayList<>();
        List<Object> likeInfo = new ArrayList<>();
        for (Store.Share s : feedShares()) {
            if ((max <= 0 || s.id < max) && (min < 0 || s.id > min) && list.size() < pageSize()) {
                list.add(shareItem(s));
            }
            if ((localMin > 0 || localMax > 0) && s.id >= localMin && s.id <= localMax) {
                likeInfo.add(Json.obj("share_id", s.id, "share_like_cnt", s.likes));
            }
        }
        return ok("share_video_list", list, "like_info_list", likeInfo);
    }

    private Map<String, Object> likeSharedVideo(Map<String, String> p, Store.User u) throws Failure {
        Store.Share s = store.share(Json.num(p.get("share_id"), 0));
        if (s == null) {
            throw new Failure(ERR_BAD_REQUEST, "no such share");
        }
        if (s.userId != u.id && !alreadyLiked(u.id, 0, s.id)) {
            Store.Like like = new Store.Like();
            like.fromUser = u.id;
            like.toUser = s.userId;
            like.shareId = s.id;
            Store.Video v = store.video(s.videoId);
            like.playId = v == null ? 0 : v.playId;
            like.time = now();
            store.likes.add(like);
            s.likes++;
            store.save();
        }
        return ok();
    }

    /** The shares in the video center, newest first. */
    private List<Store.Share> feedShares() {
        List<Store.Share> feed = new ArrayList<>();
        for (Store.Share s : store.shares) {
            if (s.channel.isEmpty() && store.video(s.videoId) != null) {
                feed.add(s);
            }
        }
        feed.sort(Comparator.comparingInt((Store.Share s) -> s.id).reversed());
        return feed;
    }

    /** A share as VideoShareInfo.fromJson reads it. */
    private Map<String, Object> shareItem(Store.Share s) {
        Store.Video v = store.video(s.videoId);
        Store.User by = store.user(s.userId);
        return Json.obj("share_id", s.id, "share_user_id", s.userId,
                "share_user_data", Json.write(Json.obj("comment", s.comment,
                        "comment_user_info", by == null ? null : userInfo(by))),
                "share_like_cnt", s.likes, "share_video_id", v.id, "share_video_data", v.data,
                "share_video_path", v.path);
    }

    // ---------------------------------------------------------------- feedback and logs

    /** POST /comm/: stores the feedback; answers <ans> with code 0 on success. */
    String feedback(Map<String, String> p) {
        String email = dec(p.get("mail"));
        String xmlText = dec(p.get("comment"));
        String sign = md5(email + dec(p.get("mkey")) + dec(p.get("nbtp")) + dec(p.get("version")) + xmlText);
        if (!sign.equals(p.get("sign"))) {
            return xml(Json.obj("stat", "fail", "msg", "sign error", "code", String.valueOf(ERR_SIGN)));
        }
        String content = "";
        int userId = 0;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlText)));
            XPath xp = XPathFactory.newInstance().newXPath();
            content = xp.evaluate("/comment/content", doc);
            userId = Json.num(xp.evaluate("/comment/user_id", doc), 0);
        } catch (Exception e) {
            return xml(Json.obj("stat", "fail", "msg", "bad comment", "code", String.valueOf(ERR_BAD_REQUEST)));
        }
        File dir = store.file("feedback");
        int n = dir.isDirectory() ? dir.list().length + 1 : 1;
        writeFile(new File(dir, String.format("%04d-%s.xml", n, LocalDateTime.now().format(STAMP))),
                "<!-- from " + email + " -->\n" + xmlText);
        // The account deletion screen files its request through this channel.
        if (content.trim().equals("account:delete;") && store.user(userId) != null) {
            store.user(userId).deleted = true;
            store.save();
        }
        return xml(Json.obj("stat", "succ", "msg", "", "code", "0"));
    }

    String reachStat(String body) {
        Map<String, Object> stat = Json.parseObject(body);
        writeFile(store.file("stats/" + LocalDateTime.now().format(STAMP) + "-"
                + app.randomCode(4) + ".json"), Json.write(stat));
        return Json.write(ok());
    }

    /** A multipart upload of a log file: kept under logs/; the app deletes its copy on "succ". */
    String saveLog(String path, String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return "fail";
        }
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8));
            }
        }
        if (file == null) {
            return "fail";
        }
        String kind = path.contains("stat_log") ? "sale" : "error";
        String who = fields.getOrDefault("user_id", "0").replaceAll("[^0-9A-Za-z]", "_");
        File out = store.file("logs/" + kind + "-" + who + "-" + LocalDateTime.now().format(STAMP) + ".txt");
        out.getParentFile().mkdirs();
        try {
            Files.write(out.toPath(), file);
        } catch (IOException e) {
            return "fail";
        }
        return "succ";
    }

    // ---------------------------------------------------------------- helpers

    private Store.Msg ownMsg(Map<String, String> p, Store.User u) throws Failure {
        Store.Msg m = store.msg(Json.num(p.get("msg_id"), 0));
        if (m == null || m.userId != u.id) {
            throw new Failure(ERR_BAD_REQUEST, "no such message of yours");
        }
        return m;
    }

    private Store.User target(Map<String, String> p) throws Failure {
        Store.User target = store.user(Json.num(p.get("target_user_id"), 0));
        if (target == null) {
            throw new Failure(ERR_BAD_REQUEST, "no such user");
        }
        return target;
    }

    private List<Store.User> followers(int userId) {
        List<Store.User> list = new ArrayList<>();
        for (int i = store.users.size() - 1; i >= 0; i--) {
            Store.User u = store.users.get(i);
            if (!u.deleted && u.follows.contains(userId)) {
                list.add(u);
            }
        }
        return list;
    }

    private List<Store.Like> likesReceived(int userId) {
        List<Store.Like> list = new ArrayList<>();
        for (Store.Like like : store.likes) {
            if (like.toUser == userId && store.user(like.fromUser) != null) {
                list.add(like);
            }
        }
        return list;
    }

    private boolean alreadyLiked(int from, int msgId, int shareId) {
        for (Store.Like like : store.likes) {
            if (like.fromUser == from && like.msgId == msgId && like.shareId == shareId) {
                return true;
            }
        }
        return false;
    }

    private List<Store.Msg> finishedOf(int playId) {
        List<Store.Msg> list = new ArrayList<>();
        for (Store.Msg m : store.msgs) {
            if (!m.deleted && m.type == 4 && m.playId == playId && store.user(m.userId) != null) {
                list.add(m);
            }
        }
        return list;
    }

    private Store.Msg latestOf(int playId, int userId) {
        Store.Msg latest = null;
        for (Store.Msg m : store.msgs) {
            if (!m.deleted && m.playId == playId && m.userId == userId && (latest == null || m.id > latest.id)) {
                latest = m;
            }
        }
        return latest;
    }

    private int pageSize() {
        return catalog.config("page_size", 20);
    }

    /**
     * One page, newest first: msg_id_max > 0 asks for older messages than it, msg_id_min >= 0 for
     * newer ones than it; neither (0, -1) asks for the newest. No paging fields: the newest page.
     */
    private List<Store.Msg> page(List<Store.Msg> msgs, Map<String, String> p) {
        int max = p == null ? 0 : Json.num(p.get("msg_id_max"), 0);
        int min = p == null ? -1 : Json.num(p.get("msg_id_min"), -1);
        List<Store.Msg> sorted = new ArrayList<>(msgs);
        sorted.sort(Comparator.comparingInt((Store.Msg m) -> m.id).reversed());
        List<Store.Msg> page = new ArrayList<>();
        for (Store.Msg m : sorted) {
            if ((max <= 0 || m.id < max) && (min < 0 || m.id > min) && page.size() < pageSize()) {
                page.add(m);
            }
        }
        return page;
    }

    /** {my_play_msgs, play_info_list} for a page of messages. */
    private Map<String, Object> playData(List<Store.Msg> msgs) {
        List<Object> items = new ArrayList<>();
        for (Store.Msg m : msgs) {
            items.add(Json.obj("msg_id", m.id, "play_id", m.playId, "msg_data", m.data,
                    "msg_type", m.type, "user_voice_id", m.voiceId));
        }
        return Json.obj("my_play_msgs", items, "play_info_list", playInfos(msgs));
    }

    private List<Object> playInfos(List<Store.Msg> msgs) {
        Map<Integer, Object> infos = new LinkedHashMap<>();
        for (Store.Msg m : msgs) {
            Catalog.Play play = catalog.play(m.playId);
            if (play != null) {
                infos.put(play.id, play.info());
            }
        }
        return new ArrayList<>(infos.values());
    }

    private Map<String, Object> userInfo(Store.User u) {
        return Json.obj("user_id", String.valueOf(u.id), "user_name", u.name, "user_gender", u.gender);
    }

    /** A play message as the board lists carry it (completion time and likes). */
    private Map<String, Object> boardItem(Store.Msg m) {
        Map<String, Object> item = msgItem(m, "msg_complete_time");
        item.put("msg_like", m.likes);
        item.put("msg_type", m.type);
        return item;
    }

    /** A play message as the play room's lists carry it (msg_time). */
    private Map<String, Object> timedItem(Store.Msg m) {
        return msgItem(m, "msg_time");
    }

    private Map<String, Object> msgItem(Store.Msg m, String timeKey) {
        Store.User by = store.user(m.userId);
        return Json.obj("msg_id", m.id, "user_id", m.userId, "user_gender", by == null ? 0 : by.gender,
                "user_voice_id", m.voiceId, "user_name", by == null ? "" : by.name,
                timeKey, m.type == 4 ? m.completeTime : m.time, "msg_data", m.data);
    }

    private List<Object> timedItems(List<Integer> ids) {
        List<Object> items = new ArrayList<>();
        for (int id : ids) {
            Store.Msg m = store.msg(id);
            if (m != null && store.user(m.userId) != null) {
                items.add(timedItem(m));
            }
        }
        return items;
    }

    /**
     * Where a user's voice is uploaded and found again: the layout of AppUtil.buildGroupVoiceUrl
     * (role >= 0) and buildUserVoiceUrl, with the same salted SHA-1 digest.
     */
    String voiceUrl(int userId, int voiceId, int role) {
        String digest = sha1(String.format("%d-user-voice-%d", userId, voiceId)
                + Json.str(catalog.config.get("voice_path_salt"), ""));
        String base = DATA_HOST + "/base/group_voice/" + userId + "/" + voiceId + "/";
        return role >= 0 ? base + "R" + role + "-" + digest + ".mp3" : base + digest + ".mp3";
    }

    private static String userTag(Store.User u) {
        // The app reads the user number back as user_tag - 1000.
        return String.valueOf(1000 + u.id);
    }

    private void checkSign(Map<String, String> p, String signed) throws Failure {
        if (!md5(signed).equals(p.get("sign"))) {
            throw new Failure(ERR_SIGN, "sign error");
        }
    }

    /** Base64 form fields as the app sends them; text that is not Base64 is taken as it is. */
    static String dec(String value) {
        if (value == null) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** SignUtil's signature: lowercase hex MD5 of the UTF-8 text. */
    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String sha1(String text) {
        return hex("SHA-1", text);
    }

    private static String hash(String password) {
        return hex("SHA-256", password);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static void writeFile(File file, String text) {
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> answer = Json.obj("stat", "succ", "msg", "", "code", "0");
        answer.putAll(Json.obj(keysAndValues));
        return answer;
    }

    private static Reply jsonReply(Map<String, Object> answer) {
        return new Reply("application/json; charset=utf-8", Json.write(answer));
    }

    private static Reply xmlReply(String cmd, Map<String, Object> answer) {
        answer.put("cmd", cmd);
        answer.putIfAbsent("cmd_result", "succ");
        return new Reply("text/xml; charset=utf-8", xml(answer));
    }

    /** <ans> with one child element per field, as the app's XPath readers expect. */
    private static String xml(Map<String, Object> fields) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ans>");
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
            sb.append('<').append(e.getKey()).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.append("</ans>").toString();
    }
}
