package com.ixlavio.android.Youtube;

/**
 * Told by YoutubeManager when the player is ready (onStart), when a video has loaded (onError
 * with the video id, as YoutubeManager calls it) and when playback state was shared (onFinish).
 */
public interface SearchListener {
	void onStart();

	void onError(String videoId);

	void onFinish();
}
