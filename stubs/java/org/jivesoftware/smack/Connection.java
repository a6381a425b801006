/*
 * Stand-in for org.jivesoftware.smack.Connection of the modified Smack 3.x XMPP client library
 * the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * What every XMPP connection does with packets: send them, hand received ones to collectors
 * and listeners, and tell connection listeners when it closes.
 */
public abstract class Connection {

    /** How long the library waits for the answer to a request it sent, in ms. */
    static final int PACKET_REPLY_TIMEOUT = 10000;

    protected final ConnectionConfiguration config;

    private final Map<PacketListener, PacketFilter> listeners =
            new ConcurrentHashMap<PacketListener, PacketFilter>();
    private final Collection<PacketCollector> collectors =
            new ConcurrentLinkedQueue<PacketCollector>();
    protected final Collection<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();

    // Listeners run one after another on their own thread (which ends when idle), in the order
    // packets came in, so a listener may block (e.g. wait on a collector) without stopping the
    // reader.
    private final ExecutorService listenerExecutor = new ThreadPoolExecutor(0, 1, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Smack Listener Processor");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    protected Connection(ConnectionConfiguration config) {
        this.config = config;
    }

    public String getHost() {
        return config.getHost();
    }

    public int getPort() {
        return config.getPort();
    }

    public String getServiceName() {
        return config.getServiceName();
    }

    public abstract String getUser();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract void sendPacket(Packet packet);

    public abstract void disconnect();

    public abstract Roster getRoster();

    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        listeners.put(packetListener, packetFilter == null ? ALL : packetFilter);
    }

    public void removePacketListener(PacketListener packetListener) {
        listeners.remove(packetListener);
    }

    /**
     * Removes every listener added with addPacketListener. The library's own handling (roster,
     * pings, answers awaited by collectors) keeps running.
     */
    public void removeAllPacketListeners() {
        listeners.clear();
    }

    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        PacketCollector collector = new PacketCollector(this, packetFilter);
        collectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    /**
     * Hands a received packet to the collectors at once and to the listeners on the listener
     * thread.
     */
    protected void deliver(final Packet packet) {
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
        listenerExecutor.submit(new Runnable() {
            public void run() {
                for (Map.Entry<PacketListener, PacketFilter> entry : listeners.entrySet()) {
                    try {
                        if (entry.getValue().accept(packet)) {
                            entry.getKey().processPacket(packet);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static final PacketFilter ALL = new PacketFilter() {
        public boolean accept(Packet packet) {
            return true;
        }
    };
}
