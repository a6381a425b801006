package com.ixlavio.android.ui.v4.components;

/**
 * The pubsub side of a live chat room, addressed by the room's node path ("/home/" + room name):
 * the room owner subscribes to the node, and a room opened with history first fetches the node's
 * earlier items. What arrives is handed to the given {@link Callback}.
 */
public interface RoomNodeService {

	void subscribe(String nodePath, Callback callback);

	void fetchHistory(String nodePath, Callback callback);

	/**
	 * Gets the node's items as payload XML, like the listener PubSubManager registers.
	 */
	interface Callback extends PayloadReceiver.OnPayloadListener {
	}
}
