/*
 * Stand-in for org.jivesoftware.smackx.ping.PingListener of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.ping;

/**
 * Told of each keep-alive ping to the server: answered (with the round trip in ms) or not
 * answered (with the ms waited).
 */
public interface PingListener {

    void pingSuccess(long intervals);

    void pingFailed(long intervals);
}
