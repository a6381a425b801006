/*
 * Stand-in for org.jivesoftware.smack.packet.IQ of the modified Smack 3.x XMPP client library
 * the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.packet;

import java.util.Locale;

/**
 * An info/query stanza. Subclasses give the child element; the type defaults to get.
 */
public abstract class IQ extends Packet {

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    /**
     * The XML of the child element (the query), or null for none.
     */
    public abstract String getChildElementXML();

    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        appendCommonAttributes(buf);
        buf.append(" type=\"").append(type).append("\">");
        String child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append("</iq>");
        return buf.toString();
    }

    public static class Type {

        public static final Type GET = new Type("get");
        public static final Type SET = new Type("set");
        public static final Type RESULT = new Type("result");
        public static final Type ERROR = new Type("error");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        /**
         * The type named, in any letter case, or null for an unknown name.
         */
        public static Type fromString(String type) {
            if (type == null) {
                return null;
            }
            type = type.toLowerCase(Locale.US);
            if (GET.value.equals(type)) {
                return GET;
            } else if (SET.value.equals(type)) {
                return SET;
            } else if (RESULT.value.equals(type)) {
                return RESULT;
            } else if (ERROR.value.equals(type)) {
                return ERROR;
            }
            return null;
        }

        public String toString() {
            return value;
        }
    }
}
