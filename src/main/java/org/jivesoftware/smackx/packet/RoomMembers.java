package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The members of a room: &lt;query xmlns='http://jabber.org/protocol/muc#members'&gt; with
 * one &lt;item jid=.. affiliation=.. firstname=.. lastname=.. username=.. url1=.. url2=../&gt; per
 * member.
 */
public class RoomMembers extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#members";

    private final List<Item> items = new ArrayList<Item>();

    public Collection<Item> getItems() {
        synchronized (items) {
            return new ArrayList<Item>(items);
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
        synchronized (items) {
            for (Item item : items) {
                buf.append("<item");
                attr(buf, "jid", item._jid);
                attr(buf, "affiliation", item._affiliation);
                attr(buf, "firstname", item._firstname);
                attr(buf, "lastname", item._lastname);
                attr(buf, "username", item._username);
                attr(buf, "url1", item._url1);
                attr(buf, "url2", item._url2);
                buf.append("/>");
            }
        }
        buf.append("</query>");
        return buf.toString();
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append("\"");
        }
    }

    public static class Item {
        public String _jid;
        public String _affiliation;
        public String _firstname;
        public String _lastname;
        public String _username;
        public String _url1;
        public String _url2;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            RoomMembers packet = new RoomMembers();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "item".equals(parser.getName())) {
                    Item item = new Item();
                    item._jid = parser.getAttributeValue("", "jid");
                    item._affiliation = parser.getAttributeValue("", "affiliation");
                    item._firstname = parser.getAttributeValue("", "firstname");
                    item._lastname = parser.getAttributeValue("", "lastname");
                    item._username = parser.getAttributeValue("", "username");
                    item._url1 = parser.getAttributeValue("", "url1");
                    item._url2 = parser.getAttributeValue("", "url2");
                    packet.items.add(item);
                }
            }
            return packet;
        }
    }
}
