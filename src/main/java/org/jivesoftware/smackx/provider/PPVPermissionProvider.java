package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads &lt;query xmlns='ejabberd:iq:ppvcallhost'&gt;: the text of its value child.
 */
public class PPVPermissionProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        PPVPermission permission = new PPVPermission();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "value".equals(parser.getName())) {
                permission.setValue(parser.nextText().trim());
            }
        }
        return permission;
    }
}
