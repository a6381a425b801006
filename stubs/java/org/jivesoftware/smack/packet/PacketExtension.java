/*
 * Stand-in for org.jivesoftware.smack.packet.PacketExtension of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.packet;

/**
 * A child element of a stanza that is not part of the stanza's own fields.
 */
public interface PacketExtension {

    String getElementName();

    String getNamespace();

    String toXML();
}
