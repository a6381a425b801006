/*
 * Stand-in for org.jivesoftware.smack.packet.Presence of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A presence stanza: type, optional status and show mode.
 */
public class Presence extends Packet {

    private Type type = Type.available;
    private String status = null;
    private Mode mode = null;

    public Presence(Type type) {
        setType(type);
    }

    public boolean isAvailable() {
        return type == Type.available;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        appendCommonAttributes(buf);
        if (type != Type.available) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        if (mode != null && mode != Mode.available) {
            buf.append("<show>").append(mode).append("</show>");
        }
        buf.append(getExtensionsXML());
        if (getError() != null) {
            buf.append(getError().toXML());
        }
        buf.append("</presence>");
        return buf.toString();
    }

    public String toString() {
        return type + (mode != null ? ": " + mode : "") + (status != null ? " (" + status + ")" : "");
    }

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

        public static Type fromString(String name) {
            if (name == null) {
                return available;
            }
            try {
                return Type.valueOf(name);
            } catch (Exception e) {
                return available;
            }
        }
    }

    public enum Mode {
        chat, available, away, xa, dnd;

        public static Mode fromString(String name) {
            if (name == null) {
                return available;
            }
            try {
                return Mode.valueOf(name);
            } catch (Exception e) {
                return available;
            }
        }
    }
}
