/*
 * Stand-in for org.jivesoftware.smackx.pubsub.ItemPublishEvent of the modified Smack 3.x XMPP
 * client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.pubsub;

import java.util.Collections;
import java.util.List;

/**
 * Items just published to a node.
 */
public class ItemPublishEvent<T extends Item> {

    private final String nodeId;
    private final List<T> items;

    public ItemPublishEvent(String nodeId, List<T> items) {
        this.nodeId = nodeId;
        this.items = items;
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }
}
