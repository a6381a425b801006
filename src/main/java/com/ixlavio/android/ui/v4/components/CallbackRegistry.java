package com.ixlavio.android.ui.v4.components;

/**
 * The registry of the pubsub payload callback, as the live chat screen names it: it is the
 * PubSubManager singleton, so {@code CallbackRegistry.getInstance().unregister()} detaches the
 * registered node listener and drops the shared instance.
 */
public class CallbackRegistry extends PubSubManager {
}
