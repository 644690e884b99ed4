/*
 * Stand-in for the app's server (see AppServer): what the server remembers between requests and
 * between starts. Everything lives in one plain JSON file, <storeDir>/state.json, rewritten after
 * each change; uploads, feedback, logs and the mailed check codes sit beside it as plain files.
 */
package appserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class Store {

    static final class User {
        int id;
        String email;
        String passwordHash;
        String name;
        String phone = "";
        int gender;
        String slogan = "";
        int openLevel = 1;
        int point;
        String mkey = "";
        String channel = "";
        boolean social;
        boolean deleted;
        int nextVoiceId = 1;
        int reputation = 100;
        List<Integer> follows = new ArrayList<>();
        List<Integer> stars = new ArrayList<>();
        // Days on which the user asked for the day's plays; the step lists follow this count.
        List<String> playDays = new ArrayList<>();
        String lastShareRewardDay = "";
        // The small card messages whose reading reward was paid.
        Set<String> readRewards = new TreeSet<>();
        String lastStat = "";
        String created = "";

        Map<String, Object> toMap() {
            return Json.obj("id", id, "email", email, "password_hash", passwordHash, "name", name,
                    "phone", phone, "gender", gender, "slogan", slogan, "open_level", openLevel,
                    "point", point, "mkey", mkey, "channel", channel, "social", social,
                    "deleted", deleted, "next_voice_id", nextVoiceId, "reputation", reputation,
                    "follows", follows, "stars", stars, "play_days", playDays,
                    "last_share_reward_day", lastShareRewardDay, "last_stat", lastStat,
                    "created", created, "read_rewards", new ArrayList<>(readRewards));
        }

        static User fromMap(Map<String, Object> m) {
            User u = new User();
            u.id = Json.num(m.get("id"), 0);
            u.email = Json.str(m.get("email"), "");
            u.passwordHash = Json.str(m.get("password_hash"), "");
            u.name = Json.str(m.get("name"), "");
            u.phone = Json.str(m.get("phone"), "");
            u.gender = Json.num(m.get("gender"), 0);
            u.slogan = Json.str(m.get("slogan"), "");
            u.openLevel = Json.num(m.get("open_level"), 1);
            u.point = Json.num(m.get("point"), 0);
            u.mkey = Json.str(m.get("mkey"), "");
            u.channel = Json.str(m.get("channel"), "");
            u.social = Boolean.TRUE.equals(m.get("social"));
            u.deleted = Boolean.TRUE.equals(m.get("deleted"));
            u.nextVoiceId = Json.num(m.get("next_voice_id"), 1);
            u.reputation = Json.num(m.get("reputation"), 100);
            u.follows = Json.ints(m.get("follows"));
            u.stars = Json.ints(m.get("stars"));
            for (Object day : Json.list(m.get("play_days"))) {
                u.playDays.add(String.valueOf(day));
            }
            u.lastShareRewardDay = Json.str(m.get("last_share_reward_day"), "");
            u.lastStat = Json.str(m.get("last_stat"), "");
            u.created = Json.str(m.get("created"), "");
            for (Object key : Json.list(m.get("read_rewards"))) {
                u.readRewards.add(String.valueOf(key));
            }
            return u;
        }
    }

    /** One user's recording of one play (a "work"); type 4 is finished, 5 not published yet. */
    static final class Msg {
        int id;
        int userId;
        int playId;
        int voiceId;
        String data = "";
        int type;
        String time = "";
        String completeTime = "";
        int likes;
        boolean deleted;

        Map<String, Object> toMap() {
            return Json.obj("id", id, "user_id", userId, "play_id", playId, "voice_id", voiceId,
                    "data", data, "type", type, "time", time, "complete_time", completeTime,
                    "likes", likes, "deleted", deleted);
        }

        static Msg fromMap(Map<String, Object> m) {
            Msg msg = new Msg();
            msg.id = Json.num(m.get("id"), 0);
            msg.userId = Json.num(m.get("user_id"), 0);
            msg.playId = Json.num(m.get("play_id"), 0);
            msg.voiceId = Json.num(m.get("voice_id"), 0);
            msg.data = Json.str(m.get("data"), "");
            msg.type = Json.num(m.get("type"), 0);
            msg.time = Json.str(m.get("time"), "");
            msg.completeTime = Json.str(m.get("complete_time"), "");
            msg.likes = Json.num(m.get("likes"), 0);
            msg.deleted = Boolean.TRUE.equals(m.get("deleted"));
            return msg;
        }
    }

    /** A like from one user to another, on a play message (msgId) or a shared video (shareId). */
    static final class Like {
        int fromUser;
        int toUser;
        int msgId;
        int shareId;
        int playId;
        String time = "";

        Map<String, Object> toMap() {
            return Json.obj("from_user", fromUser, "to_user", toUser, "msg_id", msgId,
                    "share_id", shareId, "play_id", playId, "time", time);
        }

        static Like fromMap(Map<String, Object> m) {
            Like like = new Like();
            like.fromUser = Json.num(m.get("from_user"), 0);
            like.toUser = Json.num(m.get("to_user"), 0);
            like.msgId = Json.num(m.get("msg_id"), 0);
            like.shareId = Json.num(m.get("share_id"), 0);
            like.playId = Json.num(m.get("play_id"), 0);
            like.time = Json.str(m.get("time"), "");
            return like;
        }
    }

    /** An uploaded video of a finished play, with the share code that opens it. */
    static final class Video {
        int id;
        int userId;
        int playId;
        List<Integer> msgIds = new ArrayList<>();
        String path = "";
        long size;
        String code = "";
        String data = "";
        String time = "";

        Map<String, Object> toMap() {
            return Json.obj("id", id, "user_id", userId, "play_id", playId, "msg_ids", msgIds,
                    "path", path, "size", size, "code", code, "data", data, "time", time);
        }

        static Video fromMap(Map<String, Object> m) {
            Video v = new Video();
            v.id = Json.num(m.get("id"), 0);
            v.userId = Json.num(m.get("user_id"), 0);
            v.playId = Json.num(m.get("play_id"), 0);
            v.msgIds = Json.ints(m.get("msg_ids"));
            v.path = Json.str(m.get("path"), "");
            v.size = Json.lng(m.get("size"), 0);
            v.code = Json.str(m.get("code"), "");
            v.data = Json.str(m.get("data"), "");
            v.time = Json.str(m.get("time"), "");
            return v;
        }
    }

    /** One posting of a video: to the video center (channel empty) or to an outside channel. */
    static final class Share {
        int id;
        int videoId;
        int userId;
        String comment = "";
        String channel = "";
        int likes;
        String time = "";

        Map<String, Object> toMap() {
            return Json.obj("id", id, "video_id", videoId, "user_id", userId, "comment", comment,
                    "channel", channel, "likes", likes, "time", time);
        }

        static Share fromMap(Map<String, Object> m) {
            Share s = new Share();
            s.id = Json.num(m.get("id"), 0);
            s.videoId = Json.num(m.get("video_id"), 0);
            s.userId = Json.num(m.get("user_id"), 0);
            s.comment = Json.str(m.get("comment"), "");
            s.channel = Json.str(m.get("channel"), "");
            s.likes = Json.num(m.get("likes"), 0);
            s.time = Json.str(m.get("time"), "");
            return s;
        }
    }

    /** A ZZP (play), ZZM (material) or ZZV (video) share code and what it opens. */
    static final class Code {
        String code;
        int userId;
        int playId;
        int videoId;
        String shareData = "";

        Map<String, Object> toMap() {
            return Json.obj("code", code, "user_id", userId, "play_id", playId, "video_id", videoId,
                    "share_data", shareData);
        }

        static Code fromMap(Map<String, Object> m) {
            Code c = new Code();
            c.code = Json.str(m.get("code"), "");
            c.userId = Json.num(m.get("user_id"), 0);
            c.playId = Json.num(m.get("play_id"), 0);
            c.videoId = Json.num(m.get("video_id"), 0);
            c.shareData = Json.str(m.get("share_data"), "");
            return c;
        }
    }

    final File dir;
    final List<User> users = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Like> likes = new ArrayList<>();
    final List<Video> videos = new ArrayList<>();
    final List<Share> shares = new ArrayList<>();
    final List<Code> codes = new ArrayList<>();
    // email -> {code, time}: check codes sent for a password reset.
    final Map<String, Map<String, Object>> resets = new LinkedHashMap<>();

    Store(File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        load();
    }

    File file(String relative) {
        return new File(dir, relative);
    }

    private void load() throws IOException {
        File state = file("state.json");
        if (!state.isFile()) {
            return;
        }
        Map<String, Object> root = Json.map(Json.parse(
                new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)));
        readList(root, "users", users, User::fromMap);
        readList(root, "msgs", msgs, Msg::fromMap);
        readList(root, "likes", likes, Like::fromMap);
        readList(root, "videos", videos, Video::fromMap);
        readList(root, "shares", shares, Share::fromMap);
        readList(root, "codes", codes, Code::fromMap);
        for (Map.Entry<String, Object> e : Json.map(root.get("resets")).entrySet()) {
            resets.put(e.getKey(), Json.map(e.getValue()));
        }
    }

    private static <T> void readList(Map<String, Object> root, String key, List<T> into,
                                     Function<Map<String, Object>, T> fromMap) {
        for (Object o : Json.list(root.get(key))) {
            into.add(fromMap.apply(Json.map(o)));
        }
    }

    private static <T> List<Object> maps(List<T> items, Function<T, Map<String, Object>> toMap) {
        List<Object> list = new ArrayList<>();
        items.forEach(x -> list.add(toMap.apply(x)));
        return list;
    }

    void save() {
        String text = Json.write(Json.obj("users", maps(users, User::toMap), "msgs", maps(msgs, Msg::toMap),
                "likes", maps(likes, Like::toMap), "videos", maps(videos, Video::toMap),
                "shares", maps(shares, Share::toMap), "codes", maps(codes, Code::toMap), "resets", resets));
        try {
            File tmp = file("state.json.tmp");
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file("state.json").toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + dir, e);
        }
    }

    User user(int id) {
        return find(users, u -> u.id == id && !u.deleted);
    }

    User userByEmail(String email) {
        return find(users, u -> !u.deleted && u.email.equalsIgnoreCase(email));
    }

    Msg msg(int id) {
        return find(msgs, m -> m.id == id && !m.deleted);
    }

    Video video(int id) {
        return find(videos, v -> v.id == id);
    }

    Share share(int id) {
        return find(shares, s -> s.id == id);
    }

    Code code(String code) {
        return find(codes, c -> c.code.equalsIgnoreCase(code));
    }

    int nextUserId() {
        // Ids up to 100 are the app's system users (AppUtil.isSystemUser), so people start at 101.
        return nextId(users, u -> u.id, 100);
    }

    int nextMsgId() {
        return nextId(msgs, m -> m.id, 0);
    }

    int nextVideoId() {
        return nextId(videos, v -> v.id, 0);
    }

    int nextShareId() {
        return nextId(shares, s -> s.id, 0);
    }

    private static <T> T find(List<T> list, Predicate<T> match) {
        for (T item : list) {
            if (match.test(item)) {
                return item;
            }
        }
        return null;
    }

    private static <T> int nextId(List<T> list, ToIntFunction<T> id, int floor) {
        int max = floor;
        for (T item : list) {
            max = Math.max(max, id.applyAsInt(item));
        }
        return max + 1;
    }
}
