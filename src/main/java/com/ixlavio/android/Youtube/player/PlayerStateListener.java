/*
 * Receives state changes with their position, the duration and position in whole seconds, and a
 * prompt to fetch the time before Youku playback starts.
 */
package com.ixlavio.android.Youtube.player;

public interface PlayerStateListener {
	
	public abstract void onStateUpdate(int state, float seconds);
    
    public abstract void onDuration(int seconds);
	
	public abstract void onPosition(int seconds);
    
    public abstract void onRequestTime();
	
}
