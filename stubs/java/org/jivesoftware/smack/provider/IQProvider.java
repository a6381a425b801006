/*
 * Stand-in for org.jivesoftware.smack.provider.IQProvider of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds an IQ from its child element. The parser stands on the child's start tag and must be
 * left on its end tag.
 */
public interface IQProvider {

    IQ parseIQ(XmlPullParser parser) throws Exception;
}
