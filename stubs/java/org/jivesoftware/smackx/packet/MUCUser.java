/*
 * Stand-in for org.jivesoftware.smackx.packet.MUCUser of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). The fork's Item can write itself
 * as a bare item element (customToXMLAttributes).
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The &lt;x xmlns='http://jabber.org/protocol/muc#user'/&gt; element of room presences and
 * invitations: the occupant item, status code and invitation.
 */
public class MUCUser implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private Item item;
    private Invite invite;
    private String statusCode;
    private String password;

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    /**
     * The status code, e.g. "201" when the join created the room; null if none.
     */
    public String getStatusCode() {
        return statusCode;
    }

    public String getPassword() {
        return password;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns=\"" + NAMESPACE + "\">");
        if (invite != null) {
            buf.append(invite.toXML());
        }
        if (item != null) {
            buf.append(item.toXML());
        }
        if (statusCode != null) {
            buf.append("<status code=\"").append(statusCode).append("\"/>");
        }
        buf.append("</x>");
        return buf.toString();
    }

    public static class Item {

        private String affiliation;
        private String role;
        private String jid;
        private String nick;
        private String actor;
        private String reason;

        public Item(String affiliation, String role) {
            this.affiliation = affiliation;
            this.role = role;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public String getRole() {
            return role;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getActor() {
            return actor;
        }

        public void setActor(String actor) {
            this.actor = actor;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * The item as one element with attributes only (affiliation, jid, nick, role), e.g.
         * &lt;item affiliation="member" jid="42@chat.example"/&gt;.
         */
        public String customToXMLAttributes() {
            StringBuilder buf = new StringBuilder("<item");
            attr(buf, "affiliation", affiliation);
            attr(buf, "jid", jid);
            attr(buf, "nick", nick);
            attr(buf, "role", role);
            buf.append("/>");
            return buf.toString();
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item");
            attr(buf, "affiliation", affiliation);
            attr(buf, "jid", jid);
            attr(buf, "nick", nick);
            attr(buf, "role", role);
            if (actor == null && reason == null) {
                return buf.append("/>").toString();
            }
            buf.append(">");
            if (actor != null) {
                buf.append("<actor jid=\"").append(StringUtils.escapeForXML(actor)).append("\"/>");
            }
            if (reason != null) {
                buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
            }
            return buf.append("</item>").toString();
        }
    }

    public static class Invite {

        private String from;
        private String to;
        private String reason;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<invite");
            attr(buf, "from", from);
            attr(buf, "to", to);
            buf.append(">");
            if (reason != null) {
                buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
            }
            return buf.append("</invite>").toString();
        }
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append("\"");
        }
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MUCUser user = new MUCUser();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    Item item = new Item(parser.getAttributeValue("", "affiliation"),
                            parser.getAttributeValue("", "role"));
                    item.setJid(parser.getAttributeValue("", "jid"));
                    item.setNick(parser.getAttributeValue("", "nick"));
                    user.item = item;
                } else if ("actor".equals(name) && user.item != null) {
                    user.item.setActor(parser.getAttributeValue("", "jid"));
                } else if ("reason".equals(name)) {
                    String reason = parser.nextText();
                    if (user.invite != null && parser.getDepth() == depth + 2
                            && user.item == null) {
                        user.invite.setReason(reason);
                    } else if (user.item != null) {
                        user.item.setReason(reason);
                    }
                } else if ("invite".equals(name)) {
                    Invite invite = new Invite();
                    invite.setFrom(parser.getAttributeValue("", "from"));
                    invite.setTo(parser.getAttributeValue("", "to"));
                    user.invite = invite;
                } else if ("status".equals(name) && user.statusCode == null) {
                    user.statusCode = parser.getAttributeValue("", "code");
                } else if ("password".equals(name)) {
                    user.password = parser.nextText();
                }
            }
            return user;
        }
    }
}
