/*
 * Stand-in for org.jivesoftware.smackx.packet.ChatStateExtension of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.ChatState;
import org.xmlpull.v1.XmlPullParser;

/**
 * A chat state element, e.g. &lt;composing xmlns='http://jabber.org/protocol/chatstates'/&gt;.
 */
public class ChatStateExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    private final ChatState state;

    public ChatStateExtension(ChatState state) {
        this.state = state;
    }

    public ChatState getChatState() {
        return state;
    }

    public String getElementName() {
        return state.name();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\"/>";
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ChatState state;
            try {
                state = ChatState.valueOf(parser.getName());
            } catch (Exception e) {
                state = ChatState.active;
            }
            int depth = parser.getDepth();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                parser.next();
            }
            return new ChatStateExtension(state);
        }
    }
}
