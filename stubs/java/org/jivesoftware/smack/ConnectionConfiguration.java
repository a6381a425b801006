/*
 * Stand-in for org.jivesoftware.smack.ConnectionConfiguration of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack;

/**
 * Where to connect (host, port, XMPP domain) and what to do at login.
 */
public class ConnectionConfiguration {

    private final String host;
    private final int port;
    private final String serviceName;
    private boolean rosterLoadedAtLogin = true;
    private boolean sendPresence = true;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }

    /**
     * false: login does not ask for the roster; the caller fetches it.
     */
    public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
        this.rosterLoadedAtLogin = rosterLoadedAtLogin;
    }

    public boolean isSendPresence() {
        return sendPresence;
    }

    /**
     * false: login sends no initial presence; the caller sends it.
     */
    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }
}
