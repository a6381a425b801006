/*
 * Stand-in for org.jivesoftware.smack.PacketListener of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Told of each received packet its filter accepts, on the connection's listener thread.
 */
public interface PacketListener {

    void processPacket(Packet packet);
}
