/*
 * Stand-in for the app's server (see AppServer): the Japanese course's commands and content.
 * Quests follow the app's own quest templates (src/main/res/raw/quest_templates.json, the file
 * Quest.java reads; its "classes" are the class quests only the server hands out); points, talk
 * groups, question pages, course videos, the store and teacher reviews are kept in
 * <storeDir>/course.json, and prices, rewards, goods, gifts and question pages come from
 * data/course_server.json, the goods the app's store lists from its own raw/goods.json. It also
 * serves the course's content hosts: the day's talk topic, quest assets, question-page media and
 * word voices as plain placeholders (solid PNGs, silent MP3s), the web survey
 * of quest step 22, the talk rooms' match data encrypted with the app's own dialog key, and the
 * uploads the app PUTs. Nothing is ever bought: goods and classes stay unpaid.
 * Commands run under the store's lock (Commands.dispatch).
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Maps each course command name to a handler that reads and changes a per-user record in the
 * shared state map (quests, daily claims, paid levels, missions, gifts, scenes, answers) and the
 * Store.User points, then persists both through save(). A quest entry starts at take_quest_v2 as
 * active on day 0, open now and due a configured number of days later. Step rewards and graded
 * answers each pay a step once into its gain. finishDay moves it to the next day, opening at
 * midnight, and finishQuest pays the gain once the day reaches the template's day count. content()
 * separately answers the content hosts' HTTP paths.
 */
final class CourseCommands {
    /** The course commands whose senders read XML through UserSyncManager.parseSyncXml. */
    static final Set<String> XML_CMDS = new HashSet<>(Arrays.asList(
            "daily_check", "daily_keep_promise", "review_reward", "star_reward", "metal_reward",
            "star_and_metal_reward", "mission_reward", "increase_heart", "open_scene", "open_scene_list"));
    // ErrorMessages: 100 the good is gone, 101 a wrong gift, 102 a wrong quest version, 110 the
    // quest is not open or timed out.
    private static final int ERR_GOOD = 100;
    private static final int ERR_GIFT = 101;
    private static final int ERR_VERSION = 102;
    private static final int ERR_QUEST = 110;
    private static final int DAY = 24 * 60 * 60;
    // ActivityTalkRoomDialog.DECRYPT_KEY: the app's own key for talk-room data.
    private static final String DIALOG_KEY = "YOUR_DECRYPT_KEY";
    private static final String MATCH_PATH = "/app/quest/dailyQuest/matchTalk/";
    private static final String ANSWER_PATH = "/quest/question_answer/";
    private static final String SURVEY_PATH = "/quest/survey/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AppServer app;
    private final Store store;
    private final Map<Integer, Map<String, Object>> templates = new LinkedHashMap<>();
    // The class quests: only the server hands them out, and only to those who bought the class.
    private final Set<Integer> classes = new HashSet<>();
    private final Map<String, Object> data;
    private final Set<String> voices;
    private final File stateFile;
    // {"users": {id: user state}, "msgs": [talk-group messages]}
    private final Map<String, Object> state;

