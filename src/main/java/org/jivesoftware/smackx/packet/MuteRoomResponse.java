package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A room's notification mute for this user: &lt;query
 * xmlns='http://jabber.org/protocol/muc#mute' type=.. value=../&gt; (value "0", "INF" or
 * minutes).
 */
public class MuteRoomResponse extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#mute";

    public String typeStr;
    public String valueStr;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
        if (typeStr != null) {
            buf.append(" type=\"").append(StringUtils.escapeForXML(typeStr)).append("\"");
        }
        if (valueStr != null) {
            buf.append(" value=\"").append(StringUtils.escapeForXML(valueStr)).append("\"");
        }
        return buf.append("/>").toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            MuteRoomResponse response = new MuteRoomResponse();
            response.typeStr = parser.getAttributeValue("", "type");
            response.valueStr = parser.getAttributeValue("", "value");
            int depth = parser.getDepth();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                parser.next();
            }
            return response;
        }
    }
}
