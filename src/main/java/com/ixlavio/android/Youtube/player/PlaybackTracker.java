/*
 * Holds a snapshot of playback: a playing flag, a position in whole seconds and the time of the
 * last update, with every method synchronized so the JavaScript and UI threads can share it. Each
 * setter refreshes that time, so isActive treats the flag as stale once no update has arrived for
 * 500 ms.
 */
package com.ixlavio.android.Youtube.player;

public class PlaybackTracker {
    
    private boolean playing;
    private long timestamp;
    private int seconds;
    
    // playing and updated within the last 500 ms
    public synchronized boolean isActive() {
        // Example: after setPlaying(true) at 10,000 ms this is true up to 10,499 ms and false from
        // 10,500 ms, unless a setter refreshes the timestamp first.
        return playing && System.currentTimeMillis() < timestamp + 300L + 200L;
    }
    
    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;
        timestamp = System.currentTimeMillis();
	}
    
    public synchronized void setPlaying(boolean playing, int seconds) {
        this.seconds = seconds;
        this.playing = playing;
        timestamp = System.currentTimeMillis();
	}

    public synchronized int getSeconds() {
        return seconds;
    }
    
    public synchronized int getMillis() {
        // Derived from the whole-second value, so sub-second precision is already gone; 90 seconds
        // gives 90000.
        return seconds*1000;
    }

    public synchronized void setSeconds(int seconds) {
        this.seconds = seconds;
        timestamp = System.currentTimeMillis();
    }

}
