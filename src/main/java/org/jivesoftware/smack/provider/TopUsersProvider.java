package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.TopUsers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the top users answer (query xmlns='oncam:top100:users'): one &lt;item&gt; per user
 * with the child elements TopUsers.Item writes (userid, firstname, lastname, username, url1,
 * url2, views, following).
 */
public class TopUsersProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        TopUsers topUsers = new TopUsers();
        TopUsers.Item item = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("item".equals(name)) {
                item = new TopUsers.Item();
                topUsers.addItem(item);
            } else if (item != null) {
                String value = parser.nextText();
                if ("userid".equals(name)) {
                    item.setUserId(value);
                } else if ("firstname".equals(name)) {
                    item.setFirstName(value);
                } else if ("lastname".equals(name)) {
                    item.setLastName(value);
                } else if ("username".equals(name)) {
                    item.setUserName(value);
                } else if ("url1".equals(name)) {
                    item.setUrl1(value);
                } else if ("url2".equals(name)) {
                    item.setUrl2(value);
                } else if ("views".equals(name)) {
                    item.setViews(value);
                } else if ("following".equals(name)) {
                    item.setFollow(value);
                }
            }
        }
        return topUsers;
    }
}
