/*
 * Stand-in for org.jivesoftware.smack.filter.IQTypeFilter of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts IQs of one type.
 */
public class IQTypeFilter implements PacketFilter {

    private final IQ.Type type;

    public IQTypeFilter(IQ.Type type) {
        this.type = type;
    }

    public boolean accept(Packet packet) {
        return packet instanceof IQ && ((IQ) packet).getType() == type;
    }
}
