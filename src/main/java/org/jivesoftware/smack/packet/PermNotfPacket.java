package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A permission change another user made, pushed by the server: &lt;query
 * xmlns='perm_notf'&gt; with &lt;notf type=.. user=.. toggle=../&gt; items. The type is the
 * permission (p_follow, p_dropin, p_priv_call, ...) or a drop-in request (fromme, fromroster),
 * user the user it concerns, toggle the new value ("0" is off).
 */
public class PermNotfPacket extends IQ {

    public static final String NAMESPACE = "perm_notf";

    private final List<Notf> items = new ArrayList<Notf>();

    public List<Notf> getPermNotfItems() {
        return items;
    }

    /**
     * True if the sender now follows the user: a p_follow item for the user with toggle 1 or 3.
     */
    public boolean isFollowedThisUser(String userId) {
        for (Notf notf : items) {
            if ("p_follow".equals(notf.type) && notf.isAbout(userId)
                    && ("1".equals(notf.toggle) || "3".equals(notf.toggle))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the sender granted the user drop-ins: a p_dropin item for the user that is not
     * off.
     */
    public boolean isGrantedDropinToThisUser(String userId) {
        for (Notf notf : items) {
            if ("p_dropin".equals(notf.type) && notf.isAbout(userId) && notf.toggle != null
                    && !"0".equals(notf.toggle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the sender asked the user for drop-ins: a fromme or fromroster item for the user.
     */
    public boolean isReceivedRequestDropin(String userId) {
        for (Notf notf : items) {
            if (("fromme".equals(notf.type) || "fromroster".equals(notf.type))
                    && notf.isAbout(userId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
        for (Notf notf : items) {
            buf.append("<notf");
            attr(buf, "type", notf.type);
            attr(buf, "user", notf.user);
            attr(buf, "toggle", notf.toggle);
            buf.append("/>");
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

    public static class Notf {
        public String type;
        public String user;
        public String toggle;

        /**
         * The item names the user (user ids compared without the domain).
         */
        boolean isAbout(String userId) {
            return user != null && userId != null
                    && user.split("@")[0].equals(userId.split("@")[0]);
        }
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PermNotfPacket packet = new PermNotfPacket();
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "notf".equals(parser.getName())) {
                    Notf notf = new Notf();
                    notf.type = parser.getAttributeValue("", "type");
                    notf.user = parser.getAttributeValue("", "user");
                    notf.toggle = parser.getAttributeValue("", "toggle");
                    packet.items.add(notf);
                }
            }
            return packet;
        }
    }
}
