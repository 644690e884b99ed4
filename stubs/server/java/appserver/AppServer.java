/*
 * Stand-in for the app's server: it replaces the fixed-address server (203.0.113.10, play.example,
 * app-domain.example) and the *.example content hosts, none of which can be reached here. It runs
 * on loopback and takes the app's requests the way an HTTP proxy does: start() points this JVM's
 * http(s).proxyHost/proxyPort at it, so the app's own URLs reach it unchanged (absolute URI in the
 * request line, Host header) and nothing leaves the machine. It answers by host and path, does the
 * work of each command (see Commands) in its own store, and serves its own placeholder content
 * from stubs/server/data (see Catalog).
 */
package appserver;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    static final String COOKIE = "ZZSID";
    private static final String[] PROXY_PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final Pattern COOKIE_VALUE = Pattern.compile(COOKIE + "=([0-9A-Za-z]+)");
    private static final Pattern EVENT = Pattern.compile("event_(\\d{8})\\.dat");
    private static final Pattern STEP_EVENT = Pattern.compile("event_s(\\d+)\\.dat");
    private static final Pattern PUSH = Pattern.compile("push-(\\d{8})-(\\d{8})\\.txt");
    // PlayData's default drama base and the one BaseActivity.openPlayRoom sets.
    private static final Pattern DRAMA = Pattern.compile("(?:/zzplay/zzplay-drama|/content/drama)/(\\d+)/([^/]+)/(.+)");

    private static Http server;
    private static final Map<String, String> savedProxy = new HashMap<>();

    /** A login session, keyed by the cookie the server hands out. */
    static final class Session {
        int userId;
        String resetEmail;
        boolean resetVerified;
    }

    final Store store;
    final Catalog catalog;
    final Commands commands;
    final CourseCommands course;
    final NotebookCloud cloud;
    final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AppServer(Store store, Catalog catalog) throws IOException {
        this.store = store;
        this.catalog = catalog;
        this.commands = new Commands(this);
        this.course = new CourseCommands(this, catalog.dataDir);
        this.cloud = new NotebookCloud(store, catalog.dataDir);
    }

    /**
     * Starts the server on loopback (port 0 picks a free one) with its store in storeDir and
     * points this JVM's HTTP and HTTPS proxy at it. The data folder is stubs/server/data under the
     * working directory, or the folder named by -Dappserver.data. Returns the port.
     */
    public static synchronized int start(int port, File storeDir) throws IOException {
        if (server != null) {
            stop();
        }
        File data = new File(System.getProperty("appserver.data", "stubs/server/data"));
        AppServer app = new AppServer(new Store(storeDir), new Catalog(data));
        server = new Http(port, app::handle);
        int actual = server.port();
        for (String name : PROXY_PROPERTIES) {
            savedProxy.put(name, System.getProperty(name));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(actual));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(actual));
        return actual;
    }

    /** Stops the server and gives the proxy properties back their values from before start(). */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop();
        server = null;
        for (Map.Entry<String, String> e : savedProxy.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        savedProxy.clear();
    }

    /** Standalone run: AppServer [port [storeDir]]; the app's JVM then needs -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File storeDir = new File(args.length > 1 ? args[1] : "target/appserver-store");
        int actual = start(port, storeDir);
        System.out.println("app server on 127.0.0.1:" + actual + ", store " + storeDir.getAbsolutePath()
                + "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + actual);
    }

    // ---------------------------------------------------------------- routing

    private void handle(Http.Exchange ex) throws IOException {
        String method = ex.method;
        URI uri = ex.uri;
        if ("CONNECT".equals(method) || uri.getPath() == null) {
            // HTTPS tunnels would leave the machine; no host the app needs is served that way.
            ex.reply(403, "text/plain", bytes("no tunnels here"));
            return;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String path = uri.getPath().replaceAll("/{2,}", "/");
        if (path.contains("/../") || path.endsWith("/..")) {
            ex.reply(400, "text/plain", bytes("bad path"));
            return;
        }
        if (isApiHost(host)) {
            api(ex, method, path);
        } else if (host.endsWith(".example")) {
            content(ex, method, path);
        } else {
            ex.reply(502, "text/plain", bytes("host not served here: " + host));
        }
    }

    private static boolean isApiHost(String host) {
        switch (host) {
            case "203.0.113.10":
            case "play.example":
            case "app-domain.example":
                return true;
            default:
                return false;
        }
    }

    private void api(Http.Exchange ex, String method, String path) throws IOException {
        if ("POST".equals(method)) {
            switch (path) {
                case "/app/":
                case "/app/api/":
                case "/app/zuizui/":
                case "/zzplay/zuizui/": {
                    Map<String, String> params = form(ex.body);
                    Session session = session(ex);
                    Commands.Reply r;
                    synchronized (store) {
                        r = commands.dispatch(params, session);
                    }
                    ex.reply(200, r.contentType, bytes(r.body));
                    return;
                }
                case "/comm/":
                    answer(ex, "text/xml; charset=utf-8", () -> commands.feedback(form(ex.body)));
                    return;
                case "/zzplay/mystat/":
                    answer(ex, "application/json; charset=utf-8",
                            () -> commands.reachStat(new String(ex.body, StandardCharsets.UTF_8)));
                    return;
                case "/zzplay/public/stat_log.php":
                case "/zzplay/getlog/":
                    answer(ex, "text/plain; charset=utf-8",
                            () -> commands.saveLog(path, ex.header("Content-Type"), ex.body));
                    return;
                default:
                    break;
            }
        } else if ("GET".equals(method)) {
            if (path.equals("/zzplay/public/today_json_topic.txt") || path.equals("/app/public/today_json_topic.txt")) {
                ex.reply(200, "text/plain; charset=utf-8", bytes(course.talkTopic()));
                return;
            }
            if (path.equals("/zzplay/public/get_update_info.php")) {
                ex.reply(200, "application/json; charset=utf-8", bytes(catalog.updateInfo()));
                return;
            }
            Matcher push = PUSH.matcher(path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/zzplay/public/") && push.matches()) {
                ex.reply(200, "text/plain; charset=utf-8", bytes(catalog.pushCards(push.group(2))));
                return;
            }
        }
        ex.reply(404, "text/plain", bytes("not found"));
    }

    private void content(Http.Exchange ex, String method, String path) throws IOException {
        if (path.startsWith(NotebookCloud.PATH)) {
            synchronized (store) {
                cloud.serve(ex, method, path);
            }
            return;
        }
        File upload = store.file("uploads" + path);
        if (course.content(ex, method, path, upload)) {
            return;
        }
        if ("PUT".equals(method)) {
            // Only the upload places the server hands out (voices and share videos) take files.
            if (!path.startsWith("/base/group_voice/") && !path.startsWith("/zzplay/share_video/")) {
                ex.reply(403, "text/plain", bytes("no upload here"));
                return;
            }
            upload.getParentFile().mkdirs();
            Files.write(upload.toPath(), ex.body);
            ex.reply(200, "text/plain", new byte[0]);
            return;
        }
        if (!"GET".equals(method)) {
            ex.reply(405, "text/plain", bytes("method not allowed"));
            return;
        }
        if (upload.isFile()) {
            ex.reply(200, "application/octet-stream", Files.readAllBytes(upload.toPath()));
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith(Catalog.DAILY_PATH)) {
            Matcher event = EVENT.matcher(name);
            if (event.matches()) {
                LocalDate day = LocalDate.parse(event.group(1), DateTimeFormatter.BASIC_ISO_DATE);
                ex.reply(200, "application/octet-stream", bytes(catalog.eventList(day)));
                return;
            }
            if (name.equals(catalog.materialTag())) {
                ex.reply(200, "application/octet-stream", catalog.materialGzip());
                return;
            }
        }
        Matcher step = STEP_EVENT.matcher(name);
        if (path.startsWith(Catalog.STEP_PATH) && step.matches()) {
            ex.reply(200, "application/octet-stream", bytes(catalog.stepList(Integer.parseInt(step.group(1)))));
            return;
        }
        Matcher drama = DRAMA.matcher(path);
        if (drama.matches()) {
            Catalog.Play play = catalog.play(Integer.parseInt(drama.group(1)));
            // A bundle opens only with its play's key, as the real content's paths do.
            if (play != null && play.key.equals(drama.group(2))) {
                switch (drama.group(3)) {
                    case "json.dat":
                        ex.reply(200, "application/octet-stream", bytes(catalog.encryptedScript(play)));
                        return;
                    case "json.txt":
                        ex.reply(200, "application/octet-stream", bytes(catalog.script(play)));
                        return;
                    case "break.dat":
                        ex.reply(200, "application/octet-stream", bytes(catalog.breakData(play)));
                        return;
                    default:
                        if (serveFile(ex, new File(play.dir, drama.group(3)))
                                || serveFile(ex, catalog.media(play, drama.group(3), store.file("media")))) {
                            return;
                        }
                }
            }
        }
        if (!serveFile(ex, new File(catalog.dataDir, "www" + path))) {
            ex.reply(404, "text/plain", bytes("not found"));
        }
    }

    /** Runs a command that answers in plain text under the store's lock, as dispatch does. */
    private void answer(Http.Exchange ex, String type, Command command) throws IOException {
        String answer;
        synchronized (store) {
            answer = command.run();
        }
        ex.reply(200, type, bytes(answer));
    }

    private interface Command {
        String run() throws IOException;
    }

    private static boolean serveFile(Http.Exchange ex, File file) throws IOException {
        if (file == null || !file.isFile()) {
            return false;
        }
        String type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
        ex.reply(200, type, Files.readAllBytes(file.toPath()));
        return true;
    }

    // ---------------------------------------------------------------- sessions and helpers

    /** The request's session; a request without the cookie gets a new one, sent back in Set-Cookie. */
    private Session session(Http.Exchange ex) {
        String cookie = ex.header("Cookie");
        Matcher m = cookie == null ? null : COOKIE_VALUE.matcher(cookie);
        String id;
        if (m != null && m.find()) {
            id = m.group(1);
        } else {
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) {
                sb.append(String.format("%02x", b));
            }
            id = sb.toString();
            ex.addHeader("Set-Cookie", COOKIE + "=" + id + "; path=/");
        }
        synchronized (sessions) {
            // An unknown id (for instance from before a restart) becomes a new, logged-out session.
            return sessions.computeIfAbsent(id, k -> new Session());
        }
    }

    String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    String randomCode(int count) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
