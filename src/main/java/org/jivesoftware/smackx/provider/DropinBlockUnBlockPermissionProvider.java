package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads &lt;query xmlns='dropin_call_mute'&gt;: favorites "1" (or "true") means drop-ins from
 * non-favourites are blocked.
 */
public class DropinBlockUnBlockPermissionProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        DropinBlockFavouritePermission permission = new DropinBlockFavouritePermission();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "favorites".equals(parser.getName())) {
                String value = parser.nextText().trim();
                permission.setFavourite("1".equals(value) || "true".equalsIgnoreCase(value));
            }
        }
        return permission;
    }
}
