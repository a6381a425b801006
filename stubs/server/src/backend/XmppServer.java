/*
 * Stands in for the app's XMPP server (the maker's, which can't be had): one plain-TCP XMPP
 * server on loopback for every domain name the app uses (they are all aliases of it); a domain
 * whose first label names a service (conference, perm, forward, storage, ...) is one of its
 * components. User JID = <numeric user id>@<any alias>. Stream, SASL PLAIN checked against the
 * jabberPassword the web login hands out, resource binding, session, presence to followers,
 * message routing (chat, groupchat, headline) with stored 1:1 and group history, MUC rooms on the
 * state's groups, ping; the app's own namespaces and ad-hoc command nodes are answered by
 * XmppServices from the shared BackendState.
 *
 * Started by BackendServer beside the web side; in-process: XmppServer.start(port, state).
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class XmppServer {

    public static final int DEFAULT_PORT = 5222;
    /** The MUC domain the app's group-chat handling checks for literally. */
    static final String ROOM_DOMAIN = "conference.messaging.example";
    /** First labels that make a domain one of the server's components. */
    static final Set<String> COMPONENTS = new HashSet<String>(Arrays.asList("conference", "perm", "forward",
            "storage", "files", "stream", "posts", "mute", "dropincall", "calls", "feeds", "pictures", "snap",
            "access"));

    final BackendState state;
    final XmppServices services;
    private final ServerSocket listener;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    /** MUC rooms by room id (the state's group id). */
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    /** user id -> chat messages waiting for it */
    private final Map<Integer, List<XmlNode>> offline = new LinkedHashMap<Integer, List<XmlNode>>();
    private final AtomicInteger nextPacket = new AtomicInteger(1);
    private volatile boolean running = true;

    private XmppServer(ServerSocket listener, BackendState state) {
        this.listener = listener;
        this.state = state;
        this.services = new XmppServices(this);
        state.webFollowListener = services;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) over the given state. */
    public static XmppServer start(int port, BackendState state) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final XmppServer server = new XmppServer(socket, state);
        Thread accept = new Thread(new Runnable() {
            public void run() {
                server.acceptLoop();
            }
        }, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() {
        running = false;
        if (state.webFollowListener == services) {
            state.webFollowListener = null;
        }
        try {
            listener.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Session s = new Session(listener.accept());
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        s.run();
                    }
                }, "xmpp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    String newId() {
        return "srv" + nextPacket.getAndIncrement();
    }

    // ---- addresses -------------------------------------------------------------------------

    static String node(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/');
        if (at < 0 || (slash >= 0 && slash < at)) {
            return null;
        }
        return jid.substring(0, at);
    }

    static String domain(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        return jid.substring(at + 1, slash >= 0 ? slash : jid.length());
    }

    static String resource(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        return slash >= 0 ? jid.substring(slash + 1) : null;
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/', jid.indexOf('@') + 1);
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    /** The component a domain names ("conference", "perm", ...), or null for the server itself. */
    static String component(String domain) {
        int dot = domain.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String first = domain.substring(0, dot);
        return COMPONENTS.contains(first) ? first : null;
    }

    /** The base alias of a domain: without its component label. */
    static String baseDomain(String domain) {
        return component(domain) != null ? domain.substring(domain.indexOf('.') + 1) : domain;
    }

    static int userId(String jid) {
        String n = node(jid);
        if (n == null || !n.matches("\\d{1,9}")) {
            return -1;
        }
        return Integer.parseInt(n);
    }

    // ---- sessions and delivery ---------------------------------------------------------------

    List<Session> sessionsOf(int userId) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.userId == userId && s.bound) {
                list.add(s);
            }
        }
        return list;
    }

    boolean isOnline(int userId) {
        for (Session s : sessionsOf(userId)) {
            if (s.available) {
                return true;
            }
        }
        return false;
    }

    /** The JID of a user as seen by a session (in the alias that session uses). */
    static String jidFor(int userId, Session viewer) {
        return userId + "@" + (viewer != null ? viewer.domain : "xmpp.example");
    }

    /**
     * Delivers a stanza to a user: to the named resource if it is connected, else to all of the
     * user's bound sessions (messages and result IQs). The "to" is set per session. Returns how
     * many sessions got it.
     */
    int deliver(int userId, String resource, XmlNode stanza) {
        List<Session> targets = sessionsOf(userId);
        int n = 0;
        for (Session s : targets) {
            if (resource != null && resource.equals(s.resource)) {
                XmlNode copy = stanza.copy();
                copy.set("to", s.fullJid());
                s.send(copy);
                return 1;
            }
        }
        for (Session s : targets) {
            XmlNode copy = stanza.copy();
            copy.set("to", s.fullJid());
            s.send(copy);
            n++;
        }
        return n;
    }

    /** Sends a server-made stanza to every session of a user with "from" in that session's alias. */
    void push(int userId, XmlNode stanza, String fromNode, String fromComponent, String fromResource) {
        for (Session s : sessionsOf(userId)) {
            XmlNode copy = stanza.copy();
            String from = (fromNode != null ? fromNode + "@" : "")
                    + ("conference".equals(fromComponent) ? ROOM_DOMAIN
                    : (fromComponent != null ? fromComponent + "." : "") + s.domain)
                    + (fromResource != null ? "/" + fromResource : "");
            copy.set("from", from);
            copy.set("to", s.fullJid());
            s.send(copy);
        }
    }

    static XmlNode result(XmlNode iq) {
        XmlNode r = new XmlNode("iq");
        r.set("type", "result");
        r.set("id", iq.attr("id"));
        r.set("from", iq.attr("to"));
        r.set("to", iq.attr("from"));
        return r;
    }

    static XmlNode error(XmlNode stanza, String type, String condition) {
        XmlNode r = new XmlNode(stanza.local());
        r.set("type", "error");
        r.set("id", stanza.attr("id"));
        r.set("from", stanza.attr("to"));
        r.set("to", stanza.attr("from"));
        for (XmlNode c : stanza.children) {
            r.children.add(c.copy());
        }
        XmlNode e = r.add("error").set("type", type);
        e.add(condition).set("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        return r;
    }

    // ---- one client connection -----------------------------------------------------------------

    class Session {
        final Socket socket;
        private Writer out;
        int userId = -1;
        String domain = "xmpp.example";
        String resource;
        boolean authenticated;
        boolean bound;
        boolean available;
        /** Rooms this session is in: room id -> nick. */
        final Map<String, String> joined = new LinkedHashMap<String, String>();
        /** room id -> the MUC domain this session addressed it by */
        final Map<String, String> roomDomains = new LinkedHashMap<String, String>();

        Session(Socket socket) {
            this.socket = socket;
        }

        String fullJid() {
            return userId + "@" + domain + "/" + resource;
        }

        String bareJid() {
            return userId + "@" + domain;
        }

        synchronized void sendRaw(String text) {
            try {
                out.write(text);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(XmlNode stanza) {
            sendRaw(stanza.toXml());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        void run() {
            sessions.add(this);
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XmlNode.StreamReader reader = new XmlNode.StreamReader(
                        new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                XmlNode stanza;
                while ((stanza = reader.next()) != null) {
                    try {
                        handle(stanza);
                    } catch (RuntimeException e) {
                        // one bad stanza fails alone
                        e.printStackTrace();
                        if (stanza.local().equals("iq") && !"result".equals(stanza.attr("type"))
                                && !"error".equals(stanza.attr("type"))) {
                            send(error(stanza, "wait", "internal-server-error"));
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                sessions.remove(this);
                close();
                ended();
            }
        }

        private void openStream(XmlNode header) {
            if (header.attr("to") != null && header.attr("to").length() > 0) {
                domain = baseDomain(header.attr("to"));
            }
            StringBuilder b = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0' from='" + domain
                    + "' id='" + newId() + "'><stream:features>");
            if (!authenticated) {
                b.append("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism>"
                        + "</mechanisms>");
            } else {
                b.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            }
            b.append("</stream:features>");
            sendRaw(b.toString());
        }

        private void auth(XmlNode auth) {
            String user = null;
            String password = null;
            if ("PLAIN".equals(auth.attr("mechanism"))) {
                try {
                    String[] parts = new String(Base64.getDecoder().decode(auth.text().trim()), StandardCharsets.UTF_8)
                            .split("\u0000", -1);
                    if (parts.length == 3) {
                        user = parts[1];
                        password = parts[2];
                    }
                } catch (IllegalArgumentException e) {
                    user = null;
                }
            }
            if (user != null && user.indexOf('@') > 0) {
                user = user.substring(0, user.indexOf('@'));
            }
            if (user != null && user.matches("\\d{1,9}")
                    && state.checkJabberPassword(Integer.parseInt(user), password)) {
                userId = Integer.parseInt(user);
                authenticated = true;
                sendRaw("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            } else {
                sendRaw("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            }
        }

        private void handle(XmlNode stanza) {
            String name = stanza.local();
            if (name.equals("stream")) {
                openStream(stanza);
                return;
            }
            if (name.equals("auth")) {
                auth(stanza);
                return;
            }
            if (!authenticated) {
                sendRaw("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>"
                        + "</stream:stream>");
                close();
                return;
            }
            if (name.equals("iq") && !bound) {
                bind(stanza);
                return;
            }
            // the sender is always this session
            stanza.set("from", fullJid());
            if (name.equals("iq")) {
                iq(this, stanza);
            } else if (name.equals("message")) {
                message(this, stanza);
            } else if (name.equals("presence")) {
                presence(this, stanza);
            }
        }

        private void bind(XmlNode iq) {
            XmlNode bind = iq.child("bind");
            if (bind == null) {
                send(error(iq, "auth", "not-authorized"));
                return;
            }
            String res = bind.childText("resource");
            resource = res != null && res.trim().length() > 0 ? res.trim() : "AND";
            // a new connection with the same resource replaces the old one; the user's sessions
            // on other devices (other resources) are told by a logout headline
            for (Session s : sessionsOf(userId)) {
                if (s != this && resource.equals(s.resource)) {
                    s.close();
                } else if (s != this) {
                    s.send(new XmlNode("message").set("type", "headline").set("subtype", "logout")
                            .set("id", newId()).set("from", s.domain));
                }
            }
            bound = true;
            XmlNode r = new XmlNode("iq").set("type", "result").set("id", iq.attr("id"));
            r.add("bind").set("xmlns", "urn:ietf:params:xml:ns:xmpp-bind").addText("jid", fullJid());
            send(r);
            state.setOnline(userId, true);
        }

        private void ended() {
            if (!bound) {
                return;
            }
            for (String roomId : new ArrayList<String>(joined.keySet())) {
                leaveRoom(this, roomId);
            }
            if (available) {
                available = false;
                broadcastPresence(this, new XmlNode("presence").set("type", "unavailable"));
            }
            if (sessionsOf(userId).isEmpty()) {
                state.setOnline(userId, false);
            }
        }
    }

    // ---- iq ------------------------------------------------------------------------------------

    void iq(Session s, XmlNode iq) {
        String to = iq.attr("to");
        String type = iq.attr("type", "get");
        XmlNode child = iq.children.isEmpty() ? null : iq.children.get(0);
        String comp = to != null ? component(domain(to)) : null;
        int target = userId(to);
        if ((type.equals("result") || type.equals("error")) && to != null && target >= 0 && comp == null) {
            // answers to IQs a client got from another client
            deliver(target, resource(to), iq);
            return;
        }
        if (type.equals("result") || type.equals("error")) {
            return; // answers to the server's own pings and pushes
        }
        if (child == null) {
            s.send(error(iq, "modify", "bad-request"));
            return;
        }
        if (comp == null && target >= 0 && target != s.userId
                && !"http://jabber.org/protocol/commands".equals(child.ns())
                && !"http://jabber.org/protocol/lastactive".equals(child.ns())) {
            // a client-to-client request
            if (deliver(target, resource(to), iq) == 0) {
                s.send(error(iq, "cancel", "service-unavailable"));
            }
            return;
        }
        String ns = child.ns();
        if (child.local().equals("session")) {
            s.send(result(iq));
        } else if (child.local().equals("ping")) {
            s.send(result(iq));
        } else if ("conference".equals(comp) && (ns.startsWith("http://jabber.org/protocol/muc#owner")
                || ns.equals("http://jabber.org/protocol/muc#admin"))) {
            mucAdmin(s, iq, child);
        } else {
            XmlNode answer = services.answer(s, iq, child, comp);
            s.send(answer != null ? answer : error(iq, "cancel", "feature-not-implemented"));
        }
    }

    // ---- presence ------------------------------------------------------------------------------

    void presence(Session s, XmlNode p) {
        String to = p.attr("to");
        String type = p.attr("type", "available");
        if (to != null && "conference".equals(component(domain(to)))) {
            roomPresence(s, p);
            return;
        }
        if (to != null) {
            int target = userId(to);
            if (type.startsWith("subscribe") || type.startsWith("unsubscribe")) {
                return; // subscriptions follow the follow graph (the web side)
            }
            if (target >= 0) {
                deliver(target, resource(to), p);
            }
            return;
        }
        if (type.equals("available") || type.equals("unavailable")) {
            boolean first = !s.available && type.equals("available");
            s.available = type.equals("available");
            // online from the bind until the user's sessions all say unavailable
            state.setOnline(s.userId, isOnline(s.userId));
            broadcastPresence(s, p);
            if (first) {
                flushOffline(s);
                // the presences of those this user follows
                for (int other : state.followingOf(s.userId)) {
                    presenceOf(other, s);
                }
            }
        }
    }

    /** The available sessions of a user, as presences to the given session. */
    private void presenceOf(int other, Session s) {
        for (Session o : sessionsOf(other)) {
            if (o.available) {
                XmlNode op = new XmlNode("presence").set("from", jidFor(other, s) + "/" + o.resource);
                op.set("to", s.fullJid());
                s.send(op);
            }
        }
    }

    /** A new follow: the follower's sessions learn whether the followed user is online. */
    void followed(int follower, int followed) {
        for (Session s : sessionsOf(follower)) {
            presenceOf(followed, s);
        }
    }

    /** A user's availability goes to its followers and to its own other sessions. */
    void broadcastPresence(Session s, XmlNode p) {
        Set<Integer> audience = new HashSet<Integer>(state.followersOf(s.userId));
        audience.addAll(state.friendsOf(s.userId));
        audience.add(s.userId);
        for (int other : audience) {
            for (Session o : sessionsOf(other)) {
                if (o == s) {
                    continue;
                }
                XmlNode copy = p.copy();
                copy.set("from", s.userId + "@" + o.domain + "/" + s.resource);
                copy.set("to", o.fullJid());
                o.send(copy);
            }
        }
    }

    // ---- messages ------------------------------------------------------------------------------

    void message(Session s, XmlNode m) {
        String to = m.attr("to");
        if (to == null) {
            return;
        }
        String type = m.attr("type", "normal");
        String comp = component(domain(to));
        if ("conference".equals(comp)) {
            roomMessage(s, m);
            return;
        }
        if (comp != null) {
            services.componentMessage(s, m, comp);
            return;
        }
        int target = userId(to);
        if (target < 0) {
            if ("avatar".equals(m.attr("subtype")) && m.child("body") != null) {
                // a new profile picture: the followers hear of it as a headline from the user
                XmlNode headline = new XmlNode("message").set("type", "headline").set("id", newId());
                headline.addText("body", m.childText("body"));
                for (int follower : state.followersOf(s.userId)) {
                    push(follower, headline, String.valueOf(s.userId), null, null);
                }
            }
            return;
        }
        if (state.blockedBy(target).contains(s.userId)) {
            return;
        }
        if (m.attr("id") == null) {
            m.set("id", newId());
        }
        if (type.equals("chat") && m.child("active", "http://jabber.org/protocol/chatstates") != null) {
            services.markRead(target, s.userId);
        }
        if (type.equals("chat") && m.child("body") != null) {
            String subtype = m.attr("subtype");
            services.storeChat(s.userId, target, m);
            boolean delivered = deliver(target, resource(to), m) > 0;
            if (!delivered && !"post".equals(subtype)) {
                synchronized (offline) {
                    List<XmlNode> queue = offline.get(target);
                    if (queue == null) {
                        queue = new ArrayList<XmlNode>();
                        offline.put(target, queue);
                    }
                    queue.add(m.copy());
                }
                // a user not signed in to XMPP hears of the message by push
                state.push(target, s.userId, "text_message", m.childText("body"), "0");
            }
            if (delivered) {
                services.markDelivered(s.userId, target, m.attr("id"));
            }
            // the sender's own copy tells it the message is stored (ack 0) or delivered (ack 1)
            XmlNode ack = m.copy();
            ack.set("from", s.bareJid()).set("ack", delivered ? "1" : "0").set("dest", bare(to));
            deliver(s.userId, null, ack);
            return;
        }
        if ("recording".equals(m.attr("subtype"))) {
            services.recording(s.userId, m);
        }
        deliver(target, resource(to), m);
    }

    /** Chat messages that found no session, given out at the user's next available presence. */
    void flushOffline(Session s) {
        List<XmlNode> queue;
        synchronized (offline) {
            queue = offline.remove(s.userId);
        }
        if (queue == null) {
            return;
        }
        for (XmlNode m : queue) {
            int from = userId(m.attr("from"));
            m.set("from", from + "@" + s.domain + "/" + resource(m.attr("from")));
            m.set("to", s.fullJid());
            s.send(m);
            services.markDelivered(from, s.userId, m.attr("id"));
        }
    }

    // ---- MUC -----------------------------------------------------------------------------------

    /** A MUC room's live part; its lasting part is the state's group of the same id. */
    static class Room {
        final String id;
        String subject = "";
        String description = "";
        boolean isPublic;
        /** a private group's room: only its members join and talk */
        boolean membersOnly;
        String participantPermission = "";
        String viewerPermission = "";
        /** occupant session -> nick */
        final Map<Session, String> occupants = new LinkedHashMap<Session, String>();
        /** user id -> muted until (epoch seconds, or "INF" for ever) */
        final Map<Integer, String> muted = new LinkedHashMap<Integer, String>();

        Room(String id) {
            this.id = id;
        }
    }

    Room room(String id) {
        synchronized (rooms) {
            Room r = rooms.get(id);
            if (r == null && state.groups.containsKey(id)) {
                // a group made elsewhere (the web side's v4_createGroup): a private group
                r = new Room(id);
                r.membersOnly = true;
                rooms.put(id, r);
            }
            return r;
        }
    }

    /** Creates the room and its group; the creator owns it. */
    Room createRoom(String id, int ownerId) {
        synchronized (state) {
            BackendState.Group g = state.groups.get(id);
            if (g == null) {
                g = new BackendState.Group();
                g.id = id;
                g.ownerId = ownerId;
                g.name = id;
                state.groups.put(id, g);
            }
            g.members.add(ownerId);
        }
        Room r = room(id);
        // a room its first occupant makes stays open until it is configured members-only
        r.membersOnly = false;
        return r;
    }

    String affiliation(String roomId, int userId) {
        BackendState.Group g = state.groups.get(roomId);
        if (g == null) {
            return "none";
        }
        if (g.ownerId == userId) {
            return "owner";
        }
        return g.members.contains(userId) ? "member" : "none";
    }

    /**
     * A room's bare JID as a session sees it: a private group's in the MUC domain the app's
     * group-chat handling looks for; another (live chat) room's in the domain it joined by, else
     * in that same one.
     */
    String roomJid(String roomId, Session viewer) {
        Room r;
        synchronized (rooms) {
            r = rooms.get(roomId);
        }
        String d = viewer != null && (r == null || !r.membersOnly) ? viewer.roomDomains.get(roomId) : null;
        return roomId + "@" + (d != null ? d : ROOM_DOMAIN);
    }

    private XmlNode occupantPresence(Room room, Session occupant, String nick, Session viewer, String type) {
        XmlNode p = new XmlNode("presence");
        p.set("from", roomJid(room.id, viewer) + "/" + nick);
        if (type != null) {
            p.set("type", type);
        }
        String aff = affiliation(room.id, occupant.userId);
        XmlNode x = p.add("x").set("xmlns", "http://jabber.org/protocol/muc#user");
        x.add("item").set("affiliation", aff)
                .set("role", type != null ? "none" : aff.equals("owner") ? "moderator" : "participant")
                .set("jid", occupant.fullJid());
        return p;
    }

    void roomPresence(Session s, XmlNode p) {
        String to = p.attr("to");
        String roomId = node(to);
        String nick = resource(to);
        if (roomId == null) {
            return;
        }
        if (nick == null || nick.length() == 0) {
            nick = String.valueOf(s.userId);
        }
        if ("unavailable".equals(p.attr("type"))) {
            leaveRoom(s, roomId);
            return;
        }
        boolean created = false;
        boolean live;
        synchronized (rooms) {
            live = rooms.containsKey(roomId);
        }
        Room room = room(roomId);
        if (room == null) {
            room = createRoom(roomId, s.userId);
            created = true;
            // a call's chat room (the app names them temporaryroom<owner><target><type>) is open
            // to the call's viewers
            room.isPublic = roomId.startsWith("temporaryroom");
        } else if (!live && affiliation(roomId, s.userId).equals("owner")) {
            // a group the web side made (v4_createGroup) gets its room at its owner's first join
            created = true;
        }
        XmlNode muc = p.child("x", "http://jabber.org/protocol/muc");
        boolean byQr = muc != null && muc.child("qr_pass") != null;
        if (room.membersOnly && !byQr && affiliation(roomId, s.userId).equals("none")) {
            // a private group lets in its members only (or one who joins by its QR code)
            XmlNode refused = error(p, "auth", "registration-required");
            refused.set("from", to).set("to", s.fullJid());
            s.send(refused);
            return;
        }
        if (byQr) {
            // a join by QR code makes the joiner a member (before the room tells of the joiner)
            synchronized (state) {
                state.groups.get(roomId).members.add(s.userId);
            }
        }
        synchronized (room) {
            if (!room.occupants.containsKey(s)) {
                for (Map.Entry<Session, String> e : room.occupants.entrySet()) {
                    // others see the newcomer; the newcomer sees them
                    XmlNode toOther = occupantPresence(room, s, nick, e.getKey(), null);
                    toOther.set("to", e.getKey().fullJid());
                    e.getKey().send(toOther);
                    XmlNode toNew = occupantPresence(room, e.getKey(), e.getValue(), s, null);
                    toNew.set("to", s.fullJid());
                    s.send(toNew);
                }
            }
            room.occupants.put(s, nick);
            s.joined.put(roomId, nick);
            s.roomDomains.put(roomId, domain(to));
        }
        XmlNode self = occupantPresence(room, s, nick, s, null);
        self.set("from", to);
        self.set("to", s.fullJid());
        XmlNode x = self.child("x");
        if (created) {
            x.add("status").set("code", "201");
        }
        x.add("status").set("code", "110");
        if (byQr) {
            self.add("qr_pass_success").set("xmlns", "jabber:client");
        }
        s.send(self);
        XmlNode subject = new XmlNode("message").set("type", "groupchat").set("id", newId());
        subject.set("from", roomJid(roomId, s)).set("to", s.fullJid());
        subject.addText("subject", room.subject);
        s.send(subject);
    }

    void leaveRoom(Session s, String roomId) {
        Room room = room(roomId);
        String nick = s.joined.remove(roomId);
        if (room == null || nick == null) {
            return;
        }
        synchronized (room) {
            room.occupants.remove(s);
            for (Session o : room.occupants.keySet()) {
                XmlNode p = occupantPresence(room, s, nick, o, "unavailable");
                p.set("to", o.fullJid());
                o.send(p);
            }
        }
        XmlNode self = occupantPresence(room, s, nick, s, "unavailable");
        self.set("to", s.fullJid());
        s.send(self);
    }

    /** Sends a stanza from the room (or room/nick) to every occupant, each in its own alias. */
    void roomBroadcast(Room room, XmlNode stanza, String nick) {
        roomBroadcast(room, stanza, nick, null);
    }

    /** As above; the sender, when given, gets its copy from the room address it sent to. */
    void roomBroadcast(Room room, XmlNode stanza, String nick, Session sender) {
        List<Session> list;
        synchronized (room) {
            list = new ArrayList<Session>(room.occupants.keySet());
        }
        for (Session o : list) {
            XmlNode copy = stanza.copy();
            String jid = o == sender ? room.id + "@" + domain(stanza.attr("to")) : roomJid(room.id, o);
            copy.set("from", jid + (nick != null ? "/" + nick : ""));
            copy.set("to", o.fullJid());
            o.send(copy);
        }
    }

    void roomMessage(Session s, XmlNode m) {
        String roomId = node(m.attr("to"));
        Room room = roomId != null ? room(roomId) : null;
        if (room == null) {
            s.send(error(m, "cancel", "item-not-found"));
            return;
        }
        if (room.membersOnly && affiliation(roomId, s.userId).equals("none")) {
            // only members talk in (or invite to) a private group
            s.send(error(m, "auth", "forbidden"));
            return;
        }
        XmlNode invite = null;
        XmlNode x = m.child("x", "http://jabber.org/protocol/muc#user");
        if (x != null) {
            invite = x.child("invite");
        }
        if (invite != null) {
            // an invitation makes the invitee a member and reaches it from the room
            int invitee = userId(invite.attr("to"));
            if (invitee >= 0) {
                synchronized (state) {
                    state.groups.get(roomId).members.add(invitee);
                }
                XmlNode msg = new XmlNode("message").set("id", newId());
                XmlNode ux = msg.add("x").set("xmlns", "http://jabber.org/protocol/muc#user");
                XmlNode inv = ux.add("invite");
                inv.set("from", s.bareJid());
                if (invite.childText("reason") != null) {
                    inv.addText("reason", invite.childText("reason"));
                }
                push(invitee, msg, roomId, "conference", null);
                services.memberChange(room, invitee, "member_add");
            }
            return;
        }
        String nick = s.joined.get(roomId);
        if (nick == null) {
            nick = String.valueOf(s.userId);
        }
        if (!"groupchat".equals(m.attr("type"))) {
            // a private message to one occupant
            String toNick = resource(m.attr("to"));
            synchronized (room) {
                for (Map.Entry<Session, String> e : room.occupants.entrySet()) {
                    if (e.getValue().equals(toNick)) {
                        XmlNode copy = m.copy();
                        copy.set("from", roomJid(roomId, e.getKey()) + "/" + nick);
                        copy.set("to", e.getKey().fullJid());
                        e.getKey().send(copy);
                    }
                }
            }
            return;
        }
        if (m.child("subject") != null) {
            room.subject = m.childText("subject");
            synchronized (state) {
                state.groups.get(roomId).name = room.subject;
            }
        } else if (m.child("body") != null) {
            services.storeGroup(room, s.userId, m);
        }
        if (m.attr("id") == null) {
            m.set("id", newId());
        }
        // a subject change is confirmed to its sender in the room address it used (the app's
        // MultiUserChat waits for that echo)
        roomBroadcast(room, m, nick, m.child("subject") != null ? s : null);
    }

    /** muc#owner (configuration form, destroy) and muc#admin (membership). */
    void mucAdmin(Session s, XmlNode iq, XmlNode query) {
        String roomId = node(iq.attr("to"));
        Room room = roomId != null ? room(roomId) : null;
        if (room == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        String aff = affiliation(roomId, s.userId);
        boolean owner = aff.equals("owner");
        XmlNode answer = result(iq);
        BackendState.Group g = state.groups.get(roomId);
        if (query.ns().equals("http://jabber.org/protocol/muc#owner")) {
            if (iq.attr("type").equals("get")) {
                XmlNode q = answer.add("query").set("xmlns", query.ns());
                XmlNode form = q.add("x").set("xmlns", "jabber:x:data").set("type", "form");
                form.addText("title", "Configuration for " + roomId);
                addField(form, "FORM_TYPE", "hidden", "http://jabber.org/protocol/muc#roomconfig");
                addField(form, "muc#roomconfig_roomname", "text-single", g.name);
                addField(form, "muc#roomconfig_roomdesc", "text-single", room.description);
                addField(form, "muc#roomconfig_persistentroom", "boolean", "1");
                addField(form, "muc#roomconfig_publicroom", "boolean", room.isPublic ? "1" : "0");
                addField(form, "muc#roomconfig_membersonly", "boolean", room.membersOnly ? "1" : "0");
                addField(form, "muc#roomconfig_changesubject", "boolean", "1");
                s.send(answer);
                return;
            }
            if (!owner) {
                s.send(error(iq, "auth", "forbidden"));
                return;
            }
            XmlNode destroy = query.child("destroy");
            if (destroy != null) {
                destroyRoom(room, destroy.childText("reason"));
                s.send(answer);
                return;
            }
            // the answer names its namespace (the app tells a configured room by it)
            answer.add("query").set("xmlns", query.ns());
            XmlNode form = query.child("x", "jabber:x:data");
            if (form != null) {
                for (XmlNode f : form.children) {
                    String var = f.attr("var", "");
                    String value = f.childText("value");
                    if (value == null) {
                        continue;
                    }
                    if (var.equals("muc#roomconfig_roomname")) {
                        g.name = value;
                    } else if (var.equals("muc#roomconfig_roomdesc")) {
                        room.description = value;
                    } else if (var.equals("muc#roomconfig_publicroom")) {
                        room.isPublic = value.equals("1") || value.equals("true");
                    } else if (var.equals("muc#roomconfig_membersonly")) {
                        room.membersOnly = value.equals("1") || value.equals("true");
                    }
                }
            }
            s.send(answer);
            return;
        }
        // muc#admin
        XmlNode item = query.child("item");
        if (iq.attr("type").equals("get")) {
            XmlNode q = answer.add("query").set("xmlns", query.ns());
            for (int member : g.members) {
                q.add("item").set("jid", jidFor(member, s)).set("affiliation", affiliation(roomId, member));
            }
            s.send(answer);
            return;
        }
        if (item == null || !(owner || userId(item.attr("jid")) == s.userId)) {
            s.send(error(iq, "auth", "forbidden"));
            return;
        }
        int who = userId(item.attr("jid"));
        String to = item.attr("affiliation", "none");
        if (who >= 0) {
            synchronized (state) {
                if (to.equals("none") || to.equals("outcast")) {
                    g.members.remove(who);
                } else {
                    g.members.add(who);
                }
            }
            services.memberChange(room, who, to.equals("none") || to.equals("outcast") ? "member_remove" : "member_add");
            if (to.equals("none") || to.equals("outcast")) {
                kick(room, who);
            }
        }
        s.send(answer);
    }

    /** A removed member's sessions leave the room with an unavailable presence of affiliation none. */
    void kick(Room room, int who) {
        for (Session o : sessionsOf(who)) {
            String nick = o.joined.get(room.id);
            if (nick != null) {
                leaveRoom(o, room.id);
            } else {
                XmlNode p = occupantPresence(room, o, String.valueOf(who), o, "unavailable");
                p.set("to", o.fullJid());
                o.send(p);
            }
        }
    }

    void destroyRoom(Room room, String reason) {
        List<Session> list;
        synchronized (room) {
            list = new ArrayList<Session>(room.occupants.keySet());
            room.occupants.clear();
        }
        for (Session o : list) {
            o.joined.remove(room.id);
            XmlNode p = new XmlNode("presence").set("type", "unavailable");
            p.set("from", roomJid(room.id, o) + "/" + o.userId);
            p.set("to", o.fullJid());
            XmlNode x = p.add("x").set("xmlns", "http://jabber.org/protocol/muc#user");
            x.add("item").set("affiliation", "none").set("role", "none");
            XmlNode d = x.add("destroy");
            if (reason != null) {
                d.addText("reason", reason);
            }
            o.send(p);
        }
        synchronized (rooms) {
            rooms.remove(room.id);
        }
        synchronized (state) {
            state.groups.remove(room.id);
        }
        services.dropRoomHistory(room.id);
    }

    static void addField(XmlNode form, String var, String type, String value) {
        XmlNode f = form.add("field").set("var", var).set("type", type);
        f.addText("value", value != null ? value : "");
    }

    /** Standalone: java -cp <classes> backend.XmppServer [port] (a fresh state). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        XmppServer server = start(port, new BackendState());
        System.out.println("[xmpp] listening on 127.0.0.1:" + server.getPort());
    }
}
