package com.ixlavio.android.ui.v4.components;

/**
 * Receiving end of the pubsub payloads that PubSubManager forwards: a registered
 * {@link OnPayloadListener} gets the XML of each payload that carries "payload", on the main
 * network thread.
 */
public class PayloadReceiver {

	public interface OnPayloadListener {
		void onPayload(String payload);
	}
}
