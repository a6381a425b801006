/*
 * Stand-in for org.jivesoftware.smack.PacketCollector of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the received packets its filter accepts until they are taken, e.g. the answer to a
 * request. Filled by the reader thread, so a listener may wait on one.
 */
public class PacketCollector {

    private final Connection connection;
    private final PacketFilter filter;
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>(5000);
    private volatile boolean cancelled = false;

    PacketCollector(Connection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    /**
     * The next packet, waiting at most timeout ms; null if none came.
     */
    public Packet nextResult(long timeout) {
        try {
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            connection.removePacketCollector(this);
        }
    }

    void processPacket(Packet packet) {
        if (packet != null && (filter == null || filter.accept(packet))) {
            // the oldest packet makes room when the queue is full
            while (!queue.offer(packet)) {
                queue.poll();
            }
        }
    }
}
