/*
 * Stand-in for org.jivesoftware.smack.packet.RosterPacket of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it). The fork's roster items carry
 * extra attributes: dropin, follow, privcall, firstname, lastname, url1, url2, lastcontacted,
 * fromme, fromroster, and pubcall (the public call notification value asked for with p_public).
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A jabber:iq:roster query: a page of the roster, a roster push, or one user's entry.
 */
public class RosterPacket extends IQ {

    private final List<Item> rosterItems = new ArrayList<Item>();

    public void addRosterItem(Item item) {
        synchronized (rosterItems) {
            rosterItems.add(item);
        }
    }

    public int getRosterItemCount() {
        synchronized (rosterItems) {
            return rosterItems.size();
        }
    }

    public Collection<Item> getRosterItems() {
        synchronized (rosterItems) {
            return Collections.unmodifiableList(new ArrayList<Item>(rosterItems));
        }
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
        synchronized (rosterItems) {
            for (Item item : rosterItems) {
                buf.append(item.toXML());
            }
        }
        buf.append("</query>");
        return buf.toString();
    }

    /**
     * One roster item with the fork's extra attributes, all kept as the server wrote them.
     */
    public static class Item {

        private final String user;
        private String name;
        private ItemType itemType = ItemType.none;
        private final List<String> groupNames = new ArrayList<String>();
        private String dropin;
        private String follow;
        private String privCall;
        private String firstName;
        private String lastName;
        private String url1;
        private String url2;
        private String lastContacted;
        private String fromMe;
        private String fromRoster;
        private String pubCall;

        public Item(String user, String name) {
            this.user = user == null ? null : user.toLowerCase(Locale.US);
            this.name = name;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public List<String> getGroupNames() {
            return Collections.unmodifiableList(groupNames);
        }

        public void addGroupName(String groupName) {
            groupNames.add(groupName);
        }

        public String getDropin() {
            return dropin;
        }

        public String getFollow() {
            return follow;
        }

        public String getPrivCall() {
            return privCall;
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

        public String getLastContacted() {
            return lastContacted;
        }

        public String getFromMe() {
            return fromMe;
        }

        public String getFromRoster() {
            return fromRoster;
        }

        public String getPubCall() {
            return pubCall;
        }

        /**
         * Sets one of the fork's extra attributes by its XML name; unknown names are ignored.
         */
        void setAttribute(String name, String value) {
            if ("dropin".equals(name)) {
                dropin = value;
            } else if ("follow".equals(name)) {
                follow = value;
            } else if ("privcall".equals(name)) {
                privCall = value;
            } else if ("firstname".equals(name)) {
                firstName = value;
            } else if ("lastname".equals(name)) {
                lastName = value;
            } else if ("url1".equals(name)) {
                url1 = value;
            } else if ("url2".equals(name)) {
                url2 = value;
            } else if ("lastcontacted".equals(name)) {
                lastContacted = value;
            } else if ("fromme".equals(name)) {
                fromMe = value;
            } else if ("fromroster".equals(name)) {
                fromRoster = value;
            } else if ("pubcall".equals(name)) {
                pubCall = value;
            }
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item jid=\"")
                    .append(StringUtils.escapeForXML(user)).append("\"");
            attr(buf, "name", name);
            attr(buf, "subscription", itemType == null ? null : itemType.toString());
            attr(buf, "dropin", dropin);
            attr(buf, "follow", follow);
            attr(buf, "privcall", privCall);
            attr(buf, "firstname", firstName);
            attr(buf, "lastname", lastName);
            attr(buf, "url1", url1);
            attr(buf, "url2", url2);
            attr(buf, "lastcontacted", lastContacted);
            attr(buf, "fromme", fromMe);
            attr(buf, "fromroster", fromRoster);
            attr(buf, "pubcall", pubCall);
            buf.append(">");
            for (String group : groupNames) {
                buf.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
            }
            buf.append("</item>");
            return buf.toString();
        }

        private static void attr(StringBuilder buf, String name, String value) {
            if (value != null) {
                buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                        .append("\"");
            }
        }
    }

    public enum ItemType {
        none, to, from, both, remove;

        public static ItemType fromString(String name) {
            try {
                return name == null ? none : ItemType.valueOf(name);
            } catch (Exception e) {
                return none;
            }
        }
    }

    public static class Provider implements IQProvider {

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            RosterPacket roster = new RosterPacket();
            Item item = null;
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        item = new Item(parser.getAttributeValue("", "jid"),
                                parser.getAttributeValue("", "name"));
                        item.setItemType(ItemType.fromString(parser.getAttributeValue("", "subscription")));
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            item.setAttribute(parser.getAttributeName(i).toLowerCase(Locale.US),
                                    parser.getAttributeValue(i));
                        }
                        roster.addRosterItem(item);
                    } else if ("group".equals(parser.getName()) && item != null) {
                        String group = parser.nextText();
                        if (group != null && group.trim().length() > 0) {
                            item.addGroupName(group);
                        }
                    }
                }
            }
            return roster;
        }
    }
}
