// Data set of the stand-in back-end servers (the app's real servers can't be had here): regions,
// cinemas, genres, movies, a show schedule computed from today's date, seat plans and prices,
// news, club cards, vouchers, and the seed accounts, profiles, profile sections and messages.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class Data {
    private Data() {}

    record Region(int id, String name) {}
    record Cinema(int id, int uid, String name, int type, int region, String address, double lat, double lon,
                  boolean printer, boolean online, boolean prestige, boolean reserved) {}
    record Genre(int id, String name) {}
    /** release: days from today (negative = released, positive = coming soon). */
    record Movie(int id, String name, String body, int minutes, int release, String restriction, String reason,
                 boolean nouveau, int[] genres, int[] cinemas, boolean trailer, String actors, String directors, String producers) {
        boolean comingSoon() { return release > 0; }
    }
    record Perf(int id, Movie movie, Cinema cinema, LocalDate date, String time, String screen, boolean reserved, boolean prestige, int showNum) {}
    record Seat(String id, String row, int number, String type, String pair) {}
    record News(int id, int section, String name, String image, String body) {}
    record Card(String number, String alias, boolean active) {}
    record Option(int id, String name, String body) {}
    record Section(int id, String name, List<Option> options) {}

    static final List<Region> REGIONS = List.of(new Region(1, "Highveld"), new Region(2, "Coast"));

    static final List<Cinema> CINEMAS = List.of(
        new Cinema(10, 1010, "Central Classic", 1, 1, "12 Main Road, Central", -26.2041, 28.0473, true, true, true, true),
        new Cinema(11, 1011, "Eastgate Junction", 2, 1, "43 Gate Street, Eastgate", -26.1818, 28.1169, false, true, false, false),
        new Cinema(12, 1012, "Parkview Nouveau", 3, 1, "7 Park Lane, Parkview", -26.1610, 28.0225, false, true, false, true),
        new Cinema(13, 1013, "Northcliff Classic", 1, 1, "1 Ridge Avenue, Northcliff", -26.1450, 27.9720, false, false, false, true),
        new Cinema(14, 1014, "Harbour Classic", 1, 2, "3 Quay Road, Harbour", -33.9036, 18.4207, true, true, true, true),
        new Cinema(15, 1015, "Seaside Nouveau", 3, 2, "88 Beach Road, Seaside", -33.9249, 18.3770, false, true, false, true),
        new Cinema(16, 1016, "Bayside Junction", 2, 2, "20 Bay Drive, Bayside", -33.8600, 18.5100, false, true, false, false),
        // shows times only: the app lets no one book this cinema online
        new Cinema(8, 1008, "Riverside Classic", 1, 2, "9 River Road, Riverside", -34.1833, 22.1460, false, false, false, true));

    static final List<Genre> GENRES = List.of(new Genre(1, "Action"), new Genre(2, "Comedy"), new Genre(3, "Drama"),
        new Genre(4, "Animation"), new Genre(5, "Thriller"), new Genre(6, "Family"), new Genre(7, "Documentary"), new Genre(19, "3D"));

    static final List<Movie> MOVIES = List.of(
        new Movie(101, "The Long Harbour", "<p>A harbour pilot has one last night to bring a stricken ship home.</p>", 118, -10,
            "13", "V", false, new int[] {3}, new int[] {10, 11, 13, 14, 16}, true, "Mara Quinn, Theo Black", "Ines Vale", "North Pier Films"),
        new Movie(102, "Skyline Racers 3D", "<p>Rooftop racers chase a stolen trophy across the city.</p>", 104, -3,
            "PG", "V", false, new int[] {1, 19}, new int[] {10, 11, 12, 14, 15}, true, "Jon Ash, Lee Park", "Sam Rowe", "Tall Town Pictures"),
        new Movie(103, "Quiet Gardens", "<p>A year in the life of a city's forgotten gardens.</p>", 96, -20,
            "A", "", true, new int[] {7, 3}, new int[] {10, 12, 15}, false, "", "Ada Fern", "Green Leaf Docs"),
        new Movie(104, "Paper Moons", "<p>Two paper cut-outs set off to find the moon.</p>", 88, -6,
            "A", "", false, new int[] {4, 6, 2}, new int[] {10, 11, 14, 16, 8}, true, "Voices: Kim Lu, Ed Fox", "Pia Holt", "Fold Studio"),
        new Movie(105, "Night Shift", "<p>A night nurse notices patients vanishing from ward nine.</p>", 109, -1,
            "16", "LV", true, new int[] {5}, new int[] {11, 12, 15}, true, "Rita Stone, Omar Hale", "Len Cruz", "Dark Ward Films"),
        new Movie(106, "Winter Orchard", "<p>Three sisters return to the family orchard for one last harvest.</p>", 124, 14,
            "13", "L", false, new int[] {3, 6}, new int[] {}, true, "Nell Orr, Bea Lund", "Ivo Marsh", "Orchard Lane"),
        new Movie(107, "The Last Lantern", "<p>A lighthouse keeper guards a secret off a stormy coast.</p>", 101, 30,
            "", "", false, new int[] {1, 5}, new int[] {}, false, "Cal Reed", "Una Ray", "Beacon Films"),
        new Movie(108, "Tidewater", "<p>A ferry captain's daughter charts the river that took her father.</p>", 99, 10,
            "PG", "", true, new int[] {3}, new int[] {15, 16}, true, "Sol Dane, Ivy Marr", "Tove Lind", "Estuary Pictures"));

    /** Runs that end within the schedule: movie id -> first day (from today) without shows. */
    static final Map<Integer, Integer> RUN_ENDS = Map.of(103, 3);

    static final int DAYS = 7;
    static final String[] SLOTS = {"10:00", "13:30", "17:00", "20:30"};

    static final List<News> NEWS = List.of(
        new News(401, 0, "Double points on weekdays", "news/401.png", "<p>Members earn <b>double points</b> on every weekday ticket this month.</p>"),
        new News(402, 0, "New Nouveau season opens", "news/402.png", "<p>Our Nouveau cinemas open a season of art-house films this Friday.</p>"),
        new News(403, 0, "Holiday opening hours", null, "<p>All cinemas open at 09:00 during the school holidays.</p>"),
        new News(411, 1, "Win a year of movies", "news/411.png", "<p>Book any film this week to enter the draw for a year of free movies.</p>"),
        new News(412, 1, "Premiere tickets giveaway", "news/412.png", "<p>Ten pairs of premiere tickets to <i>Winter Orchard</i> are up for grabs.</p>"));
    static final String[] SECTIONS = {"Latest News", "Competitions"};

    static final List<Card> CARDS = List.of(
        new Card("6001000000000011", "Anna Smith", true), new Card("6001000000000029", "Ben Jones", true),
        new Card("6001000000000037", "Old Card", false), new Card("7353310000000001", "Partner Card", true));
    static final Map<String, Long> VOUCHERS = Map.of("100000000000000001", 50000L, "100000000000000002", 1000L); // cents
    static final Set<String> DECLINED_CARDS = Set.of("4000000000000002");

    static final long FEE = 500, DISCOUNT = 2000; // cents: booking fee per ticket, club card discount per ticket

    static final String[] TERMS = {
        "Tickets are valid only for the performance, date and seat shown.",
        "Bookings are held for 15 minutes while you pay; unpaid seats are then released.",
        "Paid bookings cannot be cancelled or refunded through the app.",
        "Club card discounts apply to one ticket per card, except partner cards.",
        "Age restrictions are enforced at the door; bring identification."};

    static Cinema cinema(int id) { return CINEMAS.stream().filter(c -> c.id() == id).findFirst().orElse(null); }
    static Cinema cinemaByUid(int uid) { return CINEMAS.stream().filter(c -> c.uid() == uid).findFirst().orElse(null); }
    static Movie movie(int id) { return MOVIES.stream().filter(m -> m.id() == id).findFirst().orElse(null); }
    static Card card(String number) { return CARDS.stream().filter(c -> c.number().equals(number)).findFirst().orElse(null); }

    /** Cinemas within 50 km of c, nearest first (at most 3), with distances in km. */
    static Map<Cinema, Double> nearest(Cinema c) {
        Map<Cinema, Double> d = new LinkedHashMap<>();
        CINEMAS.stream().filter(o -> o != c).sorted(Comparator.comparingDouble(o -> km(c, o)))
            .filter(o -> km(c, o) < 50).limit(3).forEach(o -> d.put(o, Math.round(km(c, o) * 10) / 10.0));
        return d;
    }

    private static double km(Cinema a, Cinema b) {
        double p = Math.toRadians(b.lat() - a.lat()), l = Math.toRadians(b.lon() - a.lon());
        double h = Math.pow(Math.sin(p / 2), 2) + Math.cos(Math.toRadians(a.lat())) * Math.cos(Math.toRadians(b.lat())) * Math.pow(Math.sin(l / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    // ---- schedule, rebuilt when the date changes ----

    private static LocalDate scheduleDay;
    private static Map<Integer, Perf> schedule = new TreeMap<>();

    static synchronized Map<Integer, Perf> perfs() {
        LocalDate today = LocalDate.now();
        if (today.equals(scheduleDay)) return schedule;
        Map<Integer, Perf> s = new TreeMap<>();
        for (int d = 0; d < DAYS; d++) {
            LocalDate date = today.plusDays(d);
            for (int mi = 0; mi < MOVIES.size(); mi++) {
                Movie m = MOVIES.get(mi);
                // a coming-soon movie plays only where it has cinemas: preview shows before its release
                if (d >= RUN_ENDS.getOrDefault(m.id(), DAYS)) continue;
                for (int cid : m.cinemas()) {
                    Cinema c = cinema(cid);
                    for (int slot = 0; slot < SLOTS.length; slot++) {
                        // ids stay stable for a (date, cinema, movie, slot) when the schedule is rebuilt
                        int id = (int) (date.toEpochDay() % 1000) * 100000 + c.id() * 1000 + m.id() % 100 * 10 + slot;
                        boolean prestige = c.prestige() && slot == SLOTS.length - 1;
                        String time = String.format("%s:%02d", SLOTS[slot].substring(0, 2), Integer.parseInt(SLOTS[slot].substring(3)) + mi * 5);
                        String screen = prestige ? "5" : String.valueOf(1 + (mi + slot) % 4);
                        // matinees and Junction cinemas have unreserved seating
                        s.put(id, new Perf(id, m, c, date, time, screen, c.reserved() && slot > 0, prestige, slot + 1));
                    }
                }
            }
        }
        scheduleDay = today;
        schedule = s;
        return s;
    }

    static Perf perf(int id) { return perfs().get(id); }

    static List<Perf> perfs(int movieId, int cinemaId) {
        List<Perf> l = new ArrayList<>();
        for (Perf p : perfs().values()) if (p.movie().id() == movieId && p.cinema().id() == cinemaId) l.add(p);
        l.sort(Comparator.comparing(Perf::date).thenComparing(Perf::time));
        return l;
    }

    // ---- seats ----

    /** Reserved plans: rows A-F of 12 (wheelchair at the ends of A, row F lovebird pairs); prestige: rows A-C of 8 premier seats. Unreserved: GA1-GA40. */
    static List<Seat> seats(Perf p) {
        List<Seat> l = new ArrayList<>();
        if (!p.reserved()) {
            for (int n = 1; n <= 40; n++) l.add(new Seat("GA" + n, "GA", n, "SEAT_TYPE_SEAT", null));
            return l;
        }
        int rows = p.prestige() ? 3 : 6, cols = p.prestige() ? 8 : 12;
        for (int r = 0; r < rows; r++) {
            String row = String.valueOf((char) ('A' + r));
            for (int n = 1; n <= cols; n++) {
                String type = p.prestige() ? "SEAT_TYPE_PREMIER" : r == 0 && (n == 1 || n == cols) ? "SEAT_TYPE_WHEELCHAIR"
                    : r == rows - 1 ? "SEAT_TYPE_LOVEBIRD" : "SEAT_TYPE_SEAT";
                String pair = type.equals("SEAT_TYPE_LOVEBIRD") ? row + (n % 2 == 1 ? n : n - 1) + "," + row + (n % 2 == 1 ? n + 1 : n) : null;
                l.add(new Seat(row + n, row, n, type, pair));
            }
        }
        return l;
    }

    static Seat seat(Perf p, String id) { return seats(p).stream().filter(s -> s.id().equals(id)).findFirst().orElse(null); }

    /** About one seat (or lovebird pair) in ten was sold before the data set starts. */
    static boolean preSold(Perf p, Seat s) {
        return Math.floorMod(p.id() * 31 + (s.pair() != null ? s.pair() : s.id()).hashCode(), 10) == 0;
    }

    /** Ticket price in cents. */
    static long price(Perf p, Seat s) {
        if (!p.reserved()) return 5500;
        return p.prestige() ? 15000 : s.type().equals("SEAT_TYPE_LOVEBIRD") ? 8000 : 6500;
    }

    // ---- profiles: seed accounts, sections, messages ----

    static final class Profile {
        int id, points;
        String first, last, email, birthdate, gender, cellphone, receiveInfo = "1", mcNumber = "0", mcType = "", mcActivation = "", mcStart = "", mcEnd = "";
        Set<Integer> selected = new TreeSet<>();
        Map<Integer, Integer> order = new TreeMap<>(); // favourite cinema id -> slot 1..3
    }

    static final class Account {
        String email, password;
        List<Profile> profiles = new ArrayList<>();
    }

    static final class Message {
        final int id, profile, movie;
        final String subject, body;
        boolean read;
        Message(int id, int profile, int movie, String subject, String body, boolean read) {
            this.id = id; this.profile = profile; this.movie = movie; this.subject = subject; this.body = body; this.read = read;
        }
    }

    static List<Account> accounts() {
        Account a = account("anna@example.com", "secret1");
        a.profiles.add(profile(2001, "Anna", "Smith", a.email, "1985-04-12", "Female", "0821234567", "6001000000000011", "Gold", 1250, new int[] {101, 102, 203, 205, 251}, 10, 14));
        a.profiles.add(profile(2002, "Tom", "Smith", a.email, "2008-09-01", "Male", "0821234568", "0", "", 0, new int[] {101, 204, 206}, 10));
        Account b = account("ben@example.com", "secret2");
        b.profiles.add(profile(2003, "Ben", "Jones", b.email, "1990-11-30", "Male", "0831234567", "6001000000000029", "Silver", 300, new int[] {101, 103, 201, 205}, 12));
        return new ArrayList<>(List.of(a, b));
    }

    private static Account account(String email, String password) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        return a;
    }

    private static Profile profile(int id, String first, String last, String email, String birth, String gender, String cell,
                                   String mc, String mcType, int points, int[] options, int... favourites) {
        Profile p = new Profile();
        p.id = id; p.first = first; p.last = last; p.email = email; p.birthdate = birth; p.gender = gender; p.cellphone = cell;
        p.mcNumber = mc; p.mcType = mcType; p.points = points;
        if (!mc.equals("0")) { p.mcActivation = "2020-01-15"; p.mcStart = "2020-01-15"; p.mcEnd = "2030-01-15"; }
        for (int o : options) p.selected.add(o);
        for (int i = 0; i < favourites.length; i++) { p.selected.add(favourites[i]); p.order.put(favourites[i], i + 1); }
        return p;
    }

    static List<Message> messages() {
        return new ArrayList<>(List.of(
            new Message(301, 2001, 104, "Welcome to the club", "Thanks for joining. Your first ticket earns triple points.", true),
            new Message(302, 2001, 102, "Double points this weekend", "Book Skyline Racers 3D this weekend for double points.", false),
            new Message(303, 2003, 103, "A new Nouveau season", "Quiet Gardens opens the new Nouveau season.", false),
            new Message(304, 2003, 106, "Coming soon: Winter Orchard", "Be first in line when Winter Orchard opens.", false)));
    }

    /** Profile sections by parent id: 2 communications, 3 cinemas (by type), 4 interests. */
    static List<Section> sections(int parent) {
        switch (parent) {
            case 2:
                return List.of(new Section(21, "Communication via", List.of(new Option(101, "Email", "News and offers by email"),
                    new Option(102, "SMS", "Offers by SMS"), new Option(103, "Post", "Our printed programme"))));
            case 3: {
                List<Section> l = new ArrayList<>();
                String[] names = {"Classic Cinema", "Junction Cinema", "Nouveau Cinema"};
                for (int t = 1; t <= 3; t++) {
                    List<Option> o = new ArrayList<>();
                    for (Cinema c : CINEMAS) if (c.type() == t) o.add(new Option(c.id(), c.name(), c.address()));
                    l.add(new Section(30 + t, names[t - 1], o));
                }
                return l;
            }
            case 4: {
                List<Option> g = new ArrayList<>();
                for (Genre x : GENRES) if (x.id() != 19) g.add(new Option(200 + x.id(), x.name(), x.name() + " films"));
                return List.of(new Section(41, "Movie genres", g), new Section(42, "Special events",
                    List.of(new Option(251, "Premieres", "Premiere nights"), new Option(252, "Festivals", "Film festivals"))));
            }
            default:
                return List.of();
        }
    }

    static String csv(int[] a) { return String.join(",", Arrays.stream(a).mapToObj(String::valueOf).toList()); }
}
