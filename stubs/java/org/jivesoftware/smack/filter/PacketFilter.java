/*
 * Stand-in for org.jivesoftware.smack.filter.PacketFilter of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Decides which packets a listener or collector gets.
 */
public interface PacketFilter {

    boolean accept(Packet packet);
}
