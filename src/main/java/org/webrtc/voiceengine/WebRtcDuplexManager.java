/*
 * Keeps one lazily created shared instance that records whether the microphone and speaker are
 * muted, and reports duplex only when neither is muted.
 */
package org.webrtc.voiceengine;

public class WebRtcDuplexManager {
	private static WebRtcDuplexManager manager = null;
	private boolean isMicMuted = false;
	private boolean isSpkMuted = false;

	private WebRtcDuplexManager() {
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	synchronized public static WebRtcDuplexManager getWebRtcDuplexManager() {
		if (manager == null)
			manager = new WebRtcDuplexManager();
		return manager;
	}

	public boolean isDuplex() {
		return !isMicMuted && !isSpkMuted;
	}

	public void setMicMuted(boolean enable) {
		isMicMuted = enable;
	}

	public void setSpkMuted(boolean enable) {
		isSpkMuted = enable;
	}

}
