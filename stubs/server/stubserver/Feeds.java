// Stand-in for the app's XML feed servers (which can't be had here): the hash check, movies, genres,
// cinemas, show times and performances on www/s1/s2/s3.feeds.example, the club card aliases on
// www.cinema-feed.example, and the news list and detail on www.jalledex.example.
package stubserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import stubserver.Data.Cinema;
import stubserver.Data.Movie;
import stubserver.Data.Perf;
import stubserver.StubServer.Reply;
import static stubserver.StubServer.el;
import static stubserver.StubServer.esc;

final class Feeds {
    private Feeds() {}

    static final String IMAGE_BASE = "http://cdn1.cinema-assets.example/assets/";
    /** The trailer files each movie with a trailer lists, in the feed's order. */
    static final String[] TRAILERS = {"hi_480", "lo_480", "hi_320", "lo_320"};

    static Reply feed(Map<String, String> q) {
        String name = q.getOrDefault("name", "");
        switch (name) {
            case "hashcheck_app_android": {
                StringBuilder b = new StringBuilder("<hashcheck><item>");
                el(b, "md5CinemaXmlHash", md5(cinemas()));
                el(b, "md5GenreXmlHash", md5(genres()));
                el(b, "md5TimesXmlHash", md5(times()));
                el(b, "md5MovieXmlHash", md5(movies()));
                return Reply.xml(b.append("</item></hashcheck>").toString());
            }
            case "movies_app_android":
                for (String w : new String[] {"width", "width_medium"}) {
                    if (q.containsKey(w)) {
                        try { Double.parseDouble(q.get(w)); } catch (NumberFormatException e) {
                            return Reply.of(400, "text/xml", "<error>" + esc(w) + " must be a number</error>");
                        }
                    }
                }
                return Reply.xml(movies());
            case "genres": return Reply.xml(genres());
            case "cinemas_app_android": return Reply.xml(cinemas());
            case "times_app_android_v2": return Reply.xml(times());
            case "performance_app_android":
                return Reply.xml(performances(StubServer.toInt(q.get("movie_id"), -1), StubServer.toInt(q.get("complex_id"), -1)));
            default:
                return Reply.of(404, "text/xml", "<error>unknown feed " + esc(name) + "</error>");
        }
    }

    static String movies() {
        LocalDate today = LocalDate.now();
        Map<Integer, Perf> perfs = Data.perfs();
        StringBuilder b = new StringBuilder("<movies>");
        for (Movie m : Data.MOVIES) {
            long count = perfs.values().stream().filter(p -> p.movie() == m).count();
            List<String> prestige = new ArrayList<>();
            for (int c : m.cinemas()) if (Data.cinema(c).prestige()) prestige.add(String.valueOf(c));
            b.append("<item>");
            el(b, "id", m.id());
            el(b, "name", m.name());
            el(b, "body", m.body());
            el(b, "running_time", m.minutes());
            el(b, "release_date", today.plusDays(m.release()));
            el(b, "coming_soon", m.comingSoon() ? 1 : 0);
            el(b, "restriction", m.restriction());
            el(b, "restriction_reason", m.reason());
            el(b, "current_date", today);
            el(b, "nouveau", m.nouveau() ? 1 : 0);
            el(b, "performance_count", count);
            el(b, "weight_count", m.cinemas().length);
            el(b, "genre_ids", Data.csv(m.genres()));
            el(b, "cinema_ids", Data.csv(m.cinemas()));
            el(b, "cinema_prestige_ids", String.join(",", prestige));
            b.append("<images>");
            for (String size : new String[] {"small", "medium", "large"}) el(b, size, "posters/" + m.id() + "_" + size + ".png");
            b.append("</images><trailers>");
            if (m.trailer()) {
                int i = 0;
                for (String t : TRAILERS) {
                    el(b, t, m.id() + "_" + t + ".mp4"); // a file in the movie's folder on the trailer host
                    el(b, t + "_size", (long) m.minutes() * (new int[] {180000, 90000, 120000, 60000})[i++]);
                }
            }
            b.append("</trailers>");
            el(b, "actors", m.actors());
            el(b, "directors", m.directors());
            el(b, "producers", m.producers());
            b.append("</item>");
        }
        return b.append("</movies>").toString();
    }

    static String genres() {
        StringBuilder b = new StringBuilder("<genres>");
        for (Data.Genre g : Data.GENRES) {
            b.append("<item>");
            el(b, "id", g.id());
            el(b, "name", g.name());
            b.append("</item>");
        }
        return b.append("</genres>").toString();
    }

    static String cinemas() {
        StringBuilder b = new StringBuilder("<cinemas>");
        for (Data.Region r : Data.REGIONS) {
            b.append("<item>");
            el(b, "id", r.id());
            el(b, "name", r.name());
            b.append("<cinemas>");
            for (Cinema c : Data.CINEMAS) {
                if (c.region() != r.id()) continue;
                b.append("<cine>");
                el(b, "id", c.id());
                el(b, "uid", c.uid());
                el(b, "name", c.name());
                el(b, "type", c.type());
                el(b, "address", c.address());
                el(b, "gps_lat", c.lat());
                el(b, "gps_lon", c.lon());
                el(b, "super_cool_printer", c.printer() ? 1 : 0);
                Map<Cinema, Double> near = Data.nearest(c);
                if (!near.isEmpty()) {
                    b.append("<nearest_cinemas>");
                    near.forEach((n, km) -> {
                        b.append("<cine>");
                        el(b, "id", n.id());
                        el(b, "name", n.name());
                        el(b, "distance", km);
                        el(b, "type", n.type());
                        b.append("</cine>");
                    });
                    b.append("</nearest_cinemas>");
                }
                b.append("</cine>");
            }
            b.append("</cinemas></item>");
        }
        return b.append("</cinemas>").toString();
    }

