/*
 * Stand-in for org.jivesoftware.smackx.pubsub.listener.ItemEventListener of the modified Smack
 * 3.x XMPP client library the app is written against (no registry serves it).
 */
package org.jivesoftware.smackx.pubsub.listener;

import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;

/**
 * Told of items published to a node it listens to.
 */
public interface ItemEventListener<T extends Item> {

    void handlePublishedItems(ItemPublishEvent<T> items);
}
