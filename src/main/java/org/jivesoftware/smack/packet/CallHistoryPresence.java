package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A presence telling that a live call started (available) or ended (unavailable). It carries
 * &lt;call xmlns='oncam:call:history' callid=.. calltype=.. host=.. host_firstname=..
 * host_lastname=.. host_username=.. groupname=.. avatar=..&gt; with a &lt;member id=..
 * firstname=.. lastname=../&gt; per member of a private group call.
 */
public class CallHistoryPresence extends Presence {

    public static final String NAMESPACE = "oncam:call:history";

    public Presence.Type presenceType;
    public String callid;
    public String calltype;
    public String host;
    public String host_firstname;
    public String host_lastname;
    public String host_username;
    public String groupname;
    public String avatarUrl;
    public List<MembersListEntry> privateGroupCallMembersList;

    public CallHistoryPresence(Presence.Type type) {
        super(type);
        this.presenceType = type;
    }

    /**
     * Reads the call element the parser stands on, leaving the parser on its end tag.
     */
    public void parseCall(XmlPullParser parser) throws Exception {
        callid = parser.getAttributeValue("", "callid");
        calltype = parser.getAttributeValue("", "calltype");
        host = parser.getAttributeValue("", "host");
        host_firstname = parser.getAttributeValue("", "host_firstname");
        host_lastname = parser.getAttributeValue("", "host_lastname");
        host_username = parser.getAttributeValue("", "host_username");
        groupname = parser.getAttributeValue("", "groupname");
        avatarUrl = parser.getAttributeValue("", "avatar");
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "member".equals(parser.getName())) {
                if (privateGroupCallMembersList == null) {
                    privateGroupCallMembersList = new ArrayList<MembersListEntry>();
                }
                MembersListEntry member = new MembersListEntry();
                member.id = parser.getAttributeValue("", "id");
                member.firstName = parser.getAttributeValue("", "firstname");
                member.lastName = parser.getAttributeValue("", "lastname");
                privateGroupCallMembersList.add(member);
            }
        }
    }

    @Override
    public String toXML() {
        String xml = super.toXML();
        StringBuilder call = new StringBuilder("<call xmlns=\"" + NAMESPACE + "\"");
        attr(call, "callid", callid);
        attr(call, "calltype", calltype);
        attr(call, "host", host);
        attr(call, "host_firstname", host_firstname);
        attr(call, "host_lastname", host_lastname);
        attr(call, "host_username", host_username);
        attr(call, "groupname", groupname);
        attr(call, "avatar", avatarUrl);
        call.append(">");
        if (privateGroupCallMembersList != null) {
            for (MembersListEntry member : privateGroupCallMembersList) {
                call.append("<member");
                attr(call, "id", member.id);
                attr(call, "firstname", member.firstName);
                attr(call, "lastname", member.lastName);
                call.append("/>");
            }
        }
        call.append("</call>");
        int end = xml.lastIndexOf("</presence>");
        return xml.substring(0, end) + call + xml.substring(end);
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append("\"");
        }
    }

    public static class MembersListEntry {
        public String id;
        public String firstName;
        public String lastName;
    }
}
