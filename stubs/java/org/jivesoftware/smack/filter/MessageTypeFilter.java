/*
 * Stand-in for org.jivesoftware.smack.filter.MessageTypeFilter of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts messages of one type.
 */
public class MessageTypeFilter implements PacketFilter {

    private final Message.Type type;

    public MessageTypeFilter(Message.Type type) {
        this.type = type;
    }

    public boolean accept(Packet packet) {
        return packet instanceof Message && ((Message) packet).getType() == type;
    }
}
