// Stand-in for the app's booking servers (which can't be had here): the booking API on
// api.booking.example (/bapi_newsite/scriptapps.php?method=...), its seating page
// (/bapi_newsite/seating.php), and the secure payment and SMS notice endpoints on
// secure.booking.example. Sessions, seat holds, discounts and payments are kept in memory.
package stubserver;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import stubserver.Data.Perf;
import stubserver.Data.Seat;
import stubserver.StubServer.Reply;
import static stubserver.StubServer.el;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.toInt;

final class Booking {
    private Booking() {}

    static final long LIFETIME = 15 * 60_000L;
    static final String NEW = "New Booking", ACTIVE = "Active Booking", CONFIRMED = "Confirmed Booking",
        COMPLETE = "Complete Booking", CANCELLED = "Cancelled Booking", TIMED_OUT = "Timed Out Booking";

    static final class Session {
        String id, branch, paidBy;
        long created = System.currentTimeMillis(), reference;
        String state = NEW;
        Perf perf;
        List<String> seats = new ArrayList<>(), cards = new ArrayList<>();
        boolean finalised;
        boolean alive() { return state.equals(NEW) || state.equals(ACTIVE) || state.equals(CONFIRMED); }
    }

    static Map<String, Session> sessions;
    static Map<Integer, Map<String, String>> holds; // performance -> seat -> session id
    static Map<String, Long> vouchers;
    static Map<String, String> lastSms;
    static String lastSession;
    static long nextReference;

    static void reset() {
        sessions = new LinkedHashMap<>();
        holds = new HashMap<>();
        vouchers = new HashMap<>(Data.VOUCHERS);
        lastSms = null;
        lastSession = null;
        nextReference = 100001;
    }

