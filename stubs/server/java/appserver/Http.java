/*
 * Stand-in for the app's server (see AppServer): a small HTTP/1.1 server on plain sockets. The
 * JDK's com.sun.net.httpserver rewrites header names ("Set-cookie"), while the app looks for
 * "Set-Cookie" exactly, so the stand-in writes its own headers. It takes proxy-style requests
 * (absolute URI in the request line), keeps connections alive and reads fixed-length or chunked
 * bodies.
 */
package appserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Http {
    interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    static final class Exchange {
        String method;
        // Absolute for proxy-style requests; for "CONNECT host:port" only the authority is set.
        URI uri;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        int status = 200;
        String contentType = "text/plain";
        byte[] response = new byte[0];
        final List<String[]> responseHeaders = new ArrayList<>();

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        void addHeader(String name, String value) {
            responseHeaders.add(new String[] {name, value});
        }

        void reply(int status, String contentType, byte[] data) {
            this.status = status;
            this.contentType = contentType;
            this.response = data;
        }
    }

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Handler handler;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    Http(int port, Handler handler) throws IOException {
        this.handler = handler;
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.pool = Executors.newCachedThreadPool(runnable -> {
            // Daemon threads, so a run that forgets stop() still ends.
            Thread thread = new Thread(runnable, "appserver");
            thread.setDaemon(true);
            return thread;
        });
        pool.execute(this::acceptLoop);
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
        // Kept-alive connections end too, so no request reaches a stopped server.
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) {
        clients.add(client);
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                Exchange ex = read(in);
                if (ex == null) {
                    return;
                }
                try {
                    handler.handle(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    ex.responseHeaders.clear();
                    ex.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                boolean close = "close".equalsIgnoreCase(ex.header("Connection"))
                        || "close".equalsIgnoreCase(ex.header("Proxy-Connection"))
                        || "CONNECT".equals(ex.method);
                write(out, ex, close);
                if (close) {
                    return;
                }
            }
        } catch (SocketException e) {
            // The client went away.
        } catch (IOException e) {
            if (running) {
                e.printStackTrace();
            }
        } finally {
            clients.remove(client);
        }
    }

    private static Exchange read(InputStream in) throws IOException {
        String requestLine = line(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = line(in);
        }
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        Exchange ex = new Exchange();
        ex.method = parts[0];
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                ex.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
        }
        try {
            String target = parts[1];
            if (target.startsWith("/")) {
                String host = ex.header("Host");
                ex.uri = new URI("http://" + (host == null ? "localhost" : host) + target);
            } else if (target.contains("://")) {
                ex.uri = new URI(target);
            } else {
                ex.uri = new URI(null, target, null, null, null);
            }
        } catch (URISyntaxException e) {
            throw new IOException("bad request target: " + parts[1], e);
        }
        String length = ex.header("Content-Length");
        if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
            ex.body = chunked(in);
        } else if (length != null) {
            ex.body = exactly(in, Integer.parseInt(length.trim()));
        }
        return ex;
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String size = line(in);
            if (size == null) {
                throw new IOException("truncated chunk");
            }
            int n = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (n == 0) {
                // Trailers end with an empty line.
                for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
                    continue;
                }
                return body.toByteArray();
            }
            body.write(exactly(in, n));
            line(in);
        }
    }

    private static byte[] exactly(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int read = 0;
        while (read < n) {
            int r = in.read(data, read, n - read);
            if (r < 0) {
                throw new IOException("body shorter than declared");
            }
            read += r;
        }
        return data;
    }

    /** One CRLF- (or LF-) terminated line in ISO-8859-1, or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Exchange ex, boolean close) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(ex.status).append(' ').append(reason(ex.status)).append("\r\n");
        head.append("Content-Type: ").append(ex.contentType).append("\r\n");
        head.append("Content-Length: ").append(ex.response.length).append("\r\n");
        for (String[] h : ex.responseHeaders) {
            head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(ex.method)) {
            out.write(ex.response);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 502: return "Bad Gateway";
            default: return status < 500 ? "Error" : "Server Error";
        }
    }
}
