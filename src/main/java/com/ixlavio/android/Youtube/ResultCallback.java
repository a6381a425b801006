package com.ixlavio.android.Youtube;

/**
 * Receives the result of a video search or load (a List of VideoInfo3) on the main thread.
 */
public interface ResultCallback {
	void onResult(Object result);
}
