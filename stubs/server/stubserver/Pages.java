// Stand-in for the app's message, push, dashboard, terms, image and trailer servers (which can't be had
// here): admin.cinema.example (/app_messages/inbox|count|register_push|register_device,
// /app_dashboard), www.terms.example (terms page) and cdn1.cinema-assets.example (/assets/<path>:
// a solid-colour PNG per path, made here) and cdn1.trailer-assets.example (/assets_video/<movie>/<file>: the
// placeholder clip stubs/trailer.mp4 for each trailer file the feed lists).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import stubserver.Data.Message;
import stubserver.Data.Movie;
import stubserver.Data.Profile;
import stubserver.StubServer.Reply;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.toInt;

final class Pages {
    private Pages() {}

    static List<Message> messages;
    static List<String> pushRegs, deviceRegs;

    static void reset() {
        messages = Data.messages();
        pushRegs = new ArrayList<>();
        deviceRegs = new ArrayList<>();
    }

    static int unread(int profileId) {
        return (int) messages.stream().filter(m -> m.profile == profileId && !m.read).count();
    }

    static Reply admin(String path, Map<String, String> q) {
        String[] p = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        if (p.length >= 1 && p[0].equals("app_dashboard")) return dashboard(toInt(q.get("profile_id"), 0));
        if (p.length < 2 || !p[0].equals("app_messages")) return Reply.notFound();
        String id = p.length > 2 ? p[2] : "";
        switch (p[1]) {
            case "count":
                return Reply.text("<messages>" + unread(toInt(id, 0)) + "</messages>");
            case "inbox":
                return inbox(toInt(id, 0), p.length > 3 ? toInt(p[3], 0) : 0);
            case "register_push": // <regId>/<profileId>/android (an empty regId leaves a shorter path)
                if (p.length == 5 && p[4].equals("android") && regId(id) && p[3].matches("[1-9]\\d{0,8}")) {
                    pushRegs.add(id + "/" + p[3]);
                    return Reply.text("Success");
                }
                return Reply.text("Failed: registration id and profile id required");
            case "register_device":
                if (p.length == 3 && regId(id)) {
                    deviceRegs.add(id);
                    return Reply.text("Success");
                }
                return Reply.text("Failed: registration id required");
            default:
                return Reply.notFound();
        }
    }

    private static boolean regId(String s) {
        return s.matches("[A-Za-z0-9_.:-]{4,4096}");
    }

    /** All the profile's messages (or the one asked for), each with a jshandler link to its movie; shown messages become read. */
    private static Reply inbox(int profileId, int messageId) {
        StringBuilder b = new StringBuilder("<h2>Messages</h2>");
        int shown = 0;
        for (Message m : messages) {
            if (m.profile != profileId || messageId != 0 && m.id != messageId) continue;
            b.append("<div class=\"msg").append(m.read ? "" : " new").append("\"><h3>").append(esc(m.subject)).append("</h3><p>")
                .append(esc(m.body)).append("</p>");
            Data.Movie movie = Data.movie(m.movie);
            if (movie != null) {
                b.append("<p><a href=\"jshandler:1:view_movie:").append(movie.id()).append("\">").append(esc(movie.name())).append("</a></p>");
            }
            b.append("</div>");
            m.read = true;
            shown++;
        }
        if (shown == 0) b.append("<p>You have no messages.</p>");
        return Reply.html("Messages", b.toString());
    }

    /** The profile's club card, points, favourite cinemas and what is showing at the first of them. */
    private static Reply dashboard(int profileId) {
        Profile p = Profiles.profile(profileId);
        if (p == null) {
            return Reply.html("Dashboard", "<p>Please log in to see your dashboard.</p><p><a href=\"jshandler:1:view_profile\">Log in</a></p>");
        }
        StringBuilder b = new StringBuilder("<h2>Hello ").append(esc(p.first)).append("</h2>");
        b.append(p.mcNumber.equals("0") ? "<p>Non-member</p>" : "<p>Club card " + esc(p.mcNumber) + " (" + esc(p.mcType) + "): "
            + p.points + " points</p>");
        b.append("<p>").append(unread(profileId)).append(" unread message(s)</p><h3>Your cinemas</h3><ul>");
        int first = 0;
        for (Map.Entry<Integer, Integer> e : p.order.entrySet().stream().sorted(Map.Entry.comparingByValue()).toList()) {
            Data.Cinema c = Data.cinema(e.getKey());
            if (c == null) continue;
            if (first == 0) first = c.id();
            b.append("<li>").append(esc(c.name())).append("</li>");
        }
        b.append("</ul>");
        if (first != 0) {
            b.append("<h3>Showing at ").append(esc(Data.cinema(first).name())).append("</h3><ul>");
            for (Data.Movie m : Data.MOVIES) {
                if (!Data.perfs(m.id(), first).isEmpty()) {
                    b.append("<li><a href=\"jshandler:1:view_movie:").append(m.id()).append("\">").append(esc(m.name())).append("</a></li>");
                }
            }
            b.append("</ul>");
        }
        b.append("<p><a href=\"jshandler:1:view_profile\">Edit my profile</a></p>");
        return Reply.html("Dashboard", b.toString());
    }

    static Reply terms() {
        StringBuilder b = new StringBuilder("<h2>Terms and conditions</h2><ol>");
        for (String t : Data.TERMS) b.append("<li>").append(esc(t)).append("</li>");
        return Reply.html("Terms and conditions", b.append("</ol>").toString());
    }

    /** A solid-colour PNG, the colour taken from the path; posters 2:3 by size, news images 16:9. */
    static Reply image(String path) {
        if (!path.matches("[A-Za-z0-9_./-]+\\.(png|jpg)") || path.contains("..")) return Reply.notFound();
        int w = path.contains("small") ? 130 : path.contains("large") ? 390 : 260, h = w * 193 / 130;
        if (path.startsWith("news/")) { w = 320; h = 180; }
        return new Reply(200, "image/png", png(w, h, path.hashCode() & 0xFFFFFF | 0x404040), null);
    }

    /** The placeholder clip for a trailer file the feed lists for a movie with a trailer; any other address is 404. */
    static Reply trailer(String path) throws IOException {
        String[] p = path.split("/");
        Movie m = p.length == 4 && p[1].equals("assets_video") ? Data.movie(toInt(p[2], 0)) : null;
        if (m == null || !m.trailer() || Arrays.stream(Feeds.TRAILERS).noneMatch(t -> p[3].equals(m.id() + "_" + t + ".mp4"))) return Reply.notFound();
        return new Reply(200, "video/mp4", Files.readAllBytes(Path.of("stubs", "trailer.mp4")), null);
    }

    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w); i.writeInt(h); i.write(new byte[] {8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
