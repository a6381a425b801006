package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server's acknowledgement of a placed call: &lt;call xmlns='oncam:call' callid=../&gt;.
 */
public class CallResponse extends IQ {

    public static final String NAMESPACE = "oncam:call";

    private String callId;

    public String getCallId() {
        return callId;
    }

    @Override
    public String getChildElementXML() {
        return "<call xmlns=\"" + NAMESPACE + "\""
                + (callId == null ? "" : " callid=\"" + StringUtils.escapeForXML(callId) + "\"")
                + "/>";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            CallResponse response = new CallResponse();
            response.callId = parser.getAttributeValue("", "callid");
            int depth = parser.getDepth();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                parser.next();
            }
            return response;
        }
    }
}