    /** Times out unpaid sessions older than 15 minutes and releases their seats. */
    static void sweep() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (s.alive() && now - s.created > LIFETIME) {
                s.state = TIMED_OUT;
                release(s);
            }
        }
    }

    static void release(Session s) {
        for (Map<String, String> m : holds.values()) m.values().removeIf(s.id::equals);
    }

    static String holder(int perfId, String seatId) {
        sweep();
        Perf p = Data.perf(perfId);
        Seat seat = p == null ? null : Data.seat(p, seatId);
        if (seat == null) return null;
        if (Data.preSold(p, seat)) return "SOLD";
        return holds.getOrDefault(perfId, Map.of()).get(seatId);
    }

    private static boolean taken(Perf p, Seat seat, Session me) {
        String h = holder(p.id(), seat.id());
        return h != null && !h.equals(me.id);
    }

    // ---- booking API ----

    static Reply bapi(Map<String, String> q) {
        sweep();
        String m = q.getOrDefault("method", "");
        Session s = sessions.get(q.getOrDefault("sessionID", ""));
        String body = switch (m) {
            case "IsComplexOnline" -> {
                Data.Cinema c = Data.cinemaByUid(toInt(q.get("complexID"), -1));
                yield result(m, c != null && c.online());
            }
            case "NewBooking" -> newBooking(q);
            case "BrowsePerformanceSeating" -> browse(Data.perf(toInt(q.get("performanceID"), -1)));
            case "ReserveSeats" -> reserveSeats(s, q);
            case "ReserveNumberOfSeats" -> reserveNumber(s, q);
            case "GetBasketItems" -> basket(s);
            case "AddDiscount" -> addDiscount(s, q);
            case "FinalizeBasket" -> {
                boolean ok = s != null && s.alive() && !s.seats.isEmpty();
                if (ok) s.finalised = true;
                yield result(m, ok);
            }
            case "ConfirmBooking" -> {
                if (s == null || !s.alive() || !s.finalised || s.seats.isEmpty()) yield result(m, -1);
                if (s.reference == 0) s.reference = nextReference++;
                s.state = CONFIRMED;
                yield result(m, s.reference);
            }
            case "GetSessionState" -> result(m, s == null ? "Broken Booking" : s.state);
            case "CancelBooking" -> {
                boolean ok = s != null && s.alive(); // a paid (complete) booking is not cancelled
                if (ok) { s.state = CANCELLED; release(s); }
                yield result(m, ok);
            }
            default -> "<Error>Unknown method " + esc(m) + "</Error>";
        };
        return Reply.xml("<BapiResponse>" + body + "</BapiResponse>");
    }

    private static String result(String method, Object value) {
        return "<" + method + "Result>" + esc(value) + "</" + method + "Result>";
    }

    private static String error(String method, String message) {
        return "<" + method + "Result><Error>" + esc(message) + "</Error></" + method + "Result>";
    }

    private static String newBooking(Map<String, String> q) {
        if (q.getOrDefault("vendor", "").isEmpty() || q.getOrDefault("channel", "").isEmpty()) {
            return error("NewBooking", "vendor and channel are required");
        }
        Session s = new Session();
        s.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        s.branch = q.get("branch");
        sessions.put(s.id, s);
        lastSession = s.id;
        return result("NewBooking", s.id);
    }

    private static String browse(Perf p) {
        if (p == null) return error("BrowsePerformanceSeating", "Unknown performance");
        StringBuilder b = new StringBuilder("<BrowsePerformanceSeatingResult><Seat>");
        for (Seat seat : Data.seats(p)) {
            b.append("<Seat>");
            el(b, "id", seat.id());
            el(b, "type", seat.type());
            String h = holder(p.id(), seat.id());
            el(b, "status", h == null ? "SEAT_STATUS_AVAILABLE" : h.equals("SOLD") || sessions.get(h).state.equals(COMPLETE)
                ? "SEAT_STATUS_BOOKED" : "SEAT_STATUS_LOCKED");
            b.append("</Seat>");
        }
        return b.append("</Seat></BrowsePerformanceSeatingResult>").toString();
    }

    /** Holds the seats ("A5||F1||F2") for the session, replacing what it held before; a seat held by another session is refused. */
    private static String reserveSeats(Session s, Map<String, String> q) {
        String m = "ReserveSeats";
        Perf p = Data.perf(toInt(q.get("performanceID"), -1));
        if (s == null || !s.alive()) return error(m, "Session is not active");
        if (p == null) return error(m, "Unknown performance");
        if (!p.reserved()) return error(m, "This performance has unreserved seating");
        List<String> want = new ArrayList<>();
        for (String id : q.getOrDefault("seats", "").split("\\|\\|")) if (!id.isBlank() && !want.contains(id.trim())) want.add(id.trim());
        if (want.isEmpty()) return error(m, "No seats requested");
        for (String id : want) {
            Seat seat = Data.seat(p, id);
            if (seat == null) return error(m, "Unknown seat " + id);
            if (taken(p, seat, s)) return error(m, "Seat " + id + " is no longer available");
        }
        return hold(m, s, p, want);
    }

    /** Holds the first free seats of an unreserved performance. */
    private static String reserveNumber(Session s, Map<String, String> q) {
        String m = "ReserveNumberOfSeats";
        Perf p = Data.perf(toInt(q.get("performanceID"), -1));
        int n = toInt(q.get("numberOfSeats"), 0);
        if (s == null || !s.alive()) return error(m, "Session is not active");
        if (p == null) return error(m, "Unknown performance");
        if (p.reserved()) return error(m, "This performance has reserved seating");
        if (n < 1 || n > 15) return error(m, "Between 1 and 15 seats can be booked");
        List<String> free = new ArrayList<>();
        for (Seat seat : Data.seats(p)) if (free.size() < n && !taken(p, seat, s)) free.add(seat.id());
        if (free.size() < n) return error(m, "Only " + free.size() + " seats are available");
        return hold(m, s, p, free);
    }

    private static String hold(String m, Session s, Perf p, List<String> seats) {
        release(s);
        s.perf = p;
        s.seats = seats;
        s.cards.clear();
        s.finalised = false;
        s.state = ACTIVE;
        Map<String, String> h = holds.computeIfAbsent(p.id(), k -> new HashMap<>());
        StringBuilder b = new StringBuilder("<" + m + "Result>");
        for (String id : seats) {
            h.put(id, s.id);
            el(b, "Seat", id);
        }
        return b.append("</").append(m).append("Result>").toString();
    }

    private static String basket(Session s) {
        if (s == null || s.seats.isEmpty() || !(s.alive() || s.state.equals(COMPLETE))) return "<GetBasketItemsResult></GetBasketItemsResult>";
        StringBuilder b = new StringBuilder("<GetBasketItemsResult>");
        for (String id : s.seats) {
            Seat seat = Data.seat(s.perf, id);
            item(b, "Box Office", s.perf.reserved() ? seat.type() : "SEAT_TYPE_UNRESERVED", seat.row(), seat.number(), "AD", null, Data.price(s.perf, seat));
        }
        item(b, "Commission", null, null, null, "BF", null, Data.FEE * s.seats.size());
        for (String card : s.cards) item(b, "Discount", null, null, null, "DC", card, -Data.DISCOUNT);
        return b.append("</GetBasketItemsResult>").toString();
    }

    private static void item(StringBuilder b, String type, String seatType, String row, Integer number, String code, String token, long cents) {
        b.append("<BasketItem>");
        el(b, "ItemType", type);
        el(b, "SeatType", seatType);
        el(b, "SeatRow", row);
        el(b, "SeatNumber", number);
        el(b, "TicketTypeCode", code);
        el(b, "ModifierToken", token);
        el(b, "TotalPrice", String.format("%s%d.%02d00", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100));
        b.append("</BasketItem>");
    }

    static long total(Session s) {
        long t = 0;
        for (String id : s.seats) t += Data.price(s.perf, Data.seat(s.perf, id)) + Data.FEE;
        return t - Data.DISCOUNT * s.cards.size();
    }

    /** One club card discount per ticket; a card is used once per booking unless it is a partner card (735331...). */
    private static String addDiscount(Session s, Map<String, String> q) {
        String token = q.getOrDefault("token", "").replaceAll("\\D", "");
        Data.Card card = Data.card(token);
        String reason = null;
        if (s == null || !s.alive()) reason = "Session is not active";
        else if (s.perf == null || s.perf.id() != toInt(q.get("performanceID"), -1)) reason = "The performance does not match the booking";
        else if (s.finalised) reason = "The basket has already been finalised";
        else if (card == null) reason = "Card is invalid";
        else if (!card.active()) reason = "Card is deactivated";
        else if (s.cards.size() >= s.seats.size()) reason = "Every ticket already has a discount";
        else if (!token.startsWith("735331") && s.cards.contains(token)) reason = "This card has already been used for this booking";
        StringBuilder b = new StringBuilder("<AddDiscountResult>");
        el(b, "IsDiscountValid", reason == null);
        el(b, "Reason", reason);
        if (reason == null) s.cards.add(token);
        return b.append("</AddDiscountResult>").toString();
    }

    // ---- secure payments and SMS notice ----

    static Reply secure(Map<String, String> q) {
        sweep();
        Session s = sessions.get(q.getOrDefault("sessionID", ""));
        boolean ready = s != null && s.state.equals(CONFIRMED);
        if ("SubmitMiMoneyPayment".equals(q.get("method"))) {
            Long balance = vouchers.get(q.getOrDefault("VoucherNumber", ""));
            int code;
            if (!ready || !q.getOrDefault("CellphoneNumber", "").matches("\\d{10,12}")) code = 3;
            else if (balance == null) code = 2;
            else if (balance < total(s)) code = 1;
            else {
                vouchers.put(q.get("VoucherNumber"), balance - total(s));
                s.state = COMPLETE;
                s.paidBy = "mimoney";
                code = 0;
            }
            return Reply.xml("<SubmitMiMoneyPaymentResponse><SubmitMiMoneyPaymentResult value=\"" + code + "\"/></SubmitMiMoneyPaymentResponse>");
        }
        if ("SubmitPayment".equals(q.get("method"))) {
            String number = q.getOrDefault("Number", "");
            int year = toInt(q.get("Year"), 0), month = toInt(q.get("Month"), 0);
            String code = null;
            if (!ready) code = "32099";
            else if (q.getOrDefault("Holder", "").isBlank() || !luhn(number)) code = "32006";
            else if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) code = "32005";
            else if (!q.getOrDefault("CVV2", "").matches("\\d{3,4}") || Data.DECLINED_CARDS.contains(number)) code = "32011";
            String outcome;
            if (code == null) {
                s.state = COMPLETE;
                s.paidBy = "creditCard " + number.substring(number.length() - 4);
                outcome = "Approved R" + String.format("%d.%02d", total(s) / 100, total(s) % 100) + " reference " + s.reference;
            } else {
                outcome = "Nomad Code[" + code + "]";
            }
            return Reply.xml("<array><debug><description>Payment request received</description></debug><debug><description>"
                + esc(outcome) + "</description></debug></array>");
        }
        return Reply.of(400, "text/xml", "<error>unknown method</error>");
    }

    static boolean luhn(String n) {
        if (!n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** SMS notice after payment (query values arrive unencoded); accepted only for a paid session. */
    static Reply sms(Map<String, String> q) {
        Session s = sessions.get(q.getOrDefault("bapiSession", ""));
        String to = q.getOrDefault("to", "").replaceAll("[^0-9+]", "");
        if (s == null || !s.state.equals(COMPLETE)) return Reply.text("FAILED: booking is not paid");
        if (!to.matches("\\+?\\d{10,12}")) return Reply.text("FAILED: invalid number");
        lastSms = new LinkedHashMap<>(q);
        return Reply.text("OK: notice for booking " + s.reference + " sent to " + to);
    }

    // ---- seating page ----

    /** Draws the performance's seats; taps and load events go to the app through "jshandler:" URLs on this host. */
    static Reply seatingPage(Map<String, String> q) {
        sweep();
        Perf p = Data.perf(toInt(q.get("performance_id"), -1));
        if (p == null) {
            return Reply.html("Seating", "<p>The seating plan for this performance is not available.</p><script>"
                + "location.href=location.protocol+'//'+location.host+'/bapi_newsite/jshandler:fade_in:0';</script>");
        }
        List<Seat> seats = Data.seats(p);
        int cols = (int) seats.stream().filter(x -> x.row().equals(seats.get(0).row())).count();
        double density = Math.max(1, toInt(q.get("dpi"), 160)) / 160.0;
        int size = Math.max(14, Math.min(40, (int) (toInt(q.get("width"), 480) / density / (cols + 1)) - 4));
        StringBuilder b = new StringBuilder("<style>body{margin:0;background:#000;color:#fff;font-family:sans-serif}"
            + "#plan{padding:4px;white-space:nowrap}.r{height:" + (size + 4) + "px}"
            + ".s{display:inline-block;width:" + size + "px;height:" + size + "px;margin:2px;border-radius:3px;font-size:9px;"
            + "line-height:" + size + "px;text-align:center}.f{background:#0089CF}.t{background:#555}.w{background:#1AA353}"
            + ".l{background:#A040C0}.o{background:#FF9900}.h{text-align:center;padding:4px}.sc{margin:6px;background:#888;height:6px}</style>");
        if ("1".equals(q.get("headings"))) {
            b.append("<div class=\"h\">").append(esc(p.movie().name())).append("<br>").append(esc(p.cinema().name())).append(", ")
                .append(p.date().format(DateTimeFormatter.ofPattern("EEE d MMM"))).append(' ').append(p.time())
                .append(", Cine ").append(esc(p.screen())).append("</div>");
        }
        b.append("<div class=\"sc\"></div><div class=\"h\">SCREEN</div><div id=\"plan\">");
        String row = null;
        for (Seat seat : seats) {
            if (!seat.row().equals(row)) b.append(row == null ? "" : "</div>").append("<div class=\"r\">");
            row = seat.row();
            boolean taken = holder(p.id(), seat.id()) != null;
            String cls = taken ? "t" : seat.type().equals("SEAT_TYPE_WHEELCHAIR") ? "w" : seat.type().equals("SEAT_TYPE_LOVEBIRD") ? "l" : "f";
            b.append("<span class=\"s ").append(cls).append("\" id=\"").append(seat.id()).append('"');
            if (seat.pair() != null) b.append(" data-p=\"").append(seat.pair()).append('"');
            if (!taken) b.append(" onclick=\"tap(this)\"");
            b.append('>').append(seat.id()).append("</span>");
        }
        b.append("</div></div><script>\n"
            + "var zoom=1,fit=1;\n"
            + "function go(m,v){location.href=location.protocol+'//'+location.host+'/bapi_newsite/jshandler:'+m+(v===undefined?'':':'+v);}\n"
            + "function show(){document.getElementById('plan').style.zoom=fit*zoom;}\n"
            + "function initializeSize(h){var p=document.getElementById('plan');if(h>0)document.body.style.minHeight=h+'px';"
            + "fit=Math.min(1,window.innerWidth/p.scrollWidth);show();}\n"
            + "function scale_up(){zoom*=1.25;show();}\n"
            + "function scale_down(){zoom/=1.25;show();}\n"
            + "function tap(e){var ids=e.getAttribute('data-p')||e.id,on=!e.classList.contains('o'),pair=ids.indexOf(',')>0;"
            + "ids.split(',').forEach(function(i){document.getElementById(i).classList.toggle('o',on);});"
            + "go(on?(pair?'addSeatySeat':'addSeat'):(pair?'removeSeats':'removeSeat'),ids);}\n"
            + "window.onload=function(){go('fade_in'," + (p.prestige() ? 1 : 0) + ");setTimeout(function(){go('seatsHaveLoaded');},300);};\n"
            + "</script>");
        return Reply.html("Seating", b.toString());
    }
}
