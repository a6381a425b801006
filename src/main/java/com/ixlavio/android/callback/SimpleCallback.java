/*
 * Single-method callback that signals an operation has completed, with no result.
 */
package com.ixlavio.android.callback;

public interface SimpleCallback {
	public void onDone();
}
