/*
 * Stand-in for org.jivesoftware.smack.packet.DefaultPacketExtension of the modified Smack 3.x
 * XMPP client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.packet;

/**
 * An extension no provider knows: it keeps the element as it was received, so toXML() gives
 * the same XML back.
 */
public class DefaultPacketExtension implements PacketExtension {

    private final String elementName;
    private final String namespace;
    private final String xml;

    public DefaultPacketExtension(String elementName, String namespace, String xml) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.xml = xml;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String toXML() {
        return xml;
    }
}