    CourseCommands(AppServer app, File dataDir) throws IOException {
        this.app = app;
        this.store = app.store;
        File file = new File(System.getProperty("appserver.quests",
                new File(dataDir, "../../../src/main/res/raw/quest_templates.json").getPath()));
        Map<String, Object> all = Json.map(Json.parse(Catalog.read(file)));
        for (String kind : new String[] {"quests", "classes"}) {
            for (Object q : Json.list(all.get(kind))) {
                int id = Json.num(Json.map(q).get("quest_id"), 0);
                templates.put(id, Json.map(q));
                if (kind.equals("classes")) {
                    classes.add(id);
                }
            }
        }
        data = Json.map(Json.parse(Catalog.read(new File(dataDir, "course_server.json"))));
        // The goods the app's store lists (its own raw/goods.json) sell at the prices it shows.
        File goods = new File(file.getParentFile(), "goods.json");
        for (Object g : Json.list(Json.map(Json.parse(Catalog.read(goods))).get("package_list"))) {
            Map<String, Object> good = Json.map(g);
            Json.map(data.get("goods")).putIfAbsent(String.valueOf(Json.num(good.get("package_good_id"), 0)),
                    Json.obj("name", good.get("package_good_name"), "price", good.get("package_latest_price"),
                            "sale_open", true, "classes", new LinkedHashMap<>()));
        }
        // The voice host holds the word voices the app's voice hash list names (hash paths, one a line).
        voices = new HashSet<>(Arrays.asList(Catalog.read(
                new File(file.getParentFile(), "voice_hash_list.vhl")).split("\n")));
        stateFile = store.file("course.json");
        state = stateFile.isFile() ? Json.parseObject(Catalog.read(stateFile)) : new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- dispatch

    Map<String, Object> run(String cmd, Map<String, String> p, Store.User u) throws Commands.Failure {
        switch (cmd) {
            // quests
            case "take_quest_v2": return takeQuest(p, u);
            case "get_current_quest_list": return questList(u);
            case "gain_quest_step_reward_v2": return stepReward(p, u);
            case "finish_today_quest": return finishDay(p, u, false);
            case "all_finish_today_quest": return finishDay(p, u, true);
            case "finish_quest_and_get_reward_v3":
            case "achieve_quest": return finishQuest(p, u);
            case "revive_quest": return revive(p, u);
            case "postpone_quest_deadline": return postpone(p, u);
            case "move_to_next_day_quest": return moveToNextDay(p, u, false);
            case "move_to_next_day_quest_free": return moveToNextDay(p, u, true);
            case "upgrade_quest_version": return upgrade(p, u);
            case "reset_quest": return resetQuest(p, u);
            case "give_up_quest": return giveUp(p, u);
            case "read_class_info_and_step": return classStep(p, u, true);
            case "read_preset_class_step": return classStep(p, u, false);
            // points
            case "daily_check":
            case "daily_keep_promise":
            case "review_reward": return daily(cmd, u);
            case "star_reward": return levelReward(u, p, true, false);
            case "metal_reward": return levelReward(u, p, false, true);
            case "star_and_metal_reward": return levelReward(u, p, true, true);
            case "mission_reward": return missionReward(p, u);
            case "request_reward_advance": return onceADay(u, p.get("reward_type"), p.get("reward_type"));
            case "small_card_message_reading_reward":
                return onceADay(u, "card_" + p.get("card_id") + "_" + p.get("card_type"), "small_card");
            case "increase_heart": return increaseHeart(u);
            case "open_scene": return openScenes(u, dec(p, "bookname"),
                    Arrays.asList(Json.num(p.get("sceneIdx"), -1)), p.get("sceneIdx"));
            case "open_scene_list": return openScenes(u, dec(p, "bookname"),
                    Json.ints(Json.parseObject(dec(p, "scene_info")).get("scene_list")), null);
            case "direct_cost_point": return directCost(p, u);
            case "user_open_gift": return openGift(p, u);
            // talk groups
            case "get_group_msgs": return groupMsgs(p, u);
            case "post_group_voice": return postGroupVoice(p, u);
            case "get_group_msgs_from_teacher": return teacherMsgs(u, p.get("group_tag"));
            case "get_my_group_teacher_eval_msgs": return teacherMsgs(u, null);
            case "get_group_eval_msgs_v2": return evalMsgs(p);
            case "get_user_group_like_num": return likeNums(u, p.get("group_tag"), Commands.ok());
            case "user_like_group_msgs": return like(p, u, 0);
            case "user_like_match_group_msgs": return like(p, u, 1);
            case "user_ban_group_msg":
            case "user_ban_match_group_msg": return ban(p, u);
            case "match_group_like_gain_point": return likeReward(u);
            case "get_today_group_match_event": return matchEvent(p);
            case "get_group_match_message_with_my_part": return matchMsgs(p, u);
            case "post_group_match_part_voice": return postMatchPart(p, u);
            // question pages and videos
            case "get_question_page": return questionPage(p, u);
            case "quest_set_auto_grade_question_page_answer": return answer(p, u);
            case "get_video_url_of_vdata": return videoUrl(u, Json.num(p.get("vdata_id"), 0), 0, -1);
            case "get_video_url_by_quest": return videoUrl(u, Json.num(p.get("vdata_id"), 0),
                    Json.num(p.get("quest_id"), 0), Json.num(p.get("quest_day"), -1));
            // the store
            case "get_class_good_info": return goodInfo(p);
            case "should_user_purchase_class": return classFull(p);
            case "is_class_sale_open":
                return Commands.ok("is_sale_open", Boolean.TRUE.equals(good(p).get("sale_open")));
            case "confirm_user_should_purchase":
                good(p);
                return Commands.ok("should_purchase", true);
            case "get_good_price":
                return Commands.ok("should_purchase", true, "good_price", Json.str(good(p).get("price"), ""));
            default:
                throw new Commands.Failure(Commands.ERR_UNKNOWN_CMD, "unknown cmd " + cmd);
        }
    }

    // ---------------------------------------------------------------- quests

    private Map<String, Object> takeQuest(Map<String, String> p, Store.User u) throws Commands.Failure {
        int id = Json.num(p.get("quest_id"), 0);
        Map<String, Object> template = template(id);
        // Nothing is bought here, so no class quest can be taken.
        if (classes.contains(id)) {
            throw new Commands.Failure(ERR_GOOD, "class not purchased");
        }
        Map<String, Object> q = Json.map(quests(u).get(String.valueOf(id)));
        if (!"active".equals(q.get("status"))) {
            q = Json.obj("status", "active", "day", 0, "gain", 0, "start", now(), "version",
                    Json.num(template.get("version_code"), 0), "rewarded", new ArrayList<>());
            open(q, now());
            quests(u).put(String.valueOf(id), q);
            save();
        }
        return questState(q);
    }

    private Map<String, Object> questList(Store.User u) {
        List<Object> active = new ArrayList<>();
        List<Object> achieved = new ArrayList<>();
        List<Object> abandoned = new ArrayList<>();
        for (Map.Entry<String, Object> e : quests(u).entrySet()) {
            Map<String, Object> q = Json.map(e.getValue());
            int id = Integer.parseInt(e.getKey());
            if ("achieved".equals(q.get("status"))) {
                achieved.add(id);
            } else if ("abandoned".equals(q.get("status"))) {
                abandoned.add(id);
            } else {
                Map<String, Object> detail = questDetail(q);
                detail.put("quest_id", id);
                if (classes.contains(id)) {
                    detail.put("class_info", classInfo(id));
                }
                active.add(detail);
            }
        }
        return Commands.ok("user_active_quest_detail_list", active, "user_achieve_quest_id_list", achieved,
                "user_abandon_quest_id_list", abandoned);
    }

    /** The reward of one step of the day, paid once into the user's points and the quest's pool. */
    private Map<String, Object> stepReward(Map<String, String> p, Store.User u) throws Commands.Failure {
        Map<String, Object> q = openQuest(p, u);
        int idx = Json.num(p.get("step_idx"), -1);
        List<Object> items = dayItems(Json.num(p.get("quest_id"), 0), Json.num(q.get("day"), 0));
        if (idx < 0 || idx >= items.size()
                || !Json.str(Json.map(items.get(idx)).get("intent_type"), "").equals(p.get("gain_type"))) {
            throw new Commands.Failure(ERR_QUEST, "no such step today");
        }
        List<Integer> rewarded = Json.ints(q.get("rewarded"));
        int reward = 0;
        if (!rewarded.contains(idx)) {
            reward = Json.num(Json.map(items.get(idx)).get("reward"), 0);
            rewarded.add(idx);
            q.put("rewarded", rewarded);
            q.put("gain", Json.num(q.get("gain"), 0) + reward);
            u.point += reward;
            save();
        }
        return Commands.ok("quest_gain_point", q.get("gain"), "reward_point", reward, "user_point", u.point);
    }

    /**
     * Ends the day once every step the server rewards (step_id other than 0) was paid; the next
     * day opens at the next midnight (all_finish also pays the day's bonus).
     */
    private Map<String, Object> finishDay(Map<String, String> p, Store.User u, boolean bonus)
            throws Commands.Failure {
        Map<String, Object> q = openQuest(p, u);
        int day = Json.num(q.get("day"), 0);
        List<Object> items = dayItems(Json.num(p.get("quest_id"), 0), day);
        List<Integer> rewarded = Json.ints(q.get("rewarded"));
        for (int i = 0; i < items.size(); i++) {
            if (Json.num(Json.map(items.get(i)).get("step_id"), 0) != 0 && !rewarded.contains(i)) {
                throw new Commands.Failure(ERR_QUEST, "step " + i + " not done");
            }
        }
        if (Json.num(p.get("local_quest_day"), day) != day) {
            throw new Commands.Failure(ERR_QUEST, "quest is on day " + day);
        }
        q.put("day", day + 1);
        q.put("rewarded", new ArrayList<>());
        open(q, (int) LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        int reward = bonus ? reward("all_finish_today") : 0;
        u.point += reward;
        save();
        Map<String, Object> answer = questState(q);
        answer.put("reward_point", reward);
        answer.put("user_point", u.point);
        return answer;
    }

    /** Pays the quest's pool once its last day is done; the quest is then achieved. */
    private Map<String, Object> finishQuest(Map<String, String> p, Store.User u) throws Commands.Failure {
        int id = Json.num(p.get("quest_id"), 0);
        Map<String, Object> q = activeQuest(u, id);
        if (Json.num(q.get("day"), 0) < dayCount(id)) {
            throw new Commands.Failure(ERR_QUEST, "quest not finished");
        }
        int reward = Json.num(q.get("gain"), 0);
        q.put("status", "achieved");
        u.point += reward;
        save();
        return Commands.ok("reward_point", reward, "user_point", u.point, "current_point", u.point,
                "reward_good_id", 0, "special_mission_id", 0);
    }

    private Map<String, Object> revive(Map<String, String> p, Store.User u) throws Commands.Failure {
        int id = Json.num(p.get("quest_id"), 0);
        Map<String, Object> q = activeQuest(u, id);
        boolean expired = now() > Json.num(q.get("deadline"), 0);
        return pay(u, q, "revive_result", expired ? Json.num(template(id).get("revive_cost"), 200) : -1,
                () -> open(q, now()));
    }

    private Map<String, Object> postpone(Map<String, String> p, Store.User u) throws Commands.Failure {
        Map<String, Object> q = activeQuest(u, Json.num(p.get("quest_id"), 0));
        int days = Json.num(p.get("day"), 0);
        return pay(u, q, "cmd_result", days > 0 ? days * price("postpone_day") : -1,
                () -> q.put("deadline", Json.num(q.get("deadline"), 0) + days * DAY));
    }

    /**
     * Opens the next day now instead of at midnight: for the quest's speed-up price, or free a few
     * times a day when the quest has no good or the user owns it (nobody does: nothing is bought).
     */
    private Map<String, Object> moveToNextDay(Map<String, String> p, Store.User u, boolean free)
            throws Commands.Failure {
        int id = Json.num(p.get("quest_id"), 0);
        Map<String, Object> q = activeQuest(u, id);
        boolean waiting = now() < Json.num(q.get("open"), 0);
        int cost = Json.num(template(id).get("speed_up_price"), 100);
        if (free) {
            Map<String, Object> moves = Json.map(user(u).get("free_moves"));
            String today = today() + "_" + id;
            int used = Json.num(moves.get(today), 0);
            boolean allowed = waiting && Json.num(template(id).get("good_id"), 0) == 0
                    && used < price("free_moves_per_day");
            Map<String, Object> answer = pay(u, q, "move_result", allowed ? 0 : -1, () -> open(q, now()));
            if (allowed) {
                moves.put(today, used + 1);
                user(u).put("free_moves", moves);
                save();
            }
            return answer;
        }
        return pay(u, q, "move_result", waiting ? cost : -1, () -> open(q, now()));
    }

    private Map<String, Object> upgrade(Map<String, String> p, Store.User u) throws Commands.Failure {
        int id = Json.num(p.get("quest_id"), 0);
        Map<String, Object> q = activeQuest(u, id);
        int version = Json.num(p.get("new_quest_version_code"), 0);
        if (version != Json.num(template(id).get("version_code"), 0)) {
            throw new Commands.Failure(ERR_VERSION, "quest version " + version + " unknown");
        }
        if (Json.num(p.get("old_step"), -1) != Json.num(q.get("day"), 0)) {
            throw new Commands.Failure(ERR_QUEST, "quest is on another day");
        }
        q.put("day", Math.max(0, Math.min(dayCount(id), Json.num(p.get("new_step"), 0))));
        q.put("version", version);
        q.put("rewarded", new ArrayList<>());
        save();
        Map<String, Object> answer = questState(q);
        answer.put("quest_version_code", version);
        return answer;
    }

    private Map<String, Object> resetQuest(Map<String, String> p, Store.User u) throws Commands.Failure {
        Map<String, Object> q = activeQuest(u, Json.num(p.get("quest_id"), 0));
        q.put("rewarded", new ArrayList<>());
        open(q, now());
        save();
        return questState(q);
    }

    private Map<String, Object> giveUp(Map<String, String> p, Store.User u) throws Commands.Failure {
        activeQuest(u, Json.num(p.get("quest_id"), 0)).put("status", "abandoned");
        save();
        return Commands.ok();
    }

    /** A class quest's info and the steps of one of its days, shown only up to the user's day. */
    private Map<String, Object> classStep(Map<String, String> p, Store.User u, boolean withInfo)
            throws Commands.Failure {
        int id = Json.num(p.get("preset_class_id"), 0);
        int step = Json.num(p.get("preset_class_step"), -1);
        template(id);
        Map<String, Object> q = Json.map(quests(u).get(String.valueOf(id)));
        boolean visible = "active".equals(q.get("status")) && step >= 0 && step <= Json.num(q.get("day"), 0)
                && step < dayCount(id);
        Map<String, Object> answer = Commands.ok("preset_class_step_detail",
                visible ? Json.write(Json.obj("items", dayItems(id, step))) : "null");
        if (withInfo) {
            answer.put("class_info", classInfo(id));
        }
        return answer;
    }

    // ---------------------------------------------------------------- points

    private Map<String, Object> daily(String cmd, Store.User u) {
        int reward = claimOnce(u, cmd, reward(cmd));
        return Commands.ok("increase_point", reward, "current_point", u.point);
    }

    private Map<String, Object> onceADay(Store.User u, String kind, String rewardName) {
        int reward = claimOnce(u, kind, reward(rewardName));
        return Commands.ok("reward_point", reward, "user_point", u.point);
    }

    /** Stars and medals pay per level reached above the highest one already paid. */
    private Map<String, Object> levelReward(Store.User u, Map<String, String> p, boolean star, boolean metal) {
        int reward = (star ? levelUp(u, p, "star") : 0) + (metal ? levelUp(u, p, "metal") : 0);
        u.point += reward;
        save();
        return Commands.ok("increase_point", reward, "current_point", u.point);
    }

    private int levelUp(Store.User u, Map<String, String> p, String kind) {
        Map<String, Object> levels = Json.map(user(u).get("levels"));
        int paid = Json.num(levels.get(kind), 0);
        int level = Json.num(p.get(kind + "_level"), 0);
        if (level <= paid) {
            return 0;
        }
        levels.put(kind, level);
        user(u).put("levels", levels);
        return (level - paid) * reward(kind + "_level");
    }

    private Map<String, Object> missionReward(Map<String, String> p, Store.User u) {
        String id = String.valueOf(Json.num(p.get("mission_id"), 0));
        List<Object> done = Json.list(user(u).get("missions"));
        int reward = 0;
        if (!done.contains(id)) {
            reward = Json.num(Json.map(data.get("mission_rewards")).get(id), 0);
            done.add(id);
            user(u).put("missions", done);
            u.point += reward;
            save();
        }
        return Commands.ok("increase_point", reward, "current_point", u.point);
    }

    private Map<String, Object> increaseHeart(Store.User u) {
        int cost = price("heart");
        boolean paid = spend(u, cost);
        return Commands.ok("cmd_result", paid ? "succ" : "fail", "cost_point", paid ? cost : 0,
                "current_point", u.point);
    }

    /** Scenes unlock per book for coins each; scene 0 and scenes already open cost nothing. */
    private Map<String, Object> openScenes(Store.User u, String book, List<Integer> scenes, String sceneIdx) {
        Map<String, Object> books = Json.map(user(u).get("scenes"));
        List<Integer> open = Json.ints(books.get(book));
        List<Integer> locked = new ArrayList<>();
        for (int scene : scenes) {
            if (scene > 0 && !open.contains(scene) && !locked.contains(scene)) {
                locked.add(scene);
            }
        }
        int cost = locked.size() * price("scene");
        boolean paid = scenes.stream().allMatch(s -> s >= 0) && spend(u, cost);
        if (paid) {
            open.addAll(locked);
            books.put(book, open);
            user(u).put("scenes", books);
            save();
        }
        Map<String, Object> answer = Commands.ok("cmd_result", paid ? "succ" : "fail",
                "cost_point", paid ? cost : 0, "current_point", u.point, "bookname", book);
        if (sceneIdx != null) {
            answer.put("sceneIdx", sceneIdx);
        }
        return answer;
    }

    private Map<String, Object> directCost(Map<String, String> p, Store.User u) {
        int cost = Json.num(p.get("cost_point"), -1);
        boolean paid = cost >= 0 && spend(u, cost);
        return Commands.ok("cmd_result", paid ? "succ" : "fail", "user_point", u.point,
                "cost_point", paid ? cost : 0);
    }

    private Map<String, Object> openGift(Map<String, String> p, Store.User u) throws Commands.Failure {
        String id = String.valueOf(Json.num(p.get("user_gift_id"), 0));
        Map<String, Object> gift = Json.map(Json.map(data.get("gifts")).get(id));
        List<Object> opened = Json.list(user(u).get("gifts"));
        if (gift.isEmpty() || opened.contains(id)) {
            throw new Commands.Failure(ERR_GIFT, "no such gift");
        }
        opened.add(id);
        user(u).put("gifts", opened);
        u.point += Json.num(gift.get("point"), 0);
        save();
        return Commands.ok("current_point", u.point, "purchased_good_id_list", new ArrayList<>());
    }

    /** The gifts of the data's list this user hasn't opened, as the login answer carries them. */
    List<Object> gifts(Store.User u) {
        List<Object> gifts = new ArrayList<>();
        List<Object> opened = Json.list(user(u).get("gifts"));
        for (Map.Entry<String, Object> e : Json.map(data.get("gifts")).entrySet()) {
            Map<String, Object> gift = Json.map(e.getValue());
            if (!opened.contains(e.getKey())) {
                gifts.add(Json.obj("user_gift_id", Integer.parseInt(e.getKey()), "gift_name", gift.get("gift_name"),
                        "gift_reason", Json.write(gift.get("gift_reason")), "user_gift_reason", ""));
            }
        }
        return gifts;
    }

    // ---------------------------------------------------------------- talk groups

    private Map<String, Object> groupMsgs(Map<String, String> p, Store.User u) {
        List<Object> msgs = new ArrayList<>();
        for (Map<String, Object> m : msgs(p.get("group_tag"), 0, u)) {
            msgs.add(0, msgItem(m));
        }
        Map<String, Object> answer = likeNums(u, p.get("group_tag"), Commands.ok(
                "next_user_voice_id", u.nextVoiceId,
                "next_user_voice_url", app.commands.voiceUrl(u.id, u.nextVoiceId, -1),
                "user_group_reputation", u.reputation, "group_eval_stat", 0));
        answer.put("msgs", msgs);
        return answer;
    }

    /** A voice joins the group once the app has PUT it where next_user_voice_url said. */
    private Map<String, Object> postGroupVoice(Map<String, String> p, Store.User u) throws Commands.Failure {
        int voice = Json.num(p.get("user_voice_id"), 0);
        if (voice < u.nextVoiceId) {
            throw new Commands.Failure(Commands.ERR_BAD_REQUEST, "voice " + voice + " already posted");
        }
        uploaded(app.commands.voiceUrl(u.id, voice, -1));
        Map<String, Object> m = addMsg(p.get("group_tag"), 0, u, voice);
        m.put("voice_length", Json.num(p.get("voice_length"), 0));
        save();
        return Commands.ok("next_user_voice_id", u.nextVoiceId,
                "next_user_voice_url", app.commands.voiceUrl(u.id, u.nextVoiceId, -1),
                "msg_id", m.get("id"), "msg_time", m.get("time"));
    }

    /** The user's own messages with the teachers' reviews (msg_misc); this server has no teachers. */
    private Map<String, Object> teacherMsgs(Store.User u, String group) {
        List<Object> msgs = new ArrayList<>();
        for (Object o : Json.list(state.get("msgs"))) {
            Map<String, Object> m = Json.map(o);
            if (Json.num(m.get("user_id"), 0) == u.id && Json.num(m.get("kind"), 0) == 0
                    && (group == null || group.equals(m.get("group_tag")))) {
                Map<String, Object> item = msgItem(m);
                item.put("group_tag", m.get("group_tag"));
                item.put("msg_misc", Json.write(Json.map(m.get("misc"))));
                msgs.add(item);
            }
        }
        return Commands.ok("msgs", msgs);
    }

    private Map<String, Object> evalMsgs(Map<String, String> p) {
        List<Map<String, Object>> msgs = msgs(p.get("group_tag"), 0, null);
        msgs.sort((a, b) -> Json.list(b.get("likes")).size() - Json.list(a.get("likes")).size());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : msgs.subList(0, Math.min(20, msgs.size()))) {
            Map<String, Object> item = msgItem(m);
            item.put("msg_like", Json.list(m.get("likes")).size());
            list.add(item);
        }
        return Commands.ok("eval_msgs", list);
    }

    private Map<String, Object> likeNums(Store.User u, String group, Map<String, Object> answer) {
        int inGroup = 0;
        int total = 0;
        for (Object o : Json.list(state.get("msgs"))) {
            Map<String, Object> m = Json.map(o);
            if (Json.num(m.get("user_id"), 0) == u.id) {
                int likes = Json.list(m.get("likes")).size();
                total += likes;
                inGroup += Json.str(group, "").equals(m.get("group_tag")) ? likes : 0;
            }
        }
        answer.put("user_group_like_num", inGroup);
        answer.put("user_total_group_like_num", total);
        return answer;
    }

    private Map<String, Object> like(Map<String, String> p, Store.User u, int kind) {
        Map<String, Object> detail = Json.parseObject(dec(p, "like_detail"));
        for (Object o : Json.list(detail.get("msg_list"))) {
            Map<String, Object> m = msg(Json.num(Json.map(o).get("msg_id"), 0));
            if (m != null && Json.num(m.get("kind"), 0) == kind && Json.num(m.get("user_id"), 0) != u.id
                    && m.get("group_tag").equals(p.get("group_tag"))) {
                List<Integer> likes = Json.ints(m.get("likes"));
                if (!likes.contains(u.id)) {
                    likes.add(u.id);
                    m.put("likes", likes);
                }
            }
        }
        save();
        return Commands.ok();
    }

    /** Hides a message from the user for coins; refused when the user is short. */
    private Map<String, Object> ban(Map<String, String> p, Store.User u) throws Commands.Failure {
        Map<String, Object> m = msg(Json.num(p.get("msg_id"), 0));
        if (m == null || !m.get("group_tag").equals(p.get("group_tag"))) {
            throw new Commands.Failure(Commands.ERR_BAD_REQUEST, "no such message");
        }
        int cost = price("ban");
        if (!spend(u, cost)) {
            throw new Commands.Failure(Commands.ERR_BAD_REQUEST, "not enough points");
        }
        List<Object> bans = Json.list(m.get("bans"));
        bans.add(u.id);
        m.put("bans", bans);
        save();
        return Commands.ok("user_point", u.point, "cost_point", cost);
    }

    /** Pays the likes the user's talk-group messages received since the last payment. */
    private Map<String, Object> likeReward(Store.User u) {
        int likes = (Integer) likeNums(u, null, new LinkedHashMap<>()).get("user_total_group_like_num");
        int paid = Json.num(user(u).get("likes_paid"), 0);
        int reward = Math.max(0, likes - paid) * reward("group_like");
        user(u).put("likes_paid", Math.max(paid, likes));
        u.point += reward;
        save();
        return Commands.ok("reward_point", reward, "user_point", u.point);
    }

    private Map<String, Object> matchEvent(Map<String, String> p) {
        return Commands.ok("url", "http://data.example" + MATCH_PATH + p.get("group_tag") + "/event_"
                + today() + ".dat", "urls", new ArrayList<>());
    }

    /** The day's match: the other users' parts, the user's own and where to PUT its lines. */
    private Map<String, Object> matchMsgs(Map<String, String> p, Store.User u) {
        String group = p.get("group_tag");
        int event = Json.num(p.get("event_id"), 0);
        Map<String, Object> mine = null;
        List<Object> others = new ArrayList<>();
        for (Map<String, Object> m : msgs(group, 1, u)) {
            if (Json.num(m.get("event_id"), 0) != event) {
                continue;
            }
            Map<String, Object> item = msgItem(m);
            item.put("msg_text", m.get("data"));
            item.put("msg_type", Boolean.TRUE.equals(m.get("complete")) ? 1 : 0);
            if (Json.num(m.get("user_id"), 0) == u.id) {
                mine = item;
            } else {
                others.add(item);
            }
        }
        int offset = Math.max(0, Json.num(p.get("offset"), 0));
        // One PUT address a line: the room uploads a line's take to put_role_urls[line] and finds it
        // again at AppUtil.buildGroupVoiceUrl(user, voice, line).
        List<Object> roles = new ArrayList<>();
        for (int r = 0; "true".equals(p.get("is_put")) && r < Json.num(p.get("line_cnt"), 0); r++) {
            roles.add(app.commands.voiceUrl(u.id, u.nextVoiceId, r));
        }
        Map<String, Object> answer = likeNums(u, group, Commands.ok("next_user_voice_id", u.nextVoiceId,
                "put_role_urls", roles, "user_group_reputation", u.reputation, "group_eval_stat", 0));
        answer.put("my_msg", mine);
        answer.put("msgs", others.subList(Math.min(offset, others.size()), others.size()));
        return answer;
    }

    private Map<String, Object> postMatchPart(Map<String, String> p, Store.User u) throws Commands.Failure {
        int voice = Json.num(p.get("user_voice_id"), 0);
        int event = Json.num(p.get("event_id"), 0);
        Map<String, Object> m = null;
        for (Map<String, Object> x : msgs(p.get("group_tag"), 1, null)) {
            if (Json.num(x.get("user_id"), 0) == u.id && Json.num(x.get("event_id"), 0) == event) {
                m = x;
            }
        }
        if (m == null) {
            m = addMsg(p.get("group_tag"), 1, u, voice);
            m.put("event_id", event);
        }
        m.put("data", dec(p, "json_match_data"));
        m.put("complete", "true".equals(p.get("is_complete")));
        save();
        return Commands.ok("msg_id", m.get("id"));
    }

    // ---------------------------------------------------------------- question pages and videos

    private Map<String, Object> questionPage(Map<String, String> p, Store.User u) throws Commands.Failure {
        String id = String.valueOf(Json.num(p.get("question_page_id"), 0));
        Map<String, Object> page = page(id);
        List<Object> images = new ArrayList<>();
        List<Object> voices = new ArrayList<>();
        for (Object o : Json.list(page.get("question_page"))) {
            Map<String, Object> form = Json.map(o);
            String base = "http://media.example" + ANSWER_PATH + u.id + "/" + id + "/";
            if ("take_photo".equals(form.get("type"))) {
                for (int i = 0; i < Json.num(form.get("max_photo_count"), 9); i++) {
                    images.add(base + images.size() + ".jpg");
                }
            } else if ("record".equals(form.get("type"))) {
                voices.add(base + voices.size() + ".mp3");
            }
        }
        Map<String, Object> answer = Json.map(Json.map(user(u).get("answers")).get(id));
        return Commands.ok("put_img_urls", images, "put_mp3_urls", voices,
                "question_page_data", Json.obj("question_page_content", Json.write(page)),
                "user_answer_stat", Json.str(answer.get("stat"), "answering"),
                "user_answer_grade_point", Json.str(answer.get("grade"), ""),
                "user_answer", Json.str(answer.get("answer"), ""));
    }

    /**
     * Stores the answer and grades it as the app counts its grade point (AnswerSession.gradePage):
     * a point for each choice question answered as its correct_answer and for each blank of an
     * input question filled with its answer ("label=answer"). The step pays that grade point, the
     * coins the app's toast tells the user.
     */
    private Map<String, Object> answer(Map<String, String> p, Store.User u) throws Commands.Failure {
        String id = String.valueOf(Json.num(p.get("question_page_id"), 0));
        List<Object> forms = Json.list(page(id).get("question_page"));
        String text = dec(p, "user_answer");
        int grade = 0;
        for (Object o : Json.list(Json.parseObject(text).get("user_answer_array"))) {
            Map<String, Object> pageAnswer = Json.map(o);
            int formIdx = Json.num(pageAnswer.get("question_page_idx"), -1);
            List<Object> questions = formIdx >= 0 && formIdx < forms.size()
                    ? Json.list(Json.map(forms.get(formIdx)).get("questions")) : new ArrayList<>();
            for (Object a : Json.list(pageAnswer.get("question_page_answer_array"))) {
                Map<String, Object> given = Json.map(a);
                int q = Json.num(given.get("question_idx"), -1);
                List<Object> correct = q >= 0 && q < questions.size()
                        ? Json.list(Json.map(questions.get(q)).get("correct_answer")) : new ArrayList<>();
                List<Integer> choices = Json.ints(given.get("user_choices"));
                if (!choices.isEmpty() && choices.size() == correct.size() && Json.ints(correct).containsAll(choices)) {
                    grade++;
                }
                List<String> blanks = new ArrayList<>();
                for (Object c : correct) {
                    String[] pair = String.valueOf(c).split("=");
                    if (pair.length == 2) {
                        blanks.add(pair[1]);
                    }
                }
                for (Object b : Json.list(given.get("answer_array"))) {
                    Map<String, Object> block = Json.map(b);
                    int i = Json.num(block.get("question_block_idx"), -1);
                    String filled = unescape(Json.str(block.get("user_answer"), ""));
                    if (i >= 0 && i < blanks.size() && !filled.isEmpty()
                            && unpunctuated(filled).equals(unpunctuated(blanks.get(i)))) {
                        grade++;
                    }
                }
            }
        }
        Map<String, Object> answers = Json.map(user(u).get("answers"));
        answers.put(id, Json.obj("answer", text, "grade", String.valueOf(grade), "stat", "2"));
        user(u).put("answers", answers);
        // The page's step, on the quest's current day, is paid here instead of by its step reward.
        int reward = 0;
        int questId = Json.num(p.get("quest_id"), 0);
        Map<String, Object> q = Json.map(quests(u).get(String.valueOf(questId)));
        int day = Json.num(p.get("user_quest_day"), -1);
        List<Object> items = "active".equals(q.get("status")) && day == Json.num(q.get("day"), 0)
                ? dayItems(questId, day) : new ArrayList<>();
        int step = Json.num(p.get("step_idx"), -1);
        List<Integer> rewarded = Json.ints(q.get("rewarded"));
        if (step >= 0 && step < items.size() && !rewarded.contains(step)
                && id.equals(Json.str(Json.map(items.get(step)).get("question_page_id"), ""))) {
            reward = grade;
            rewarded.add(step);
            q.put("rewarded", rewarded);
            q.put("gain", Json.num(q.get("gain"), 0) + reward);
            u.point += reward;
        }
        save();
        return Commands.ok("quest_gain_point", Json.num(q.get("gain"), 0), "reward_point", reward,
                "user_point", u.point, "user_answer_grade_point", grade);
    }

    /**
     * A course video's address, given only when a quest the user holds shows it on a day the user
     * has reached (questId 0: any such quest). It is on the first video line (HostManager); the file
     * is a placeholder (see content()).
     */
    private Map<String, Object> videoUrl(Store.User u, int vdata, int questId, int questDay) {
        boolean visible = false;
        for (Map.Entry<String, Object> e : quests(u).entrySet()) {
            int id = Integer.parseInt(e.getKey());
            Map<String, Object> q = Json.map(e.getValue());
            int reached = "achieved".equals(q.get("status")) ? dayCount(id) - 1 : Json.num(q.get("day"), 0);
            if ((questId != 0 && id != questId) || "abandoned".equals(q.get("status"))) {
                continue;
            }
            for (int d = 0; d <= reached && d < dayCount(id); d++) {
                for (Object item : (questDay < 0 || d == questDay) ? dayItems(id, d) : new ArrayList<>()) {
                    for (Object video : Json.list(Json.map(item).get("videos"))) {
                        visible |= Json.num(Json.map(video).get("vdata_id"), 0) == vdata;
                    }
                }
            }
        }
        // A good's introduction videos are for everyone, bought or not.
        for (Object good : Json.map(data.get("goods")).values()) {
            visible |= Json.ints(Json.map(good).get("intro_videos")).contains(vdata);
        }
        return Commands.ok("is_user_visible", String.valueOf(visible),
                "vdata_url", visible ? "http://download.example/course_video/" + vdata + ".zzv" : "");
    }

    // ---------------------------------------------------------------- the store

    private Map<String, Object> goodInfo(Map<String, String> p) throws Commands.Failure {
        Map<String, Object> good = good(p);
        Map<String, Object> classes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Json.map(good.get("classes")).entrySet()) {
            Map<String, Object> c = new LinkedHashMap<>(Json.map(e.getValue()));
            // Nobody has bought a place: purchases stay unpaid here.
            c.put("num", 0);
            classes.put(e.getKey(), c);
        }
        return Commands.ok("good_price", Json.str(good.get("price"), ""),
                "good_name", Json.str(good.get("name"), ""),
                "class_info", classes);
    }

