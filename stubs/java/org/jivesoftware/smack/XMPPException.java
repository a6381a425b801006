/*
 * Stand-in for org.jivesoftware.smack.XMPPException of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * A failure of an XMPP operation: a message, the stanza error the server sent, or a cause.
 */
public class XMPPException extends Exception {

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMPPException(XMPPError error) {
        super(error == null ? null : error.toString());
    }
}
