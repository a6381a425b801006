/*
 * Part of the XMPP server stand-in (the maker's XMPP server can't be had): the app's own
 * namespaces and ad-hoc command nodes, answered from the shared BackendState - roster pages with
 * the fork's item attributes built from follows and permissions, roster:sum counts, oncam:search,
 * secret_roster, the group queries (muc#rooms, muc#members, muc#create, muc#roomtype, muc#self,
 * muc#mute, favoriterooms), public_call_mute, dropin_call_mute, ppvcallhost, top-100 users and
 * rooms, oncam:call:history, auto-recordings, snap and video shares, and the command nodes
 * checkdropincall (call signalling relayed to the other party), perm, grpstorage, 11storage,
 * feeds, dropincall, dropinmute and callpayment. Also the stored 1:1 and group history, and the
 * pubsub service (node subscriptions, items published to the subscribers: the YouTube sync).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.XmppServer.Room;
import backend.XmppServer.Session;

public class XmppServices implements BackendState.FollowListener {

    static final String COMMANDS = "http://jabber.org/protocol/commands";
    static final String SNAP_DOMAIN = "snap.messaging.example";

    /** One stored message (1:1 or group). timestamp in microseconds, as the app reads it. */
    static class Stored {
        String msgId;
        int from;
        String body;
        String stype;
        long timestamp;
        String ack = "0";
    }

    /** One call as the call history shows it. */
    static class CallRecord {
        String callId;
        int host;
        String type;
        String groupName = "";
        long timestamp;
        final Set<Integer> members = new LinkedHashSet<Integer>();
        final Set<Integer> answered = new LinkedHashSet<Integer>();
        final Set<Integer> rejected = new LinkedHashSet<Integer>();
        boolean ended;
        /** a pay-per-view call's description and minutes */
        String description = "";
        String duration = "0";
    }

    static class Post {
        int userId;
        String body;
        long timestamp;
        final Set<Integer> tagged = new LinkedHashSet<Integer>();
    }

    static class Recording {
        String id;
        String callId;
        int hostId;
        String files = "";
        String len = "0";
        long timestamp;
    }

    private final XmppServer server;
    private final BackendState state;
    /** "a:b" (a < b) -> messages between two users */
    private final Map<String, List<Stored>> chats = new HashMap<String, List<Stored>>();
    /** room id -> messages */
    private final Map<String, List<Stored>> groupChats = new HashMap<String, List<Stored>>();
    private final Map<String, CallRecord> calls = new LinkedHashMap<String, CallRecord>();
    private final List<Post> posts = new ArrayList<Post>();
    private final List<Recording> recordings = new ArrayList<Recording>();
    /** user -> (other user -> perm name -> granted), for p_priv_call, p_pub_call, p_priv_chat */
    private final Map<Integer, Map<Integer, Set<String>>> grants = new HashMap<Integer, Map<Integer, Set<String>>>();
    /** "user:other" for each followed user whose public calls the user turned off (p_pub_call 0) */
    private final Set<String> pubCallsOff = new HashSet<String>();
    /** drop-in permission requests: user asked -> users asking */
    private final Map<Integer, Set<Integer>> dropinRequests = new HashMap<Integer, Set<Integer>>();
    /** user -> drop-ins muted until (epoch seconds) */
    private final Map<Integer, Long> dropinMutedUntil = new HashMap<Integer, Long>();
    /** user -> public call notifications muted until (epoch seconds) */
    private final Map<Integer, Long> publicMutedUntil = new HashMap<Integer, Long>();
    /** users that take drop-ins from favourites only */
    private final Set<Integer> favoritesOnly = new LinkedHashSet<Integer>();
    /** "viewer:host": the viewer paid (callpayment answered paid) for the host's pay-per-view calls */
    private final Set<String> ppvPaid = new LinkedHashSet<String>();
    private long lastTimestamp;

    XmppServices(XmppServer server) {
        this.server = server;
        this.state = server.state;
    }

    /** A rising timestamp in microseconds. */
    private synchronized long now() {
        long t = System.currentTimeMillis() * 1000;
        lastTimestamp = Math.max(t, lastTimestamp + 1);
        return lastTimestamp;
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    // ---- stored history ------------------------------------------------------------------------

    synchronized void storeChat(int from, int to, XmlNode m) {
        Stored s = new Stored();
        s.msgId = m.attr("id");
        s.from = from;
        s.body = m.childText("body");
        s.stype = m.attr("subtype", "text");
        s.timestamp = now();
        m.set("timestamp", String.valueOf(s.timestamp));
        List<Stored> list = chats.get(pair(from, to));
        if (list == null) {
            list = new ArrayList<Stored>();
            chats.put(pair(from, to), list);
        }
        list.add(s);
    }

    /** A message reached the other party: ack 1. */
    synchronized void markDelivered(int from, int to, String msgId) {
        List<Stored> list = chats.get(pair(from, to));
        if (list != null && msgId != null) {
            for (Stored m : list) {
                if (m.from == from && msgId.equals(m.msgId) && m.ack.equals("0")) {
                    m.ack = "1";
                }
            }
        }
    }

    /** The reader is active in the chat: what the other party sent it is read (ack 2). */
    synchronized void markRead(int from, int reader) {
        List<Stored> list = chats.get(pair(from, reader));
        if (list != null) {
            for (Stored m : list) {
                if (m.from == from) {
                    m.ack = "2";
                }
            }
        }
    }

    synchronized void storeGroup(Room room, int from, XmlNode m) {
        Stored s = new Stored();
        s.msgId = m.attr("id");
        s.from = from;
        s.body = m.childText("body");
        s.stype = m.attr("subtype", "text");
        s.timestamp = now();
        m.set("timestamp", String.valueOf(s.timestamp));
        List<Stored> list = groupChats.get(room.id);
        if (list == null) {
            list = new ArrayList<Stored>();
            groupChats.put(room.id, list);
        }
        list.add(s);
    }

    synchronized void dropRoomHistory(String roomId) {
        groupChats.remove(roomId);
    }

    /** The count messages before the timestamp (all when empty), oldest first. */
    private static List<Stored> page(List<Stored> list, String before, int count) {
        List<Stored> out = new ArrayList<Stored>();
        if (list == null) {
            return out;
        }
        long limit = Long.MAX_VALUE;
        if (before != null && before.trim().matches("\\d+")) {
            limit = Long.parseLong(before.trim());
        }
        for (int i = list.size() - 1; i >= 0 && out.size() < count; i--) {
            if (list.get(i).timestamp < limit) {
                out.add(0, list.get(i));
            }
        }
        return out;
    }

    private static void addHistoryItems(XmlNode command, List<Stored> items) {
        for (Stored s : items) {
            command.add("item").set("msgid", s.msgId).set("stype", s.stype).set("timestamp", s.timestamp)
                    .set("name", s.from).set("ack", s.ack).addText("body", s.body);
        }
    }

    /** A groupchat from the room itself telling of a member added or removed. */
    void memberChange(Room room, int member, String subtype) {
        XmlNode m = new XmlNode("message").set("type", "groupchat").set("id", server.newId())
                .set("subtype", subtype).set("memberjid", member + "@xmpp.example");
        m.addText("body", member);
        server.roomBroadcast(room, m, null);
    }

    // ---- the fork's roster ---------------------------------------------------------------------

    /** follow: 1 = me -> other, 2 = other -> me. */
    String followValue(int me, int other) {
        return String.valueOf((state.follows(me, other) ? 1 : 0) + (state.follows(other, me) ? 2 : 0));
    }

    /** dropin: 1 = I let the other drop in on me, 2 = the other lets me. */
    String dropinValue(int me, int other) {
        BackendState.User u = state.user(me);
        BackendState.User o = state.user(other);
        boolean mine = u != null && u.dropInOnMe.containsKey(other);
        boolean theirs = o != null && o.dropInOnMe.containsKey(me);
        return String.valueOf((mine ? 1 : 0) + (theirs ? 2 : 0));
    }

    private synchronized boolean granted(int user, int other, String perm) {
        Map<Integer, Set<String>> m = grants.get(user);
        Set<String> s = m != null ? m.get(other) : null;
        if (s == null) {
            // calls and chats are open to those one follows until revoked
            return !perm.equals("p_pub_call") ? state.follows(user, other) : state.follows(other, user);
        }
        return s.contains(perm);
    }

    /** An explicit grant (not the default that follows the follow graph). */
    private synchronized boolean hasGrant(int user, int other, String perm) {
        Map<Integer, Set<String>> m = grants.get(user);
        Set<String> set = m != null ? m.get(other) : null;
        return set != null && set.contains(perm);
    }

    private synchronized void setGrant(int user, int other, String perm, boolean on) {
        Map<Integer, Set<String>> m = grants.get(user);
        if (m == null) {
            m = new HashMap<Integer, Set<String>>();
            grants.put(user, m);
        }
        Set<String> s = m.get(other);
        if (s == null) {
            s = new LinkedHashSet<String>();
            for (String p : new String[]{"p_priv_call", "p_pub_call", "p_priv_chat"}) {
                if (granted(user, other, p)) {
                    s.add(p);
                }
            }
            m.put(other, s);
        }
        if (on) {
            s.add(perm);
        } else {
            s.remove(perm);
        }
    }

    private String grantValue(int me, int other, String perm) {
        if (perm.equals("p_follow")) {
            return followValue(me, other);
        }
        if (perm.equals("p_dropin")) {
            return dropinValue(me, other);
        }
        return String.valueOf((granted(me, other, perm) ? 1 : 0) + (granted(other, me, perm) ? 2 : 0));
    }

    private String pubcallValue(int me, int other) {
        BackendState.User u = state.user(me);
        BackendState.User o = state.user(other);
        boolean[] mine = u != null ? u.callNotify.get(other) : null;
        boolean[] theirs = o != null ? o.callNotify.get(me) : null;
        boolean a = state.follows(me, other) && (mine == null || mine[0] || mine[1]) && pubCallsOn(me, other);
        boolean b = state.follows(other, me) && (theirs == null || theirs[0] || theirs[1]) && pubCallsOn(other, me);
        return String.valueOf((a ? 1 : 0) + (b ? 2 : 0));
    }

    /** Whether the user still hears of the other's public calls: on until turned off with a p_pub_call perm command. */
    private synchronized boolean pubCallsOn(int user, int other) {
        return !pubCallsOff.contains(user + ":" + other);
    }

    private synchronized boolean asked(int asker, int asked) {
        Set<Integer> s = dropinRequests.get(asked);
        return s != null && s.contains(asker);
    }

    XmlNode rosterItem(int me, int other, Session viewer) {
        BackendState.User o = state.user(other);
        XmlNode item = new XmlNode("item");
        String follow = followValue(me, other);
        item.set("jid", XmppServer.jidFor(other, viewer));
        item.set("name", o.userName);
        item.set("subscription", follow.equals("3") ? "both" : follow.equals("1") ? "to" : follow.equals("2") ? "from" : "none");
        item.set("dropin", dropinValue(me, other));
        item.set("follow", follow);
        item.set("privcall", grantValue(me, other, "p_priv_call"));
        item.set("pubcall", pubcallValue(me, other));
        item.set("firstname", o.firstName);
        item.set("lastname", o.lastName);
        item.set("url1", o.profilePictureUrl);
        item.set("url2", o.canvasImageUrl);
        item.set("lastcontacted", lastContacted(me, other));
        // a pending drop-in request: fromme = 2 when I asked the other, fromroster = 2 when the other asked me
        item.set("fromme", asked(me, other) ? "2" : "0");
        item.set("fromroster", asked(other, me) ? "2" : "0");
        return item;
    }

    private synchronized String lastContacted(int me, int other) {
        List<Stored> list = chats.get(pair(me, other));
        return list == null || list.isEmpty() ? "0" : String.valueOf(list.get(list.size() - 1).timestamp / 1000);
    }

    private static boolean inList(String list, String value) {
        if (list == null) {
            return true;
        }
        for (String v : list.split(",")) {
            if (v.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(BackendState.User u, String search) {
        if (search == null || search.trim().length() == 0 || search.equals("null")) {
            return true;
        }
        String s = search.trim().toLowerCase(Locale.US);
        return (u.userName + " " + u.firstName + " " + u.lastName + " " + u.fullName()).toLowerCase(Locale.US).contains(s);
    }

    /** Everyone the user has a tie with (follow either way, drop-in either way, a request), filtered. */
    List<Integer> rosterOf(int me, XmlNode query) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        ids.addAll(state.followingOf(me));
        ids.addAll(state.followersOf(me));
        synchronized (state) {
            for (BackendState.User u : state.users.values()) {
                if (u.id != me && (u.dropInOnMe.containsKey(me) || state.user(me).dropInOnMe.containsKey(u.id))) {
                    ids.add(u.id);
                }
            }
        }
        synchronized (this) {
            Set<Integer> asking = dropinRequests.get(me);
            if (asking != null) {
                ids.addAll(asking);
            }
        }
        ids.remove(me);
        String user = query.attr("user");
        List<Integer> out = new ArrayList<Integer>();
        for (int other : ids) {
            BackendState.User o = state.user(other);
            if (o == null || state.blockedBy(me).contains(other)) {
                continue;
            }
            if (user != null && XmppServer.userId(user.contains("@") ? user : user + "@x") != other) {
                continue;
            }
            if (!matches(o, query.attr("search"))
                    || !inList(query.attr("p_follow"), followValue(me, other))
                    || !inList(query.attr("p_dropin"), dropinValue(me, other))
                    // p_public picks by who follows whom; the item's pubcall then tells whether the calls are announced
                    || !inList(query.attr("p_public"), followValue(me, other))) {
                continue;
            }
            if ("fromroster".equals(query.attr("p_dropin_pend")) && !asked(other, me)) {
                continue;
            }
            out.add(other);
        }
        return out;
    }

    static <T> List<T> window(List<T> all, XmlNode query) {
        int cursor = intAttr(query, "cursor", 0);
        int offset = intAttr(query, "offset", all.size());
        if (cursor >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(cursor, Math.min(all.size(), cursor + Math.max(0, offset))));
    }

    private static int intAttr(XmlNode n, String key, int fallback) {
        String v = n.attr(key);
        if (v == null || !v.trim().matches("-?\\d+")) {
            return fallback;
        }
        return Integer.parseInt(v.trim());
    }

    // ---- IQ dispatch ---------------------------------------------------------------------------

    /** The answer to a request IQ, or null when the namespace is unknown. */
    XmlNode answer(Session s, XmlNode iq, XmlNode child, String comp) {
        String ns = child.ns();
        String type = iq.attr("type", "get");
        XmlNode r = XmppServer.result(iq);
        int me = s.userId;
        if (ns.equals("jabber:iq:roster")) {
            if (type.equals("set")) {
                return rosterSet(s, iq, child);
            }
            XmlNode q = r.add("query").set("xmlns", ns);
            for (int other : window(rosterOf(me, child), child)) {
                q.add(rosterItem(me, other, s));
            }
            return r;
        }
        if (ns.equals("jabber:iq:roster:sum")) {
            r.add("query").set("xmlns", ns).addText("count", rosterOf(me, child).size());
            return r;
        }
        if (ns.equals("oncam:search")) {
            return search(s, r, child);
        }
        if (ns.equals("secret_roster")) {
            XmlNode q = r.add("query").set("xmlns", ns);
            // those who let me call them privately or drop in, though I don't follow them
            List<BackendState.User> all;
            synchronized (state) {
                all = new ArrayList<BackendState.User>(state.users.values());
            }
            for (BackendState.User u : all) {
                if (u.id != me && !state.follows(me, u.id)
                        && (u.dropInOnMe.containsKey(me) || hasGrant(u.id, me, "p_priv_call"))) {
                    XmlNode item = rosterItem(me, u.id, s);
                    item.attrs.remove("subscription");
                    q.add(item);
                }
            }
            return r;
        }
        if (ns.startsWith("http://jabber.org/protocol/muc#") || ns.equals("jabber:iq:favoriterooms")) {
            return groups(s, iq, child, r);
        }
        if (ns.equals("public_call_mute")) {
            return publicCallMute(s, child, r);
        }
        if (ns.equals("dropin_call_mute")) {
            String fav = child.childText("favorites");
            synchronized (this) {
                if ("1".equals(fav)) {
                    favoritesOnly.add(me);
                } else if ("0".equals(fav)) {
                    favoritesOnly.remove(me);
                }
            }
            r.add("query").set("xmlns", ns).addText("favorites", favoritesOnly.contains(me) ? "1" : "0");
            return r;
        }
        if (ns.equals("ejabberd:iq:ppvcallhost")) {
            // pay-per-view hosting is for verified users (the service's staff verify an account:
            // here the system property backend.verified lists the ids of verified users, "1001,1003")
            BackendState.User u = state.user(me);
            boolean verified = u != null && (u.verified || ("," + System.getProperty("backend.verified", "") + ",").contains("," + u.id + ","));
            r.add("query").set("xmlns", ns).addText("value", verified ? "true" : "false");
            return r;
        }
        if (ns.equals("oncam:top100:users")) {
            return topUsers(s, r);
        }
        if (ns.equals("oncam:top100:rooms")) {
            return topRooms(s, r);
        }
        if (child.local().equals("callhistory") && ns.equals("oncam:call:history")) {
            return callHistory(s, child, r);
        }
        if (ns.equals("stream:media") || ns.equals("stream:media#delete")) {
            return autoRecordings(s, child, r);
        }
        if (ns.equals("http://jabber.org/protocol/upload")) {
            return upload(s, iq, child, r);
        }
        if (ns.equals(COMMANDS)) {
            return command(s, iq, child, comp, r);
        }
        if (ns.equals("http://jabber.org/protocol/lastactive")) {
            return lastActive(s, iq, child, r);
        }
        if (ns.equals("http://jabber.org/protocol/pubsub")) {
            return pubsub(s, iq, child, r);
        }
        return null;
    }

    /** A roster set: type remove unfollows, anything else follows. */
    private XmlNode rosterSet(Session s, XmlNode iq, XmlNode query) {
        for (XmlNode item : query.children) {
            int other = XmppServer.userId(item.attr("jid"));
            if (other < 0 || state.user(other) == null) {
                continue;
            }
            state.setFollow(s.userId, other, !"remove".equals(item.attr("subscription")));
            pushRoster(s.userId, other);
            pushRoster(other, s.userId);
        }
        return XmppServer.result(iq);
    }

    /** A roster push of one entry (type set) to all sessions of a user. */
    void pushRoster(int user, int other) {
        for (Session o : server.sessionsOf(user)) {
            XmlNode iq = new XmlNode("iq").set("type", "set").set("id", server.newId()).set("to", o.fullJid());
            XmlNode item = rosterItem(user, other, o);
            if (followValue(user, other).equals("0") && dropinValue(user, other).equals("0")) {
                item.set("subscription", "remove");
            }
            iq.add("query").set("xmlns", "jabber:iq:roster").add(item);
            o.send(iq);
        }
    }

    private XmlNode search(Session s, XmlNode r, XmlNode query) {
        List<Integer> found = new ArrayList<Integer>();
        String text = query.attr("search");
        synchronized (state) {
            for (BackendState.User u : state.users.values()) {
                if (u.id != s.userId && text != null && text.trim().length() > 0 && matches(u, text)
                        && !state.blockedBy(u.id).contains(s.userId)) {
                    found.add(u.id);
                }
            }
        }
        XmlNode q = r.add("query").set("xmlns", "oncam:search");
        for (int id : window(found, query)) {
            XmlNode item = rosterItem(s.userId, id, s);
            item.set("id", id);
            q.add(item);
        }
        return r;
    }

    // ---- groups --------------------------------------------------------------------------------

    private XmlNode roomItem(BackendState.Group g, Session s) {
        Room room = server.room(g.id);
        return new XmlNode("item").set("name", g.id).set("subject", room != null && room.subject.length() > 0 ? room.subject : g.name)
                .set("avatar", g.photoUrl).set("admin", g.ownerId).set("members", g.members.size());
    }

    private XmlNode groups(Session s, XmlNode iq, XmlNode query, XmlNode r) {
        String ns = query.ns();
        int me = s.userId;
        String roomId = XmppServer.node(iq.attr("to"));
        XmlNode q = r.add("query").set("xmlns", ns);
        if (ns.equals("http://jabber.org/protocol/muc#rooms")) {
            XmlNode names = query.child("names");
            synchronized (state) {
                if (names != null) {
                    for (XmlNode n : names.children) {
                        BackendState.Group g = state.groups.get(n.text().trim());
                        if (g != null) {
                            q.add(roomItem(g, s));
                        }
                    }
                } else {
                    for (BackendState.Group g : state.groups.values()) {
                        if (g.members.contains(me) || g.ownerId == me) {
                            q.add(roomItem(g, s));
                        }
                    }
                }
            }
            return r;
        }
        if (ns.equals("jabber:iq:favoriterooms")) {
            // the public rooms one belongs to
            synchronized (state) {
                for (BackendState.Group g : state.groups.values()) {
                    Room room = server.room(g.id);
                    if ((g.members.contains(me) || g.ownerId == me) && room != null && room.isPublic) {
                        XmlNode item = roomItem(g, s);
                        item.attrs.remove("members");
                        q.add(item);
                    }
                }
            }
            return r;
        }
        if (ns.equals("http://jabber.org/protocol/muc#create")) {
            return createGroup(s, iq, query, r);
        }
        Room room = roomId != null ? server.room(roomId) : null;
        if (room == null) {
            return XmppServer.error(iq, "cancel", "item-not-found");
        }
        BackendState.Group g = state.groups.get(roomId);
        if (ns.equals("http://jabber.org/protocol/muc#members")) {
            synchronized (state) {
                for (int member : g.members) {
                    BackendState.User u = state.user(member);
                    if (u == null) {
                        continue;
                    }
                    q.add("item").set("jid", XmppServer.jidFor(member, s)).set("affiliation", server.affiliation(roomId, member))
                            .set("firstname", u.firstName).set("lastname", u.lastName).set("username", u.userName)
                            .set("url1", u.profilePictureUrl).set("url2", u.canvasImageUrl);
                }
            }
            return r;
        }
        if (ns.equals("http://jabber.org/protocol/muc#roomtype")) {
            XmlNode spec = query.child("room");
            if (g.ownerId != me) {
                return XmppServer.error(iq, "auth", "forbidden");
            }
            if (spec != null) {
                room.isPublic = "public".equals(spec.attr("type"));
                room.membersOnly = !room.isPublic;
                XmlNode perm = spec.child("permission");
                room.participantPermission = perm != null ? perm.attr("on_participant", "") : "";
                room.viewerPermission = perm != null ? perm.attr("on_viewer", "") : "";
            }
            q.add("room").set("type", room.isPublic ? "public" : "private");
            return r;
        }
        if (ns.equals("http://jabber.org/protocol/muc#self")) {
            // leaving the group
            synchronized (state) {
                g.members.remove(me);
            }
            memberChange(room, me, "member_remove");
            server.kick(room, me);
            if (g.ownerId == me) {
                server.destroyRoom(room, "The owner left");
            }
            q.add("item").set("affiliation", "none");
            return r;
        }
        if (ns.equals("http://jabber.org/protocol/muc#mute")) {
            // value: 0 unmutes, INF mutes for ever, else minutes; answered with INF, the seconds
            // left, or 0
            String value = query.attr("value");
            long nowSec = System.currentTimeMillis() / 1000;
            if (value != null && !value.equals("0") && !value.equalsIgnoreCase("INF") && !value.trim().matches("\\d{1,9}")) {
                q.set("type", "failed").set("value", "");
                return r;
            }
            synchronized (room) {
                if (value != null) {
                    if (value.equals("0")) {
                        room.muted.remove(me);
                    } else {
                        room.muted.put(me, value.equalsIgnoreCase("INF") ? "INF"
                                : String.valueOf(nowSec + Long.parseLong(value.trim()) * 60));
                    }
                }
                String until = room.muted.get(me);
                String left = "0";
                if ("INF".equals(until)) {
                    left = "INF";
                } else if (until != null && Long.parseLong(until) > nowSec) {
                    left = String.valueOf(Long.parseLong(until) - nowSec);
                } else {
                    room.muted.remove(me);
                }
                q.set("type", "success").set("value", left);
            }
            return r;
        }
        return XmppServer.error(iq, "cancel", "feature-not-implemented");
    }

    private XmlNode createGroup(Session s, XmlNode iq, XmlNode query, XmlNode r) {
        String roomId = XmppServer.node(iq.attr("to"));
        if (roomId == null) {
            return XmppServer.error(iq, "modify", "bad-request");
        }
        if (state.groups.containsKey(roomId)) {
            return XmppServer.error(iq, "cancel", "conflict");
        }
        Room room = server.createRoom(roomId, s.userId);
        room.membersOnly = true;
        BackendState.Group g = state.groups.get(roomId);
        String subject = query.childText("subject");
        synchronized (state) {
            if (subject != null) {
                g.name = subject;
            }
            if (query.childText("avatar") != null) {
                g.photoUrl = query.childText("avatar");
            }
        }
        room.subject = subject != null ? subject : "";
        XmlNode members = query.child("members");
        List<Integer> added = new ArrayList<Integer>();
        if (members != null) {
            for (XmlNode item : members.children) {
                int id = XmppServer.userId(item.attr("jid"));
                if (id >= 0 && state.user(id) != null) {
                    synchronized (state) {
                        g.members.add(id);
                    }
                    added.add(id);
                }
            }
        }
        for (int id : added) {
            // each new member hears of the group as an invitation from the room
            XmlNode msg = new XmlNode("message").set("id", server.newId());
            XmlNode inv = msg.add("x").set("xmlns", "http://jabber.org/protocol/muc#user").add("invite");
            inv.set("from", s.bareJid());
            inv.addText("reason", room.subject);
            server.push(id, msg, roomId, "conference", null);
        }
        r.add("query").set("xmlns", query.ns());
        return r;
    }

    // ---- mutes, tops, history ------------------------------------------------------------------

    private XmlNode publicCallMute(Session s, XmlNode query, XmlNode r) {
        XmlNode q = r.add("query").set("xmlns", "public_call_mute");
        String mute = query.attr("mute");
        long nowSec = System.currentTimeMillis() / 1000;
        synchronized (this) {
            if (mute != null) {
                if (!mute.trim().matches("\\d+")) {
                    q.set("failed", "1").set("desc", "Bad mute time: " + mute);
                    return r;
                }
                long hours = Long.parseLong(mute.trim());
                if (hours == 0) {
                    publicMutedUntil.remove(s.userId);
                } else {
                    publicMutedUntil.put(s.userId, nowSec + hours * 3600);
                }
                q.set("success", "1");
            }
            Long until = publicMutedUntil.get(s.userId);
            if (until != null && until <= nowSec) {
                publicMutedUntil.remove(s.userId);
                until = null;
            }
            q.set("mute", until != null ? "1" : "0").set("ts", until != null ? until : 0);
        }
        return r;
    }

    private XmlNode topUsers(Session s, XmlNode r) {
        List<BackendState.User> all;
        synchronized (state) {
            all = new ArrayList<BackendState.User>(state.users.values());
        }
        final Map<Integer, Integer> followers = new HashMap<Integer, Integer>();
        for (BackendState.User u : all) {
            followers.put(u.id, state.followersOf(u.id).size());
        }
        Collections.sort(all, (a, b) -> a.views != b.views ? b.views - a.views
                : followers.get(b.id) - followers.get(a.id));
        XmlNode q = r.add("query").set("xmlns", "oncam:top100:users");
        for (BackendState.User u : all.subList(0, Math.min(100, all.size()))) {
            q.add("item").addText("userid", u.id).addText("firstname", u.firstName).addText("lastname", u.lastName)
                    .addText("username", u.userName).addText("url1", u.profilePictureUrl).addText("url2", u.canvasImageUrl)
                    .addText("views", u.views).addText("following", String.valueOf(state.follows(s.userId, u.id)));
        }
        return r;
    }

    private XmlNode topRooms(Session s, XmlNode r) {
        XmlNode q = r.add("query").set("xmlns", "oncam:top100:rooms");
        List<BackendState.Call> live = new ArrayList<BackendState.Call>();
        synchronized (state) {
            for (BackendState.Call c : state.calls.values()) {
                if (c.active && (c.isPublic || "public".equals(c.kind))) {
                    live.add(c);
                }
            }
        }
        Collections.sort(live, (a, b) -> b.members.size() - a.members.size());
        for (BackendState.Call c : live.subList(0, Math.min(100, live.size()))) {
            BackendState.User host = state.user(c.ownerId);
            if (host == null) {
                continue;
            }
            q.add("item").addText("callid", c.id).addText("hostid", c.ownerId).addText("calltype", c.kind)
                    .addText("firstname", host.firstName).addText("lastname", host.lastName)
                    .addText("username", host.userName).addText("url", host.profilePictureUrl)
                    .addText("members", c.members.size());
        }
        return r;
    }

    private XmlNode callHistory(Session s, XmlNode query, XmlNode r) {
        int me = s.userId;
        List<CallRecord> mine = new ArrayList<CallRecord>();
        synchronized (this) {
            for (CallRecord c : calls.values()) {
                if (c.host == me || c.members.contains(me)) {
                    mine.add(0, c);
                }
            }
        }
        int offset = intAttr(query, "offset", 0);
        int limit = intAttr(query, "limit", mine.size());
        XmlNode h = r.add("callhistory").set("xmlns", "oncam:call:history");
        for (int i = offset; i < mine.size() && i < offset + limit; i++) {
            CallRecord c = mine.get(i);
            int other = c.host != me ? c.host : c.members.isEmpty() ? me : c.members.iterator().next();
            BackendState.User u = state.user(other);
            if (u == null) {
                continue;
            }
            String status = c.host == me ? "outgoing" : c.answered.contains(me) ? "incoming"
                    : c.rejected.contains(me) ? "rejected" : "missed";
            XmlNode item = h.add("item").set("callid", c.callId).set("callstatus", status).set("calltype", c.type)
                    .set("firstname", u.firstName).set("lastname", u.lastName).set("groupname", c.groupName)
                    .set("timestamp", c.timestamp).set("url", u.profilePictureUrl).set("user", other)
                    .set("username", u.userName);
            if (c.members.size() > 1) {
                for (int m : c.members) {
                    BackendState.User mu = state.user(m);
                    if (mu != null) {
                        item.add("member").set("id", m).set("firstname", mu.firstName).set("lastname", mu.lastName);
                    }
                }
            }
        }
        return r;
    }

    private XmlNode lastActive(Session s, XmlNode iq, XmlNode query, XmlNode r) {
        int other = XmppServer.userId(iq.attr("to"));
        BackendState.User u = other >= 0 ? state.user(other) : null;
        long seconds = u == null || server.isOnline(other) ? 0 : (System.currentTimeMillis() - u.lastSeen) / 1000;
        XmlNode q = r.add("query").set("xmlns", query.ns()).set("seconds", seconds);
        if ("set".equals(iq.attr("type"))) {
            q.set("set", "true");
        }
        return r;
    }

    /** A pubsub node: who is subscribed to it and the last item published to it. */
    static class PubsubNode {
        final Set<Integer> subscribers = new LinkedHashSet<Integer>();
        XmlNode lastItem;
    }

    private final Map<String, PubsubNode> pubsubNodes = new HashMap<String, PubsubNode>();

    /**
     * Pubsub (XEP-0060) on the server's pubsub service: subscribe and unsubscribe a user to a node
     * (a new subscriber gets the node's last item), publish (each subscriber gets the items as an
     * event message). A node comes into being with its first subscriber or item.
     */
    private XmlNode pubsub(Session s, XmlNode iq, XmlNode pubsub, XmlNode r) {
        XmlNode subscribe = pubsub.child("subscribe");
        XmlNode unsubscribe = pubsub.child("unsubscribe");
        XmlNode publish = pubsub.child("publish");
        XmlNode request = subscribe != null ? subscribe : unsubscribe != null ? unsubscribe : publish;
        if (request == null || request.attr("node") == null) {
            return XmppServer.error(iq, "modify", "bad-request");
        }
        String nodeName = request.attr("node");
        XmlNode p = r.add("pubsub").set("xmlns", pubsub.ns());
        if (subscribe != null || unsubscribe != null) {
            // a user subscribes or unsubscribes itself
            String jid = request.attr("jid", s.fullJid());
            if (XmppServer.userId(jid) != s.userId) {
                return XmppServer.error(iq, "modify", "bad-request");
            }
            XmlNode last;
            synchronized (this) {
                PubsubNode node = pubsubNodes.get(nodeName);
                if (node == null) {
                    node = new PubsubNode();
                    pubsubNodes.put(nodeName, node);
                }
                if (subscribe != null) {
                    node.subscribers.add(s.userId);
                } else {
                    node.subscribers.remove(s.userId);
                }
                last = subscribe != null ? node.lastItem : null;
            }
            p.add("subscription").set("node", nodeName).set("jid", jid)
                    .set("subscription", subscribe != null ? "subscribed" : "none");
            if (last != null) {
                sendItems(s.userId, nodeName, Collections.singletonList(last));
            }
            return r;
        }
        List<XmlNode> items = new ArrayList<XmlNode>();
        for (XmlNode item : publish.children) {
            XmlNode copy = item.copy();
            if (copy.attr("id") == null) {
                copy.set("id", server.newId());
            }
            items.add(copy);
        }
        List<Integer> subscribers;
        synchronized (this) {
            PubsubNode node = pubsubNodes.get(nodeName);
            if (node == null) {
                node = new PubsubNode();
                pubsubNodes.put(nodeName, node);
            }
            if (!items.isEmpty()) {
                node.lastItem = items.get(items.size() - 1);
            }
            subscribers = new ArrayList<Integer>(node.subscribers);
        }
        for (int subscriber : subscribers) {
            sendItems(subscriber, nodeName, items);
        }
        XmlNode published = p.add("publish").set("node", nodeName);
        for (XmlNode item : items) {
            published.add("item").set("id", item.attr("id"));
        }
        return r;
    }

    /** An event message with the node's items, to every session of the user. */
    private void sendItems(int userId, String nodeName, List<XmlNode> items) {
        XmlNode m = new XmlNode("message").set("id", server.newId());
        XmlNode event = m.add("event").set("xmlns", "http://jabber.org/protocol/pubsub#event").add("items")
                .set("node", nodeName);
        for (XmlNode item : items) {
            event.add(item.copy());
        }
        server.push(userId, m, null, "pubsub", null);
    }

    // ---- recordings, snaps, posts --------------------------------------------------------------

    private XmlNode autoRecordings(Session s, XmlNode query, XmlNode r) {
        XmlNode q = r.add("query").set("xmlns", query.ns());
        synchronized (this) {
            if (query.ns().equals("stream:media#delete")) {
                for (XmlNode item : query.children) {
                    String id = item.attr("id");
                    for (Iterator<Recording> it = recordings.iterator(); it.hasNext(); ) {
                        Recording rec = it.next();
                        if (rec.hostId == s.userId && rec.id.equals(id)) {
                            it.remove();
                            q.add(item.local()).set("id", id);
                        }
                    }
                }
                return r;
            }
            // the newest count recordings made since the timestamp (microseconds; 0 = any time)
            long since = query.attr("timestamp") != null && query.attr("timestamp").matches("\\d{1,18}")
                    ? Long.parseLong(query.attr("timestamp")) : 0;
            int count = intAttr(query, "count", 25);
            int n = 0;
            for (int i = recordings.size() - 1; i >= 0 && n < count; i--) {
                Recording rec = recordings.get(i);
                if (rec.hostId == s.userId && rec.timestamp >= since) {
                    q.add("upload").set("id", rec.id).set("callid", rec.callId).set("hostid", rec.hostId)
                            .set("files", rec.files).set("len", rec.len).set("timestamp", rec.timestamp);
                    n++;
                }
            }
        }
        return r;
    }

    /** A video share: the uploaded file reaches the receivers (or the group) as a video message. */
    private XmlNode upload(Session s, XmlNode iq, XmlNode options, XmlNode r) {
        List<Integer> receivers = new ArrayList<Integer>();
        String list = options.childText("receivers");
        if (list != null) {
            for (String id : list.split(",")) {
                String one = id.trim();
                if (one.equals("followers")) {
                    receivers.addAll(state.followersOf(s.userId));
                } else if (one.equals("favorites")) {
                    synchronized (state) {
                        Set<Integer> fav = state.favorites.get(s.userId);
                        if (fav != null) {
                            receivers.addAll(fav);
                        }
                    }
                } else if (XmppServer.userId(one.contains("@") ? one : one + "@x") >= 0) {
                    receivers.add(XmppServer.userId(one.contains("@") ? one : one + "@x"));
                }
            }
        }
        String groupId = options.childText("groupid");
        if (groupId != null && XmppServer.node(groupId) != null) {
            groupId = XmppServer.node(groupId);
        }
        XmlNode m = new XmlNode("message").set("id", server.newId()).set("type", "chat").set("subtype", "video");
        m.set("uploadid", options.childText("uploadid"));
        m.add("stream").set("name", "media");
        if (groupId != null) {
            m.addText("groupid", groupId);
            BackendState.Group g = state.groups.get(groupId);
            if (g != null) {
                receivers.addAll(g.members);
            }
        }
        XmlNode meta = options.child("metadata");
        m.add(meta != null ? meta.copy() : new XmlNode("metadata"));
        receivers.remove(Integer.valueOf(s.userId));
        for (int id : new LinkedHashSet<Integer>(receivers)) {
            for (Session o : server.sessionsOf(id)) {
                XmlNode copy = m.copy();
                copy.set("from", s.userId + "@" + o.domain + "/" + s.resource).set("to", o.fullJid());
                o.send(copy);
            }
        }
        r.add("options").set("xmlns", options.ns()).set("uploadid", options.childText("uploadid"));
        return r;
    }

    /** Messages to components: snaps (pictures), posts, files. */
    void componentMessage(Session s, XmlNode m, String comp) {
        if (comp.equals("posts")) {
            Post p = new Post();
            p.userId = s.userId;
            p.body = m.childText("body");
            p.timestamp = now();
            // the people mentioned: <tags><tag>user id</tag>...</tags>
            XmlNode tags = m.child("tags");
            if (tags != null) {
                for (XmlNode tag : tags.children) {
                    String id = tag.text().trim();
                    if (id.matches("\\d+")) {
                        p.tagged.add(Integer.parseInt(id));
                    }
                }
            }
            synchronized (this) {
                posts.add(p);
            }
            return;
        }
        XmlNode members = m.child("members");
        if (members == null) {
            return;
        }
        Set<Integer> receivers = new LinkedHashSet<Integer>();
        String kind = members.attr("type", "");
        if (kind.equals("followers")) {
            receivers.addAll(state.followersOf(s.userId));
        } else if (kind.equals("favorites")) {
            synchronized (state) {
                Set<Integer> fav = state.favorites.get(s.userId);
                if (fav != null) {
                    receivers.addAll(fav);
                }
            }
        }
        for (XmlNode c : members.children) {
            String id = c.attr("jid") != null ? c.attr("jid") : c.text();
            if (kind.equals("egroup") || kind.equals("negroup")) {
                BackendState.Group g = state.groups.get(XmppServer.node(id) != null ? XmppServer.node(id) : id.trim());
                if (g != null) {
                    receivers.addAll(g.members);
                }
            } else {
                int uid = XmppServer.userId(id.contains("@") ? id : id.trim() + "@x");
                if (uid >= 0) {
                    receivers.add(uid);
                }
            }
        }
        for (String id : members.text().split(",")) {
            String one = id.trim();
            if (one.length() == 0) {
                continue;
            }
            if (kind.equals("egroup")) {
                BackendState.Group g = state.groups.get(XmppServer.node(one) != null ? XmppServer.node(one) : one);
                if (g != null) {
                    receivers.addAll(g.members);
                }
            } else if (XmppServer.userId(one.contains("@") ? one : one + "@x") >= 0) {
                receivers.add(XmppServer.userId(one.contains("@") ? one : one + "@x"));
            }
        }
        receivers.remove(s.userId);
        for (int id : receivers) {
            for (Session o : server.sessionsOf(id)) {
                XmlNode copy = m.copy();
                // snaps come from the snap service, which the app's snap listener looks for
                copy.set("from", s.userId + "@" + SNAP_DOMAIN + "/" + s.resource).set("to", o.fullJid());
                o.send(copy);
            }
        }
    }

    // ---- ad-hoc commands -----------------------------------------------------------------------

    /** Field values of the command's data form: var -> values. */
    static Map<String, List<String>> fields(XmlNode command) {
        Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
        XmlNode x = command.child("x");
        if (x == null) {
            return out;
        }
        for (XmlNode f : x.children) {
            List<String> values = new ArrayList<String>();
            for (XmlNode v : f.children) {
                if (v.local().equals("value")) {
                    values.add(v.text());
                }
            }
            out.put(f.attr("var", ""), values);
        }
        return out;
    }

    static String field(Map<String, List<String>> fields, String var) {
        List<String> v = fields.get(var);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static XmlNode field(XmlNode command, String var) {
        XmlNode x = command.child("x");
        if (x != null) {
            for (XmlNode f : x.children) {
                if (var.equals(f.attr("var"))) {
                    return f;
                }
            }
        }
        return null;
    }

    private XmlNode command(Session s, XmlNode iq, XmlNode command, String comp, XmlNode r) {
        String node = command.attr("node", "");
        String action = command.attr("action", "execute");
        XmlNode answer = r.add("command").set("xmlns", COMMANDS).set("node", node)
                .set("sessionid", server.newId()).set("status", "completed");
        Map<String, List<String>> fields = fields(command);
        int me = s.userId;
        int target = XmppServer.userId(iq.attr("to"));
        if (node.equals("checkdropincall")) {
            return callSignal(s, iq, command, r);
        }
        if (node.equals("callpayment")) {
            XmlNode content = field(command, "content");
            String payId = content != null ? content.attr("payid") : null;
            boolean paid = state.isPurchased(payId);
            String hostId = content != null ? content.attr("hostid") : null;
            if (paid && hostId != null) {
                synchronized (this) {
                    ppvPaid.add(me + ":" + hostId);
                }
            }
            answer.set("action", action);
            XmlNode x = answer.add("x").set("xmlns", "jabber:x:data").set("type", "result");
            XmppServer.addField(x, "applestatus", null, paid ? "1" : "0");
            XmppServer.addField(x, "callid", null, field(fields, "callid"));
            return r;
        }
        if (node.equals("perm")) {
            return perm(s, action, fields, target, answer, r);
        }
        if (node.equals("11storage")) {
            int other = target >= 0 ? target : me;
            if (action.equals("delete")) {
                deleteChat(s, other, fields, command);
                answer.set("action", "delete");
                answer.add(command.child("x").copy());
                return r;
            }
            int count = parseInt(field(fields, "count"), 10);
            synchronized (this) {
                addHistoryItems(answer, page(chats.get(pair(me, other)), field(fields, "timestamp"), count));
            }
            return r;
        }
        if (node.equals("grpstorage")) {
            String roomId = XmppServer.node(iq.attr("to"));
            BackendState.Group g = roomId != null ? state.groups.get(roomId) : null;
            if (g == null || !(g.members.contains(me) || g.ownerId == me)) {
                answer.add("item").set("status", "failed").set("error", "not-allowed")
                        .set("desc", "You are not a member of this group.");
                return r;
            }
            if (action.equals("delete")) {
                synchronized (this) {
                    List<Stored> list = groupChats.get(roomId);
                    if (field(fields, "room") != null || list == null) {
                        groupChats.remove(roomId);
                    } else {
                        List<String> stamps = fields.get("timestamp");
                        for (Iterator<Stored> it = list.iterator(); it.hasNext(); ) {
                            if (stamps.contains(String.valueOf(it.next().timestamp))) {
                                it.remove();
                            }
                        }
                    }
                }
                answer.set("action", "delete");
                answer.add("item").set("status", "success").set("desc", "History deleted.");
                return r;
            }
            int count = parseInt(field(fields, "count"), 10);
            synchronized (this) {
                addHistoryItems(answer, page(groupChats.get(roomId), field(fields, "timestamp"), count));
            }
            return r;
        }
        if (node.equals("feeds")) {
            return feeds(s, fields, answer, r);
        }
        if (node.equals("dropincall")) {
            // a request for drop-in permission from the target
            if (target < 0 || state.user(target) == null) {
                answer.add("item").set("return", "false").set("desc", "No such user.");
                return r;
            }
            synchronized (this) {
                Set<Integer> asking = dropinRequests.get(target);
                if (asking == null) {
                    asking = new LinkedHashSet<Integer>();
                    dropinRequests.put(target, asking);
                }
                asking.add(me);
            }
            state.notify(target, me, "dropin", state.user(me).userName + " asked to drop in on you.");
            notifyPerm(target, me, "fromme", "1");
            pushRoster(target, me);
            answer.add("item").set("return", "true").set("desc", target);
            return r;
        }
        if (node.equals("dropinmute")) {
            String value = field(fields, "dropmuteval");
            long nowSec = System.currentTimeMillis() / 1000;
            XmlNode item = answer.add("item");
            synchronized (this) {
                if (value == null || value.equals("get")) {
                    Long until = dropinMutedUntil.get(me);
                    if (until != null && until <= nowSec) {
                        dropinMutedUntil.remove(me);
                        until = null;
                    }
                    item.set("title", "drop in value").set("return", until != null ? "1" : "0")
                            .set("mute_time", until != null ? until : 0);
                } else {
                    int minutes = parseInt(value, 0);
                    if (minutes <= 0) {
                        dropinMutedUntil.remove(me);
                        item.set("title", "drop in unmuted").set("return", "1").set("mute_time", 0);
                    } else {
                        dropinMutedUntil.put(me, nowSec + minutes * 60L);
                        item.set("title", "drop in muted").set("return", "1").set("mute_time", minutes);
                    }
                }
            }
            return r;
        }
        return XmppServer.error(iq, "cancel", "item-not-found");
    }

    private static int parseInt(String s, int fallback) {
        return s != null && s.trim().matches("-?\\d{1,9}") ? Integer.parseInt(s.trim()) : fallback;
    }

    private void deleteChat(Session s, int other, Map<String, List<String>> fields, XmlNode command) {
        List<String> stamps = fields.containsKey("timestamp") ? fields.get("timestamp") : Collections.<String>emptyList();
        List<String> ids = fields.containsKey("messageid") ? fields.get("messageid") : Collections.<String>emptyList();
        synchronized (this) {
            List<Stored> list = chats.get(pair(s.userId, other));
            if (list != null) {
                for (Iterator<Stored> it = list.iterator(); it.hasNext(); ) {
                    Stored m = it.next();
                    if (stamps.contains(String.valueOf(m.timestamp)) || ids.contains(m.msgId)) {
                        it.remove();
                    }
                }
            }
        }
        if (other != s.userId) {
            // the other party's conversation loses them too
            XmlNode notice = new XmlNode("iq").set("type", "result").set("id", server.newId());
            notice.add("command").set("xmlns", COMMANDS).set("node", "11storage").set("action", "delete")
                    .set("status", "completed").add(command.child("x").copy());
            server.push(other, notice, String.valueOf(s.userId), "storage", null);
        }
    }

    private XmlNode perm(Session s, String action, Map<String, List<String>> fields, int target, XmlNode answer, XmlNode r) {
        int me = s.userId;
        if (target < 0 || state.user(target) == null) {
            answer.add("item").set("status", "failed").set("error", "item-not-found").set("desc", "No such user.");
            return r;
        }
        if (action.equals("get")) {
            answer.add("item").set("p_priv_call", grantValue(me, target, "p_priv_call"))
                    .set("p_pub_call", grantValue(me, target, "p_pub_call"))
                    .set("p_follow", grantValue(me, target, "p_follow"))
                    .set("p_priv_chat", grantValue(me, target, "p_priv_chat"))
                    .set("p_dropin", grantValue(me, target, "p_dropin"));
            return r;
        }
        String[] perms = String.valueOf(field(fields, "perm")).split(",");
        String[] values = String.valueOf(field(fields, "value")).split(",");
        if (perms.length != values.length) {
            answer.add("item").set("status", "failed").set("error", "bad-request").set("desc", "perm and value differ in length.");
            return r;
        }
        for (int i = 0; i < perms.length; i++) {
            String perm = perms[i].trim();
            boolean on = !values[i].trim().equals("0");
            if (perm.equals("p_follow")) {
                if (state.setFollow(me, target, on) && on) {
                    state.notify(target, me, "follow", state.user(me).userName + " follows you.");
                }
            } else if (perm.equals("p_dropin")) {
                synchronized (state) {
                    if (on) {
                        state.user(me).dropInOnMe.put(target, "1");
                    } else {
                        state.user(me).dropInOnMe.remove(target);
                    }
                }
                synchronized (this) {
                    Set<Integer> asking = dropinRequests.get(me);
                    if (asking != null) {
                        asking.remove(target);
                    }
                }
            } else if (perm.equals("p_priv_call") || perm.equals("p_pub_call") || perm.equals("p_priv_chat")) {
                setGrant(me, target, perm, on);
                if (perm.equals("p_pub_call")) {
                    synchronized (this) {
                        if (on) {
                            pubCallsOff.remove(me + ":" + target);
                        } else {
                            pubCallsOff.add(me + ":" + target);
                        }
                    }
                }
            } else {
                answer.add("item").set("status", "failed").set("error", "bad-request").set("desc", "Unknown permission " + perm);
                return r;
            }
            notifyPerm(target, me, perm, on ? "1" : "0");
        }
        pushRoster(me, target);
        pushRoster(target, me);
        answer.add("item").set("status", "success").set("desc", target);
        return r;
    }

    /**
     * A follow the web side recorded reaches both users' rosters, and the followed user hears of
     * it as a p_follow notification from the follower, as a follow made here does.
     */
    public void followChanged(int a, int b, boolean follow) {
        pushRoster(a, b);
        pushRoster(b, a);
        notifyPerm(b, a, "p_follow", follow ? "1" : "0");
        if (follow) {
            server.followed(a, b);
        }
    }

    /**
     * Tells a user that another changed a permission on it or asked it for drop-ins (perm_notf,
     * from the other, naming the user told).
     */
    private void notifyPerm(int user, int from, String perm, String toggle) {
        XmlNode iq = new XmlNode("iq").set("type", "result").set("id", server.newId());
        iq.add("query").set("xmlns", "perm_notf").add("notf").set("type", perm).set("user", user).set("toggle", toggle);
        server.push(user, iq, String.valueOf(from), "perm", null);
    }

    private XmlNode feeds(Session s, Map<String, List<String>> fields, XmlNode answer, XmlNode r) {
        String postType = field(fields, "post_type");
        int profile = parseInt(field(fields, "profile_user"), s.userId);
        int start = parseInt(field(fields, "start"), 0);
        int offset = parseInt(field(fields, "offset"), 20);
        List<Post> chosen = new ArrayList<Post>();
        List<Integer> following = state.followingOf(s.userId);
        synchronized (this) {
            for (int i = posts.size() - 1; i >= 0; i--) {
                Post p = posts.get(i);
                boolean take;
                if ("following".equals(postType)) {
                    take = following.contains(p.userId);
                } else if ("tagged".equals(postType)) {
                    take = p.tagged.contains(profile);
                } else if ("selfothers".equals(postType)) {
                    take = p.userId == profile || p.tagged.contains(profile);
                } else {
                    take = p.userId == profile;
                }
                if (take) {
                    chosen.add(p);
                }
            }
        }
        // offset is the last index of the page, not a count (start 0, offset 9: ten posts)
        for (int i = start; i < chosen.size() && i <= offset; i++) {
            Post p = chosen.get(i);
            BackendState.User u = state.user(p.userId);
            answer.add("item").set("body", p.body).set("fname", u.firstName).set("lname", u.lastName)
                    .set("ts", postTime(p.timestamp)).set("url1", u.profilePictureUrl).set("url2", u.canvasImageUrl)
                    .set("userid", p.userId).set("username", u.userName);
        }
        return r;
    }

    /** A post's time as the app reads it: "yyyy-MM-dd HH:mm:ss" (the stamps are in microseconds). */
    private static String postTime(long micros) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(micros / 1000));
    }

    // ---- call signalling -----------------------------------------------------------------------

    /**
     * A checkdropincall command: the sender gets "completed"; each other party gets the command
     * as an IQ result from the sender (the app listens to results only). The parties: the members
     * listed in the content field, else the addressed user, else (to oneself) the followers or
     * favourites for the drop-in kinds, else the host for joincall.
     */
    private XmlNode callSignal(Session s, XmlNode iq, XmlNode command, XmlNode r) {
        int me = s.userId;
        XmlNode content = field(command, "content");
        String type = content != null ? content.attr("type", "") : "";
        String callId = content != null ? content.attr("callid") : null;
        Set<Integer> to = new LinkedHashSet<Integer>();
        XmlNode members = content != null ? content.child("members") : null;
        if (members != null) {
            for (String id : members.text().split(",")) {
                if (id.trim().matches("\\d+")) {
                    to.add(Integer.parseInt(id.trim()));
                }
            }
        }
        int target = XmppServer.userId(iq.attr("to"));
        if (to.isEmpty()) {
            if (target >= 0 && target != me) {
                to.add(target);
            } else if (type.equals("dropinfollowers") || type.equals("publiccall") || type.equals("ppvpubliccall")) {
                to.addAll(state.followersOf(me));
                synchronized (this) {
                    CallRecord c = callId != null ? calls.get(callId) : null;
                    if (c != null) {
                        to.addAll(c.members);
                    }
                }
            } else if (type.equals("groupcall")) {
                // a private group's call: the group's members (its id is in the call's JSON)
                XmlNode value = content != null ? content.child("value") : null;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"groupid\"\\s*:\\s*\"([^\"]+)\"")
                        .matcher(value != null ? value.text() : "");
                BackendState.Group g = m.find() ? state.groups.get(m.group(1)) : null;
                if (g != null) {
                    synchronized (state) {
                        to.addAll(g.members);
                        to.add(g.ownerId);
                    }
                }
            } else if (type.equals("dropinfavorites") || type.equals("privategroupcallfav")) {
                synchronized (state) {
                    Set<Integer> fav = state.favorites.get(me);
                    if (fav != null) {
                        to.addAll(fav);
                    }
                }
            } else if (content != null && content.attr("hostid") != null && content.attr("hostid").matches("\\d+")) {
                to.add(Integer.parseInt(content.attr("hostid")));
            } else if (callId != null) {
                synchronized (this) {
                    CallRecord c = calls.get(callId);
                    if (c != null) {
                        to.addAll(c.members);
                        to.add(c.host);
                    }
                }
            }
        }
        to.remove(me);
        recordCall(me, type, content, callId, to);
        if (type.equals("ppvpubliccall") && content != null && "init".equals(content.attr("calltype"))) {
            Map<String, List<String>> fields = fields(command);
            synchronized (this) {
                CallRecord c = calls.get(callId);
                if (c != null) {
                    c.description = field(fields, "description") != null ? field(fields, "description") : "";
                    c.duration = field(fields, "duration") != null ? field(fields, "duration") : "0";
                }
            }
        }

        long nowSec = System.currentTimeMillis() / 1000;
        for (int other : to) {
            BackendState.User u = state.user(other);
            if (u == null || state.blockedBy(other).contains(me)) {
                continue;
            }
            if (type.endsWith("publiccall") && target == me
                    && "init".equals(content != null ? content.attr("calltype") : null)) {
                // a follower who muted public calls is not rung
                synchronized (this) {
                    Long until = publicMutedUntil.get(other);
                    if (until != null && until > nowSec) {
                        continue;
                    }
                }
            }
            if (type.startsWith("dropin") && !type.equals("dropin_state")) {
                synchronized (this) {
                    Long until = dropinMutedUntil.get(other);
                    if (until != null && until > nowSec) {
                        continue;
                    }
                    if (favoritesOnly.contains(other)) {
                        Set<Integer> fav = state.favorites.get(other);
                        if (fav == null || !fav.contains(me)) {
                            continue;
                        }
                    }
                }
            }
            XmlNode relay = new XmlNode("iq").set("type", "result").set("id", server.newId());
            XmlNode cmd = relay.add("command").set("xmlns", COMMANDS).set("node", "checkdropincall")
                    .set("sessionid", server.newId()).set("status", "executing");
            for (XmlNode c : command.children) {
                cmd.add(c.copy());
            }
            if (type.equals("ppvpubliccall") && cmd.child("x") != null) {
                // each viewer learns whether they paid for this host's pay-per-view calls
                boolean paid;
                synchronized (this) {
                    paid = ppvPaid.contains(other + ":" + me);
                }
                XmppServer.addField(cmd.child("x"), "grant_permission", null, paid ? "active" : "inactive");
            }
            server.push(other, relay, String.valueOf(me), null, s.resource);
            if (type.equals("noanswer")) {
                XmlNode missed = new XmlNode("message").set("type", "headline").set("id", server.newId());
                missed.add("missed").set("xmlns", "oncam:call:missed").set("callid", callId).set("from", me);
                server.push(other, missed, String.valueOf(me), null, null);
            }
        }
        if (type.equals("joincall") && content != null && "ppvpubliccall".equals(content.attr("calltype"))) {
            return ppvJoin(me, content, callId, r);
        }
        r.add("command").set("xmlns", COMMANDS).set("node", "checkdropincall").set("sessionid", server.newId())
                .set("status", "completed");
        return r;
    }

    /**
     * A viewer asks to join a pay-per-view call: the answer (not "completed", so the app reads it)
     * carries the call's description and minutes, and a payment-required error unless the viewer
     * paid for this host's calls.
     */
    private XmlNode ppvJoin(int me, XmlNode content, String callId, XmlNode r) {
        String hostId = content.attr("hostid", "");
        boolean paid;
        CallRecord c;
        synchronized (this) {
            paid = ppvPaid.contains(me + ":" + hostId);
            c = callId != null ? calls.get(callId) : null;
        }
        XmlNode x = r.child("command").set("status", "executing")
                .add("x").set("xmlns", "jabber:x:data").set("type", "result");
        x.add("field").set("var", "content").set("type", "joincall").set("calltype", "ppvpubliccall")
                .set("callid", callId).set("hostid", hostId).add("value");
        XmppServer.addField(x, "description", null, c != null ? c.description : "");
        XmppServer.addField(x, "duration", null, c != null ? c.duration : "0");
        if (!paid) {
            r.add("error").set("type", "auth").add("payment-required").set("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        }
        return r;
    }

    /** Keeps the call history: invites open a call, accepts/rejects/ends mark it. */
    private synchronized void recordCall(int me, String type, XmlNode content, String callId, Set<Integer> parties) {
        if (callId == null || callId.length() == 0) {
            return;
        }
        CallRecord c = calls.get(callId);
        if (type.equals("call") || type.equals("dropin") || type.equals("groupcall") || type.startsWith("dropin")
                && !type.equals("dropin_state") || type.equals("callinvite") || type.endsWith("publiccall")
                && "init".equals(content != null ? content.attr("calltype") : null) || type.startsWith("privategroupcall")
                && "init".equals(content != null ? content.attr("calltype") : null)) {
            if (c == null) {
                c = new CallRecord();
                c.callId = callId;
                c.host = me;
                c.type = type;
                c.timestamp = System.currentTimeMillis() * 1000;
                calls.put(callId, c);
                c.members.addAll(parties);
                callPresence(c, null);
            }
            c.members.addAll(parties);
            return;
        }
        if (c == null) {
            return;
        }
        if (type.equals("acceptcall") || type.equals("joincall")) {
            c.answered.add(me);
            c.members.add(me);
        } else if (type.equals("rejectcall")) {
            c.rejected.add(me);
        } else if (type.equals("endcall") || "end".equals(content != null ? content.attr("calltype") : null)) {
            if (!c.ended && c.host > 0) {
                c.ended = true;
                for (int m : c.members) {
                    storeCallLog(c, m);
                }
                callPresence(c, "unavailable");
            }
        }
    }

    /**
     * The call as a presence from its host (namespace oncam:call:history) to the host and the
     * parties: available while it is live, unavailable when it ended. The app files it as a
     * history entry naming the host, so the host of a 1:1 call or drop-in is not sent his own.
     */
    private void callPresence(CallRecord c, String type) {
        BackendState.User host = state.user(c.host);
        if (host == null) {
            return;
        }
        XmlNode p = new XmlNode("presence").set("id", server.newId()).set("type", type);
        XmlNode call = p.add("call").set("xmlns", "oncam:call:history").set("callid", c.callId).set("calltype", c.type)
                .set("host", c.host).set("host_firstname", host.firstName).set("host_lastname", host.lastName)
                .set("host_username", host.userName).set("groupname", c.groupName).set("avatar", host.profilePictureUrl);
        for (int m : c.members) {
            BackendState.User mu = state.user(m);
            if (mu != null) {
                call.add("member").set("id", m).set("firstname", mu.firstName).set("lastname", mu.lastName);
            }
        }
        Set<Integer> to = new LinkedHashSet<Integer>(c.members);
        if (!c.type.equals("call") && !c.type.equals("dropin")) {
            to.add(c.host);
        }
        for (int m : to) {
            server.push(m, p, String.valueOf(c.host), null, null);
        }
    }

    /** The call's line in the 1:1 history between host and member (subtype calllog). */
    private void storeCallLog(CallRecord c, int member) {
        Stored s = new Stored();
        s.msgId = "call" + c.callId + "-" + member;
        s.from = c.host;
        s.stype = "calllog";
        s.timestamp = now();
        String status = c.answered.contains(member) ? "answered" : c.rejected.contains(member) ? "rejected" : "missed";
        s.body = "{\"callid\":\"" + c.callId + "\",\"caller\":\"" + c.host + "\",\"receiver\":\"" + member
                + "\",\"calltype\":\"" + c.type + "\",\"timestamp\":\"" + c.timestamp + "\",\"status\":\"" + status + "\"}";
        List<Stored> list = chats.get(pair(c.host, member));
        if (list == null) {
            list = new ArrayList<Stored>();
            chats.put(pair(c.host, member), list);
        }
        list.add(s);
    }

    /**
     * A recording message: a stop carrying its file joins the sender's auto-recordings and
     * videos.
     */
    void recording(int from, XmlNode m) {
        XmlNode stop = m.child("recordingstop");
        if (stop == null || stop.childText("filename") == null) {
            return;
        }
        addRecording(from, stop.childText("uploadid"), m.attr("callid", ""), stop.childText("filename"),
                stop.childText("len"));
        state.addVideo(from, "Recording " + stop.childText("uploadid"), stop.childText("filename"),
                stop.childText("len") != null ? stop.childText("len") : "0");
    }

    synchronized void addRecording(int host, String uploadId, String callId, String files, String len) {
        Recording rec = new Recording();
        rec.id = uploadId;
        rec.callId = callId;
        rec.hostId = host;
        rec.files = files != null ? files : "";
        rec.len = len != null ? len : "0";
        rec.timestamp = now();
        recordings.add(rec);
    }
}
