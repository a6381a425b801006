/*
 * Stand-in for the room avatar extension of the modified Smack 3.x XMPP client library the app
 * is written against (no registry serves it): the app reads a group's new avatar URL from
 * message.getExtension("namespace_avatar").toXML().
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * &lt;avatar xmlns='namespace_avatar'&gt;URL&lt;/avatar&gt; in a room message: a group's new
 * avatar. toXML() gives the URL as it is, which is what the app stores as the avatar.
 */
public class AvatarExtension implements PacketExtension {

    public static final String NAMESPACE = "namespace_avatar";

    private final String url;

    public AvatarExtension(String url) {
        this.url = url;
    }

    public String getElementName() {
        return "avatar";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return url;
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new AvatarExtension(parser.nextText().trim());
        }
    }
}
