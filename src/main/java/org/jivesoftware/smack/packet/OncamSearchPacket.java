package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A page of a user search: &lt;query xmlns='oncam:search'&gt; with one &lt;item jid=.. name=..
 * firstname=.. lastname=.. url1=.. url2=.. dropin=../&gt; per user found.
 */
public class OncamSearchPacket extends IQ {

    public static final String NAMESPACE = "oncam:search";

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
                attr(buf, "dropin", item.dropin);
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
        private String user;
        private String name;
        private String firstName;
        private String lastName;
        private String url1;
        private String url2;
        private String dropin;

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getUrl1() {
            return url1;
        }

        public String getUrl2() {
            return url2;
        }

        public String getDropin() {
            return dropin;
        }

        public void setDropin(String dropin) {
            this.dropin = dropin;
        }
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            OncamSearchPacket packet = new OncamSearchPacket();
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
                    item.dropin = parser.getAttributeValue("", "dropin");
                    packet.items.add(item);
                }
            }
            return packet;
        }
    }
}
