/*
 * Stand-in for org.jivesoftware.smackx.pubsub.Item of the modified Smack 3.x XMPP client
 * library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.pubsub;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A published item of a pubsub node (XEP-0060), without payload.
 */
public class Item {

    private final String id;
    private final String node;

    public Item(String id, String node) {
        this.id = id;
        this.node = node;
    }

    public String getId() {
        return id;
    }

    public String getNode() {
        return node;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<item");
        if (id != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(id)).append("\"");
        }
        if (node != null) {
            buf.append(" node=\"").append(StringUtils.escapeForXML(node)).append("\"");
        }
        return buf.append("/>").toString();
    }
}
