// Stand-in for the app's tracking server (it can't be had here): the endpoints that live tracking
// and the emergency box call, on the JDK's own HTTP server. It keeps what it receives and answers
// from what it holds. Sign-in is not rebuilt: any cookie, or none, is taken.
// Standalone: java stubs/server/tracking/TrackingServer.java PORT
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class TrackingServer {
    /** One emergency event: what opened it, its data batches, its media, and whether it is closed. */
    public static final class Event {
        public final String opened;
        public final List<String> data = new ArrayList<>();
        public final List<Media> media = new ArrayList<>();
        public volatile boolean cancelled;

        Event(String opened) { this.opened = opened; }
    }

    public static final class Media {
        public final String kind, seq, t;
        public final byte[] bytes;

        Media(String kind, String seq, String t, byte[] bytes) { this.kind = kind; this.seq = seq; this.t = t; this.bytes = bytes; }
    }

    /** Each POST /api/live body, with the Origin and Cookie it came with. */
    public final List<String[]> live = new ArrayList<>();
    public final Map<String, Event> events = new LinkedHashMap<>();
    /** Cleared when the pilot stops sharing on the web: live replies then say so. */
    public volatile boolean sharing = true;
    private final HttpServer http;

    public TrackingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String path = x.getRequestURI().getPath();
        String[] p = path.split("/");   // "", "api", "emergency", id, action
        int code = 404;
        String reply = "{\"error\":\"not found\"}";
        synchronized (this) {
            if (!"POST".equals(x.getRequestMethod())) {
                code = 405;
                reply = "{\"error\":\"method\"}";
            } else if (path.equals("/api/live")) {
                live.add(new String[] { new String(body, StandardCharsets.UTF_8),
                    x.getRequestHeaders().getFirst("Origin"), x.getRequestHeaders().getFirst("Cookie") });
                code = 200;
                reply = sharing ? "{\"share\":\"on\"}" : "{\"share\":\"off\"}";
            } else if (path.equals("/api/emergency")) {
                String id = "e" + (events.size() + 1);
                events.put(id, new Event(new String(body, StandardCharsets.UTF_8)));
                code = 201;
                reply = "{\"id\":\"" + id + "\"}";
            } else if (p.length == 5 && p[2].equals("emergency") && events.containsKey(p[3])) {
                Event e = events.get(p[3]);
                code = 200;
                switch (p[4]) {
                    case "data":
                        e.data.add(new String(body, StandardCharsets.UTF_8));
                        reply = "{\"ok\":true}";
                        break;
                    case "media":
                        Map<String, String> q = query(x.getRequestURI().getRawQuery());
                        e.media.add(new Media(q.get("kind"), q.get("seq"), q.get("t"), body));
                        reply = "{\"kept\":true}";
                        break;
                    case "cancel":
                        e.cancelled = true;
                        reply = "{\"ok\":true}";
                        break;
                    default:
                        code = 404;
                }
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream os = x.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        TrackingServer s = new TrackingServer(Integer.parseInt(args[0]));
        System.out.println("tracking server on http://127.0.0.1:" + s.port());
    }
}
