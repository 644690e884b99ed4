/*
 * Stand-in for the app's server (see AppServer): the content the app downloads, built from the
 * stand-in's own data folder (stubs/server/data). Play lists, play bundles, the material package
 * and push cards are generated from it at request time.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Catalog {
    // The base of every drama bundle URL (PlayData's default drama base).
    static final String DAILY_PATH = "/zzplay/zzplay-arrange/daily/";
    static final String STEP_PATH = "/zzplay/zzplay-arrange/step/";

    static final class Play {
        int id;
        String key;
        String title;
        String opening;
        int step;
        List<Map<String, Object>> roles = new ArrayList<>();
        List<Object> content = new ArrayList<>();
        File dir;

        List<Integer> roleIdxs() {
            List<Integer> idxs = new ArrayList<>();
            for (Map<String, Object> role : roles) {
                idxs.add(Json.num(role.get("role_idx"), 0));
            }
            return idxs;
        }

        /** The play_display_data string that lists, messages and shares carry. */
        String displayData() {
            List<Object> names = new ArrayList<>();
            for (Map<String, Object> role : roles) {
                names.add(Json.str(role.get("role"), ""));
            }
            return Json.write(Json.obj("title", title, "opening", opening, "role_idxs", roleIdxs(),
                    "role_names", names));
        }

        Map<String, Object> info() {
            return Json.obj("play_id", id, "play_key", key, "play_display_data", displayData());
        }
    }

    final File dataDir;
    final Map<String, Object> config;
    final TreeMap<Integer, Play> plays = new TreeMap<>();

    Catalog(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.config = Json.map(Json.parse(read(new File(dataDir, "server_config.json"))));
        File[] dirs = new File(dataDir, "plays").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                File meta = new File(dir, "play.json");
                if (!meta.isFile()) {
                    continue;
                }
                Map<String, Object> m = Json.map(Json.parse(read(meta)));
                Play p = new Play();
                p.id = Json.num(m.get("play_id"), 0);
                p.key = Json.str(m.get("play_key"), "");
                p.title = Json.str(m.get("title"), "");
                p.opening = Json.str(m.get("opening"), "");
                p.step = Json.num(m.get("step"), 0);
                for (Object role : Json.list(m.get("roles"))) {
                    p.roles.add(Json.map(role));
                }
                p.content = Json.list(m.get("content"));
                p.dir = dir;
                plays.put(p.id, p);
            }
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    int config(String name, int fallback) {
        return Json.num(config.get(name), fallback);
    }

    Play play(int id) {
        return plays.get(id);
    }

    List<Play> dailyPlays() {
        List<Play> list = new ArrayList<>();
        for (Play p : plays.values()) {
            if (p.step == 0) {
                list.add(p);
            }
        }
        return list;
    }

    int maxStep() {
        int max = 0;
        for (Play p : plays.values()) {
            max = Math.max(max, p.step);
        }
        return max;
    }

    /** The plays of one day: a window over the daily plays that moves by one each day. */
    String eventList(LocalDate day) {
        List<Play> daily = dailyPlays();
        List<Object> list = new ArrayList<>();
        int perDay = Math.min(config("plays_per_day", 2), daily.size());
        for (int k = 0; k < perDay; k++) {
            int index = (int) Math.floorMod(day.toEpochDay() + k, (long) daily.size());
            list.add(daily.get(index).info());
        }
        return Json.write(Json.obj("play_list", list));
    }

    String stepList(int step) {
        List<Object> list = new ArrayList<>();
        for (Play p : plays.values()) {
            if (p.step == step) {
                list.add(p.info());
            }
        }
        return Json.write(Json.obj("play_list", list));
    }

    /** The play script as DialogPresenter reads it (json.txt; json.dat is this, encrypted). */
    String script(Play p) {
        List<Object> roles = new ArrayList<>();
        for (Map<String, Object> role : p.roles) {
            roles.add(Json.obj("role_idx", Json.num(role.get("role_idx"), 0),
                    "role", Json.str(role.get("role"), ""),
                    "role_note", Json.str(role.get("role_note"), ""), "role_stat", 1));
        }
        // "video": the bundle has src/video.mp4 (see media), which the room makes the dubbed video from.
        Map<String, Object> script = Json.obj("version", 2, "title", p.title, "opening", p.opening,
                "property", List.of("video"));
        // DialogPresenter reads the cast under this key.
        script.put("", roles);
        script.put("content", p.content);
        return Json.write(script);
    }

    /** json.dat: the script encrypted the way the app's AesUtil decrypts it, with the play key. */
    String encryptedScript(Play p) {
        return aes(script(p), p.key);
    }

    /** Text encrypted the way the app's AesUtil decrypts it: AES/CBC, its fixed IV, Base64. */
    static String aes(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("A-16-Byte-String".getBytes(StandardCharsets.UTF_8)));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sealed);
        } catch (Exception e) {
            throw new IllegalStateException("key must be 16, 24 or 32 bytes", e);
        }
    }

    /** break.dat: one "start length extra" triple per line, covering the whole line. */
    String breakData(Play p) {
        List<Object> data = new ArrayList<>();
        for (Object line : p.content) {
            data.add("0 " + Json.str(Json.map(line).get("content"), "").length() + " 0");
        }
        return Json.write(Json.obj("type", "dialog", "base", "", "data", data));
    }

    /**
     * The placeholder media a bundle names besides its images, made once into cacheDir with the
     * machine's ffmpeg: silence for each line's standard audio (voices/dialog/split/<line>.mp3, as
     * long as the line) and the background (src/bg.mp3), and a solid-colour video with a silent
     * track (src/video.mp4), both as long as the script. Null for any other name.
     */
    File media(Play p, String name, File cacheDir) throws IOException {
        String silence = "anullsrc=r=44100:cl=mono";
        List<String> args = new ArrayList<>();
        double seconds = 0;
        for (Object line : p.content) {
            seconds = Math.max(seconds, seconds(Json.map(line).get("end_time")));
        }
        if (name.matches("voices/dialog/split/\\d+\\.mp3")) {
            int idx = Integer.parseInt(name.replaceAll("\\D", ""));
            if (idx >= p.content.size()) {
                return null;
            }
            Map<String, Object> line = Json.map(p.content.get(idx));
            seconds = seconds(line.get("end_time")) - seconds(line.get("start_time"));
            args.addAll(List.of("-f", "lavfi", "-i", silence));
        } else if (name.equals("src/bg.mp3")) {
            args.addAll(List.of("-f", "lavfi", "-i", silence));
        } else if (name.equals("src/video.mp4")) {
            args.addAll(List.of("-f", "lavfi", "-i", "color=c=0x2e7d6b:s=320x240:r=15",
                    "-f", "lavfi", "-i", silence, "-pix_fmt", "yuv420p"));
        } else {
            return null;
        }
        File out = new File(cacheDir, p.id + "/" + name);
        if (!out.isFile()) {
            out.getParentFile().mkdirs();
            File part = new File(out.getPath() + ".part" + (name.endsWith(".mp4") ? ".mp4" : ".mp3"));
            List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
            command.addAll(args);
            command.addAll(List.of("-t", String.format("%.3f", seconds), part.getPath()));
            try {
                Process ffmpeg = new ProcessBuilder(command).inheritIO().start();
                if (ffmpeg.waitFor() != 0 || !part.renameTo(out)) {
                    throw new IOException("ffmpeg could not make " + name);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        return out;
    }

    /** A script time "mm:ss.SSS" in seconds. */
    private static double seconds(Object time) {
        String[] parts = Json.str(time, "0:0").split(":");
        return Integer.parseInt(parts[0]) * 60 + Double.parseDouble(parts[1]);
    }

    /** The material package JSON; its episodes name plays by id and get their data here. */
    String materialJson() throws IOException {
        Map<String, Object> material = Json.map(Json.parse(read(new File(dataDir, "material.json"))));
        fillEpisodes(Json.list(material.get("top_list")));
        fillEpisodes(Json.list(material.get("category_list")));
        return Json.write(material);
    }

    private void fillEpisodes(List<Object> nodes) {
        for (Object node : nodes) {
            for (Object drama : Json.list(Json.map(node).get("drama_list"))) {
                List<Object> episodes = Json.list(Json.map(drama).get("episode_list"));
                for (int i = 0; i < episodes.size(); i++) {
                    Play p = play(Json.num(Json.map(episodes.get(i)).get("play_id"), 0));
                    if (p != null) {
                        episodes.set(i, p.info());
                    }
                }
            }
        }
    }

    /** The material file name: it changes with the content, so the app fetches it again. */
    String materialTag() throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(materialJson().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("collect_");
            for (int i = 0; i < 4; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.append(".gz").toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    byte[] materialGzip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(materialJson().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** push-<from>-<to>.txt: the push cards of the data folder, valid through the period's end. */
    String pushCards(String lastDay) throws IOException {
        Map<String, Object> cards = Json.map(Json.parse(read(new File(dataDir, "push_cards.json"))));
        List<Object> infolist = new ArrayList<>();
        for (Object o : Json.list(cards.get("infolist"))) {
            Map<String, Object> card = Json.map(o);
            Map<String, Object> extra = Json.map(card.get("extraData"));
            extra.put("last_valid_day", lastDay);
            card.put("extraData", extra);
            infolist.add(card);
        }
        return Json.write(Json.obj("infolist", infolist));
    }

    String updateInfo() throws IOException {
        return read(new File(dataDir, "update_info.json"));
    }
}
