// Stand-in for the app's profile server (which can't be had here): www.profiles.example
// /profile/script_newsite.php?params=<RC4 hex + key digit>. It decrypts the parameters with the
// keys the app's SkEncrypter holds and serves every method ProfileParser calls, keeping accounts,
// profiles, their sections and login sessions (cookie PHPSESSID) in memory.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import stubserver.Data.Account;
import stubserver.Data.Profile;
import stubserver.StubServer.Reply;
import static stubserver.StubServer.el;
import static stubserver.StubServer.toInt;

final class Profiles {
    private Profiles() {}

    static final String COOKIE = "PHPSESSID";
    private static final SecureRandom RANDOM = new SecureRandom();

    static List<Account> accounts;
    static Map<String, Account> sessions; // login session -> account
    static String lastReminder;
    static int nextId;

    static void reset() {
        accounts = Data.accounts();
        sessions = new HashMap<>();
        lastReminder = null;
        nextId = 2004;
    }

    /** RC4 as the app's SkEncrypter does it: the last character is the key index, the rest hex. */
    static String decrypt(String params) {
        if (params == null || params.length() < 3 || params.length() % 2 == 0 || !params.matches("[0-9a-fA-F]+\\d")) return null;
        String key = "ENC_KEY_PLACEHOLDER_" + params.charAt(params.length() - 1);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + key.charAt(i % key.length())) & 255;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        StringBuilder out = new StringBuilder();
        for (int k = 0, i = 0, j = 0; k + 1 < params.length(); k += 2) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out.append((char) (Integer.parseInt(params.substring(k, k + 2), 16) ^ s[(s[i] + s[j]) & 255]));
        }
        return out.toString();
    }

    static Reply handle(String params) {
        String plain = decrypt(params);
        if (plain == null) return Reply.xml("<response><error>bad params</error></response>");
        Map<String, String> q = StubServer.query(plain, StandardCharsets.UTF_8); // values arrive URL-encoded
        StringBuilder b = new StringBuilder("<response>");
        String cookie = null;
        Profile me = profile(toInt(q.get("id"), -1));
        Account owner = sessions.get(q.getOrDefault("session", ""));
        boolean authorised = me != null && owner != null && owner.profiles.contains(me);
        switch (q.getOrDefault("method", "")) {
            case "check_email" -> el(b, "result", account(q.get("email")) != null ? 1 : 0);
            case "forgotten_password" -> {
                Account a = account(q.get("email"));
                if (a != null) lastReminder = a.email;
                el(b, "result", a != null ? 1 : 0);
            }
            case "login_user_pass" -> {
                Account a = login(q.getOrDefault("email", ""), q.getOrDefault("password", ""));
                if (a == null) {
                    el(b, "error", "Invalid email address, card number or password");
                } else {
                    cookie = newSession(a);
                    for (Profile p : a.profiles) {
                        b.append("<profiles>");
                        el(b, "id", p.id);
                        el(b, "first_name", p.first);
                        el(b, "last_name", p.last);
                        el(b, "email", p.email);
                        el(b, "mc_type", p.mcType);
                        el(b, "mc_number", p.mcNumber);
                        b.append("</profiles>");
                    }
                }
            }
            case "login_profile" -> {
                // a session of another account is refused; no (or an unknown) session starts a new one
                if (me == null || owner != null && !authorised) {
                    el(b, "error", "Profile not available");
                } else {
                    Account a = ownerOf(me);
                    String token = authorised ? q.get("session") : newSession(a);
                    cookie = token;
                    b.append("<profile>");
                    el(b, "id", me.id);
                    el(b, "first_name", me.first);
                    el(b, "last_name", me.last);
                    el(b, "birthdate", me.birthdate);
                    el(b, "email", me.email);
                    el(b, "gender", me.gender);
                    el(b, "cellphone", me.cellphone);
                    el(b, "receive_info", me.receiveInfo);
                    el(b, "password", a.password);
                    el(b, "blacklisted", 0);
                    el(b, "mc_number", me.mcNumber);
                    el(b, "mc_activation", me.mcActivation);
                    el(b, "mc_type", me.mcType);
                    el(b, "mc_start_date", me.mcStart);
                    el(b, "mc_end_date", me.mcEnd);
                    b.append("</profile>");
                    el(b, "session", token);
                }
            }
            case "add_profile" -> el(b, "profile_id", addProfile(q));
            case "update_profile" -> {
                boolean ok = authorised && valid(q) && (account(q.get("email")) == null || account(q.get("email")) == ownerOf(me));
                if (ok) apply(me, q);
                el(b, "result", ok ? 1 : 0);
            }
            case "add_profile_sections", "update_profile_sections" -> {
                boolean ok = me != null && (authorised || q.get("method").equals("add_profile_sections") && me.selected.isEmpty());
                if (ok) applySections(me, q);
                el(b, "result", ok ? 1 : 0);
            }
            case "get_profile_sections" -> {
                for (Data.Section s : Data.sections(toInt(q.get("parent_id"), -1))) {
                    b.append("<sections>");
                    el(b, "id", s.id());
                    el(b, "name", s.name());
                    for (Data.Option o : s.options()) {
                        boolean on = authorised && me.selected.contains(o.id());
                        b.append("<children>");
                        el(b, "id", o.id());
                        el(b, "name", o.name());
                        el(b, "body", o.body());
                        el(b, "selected", on ? 1 : 0);
                        el(b, "order", on && me.order.containsKey(o.id()) ? me.order.get(o.id()) : 999);
                        b.append("</children>");
                    }
                    b.append("</sections>");
                }
            }
            default -> el(b, "error", "unknown method");
        }
        Reply r = Reply.xml(b.append("</response>").toString());
        return cookie == null ? r : r.withCookie(COOKIE + "=" + cookie + "; Path=/");
    }

    private static Account account(String email) {
        return email == null ? null : accounts.stream().filter(a -> a.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    /** By email address or by the club card number of one of the account's profiles. */
    private static Account login(String user, String password) {
        String digits = user.replaceAll("\\D", "");
        for (Account a : accounts) {
            boolean match = a.email.equalsIgnoreCase(user.trim())
                || digits.length() >= 8 && a.profiles.stream().anyMatch(p -> p.mcNumber.equals(digits));
            if (match && a.password.equals(password)) return a;
        }
        return null;
    }

    private static String newSession(Account a) {
        String token = String.format("%032x", new java.math.BigInteger(128, RANDOM));
        sessions.put(token, a);
        return token;
    }

    static Profile profile(int id) {
        for (Account a : accounts) for (Profile p : a.profiles) if (p.id == id) return p;
        return null;
    }

    private static Account ownerOf(Profile p) {
        return accounts.stream().filter(a -> a.profiles.contains(p)).findFirst().orElse(null);
    }

    private static boolean valid(Map<String, String> q) {
        return !q.getOrDefault("first_name", "").isBlank() && !q.getOrDefault("last_name", "").isBlank()
            && q.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
            && q.getOrDefault("birthdate", "").matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /** A new account with one profile; its password is made up here and "emailed" (see profile(id) "password"). */
    private static int addProfile(Map<String, String> q) {
        if (!valid(q) || account(q.get("email")) != null) return 0;
        Account a = new Account();
        a.email = q.get("email").trim();
        a.password = String.format("pw%06d", RANDOM.nextInt(1_000_000));
        Profile p = new Profile();
        p.id = nextId++;
        apply(p, q);
        a.profiles.add(p);
        accounts.add(a);
        return p.id;
    }

    private static void apply(Profile p, Map<String, String> q) {
        p.first = q.get("first_name");
        p.last = q.get("last_name");
        p.email = q.get("email").trim();
        p.gender = q.getOrDefault("gender", "");
        p.birthdate = q.get("birthdate");
        p.cellphone = q.getOrDefault("cellphone", "");
        p.receiveInfo = "1".equals(q.get("receive_info")) ? "1" : "0";
    }

    /** Options named in "available" become selected or not by "selected"; "order" ("1:c1,2:c2") sets the favourite cinemas. */
    private static void applySections(Profile p, Map<String, String> q) {
        List<Integer> available = ids(q.get("available")), selected = ids(q.get("selected"));
        for (int id : available) if (selected.contains(id)) p.selected.add(id); else p.selected.remove(id);
        for (int id : selected) if (!available.contains(id)) p.selected.add(id);
        p.order.clear();
        for (String part : q.getOrDefault("order", "").split(",")) {
            String[] kv = part.split(":");
            if (kv.length == 2 && toInt(kv[1], 0) > 0) p.order.put(toInt(kv[1], 0), toInt(kv[0], 999));
        }
    }

    private static List<Integer> ids(String csv) {
        List<Integer> l = new ArrayList<>();
        for (String s : (csv == null ? "" : csv).split(",")) if (s.trim().matches("\\d+")) l.add(Integer.parseInt(s.trim()));
        return l;
    }

    static Map<String, String> fields(int id) {
        Profile p = profile(id);
        if (p == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(p.id));
        m.put("first_name", p.first);
        m.put("last_name", p.last);
        m.put("email", p.email);
        m.put("birthdate", p.birthdate);
        m.put("gender", p.gender);
        m.put("cellphone", p.cellphone);
        m.put("receive_info", p.receiveInfo);
        m.put("mc_number", p.mcNumber);
        m.put("mc_type", p.mcType);
        m.put("password", ownerOf(p).password);
        m.put("selected", p.selected.stream().map(String::valueOf).collect(Collectors.joining(",")));
        m.put("order", p.order.toString());
        return m;
    }
}
