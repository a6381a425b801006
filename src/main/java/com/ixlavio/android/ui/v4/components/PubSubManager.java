/*
 * Keeps one pubsub Node subscription at a time for a single shared instance. register detaches any
 * earlier listener before attaching a new PayloadItemListener. That listener takes payload items
 * whose XML contains "payload" and posts them to the main AsyncNetworkThread, where they reach the
 * callback. unregister detaches the listener and drops the shared instance, so the next
 * getInstance call makes a new one.
 */
package com.ixlavio.android.ui.v4.components;

import com.crashlytics.android.Crashlytics;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;

import java.lang.ref.WeakReference;

import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

/**
 * Manager to listen to the call backs from the pub sub.
 *
 */
public class PubSubManager {

	private static final String TAG = PubSubManager.class.getSimpleName();

	private Node node;
	private PayloadItemListener listener;

	private static PubSubManager instance;

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static PubSubManager getInstance() {
		if (instance == null) {
			synchronized (PubSubManager.class) {
				if (instance == null) {
					instance = new PubSubManager();
				}
			}
		}
		return instance;
	}

	public static void init() {
	}

	public PayloadItemListener getListener() {
		return listener;
	}

	public void register(Node node, PayloadReceiver.OnPayloadListener callback) {
		// Drops the earlier subscription first, so a node never keeps a listener whose callback
		// has been replaced.
		if (this.node != null && listener != null) {
			this.node.removeItemEventListener(listener);
			this.node = null;
			listener = null;
		}

		if (node != null) {
			this.node = node;
			this.listener = new PayloadItemListener(callback);
			this.node.addItemEventListener(listener);
		}
		else {
			// With a null node the manager stays unregistered and the problem is only logged, not
			// thrown.
			Crashlytics.logException(new RuntimeException("Unable to register pubsub listener due to node null"));
		}
	}

	public void unregister() {
		if (this.node != null && listener != null) {
			this.node.removeItemEventListener(listener);

			this.node = null;
			listener = null;
		}

		// The shared instance is cleared even when nothing was registered.
		instance = null;
	}

	static class PayloadItemListener implements ItemEventListener<Item> {

		/**
		 * The callback is held weakly, so it can be garbage collected while still registered.
		 * Items that arrive after that are only logged.
		 */
		private WeakReference<PayloadReceiver.OnPayloadListener> callbackRef;

		public PayloadItemListener(PayloadReceiver.OnPayloadListener callback) {
			callbackRef = new WeakReference<PayloadReceiver.OnPayloadListener>(callback);
		}

		@Override
		public void handlePublishedItems(ItemPublishEvent<Item> items) {
			for (Item item : items.getItems()) {
				Log.DEBUG(TAG, "received messages:" + item.toXML());

				// A failure on one item is logged, and the loop moves on to the next item.
				try {
					if (item instanceof PayloadItem) {
						final String payload = ((PayloadItem<?>) item).getPayload().toXML();

						Log.DEBUG(TAG, "Received youtube payload:" + payload);

						// Only payloads whose XML text contains the substring "payload" go to the
						// callback; all other items are only logged.
						if (payload.contains("payload")) {
							final AsyncNetworkThread mainThread = AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME);
							// The callback runs on the main AsyncNetworkThread, not on the thread
							// that calls handlePublishedItems.
							mainThread.post(new Runnable() {

								@Override
								public void run() {
									final PayloadReceiver.OnPayloadListener callback = callbackRef.get();
									if (callback != null) {
										Log.DEBUG(TAG, "triggering callback on payload item received " + payload);

										callback.onPayload(payload);
									}
									else {
										Log.DEBUG(TAG, "null callback listener");
									}

								}
							});

						}
					}
				} catch (Exception e) {
					Log.ERROR(TAG, "Exception while trying to detect and print youtube payload: " + e.getMessage());
					e.printStackTrace();
				}

			}

		}
	}

}
