// Stand-in for the app's back-end servers (feeds, booking API, payments, profiles, news, messages,
// push, dashboard, terms, image and trailer CDNs), which can't be had here. One JDK HTTP/HTTPS server on
// :80 and :443 of the address stubs/hosts gives answers for every host; this file starts it, routes on Host and path,
// and holds the read-only state accessors the tests use.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final Object LOCK = new Object();
    private static HttpServer http;
    private static HttpsServer https;

    private StubServer() {}

    /** Starts the server once (idempotent): HTTP on :80 and HTTPS on :443 of the address stubs/hosts gives its hosts. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            reset();
            InetAddress address = InetAddress.getByName("www.feeds.example");
            http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            http.createContext("/", StubServer::handle);
            http.start();
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/tls/keystore.p12")) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::handle);
            https.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Rebuilds every piece of in-memory state from the data set. */
    public static void reset() {
        synchronized (LOCK) {
            Booking.reset();
            Profiles.reset();
            Pages.reset();
        }
    }

    // ---- read-only state accessors for tests ----

    /** Session id holding the seat, "SOLD" for a seat sold before the data set started, or null when free. */
    public static String seatHolder(int performanceId, String seatId) {
        synchronized (LOCK) { return Booking.holder(performanceId, seatId); }
    }

    public static boolean isSeatReserved(int performanceId, String seatId) {
        return seatHolder(performanceId, seatId) != null;
    }

    /** "New Booking", "Active Booking", "Confirmed Booking", "Complete Booking", "Cancelled Booking", "Timed Out Booking", or null. */
    public static String sessionState(String sessionId) {
        synchronized (LOCK) { Booking.sweep(); Booking.Session s = Booking.sessions.get(sessionId); return s == null ? null : s.state; }
    }

    public static List<String> sessionSeats(String sessionId) {
        synchronized (LOCK) { Booking.Session s = Booking.sessions.get(sessionId); return s == null ? null : new ArrayList<>(s.seats); }
    }

    public static String lastSessionId() {
        synchronized (LOCK) { return Booking.lastSession; }
    }

    /** Query parameters of the last SMS notice accepted, or null. */
    public static Map<String, String> lastSmsNotice() {
        synchronized (LOCK) { return Booking.lastSms == null ? null : new LinkedHashMap<>(Booking.lastSms); }
    }

    /** A profile's fields as the profile server holds them (plus "password" and "selected"), or null. */
    public static Map<String, String> profile(int profileId) {
        synchronized (LOCK) { return Profiles.fields(profileId); }
    }

    public static String lastPasswordReminder() {
        synchronized (LOCK) { return Profiles.lastReminder; }
    }

    /** Push registrations accepted, each "regId/profileId". */
    public static List<String> pushRegistrations() {
        synchronized (LOCK) { return new ArrayList<>(Pages.pushRegs); }
    }

    /** Device registrations accepted (registration ids). */
    public static List<String> deviceRegistrations() {
        synchronized (LOCK) { return new ArrayList<>(Pages.deviceRegs); }
    }

    public static int unreadMessages(int profileId) {
        synchronized (LOCK) { return Pages.unread(profileId); }
    }

    // ---- dispatch ----

    record Reply(int status, String type, byte[] body, String cookie) {
        static Reply of(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8), null);
        }
        static Reply xml(String body) {
            return of(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
        }
        static Reply html(String title, String body) {
            return of(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                    + body + "</body></html>");
        }
        static Reply text(String body) { return of(200, "text/plain; charset=UTF-8", body); }
        static Reply notFound() { return of(404, "text/plain; charset=UTF-8", "Not found"); }
        Reply withCookie(String c) { return new Reply(status, type, body, c); }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            Map<String, String> q = query(raw, StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (post) {
                q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1));
            }
            synchronized (LOCK) { r = route(host, path, q, raw, post); }
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.of(500, "text/plain", "Server error");
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (r.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie());
        if (r.status() == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(r.status(), r.body().length);
            ex.getResponseBody().write(r.body());
        }
        ex.close();
    }

    private static Reply route(String host, String path, Map<String, String> q, String raw, boolean post) throws IOException {
        switch (host) {
            case "www.feeds.example", "s1.feeds.example", "s2.feeds.example", "s3.feeds.example":
                if (path.equals("/website/scripts/xml_feed.php")) return Feeds.feed(q);
                break;
            case "www.cinema-feed.example":
                if (path.equals("/scripts/xml_feed.php") && "club_card_aliases".equals(q.get("name"))) return Feeds.aliases(q.get("card_numbers"));
                break;
            case "www.jalledex.example":
                if (path.equals("/website/scripts/xml_feed.php")) return Feeds.news(q);
                break;
            case "www.profiles.example":
                if (path.equals("/profile/script_newsite.php")) return Profiles.handle(q.get("params"));
                break;
            case "api.booking.example":
                if (path.equals("/bapi_newsite/scriptapps.php")) return Booking.bapi(q);
                if (path.equals("/bapi_newsite/seating.php")) return Booking.seatingPage(q);
                if (path.startsWith("/bapi_newsite/jshandler")) return new Reply(204, "text/plain", new byte[0], null);
                break;
            case "secure.booking.example":
                if (path.equals("/payment/__bapi/script.php") && post) return Booking.secure(q);
                if (path.equals("/mobile/pay/sms/") || path.equals("/mobile/pay/sms")) return Booking.sms(query(raw, null));
                break;
            case "admin.cinema.example":
                return Pages.admin(path, q);
            case "www.terms.example":
                if (path.equals("/html/termsandconditions.php")) return Pages.terms();
                break;
            case "cdn1.cinema-assets.example":
                if (path.startsWith("/assets/") && path.length() > 8) return Pages.image(path.substring(8));
                break;
            case "cdn1.trailer-assets.example":
                return Pages.trailer(path);
            default:
        }
        return Reply.notFound();
    }

    /** Splits a query string; charset null keeps the values as sent (no decoding). Repeated names keep the first value. */
    static Map<String, String> query(String s, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            m.putIfAbsent(decode(k, cs), decode(v, cs));
        }
        return m;
    }

    private static String decode(String s, Charset cs) {
        if (cs == null) return s;
        try { return URLDecoder.decode(s, cs); } catch (IllegalArgumentException e) { return s; }
    }

    /** Escapes for XML and HTML; characters above 127 become numeric references so every reply is ASCII. */
    static String esc(Object o) {
        String s = String.valueOf(o);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                default -> { if (c > 127) b.append("&#").append((int) c).append(';'); else b.append(c); }
            }
        }
        return b.toString();
    }

    /** Appends &lt;name&gt;value&lt;/name&gt;, or nothing when the value is null or empty. */
    static void el(StringBuilder b, String name, Object value) {
        if (value == null || String.valueOf(value).isEmpty()) return;
        b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    static int toInt(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }
}