    /** One item per date: movie_ids "movieId:cinemaIdCsv|..." from the schedule. */
    static String times() {
        Map<LocalDate, Map<Integer, Set<Integer>>> days = new TreeMap<>();
        for (Perf p : Data.perfs().values()) {
            days.computeIfAbsent(p.date(), d -> new TreeMap<>()).computeIfAbsent(p.movie().id(), m -> new LinkedHashSet<>()).add(p.cinema().id());
        }
        StringBuilder b = new StringBuilder("<times>");
        days.forEach((date, movies) -> {
            List<String> pairs = new ArrayList<>();
            movies.forEach((m, cs) -> pairs.add(m + ":" + String.join(",", cs.stream().map(String::valueOf).toList())));
            b.append("<item>");
            el(b, "date", date);
            el(b, "movie_ids", String.join("|", pairs));
            b.append("</item>");
        });
        return b.append("</times>").toString();
    }

    /** Performances of a movie at a cinema (app _id), grouped by day; none gives an empty root the app reads as "no performances". */
    static String performances(int movieId, int cinemaId) {
        Map<LocalDate, List<Perf>> days = new TreeMap<>();
        for (Perf p : Data.perfs(movieId, cinemaId)) days.computeIfAbsent(p.date(), d -> new ArrayList<>()).add(p);
        if (days.isEmpty()) return "<performances></performances>";
        StringBuilder b = new StringBuilder("<performances><item>");
        days.forEach((date, perfs) -> {
            b.append("<performance>");
            el(b, "weekday", date.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)));
            el(b, "date", date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH)));
            el(b, "altdate", date.format(DateTimeFormatter.BASIC_ISO_DATE));
            b.append("<times>");
            for (Perf p : perfs) {
                b.append("<time>");
                el(b, "uid", p.id());
                el(b, "show_time", p.time());
                el(b, "screen", p.screen());
                el(b, "prestige", p.prestige() ? 1 : 0);
                el(b, "remote", p.cinema().online() ? 1 : 0);
                el(b, "isreserved", p.reserved() ? 1 : 0);
                el(b, "show_num", p.showNum());
                b.append("</time>");
            }
            b.append("</times></performance>");
        });
        return b.append("</item></performances>").toString();
    }

    /** Club card aliases, no whitespace between elements (LoyaltyTask walks child nodes). Unknown cards get "Card" and their last 4 digits. */
    static Reply aliases(String numbers) {
        StringBuilder b = new StringBuilder("<response><club_cards>");
        for (String n : numbers == null ? new String[0] : numbers.split(",")) {
            String digits = n.replaceAll("\\D", "");
            if (digits.isEmpty()) continue;
            Data.Card c = Data.card(digits);
            b.append("<card>");
            el(b, "number", digits);
            el(b, "alias", c != null ? c.alias() : "Card " + digits.substring(Math.max(0, digits.length() - 4)));
            b.append("</card>");
        }
        return Reply.xml(b.append("</club_cards></response>").toString());
    }

    /** news_android: sections of items; news_detail_android&type&id: one item with its body (type 1 = first section, 2 = the others). */
    static Reply news(Map<String, String> q) {
        String name = q.getOrDefault("name", "");
        if (name.equals("news_android")) {
            StringBuilder b = new StringBuilder("<news>");
            for (int s = 0; s < Data.SECTIONS.length; s++) {
                b.append("<section name=\"").append(esc(Data.SECTIONS[s])).append("\">");
                for (Data.News n : Data.NEWS) {
                    if (n.section() != s) continue;
                    b.append("<item>");
                    el(b, "id", n.id());
                    el(b, "name", n.name());
                    if (n.image() != null) el(b, "image", IMAGE_BASE + n.image());
                    b.append("</item>");
                }
                b.append("</section>");
            }
            return Reply.xml(b.append("</news>").toString());
        }
        if (name.equals("news_detail_android")) {
            int id = StubServer.toInt(q.get("id"), -1);
            boolean first = "1".equals(q.getOrDefault("type", "1"));
            for (Data.News n : Data.NEWS) {
                if (n.id() != id || (n.section() == 0) != first) continue;
                StringBuilder b = new StringBuilder("<news><item>");
                el(b, "id", n.id());
                el(b, "name", n.name());
                if (n.image() != null) el(b, "image", IMAGE_BASE + n.image());
                b.append("<body><![CDATA[").append(n.body()).append("]]></body></item></news>");
                return Reply.xml(b.toString());
            }
            return Reply.of(404, "text/plain", "No such news item");
        }
        return Reply.of(404, "text/xml", "<error>unknown feed " + esc(name) + "</error>");
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
