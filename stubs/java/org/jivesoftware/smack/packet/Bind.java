/*
 * Stand-in for org.jivesoftware.smack.packet.Bind of the modified Smack 3.x XMPP client library
 * the app is written against (no registry serves it).
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Resource binding (RFC 6120): the request names a resource, the answer gives the full JID.
 */
public class Bind extends IQ {

    private String resource = null;
    private String jid = null;

    public Bind() {
        setType(IQ.Type.SET);
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getJid() {
        return jid;
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">");
        if (resource != null) {
            buf.append("<resource>").append(StringUtils.escapeForXML(resource)).append("</resource>");
        }
        if (jid != null) {
            buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
        }
        buf.append("</bind>");
        return buf.toString();
    }

    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            Bind bind = new Bind();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("resource".equals(parser.getName())) {
                        bind.resource = parser.nextText();
                    } else if ("jid".equals(parser.getName())) {
                        bind.jid = parser.nextText();
                    }
                }
            }
            return bind;
        }
    }
}
