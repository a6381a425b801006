/*
 * Wraps a Smack packet with a priority and packet ID read from it at construction, plus a status
 * string that starts as new; entries order by ascending priority.
 */
package com.ixlavio.android.util.xmpp;

import org.jivesoftware.smack.packet.Packet;

public class PacketEntry implements Comparable{

    public static String STATUS_NEW = "new";
    public static String STATUS_SENT = "sent";
    public static String STATUS_DELIVERED = "delivered";

    private Packet packet;
    private int priority;
    private String packetId;
    private String status;

    @Override
    public int compareTo(Object packetEntry) {
        return comparePriority((PacketEntry) packetEntry);
    }

    /**
     * priority and packetId are copied once here; a later setPacket leaves them unchanged.
     */
    public PacketEntry(Packet packet) {
        this.packet = packet;
        this.priority = packet.getPriority();
        this.packetId = packet.getPacketID();
        this.status = STATUS_NEW;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Packet getPacket() {
        return packet;
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /**
     * Subtracts priorities, so priority 2 against 5 gives -3 and the lower priority sorts first;
     * compareTo casts its argument, so any object that is not a PacketEntry throws
     * ClassCastException.
     */
    public int comparePriority(PacketEntry packetEntry) {
        return this.priority - packetEntry.priority;
    }
}
