/*
 * Requests flow from acceptConnections, which hands each loopback socket to a pool thread, through
 * serve, which reads the request line and Range header, to the Entry of that URL. getEntry keeps
 * one Entry per URL, so requests for the same URL share one download and one file. Only URLs first
 * passed through getProxyUrl are served, since proxiedUrls gates each request. Downloads run on
 * the same pool as requests, write through FileCache, and wake waiting requests with notifyAll on
 * the entry.
 */
package com.bradedex.zzplay.module.zzv;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches remote media while it plays. A small HTTP server on the loopback interface stands between
 * the player and the remote file: the player opens getProxyUrl(url), the remote file is downloaded
 * once into its FileCache, and the server hands the player the bytes as they arrive, through
 * FileCache.read2 so that cached "ZZV" files come out as the player expects. Listeners hear the
 * cached percentage of each download on the main thread.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";
    private static final String PROXY_HOST = "127.0.0.1";
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Captures only the first byte of a Range header; an end position, as in bytes=100-199, is
     * ignored, so each partial response runs to the end of the file.
     */
    private static final Pattern RANGE_HEADER = Pattern.compile("[Rr]ange:\\s*bytes=(\\d+)-");

    private final FileCacheImpl fileNames;
    /**
     * Bound to port 0, so the system picks a free port, which port keeps for getProxyUrl.
     */
    private final ServerSocket serverSocket;
    private final int port;
    /**
     * An unbounded cached pool gives the accept loop, each request and each download a thread of
     * its own, so requests waiting on a download never keep that download from starting.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // The cache must never keep the process alive on its own.
            Thread thread = new Thread(runnable, "zzv-cache");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CacheListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A plain HashMap, because every access goes through the synchronized getEntry.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Concurrent because getProxyUrl adds from caller threads while serve reads from pool threads.
     */
    private final Set<String> proxiedUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * @throws IllegalStateException when the local server cannot be started; nothing can play then.
     */
    public CacheManager(FileCacheImpl fileNames) {
        this.fileNames = fileNames;
        try {
            // Backlog of 8 pending connections, listening only on the loopback address.
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        port = serverSocket.getLocalPort();
        workers.execute(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        });
    }

    /**
     * The address the player or image loader opens for a remote URL. Anything that is not an http(s)
     * URL, such as a local path, comes back unchanged.
     */
    public String getProxyUrl(String url) {
        // A local path such as /sdcard/a.mp4 comes back as is and never enters proxiedUrls.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        try {
            // Recorded before the address is handed out, so serve accepts the request that
            // follows.
            proxiedUrls.add(url);
            return "http://" + PROXY_HOST + ":" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers the listener and starts caching url unless it is cached already. An empty url only
     * registers the listener.
     */
    public void startDownload(CacheListener listener, String url) {
        // The contains check keeps a listener from being added twice and hearing each update
        // twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!TextUtils.isEmpty(url)) {
            // Entry.startDownload returns at once while a download runs or once the file exists,
            // so repeated calls start nothing new.
            getEntry(url).startDownload();
        }
    }

    public void removeListener(CacheListener listener) {
        listeners.remove(listener);
    }

    /**
     * Synchronized on the manager so two threads asking for one URL get the same Entry and never
     * start two downloads into one file.
     */
    private synchronized Entry getEntry(String url) {
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry(url, fileNames.getCacheFile(url));
            entries.put(url, entry);
        }
        return entry;
    }

    private void acceptConnections() {
        // Ends only once the socket is closed; an accept error on an open socket is logged and the
        // loop goes on.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "Error accepting a proxy connection", e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // For example GET /https%3A%2F%2Fh%2Fv.mp4 HTTP/1.1; a client that closes before
            // sending it gets no response.
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long rangeStart = -1;
            String header;
            // Reads headers up to the blank line; Range: bytes=1000- gives rangeStart 1000, and
            // without that header rangeStart stays -1, meaning a whole-file 200 response.
            while ((header = reader.readLine()) != null && !header.isEmpty()) {
                Matcher matcher = RANGE_HEADER.matcher(header);
                if (matcher.find()) {
                    rangeStart = Long.parseLong(matcher.group(1));
                }
            }
            String[] parts = requestLine.split(" ");
            // A path of just / or a request line without a path has no URL, so the socket is
            // closed with no response.
            if (parts.length < 2 || parts[1].length() < 2) {
                return;
            }
            // Drops the leading slash, then undoes the encoding made by getProxyUrl.
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            if (!proxiedUrls.contains(url)) {
                return;
            }
            // HEAD gets the same headers as GET but no body.
            boolean headOnly = "HEAD".equals(parts[0]);
            getEntry(url).serve(socket.getOutputStream(), rangeStart, headOnly);
        } catch (IOException | ProxyCacheException e) {
            // A player that seeks drops its connection and opens a new one, so this is routine.
            Log.d(TAG, "Proxy connection ended: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread still sees it.
            Thread.currentThread().interrupt();
        } finally {
            try {
                // Each request closes its socket, matching the Connection: close header that
                // Entry.serve sends.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Posted to the main thread, where listeners may touch views; file, url and percent are
     * captured when the call is made.
     */
    private void notifyProgress(final File file, final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : listeners) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }

    /**
     * One URL's cache file, the single download that fills it, and the readers waiting on it. The
     * lock is the entry itself; the downloader wakes readers after each block.
     */
    private final class Entry {
        private final String url;
        private final File file;
        private FileCache cache;
        /**
         * -1 until the source reports a length, and stays -1 when the server sends none.
         */
        private long sourceLength = -1;
        /**
         * downloading and failed change only under the entry's lock, and each change is followed
         * by notifyAll.
         */
        private boolean downloading;
        private boolean failed;

        Entry(String url, File file) {
            this.url = url;
            this.file = file;
        }

        synchronized void startDownload() {
            // An existing file counts as cached; awaitCache opens it directly.
            if (downloading || file.exists()) {
                return;
            }
            downloading = true;
            // Clears an earlier failure so waiters of this new attempt do not give up at once.
            failed = false;
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            });
        }

        private void download() {
            HttpUrlSource source = new HttpUrlSource(url);
            FileCache fileCache = null;
            try {
                fileCache = new FileCache(file, source);
                // available() opens the connection with seek(0) when no length is known yet, so
                // the length is learned before any reader is released.
                long length = source.available();
                // Publishing cache and sourceLength under the lock releases readers blocked in
                // awaitCache.
                synchronized (this) {
                    cache = fileCache;
                    sourceLength = length;
                    notifyAll();
                }
                int lastPercent = -1;
                // Starts the transfer at the count of bytes the FileCache already holds, which
                // becomes a Range request when that count is above zero.
                source.seek(fileCache.available());
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    fileCache.append(buffer, count);
                    // With 3,276,800 of 13,107,200 bytes cached this gives 25; the long multiply
                    // keeps large files from overflowing, and an unknown length reports 0.
                    int percent = length > 0 ? (int) (fileCache.available() * 100L / length) : 0;
                    // Wakes readers in awaitData after each block.
                    synchronized (this) {
                        notifyAll();
                    }
                    // Only a changed percentage is posted, so listeners get roughly one update per
                    // percent rather than one per 64 KB block.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(fileCache.getFile(), url, percent);
                    }
                }
                // Complete when the length was unknown and the stream ended, or the file holds the
                // whole length; a stream cut short stays incomplete.
                if (length <= 0 || fileCache.available() >= length) {
                    fileCache.complete();
                    notifyProgress(fileCache.getFile(), url, 100);
                }
            } catch (ProxyCacheException e) {
                Log.e(TAG, "Error caching " + url, e);
                synchronized (this) {
                    failed = true;
                }
            } finally {
                try {
                    source.close();
                } catch (ProxyCacheException ignored) {
                }
                // Runs on success and failure, so readers in awaitCache or awaitData stop waiting
                // on a download that has ended.
                synchronized (this) {
                    downloading = false;
                    notifyAll();
                }
            }
        }

        /** Opens the finished file, or starts the download and waits until its length is known. */
        private synchronized FileCache awaitCache() throws ProxyCacheException, InterruptedException {
            // A finished file from an earlier run is opened without the network, and its size is
            // taken as the length.
            if (cache == null && file.exists()) {
                cache = new FileCache(file);
                sourceLength = file.length();
            }
            if (cache == null) {
                startDownload();
                // Waits until download publishes the cache or sets failed; the finally block in
                // download also wakes this loop.
                while (cache == null && !failed) {
                    wait();
                }
                if (cache == null) {
                    throw new ProxyCacheException("Error loading " + url);
                }
            }
            return cache;
        }

        /** Waits until the cache holds wanted bytes past offset, or no more will come. */
        private synchronized int awaitData(long offset, int wanted) throws InterruptedException {
            // Stops when the range is cached, the cache is complete or the download has stopped;
            // with offset 0, wanted 65536, 40000 bytes cached and the download running, it keeps
            // waiting.
            while (!cache.isCompleted() && downloading && cache.getCachedLength() < offset + wanted) {
                wait();
            }
            // Returns how many wanted bytes are there, at least 0; with 40000 cached and offset
            // 65536 that is 0, which ends serve's loop.
            return (int) Math.min(wanted, Math.max(0, cache.getCachedLength() - offset));
        }

        void serve(OutputStream out, long rangeStart, boolean headOnly)
                throws IOException, ProxyCacheException, InterruptedException {
            FileCache fileCache = awaitCache();
            // The file's own header is not part of what the player sees, and whether there is one
            // shows only once its first bytes are in, which a read of nothing detects.
            awaitData(0, FileCache.MIN_ENCRYPTED_READ);
            fileCache.read2(new byte[0], 0, 0);
            if (!fileCache.isCompleted() && sourceLength < 0) {
                // A server that sends no length leaves only the finished file to measure.
                awaitData(0, Integer.MAX_VALUE);
            }
            // The length the player sees, without the cache header: sourceLength 1,000,000 with a
            // 64-byte header gives 999,936.
            long total = (fileCache.isCompleted() || sourceLength < 0 ? fileCache.available() : sourceLength)
                    - fileCache.getHeaderOffset();
            // A range start past the end is clamped to total, giving an empty 206 body.
            long start = rangeStart < 0 ? 0 : Math.min(rangeStart, total);

            StringBuilder head = new StringBuilder();
            head.append(rangeStart < 0 ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            head.append("Content-Length: ").append(total - start).append("\r\n");
            if (rangeStart >= 0) {
                // Start 1000 of total 5000 gives bytes 1000-4999/5000 with Content-Length 4000.
                head.append("Content-Range: bytes ").append(start).append('-').append(total - 1)
                        .append('/').append(total).append("\r\n");
            }
            // Guessed from the cache file's extension, which FileCacheImpl copies from the URL.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            head.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (headOnly) {
                out.flush();
                return;
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            long offset = start;
            while (offset < total) {
                int wanted = (int) Math.min(BUFFER_SIZE, total - offset);
                // The header block is only decoded by a read that starts at 0 and covers it whole.
                if (offset == 0 && fileCache.getHeaderOffset() > 0) {
                    // Enlarges the first read to MIN_ENCRYPTED_READ, at most total, and grows the
                    // buffer to fit.
                    wanted = (int) Math.min(total, Math.max(wanted, FileCache.MIN_ENCRYPTED_READ));
                    if (buffer.length < wanted) {
                        buffer = new byte[wanted];
                    }
                }
                int ready = awaitData(offset, wanted);
                // No data and no download left to supply it ends the body early, shorter than its
                // Content-Length.
                if (ready <= 0) {
                    break;
                }
                // offset counts bytes as the player sees them; read2 may return fewer than asked,
                // and offset advances only by what it returned.
                int read = fileCache.read2(buffer, offset, ready);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                offset += read;
            }
            out.flush();
        }
    }

    /** The remote file read over HTTP, resuming at any byte with a Range request. */
    private static final class HttpUrlSource implements Source {
        private final String url;
        private HttpURLConnection connection;
        private InputStream input;
        /**
         * -1 until a response states the total length.
         */
        private int length = -1;

        HttpUrlSource(String url) {
            this.url = url;
        }

        @Override
        public synchronized int available() throws ProxyCacheException {
            if (length < 0) {
                // The first call opens the connection only to learn the length, and leaves it open
                // at byte 0 for read.
                seek(0);
            }
            return length;
        }

        @Override
        public synchronized void seek(int position) throws ProxyCacheException {
            // Each seek drops the current connection and opens a new one.
            close();
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // A server that stalls past 15 s to connect or 30 s between reads ends the
                // download with ProxyCacheException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (position > 0) {
                    connection.setRequestProperty("Range", "bytes=" + position + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new ProxyCacheException("Error opening " + url + ": HTTP " + code);
                }
                int contentLength = connection.getContentLength();
                if (contentLength >= 0) {
                    // A 206 counts only the remaining bytes, so the total is position plus
                    // Content-Length; a range from 1000 with Content-Length 4000 gives 5000.
                    length = code == HttpURLConnection.HTTP_PARTIAL ? position + contentLength : contentLength;
                }
                input = connection.getInputStream();
                // A server that ignores Range answers 200 from byte 0, so the stream is skipped
                // forward to position here.
                if (code == HttpURLConnection.HTTP_OK && position > 0) {
                    long remaining = position;
                    while (remaining > 0) {
                        long skipped = input.skip(remaining);
                        // skip may return 0 before the stream ends; reading one byte tells the two
                        // apart and counts that byte as skipped.
                        if (skipped <= 0) {
                            if (input.read() == -1) {
                                throw new ProxyCacheException("Error seeking " + url + " to " + position);
                            }
                            skipped = 1;
                        }
                        remaining -= skipped;
                    }
                }
            } catch (IOException e) {
                throw new ProxyCacheException("Error opening " + url, e);
            }
        }

        @Override
        public synchronized int read(byte[] buffer) throws ProxyCacheException {
            // A read before any seek opens the stream at byte 0.
            if (input == null) {
                seek(0);
            }
            try {
                return input.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                throw new ProxyCacheException("Error reading " + url, e);
            }
        }

        @Override
        public synchronized void close() throws ProxyCacheException {
            // Clearing connection makes a second close do nothing.
            if (connection != null) {
                connection.disconnect();
                connection = null;
                input = null;
            }
        }
    }
}