    private Map<String, Object> classFull(Map<String, String> p) throws Commands.Failure {
        Map<String, Object> c = Json.map(Json.map(good(p).get("classes")).get(p.get("class_key")));
        if (c.isEmpty()) {
            throw new Commands.Failure(ERR_GOOD, "no such class");
        }
        return Commands.ok("is_class_full", Json.num(c.get("limit"), 0) <= 0);
    }

    private Map<String, Object> good(Map<String, String> p) throws Commands.Failure {
        String id = String.valueOf(Json.num(p.get("good_id"), 0));
        Map<String, Object> good = Json.map(Json.map(data.get("goods")).get(id));
        if (good.isEmpty()) {
            throw new Commands.Failure(ERR_GOOD, "no such good");
        }
        return good;
    }

    // ---------------------------------------------------------------- content hosts

    /** The day's talk topic, GET on the API host (both paths). */
    String talkTopic() {
        return Json.write(data.get("talk_topic"));
    }

    /**
     * Serves the course's content-host paths; false leaves the request to AppServer. Question-page
     * answers are PUT under ANSWER_PATH; quest assets and media are placeholders made here.
     */
    boolean content(Http.Exchange ex, String method, String path, File upload) throws IOException {
        if ("PUT".equals(method) && path.startsWith(ANSWER_PATH)) {
            upload.getParentFile().mkdirs();
            Files.write(upload.toPath(), ex.body);
            ex.reply(200, "text/plain", new byte[0]);
            return true;
        }
        if (!"GET".equals(method) || upload.isFile()) {
            return false;
        }
        if (path.startsWith(SURVEY_PATH)) {
            return survey(ex, path.substring(SURVEY_PATH.length()));
        }
        boolean course = path.startsWith("/quest/") || path.startsWith("/app/quest/")
                || path.startsWith("/course_video/");
        if (course && path.startsWith(MATCH_PATH) && path.endsWith(".dat")) {
            ex.reply(200, "application/octet-stream", bytes(matchData(path)));
        } else if (course && path.endsWith(".png")) {
            ex.reply(200, "image/png", png(path.hashCode()));
        } else if (course && (path.endsWith(".mp3") || path.endsWith(".zzv"))) {
            // Silence; a .zzv video's header is the maker's hidden format, so videos get this too.
            ex.reply(200, "audio/mpeg", silence());
        } else if (path.startsWith("/basic/") && path.endsWith("v.mp3")
                && voices.contains(path.substring(path.indexOf('/', 7) + 1, path.length() - 5))) {
            // A word's voice, /basic/<note type>/<hash path>v.mp3: silence too.
            ex.reply(200, "audio/mpeg", silence());
        } else {
            return false;
        }
        return true;
    }

