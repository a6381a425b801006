package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The answer about the user's last activity: &lt;query
 * xmlns='http://jabber.org/protocol/lastactive' set='true'/&gt; when it confirms that the
 * activity was recorded.
 */
public class UserActiveResponse extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/lastactive";

    private boolean setResponse;

    public boolean getIsSetResponse() {
        return setResponse;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"" + NAMESPACE + "\"" + (setResponse ? " set=\"true\"" : "") + "/>";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            UserActiveResponse response = new UserActiveResponse();
            String set = parser.getAttributeValue("", "set");
            response.setResponse = "true".equalsIgnoreCase(set) || "1".equals(set);
            int depth = parser.getDepth();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                parser.next();
            }
            return response;
        }
    }
}
