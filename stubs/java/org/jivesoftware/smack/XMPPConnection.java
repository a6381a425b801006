/*
 * Stand-in for org.jivesoftware.smack.XMPPConnection of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). The fork adds isConnecting(),
 * removeAllPacketListeners(), getRoster_() and getReverseRoster_().
 */
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A client-to-server XMPP connection over a plain TCP socket: stream, SASL PLAIN, resource
 * binding, session, then stanzas both ways. One reader thread parses what the server sends.
 */
public class XMPPConnection extends Connection {

    private Socket socket;
    private Writer writer;
    private volatile Reader reader;
    private Thread readerThread;

    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    private volatile boolean authenticated = false;
    private volatile boolean done = false;
    private String user = null;

    private Roster roster = null;
    private Roster reverseRoster = null;

    // state of the stream negotiation, guarded by "this"
    private boolean featuresReceived = false;
    private final List<String> mechanisms = new ArrayList<String>();
    private boolean sessionSupported = false;
    private Boolean saslSuccess = null;
    private String saslFailure = null;

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
    }

    /**
     * Opens the socket and the stream and waits for the server's stream features. Does nothing
     * on a connection that is already connected.
     */
    public void connect() throws XMPPException {
        if (connected) {
            return;
        }
        connecting = true;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()),
                    PACKET_REPLY_TIMEOUT);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            done = false;
            authenticated = false;
            connected = true;
            synchronized (this) {
                featuresReceived = false;
            }
            startReader();
            openStream();
            waitForFeatures();
        } catch (IOException e) {
            shutdown();
            throw new XMPPException("XMPPError connecting to " + config.getHost() + ":"
                    + config.getPort() + ".", e);
        } catch (XMPPException e) {
            shutdown();
            throw e;
        } finally {
            connecting = false;
        }
    }

    /**
     * True while connect() is opening the socket and stream.
     */
    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * The full JID bound at login, or null before.
     */
    public String getUser() {
        return user;
    }

    /**
     * Authenticates with SASL PLAIN, restarts the stream, binds the resource and opens the
     * session. Then loads the roster and sends presence if the configuration asks for it.
     */
    public void login(String username, String password, String resource)
            throws XMPPException {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            throw new IllegalStateException("Already logged in to server.");
        }
        String mechanism = SASLAuthentication.selectMechanism(mechanisms);
        if (mechanism == null) {
            throw new XMPPException("SASL authentication failed: no supported mechanism offered");
        }
        synchronized (this) {
            saslSuccess = null;
            saslFailure = null;
            featuresReceived = false;
            write(SASLAuthentication.authElement(mechanism, username, password));
            long end = System.currentTimeMillis() + PACKET_REPLY_TIMEOUT;
            while (saslSuccess == null && connected && System.currentTimeMillis() < end) {
                waitQuietly(end);
            }
            if (saslSuccess == null) {
                throw new XMPPException("SASL authentication failed: no response from server");
            }
            if (!saslSuccess) {
                throw new XMPPException("SASL authentication " + mechanism + " failed"
                        + (saslFailure == null ? "" : ": " + saslFailure));
            }
            // the reader has restarted the stream; wait for the new features
            end = System.currentTimeMillis() + PACKET_REPLY_TIMEOUT;
            while (!featuresReceived && connected && System.currentTimeMillis() < end) {
                waitQuietly(end);
            }
            if (!featuresReceived) {
                throw new XMPPException("No stream features after authentication");
            }
        }

        Bind bind = new Bind();
        bind.setResource(resource);
        IQ bound = request(bind);
        String jid = bound instanceof Bind ? ((Bind) bound).getJid() : null;
        user = jid != null ? jid
                : username + "@" + config.getServiceName() + (resource == null ? "" : "/" + resource);

        if (sessionSupported) {
            IQ session = new IQ() {
                public String getChildElementXML() {
                    return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
                }
            };
            session.setType(IQ.Type.SET);
            request(session);
        }
        authenticated = true;

        Roster current = getRoster();
        if (config.isRosterLoadedAtLogin()) {
            current.reload();
        }
        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Sends the request and waits for the answer with the same id.
     */
    IQ request(IQ request) throws XMPPException {
        PacketCollector collector = createPacketCollector(new PacketIDFilter(request.getPacketID()));
        sendPacket(request);
        IQ response = (IQ) collector.nextResult(PACKET_REPLY_TIMEOUT);
        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from the server.");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
        return response;
    }

    public void sendPacket(Packet packet) {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        write(packet.toXML());
    }

    /**
     * Sends the packet after the delay in ms (0 or less: now, on this thread).
     */
    public void sendPacket(final Packet packet, int delay) {
        if (delay <= 0) {
            sendPacket(packet);
            return;
        }
        DELAYED.schedule(new java.util.TimerTask() {
            public void run() {
                try {
                    sendPacket(packet);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    private static final java.util.Timer DELAYED = new java.util.Timer("Smack Delayed Sender", true);

    /**
     * The roster, made on first use.
     */
    public synchronized Roster getRoster() {
        if (roster == null) {
            roster = new Roster(this);
        }
        return roster;
    }

    /**
     * A new, empty roster object that takes the place of the old one from now on.
     */
    public synchronized Roster getRoster_() {
        roster = new Roster(this);
        return roster;
    }

    /**
     * The reverse roster: the entries of the roster whose subscription is "from" (they see this
     * user's presence, this user does not see theirs).
     */
    public synchronized Roster getReverseRoster_() {
        reverseRoster = new Roster(this);
        for (RosterEntry entry : getRoster().getEntries()) {
            if (entry.getType() == RosterPacket.ItemType.from) {
                reverseRoster.putEntry(entry);
            }
        }
        return reverseRoster;
    }

    /**
     * Sends unavailable presence, closes the stream and the socket, and tells the connection
     * listeners.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        try {
            if (authenticated) {
                write(new Presence(Presence.Type.unavailable).toXML());
            }
            write("</stream:stream>");
        } catch (Exception e) {
            // closing anyway
        }
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void shutdown() {
        done = true;
        connected = false;
        authenticated = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        notifyAll();
    }

    private void openStream() {
        write("<?xml version=\"1.0\"?><stream:stream to=\""
                + StringUtils.escapeForXML(config.getServiceName())
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\""
                + " version=\"1.0\">");
    }

    private void write(String text) {
        Writer out = writer;
        if (out == null) {
            throw new IllegalStateException("Not connected to server.");
        }
        try {
            synchronized (out) {
                out.write(text);
                out.flush();
            }
        } catch (IOException e) {
            connectionError(e);
        }
    }

    private synchronized void waitForFeatures() throws XMPPException {
        long end = System.currentTimeMillis() + PACKET_REPLY_TIMEOUT;
        while (!featuresReceived && connected && System.currentTimeMillis() < end) {
            waitQuietly(end);
        }
        if (!featuresReceived) {
            throw new XMPPException("Connection failed. No response from server.");
        }
    }

    private void waitQuietly(long end) {
        try {
            wait(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void connectionError(Exception e) {
        if (done) {
            return;
        }
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosedOnError(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startReader() {
        final Reader in = reader;
        readerThread = new Thread("Smack Packet Reader") {
            public void run() {
                try {
                    readStream(in);
                } catch (Exception e) {
                    // a reader of an earlier socket ends quietly
                    if (in == reader) {
                        connectionError(e);
                    }
                }
            }
        };
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void readStream(Reader in) throws Exception {
        XmlPullParser parser = PacketParserUtils.newParser();
        parser.setInput(in);
        int event = parser.getEventType();
        while (!done && in == reader) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.getDepth() == 1 && "stream".equals(name)) {
                    // the stream header: nothing to keep
                } else if ("message".equals(name)) {
                    deliver(PacketParserUtils.parseMessage(parser));
                } else if ("presence".equals(name)) {
                    Presence presence = PacketParserUtils.parsePresence(parser);
                    Roster current = roster;
                    if (current != null) {
                        current.handlePresence(presence);
                    }
                    deliver(presence);
                } else if ("iq".equals(name)) {
                    handleIQ(PacketParserUtils.parseIQ(parser));
                } else if ("features".equals(name)) {
                    parseFeatures(parser);
                } else if ("success".equals(name)) {
                    PacketParserUtils.readElementXml(parser);
                    // restart the stream on a fresh parser: nothing follows until we reopen
                    parser = PacketParserUtils.newParser();
                    parser.setInput(in);
                    synchronized (this) {
                        featuresReceived = false;
                        saslSuccess = Boolean.TRUE;
                        notifyAll();
                    }
                    openStream();
                    event = parser.getEventType();
                    continue;
                } else if ("failure".equals(name)) {
                    String failure = null;
                    int depth = parser.getDepth();
                    while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && failure == null) {
                            failure = parser.getName();
                        }
                    }
                    synchronized (this) {
                        saslFailure = failure;
                        saslSuccess = Boolean.FALSE;
                        notifyAll();
                    }
                } else if ("error".equals(name)) {
                    String condition = "stream error";
                    int depth = parser.getDepth();
                    while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                        if (parser.getEventType() == XmlPullParser.START_TAG
                                && !"text".equals(parser.getName())) {
                            condition = parser.getName();
                        }
                    }
                    throw new XMPPException("Stream error: " + condition);
                } else {
                    PacketParserUtils.readElementXml(parser);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                // the server closed the stream
                if (in != reader) {
                    return;
                }
                shutdown();
                for (ConnectionListener listener : connectionListeners) {
                    listener.connectionClosed();
                }
                return;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("Connection closed by the server");
            }
            event = parser.next();
        }
    }

    private void handleIQ(IQ iq) {
        if (iq instanceof RosterPacket) {
            Roster current = roster;
            if (current != null) {
                current.handleRosterPacket((RosterPacket) iq);
            }
        }
        if (iq.getType() == IQ.Type.GET && iq.getChildElementXML() != null
                && iq.getChildElementXML().contains("urn:xmpp:ping")) {
            // answer the server's ping
            IQ pong = new IQ() {
                public String getChildElementXML() {
                    return null;
                }
            };
            pong.setType(IQ.Type.RESULT);
            pong.setPacketID(iq.getPacketID());
            pong.setTo(iq.getFrom());
            sendPacket(pong);
        }
        deliver(iq);
    }

    private void parseFeatures(XmlPullParser parser) throws Exception {
        List<String> offered = new ArrayList<String>();
        boolean session = false;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("mechanism".equals(parser.getName())) {
                    offered.add(parser.nextText().trim());
                } else if ("session".equals(parser.getName())) {
                    session = true;
                }
            }
        }
        synchronized (this) {
            if (!offered.isEmpty()) {
                mechanisms.clear();
                mechanisms.addAll(offered);
            }
            sessionSupported = session;
            featuresReceived = true;
            notifyAll();
        }
    }
}
