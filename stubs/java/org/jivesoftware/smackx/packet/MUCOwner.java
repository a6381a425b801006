/*
 * Stand-in for org.jivesoftware.smackx.packet.MUCOwner of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The room owner query (http://jabber.org/protocol/muc#owner): the configuration form as an
 * extension, or a destroy request.
 */
public class MUCOwner extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#owner";

    private String destroyJid;
    private String destroyReason;
    private boolean destroy = false;

    /**
     * Makes this a request to destroy the room, naming an alternate room and a reason.
     */
    public void setDestroy(String alternateJid, String reason) {
        destroy = true;
        destroyJid = alternateJid;
        destroyReason = reason;
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
        if (destroy) {
            buf.append("<destroy");
            if (destroyJid != null) {
                buf.append(" jid=\"").append(StringUtils.escapeForXML(destroyJid)).append("\"");
            }
            buf.append(">");
            if (destroyReason != null) {
                buf.append("<reason>").append(StringUtils.escapeForXML(destroyReason))
                        .append("</reason>");
            }
            buf.append("</destroy>");
        }
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }

    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            MUCOwner owner = new MUCOwner();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("destroy".equals(parser.getName())) {
                    String jid = parser.getAttributeValue("", "jid");
                    String reason = null;
                    while (!(parser.next() == XmlPullParser.END_TAG
                            && "destroy".equals(parser.getName()))) {
                        if (parser.getEventType() == XmlPullParser.START_TAG
                                && "reason".equals(parser.getName())) {
                            reason = parser.nextText();
                        }
                    }
                    owner.setDestroy(jid, reason);
                } else {
                    owner.addExtension(PacketParserUtils.parsePacketExtension(parser.getName(),
                            parser.getNamespace(), parser));
                }
            }
            return owner;
        }
    }
}
