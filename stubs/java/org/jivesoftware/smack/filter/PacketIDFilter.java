/*
 * Stand-in for org.jivesoftware.smack.filter.PacketIDFilter of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts packets with one id: the answer to a request the library sent.
 */
public class PacketIDFilter implements PacketFilter {

    private final String packetID;

    public PacketIDFilter(String packetID) {
        this.packetID = packetID;
    }

    public boolean accept(Packet packet) {
        return packetID.equals(packet.getPacketID());
    }
}
