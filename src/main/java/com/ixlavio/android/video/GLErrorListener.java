/*
 * Callback for reporting a buffer swap failure with an integer reason.
 */
package com.ixlavio.android.video;

public interface GLErrorListener {
	void onSwapError(int reason);
}
