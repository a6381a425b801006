/*
 * Callbacks signalling that a player became ready or was released.
 */
package com.ixlavio.android.Youtube.player;

public interface PlayerLifecycleListener {

	public abstract void onPlayerReady();

	public abstract void onPlayerReleased();

}
