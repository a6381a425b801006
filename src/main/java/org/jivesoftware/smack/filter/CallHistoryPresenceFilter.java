package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the presences that tell of a live call starting or ending.
 */
public class CallHistoryPresenceFilter implements PacketFilter {

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof CallHistoryPresence;
    }
}
