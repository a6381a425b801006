package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.TopRoom;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the top rooms answer (query xmlns='oncam:top100:rooms'): one &lt;item&gt; per live room
 * with the child elements TopRoom.Item writes (callid, hostid, calltype, firstname, lastname,
 * username, url, members).
 */
public class TopRoomProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        TopRoom topRoom = new TopRoom();
        TopRoom.Item item = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("item".equals(name)) {
                item = new TopRoom.Item();
                topRoom.addItem(item);
            } else if (item != null) {
                String value = parser.nextText();
                if ("callid".equals(name)) {
                    item.setCallId(value);
                } else if ("hostid".equals(name)) {
                    item.setHostId(value);
                } else if ("calltype".equals(name)) {
                    item.setCallType(value);
                } else if ("firstname".equals(name)) {
                    item.setFirstName(value);
                } else if ("lastname".equals(name)) {
                    item.setLastName(value);
                } else if ("username".equals(name)) {
                    item.setUserName(value);
                } else if ("url".equals(name)) {
                    item.setUrl(value);
                } else if ("members".equals(name)) {
                    item.setMembers(value);
                }
            }
        }
        return topRoom;
    }
}
