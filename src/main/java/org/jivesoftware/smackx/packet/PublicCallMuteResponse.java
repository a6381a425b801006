package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The answer about muting public call notifications: &lt;query xmlns='public_call_mute'
 * success=../&gt; or failed=.. desc=.. after a change, mute=.. ts=.. (until when) for a query.
 */
public class PublicCallMuteResponse extends IQ {

    public static final String NAMESPACE = "public_call_mute";

    public String successStr;
    public String failedStr;
    public String descStr;
    public String muteStr;
    public String tsStr;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
        attr(buf, "success", successStr);
        attr(buf, "failed", failedStr);
        attr(buf, "desc", descStr);
        attr(buf, "mute", muteStr);
        attr(buf, "ts", tsStr);
        return buf.append("/>").toString();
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
            PublicCallMuteResponse response = new PublicCallMuteResponse();
            response.successStr = parser.getAttributeValue("", "success");
            response.failedStr = parser.getAttributeValue("", "failed");
            response.descStr = parser.getAttributeValue("", "desc");
            response.muteStr = parser.getAttributeValue("", "mute");
            response.tsStr = parser.getAttributeValue("", "ts");
            int depth = parser.getDepth();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                parser.next();
            }
            return response;
        }
    }
}
