/*
 * Stand-in for org.jivesoftware.smack.packet.XMPPError of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.packet;

/**
 * The error element of a stanza: the legacy numeric code, the error type, the defined
 * condition and an optional text.
 */
public class XMPPError {

    private final int code;
    private final String type;
    private final String condition;
    private final String message;

    public XMPPError(int code, String type, String condition, String message) {
        this.code = code;
        this.type = type;
        this.condition = condition;
        this.message = message;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error");
        if (code > 0) {
            buf.append(" code='").append(code).append("'");
        }
        if (type != null) {
            buf.append(" type='").append(type).append("'");
        }
        buf.append(">");
        if (condition != null) {
            buf.append("<").append(condition)
                    .append(" xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>");
        }
        if (message != null) {
            buf.append("<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>")
                    .append(org.jivesoftware.smack.util.StringUtils.escapeForXML(message))
                    .append("</text>");
        }
        buf.append("</error>");
        return buf.toString();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (condition != null) {
            buf.append(condition);
        }
        buf.append("(").append(code).append(")");
        if (message != null) {
            buf.append(" ").append(message);
        }
        return buf.toString();
    }
}
