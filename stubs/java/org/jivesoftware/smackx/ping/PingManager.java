/*
 * Stand-in for org.jivesoftware.smackx.ping.PingManager of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it; the fork's ping package tells
 * PingListeners of every ping).
 */
package org.jivesoftware.smackx.ping;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Pings the server (XEP-0199) every getPingIntervall() seconds while the connection is logged
 * in, and tells the registered listeners the outcome. The connection itself answers the
 * server's pings.
 */
public class PingManager {

    public static final String NAMESPACE = "urn:xmpp:ping";

    /** Seconds between two pings. */
    private static final int PING_INTERVAL = 60;
    private static final int PING_TIMEOUT = 10000;

    private static final Map<Connection, PingManager> instances =
            new WeakHashMap<Connection, PingManager>();

    private final Connection connection;
    private final List<PingListener> listeners = new CopyOnWriteArrayList<PingListener>();
    private static final Timer timer = new Timer("Smack Pinger", true);

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = instances.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    private PingManager(Connection connection) {
        this.connection = connection;
        long period = PING_INTERVAL * 1000L;
        timer.schedule(new TimerTask() {
            public void run() {
                pingServer();
            }
        }, period, period);
    }

    public void registerPingListener(PingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterPingListener(PingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Seconds between two pings.
     */
    public int getPingIntervall() {
        return PING_INTERVAL;
    }

    private void pingServer() {
        if (!connection.isAuthenticated()) {
            return;
        }
        Ping ping = new Ping();
        ping.setTo(connection.getServiceName());
        long start = System.currentTimeMillis();
        PacketCollector collector =
                connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        try {
            connection.sendPacket(ping);
        } catch (IllegalStateException e) {
            collector.cancel();
            return;
        }
        // any answer, even an error, shows the server is there
        IQ answer = (IQ) collector.nextResult(PING_TIMEOUT);
        collector.cancel();
        long waited = System.currentTimeMillis() - start;
        for (PingListener listener : listeners) {
            try {
                if (answer != null) {
                    listener.pingSuccess(waited);
                } else {
                    listener.pingFailed(waited);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A ping request.
     */
    public static class Ping extends IQ {

        public Ping() {
            setType(IQ.Type.GET);
        }

        public String getChildElementXML() {
            return "<ping xmlns=\"" + NAMESPACE + "\"/>";
        }
    }

    public static class PingProvider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            int depth = parser.getDepth();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                parser.next();
            }
            return new Ping();
        }
    }
}
