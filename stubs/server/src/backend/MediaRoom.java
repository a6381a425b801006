/*
 * Stands in for the rooms of the media server behind the app's native engine liboncam (the
 * maker's, which can't be had): per call id, who has a media connection open, as the engine
 * reports to its server and hears back in ClientDelegate.onRoomInfoUpdated. The native stand-in
 * (stubs/native/oncam.c) asks GET /media/room?call=<id>&user=<id>&as=host|guest
 * &kind=public|group|one2one&pub=0|1 once a second while its connection is open (joining the
 * room the first time), and ...&leave=1 when it is destroyed. The answer is the room as plain
 * text, tab-separated: "isPublic isOneToOne watcher_count title", then one line a person in it,
 * host first, "userId userName realname shortBio location profilePictureUrl isPublishing isHost",
 * from the state's users. The room's kind is its host's (a guest's while no host is in), its
 * title the host's name. A connection that stopped asking for 10 s has left (its app is gone).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaRoom implements HttpHandler {

    public static final String PATH = "/media/room";
    static final long GONE_AFTER_MS = 10000;

    static class Member {
        int userId;
        boolean host;
        String kind;
        boolean publishing;
        long seen;
    }

    private final BackendState state;
    /** call id -> user id -> connection, in joining order */
    private final Map<String, Map<Integer, Member>> rooms = new HashMap<String, Map<Integer, Member>>();

    public MediaRoom(BackendState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String call = q.get("call");
        String user = q.get("user");
        if (call == null || user == null || !user.matches("\\d+")) {
            WebService.send(ex, 400, "text/plain", "call and user needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder answer = new StringBuilder();
        synchronized (this) {
            Map<Integer, Member> room = rooms.get(call);
            if (room == null)
                rooms.put(call, room = new LinkedHashMap<Integer, Member>());
            long now = System.currentTimeMillis();
            if ("1".equals(q.get("leave"))) {
                if (room.remove(Integer.parseInt(user)) != null)
                    System.out.println("[media] " + user + " left room " + call);
            } else {
                Member m = room.get(Integer.parseInt(user));
                if (m == null) {
                    room.put(Integer.parseInt(user), m = new Member());
                    System.out.println("[media] " + user + " joined room " + call + " as " + q.get("as"));
                }
                m.userId = Integer.parseInt(user);
                m.host = "host".equals(q.get("as"));
                m.kind = q.get("kind");
                m.publishing = "1".equals(q.get("pub"));
                m.seen = now;
                room.values().removeIf(o -> now - o.seen > GONE_AFTER_MS);
                describe(room, answer);
            }
            if (room.isEmpty())
                rooms.remove(call);
        }
        WebService.send(ex, 200, "text/plain; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void describe(Map<Integer, Member> room, StringBuilder out) {
        List<Member> people = new ArrayList<Member>();
        for (Member m : room.values())
            if (m.host)
                people.add(m);
        for (Member m : room.values())
            if (!m.host)
                people.add(m);
        Member first = people.get(0);
        BackendState.User host = first.host ? state.user(first.userId) : null;
        out.append("public".equals(first.kind) ? 1 : 0).append('\t').append("one2one".equals(first.kind) ? 1 : 0)
                .append('\t').append(people.size()).append('\t').append(host != null ? clean(host.fullName()) : "");
        for (Member m : people) {
            BackendState.User u = state.user(m.userId);
            if (u == null)
                continue;
            out.append('\n').append(u.id).append('\t').append(clean(u.userName)).append('\t').append(clean(u.fullName()))
                    .append('\t').append(clean(u.shortBio)).append('\t').append(clean(u.location)).append('\t')
                    .append(clean(u.profilePictureUrl)).append('\t').append(m.publishing ? 1 : 0).append('\t')
                    .append(m.host ? 1 : 0);
        }
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[\t\r\n]", " ");
    }
}
