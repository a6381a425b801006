/*
 * Receives a request's outcome, either plain or with an HTTPObject array, plus a cancelled flag
 * and a separate onDone call.
 */
package com.ixlavio.android.ui.v4.fragments;

import com.ixlavio.android.model.HTTPObject;

public interface RequestCallback<T extends HTTPObject> {
	boolean onResult(boolean status, boolean cancelled, String message);

	boolean onResultWithObjects(boolean status, boolean cancelled,
			String message, T[] oncamObject);

	void onDone();
}
