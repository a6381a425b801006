/*
 * Stand-in for org.jivesoftware.smack.ConnectionListener of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

/**
 * Told when the connection closes, normally or on an error. The reconnection callbacks belong
 * to automatic reconnection, which this connection leaves to the app.
 */
public interface ConnectionListener {

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
