/*
 * Stand-in for the app's notebook cloud (part of the app server, see AppServer): the user's
 * notebooks and the sync data of SyncManager (sync_login_u1, finish_nbk_sync_u1) and the public
 * books every user shares, served under http://nbk.example/nbk/.
 *
 * A user's cloud is a folder per sync tag in the store, nbk/<user tag>/<tag>/, holding the files the
 * app PUT to the signed URLs of that tag (watch.compress, the sync data, and its own copies of
 * books); nbk/<user tag>/finished holds the last tag whose sync finished ("0" before the first).
 * Each login hands out that tag as the old one (the app reads from it) and the next as the current
 * one (the app writes to it); finish_nbk_sync_u1 copies the files the app kept unchanged ("files")
 * from the old tag's folder to the current one and makes it the finished tag, once the app has put
 * its sync data there.
 *
 * The public books are the course's notebooks, stubs/server/data/course/notebooks/<book>.cbk, and
 * an empty collect book (collect.cbk). A new user's tag 0 holds sync data that lists each of them
 * as a pointer to its public copy, so the first sync brings them all to the phone. The default hash
 * table (nbkhash.dat) lists them so that an unchanged copy is never uploaded. Files go out packed as
 * ToolKit packs them (a ZIP holding the one file), and the formats are those of the native
 * stand-in's syncinfo.c and notebook_file.c.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class NotebookCloud {
    static final String PATH = "/nbk/";
    private static final String BASE = "http://nbk.example" + PATH;
    private static final String PUBLIC = "public";
    private static final String WATCH = "watch.compress";
    private static final String COLLECT = "collect.cbk";
    private static final String HASH_TABLE = "nbkhash.dat";
    // The app's SyncManager opcode of a book the cloud holds.
    private static final int SAVE_TO_FILE = 12;

    private final Store store;
    private final File books;

    NotebookCloud(Store store, File dataDir) {
        this.store = store;
        this.books = new File(dataDir, "course/notebooks");
    }

    /** The sync fields of a login answer, for the user with this tag. */
    Map<String, Object> login(String userTag) {
        int old = finished(userTag);
        String current = String.valueOf(old + 1);
        Map<String, Object> get = new LinkedHashMap<>();
        Map<String, Object> put = new LinkedHashMap<>();
        get.put(WATCH, url(userTag + "/" + old + "/" + WATCH));
        put.put(WATCH, url(userTag + "/" + current + "/" + WATCH));
        for (String name : publicBooks().keySet()) {
            put.put(name, url(userTag + "/" + current + "/" + name));
        }
        File[] own = tagDir(userTag, String.valueOf(old)).listFiles(File::isFile);
        for (int i = 0; own != null && i < own.length; i++) {
            get.put(own[i].getName(), url(userTag + "/" + old + "/" + own[i].getName()));
            put.put(own[i].getName(), url(userTag + "/" + current + "/" + own[i].getName()));
        }
        return Json.obj("sync_home_lang_nbk_dir", userTag + "/jpn/", "current_tag", current,
                "old_tag", String.valueOf(old), "default_hash_file_url", url(PUBLIC + "/" + HASH_TABLE),
                "public_redir_base", BASE + PUBLIC + "/",
                "get_files_signed_url_map", get, "put_files_signed_url_map", put);
    }

    /**
     * finish_nbk_sync_u1: the files kept unchanged ("a:b") move on to the current tag, which
     * becomes the finished one once the app's sync data is there.
     */
    void finish(String userTag, String kept) throws IOException {
        String old = String.valueOf(finished(userTag));
        String current = String.valueOf(finished(userTag) + 1);
        if (!new File(tagDir(userTag, current), WATCH).isFile()) {
            return;
        }
        for (String name : kept == null ? new String[0] : kept.split(":")) {
            File from = new File(tagDir(userTag, old), name);
            if (!name.isEmpty() && from.isFile() && from.getParentFile().equals(tagDir(userTag, old))) {
                Files.copy(from.toPath(), new File(tagDir(userTag, current), name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.write(new File(store.file("nbk"), userTag + "/finished").toPath(), current.getBytes(StandardCharsets.UTF_8));
    }

    /** GET and PUT under /nbk/: public/<name>, or <user tag>/<tag>/<name>. */
    void serve(Http.Exchange ex, String method, String path) throws IOException {
        String[] parts = path.substring(PATH.length()).split("/");
        if (parts.length == 2 && parts[0].equals(PUBLIC) && "GET".equals(method)) {
            byte[] file = parts[1].equals(HASH_TABLE) ? hashTable() : publicBooks().get(parts[1]);
            reply(ex, file == null ? null : pack(parts[1], file));
            return;
        }
        if (parts.length != 3 || !parts[0].matches("\\d+") || !parts[1].matches("\\d+")
                || parts[2].isEmpty() || parts[2].startsWith(".")) {
            ex.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(tagDir(parts[0], parts[1]), parts[2]);
        if ("PUT".equals(method)) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ex.body);
            ex.reply(200, "text/plain", new byte[0]);
        } else if (file.isFile()) {
            reply(ex, Files.readAllBytes(file.toPath()));
        } else {
            // A new user's cloud: sync data pointing at every public book.
            reply(ex, parts[1].equals("0") && parts[2].equals(WATCH) ? pack(WATCH, seed()) : null);
        }
    }

    private static void reply(Http.Exchange ex, byte[] body) throws IOException {
        if (body == null) {
            ex.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            ex.reply(200, "application/octet-stream", body);
        }
    }

    private int finished(String userTag) {
        File file = new File(store.file("nbk"), userTag + "/finished");
        try {
            return file.isFile() ? Integer.parseInt(Catalog.read(file).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private File tagDir(String userTag, String tag) {
        return new File(store.file("nbk"), userTag + "/" + tag);
    }

    /** The public books by file name: the course's notebooks and an empty collect book. */
    private Map<String, byte[]> publicBooks() {
        Map<String, byte[]> found = new TreeMap<>();
        File[] files = books.listFiles((dir, name) -> name.endsWith(".cbk"));
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                found.put(files[i].getName(), Files.readAllBytes(files[i].toPath()));
            } catch (IOException e) {
                // an unreadable book is not offered
            }
        }
        found.put(COLLECT, "BradeDexMobile notebook 1\n\n".getBytes(StandardCharsets.UTF_8));
        return found;
    }

    private byte[] hashTable() {
        StringBuilder sb = new StringBuilder("BradeDexMobile hash 1\n");
        for (Map.Entry<String, byte[]> book : publicBooks().entrySet()) {
            sb.append(hex("MD5", book.getValue())).append('\t').append(hex("SHA-1", book.getValue()))
                    .append('\t').append(address(book.getKey())).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] seed() {
        StringBuilder sb = new StringBuilder("BradeDexMobile sync 1\n");
        for (Map.Entry<String, byte[]> book : publicBooks().entrySet()) {
            sb.append(book.getKey()).append('\t').append(book.getKey()).append("\tredir:")
                    .append(address(book.getKey())).append('\t').append(hex("MD5", book.getValue()))
                    .append('\t').append(hex("SHA-1", book.getValue())).append('\t')
                    .append(System.currentTimeMillis() / 1000).append('\t').append(SAVE_TO_FILE).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A public book's address under public_redir_base, escaped as a URL path needs. */
    private static String address(String name) {
        try {
            return new URI(null, null, name, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static String url(String path) {
        return BASE + address(path);
    }

    private static byte[] pack(String name, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