    /** The TV talk room's data for one group and day, encrypted with the app's dialog key. */
    private String matchData(String path) {
        String[] parts = path.substring(MATCH_PATH.length()).split("/");
        String day = parts[parts.length - 1].replaceAll("\\D", "");
        Map<String, Object> event = Json.map(data.get("match_events"));
        Map<String, Object> room = Json.obj("event_id", Json.num(day, 0),
                "talk_room_title", "配音比赛：" + parts[0],
                "talk_room_theme", "和大家一起完成对话。", "video_urls", new ArrayList<>(),
                "voice_url", parts[0] + "/voice.mp3", "content", event.get("content"));
        return Catalog.aes(Json.write(room), DIALOG_KEY);
    }

    /** Step 22's web survey: a form; its answer is kept and the page shows the step's verify code. */
    private boolean survey(Http.Exchange ex, String name) throws IOException {
        String[] key = name.replace(".html", "").split("-");
        List<Object> items = key.length == 3 && templates.containsKey(Json.num(key[0], 0))
                ? dayItems(Json.num(key[0], 0), Json.num(key[1], 0)) : new ArrayList<>();
        int idx = key.length == 3 ? Json.num(key[2], -1) : -1;
        if (idx < 0 || idx >= items.size()) {
            return false;
        }
        String query = ex.uri.getRawQuery();
        String page;
        if (query != null && query.startsWith("answer=")) {
            synchronized (store) {
                File answers = store.file("survey/" + name.replace(".html", ".txt"));
                answers.getParentFile().mkdirs();
                Files.write(answers.toPath(), (URLDecoder.decode(query.substring(7), "UTF-8") + "\n").getBytes(
                        StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            }
            page = "<p>谢谢！验证码：<b>" + Json.map(items.get(idx)).get("verify_code") + "</b></p>";
        } else {
            page = "<form><p>" + Json.map(items.get(idx)).get("title") + "：你每天学习多久？</p>"
                    + "<input name=\"answer\"><button>提交</button></form>";
        }
        ex.reply(200, "text/html; charset=utf-8",
                bytes("<html><meta charset=\"utf-8\"><body>" + page + "</body></html>"));
        return true;
    }

    /** A 16x16 PNG of one colour picked by seed, so that different assets tell apart. */
    static byte[] png(int seed) throws IOException {
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int c = 0; c < 3; c++) {
                    raw[y * 49 + 1 + x * 3 + c] = (byte) (0x40 + ((seed >> (c * 8)) & 0x7f));
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int size = deflater.deflate(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(packed, size));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8),
                (byte) body.length});
        out.write(head);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(body);
        long v = crc.getValue();
        out.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    /** One second of silent MPEG-1 Layer III (128 kbit/s, 44.1 kHz): frames whose data is all zero. */
    static byte[] silence() {
        byte[] out = new byte[38 * 417];
        for (int f = 0; f < 38; f++) {
            out[f * 417] = (byte) 0xff;
            out[f * 417 + 1] = (byte) 0xfb;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0x00;
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> user(Store.User u) {
        Map<String, Object> users = Json.map(state.get("users"));
        state.put("users", users);
        Map<String, Object> mine = Json.map(users.get(String.valueOf(u.id)));
        users.put(String.valueOf(u.id), mine);
        return mine;
    }

    private Map<String, Object> quests(Store.User u) {
        Map<String, Object> q = Json.map(user(u).get("quests"));
        user(u).put("quests", q);
        return q;
    }

    private Map<String, Object> template(int id) throws Commands.Failure {
        Map<String, Object> t = templates.get(id);
        if (t == null) {
            throw new Commands.Failure(Commands.ERR_BAD_REQUEST, "no quest " + id);
        }
        return t;
    }

    private int dayCount(int id) {
        Map<String, Object> t = templates.get(id);
        return t == null ? 0 : Json.list(t.get("days")).size();
    }

    private List<Object> dayItems(int id, int day) {
        List<Object> days = Json.list(Json.map(templates.get(id)).get("days"));
        return day < 0 || day >= days.size() ? new ArrayList<>() : Json.list(Json.map(days.get(day)).get("items"));
    }

    /** A class quest's template as Quest.parseClassInfo reads it: its days come one by one. */
    private String classInfo(int id) {
        Map<String, Object> info = new LinkedHashMap<>(templates.get(id));
        info.remove("days");
        info.put("day_count", dayCount(id));
        return Json.write(info);
    }

    private Map<String, Object> activeQuest(Store.User u, int id) throws Commands.Failure {
        Map<String, Object> q = Json.map(quests(u).get(String.valueOf(id)));
        if (!"active".equals(q.get("status"))) {
            throw new Commands.Failure(ERR_QUEST, "quest " + id + " not taken");
        }
        return q;
    }

    /** An active quest whose current day is open and not past its deadline. */
    private Map<String, Object> openQuest(Map<String, String> p, Store.User u) throws Commands.Failure {
        int id = Json.num(p.get("quest_id"), 0);
        Map<String, Object> q = activeQuest(u, id);
        int now = now();
        if (now < Json.num(q.get("open"), 0) || now > Json.num(q.get("deadline"), 0)
                || Json.num(q.get("day"), 0) >= dayCount(id)) {
            throw new Commands.Failure(ERR_QUEST, "quest day not open");
        }
        return q;
    }

    private void open(Map<String, Object> q, int openTime) {
        q.put("open", openTime);
        q.put("deadline", openTime + Json.num(Json.map(data.get("quest_days")).get("deadline_days"), 2) * DAY);
    }

    /** The quest's state as a reply; questDetail is the same for the list. */
    private static Map<String, Object> questState(Map<String, Object> q) {
        Map<String, Object> answer = Commands.ok();
        answer.putAll(questDetail(q));
        return answer;
    }

    private static Map<String, Object> questDetail(Map<String, Object> q) {
        return Json.obj("quest_day_steps", Json.num(q.get("day"), 0),
                "quest_gain_point", Json.num(q.get("gain"), 0),
                "int_quest_open_time", Json.num(q.get("open"), 0),
                "int_quest_deadline_time", Json.num(q.get("deadline"), 0),
                "int_quest_start_time", Json.num(q.get("start"), 0),
                "quest_version_code", Json.num(q.get("version"), 0));
    }

    /**
     * A paid change to a quest: cost -1 means it does not apply now; a user short of the cost is
     * refused. The answer carries the result under resultKey and the user's points either way.
     */
    private Map<String, Object> pay(Store.User u, Map<String, Object> q, String resultKey, int cost,
                                    Runnable change) {
        boolean paid = cost >= 0 && spend(u, cost);
        if (paid) {
            change.run();
            save();
        }
        Map<String, Object> answer = questState(q);
        answer.put(resultKey, paid ? "succ" : "fail");
        answer.put("user_point", u.point);
        answer.put("cost_point", paid ? cost : 0);
        return answer;
    }

    private boolean spend(Store.User u, int cost) {
        if (u.point < cost) {
            return false;
        }
        u.point -= cost;
        save();
        return true;
    }

    private int claimOnce(Store.User u, String kind, int reward) {
        Map<String, Object> days = Json.map(user(u).get("days"));
        if (today().equals(days.get(kind))) {
            return 0;
        }
        days.put(kind, today());
        user(u).put("days", days);
        u.point += reward;
        save();
        return reward;
    }

    private int price(String name) {
        return Json.num(Json.map(data.get("prices")).get(name), 0);
    }

    private int reward(String name) {
        return Json.num(Json.map(data.get("rewards")).get(name), 0);
    }

    private Map<String, Object> page(String id) throws Commands.Failure {
        Map<String, Object> page = Json.map(Json.map(data.get("question_pages")).get(id));
        if (page.isEmpty()) {
            throw new Commands.Failure(Commands.ERR_BAD_REQUEST, "no question page " + id);
        }
        return page;
    }

    /** Messages of one group and kind (0 voices, 1 match parts), oldest first, less those viewer banned. */
    private List<Map<String, Object>> msgs(String group, int kind, Store.User viewer) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.list(state.get("msgs"))) {
            Map<String, Object> m = Json.map(o);
            List<Integer> bans = Json.ints(m.get("bans"));
            if (m.get("group_tag").equals(group) && Json.num(m.get("kind"), 0) == kind
                    && (viewer == null || !bans.contains(viewer.id))) {
                list.add(m);
            }
        }
        return list;
    }

