/*
 * Callback that signals readiness and separately delivers results as key and value strings.
 */
package com.ixlavio.android.callback;

public interface StatusCallback {
	public void onReady();

	public void onResult(String key, String value);
}
