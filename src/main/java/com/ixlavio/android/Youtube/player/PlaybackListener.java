/*
 * Receives playback transitions; YTPlayerController calls onPlaying, onPaused and
 * onBuffering(true) when the player state changes.
 */
package com.ixlavio.android.Youtube.player;

public interface PlaybackListener {

	public abstract void onPlaying();
	
	public abstract void onPaused();
	
	public abstract void onStopped();
	
	public abstract void onBuffering(boolean isBuffering);
	
	public abstract void onSeek(int timeMillis);
	
}
