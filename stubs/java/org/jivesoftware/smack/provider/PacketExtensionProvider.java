/*
 * Stand-in for org.jivesoftware.smack.provider.PacketExtensionProvider of the modified Smack 3.x
 * XMPP client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds an extension from its element. The parser stands on the start tag and must be left on
 * the end tag.
 */
public interface PacketExtensionProvider {

    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
