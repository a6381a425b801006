/*
 * Callback that reports an outcome as a success flag together with an Exception argument.
 */
package com.ixlavio.android.client;

public interface ResultCallback {
	public void onResult(boolean success, Exception e);
}
