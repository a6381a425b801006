/*
 * Stand-in for org.jivesoftware.smack.PacketInterceptor of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * May change a packet just before it is sent.
 */
public interface PacketInterceptor {

    void interceptPacket(Packet packet);
}
