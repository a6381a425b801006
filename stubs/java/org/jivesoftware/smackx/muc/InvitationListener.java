/*
 * Stand-in for org.jivesoftware.smackx.muc.InvitationListener of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;

/**
 * Told of an invitation to a room: the room, the inviter, the reason, the room password and
 * the message that carried it.
 */
public interface InvitationListener {

    void invitationReceived(Connection conn, String room, String inviter, String reason,
            String password, Message message);
}
