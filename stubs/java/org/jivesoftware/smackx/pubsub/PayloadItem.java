/*
 * Stand-in for org.jivesoftware.smackx.pubsub.PayloadItem of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.pubsub;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A published item with its payload element.
 */
public class PayloadItem<E extends PacketExtension> extends Item {

    private final E payload;

    public PayloadItem(String id, String node, E payload) {
        super(id, node);
        this.payload = payload;
    }

    public E getPayload() {
        return payload;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<item");
        if (getId() != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(getId())).append("\"");
        }
        if (getNode() != null) {
            buf.append(" node=\"").append(StringUtils.escapeForXML(getNode())).append("\"");
        }
        return buf.append(">").append(payload.toXML()).append("</item>").toString();
    }
}
