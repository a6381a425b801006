package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The users whose public calls this user is told of: &lt;query
 * xmlns='jabber:iq:publicperm:roster'&gt; with one &lt;item jid=.. name=.. firstname=..
 * lastname=.. url1=.. url2=.. p_public=../&gt; per user.
 */
public class PublicNotificationPacket extends IQ {

    public static final String NAMESPACE = "jabber:iq:publicperm:roster";

    private final List<Item> items = new ArrayList<Item>();

    public Collection<Item> getRosterItems() {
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
                attr(buf, "jid", item.user);
                attr(buf, "name", item.name);
                attr(buf, "firstname", item.firstName);
                attr(buf, "lastname", item.lastName);
                attr(buf, "url1", item.url1);
                attr(buf, "url2", item.url2);
                attr(buf, "p_public", item.publicPerm);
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
        public String user;
        public String name;
        public String firstName;
        public String lastName;
        public String url1;
        public String url2;
        public String publicPerm;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PublicNotificationPacket packet = new PublicNotificationPacket();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "item".equals(parser.getName())) {
                    Item item = new Item();
                    item.user = parser.getAttributeValue("", "jid");
                    item.name = parser.getAttributeValue("", "name");
                    item.firstName = parser.getAttributeValue("", "firstname");
                    item.lastName = parser.getAttributeValue("", "lastname");
                    item.url1 = parser.getAttributeValue("", "url1");
                    item.url2 = parser.getAttributeValue("", "url2");
                    item.publicPerm = parser.getAttributeValue("", "p_public");
                    packet.items.add(item);
                }
            }
            return packet;
        }
    }
}
