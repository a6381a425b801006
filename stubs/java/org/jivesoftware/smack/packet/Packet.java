/*
 * Stand-in for org.jivesoftware.smack.packet.Packet of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). The fork adds a send priority.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Base of every stanza: id, addresses, error, extensions. Subclasses write their own XML.
 */
public abstract class Packet {

    private static final String PREFIX = StringUtils.randomString(5) + "-";
    private static long id = 0;

    private static String defaultXmlns = null;

    private String xmlns = defaultXmlns;
    private String packetID = null;
    private String to = null;
    private String from = null;
    private XMPPError error = null;
    private int priority = 0;
    private final List<PacketExtension> packetExtensions = new CopyOnWriteArrayList<PacketExtension>();

    /**
     * A new id on every call: a random prefix per run and a counter, e.g. "aB3x9-17".
     */
    public static synchronized String nextID() {
        return PREFIX + Long.toString(id++);
    }

    /**
     * The xmlns later packets write on their root element (null writes none).
     */
    public static void setDefaultXmlns(String xmlns) {
        defaultXmlns = xmlns;
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    /**
     * A packet without an id gets one the first time it is asked, so a sent request and its
     * answer can be matched.
     */
    public String getPacketID() {
        if (packetID == null) {
            packetID = nextID();
        }
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public String getXmlns() {
        return xmlns;
    }

    /**
     * Send priority of the packet in the app's outgoing queue; not written to the wire.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<PacketExtension> getExtensions() {
        return new ArrayList<PacketExtension>(packetExtensions);
    }

    /**
     * The first extension in the namespace, whatever its element name.
     */
    public PacketExtension getExtension(String namespace) {
        return getExtension(null, namespace);
    }

    /**
     * The first extension with this element name (null matches any) and namespace.
     */
    public PacketExtension getExtension(String elementName, String namespace) {
        if (namespace == null) {
            return null;
        }
        for (PacketExtension ext : packetExtensions) {
            if ((elementName == null || elementName.equals(ext.getElementName()))
                    && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        if (extension != null) {
            packetExtensions.add(extension);
        }
    }

    public void removeExtension(PacketExtension extension) {
        packetExtensions.remove(extension);
    }

    public abstract String toXML();

    protected synchronized String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension extension : packetExtensions) {
            buf.append(extension.toXML());
        }
        return buf.toString();
    }

    /**
     * Writes the xmlns (when getXmlns() is not null, even if empty), id, to and from attributes
     * shared by all stanzas.
     */
    protected void appendCommonAttributes(StringBuilder buf) {
        String namespace = getXmlns();
        if (namespace != null) {
            buf.append(" xmlns=\"").append(StringUtils.escapeForXML(namespace)).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
        }
        if (to != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
        }
        if (from != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Packet packet = (Packet) o;
        return eq(error == null ? null : error.toString(),
                        packet.error == null ? null : packet.error.toString())
                && eq(from, packet.from)
                && packetExtensions.equals(packet.packetExtensions)
                && eq(packetID, packet.packetID)
                && eq(to, packet.to)
                && eq(xmlns, packet.xmlns);
    }

    public int hashCode() {
        int result = xmlns != null ? xmlns.hashCode() : 0;
        result = 31 * result + (packetID != null ? packetID.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + packetExtensions.hashCode();
        return result;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
