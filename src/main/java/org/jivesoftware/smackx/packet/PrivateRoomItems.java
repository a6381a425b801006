package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The user's rooms, or the rooms asked for by id: &lt;query
 * xmlns='http://jabber.org/protocol/muc#rooms'&gt; with one &lt;item name=.. subject=.. avatar=..
 * admin=.. members=../&gt; per room (name is the room id, admin the owner's JID, members the
 * member count).
 */
public class PrivateRoomItems extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#rooms";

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
                attr(buf, "name", item._name);
                attr(buf, "subject", item._subject);
                attr(buf, "avatar", item._avatar);
                attr(buf, "admin", item._admin);
                attr(buf, "members", String.valueOf(item._memberNum));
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
        public String _name;
        public String _subject;
        public String _avatar;
        public String _admin;
        public int _memberNum;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PrivateRoomItems packet = new PrivateRoomItems();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "item".equals(parser.getName())) {
                    Item item = new Item();
                    item._name = parser.getAttributeValue("", "name");
                    item._subject = parser.getAttributeValue("", "subject");
                    item._avatar = parser.getAttributeValue("", "avatar");
                    item._admin = parser.getAttributeValue("", "admin");
                    try {
                        String members = parser.getAttributeValue("", "members");
                        item._memberNum = members == null ? 0 : Integer.parseInt(members.trim());
                    } catch (NumberFormatException e) {
                        item._memberNum = 0;
                    }
                    packet.items.add(item);
                }
            }
            return packet;
        }
    }
}
