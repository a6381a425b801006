package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The call history answer: &lt;callhistory xmlns='oncam:call:history'&gt; with one
 * &lt;item callid=.. callstatus=.. calltype=.. firstname=.. lastname=.. groupname=..
 * timestamp=.. url=.. user=.. username=..&gt; per call, holding a &lt;member id=..
 * firstname=.. lastname=../&gt; per member of a group call.
 */
public class CallHistory extends IQ {

    public static final String NAMESPACE = "oncam:call:history";

    public final List<Item> callHistoryItems = new ArrayList<Item>();

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<callhistory xmlns=\"" + NAMESPACE + "\">");
        for (Item item : callHistoryItems) {
            buf.append(item.toXML());
        }
        buf.append("</callhistory>");
        return buf.toString();
    }

    public static class Item {
        public String callid;
        public String callstatus;
        public String calltype;
        public String firstname;
        public String lastname;
        public String groupname;
        public String timestamp;
        public String url;
        public String user;
        public String username;
        public List<GroupMember> membersList;

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item");
            attr(buf, "callid", callid);
            attr(buf, "callstatus", callstatus);
            attr(buf, "calltype", calltype);
            attr(buf, "firstname", firstname);
            attr(buf, "lastname", lastname);
            attr(buf, "groupname", groupname);
            attr(buf, "timestamp", timestamp);
            attr(buf, "url", url);
            attr(buf, "user", user);
            attr(buf, "username", username);
            buf.append(">");
            if (membersList != null) {
                for (GroupMember member : membersList) {
                    buf.append("<member id=\"").append(member.userId).append("\"");
                    attr(buf, "firstname", member.firstname);
                    attr(buf, "lastname", member.lastname);
                    buf.append("/>");
                }
            }
            buf.append("</item>");
            return buf.toString();
        }

        /**
         * A member of a group call, also kept as the text "id:firstname:lastname".
         */
        public static class GroupMember {
            public int userId;
            public String firstname;
            public String lastname;

            public GroupMember(int userId, String firstname, String lastname) {
                this.userId = userId;
                this.firstname = firstname;
                this.lastname = lastname;
            }

            /**
             * Reads "id:firstname:lastname"; missing names stay null, a non-numeric id gives 0.
             * The last name is the text after the last ':', so a first name may hold a ':'.
             */
            public GroupMember(String entry) {
                String[] parts = entry.split(":", -1);
                try {
                    userId = Integer.parseInt(parts[0].trim());
                } catch (NumberFormatException e) {
                    userId = 0;
                }
                firstname = parts.length > 2 ? entry.substring(entry.indexOf(':') + 1, entry.lastIndexOf(':'))
                        : parts.length > 1 ? parts[1] : null;
                lastname = parts.length > 2 ? parts[parts.length - 1] : null;
            }

            @Override
            public String toString() {
                return userId + ":" + (firstname == null ? "" : firstname) + ":"
                        + (lastname == null ? "" : lastname);
            }
        }
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append("\"");
        }
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            CallHistory history = new CallHistory();
            Item item = null;
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(parser.getName())) {
                    item = new Item();
                    item.callid = parser.getAttributeValue("", "callid");
                    item.callstatus = parser.getAttributeValue("", "callstatus");
                    item.calltype = parser.getAttributeValue("", "calltype");
                    item.firstname = parser.getAttributeValue("", "firstname");
                    item.lastname = parser.getAttributeValue("", "lastname");
                    item.groupname = parser.getAttributeValue("", "groupname");
                    item.timestamp = parser.getAttributeValue("", "timestamp");
                    item.url = parser.getAttributeValue("", "url");
                    item.user = parser.getAttributeValue("", "user");
                    item.username = parser.getAttributeValue("", "username");
                    history.callHistoryItems.add(item);
                } else if ("member".equals(parser.getName()) && item != null) {
                    if (item.membersList == null) {
                        item.membersList = new ArrayList<Item.GroupMember>();
                    }
                    item.membersList.add(new Item.GroupMember(
                            new Item.GroupMember(nonNull(parser.getAttributeValue("", "id"))).userId,
                            nonNull(parser.getAttributeValue("", "firstname")),
                            nonNull(parser.getAttributeValue("", "lastname"))));
                }
            }
            return history;
        }

        private static String nonNull(String value) {
            return value == null ? "" : value;
        }
    }
}