    private Map<String, Object> msg(int id) {
        for (Object o : Json.list(state.get("msgs"))) {
            if (Json.num(Json.map(o).get("id"), 0) == id) {
                return Json.map(o);
            }
        }
        return null;
    }

    /** A new message with the user's voice; the voice id is used up. */
    private Map<String, Object> addMsg(String group, int kind, Store.User u, int voice) {
        List<Object> all = Json.list(state.get("msgs"));
        Map<String, Object> m = Json.obj("id", all.size() + 1, "group_tag", Json.str(group, ""), "kind", kind,
                "user_id", u.id, "voice_id", voice, "voice_length", 0, "time", LocalDateTime.now().format(TIME),
                "likes", new ArrayList<>(), "bans", new ArrayList<>(), "misc", new LinkedHashMap<>());
        all.add(m);
        state.put("msgs", all);
        u.nextVoiceId = Math.max(u.nextVoiceId, voice + 1);
        return m;
    }

    private Map<String, Object> msgItem(Map<String, Object> m) {
        Store.User author = store.user(Json.num(m.get("user_id"), 0));
        return Json.obj("msg_id", m.get("id"), "user_id", m.get("user_id"),
                "user_gender", author == null ? 0 : author.gender, "user_voice_id", m.get("voice_id"),
                "user_name", author == null ? "" : author.name, "msg_time", m.get("time"),
                "voice_length", m.get("voice_length"));
    }

