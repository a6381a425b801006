/*
 * Receives video lifecycle events from YTPlayerController: loading, loaded with its id, ready once
 * the duration arrives, ended, and an error when the state is unstarted.
 */
package com.ixlavio.android.Youtube.player;

public interface PlayerVideoListener {

	public abstract void onVideoLoaded(String videoId);
	
	public abstract void onVideoCued();

	public abstract void onVideoError(String error);
	
	public abstract void onVideoEnded();
	
	public abstract void onVideoReady();

	public abstract void onVideoStopped();
	
	public abstract void onVideoLoading();

}