    /** Fails unless the app has PUT the file at this voice address. */
    private void uploaded(String url) throws Commands.Failure {
        if (!store.file("uploads" + url.substring(url.indexOf('/', "http://".length()))).isFile()) {
            throw new Commands.Failure(Commands.ERR_BAD_REQUEST, "voice not uploaded");
        }
    }

    private void save() {
        store.save();
        try {
            Files.write(stateFile.toPath(), bytes(Json.write(state)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + stateFile, e);
        }
    }

    /** A blank's text as the app keeps it, each character written as \\uXXXX (AppUtil.toUnicodeEscape). */
    private static String unescape(String escaped) {
        StringBuilder sb = new StringBuilder();
        for (String hex : escaped.split("\\\\u")) {
            try {
                sb.append(hex.isEmpty() ? "" : String.valueOf((char) Integer.parseInt(hex, 16)));
            } catch (NumberFormatException e) {
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /** The text without the punctuation the app's blank check skips (FuriganaUtils.isPunctuation). */
    private static String unpunctuated(String text) {
        return text.replaceAll("[\u3000-\u3004\u3006-\u303f\uff01-\uff0f\uff1a-\uff20\uff3b-\uff40"
                + "\uff5b-\uff64~\u30fb\uff9e-\ufffe -/:-@\\[-`{-\u00bf\u1ffd-\u206f]", "");
    }

    private static String dec(Map<String, String> p, String key) {
        return Commands.dec(p.get(key));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
